/*
 * Tests the follow and interaction screens opened from the market's following grid, and another
 * account's people screen opened directly. Relations are set up through the API between throwaway
 * users and the logged-in account. The tests then wait on the adapters and on the server's
 * follower counts after each button press. Rows are inspected by drawing them through the adapter
 * without a recycled view, so each check sees a freshly bound row.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentNewFollowing;
import com.eltatix.ledi.fragment.MarketGridFragment;
import com.eltatix.util.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FollowTest extends MarketBase {

	/**
	 * Takes the fragment the pager's adapter answers for index i.
	 */
	static FragmentNewFollowing tab(NewFollowingActivity a, int i) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		return (FragmentNewFollowing) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
	}

	/**
	 * Nicknames in adapter order, read from the data each row is bound to.
	 */
	static List<String> names(FragmentNewFollowing tab) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tab.newFollowingAdapter.getCount(); i++)
			names.add(tab.newFollowingAdapter.mData.get(i).get("account").get("nickname").getTextValue());
		return names;
	}

	/** The follow button of a row, as the list shows it. */
	static View button(FragmentNewFollowing tab, int row) {
		// Each call draws the row anew, with nothing to recycle.
		ListView list = tab.mPullRefreshListView.getRefreshableView();
		return tab.newFollowingAdapter.getView(row, null, list).findViewById(R.id.btn_action);
	}

	/**
	 * Counts what the followers endpoint lists for the token. Here it rises when the logged-in
	 * account follows someone and falls when it unfollows.
	 */
	static int followers(String token) throws Exception {
		return api("GET", "/activities/followers", token).get("data").size();
	}

	@Test
	public void newFansOpenTheFansWhoAreFollowedBackAndSearched() throws Exception {
		Object[] b = user(), c = user();
		loggedIn();
		int me = AccountUtil.getAccountID(RuntimeEnvironment.getApplication());
		String token = Consts.CURRENT_USER_TOKEN;
		follow(b[0], me);
		follow(c[0], me);
		// b and c follow the account, and the account follows c back, so the fans tab starts with
		// 2 rows and the followed tab with 1.
		follow(token, c[1]);
		MarketGridFragment following = grid(market(), 0);
		// the counts come with the list, here pulled down once the screen is up
		pull(following);
		Button fans = (Button) following.getView().findViewById(R.id.btn_unfollowed);
		idleUntil(() -> "2位新粉丝".equals(fans.getText().toString()));
		fans.performClick();
		NewFollowingActivity people = laidOut(() -> next(main, NewFollowingActivity.class));
		FragmentNewFollowing fansTab = tab(people, 0), followedTab = tab(people, 1);
		idleUntil(() -> fansTab.newFollowingAdapter.getCount() == 2 && followedTab.newFollowingAdapter.getCount() == 1);
		// c, who followed last, is listed first.
		assertEquals(List.of(c[2], b[2]), names(fansTab));
		// Opening the fans clears the server's count of new fans.
		assertEquals(0, api("GET", "/activities/following", token).get("data").get("new_fans_count").getIntValue());

		// b is followed back from the row
		button(fansTab, 1).performClick();
		idleUntil(() -> followers(token) == 2);
		// drawn again after its flip (the first drawing here may be the flip itself), b's row
		// offers to unfollow
		button(fansTab, 1);
		// Once the flip is done, the row's button shows the cancel image.
		assertEquals(R.drawable.bth_cancel,
				shadowOf(((ImageView) button(fansTab, 1)).getDrawable()).getCreatedFromResId());
		// The followed tab is refreshed by hand so it picks up b next to c.
		followedTab.onRefresh(null);
		idleUntil(() -> followedTab.newFollowingAdapter.getCount() == 2);
		// and c no longer
		button(followedTab, 1).performClick();
		idleUntil(() -> followers(token) == 1);

		EditText search = (EditText) people.findViewById(R.id.search_view);
		// With an empty field the search sends nothing and only shows a toast.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("关键字不能为空", toast());
		// Part of b's nickname, from its third character, is enough to match.
		search.setText(((String) b[2]).substring(2));
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> names(fansTab).equals(List.of(b[2])));
	}

	@Test
	public void anotherAccountsFansAndFollowed() throws Exception {
		Object[] b = user(), c = user();
		// c follows b, then the logged-in account follows b too, so b has 2 fans.
		follow(c[0], b[1]);
		loggedIn();
		follow(Consts.CURRENT_USER_TOKEN, b[1]);
		NewFollowingActivity people = laidOut(() -> open(NewFollowingActivity.class,
				new Intent().putExtra("id", (int) b[1]).putExtra("type", R.id.user_focus)));
		FragmentNewFollowing fansTab = tab(people, 0);
		idleUntil(() -> fansTab.newFollowingAdapter.getCount() == 2);
		// one's own row has no button
		assertEquals(View.GONE, button(fansTab, 0).getVisibility());
		// Following c from b's list makes the logged-in account follow 2 accounts, b and c.
		button(fansTab, 1).performClick();
		idleUntil(() -> followers(Consts.CURRENT_USER_TOKEN) == 2);
		assertEquals(1, ((ViewPager) people.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void commentsAndPraisesShowAsInteractionsThatOpenTheGoodsAndEmpty() throws Exception {
		Object[] b = user();
		loggedIn();
		int goods = publish(Consts.CURRENT_USER_TOKEN, "相机", "老相机");
		// One praise and one comment from b give the 2 new interactions counted below.
		api("POST", "/activities/" + goods + "/praise", (String) b[0]);
		api("POST", "/activities/" + goods + "/comment", (String) b[0], "content", "还能用吗");
		MarketGridFragment following = grid(market(), 0);
		pull(following);
		Button news = (Button) following.getView().findViewById(R.id.btn_interaction);
		idleUntil(() -> "2条新互动".equals(news.getText().toString()));
		news.performClick();
		InteractionActivity messages = next(main, InteractionActivity.class);
		ListView list = ((com.eltatix.view.pulltorefresh.PullToRefreshListView) messages.findViewById(R.id.list))
				.getRefreshableView();
		idleUntil(() -> texts(list).contains("还能用吗"));
		assertTrue(texts(list).contains(b[2]));

		// the footer after the new ones loads the earlier ones: there are none
		list.performItemClick(null, 3, 3);
		idle();
		// An interaction opens the goods it is about.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(goods, open.getIntExtra("id", -1));

		// btn_11 clears every message on the server, then toasts and closes the screen.
		messages.findViewById(R.id.btn_11).performClick();
		idleUntil(() -> messages.isFinishing());
		assertEquals("消息已清空", toast());
		assertEquals(0, api("GET", "/activities/messages", Consts.CURRENT_USER_TOKEN).get("data").size());
	}
}
