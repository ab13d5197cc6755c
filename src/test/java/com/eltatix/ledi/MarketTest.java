/*
 * Tests the market screens against the test server. Other accounts made with user() publish goods
 * through the API, and the logged-in account views them on its market tab, a goods detail, the
 * seller's goods list and the picture viewer. Lists fill from background HTTP answers, so the
 * tests wait on adapter counts. Paging, refreshing and double taps are driven by calling listeners
 * that are read by reflection.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.MarketGridFragment;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class MarketTest extends MarketBase {

	/**
	 * How many goods the grid's adapter holds; it grows page by page.
	 */
	static int count(MarketGridFragment f) {
		return f.mAdapter.getCount();
	}

	@Test
	public void followingAndPublishedListsPageAndRefresh() throws Exception {
		Object[] seller = user();
		loggedIn();
		follow(Consts.CURRENT_USER_TOKEN, seller[1]);
		// 22 goods are two full pages of 10 and a last page of 2; the newest one, 第22件, comes
		// first.
		for (int i = 1; i <= 22; i++)
			publish(seller[0], "物品" + i, "第" + i + "件");
		publish(Consts.CURRENT_USER_TOKEN, "我的", "我自己的");
		// goods of a followed account light the main screen's market tab
		assertTrue(api("GET", "/accounts/new_notice", Consts.CURRENT_USER_TOKEN).get("data").get("new_goods").get("main")
				.getBooleanValue());
		MarketActivity market = market();
		MarketGridFragment following = grid(market, 0), published = grid(market, 1);
		// The following grid takes one page of 10; the published grid holds only the account's own
		// single item.
		idleUntil(() -> count(following) == 10 && count(published) == 1);
		assertEquals("第22件", following.mAdapter.getItem(0).goods.content);
		// The seller's nickname appears in the grid's cells.
		assertTrue(texts(following.mGridView).contains(seller[2]));

		// the end of the grid asks for the next page, once while it loads
		PullToRefreshBase.OnLastItemVisibleListener more = ReflectionHelpers.getField(following.mGridView,
				"mOnLastItemVisibleListener");
		more.onLastItemVisible();
		// A second call while the first page is still loading must not ask for another page.
		more.onLastItemVisible();
		idleUntil(() -> count(following) == 20);
		// The pause gives a duplicate request time to arrive; a count that stays at 20 shows that
		// only one page was fetched.
		Thread.sleep(300);
		idle();
		assertEquals(20, count(following));
		// Newest first, so positions 0 to 19 hold items 22 down to 3.
		assertEquals("第3件", following.mAdapter.getItem(19).goods.content);
		more.onLastItemVisible();
		idleUntil(() -> count(following) == 22);
		assertEquals("第1件", following.mAdapter.getItem(21).goods.content);

		// pulling down reloads the first page
		publish(seller[0], "物品23", "第23件");
		// onRefresh reloads from the start, so the list goes back to one page of 10 with item 23
		// on top.
		pull(following);
		idleUntil(() -> "第23件".equals(following.mAdapter.getItem(0).goods.content));
		assertEquals(10, count(following));
	}

	@Test
	public void thePublishersNameOpensTheirGoodsAndADoubleTapThePictureViewer() throws Exception {
		Object[] seller = user();
		loggedIn();
		publish(seller[0], "书", "一本书");
		int cup = publish(seller[0], picture("pics/mug.jpg", 80, 60), "杯子", "一只杯子");
		// The detail screen gets the goods id, with type 0 and page 0.
		MarketDetailDataActivity d = open(MarketDetailDataActivity.class,
				new Intent().putExtra("id", cup).putExtra("type", 0).putExtra("page", 0));
		// The background becomes visible once the detail has loaded.
		idleUntil(() -> d.findViewById(R.id.rl_bg).getVisibility() == View.VISIBLE);

		d.findViewById(R.id.txt_user).performClick();
		// next() opens the intent that the click on the name recorded.
		UserGoodsActivity goods = next(d, UserGoodsActivity.class);
		List<?> items = ReflectionHelpers.getField(goods, "dataList");
		// Both of the seller's goods are listed.
		idleUntil(() -> items.size() == 2);
		assertEquals(seller[2], ((TextView) goods.findViewById(R.id.txt_name)).getText().toString());

		PhotoView picture = (PhotoView) ((ViewGroup) d.findViewById(R.id.ll_pics)).getChildAt(0);
		// Reaches through PhotoView's attacher to its gesture detector's listener; null stands in
		// for the event, so this holds only while onDoubleTap ignores its argument.
		GestureDetector taps = ReflectionHelpers.getField(ReflectionHelpers.getField(picture, "mAttacher"), "mGestureDetector");
		((GestureDetector.OnDoubleTapListener) ReflectionHelpers.getField(taps, "mDoubleTapListener")).onDoubleTap(null);
		ImageShowActivity show = next(d, ImageShowActivity.class);
		// The goods have one picture, so the viewer has one page, and its indicator is shown.
		assertEquals(1, ((ViewPager) show.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, show.findViewById(R.id.indicator_circle).getVisibility());
	}
}
