/*
 * Drives WelcomeActivity under Robolectric, calling ScreenTest's idle() after each page click:
 * paging through the tour ends on the start button, which opens LoginActivity, and a second launch
 * skips the tour.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends ScreenTest {

	@Test
	public void tourPagesAndLeadsToLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TextView step = (TextView) welcome.findViewById(R.id.step);
		// Four clicks on btn_2. The step label must count down as 5 - page, reading "4" after the
		// first click and "1" after the fourth.
		for (int page = 1; page < 5; page++) {
			welcome.findViewById(R.id.btn_2).performClick();
			idle();
			assertEquals(String.valueOf(5 - page), step.getText().toString());
		}
		// After the fourth click, tour_op_1 on the last page must be visible.
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.tour_op_1).getVisibility());

		welcome.findViewById(R.id.start).performClick();
		// The intent recorded by the click is checked here and then reused below to launch
		// LoginActivity.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// Building LoginActivity from that same intent shows that the target screen opens with its
		// phone field.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.edt_phone));
	}

	@Test
	public void tourShowsOnlyOnce() {
		// This first launch matters only for its effect on the second one, so its result is
		// discarded.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// the second launch skips the tour and, with no stored account, goes to the login screen
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// findViewById gives null, so the pager is not in the second launch's content view.
		assertEquals(null, welcome.findViewById(R.id.pager));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}
}
