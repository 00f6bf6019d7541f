/*
 * Drives the text reader end to end against books written before the tests run: one GB2312 text,
 * one UTF-16LE text with a byte order mark, one short file that should be refused, and two longer
 * texts for paging. Each test opens a book through Phone.openBook and then checks the reader's
 * private fields, read by reflection, after each key press. The tests share one emulator, so a
 * font, colour or scroll setting left by one test is still in force in the next.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A text opens in the book, scrolls by line and page, rotates, changes font and colours. */
public class BookIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			text.append("\u4e66 line ").append(i < 10 ? "0" : "").append(i).append('\n');
		write("0:/books/gb.txt", text.toString().getBytes("GB2312"));
		// The same forty lines with a U+FEFF mark in front, encoded as UTF-16LE, so the reader
		// sees the same text in its second encoding.
		byte[] utf16 = ("\ufeff" + text).getBytes("UTF-16LE");
		write("0:/books/utf16.txt", utf16);
		// Four bytes that the reader is expected to refuse; textsInOtherEncodingsAreRefused checks
		// the result.
		write("0:/books/other.txt", new byte[] { (byte) 0xff, 0, 'a', 0 });
		StringBuilder chinese = new StringBuilder();
		for (int i = 1; i <= 150; i++)
			chinese.append(String.format("\u4e66\u4e66\u4e66\u4e66\u4e66\u4e66%02d\r\n", i % 100));
		write("0:/books/chinese.txt", chinese.toString().getBytes("GB2312"));
		StringBuilder ascii = new StringBuilder();
		for (int i = 1; i <= 200; i++)
			ascii.append(String.format("line %03d%7s\n", i, ""));
		write("0:/books/ascii.txt", ascii.toString().getBytes("GB2312"));
	}

	@Test
	public void opensScrollsRotatesAndRestyles() throws Exception {
		openBook("0:/books/", "gb.txt");
		assertEquals(1, get(book(), "fileType"));
		// With the starting font, 11 lines fit a page, so a page turn moves the top line by 11.
		assertEquals(11, get(book(), "linesPerPage"));
		assertEquals("\u4e66 line 01\n", line(0));
		assertEquals("\u4e66 line 11\n", line(10));
		press('8');
		assertEquals("\u4e66 line 02\n", line(0));
		press('6');
		assertEquals("\u4e66 line 13\n", line(0));
		press('2');
		assertEquals("\u4e66 line 12\n", line(0));
		press('4');
		assertEquals("\u4e66 line 01\n", line(0));

		press(-12);
		assertEquals(1, get(book(), "scrollDirection"));
		assertEquals(8, get(book(), "linesPerPage"));
		assertEquals("\u4e66 line 01\n", line(0));
		press('4');
		assertEquals("\u4e66 line 02\n", line(0));
		press('8');
		assertEquals("\u4e66 line 10\n", line(0));
		// Three more rotations, four in all, bring scrollDirection back to 0.
		press(-12);
		press(-12);
		press(-12);
		assertEquals(0, get(book(), "scrollDirection"));

		keyPressed('#');
		press('3');
		keyReleased('#');
		assertEquals(1, call(book(), "getFontIndex"));
		assertEquals(10, get(book(), "linesPerPage")); // 176 / 17
		assertEquals("\u4e66 line 10\n", line(0));
		press('0');
		assertEquals(1, call(book(), "getColorScheme"));

		openBook("0:/books/", "utf16.txt");
		assertEquals(2, get(book(), "fileType"));
		assertEquals("\u4e66 line 02\n", line(1));
		press('6');
		assertEquals("\u4e66 line 11\n", line(0));
	}

	@Test
	public void bookKeysTurnPagesByThemselvesNudgeAndReachThePlayer() throws Exception {
		openBook("0:/books/", "gb.txt");
		// The first 3 starts the automatic page turns and the second one stops them; the 2.6 s
		// wait is longer than one 2 s period, so an unchanged top line shows the turns have
		// stopped.
		call(book(), "setAutoPageMillis", 2000); // as Config "Auto Roll Page" 2S does
		String first = line(0);
		press('3');
		assertTrue(until(() -> !line(0).equals(first)));
		press('3');
		String turned = line(0);
		Thread.sleep(2600);
		assertEquals(turned, line(0));
		call(book(), "setAutoPageMillis", 0);

		// A lone # sets the first block position to 1. A # chord with 2 leaves it there and
		// changes the player's volume instead, and * mutes the player from the book screen.
		press('#');
		assertEquals(1, ((int[]) get(book(), "blockPositions"))[0]);
		keyPressed('#');
		press('2');
		keyReleased('#');
		assertEquals(1, ((int[]) get(book(), "blockPositions"))[0]);
		assertEquals(75, call(player(), "getVolume"));
		press('*');
		assertEquals(0, call(player(), "getVolume"));

		// The info overlay is shown only while 1 is held down.
		keyPressed('1');
		assertTrue((Boolean) get(book(), "showInfo"));
		keyReleased('1');
		assertFalse((Boolean) get(book(), "showInfo"));
	}

	@Test(timeout = 60000)
	public void longTextsPageOnAndBackToTheirStart() throws Exception {
		openBook("0:/books/", "ascii.txt");
		for (int i = 0; i < 12; i++)
			press('6');
		assertEquals(String.format("line %03d       \n", 1 + 12 * (Integer) get(book(), "linesPerPage")), line(0));
		TurnToIT.turnTo("3", "");
		assertEquals("line 033       \n", line(0));
		for (int i = 0; i < 4; i++)
			press('4');
		assertEquals("line 001       \n", line(0));

		openBook("0:/books/", "chinese.txt");
		for (int i = 0; i < 12; i++)
			press('6');
		assertTrue(((int[]) get(book(), "blockPositions"))[0] > 0);
		for (int i = 0; i < 12; i++)
			press('4');
		assertEquals("\u4e66\u4e66\u4e66\u4e66\u4e66\u4e6601\n", line(0));
	}

	@Test
	public void textsInOtherEncodingsAreRefused() throws Exception {
		// The refused file gets fileType -4, and a scroll key press leaves it unchanged.
		openBook("0:/books/", "other.txt");
		assertEquals(-4, get(book(), "fileType"));
		press('8');
		assertEquals(-4, get(book(), "fileType"));
	}
}
