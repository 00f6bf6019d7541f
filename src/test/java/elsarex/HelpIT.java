/*
 * Opens Help from the main menu, checks the start of the built-in text, and returns with Back.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help shows the built-in text when the jar holds no /help.txt. */
public class HelpIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	@Test
	public void helpShowsTheBuiltInText() throws Exception {
		keyPressed(-4);
		select("Help");
		Form help = (Form) current();
		assertEquals("Help", help.getTitle());
		assertTrue(((StringItem) help.get(0)).getText().startsWith("ElsaRex Player ,Support X65/X75."));
		command("Back");
		assertEquals("MainMenu", screen());
	}
}
