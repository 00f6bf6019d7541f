/*
 * Edits one of ten stored playlists at a time. Two parallel arrays of file paths and names stay
 * index-aligned with the visible rows. activeIndex is the list being edited and playingIndex is
 * the player's current list. Whenever the two match, each add, move, delete or clear is also
 * applied to the player so its queue stays in step. Loading, saving and activating run through a
 * PlayListWorker: a waiting canvas whose thread performs the step chosen by setState (1 saves and
 * goes back, 2 makes the edited list the playing one, 3 loads and shows this screen).
 */
package elsarex;

import com.siemens.mp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PlayListScreen extends List implements CommandListener {

	private String[] filePaths;
	private String[] fileNames;
	private Command playCommand;
	private Command addCommand;
	private Command deleteCommand;
	private Command moveUpCommand;
	private Command moveDownCommand;
	private Command clearCommand;
	private Command activeCommand;

	private PlayListWorker worker;

	private int activeIndex = 0;
	private int playingIndex = 0;
	/**
	 * Fixed at 60 rows, and addTrack refuses entries beyond that.
	 */
	private int capacity;

	public PlayListScreen() {
		super("Play List", Choice.IMPLICIT);
		this.capacity = 60;
		this.filePaths = new String[capacity];
		this.fileNames = new String[capacity];
		this.worker = new PlayListWorker(this);
		setCommandListener(this);
		this.activeCommand = new Command("Active", Command.OK, 1);
		addCommand(this.activeCommand);
		this.playCommand = new Command("Play", Command.SCREEN, 2);
		addCommand(this.playCommand);
		addCommand(this.addCommand = new Command("Add", Command.ITEM,
				3));
		addCommand(this.deleteCommand = new Command("Del",
				Command.ITEM, 4));
		addCommand(this.moveUpCommand = new Command("Move Up",
				Command.ITEM, 5));
		addCommand(this.moveDownCommand = new Command("Move Down",
				Command.ITEM, 6));
		addCommand(this.clearCommand = new Command("Clear",
				Command.ITEM, 7));
		addCommand(new Command("Back", Command.BACK, 98));
	}

	/**
	 * The next free slot is size(), so the arrays and the rows grow together. Files whose
	 * FileBrowser type falls outside 1..8 are skipped without notice, as is any file that arrives
	 * once 60 rows exist.
	 */
	private void addTrack(String filePath, String fileName) {
		int type = FileBrowser.fileType(fileName);
		int size = size();
		if (size < capacity && type >= 1 && type <= 8) {
			this.filePaths[size] = filePath;
			this.fileNames[size] = fileName;
			append(fileName, FileBrowser.iconForType(type));
		}
	}

	public void commandAction(Command c, Displayable d) {
		int index = getSelectedIndex();
		// Read again on every command because the player's list can change while this screen is
		// hidden.
		this.playingIndex = ElsaRex.instance.playerScreen.getPlaylistId();
		if (c.getCommandType() == Command.BACK) {
			// The worker canvas is shown before the state is set, so its wait message is on screen
			// while the save runs on the worker thread.
			Display.getDisplay(ElsaRex.instance).setCurrent(this.worker);
			this.worker.setState(1);
		} else if (c == this.activeCommand) {
			Display.getDisplay(ElsaRex.instance).setCurrent(this.worker);
			this.worker.setState(2);
		} else if (c.getCommandType() == Command.SCREEN) {
			// Playing by index only makes sense when the rows are the player's own queue.
			if (this.activeIndex == this.playingIndex) {
				ElsaRex.instance.playerScreen.selectTrack(index);
			}
		} else if (c == this.addCommand) {
			ElsaRex.instance.playerScreen.showBrowser(this);
		} else if (c == this.moveUpCommand) {
			// The first row has nothing above it; on an empty list getSelectedIndex returns -1,
			// which this test also rejects.
			if (index > 0) {
				String s = getString(index - 1);
				set(index - 1, getString(index), null);
				set(index, s, null);
				if (this.activeIndex == this.playingIndex) {
					ElsaRex.instance.playerScreen.moveTrackUp(index);
				}
				String t = this.filePaths[index - 1];
				String p = this.fileNames[index - 1];
				this.filePaths[index - 1] = this.filePaths[index];
				this.fileNames[index - 1] = this.fileNames[index];
				this.filePaths[index] = t;
				this.fileNames[index] = p;
			}
		} else if (c == this.moveDownCommand) {
			// On an empty list index is -1 and size() - 1 is also -1, so the test fails and
			// nothing moves.
			if (index < size() - 1) {
				String s = getString(index + 1);
				set(index + 1, getString(index), null);
				set(index, s, null);
				if (this.activeIndex == this.playingIndex) {
					ElsaRex.instance.playerScreen.moveTrackDown(index);
				}
				String t = this.filePaths[index + 1];
				String p = this.fileNames[index + 1];
				this.filePaths[index + 1] = this.filePaths[index];
				this.fileNames[index + 1] = this.fileNames[index];
				this.filePaths[index] = t;
				this.fileNames[index] = p;
			}
		} else if (c == this.deleteCommand && index >= 0) {
			delete(index);
			int count = size();
			// Shifts the later entries down by one slot once the row is gone. With three entries
			// and index 0 removed, count is 2, so slots 0 and 1 take entries 1 and 2, and slot 2
			// is blanked below.
			for (int i = index; i < count; i++) {
				this.filePaths[i] = this.filePaths[i + 1];
				this.fileNames[i] = this.fileNames[i + 1];
			}
			this.filePaths[count] = "";
			this.fileNames[count] = "";
			if (this.activeIndex == this.playingIndex) {
				ElsaRex.instance.playerScreen.removeTrack(index);
			}
		} else if (c == this.clearCommand) {
			// Only the rows are removed; the arrays keep their old entries, which later adds
			// overwrite because they write at size().
			deleteAll();
			if (this.activeIndex == this.playingIndex)
				ElsaRex.instance.playerScreen.resetPlayback();
		}
	}

	public int getActiveIndex() {
		return this.activeIndex;
	}

	/**
	 * Rebuilds the rows and the arrays for one list. The playing list is copied from the player's
	 * queue. Any other list is read through loadPlaylist, which fills the arrays directly and
	 * returns how many entries it wrote.
	 */
	private void refreshItems(int list) {
		deleteAll();
		this.playingIndex = ElsaRex.instance.playerScreen.getPlaylistId();
		if (list == this.playingIndex) {
			int count = ElsaRex.instance.playerScreen.getTrackCount();
			if (count > 0) {
				String[] files = ElsaRex.instance.playerScreen.getFilePaths();
				String[] filenames = ElsaRex.instance.playerScreen
						.getFileNames();
				int index = ElsaRex.instance.playerScreen.getTrackIndex();
				for (int i = 0; i < count; i++) {
					this.filePaths[i] = files[i];
					this.fileNames[i] = filenames[i];
					append(filenames[i], FileBrowser.iconFor(this.fileNames[i]));
				}
				// Moves the highlight to the player's current track when that track is past the
				// first row.
				if (index > 0 && index < count)
					setSelectedIndex(index, true);
			}
		} else {
			int count = ElsaRex.instance.playerScreen.loadPlaylist(
					this.filePaths, this.fileNames, list);
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					append(this.fileNames[i], FileBrowser.iconFor(this.fileNames[i]));
				}
			}
		}
		updateTitle();
	}

	public void stop() {
		this.worker.stop();
	}

	public void openList(int list) {
		// Only slots 0..9 exist; other values leave this screen unchanged.
		if (list < 0 || list > 9)
			return;
		this.activeIndex = list;
		Display.getDisplay(ElsaRex.instance).setCurrent(this.worker);
		this.worker.setState(3);
	}

	/**
	 * When the edited list is the playing one, the rows are rebuilt from the player and the
	 * arguments are not used.
	 */
	public void addItem(String filePath, String fileName) {
		if (this.activeIndex == ElsaRex.instance.playerScreen.getPlaylistId()) {
			refreshItems(this.activeIndex);
		} else {
			addTrack(filePath, fileName);
			updateTitle();
		}
	}

	public void addFiles(String dir) {
		if (this.activeIndex == ElsaRex.instance.playerScreen.getPlaylistId()) {
			refreshItems(this.activeIndex);
		} else {
			String[] list = null;
			try {
				// A failed listing leaves list null, so nothing is added, but the title is still
				// updated.
				list = File.list(dir);
			} catch (Exception e) {
			}
			if (list != null) {
				for (int i = 0; i < list.length; i++)
					addTrack(dir, list[i]);
			}
			updateTitle();
		}
	}

	/**
	 * For example, editing the third list with 5 rows gives "List3(5)".
	 */
	private void updateTitle() {
		setTitle("List" + (this.activeIndex + 1) + "(" + size() + ")");
	}

	private static class PlayListWorker extends RefreshCanvas {
		private final PlayListScreen playList;

		private PlayListWorker(PlayListScreen playList) {
			this.playList = playList;
		}

		/**
		 * Each branch sets the state back to 0 before doing its work, so the polling thread in
		 * RefreshCanvas runs it only once.
		 */
		public void doWork() {
			if (getState() == 1) {
				setState(0);
				ElsaRex.instance.playerScreen.savePlaylist(this.playList.filePaths,
						this.playList.fileNames, this.playList.size(),
						this.playList.activeIndex);
				// After saving, the edited list falls back to the one that is playing.
				this.playList.activeIndex = this.playList.playingIndex;
				ElsaRex.instance.showPlayListChooser();
			} else if (getState() == 2) {
				setState(0);
				// The edited list becomes the playing one before its arrays are passed to the
				// player.
				this.playList.playingIndex = this.playList.activeIndex;
				ElsaRex.instance.playerScreen.setPlaylist(this.playList.filePaths,
						this.playList.fileNames, this.playList.size(),
						this.playList.activeIndex);
				ElsaRex.instance.showPlayListChooser();
			} else if (getState() == 3) {
				setState(0);
				this.playList.refreshItems(this.playList.activeIndex);
				// Switches back from the wait canvas once the rows are filled.
				Display.getDisplay(ElsaRex.instance).setCurrent(
						ElsaRex.instance.playListScreen);
			}
		}
	}
}
