/*
 * Drives playback of three 700 ms silent tracks: play, pause, resume, stop, next and previous,
 * then what each play mode does when a track ends, and track choice with # and digits.
 * afterTheEndOf starts a track and waits until the player object is replaced or playback stops,
 * then reports the track that is playing.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play, pause, stop, previous and next, the play modes at a track's end, # with a digit. */
public class PlaybackIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		// The tracks are short so that each one ends within the polling time of until().
		for (String name : new String[] { "t1.wav", "t2.wav", "t3.wav" })
			write("0:/" + name, wav(700));
		press('9');
		waitForTitle("0:/");
		command("Current Directory");
	}

	static int state() throws Exception {
		return (Integer) call(player(), "getPlayState");
	}

	static int track() throws Exception {
		return (Integer) call(player(), "getTrackIndex");
	}

	static long time() throws Exception {
		return (Long) get(player(), "mediaTime");
	}

	/** Plays a track to its end and gives the track that then plays, or -1 when playing stopped. */
	static int afterTheEndOf(int index) throws Exception {
		// A new player object means the next track has started, and state 0 means playback
		// stopped. The 300 ms wait lets the state settle before it is read.
		call(player(), "selectTrack", index);
		Object started = get(player(), "player");
		assertTrue(until(() -> get(player(), "player") != started || state() == 0));
		Thread.sleep(300);
		return state() == 1 ? track() : -1;
	}

	@Test
	public void playPauseStopSkipAndPlayModes() throws Exception {
		assertEquals(3, call(player(), "getTrackCount"));
		press('5');
		assertEquals(1, state());
		assertEquals(0, track());
		// In the paused state (2) the media time stays fixed; -26 resumes and 7 stops.
		press('5');
		assertEquals(2, state());
		Thread.sleep(300);
		long paused = time();
		Thread.sleep(500);
		assertEquals(paused, time());
		press(-26);
		assertEquals(1, state());
		press('7');
		assertEquals(0, state());
		press(-62);
		assertEquals(1, track());
		assertEquals(1, state());
		// Previous from track 0 wraps round to the last track, index 2.
		press(-61);
		assertEquals(0, track());
		press(-61);
		assertEquals(2, track());

		assertEquals(-1, afterTheEndOf(0)); // Normal
		// Each 0 moves to the next play mode. Cyc goes from 0 to 1 and wraps from 2 to 0, Random
		// never repeats track 1 here, and Repeat plays track 1 again.
		press('0');
		assertEquals(1, call(player(), "getPlayMode"));
		assertEquals(1, afterTheEndOf(0)); // Cyc
		assertEquals(0, afterTheEndOf(2));
		press('0');
		int next = afterTheEndOf(1); // Random
		assertTrue(next == 0 || next == 2);
		press('0');
		assertEquals(1, afterTheEndOf(1)); // Repeat
		press('7');

		// Holding # while pressing 3 plays the third track (index 2), and it does not lock the
		// keys. Digits 1 and 0 name track 10, which does not exist among three, so track 2 stays.
		keyPressed('#');
		press('3');
		keyReleased('#');
		assertEquals(2, track());
		assertEquals(1, state());
		assertFalse((Boolean) get(player(), "keysLocked"));
		keyPressed('#');
		press('1');
		press('0');
		keyReleased('#');
		assertEquals(2, track());
	}
}
