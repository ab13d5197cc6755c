package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentExpress;
import com.eltatix.util.CommonUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class ExpressTest extends ScreenTest {

	private MainTabActivity main;

	/**
	 * The express tab. MainTabActivity hosts it through a LocalActivityManager, which does not
	 * start activities under Robolectric: the tab is built here with the main screen as its parent,
	 * and results the main screen would hand on go to onTabActivityResult.
	 */
	ExpressActivity expressTab() {
		main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("auth_token", Consts.CURRENT_USER_TOKEN)).setup().get();
		ActivityController<ExpressActivity> c = Robolectric.buildActivity(ExpressActivity.class,
				new Intent(main, ExpressActivity.class));
		shadowOf(c.get()).setParent(main);
		return c.setup().get();
	}

	/** Calls the server as the account with the token; params are name, value pairs. */
	static JsonNode api(String method, String path, String token, String... params) throws Exception {
		StringBuilder url = new StringBuilder("https://api.ledi.example" + path + "?auth_token=" + token);
		for (int i = 0; i < params.length; i += 2)
			url.append('&').append(URLEncoder.encode(params[i], "utf-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "utf-8"));
		return CommonUtil.jsonToNode(call(method, url.toString()));
	}

	/** An order of the account in a box (0 sending ... 3 received) sent to the receiver's phone. */
	static int order(String token, int box, String code, String receiver, String tel) throws Exception {
		return api("POST", "/express_orders", token, "express_order[state]", "" + box, "express_order[express_code]",
				code, "express_order[express_company_id]", "1", "express_order[receiver_info][name]", receiver,
				"express_order[receiver_tels][][number]", tel, "express_order[sender_info][name]", "我")
				.get("data").get("id").getIntValue();
	}

	static ListView list(ExpressActivity exp, int page) {
		ViewPager pager = (ViewPager) exp.findViewById(R.id.pager);
		FragmentExpress frag = (FragmentExpress) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
		return frag.mPullRefreshListView.getRefreshableView();
	}

	/** Long-presses the first row of a sending list and clicks an entry of its menu. */
	static void rowMenu(ListView list, int entry) {
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		row.findViewById(R.id.mnu_longpress_send).findViewById(entry).performClick();
	}

	@Test
	public void listsShowTheBoxesAndRowMenuPinsMutesBlocksAndDeletes() throws Exception {
		String friend = newPhone();
		account(friend);
		loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		order(token, 0, "SF100", "张三", friend);
		order(token, 1, "SF101", "李四", newPhone());
		order(token, 3, "SF102", "王五", newPhone());
		ExpressActivity exp = expressTab();
		ListView sending = list(exp, 1);
		idleUntil(() -> texts(sending).contains("发件人 我"));

		rowMenu(sending, R.id.txt_stick);
		idleUntil(() -> "置顶成功".equals(toast()));
		rowMenu(sending, R.id.txt_quiet);
		idleUntil(() -> "免打扰成功".equals(toast()));
		JsonNode row = api("GET", "/express_orders/sending", token).get("data").get(0);
		assertTrue(row.get("is_toped").getBooleanValue() && row.get("is_quiet").getBooleanValue());

		rowMenu(sending, R.id.txt_toblack);
		idleUntil(() -> api("GET", "/black_list", token, "type", "1").get("data").size() == 1);
		idle();
		assertTrue(api("GET", "/express_orders/sending", token).get("data").get(0).get("is_black").getBooleanValue());
		rowMenu(sending, R.id.txt_toblack);
		idleUntil(() -> api("GET", "/black_list", token, "type", "1").get("data").size() == 0);

		rowMenu(sending, R.id.txt_delete);
		idleUntil(() -> "删除成功".equals(toast()));
		assertEquals(0, api("GET", "/express_orders/sending", token).get("data").size());
		assertTrue(!texts(sending).contains("张三"));

		ViewPager pager = (ViewPager) exp.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		idleUntil(() -> texts(list(exp, 3)).contains("李四") && texts(list(exp, 4)).contains("收件人 王五"));
		assertTrue(texts(list(exp, 2)).isEmpty());
	}
}
