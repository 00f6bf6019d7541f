/*
 * Drives the play list screens: the chooser with ten lists, and one list filled from the file
 * browser, reordered, deleted from, reopened, made active, played and cleared. The player's track
 * count and file names are read by reflection after each step. A list that is not active keeps the
 * player unchanged; once it is active, edits to it change the player's tracks.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Ten play lists; a list is filled, ordered, saved, made the player's, played and cleared. */
public class PlayListIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		for (String name : new String[] { "a.wav", "b.wav", "c.wav" })
			write("0:/" + name, wav(5000));
	}

	/**
	 * Index 1 is the second list, which is shown as "List2" with its entry count in brackets.
	 */
	static void openList(int index) throws Exception {
		if (!screen().equals("MainMenu"))
			keyPressed(-4);
		select("Play List");
		assertEquals("Select Play List", title());
		assertEquals("List10", ((javax.microedition.lcdui.List) current()).getString(9));
		select(index);
		waitFor("PlayListScreen");
	}

	static List<String> entries() {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
			entries.add(list.getString(i));
		return entries;
	}

	static void highlight(int index) {
		((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
	}

	/**
	 * Add opens the browser at 0:/, and picking a file adds it and goes back to the list screen.
	 */
	static void add(String name) throws Exception {
		command("Add");
		waitForTitle("0:/");
		select(name);
		assertEquals("PlayListScreen", screen());
	}

	@Test
	public void listsAreFilledSavedActivatedPlayedAndCleared() throws Exception {
		openList(1);
		assertEquals("List2(0)", title());
		// Del on an empty list leaves it empty.
		command("Del");
		assertEquals("List2(0)", title());
		add("a.wav");
		add("b.wav");
		add("c.wav");
		assertEquals("List2(3)", title());
		// List2 is not yet active, so the player still has no tracks after the additions.
		assertEquals(0, call(player(), "getTrackCount"));
		highlight(0);
		// Move Down on entry 0 gives [b, a, c]; Move Up on entry 2 then gives [b, c, a]; Del on
		// entry 1 gives [b, a].
		command("Move Down");
		assertEquals("[b.wav, a.wav, c.wav]", entries().toString());
		highlight(2);
		command("Move Up");
		assertEquals("[b.wav, c.wav, a.wav]", entries().toString());
		highlight(1);
		command("Del");
		assertEquals("[b.wav, a.wav]", entries().toString());
		command("Back");
		waitFor("PlayListChooser");

		// Reopening the list shows the same two entries, so Back saved them.
		select(1);
		waitFor("PlayListScreen");
		assertEquals("List2(2)", title());
		assertEquals("[b.wav, a.wav]", entries().toString());
		command("Active");
		waitFor("PlayListChooser");
		assertEquals(1, call(player(), "getPlaylistId"));
		assertEquals(2, call(player(), "getTrackCount"));
		assertEquals("a.wav", ((String[]) call(player(), "getFileNames"))[1]);

		select(1);
		waitFor("PlayListScreen");
		highlight(1);
		// Play starts the highlighted entry, a.wav. Clear empties both the list and the player's
		// tracks, and stops playback.
		command("Play");
		assertEquals(1, call(player(), "getPlayState"));
		assertEquals("a.wav", call(player(), "getCurrentFileName"));
		command("Clear");
		assertEquals("List2(2)", title());
		assertEquals(0, entries().size());
		assertEquals(0, call(player(), "getTrackCount"));
		assertEquals(0, call(player(), "getPlayState"));

		// Editing the player's own list edits the player's tracks, and Active keeps the edits.
		add("a.wav");
		add("b.wav");
		add("c.wav");
		assertEquals(3, call(player(), "getTrackCount"));
		// After Del on entry 0 the highlight stays at index 0. Move Down then moves b below c,
		// giving [c, b].
		highlight(0);
		command("Del");
		command("Move Down");
		assertEquals("[c.wav, b.wav]", entries().toString());
		command("Active");
		waitFor("PlayListChooser");
		assertEquals(2, call(player(), "getTrackCount"));
		assertEquals("c.wav", ((String[]) call(player(), "getFileNames"))[0]);
		assertEquals("b.wav", ((String[]) call(player(), "getFileNames"))[1]);
	}
}
