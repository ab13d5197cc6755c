/*
 * Tests for the account screens, run under Robolectric: the profile list and editor, the QR code
 * picture, an avatar from the gallery or the camera, password and phone changes, protection,
 * identity authentication and the sender card. The helpers log in straight through call to read
 * the server's fields, click rows with views their adapters build, drag picker columns and gather
 * row texts. Each test changes something through the screens and reads it back from the server.
 * Where a screen returns result 11, the result is fed to the parent screen to check that its rows
 * refresh.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.PrefUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest extends ScreenTest {

	/** The account's fields as a new login answers them. */
	static JsonNode login(String tel, String password) throws Exception {
		// tel and password are concatenated into the query without encoding, so callers pass plain
		// digits and letters.
		return CommonUtil.jsonToNode(call("POST", "https://api.ledi.example/login?tel=" + tel + "&password=" + password
				+ "&udid=test")).get("data");
	}

	/** Clicks a row of a settings list with the view its adapter makes for it. */
	static void clickRow(ListView list, int position) {
		// The row view is built fresh from the adapter, so the row need not be on screen; the
		// position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Drags a picker column down, to its first entry. */
	static void swipeDown(View picker) {
		// All events are stamped at time 0: down at y 0, then move and up at y 1000, a downward
		// drag of 1000 pixels.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : 1000, 0));
	}

	/**
	 * Builds every row from the adapter and flattens their texts, so rows off screen are included.
	 */
	static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		return texts;
	}

	@Test
	public void nicknameMottoAndBirthdayAreSavedAndShown() throws Exception {
		String tel = loggedIn();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		ListView list = (ListView) account.findViewById(R.id.lst_setting);
		List<String> rows = rowTexts(list);
		// The default nickname ends with substring(7) of the phone, for 13912345678 the last four
		// digits "5678".
		assertTrue(rows.toString(), rows.contains("用户" + tel.substring(7)));
		assertTrue(rows.contains("u" + tel));
		assertTrue(rows.contains("未认证"));
		assertTrue(rows.contains("未被保护"));

		// Row 2 opens the basic-info editor.
		clickRow(list, 2);
		Intent edit = shadowOf(account).getNextStartedActivity();
		ModifyBasicInfoActivity modify = Robolectric.buildActivity(ModifyBasicInfoActivity.class, edit).setup().get();
		type(modify, R.id.edt_nickname, "小明");
		type(modify, R.id.edt_motto, "天天开心");
		modify.findViewById(R.id.txt_birthday_value).performClick();
		// The date picker is confirmed with its default date, and the field is read back from the
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.picker_ok).performClick();
		String birthday = ((TextView) modify.findViewById(R.id.txt_birthday_value)).getText().toString();
		// ll_2 saves the profile and closes the editor with result 11.
		modify.findViewById(R.id.ll_2).performClick();
		idleUntil(modify::isFinishing);
		assertEquals(11, shadowOf(modify).getResultCode());

		JsonNode me = login(tel, "secret1");
		assertEquals("小明", me.get("nickname").getTextValue());
		assertEquals("天天开心", me.get("bio").getTextValue());
		// The birthday text holds the year at 0-4 and the month at 5-7, so "1990-05" gives 1990
		// and 5.
		assertEquals(Integer.parseInt(birthday.substring(0, 4)), me.get("birth_year").getIntValue());
		assertEquals(Integer.parseInt(birthday.substring(5, 7)), me.get("birth_month").getIntValue());

		// Handing result 11 back makes the account screen rebuild its rows and pass 11 on as its
		// own result.
		shadowOf(account).receiveResult(edit, 11, null);
		rows = rowTexts(list);
		assertTrue(rows.toString(), rows.contains("小明"));
		assertTrue(rows.contains("天天开心"));
		assertTrue(rows.contains(me.get("constellation").getTextValue() + "座"));
		assertEquals(11, shadowOf(account).getResultCode());
	}

	@Test
	public void myCodePictureLeadsOthersToMe() throws Exception {
		String tel = loggedIn();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// Row 4 opens the picture viewer with a pictures JSON array, and the first url is the code
		// picture.
		clickRow((ListView) account.findViewById(R.id.lst_setting), 4);
		Intent show = shadowOf(account).getNextStartedActivity();
		assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
		String url = CommonUtil.jsonToNode(show.getStringExtra("pictures")).get(0).get("url").getTextValue();

		// the picture is a QR code; a person who scans it is led to this account
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The image is loaded from the server, and its ARGB pixels are given to ZXing to decode.
		BufferedImage image = ImageIO.read(c.getInputStream());
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
		// The scanner is built with type 3004 and given the decoded result directly; the screen it
		// starts carries a qrtoken that the profile API resolves to this account's phone.
		Intent scan = new Intent(account, com.eltatix.ledi.zxing.CaptureActivity.class).putExtra("type", 3004);
		com.eltatix.ledi.zxing.CaptureActivity capture = Robolectric.buildActivity(
				com.eltatix.ledi.zxing.CaptureActivity.class, scan).setup().get();
		capture.handleDecode(code);
		Intent user = shadowOf(capture).getNextStartedActivity();
		JsonNode profile = CommonUtil.jsonToNode(call("GET", "https://api.ledi.example/chats/profile?qrtoken="
				+ user.getStringExtra("qrtoken") + "&auth_token=" + Consts.CURRENT_USER_TOKEN));
		assertEquals(tel, profile.get("data").get("account").get("tel").getTextValue());
	}

	@Test
	public void emptyNicknameIsRefused() throws Exception {
		loggedIn();
		ModifyBasicInfoActivity modify = Robolectric.buildActivity(ModifyBasicInfoActivity.class).setup().get();
		type(modify, R.id.edt_nickname, "");
		modify.findViewById(R.id.ll_2).performClick();
		// The empty nickname is refused before any request, so the toast is read with no wait.
		assertEquals("昵称不能为空", toast());
		assertFalse(modify.isFinishing());
	}

	/** A picture from the gallery is uploaded when the screen closes; the server serves it as the avatar. */
	@Test
	public void pickedAvatarIsUploaded() throws Exception {
		String tel = loggedIn();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		clickRow((ListView) account.findViewById(R.id.lst_setting), 1);
		// Row 1 offers a choice, and btn_1 starts the gallery pick.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		Intent pick = shadowOf(account).getNextStartedActivity();
		assertEquals("com.eltatix.ACTION_PICK", pick.getAction());
		File picture = File.createTempFile("avatar", ".jpg");
		// A few fixed bytes are written as the picture; the server must serve back exactly these
		// bytes.
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		Files.write(picture.toPath(), jpeg);
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("select_only_one_picture", picture.getPath()));

		// The upload happens only on closing, so back is pressed and the finish is awaited.
		account.findViewById(R.id.back_layout).performClick();
		idleUntil(account::isFinishing);
		assertEquals(11, shadowOf(account).getResultCode());
		assertEquals("file://" + picture.getPath(), AccountUtil.getAvatar(account));
		String url = login(tel, "secret1").get("avatar_thumb").getTextValue();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertArrayEquals(jpeg, c.getInputStream().readAllBytes());
	}

	@Test
	public void passwordChangeChecksTheOldOne() throws Exception {
		String tel = loggedIn();
		MyAccountSecurityActivity security = Robolectric.buildActivity(MyAccountSecurityActivity.class).setup().get();
		// Row 2 of the security list opens the verify screen with type 213.
		clickRow((ListView) security.findViewById(R.id.lst_setting), 2);
		Intent next = shadowOf(security).getNextStartedActivity();
		assertEquals(213, next.getIntExtra("type", -1));
		MobileVerifyActivity verify = Robolectric.buildActivity(MobileVerifyActivity.class, next).setup().get();
		type(verify, R.id.edt_mo_oldpwd, "secret1");
		type(verify, R.id.edt_mo_newpwd, "secret2");
		type(verify, R.id.edt_mo_newpwd1, "secret3");
		verify.findViewById(R.id.btn_complete).performClick();
		// The mismatched pair is shown in txt_new_pwd with no server call.
		assertEquals("两次密码不一致", ((TextView) verify.findViewById(R.id.txt_new_pwd)).getText().toString());

		type(verify, R.id.edt_mo_oldpwd, "wrong11");
		// The new pair is made to match, so that only the old password is wrong.
		type(verify, R.id.edt_mo_newpwd1, "secret2");
		verify.findViewById(R.id.btn_complete).performClick();
		idleUntil(() -> "原密码错误".equals(toast()));
		assertEquals("错误密码", ((TextView) verify.findViewById(R.id.txt_old_pwd)).getText().toString());
		assertFalse(verify.isFinishing());

		type(verify, R.id.edt_mo_oldpwd, "secret1");
		verify.findViewById(R.id.btn_complete).performClick();
		idleUntil(verify::isFinishing);
		assertEquals("设置密码成功", toast());
		// On success the stored local password becomes the new one as well.
		assertEquals("secret2", AccountUtil.getAccountPassword(verify));
		noPasswordInUrl("/accounts/reset_password");
		assertEquals(tel, login(tel, "secret2").get("tel").getTextValue());
	}

	/** The old number's code, then the new number's: the account answers to the new number. */
	@Test
	public void phoneNumberChangeNeedsBothCodes() throws Exception {
		String tel = loggedIn(), newTel = newPhone();
		MyAccountSecurityActivity security = Robolectric.buildActivity(MyAccountSecurityActivity.class).setup().get();
		ListView list = (ListView) security.findViewById(R.id.lst_setting);
		clickRow(list, 1);
		Intent next = shadowOf(security).getNextStartedActivity();
		MobileVerifyActivity verify = Robolectric.buildActivity(MobileVerifyActivity.class, next).setup().get();
		assertEquals(tel, ((TextView) verify.findViewById(R.id.txt_number)).getText().toString());
		verify.findViewById(R.id.txt_get_verify).performClick();
		idleUntil(() -> smsCode(tel) != null);
		// A wrong code is made as in the reset test: any six digits other than the real code.
		type(verify, R.id.edt_verify, "000000".equals(smsCode(tel)) ? "111111" : "000000");
		verify.findViewById(R.id.btn_complete).performClick();
		idleUntil(() -> "验证码错误".equals(toast()));

		type(verify, R.id.edt_verify, smsCode(tel));
		verify.findViewById(R.id.btn_complete).performClick();
		TextView label = (TextView) verify.findViewById(R.id.txt_mobile_number);
		// Once the old number is accepted, the label switches to the new-number step, and the same
		// txt_number field now takes the new number.
		idleUntil(() -> "新手机号".equals(label.getText().toString()));

		type(verify, R.id.txt_number, newTel);
		verify.findViewById(R.id.txt_get_verify).performClick();
		idleUntil(() -> smsCode(newTel) != null);
		type(verify, R.id.edt_verify, smsCode(newTel));
		verify.findViewById(R.id.btn_complete).performClick();
		idleUntil(verify::isFinishing);
		assertEquals("修改手机号成功", toast());
		// The account keeps its password, so it now logs in with the new number.
		assertEquals(newTel, login(newTel, "secret1").get("tel").getTextValue());

		shadowOf(security).receiveResult(next, 11, null);
		assertTrue(rowTexts(list).contains(newTel));
	}

	@Test
	public void protectionIsSentWhenTheScreenCloses() throws Exception {
		loggedIn();
		MyAccountSecurityActivity security = Robolectric.buildActivity(MyAccountSecurityActivity.class).setup().get();
		// Row 3 turns protection on; nothing is sent until the screen closes through back.
		clickRow((ListView) security.findViewById(R.id.lst_setting), 3);
		security.findViewById(R.id.back_layout).performClick();
		idleUntil(security::isFinishing);
		assertEquals(11, shadowOf(security).getResultCode());
		assertTrue(PrefUtil.isProtected(security));
		String settings = call("GET", "https://api.ledi.example/account/setting?auth_token=" + Consts.CURRENT_USER_TOKEN);
		assertTrue(CommonUtil.jsonToNode(settings).get("data").get("is_protected").getBooleanValue());
	}

	/** A photo from the camera is cropped, and the cropped picture is uploaded. */
	@Test
	public void takenAvatarIsCroppedAndUploaded() throws Exception {
		String tel = loggedIn();
		// External storage is marked mounted before the screen is built, and the camera path is
		// the one taken here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		clickRow((ListView) account.findViewById(R.id.lst_setting), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
		Intent camera = shadowOf(account).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera returns no data, and the screen then starts a crop of the photo.
		shadowOf(account).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(account).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// The crop returns a 150 by 150 bitmap in the data extra.
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		account.findViewById(R.id.back_layout).performClick();
		idleUntil(account::isFinishing);
		String path = AccountUtil.getAvatar(account).substring("file://".length());
		String url = login(tel, "secret1").get("avatar_thumb").getTextValue();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), c.getInputStream().readAllBytes());
	}

	/** Not yet authenticated: the registration's authentication page; a courier: the server's details. */
	@Test
	public void identityLeadsToAuthenticationOrAsksTheServer() throws Exception {
		loggedIn();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// Row 13 opens identity; an account not yet authenticated is sent straight on to
		// registration with type 110 and completed_step 2.
		clickRow((ListView) account.findViewById(R.id.lst_setting), 13);
		Intent next = shadowOf(account).getNextStartedActivity();
		MyIdentityAuthenticationActivity identity = Robolectric
				.buildActivity(MyIdentityAuthenticationActivity.class, next).setup().get();
		Intent register = shadowOf(identity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(110, register.getIntExtra("type", -1));
		assertEquals(2, register.getIntExtra("completed_step", -1));
		// Returning result 0 from registration makes the identity screen finish.
		shadowOf(identity).receiveResult(register, 0, null);
		assertTrue(identity.isFinishing());

		// a courier (account type 3) sees the details the server keeps
		Consts.CURRENT_USER_TOKEN = signUpWith(newPhone(), "&account_type=3").get("auth_token").getTextValue();
		AccountUtil.saveAccountType(identity, 3);
		AccountUtil.saveRealName(identity, "王五");
		identity = Robolectric.buildActivity(MyIdentityAuthenticationActivity.class).setup().get();
		TextView name = (TextView) identity.findViewById(R.id.txt_realname);
		idleUntil(() -> "王五".equals(name.getText().toString()));
		// This time nothing is started, and company_layout shows.
		assertEquals(null, shadowOf(identity).getNextStartedActivity());
		assertEquals(View.VISIBLE, identity.findViewById(R.id.company_layout).getVisibility());
	}

	/** Signs up an account for the phone with more sign-up parameters; answers its fields and token. */
	static JsonNode signUpWith(String tel, String params) throws Exception {
		startServer();
		// Requests a sign-up code with source 1; smsCode then reads it for the sign-up call.
		call("PUT", "https://api.registration.example/send_code?tel=" + tel + "&source=1");
		// params is appended as it stands, so it must begin with "&" or be empty.
		return CommonUtil.jsonToNode(call("POST", "https://api.registration.example/sign_up?tel=" + tel
				+ "&password=secret1&udid=test&security_code=" + smsCode(tel) + params)).get("data");
	}

	/** The sender card: edited from the account screen, saved, shown, then picked from (type 215). */
	@Test
	public void senderCardIsSavedShownAndPicked() throws Exception {
		String tel = loggedIn();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// Row 8 opens the sender card, whose tell_layout shows the account's phone.
		clickRow((ListView) account.findViewById(R.id.lst_setting), 8);
		MyExpressInfoActivity info = Robolectric
				.buildActivity(MyExpressInfoActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		assertTrue(texts(info.findViewById(R.id.tell_layout)).contains(tel));
		info.findViewById(R.id.btn_11).performClick();
		Intent editing = shadowOf(info).getNextStartedActivity();
		MyExpressEditActivity edit = Robolectric.buildActivity(MyExpressEditActivity.class, editing).setup().get();
		type(edit, R.id.username, "张三");
		edit.findViewById(R.id.gender).performClick();
		// The picker's first entry gives gender 0, which the card screen shows with the label
		// checked below.
		swipeDown(ShadowDialog.getLatestDialog().findViewById(R.id.minute_pv));
		ShadowDialog.getLatestDialog().findViewById(R.id.picker_ok).performClick();
		// add_addr adds an address row as child 0 of addr_layout.
		edit.findViewById(R.id.add_addr).performClick();
		View addr = ((ViewGroup) edit.findViewById(R.id.addr_layout)).getChildAt(0);
		addr.findViewById(R.id.addr_city).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.picker_ok).performClick();
		((TextView) addr.findViewById(R.id.addr_detail)).setText("中山路1号");
		edit.findViewById(R.id.ll_2).performClick();
		idleUntil(edit::isFinishing);

		JsonNode card = login(tel, "secret1").get("mine_contact");
		assertEquals("张三", card.get("name").getTextValue());
		assertEquals(0, card.get("gender").getIntValue());
		assertEquals(tel, card.get("tels").get(0).get("number").getTextValue());
		assertEquals("中山路1号", card.get("addrs").get(0).get("detail").getTextValue());
		// Feeding result 11 back makes the card screen reload the saved card.
		shadowOf(info).receiveResult(editing, 11, null);
		assertEquals("女士", ((TextView) info.findViewById(R.id.user_gender)).getText().toString());
		assertTrue(texts(info.findViewById(R.id.addr_layout)).contains("中山路1号"));

		MyExpressInfoActivity pick = Robolectric.buildActivity(MyExpressInfoActivity.class,
				new Intent().putExtra("type", 215)).setup().get();
		pick.findViewById(R.id.btn_11).performClick();
		// In picking mode, confirming with nothing selected is refused with a toast.
		assertEquals("请选择收件地址与联系人电话", toast());
		pick.findViewById(R.id.sel_addr).performClick();
		pick.findViewById(R.id.sel_tell).performClick();
		// Once an address and a phone are selected, the card returns result 11 with the addr
		// string and the tels list.
		pick.findViewById(R.id.btn_11).performClick();
		assertEquals(11, shadowOf(pick).getResultCode());
		Intent picked = shadowOf(pick).getResultIntent();
		assertTrue(picked.getStringExtra("addr").contains("中山路1号"));
		assertTrue(picked.getStringArrayListExtra("tels").get(0).contains(tel));
	}

	@Test
	public void cardOfAnotherAccountIsRefused() throws Exception {
		String other = newPhone();
		// The id of another account's card, created by signing that account up first.
		int otherCard = signUpWith(other, "").get("mine_contact").get("id").getIntValue();
		loggedIn();
		MyExpressEditActivity edit = Robolectric.buildActivity(MyExpressEditActivity.class).setup().get();
		// Saving that id as this account's contact makes the save refer to a card this account
		// does not own; the server refuses it, and the editor stays open.
		AccountUtil.saveContactId(edit, otherCard);
		type(edit, R.id.username, "张三");
		edit.findViewById(R.id.ll_2).performClick();
		idleUntil(() -> "联系人不存在".equals(toast()));
		assertFalse(edit.isFinishing());
	}
}
