/*
 * Drives the express tab of the main screen and the screens it leads to through Robolectric,
 * against the server that the ScreenTest helpers (api, account, loggedIn, idleUntil and the rest)
 * talk to. Each test sets up accounts and orders with direct API calls, works the views by clicks,
 * typed text and touch events, and checks both what the screens show and what the server then
 * holds. Robolectric does not pass results from one screen back to the one that started it, so the
 * tests do that by hand with receiveResult. The main and detailIntent fields are shared between
 * helpers: expressTab must run before result or openDetail, and openDetail sets what a later
 * result(detailIntent, ...) replays.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.eltatix.util.model.SortModel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TabHost;
import android.widget.EditText;
import android.widget.TextView;

import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomDialogSignNotify;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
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
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ExpressTest extends ScreenTest {

	/**
	 * Set only by expressTab. The result and openDetail methods read this screen's shadow, so a
	 * test must call expressTab before either of them.
	 */
	private MainTabActivity main;
	/** What the last openDetail asked the main screen to start. */
	private Intent detailIntent;

	/** The express tab of the main screen, as a person switches to it. */
	ExpressActivity expressTab() {
		// The current user's token goes in as the "auth_token" extra, and setup() takes the screen
		// through create, start and resume before the tab host is looked up.
		main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("auth_token", Consts.CURRENT_USER_TOKEN)).setup().get();
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		// The express tab is reached by its tag "exp". The idle that follows lets the tab's
		// content come up before its views are searched.
		host.setCurrentTabByTag("exp");
		idle();
		// The tab's content is a separate activity, so the ExpressActivity is reached as the
		// Context of the pager inside the current tab view.
		ExpressActivity exp = (ExpressActivity) host.getCurrentView().findViewById(R.id.pager).getContext();
		// the LocalActivityManager made the main screen its parent; Robolectric's getParent() answers its own record
		shadowOf(exp).setParent(main);
		return exp;
	}

	/** A result for what the main screen started; it hands it on to the tab. */
	void result(Intent started, Activity from) {
		// Replays the result code and data that `from` finished with as main's answer for the
		// `started` intent. It only carries something if `from` called setResult before this runs.
		shadowOf(main).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** An order of the account in a box (0 sending ... 3 received) sent to the receiver's phone. */
	static int order(String token, int box, String code, String receiver, String tel) throws Exception {
		// The box number is turned into a form value by concatenating it with an empty string. The
		// company id is always 1 and the sender's name is always the same, so only box, code,
		// receiver and phone differ between calls. The new order's id comes from data.id in the
		// answer.
		return api("POST", "/express_orders", token, "express_order[state]", "" + box, "express_order[express_code]",
				code, "express_order[express_company_id]", "1", "express_order[receiver_info][name]", receiver,
				"express_order[receiver_tels][][number]", tel, "express_order[sender_info][name]", "我")
				.get("data").get("id").getIntValue();
	}

	/**
	 * Maps a pager page to the list inside that page's fragment. In openDetail's table, page 1 is
	 * "sending" and pages 2 to 4 are "receiving", "sended" and "received".
	 */
	static ListView list(ExpressActivity exp, int page) {
		ViewPager pager = (ViewPager) exp.findViewById(R.id.pager);
		// The fragment comes from the adapter's getItem for the page index. The ViewPager's own
		// child views are not searched.
		FragmentExpress frag = (FragmentExpress) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
		// The pull-to-refresh wrapper holds the real ListView, and that ListView is where rows,
		// clicks and listeners live.
		return frag.mPullRefreshListView.getRefreshableView();
	}

	/** Long-presses the first row of a sending list and clicks an entry of its menu. */
	static void rowMenu(ListView list, int entry) {
		// The first order sits at adapter position 1, so its child index is 1 minus the first
		// visible position. For example, a first visible position of 0 gives child 1, and a list
		// already scrolled by one gives child 0.
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		// The long-click listener is called directly with position 1 and id 0, so no touch
		// handling is needed.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		// The menu is looked up inside the pressed row itself, and then the wanted entry is looked
		// up inside that menu.
		row.findViewById(R.id.mnu_longpress_send).findViewById(entry).performClick();
	}

	/**
	 * Covers the row menu of the sending list. Pin and mute are each switched on and then off, the
	 * order is blacklisted and unblacklisted, and then it is deleted. After that the test checks
	 * which box each kind of order lands in and that the sending list loads in pages of ten.
	 */
	@Test
	public void listsShowTheBoxesAndRowMenuPinsMutesBlocksAndDeletes() throws Exception {
		String friend = newPhone();
		account(friend);
		loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		// Only this first order goes to a phone that has an account, and it is the one in box 0
		// whose row the menu acts on.
		order(token, 0, "SF100", "张三", friend);
		order(token, 1, "SF101", "李四", newPhone());
		order(token, 3, "SF102", "王五", newPhone());
		ExpressActivity exp = expressTab();
		ListView sending = list(exp, 1);
		// The wait ends once the sending list shows the sender line built from the name "我" given
		// in order().
		idleUntil(() -> texts(sending).contains("发件人 我"));
		// the tab loads its boxes twice; a late answer would put back the rows as they were
		settle();

		// Each menu action waits for its own toast before the next one. This keeps the second
		// long-press from running while the first request is still pending.
		rowMenu(sending, R.id.txt_stick);
		idleUntil(() -> "置顶成功".equals(toast()));
		rowMenu(sending, R.id.txt_quiet);
		idleUntil(() -> "免打扰成功".equals(toast()));
		// The server is asked directly for the first sending order to confirm that the pin and
		// mute flags were both stored.
		JsonNode row = api("GET", "/express_orders/sending", token).get("data").get(0);
		assertTrue(row.get("is_toped").getBooleanValue() && row.get("is_quiet").getBooleanValue());

		// Picking the same entries a second time undoes them, and each undo has its own toast.
		rowMenu(sending, R.id.txt_stick);
		idleUntil(() -> "取消置顶成功".equals(toast()));
		rowMenu(sending, R.id.txt_quiet);
		idleUntil(() -> "取消免打扰成功".equals(toast()));
		row = api("GET", "/express_orders/sending", token).get("data").get(0);
		assertTrue(!row.get("is_toped").getBooleanValue() && !row.get("is_quiet").getBooleanValue());

		// Blacklisting shows no toast here, so the wait is on the server's black list of type 1
		// going from 0 to 1 entry. settle then lets the list reload before is_black is read.
		rowMenu(sending, R.id.txt_toblack);
		idleUntil(() -> api("GET", "/black_list", token, "type", "1").get("data").size() == 1);
		settle();
		assertTrue(api("GET", "/express_orders/sending", token).get("data").get(0).get("is_black").getBooleanValue());
		// The same entry a second time takes the phone off the black list, and the wait is on that
		// list emptying again.
		rowMenu(sending, R.id.txt_toblack);
		idleUntil(() -> api("GET", "/black_list", token, "type", "1").get("data").size() == 0);
		settle();

		// After the delete, both the server's sending box and the visible rows must be free of the
		// order.
		rowMenu(sending, R.id.txt_delete);
		idleUntil(() -> "删除成功".equals(toast()));
		assertEquals(0, api("GET", "/express_orders/sending", token).get("data").size());
		assertTrue(!texts(sending).contains("张三"));

		ViewPager pager = (ViewPager) exp.findViewById(R.id.pager);
		// Switching to page 3 gives the pager's neighbouring pages a chance to load. The box-1
		// order is expected on page 3 and the box-3 order on page 4.
		pager.setCurrentItem(3);
		idleUntil(() -> texts(list(exp, 3)).contains("李四") && texts(list(exp, 4)).contains("收件人 王五"));
		// Page 2 must stay empty, because none of the orders above uses that box.
		assertTrue(texts(list(exp, 2)).isEmpty());

		// ten a page: the next one comes at the end of the list
		for (int i = 0; i < 11; i++)
			order(token, 0, "P" + i, "收件人" + i, newPhone());
		// The deleted order is gone, so the sending box now holds exactly these eleven orders.
		pager.setCurrentItem(1);
		FragmentExpress first = (FragmentExpress) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		// onRefresh reloads from the first page, so the adapter holds the first ten of the eleven.
		first.onRefresh(first.mPullRefreshListView);
		idleUntil(() -> first.expressAdapter.getDataSize() == 10);
		// Reaching the last row asks for the next page, which brings in the eleventh order.
		first.onLastItemVisible();
		idleUntil(() -> first.expressAdapter.getDataSize() == 11);
	}

	/**
	 * Turns a started intent into a running screen. The class named in its component is built with
	 * that same intent and taken through setup. The unchecked cast trusts the caller's expected
	 * type.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** What the camera app does: a picture where the intent asks for it. */
	static byte[] shoot(Intent camera, Color color) throws Exception {
		// The picture is written to the file path of the EXTRA_OUTPUT uri, the way a camera app
		// fills the place it was given. The bytes are returned so the test can later compare them
		// with what the server serves.
		byte[] picture = jpeg(color);
		Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(Paths.get(uri.getPath()), picture);
		return picture;
	}

	/**
	 * The whole response body is read at once, and the stream is closed by try-with-resources even
	 * when reading fails.
	 */
	static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Builds a new order end to end: sender and recipient, addresses from the city picker, goods,
	 * payment, a waybill scanned through the capture screen and a retaken waybill photo. It is
	 * previewed and saved, and then the server record is checked field by field.
	 */
	@Test
	public void newOrderWithScannedWaybillAndPhotoStandsInTheSendingList() throws Exception {
		// The photo steps further down run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String friend = newPhone();
		account(friend);
		String me = loggedIn();
		ExpressActivity exp = expressTab();
		exp.findViewById(R.id.btn_new_more).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The new-order screen is started by main for a result with request code 5. Its result is
		// replayed through result() near the end.
		assertEquals(5, started.requestCode);
		ExpressNewActivity add = open(started.intent);
		View sender = add.findViewById(R.id.sender_info), recipient = add.findViewById(R.id.recipient_info);
		// The "me" button fills the sender's contact with the logged-in phone, and loggedIn
		// returned that phone.
		sender.findViewById(R.id.me).performClick();
		assertEquals(me, ((EditText) sender.findViewById(R.id.contact_type_value)).getText().toString());
		((EditText) sender.findViewById(R.id.name_value)).setText("我");
		((EditText) recipient.findViewById(R.id.name_value)).setText("张三");
		((EditText) recipient.findViewById(R.id.contact_type_value)).setText(friend);
		recipient.findViewById(R.id.addr_city).performClick();
		CustomDialogPicker3 city = (CustomDialogPicker3) ShadowDialog.getLatestDialog();
		// The picker's current pick is split on "-". For example, "A-B-C" gives A, B and C, and
		// the saved receiver address is later expected to be "ABC" followed by the typed street.
		String[] picked = city.getCurrentPick().split("-");
		city.findViewById(R.id.picker_ok).performClick();
		((EditText) recipient.findViewById(R.id.addr_detail)).setText("长安街1号");
		sender.findViewById(R.id.addr_city).performClick();
		// The sender's city takes whatever the picker offers first, with nothing chosen.
		ShadowDialog.getLatestDialog().findViewById(R.id.picker_ok).performClick();
		((EditText) sender.findViewById(R.id.addr_detail)).setText("人民路2号");
		type(add, R.id.goods_name_value, "书");
		type(add, R.id.goods_weight_value, "1.5");
		type(add, R.id.goods_num_value, "2");
		type(add, R.id.size_length, "30");
		type(add, R.id.size_width, "20");
		type(add, R.id.size_height, "10");
		add.findViewById(R.id.payer_sender).performClick();
		add.findViewById(R.id.payment_cash).performClick();
		// The forbid link must open a WebViewActivity. That start is taken from the queue here so
		// it does not get in the way of later checks.
		add.findViewById(R.id.forbid).performClick();
		assertEquals(WebViewActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		// the waybill: scanned (typed, there is no camera), its company picked on the receive screen
		add.findViewById(R.id.take_qrcode).performClick();
		IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(1002, scan.requestCode);
		CaptureActivity capture = open(scan.intent);
		// The capture screen accepts a typed code as well as a scanned one. The company is then
		// picked on the receive screen it starts.
		type(capture, R.id.capture_code, "YT2024");
		capture.findViewById(R.id.capture_confirm).performClick();
		ExpressReceiveActivity pick = open(shadowOf(capture).getNextStartedActivity());
		ListView companies = (ListView) pick.findViewById(R.id.express_comp_lst);
		idleUntil(() -> texts(companies).contains("飞鸿速运"));
		// The second company row is clicked at position 1 with id 1.
		companies.performItemClick(companies.getChildAt(1), 1, 1);
		pick.findViewById(R.id.btn_11).performClick();
		// The pick screen's result goes straight to the new-order screen as its answer for the
		// scan request.
		shadowOf(add).receiveResult(scan.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// The shown waybill is the company name, a colon, a line break and then the code.
		assertEquals("飞鸿速运:\nYT2024", ((TextView) add.findViewById(R.id.QrCode_value)).getText().toString());

		// the waybill's photo, taken again from its preview
		add.findViewById(R.id.rl_take_pic).performClick();
		IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
		shoot(camera.intent, Color.RED);
		// The camera's answer carries no data, because the picture is already in the file the
		// intent named.
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Once a photo exists, the same button opens a preview instead of the camera.
		add.findViewById(R.id.rl_take_pic).performClick();
		IntentForResult preview = shadowOf(add).getNextStartedActivityForResult();
		ExpressPhotoPreview photo = open(preview.intent);
		photo.findViewById(R.id.btn_2).performClick();
		IntentForResult retake = shadowOf(photo).getNextStartedActivityForResult();
		// The retaken blue picture, not the first red one, is what the server must end up storing
		// as the waybill image.
		byte[] paper = shoot(retake.intent, Color.BLUE);
		shadowOf(photo).receiveResult(retake.intent, Activity.RESULT_OK, null);
		// The preview's result goes to the new-order screen as its answer for the preview request.
		shadowOf(add).receiveResult(preview.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());

		// preview, then saved into the sending box
		add.findViewById(R.id.ll_2).performClick();
		IntentForResult detail = shadowOf(add).getNextStartedActivityForResult();
		ExpressDetailActivity confirm = open(detail.intent);
		idle();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("长安街1号"));
		// Confirming shows a dialog with a wheel for choosing the box.
		confirm.findViewById(R.id.express_new_sure).performClick();
		Dialog boxes = ShadowDialog.getLatestDialog();
		View wheel = boxes.findViewById(R.id.minute_pv);
		// A drag from y 10 to y 2000 on the wheel scrolls it away from its first choice before OK
		// is pressed. The arguments are down time, event time, action, x, y and meta state.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 2000, 0));
		boxes.findViewById(R.id.picker_ok).performClick();
		idleUntil(() -> confirm.isFinishing());
		assertEquals("保存收发成功", toast());
		// The results are chained back by hand: the detail screen to the new-order screen, which
		// must then finish, and then the new-order screen to main.
		shadowOf(add).receiveResult(detail.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		assertTrue(add.isFinishing());
		result(started.intent, add);
		idleUntil(() -> texts(list(exp, 1)).contains("收件人"));

		String token = Consts.CURRENT_USER_TOKEN;
		// The order just saved is read as the first one in the sending box.
		int id = api("GET", "/express_orders/sending", token).get("data").get(0).get("id").getIntValue();
		JsonNode order = api("GET", "/express_orders/" + id, token).get("data");
		assertEquals("YT2024", order.get("express_info").get("express_code").getTextValue());
		assertEquals("飞鸿速运", order.get("express_info").get("company").getTextValue());
		// The stored waybill image must be byte for byte the retaken picture.
		assertTrue(Arrays.equals(paper, download(order.get("express_info").get("paper_img").getTextValue())));
		JsonNode to = order.get("receiver");
		assertEquals(friend, to.get("tel").getTextValue());
		assertEquals(picked[0] + picked[1] + picked[2] + "长安街1号", to.get("addr").getTextValue());
		assertEquals("书", order.get("goods").get("content").getTextValue());
		assertEquals(2, order.get("goods").get("quantity").getIntValue());
		// The payer and payment values come from the sender and cash choices clicked earlier.
		assertEquals(1, order.get("pay_info").get("payer").getIntValue());
		assertEquals(2, order.get("pay_info").get("payment").getIntValue());
	}

	/**
	 * A 64 by 48 image of one solid colour is encoded as JPEG. Different colours give different
	 * bytes, so later comparisons can tell which picture was stored.
	 */
	static byte[] jpeg(Color color) throws Exception {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** Creates an order as ExpressDetailActivity does: fields and a goods picture in one multipart POST. */
	static int upload(String token, byte[] picture, String... fields) throws Exception {
		// The request is sent as a POST with a hand-built multipart body. Every part is separated
		// by the boundary XyZ named in the Content-Type.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.ledi.example/express_orders").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Copying into an array two longer appends the auth_token pair. The fields must alternate
		// between name and value so each pair becomes one part.
		String[] all = Arrays.copyOf(fields, fields.length + 2);
		all[fields.length] = "auth_token";
		all[fields.length + 1] = token;
		for (int i = 0; i < all.length; i += 2)
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		// The picture is sent as one file part named with the "_____0" suffix.
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"express_order[goods][pictures][]_____0\"; "
				+ "filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(picture);
		// The closing boundary ends with "--", which tells the server there are no more parts.
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		c.getOutputStream().write(body.toByteArray());
		// Reading the input stream sends the request and waits for the answer. The new order's id
		// is taken from data.id.
		return CommonUtil.jsonToNode(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get("data")
				.get("id").getIntValue();
	}

	/** Switches to a box of the express tab, pulls it to refresh, taps its first row and opens the detail the main screen is asked to start. */
	ExpressDetailActivity openDetail(ExpressActivity exp, int page, String shows) throws Exception {
		ViewPager pager = (ViewPager) exp.findViewById(R.id.pager);
		pager.setCurrentItem(page);
		idle();
		FragmentExpress box = (FragmentExpress) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
		box.onRefresh(box.mPullRefreshListView);
		// The array is indexed by page. Page 0 has no box name and is not opened through this
		// method.
		String[] boxes = { "", "sending", "receiving", "sended", "received" };
		// The id the server lists first in that box is what the refreshed list must show first.
		// This makes sure the tap lands on the intended order and not on a stale row.
		int first = api("GET", "/express_orders/" + boxes[page], Consts.CURRENT_USER_TOKEN).get("data").get(0).get("id")
				.getIntValue();
		idleUntil(() -> box.expressAdapter.getDataSize() > 0 && box.expressAdapter.mData.get(0).id == first);
		idle();
		ListView list = list(exp, page);
		// The empty loop drains earlier starts from main's queue. The check after the tap then
		// sees only what the tap started.
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
			// only what the tap starts counts
		}
		// The first order is at position 1, so child 1 is clicked, assuming the list is at the top
		// after the refresh.
		list.performItemClick(list.getChildAt(1), 1, 0);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Details are started by main for a result with request code 2001. The intent is kept so
		// result(detailIntent, ...) can answer it later.
		assertEquals(2001, started.requestCode);
		detailIntent = started.intent;
		ExpressDetailActivity detail = open(started.intent);
		// The wait ends once the detail screen shows the expected text, such as the waybill code.
		idleUntil(() -> texts(detail.getWindow().getDecorView()).contains(shows));
		return detail;
	}

	/** Confirms the dialog the screen shows. */
	static void confirm() {
		// The second button of the most recent dialog is taken as its confirm button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
	}

	/**
	 * A detail in the sending box shows the uploaded order. The test follows its route map and
	 * picture links, pins it from the menu, edits and saves it, moves it to the sent box, where it
	 * also reaches the receiver, and finally starts a resend from it.
	 */
	@Test
	public void detailShowsRouteAndPicturesPinsModifiesAndSends() throws Exception {
		String friend = newPhone();
		String friendToken = account(friend);
		String me = loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		byte[] picture = jpeg(Color.GREEN);
		// Company id 2 is expected to show as "飞鸿速运:" in the detail. The goods picture comes along
		// in the same multipart request.
		int id = upload(token, picture, "express_order[state]", "0", "express_order[express_code]", "ZT1",
				"express_order[express_company_id]", "2", "express_order[receiver_info][name]", "张三",
				"express_order[receiver_tels][][number]", friend, "express_order[receiver_addr][city]", "广州市",
				"express_order[receiver_addr][detail]", "天河路3号", "express_order[sender_info][name]", "我",
				"express_order[sender_tels][][number]", me, "express_order[goods][content]", "茶叶");
		ExpressActivity exp = expressTab();
		ExpressDetailActivity detail = openDetail(exp, 1, "ZT1");
		View page = detail.getWindow().getDecorView();
		assertTrue(texts(page).containsAll(Arrays.asList("飞鸿速运:", "张三", "天河路3号", "茶叶", friend)));

		// the route map to the receiver, and the goods pictures
		detail.findViewById(R.id.second).findViewById(R.id.icon_map).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(RequestRoutePlanMap.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getStringExtra("take_address").contains("天河路3号"));
		detail.findViewById(R.id.goods_img).performClick();
		Intent pictures = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageShowActivity.class.getName(), pictures.getComponent().getClassName());
		// The pictures extra is a JSON array. The url of its first entry must serve the uploaded
		// bytes.
		String url = CommonUtil.jsonToNode(pictures.getStringExtra("pictures")).get(0).get("url").getTextValue();
		assertTrue(Arrays.equals(picture, download(url)));

		// pinned from the menu
		detail.findViewById(R.id.titlebar_set_btn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
		idleUntil(() -> detail.isFinishing());
		assertEquals("置顶成功", toast());
		// The finished detail's result is replayed to main before the detail is opened again.
		result(detailIntent, detail);
		assertTrue(api("GET", "/express_orders/" + id, token).get("data").get("is_toped").getBooleanValue());

		// modified: a field left empty is filled in, then previewed and saved
		ExpressDetailActivity again = openDetail(exp, 1, "ZT1");
		again.findViewById(R.id.express_detail_modify).performClick();
		ExpressNewActivity modify = open(shadowOf(again).getNextStartedActivity());
		((EditText) modify.findViewById(R.id.recipient_info).findViewById(R.id.zip_code_value)).setText("510000");
		// Previewing the edit warns about the empty sender address, and confirming that warning
		// goes on to the preview.
		modify.findViewById(R.id.ll_2).performClick();
		// the sender's address is empty: the screen advises completing it, saving goes on anyway
		confirm();
		IntentForResult preview = shadowOf(modify).getNextStartedActivityForResult();
		ExpressDetailActivity save = open(preview.intent);
		idle();
		save.findViewById(R.id.express_new_sure).performClick();
		idleUntil(() -> save.isFinishing());
		// The edit only added a zip code, and the street uploaded earlier must still be there.
		JsonNode address = api("GET", "/express_orders/" + id, token).get("data").get("receiver").get("address");
		assertEquals("510000", address.get("zip_code").getTextValue());
		assertEquals("天河路3号", address.get("detail").getTextValue());

		// sent: it moves to the sended box, and lands in the receiver's receiving box
		ExpressDetailActivity send = openDetail(exp, 1, "ZT1");
		send.findViewById(R.id.express_detail_tosended).performClick();
		confirm();
		idleUntil(() -> send.isFinishing());
		assertEquals("转入已发成功", toast());
		// Moving the order to the sent box finishes the screen with result code 11.
		assertEquals(11, shadowOf(send).getResultCode());
		assertEquals(0, api("GET", "/express_orders/sending", token).get("data").size());
		assertEquals(id, api("GET", "/express_orders/sended", token).get("data").get(0).get("id").getIntValue());
		// The same order id is now listed in the receiver's receiving box, read with the friend's
		// token.
		assertEquals(id, api("GET", "/express_orders/receiving", friendToken).get("data").get(0).get("id").getIntValue());

		// sent: sent again as a new order to the same receiver
		ExpressDetailActivity sended = openDetail(exp, 3, "ZT1");
		sended.findViewById(R.id.express_detail_resend).performClick();
		ExpressNewActivity resend = open(shadowOf(sended).getNextStartedActivity());
		View to = resend.findViewById(R.id.recipient_info);
		// Resending opens a new-order screen with the old recipient's name and phone already
		// filled in.
		assertEquals("张三", ((EditText) to.findViewById(R.id.name_value)).getText().toString());
		assertEquals(friend, ((EditText) to.findViewById(R.id.contact_type_value)).getText().toString());
	}

	/**
	 * The receiver's side: an order sent to this account is marked received, sent back with the
	 * two sides swapped and deleted from this account's box only. A move on an order that was
	 * deleted on the server meanwhile must fail with the server's message and leave the screen
	 * open.
	 */
	@Test
	public void receiverSignsInTheDetailSendsBackAndDeletes() throws Exception {
		String sender = newPhone();
		String senderToken = account(sender);
		String me = loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		// The order is created by the other account in box 1 and addressed to this account's
		// phone.
		int id = api("POST", "/express_orders", senderToken, "express_order[state]", "1", "express_order[express_code]",
				"EMS9", "express_order[receiver_info][name]", "小王", "express_order[receiver_tels][][number]", me,
				"express_order[sender_info][name]", "老李", "express_order[sender_tels][][number]", sender)
				.get("data").get("id").getIntValue();
		// The new order must raise the new_eo main flag in this account's notices.
		assertTrue(api("GET", "/accounts/new_notice", token).get("data").get("new_eo").get("main").getBooleanValue());
		ExpressActivity exp = expressTab();
		ExpressDetailActivity receiving = openDetail(exp, 2, "EMS9");
		receiving.findViewById(R.id.express_receiving_toreceived).performClick();
		confirm();
		idleUntil(() -> receiving.isFinishing());
		assertEquals("转入已收成功", toast());
		assertEquals(id, api("GET", "/express_orders/received", token).get("data").get(0).get("id").getIntValue());
		// The sender's own copy of the order stays in box 1 while the receiver moves theirs.
		assertEquals(1, api("GET", "/express_orders/" + id, senderToken).get("data").get("box").getIntValue());

		// received: a new order back to the sender, with the two sides swapped
		ExpressDetailActivity received = openDetail(exp, 4, "EMS9");
		received.findViewById(R.id.express_detail_back).performClick();
		ExpressNewActivity back = open(shadowOf(received).getNextStartedActivity());
		// Sending back prefills the old sender as the recipient and the old recipient as the
		// sender.
		assertEquals("老李", ((EditText) back.findViewById(R.id.recipient_info).findViewById(R.id.name_value)).getText().toString());
		assertEquals("小王", ((EditText) back.findViewById(R.id.sender_info).findViewById(R.id.name_value)).getText().toString());

		// deleted from my received box only
		received.findViewById(R.id.express_detail_delete).performClick();
		confirm();
		idleUntil(() -> received.isFinishing());
		assertEquals("删除成功", toast());
		result(detailIntent, received);
		// After the result is replayed to main, the received list must show neither the code nor
		// the sender line.
		assertTrue(!texts(list(exp, 4)).contains("EMS9") && !texts(list(exp, 4)).contains("发件人 老李"));
		assertEquals(0, api("GET", "/express_orders/received", token).get("data").size());
		// The sender still has the order in the sent box, so the delete touched only this
		// account's copy.
		assertEquals(id, api("GET", "/express_orders/sended", senderToken).get("data").get(0).get("id").getIntValue());

		// an order deleted meanwhile on another phone: the server's answer is shown
		int gone = order(token, 0, "EMS10", "老李", sender);
		ExpressDetailActivity sending = openDetail(exp, 1, "EMS10");
		// The order is deleted through the API while its detail is already open, so the following
		// move meets an order that no longer exists.
		api("DELETE", "/express_orders/" + gone, token);
		sending.findViewById(R.id.express_detail_tosended).performClick();
		confirm();
		idleUntil(() -> "转入已发失败，原因：该收发不存在".equals(toast()));
		// On failure the toast carries the server's reason and the detail stays open.
		assertTrue(!sending.isFinishing());
	}

	/** The companies a receive screen offers. */
	static List<String> choices(ListView companies) {
		// Only adapter items that are JsonNode count as companies, and their "name" field is read.
		// Items of any other type are skipped.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < companies.getAdapter().getCount(); i++)
			if (companies.getAdapter().getItem(i) instanceof JsonNode)
				names.add(((JsonNode) companies.getAdapter().getItem(i)).get("name").getTextValue());
		return names;
	}

	/** Waits for the company among the receive screen's choices and queries the logistics. */
	static ExpressQueryActivity query(ExpressReceiveActivity receive, String company) throws Exception {
		// The query button is only pressed once the wanted company is among the choices.
		idleUntil(() -> choices((ListView) receive.findViewById(R.id.express_comp_lst)).contains(company));
		// Earlier starts are drained so the peek below sees only what the query starts.
		while (shadowOf(receive).getNextStartedActivityForResult() != null) {
			// only what the query starts counts
		}
		receive.findViewById(R.id.btn_11).performClick();
		// peek leaves the intent in the queue, so the same intent can be checked and then opened,
		// and a later getNext can still pop it.
		idleUntil(() -> shadowOf(receive).peekNextStartedActivityForResult() != null);
		assertTrue(shadowOf(receive).peekNextStartedActivityForResult().intent.getComponent().getClassName()
				.equals(ExpressQueryActivity.class.getName()));
		return open(shadowOf(receive).peekNextStartedActivityForResult().intent);
	}

	static Intent receive(String code) {
		// The waybill code is passed in the "data" extra.
		return new Intent(RuntimeEnvironment.getApplication(), ExpressReceiveActivity.class).putExtra("data", code);
	}

	/**
	 * A waybill typed into the tab's search box leads to the receive screen and then to a
	 * logistics query that shows the route. The receiver signs for the order, thanks the sender,
	 * who is a friend, and closing the query finishes the receive screen and clears the search
	 * box.
	 */
	@Test
	public void typedWaybillShowsItsLogisticsAndTheReceiverSignsForIt() throws Exception {
		String sender = newPhone();
		String senderToken = account(sender);
		String me = loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		// The order is created in box 0 with company 3 and then moved to the sent box by its
		// sender, so the waybill has logistics to show.
		int id = api("POST", "/express_orders", senderToken, "express_order[state]", "0", "express_order[express_code]",
				"JD77", "express_order[express_company_id]", "3", "express_order[receiver_info][name]", "小王",
				"express_order[receiver_tels][][number]", me, "express_order[sender_info][name]", "老李",
				"express_order[sender_tels][][number]", sender).get("data").get("id").getIntValue();
		api("PUT", "/express_orders/" + id + "/to_sended", senderToken);
		// the sender is a friend: after signing the receiver may thank them
		api("POST", "/friends/batch_add", senderToken, "tels[]", me);
		// Each account adds the other as a friend.
		api("POST", "/friends/batch_add", token, "tels[]", sender);
		ExpressActivity exp = expressTab();
		EditText search = (EditText) exp.findViewById(R.id.search_value);
		search.setText("JD77");
		// The search action makes main start the receive screen for a result with request code
		// 1017.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		IntentForResult typed = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1017, typed.requestCode);
		ExpressReceiveActivity receive = open(typed.intent);
		ExpressQueryActivity query = query(receive, "顺途物流");
		View screen = query.getWindow().getDecorView();
		idle();
		// Both route entries and the in-transit state must appear on the query screen.
		assertTrue(texts(screen).containsAll(Arrays.asList("运输中", "顺途物流", "JD77", "【顺途物流】快件已发出，运输中",
				"【顺途物流】快件信息已登记，等待发出")));

		query.findViewById(R.id.express_query_sign).performClick();
		idleUntil(() -> "签收已完成".equals(toast()));
		// After signing, a thanks dialog opens because the sender is a friend.
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertTrue(thanks instanceof CustomDialogSignNotify);
		((EditText) thanks.findViewById(R.id.edt_content)).setText("收到了，谢谢");
		thanks.findViewById(R.id.btn_2).performClick();
		// Half a second of real time passes, and then idle runs what was posted to the main
		// looper. Only then is the toast read again.
		Thread.sleep(500);
		idle();
		// the message went through: an error answer would be shown
		assertEquals("签收已完成", toast());
		// Once the order is signed, the sign button is gone.
		assertEquals(View.GONE, query.findViewById(R.id.express_query_sign).getVisibility());
		assertEquals(id, api("GET", "/express_orders/received", token).get("data").get(0).get("id").getIntValue());
		JsonNode logistic = api("GET", "/logistics/query", senderToken, "express_code", "JD77", "express_company_id", "3")
				.get("data").get("logistic");
		// The sender's logistics query now reports state 3, and its newest entry is the signed-for
		// line.
		assertEquals(3, logistic.get("state").getIntValue());
		assertEquals("【顺途物流】快件已签收", logistic.get("state_datas").get(0).get("context").getTextValue());

		// done: the receive screen closes and the typed text is cleared
		query.findViewById(R.id.express_query_comp1).performClick();
		// The query screen's result code is replayed to the receive screen with no data, and that
		// finishes the receive screen.
		shadowOf(receive).receiveResult(shadowOf(receive).getNextStartedActivityForResult().intent,
				shadowOf(query).getResultCode(), null);
		assertTrue(receive.isFinishing());
		result(typed.intent, receive);
		// Replaying the receive screen's result to main clears the text typed into the search box.
		assertEquals("", search.getText().toString());
	}

	@Test
	public void unknownWaybillOffersANoticeAndAnEmptyOneIsRefused() throws Exception {
		loggedIn();
		ExpressReceiveActivity receive = open(receive("ZZ404"));
		ListView companies = (ListView) receive.findViewById(R.id.express_comp_lst);
		idleUntil(() -> choices(companies).contains("迅达快递"));
		// The search box is emptied before querying, and the query must be refused at once with a
		// toast.
		type(receive, R.id.search_value, "");
		receive.findViewById(R.id.btn_11).performClick();
		assertEquals("请填写单号并选择快递公司", toast());

		type(receive, R.id.search_value, "ZZ404");
		receive.findViewById(R.id.btn_11).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogPrompt);
		Dialog none = ShadowDialog.getLatestDialog();
		TextView message = (TextView) none.findViewById(R.id.txt_content);
		// The prompt names the unknown waybill code inside its message.
		assertEquals("暂无单号ZZ404的物流信息", message.getText().toString());
		message.performClick();
		none.findViewById(R.id.btn_1).performClick();
		// The check is made through a need_notify call for the code ZZ405, and its list of watched
		// codes must include ZZ404. ZZ404 only gets there by accepting the prompt.
		idleUntil(() -> api("POST", "/logistics/need_notify", Consts.CURRENT_USER_TOKEN, "express_code", "ZZ405")
				.get("data").get("watched").toString().contains("ZZ404"));
		// Accepting the prompt starts no screen.
		assertTrue(shadowOf(receive).getNextStartedActivity() == null);
	}

	@Test
	public void waybillWithoutAnOrderMakesANewOneOrIsLinkedToOne() throws Exception {
		String other = newPhone();
		String otherToken = account(other);
		loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		// The other account's orders give both waybills logistics under company 2.
		for (String code : new String[] { "SF55", "SF57" })
			api("POST", "/express_orders", otherToken, "express_order[state]", "0", "express_order[express_code]", code,
					"express_order[express_company_id]", "2", "express_order[receiver_info][name]", "路人");
		// This account's own order has no waybill code and is the target of the link further down.
		int uncoded = api("POST", "/express_orders", token, "express_order[state]", "0",
				"express_order[receiver_info][name]", "张三").get("data").get("id").getIntValue();

		// a new order for the waybill
		ExpressQueryActivity query = query(open(receive("SF55")), "飞鸿速运");
		assertTrue(texts(query.getWindow().getDecorView()).contains("已揽件"));
		query.findViewById(R.id.express_query_new).performClick();
		IntentForResult started = shadowOf(query).getNextStartedActivityForResult();
		ExpressNewActivity add = open(started.intent);
		// The new-order screen opened from a query shows the company name and then the code on a
		// second line, with no colon.
		assertEquals("飞鸿速运\nSF55", ((TextView) add.findViewById(R.id.QrCode_value)).getText().toString());
		((EditText) add.findViewById(R.id.recipient_info).findViewById(R.id.name_value)).setText("我");
		((EditText) add.findViewById(R.id.sender_info).findViewById(R.id.name_value)).setText("卖家");
		// a weight or size of a lone point is left out
		type(add, R.id.goods_name_value, "衣服");
		type(add, R.id.goods_weight_value, ".");
		type(add, R.id.size_length, ".");
		type(add, R.id.size_width, "2");
		type(add, R.id.size_height, "2");
		add.findViewById(R.id.ll_2).performClick();
		IntentForResult preview = shadowOf(add).getNextStartedActivityForResult();
		ExpressDetailActivity save = open(preview.intent);
		idle();
		save.findViewById(R.id.express_new_sure).performClick();
		// The box dialog is confirmed with its first choice.
		ShadowDialog.getLatestDialog().findViewById(R.id.picker_ok).performClick();
		idleUntil(() -> save.isFinishing());
		shadowOf(add).receiveResult(preview.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		// The results are chained back from the saved preview to the new-order screen and then to
		// the query. The query then shows its op1 view.
		shadowOf(query).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		idleUntil(() -> query.findViewById(R.id.express_query_op1).getVisibility() == View.VISIBLE);
		// The new order appears in this account's receiving box, with the typed sender name.
		JsonNode made = api("GET", "/express_orders/receiving", token).get("data").get(0);
		assertEquals("卖家", made.get("sender").get("name").getTextValue());

		// another waybill linked to an order that has none
		ExpressQueryActivity other57 = query(open(receive("SF57")), "飞鸿速运");
		other57.findViewById(R.id.express_query_link).performClick();
		IntentForResult link = shadowOf(other57).getNextStartedActivityForResult();
		// Linking opens an express screen as a chooser. Its page 0 lists this account's order that
		// has no waybill.
		ExpressActivity choose = open(link.intent);
		idleUntil(() -> texts(list(choose, 0)).contains("张三"));
		ListView rows = list(choose, 0);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		idleUntil(() -> choose.isFinishing());
		assertEquals("修改收发成功", toast());
		// The linked order now holds the scanned code and the company picked on the query.
		JsonNode linked = api("GET", "/express_orders/" + uncoded, token).get("data").get("express_info");
		assertEquals("SF57", linked.get("express_code").getTextValue());
		assertEquals("飞鸿速运", linked.get("company").getTextValue());
	}

	@Test
	public void companiesListAllAndCommonOnesAndOneIsPicked() throws Exception {
		loggedIn();
		// made common on its page, as the contact book opens it
		ContactsCompanyDetail page = open(new Intent(RuntimeEnvironment.getApplication(), ContactsCompanyDetail.class)
				.putExtra("id", 4));
		idleUntil(() -> texts(page.getWindow().getDecorView()).contains("云邮快递"));
		View star = page.findViewById(R.id.set_comm);
		// The star's selected state follows the server's answer, so the test waits for it instead
		// of checking it right after the click.
		star.performClick();
		idleUntil(() -> star.isSelected());

		// a common company is offered first for a waybill the service does not know
		ExpressReceiveActivity receive = open(receive("QF1"));
		// For a waybill the service does not know, the choices are exactly the one common company.
		idleUntil(() -> choices((ListView) receive.findViewById(R.id.express_comp_lst)).equals(Arrays.asList("云邮快递")));
		receive.findViewById(R.id.else_express_company).performClick();
		IntentForResult other = shadowOf(receive).getNextStartedActivityForResult();
		// The full company list is started for a result with request code 15.
		assertEquals(15, other.requestCode);
		ExpCompaniesActivity companies = open(other.intent);
		ListView list = (ListView) companies.findViewById(R.id.contacts_lst);
		// The wait ends once the adapter holds 6 items, and the texts then include the
		// common-companies heading and the letter headings with their companies.
		idleUntil(() -> list.getAdapter().getCount() == 6);
		idle();
		assertTrue(texts(list).containsAll(Arrays.asList("常用快递公司", "云邮快递", "A", "安捷速递", "F", "飞鸿速运")));

		// the letter index jumps to the companies under S
		ViewGroup letters = (ViewGroup) companies.findViewById(R.id.letter_layout);
		// The letter button is the child of the index whose only text is "S", and clicking it
		// selects the first company under that letter.
		for (int i = 0; i < letters.getChildCount(); i++)
			if (texts(letters.getChildAt(i)).equals(Arrays.asList("S")))
				letters.getChildAt(i).performClick();
		idle();
		assertEquals("顺途物流", ((SortModel) list.getAdapter().getItem(list.getSelectedItemPosition())).getName());

		// picked: back on the receive screen it is the chosen one
		list.performItemClick(null, 1, 1);
		assertTrue(companies.isFinishing());
		shadowOf(receive).receiveResult(other.intent, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
		assertEquals("安捷速递", receive.comp_name);
		// The picked company joins the common one as a choice, after it.
		assertEquals(Arrays.asList("云邮快递", "安捷速递"), choices((ListView) receive.findViewById(R.id.express_comp_lst)));

		// Clicking the star again unstars the company, and the server's common list must then be
		// empty.
		star.performClick();
		idleUntil(() -> !star.isSelected());
		assertEquals(0, api("GET", "/express_companies/common", Consts.CURRENT_USER_TOKEN).get("data").size());
	}

	/** The camera CaptureActivity opened: its preview surface is there, and frames come in. */
	static Camera camera(CaptureActivity capture) throws Exception {
		// The surface callbacks registered on the fake holder are fired by hand, so the capture
		// screen opens its camera as if its preview surface had appeared. cameraOnThePhone must
		// have run first.
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// The opened camera is read from CaptureActivity's private field "camera" through
		// reflection.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(capture);
	}

	/** A preview frame (NV21) showing the code as a QR code. */
	static void frame(Camera camera, String code) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
		// An NV21 frame holds a width times height luma plane followed by half as many bytes of
		// interleaved chroma. For example, 640 by 480 gives 307200 plus 153600, which is 460800
		// bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Chroma bytes of 128 carry no colour. Every luma byte is overwritten below.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = x < 200 && y < 200 && qr.get(x, y) ? 0 : (byte) 255;
		// The frame is handed to the camera's preview callback as if the camera had produced it.
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	static void cameraOnThePhone() {
		// Camera permission is granted to the application, and one back-facing camera is
		// registered under id 0.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	@Test
	public void batchScanStoresEveryCodeAndKeepsTheFailedOnesForAnotherTry() throws Exception {
		loggedIn();
		String token = Consts.CURRENT_USER_TOKEN;
		// An order with code BT2 already sits in box 3 before the scan.
		int old = order(token, 3, "BT2", "张三", newPhone());
		cameraOnThePhone();
		BatchScanningSetActivity set = open(new Intent(RuntimeEnvironment.getApplication(), BatchScanningSetActivity.class));
		ListView rows = (ListView) set.findViewById(R.id.exp_typ_lst);
		// The row at position 4 picks the box for the scan, and the result screen later names it
		// as the received box.
		rows.performItemClick(null, 4, 4);
		set.findViewById(R.id.btn_11).performClick();
		CaptureActivity capture = open(shadowOf(set).getNextStartedActivity());
		Camera camera = camera(capture);
		TextView status = (TextView) capture.findViewById(R.id.capture_status);
		frame(camera, "BT1");
		idleUntil(() -> status.getText().toString().equals("已扫描1件：BT1"));
		// The main looper's clock moves forward one second between the two frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		frame(camera, "BT2");
		idleUntil(() -> status.getText().toString().equals("已扫描2件：BT2"));
		capture.findViewById(R.id.titlebar_com_btn).performClick();
		BatchScanningResultActivity result = open(shadowOf(capture).getNextStartedActivity());
		// The result screen counts both scanned codes before anything is stored.
		assertEquals("将向 已收箱 存入2件快件", ((TextView) result.findViewById(R.id.result_str)).getText().toString());

		result.findViewById(R.id.btn_11).performClick();
		idleUntil(() -> "您的批量扫描未完全成功,请重新确认".equals(toast()));
		ListView codes = (ListView) result.findViewById(R.id.batch_res_lst);
		idle();
		// After a partial failure, only the code that was not stored stays in the list.
		assertEquals(Arrays.asList("BT2"), texts(codes));
		JsonNode received = api("GET", "/express_orders/received", token).get("data");
		// The received box holds 2 orders: the one BT1 created and the old BT2.
		assertEquals(2, received.size());

		api("DELETE", "/express_orders/" + old, token);
		result.findViewById(R.id.btn_11).performClick();
		idleUntil(() -> "您已完成批量扫描".equals(toast()));
		// After the old BT2 is deleted and the store is retried, the received box again holds 2
		// orders, BT1 and the new BT2.
		assertEquals(2, api("GET", "/express_orders/received", token).get("data").size());
	}

	@Test
	public void scanOnTheReceiveTabLooksTheWaybillUp() throws Exception {
		loggedIn();
		cameraOnThePhone();
		ExpressActivity exp = expressTab();
		exp.findViewById(R.id.take_express_code).performClick();
		CaptureActivity capture = open(shadowOf(exp).getNextStartedActivity());
		frame(camera(capture), "YD3001");
		// The capture screen finishes once it has read the code from the frame, and it starts the
		// receive screen with that code.
		idleUntil(() -> capture.isFinishing());
		ExpressReceiveActivity receive = open(shadowOf(capture).getNextStartedActivity());
		assertEquals("YD3001", ((EditText) receive.findViewById(R.id.search_value)).getText().toString());
		// The wait ends once the receive screen offers 5 companies for this code.
		idleUntil(() -> choices((ListView) receive.findViewById(R.id.express_comp_lst)).size() == 5);

		// a photo of the waybill starts a new order with it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		exp.findViewById(R.id.take_express_paper).performClick();
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// The waybill photo is taken by main for a result with request code 1000, and main hands
		// the answer to the tab.
		assertEquals(1000, camera.requestCode);
		shoot(camera.intent, Color.GRAY);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent add = shadowOf(exp).getNextStartedActivity();
		assertEquals(ExpressNewActivity.class.getName(), add.getComponent().getClassName());
		// The new order gets the photo's file path in its "paper_img" extra, the same path the
		// camera intent named.
		assertEquals(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), add.getStringExtra("paper_img"));
	}

	@Test
	public void newOrderTakesAContactAndNeedsBothNames() throws Exception {
		loggedIn();
		ExpressNewActivity add = open(new Intent(RuntimeEnvironment.getApplication(), ExpressNewActivity.class));
		View recipient = add.findViewById(R.id.recipient_info);
		recipient.findViewById(R.id.search_in_contacts).performClick();
		IntentForResult contacts = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(ContactsActivity.class.getName(), contacts.intent.getComponent().getClassName());
		// The contact book is opened with type 5.
		assertEquals(5, contacts.intent.getIntExtra("type", -1));
		// what the contact book answers for a contact with one address
		Intent picked = new Intent().putExtra("name", "张三").putExtra("gender", 1)
				.putExtra("addr", "{\"type\":0,\"province\":\"上海市\",\"city\":\"上海市\",\"district\":\"徐汇区\",\"detail\":\"漕溪路5号\"}")
				.putStringArrayListExtra("tels", new ArrayList<String>(Arrays.asList("{\"type\":1,\"number\":\"13900000001\"}")));
		// The contact's answer uses result code 11. Its address and each phone number are JSON
		// strings.
		shadowOf(add).receiveResult(contacts.intent, 11, picked);
		assertEquals("张三", ((EditText) recipient.findViewById(R.id.name_value)).getText().toString());
		assertEquals("13900000001", ((EditText) recipient.findViewById(R.id.contact_type_value)).getText().toString());
		// The city field joins province, city and district with no separator.
		assertEquals("上海市上海市徐汇区", ((TextView) recipient.findViewById(R.id.addr_city)).getText().toString());

		add.findViewById(R.id.ll_2).performClick();
		// The toast asks for both names, and nothing is saved.
		assertEquals("收件人姓名和发件人姓名是必填项，请您补充完整，谢谢。", toast());
		// The next queued plain start is read, and it must be the contact book.
		assertEquals(ContactsActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
	}
}
