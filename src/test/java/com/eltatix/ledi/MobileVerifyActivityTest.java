/*
 * Tests for the forgotten-password screen, run under Robolectric. forgotten() types a phone on the
 * login screen, clicks the forgotten-password button, checks that the started intent has type 212
 * and builds the verify screen from it. The reset test requests a code, is refused a wrong one,
 * then enters the right one, checks the new password pair and proves that the new password logs in
 * and the old one does not. The other test covers a number that is too short and a missing code.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.eltatix.view.CustomDialogPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileVerifyActivityTest extends ScreenTest {

	/** The forgotten-password screen as the login screen opens it for the phone typed there. */
	static MobileVerifyActivity forgotten(String tel) throws Exception {
		// The server is started before the login screen is built, so the screen's requests have
		// something to answer them.
		startServer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edt_phone, tel);
		login.findViewById(R.id.btn_forget_pwd).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(212, intent.getIntExtra("type", -1));
		return Robolectric.buildActivity(MobileVerifyActivity.class, intent).setup().get();
	}

	static void click(MobileVerifyActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	@Test
	public void forgottenPasswordIsResetByCode() throws Exception {
		String tel = newPhone();
		account(tel);
		final MobileVerifyActivity verify = forgotten(tel);
		// The code sent at sign-up; a new code differs from it, and that is how the wait below
		// sees a fresh code was sent.
		String signUpCode = smsCode(tel);
		click(verify, R.id.txt_get_verify);
		idleUntil(() -> !signUpCode.equals(smsCode(tel)));
		String code = smsCode(tel);
		// Any six digits other than the real code make a wrong one: "111111" when the code is
		// "000000", otherwise "000000".
		type(verify, R.id.edt_verify, code.equals("000000") ? "111111" : "000000");
		click(verify, R.id.btn_complete);
		idleUntil(() -> "验证码错误".equals(toast()));
		type(verify, R.id.edt_verify, code);
		click(verify, R.id.btn_complete);
		// The right code shows forget_pwd_layout, and btn_complete then submits the new password
		// instead.
		idleUntil(() -> verify.findViewById(R.id.forget_pwd_layout).getVisibility() == View.VISIBLE);

		click(verify, R.id.btn_complete);
		// The empty and mismatched pairs are refused with no server call, so their toasts are read
		// at once.
		assertEquals("请正确填写新的密码", toast());
		type(verify, R.id.edt_newpwd, "newpass1");
		type(verify, R.id.edt_newpwd1, "newpass2");
		click(verify, R.id.btn_complete);
		assertEquals("两次密码不一致", toast());
		type(verify, R.id.edt_newpwd1, "newpass1");
		click(verify, R.id.btn_complete);
		idleUntil(() -> verify.isFinishing());
		assertEquals("设置密码成功", toast());
		noPasswordInUrl("/reset_password");

		// the new password logs in, the old one no longer
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edt_phone, tel);
		// The old password must now be refused.
		type(login, R.id.edt_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		idleUntil(() -> "密码错误".equals(toast()));
		type(login, R.id.edt_password, "newpass1");
		login.findViewById(R.id.btn_login).performClick();
		// peek waits for the start without using it up, so the next line can still read it.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortNumberOrMissingCodeSendsNothing() throws Exception {
		// A seven-digit number is refused before any code is sent.
		MobileVerifyActivity verify = forgotten("1381234");
		click(verify, R.id.txt_get_verify);
		assertEquals("手机号不正确", toast());
		click(verify, R.id.btn_complete);
		// Completing with no code shows a prompt, leaves the screen open and does not show the
		// password step.
		CustomDialogPrompt prompt = (CustomDialogPrompt) ShadowDialog.getLatestDialog();
		assertEquals("请填写验证码", ((TextView) prompt.findViewById(R.id.txt_content)).getText().toString());
		assertFalse(verify.isFinishing());
		assertTrue(verify.findViewById(R.id.forget_pwd_layout).getVisibility() != View.VISIBLE);
	}
}
