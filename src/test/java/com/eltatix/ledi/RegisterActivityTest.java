/*
 * Walks the registration screen from the login screen through its pages against a started service,
 * for ordinary users and for couriers. It also covers the checks on sign-up input and how
 * unfinished accounts resume after login or launch. Before each test a fake contacts provider and
 * mounted storage are set up. Helpers find a page's view through the pager adapter, type into it
 * or click and idle. They also answer the camera, crop and picker intents the pages start with
 * files or bitmaps.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends ScreenTest {

	/**
	 * Passed to AccountUtil to read back what the screens saved for the account.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void phone() {
		// RowsProvider takes the contacts authority, so contact can insert numbers. External
		// storage reports mounted for every test.
		Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Puts a contact into the phone's contacts. */
	static void contact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		// Inserted as a mobile Phone row carrying the display name and number.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
	}

	static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	/** The view of registration page n. */
	static View page(Activity a, int n) {
		// Fetches the fragment through the adapter's getItem. Its view stays null until the pager
		// has created it, which is why waitForPage checks for a view too.
		return ((FragmentPagerAdapter) pager(a).getAdapter()).getItem(n).getView();
	}

	static void type(Activity a, int page, int id, String text) {
		((EditText) page(a, page).findViewById(id)).setText(text);
	}

	static void click(Activity a, int page, int id) {
		page(a, page).findViewById(id).performClick();
		// Idles after the click so work the click posts has run before the next assertion.
		idle();
	}

	static void waitForPage(final Activity a, final int n) throws Exception {
		// Waits for both the current item and the fragment's view, since the pager can switch
		// pages before the page has a view.
		idleUntil(() -> pager(a).getCurrentItem() == n && page(a, n) != null);
	}

	/** Clicks a button of the dialog on screen. */
	static void dialogButton(int id) {
		// Only the latest dialog is reached, so a call must follow the click that opened that
		// dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		idle();
	}

	/** Answers the camera the page started: a picture where it asked for one. */
	static void takePicture(Activity a) throws Exception {
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 40x30 JPEG at the EXTRA_OUTPUT path, because the page asked the camera for a
		// file there.
		try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// Answers RESULT_OK with an empty intent, so the picture reaches the page only through the
		// file.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idle();
	}

	/** Answers the crop step that follows a photo with the cropped picture. */
	static void crop(Activity a) {
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped image comes back as a 40x40 bitmap in the data extra, not as a file.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		idle();
	}

	/** The registration screen as the login screen's register button opens it. */
	static RegisterActivity fromLogin() throws Exception {
		// The service is started before the login screen is built.
		startServer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		// Page 0 must have a view before the test types into it.
		waitForPage(reg, 0);
		// the service answers whether an invite code is needed
		idleUntil(() -> !reg.isNeedCode());
		return reg;
	}

	/** Page 0: a code for the phone, then the sign-up. */
	static void signUpOn(RegisterActivity reg, String tel, String password) throws Exception {
		type(reg, 0, R.id.edt_mobile, tel);
		click(reg, 0, R.id.btn_verify_code);
		// smsCode stays null until the service has sent a code, so the code is read only after the
		// wait.
		idleUntil(() -> smsCode(tel) != null);
		type(reg, 0, R.id.edt_veri_code, smsCode(tel));
		type(reg, 0, R.id.edt_pwd, password);
		// The code, password and phone are typed before the register click; unfilled fields
		// trigger the checks tested in signUpPageChecksPhonePasswordAndCode.
		click(reg, 0, R.id.btn_register);
	}

	@Test
	public void ordinaryRegistrationEndsOnTheMainScreen() throws Exception {
		String friend = newPhone();
		// the friend takes friends without confirming them
		call("PUT", "https://api.registration.example/account/setting?account_setting%5Bfriend_verify%5D=false&auth_token="
				+ account(friend));
		// The contact is stored in a formatted form with a +86 prefix and a dash after the first
		// three digits. Later reg.selTels holds the plain number, so the contact page matches the
		// account despite the formatting.
		contact("老王", "+86 " + friend.substring(0, 3) + "-" + friend.substring(3));
		RegisterActivity reg = fromLogin();

		// the user agreement
		click(reg, 0, R.id.txt_privacy_2);
		Intent web = shadowOf(reg).getNextStartedActivity();
		WebViewActivity agreement = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		String url = "http://www.courier-app.example/agreement/user.html";
		assertEquals(url, shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl());
		// The agreement link opens a web screen that must load the agreement url. The page itself
		// is fetched to check its title.
		assertTrue(call("GET", url).contains("<title>用户协议</title>"));
		// how to get an invite code (the service asks none: signing up needs no code)
		click(reg, 0, R.id.txt_get_invite);
		// The invite link's url extra is fetched directly and checked by its title.
		assertTrue(call("GET", shadowOf(reg).getNextStartedActivity().getStringExtra("url")).contains("<title>如何获取邀请码</title>"));

		String tel = newPhone();
		signUpOn(reg, tel, "secret1");
		waitForPage(reg, RegisterActivity.PAGE_MAKEUP);
		// Sign-up saves the phone number as the account's tel.
		assertEquals(tel, AccountUtil.getTEL(context));

		// the basic profile: the Ledi id made up at sign-up, a nickname, an avatar from the gallery
		assertEquals(AccountUtil.getUsername(context), ((EditText) page(reg, 1).findViewById(R.id.edt_ledi_id)).getText().toString());
		type(reg, 1, R.id.edt_ledi_id, "u" + tel);
		type(reg, 1, R.id.edt_nickname, "小明");
		click(reg, 1, R.id.img_head_add_user);
		// btn_1 of the avatar dialog starts the app's own pick action rather than the camera.
		dialogButton(R.id.btn_1);
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals("com.eltatix.ACTION_PICK", pick.getAction());
		File picture = new File(context.getCacheDir(), "avatar.jpg");
		try (FileOutputStream f = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The picker answers with the chosen file's path in select_only_one_picture.
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("select_only_one_picture", picture.getPath()));
		click(reg, 1, R.id.btn_finish);
		waitForPage(reg, RegisterActivity.PAGE_LEDI_ADDR_INFO);
		assertEquals("小明", AccountUtil.getNickname(context));
		assertEquals("u" + tel, AccountUtil.getUsername(context));
		// The saved avatar contains /uploads/f, the path the service answered with.
		assertTrue(AccountUtil.getAvatar(context).contains("/uploads/f"));

		// real name and address
		click(reg, 2, R.id.btn_finish);
		// Finishing with no name or address is refused with a message.
		assertEquals("请填写您的收件姓名与地址", toast());
		type(reg, 2, R.id.edt_contact_name, "王小明");
		click(reg, 2, R.id.txt_type);
		dialogButton(R.id.picker_ok);
		// Confirming the picker without changes sets the address type to 工作地址.
		assertEquals("工作地址", ((TextView) page(reg, 2).findViewById(R.id.txt_type)).getText().toString());
		click(reg, 2, R.id.txt_city);
		dialogButton(R.id.picker_ok);
		type(reg, 2, R.id.edt_detail, "人民路8号");
		click(reg, 2, R.id.btn_finish);
		waitForPage(reg, RegisterActivity.PAGE_LEDI_ID);
		assertEquals("王小明", AccountUtil.getRealName(context));
		assertTrue(AccountUtil.getContactAddrs(context).contains("人民路8号"));

		// ID card number, both sides of the card and a portrait
		type(reg, 3, R.id.edt_id_number, "11010519491231002X");
		click(reg, 3, R.id.btn_finish);
		// The ID number alone is refused; all three pictures are needed as well.
		assertEquals("请填写全部认证信息", toast());
		click(reg, 3, R.id.img_id_card_front);
		takePicture(reg);
		click(reg, 3, R.id.img_id_card_back);
		takePicture(reg);
		click(reg, 3, R.id.img_portrait);
		takePicture(reg);
		// Only the portrait goes through the crop step; both card sides are taken without
		// cropping.
		crop(reg);
		click(reg, 3, R.id.btn_finish);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogPrompt);
		dialogButton(R.id.btn_1);
		// After the prompt's btn_1, the saved addresses include one with type 1.
		assertTrue(AccountUtil.getContactAddrs(context).contains("\"type\":1"));

		// the contact who has an account is offered as a friend
		waitForPage(reg, RegisterActivity.PAGE_ADD_CONTACT);
		idleUntil(() -> texts(page(reg, 4)).contains("手机通讯录:老王"));
		// Only the contact with an account is preselected, and in its plain form.
		assertEquals(List.of(friend), reg.selTels);
		click(reg, 4, R.id.btn_finish);
		// The main screen is started only after the batch add answers, hence the wait for a
		// started activity.
		idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertEquals("批量添加好友成功", toast());
		// The friendship is confirmed on the service with the new account's token.
		assertTrue(call("GET", "https://api.registration.example/accounts/is_accounts?tels[]=" + friend + "&auth_token="
				+ Consts.CURRENT_USER_TOKEN).contains("\"is_friend\":true"));
	}

	@Test
	public void courierRegistrationWaitsForTheExamination() throws Exception {
		RegisterActivity reg = fromLogin();
		// Choosing the courier radio button changes the agreement link to the courier agreement.
		click(reg, 0, R.id.rdbtn_express);
		click(reg, 0, R.id.txt_privacy_2);
		String url = shadowOf(reg).getNextStartedActivity().getStringExtra("url");
		assertEquals("http://www.courier-app.example/agreement/expressor.html", url);
		assertTrue(call("GET", url).contains("<title>快递员协议</title>"));

		// a courier confirms the courier channel first
		String tel = newPhone();
		signUpOn(reg, tel, "secret1");
		// After sign-up on the courier path a dialog appears; its btn_2 goes on to the courier
		// profile page.
		dialogButton(R.id.btn_2);
		waitForPage(reg, RegisterActivity.PAGE_EXP_MAKEUP);
		// Courier sign-up saves account type 3, the value courier() posts as account_type.
		assertEquals(3, AccountUtil.getAccountType(context));

		// a courier's avatar is a photo taken now
		type(reg, 5, R.id.edt_nickname, "快递小哥");
		click(reg, 5, R.id.btn_finish);
		// A courier profile without a photo is refused.
		assertEquals("申请快递员必须上传真实头像", toast());
		click(reg, 5, R.id.img_head_add_exp);
		takePicture(reg);
		crop(reg);
		click(reg, 5, R.id.btn_finish);
		waitForPage(reg, RegisterActivity.PAGE_EXP_ID);

		// name, ID card, the express company from the company list, the area served
		type(reg, 6, R.id.edt_name, "张三");
		type(reg, 6, R.id.edt_id_number, "110105194912310021");
		click(reg, 6, R.id.arrow_right);
		// The arrow starts the company list for a result.
		Intent list = shadowOf(reg).getNextStartedActivity();
		ExpCompaniesActivity companies = Robolectric.buildActivity(ExpCompaniesActivity.class, list).setup().get();
		final ListView rows = (ListView) companies.findViewById(R.id.contacts_lst);
		idleUntil(() -> texts(rows).contains("飞鸿速运"));
		// Clicks the row whose texts include the wanted company, at its adapter position. The
		// list's result is then passed back to the registration screen.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains("飞鸿速运"))
				rows.performItemClick(rows.getChildAt(i), rows.getPositionForView(rows.getChildAt(i)), 0);
		shadowOf(reg).receiveResult(list, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
		idle();
		assertEquals("飞鸿速运", ((EditText) page(reg, 6).findViewById(R.id.edt_exp_company)).getText().toString());
		click(reg, 6, R.id.txt_incharge_area);
		dialogButton(R.id.picker_ok);
		click(reg, 6, R.id.btn_finish);
		// Still refused without the area detail and both card photos.
		assertEquals("请填写全部认证信息", toast());
		type(reg, 6, R.id.edt_incharge_detail, "东区");
		click(reg, 6, R.id.img_id_card_front);
		takePicture(reg);
		click(reg, 6, R.id.img_id_card_back);
		takePicture(reg);
		click(reg, 6, R.id.btn_finish);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogPrompt);
		// The company and real name are saved before the final prompt is dismissed.
		assertEquals("飞鸿速运", AccountUtil.getCompany(context));
		assertEquals("张三", AccountUtil.getRealName(context));
		dialogButton(R.id.btn_1);

		// no contact has an account: adding none leads to the examination page
		waitForPage(reg, RegisterActivity.PAGE_EXP_ADD_CONTACT);
		// Finishing with no contact selected moves on to the examination page.
		click(reg, 7, R.id.btn_finish);
		waitForPage(reg, RegisterActivity.PAGE_EXP_AUDIT);
		assertTrue(texts(page(reg, 8)).contains("您的快递员资料已提交，正在审核，请耐心等待"));

		// logging in later shows the examination again
		Intent next = loginAs(tel);
		// A later login sends this courier to registration with type 113 and examine_status 1. The
		// screen built from that intent opens on the examination page.
		assertEquals(113, next.getIntExtra("type", -1));
		assertEquals(1, next.getIntExtra("examine_status", -1));
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		waitForPage(again, RegisterActivity.PAGE_EXP_AUDIT);
	}

	@Test
	public void signUpPageChecksPhonePasswordAndCode() throws Exception {
		String taken = newPhone();
		// This number is registered already, for the taken-number check below.
		signUp(taken, "secret1");
		RegisterActivity reg = fromLogin();
		// A seven-digit number fails the local format check.
		type(reg, 0, R.id.edt_mobile, "1381234");
		click(reg, 0, R.id.btn_verify_code);
		assertEquals("手机号不正确", toast());
		type(reg, 0, R.id.edt_mobile, taken);
		click(reg, 0, R.id.btn_verify_code);
		// The taken number is refused by the service, so the message comes only after waiting.
		idleUntil(() -> "该手机号已注册".equals(toast()));

		// A new registration screen is opened for the password and code checks.
		reg = fromLogin();
		String tel = newPhone();
		type(reg, 0, R.id.edt_mobile, tel);
		click(reg, 0, R.id.btn_verify_code);
		idleUntil(() -> smsCode(tel) != null);
		click(reg, 0, R.id.btn_register);
		// The checks run in order: empty password, then length 6 to 20 ("abc" has 3), then a
		// missing code.
		assertEquals("密码不能为空", toast());
		type(reg, 0, R.id.edt_pwd, "abc");
		click(reg, 0, R.id.btn_register);
		assertEquals("密码长度需在6-20位，谢谢", toast());
		type(reg, 0, R.id.edt_pwd, "secret1");
		click(reg, 0, R.id.btn_register);
		assertEquals("请输入验证码", toast());
		// Picks a six-digit code different from the one sent, so it is wrong whatever code the
		// service sent.
		String wrong = smsCode(tel).equals("000000") ? "111111" : "000000";
		type(reg, 0, R.id.edt_veri_code, wrong);
		click(reg, 0, R.id.btn_register);
		idleUntil(() -> "验证码错误".equals(toast()));
		// A wrong code leaves the screen on page 0.
		assertEquals(0, pager(reg).getCurrentItem());
		// the right code then signs up
		assertTrue(page(reg, 0).findViewById(R.id.btn_register).isClickable());
		type(reg, 0, R.id.edt_veri_code, smsCode(tel));
		click(reg, 0, R.id.btn_register);
		waitForPage(reg, RegisterActivity.PAGE_MAKEUP);
	}

	@Test
	public void unfinishedAccountCompletesItsProfileAfterLogin() throws Exception {
		String tel = newPhone();
		signUp(tel, "secret1");
		Intent next = loginAs(tel);
		// Login sends an account that only signed up to registration with type 109, opening the
		// basic profile page.
		assertEquals(109, next.getIntExtra("type", -1));
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		waitForPage(reg, RegisterActivity.PAGE_MAKEUP);
		type(reg, 1, R.id.edt_ledi_id, "u1");
		click(reg, 1, R.id.btn_finish);
		// u1 is refused with the id message; u followed by the number is accepted.
		assertEquals(context.getString(R.string.regi_msg_ledi_id), toast());
		type(reg, 1, R.id.edt_ledi_id, "u" + tel);
		click(reg, 1, R.id.btn_finish);
		assertEquals("请填写乐递昵称", toast());
		type(reg, 1, R.id.edt_nickname, "小红");
		click(reg, 1, R.id.btn_finish);
		waitForPage(reg, RegisterActivity.PAGE_LEDI_ADDR_INFO);

		// skipping the real name; no contact has an account
		click(reg, 2, R.id.btn_pass);
		waitForPage(reg, RegisterActivity.PAGE_ADD_CONTACT);
		click(reg, 4, R.id.btn_finish);
		idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		// Once the profile is complete, a later login goes straight to the main screen.
		assertEquals(MainTabActivity.class.getName(), loginAs(tel).getComponent().getClassName());
	}

	@Test
	public void courierResumesAtTheSavedStep() throws Exception {
		String tel = newPhone();
		String token = courier(tel);
		Intent next = loginAs(tel);
		assertEquals(109, next.getIntExtra("type", -1));
		// A courier made by courier() alone resumes at completed_step 1, on the courier profile
		// page.
		assertEquals(1, next.getIntExtra("completed_step", -1));
		waitForPage(Robolectric.buildActivity(RegisterActivity.class, next).setup().get(), RegisterActivity.PAGE_EXP_MAKEUP);

		// with the basic profile done, the next launch resumes at the courier page
		basicProfile(token, tel);
		// Saving the first-launch flag and the credentials lets WelcomeActivity start registration
		// by itself. After basicProfile it passes completed_step 2, opening the courier ID page.
		AccountUtil.saveIsFirst(context, 1);
		AccountUtil.saveAccountName(context, tel);
		AccountUtil.saveAccountPassword(context, "secret1");
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(2, next.getIntExtra("completed_step", -1));
		waitForPage(Robolectric.buildActivity(RegisterActivity.class, next).setup().get(), RegisterActivity.PAGE_EXP_ID);
	}

	@Test
	public void courierChangesCompanyAndAreaInTheAuthentication() throws Exception {
		String tel = newPhone();
		basicProfile(courier(tel), tel);
		loginAs(tel);
		// as the identity page opens it for a courier's company
		Intent open = new Intent(context, RegisterActivity.class).putExtra("type", 110).putExtra("account_type", 3)
				.putExtra("completed_step", 3);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, open).setup().get();
		waitForPage(reg, RegisterActivity.PAGE_EXP_MAKEUP);
		type(reg, 5, R.id.edt_nickname, "快递小李");
		click(reg, 5, R.id.img_head_add_exp);
		takePicture(reg);
		crop(reg);
		click(reg, 5, R.id.btn_finish);
		waitForPage(reg, RegisterActivity.PAGE_EXP_ID);
		click(reg, 6, R.id.btn_next_finish);
		// btn_next_finish with no company or area is refused with a message.
		assertEquals("请正确填写您的快递公司与常驻区域", toast());
		type(reg, 6, R.id.edt_exp_company, "云邮快递");
		click(reg, 6, R.id.txt_incharge_area);
		dialogButton(R.id.picker_ok);
		type(reg, 6, R.id.edt_incharge_detail, "西区");
		click(reg, 6, R.id.btn_next_finish);
		idleUntil(() -> reg.isFinishing());
		// With company and area filled, the screen finishes with code 11 and saves the new
		// company.
		assertEquals(11, shadowOf(reg).getResultCode());
		assertEquals("云邮快递", AccountUtil.getCompany(context));
	}

	/** Signs up a courier as the courier channel does; answers the token. */
	static String courier(String tel) throws Exception {
		startServer();
		// Requests a code with source=1, then signs up with account_type=3 using that code. It
		// returns auth_token from the response's data.
		call("PUT", "https://api.registration.example/send_code?source=1&tel=" + tel);
		return CommonUtil.jsonToNode(call("POST", "https://api.registration.example/sign_up?account_type=3&password=secret1&tel="
				+ tel + "&security_code=" + smsCode(tel))).get("data").get("auth_token").getTextValue();
	}

	static void basicProfile(String token, String tel) throws Exception {
		// Completes the basic profile with username c plus the number and nickname c.
		call("POST", "https://api.registration.example/accounts/perfect_basic?username=c" + tel + "&nickname=c&auth_token=" + token);
	}

	/** Logs in on the login screen; answers where it leads. */
	static Intent loginAs(String tel) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ScreenTest.type(login, R.id.edt_phone, tel);
		ScreenTest.type(login, R.id.edt_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		// Waits with peek, then takes the intent with get, so the started activity is consumed
		// before it is returned.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}
}
