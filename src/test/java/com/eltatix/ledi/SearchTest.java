/*
 * Drives the search screen against the backend replacement. A new account logs in and two express
 * orders are placed under its token. Picking the express category and typing text opens a popup of
 * fields, and picking a field runs the search. The test checks that one order matches and that a
 * reused row is cleared, then that a search with no match shows a toast and the empty view.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.eltatix.ledi.adapter.ExpressAdapter;
import com.eltatix.ledi.base.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends MarketBase {

	/**
	 * Dispatches one event of the action at point (1,1), with down time and event time both now,
	 * so a DOWN then UP pair reaches the view's touch handling, which performClick would bypass.
	 */
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	/** The search screen with the express category picked and the text typed; answers the popup's rows. */
	static ListView typed(SearchActivity s, String text) {
		View express = s.findViewById(R.id.btn_express);
		touch(express, MotionEvent.ACTION_DOWN);
		touch(express, MotionEvent.ACTION_UP);
		type(s, R.id.search_view, text);
		// Returned whether or not the popup is showing; callers check popup_window's visibility
		// themselves.
		return (ListView) s.findViewById(R.id.popup_list);
	}

	@Test
	public void findsExpressOrdersByTheFieldChosenFromThePopup() throws Exception {
		loggedIn();
		// The orders are placed under the token the app holds after loggedIn, so the search screen
		// sees them.
		String token = Consts.CURRENT_USER_TOKEN;
		ExpressTest.order(token, 1, "SF200", "张三", newPhone());
		ExpressTest.order(token, 1, "SF201", "李四", newPhone());
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView popup = typed(s, "张三");
		assertEquals(View.VISIBLE, s.findViewById(R.id.popup_window).getVisibility());
		// Four field choices; row 1 is 收件人, the field the name was typed for.
		assertEquals(4, popup.getAdapter().getCount());
		assertEquals("收件人", popup.getAdapter().getItem(1));
		// No view is passed; the results adapter is set only once the answer arrives, hence the
		// wait below.
		popup.performItemClick(null, 1, 1);
		ListView results = (ListView) s.findViewById(R.id.resultList);
		idleUntil(() -> results.getAdapter() != null);
		assertEquals(1, ((ExpressAdapter) results.getAdapter()).mData.size());
		View row = results.getAdapter().getView(0, null, results);
		assertTrue(texts(row).toString().contains("张三"));
		// reused for a blank card further down, the row keeps nothing of the order
		assertTrue(!texts(results.getAdapter().getView(4, row, results)).toString().contains("张三"));

		// Cleared so the wait below matches only a toast from the second search.
		ShadowToast.reset();
		typed(s, "王五");
		popup.performItemClick(null, 1, 1);
		idleUntil(() -> "没有找到匹配的数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, s.findViewById(R.id.empty).getVisibility());
	}
}
