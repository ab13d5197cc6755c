/*
 * Tests for the points mall that drive its screens under Robolectric and check the results against
 * the server through api. The path runs from the side menu into the mall, through its tabbed goods
 * grids, into a goods detail, and on to orders, the order list and an emotion exchange. mall() and
 * goods() build the path most tests start from: log in, open the market, click the menu row,
 * switch the pager page, wait for the grid to fill and click its first item. Each test then acts
 * on views and dialogs and checks both what the screen shows and what the server answers.
 * Asynchronous work is awaited with idleUntil on a visible condition, not with fixed waits.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentAccount;
import com.eltatix.ledi.fragment.MarketGridFragment;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The class declares no fields, so the tests share no state here; each test builds its own account
 * and screens through mall(), on top of the helpers MarketBase provides.
 */
@RunWith(RobolectricTestRunner.class)
public class MallTest extends MarketBase {

	/** The mall as the side menu's 积分兑换 row opens it, for a new account. */
	MarketMallActivity mall() throws Exception {
		// Logging in comes before market() so that the market and the side menu behind it are
		// built for an account.
		loggedIn();
		market();
		// The side menu is the fragment placed in menu_frame of the main activity, and its list
		// adapter makes the rows.
		FragmentAccount menu = (FragmentAccount) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// Row 3 is built straight from the adapter with no recycled view and then clicked, so the
		// row never has to be laid out on screen.
		menu.adapter.getView(3, null, menu.getListView()).performClick();
		// next returns the activity that the click started from main, typed as the mall.
		return next(main, MarketMallActivity.class);
	}

	/**
	 * Reads the name field of each item in adapter order, so comparing with List.of checks both
	 * the members and their order; an empty adapter gives an empty list.
	 */
	static List<String> names(MarketGridFragment tab) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tab.mMallAdapter.getCount(); i++)
			names.add(tab.mMallAdapter.getItem(i).get("name").getTextValue());
		return names;
	}

	/** The first goods of the mall's first tab, opened. */
	MarketDetailActivity goods(MarketMallActivity mall) throws Exception {
		// Page 0 is the first tab.
		return goods(mall, 0);
	}

	MarketDetailActivity goods(MarketMallActivity mall, int page) throws Exception {
		((ViewPager) mall.findViewById(R.id.pager)).setCurrentItem(page);
		// Runs the pending main-looper work so the page switch takes effect before grid looks up
		// that page's fragment.
		idle();
		MarketGridFragment tab = grid(mall, page);
		// The grid fills asynchronously; before the count rises above zero there is no item 0 to
		// build.
		idleUntil(() -> tab.mMallAdapter.getCount() > 0);
		tab.mMallAdapter.getView(0, null, tab.mGridView.getRefreshableView()).findViewById(R.id.rl_item).performClick();
		MarketDetailActivity d = next(mall, MarketDetailActivity.class);
		// A visible rl_bg is what these tests take as the detail data having loaded.
		idleUntil(() -> d.findViewById(R.id.rl_bg).getVisibility() == View.VISIBLE);
		return d;
	}

	@Test
	public void sortSettingsOrderTheMallsGoods() throws Exception {
		MarketMallActivity mall = mall();
		// Waiting for exactly 3 items makes sure the whole first tab has arrived, so the sorted
		// order checked at the end covers the same three goods.
		idleUntil(() -> grid(mall, 0).mMallAdapter.getCount() == 3);
		mall.findViewById(R.id.titlebar_set_btn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 3, 3);
		// The click must start the sort screen for a result with request code 1011.
		IntentForResult started = shadowOf(mall).getNextStartedActivityForResult();
		assertEquals(1011, started.requestCode);
		// open builds the sort screen from the intent the mall asked to start.
		MarketSortSettingsActivity sort = open(MarketSortSettingsActivity.class, started.intent);
		ListView rows = (ListView) sort.findViewById(R.id.lst_setting);
		// Rows 0 and then 2 are clicked; the order checked at the end is the one these two choices
		// select.
		rows.performItemClick(null, 0, 0);
		rows.performItemClick(null, 2, 2);
		sort.findViewById(R.id.titlebar_com_btn).performClick();
		// The sort screen's own result code and intent are handed back to the mall under the
		// intent it started, the way Android delivers a result when the started screen returns.
		shadowOf(mall).receiveResult(started.intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		// by points, cheapest first, on the tab on screen
		idleUntil(() -> names(grid(mall, 0)).equals(List.of("乐递胶带", "小递表情", "乐递纸箱")));
	}

	/**
	 * Checks what each tab lists, then works through the first goods' detail (like, collect,
	 * comment and delete, share to the market) and reads the marks back from the server.
	 */
	@Test
	public void tabsListTheMallsGoodsWhoseDetailTakesLikesCommentsCollectionsAndShares() throws Exception {
		MarketMallActivity mall = mall();
		MarketGridFragment tab0 = grid(mall, 0);
		idleUntil(() -> tab0.mMallAdapter.getCount() > 0);
		// 全部, 乐递表情, 乐递装备
		assertEquals(List.of("乐递纸箱", "乐递胶带", "小递表情"), names(tab0));
		// One entry per pager page; page 0 is checked above, so its entry is empty and the loop
		// starts at 1.
		String[][] tabs = { {}, { "小递表情" }, { "乐递纸箱", "乐递胶带" } };
		for (int i = 1; i < tabs.length; i++) {
			((ViewPager) mall.findViewById(R.id.pager)).setCurrentItem(i);
			idle();
			assertEquals(List.of(tabs[i]), names(grid(mall, i)));
		}
		((ViewPager) mall.findViewById(R.id.pager)).setCurrentItem(0);

		// goods() switches the pager to page 0 again itself.
		MarketDetailActivity d = goods(mall);
		// texts gathers the strings under rl_bg; containsAll ignores their order and any extra
		// texts.
		assertTrue(texts(d.findViewById(R.id.rl_bg)).containsAll(List.of("官方", "乐递纸箱 20件", "结实的三层瓦楞纸箱")));
		d.findViewById(R.id.img_item_like).performClick();
		// The like goes through the server, so the selected state has to be awaited.
		idleUntil(() -> d.findViewById(R.id.img_item_like).isSelected());
		// On this screen ll_32 collects the goods, and the collection is shown through
		// img_item_marked.
		d.findViewById(R.id.ll_32).performClick();
		idleUntil(() -> d.findViewById(R.id.img_item_marked).getVisibility() == View.VISIBLE);
		d.findViewById(R.id.img_item_comment).performClick();
		EditText edit = (EditText) d.findViewById(R.id.edit_comment);
		edit.setText("结实吗");
		// Sending IME_ACTION_DONE to the field submits the comment, as the keyboard's done key
		// would.
		edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		idleUntil(() -> "评论成功".equals(toast()));
		ListView comments = (ListView) d.findViewById(R.id.lst_comment);
		// The long-press listener is called directly for position 0, the comment just posted.
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
		// Two prompts are answered with btn_2 in turn before the delete is sent.
		dialog(R.id.btn_2);
		dialog(R.id.btn_2);
		idleUntil(() -> "删除评论成功".equals(toast()));
		// ll_31 opens the share choices; answering btn_1 shares the goods to the market, after
		// which img_item_shared shows.
		d.findViewById(R.id.ll_31).performClick();
		dialog(R.id.btn_1);
		idleUntil(() -> d.findViewById(R.id.img_item_shared).getVisibility() == View.VISIBLE);

		// The first goods of mall_type 2 is taken to be the one acted on above.
		JsonNode item = api("GET", "/goods/mall", Consts.CURRENT_USER_TOKEN, "mall_type", "2").get("data").get(0);
		// The mark name is used as the assertion message, so a failure names the mark that is
		// false.
		for (String mark : new String[] { "is_parised", "is_collected", "is_shared", "is_readed" })
			assertTrue(mark, item.get(mark).getBooleanValue());
		// The newest published activity is the share made above.
		JsonNode shared = api("GET", "/activities/published", Consts.CURRENT_USER_TOKEN).get("data").get("activities")
				.get(0);
		assertTrue(shared.get("goods").get("is_official").getBooleanValue());

		// with the comment bar closed, back leaves the page
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// isFinishing is checked right after the key pair, with no idle in between, so back must
		// close the page at once.
		assertTrue(d.isFinishing());
	}

	/**
	 * Starts an order from the first goods through ll_33, checks that an empty receiver is
	 * refused, fills in the receiver, raises the quantity and submits. The order must lead to the
	 * payment screen and show as unpaid in the order list, and a refresh must pick up a second
	 * order placed straight on the server.
	 */
	@Test
	public void anOrderForTheReceiverTypedEndsUnpaidInMyOrders() throws Exception {
		MarketMallActivity mall = mall();
		goods(mall).findViewById(R.id.ll_33).performClick();
		MallNewOrderActivity order = next(mall, MallNewOrderActivity.class);
		// The order form fills in from the server, so the goods name is awaited; the sender line
		// then holds the account's own address.
		idleUntil(() -> "乐递纸箱".equals(((TextView) order.findViewById(R.id.goods_name)).getText().toString()));
		assertEquals("张江路1号", ((TextView) order.findViewById(R.id.sender_detail)).getText().toString());

		order.findViewById(R.id.button_sub).performClick();
		// The toast is read right after the click with no idle, so the empty form is refused
		// without a server call.
		assertEquals("请正确填写收件人姓名及地址", toast());
		type(order, R.id.receiver_name, "王五");
		type(order, R.id.receiver_tel, "13912345678");
		order.findViewById(R.id.receiver_addr_city).performClick();
		// The city picker is confirmed with whatever it selects by default.
		CustomDialogPicker3 city = (CustomDialogPicker3) ShadowDialog.getLatestDialog();
		city.findViewById(R.id.picker_ok).performClick();
		type(order, R.id.receiver_addr_detail, "人民路8号");
		// One press of plus raises the quantity to the num of 2 that is checked on the server
		// below, so the form starts at 1.
		order.findViewById(R.id.plus).performClick();
		order.findViewById(R.id.button_sub).performClick();
		// Submitting is awaited by the form finishing; the success toast and the payment screen
		// follow.
		idleUntil(() -> order.isFinishing());
		assertEquals("订单创建成功", toast());
		Intent pay = shadowOf(order).getNextStartedActivity();
		assertEquals(MyPaymentInfoActivity.class.getName(), pay.getComponent().getClassName());
		// The payment screen gets type 2010 and, as checked below, the new order's id in order_id.
		assertEquals(2010, pay.getIntExtra("type", -1));

		mall.findViewById(R.id.titlebar_set_btn).performClick();
		// menu picks the title bar menu's row by its text.
		menu("我的订单");
		MallBoughtEquiActivity orders = next(mall, MallBoughtEquiActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) orders.findViewById(R.id.list);
		idleUntil(() -> texts(list).contains("乐递纸箱"));
		// Row 1 is built straight from the list's adapter; its to_load view must be visible for
		// this order.
		View row = list.getRefreshableView().getAdapter().getView(1, null, list.getRefreshableView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.to_load).getVisibility());
		// data[0] is taken as the newest order, which is the one just paid for.
		JsonNode mine = api("GET", "/goods/orders", Consts.CURRENT_USER_TOKEN).get("data").get(0);
		assertEquals(pay.getIntExtra("order_id", -1), mine.get("id").getIntValue());
		assertEquals(2, mine.get("num").getIntValue());
		// Status 0 is what this test treats as unpaid; the emotion exchange below ends with 1.
		assertEquals(0, mine.get("order_status").getIntValue());
		assertEquals("王五", mine.get("express_order").get("receiver_info").get("name").getTextValue());

		// pulling the list down shows an order placed since
		api("PUT", "/goods/goods_purchase", Consts.CURRENT_USER_TOKEN, "goods_id", "2", "num", "3",
				"express_order[receiver_info][name]", "王五", "express_order[receiver_tels][][number]", "13912345678");
		// onRefresh is called directly, as the pull gesture would call it.
		orders.onRefresh(list);
		idleUntil(() -> texts(list).contains("乐递胶带"));
		// toString of a numeric JSON node gives its JSON text, so the price is compared as "29.7".
		assertEquals("29.7", api("GET", "/goods/orders", Consts.CURRENT_USER_TOKEN).get("data").get(0).get("price").toString());
	}

	@Test
	public void theReceiverComesFromAContactOrMeAndIsSavedAsAContact() throws Exception {
		MarketMallActivity mall = mall();
		goods(mall).findViewById(R.id.ll_33).performClick();
		MallNewOrderActivity order = next(mall, MallNewOrderActivity.class);
		// A non-empty goods name shows that the form has loaded before the receiver is picked.
		idleUntil(() -> ((TextView) order.findViewById(R.id.goods_name)).getText().length() > 0);

		order.findViewById(R.id.search_in_contacts).performClick();
		Intent contacts = shadowOf(order).getNextStartedActivityForResult().intent;
		// The contact picker is started for a result with type 5.
		assertEquals(5, contacts.getIntExtra("type", -1));
		// Each phone number travels as a JSON string with a type and a number, and the address as
		// one JSON object string.
		ArrayList<String> tels = new ArrayList<String>(List.of("{\"type\":1,\"number\":\"13900000001\"}"));
		// With result code 11 the form fills the receiver name and address fields from these
		// extras.
		shadowOf(order).receiveResult(contacts, 11, new Intent().putExtra("name", "赵六").putStringArrayListExtra("tels",
				tels).putExtra("addr", "{\"province\":\"北京\",\"city\":\"北京市\",\"district\":\"东城区\",\"detail\":\"长安街1号\"}"));
		assertEquals("赵六", ((EditText) order.findViewById(R.id.receiver_name)).getText().toString());
		assertEquals("长安街1号", ((EditText) order.findViewById(R.id.receiver_addr_detail)).getText().toString());

		order.findViewById(R.id.me).performClick();
		Intent me = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals(MyExpressInfoActivity.class.getName(), me.getComponent().getClassName());
		// This result carries only tels, and it replaces the receiver phone filled in from the
		// contact.
		shadowOf(order).receiveResult(me, 11, new Intent().putStringArrayListExtra("tels",
				new ArrayList<String>(List.of("{\"type\":1,\"number\":\"13900000002\"}"))));
		assertEquals("13900000002", ((EditText) order.findViewById(R.id.receiver_tel)).getText().toString());

		order.findViewById(R.id.save_info).performClick();
		// Saving is confirmed with btn_1 and opens the contact editor with the receiver's name and
		// tels.
		dialog(R.id.btn_1);
		Intent save = shadowOf(order).getNextStartedActivity();
		assertEquals(CommunicationEditActivity.class.getName(), save.getComponent().getClassName());
		assertEquals("赵六", save.getStringExtra("name"));
		// tels arrives as one string, so a contains check finds the number.
		assertTrue(save.getStringExtra("tels").contains("13900000002"));

		order.findViewById(R.id.img_ledi_addr).performClick();
		Intent map = shadowOf(order).getNextStartedActivity();
		assertEquals(RequestRoutePlanMap.class.getName(), map.getComponent().getClassName());
		// The route map gets the sender address shown on the form in take_address.
		assertTrue(map.getStringExtra("take_address").contains("张江路1号"));
	}

	/** The text of the prompt on screen (the latest dialog may be the loading one). */
	static String dialogText() {
		// No dialog and a dialog without txt_content both give an empty string, so idleUntil
		// conditions can call startsWith or equals without a null check.
		TextView text = ShadowDialog.getLatestDialog() == null ? null
				: (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_content);
		return text == null ? "" : text.getText().toString();
	}

	/**
	 * Tab 1 holds the emotion goods, and buying one first fails for lack of points. An invite then
	 * earns points, the retry asks to confirm a 30-point charge, and confirming opens the emotion
	 * manager and records a paid order.
	 */
	@Test
	public void anEmotionIsExchangedForEnoughPoints() throws Exception {
		MarketDetailActivity d = goods(mall(), 1);
		d.findViewById(R.id.ll_33).performClick();
		idleUntil(() -> dialogText().startsWith("您的积分不足"));

		// An invite code of code_type 2 is fetched for this account and used by a new phone, which
		// is what credits this account with points here.
		PointsTest.invited(newPhone(),
				PointsTest.get("PUT", "/invite_codes/send_code?code_type=2").get("data").get("code").getTextValue());
		d.findViewById(R.id.ll_33).performClick();
		idleUntil(() -> dialogText().equals("兑换此表情将扣除您账户内30.0积分"));
		dialog(R.id.btn_2);
		idleUntil(() -> "兑换成功".equals(toast()));
		assertEquals(EmotionManageActivity.class.getName(),
				shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		// 20 points remain after the 30-point charge, so the account held 50 before the exchange.
		assertEquals(20, PointsTest.get("GET", "/accounts/my_cent").get("data").get("current_cent").getIntValue());
		JsonNode order = api("GET", "/goods/orders", Consts.CURRENT_USER_TOKEN).get("data").get(0);
		assertEquals("小递表情", order.get("name").getTextValue());
		// Status 1 here, against the 0 of the unpaid order above.
		assertEquals(1, order.get("order_status").getIntValue());
	}
}
