/*
 * Opens each main menu entry in turn and checks the screen it shows, then exits and checks that
 * the player's, play list's and book's record stores were written under the emulator's home
 * folder.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The right soft key shows the main menu; each entry opens its screen; Exit saves and ends. */
public class MainMenuIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	@Test
	public void eachEntryOpensItsScreenAndExitSavesAndEnds() throws Exception {
		// The screens are in the menu's order, so select(i) with index i should show screens[i].
		String[] screens = { "LyricPlayerCanvas", "EbookCanvas", "PlayListChooser", "SkinList",
				"ConfigForm", "HelpForm" };
		for (int i = 0; i < screens.length; i++) {
			keyPressed(-4);
			assertEquals("Main Menu", ((javax.microedition.lcdui.List) current()).getTitle());
			select(i);
			assertEquals(screens[i], screen());
			// Forms and lists are left with Back. A canvas is left by the next -4, which opens the
			// menu from it.
			if (!screens[i].endsWith("Canvas"))
				command("Back");
		}
		keyPressed(-4);
		select("Exit");
		assertFalse(running());
		// With the file-based record store, each store is saved as a file under .microemulator, so
		// its name shows up in the walk.
		try (Stream<java.nio.file.Path> files = Files.walk(new File(home, ".microemulator").toPath())) {
			String stores = files.map(p -> p.getFileName().toString()).reduce("", (a, b) -> a + " " + b);
			assertTrue(stores, stores.contains("RS_LYRICV049"));
			assertTrue(stores, stores.contains("RS_PLV049_0"));
			assertTrue(stores, stores.contains("RS_EBOOKV025"));
		}
	}
}
