/*
 * Blocks new accounts through the backend API and then checks the black list screens against the
 * server's lists. The management screen is reached the way a user reaches it, through the contact
 * book's menu dialog. Its request and message tabs are checked by their row texts, and removing an
 * account is checked against the server's list for each type. A second test switches the rows of
 * the add screen on and off and reads which drawable resource each row's icon was made from.
 */
package com.eltatix.ledi;

import static com.eltatix.ledi.ContactsTest.API;
import static com.eltatix.ledi.ContactsTest.get;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltatix.ledi.base.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The black lists by type (BlackListManageActivity) and the four rows of AddToBlackListActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BlackListTest extends ScreenTest {

	/** A new account, with its profile or without (no nickname yet), put on the logged-in account's black list of the type; answers its nickname. */
	private static String blocked(int type, boolean profile) throws Exception {
		String tel = newPhone();
		if (profile)
			account(tel);
		else
			signUp(tel, "secret1");
		// Looks up the new account's id by phone number and takes the first entry in the answer's
		// data.
		int id = get("/accounts/is_accounts?tels[]=" + tel).get("data").get(0).get("id").getIntValue();
		call("POST", API + "/black_list/add?account_id=" + id + "&type=" + type + "&auth_token=" + Consts.CURRENT_USER_TOKEN);
		// The nickname is "用户" followed by the phone number from its eighth character on, so an
		// 11-digit number ending in 1234 gives "用户1234". An account without a profile answers "".
		return profile ? "用户" + tel.substring(7) : "";
	}

	/** The black lists as the contact book's menu opens them. */
	private static BlackListManageActivity open() throws Exception {
		ContactsActivity book = ContactsTest.book();
		book.findViewById(R.id.titlebar_set_btn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 4, 4);
		Intent next = shadowOf(book).getNextStartedActivity();
		assertEquals(BlackListManageActivity.class.getName(), next.getComponent().getClassName());
		BlackListManageActivity screen = Robolectric.buildActivity(BlackListManageActivity.class, next).setup().get();
		// The request tab being selected means the screen has set itself up. The 300 ms sleep and
		// the extra idle let work posted after that run before the lists are read.
		idleUntil(() -> screen.findViewById(R.id.request).isSelected());
		Thread.sleep(300);
		idle();
		return screen;
	}

	@Test
	public void listsShowEachTypeAndAnAccountIsRemoved() throws Exception {
		loggedIn();
		// One account with a profile goes on the type 0 list and one on the type 2 list. The
		// account added next has no profile and also goes on the type 0 list.
		String requests = blocked(0, true), contacts = blocked(2, true);
		blocked(0, false);
		BlackListManageActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The request tab should show the "Y" heading, the nickname of the type 0 account, and "#"
		// for the account without a nickname.
		assertEquals(List.of("Y", requests, "#"), texts(list));
		// The message tab switches the list to the type 2 account only.
		screen.findViewById(R.id.message).performClick();
		idle();
		assertEquals(List.of("Y", contacts), texts(list));

		// Pressing the first row's sel_user button removes the account. The server's type 2 list
		// should then be empty, while both type 0 entries stay.
		list.getChildAt(0).findViewById(R.id.sel_user).performClick();
		idleUntil(() -> "移除成功".equals(toast()));
		assertEquals(List.of(), texts(list));
		assertEquals(0, get("/black_list?type=2").get("data").size());
		assertEquals(2, get("/black_list?type=0").get("data").size());
	}

	@Test
	public void addingRowsSwitchOnAndOff() throws Exception {
		loggedIn();
		AddToBlackListActivity screen = Robolectric.buildActivity(AddToBlackListActivity.class).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.lst_setting);
		assertEquals(List.of("请求", "快递", "消息", "集市"), texts(rows));
		// Clicking row 1 (快递) turns its icon on and leaves row 0 off. A second click on row 1
		// turns it off again.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals(R.drawable.list_on_icon, icon(rows, 1));
		assertEquals(R.drawable.list_off_icon, icon(rows, 0));
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals(R.drawable.list_off_icon, icon(rows, 1));
	}

	private static int icon(ListView rows, int row) {
		// Reads the row view's private imageView field by reflection. The shadow of its drawable
		// then gives the resource id the drawable was created from.
		ImageView icon = ReflectionHelpers.getField(rows.getChildAt(row), "imageView");
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
