/*
 * Tests for the detail screen of a goods that another account publishes into the market, run under
 * Robolectric. They cover the displayed fields, comments, likes and collections, sharing to the
 * market, WeChat, Weibo and a chat friend, blocking the publisher, and a deleted item. detail()
 * creates the seller, logs in, follows the seller, publishes and opens the only item on the
 * market's first tab. It keeps the seller in a field so that the tests can read the seller's
 * messages and id afterwards. Server state is checked through api with either account's token.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.MarketGridFragment;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MarketDetailTest extends MarketBase {

	/**
	 * What user() returns: index 0 is used as the seller's token, 1 as its account id and 2 as its
	 * displayed name. detail() and aDeletedItemSaysSo set it.
	 */
	Object[] seller;

	/** A seller's goods with a picture, followed by the logged-in account; its detail opened from the market. */
	MarketDetailDataActivity detail(String... more) throws Exception {
		// The default picture is pics/cup.jpg at 80 by 60.
		return detail(picture("pics/cup.jpg", 80, 60), more);
	}

	/**
	 * more holds extra goods fields as name, value pairs; a null pic publishes with no picture.
	 */
	MarketDetailDataActivity detail(File pic, String... more) throws Exception {
		seller = user();
		loggedIn();
		// Following the seller puts the goods on the market's first tab, which must then hold
		// exactly one item.
		follow(Consts.CURRENT_USER_TOKEN, seller[1]);
		publish(seller[0], pic, "杯子", "一只好看的杯子", more);
		MarketGridFragment following = grid(market(), 0);
		idleUntil(() -> following.mAdapter.getCount() == 1);
		following.mAdapter.getView(0, null, following.mGridView.getRefreshableView()).findViewById(R.id.rl_item)
				.performClick();
		MarketDetailDataActivity d = next(main, MarketDetailDataActivity.class);
		idleUntil(() -> d.findViewById(R.id.rl_bg).getVisibility() == View.VISIBLE);
		return d;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Submits through the done action and idles once; results that come from the server still need
	 * idleUntil in the caller.
	 */
	static void comment(Activity a, String text) {
		EditText edit = (EditText) a.findViewById(R.id.edit_comment);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	@Test
	public void showsTheItemAndTakesCommentsLikesAndCollections() throws Exception {
		// The three size pairs appear on screen as one dimensions line, and made_in appears as its
		// own text.
		MarketDetailDataActivity d = detail("goods[size][length]", "30", "goods[size][width]", "20",
				"goods[size][height]", "10", "goods[made_in]", "景德镇");
		assertTrue(texts(d.findViewById(R.id.rl_bg)).containsAll(java.util.List.of("杯子", "一只好看的杯子",
				(String) seller[2], "30 X 20 X 10 cm", "景德镇")));
		// One published picture gives one child in ll_pics.
		assertEquals(1, ((android.view.ViewGroup) d.findViewById(R.id.ll_pics)).getChildCount());

		d.findViewById(R.id.img_item_comment).performClick();
		// An empty comment is refused on the spot, so the toast is read with no wait.
		comment(d, "");
		assertEquals("评论内容不能为空", toast());
		comment(d, "多少钱？");
		idleUntil(() -> "评论成功".equals(toast()));
		assertEquals("1", text(d, R.id.txt_comment_count));
		// The comment reaches the seller as a message, read with the seller's token.
		JsonNode message = api("GET", "/activities/messages", (String) seller[0]).get("data").get(0);
		assertEquals("多少钱？", message.get("content").getTextValue());

		// a long press on one's own comment removes it
		ListView comments = (ListView) d.findViewById(R.id.lst_comment);
		// Position 0 is the only comment; after two btn_2 answers, the count drops back to 0.
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
		dialog(R.id.btn_2);
		dialog(R.id.btn_2);
		idleUntil(() -> "删除评论成功".equals(toast()));
		assertEquals("0", text(d, R.id.txt_comment_count));

		d.findViewById(R.id.img_item_like).performClick();
		idleUntil(() -> d.findViewById(R.id.img_item_like).isSelected());
		assertEquals("1", text(d, R.id.txt_like_count));
		// A second press on like withdraws it, and the count returns to 0.
		d.findViewById(R.id.img_item_like).performClick();
		idleUntil(() -> !d.findViewById(R.id.img_item_like).isSelected());
		assertEquals("0", text(d, R.id.txt_like_count));

		d.findViewById(R.id.ll_32).performClick();
		idleUntil(() -> d.findViewById(R.id.img_item_marked).getVisibility() == View.VISIBLE);
		assertEquals(1, api("GET", "/accounts/my_collection", Consts.CURRENT_USER_TOKEN).get("data").size());
		// Collecting toggles as well: the server's collection list goes from 1 entry to 0.
		d.findViewById(R.id.ll_32).performClick();
		idleUntil(() -> "取消收藏成功".equals(toast()));
		assertEquals(0, api("GET", "/accounts/my_collection", Consts.CURRENT_USER_TOKEN).get("data").size());
	}

	@Test
	public void sharesToTheMarketWeChatAndWeibo() throws Exception {
		MarketDetailDataActivity d = detail();
		d.findViewById(R.id.ll_31).performClick();
		// btn_3 sends a WeChat request; the last request made through WXAPIFactory must target the
		// timeline scene and carry thumbnail bytes from the picture.
		dialog(R.id.btn_3);
		idleUntil(() -> WXAPIFactory.getLastReq() != null);
		SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.scene);
		assertTrue(wx.message.thumbData.length > 0);

		d.findViewById(R.id.ll_31).performClick();
		dialog(R.id.btn_5);
		idleUntil(() -> WeiboShareSDK.getLastRequest() != null);

		d.findViewById(R.id.ll_31).performClick();
		// btn_1 leads to a dialog for the share text, and its btn_2 publishes the share to the
		// market.
		dialog(R.id.btn_1);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.share_content)).setText("送给大家看");
		dialog(R.id.btn_2);
		idleUntil(() -> d.findViewById(R.id.img_item_shared).getVisibility() == View.VISIBLE);
		// Two seconds of main-looper time are run before result code 1104 is read, so work posted
		// with a delay up to then has happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1104, shadowOf(d).getResultCode());
		JsonNode shared = api("GET", "/activities/published", Consts.CURRENT_USER_TOKEN).get("data").get("activities")
				.get(0);
		// The share shows up as an activity of type 1 carrying the typed text and the goods.
		assertEquals(1, shared.get("activity_type").getIntValue());
		assertEquals("送给大家看", shared.get("content").getTextValue());
		assertEquals("杯子", shared.get("goods").get("name").getTextValue());
	}

	/** Shares the item on screen with the friend picked from the contacts; answers the dialog shown last. */
	static Dialog shareWith(MarketDetailDataActivity d, String friend) {
		d.findViewById(R.id.ll_31).performClick();
		// btn_2 starts a friend picker for a result; the pick comes back with code 11 and the
		// friend's userId, and the next btn_2 confirms the send.
		dialog(R.id.btn_2);
		IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
		shadowOf(d).receiveResult(pick.intent, 11, new Intent().putExtra("userId", friend));
		dialog(R.id.btn_2);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sharedWithAFriendTheItemIsSentAndEachScreenShowsItsOwnHeart() throws Exception {
		MarketDetailDataActivity d = detail();
		Dialog heart = shareWith(d, "friend");
		// The goods is sent as a chat message whose msg_ext_type is the goods type, and its status
		// must be SUCCESS.
		EMMessage sent = EMChatManager.getInstance().getConversation("friend").getLastMessage();
		assertEquals(Consts.MSG_EXT_TYPE_GOODS, sent.getIntAttribute("msg_ext_type", -1));
		assertEquals(EMMessage.Status.SUCCESS, sent.status);
		// a heart cancelled on one screen is not reused by the next
		heart.cancel();
		// A second detail screen is built from the same intent and loaded before it shares again.
		MarketDetailDataActivity again = Robolectric.buildActivity(MarketDetailDataActivity.class, d.getIntent())
				.setup().get();
		idleUntil(() -> again.findViewById(R.id.rl_bg).getVisibility() == View.VISIBLE);
		// The dialog from the second share must be a different object from the cancelled one, and
		// it must be showing.
		assertNotSame(heart, shareWith(again, "friend"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void weiboShareOfAnItemWithoutPicturesSaysThereIsNoLink() throws Exception {
		// A null file publishes the goods with no picture, and the Weibo share then shows the
		// no-link toast.
		MarketDetailDataActivity d = detail((File) null);
		d.findViewById(R.id.ll_31).performClick();
		dialog(R.id.btn_5);
		idleUntil(() -> "对不起，服务器没有分享链接。".equals(toast()));
	}

	@Test
	public void blockingThePublisherHidesTheirGoods() throws Exception {
		MarketDetailDataActivity d = detail();
		d.findViewById(R.id.titlebar_set_btn).performClick();
		// menu picks the title bar menu's row by its text.
		menu("加入黑名单");
		idleUntil(() -> d.isFinishing());
		// The screen finishes with result 1101; the following feed is then empty, and the seller
		// is first in the type 3 black list.
		assertEquals(1101, shadowOf(d).getResultCode());
		assertEquals(0, api("GET", "/activities/following", Consts.CURRENT_USER_TOKEN).get("data").get("activities")
				.size());
		assertEquals(seller[1], api("GET", "/black_list", Consts.CURRENT_USER_TOKEN, "type", "3").get("data").get(0)
				.get("id").getIntValue());
	}

	@Test
	public void aDeletedItemSaysSo() throws Exception {
		seller = user();
		loggedIn();
		// The goods is published without a picture and deleted with the seller's token before the
		// detail opens straight from its id.
		int id = publish(seller[0], "旧书", "一本旧书");
		api("DELETE", "/activities/" + id, (String) seller[0]);
		MarketDetailDataActivity d = open(MarketDetailDataActivity.class,
				new android.content.Intent().putExtra("id", id).putExtra("type", 0).putExtra("page", 0));
		// The whole window of the latest dialog is searched for the deleted message, since the
		// dialog's layout is not known to this test.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow()
				.getDecorView()).contains("该物品已被删除"));
		assertFalse(d.findViewById(R.id.rl_bg).getVisibility() == View.VISIBLE);
	}
}
