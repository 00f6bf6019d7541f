/*
 * Stand-in for the phone's media player (javax.microedition.media.Manager of JSR-135), which
 * MicroEmulator lacks: its own Manager returns null for every locator. This class stands before the
 * emulator's jar on the class path and takes its place. Its player plays nothing aloud and keeps
 * time: a started player counts its media time up to the duration read from the file (WAV and MIDI
 * through javax.sound, MP4 and 3GP from the movie header), then falls back to PREFETCHED as a player
 * does at the end of its media. It keeps the volume, and for MP4 and 3GP the video's display
 * settings and frame position.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public final class Manager {
	/** A file:/// locator names a file under the JSR-75 root, as com.siemens.mp.io.File maps it. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("file:///")) {
			throw new MediaException("Unsupported locator " + locator);
		}
		File file = com.siemens.mp.io.File.toFile(locator.substring("file:///".length()));
		if (!file.isFile()) {
			throw new MediaException("No media at " + locator);
		}
		return new FilePlayer(file);
	}

	private static final class FilePlayer implements Player, VolumeControl, VideoControl, FramePositioningControl {
		private int state = UNREALIZED;
		private final long duration;
		/** Media time in microseconds when last stopped or sought. */
		private long position;
		/** Wall-clock milliseconds when last started. */
		private long startedAt;
		private int level = 100;
		private boolean muted;
		private boolean video;
		private int sourceWidth;
		private int sourceHeight;
		private int frames;
		private int displayX;
		private int displayY;
		private int displayWidth;
		private int displayHeight;
		private boolean fullScreen;
		private boolean visible;
		// The track being read by readBoxes.
		private String handler;
		private int trackWidth;
		private int trackHeight;
		private int trackSamples;

		FilePlayer(File file) throws IOException {
			String name = file.getName().toLowerCase();
			long micros = TIME_UNKNOWN;
			try {
				if (name.endsWith(".wav")) {
					AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
					micros = (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
				} else if (name.endsWith(".mid")) {
					micros = MidiSystem.getSequence(file).getMicrosecondLength();
				} else if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
					RandomAccessFile in = new RandomAccessFile(file, "r");
					try {
						micros = readBoxes(in, 0, in.length());
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				micros = TIME_UNKNOWN;
			}
			duration = micros;
			displayWidth = sourceWidth;
			displayHeight = sourceHeight;
		}

		/** Walks the MP4 boxes; gives the movie header's duration in microseconds. */
		private long readBoxes(RandomAccessFile in, long start, long end) throws IOException {
			long micros = TIME_UNKNOWN;
			for (long pos = start; pos + 8 <= end; ) {
				in.seek(pos);
				long size = in.readInt() & 0xffffffffL;
				byte[] type = new byte[4];
				in.readFully(type);
				String box = new String(type, "ISO-8859-1");
				long body = pos + 8;
				if (size == 1) {
					size = in.readLong();
					body += 8;
				} else if (size == 0) {
					size = end - pos;
				}
				if (size < 8) {
					break;
				}
				if (box.equals("trak")) {
					handler = null;
					readBoxes(in, body, pos + size);
					if ("vide".equals(handler)) {
						video = true;
						sourceWidth = trackWidth;
						sourceHeight = trackHeight;
						frames = trackSamples;
					}
				} else if (box.equals("moov") || box.equals("mdia") || box.equals("minf") || box.equals("stbl")) {
					long inner = readBoxes(in, body, pos + size);
					if (inner != TIME_UNKNOWN) {
						micros = inner;
					}
				} else if (box.equals("mvhd")) {
					boolean wide = in.readInt() >>> 24 == 1;
					in.skipBytes(wide ? 16 : 8);
					long timescale = in.readInt() & 0xffffffffL;
					long units = wide ? in.readLong() : in.readInt() & 0xffffffffL;
					micros = units * 1000000 / timescale;
				} else if (box.equals("tkhd")) {
					// Width and height are the last two fields, 16.16 fixed point.
					in.seek(pos + size - 8);
					trackWidth = in.readInt() >> 16;
					trackHeight = in.readInt() >> 16;
				} else if (box.equals("hdlr")) {
					in.skipBytes(8);
					in.readFully(type);
					handler = new String(type, "ISO-8859-1");
				} else if (box.equals("stsz")) {
					in.skipBytes(8);
					trackSamples = in.readInt();
				}
				pos += size;
			}
			return micros;
		}

		public synchronized void realize() throws MediaException {
			if (state == CLOSED) {
				throw new IllegalStateException("closed");
			}
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public synchronized void prefetch() throws MediaException {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public synchronized void start() throws MediaException {
			prefetch();
			if (state == PREFETCHED) {
				startedAt = System.currentTimeMillis();
				state = STARTED;
			}
		}

		public synchronized void stop() throws MediaException {
			if (state == CLOSED) {
				throw new IllegalStateException("closed");
			}
			if (state == STARTED) {
				position = getMediaTime();
				state = PREFETCHED;
			}
		}

		public void deallocate() {
		}

		public synchronized void close() {
			state = CLOSED;
		}

		/**
		 * Unlike a JSR-135 player, which moves its media time to the given value, this stub
		 * ignores the argument and only reports the current time.
		 */
		public long setMediaTime(long now) throws MediaException {
			return getMediaTime();
		}

		public synchronized long getMediaTime() {
			long now = position;
			if (state == STARTED) {
				now += (System.currentTimeMillis() - startedAt) * 1000;
			}
			return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
		}

		/** A started player that has played to its duration is at the end of its media. */
		public synchronized int getState() {
			if (state == STARTED && duration != TIME_UNKNOWN && getMediaTime() >= duration) {
				position = duration;
				state = PREFETCHED;
			}
			return state;
		}

		public long getDuration() {
			return duration;
		}

		public String getContentType() {
			return null;
		}

		/**
		 * The loop count is ignored, so the media plays once.
		 */
		public void setLoopCount(int count) {
		}

		/**
		 * Listeners are dropped, so no END_OF_MEDIA or other event ever arrives as it would from a
		 * JSR-135 player. The end shows only through getState.
		 */
		public void addPlayerListener(PlayerListener playerListener) {
		}

		public void removePlayerListener(PlayerListener playerListener) {
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String controlType) {
			String name = controlType.substring(controlType.lastIndexOf('.') + 1);
			if (name.equals("VolumeControl") || video && (name.equals("VideoControl") || name.equals("FramePositioningControl"))) {
				return this;
			}
			return null;
		}

		// VolumeControl

		public void setMute(boolean mute) {
			muted = mute;
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel(int newLevel) {
			level = Math.max(0, Math.min(100, newLevel));
			return level;
		}

		public int getLevel() {
			return level;
		}

		// VideoControl

		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			displayX = x;
			displayY = y;
		}

		public void setDisplaySize(int width, int height) throws MediaException {
			displayWidth = width;
			displayHeight = height;
		}

		public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
			fullScreen = fullScreenMode;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public int getSourceWidth() {
			return sourceWidth;
		}

		public int getSourceHeight() {
			return sourceHeight;
		}

		// FramePositioningControl: frames evenly spread over the duration

		public synchronized int seek(int frameNumber) {
			int frame = Math.max(0, Math.min(frameNumber, frames - 1));
			position = mapFrameToTime(frame);
			startedAt = System.currentTimeMillis();
			return frame;
		}

		public long mapFrameToTime(int frameNumber) {
			return frames <= 0 ? -1 : frameNumber * duration / frames;
		}

		public int mapTimeToFrame(long mediaTime) {
			return duration <= 0 ? -1 : (int) (mediaTime * frames / duration);
		}
	}
}
