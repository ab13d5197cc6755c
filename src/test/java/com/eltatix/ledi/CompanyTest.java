/*
 * Checks an express company's page and its ratings against the backend. The first test opens the
 * company from the contact book's third page, switches it to common and back, and checks the
 * server's common list after each switch. It then rates the company and rebuilds the ratings
 * screen from the same intent to read the count, the four-star share, the average and the user's
 * own stars. The second test opens ratings for company id 3 directly, sends no stars, and has the
 * server record a rating before the screen sends one. Both helpers wait: ratings until the company
 * name is longer than one character, rate until a new toast appears.
 */
package com.eltatix.ledi;

import static com.eltatix.ledi.ContactsTest.API;
import static com.eltatix.ledi.ContactsTest.book;
import static com.eltatix.ledi.ContactsTest.get;
import static com.eltatix.ledi.ContactsTest.page;
import static com.eltatix.ledi.ContactsTest.pager;
import static com.eltatix.ledi.ContactsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.eltatix.ledi.base.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** An express company's page from the book's 黄页: common or not, its ratings and one's own stars. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CompanyTest extends ScreenTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ContactsEvalutionActivity ratings(Intent open) throws Exception {
		ContactsEvalutionActivity screen = Robolectric.buildActivity(ContactsEvalutionActivity.class, open).setup().get();
		idleUntil(() -> text(screen, R.id.comp_name).length() > 1);
		return screen;
	}

	private static void rate(ContactsEvalutionActivity screen, int stars) throws Exception {
		((RatingBar) screen.findViewById(R.id.my_evalution)).setRating(stars);
		// Counts the toasts shown before the click, so the wait ends on the toast this click
		// caused and not on an earlier one.
		int shown = ShadowToast.shownToastCount();
		screen.findViewById(R.id.evalution_sure).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
	}

	@Test
	public void companyIsMadeCommonAndRated() throws Exception {
		loggedIn();
		ContactsActivity book = book();
		// Page 2 of the book's pager lists the companies, and tap clicks the row named 飞鸿速运.
		pager(book).setCurrentItem(2);
		idle();
		tap(page(book), "飞鸿速运");
		ContactsCompanyDetail company = Robolectric.buildActivity(ContactsCompanyDetail.class,
				shadowOf(book).getNextStartedActivity()).setup().get();
		idleUntil(() -> text(company, R.id.comp_name).equals("飞鸿速运"));
		View common = company.findViewById(R.id.set_comm);
		common.performClick();
		// Waits for the common button to become selected before asking the server, then checks
		// that the company is the first entry of the common list.
		idleUntil(common::isSelected);
		assertEquals("飞鸿速运", get("/express_companies/common").get("data").get(0).get("name").getTextValue());
		common.performClick();
		idleUntil(() -> !common.isSelected());
		assertEquals(0, get("/express_companies/common").get("data").size());

		company.findViewById(R.id.evaluation).performClick();
		Intent open = shadowOf(company).getNextStartedActivity();
		ContactsEvalutionActivity screen = ratings(open);
		// A company nobody has rated shows "共0人评价".
		assertEquals("共0人评价", text(screen, R.id.evaluation_count));
		rate(screen, 4);
		assertEquals("评价成功", toast());
		// After a successful rating, the confirm button is disabled.
		assertFalse(screen.findViewById(R.id.evalution_sure).isEnabled());

		// Rebuilding from the same intent loads the saved rating: one rating, all of it four stars
		// (100%), an average of "4.0", and the user's own bar at 4.
		screen = ratings(open);
		assertEquals("共1人评价", text(screen, R.id.evaluation_count));
		assertEquals("100%", text(screen, R.id.txt_four_value));
		assertEquals("4.0", text(screen, R.id.txt_result_star));
		assertEquals(4f, ((RatingBar) screen.findViewById(R.id.my_evalution)).getRating(), 0);
		assertFalse(screen.findViewById(R.id.evalution_sure).isEnabled());
	}

	@Test
	public void ratingNeedsStarsAndIsGivenOnce() throws Exception {
		loggedIn();
		ContactsEvalutionActivity screen = ratings(
				new Intent(RuntimeEnvironment.getApplication(), ContactsEvalutionActivity.class).putExtra("id", 3));
		// Sending with zero stars brings up the prompt toast instead.
		rate(screen, 0);
		assertEquals("请轻按星星评分", toast());
		// rated meanwhile on another screen: the server's refusal is shown
		call("POST", API + "/express_companies/3/evaluate?score=5&auth_token=" + Consts.CURRENT_USER_TOKEN);
		rate(screen, 2);
		assertEquals("您已经评价过了", toast());
		// After the server refuses, the confirm button stays enabled, unlike after a success.
		assertTrue(screen.findViewById(R.id.evalution_sure).isEnabled());
	}
}
