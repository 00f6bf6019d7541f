/*
 * Lets the user write an SMS of up to 160 characters and hands it to the send form.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SmsTextBox extends TextBox implements CommandListener {
	public SmsTextBox() {
		super("Write SMS", "", 160, TextField.ANY);
		setCommandListener(this);
		addCommand(new Command("Send", Command.OK, 1));
		addCommand(new Command("Back", Command.BACK, 98));
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			{
				// Shown first because showSmsSend creates the form on first use; calling
				// setMessage before it would find smsSendForm null. The empty phone argument
				// clears the number field.
				ElsaRex.instance.showSmsSend();
				ElsaRex.instance.smsSendForm.setMessage(getString(), "");
			}
		} else if (c.getCommandType() == Command.BACK) {
			ElsaRex.instance.showMainMenu();
		}
	}
}
