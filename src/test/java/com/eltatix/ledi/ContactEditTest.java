/*
 * Drives the contact-card screens against the test server under Robolectric, checking what each
 * screen shows and what the server then stores. Each test logs in, then builds every next screen
 * from the intent the previous one started, taking those intents in order from the shadow's
 * started-activity queue. Results go back by hand with receiveResult, so the calling screen
 * refreshes as it would on return. What a save stored is read back from the full contacts delta
 * rather than from the app's cache.
 */
package com.eltatix.ledi;

import static com.eltatix.ledi.ContactsTest.book;
import static com.eltatix.ledi.ContactsTest.contact;
import static com.eltatix.ledi.ContactsTest.get;
import static com.eltatix.ledi.ContactsTest.page;
import static com.eltatix.ledi.ContactsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Contact cards: a new one from the book's menu, opening one from the book, calling, messaging, editing, deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ContactEditTest extends ScreenTest {

	/**
	 * setup takes the screen through create, start and resume. The short sleep and idle then give
	 * the replies to requests started during setup time to land before the caller reads the
	 * screen.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		Thread.sleep(300);
		idle();
		return a;
	}

	/**
	 * Reads from the decor view, so the title bar's texts come along with the content's.
	 */
	static List<String> screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Saves the card on screen and answers what it hands back. */
	private static Intent save(final CommunicationEditActivity edit) throws Exception {
		// ll_2 is the card's save button. Finishing is the sign that the save request came back,
		// so nothing is read before then; the screen must hand back result code 11 with the saved
		// card.
		edit.findViewById(R.id.ll_2).performClick();
		idleUntil(edit::isFinishing);
		assertEquals(11, shadowOf(edit).getResultCode());
		return shadowOf(edit).getResultIntent();
	}

	/**
	 * Reads every contact of the logged-in account, since timestamp 0 asks for the whole delta,
	 * and answers the first with exactly this name. When none matches it answers null, so a caller
	 * that reads a field from it fails the test there.
	 */
	private static JsonNode stored(String name) throws Exception {
		for (JsonNode c : get("/contacts/delta?timestamp=0").get("data").get("contacts"))
			if (c.get("name").getTextValue().equals(name))
				return c;
		return null;
	}

	@Test
	public void newCardFromTheMenuIsSavedWithPhoneAddressAndTeam() throws Exception {
		loggedIn();
		ContactsActivity book = book();
		// The title bar button opens a menu dialog; its item at position 1 starts a new card.
		book.findViewById(R.id.titlebar_set_btn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
		Intent create = shadowOf(book).getNextStartedActivity();
		CommunicationEditActivity edit = open(CommunicationEditActivity.class, create);
		// The team of the book's current page, 朋友, comes preselected on the new card.
		assertEquals(List.of("朋友"), texts(edit.findViewById(R.id.team_name_value)));
		// a preselected team, unticked, stays so when its row is drawn again
		edit.findViewById(R.id.team_name_value).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		// The picker is opened once only to read its first team's id, which then goes into the
		// tags extra as a one-element JSON array so that the reopened picker starts with that team
		// ticked.
		ListView list = (ListView) open(ContactsTeamActivity.class, pick).findViewById(R.id.team_list);
		pick.putExtra("tags", "[" + ((JsonNode) list.getAdapter().getItem(0)).get("id") + "]");
		ContactsTeamActivity teams = open(ContactsTeamActivity.class, pick);
		list = (ListView) teams.findViewById(R.id.team_list);
		// Clicking sel_team unticks the row. The row is then drawn again from scratch, with no
		// view to recycle, which is when a stale tick would come back.
		list.getAdapter().getView(0, null, list).findViewById(R.id.sel_team).performClick();
		list.getAdapter().getView(0, null, list);
		teams.findViewById(R.id.btn_11).performClick();
		// "{}" means no team is ticked. That result is never passed to the edit screen, so the
		// card keeps 朋友, as the stored tags below show.
		assertEquals("{}", shadowOf(teams).getResultIntent().getStringExtra("tags"));
		type(edit, R.id.real_name, "陈七");
		edit.findViewById(R.id.add_tell).performClick();
		String tel = newPhone();
		type(edit, R.id.tell_value, tel);
		edit.findViewById(R.id.add_addr).performClick();
		edit.findViewById(R.id.addr_city).performClick();
		// picker_ok accepts the picker's initial choice; the test only needs some city to be
		// filled in.
		ShadowDialog.getLatestDialog().findViewById(R.id.picker_ok).performClick();
		String city = ((TextView) edit.findViewById(R.id.addr_city)).getText().toString();
		assertFalse(city.isEmpty());
		type(edit, R.id.addr_detail, "人民路1号");
		Intent saved = save(edit);

		JsonNode card = stored("陈七");
		assertEquals(tel, card.get("telephones").get(0).get("number").getTextValue());
		// The stored address is the city joined straight to the detail with nothing between them,
		// for example a city C gives C人民路1号.
		assertEquals(city + "人民路1号", card.get("addresses").get(0).get("addr").getTextValue());
		assertEquals("朋友", card.get("tags").get(0).get("name").getTextValue());
		// Result code 11 makes the book reload its page, after which the new name is listed.
		shadowOf(book).receiveResult(create, 11, saved);
		idle();
		assertTrue(texts(page(book)).contains("陈七"));
	}

	@Test
	public void cardWithoutANameIsNotSaved() throws Exception {
		loggedIn();
		// Opened directly with type 18 rather than through the book, since only the check on the
		// name is under test.
		Intent create = new Intent(RuntimeEnvironment.getApplication(), CommunicationEditActivity.class).putExtra("type", 18);
		CommunicationEditActivity edit = open(CommunicationEditActivity.class, create);
		// With the name empty the save shows an alert and the screen stays open, so there is no
		// finish to wait for.
		edit.findViewById(R.id.ll_2).performClick();
		assertEquals("联络人姓名不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void cardCallsInvitesIsEditedAndDeleted() throws Exception {
		loggedIn();
		String tel = newPhone();
		// The card is made through the API before the book opens, so the book's first sync brings
		// it.
		int id = contact("王五", tel, "朋友");
		ContactsActivity book = book();
		tap(page(book), "王五");
		Intent show = shadowOf(book).getNextStartedActivity();
		CommunicationDetailActivity card = open(CommunicationDetailActivity.class, show);
		assertTrue(screen(card).containsAll(List.of("王五", tel)));

		// ACTION_DIAL with a tel: URI only fills in the dialer; nothing is called.
		card.findViewById(R.id.express_contact_number).performClick();
		Intent dial = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + tel, dial.getDataString());
		// not a Ledi user: the message button invites the number
		card.findViewById(R.id.send_msg).performClick();
		Intent invite = shadowOf(card).getNextStartedActivity();
		assertEquals(MyInviteActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(tel, invite.getStringExtra("number"));

		card.findViewById(R.id.ll_2).performClick();
		Intent change = shadowOf(card).getNextStartedActivity();
		CommunicationEditActivity edit = open(CommunicationEditActivity.class, change);
		type(edit, R.id.real_name, "王老五");
		// swipeDown on the picker's wheel moves it off its first entry before picker_ok accepts.
		edit.findViewById(R.id.gender_value).performClick();
		MyAccountTest.swipeDown(ShadowDialog.getLatestDialog().findViewById(R.id.minute_pv));
		ShadowDialog.getLatestDialog().findViewById(R.id.picker_ok).performClick();
		// The saved card goes back to the detail screen, which then redraws with the new name; the
		// wait below covers that reload.
		shadowOf(card).receiveResult(change, 11, save(edit));
		idleUntil(() -> screen(card).contains("王老五"));
		assertEquals(tel, stored("王老五").get("telephones").get(0).get("number").getTextValue());
		// the gender goes as its code, 0 for 女士
		assertEquals(0, stored("王老五").get("gender").getIntValue());

		// ll_1 deletes the card. The screen finishes only after the server answers, with the toast
		// below.
		card.findViewById(R.id.ll_1).performClick();
		idleUntil(card::isFinishing);
		assertEquals("删除联系人成功", toast());
		// A null result intent is enough for the book to reload, after which the name is gone.
		shadowOf(book).receiveResult(show, 11, null);
		idle();
		assertFalse(texts(page(book)).contains("王老五"));
		assertEquals("联系人不存在", get("/contacts/" + id).get("message").getTextValue());
	}

	@Test
	public void friendsCardChatsOpensTheProfileAndKeepsTheAccountsPhone() throws Exception {
		loggedIn();
		// The friend is listed under a default nickname made of 用户 and the phone number from its
		// eighth character on: for a number such as 13800001234 that is 用户1234.
		String friend = ContactsTest.friend();
		String nickname = "用户" + friend.substring(7);
		ContactsActivity book = book();
		tap(page(book), nickname);
		CommunicationDetailActivity card = open(CommunicationDetailActivity.class, shadowOf(book).getNextStartedActivity());
		// The friend's card shows the nickname, the u-prefixed name and the phone number.
		assertTrue(screen(card).containsAll(List.of(nickname, "u" + friend, friend)));
		card.findViewById(R.id.send_msg).performClick();
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// A friend's message button opens a chat with an id starting with ledi_, where a plain
		// contact's sends an invite.
		assertTrue(chat.getStringExtra("userId").startsWith("ledi_"));
		card.findViewById(R.id.img_head).performClick();
		Intent profile = shadowOf(card).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(friend, profile.getStringExtra("tel"));

		card.findViewById(R.id.ll_2).performClick();
		CommunicationEditActivity edit = open(CommunicationEditActivity.class, shadowOf(card).getNextStartedActivity());
		type(edit, R.id.real_name, "老同学");
		save(edit);
		// the account's own number can't be edited on the card, and stays
		assertEquals(friend, stored("老同学").get("telephones").get(0).get("number").getTextValue());
	}
}
