/*
 * Every name resolves to the same offline folder under external storage. CreateText must run first
 * to get the path that print and readFileSdcardFile take, while deleteFile takes just the name.
 */
package com.OfflineLocation;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small text files of the app (footprint points, public notices), kept in its folder on the
 * external storage.
 */
public class CreateFiles {

	private static File getFolder() {
		return new File(Environment.getExternalStorageDirectory(), "findfriend" + File.separator + "offline");
	}

	/** Creates the file (and its folder) when missing; returns its full path. */
	public String CreateText(String name) throws IOException {
		File folder = getFolder();
		if (!folder.exists()) {
			// If the folder cannot be made, createNewFile below throws IOException to the caller.
			folder.mkdirs();
		}
		File file = new File(folder, name);
		if (!file.exists()) {
			file.createNewFile();
		}
		return file.getPath();
	}

	/** Writes the text to the file at that path: mode 0 replaces the content, any other mode appends. */
	public void print(String str, String fileName, int mode) throws IOException {
		// The second argument is append: mode 1 adds to the end, and mode 0 truncates first.
		FileOutputStream out = new FileOutputStream(fileName, mode != 0);
		try {
			out.write(str.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** The whole content of the file at that path. */
	public String readFileSdcardFile(String fileName) throws IOException {
		FileInputStream in = new FileInputStream(fileName);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[4096];
			for (int r; (r = in.read(b)) != -1;) {
				buf.write(b, 0, r);
			}
		} finally {
			in.close();
		}
		// Bytes are gathered whole before decoding, so a multi-byte UTF-8 character split across
		// two 4096-byte reads still decodes correctly.
		return buf.toString("UTF-8");
	}

	/** Deletes the file of that name from the folder. */
	public void deleteFile(String name) {
		new File(getFolder(), name).delete();
	}
}
