/*
 * Drives the team screens against the backend: the team list opened from the contact book's menu,
 * then the team editor creating a team, changing its members and deleting it. Each step is checked
 * on screen and again in the server's card data read by teamsOf.
 */
package com.eltatix.ledi;

import static com.eltatix.ledi.ContactsTest.book;
import static com.eltatix.ledi.ContactsTest.contact;
import static com.eltatix.ledi.ContactsTest.get;
import static com.eltatix.ledi.ContactsTest.page;
import static com.eltatix.ledi.ContactsTest.pager;
import static com.eltatix.ledi.ContactsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Teams: the list the book's menu opens, a new team with its members, a change of name and members, deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TeamTest extends ScreenTest {

	/**
	 * Builds the screen through its whole start-up with the given intent, then idles the main
	 * looper once so work posted during start-up is done before views are read.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	/** Saves the team on screen; answers the result it hands back. */
	private static int finish(ContactsTeamEditActivity edit, int button) throws Exception {
		edit.findViewById(button).performClick();
		// Only ll_1 raises a dialog, which must be confirmed with its second button before the
		// editor can finish.
		if (button == R.id.ll_1)
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
		// Waits until the editor finishes, so the result code read next is the one it set.
		idleUntil(edit::isFinishing);
		return shadowOf(edit).getResultCode();
	}

	/** The teams of the contact's card on the server. */
	private static List<String> teamsOf(int contact) throws Exception {
		List<String> names = new ArrayList<String>();
		for (JsonNode tag : get("/contacts/" + contact).get("data").get("tags"))
			names.add(tag.get("name").getTextValue());
		return names;
	}

	@Test
	public void teamIsMadeWithMembersChangedAndDeleted() throws Exception {
		loggedIn();
		int wang = contact("王五", newPhone(), "朋友");
		int li = contact("李四", newPhone(), "朋友");
		// a card in no team can join one
		contact("赵六", newPhone(), "");
		ContactsActivity book = book();
		book.findViewById(R.id.titlebar_set_btn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 2, 2);
		ContactsTeamActivity teams = open(ContactsTeamActivity.class, shadowOf(book).getNextStartedActivity());
		ListView list = (ListView) teams.findViewById(R.id.team_list);
		// 朋友 is shared by two of the cards made here; none of them is in 快递.
		assertEquals(List.of("朋友", "快递"), texts(list));

		teams.findViewById(R.id.btn_11).performClick();
		Intent create = shadowOf(teams).getNextStartedActivity();
		ContactsTeamEditActivity edit = open(ContactsTeamEditActivity.class, create);
		ListView members = (ListView) edit.findViewById(R.id.contacts_lst);
		assertEquals(List.of("L", "李四", "W", "王五", "Z", "赵六"), texts(members));
		edit.findViewById(R.id.card).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edt_content)).setText("同事");
		name.findViewById(R.id.btn_2).performClick();
		tap(members, "王五");
		// Saving a new team with one member returns 11 and adds 同事 to that card, after 朋友.
		assertEquals(11, finish(edit, R.id.ll_2));
		assertEquals(List.of("朋友", "同事"), teamsOf(wang));
		// The editor's result is handed to the team list by hand; only then does the list show the
		// new team.
		shadowOf(teams).receiveResult(create, 11, null);
		idle();
		assertEquals(List.of("朋友", "快递", "同事"), texts(list));
		ContactsActivity again = book();
		assertTrue(texts(again.findViewById(R.id.indicator)).contains("同事"));
		// The fourth page of the pager lists only the new team's member.
		pager(again).setCurrentItem(3);
		idle();
		assertEquals(List.of("W", "王五"), texts(page(again)));

		list.getChildAt(2).performClick();
		Intent change = shadowOf(teams).getNextStartedActivity();
		edit = open(ContactsTeamEditActivity.class, change);
		assertEquals("同事", ((TextView) edit.findViewById(R.id.team_name)).getText().toString());
		members = (ListView) edit.findViewById(R.id.contacts_lst);
		// Editing an existing team lists its members first, under a 群组成员 header, and then the
		// other cards.
		assertEquals(List.of("群组成员", "王五", "L", "李四", "Z", "赵六"), texts(members));
		// A tap toggles membership: the outsider joins and the member leaves, as the later teamsOf
		// checks show.
		tap(members, "李四");
		tap(members, "王五");
		assertEquals(11, finish(edit, R.id.ll_2));
		assertEquals(List.of("朋友"), teamsOf(wang));
		assertEquals(List.of("朋友", "同事"), teamsOf(li));

		// Reopening with the same intent loads the changed team. Deleting it returns 1101 and
		// removes 同事 from its remaining member's card.
		edit = open(ContactsTeamEditActivity.class, change);
		assertEquals(1101, finish(edit, R.id.ll_1));
		assertEquals(List.of("朋友"), teamsOf(li));
		shadowOf(teams).receiveResult(change, 1101, null);
		idle();
		assertEquals(List.of("朋友", "快递"), texts(list));
	}

	@Test
	public void newTeamNeedsANameAndCanBeAbandoned() throws Exception {
		loggedIn();
		ContactsTeamEditActivity edit = open(ContactsTeamEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactsTeamEditActivity.class));
		// with no cards to list, a search finds nothing
		type(edit, R.id.search_value, "王");
		edit.findViewById(R.id.ll_2).performClick();
		assertEquals("请填写群组名称",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_content)).getText().toString());
		// The name prompt stops the save, so leaving with ll_1 ends the editor with result 0,
		// Activity.RESULT_CANCELED.
		assertEquals(0, finish(edit, R.id.ll_1));
	}
}
