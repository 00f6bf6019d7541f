/*
 * Shows the top-level menu and maps each row to one show method of the app.
 */
package elsarex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
	public MainMenu() {
		super("Main Menu", Choice.IMPLICIT);
		setCommandListener(this);
		append("Media Play", null);
		append("Book Read", null);
		append("Play List", null);
		append("Skins", null);
		append("Config", null);
		append("Help", null);
		append("Exit", null);
	}

	public void commandAction(Command c, Displayable d) {
		// An implicit List reports a row choice as its SELECT_COMMAND, whose type is SCREEN, so
		// this test catches picking an item.
		if (c.getCommandType() == Command.SCREEN) {
			int i = getSelectedIndex();
			// The indices follow the append order in the constructor, so adding or reordering rows
			// means changing this chain as well.
			if (i == 0)
				ElsaRex.instance.showPlayer();
			else if (i == 1)
				ElsaRex.instance.showBookScreen();
			else if (i == 2)
				ElsaRex.instance.showPlayListChooser();
			else if (i == 3)
				ElsaRex.instance.showSkins();
			else if (i == 4)
				ElsaRex.instance.showConfig();
			else if (i == 5)
				ElsaRex.instance.showHelp();
			else if (i == 6)
				ElsaRex.exitApp();
		}
	}
}
