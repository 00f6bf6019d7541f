package elsarex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts ElsaRex in MicroEmulator, headless, with the README's start arguments and a temporary
 * user.home, and drives it through the host's DisplayAccess. One emulator per JVM, so one start per
 * test class.
 */
public class Phone {
	static File home;
	static MIDlet midlet;
	static DisplayAccess display;

	/** A file under the JSR-75 root, as "0:/Misc/a.txt". */
	static File file(String path) {
		// The root "0:" maps to this folder under the emulator's home; "4:" maps the same way.
		return new File(home, ".microemulator/filesystem/" + path);
	}

	static File write(String path, byte[] data) throws Exception {
		File f = file(path);
		// Tests write into folders that do not exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** A GB2312 book of 40 lines of 32 bytes, "line 01" to "line 40", so 8 lines a 256-byte page. */
	static void writeBook(String path) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			text.append(String.format("line %02d%24s\n", i, ""));
		write(path, text.toString().getBytes("GB2312"));
	}

	/** A silent WAV of that length: 8 kHz, 8 bits, mono. */
	static byte[] wav(int millis) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
		// At 8 kHz, 8 bits, mono, one frame is one byte and a millisecond is 8 bytes; 700 ms gives
		// 5600 bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[millis * 8]), format,
				millis * 8), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** An MP4 header: a movie of that length with one video track of that size and frame count. */
	static byte[] mp4(int millis, int frames, int width, int height) throws Exception {
		// stsz holds version and flags, a sample size of 0, and the sample count.
		byte[] stbl = box("stbl", box("stsz", 0, 0, frames));
		// hdlr holds version and flags, a zero field, then the handler type.
		byte[] mdia = box("mdia", box("hdlr", 0, 0, 0x76696465), box("minf", stbl)); // "vide"
		// Width and height are 16.16 fixed point, so 176 is written as 0x00b00000.
		byte[] trak = box("trak", box("tkhd", 0, width << 16, height << 16), mdia);
		// mvhd holds version and flags, two zero times, a timescale of 1000 and a duration in that
		// scale, so millis is the length in milliseconds.
		return box("moov", box("mvhd", 0, 0, 0, 1000, millis), trak);
	}

	/** An MP4 box of 32-bit fields or inner boxes. */
	static byte[] box(String type, Object... parts) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Object part : parts) {
			if (part instanceof Integer)
				out.writeInt((Integer) part);
			else
				out.write((byte[]) part);
		}
		ByteArrayOutputStream box = new ByteArrayOutputStream();
		// The size counts the 8 header bytes of size and type too, so an empty box is 8.
		new DataOutputStream(box).writeInt(8 + body.size());
		// ISO-8859-1 keeps one byte per character, so a four-letter type takes four bytes.
		box.write(type.getBytes("ISO-8859-1"));
		box.write(body.toByteArray());
		return box.toByteArray();
	}

	/** Waits up to five seconds for the condition. */
	static boolean until(Callable<Boolean> condition) throws Exception {
		// 100 tries 50 ms apart give five seconds; the last call also answers after the wait runs
		// out.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		return condition.call();
	}

	static void start() throws Exception {
		// user.home must be set before the emulator starts, so that its files and record stores go
		// under this fresh folder.
		home = Files.createTempDirectory("elsarex").toFile();
		System.setProperty("user.home", home.getPath());
		// Both roots must exist before the MIDlet first lists them.
		file("0:").mkdirs();
		file("4:").mkdirs();
		Headless.main(new String[] { "--appclassloader", "delegating", "--impl",
				"org.microemu.cldc.file.FileSystem", "--rms", "file", "--device", "x65/device.xml", "--appclasspath",
				System.getProperty("elsarex.jar"), "elsarex.ElsaRex" });
		attach();
	}

	/** Starts the MIDlet again in the same emulator, as after a new start of the phone's app. */
	static void restart() throws Exception {
		// getInstance is not public, so it is reached by reflection.
		Method instance = Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		((Common) instance.invoke(null)).initMIDlet(true);
		attach();
	}

	private static void attach() throws Exception {
		// Waits up to ten seconds, 100 × 100 ms, for the MIDlet to be current.
		for (int i = 0; i < 100 && !running(); i++) {
			Thread.sleep(100);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		settle();
	}

	static boolean running() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != null && m.getClass().getName().equals("elsarex.ElsaRex");
	}

	/** Waits until the host has handled the events queued so far and those they queued. */
	static void settle() throws Exception {
		// Handling an event can queue more, so three rounds are run. The loop stops early once the
		// MIDlet has ended.
		for (int i = 0; i < 3 && running(); i++) {
			handled();
		}
	}

	private static void handled() throws Exception {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		// callSerially runs after the events already queued, so ran[0] becoming true means those
		// were handled.
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			// Waits up to five seconds in 100 ms steps. Checking ran[0] covers a callback that ran
			// before the wait and a wakeup without it.
			for (int i = 0; i < 50 && !ran[0]; i++) {
				done.wait(100);
			}
		}
	}

	static void keyPressed(int key) throws Exception {
		display.keyPressed(key);
		settle();
	}

	static void keyReleased(int key) throws Exception {
		display.keyReleased(key);
		settle();
	}

	/**
	 * Tests that need a key held down call keyPressed and keyReleased separately.
	 */
	static void press(int key) throws Exception {
		keyPressed(key);
		keyReleased(key);
	}

	static Displayable current() {
		return display.getCurrent();
	}

	static String screen() {
		return current().getClass().getSimpleName();
	}

	static String title() {
		return current().getTitle();
	}

	/** Waits for a screen with that title, as a list that a worker thread of the MIDlet fills. */
	static void waitForTitle(final String title) throws Exception {
		// The worker thread queues events of its own, so each check handles them first.
		if (!until(() -> { settle(); return title.equals(title()); }))
			throw new AssertionError("expected " + title + " but was " + title());
	}

	/** Waits for a screen that a worker thread of the MIDlet shows. */
	static void waitFor(final String screen) throws Exception {
		if (!until(() -> { settle(); return screen.equals(screen()); }))
			throw new AssertionError("expected " + screen + " but was " + screen());
	}

	/** Runs the current screen's command with that label, as its soft key or menu does. */
	@SuppressWarnings("unchecked")
	static void command(String label) throws Exception {
		Displayable d = current();
		// getCommands is not public, so it is read by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Command c : (Vector<Command>) m.invoke(d)) {
			if (c.getLabel().equals(label)) {
				display.commandAction(c, d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen());
	}

	/** Picks an entry of the current implicit list, as the select key does. */
	static void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		display.commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	/** Picks the entry of the current list with that text. */
	static void select(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				select(i);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	static Object player() throws Exception {
		return get(midlet, "playerScreen");
	}

	static Object book() throws Exception {
		return get(midlet, "bookScreen");
	}

	/** Opens a text in the book through its file browser. */
	static void openBook(String folder, String name) throws Exception {
		if (!screen().equals("EbookCanvas")) {
			keyPressed(-4);
			select("Book Read");
		}
		press('9');
		waitFor("FileSelector");
		if (!title().equals(folder)) {
			command("My Stuff");
			waitForTitle("0:/");
			// substring(3) drops "0:/", and the empty piece after the last slash is skipped, so
			// "0:/books/" gives just "books".
			for (String dir : folder.substring(3).split("/"))
				if (!dir.isEmpty()) {
					String next = title() + dir + "/";
					select(dir);
					waitForTitle(next);
				}
		}
		select(name);
		assertEquals("EbookCanvas", screen());
	}

	/** The book's visible line with that index, as drawn. */
	static String line(int index) throws Exception {
		int[] starts = (int[]) get(book(), "lineStarts");
		String text = new String((char[]) get(book(), "textBuffer"));
		// lineStarts form a ring over textBuffer. When the next start is lower, the line wraps to
		// the buffer's start: with starts 90 and 5 in a 100-character buffer, the line is 90..99
		// followed by 0..4.
		return starts[index + 1] >= starts[index] ? text.substring(starts[index], starts[index + 1])
				: text.substring(starts[index]) + text.substring(0, starts[index + 1]);
	}

	static Object get(Object o, String name) throws Exception {
		// The most derived class with a field of that name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Only the name and the argument count are matched, and the first declared match
				// is invoked.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Paints the current screen as the host does and gives its pixels. */
	static Image paint() throws Exception {
		Displayable d = current();
		Image img = Image.createImage(d.getWidth(), d.getHeight());
		// Only paint declared on the current screen's own class is found.
		Method m = d.getClass().getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(d, img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte.
		return rgb[0] & 0xffffff;
	}
}
