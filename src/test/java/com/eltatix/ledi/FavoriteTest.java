/*
 * Tests the favorites screen reached from the side menu once the market screen is up, with
 * favorites seeded through the API beforehand. Mall goods and market items share one list, and an
 * item deleted by its publisher stays listed with a placeholder text. The grid used for editing
 * removes favorites one at a time and the server's collection follows, while reaching the end of
 * the list fetches the next page.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentAccount;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest extends MarketBase {

	/** My favorites as the side menu's 收藏 row opens them. */
	MyFavoriteActivity favorites() throws Exception {
		// Row index 4 of the side menu is favorites.
		market();
		FragmentAccount menu = (FragmentAccount) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		menu.adapter.getView(4, null, menu.getListView()).performClick();
		return next(main, MyFavoriteActivity.class);
	}

	static ListView list(MyFavoriteActivity f) {
		return ((PullToRefreshListView) f.findViewById(R.id.list)).getRefreshableView();
	}

	/** Rows of the list, its header and footer included (the list gets its adapter with the first rows). */
	static int rows(MyFavoriteActivity f) {
		// The count is 0 until the first rows arrive. Because the header and footer are counted,
		// 10 favorites show as 12 rows.
		return list(f).getAdapter() == null ? 0 : list(f).getAdapter().getCount();
	}

	@Test
	public void listAndGridOfFavoritesWhoseEditModeRemovesThem() throws Exception {
		// As used here, the seller's entry 0 is its token and entry 2 its shown name.
		Object[] seller = user();
		int cup = publish(seller[0], "杯子", "一只杯子"), book = publish(seller[0], "书", "一本书");
		loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		api("POST", "/activities/" + cup + "/collect", token);
		api("POST", "/activities/" + book + "/collect", token);
		// Goods 1 is a mall item; the other two favorites are market items.
		api("PUT", "/goods/collect", token, "goods_id", "1");
		// Deleting the book after collecting it leaves a favorite whose item is gone, shown with
		// the placeholder text.
		api("DELETE", "/activities/" + book, (String) seller[0]);
		MyFavoriteActivity f = favorites();
		ListView list = list(f);
		idleUntil(() -> texts(list).contains("该物品已被原发布者删除"));
		assertTrue(texts(list).contains(seller[2]));

		// a row opens its goods: the mall's, or the market's
		list.performItemClick(null, 1, 1);
		Intent mall = shadowOf(f).getNextStartedActivity();
		assertEquals(MarketDetailActivity.class.getName(), mall.getComponent().getClassName());
		assertEquals(1, mall.getIntExtra("id", -1));
		list.performItemClick(null, 3, 3);
		assertEquals(cup, shadowOf(f).getNextStartedActivity().getIntExtra("id", -1));

		// The title bar button switches the list to the grid.
		f.findViewById(R.id.titlebar_set_btn).performClick();
		GridView grid = (GridView) f.findViewById(R.id.grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		f.findViewById(R.id.btn_11).performClick();
		// the deleted item, drawn in a recycled row, keeps no delete button of the row before
		View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		assertTrue(texts(recycled).contains("该物品已被原发布者删除"));
		assertEquals(View.GONE, recycled.findViewById(R.id.img_delete2).getVisibility());
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, first.findViewById(R.id.img_delete2).getVisibility());
		// Three cells become two and then one, and the server agrees at the end.
		first.findViewById(R.id.img_delete2).performClick();
		idleUntil(() -> "删除收藏成功".equals(toast()));
		assertEquals(2, grid.getAdapter().getCount());
		View last = grid.getAdapter().getView(1, null, grid);
		last.findViewById(R.id.img_delete2).performClick();
		idleUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals(1, api("GET", "/accounts/my_collection", token).get("data").size());
	}

	@Test
	public void theEndOfTheListLoadsTheNextPage() throws Exception {
		Object[] seller = user();
		loggedIn();
		for (int i = 0; i < 12; i++)
			api("POST", "/activities/" + publish(seller[0], "物品" + i, "第" + i + "件") + "/collect",
					Consts.CURRENT_USER_TOKEN);
		MyFavoriteActivity f = favorites();
		// 12 rows is a full first page of 10 favorites plus header and footer.
		idleUntil(() -> rows(f) == 12);
		// Called directly, as the list would call it when scrolled to the end; the remaining 2
		// favorites make 14 rows.
		f.onLastItemVisible();
		idleUntil(() -> rows(f) == 14);
	}
}
