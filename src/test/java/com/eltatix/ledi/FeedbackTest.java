/*
 * Drives the feedback screen with Robolectric. It opens the screen from the main screen's side
 * menu as a logged-in user, then checks that sending needs both a chosen page and some text. Every
 * result shows up as a toast. A good send is checked after the screen finishes itself, while the
 * missing-input checks read toasts the screen raises at once.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ScreenTest {

	/**
	 * Logs in, opens the main screen, clicks the side-menu row with this text, then builds
	 * FeedbackActivity from the very intent the main screen recorded, so the screen gets what the
	 * menu gave it.
	 */
	private FeedbackActivity feedback() throws Exception {
		loggedIn();
		MainTabActivity tabs = SettingsTest.mainScreen();
		SettingsTest.clickMenuRow(tabs, "意见反馈");
		Intent opened = shadowOf(tabs).getNextStartedActivity();
		return Robolectric.buildActivity(FeedbackActivity.class, opened).setup().get();
	}

	@Test
	public void feedbackOnAPageIsSentFromTheSideMenu() throws Exception {
		final FeedbackActivity screen = feedback();
		screen.findViewById(R.id.txt_express).performClick();
		type(screen, R.id.edt_feedback, "查件太慢");
		screen.findViewById(R.id.btn_11).performClick();
		// Sending goes to the server in the background, and the screen closes only once it
		// answers, so the toast is read after that.
		idleUntil(() -> screen.isFinishing());
		assertEquals("您的意见我们已收到,谢谢", toast());
	}

	@Test
	public void aPageAndTheTextAreNeeded() throws Exception {
		final FeedbackActivity screen = feedback();
		type(screen, R.id.edt_feedback, "查件太慢");
		screen.findViewById(R.id.btn_11).performClick();
		assertEquals("请选择您要提意见的页面", toast());

		// Choosing a page clears the first complaint, and emptying the text leaves the missing
		// text as the only failure.
		screen.findViewById(R.id.txt_setting).performClick();
		type(screen, R.id.edt_feedback, "");
		screen.findViewById(R.id.btn_11).performClick();
		assertEquals("请填写您的意见内容", toast());

		// blank text passes the screen's check; the server's answer is shown and the screen stays
		type(screen, R.id.edt_feedback, "   ");
		// The previous toast already has the expected text, so only a rise in the toast count
		// shows that the server's answer has arrived.
		final int shown = ShadowToast.shownToastCount();
		screen.findViewById(R.id.btn_11).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("请填写您的意见内容", toast());
		assertFalse(screen.isFinishing());
	}
}
