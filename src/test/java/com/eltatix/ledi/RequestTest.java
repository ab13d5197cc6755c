/*
 * Robolectric tests of the request tab inside MainTabActivity: its received list (page 0), its
 * sent list (page 1), row actions, the long-press menu, paging and the detail screen. Requests are
 * set up directly through the server with send. The tab is then opened with requestTab, and its
 * lists are reached through the pager's fragments. Results are checked both in the lists and in
 * the server's "received" and "sended" boxes. The list helpers assume a header at adapter position
 * 0, so data row i sits at position i + 1.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.ReqList;
import com.eltatix.ledi.fragment.FragmentRequestData;
import com.eltatix.util.CommonUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends ScreenTest {

	/**
	 * main holds the main screen built by the last requestTab call. RequestNewTest also reads it
	 * to take the intents the tab started.
	 */
	static MainTabActivity main;

	/** The request tab of the main screen (main), as the tab bar opens it. */
	static RequestActivity requestTab() {
		// The current token is passed as the auth_token extra. The "req" tab is then selected, and
		// its hosted activity is fetched from the private mLocalActivityManager by reflection.
		main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("auth_token", Consts.CURRENT_USER_TOKEN)).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("req");
		idle();
		LocalActivityManager manager = ReflectionHelpers.getField(main, "mLocalActivityManager");
		return (RequestActivity) manager.getCurrentActivity();
	}

	/** A request of the account with the token to another account, valid for an hour; answers its id. */
	static int send(String token, int to, String text) throws Exception {
		// The form holds one recipient id, the text and expires_in 60. The answer's data.id is the
		// new request's id, which later calls use to respond to or cancel it.
		return api("POST", "/appointments", token, "appointment[request_account_ids][]", "" + to,
				"appointment[description]", text, "appointment[expires_in]", "60").get("data").get("id").getIntValue();
	}

	/** The account id of the phone's account (its login answer). */
	static int idOf(String tel) throws Exception {
		// The phone's account is logged in just to read its data.id.
		return CommonUtil.jsonToNode(call("POST", "https://api.ledi.example/login?tel=" + tel + "&password=secret1"))
				.get("data").get("id").getIntValue();
	}

	static FragmentRequestData page(RequestActivity req, int page) {
		ViewPager pager = (ViewPager) req.findViewById(R.id.pager);
		// Page 0 gives the received fragment and page 1 the sent one.
		return (FragmentRequestData) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
	}

	static ListView list(RequestActivity req, int page) {
		return page(req, page).mPullRefreshListView.getRefreshableView();
	}

	/** The view of data row i (the list's header is row 0). */
	static View row(ListView list, int i) {
		// getChildAt counts only the views laid out on screen. Subtracting the first visible
		// position turns adapter position i + 1 into a child index.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	/** Long-presses data row i and clicks an entry of its menu. */
	static void rowMenu(ListView list, int i, int entry) {
		View row = row(list, i);
		// The long-click listener is called directly with adapter position i + 1. The menu entry
		// is then found inside the row's own view and clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, row, i + 1, 0);
		row.findViewById(R.id.mnu_longpress).findViewById(entry).performClick();
	}

	/** Clicks the confirm button of the dialog shown last. */
	static void confirm() {
		// Idling first makes sure the dialog opened by the preceding click is the latest one.
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
	}

	static JsonNode rows(String token, String box) throws Exception {
		// box names one of the server's appointment lists, "received" or "sended".
		return api("GET", "/appointments/" + box, token).get("data");
	}

	@Test
	public void receivedRequestIsListedAndResponded() throws Exception {
		String other = newPhone();
		String otherToken = account(other);
		String me = loggedIn();
		send(otherToken, idOf(me), "帮我取个快递");
		RequestActivity req = requestTab();
		ListView received = list(req, 0);
		idleUntil(() -> texts(received).contains("帮我取个快递"));
		assertTrue(texts(received).contains("用户" + other.substring(7)));
		row(received, 0).findViewById(R.id.btn_action).performClick();
		confirm();
		idleUntil(() -> "响应成功".equals(toast()));
		JsonNode sent = rows(otherToken, "sended").get(0);
		// Status 1 is the responded state, and the responder's username is "u" plus the phone.
		assertEquals(1, sent.get("response_status").getIntValue());
		assertEquals("u" + me, sent.get("response_account").get("username").getTextValue());
	}

	@Test
	public void answeringARequestCancelledMeanwhileShowsTheError() throws Exception {
		String other = newPhone();
		String otherToken = account(other);
		String me = loggedIn();
		int id = send(otherToken, idOf(me), "帮我取个快递");
		RequestActivity req = requestTab();
		ListView received = list(req, 0);
		idleUntil(() -> texts(received).contains("帮我取个快递"));
		// The request is cancelled on the server after the list has loaded, so the row still
		// offers the action and answering it brings up the error.
		api("POST", "/appointments/" + id + "/cancel", otherToken);
		row(received, 0).findViewById(R.id.btn_action).performClick();
		confirm();
		idleUntil(() -> "该请求已撤销".equals(toast()));
	}

	@Test
	public void sentRowMenuPinsMutesBlocksCancelsAndDeletes() throws Exception {
		String other = newPhone();
		String otherToken = account(other);
		String me = loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		int first = send(token, idOf(other), "第一个请求");
		send(token, idOf(other), "第二个请求");
		// Only the first request is responded to, so its row has a responder that can later be put
		// on the black list.
		api("POST", "/appointments/" + first + "/respond", otherToken);
		RequestActivity req = requestTab();
		((ViewPager) req.findViewById(R.id.pager)).setCurrentItem(1);
		ListView sent = list(req, 1);
		idleUntil(() -> texts(sent).contains("第一个请求"));
		// The newest request comes first, and its text is the third text of the row.
		assertEquals("第二个请求", texts(row(sent, 0)).get(2));

		rowMenu(sent, 1, R.id.txt_stick);
		// Pinning the second row moves it to the top and sets is_toped on the server.
		idleUntil(() -> texts(row(sent, 0)).contains("第一个请求"));
		assertTrue(rows(token, "sended").get(0).get("is_toped").getBooleanValue());
		assertEquals(View.VISIBLE, row(sent, 0).findViewById(R.id.img_top).getVisibility());
		// data is the adapter's live list, so flag changes from the later async updates show up in
		// it.
		ArrayList<ReqList> data = page(req, 1).requestSendAdapter.mData;
		rowMenu(sent, 0, R.id.txt_quiet);
		idleUntil(() -> data.get(0).is_quiet);
		assertTrue(rows(token, "sended").get(0).get("is_quiet").getBooleanValue());

		// the responder goes on the request black list: its requests no longer reach me
		rowMenu(sent, 0, R.id.txt_toblack);
		idleUntil(() -> data.get(0).is_black);
		// The black list of type 0 now holds exactly one account.
		assertEquals(1, api("GET", "/black_list", token, "type", "0").get("data").size());
		send(otherToken, idOf(me), "拉黑以后");
		// While the responder is blocked, its new request does not reach the received box.
		// Unblocking it makes the request appear, so the count becomes 1.
		assertEquals(0, rows(token, "received").size());
		rowMenu(sent, 0, R.id.txt_toblack);
		idleUntil(() -> !data.get(0).is_black);
		assertEquals(1, rows(token, "received").size());

		row(sent, 1).findViewById(R.id.btn_action).performClick();
		confirm();
		idleUntil(() -> "撤销成功".equals(toast()));
		// Cancelling the second request, the one nobody responded to, sets status 2 on the
		// recipient's side.
		assertEquals(2, rows(otherToken, "received").get(0).get("response_status").getIntValue());
		idleUntil(() -> page(req, 1).requestSendAdapter.mData.get(1).response_status == 2);
		// a recycled row that showed the cancelled request shows the validity of the next
		View cancelled = page(req, 1).requestSendAdapter.getView(1, null, sent);
		assertEquals(View.VISIBLE, page(req, 1).requestSendAdapter.getView(0, cancelled, sent)
				.findViewById(R.id.txt_valid_time).getVisibility());
		rowMenu(sent, 1, R.id.txt_delete);
		// Deleting the cancelled row leaves one request, both in the adapter and on the server.
		idleUntil(() -> page(req, 1).requestSendAdapter.getDataSize() == 1);
		assertEquals(1, rows(token, "sended").size());
	}

	@Test
	public void listsPageOnScrollAndRefresh() throws Exception {
		String otherToken = account(newPhone());
		String me = loggedIn();
		for (int i = 1; i <= 12; i++)
			send(otherToken, idOf(me), "请求" + i);
		RequestActivity req = requestTab();
		FragmentRequestData received = page(req, 0);
		// Twelve requests are sent, and the first page holds the 10 newest, with "请求12" first.
		idleUntil(() -> received.requestSendAdapter.getDataSize() == 10);
		assertEquals("请求12", received.requestSendAdapter.mData.get(0).description);
		received.onLastItemVisible();
		// Scrolling to the end loads the remaining two, so the oldest request ends up at index 11.
		idleUntil(() -> received.requestSendAdapter.getDataSize() == 12);
		assertEquals("请求1", received.requestSendAdapter.mData.get(11).description);
		received.onRefresh(received.mPullRefreshListView);
		// A refresh reloads from the first page, so the size goes back to 10.
		idleUntil(() -> received.requestSendAdapter.getDataSize() == 10);
	}

	@Test
	public void detailShowsTheRequestAndRefusesIt() throws Exception {
		String other = newPhone();
		String otherToken = account(other);
		String me = loggedIn();
		// Besides the text, this request sets expires_in 120, a postage of 20 and a take address,
		// all of which the detail screen shows.
		api("POST", "/appointments", otherToken, "appointment[request_account_ids][]", "" + idOf(me),
				"appointment[description]", "取件", "appointment[expires_in]", "120", "appointment[postage]", "20",
				"appointment[take_address][addr]", "燕山省澄阳市中和区长安东路1号");
		RequestActivity req = requestTab();
		ListView received = list(req, 0);
		idleUntil(() -> texts(received).contains("取件"));
		received.performItemClick(row(received, 0), 1, 0);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Clicking the first data row starts the detail screen with request code 0.
		assertEquals(0, started.requestCode);
		RequestDetail detail = Robolectric.buildActivity(RequestDetail.class, started.intent).setup().get();
		View page = detail.findViewById(R.id.pager);
		idleUntil(() -> texts(page).contains("燕山省澄阳市中和区长安东路1号"));
		// Opening the detail marks the request as read, with read_status 1.
		assertEquals(1, rows(Consts.CURRENT_USER_TOKEN, "received").get(0).get("read_status").getIntValue());
		assertTrue(texts(page).contains("邮费：20.0元"));
		assertTrue(texts(page).contains("用户" + other.substring(7)));
		page.findViewById(R.id.btn_refuse).performClick();
		confirm();
		idleUntil(() -> "拒绝成功".equals(toast()));
		assertTrue(texts(page).contains("已拒绝"));
		// Refusing sets status 4 on the sender's side, and the detail screen sets result 11.
		assertEquals(4, rows(otherToken, "sended").get(0).get("response_status").getIntValue());
		assertEquals(11, shadowOf(detail).getResultCode());
		shadowOf(main).receiveResult(started.intent, 11, null);
		// Handing that result back to main makes the received list reload, so its first row then
		// carries status 4.
		idleUntil(() -> page(req, 0).requestSendAdapter.mData.get(0).response_status == 4);
	}
}
