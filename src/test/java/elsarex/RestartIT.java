/*
 * Makes one change of each kind through the Phone helpers (Config choices, b.wav added to the
 * third play list, the across skin, a place in the book), exits, starts again, then reads player
 * and book fields by name. Each check after the restart must match the change made before Exit, so
 * editing one half means editing the other.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings, play lists, the skin and the book's place come back after Exit and a new start. */
public class RestartIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		write("0:/a.wav", wav(5000));
		write("0:/b.wav", wav(5000));
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 60; i++)
			text.append("line ").append(i).append('\n');
		write("0:/book.txt", text.toString().getBytes("GB2312"));
	}

	@Test
	public void exitAndStartAgainKeepsEverything() throws Exception {
		press('9');
		waitForTitle("0:/");
		command("Current Directory");
		press(-59);

		keyPressed(-4);
		select("Config");
		((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) ((Form) current()).get(1)).setSelectedIndex(2, true);
		((ChoiceGroup) ((Form) current()).get(7)).setSelectedIndex(1, true);
		// The values checked after the restart (play mode 1, colour index 2, seek step 15, volume
		// 75) rest on the three choices set just above.
		command("OK");

		select("Play List");
		select(2);
		waitFor("PlayListScreen");
		command("Add");
		waitForTitle("0:/");
		select("b.wav");
		command("Back");
		waitFor("PlayListChooser");
		command("Back");

		select("Skins");
		select("skin2(across)");

		openBook("0:/", "book.txt");
		press('6');
		press('8');
		// The top line after '6' and '8' is kept, and it must come back unchanged after the
		// restart.
		String top = line(0);
		assertEquals("line 13\n", top);

		keyPressed(-4);
		select("Exit");
		assertFalse(running());
		restart();

		assertEquals("LyricPlayerCanvas", screen());
		assertEquals(1, call(player(), "getPlayMode"));
		assertEquals(2, call(player(), "getColorIndex"));
		assertEquals(15, call(player(), "getSeekStep"));
		assertEquals(75, call(player(), "getVolume"));
		assertEquals(2, call(player(), "getTrackCount"));
		assertEquals("b.wav", ((String[]) call(player(), "getFileNames"))[1]);
		assertEquals("/pic1/", get(player(), "skinPath"));
		assertFalse((Boolean) get(player(), "portrait"));
		assertEquals("0:/book.txt", call(book(), "getFilePath"));
		assertEquals(top, line(0));

		keyPressed(-4);
		select("Play List");
		select(2);
		waitFor("PlayListScreen");
		assertEquals("List3(1)", title());
		assertEquals("b.wav", ((List) current()).getString(0));
	}
}
