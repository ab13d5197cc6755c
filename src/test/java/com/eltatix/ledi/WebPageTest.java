/*
 * Checks that each link on the registration screen starts a web page screen that loads the
 * expected address and shows the expected title.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The agreement and invite pages linked from the registration page, shown in WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends ScreenTest {

	/**
	 * Builds a fresh registration screen on each call, then builds the web screen from the intent
	 * that the click started, so each link is checked on its own.
	 */
	private static void opensPage(int link, String title, String url) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(link).performClick();
		Intent page = shadowOf(register).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// The title is looked for among every visible text of the window, not in one particular
		// view.
		assertTrue(texts(web.getWindow().getDecorView()).contains(title));
	}

	@Test
	public void agreementAndInvitePagesLoadTheirAddresses() {
		opensPage(R.id.txt_privacy_2, "用户协议", "http://www.courier-app.example/agreement/user.html");
		opensPage(R.id.txt_get_invite, "如何获取", "http://www.courier-app.example/invite_code/media/application.html");
	}
}
