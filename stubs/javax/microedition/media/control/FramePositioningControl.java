/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.FramePositioningControl,
 * which MicroEmulator does not serve; only the members the code calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {
	int seek(int frameNumber);

	long mapFrameToTime(int frameNumber);

	int mapTimeToFrame(long mediaTime);
}
