/*
 * Exercises the chat screens on top of ChatScreenTest: messages are put into the chat manager, and
 * the message tab is built under the main screen so that rows can be clicked. The first test opens
 * a chat from a conversation row and checks the shown rows, the unread count, sending, the
 * blank-text rule, and the tab's last-message column after a pause and resume. The second test
 * sends a small emotion, a big emotion and a picture chosen on the pictures screen. The third test
 * opens a person's page from a conversation's head image and from a code typed into the scanning
 * screen, then tries an unknown code.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.CommonUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatScreenTest {

	@Test
	public void chatFromAConversationShowsAndSendsMessages() throws Exception {
		loggedIn();
		JsonNode li = friend();
		receive(li, "你好");
		receive(li, "快递到了吗");
		MessageActivity messages = messageTab();
		ListView list = (ListView) messages.findViewById(android.R.id.list);
		rows(list);
		// rows lays out the list first, so getChildAt(0) returns a view before the click.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The tab's parent is the main screen, so the chat it starts is recorded on tabs rather
		// than on the tab itself.
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(uid(li), open.getStringExtra("userId"));

		assertEquals(li.get("nickname").getTextValue(), open.getStringExtra("nickname"));

		// the messages so far, read now
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView lines = (ListView) chat.findViewById(R.id.list_chat);
		// Each incoming row shows the sender's nickname, "用户" plus the phone number from its
		// eighth character on, followed by the text.
		assertEquals("[[用户" + tel(li).substring(7) + ", 你好], [用户" + tel(li).substring(7) + ", 快递到了吗]]",
				rows(lines).toString());
		// Building the chat screen marks the conversation's messages as read, so its unread count
		// drops to 0.
		assertEquals(0, EMChatManager.getInstance().getConversation(uid(li)).getUnreadMsgCount());

		type(chat, R.id.edit_content, "刚到，谢谢");
		chat.findViewById(R.id.btn_send).performClick();
		idle();
		// The sent message becomes the third row (index 2), which shows only the text, and the
		// edit box is cleared.
		assertEquals("[刚到，谢谢]", rows(lines).get(2).toString());
		assertEquals("", ((EditText) chat.findViewById(R.id.edit_content)).getText().toString());
		// blank text is not sent
		type(chat, R.id.edit_content, "  ");
		chat.findViewById(R.id.btn_send).performClick();
		// A text of two spaces adds no row, so the count stays at 3.
		assertEquals(3, rows(lines).size());

		// back on the list
		tab.pause().resume();
		// After the tab is paused and resumed, the conversation row's second text is the message
		// just sent.
		assertEquals("刚到，谢谢", rows(list).get(0).get(1));
	}

	@Test
	public void emotionsFromThePanelAndAPictureAreSent() throws Exception {
		loggedIn();
		JsonNode li = friend();
		MessageActivity messages = messageTab();
		Intent open = new Intent(context, ChatActivity.class).putExtra("userId", uid(li)).putExtra("nickname",
				li.get("nickname").getTextValue());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView lines = (ListView) chat.findViewById(R.id.list_chat);
		chat.findViewById(R.id.btn_emotion).performClick();
		idle();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.panel_emotion).getVisibility());

		// a small emotion goes into the text, shown as its picture
		EditText edit = (EditText) chat.findViewById(R.id.edit_content);
		edit.append("好的"); // typed: the cursor stays at the end
		// The first emotion of page 0 goes in after the typed text as the code "[303_smile]",
		// shown through an ImageSpan.
		pick(grid(chat, 0), 0);
		assertEquals("好的[303_smile]", edit.getText().toString());
		assertTrue(hasPicture(edit.getText()));
		chat.findViewById(R.id.btn_send).performClick();
		idle();
		rows(lines);
		TextView sent = (TextView) lines.getChildAt(0).findViewById(R.id.txt_content);
		assertEquals("好的[303_smile]", sent.getText().toString());
		assertTrue(hasPicture(sent.getText()));

		// a big one is sent at once and shown as a picture
		pick(grid(chat, 1), 1);
		// The big emotion is the second row. It shows the image view and hides the text view.
		rows(lines);
		assertEquals(View.VISIBLE, lines.getChildAt(1).findViewById(R.id.img_content).getVisibility());
		assertEquals(View.GONE, lines.getChildAt(1).findViewById(R.id.txt_content).getVisibility());

		// a picture picked on the pictures screen
		chat.findViewById(R.id.btn_picture).performClick();
		Intent pickPicture = shadowOf(chat).getNextStartedActivity();
		assertEquals(GoodsPicturesActivity.class.getName(), pickPicture.getComponent().getClassName());
		// A 40×30 PNG is written to the cache directory, and its path is handed back as the result
		// from the pictures screen under select_only_one_picture.
		File picture = new File(context.getCacheDir(), "parcel.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(chat).receiveResult(pickPicture, Activity.RESULT_OK,
				new Intent().putExtra("select_only_one_picture", picture.getPath()));
		idle();
		rows(lines);
		assertEquals(View.VISIBLE, lines.getChildAt(2).findViewById(R.id.img_content).getVisibility());
		// The conversation holds three messages: the small-emotion text, the big emotion, and the
		// picture.
		assertEquals(3, EMChatManager.getInstance().getConversation(uid(li)).getMsgCount());

		// the list shows the last one
		tab.pause().resume();
		ListView list = (ListView) messages.findViewById(android.R.id.list);
		// A picture as the last message shows as "发送了一张图片" in the conversation row.
		assertEquals("发送了一张图片", rows(list).get(0).get(1));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aPersonsPageShowsTheProfileFromAConversationOrTheirCode() throws Exception {
		loggedIn();
		final JsonNode li = friend();
		receive(li, "你好");
		MessageActivity messages = messageTab();
		ListView list = (ListView) messages.findViewById(android.R.id.list);
		rows(list);
		// Clicking the row's head image starts the person's page from the message tab.
		list.getChildAt(0).findViewById(R.id.img_head).performClick();
		final UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class,
				shadowOf(messages).getNextStartedActivity()).setup().get();
		// The nickname appears once the page has loaded. The ledi id should then equal the
		// account's username.
		idleUntil(() -> text(page, R.id.nick_name_value).equals(li.get("nickname").getTextValue()));
		assertEquals(li.get("username").getTextValue(), text(page, R.id.ledi_id_value));

		// someone's code picture, read on the scanning screen (typed here: no camera)
		String tel = newPhone();
		// account returns the new account's token, and its own profile fetched with that token
		// carries the qrtoken typed below.
		String token = account(tel);
		String qrtoken = CommonUtil.jsonToNode(call("GET", "https://api.sample-host.example/chats/my_profile?auth_token="
				+ token)).get("data").get("account").get("qrtoken").getTextValue();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
				new Intent(context, CaptureActivity.class).putExtra("type", 3004)).setup().get();
		type(capture, R.id.capture_code, qrtoken);
		capture.findViewById(R.id.capture_confirm).performClick();
		final UserDetailActivity scanned = Robolectric.buildActivity(UserDetailActivity.class,
				shadowOf(capture).getNextStartedActivity()).setup().get();
		// The page found through the code shows the ledi id as "u" followed by the phone number.
		idleUntil(() -> text(scanned, R.id.ledi_id_value).equals("u" + tel));

		// a code no one has
		Robolectric.buildActivity(UserDetailActivity.class,
				new Intent(context, UserDetailActivity.class).putExtra("qrtoken", "0000")).setup();
		idleUntil(() -> "没有找到这个用户".equals(toast()));
	}
}
