package com.eltatix.ledi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.CommonUtil;

import org.codehaus.jackson.JsonNode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the chat tests: people in the contact book, messages from them, the message tab, the emotion panel. */
public abstract class ChatScreenTest extends ScreenTest {

	protected final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Counts up on every friend() call, so each contact gets its own id and cache key.
	 */
	private static int contactIds = 1000;
	protected MainTabActivity tabs;
	protected ActivityController<MessageActivity> tab;

	/** Another new account; answers its profile as the backend shows it to the logged-in account. */
	protected JsonNode person() throws Exception {
		String tel = newPhone();
		account(tel);
		return CommonUtil.jsonToNode(call("GET", "https://api.sample-host.example/chats/profile?tel=" + tel
				+ "&auth_token=" + Consts.CURRENT_USER_TOKEN)).get("data").get("account");
	}

	/** Another new account in the logged-in account's contact book, team "朋友", as the contact sync stores it. */
	protected JsonNode friend() throws Exception {
		JsonNode account = person();
		LocalCacheDB ldb = LocalCacheDB.getInstance(context);
		// Every friend uses the same team entry: key "tag1", id 1, name "朋友".
		ldb.putCache("tag1", "{\"id\":1,\"name\":\"朋友\"}", LocalCacheDB.TYPE_CONTACTS_TAG);
		int id = contactIds++;
		// The first call stores key "contact1000" as
		// {"id":1000,"account":{...},"tags":[{"id":1,"name":"朋友"}]}.
		ldb.putCache("contact" + id, "{\"id\":" + id + ",\"account\":" + account + ",\"tags\":[{\"id\":1,\"name\":\"朋友\"}]}",
				LocalCacheDB.TYPE_CONTACT_DETAIL);
		return account;
	}

	/** The texts of each row of the list, laid out on a phone-sized screen. */
	protected static List<List<String>> rows(AbsListView list) {
		// A ListView only makes row views when laid out. A 720-wide, up to 4000-tall layout
		// creates all rows, so they can be read or clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 720, 4000);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)));
		return rows;
	}

	protected static String tel(JsonNode account) {
		return account.get("tel").getTextValue();
	}

	protected static String uid(JsonNode account) {
		return account.get("easemob_uid").getTextValue();
	}

	/** A text message from the person arrives through the chat service. */
	protected static void receive(JsonNode from, String text) {
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setFrom(uid(from));
		message.addBody(new TextMessageBody(text));
		EMChatManager.getInstance().receiveMessage(message);
		try {
			Thread.sleep(5); // later messages have later times
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The message tab in the main screen (Robolectric starts no tab activities: the tab is built with
	 * the main screen as its parent, as LocalActivityManager would).
	 */
	protected MessageActivity messageTab() throws Exception {
		Intent main = new Intent(context, MainTabActivity.class).putExtra("auth_token", Consts.CURRENT_USER_TOKEN);
		tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		tab = Robolectric.buildActivity(MessageActivity.class);
		// The parent is set before setup, so the tab already has the main screen as its parent
		// while it is created.
		shadowOf(tab.get()).setParent(tabs);
		return tab.setup().get();
	}

	/** The emotion grid of the panel's page (one pack a page), first screen. */
	protected static GridView grid(ChatActivity chat, int page) {
		ViewPager pager = (ViewPager) chat.findViewById(R.id.pager_emotion);
		// Selecting the page and idling lets the pager create that page's fragment, whose view is
		// read next.
		pager.setCurrentItem(page);
		idle();
		View pack = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
		// Each pack's page holds its own pager, and child 0 is its first screen of emotions.
		return (GridView) ((ViewPager) pack.findViewById(R.id.mPager)).getChildAt(0).findViewById(R.id.gridview);
	}

	protected static void pick(GridView grid, int position) {
		// Lays the grid out first, so the cell at the position exists to be clicked.
		rows(grid);
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	protected static boolean hasPicture(CharSequence text) {
		// True only for styled text holding at least one ImageSpan. A plain String answers false.
		return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length > 0;
	}
}
