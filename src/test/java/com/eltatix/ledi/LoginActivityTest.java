/*
 * Tests logging in, the welcome screen's automatic login and the app's reaction to a token the
 * server has dropped, all against the test server. Accounts are made fresh by phone number. The
 * login screen is filled and submitted without waiting, and each test waits for the next started
 * screen or for a toast carrying the server's message. Stored account details and the token are
 * checked after each step. One test checks that a cancelled loading dialog is not reused by the
 * next screen.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ScreenTest {

	/**
	 * The application context, where AccountUtil keeps and reads the stored account.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Types both fields and submits, returning before any reply, so each caller waits on what it
	 * expects.
	 */
	private LoginActivity login(String tel, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edt_phone, tel);
		type(login, R.id.edt_password, password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void newAccountLogsInAndCompletesItsProfile() throws Exception {
		String tel = newPhone();
		signUp(tel, "secret1");
		final LoginActivity login = login(tel, "secret1");
		// peek leaves the intent in the queue for the get below.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

		// the account has no nickname yet: the registration's profile page comes next
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// An account with no nickname yet goes to RegisterActivity with type 109 instead of to the
		// main screen.
		assertEquals(109, next.getIntExtra("type", -1));
		assertEquals(tel, AccountUtil.getTEL(context));
		assertEquals(tel, AccountUtil.getAccountName(context));
		assertFalse(Consts.CURRENT_USER_TOKEN.isEmpty());
		noPasswordInUrl("/login?tel=" + tel);
		// the settings the server keeps for the account are stored on the phone
		idleUntil(() -> context.getSharedPreferences("ledi", 0).contains("friend_verify"));
	}

	@Test
	public void loadingDialogCancelledOnOneScreenIsNotReusedOnTheNext() {
		Robolectric.buildActivity(LoginActivity.class).setup().get().showProgressDialog();
		Dialog cancelled = ShadowDialog.getLatestDialog();
		// The dialog is cancelled on one screen, and a second screen must then show its own new
		// dialog.
		cancelled.cancel();
		Robolectric.buildActivity(LoginActivity.class).setup().get().showProgressDialog();
		assertNotSame(cancelled, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void completeAccountOpensTheMainScreen() throws Exception {
		loggedIn();
		assertTrue(Consts.TOKEN_IS_VALID);
		// the chat SDK is signed in with the account's chat id
		assertTrue(EMChatManager.getInstance().isConnected());
		assertEquals(AccountUtil.getEasemobUid(context), LediApplication.getInstance().getUserName());
	}

	@Test
	public void tokenTheServerNoLongerKnowsLeadsToLogin() throws Exception {
		loggedIn();
		// Logging out on the server makes the stored token unknown there.
		call("GET", "https://api.ledi.example/logout?auth_token=" + Consts.CURRENT_USER_TOKEN);
		Intent main = new Intent(context, MainTabActivity.class).putExtra("auth_token", Consts.CURRENT_USER_TOKEN);
		final MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		idleUntil(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The main screen asks for the login screen with type 8889 and closes itself.
		assertEquals(8889, next.getIntExtra("type", -1));
		assertTrue(tabs.isFinishing());
		// the login screen shows why
		Robolectric.buildActivity(LoginActivity.class, next).setup();
		assertEquals("登录已失效，请重新登录", toast());
	}

	@Test
	public void wrongPasswordOrUnknownPhoneShowsTheServersMessage() throws Exception {
		String tel = newPhone();
		signUp(tel, "secret1");
		LoginActivity login = login(tel, "wrong99");
		// The server's message is shown, no screen is started and the login screen stays.
		idleUntil(() -> "密码错误".equals(toast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		login = login(newPhone(), "secret1");
		idleUntil(() -> "账号不存在".equals(toast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyPhoneSendsNothing() throws Exception {
		// The server is started without logging anyone in, since no request is expected.
		startServer();
		LoginActivity login = login("", "secret1");
		// The wait gives a request time to answer; with no toast and no started screen, nothing
		// was sent.
		Thread.sleep(300);
		idle();
		assertNull(toast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void laterLaunchLogsInByItselfOrAsksAgain() throws Exception {
		String tel = newPhone();
		signUp(tel, "secret1");
		// With these saved, the welcome screen logs in on its own. The account has no nickname, so
		// RegisterActivity comes next, as after a manual login.
		AccountUtil.saveIsFirst(context, 1);
		AccountUtil.saveAccountName(context, tel);
		AccountUtil.saveAccountPassword(context, "secret1");
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		// a stored password that no longer works leads to the login screen
		AccountUtil.saveAccountPassword(context, "changed1");
		final WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals("密码错误", toast());
		assertTrue(again.isFinishing());
	}
}
