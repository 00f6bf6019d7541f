/*
 * Checks the emulated phone profile: a 132 by 176 screen, with direction keys -59 and -60 that
 * change the volume on the player and scroll lines in the book.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The phone's profile: its direction keys reach both screens through their game actions. */
public class DeviceIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		write("0:/book.txt", "first line\nsecond line\nthird line\n".getBytes("GB2312"));
	}

	@Test
	public void directionKeysActThroughTheirGameActions() throws Exception {
		assertEquals(132, current().getWidth());
		assertEquals(176, current().getHeight());
		press(-59);
		assertEquals(75, call(player(), "getVolume"));
		press(-60);
		assertEquals(50, call(player(), "getVolume"));

		keyPressed(-4);
		select("Book Read");
		press('9');
		waitFor("FileSelector");
		select("book.txt");
		assertEquals("EbookCanvas", screen());
		// The test keeps the array it read before the key presses and reads it again afterwards,
		// so it passes only if the book updates lineStarts in place. One line down moves the first
		// start to offset 11, the length of "first line\n".
		int[] lineStarts = (int[]) get(book(), "lineStarts");
		assertEquals(0, lineStarts[0]);
		press(-60);
		assertEquals("first line\n".length(), lineStarts[0]);
		press(-59);
		assertEquals(0, lineStarts[0]);
	}
}
