package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Without a key for the idle time the player and the book end the MIDlet, warning first. */
public class IdleExitIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	/** The "After N S Shut off" box in the middle of the screen. */
	static boolean warning() throws Exception {
		// 66 is half of the 132-pixel width. The check only looks for the box's 0xbbbbbb grey at
		// that point.
		return pixel(paint(), 66, 82) == 0xbbbbbb;
	}

	@Test
	public void idleScreensWarnThenEndTheMidlet() throws Exception {
		call(player(), "setAutoOffSeconds", 11); // as Config does, with a shorter time
		call(book(), "setShutOffSeconds", 11);
		assertFalse(warning());
		assertTrue(until(() -> warning()));
		press('1');
		// Any key sets the idle time back near zero.
		assertTrue((Integer) get(player(), "idleMillis") < 1000);
		Thread.sleep(300);
		assertFalse(warning());

		keyPressed(-4);
		select("Book Read");
		// The book warns too. The loop waits up to 15 s, 150 × 100 ms, for the MIDlet to end.
		assertTrue(until(() -> warning()));
		assertTrue(running());
		for (int i = 0; i < 150 && running(); i++)
			Thread.sleep(100);
		assertFalse(running());
	}
}
