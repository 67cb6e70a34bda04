/*
 * Keeps a single SQLite database with two path tables: "files", which holds the list from the last
 * storage scan, and "favorites". getInstance creates one shared instance from the application
 * context. Its constructor opens a writable connection with write-ahead logging. Every public data
 * method is synchronized on that instance, so calls from a background scan and from the UI run one
 * at a time. Insert and delete errors are swallowed, and callers learn about failures only through
 * return codes.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

@SuppressWarnings("javadoc")
final public class FileDbHelper extends SQLiteOpenHelper {
	// Database Version
	private static final int DATABASE_VERSION = 3;

	// Database Name
	private static final String DATABASE_NAME = "PIANOINSTRUCTOR";

	/**
	 * Connection opened in the constructor. getFavoriteId queries it directly, the other methods
	 * call getReadableDatabase, and close sets it back to null.
	 */
	private SQLiteDatabase database;

	private FileDbHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
		openDatabase();
	}

	synchronized private void openDatabase() {
		if (this.database == null) {
			this.database = this.getWritableDatabase();
			this.database.enableWriteAheadLogging();
		}
	}

	/**
	 * get an instance of the DB helper class
	 * 
	 * @param activity
	 *            android activity reference
	 * @return the DB helper
	 */
	public static FileDbHelper getInstance(Activity activity) {
		// The first call creates the shared helper, and later calls return it whatever activity is
		// passed.
		if (instance == null) {
			/*
			 * the constructor uses the application context, so that the Activity's context is not leaked
			 */
			instance = new FileDbHelper(activity);
		}
		return instance;
	}

	private static FileDbHelper instance = null;

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Both tables use an autoincrement FILESEQ key and a TEXT path with no uniqueness
		// constraint, so the same path can appear more than once.
		database.execSQL("CREATE TABLE files (FILESEQ INTEGER PRIMARY KEY AUTOINCREMENT, FILEPATH TEXT);");

		database.execSQL("CREATE TABLE IF NOT EXISTS favorites (FILESEQ INTEGER PRIMARY KEY AUTOINCREMENT, FILEPATH TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldDbVersion, int newDbVersion) {
		// Upgrading to version 3 or later adds only the favorites table and leaves existing file
		// rows in place. IF NOT EXISTS makes a repeat run harmless.
		if (newDbVersion > 2)
			database.execSQL("CREATE TABLE IF NOT EXISTS favorites (FILESEQ INTEGER PRIMARY KEY AUTOINCREMENT, FILEPATH TEXT);");

	}

	/**
	 * Returns the FILESEQ of the last matching row, or -1 when the path is absent.
	 */
	synchronized private int getFavoriteId(String filePath) {
		String selectQuery = "select FILESEQ from favorites Where FILEPATH= ?  ; ";
		int fileId = -1;

		SQLiteDatabase dba = database;
		Cursor cursorA = dba.rawQuery(selectQuery, new String[] { String.valueOf(filePath) });
		cursorA.moveToFirst();

		while (!cursorA.isAfterLast()) {
			fileId = cursorA.getInt(0);

			cursorA.moveToNext();
		}
		if (cursorA != null)
			cursorA.close();
		return fileId;
	}

	synchronized public int getFileId(String filePath) {
		String selectQuery = "select FILESEQ from files Where FILEPATH= ?  ; ";

		int fileId = -1;

		SQLiteDatabase dba = this.getReadableDatabase();
		Cursor cursorA = dba.rawQuery(selectQuery, new String[] { String.valueOf(filePath) });
		cursorA.moveToFirst();

		while (!cursorA.isAfterLast()) {
			fileId = cursorA.getInt(0);

			cursorA.moveToNext();
		}
		if (cursorA != null)
			cursorA.close();
		return fileId;
	}

	/**
	 * Returns -2 when the path is already a favorite, the new row id on success, or -1 if the
	 * insert throws.
	 */
	synchronized public int addFavorite(String filePath) {

		int fileSeq = getFavoriteId(filePath);
		if (fileSeq >= 0)
			return -2;
		fileSeq = -1;

		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("FILEPATH", filePath);

		// Inserting Row

		try {
			fileSeq = (int) db.insertOrThrow("favorites", null, values);
		} catch (Exception e) {
		}

		return fileSeq;
	}

	/**
	 * Add a single file path to the files table
	 */
	synchronized public int addFile(String filePath) {
		// There is no duplicate check. The result is the new row id, or -1 when the insert fails.
		int fileSeq = -1;

		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("FILEPATH", filePath);

		// Inserting Row

		try {
			fileSeq = (int) db.insertOrThrow("files", null, values);
		} catch (Exception e) {
		}

		return fileSeq;
	}

	/**
	 * Add a list of file paths to the files table
	 */
	synchronized public int addFiles(ArrayList<String> fileList) {
		// Inserts one row per path. A failed insert is skipped, and the result is always 0.
		SQLiteDatabase db = this.getReadableDatabase();

		for (String p : fileList) {

			ContentValues values = new ContentValues();
			values.put("FILEPATH", p);

			try {
				db.insertOrThrow("files", null, values);
			} catch (Exception e) {
			}

		}

		return 0;
	}

	/**
	 * Returns an empty list, never null, when the table has no rows.
	 */
	synchronized public ArrayList<String> getFiles() {
		String selectQuery = "select FILEPATH from files;";

		ArrayList<String> filePathList = new ArrayList<String>();

		SQLiteDatabase dba = this.getReadableDatabase();
		Cursor cursorA = dba.rawQuery(selectQuery, null);
		cursorA.moveToFirst();

		while (!cursorA.isAfterLast()) {
			String filePath = cursorA.getString(0);

			filePathList.add(filePath);
			cursorA.moveToNext();
		}
		if (cursorA != null)
			cursorA.close();
		return filePathList;
	}

	synchronized public ArrayList<String> getFavorites() {
		String selectQuery = "select FILEPATH from favorites;";

		ArrayList<String> filePathList = new ArrayList<String>();

		SQLiteDatabase dba = this.getReadableDatabase();
		Cursor cursorA = dba.rawQuery(selectQuery, null);
		cursorA.moveToFirst();

		while (!cursorA.isAfterLast()) {
			String filePath = cursorA.getString(0);

			filePathList.add(filePath);
			cursorA.moveToNext();
		}
		if (cursorA != null)
			cursorA.close();
		return filePathList;
	}

	/**
	 * Clear all entries from the files table
	 */
	synchronized public int clearFiles() {
		// Deletes every row of "files". Favorites are untouched.
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			db.delete("files", null, null);
		} catch (Exception e) {
		}

		return 0;
	}

	synchronized public int removeFavorite(String filePath) {
		// Deletes every favorite row whose path matches exactly.
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// delete from table where column=argument
			db.delete("favorites", "FILEPATH" + "=?", new String[] {  filePath });
		} catch (Exception e) {
		}

		return 0;
	}
	
	synchronized public int removeFile(String filePath) {
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// delete from table where column=argument
			db.delete("files", "FILEPATH" + "=?", new String[] {  filePath });
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * close the open database
	 */
	@Override
	synchronized public void close() {
		// Closes only the connection opened by the constructor and clears the field, so a second
		// call does nothing.
		if (null != this.database) {
			database.close();
			this.database = null;
		}
	}

}
