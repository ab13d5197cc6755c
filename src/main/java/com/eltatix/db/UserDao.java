/*
 * Caches the chat contact list in a local SQLite table with one row per user name, holding nick
 * and header text. All instances share one static open helper, which the first constructor
 * creates, so an instance must be built before saveContactList or getContactList runs. Saving
 * deletes every row and inserts the given list inside one transaction, so a failure part way rolls
 * back to the old rows. Loading reads every row back into a map keyed by user name.
 */
package com.eltatix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltatix.ledi.data.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the chat contact list in its own small database, so it is at hand before the chat
 * server answers.
 */
public class UserDao {

	private static final String DATABASE_NAME = "chat_contacts.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "users";
	private static final String COLUMN_USERNAME = "username";
	private static final String COLUMN_NICK = "nick";
	private static final String COLUMN_HEADER = "header";

	/**
	 * Shared by every UserDao. It is created once and never replaced, so all instances use the
	 * same database file.
	 */
	private static DbOpenHelper sHelper;

	private static class DbOpenHelper extends SQLiteOpenHelper {
		DbOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The user name is the primary key, so the table holds at most one row per user.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_USERNAME + " TEXT PRIMARY KEY, "
					+ COLUMN_NICK + " TEXT, " + COLUMN_HEADER + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public UserDao(Context context) {
		// The lock stops two threads that construct at the same time from each creating a helper.
		synchronized (UserDao.class) {
			if (sHelper == null) {
				// The application context is used so the helper, which lives in a static field,
				// does not keep an activity alive.
				sHelper = new DbOpenHelper(context.getApplicationContext());
			}
		}
	}

	/** Replaces the stored list with the given one. */
	public void saveContactList(List<User> contactList) {
		SQLiteDatabase db = sHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Clears the table first, so a user missing from the new list is dropped. An empty
			// list leaves the table empty.
			db.delete(TABLE_NAME, null, null);
			for (User user : contactList) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_USERNAME, user.getUsername());
				values.put(COLUMN_NICK, user.getNick());
				values.put(COLUMN_HEADER, user.getHeader());
				// replace rather than insert: if the list holds the same user name twice, the
				// later entry overwrites the earlier one instead of failing on the primary key.
				db.replace(TABLE_NAME, null, values);
			}
			// Without this mark, endTransaction rolls back both the delete and the inserts.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored contacts by user name. */
	public Map<String, User> getContactList() {
		Map<String, User> users = new HashMap<String, User>();
		Cursor cursor = sHelper.getReadableDatabase().query(TABLE_NAME,
				new String[] { COLUMN_USERNAME, COLUMN_NICK, COLUMN_HEADER }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				User user = new User();
				// The column indexes 0 to 2 follow the order of the projection passed to query.
				user.setUsername(cursor.getString(0));
				user.setNick(cursor.getString(1));
				user.setHeader(cursor.getString(2));
				users.put(user.getUsername(), user);
			}
		} finally {
			cursor.close();
		}
		// An empty table gives an empty map, not null.
		return users;
	}
}
