package com.GalbeBex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Installs the offset table gps.db (from res/raw) into the app's database folder.
 */
public class DBManager {
	public static final String DB_NAME = "gps.db";
	// Folder that holds gps.db; set from the context on construction.
	public static String DB_PATH = "/data/data/com.GalbeBex/databases";
	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent();
	}

	/** Copies gps.db into DB_PATH when it is missing, then opens it. */
	public SQLiteDatabase openDatabase() {
		File file = new File(DB_PATH, DB_NAME);
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream in = context.getResources().openRawResource(R.raw.gps);
				FileOutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
				in.close();
			}
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return database;
	}

	public void closeDatabase() {
		if (database != null)
			database.close();
	}
}
