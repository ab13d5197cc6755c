/*
 * Drives the chat screen's message tab under Robolectric and checks the conversation list after
 * messages arrive, and after a row's long-press menu pins, unpins or deletes a conversation. Each
 * test logs in, makes friends and delivers messages through inherited helpers, then opens the tab.
 * It reads rows through list and row. The field messages holds the tab that menu and later reads
 * go to.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends ChatScreenTest {

	/**
	 * The tab opened by the current test. Each test sets it before calling menu, because menu
	 * reads through it. When a test opens the tab again, reassigning this field makes later reads
	 * follow the new tab.
	 */
	private MessageActivity messages;

	/**
	 * Calls rows on the list before returning it and discards the result.
	 */
	private ListView list(MessageActivity messages) {
		ListView list = (ListView) messages.findViewById(android.R.id.list);
		rows(list);
		return list;
	}

	private List<String> row(ListView list, int position) {
		return rows(list).get(position);
	}

	private static String nick(JsonNode account) {
		return account.get("nickname").getTextValue();
	}

	@Test
	public void conversationsShowThePersonTheLastMessageAndUnread() throws Exception {
		loggedIn();
		JsonNode li = friend(), wang = friend();
		receive(li, "你好");
		receive(wang, "明天见");
		receive(li, "在吗");
		// someone not in the contact book is not listed
		receive(person(), "打扰了");

		ListView list = list(messages = messageTab());
		assertEquals(nick(li), row(list, 0).get(0));
		assertEquals("在吗", row(list, 0).get(1));
		assertEquals(nick(wang), row(list, 1).get(0));
		assertEquals("明天见", row(list, 1).get(1));
		// Only two rows carry text, so position 2 gives an empty list. The message from the person
		// outside the contact book added no row.
		assertTrue(row(list, 2).isEmpty());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.img_unread).getVisibility());
	}

	/** Opens the row's menu with a long press, as the list does. */
	private View menu(ListView list, int position) {
		// Passes the position as both position and id. It idles before looking the row up again
		// through list(messages), so the lookup sees the list after the long press has been
		// handled.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		idle();
		View menu = list(messages).getChildAt(position).findViewById(R.id.mnu_longpress);
		assertEquals(View.VISIBLE, menu.getVisibility());
		return menu;
	}

	@Test
	public void pinnedConversationsComeFirstUntilUnpinned() throws Exception {
		loggedIn();
		JsonNode li = friend(), wang = friend();
		receive(li, "早");
		receive(wang, "晚安");
		messages = messageTab();
		final ListView list = list(messages);
		assertEquals(nick(wang), row(list, 0).get(0));

		menu(list, 1).findViewById(R.id.txt_stick).performClick();
		// Row 1 is li's conversation, because wang's message is newer. Pinning it only moves li to
		// the top after idling, so the test waits for the reorder rather than asserting at once.
		idleUntil(() -> nick(li).equals(row(list(messages), 0).get(0)));
		// the server keeps the pin: a new start shows it first too
		final ListView again = list(messages = messageTab());
		idleUntil(() -> nick(li).equals(row(list(messages), 0).get(0)));

		TextView unpin = (TextView) menu(again, 0).findViewById(R.id.txt_stick);
		// Once a conversation is pinned, the same menu item shows the unpin label.
		assertEquals("取消置顶", unpin.getText().toString());
		unpin.performClick();
		idleUntil(() -> nick(wang).equals(row(list(messages), 0).get(0)));
	}

	@Test
	public void deletedConversationLeavesTheList() throws Exception {
		loggedIn();
		JsonNode li = friend(), wang = friend();
		receive(li, "早");
		receive(wang, "晚安");
		messages = messageTab();
		menu(list(messages), 0).findViewById(R.id.txt_delete).performClick();
		idle();
		ListView list = list(messages);
		assertEquals(nick(li), row(list, 0).get(0));
		assertTrue(row(list, 1).isEmpty());
		// The conversation disappears from the chat SDK's conversation map as well as from the
		// list; the check uses the deleted friend's uid as the key.
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(uid(wang)));
	}
}
