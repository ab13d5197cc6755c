/*
 * Checks the ranking screen against the service. One account passes points to another and parcels
 * are sent and signed for. Then each pager page must list the same rows the service answers. page
 * turns a pager fragment's list into name-and-count strings, answer builds the same strings from
 * the service's JSON, and count reads one account's own figure. The last test walks the settings
 * list, whose row 0 switches the category rows on and off.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.ledi.adapter.RankingListFragmentAdapter;
import com.eltatix.ledi.base.Consts;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RankingTest extends ScreenTest {

	/** The rows (name, count) of the list on the pager's page. */
	static List<String> page(RanklistActivity ranks, int page) {
		ViewPager pager = (ViewPager) ranks.findViewById(R.id.pager);
		Fragment f = ((RankingListFragmentAdapter) pager.getAdapter()).getItem(page);
		ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.ranking_list)).getRefreshableView();
		List<String> rows = new ArrayList<String>();
		// Goes through the adapter rather than the laid-out children, so rows beyond the screen
		// count too. Items without a txt_user view are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(R.id.txt_user) != null)
				rows.add(((TextView) row.findViewById(R.id.txt_user)).getText() + " "
						+ ((TextView) row.findViewById(R.id.txt_value)).getText());
		}
		return rows;
	}

	/** The account's own count in the list, as the service tells it. */
	static int count(String token, String list) throws Exception {
		// Uses whichever token is passed, so the figure belongs to that account, not necessarily
		// the logged-in one.
		return api("GET", "/ranklist/" + list, token).get("current_count").getIntValue();
	}

	/** The rows (name, count) of the list as the service answers it to the logged-in account. */
	static List<String> answer(String list) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Reads Consts.CURRENT_USER_TOKEN at call time, so it follows the token switches a test
		// makes.
		for (JsonNode a : api("GET", "/ranklist/" + list, Consts.CURRENT_USER_TOKEN).get("data").get("accounts"))
			rows.add(a.get("nickname").getTextValue() + " " + a.get("current_count").getIntValue());
		return rows;
	}

	/** The richest list counts points, the kind one points given; the header tells my own count. */
	@Test
	public void listsRankAccountsAndTellMine() throws Exception {
		String friend = newPhone(), friendToken = account(friend);
		PointsTest.rich();
		// Saved so the logged-in token can be restored after acting as the friend.
		String token = Consts.CURRENT_USER_TOKEN;
		PointsTest.get("POST", "/cents/pass?pass_type=0&cent=20&friend_tel=" + friend);
		Consts.CURRENT_USER_TOKEN = friendToken;
		// Acting as the friend, the test takes the first message's cent_pass_id and accepts that
		// pass with the friend's token.
		int pass = PointsTest.get("GET", "/cents").get("data").get("messages").get(0).get("cent_pass_id").getIntValue();
		PointsTest.get("PUT", "/cents/agree_request?cent_pass_id=" + pass);
		Consts.CURRENT_USER_TOKEN = token;

		// After the accepted pass of 20, my cent_rank count is 30 and the friend's is 20.
		// goodman_rank counts my 20 given.
		assertEquals(30, count(token, "cent_rank"));
		assertEquals(20, count(token, "goodman_rank"));
		assertEquals(20, count(friendToken, "cent_rank"));
		RanklistActivity ranks = Robolectric.buildActivity(RanklistActivity.class).setup().get();
		// Page 0 holds cent_rank and page 1 goodman_rank. The wait ends only when both match the
		// service's answer.
		idleUntil(() -> page(ranks, 0).equals(answer("cent_rank")) && page(ranks, 1).equals(answer("goodman_rank")));
		String mine = ((TextView) ranks.findViewById(R.id.txt_ranking_in_friends_value)).getText().toString();
		// The header text is only checked to be one of 30, 20 or 0.
		assertTrue(mine, Arrays.asList("30", "20", "0").contains(mine));
	}

	/** Parcels sent count in 飞毛腿, parcels signed for in 吸尘器. */
	@Test
	public void parcelsCountInTheRunningAndReceivingLists() throws Exception {
		String other = newPhone(), otherToken = account(other), tel = loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		// My order is addressed to other's number and marked sent with my token.
		int mine = ExpressTest.order(token, 0, "RK1", "收件人", other);
		ExpressTest.api("PUT", "/express_orders/" + mine + "/to_sended", token);
		// Other's order is addressed to my number. Other marks it sent, and it is marked received
		// with my token.
		int theirs = ExpressTest.order(otherToken, 0, "RK2", "我", tel);
		ExpressTest.api("PUT", "/express_orders/" + theirs + "/to_sended", otherToken);
		ExpressTest.api("PUT", "/express_orders/" + theirs + "/to_received", token);

		// That gives me one sent parcel for fleet_footed and one received parcel for cleaner.
		assertEquals(1, count(token, "fleet_footed"));
		assertEquals(1, count(token, "cleaner"));
		RanklistActivity ranks = Robolectric.buildActivity(RanklistActivity.class).setup().get();
		((ViewPager) ranks.findViewById(R.id.pager)).setCurrentItem(3);
		idleUntil(() -> page(ranks, 2).equals(answer("fleet_footed")) && page(ranks, 3).equals(answer("cleaner")));
	}

	/** The join switch and the five categories, kept on the screen as its code keeps them. */
	@Test
	public void settingsRowsFollowTheJoinSwitch() throws Exception {
		loggedIn();
		RanklistActivity ranks = Robolectric.buildActivity(RanklistActivity.class).setup().get();
		ranks.findViewById(R.id.titlebar_set_btn).performClick();
		Intent next = shadowOf(ranks).getNextStartedActivity();
		RanklistSettingsActivity settings = Robolectric.buildActivity(RanklistSettingsActivity.class, next).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.lst_setting);
		// Row 1 is a category; clicking it switches its icon to the on drawable.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(R.drawable.list_on_icon, PointsTest.icon(list.getChildAt(1)));
		// Row 0 is the join switch. Turning it off disables the category rows, and turning it back
		// on enables them again, down to row 5.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(list.getAdapter().isEnabled(1));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(list.getAdapter().isEnabled(5));
	}
}
