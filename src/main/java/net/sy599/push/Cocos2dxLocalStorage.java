package net.sy599.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Reads and writes the game's local storage from Java: a key/value table in the SQLite file that
 * the engine keeps in the app's files folder. A missing key reads as "".
 */
public class Cocos2dxLocalStorage {
	private static SQLiteDatabase database;
	private static String table;

	/**
	 * Closes any open database first, so a second init does not keep the first handle open.
	 */
	public static void init(Context context, String dbName, String tableName) {
		destory();
		database = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), dbName), null);
		table = tableName;
		database.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(key TEXT PRIMARY KEY, value TEXT)");
	}

	public static String getItem(String key) {
		Cursor cursor = database.rawQuery("SELECT value FROM " + table + " WHERE key = ?", new String[] { key });
		try {
			// A missing key gives "". A row stored with a null value gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	public static void setItem(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// Replacing on the primary key makes this an upsert: setting a key twice keeps only the
		// last value.
		database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Also callable when nothing is open. After this, getItem and setItem need init again.
	 */
	public static void destory() {
		if (database != null)
			database.close();
		database = null;
	}
}
