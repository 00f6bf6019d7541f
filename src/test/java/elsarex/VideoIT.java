/*
 * Opens v.3gp with its lyric file and plays it. It then checks the video layout, the fit toggle on
 * key 0, and seeking with keys -60 and -59.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A video shows above the lyric strip; 0 switches its fit; up and down seek. */
public class VideoIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		write("0:/v.3gp", mp4(20000, 500, 176, 144));
		write("0:/v.lrc", "[00:00.10]strip".getBytes("GB2312"));
		press('9');
		waitForTitle("0:/");
		select("v.3gp");
		press('5');
	}

	static Object video() throws Exception {
		return get(player(), "videoControl");
	}

	static long mediaTime() throws Exception {
		// The Player reports microseconds; dividing by 1000 gives milliseconds.
		return (Long) call(get(player(), "player"), "getMediaTime") / 1000;
	}

	@Test
	public void videoFitsAndSeeks() throws Exception {
		assertTrue((Boolean) get(player(), "videoMode"));
		// 144 * 132 / 176 = 108: the 176x144 source scaled to 132 wide.
		assertEquals(108, get(player(), "videoHeight"));
		assertEquals(0, get(video(), "displayY"));
		assertFalse((Boolean) get(video(), "visible"));
		press(-1);
		assertTrue((Boolean) get(video(), "visible"));
		press('0');
		assertEquals(176, get(video(), "displayWidth"));
		assertEquals(144, get(video(), "displayHeight"));
		press('0');
		assertEquals(132, get(video(), "displayWidth"));
		assertEquals(108, get(video(), "displayHeight"));
		assertEquals(0, call(player(), "getPlayMode"));

		assertTrue(until(() -> (Long) get(player(), "mediaTime") >= 1000));
		press(-60);
		// setMediaTime leaves this Player's clock unchanged, so reaching 9000 ms about 1 s into
		// play comes from the frame seek.
		assertTrue(mediaTime() >= 9000);
		assertTrue(until(() -> (Long) get(player(), "mediaTime") >= 9000));
		assertEquals(50, call(player(), "getVolume"));
		press(-59);
		assertTrue(mediaTime() < 3000);
		assertTrue(until(() -> (Long) get(player(), "mediaTime") < 3000));
	}
}
