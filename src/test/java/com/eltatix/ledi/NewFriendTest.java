/*
 * Tests the new-friends screen against a running service: reaching it from the contact book's
 * title button and dialog, accepting a pending request, searching by id, and adding friends found
 * among the phone's contacts. open builds the screen and waits until its list shows text. list and
 * row then locate rows by their visible texts. friends asks the service, through ContactsTest.get,
 * whether a given number's account is a friend.
 */
package com.eltatix.ledi;

import static com.eltatix.ledi.ContactsTest.API;
import static com.eltatix.ledi.ContactsTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** New friends: requests to accept, finding an account by its Ledi id, friends among the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NewFriendTest extends ScreenTest {

	/**
	 * Returns only after the list shows some text, so callers can look up rows by text without
	 * racing the first load.
	 */
	private static ContactsNewFriendActivity open() throws Exception {
		ContactsNewFriendActivity screen = Robolectric.buildActivity(ContactsNewFriendActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactsNewFriendActivity.class)).setup().get();
		idleUntil(() -> !texts(list(screen)).isEmpty());
		return screen;
	}

	private static ListView list(ContactsNewFriendActivity screen) {
		return (ListView) screen.findViewById(R.id.contacts_lst);
	}

	/** The row showing the text. */
	private static View row(ListView list, String text) {
		// Searches only the list's laid-out children. The tall screen set by the class's
		// qualifiers leaves room for more of them.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		// The failure message carries the list's texts, so a missing row shows what was there
		// instead.
		throw new AssertionError(text + " not in " + texts(list));
	}

	private static boolean friends(String tel) throws Exception {
		// Reads only the first entry of data, which matches the single number put in tels[].
		return ContactsTest.get("/accounts/is_accounts?tels[]=" + tel).get("data").get(0).get("is_friend").getBooleanValue();
	}

	@Test
	public void requestIsAcceptedAndTheFriendJoinsTheBook() throws Exception {
		String me = loggedIn();
		// Keeps the token left by login. The request to asked is sent with it, so asked's row
		// shows as waiting for the other side.
		String mine = Consts.CURRENT_USER_TOKEN;
		String asker = newPhone(), asked = newPhone();
		// asker's own token sends the request to my number, giving the pending request this test
		// accepts.
		call("PUT", API + "/friends/add?tel=" + me + "&auth_token=" + account(asker));
		account(asked);
		call("PUT", API + "/friends/add?tel=" + asked + "&auth_token=" + mine);
		ContactsActivity book = book();
		// The title button opens a dialog; clicking its first list item must start the new-friends
		// screen.
		book.findViewById(R.id.titlebar_set_btn).performClick();
		((ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(ContactsNewFriendActivity.class.getName(),
				shadowOf(book).getNextStartedActivity().getComponent().getClassName());

		ContactsNewFriendActivity screen = open();
		ListView list = list(screen);
		assertEquals(List.of("用户" + asked.substring(7), "等待确认"), texts(row(list, "用户" + asked.substring(7))));
		View request = row(list, "用户" + asker.substring(7));
		request.findViewById(R.id.btn_action).performClick();
		// Accepting changes the row's texts to the added label. After that, the service reports
		// the asker as a friend.
		idleUntil(() -> texts(row(list, "用户" + asker.substring(7))).contains("已添加"));
		assertTrue(friends(asker));
		// the friend's card comes with the sync that follows
		idleUntil(() -> String.valueOf(LocalCacheDB.getInstance(screen).getContent(LocalCacheDB.TYPE_CONTACT_DETAIL))
				.contains(asker));
	}

	@Test
	public void accountIsFoundByItsLediId() throws Exception {
		loggedIn();
		String other = newPhone();
		account(other);
		ContactsNewFriendActivity screen = open();
		EditText search = (EditText) screen.findViewById(R.id.search_value);
		search.setText("nobody" + other);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A search that matches no account puts a not-found row naming the query into the list.
		idleUntil(() -> texts(list(screen)).contains("未找到有关 nobody" + other + " 的用户"));

		// A search that finds an account opens its profile screen instead of listing it. The
		// account extra is JSON holding the tel.
		search.setText("u" + other);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getStringExtra("account").contains("\"tel\":\"" + other + "\""));
	}

	@Test
	public void friendsAmongThePhonesContactsAreAdded() throws Exception {
		// RowsProvider is installed under the contacts authority, so RegisterActivityTest.contact
		// can insert phone numbers here.
		Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
		String other = newPhone();
		// With friend_verify false on other's account, adding other needs no acceptance, so the
		// service reports a friendship straight after the click.
		call("PUT", API + "/account/setting?account_setting%5Bfriend_verify%5D=false&auth_token=" + account(other));
		RegisterActivityTest.contact("韩梅梅", other);
		// This contact's fresh number has no account, so only the first contact should be listed.
		RegisterActivityTest.contact("路人", newPhone());
		loggedIn();
		ContactsNewFriendActivity screen = open();
		ListView list = list(screen);
		row(list, "查看手机通讯录中的好友").performClick();
		idleUntil(() -> texts(list).contains("手机通讯录:韩梅梅"));
		// Exactly one result row, pairing the account's name with its contact label.
		assertEquals(List.of("用户" + other.substring(7), "手机通讯录:韩梅梅"), texts(list));
		row(list, "手机通讯录:韩梅梅").findViewById(R.id.btn_action).performClick();
		// The row's action button turns invisible once the add succeeds.
		idleUntil(() -> row(list, "手机通讯录:韩梅梅").findViewById(R.id.btn_action).getVisibility() == View.INVISIBLE);
		assertTrue(friends(other));
	}
}
