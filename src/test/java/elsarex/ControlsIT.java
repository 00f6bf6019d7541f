/*
 * Drives the player's volume, mute, key lock, clock, light and key swap with a 30-second silent
 * track playing. Each step presses a key through Phone and reads the result from the player's
 * fields and from the level of its volume control. The steps run in order and each one starts from
 * the volume the step before it left.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Volume steps and mute reach the player, the key lock, the clock, the light, swapped keys. */
public class ControlsIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		// The track lasts 30 seconds so that it is still playing for the whole test; 9 opens the
		// browser and 5 starts playback.
		write("0:/a.wav", wav(30000));
		press('9');
		waitForTitle("0:/");
		select("a.wav");
		press('5');
	}

	static int level() throws Exception {
		return (Integer) call(get(player(), "volumeControl"), "getLevel");
	}

	@Test
	public void volumeMuteLockClockLightAndSwappedKeys() throws Exception {
		// The volume moves in steps of 25 and stops at 100, so the second -13 leaves it at 100.
		// Two steps down give 50.
		assertEquals(50, level());
		press(-59);
		assertEquals(75, level());
		press(-13);
		press(-13);
		assertEquals(100, level());
		press(-60);
		press(-14);
		assertEquals(50, level());
		press('*');
		assertEquals(0, level());
		assertEquals(0, call(player(), "getVolume"));
		// While the player is muted, the down key keeps the level at 0, and the second * restores
		// 25 rather than the 50 set before the mute.
		press(-14);
		assertEquals(0, level());
		press('*');
		assertEquals(25, level());

		// With the keys locked, neither 7 nor volume up has any effect, and # unlocks them again.
		press('#');
		assertTrue((Boolean) get(player(), "keysLocked"));
		press('7');
		press(-59);
		assertEquals(1, call(player(), "getPlayState"));
		assertEquals(25, level());
		press('#');
		assertFalse((Boolean) get(player(), "keysLocked"));

		keyPressed('1');
		assertTrue((Boolean) get(player(), "showClock"));
		keyReleased('1');
		assertFalse((Boolean) get(player(), "showClock"));

		// A # chord with * switches the light on and leaves the volume alone.
		keyPressed('#');
		press('*');
		keyReleased('#');
		assertTrue((Boolean) call(player(), "isLightOn"));
		assertEquals(25, level());

		// After -12 swaps the keys, -59 lowers the volume from 25 to 0 and -60 raises it back to
		// 25.
		press(-12);
		press(-59);
		assertEquals(0, level());
		press(-60);
		assertEquals(25, level());
	}
}
