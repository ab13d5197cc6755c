/*
 * Tests the main tab screen against the test server. Each test logs in and then opens
 * MainTabActivity with the current token, as login does. It waits until the start-up sync has
 * written the contact timestamp and the company list to LocalCacheDB before doing anything. Tabs
 * are inspected through the activity manager that hosts them, read by reflection. The screens that
 * menus and results start are checked from Robolectric's queue of started intents rather than
 * being run. The tests also cover the new-content lights on tabs, logout and the back key.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentAccount;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest extends ScreenTest {

	/**
	 * The application context, which LocalCacheDB and AccountUtil are given here, so what a test
	 * saves is what the screen reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The main screen as login opens it, once its start-up sync is done. */
	private MainTabActivity open() throws Exception {
		Intent main = new Intent(context, MainTabActivity.class).putExtra("auth_token", Consts.CURRENT_USER_TOKEN);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		final LocalCacheDB db = LocalCacheDB.getInstance(context);
		// Both entries must be there before returning; otherwise later steps and cache assertions
		// would race the sync.
		idleUntil(() -> db.getContent("timestamp", LocalCacheDB.TYPE_CONTACT_TIMESTAMP) != null
				&& db.getContent(LocalCacheDB.TYPE_EXPRESS_COMPANY) != null);
		return tabs;
	}

	private static Activity currentTab(MainTabActivity tabs) {
		// Reads the manager of the tab's embedded activities by reflection; its current activity
		// belongs to the tab on screen.
		LocalActivityManager manager = ReflectionHelpers.getField(tabs, "mLocalActivityManager");
		return manager.getCurrentActivity();
	}

	/**
	 * Pops the next recorded start, so each call uses one entry and calls must follow the order of
	 * the starts.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensOnTheMarketTabAndSwitchesTabs() throws Exception {
		loggedIn();
		MainTabActivity tabs = open();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		assertEquals("mkt", host.getCurrentTabTag());
		assertTrue(currentTab(tabs) instanceof MarketActivity);
		// Tab indexes 0 to 2 hold these screens in this order; the market tab was already checked
		// as the default.
		Class<?>[] screens = { RequestActivity.class, ExpressActivity.class, MessageActivity.class };
		for (int i = 0; i < screens.length; i++) {
			host.setCurrentTab(i);
			idle();
			assertEquals(screens[i], currentTab(tabs).getClass());
			// isShown shows that the tab's view is attached and visible, not merely created.
			assertTrue(host.getCurrentView().isShown());
		}
	}

	@Test
	public void courierStartsOnTheRequestTab() throws Exception {
		loggedIn();
		// Saved before opening, because the screen picks its first tab from the account type when
		// it is created.
		AccountUtil.saveAccountType(context, 3);
		MainTabActivity tabs = open();
		assertTrue(currentTab(tabs) instanceof RequestActivity);
	}

	@Test
	public void startUpSyncsContactsCompaniesAndEmotions() throws Exception {
		loggedIn();
		open();
		LocalCacheDB db = LocalCacheDB.getInstance(context);
		// The timestamp is stored as text; a value above zero shows that the sync kept a server
		// time.
		assertTrue(Long.parseLong(db.getContent("timestamp", LocalCacheDB.TYPE_CONTACT_TIMESTAMP)) > 0);
		assertEquals(5, db.getContent(LocalCacheDB.TYPE_EXPRESS_COMPANY).size());
		// the account's teams come with the first sync
		assertEquals(2, db.getContent(LocalCacheDB.TYPE_CONTACTS_TAG).size());
		// the two emotion packs of the assets are unpacked and known
		assertTrue(new File(CommonUtil.getEmotionPath() + "303/relation.json").exists());
		assertEquals(2, db.getEmotionList(context).size());
	}

	@Test
	public void sideMenuShowsTheAccountAndOpensItsScreens() throws Exception {
		String tel = loggedIn();
		MainTabActivity tabs = open();
		FragmentAccount menu = (FragmentAccount) tabs.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		View header = menu.getView();
		// The header shows "u" plus the number, and a nickname from the number's tail: for
		// 13800001234, substring(7) gives 1234.
		assertTrue(texts(header).contains("u" + tel));
		assertTrue(texts(header).contains("用户" + tel.substring(7)));
		header.findViewById(R.id.list_head).performClick();
		assertEquals(MyAccountActivity.class.getName(), started(tabs));

		// Adapter positions 0 to 6 in order; position 5 is the settings row that the logout test
		// relies on.
		Class<?>[] rows = { SettingsRequestActivity.class, MyInviteActivity.class, ContactsActivity.class,
				MarketMallActivity.class, MyFavoriteActivity.class, SettingsActivity.class, FeedbackActivity.class };
		ListView list = menu.getListView();
		for (int i = 0; i < rows.length; i++) {
			// A fresh row, built with a null convertView, carries the click listener that starts
			// its screen.
			menu.adapter.getView(i, null, list).performClick();
			assertEquals(rows[i].getName(), started(tabs));
		}
	}

	@Test
	public void titleMenuScansAddsFriendsInvitesSearchesAndRanks() throws Exception {
		loggedIn();
		MainTabActivity tabs = open();
		Class<?>[] items = { CaptureActivity.class, ContactsNewFriendActivity.class, MyInviteActivity.class,
				BatchScanningSetActivity.class, SearchActivity.class, RanklistActivity.class };
		for (int i = 0; i < items.length; i++) {
			tabs.findViewById(R.id.btn_right).performClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			ListView list = (ListView) menu.findViewById(R.id.list);
			list.performItemClick(null, i, i);
			Intent next = shadowOf(tabs).getNextStartedActivity();
			assertEquals(items[i].getName(), next.getComponent().getClassName());
			assertFalse(menu.isShowing());
			if (i == 0) {
				// Only the scanner entry is checked for its type extra.
				assertEquals(3004, next.getIntExtra("type", -1));
			}
		}
	}

	@Test
	public void chatMessageLightsTheMessageTabUntilItOpens() throws Exception {
		loggedIn();
		MainTabActivity tabs = open();
		View light = tabs.findViewById(9902);
		assertEquals(View.GONE, light.getVisibility());
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setFrom("someone");
		message.addBody(new TextMessageBody("你好"));
		// Delivered through the chat manager; idle() lets the main looper run whatever the
		// delivery posted.
		EMChatManager.getInstance().receiveMessage(message);
		idle();
		assertEquals(View.VISIBLE, light.getVisibility());
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("msg");
		assertEquals(View.GONE, light.getVisibility());
	}

	@Test
	public void noticePollLightsTheRequestTabUntilItOpens() throws Exception {
		// A second account sends the request, so the logged-in one is the one that receives it.
		String other = newPhone();
		String otherToken = account(other);
		loggedIn();
		MainTabActivity tabs = open();
		View light = tabs.findViewById(9900);
		RequestTest.send(otherToken, AccountUtil.getAccountID(context), "帮我取个快递");
		// the first poll runs a minute after the start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The poll's answer comes over the network, so the test waits for the light instead of
		// checking it once.
		idleUntil(() -> light.getVisibility() == View.VISIBLE);
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("req");
		assertEquals(View.GONE, light.getVisibility());
	}

	@Test
	public void logoutFromSettingsEndsTheSession() throws Exception {
		loggedIn();
		MainTabActivity tabs = open();
		FragmentAccount menu = (FragmentAccount) tabs.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		menu.adapter.getView(5, null, menu.getListView()).performClick();
		Intent settings = shadowOf(tabs).getNextStartedActivity();
		// A RESULT_OK answer to the settings intent makes the main screen clear the password and
		// token, open login and finish.
		shadowOf(tabs).receiveResult(settings, Activity.RESULT_OK, null);
		Intent login = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(8888, login.getIntExtra("type", -1));
		assertEquals("", AccountUtil.getAccountPassword(context));
		assertEquals("", Consts.CURRENT_USER_TOKEN);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void backOnATabAsksBeforeLeaving() throws Exception {
		loggedIn();
		MainTabActivity tabs = open();
		// as on a device, the shown tab's window has the focus and gets the key
		((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentView().requestFocus();
		// The first back press only warns with a toast; neither the main screen nor the tab
		// activity finishes.
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出乐递", toast());
		assertFalse(tabs.isFinishing());
		assertFalse(currentTab(tabs).isFinishing());
	}
}
