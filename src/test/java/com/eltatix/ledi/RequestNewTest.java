/*
 * Robolectric tests of composing a request: the new-request screen, its pickers for a nearby
 * building, a map point and recipients, and the preview on RequestDetail, from which the request
 * is actually sent. Child screens are driven by taking the intent the parent started for a result
 * and opening it with ExpressTest.open. The child's result code and intent are then handed back
 * with receiveResult, since separately built Robolectric activities do not pass results to each
 * other. Sent requests are checked from both sides through the server's appointment lists. The
 * all-around test sets two system properties for the device position and clears them in its
 * finally block.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.eltatix.ledi.base.Consts;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RequestNewTest extends ScreenTest {

	/**
	 * This context is used only to build explicit intents for RequestNewActivity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Confirms the picker or dialog shown last. */
	static void ok(int button) {
		// ok acts on whatever dialog was shown last, so callers pass the button id of that dialog:
		// picker_ok for the pickers and btn_2 for the choice dialog.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** Previews the request on RequestDetail and sends it from there, as the screens do. */
	static JsonNode preview(RequestNewActivity add, String... shown) throws Exception {
		add.findViewById(R.id.ll_2).performClick();
		IntentForResult preview = shadowOf(add).getNextStartedActivityForResult();
		// Request code 3 is the preview launch. The detail screen sets result 11 after sending,
		// and handing that result back is what makes add finish.
		assertEquals(3, preview.requestCode);
		RequestDetail detail = ExpressTest.open(preview.intent);
		View page = detail.findViewById(R.id.pager);
		for (String s : shown)
			assertTrue(s, texts(page).contains(s));
		page.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> "发送请求成功".equals(toast()));
		assertEquals(11, shadowOf(detail).getResultCode());
		shadowOf(add).receiveResult(preview.intent, 11, null);
		assertTrue(add.isFinishing());
		// The return value is the newest row (index 0) of the current account's "sended" box,
		// which is the request just sent.
		return RequestTest.rows(Consts.CURRENT_USER_TOKEN, "sended").get(0);
	}

	@Test
	public void requestToOneAccountWithANearbyBuildingIsSentAndReceived() throws Exception {
		// The courier account is created first, and loggedIn then switches the current token to
		// the sender.
		String courier = newPhone();
		String courierToken = account(courier);
		loggedIn();
		// as the around list and the map card open it for one account
		Intent intent = new Intent(context, RequestNewActivity.class).putExtra("type", 2)
				.putExtra("id", RequestTest.idOf(courier)).putExtra("nickname", "用户" + courier.substring(7));
		RequestNewActivity add = Robolectric.buildActivity(RequestNewActivity.class, intent).setup().get();
		// Idling lets the screen fill in its city and street from the current location.
		idle();
		assertEquals("燕山省澄阳市中和区", text(add, R.id.addr_city));
		assertEquals("长安东路", text(add, R.id.addr_detail));
		type(add, R.id.request_content, "请帮我取一个快递");
		add.findViewById(R.id.postage_unit).performClick();
		// Each unit opens a picker. Confirming them gives the values the preview later shows:
		// one-hour validity and a postage of 100.0.
		ok(R.id.picker_ok);
		add.findViewById(R.id.hour_unit).performClick();
		ok(R.id.picker_ok);

		add.findViewById(R.id.addr_nearby).performClick();
		IntentForResult near = shadowOf(add).getNextStartedActivityForResult();
		RequestAddrDetailActivity buildings = ExpressTest.open(near.intent);
		PullToRefreshListView pull = (PullToRefreshListView) buildings.findViewById(R.id.addr_detail_lst);
		ListView list = pull.getRefreshableView();
		// The first page holds 10 buildings plus the header. Each onLastItemVisible loads the next
		// page: the second brings the total to 12, and the third finds nothing and toasts.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10 + 1);
		buildings.onLastItemVisible();
		idleUntil(() -> list.getAdapter().getCount() == 12 + 1);
		buildings.onLastItemVisible();
		idleUntil(() -> "未找到结果".equals(toast()));
		// Position 1 is the first building after the header. The picker returns 11 with the chosen
		// address, which replaces the street line.
		list.performItemClick(null, 1, 0);
		assertEquals(11, shadowOf(buildings).getResultCode());
		shadowOf(add).receiveResult(near.intent, 11, shadowOf(buildings).getResultIntent());
		assertEquals("长安东路18号澄阳国贸写字楼", text(add, R.id.addr_detail));

		// The preview must show the text, the validity, the postage and the full address before
		// sending.
		JsonNode sent = preview(add, "请帮我取一个快递", "1小时内有效", "邮费：100.0元", "燕山省澄阳市中和区长安东路18号澄阳国贸写字楼");
		JsonNode got = RequestTest.rows(courierToken, "received").get(0);
		assertEquals(sent.get("id"), got.get("id"));
		assertEquals("请帮我取一个快递", got.get("description").getTextValue());
		JsonNode detail = ExpressTest.api("GET", "/appointments/" + got.get("id"), courierToken).get("data");
		assertEquals("长安东路18号澄阳国贸写字楼", detail.get("take_address").get("detail").getTextValue());
		assertEquals(100.0, detail.get("postage").getDoubleValue(), 0);
		// The coordinate array holds longitude first (index 0) and latitude second (index 1).
		assertEquals(116.3975, detail.get("coordinate").get(0).getDoubleValue(), 0);
		assertEquals(39.9087, detail.get("coordinate").get(1).getDoubleValue(), 0);
	}

	@Test
	public void requestNeedsSomeoneAndAText() throws Exception {
		String other = newPhone();
		account(other);
		loggedIn();
		RequestNewActivity add = Robolectric.buildActivity(RequestNewActivity.class).setup().get();
		// the field grows with its lines, up to its tallest background
		type(add, R.id.request_content, "1\n2\n3\n4\n5\n6\n7\n8\n9");
		// The field reports all nine typed lines.
		assertEquals(9, ((EditText) add.findViewById(R.id.request_content)).getLineCount());
		type(add, R.id.request_content, "请帮我取一个快递");
		add.findViewById(R.id.ll_2).performClick();
		// Without any recipient, the preview button only toasts.
		assertEquals("请至少选择一个请求对象", toast());
		Intent intent = new Intent(context, RequestNewActivity.class).putExtra("type", 2)
				.putExtra("id", RequestTest.idOf(other)).putExtra("nickname", "用户" + other.substring(7));
		add = Robolectric.buildActivity(RequestNewActivity.class, intent).setup().get();
		add.findViewById(R.id.ll_2).performClick();
		// With a recipient but an empty text, the button toasts again and, as checked next, starts
		// nothing.
		assertEquals("请填写请求内容", toast());
		assertEquals(null, shadowOf(add).getNextStartedActivity());
	}

	/** Puts the account's position where its app would report it. */
	static void locate(String token, double lat, double lng) throws Exception {
		// The position is sent as string form parameters, and received requests depend on it.
		ExpressTest.api("POST", "/arround/locate", token, "latitude", "" + lat, "longitude", "" + lng);
	}

	@Test
	public void requestToAllAroundWithAPointPickedOnTheMapReachesEach() throws Exception {
		// a corner of the city of its own: only this test's accounts are around
		System.setProperty("ledi.location.lat", "39.945");
		System.setProperty("ledi.location.lng", "116.41");
		try {
			// b and c are placed a few hundred metres from the device position set above. That
			// keeps them inside the 1000 m distance the request later carries.
			String b = newPhone(), c = newPhone();
			String bToken = account(b), cToken = account(c);
			locate(bToken, 39.9452, 116.4103);
			locate(cToken, 39.9440, 116.4090);
			loggedIn();
			// The compose screen is started from the tab's new button through main with request
			// code 3, so its result later goes back to the tab.
			RequestActivity req = RequestTest.requestTab();
			req.findViewById(R.id.btn_new_more).performClick();
			IntentForResult started = shadowOf(RequestTest.main).getNextStartedActivityForResult();
			assertEquals(3, started.requestCode);
			RequestNewActivity add = ExpressTest.open(started.intent);

			add.findViewById(R.id.selres_add).performClick();
			// btn_2 in the choice dialog opens the around list for a result.
			ok(R.id.btn_2);
			IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
			RequestAroundActivity around = ExpressTest.open(pick.intent);
			View list = around.findViewById(R.id.request_around_lst);
			idleUntil(() -> texts(list).contains("用户" + b.substring(7)) && texts(list).contains("用户" + c.substring(7)));
			around.findViewById(R.id.btn_1).performClick();
			around.findViewById(R.id.btn_2).performClick();
			shadowOf(add).receiveResult(pick.intent, 11, shadowOf(around).getResultIntent());
			View chosen = add.findViewById(R.id.request_seled_row);
			assertTrue(texts(chosen).toString().contains("用户" + b.substring(7)));
			// opened again, the picker keeps both chosen when its list comes in
			add.findViewById(R.id.selres_add).performClick();
			ok(R.id.btn_2);
			RequestAroundActivity again = ExpressTest.open(shadowOf(add).getNextStartedActivityForResult().intent);
			// myAdapter and its mIfNetData flag are read by reflection, so the wait ends only once
			// the network list has loaded. The count of 2 checked afterwards therefore reflects
			// choices that were kept across that reload.
			Object shown = ReflectionHelpers.getField(again, "myAdapter");
			idleUntil(() -> ReflectionHelpers.<Boolean>getField(shown, "mIfNetData"));
			again.findViewById(R.id.btn_2).performClick();
			assertEquals(2, shadowOf(again).getResultIntent().getIntExtra("count", 0));

			add.findViewById(R.id.auto_get_addr).performClick();
			IntentForResult point = shadowOf(add).getNextStartedActivityForResult();
			GetCustomAddressActivity map = ExpressTest.open(point.intent);
			idle();
			// the map is moved to the park (北苑公园); the point under its centre is picked
			((MapView) map.findViewById(R.id.route_map)).getMap()
					.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(39.938, 116.39)));
			idle();
			// btn_11 returns the point under the map's centre, and the two address lines then show
			// that area's district and road.
			map.findViewById(R.id.btn_11).performClick();
			shadowOf(add).receiveResult(point.intent, 11, shadowOf(map).getResultIntent());
			assertEquals("燕山省澄阳市北苑区", text(add, R.id.addr_city));
			assertEquals("公园路", text(add, R.id.addr_detail));

			type(add, R.id.request_content, "谁能帮我寄个包裹");
			JsonNode sent = preview(add, "谁能帮我寄个包裹");
			// Type 3 with a distance of 1000 in request_to means the request went to everyone
			// around within 1000 m, and each of b and c has it as their newest received row.
			assertEquals(3, sent.get("request_to").get("type").getIntValue());
			assertEquals(1000, sent.get("request_to").get("conditions").get("distance").getIntValue());
			for (String token : new String[] { bToken, cToken })
				assertEquals(sent.get("id"), RequestTest.rows(token, "received").get(0).get("id"));
			JsonNode detail = ExpressTest.api("GET", "/appointments/" + sent.get("id"), bToken).get("data");
			// The stored longitude is the picked point's 116.39, within 0.0001.
			assertEquals(116.39, detail.get("coordinate").get(0).getDoubleValue(), 0.0001);

			// the request tab shows it on its sent page
			shadowOf(RequestTest.main).receiveResult(started.intent, 11, null);
			// Result 11 for the compose launch moves the tab's pager to page 1, the sent list,
			// which then shows the new request.
			assertEquals(1, ((android.support.v4.view.ViewPager) req.findViewById(R.id.pager)).getCurrentItem());
			idleUntil(() -> texts(RequestTest.list(req, 1)).contains("谁能帮我寄个包裹"));
		} finally {
			// Clearing the properties in finally keeps the fixed position out of later tests, even
			// when an assertion fails.
			System.clearProperty("ledi.location.lat");
			System.clearProperty("ledi.location.lng");
		}
	}
}
