/*
 * Plays two short tracks that have lyric files beside them and checks the title and the lyric line
 * shown as the media time goes on. One file is GB2312 with two time tags on one line; the other is
 * UTF-16LE with a byte order mark. line() rebuilds the lyric line on screen from the player's
 * lyric arrays, read by reflection.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The .lrc beside the track gives the title and the lines that follow the playing time. */
public class LyricsIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		write("0:/a.wav", wav(4000));
		// The line with two time tags counts once for each tag, so there are three lyric entries;
		// in time order they are "twice" at 0.50, "once" at 1.00 and "twice" at 1.50.
		write("0:/a.lrc", "[ti:Song]\r\n[ar:Singer]\r\n[00:01.50][00:00.50]twice\r\n[00:01.00]once".getBytes("GB2312"));
		write("0:/b.wav", wav(4000));
		byte[] text = "[ti:Other]\n[00:00.20]\u6b4c\u8bcd\n".getBytes("UTF-16LE");
		// The bytes FF FE are put in front by hand as the UTF-16LE byte order mark, because
		// getBytes("UTF-16LE") writes none.
		byte[] utf16 = new byte[text.length + 2];
		utf16[0] = (byte) 0xff;
		utf16[1] = (byte) 0xfe;
		System.arraycopy(text, 0, utf16, 2, text.length);
		write("0:/b.lrc", utf16);
		press('9');
		waitForTitle("0:/");
		command("Current Directory");
	}

	/** The lyric line shown now. */
	static String line() throws Exception {
		// lyricOrder maps the position on screen to a stored line. The split value packs two
		// counts as hundreds and remainder, and the larger of the two is taken as the length; for
		// "twice", a split of 5 gives max(0, 5) = 5 characters.
		int index = ((int[]) get(player(), "lyricOrder"))[(Integer) get(player(), "lyricIndex")];
		int split = ((int[]) get(player(), "lyricSplits"))[index];
		return new String(((char[][]) get(player(), "lyricLines"))[index], 0, Math.max(split / 100, split % 100));
	}

	@Test
	public void lyricsFollowThePlayingTime() throws Exception {
		assertFalse((Boolean) get(player(), "lyricsVisible"));
		// -1 shows and hides the lyrics.
		press(-1);
		assertTrue((Boolean) get(player(), "lyricsVisible"));
		press('5');
		assertEquals("Song - Singer", get(player(), "titleText").toString());
		assertEquals(3, get(player(), "lyricCount"));
		assertEquals("twice", line());
		assertTrue(until(() -> line().equals("once")));
		assertTrue((Long) get(player(), "mediaTime") >= 1000);
		assertTrue(until(() -> (Integer) get(player(), "lyricIndex") == 2));
		assertEquals("twice", line());
		assertTrue((Long) get(player(), "mediaTime") >= 1500);

		// -62 skips to b.wav, whose title and single line come from the UTF-16 file.
		press(-62);
		assertEquals("Other", get(player(), "titleText").toString());
		assertEquals(1, get(player(), "lyricCount"));
		assertEquals("\u6b4c\u8bcd", line());
		press(-1);
		assertFalse((Boolean) get(player(), "lyricsVisible"));
	}
}
