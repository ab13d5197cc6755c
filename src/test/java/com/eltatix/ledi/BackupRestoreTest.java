/*
 * Checks that backing up and restoring brings back a deleted conversation, using ChatScreenTest's
 * logged-in account and a friend in the contact book. The first test builds a conversation with
 * one received text and one sent text, backs it up to a file named after the account's chat id,
 * deletes the conversation from the chat manager, restores it, and reads the messages back. The
 * second test presses restore without making a backup first and expects the conversation to stay
 * as it was.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.eltatix.util.AccountUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest extends ChatScreenTest {

	/**
	 * Joins the body of each message in conversation order, with '|' after each one, so "你好" then
	 * "先备份" gives "你好|先备份|". The cast means every message here must be a text message.
	 */
	private static String texts(EMConversation conversation) {
		StringBuilder s = new StringBuilder();
		for (EMMessage m : conversation.getAllMessages())
			s.append(((TextMessageBody) m.getBody()).getMessage()).append('|');
		return s.toString();
	}

	@Test
	public void restoredConversationsAreBack() throws Exception {
		loggedIn();
		JsonNode li = friend();
		receive(li, "你好");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(context, ChatActivity.class).putExtra("userId", uid(li))).setup().get();
		type(chat, R.id.edit_content, "先备份");
		chat.findViewById(R.id.btn_send).performClick();

		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		screen.findViewById(R.id.btn_backup).performClick();
		assertEquals("备份成功。", toast());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Ledi/backup/" + AccountUtil.getEasemobUid(context)
				+ ".db").exists());

		// Once the conversation is deleted from the chat manager, the restore is the only way its
		// two messages can come back.
		EMChatManager.getInstance().deleteConversation(uid(li), false);
		screen.findViewById(R.id.btn_restore).performClick();
		assertEquals("恢复成功。", toast());
		// After a restore, the chat service must still be connected.
		assertTrue(EMChatManager.getInstance().isConnected());
		assertEquals("你好|先备份|", texts(EMChatManager.getInstance().getConversation(uid(li))));
		ListView list = (ListView) messageTab().findViewById(android.R.id.list);
		// A freshly built message tab shows the conversation's last message, the sent "先备份", as
		// the second text of its first row.
		assertEquals("先备份", rows(list).get(0).get(1));
	}

	@Test
	public void restoreWithoutABackupKeepsTheConversations() throws Exception {
		loggedIn();
		JsonNode li = friend();
		receive(li, "你好");
		Robolectric.buildActivity(BackupRestoreActivity.class).setup().get().findViewById(R.id.btn_restore).performClick();
		assertEquals("你好|", texts(EMChatManager.getInstance().getConversation(uid(li))));
	}
}
