/*
 * Drives the complaint and report screen for a market post. open logs in and builds the screen,
 * adding type 1 and the post id only when the id is positive. submit presses the shared button and
 * waits until a new toast is shown. The tests cover a complaint that is accepted and closes the
 * screen, the report tab asking first for a reason and then for text, and a complaint with no
 * post, which the server refuses while the screen stays open.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Complaints and reports about a market post, opened as the post's menu does (type 1, the post's id). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ComplaintTest extends ScreenTest {

	private static ComplaintReportActivity open(int id) throws Exception {
		loggedIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplaintReportActivity.class);
		// With an id of 0 or less no extras are added, which is how open(-1) builds a screen with
		// no post.
		if (id > 0) {
			intent.putExtra("type", 1).putExtra("id", id);
		}
		return Robolectric.buildActivity(ComplaintReportActivity.class, intent).setup().get();
	}

	private static void submit(ComplaintReportActivity screen) throws Exception {
		// Counting the toasts before the click lets the wait stop on this click's toast only.
		final int shown = ShadowToast.shownToastCount();
		screen.findViewById(R.id.btn_11).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
	}

	@Test
	public void complaintIsSent() throws Exception {
		ComplaintReportActivity screen = open(7);
		type(screen, R.id.edt_complaint, "虚假信息");
		submit(screen);
		assertEquals("您的投诉已提交成功,我们会尽快处理", toast());
		// An accepted complaint finishes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void reportNeedsAReasonAndTextThenIsSent() throws Exception {
		ComplaintReportActivity screen = open(7);
		screen.findViewById(R.id.report).performClick();
		submit(screen);
		assertEquals("请选择举报的原因", toast());
		ListView reasons = (ListView) screen.findViewById(R.id.report_list);
		// Picking the third reason row meets the reason check, so the next submit asks for text
		// instead.
		reasons.performItemClick(reasons.getChildAt(2), 2, 2);
		submit(screen);
		assertEquals("请填写举报的内容", toast());

		type(screen, R.id.edt_report, "一直发广告");
		submit(screen);
		assertEquals("您的举报已提交成功,我们会尽快处理", toast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyComplaintStaysAndTheServersRefusalIsShown() throws Exception {
		ComplaintReportActivity screen = open(-1);
		submit(screen);
		assertEquals("请填写投诉的内容", toast());
		// opened without a post: the server refuses and the screen keeps the text
		type(screen, R.id.edt_complaint, "虚假信息");
		submit(screen);
		assertEquals("投诉的对象不存在", toast());
		assertFalse(screen.isFinishing());
	}
}
