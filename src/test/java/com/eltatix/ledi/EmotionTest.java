/*
 * Covers emotion packs from the management screen through to the chat panel. messageTab first
 * unpacks the packs that come with the app. The management list is then laid out on each poll
 * until it has at least four rows, and its download and edit-mode delete buttons are pressed. Each
 * change is checked in the files under the emotion path and in the panel of a newly built chat
 * screen. The last test receives the code "[88_ok]" with no picture on the phone, waits for the
 * chat screen to fetch it, and rebuilds the screen to find it shown as a picture.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.util.CommonUtil;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmotionTest extends ChatScreenTest {

	@Test
	public void aPackIsDownloadedAndShownInTheChat() throws Exception {
		loggedIn();
		JsonNode li = friend();
		messageTab(); // the main screen unpacks the packs that come with the app
		final EmotionManageActivity manage = Robolectric.buildActivity(EmotionManageActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) manage.findViewById(R.id.list)).getRefreshableView();
		// getRefreshableView gives the inner ListView. rows lays it out again on each poll, so the
		// wait ends as soon as four rows exist.
		idleUntil(() -> rows(list).size() >= 4);
		List<List<String>> rows = rows(list);
		// Row 1 is the pack 小白脸 and row 3 is 小黄鸭, both priced "0.0  积分".
		assertEquals("小白脸", rows.get(1).get(0));
		assertEquals("0.0  积分", rows.get(1).get(2));
		assertEquals("[小黄鸭, 小黄鸭的日常]", rows.get(3).toString());

		// Downloading the pack in row 3 writes 88/relation.json and puts its pictures in the ".88"
		// folder.
		list.getChildAt(3).findViewById(R.id.operation).performClick();
		idleUntil(() -> "下载成功".equals(toast()));
		assertEquals("0.0  积分", rows(list).get(3).get(2));
		assertTrue(new File(CommonUtil.getEmotionPath() + "88/relation.json").exists());
		assertTrue(new File(CommonUtil.getEmotionPath() + ".88/88_hi.png").exists());

		// its emotions are in the chat's panel, and show as pictures in sent text
		Intent open = new Intent(context, ChatActivity.class).putExtra("userId", uid(li));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		chat.findViewById(R.id.btn_emotion).performClick();
		idle();
		// The downloaded pack is on page 2 of the panel. Its first emotion is sent as the code
		// "[88_hi]".
		pick(grid(chat, 2), 0);
		chat.findViewById(R.id.btn_send).performClick();
		idle();
		ListView lines = (ListView) chat.findViewById(R.id.list_chat);
		rows(lines);
		TextView sent = (TextView) lines.getChildAt(0).findViewById(R.id.txt_content);
		assertEquals("[88_hi]", sent.getText().toString());
		assertTrue(hasPicture(sent.getText()));
	}

	@Test
	public void editModeDeletesADownloadedPackOnly() throws Exception {
		loggedIn();
		JsonNode li = friend();
		messageTab();
		final EmotionManageActivity manage = Robolectric.buildActivity(EmotionManageActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) manage.findViewById(R.id.list)).getRefreshableView();
		idleUntil(() -> rows(list).size() >= 4);
		// btn_11 switches the list to edit mode, which shows a delete button on each row.
		manage.findViewById(R.id.btn_11).performClick();
		rows(list);
		// Deleting the pack in row 3, which has not been downloaded, gives the "您还未下载该表情" toast.
		// Deleting the pack in row 1 succeeds and removes the ".303" folder.
		list.getChildAt(3).findViewById(R.id.img_delete).performClick();
		assertEquals("您还未下载该表情", toast());
		list.getChildAt(1).findViewById(R.id.img_delete).performClick();
		assertEquals("删除表情成功", toast());
		assertFalse(new File(CommonUtil.getEmotionPath() + ".303").exists());

		// the chat's panel has the other pack only
		Intent open = new Intent(context, ChatActivity.class).putExtra("userId", uid(li));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		chat.findViewById(R.id.btn_emotion).performClick();
		idle();
		// With one pack deleted, the chat panel's pager has a single page.
		assertEquals(1, ((ViewPager) chat.findViewById(R.id.pager_emotion)).getAdapter().getCount());
	}

	@Test
	public void anEmotionNotOnThePhoneIsFetched() throws Exception {
		loggedIn();
		JsonNode li = friend();
		receive(li, "[88_ok]");
		// The fetched picture is saved in the download path under the code's name plus ".png".
		final File fetched = new File(CommonUtil.getEmotionDownloadPath() + "88_ok.png");
		assertFalse(fetched.exists());
		Intent open = new Intent(context, ChatActivity.class).putExtra("userId", uid(li));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView lines = (ListView) chat.findViewById(R.id.list_chat);
		// Laying out the row for "[88_ok]" is followed by a wait until the picture file appears.
		rows(lines);
		idleUntil(() -> fetched.exists());
		// shown as its picture from then on
		chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		lines = (ListView) chat.findViewById(R.id.list_chat);
		rows(lines);
		assertTrue(hasPicture(((TextView) lines.getChildAt(0).findViewById(R.id.txt_content)).getText()));
	}
}
