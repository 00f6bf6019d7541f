/*
 * Lists the ten playlist slots and opens the selected one in the playlist screen.
 */
package elsarex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PlayListChooser extends List implements CommandListener {

	public PlayListChooser() {
		super("Select Play List", Choice.IMPLICIT);
		setCommandListener(this);
		addCommand(new Command("Load", Command.SCREEN, 1));
		addCommand(new Command("Back", Command.BACK, 98));
		// Blank placeholder rows, so that set() in refreshTitles has ten rows to overwrite.
		for (int i = 0; i < 10; i++)
			append("", null);
	}

	public void commandAction(Command c, Displayable d) {
		// Also reached when a row is picked, because the implicit list's select command has SCREEN
		// type.
		int index = getSelectedIndex();
		if (c.getCommandType() == Command.BACK) {
			ElsaRex.instance.showMainMenu();
		} else if (c.getCommandType() == Command.SCREEN)
			ElsaRex.instance.showPlayList(index);
	}

	/**
	 * Labels the rows List1 to List10 only when the player's playlist id is in 0..9. Otherwise the
	 * rows keep their old text, which is blank on first show.
	 */
	public void refreshTitles() {
		int index = ElsaRex.instance.playerScreen.getPlaylistId();
		if (index >= 0 && index <= 9) {
			for (int i = 0; i < 10; i++)
				set(i, "List" + (i + 1), null);
			set(index, "List" + (index + 1) + "", null);
		}
	}
}
