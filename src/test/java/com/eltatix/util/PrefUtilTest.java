/*
 * Checks PrefUtil against Robolectric's application context: the request scope and its tag list
 * are stored and read back, and the settings getters read values written directly through
 * CommonUtil under the given keys.
 */
package com.eltatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilTest {

	/**
	 * Robolectric gives each test a fresh application, so stored preferences start empty, which
	 * the first assertNull relies on.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void requestScopeKeepsGroupTags() {
		assertNull(PrefUtil.getReqScopeTags(context));
		PrefUtil.setReqScope(context, 2, new ArrayList<Integer>(Arrays.asList(3, 7)));
		assertEquals(2, PrefUtil.getReqScope(context));
		assertEquals(Arrays.asList(3, 7), PrefUtil.getReqScopeTags(context));

		// another scope keeps the group's tags for later
		PrefUtil.setReqScope(context, 1, new ArrayList<Integer>(Arrays.asList(5)));
		assertEquals(1, PrefUtil.getReqScope(context));
		assertEquals(Arrays.asList(3, 7), PrefUtil.getReqScopeTags(context));
	}

	@Test
	public void readsSettingsStoredUnderTheServerNames() {
		// WelcomeActivity and LoginActivity store /account/setting fields under their own names
		CommonUtil.putPrefBoolean(context, "chat_remind", false);
		CommonUtil.putPrefInt(context, "telphone_visible", 4);
		// The tags are written as the text "[2, 9]", which is the form List.toString gives.
		// getTelVisibleTags must parse that text back into the integers 2 and 9.
		CommonUtil.putPrefString(context, "telphone_visible_tags", "[2, 9]");
		assertFalse(PrefUtil.isMsgRemind(context));
		assertEquals(4, PrefUtil.getTelVisible(context));
		assertEquals(Arrays.asList(2, 9), PrefUtil.getTelVisibleTags(context));
	}
}
