/*
 * Opens the book; each turnTo presses -1, fills the Turn To... field and runs a command, expecting
 * the book back. The top line shows where it landed.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Turn To... jumps to a 256-byte page, to the start or the end; Back returns. */
public class TurnToIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		writeBook("0:/book.txt");
		openBook("0:/", "book.txt");
	}

	static void turnTo(String page, String command) throws Exception {
		press(-1);
		assertEquals("Turn To...", title());
		((TextField) ((Form) current()).get(0)).setString(page);
		command(command);
		assertEquals("EbookCanvas", screen());
	}

	@Test
	public void jumpsToPagesAndEnds() throws Exception {
		turnTo("2", "");
		assertTrue(line(0).startsWith("line 09"));
		turnTo("", "End");
		assertTrue(line(0).startsWith("line 33"));
		turnTo("", "Start");
		assertTrue(line(0).startsWith("line 01"));
		turnTo("5", "");
		// Page 5 gives the same top line as End.
		assertTrue(line(0).startsWith("line 33"));
		turnTo("", "");
		// An empty field with the empty-label command goes to the start.
		assertTrue(line(0).startsWith("line 01"));
		turnTo("3", "Back");
		assertTrue(line(0).startsWith("line 01"));
	}
}
