/*
 * Drives the settings screens through Robolectric against the backend replacement. Most tests log
 * a new account in, build a screen (often from the intent an earlier screen started), tap rows of
 * its lst_setting list, and then check the screen, the SharedPreferences helpers and the server's
 * stored settings. The helpers read server settings with the current token, wait until a setting
 * reaches a value, seed a contact team in the local cache, and find side-menu rows by label.
 * Screens save in the background after pause, back or finish, so server checks after those steps
 * go through idleUntilSetting rather than a single read.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.settingcell.TextCheckCell;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The settings screens, on a tall screen so every row of their lists is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SettingsTest extends ScreenTest {

	/**
	 * The preference helpers read what the screens stored in this application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** A new account logged in, once LoginActivity has stored its settings from the server. */
	static void signedIn() throws Exception {
		loggedIn();
		// loggedIn returns as soon as the main screen is started; waiting for the
		// request_acceptable key makes later reads see the stored values instead of defaults.
		idleUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("ledi", 0).contains("request_acceptable"));
	}

	/** The account's settings as the server keeps them. */
	static JsonNode setting(String name) throws Exception {
		// Reads the server each time. Callers compare String.valueOf of the node, so a boolean
		// reads "false", a number "4", an array "[0]", and a missing field "null".
		return CommonUtil.jsonToNode(call("GET", "https://api.settings.example/account/setting?auth_token="
				+ Consts.CURRENT_USER_TOKEN)).get("data").get(name);
	}

	static void idleUntilSetting(String name, String value) throws Exception {
		// Polls within idleUntil's twenty-second limit, so a save that never arrives fails as a
		// timeout.
		idleUntil(() -> String.valueOf(setting(name)).equals(value));
	}

	/** Clicks the row of the screen's settings list at the position, as a tap does. */
	static View clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lst_setting);
		// Only laid-out rows are children, so the position is made relative to the first visible
		// one; a row that is not laid out gives null here.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Calls the list's item-click listener, then idle runs whatever that posted.
		list.performItemClick(row, position, position);
		idle();
		return row;
	}

	static String started(Activity activity) {
		// getNextStartedActivity takes the intent off the queue, so each call after a click sees
		// only that click's start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** A team of the contact book, as the contact screens cache it. */
	static void cachedTeam(String name) {
		// Every team cached this way has id 9; one team per test is enough for the group pickers
		// to list it.
		LocalCacheDB.getInstance(RuntimeEnvironment.getApplication()).putCache("team-" + name,
				"{\"id\":9,\"name\":\"" + name + "\"}", LocalCacheDB.TYPE_CONTACTS_TAG);
	}

	/** Clicks the side menu's row of the main screen with the label. */
	static void clickMenuRow(MainTabActivity tabs, String label) {
		// Depth-first search for the first TextView with exactly this text; an absent label yields
		// null and a NullPointerException in the loop.
		View view = find(tabs.getWindow().getDecorView(), label);
		// Climbs from the label to the menu row, its ancestor that is a direct child of a
		// ListView, and clicks that row.
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// Reached when neither this view nor any descendant matches.
		return null;
	}

	static MainTabActivity mainScreen() {
		// Built with the current token as the auth_token extra.
		Intent main = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("auth_token",
				Consts.CURRENT_USER_TOKEN);
		return Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
	}

	@Test
	public void sideMenuSettingsRowsOpenTheirScreensAndLogoutEndsTheSession() throws Exception {
		signedIn();
		MainTabActivity tabs = mainScreen();
		clickMenuRow(tabs, "设置");
		IntentForResult opened = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
		// Started for a result, under START_FOR_RESULT_LOGOUT.
		assertEquals(Consts.START_FOR_RESULT_LOGOUT, opened.requestCode);

		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
				opened.intent).setup();
		SettingsActivity settings = controller.get();
		String[] screens = { SettingsMessageActivity.class.getName(), SettingsPrivateActivity.class.getName(),
				SettingsGeneralActivity.class.getName(), SettingsAboutActivity.class.getName() };
		// Rows 0 to 3 start the four sub-screens in this order.
		for (int row = 0; row < screens.length; row++) {
			clickRow(settings, row);
			assertEquals(screens[row], started(settings));
		}
		// leaving the screen keeps the quiet-hours (no disturb) value as stored
		controller.pause().resume();
		assertFalse(PrefUtil.isNoDisturb(context));
		assertEquals("false", String.valueOf(setting("message_remind")));

		// The bottom row finishes the screen with RESULT_OK.
		settings.findViewById(R.id.rl_bottom).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void messageRemindersShowTheStoredValuesAndSaveAChangeOnLeaving() throws Exception {
		signedIn();
		ActivityController<SettingsMessageActivity> controller = Robolectric.buildActivity(
				SettingsMessageActivity.class).setup();
		SettingsMessageActivity screen = controller.get();
		// request_remind starts true on the server, so the click turns this row off.
		TextCheckCell request = (TextCheckCell) clickRow(screen, 1);
		assertFalse(request.isChecked());
		// Row 2 is untouched and stays checked.
		assertTrue(((TextCheckCell) ((ListView) screen.findViewById(R.id.lst_setting)).getChildAt(2)).isChecked());
		// nothing is sent before the screen is left
		assertEquals("true", String.valueOf(setting("request_remind")));

		// Pausing triggers the save; only request_remind changes, and order_remind stays true.
		controller.pause();
		idleUntilSetting("request_remind", "false");
		assertFalse(PrefUtil.isReqRemind(context));
		assertEquals("true", String.valueOf(setting("order_remind")));
	}

	@Test
	public void privacyRowsAndAGroupPickedOnTheAuthorityScreenAreSavedOnClosing() throws Exception {
		signedIn();
		cachedTeam("同事");
		SettingsPrivateActivity privacy = Robolectric.buildActivity(SettingsPrivateActivity.class).setup().get();
		// The real name visibility starts at 所有人, matching auth_visible 0 below.
		assertTrue(texts(privacy.getWindow().getDecorView()).contains("所有人"));
		// Search visibility is on at first; the click turns it off, and it is saved only when the
		// screen closes.
		TextCheckCell search = (TextCheckCell) clickRow(privacy, 1);
		assertFalse(search.isChecked());

		// the real name row opens the authority screen with the current visibility
		clickRow(privacy, 3);
		IntentForResult pick = shadowOf(privacy).getNextStartedActivityForResult();
		// The current real name visibility travels as auth_visible.
		assertEquals(0, pick.intent.getIntExtra("auth_visible", -1));
		SettingsAuthorityActivity authority = Robolectric.buildActivity(SettingsAuthorityActivity.class,
				pick.intent).setup().get();
		assertTrue(texts(authority.getWindow().getDecorView()).contains("同事"));
		// the new-group row opens the team editor for a result
		clickRow(authority, 6);
		assertEquals(101, shadowOf(authority).getNextStartedActivityForResult().requestCode);
		// Row 4 selects the group option; confirming without a group gives a toast and keeps the
		// screen open.
		clickRow(authority, 4);
		authority.findViewById(R.id.btn_11).performClick();
		assertEquals("请选择群组", toast());
		assertFalse(authority.isFinishing());
		// Row 5 is the cached team 同事; confirming now finishes with result code 11 and
		// auth_setting 4.
		clickRow(authority, 5);
		authority.findViewById(R.id.btn_11).performClick();
		assertTrue(authority.isFinishing());
		assertEquals(11, shadowOf(authority).getResultCode());
		Intent result = shadowOf(authority).getResultIntent();
		assertEquals(4, result.getIntExtra("auth_setting", -1));

		// Hands the result back as the system would, under the original request intent.
		shadowOf(privacy).receiveResult(pick.intent, 11, result);
		idle();
		assertTrue(texts(privacy.getWindow().getDecorView()).contains("指定群组"));
		// Leaving through back saves the real name group together with the search row changed
		// earlier.
		privacy.findViewById(R.id.back_layout).performClick();
		assertTrue(privacy.isFinishing());
		idleUntilSetting("realname_visible_tags", "[0]");
		assertEquals("4", String.valueOf(setting("realname_visible")));
		assertEquals("false", String.valueOf(setting("search_visible")));
		assertEquals(4, PrefUtil.getRealVisible(context));
	}

	@Test
	public void requestTypeAndGroupScopeAreSavedWithFinish() throws Exception {
		signedIn();
		cachedTeam("客户");
		MainTabActivity tabs = mainScreen();
		clickMenuRow(tabs, "接收请求");
		IntentForResult opened = shadowOf(tabs).getNextStartedActivityForResult();
		SettingsRequestActivity screen = Robolectric.buildActivity(SettingsRequestActivity.class, opened.intent)
				.setup().get();
		// standard requests only, from the chosen group
		clickRow(screen, 3);
		// Rows 8 and 9 choose the group scope and the cached team 客户.
		clickRow(screen, 8);
		clickRow(screen, 9);
		screen.findViewById(R.id.btn_11).performClick();
		assertTrue(screen.isFinishing());
		// The tags arrive in the same save as request_type and request_scope, so waiting for them
		// is enough for both.
		idleUntilSetting("request_scope_tags", "[0]");
		assertEquals("1", String.valueOf(setting("request_type")));
		assertEquals("2", String.valueOf(setting("request_scope")));
		// shown again on the next visit
		screen = Robolectric.buildActivity(SettingsRequestActivity.class, opened.intent).setup().get();
		assertTrue(texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList("标准类型", "群组")));
	}

	@Test
	public void refusingRequestsHidesTheirOptionsAndTellsTheMenu() throws Exception {
		signedIn();
		// The auth extra 104 is the value this screen is opened with here.
		Intent intent = new Intent(context, SettingsRequestActivity.class).putExtra("activity_setting_auth", 104);
		SettingsRequestActivity screen = Robolectric.buildActivity(SettingsRequestActivity.class, intent).setup()
				.get();
		ListView list = (ListView) screen.findViewById(R.id.lst_setting);
		// Row 0 refuses requests: the list shrinks to three rows, and result code 11 is set before
		// the screen is confirmed.
		clickRow(screen, 0);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(11, shadowOf(screen).getResultCode());
		// the last row left is a heading, not the group creation it stands above
		clickRow(screen, 2);
		// Clicking the remaining heading starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.findViewById(R.id.btn_11).performClick();
		// The confirm button saves request_acceptable as false on the server and in the account
		// preferences.
		idleUntilSetting("request_acceptable", "false");
		assertFalse(AccountUtil.getRequestable(context));
	}

	@Test
	public void generalRowsOpenTheirScreensAndClearingChatHistoryAsksFirst() throws Exception {
		loggedIn();
		// Gives the chat store a conversation, so clearing it has something to remove.
		EMChatManager.getInstance().getConversation("ledi_friend");
		SettingsGeneralActivity general = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
		clickRow(general, 0);
		assertEquals(EmotionManageActivity.class.getName(), started(general));
		clickRow(general, 1);
		assertEquals(BackupRestoreActivity.class.getName(), started(general));

		// The first confirmation dialog is cancelled, and the conversation must survive.
		clickRow(general, 2);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btn_cancel).performClick();
		assertFalse(EMChatManager.getInstance().getAllConversations().isEmpty());
		clickRow(general, 2);
		ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("清空聊天记录"));
		// Confirming empties every conversation and shows the 清除聊天记录 toast.
		ask.findViewById(R.id.btn_1).performClick();
		assertTrue(EMChatManager.getInstance().getAllConversations().isEmpty());
		assertEquals("清除聊天记录", toast());
	}

	@Test
	public void aboutShowsTheVersionAndTheTourAgainClosesInsteadOfLoggingIn() {
		// No login is needed; the version text comes from CommonUtil.getVersion.
		SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
		assertTrue(texts(about.getWindow().getDecorView()).contains("乐递" + CommonUtil.getVersion()));
		clickRow(about, 1);
		Intent tour = shadowOf(about).getNextStartedActivity();
		// The tour is started with type 216.
		assertEquals(216, tour.getIntExtra("type", -1));

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tour).setup().get();
		// Opened with that type, the start button finishes the tour without starting another
		// screen.
		welcome.findViewById(R.id.start).performClick();
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}
}
