/*
 * Checks the screen that lists the phone's contacts who already have accounts. Contacts are
 * written to a RowsProvider registered under the contacts authority, and two of them get accounts
 * on the backend. The list must show only those two, under their initials. Tapping a row either
 * adds a friend at once or sends a request, depending on the other account's friend setting, and a
 * second tap finds nothing new. The backend's is_friend flags confirm the outcome.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.eltatix.ledi.RegisterActivityTest.contact;

import android.provider.ContactsContract;
import android.widget.ListView;

import com.eltatix.ledi.RegisterAddContactsActivity.MobileContact;
import com.eltatix.ledi.base.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterAddContactsActivityTest extends ScreenTest {

	/** Taps the contact's row. */
	static void tap(ListView list, String name) {
		// Clicks every row with that name, not only the first; when no row matches, nothing is
		// clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (((MobileContact) list.getItemAtPosition(i)).name.equals(name))
				list.performItemClick(null, i, i);
	}

	@Test
	public void contactsWithAccountsAreAddedAsFriends() throws Exception {
		Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
		String lei = newPhone(), mei = newPhone();
		// 李雷 takes friends without confirming them, 韩梅梅 confirms each
		call("PUT", "https://api.registration.example/account/setting?account_setting%5Bfriend_verify%5D=false&auth_token="
				+ account(lei));
		account(mei);
		contact("李雷", lei);
		contact("韩梅梅", "+86 " + mei);
		contact("路人", newPhone());
		contact("公司座机", "010-62345678");
		loggedIn();

		RegisterAddContactsActivity add = Robolectric.buildActivity(RegisterAddContactsActivity.class).setup().get();
		final ListView list = (ListView) add.findViewById(R.id.contacts_lst);
		idleUntil(() -> list.getCount() > 0);
		idle();
		List<String> shown = texts(list);
		// The contact saved with a +86 prefix still matches its account, while the number with no
		// account and the landline are left out.
		assertEquals(List.of("H", "韩梅梅", mei, "L", "李雷", lei), shown);
		assertFalse(shown.contains("路人"));

		tap(list, "李雷");
		idleUntil(() -> "已添加1位好友".equals(toast()));
		tap(list, "韩梅梅");
		idleUntil(() -> "已向1位用户发送好友请求".equals(toast()));
		tap(list, "韩梅梅");
		idleUntil(() -> "没有新的好友可添加".equals(toast()));
		String found = call("GET", "https://api.registration.example/accounts/is_accounts?tels[]=" + lei + "&tels[]=" + mei
				+ "&auth_token=" + Consts.CURRENT_USER_TOKEN);
		assertTrue(found.matches(".*\"tel\":\"" + lei + "\",\"is_friend\":true.*\"tel\":\"" + mei + "\",\"is_friend\":false.*"));
	}
}
