/*
 * Loads a WAV from wav(700) and an MP3 of 64 zero bytes as the current folder's tracks. It deletes
 * the WAV before key 5, then moves to the MP3 with key -62.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the player makes of its tracks' files: gone, of unknown length, without lyrics. */
public class TrackFilesIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		write("0:/a.wav", wav(700));
		write("0:/b.mp3", new byte[64]);
		// One byte with no time tag, so b.lrc yields no lyric lines.
		write("0:/b.lrc", new byte[] { 'x' });
		press('9');
		waitForTitle("0:/");
		command("Current Directory");
	}

	@Test
	public void goneUnknownLengthAndNoLyrics() throws Exception {
		assertEquals(2, call(player(), "getTrackCount"));
		file("0:/a.wav").delete();
		press('5');
		assertEquals(0, call(player(), "getPlayState"));
		assertEquals(0, get(player(), "lyricCount"));

		press(-62);
		assertEquals("b.mp3", call(player(), "getCurrentFileName"));
		assertEquals(1, call(player(), "getPlayState"));
		// The media player reads no duration for .mp3, so this is the player's value for an
		// unknown length.
		assertEquals(240000L, get(player(), "mediaDuration"));
		assertEquals(0, get(player(), "lyricCount"));
		assertEquals("b.mp3", get(player(), "titleText").toString());
	}
}
