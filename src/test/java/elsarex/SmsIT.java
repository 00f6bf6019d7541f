/*
 * Key -11 opens Write SMS from the main menu, where the text is empty, and from the book after
 * '8', where it holds the first 160 characters of the shown page. Send leads to SmsSendForm.
 * There, the empty-label command alerts while the number is empty. Once the number is set, it
 * sends while standard output is captured, so the test can find the line the SMS sender prints.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Green opens Write SMS, from the book with the page; Send asks for the number. */
public class SmsIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		writeBook("0:/book.txt");
	}

	@Test
	public void greenCopiesThePageAndSendAsksForTheNumber() throws Exception {
		press(-11);
		assertEquals("Write SMS", title());
		assertEquals("", ((TextBox) current()).getString());
		command("Back");
		assertEquals("MainMenu", screen());

		openBook("0:/", "book.txt");
		press('8');
		press(-11);
		assertEquals("Write SMS", title());
		String page = "";
		// Joins the lines on screen; the page must be at least 160 characters long or substring
		// throws.
		for (int i = 0; i < (Integer) get(book(), "linesPerPage"); i++)
			page += line(i);
		assertEquals(page.substring(0, 160), ((TextBox) current()).getString());

		command("Send");
		assertEquals("SmsSendForm", screen());
		command("");
		assertEquals("PhoneNumber is empty, please enter.", ((Alert) current()).getString());
		command("OK");
		assertEquals("SmsSendForm", screen());

		((TextField) ((Form) current()).get(0)).setString("5550100");
		PrintStream out = System.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true));
		try {
			command("");
		} finally {
			// Restored in finally, so output goes back to the console even if the command throws.
			System.setOut(out);
		}
		assertTrue(sent.toString(), sent.toString().contains("SMS to 5550100: " + page.substring(0, 160)));
		assertEquals("Sent.", ((Alert) current()).getString());
		command("OK");
		assertEquals("SmsSendForm", screen());
		command("Back");
		assertEquals("Write SMS", title());
	}
}
