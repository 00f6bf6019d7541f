/*
 * Asks for a page number, tells the book canvas which page to go to, and then returns to the book
 * after any command, Back included.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PageJumpForm extends Form implements CommandListener {
	private TextField pageField;
	private Command startCommand;
	private Command endCommand;

	public PageJumpForm() {
		super("Turn To...");
		setCommandListener(this);
		// This untitled SCREEN command jumps to the typed page; it is matched by its type only
		// after the identity checks for Start and End.
		addCommand(new Command("", Command.SCREEN, 1));
		addCommand(this.startCommand = new Command("Start",
                Command.ITEM, 2));
		addCommand(this.endCommand = new Command("End",
                Command.ITEM, 3));		
		addCommand(new Command("Back", Command.BACK, 98));
		pageField = new TextField("Enter Page", "", 10, TextField.NUMERIC);
		append(pageField);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == startCommand) {
			// Start and End pass the fixed values -1 and -2 rather than a page index.
			ElsaRex.instance.bookScreen.gotoPage(-1);
		} else if (c == endCommand) {
			ElsaRex.instance.bookScreen.gotoPage(-2);
		} else if (c.getCommandType() == Command.SCREEN) {
			// The typed page counts from 1, so entering 5 asks for index 4.
			ElsaRex.instance.bookScreen.gotoPage(LyricPlayerCanvas
					.parseInt(pageField.getString()) - 1);
		} else if (c.getCommandType() == Command.BACK) {
		}
		
		// Back changes nothing but still falls through to this line.
		ElsaRex.instance.showBookScreen();
	}
}
