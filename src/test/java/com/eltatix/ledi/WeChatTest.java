/*
 * Checks how the WeChat entry screen handles the answer to a share, and that WeChat's refresh
 * broadcast registers the app. Each answer is queued with WXAPIFactory.setPendingResp before the
 * entry activity is built, so the activity has handled it by the time set-up returns.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eltatix.ledi.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** WeChat's answers to a share, and the app's registration, through the WeChat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest extends ScreenTest {

	/**
	 * Builds a share response with only its error code set.
	 */
	private static WXEntryActivity answer(int errCode) {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = errCode;
		WXAPIFactory.setPendingResp(resp);
		return Robolectric.buildActivity(WXEntryActivity.class).setup().get();
	}

	@Test
	public void aSharedMessageShowsTheHeartThenCloses() {
		WXEntryActivity entry = answer(BaseResp.ErrCode.ERR_OK);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(entry.isFinishing());
		// Advancing the main looper's clock by 1.7 seconds runs the delayed step. That step
		// finishes the activity and dismisses the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		assertTrue(entry.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCancelledOrRefusedShareIsToldAndCloses() {
		// A cancel and a refusal each show their own toast and finish at once, with no delay.
		WXEntryActivity entry = answer(BaseResp.ErrCode.ERR_USER_CANCEL);
		assertEquals("取消了分享", toast());
		assertTrue(entry.isFinishing());
		entry = answer(BaseResp.ErrCode.ERR_AUTH_DENIED);
		assertEquals("分享到微信未获得授权", toast());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void weChatsRefreshBroadcastRegistersTheApp() {
		// The count is taken first because registrations from earlier work stay in the list; only
		// the newest entry is checked.
		int before = WXAPIFactory.getRegistered().size();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		idle();
		List<String> registered = WXAPIFactory.getRegistered();
		assertEquals(before + 1, registered.size());
		assertEquals("YOUR_WECHAT_APP_ID", registered.get(before));
	}
}
