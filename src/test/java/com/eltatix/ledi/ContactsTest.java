/*
 * Drives the contact book through Robolectric against the test server and also serves as the
 * helper set that other screen tests import. Data is seeded straight through the HTTP API: the
 * helper for contacts looks up a team's id, posts a card with it, and answers the new id. The book
 * is reached the way a user reaches it: the main screen is started with the token and left to
 * sync, then the side menu's third row is clicked. The started intent is built into a
 * ContactsActivity, and that is waited on until its pager has an adapter.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentAccount;
import com.eltatix.ledi.fragment.FragmentContact;
import com.eltatix.util.CommonUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The contact book as the side menu's 通讯录 row opens it: teams as pages, letter order, search, companies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ContactsTest extends ScreenTest {

	/**
	 * Base address of the test server's API, used by the JSON and raw request helpers.
	 */
	static final String API = "https://api.contacts-service.example";

	/** Sends a JSON body as the app's JSON requests do; answers the JSON text. */
	static JsonNode send(String method, String path, String json) throws Exception {
		// The whole body is written before the reply is read. HttpURLConnection throws from
		// getInputStream on an error status, so a rejected request fails the test instead of
		// yielding a node.
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setRequestMethod(method);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		return CommonUtil.jsonToNode(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * Sends the logged-in account's token with the request.
	 */
	static JsonNode get(String path) throws Exception {
		return api("GET", path, Consts.CURRENT_USER_TOKEN);
	}

	/** The id of the logged-in account's team. */
	static int team(String name) throws Exception {
		// Reads the teams from the full delta; -1 when no team has the name, and that -1 would
		// then be sent as the team id by the contact helper.
		for (JsonNode tag : get("/contacts/delta?timestamp=0").get("data").get("tags"))
			if (tag.get("name").getTextValue().equals(name))
				return tag.get("id").getIntValue();
		return -1;
	}

	/** A card in the logged-in account's book, in the team, with a mobile number; answers its id. */
	static int contact(String name, String tel, String team) throws Exception {
		// The body is built by plain concatenation, so name, tel and team must not contain quotes
		// or backslashes. Each card gets gender 男 and a single telephone of type 1.
		return send("POST", "/contacts", "{\"auth_token\":\"" + Consts.CURRENT_USER_TOKEN + "\",\"contact\":{\"name\":\""
				+ name + "\",\"gender\":\"男\",\"telephones\":[{\"type\":1,\"number\":\"" + tel + "\"}],\"tags\":["
				+ team(team) + "]}}").get("data").get("id").getIntValue();
	}

	/** A new account that takes friends without confirming them, made the logged-in account's friend; answers its tel. */
	static String friend() throws Exception {
		// The new account's token switches off friend_verify first, so the add below makes the two
		// friends at once, with no confirmation from the other side.
		String tel = newPhone();
		call("PUT", API + "/account/setting?account_setting%5Bfriend_verify%5D=false&auth_token=" + account(tel));
		call("PUT", API + "/friends/add?tel=" + tel + "&auth_token=" + Consts.CURRENT_USER_TOKEN);
		return tel;
	}

	/** The main screen, once synced, and the book its side menu's 通讯录 row opens. */
	static ContactsActivity book() throws Exception {
		// The book's cache must be filled first. Both the contact timestamp and the express
		// companies are stored by the main screen's sync, so both are waited for before the menu
		// is used.
		Intent main = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("auth_token",
				Consts.CURRENT_USER_TOKEN);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		final LocalCacheDB db = LocalCacheDB.getInstance(tabs);
		idleUntil(() -> db.getContent("timestamp", LocalCacheDB.TYPE_CONTACT_TIMESTAMP) != null
				&& db.getContent(LocalCacheDB.TYPE_EXPRESS_COMPANY) != null);
		FragmentAccount menu = (FragmentAccount) tabs.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// Row index 2 of the side menu opens the book, with type 0 as asserted below.
		menu.adapter.getView(2, null, menu.getListView()).performClick();
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(0, open.getIntExtra("type", -1));
		return shown(Robolectric.buildActivity(ContactsActivity.class, open).setup().get());
	}

	static ContactsActivity shown(final ContactsActivity book) throws Exception {
		// The pager gets its adapter only once the book's data is in. The sleep and idle then let
		// the first page draw its rows.
		idleUntil(() -> pager(book).getAdapter() != null);
		Thread.sleep(300);
		idle();
		return book;
	}

	static ViewPager pager(ContactsActivity book) {
		return (ViewPager) book.findViewById(R.id.pager);
	}

	/** The list of the page on screen. */
	static ListView page(ContactsActivity book) {
		// Takes the fragment that the pager's adapter answers for the current index and reads that
		// fragment's list.
		ViewPager pager = pager(book);
		return ((FragmentContact) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter())
				.getItem(pager.getCurrentItem())).mList;
	}

	static void tap(ListView list, String text) {
		// Only rows currently laid out are scanned. The child index doubles as the position, which
		// matches the adapter position only while the list is at its top, and header rows count as
		// children.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		throw new AssertionError(text + " not in " + texts(list));
	}

	@Test
	public void bookListsTheTeamInLetterOrderAndSearches() throws Exception {
		loggedIn();
		String friend = friend();
		int wang = contact("王五", newPhone(), "朋友");
		contact("李四", newPhone(), "朋友");
		contact("赵六", newPhone(), "快递");
		ContactsActivity book = book();
		List<String> shown = texts(book.findViewById(R.id.indicator));
		// The tabs are the account's teams followed by the yellow pages, 黄页.
		assertTrue(shown.toString(), shown.containsAll(List.of("朋友", "快递", "黄页")));
		// Each first letter is a header row above its names. The friend, with its default
		// nickname, sorts under Y, and the card in 快递 is absent because only the first team's page
		// is read.
		assertEquals(List.of("L", "李四", "W", "王五", "Y", "用户" + friend.substring(7)), texts(page(book)));

		book.findViewById(R.id.search_btn).performClick();
		// The filter keeps only matching cards, along with their letter header.
		type(book, R.id.search_value, "王");
		idle();
		assertEquals(List.of("W", "王五"), texts(page(book)));
		tap(page(book), "王五");
		Intent card = shadowOf(book).getNextStartedActivity();
		assertEquals(CommunicationDetailActivity.class.getName(), card.getComponent().getClassName());
		// The started card carries the contact's id from the server, so it matches what the
		// contact helper answered.
		assertEquals(wang, card.getIntExtra("id", -1));
	}

	@Test
	public void otherPagesShowTheTeamAndTheCompaniesAndChangesComeWithTheDelta() throws Exception {
		loggedIn();
		int zhao = contact("赵六", newPhone(), "快递");
		ContactsActivity book = book();
		// Page 1 is the 快递 team; page 2 lists the express companies.
		pager(book).setCurrentItem(1);
		idle();
		assertEquals(List.of("Z", "赵六"), texts(page(book)));
		pager(book).setCurrentItem(2);
		idle();
		assertTrue(texts(page(book)).contains("迅达快递"));
		tap(page(book), "迅达快递");
		Intent company = shadowOf(book).getNextStartedActivity();
		assertEquals(ContactsCompanyDetail.class.getName(), company.getComponent().getClassName());
		// The first company listed has id 1 on the test server.
		assertEquals(1, company.getIntExtra("id", -1));

		// changed elsewhere: the next opening shows the cached book, then what changed since
		contact("孙八", newPhone(), "快递");
		// These changes happen on the server only, after the first opening has cached the book.
		call("DELETE", API + "/contacts/" + zhao + "?auth_token=" + Consts.CURRENT_USER_TOKEN);
		send("POST", "/contact_tags", "{\"auth_token\":\"" + Consts.CURRENT_USER_TOKEN
				+ "\",\"contact_tag\":{\"name\":\"同事\",\"contact_ids\":[]}}");
		contact("周九", newPhone(), "同事");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class).putExtra("type", 0);
		// Opened directly, with no main screen sync; the book first shows its cache and then
		// applies the delta.
		ContactsActivity again = shown(Robolectric.buildActivity(ContactsActivity.class, open).setup().get());
		pager(again).setCurrentItem(1);
		// Waits until the delta is applied: 赵六 is removed and 孙八 is added on the same page.
		idleUntil(() -> texts(page(again)).equals(List.of("S", "孙八")));
		// a team made elsewhere comes as a tab of its own
		assertEquals(List.of("朋友", "快递", "黄页", "同事"), texts(again.findViewById(R.id.indicator)));
		pager(again).setCurrentItem(3);
		idleUntil(() -> texts(page(again)).equals(List.of("Z", "周九")));
	}

	@Test
	public void firstOpeningWithoutTheSyncLoadsTheWholeBook() throws Exception {
		loggedIn();
		contact("王五", newPhone(), "朋友");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class).putExtra("type", 0);
		// Nothing has synced yet, so the book must fetch everything itself.
		ContactsActivity book = shown(Robolectric.buildActivity(ContactsActivity.class, open).setup().get());
		assertEquals(List.of("W", "王五"), texts(page(book)));
		// One card on the server gives exactly one cached contact detail.
		assertEquals(1, LocalCacheDB.getInstance(book).getContent(LocalCacheDB.TYPE_CONTACT_DETAIL).size());
	}
}
