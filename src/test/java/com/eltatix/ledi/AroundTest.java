package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.eltatix.ledi.adapter.RequestAroundAdapter;
import com.eltatix.ledi.base.Consts;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AroundTest extends ScreenTest {

	/** A corner of the city of its own (南桥中学), so that only these tests' accounts are around. */
	@Before
	public void placeTheDevice() {
		System.setProperty("ledi.location.lat", "39.88");
		System.setProperty("ledi.location.lng", "116.39");
	}

	@After
	public void forgetThePlace() {
		System.clearProperty("ledi.location.lat");
		System.clearProperty("ledi.location.lng");
	}

	/** An account with its profile standing metresNorth of the device; answers its token. */
	static String near(String tel, int metresNorth) throws Exception {
		String token = account(tel);
		RequestNewTest.locate(token, 39.88 + metresNorth / 111195.0, 116.39);
		return token;
	}

	/** A courier account (account_type 3) with its profile, standing by the device. */
	static String courier(String tel) throws Exception {
		startServer();
		String host = "https://api.registration.example";
		call("PUT", host + "/send_code?tel=" + tel + "&source=1");
		String token = ExpressTest.api("POST", "/sign_up", "", "tel", tel, "password", "secret1", "security_code",
				smsCode(tel), "account_type", "3").get("data").get("auth_token").getTextValue();
		call("POST", host + "/accounts/perfect_basic?auth_token=" + token + "&username=u" + tel + "&nickname="
				+ URLEncoder.encode("用户" + tel.substring(7), "utf-8"));
		RequestNewTest.locate(token, 39.8805, 116.39);
		return token;
	}

	/** Nickname and distance of each account the around list holds. */
	static List<String> shown(ListView list) {
		List<String> out = new ArrayList<String>();
		if (list.getAdapter() != null) {
			Object rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			List<JsonNode> data = ReflectionHelpers.getField(rows, "mData");
			for (JsonNode n : data)
				out.add(n.get("nickname").getTextValue() + " " + n.get("distance"));
		}
		return out;
	}

	static String nick(String tel) {
		return "用户" + tel.substring(7);
	}

	@Test
	public void mapTabReportsThePositionShowsWhoIsAroundAndTheirCard() throws Exception {
		String b = newPhone();
		String bToken = near(b, 300);
		loggedIn();
		// where the login reported the device
		RequestNewTest.locate(Consts.CURRENT_USER_TOKEN, 39.88, 116.39);
		RequestActivity req = RequestTest.requestTab();
		((ViewPager) req.findViewById(R.id.pager)).setCurrentItem(2);
		BaiduMap map = ((MapView) req.findViewById(R.id.bmapView)).getMap();
		String title = "user" + RequestTest.idOf(b);
		idleUntil(() -> map.getMarkers().stream().anyMatch(m -> title.equals(m.getTitle())));
		// the position the map reported: b sees this account 300 m away
		JsonNode around = ExpressTest.api("GET", "/arround", bToken, "distance", "1000").get("data").get("accounts");
		assertTrue(around.toString().contains("\"distance\":300,\"coordinate\":[116.39,39.88]"));

		Marker marker = map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
		map.performMarkerClick(marker);
		View card = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "infoWindow"), "view");
		assertTrue(texts(card).contains(nick(b)));
		card.findViewById(R.id.invited).performClick();
		Intent request = shadowOf(req).getNextStartedActivity();
		assertEquals(RequestNewActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(RequestTest.idOf(b), request.getIntExtra("id", -1));
		map.performMarkerClick(marker);
		card = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "infoWindow"), "view");
		card.findViewById(R.id.message).performClick();
		Intent chat = shadowOf(req).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("ledi_" + RequestTest.idOf(b), chat.getStringExtra("userId"));

		req.findViewById(R.id.img_tips).performClick();
		MapInfoActivity info = ExpressTest.open(shadowOf(req).getNextStartedActivity());
		info.findViewById(R.id.dialog_bg).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void aroundListShowsDistancesWidensWithTheDistanceAndOpensARequest() throws Exception {
		String b = newPhone(), c = newPhone();
		near(b, 300);
		near(c, 2000);
		loggedIn();
		RequestActivity req = RequestTest.requestTab();
		((ViewPager) req.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		req.findViewById(R.id.to_around_list).performClick();
		RequestAroundActivity around = ExpressTest.open(shadowOf(req).getNextStartedActivity());
		ListView list = ((PullToRefreshListView) around.findViewById(R.id.request_around_lst)).getRefreshableView();
		idleUntil(() -> shown(list).contains(nick(b) + " 300"));
		assertFalse(shown(list).contains(nick(c) + " 2000"));
		assertTrue(texts(list).contains("距离300米"));
		around.findViewById(R.id.distance).performClick();
		RequestNewTest.ok(R.id.picker_ok);
		assertEquals("2500米内", texts(around.findViewById(R.id.distance)).get(0));
		idleUntil(() -> shown(list).contains(nick(c) + " 2000"));

		RequestAroundAdapter rows = (RequestAroundAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		rows.getView(shown(list).indexOf(nick(b) + " 300"), null, list).findViewById(R.id.send_req).performClick();
		Intent request = shadowOf(around).getNextStartedActivity();
		assertEquals(RequestNewActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(nick(b), request.getStringExtra("nickname"));
	}

	@Test
	public void standardRequestPicksOnlyCouriersAround() throws Exception {
		String b = newPhone(), d = newPhone();
		near(b, 100);
		courier(d);
		loggedIn();
		RequestNewActivity add = ExpressTest.open(new Intent(RuntimeEnvironment.getApplication(),
				RequestNewActivity.class));
		add.findViewById(R.id.rl_standard).performClick();
		add.findViewById(R.id.selres_add).performClick();
		RequestNewTest.ok(R.id.btn_2);
		RequestAroundActivity around = ExpressTest.open(shadowOf(add).getNextStartedActivityForResult().intent);
		ListView list = ((PullToRefreshListView) around.findViewById(R.id.request_around_lst)).getRefreshableView();
		idleUntil(() -> shown(list).contains(nick(d) + " 56"));
		assertFalse(shown(list).toString().contains(nick(b)));
		assertEquals(Consts.idenreq[1], texts(around.findViewById(R.id.identity)).get(0));
	}
}
