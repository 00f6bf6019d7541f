package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: a text opens in the book, scrolls by line and page, rotates, changes font and colours. */
public class BookIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			text.append("\u4e66 line ").append(i < 10 ? "0" : "").append(i).append('\n');
		write("0:/books/gb.txt", text.toString().getBytes("GB2312"));
		byte[] utf16 = ("\ufeff" + text).getBytes("UTF-16LE");
		write("0:/books/utf16.txt", utf16);
		write("0:/books/other.txt", new byte[] { (byte) 0xff, 0, 'a', 0 });
	}

	@Test
	public void opensScrollsRotatesAndRestyles() throws Exception {
		openBook("0:/books/", "gb.txt");
		assertEquals(1, get(book(), "fileType"));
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
		call(book(), "setAutoPageMillis", 2000); // as Config "Auto Roll Page" 2S does
		String first = line(0);
		press('3');
		assertTrue(until(() -> !line(0).equals(first)));
		press('3');
		String turned = line(0);
		Thread.sleep(2600);
		assertEquals(turned, line(0));
		call(book(), "setAutoPageMillis", 0);

		press('#');
		assertEquals(1, ((int[]) get(book(), "blockPositions"))[0]);
		keyPressed('#');
		press('2');
		keyReleased('#');
		assertEquals(1, ((int[]) get(book(), "blockPositions"))[0]);
		assertEquals(75, call(player(), "getVolume"));
		press('*');
		assertEquals(0, call(player(), "getVolume"));

		keyPressed('1');
		assertTrue((Boolean) get(book(), "showInfo"));
		keyReleased('1');
		assertFalse((Boolean) get(book(), "showInfo"));
	}

	@Test
	public void textsInOtherEncodingsAreRefused() throws Exception {
		openBook("0:/books/", "other.txt");
		assertEquals(-4, get(book(), "fileType"));
		press('8');
		assertEquals(-4, get(book(), "fileType"));
	}
}
