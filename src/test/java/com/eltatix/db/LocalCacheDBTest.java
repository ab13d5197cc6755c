package com.eltatix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eltatix.util.AccountUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheDBTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The database the app's screens opened in earlier tests is left behind. */
	@Before
	public void openAfresh() {
		ReflectionHelpers.setStaticField(LocalCacheDB.class, "cache", null);
	}

	private LocalCacheDB forAccount(int id) {
		AccountUtil.saveAccountID(context, id);
		return LocalCacheDB.getInstance(context);
	}

	@Test
	public void keepsContentPerAccountAndType() {
		forAccount(7).putCache("t1", "{\"name\":\"家人\"}", LocalCacheDB.TYPE_CONTACTS_TAG);
		forAccount(7).putCache("c1", "{\"name\":\"顺丰\"}", LocalCacheDB.TYPE_EXPRESS_COMPANY);

		assertEquals("{\"name\":\"家人\"}", forAccount(7).getContent("t1", LocalCacheDB.TYPE_CONTACTS_TAG));
		assertNull(forAccount(7).getContent("t1", LocalCacheDB.TYPE_EXPRESS_COMPANY));
		// another account has its own table
		assertNull(forAccount(8).getContent("t1", LocalCacheDB.TYPE_CONTACTS_TAG));
		assertFalse(forAccount(8).hasCache(LocalCacheDB.TYPE_CONTACTS_TAG));
		assertTrue(forAccount(7).hasCache("t1", LocalCacheDB.TYPE_CONTACTS_TAG));
	}

	@Test
	public void updatesListsAndRemoves() {
		LocalCacheDB db = forAccount(9);
		db.putCache("t1", "a", LocalCacheDB.TYPE_CONTACTS_TAG);
		db.putCache("t2", "b", LocalCacheDB.TYPE_CONTACTS_TAG);
		db.putCache("t1", "a2", LocalCacheDB.TYPE_CONTACTS_TAG);

		ArrayList<String> tags = db.getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
		assertEquals(2, tags.size());
		assertTrue(tags.contains("a2") && tags.contains("b"));

		db.removeCache("t2", LocalCacheDB.TYPE_CONTACTS_TAG);
		assertEquals(1, db.getContent(LocalCacheDB.TYPE_CONTACTS_TAG).size());
		db.removeCache("t1", LocalCacheDB.TYPE_CONTACTS_TAG);
		// an empty type reads as null, which the emotion list relies on
		assertNull(db.getContent(LocalCacheDB.TYPE_CONTACTS_TAG));
	}
}
