package com.eltatix.util;

import android.content.Context;
import android.os.Environment;

import com.eltatix.ledi.LediApplication;

import java.io.File;
import java.io.IOException;

/**
 * Backs up and restores the chat messages of the signed-in account: the chat SDK's database file
 * is copied to the SD card and back while the chat session is closed.
 */
public class MessageDbUtil {

	private static final String TAG = "Wheel365--Ledi--" + MessageDbUtil.class.getSimpleName();

	private static File database(Context context) {
		// Named by the chat user id, so each account has its own database and its own backup.
		return context.getDatabasePath(AccountUtil.getEasemobUid(context) + ".db");
	}

	private static File backup(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Ledi/backup");
		dir.mkdirs();
		return new File(dir, AccountUtil.getEasemobUid(context) + ".db");
	}

	public static boolean backupDatabase() {
		Context context = LediApplication.getInstance();
		// Overwrites any earlier backup of this account.
		return copy(database(context), backup(context));
	}

	public static boolean restoreDatabase() {
		Context context = LediApplication.getInstance();
		// Overwrites the live database with the backup.
		return copy(backup(context), database(context));
	}

	private static boolean copy(File from, File to) {
		// A missing source returns false and leaves the target untouched.
		if (!from.exists()) {
			return false;
		}
		try {
			to.getParentFile().mkdirs();
			CommonUtil.copyFile(from, to);
			return true;
		} catch (IOException e) {
			CommonUtil.debug(TAG, "copy " + from + ": " + e);
			return false;
		}
	}
}
