/*
 * Takes a phone number and sends the text passed in by setMessage through the Siemens SMS API. It
 * reports the result in an alert that returns to this form.
 */
package elsarex;

import com.siemens.mp.gsm.SMS;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SmsSendForm extends Form implements CommandListener {
	private StringItem lengthItem;
	private Alert alert = new Alert("Hint", "", null, AlertType.CONFIRMATION);
	private String message;
	TextField phoneField;

	public SmsSendForm() {
		super("Enter PhoneNumber:");
		setCommandListener(this);
		addCommand(new Command("", Command.OK, 1));
		addCommand(new Command("Back", Command.BACK, 98));
		this.phoneField = new TextField("Enter PhoneNumber:", "", 30,
				TextField.PHONENUMBER);
		append(this.phoneField);
		this.lengthItem = new StringItem("SMS Lenght:", "");
		append(this.lengthItem);
		append("Hint:\nIt can send 160 words.");
	}

	public void commandAction(Command c, Displayable d) {
		// The untitled OK command is the send action.
		if (c.getCommandType() == Command.OK) {
			try {
				// An empty number is refused before any send is tried.
				if (this.phoneField.getString().equals("")) {
					this.alert.setString("PhoneNumber is empty, please enter.");
					Display.getDisplay(ElsaRex.instance).setCurrent(this.alert,
							d);
				} else {
					SMS.send(this.phoneField.getString(),
							this.message);
					this.alert.setString("Sent.");
					Display.getDisplay(ElsaRex.instance).setCurrent(this.alert,
							d);
				}
			} catch (Exception e) {
				// Any exception from the send lands here, and the return skips the console line
				// below.
				e.printStackTrace();
				this.alert.setString("Not sent.");
				Display.getDisplay(ElsaRex.instance).setCurrent(this.alert, d);
				return;
			}
			// Printed after either branch that finishes without an exception.
			System.out.println("Send SMS Successful!");
		} else if (c.getCommandType() == Command.BACK) {
			// Back returns to the text box, which still holds the written message.
			ElsaRex.instance.showSmsForm();
		}
	}

	/**
	 * Must run before OK is pressed, because message stays null until then; the length shown is
	 * the character count of msg.
	 */
	public void setMessage(String msg, String phone) {
		this.message = msg;
		this.lengthItem.setText(String.valueOf(msg.length()));
		this.phoneField.setString(phone);
	}
}
