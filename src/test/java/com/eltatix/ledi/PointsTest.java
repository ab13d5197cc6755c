/*
 * Robolectric tests of the invite, points history, points exchange, recharge, payment and
 * invite-confirm screens. Each test drives the real activities and checks the outcome against the
 * server through the api and call helpers. The helpers at the top build accounts: invited signs a
 * phone up with an invite code and fills in its profile, and rich gives the logged-in account a
 * 50-point reward by having a fresh phone use one of its codes. Some tests set
 * Consts.CURRENT_USER_TOKEN to act as the other account, then restore it before they query as the
 * first. PayTask and PayActivity keep a static paid flag, which the @After method resets after
 * every test.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.Consts;
import com.eltatix.view.settingcell.TextCell;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.unionpay.uppay.PayActivity;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends ScreenTest {

	/**
	 * In this file only invited uses this base, for the profile call; every other request goes
	 * through get or api with a bare path.
	 */
	static final String API = "https://api.points-app.example";

	@After
	public void unpaid() {
		// Without these resets, the paid answer set in paidOrderLeadsToTheBoughtGoods would carry
		// over into later tests in the same run, and the unpaid recharge test would see a
		// successful payment.
		PayTask.setPaidForTests(false);
		PayActivity.setPaidForTests(false);
	}

	static JsonNode get(String method, String path) throws Exception {
		// The token is read at call time, so get acts for whichever account a test has most
		// recently put into Consts.CURRENT_USER_TOKEN.
		return api(method, path, Consts.CURRENT_USER_TOKEN);
	}

	/** Signs up a new account for the phone with the invite code and its profile. */
	static void invited(String tel, String code) throws Exception {
		// The invite code is sent as an extra query parameter of the sign-up, and the auth_token
		// from that answer is used only for the profile call below. The username becomes "u" plus
		// the phone, and the nickname becomes a fixed prefix plus the phone from its eighth
		// character on. The history rows and the profile link are later checked against these
		// values.
		String token = MyAccountTest.signUpWith(tel, "&invite_code=" + code).get("auth_token").getTextValue();
		// The nickname is URL-encoded as UTF-8 because it holds non-ASCII characters.
		call("POST", API + "/accounts/perfect_basic?auth_token=" + token + "&username=u" + tel + "&nickname="
				+ URLEncoder.encode("新人" + tel.substring(7), "utf-8"));
	}

	/** A logged-in account that earned the reward of one used invite code (50 points); answers its phone. */
	static String rich() throws Exception {
		String tel = loggedIn();
		// code_type=2 asks the server for a code for the current account. A newly signed-up phone
		// then redeems it, which is the reward that gives the balance of 50 that later tests start
		// from.
		invited(newPhone(), get("PUT", "/invite_codes/send_code?code_type=2").get("data").get("code").getTextValue());
		return tel;
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** The list's row (after its header). */
	static View row(ListView list, int position) {
		// Position + 1 skips the header, so row(list, 0) is the first data row. Passing null as
		// convertView asks the adapter for a new view rather than reusing one.
		return list.getAdapter().getView(position + 1, null, list);
	}

	static String balance(Activity history) {
		// The balance is compared as text, for example "50", never parsed as a number.
		return ((TextView) history.findViewById(R.id.txt_value)).getText().toString();
	}

	@Test
	public void codeSentBySmsEarnsPointsWhenUsed() throws Exception {
		loggedIn();
		final MyInviteActivity invite = Robolectric.buildActivity(MyInviteActivity.class).setup().get();
		final TextView count = (TextView) invite.findViewById(R.id.txt_value);
		// The counter shows the day's remaining codes two digits wide. It starts at "05" and drops
		// by one per send, to "04" here and to "03" after the second send.
		idleUntil(() -> "05".equals(count.getText().toString()));
		String friend = newPhone();
		type(invite, R.id.edt_mobile, friend);
		invite.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> "04".equals(count.getText().toString()));
		// Sending opens an SMS intent with an smsto: URI for the typed number. The code itself
		// travels in the sms_body extra, which the test then redeems.
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals("smsto:" + friend, sms.getDataString());
		String code = sms.getStringExtra("sms_body");

		invited(friend, code);
		MyInviteActivity again = Robolectric.buildActivity(MyInviteActivity.class).setup().get();
		ListView history = list(again, R.id.lst_invite_history);
		// A count of 2 is the header plus the one used code.
		idleUntil(() -> history.getAdapter().getCount() == 2);
		assertTrue(texts(row(history, 0)).containsAll(Arrays.asList("邀请码: " + code, "已使用",
				"新人" + friend.substring(7))));
		// Tapping the avatar opens a profile keyed by the username that invited set.
		row(history, 0).findViewById(R.id.img_head).performClick();
		assertEquals("u" + friend, shadowOf(again).getNextStartedActivity().getStringExtra("username"));

		PointsHistoryActivity points = Robolectric.buildActivity(PointsHistoryActivity.class).setup().get();
		// The balance reaches 50 only once the reward for the used code has been credited, and the
		// newest history row names that code.
		idleUntil(() -> "50".equals(balance(points)));
		assertTrue(texts(row(list(points, R.id.list), 0)).contains("邀请码" + code + "已被激活，奖励50积分"));

		// another number typed on the same screen gets the next code
		String next = newPhone();
		type(invite, R.id.edt_mobile, next);
		invite.findViewById(R.id.btn_send).performClick();
		// The first screen instance is still live, and its counter keeps falling from where it
		// was, 04, to 03.
		idleUntil(() -> "03".equals(count.getText().toString()));
		assertEquals("smsto:" + next, shadowOf(invite).getNextStartedActivity().getDataString());
	}

	@Test
	public void codeForWeChatGoesToTheWeChatApp() throws Exception {
		loggedIn();
		MyInviteActivity invite = Robolectric.buildActivity(MyInviteActivity.class).setup().get();
		settle();
		invite.findViewById(R.id.btn_send_wx).performClick();
		// The wait ends only when WXAPIFactory has captured a text message (transaction prefix
		// "text") and the counter has dropped to 04. At that point a code has been both issued and
		// handed to the share request.
		idleUntil(() -> WXAPIFactory.getLastReq() instanceof SendMessageToWX.Req
				&& ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).transaction.startsWith("text")
				&& "04".equals(((TextView) invite.findViewById(R.id.txt_value)).getText().toString()));
		// The shared text is the bare code, and it must equal the newest entry (index 0) of the
		// server's code list.
		String code = ((WXTextObject) ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).message.mediaObject).text;
		JsonNode codes = get("GET", "/invite_codes").get("data").get("invite_codes");
		assertEquals(code, codes.get(0).get("code").getTextValue());
	}

	/** After five codes a day the screen says so itself; the server sends no more either. */
	@Test
	public void fiveCodesADay() throws Exception {
		loggedIn();
		// Five codes issued directly through the server use up the day's allowance before the
		// screen opens, so the screen loads "00".
		for (int i = 0; i < 5; i++)
			get("PUT", "/invite_codes/send_code?code_type=2");
		MyInviteActivity invite = Robolectric.buildActivity(MyInviteActivity.class).setup().get();
		TextView none = (TextView) invite.findViewById(R.id.txt_value);
		idleUntil(() -> "00".equals(none.getText().toString()));
		invite.findViewById(R.id.btn_send).performClick();
		// The same message is checked twice, once as the screen's toast and once as the server's
		// message field when a sixth code is asked for.
		assertEquals("您今天的邀请码已经发完了,请明天再来吧", toast());
		assertEquals("您今天的邀请码已经发完了,请明天再来吧",
				get("PUT", "/invite_codes/send_code?code_type=2").get("message").getTextValue());
	}

	static PointsExchangeActivity exchange(String tel) {
		// The other account is passed as a JSON string in the "account" extra, holding only tel
		// and a nickname.
		return Robolectric.buildActivity(PointsExchangeActivity.class,
				new Intent().putExtra("account", "{\"tel\":\"" + tel + "\",\"nickname\":\"对方\"}")).setup().get();
	}

	static TextView action(ListView rows) {
		// This is the action button of the first data row.
		return (TextView) row(rows, 0).findViewById(R.id.btn_action);
	}

	/** Points given move when the other side accepts them on its history screen. */
	@Test
	public void givenPointsMoveWhenAccepted() throws Exception {
		// The friend's account is created first and its token kept. rich then logs in the giver,
		// whose token is saved so it can be restored.
		String friend = newPhone(), friendToken = account(friend);
		rich();
		String token = Consts.CURRENT_USER_TOKEN;
		PointsExchangeActivity give = exchange(friend);
		give.findViewById(R.id.btn_1).performClick();
		// An empty amount is rejected at once with a toast.
		assertEquals("请先输入赠予的积分，谢谢。", toast());
		type(give, R.id.edt_cents, "80");
		give.findViewById(R.id.btn_1).performClick();
		// 80 is more than the giver's 50, so the refusal toast arrives only after the round trip,
		// hence the wait.
		idleUntil(() -> "您的积分不足".equals(toast()));
		type(give, R.id.edt_cents, "20");
		type(give, R.id.edt_reason, "谢谢");
		give.findViewById(R.id.btn_1).performClick();
		// A valid gift of 20 of the 50 points closes the screen.
		idleUntil(give::isFinishing);
		assertEquals("交换请求已发送", toast());

		Consts.CURRENT_USER_TOKEN = friendToken;
		PointsHistoryActivity history = Robolectric.buildActivity(PointsHistoryActivity.class).setup().get();
		ListView rows = list(history, R.id.list);
		// A count of 2 is the header plus the pending gift, whose button offers to accept it.
		idleUntil(() -> rows.getAdapter().getCount() == 2);
		assertTrue(texts(row(rows, 0)).contains("赠予20积分：谢谢"));
		assertEquals("接受", action(rows).getText().toString());
		action(rows).performClick();
		// Accepting credits the 20 points to the friend and changes the button label.
		idleUntil(() -> "20".equals(balance(history)));
		assertEquals("已接受", action(rows).getText().toString());
		Consts.CURRENT_USER_TOKEN = token;
		// With the giver's token back in place, the giver's balance is 50 − 20 = 30 once the gift
		// has been accepted.
		assertEquals(30, get("GET", "/accounts/my_cent").get("data").get("current_cent").getIntValue());
	}

	/** Asked for more than it has, the other side can't give: the server says so. */
	@Test
	public void askedPointsNeedTheBalance() throws Exception {
		String tel = rich(), token = Consts.CURRENT_USER_TOKEN;
		// A fresh account becomes current and uses btn_2 to ask the rich account for 100 points.
		Consts.CURRENT_USER_TOKEN = account(newPhone());
		PointsExchangeActivity ask = exchange(tel);
		type(ask, R.id.edt_cents, "100");
		ask.findViewById(R.id.btn_2).performClick();
		idleUntil(ask::isFinishing);

		Consts.CURRENT_USER_TOKEN = token;
		PointsHistoryActivity history = Robolectric.buildActivity(PointsHistoryActivity.class).setup().get();
		ListView rows = list(history, R.id.list);
		// A count of 3 is the header, the request for points and the invite reward. Row 0 is the
		// request, labelled with the give action.
		idleUntil(() -> rows.getAdapter().getCount() == 3);
		assertEquals("赠送", action(rows).getText().toString());
		action(rows).performClick();
		// 100 is more than the balance of 50, so the server refuses, the label stays the same and
		// the balance stays at 50.
		idleUntil(() -> "您的积分不足".equals(toast()));
		assertEquals("赠送", action(rows).getText().toString());
		assertEquals("50", balance(history));
	}

	/** The payment stand-ins answer unpaid: the screen says so and the balance stays. */
	@Test
	public void unpaidRechargeLeavesTheBalance() throws Exception {
		loggedIn();
		PointsRechargeActivity recharge = Robolectric.buildActivity(PointsRechargeActivity.class).setup().get();
		// Clicking the item at adapter position 2 opens the payment screen with a cash_point of
		// "1,000", formatted with a thousands separator.
		list(recharge, R.id.list).performItemClick(null, 2, 2);
		idleUntil(() -> shadowOf(recharge).peekNextStartedActivity() != null);
		Intent pay = shadowOf(recharge).getNextStartedActivity();
		assertEquals("1,000", pay.getStringExtra("cash_point"));
		MyPaymentInfoActivity payment = Robolectric.buildActivity(MyPaymentInfoActivity.class, pay).setup().get();
		payment.findViewById(R.id.alipay).performClick();
		// With the paid flag false, PayTask answers unpaid and the screen toasts the failure.
		idleUntil(() -> "支付失败".equals(toast()));

		payment.findViewById(R.id.yinlian).performClick();
		idleUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
		Intent unionPay = shadowOf(payment).getNextStartedActivity();
		PayActivity control = Robolectric.buildActivity(PayActivity.class, unionPay).setup().get();
		// The result that PayActivity set is handed back with RESULT_OK, yet the cancel toast
		// follows. So the outcome is read from the result data, not from the result code, and the
		// screen stays open.
		shadowOf(payment).receiveResult(unionPay, Activity.RESULT_OK, shadowOf(control).getResultIntent());
		assertEquals("用户取消了支付", toast());
		assertFalse(payment.isFinishing());
		// A new account's balance still at 0 shows that nothing was credited.
		assertEquals(0, get("GET", "/accounts/my_cent").get("data").get("current_cent").getIntValue());
	}

	/** A goods order paid (a test's own answer of the stand-in) leads to the bought goods. */
	@Test
	public void paidOrderLeadsToTheBoughtGoods() throws Exception {
		loggedIn();
		PayTask.setPaidForTests(true);
		MyPaymentInfoActivity payment = Robolectric.buildActivity(MyPaymentInfoActivity.class,
				new Intent().putExtra("type", 2010).putExtra("order_id", 12)).setup().get();
		payment.findViewById(R.id.alipay).performClick();
		idleUntil(payment::isFinishing);
		assertEquals("支付成功", toast());
		assertEquals(MallBoughtEquiActivity.class.getName(),
				shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
	}

	/** Of a contact with several mobile numbers, the one tapped is the one chosen. */
	@Test
	public void confirmScreenChoosesOneNumber() throws Exception {
		loggedIn();
		// The contact is cached under "contact" plus the id 7, which is the key used in the name
		// extra's JSON. It has three numbers: two of type 1 and one of type 0.
		LocalCacheDB.getInstance(RuntimeEnvironment.getApplication()).putCache("contact7",
				"{\"name\":\"李四\",\"telephones\":[{\"type\":1,\"number\":\"13900000001\"},"
						+ "{\"type\":0,\"number\":\"02088888888\"},{\"type\":1,\"number\":\"13900000002\"}]}", 0);
		MyInviteConfirmActivity confirm = Robolectric.buildActivity(MyInviteConfirmActivity.class,
				new Intent().putExtra("name", "{\"7\":\"李四\"}")).setup().get();
		ListView rows = list(confirm, R.id.lst_setting);
		// Subtracting the header leaves 3, so all three numbers are listed.
		assertEquals(3, rows.getAdapter().getCount() - 1);
		// Adapter position 3 is the third data row, so row 2 is switched on and row 1 shows off.
		rows.performItemClick(null, 3, 3);
		assertEquals(R.drawable.list_off_icon, icon(row(rows, 1)));
		assertEquals(R.drawable.list_on_icon, icon(row(rows, 2)));
		rows.performItemClick(null, 1, 1);
		// A tap on the first data row leaves the third row chosen.
		assertEquals(R.drawable.list_on_icon, icon(row(rows, 2)));
	}

	static int icon(View cell) {
		// Robolectric's drawable shadow gives the resource id the right icon was created from, so
		// the on/off state is compared as drawable ids.
		return shadowOf(((TextCell) cell).getRightIcon().getDrawable()).getCreatedFromResId();
	}
}
