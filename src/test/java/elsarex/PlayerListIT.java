/*
 * Drives the player's file browser. Picking a file adds one track, Current Directory adds the
 * playable files of the folder, and MMC, My Stuff, Back and Return move between roots and folders
 * or leave the browser. It also checks that 3 on the player removes a track, that an empty folder
 * gives nothing to add, and how far down the browser goes into deeply nested folders. The second
 * test starts from the player screen that the first one leaves.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player's file browser adds a file or a folder's playable files; 3 removes a track. */
public class PlayerListIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		// Every file holds WAV bytes, so only its extension decides whether it counts as playable.
		for (String name : new String[] { "a.wav", "b.mp3", "c.txt", "d.lrc", "sub/e.amr" })
			write("0:/Music/" + name, wav(100));
		write("4:/x.wav", wav(100));
		file("0:/empty").mkdirs();
		file("0:/1/2/3/4/5/6/7/8/9/10").mkdirs();
	}

	static String tracks() throws Exception {
		int count = (Integer) call(player(), "getTrackCount");
		// getFileNames can be longer than the track count, so only the first count names are
		// compared.
		return Arrays.asList((String[]) call(player(), "getFileNames")).subList(0, count).toString();
	}

	@Test
	public void browserAddsFilesAndFoldersAndThreeRemovesTheTrack() throws Exception {
		press('9');
		waitForTitle("0:/");
		select("Music");
		waitForTitle("0:/Music/");
		select("a.wav");
		assertEquals("LyricPlayerCanvas", screen());
		assertEquals("[a.wav]", tracks());
		assertEquals("0:/Music", ((String[]) call(player(), "getFilePaths"))[0]);

		press('9');
		command("Current Directory");
		assertEquals("LyricPlayerCanvas", screen());
		// Current Directory adds a.wav and b.mp3 but not c.txt, d.lrc or the e.amr in sub, and a
		// second copy of a.wav is kept. Pressing 3 then removes one a.wav.
		assertEquals("[a.wav, a.wav, b.mp3]", tracks());
		press('3');
		assertEquals("[a.wav, b.mp3]", tracks());

		// Back inside sub goes up to its parent folder. MMC opens 4:/, My Stuff opens 0:/, and
		// Back at a root or Return leaves the browser without adding anything.
		press('9');
		select("sub");
		waitForTitle("0:/Music/sub/");
		command("Back");
		waitForTitle("0:/Music/");
		command("MMC");
		waitForTitle("4:/");
		assertEquals("x.wav", ((javax.microedition.lcdui.List) current()).getString(0));
		command("My Stuff");
		waitForTitle("0:/");
		command("Back");
		assertEquals("LyricPlayerCanvas", screen());
		press('9');
		select("Music");
		waitForTitle("0:/Music/");
		command("Return");
		assertEquals("LyricPlayerCanvas", screen());
		assertEquals("[a.wav, b.mp3]", tracks());
	}

	@Test
	public void browserKeepsToEmptyAndDeepFolders() throws Exception {
		press('9');
		command("My Stuff");
		waitForTitle("0:/");
		select("empty");
		waitForTitle("0:/empty/");
		// Select in an empty folder adds nothing and stays in the browser.
		command("Select");
		assertEquals("0:/empty/", title());
		command("Back");
		waitForTitle("0:/");
		String path = "0:/";
		for (int level = 1; level <= 10; level++) {
			select(String.valueOf(level));
			// Levels 1 to 9 each open a deeper folder. Selecting 10 leaves the title at the ninth
			// level, and one Back from there goes up to 0:/1/2/3/4/5/6/7/8/.
			path = level < 10 ? path + level + "/" : path;
			waitForTitle(path);
		}
		command("Back");
		waitForTitle("0:/1/2/3/4/5/6/7/8/");
		command("My Stuff");
		waitForTitle("0:/");
		command("Return");
		assertEquals("LyricPlayerCanvas", screen());
	}
}
