/*
 * Robolectric tests that open UserDetailActivity through an intent holding a phone number under
 * "tel" and a chat id, which may be null, under "easemob_uid". They then click its views and check
 * both the screen and the server's records, read over HTTP with the shared API base. Each test
 * first calls loggedIn; accounts for other users come from newPhone and account. Waiting relies on
 * settle and idleUntil, so assertions run only after the awaited toast or load.
 */
package com.eltatix.ledi;

import static com.eltatix.ledi.ContactsTest.API;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Another account's page, opened as a contact card opens it (tel and chat id): friend or not, chat, call, follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class UserDetailTest extends ScreenTest {

	/**
	 * setup() takes the activity through create, start and resume, and settle() runs before the
	 * page is returned. With chatId null, the "easemob_uid" extra is still put, holding null.
	 */
	static UserDetailActivity open(String tel, String chatId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("tel", tel)
				.putExtra("easemob_uid", chatId);
		UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
		settle();
		return page;
	}

	static String text(UserDetailActivity page, int id) {
		// Throws ClassCastException if the id's view is not a TextView.
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void strangerIsAskedToBeAFriend() throws Exception {
		loggedIn();
		String other = newPhone(), token = account(other);
		UserDetailActivity page = open(other, null);
		// The expected name keeps the number from index 7 on: for 13800001234, substring(7) gives
		// "1234".
		assertEquals("用户" + other.substring(7), text(page, R.id.real_name));
		assertEquals("u" + other, text(page, R.id.ledi_id_value));
		assertEquals(View.GONE, page.findViewById(R.id.user_tabbottom).getVisibility());
		View add = page.findViewById(R.id.add_friend);
		add.performClick();
		// The visibility check waits for this toast, so it sees the page after the add request has
		// answered.
		idleUntil(() -> "添加好友成功".equals(toast()));
		assertEquals(View.GONE, add.getVisibility());
		// it asks to confirm friends: the request waits on its side
		String requests = call("GET", API + "/friends/new_friends?auth_token=" + token);
		assertTrue(requests, requests.contains("\"from_me\":false,\"is_deal\":false"));
	}

	@Test
	public void friendsPageShowsTheTeamChatsAndCalls() throws Exception {
		loggedIn();
		String friend = ContactsTest.friend();
		// The chat id is read from the friend's profile at data.account.easemob_uid, using the
		// current user's token, so the page gets the same id a contact card would pass.
		String chatId = CommonUtil.jsonToNode(call("GET", API + "/chats/profile?tel=" + friend + "&auth_token="
				+ Consts.CURRENT_USER_TOKEN)).get("data").get("account").get("easemob_uid").getTextValue();
		UserDetailActivity page = open(friend, chatId);
		assertEquals(View.VISIBLE, page.findViewById(R.id.user_tabbottom).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.add_friend).getVisibility());
		// The expected group text ends with a space.
		assertEquals("朋友 ", text(page, R.id.group_value));
		page.findViewById(R.id.user_message).performClick();
		// getNextStartedActivity removes the intent it returns, so the later call at the phone
		// click sees only the dial intent.
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(chatId, chat.getStringExtra("userId"));
		page.findViewById(R.id.user_phone).performClick();
		assertEquals("tel:" + friend, shadowOf(page).getNextStartedActivity().getDataString());
	}

	@Test
	public void friendsCardIsSentFromThePagesMenu() throws Exception {
		loggedIn();
		String friend = ContactsTest.friend();
		UserDetailActivity page = open(friend, null);
		page.findViewById(R.id.titlebar_set_btn).performClick();
		// The title-bar button opens a dialog; its list item at position 1 must be the card entry.
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals("发送名片", menu.getAdapter().getItem(1));
		menu.performItemClick(null, 1, 1);
		IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(14, pick.intent.getIntExtra("type", -1));
		// Answering the picker with result code 11 and userId "other" makes the page send the card
		// into the "other" conversation, whose last message is then examined.
		shadowOf(page).receiveResult(pick.intent, 11, new Intent().putExtra("userId", "other"));
		EMMessage card = EMChatManager.getInstance().getConversation("other").getLastMessage();
		assertEquals(3, card.getIntAttribute("msg_ext_type", -1));
		assertEquals(friend, card.getStringAttribute("msg_ext_card_id", null));
		assertEquals(EMMessage.Status.SUCCESS, card.status);
	}

	@Test
	public void accountIsFollowedAndUnfollowed() throws Exception {
		loggedIn();
		String other = newPhone();
		account(other);
		UserDetailActivity page = open(other, null);
		View follow = page.findViewById(R.id.follow);
		follow.performClick();
		idleUntil(() -> "成功关注对方了".equals(toast()));
		// The follow state is read from the drawable resource the button's background was built
		// from.
		assertEquals(R.drawable.contact_btn_attention_cancel, shadowOf(follow.getBackground()).getCreatedFromResId());
		// ContactsTest.get reads the follow list as the logged-in user; the followed account must
		// be its first entry.
		assertEquals("u" + other, ContactsTest.get("/activities/followers").get("data").get(0).get("account").get("username")
				.getTextValue());
		follow.performClick();
		idleUntil(() -> "成功取消关注对方了".equals(toast()));
		assertEquals(R.drawable.contact_btn_attention_add, shadowOf(follow.getBackground()).getCreatedFromResId());
		assertEquals(0, ContactsTest.get("/activities/followers").get("data").size());
	}

	@Test
	public void ownPageHasNoFriendButtonAndAnUnknownNumberIsToldOf() throws Exception {
		String me = loggedIn();
		UserDetailActivity page = open(me, null);
		assertEquals("u" + me, text(page, R.id.ledi_id_value));
		assertEquals(View.GONE, page.findViewById(R.id.add_friend).getVisibility());
		// The follow button is INVISIBLE, not GONE, so it still takes its place in the layout.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.follow).getVisibility());
		// This number never gets an account, so opening it must end in the not-found toast; the
		// returned page is not used.
		open(newPhone(), null);
		assertEquals("没有找到这个用户", toast());
	}
}
