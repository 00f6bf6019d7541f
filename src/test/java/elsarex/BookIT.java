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
}
