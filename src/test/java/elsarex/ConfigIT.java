/*
 * Checks the Config form against the settings that the player and book screens hold. The test
 * selects entries in the form's choice groups and presses OK, then reads the new values back
 * through the screens' getters by reflection. It then changes entries and leaves with Back, and
 * checks that the applied values still stand. shown() turns the form's current selections into one
 * string, so the form's state can be compared in a single assertion.
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Config shows the screens' values, OK applies them, Back leaves them. */
public class ConfigIT {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	/**
	 * Every item of the Config form is taken to be a ChoiceGroup; the cast fails on any other
	 * item.
	 */
	static ChoiceGroup choice(int item) {
		return (ChoiceGroup) ((Form) current()).get(item);
	}

	/** The selected entries of every option, in the form's order. */
	static String shown() {
		// Each selected entry is written as "item:entry". A group with several selected entries
		// adds one pair for each of them, so item 3 with entries 0 and 2 selected gives "3:0 3:2".
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((Form) current()).size(); i++) {
			boolean[] flags = new boolean[choice(i).size()];
			choice(i).getSelectedFlags(flags);
			for (int j = 0; j < flags.length; j++)
				if (flags[j])
					s.append(i).append(':').append(j).append(' ');
		}
		return s.toString().trim();
	}

	static void openConfig() throws Exception {
		// The right soft key (-4) opens the main menu. It is pressed only from other screens,
		// because pressing it on the menu itself would leave the menu.
		if (!screen().equals("MainMenu"))
			keyPressed(-4);
		select("Config");
		assertEquals("ConfigForm", screen());
	}

	@Test
	public void okAppliesEachOptionAndBackLeavesThem() throws Exception {
		openConfig();
		// Items 2, 3 and 9 have nothing selected at the start, so they are multiple-choice groups
		// whose entries are all off.
		assertEquals("0:0 1:0 4:0 5:0 6:0 7:0 8:0", shown());
		int[][] picks = { { 0, 2 }, { 1, 3 }, { 2, 0 }, { 3, 0 }, { 3, 1 }, { 3, 2 }, { 4, 4 }, { 5, 2 },
				{ 6, 3 }, { 7, 2 }, { 8, 3 }, { 9, 0 } };
		for (int[] p : picks)
			choice(p[0]).setSelectedIndex(p[1], true);
		command("OK");
		assertEquals("MainMenu", screen());
		Object player = player(), book = book();
		assertEquals(2, call(player, "getPlayMode"));
		assertEquals(3, call(player, "getColorIndex"));
		assertEquals(false, call(player, "isSeeingEffect"));
		assertEquals(true, call(book, "isIgnoreLineBreaks"));
		assertEquals(true, call(book, "isCharWrap"));
		assertEquals(true, call(book, "isShowScrollBar"));
		assertEquals(4, call(book, "getFontIndex"));
		assertEquals(2, call(book, "getColorScheme"));
		assertEquals(6000, call(book, "getAutoPageMillis"));
		assertEquals(30, call(player, "getSeekStep"));
		assertEquals(300, call(player, "getAutoOffSeconds"));
		assertEquals(300, call(book, "getShutOffSeconds"));
		assertEquals(true, call(player, "isLightOn"));

		String applied = "0:2 1:3 2:0 3:0 3:1 3:2 4:4 5:2 6:3 7:2 8:3 9:0";
		openConfig();
		assertEquals(applied, shown());
		// Only the form is changed here; with Back the play mode stays 2 and the light stays on,
		// and reopening Config shows the applied values again.
		choice(0).setSelectedIndex(1, true);
		choice(9).setSelectedIndex(0, false);
		command("Back");
		assertEquals(2, call(player, "getPlayMode"));
		assertEquals(true, call(player, "isLightOn"));
		openConfig();
		assertEquals(applied, shown());
	}
}
