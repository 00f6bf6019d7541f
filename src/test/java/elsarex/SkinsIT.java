/*
 * Writes a folder skin "green" of solid-colour PNGs with a skin.dat that places the gauge, and a
 * folder "empty" without bg.png. It then picks skins from the Skins List and checks skinPath,
 * portrait and pixels of a painted frame. The across checks read a point (x, y) of the layout at
 * (131 - y, x): the gauge at (4, 36) is tested at its point (6, 38), which is pixel (93, 6).
 */
package elsarex;

import static elsarex.Phone.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** skin2 lays the player across; a folder skin is listed and applied from its files. */
public class SkinsIT {
	static final String FOLDER = "0:/Misc/elsarex/skins/green/";

	/**
	 * One colour fills the whole image, so any pixel inside it reads rgb.
	 */
	static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		write(FOLDER + "bg.png", png(132, 176, 0x004400));
		for (String name : new String[] { "pause", "stop", "wave", "pre", "for", "LRC", "lock", "mode", "volume" })
			write(FOLDER + name + ".png", png(8, 8, 0x000044));
		write(FOLDER + "guage.png", png(8, 8, 0xffff00));
		// This puts the gauge at (60, 120), so the check at (62, 122) falls inside its 8x8 yellow
		// image.
		write(FOLDER + "skin.dat", "[guageX:60]\r\n[guageY:120]\r\n[guageLen:50]".getBytes("GB2312"));
		write("0:/Misc/elsarex/skins/empty/readme.txt", new byte[1]);
	}

	static void pickSkin(String name) throws Exception {
		keyPressed(-4);
		select("Skins");
		assertEquals("Skins List", title());
		select(name);
		assertEquals("MainMenu", screen());
		select("Media Play");
		// Waits before the caller reads fields or paints.
		Thread.sleep(600);
	}

	@Test
	public void builtInAndFolderSkinsApply() throws Exception {
		pickSkin("skin2(across)");
		assertEquals("/pic1/", get(player(), "skinPath"));
		assertFalse((Boolean) get(player(), "portrait"));
		Image img = paint();
		assertEquals(0x102040, pixel(img, 131 - 100, 150)); // bg.png, 176x132 turned a quarter
		assertEquals(0xff8800, pixel(img, 131 - 38, 6)); // guage.png at (4, 36) across

		pickSkin("green");
		assertEquals(FOLDER, get(player(), "skinPath"));
		assertEquals(3, call(player(), "getSkinIndex")); // after skin1, skin2 and the folder "empty"
		assertTrue((Boolean) get(player(), "portrait"));
		img = paint();
		assertEquals(0x004400, pixel(img, 120, 20));
		assertEquals(0xffff00, pixel(img, 62, 122));

		pickSkin("empty"); // a folder without bg.png falls back to skin1
		assertEquals("/pic0/", get(player(), "skinPath"));
		// Skin1 puts the gauge at (4, 36), as in the start layout.
		assertEquals(0xff8800, pixel(paint(), 4, 36));
	}
}
