package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts on the player screen, laid out by the built-in skin 1. */
public class StartIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	/** True when some pixel of the box has the colour, as where a text is drawn. */
	static boolean drawn(Image img, int x, int y, int w, int h, int rgb) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (pixel(img, i, j) == rgb)
					return true;
		return false;
	}

	@Test
	public void startsOnThePlayerLaidOutBySkin1() throws Exception {
		assertEquals("LyricPlayerCanvas", screen());
		assertEquals("/pic0/", get(player(), "skinPath"));
		Thread.sleep(600);
		Image img = paint();
		assertEquals(0x102040, pixel(img, 120, 150)); // bg.png
		assertEquals(0xff8800, pixel(img, 4, 36)); // guage.png at guageX, guageY, time 0
		assertEquals(0x88ff00, pixel(img, 4 + 30, 46)); // volume.png at 50% of volumeLen
		assertEquals(0xccccff, pixel(img, 4, 82)); // mode.png, row of play mode Normal
		assertEquals(0x102040, pixel(img, 48, 60)); // no pause.png while stopped
		// The strings are only failure messages; each box is checked only for a white pixel.
		assertTrue("00:00", drawn(img, 4, 18, 40, 14, 0xffffff));
		assertTrue("Stop", drawn(img, 84, 40, 44, 16, 0xffffff));
		assertTrue("No Media", drawn(img, 18, 82, 60, 14, 0xffffff));
	}
}
