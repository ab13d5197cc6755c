/*
 * Caches JSON strings in a per-account SQLite table, keyed by uuid and type, and mirrors
 * contact-detail rows in bounded in-memory maps. getInstance must be called first. It sets the
 * static account_ID that every query appends to the table name, creates the singleton and its
 * helper, and creates that account's table when it is missing. putCache picks update or insert by
 * probing hasCache, and putCache and both getContent methods send TYPE_CONTACT_DETAIL rows through
 * putContactCache. The account lookups scan only the in-memory contactMap, never the database.
 */
package com.eltatix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.eltatix.ledi.data.Emotion;
import com.eltatix.ledi.data.EmotionType;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.codehaus.jackson.JsonNode;

public class LocalCacheDB {
	private static final String TAG = "Wheel365--Ledi--" + LocalCacheDB.class.getSimpleName();
	private static final String DATABASE_NAME = "localCache";
	private static final String TABLE_NAME_CACHE = "cache";

	public static final String UUID = "uuid";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String UPDATECOUNT = "updcount";

	private static final int DATABASE_VERSION = 1;
	/**
	 * The COLUMN_INDEX constants below follow the order of this array, so they apply only to
	 * cursors built with PROJECTION.
	 */
	public static final String[] PROJECTION = { UUID, CREATED, MODIFIED, CONTENT, TYPE, UPDATECOUNT };
	public static final int COLUMN_INDEX_UUID = 0;
	public static final int COLUMN_INDEX_CREATED = 1;
	public static final int COLUMN_INDEX_MODIFIED = 2;
	public static final int COLUMN_INDEX_CONTENT = 3;
	public static final int COLUMN_INDEX_TYPE = 4;
	public static final int COLUMN_INDEX_UPDATECOUNT = 5;

	/**
	 * Reads using this projection take uuid at index 0 and content at index 1.
	 */
	public static final String[] PROJECTION_MINI = { UUID, CONTENT, TYPE };
	private static DatabaseHelper mOpenHelper;
	/**
	 * This static is overwritten on every getInstance call and becomes the table suffix; for
	 * example, account 42 reads and writes table "cache42".
	 */
	public static int account_ID;
	/**
	 * Caps the size of contactIds. When it is reached, putContactCache evicts the oldest contact.
	 */
	private static final int MAX_CACHE = 1000;
	private static LocalCacheDB cache = null;
	private static final HashMap<String, String> contactMap = new HashMap<String, String>();
	/**
	 * contactIds keeps insertion order, with the oldest id at index 0, so putContactCache can
	 * evict entries first in, first out.
	 */
	private static final LinkedList<String> contactIds = new LinkedList<String>();

	/**
	 * This map is keyed by the easemob_uid (or tel) found in each contact's account node, and it
	 * holds the parsed node rather than the string.
	 */
	public final static HashMap<String, JsonNode> msgContactMap = new HashMap<String, JsonNode>();
	private static final LinkedList<String> msgContactIds = new LinkedList<String>();

	public final static int TYPE_CONTACT_DETAIL = 0;
	public final static int TYPE_CONTACTS_TAG = 1;
	public final static int TYPE_CONTACT_TIMESTAMP = 3;
	public final static int TYPE_CITY = 4;
	public final static int TYPE_EXPRESS_COMPANY = 5;
	public final static int TYPE_EXPRESSION = 6;

	/**
	 * Assigns the static helper. getInstance calls this only once, because cache stays non-null
	 * afterwards.
	 */
	private LocalCacheDB(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	public static LocalCacheDB getInstance(Context context) {
		// The account is refreshed even when the instance is reused, so switching accounts sends
		// all later queries to the new account's table.
		account_ID = AccountUtil.getAccountID(context.getApplicationContext());
		if (cache == null) {
			cache = new LocalCacheDB(context.getApplicationContext());
		}
		// SQLiteOpenHelper calls onCreate only when the database file is first created. Calling it
		// here adds the table for an account that first appears later.
		if (!mOpenHelper.tabIsExist(TABLE_NAME_CACHE + account_ID)) {
			mOpenHelper.onCreate(mOpenHelper.getWritableDatabase());
		}
		return cache;
	}

	private void insertCache(String uuid, String jsonString, int type) {
		CommonUtil.debug(TAG, "insertCache uuid = " + uuid + ", jsonString = " + jsonString + ", type = " + type);
		// Contact rows are mirrored in memory by putCache, through putContactCache, which checks
		// MAX_CACHE; other types stay out of the contact maps.

		ContentValues values = new ContentValues();

		values.put(UUID, uuid);
		// CREATED and MODIFIED start equal, and UPDATECOUNT starts at 0; updateCache later changes
		// only MODIFIED, CONTENT and UPDATECOUNT.
		values.put(CREATED, System.currentTimeMillis());
		values.put(MODIFIED, System.currentTimeMillis());
		values.put(CONTENT, jsonString);
		values.put(TYPE, type);
		values.put(UPDATECOUNT, 0);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// uuid alone is the primary key, so a row with the same uuid but a different type makes
		// this insert fail. SQLiteDatabase.insert reports that by returning -1, and the result is
		// not checked here.
		db.insert(TABLE_NAME_CACHE + account_ID, UUID, values);
	}

	private void updateCache(String uuid, String jsonString, int type) {
		CommonUtil.debug(TAG, "updateCache uuid = " + uuid + ", jsonString = " + jsonString + ", type = " + type);
		String where = UUID + "=? AND " + TYPE + "=?";

		ContentValues values = new ContentValues();
		values.put(MODIFIED, System.currentTimeMillis());
		values.put(CONTENT, jsonString);

		// The stored count is read before the update and incremented; for example, a stored 2 is
		// written back as 3.
		int count = getCount(uuid, type) + 1;

		values.put(UPDATECOUNT, count);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.update(TABLE_NAME_CACHE + account_ID, values, where, new String[] { uuid, String.valueOf(type) });

	}

	/**
	 * Returns 0 for a null uuid, a null cursor or no matching row; otherwise returns the row's
	 * UPDATECOUNT.
	 */
	private int getCount(String uuid, int type) {
		int count = 0;
		if (uuid == null) {
			return count;
		}

		String where = UUID + "=? AND " + TYPE + "=?";
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_CACHE + account_ID, new String[] { UPDATECOUNT }, where,
				new String[] { uuid, String.valueOf(type) }, null, null, null);
		if (cursor == null)
			return count;
		try {
			if (cursor.moveToFirst()) {

				count = cursor.getInt(0);

				return count;
			}
		} finally {

			cursor.close();
		}
		return count;

	}

	/**
	 * Returns true as soon as one row matches both uuid and type. The cursor is closed in every
	 * path through the finally block.
	 */
	public synchronized boolean hasCache(String uuid, int type) {
		CommonUtil.debug(TAG, "hasCache uuid = " + uuid + ", type = " + type + ", account_ID = " + account_ID);
		if (uuid == null)
			return false;

		String where = UUID + "=? AND " + TYPE + "=?";
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_CACHE + account_ID, PROJECTION_MINI, where, new String[] { uuid, String.valueOf(type) }, null,
				null, null);
		if (cursor == null)
			return false;
		try {
			if (cursor.moveToFirst()) {
				return true;

			}
		} finally {

			cursor.close();
		}
		return false;

	}

	public synchronized boolean hasCache(int type) {

		// Negative types return false without querying; otherwise any row of that type is enough.
		if (type < 0)
			return false;
		String where = TYPE + "=?";
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_CACHE + account_ID, PROJECTION_MINI, where, new String[] { String.valueOf(type) }, null, null,
				null);
		if (cursor == null)
			return false;
		try {
			if (cursor.moveToFirst()) {
				return true;

			}
		} finally {

			cursor.close();
		}
		return false;

	}

	public synchronized void putCache(String uuid, String jsonString, int type) {
		CommonUtil.debug(TAG, "puteCache uuid = " + uuid + ", jsonString = " + jsonString + ", type = " + type);
		// A null uuid or null content is dropped entirely, with no memory or database change.
		if (uuid == null || jsonString == null)
			return;
		// Contacts are mirrored in memory before the database write.
		if (type == TYPE_CONTACT_DETAIL)
			putContactCache(uuid, jsonString);

		// hasCache uses the same uuid-and-type filter as updateCache, so the update always targets
		// the row that was found.
		if (hasCache(uuid, type)) {
			updateCache(uuid, jsonString, type);
		} else {
			insertCache(uuid, jsonString, type);
		}

	}

	public synchronized String getContent(String uuid, int type) {
		if (uuid == null)
			return null;

		String where = UUID + "=? AND " + TYPE + "=?";

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_CACHE + account_ID, PROJECTION_MINI, where, new String[] { uuid, String.valueOf(type) }, null,
				null, null);
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst()) {
				// Index 1 is CONTENT in PROJECTION_MINI. Reading a contact row also warms the
				// in-memory contact cache.
				String content = cursor.getString(1);
				if (type == TYPE_CONTACT_DETAIL)
					putContactCache(uuid, content);
				return content;
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public synchronized LinkedHashMap<EmotionType, ArrayList<Emotion>> getEmotionList(Context context) {
		// Each TYPE_EXPRESSION row is one package JSON. The list comes back oldest first, and the
		// LinkedHashMap keeps that order. A null list, meaning no rows, makes this return null.
		ArrayList<String> emoList = getContent(TYPE_EXPRESSION);
		if (emoList == null)
			return null;
		JsonNode emoJson;
		LinkedHashMap<EmotionType, ArrayList<Emotion>> emotions = new LinkedHashMap<EmotionType, ArrayList<Emotion>>();
		for (String emotion : emoList) {
			try {
				emoJson = CommonUtil.jsonToNode(emotion);
				if (emoJson == null)
					continue;
				String name = emoJson.get("name").getTextValue();
				int goods_id = emoJson.get("goods_id").getIntValue();
				int expression_type = emoJson.get("expression_type").getIntValue();
				String cover = emoJson.get("cover").getTextValue();
                /* 创建当前emotiontype，一个表情列接只有一个此实例*/
				EmotionType eType = new EmotionType();
				eType.id = goods_id;
				// The type's name is prefixed with goods_id; for example, goods_id 12 and name
				// "cats" give "12cats".
				eType.name = goods_id + name;
				eType.type = expression_type;
				eType.cover = cover;
				eType.goods_id = String.valueOf(goods_id);
                /* 为当前emotionType创建emoji实例，每个类型对应一个实例*/
				ArrayList<Emotion> emos = new ArrayList<Emotion>();
				//按表情顺序列表创建表情，顺序列表不是数组时该类型不含表情
				JsonNode sequence_list = emoJson.get("sequence_list");
				// When sequence_list is not an array, the type is still added, with an empty
				// emotion list.
				if (!sequence_list.isArray()) {
					emotions.put(eType, emos);
					continue;
				}
				Emotion emo;

				// The expressions object holds two maps keyed by emotion name: "1" for big images
				// and "0" for small ones.
				JsonNode bigEmotion = emoJson.get("expressions").get("1");
				JsonNode smallEmotion = emoJson.get("expressions").get("0");

				String path_big;
				// Each sequence entry names one emotion, and that name is wrapped in brackets, so
				// "smile" becomes "[smile]". The big array gives path_big at index 0 and desc at
				// index 1; the small array gives path_small at index 0.
				for (JsonNode seq : sequence_list) {
					String emoName = seq.getTextValue();
					path_big = bigEmotion.get(emoName).get(0).getTextValue();
					emo = new Emotion();
					emo.name = "[" + emoName + "]";
					emo.path_big = path_big;
					emo.path_small = smallEmotion.get(emoName).get(0).getTextValue();
					emo.goods_id = String.valueOf(goods_id);
					emo.type = expression_type;
					emo.desc = bigEmotion.get(emoName).get(1).getTextValue();
					emos.add(emo);
				}
				emotions.put(eType, emos);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return emotions;
	}

	/**
	 * Rows come back ordered by creation time, oldest first. The method returns null rather than
	 * an empty list when no row matches, so callers must check for null.
	 */
	public synchronized ArrayList<String> getContent(int type) {
		ArrayList<String> resList = new ArrayList<String>();
		String where = TYPE + "=?";
		String orderBy = CREATED + " asc";

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_CACHE + account_ID, PROJECTION_MINI, where, new String[] { String.valueOf(type) }, null, null,
				orderBy);
		if (cursor == null)
			return null;

		boolean hasRow = false;
		try {
			while (cursor.moveToNext()) {
				hasRow = true;
				String id = cursor.getString(0);
				String content = cursor.getString(1);
				resList.add(content);
				// Every contact row scanned here also passes through putContactCache, so a full
				// contact read can evict older in-memory entries.
				if (type == TYPE_CONTACT_DETAIL)
					putContactCache(id, content);
			}
		} finally {
			cursor.close();
		}
		if (!hasRow)
			return null;
		return resList;
	}

	public synchronized void removeCache(String uuid, int type) {
		if (uuid == null)
			return;
		String where = UUID + "=? AND " + TYPE + "=?";

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.delete(TABLE_NAME_CACHE + account_ID, where, new String[] { uuid, String.valueOf(type) });
		// For contacts, only contactMap and contactIds are cleared here; msgContactMap keeps its
		// entry.
		if (type == TYPE_CONTACT_DETAIL)
			removeContactCache(uuid);
	}

	public boolean vacuumDB() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// SQLite refuses VACUUM inside a transaction, so this returns false instead of running it.
		// Unlike the other public methods, this one is not synchronized.
		if (!db.inTransaction()) {

			db.execSQL("vacuum");
			return true;
		} else {
			return false;
		}
	}

	public synchronized void recycle() {

		contactMap.clear();

		contactIds.clear();

		msgContactMap.clear();

		// System.gc only requests a collection.
		System.gc();
	}

	private synchronized void putContactCache(String id, String contact) {
		if (id == null || contact == null)
			return;
		String conCache = contactMap.get(id);
		// A known id has its content replaced but keeps its position in contactIds, so refreshing
		// it does not postpone its eviction.
		if (conCache != null) {
			contactMap.put(id, contact);
			putMsgContactCache(contact);
			return;
		}

		// When 1000 ids are held, the id at index 0 is dropped before the new one is appended, so
		// the size stays at 1000.
		if (contactIds.size() >= MAX_CACHE) {
			String id0 = contactIds.get(0);
			contactMap.remove(id0);
			contactIds.remove(0);
			// The two lists are evicted in step while msgContactIds has entries, but entries
			// removed by removeContactCache or recycle are not removed from msgContactIds, so the
			// lists can drift apart.
			if (!msgContactIds.isEmpty()) {
				String id0_msgContact = msgContactIds.get(0);
				msgContactMap.remove(id0_msgContact);
				msgContactIds.remove(0);
			}
		}

		contactMap.put(id, contact);
		contactIds.add(id);
		putMsgContactCache(contact);
	}

	private synchronized void putMsgContactCache(String contact) {
		JsonNode node = null;
		try {
			node = CommonUtil.jsonToNode(contact);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (node == null)
			return;
		JsonNode account = node.get("account");
		if (account == null)
			return;
		String tel  = CommonUtil.getStringFieldValue(account, "tel", "");
		// The key is easemob_uid, with tel passed as its default, and tel itself defaults to an
		// empty string.
		String euid = CommonUtil.getStringFieldValue(account, "easemob_uid", tel);

		// Map.put returns the previous value, so an id is appended only for a new key, and a
		// re-put contact does not duplicate its id in the list.
		if (msgContactMap.put(euid, node) == null)
			msgContactIds.add(euid);

	}

	public synchronized JsonNode getMsgContactString(String id) {
		return msgContactMap.get(id);
	}

	public synchronized void removeContactCache(String id) {
		if (contactMap.containsKey(id)) {
			contactMap.remove(id);
			// LinkedList.remove(Object) removes the first equal id. It is called only when the map
			// held the id.
			contactIds.remove(id);
		}
	}

	public synchronized String getContactString(String id) {
		return contactMap.get(id);
	}

	public synchronized String getContact(Context context, String id) {
		if (id == null)
			return null;
		String contact = getContactString(id);
		// On a miss, getContent already routes a found contact through putContactCache. The second
		// put then just refreshes the entry, and a null result is ignored by putContactCache.
		if (contact == null) {
			contact = getContent(id, TYPE_CONTACT_DETAIL);
			putContactCache(id, contact);
		}

		return contact;

	}

	public synchronized String getAccountWithAccountId(Context context, String id) {
		if (id == null)
			return null;
		// Each call re-parses every cached contact, up to MAX_CACHE of them, and only contacts
		// already loaded into memory can match.
		Iterator<String> it = contactMap.values().iterator();
		while (it.hasNext()) {
			JsonNode contactNode = null;
			String contact = it.next();
			try {
				contactNode = CommonUtil.jsonToNode(contact);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (contactNode == null)
				continue;
			JsonNode account = contactNode.get("account");
			if (account == null)
				continue;

			// An account without an id reads as -1 and is skipped. A match returns the account
			// subtree serialized as JSON text.
			int accountId = CommonUtil.getIntFieldValue(account, "id", -1);
			if (accountId == -1)
				continue;

			if (id.equals(String.valueOf(accountId)))
				return account.toString();
		}

		return null;
	}

	/**
	 * 由用户名获取缓存中的账户信息
	 */
	public synchronized JsonNode getAccountWithUserName(Context context, String username) {
		// Empty or missing usernames are skipped. Unlike getAccountWithAccountId, this returns the
		// account node itself.
		if (username == null)
			return null;
		Iterator<String> it = contactMap.values().iterator();
		while (it.hasNext()) {
			JsonNode contactNode = null;
			String contact = it.next();
			try {
				contactNode = CommonUtil.jsonToNode(contact);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (contactNode == null)
				continue;
			JsonNode account = contactNode.get("account");
			if (account == null)
				continue;

			String accountUsername = CommonUtil.getStringFieldValue(account, "username", null);
			if (TextUtils.isEmpty(accountUsername))
				continue;
			if (username.equals(accountUsername))
				return account;
		}

		return null;
	}

	/**
	 * One database file, named by DATABASE_NAME, holds a separate cache table for each account.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public int accountId = account_ID;

		DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// The table name uses the static account_ID at the moment of the call, so each call
			// creates the table for the current account.
			String sql = "CREATE TABLE " + TABLE_NAME_CACHE + account_ID + " (" + UUID + " TEXT PRIMARY KEY," + CREATED + " INTEGER,"
					+ MODIFIED + " INTEGER," + CONTENT + " TEXT," + TYPE + " INTEGER," + UPDATECOUNT + " INTEGER);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			CommonUtil.debug(TAG, "upgrade database from version " + oldVersion + " to " + newVersion + " and" + " all data will lose.");

			// Drops every table in the file, including other accounts' caches, then recreates only
			// the current account's table.
			Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' order by name", null);

			while (cursor.moveToNext()) {
				String name = cursor.getString(0);

				db.execSQL("DROP TABLE IF EXISTS " + name);

			}

			onCreate(db);

		}

		/**
		 * Any exception while querying leaves the result false, which makes getInstance attempt to
		 * create the table.
		 */
		public boolean tabIsExist(String tabName) {
			boolean result = false;
			if (tabName == null) {
				return false;
			}
			try {
				SQLiteDatabase db = this.getReadableDatabase();
				// sqlite_master lists one row per table, so a count above 0 means the table
				// exists.
				String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" + tabName.trim() + "'";
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count > 0) {
						result = true;
					}
				}

			} catch (Exception e) {
			}
			return result;
		}
	}

}
