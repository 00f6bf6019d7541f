/*
 * Stand-in for the Siemens phone's file API (com.siemens.mp.io.File), which MicroEmulator lacks.
 * The drives "0:/" (My Stuff) and "4:/" (MMC) are the folders "0:" and "4:" under the root of the
 * emulator's JSR-75 file system, ${user.home}/.microemulator/filesystem; a name without a drive
 * lies in that root too.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class File {
	private static final Map<Integer, RandomAccessFile> handles = new HashMap<Integer, RandomAccessFile>();
	private static int lastHandle = 0;

	public static java.io.File toFile(String name) {
		return new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/" + name);
	}

	public int open(String name) throws IOException {
		RandomAccessFile file = new RandomAccessFile(toFile(name), "r");
		synchronized (handles) {
			handles.put(++lastHandle, file);
			return lastHandle;
		}
	}

	private static RandomAccessFile handle(int fileDescriptor) throws IOException {
		synchronized (handles) {
			RandomAccessFile file = handles.get(fileDescriptor);
			if (file == null) {
				throw new IOException("Bad file handle " + fileDescriptor);
			}
			return file;
		}
	}

	public int close(int fileDescriptor) throws IOException {
		RandomAccessFile file;
		synchronized (handles) {
			file = handles.remove(fileDescriptor);
		}
		if (file == null) {
			throw new IOException("Bad file handle " + fileDescriptor);
		}
		file.close();
		return 0;
	}

	public int read(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException {
		return handle(fileDescriptor).read(buf, offset, numBytes);
	}

	public int seek(int fileDescriptor, int seekpos) throws IOException {
		handle(fileDescriptor).seek(seekpos);
		return seekpos;
	}

	public int length(int fileDescriptor) throws IOException {
		return (int) handle(fileDescriptor).length();
	}

	public static int exists(String name) {
		return toFile(name).exists() ? 1 : 0;
	}

	public static boolean isDirectory(String name) {
		return toFile(name).isDirectory();
	}

	public static String[] list(String dirName) {
		String[] names = toFile(dirName).list();
		if (names != null) {
			Arrays.sort(names);
		}
		return names;
	}

	public static int copy(String source, String dest) {
		try {
			Files.copy(toFile(source).toPath(), toFile(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
}
