/*
 * Acts as the MIDlet entry point and the central screen switcher. A static instance lets every
 * other screen reach the shared screens and call the show methods. The main menu, book canvas and
 * player are built in the constructor. Forms and lists are created on first show and then reused,
 * so their contents persist between visits. startApp opens the player first.
 */
package elsarex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ElsaRex extends MIDlet {

	LyricPlayerCanvas playerScreen;
	EbookCanvas bookScreen;
	/**
	 * Set in the constructor and cleared by exitApp; the other screens reach the app only through
	 * this field.
	 */
	static ElsaRex instance;

	PageJumpForm jumpForm;
	SmsTextBox smsTextBox;
	HelpForm helpScreen;
	SmsSendForm smsSendForm;
	PlayListScreen playListScreen;
	PlayListChooser playListChooser;
	MainMenu mainMenu;
	ConfigForm configScreen;
	SkinList skinScreen;

	public ElsaRex() {
		instance = this;
		mainMenu = new MainMenu();
		bookScreen = new EbookCanvas();
		playerScreen = new LyricPlayerCanvas();
	}

	/**
	 * Only the book, player and playlist screens get a shutdown call; the other screens are just
	 * released. A later show call rebuilds any screen that it creates lazily.
	 */
	public void destroyApp(boolean unconditional) {
		if (bookScreen != null) {
			bookScreen.shutdown();
			bookScreen = null;
		}
		if (playerScreen != null) {
			playerScreen.close();
			playerScreen = null;
		}
		if (playListScreen != null) {
			playListScreen.stop();
			playListScreen = null;
		}
		jumpForm = null;
		configScreen = null;
		skinScreen = null;
		playListChooser = null;

		smsSendForm = null;
		smsTextBox = null;
		mainMenu = null;
		helpScreen = null;
	}

	/**
	 * Formats the time as HH:MM for a fixed UTC+8 offset and ignores the device time zone. For
	 * example, 3700 seconds past midnight UTC gives hours (1 + 8) % 24 = 9 and minutes 1, printed
	 * as "09:01"; the digit-by-digit appends supply the leading zeros.
	 */
	public static String currentTime() {
		StringBuffer buffer = new StringBuffer("");

		long date = System.currentTimeMillis() / 1000;

		long day = (date % 86400); // 一天有86400秒

		int hours = (int) ((day / 3600) + 8) % 24; // 一小时有3600秒 8小时为东八时区
		int minutes = (int) ((day % 3600) / 60); // 一小时有60分钟

		buffer.delete(0, buffer.length()); // 清除Buffer
		buffer.append(hours / 10).append(hours % 10).append(":")
				.append(minutes / 10).append(minutes % 10);
		return buffer.toString();// 输出时间格式为XX:XX
	}

	public void pauseApp() {

	}

	/**
	 * Calls destroyApp itself because the platform does not call it when the MIDlet quits through
	 * notifyDestroyed.
	 */
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void showJumpForm() {
		if (jumpForm == null) {
			jumpForm = new PageJumpForm();
		}
		Display.getDisplay(this).setCurrent(jumpForm);
	}

	public void showBookScreen() {
		if (bookScreen == null) {
			bookScreen = new EbookCanvas();
		}
		Display.getDisplay(this).setCurrent(bookScreen);
	}

	public void showSmsForm() {
		if (smsTextBox == null) {
			smsTextBox = new SmsTextBox();
		}
		Display.getDisplay(this).setCurrent(smsTextBox);
	}

	public void showHelp() {
		if (helpScreen == null) {
			helpScreen = new HelpForm();
		}
		Display.getDisplay(this).setCurrent(helpScreen);
	}

	public void showSmsSend() {
		if (smsSendForm == null) {
			smsSendForm = new SmsSendForm();
		}
		Display.getDisplay(this).setCurrent(smsSendForm);
	}

	public void showPlayer() {
		Display.getDisplay(this).setCurrent(playerScreen);
	}

	/**
	 * The list screen puts itself on the display through its worker, so this method does not call
	 * setCurrent.
	 */
	public void showPlayList(int index) {
		if (playListScreen == null) {
			playListScreen = new PlayListScreen();
		}
		playListScreen.openList(index);
	}

	public void showPlayListChooser() {
		if (playListChooser == null) {
			playListChooser = new PlayListChooser();
		}
		playListChooser.refreshTitles();
		Display.getDisplay(this).setCurrent(playListChooser);
	}

	public void showMainMenu() {
		Display.getDisplay(this).setCurrent(mainMenu);
		System.gc();
	}

	public void showConfig() {
		if (configScreen == null) {
			configScreen = new ConfigForm();
		}
		Display.getDisplay(this).setCurrent(configScreen);
		// Called on every visit, not only on the first, so the form is refilled each time it is
		// shown.
		configScreen.loadSettings();
	}

	public void showSkins() {
		if (skinScreen == null) {
			skinScreen = new SkinList();
		}
		Display.getDisplay(this).setCurrent(skinScreen);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(playerScreen);
	}
}
