/*
 * Runs one of four phone and password flows on a single screen, picked by the integer "type"
 * extra: returning an SMS code to the caller (211), resetting a forgotten password (212), changing
 * the password (213) and rebinding the phone number (214). initContent reveals the layout sections
 * for the chosen flow, and onClick routes each tap. The request methods fill the shared
 * nameValuePair list and call addRequest with an action code. parseJsonResponse switches on that
 * code to move `status` forward or to finish. The fields `status`, `number_str`, `newPwd` and
 * `timer` carry state between a request and its response.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class MobileVerifyActivity extends BaseTitleActivity {

	private Button btnFinish;
	private TextView getVerify;
	private EditText edtVerify;
	private EditText edtOldpwd;
	private EditText edtNewpwd;
	private EditText edtNewpwdAgain;

	private EditText number;
	private TextView mobileNo;
	/**
	 * Stays -1 when there is no launching intent. Then no branch in initContent or in the complete
	 * handler matches, so no section is shown and tapping complete does nothing.
	 */
	private int source = -1;

	private ImageView pwd_old_eye;
	private ImageView pwd_eye;
	private ImageView pwd_again_eye;
	private LinearLayout modify_pwd;
	private LinearLayout mobile_verify;
	private LinearLayout forget_pwd;
	/**
	 * Phone number sent with each request. It is first set from the "number" extra, is overwritten
	 * by getVerifyCode and by the new-number step, and is saved to the account after action 3
	 * succeeds.
	 */
	private String number_str;

	private final int STATUS_VERIFY_MOBILE = 0;
	private final int STATUS_MODIFY_PASSWORD = 1;
	private final int STATUS_VERIFY_OLD_MOBILE = 2;
	private final int STATUS_VERIFY_NEW_MOBILE = 3;
	/**
	 * The reset flow moves from VERIFY_MOBILE to MODIFY_PASSWORD. The rebind flow moves from
	 * VERIFY_OLD_MOBILE to VERIFY_NEW_MOBILE. The change-password flow never reads it.
	 */
	private int status = STATUS_VERIFY_MOBILE;

	/**
	 * Holds the most recent countdown so that parseJsonResponse can stop it early once the old
	 * number is validated.
	 */
	private TimeCount timer;
	/**
	 * Kept from the moment a password request is sent until its success response, where cases 212
	 * and 213 store it as the account password.
	 */
	private String newPwd;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_phone_verify;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.title_mobile_verify;
	}

	@Override
	protected void initContent() {
		btnFinish = (Button) findViewById(R.id.btn_complete);
		btnFinish.setOnClickListener(this);

		number = (EditText) findViewById(R.id.txt_number);
		
		Intent data = getIntent();
		if (data != null) {
			// A launching intent with no "type" extra falls back to 211, the plain
			// code-verification flow.
			source = data.getIntExtra("type", 211);
			number_str = data.getStringExtra("number");
			if (!TextUtils.isEmpty(number_str)) {
				number.setText(number_str);
			}
		}

		if (source == 211) { // 手机验证

			mobile_verify = (LinearLayout) findViewById(R.id.mobile_verify_layout);
			mobile_verify.setVisibility(View.VISIBLE);
			getVerify = (TextView) findViewById(R.id.txt_get_verify);
			getVerify.setOnClickListener(this);
			edtVerify = (EditText) findViewById(R.id.edt_verify);
		} else if (source == 212) { // 忘记密码

			mobile_verify = (LinearLayout) findViewById(R.id.mobile_verify_layout);
			mobile_verify.setVisibility(View.VISIBLE);
			getVerify = (TextView) findViewById(R.id.txt_get_verify);
			getVerify.setOnClickListener(this);
			edtVerify = (EditText) findViewById(R.id.edt_verify);

			// Found but left hidden. It only becomes visible after the code check (action 0)
			// succeeds.
			forget_pwd = (LinearLayout) findViewById(R.id.forget_pwd_layout);

			pwd_eye = (ImageView) findViewById(R.id.img_newpwd_eye);
			pwd_eye.setOnClickListener(this);
			pwd_again_eye = (ImageView) findViewById(R.id.img_newpwd1_eye);
			pwd_again_eye.setOnClickListener(this);
			edtNewpwd = (EditText) findViewById(R.id.edt_newpwd);
			edtNewpwdAgain = (EditText) findViewById(R.id.edt_newpwd1);

		} else if (source == 213) { // 修改密码

			setTitleResId(R.string.str_change_password);

			modify_pwd = (LinearLayout) findViewById(R.id.modify_pwd_layout);
			modify_pwd.setVisibility(View.VISIBLE);

			edtOldpwd = (EditText) findViewById(R.id.edt_mo_oldpwd);
			edtNewpwd = (EditText) findViewById(R.id.edt_mo_newpwd);
			edtNewpwdAgain = (EditText) findViewById(R.id.edt_mo_newpwd1);

			pwd_old_eye = (ImageView) findViewById(R.id.img_mo_oldpwd_eye);
			pwd_old_eye.setOnClickListener(this);
			pwd_eye = (ImageView) findViewById(R.id.img_mo_newpwd_eye);
			pwd_eye.setOnClickListener(this);
			pwd_again_eye = (ImageView) findViewById(R.id.img_mo_newpwd1_eye);
			pwd_again_eye.setOnClickListener(this);

		} else if (source == 214) { // 修改手机
			setTitleResId(R.string.str_bind_mobile);
			mobile_verify = (LinearLayout) findViewById(R.id.mobile_verify_layout);
			mobile_verify.setVisibility(View.VISIBLE);
			mobileNo = (TextView) findViewById(R.id.txt_mobile_number);
			mobileNo.setText("原手机号码");
			getVerify = (TextView) findViewById(R.id.txt_get_verify);
			getVerify.setOnClickListener(this);
			edtVerify = (EditText) findViewById(R.id.edt_verify);

			// The rebind flow starts at the old-number step. The label reads as the original
			// number, and the number field keeps any "number" extra.
			status = STATUS_VERIFY_OLD_MOBILE;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_get_verify:
			// The link stays unclickable until TimeCount.onFinish runs. The countdown starts
			// whether or not getVerifyCode accepts the number.
			getVerify.setClickable(false);
			getVerifyCode();

			timer = new TimeCount(60000, 1000, (TextView) v);
			timer.start();

			break;
		case R.id.img_newpwd_eye:
		case R.id.img_mo_newpwd_eye:
			// The selected state records whether the password is currently shown. Plain text class
			// plus the password variation masks it, and VISIBLE_PASSWORD reveals it.
			if (v.isSelected()) {
				edtNewpwd.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				v.setSelected(false);
			} else {
				edtNewpwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				v.setSelected(true);
			}
			break;
		case R.id.img_newpwd1_eye:
		case R.id.img_mo_newpwd1_eye:
			if (v.isSelected()) {
				edtNewpwdAgain.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				v.setSelected(false);
			} else {
				edtNewpwdAgain.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				v.setSelected(true);
			}
			break;
		case R.id.img_mo_oldpwd_eye:
			if (v.isSelected()) {
				edtOldpwd.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				v.setSelected(false);
			} else {
				edtOldpwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				v.setSelected(true);
			}
			break;
		// In the reset flow the same button first checks the code and, once `status` has advanced,
		// submits the new password.
		case R.id.btn_complete:
			if (source == 211) {
				mobileVerify();
			} else if (source == 212) {
				if (status == STATUS_VERIFY_MOBILE) {
					mobileVerify();
				} else if (status == STATUS_MODIFY_PASSWORD) {
					setNewPwd();
				}
			} else if (source == 213) {
				modifyPassword();
			} else if (source == 214) {
				mobileVerify();
			}
			break;
		}
	}

	private void setNewPwd() {
		String newpwd = edtNewpwd.getText().toString();
		String newpwdagain = edtNewpwdAgain.getText().toString();
		if (TextUtils.isEmpty(newpwd) || TextUtils.isEmpty(newpwdagain)) {
			new CustomToast(this, "请正确填写新的密码", Toast.LENGTH_SHORT);
		} else if (!newpwd.equals(newpwdagain)) {
			new CustomToast(this, "两次密码不一致", Toast.LENGTH_SHORT);
		} else {
			newPwd = newpwd;
			// The list is shared by every request method, so clearing it keeps parameters from an
			// earlier request out of this one.
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("tel", number_str));
			nameValuePair.add(new BasicNameValuePair("password", newpwd));

			String params = getNVPString(nameValuePair);
	        // The last argument, 212, matches the case in parseJsonResponse that saves newPwd and
	        // closes the screen.
	        addRequest(2, "https://api.delivery.example/reset_password", params, 212);
		}
	}

	private void getVerifyCode() {
		number_str = number.getText().toString();
		// Only the length is checked. For example, "1380013800" (10 characters) is rejected, while
		// any string of 11 or more characters is sent.
		if (number_str.length() < 11) {
			CustomToast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
		} else {
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("tel", number_str));
			nameValuePair.add(new BasicNameValuePair("sendable", "true"));

			String params = getNVPString(nameValuePair);
			// parseJsonResponse has no case for action 100, so on success nothing happens after
			// the base handling. On failure the server message is shown.
			addRequest(2, "https://api.delivery.example/send_code?" + params,
					100);
		}
	}

	private void mobileVerify() {
		String security_code = edtVerify.getText().toString();
		if (TextUtils.isEmpty(security_code)) {
			CustomDialogPrompt dialog = new CustomDialogPrompt(this, "",
					0, "请填写验证码");
			dialog.show();
		} else {
			// This flow makes no server call. The entered code goes back to the caller under
			// result code 11, and the caller is left to check it.
			if (source == 211) {
				Intent data = new Intent();
				data.putExtra("security_code", security_code);
				setResult(11, data);
				finish();
			} else if (source == 212) {
				nameValuePair.clear();
				nameValuePair.add(new BasicNameValuePair("tel", number_str));
				nameValuePair.add(new BasicNameValuePair("code", security_code));

				String params = getNVPString(nameValuePair);
				addRequest(2, "https://api.delivery.example/"
						+ "verify_security_code?" + params,
						0);
			} else if (source == 214) {
				// Old-number step: it sends the current number_str with the code, and success
				// (action 2) switches the screen to the new-number step.
				if (status == STATUS_VERIFY_OLD_MOBILE) {

					nameValuePair.clear();
					nameValuePair.add(new BasicNameValuePair("tel", number_str));
					nameValuePair.add(new BasicNameValuePair("security_code",
							security_code));

					String params = getNVPString(nameValuePair);
					addRequest(1, "https://api.delivery.example/"
							+ "accounts/validate_old_phone?" + params,
							2);

				} else if (status == STATUS_VERIFY_NEW_MOBILE) {

					// The field is read again because case 2 of parseJsonResponse cleared and
					// re-enabled it for entering the new number.
					number_str = number.getText().toString();

					if (TextUtils.isEmpty(number_str)
							|| !CommonUtil.checkMobileNumber(number_str)) {
						new CustomToast(this, "请正确填写新的手机号", Toast.LENGTH_SHORT);
					} else {

						nameValuePair.clear();
						nameValuePair
								.add(new BasicNameValuePair("tel", number_str));
						nameValuePair.add(new BasicNameValuePair(
								"security_code", security_code));

						String params = getNVPString(nameValuePair);
						addRequest(2, "https://api.delivery.example/"
								+ "accounts/alert_tel?" + params,
								3);
					}

				}
			}
		}
	}

	private void modifyPassword() {
		String oldPwd = edtOldpwd.getText().toString();
		newPwd = edtNewpwd.getText().toString();
		String newPwd1 = edtNewpwdAgain.getText().toString();

		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)
				|| TextUtils.isEmpty(newPwd1)) {
			new CustomToast(this, "请正确填写原始密码和新的密码", Toast.LENGTH_SHORT);
		} else {
			// A wrong old password only changes the label text and colour. The method does not
			// return, so whether a request is sent depends only on the two new entries matching.
			if (!oldPwd.equals(AccountUtil.getAccountPassword(this))) {
				TextView txtoldPwd = (TextView) findViewById(R.id.txt_old_pwd);
				txtoldPwd.setText("错误密码");
				txtoldPwd.setTextColor(getResources().getColor(
						R.color.modify_err_red));
			}
			if (!newPwd.equals(newPwd1)) {
				TextView txtNewPwd = (TextView) findViewById(R.id.txt_new_pwd);
				TextView txtNewPwd1 = (TextView) findViewById(R.id.txt_new_pwd1);
				txtNewPwd.setText("两次密码不一致");
				txtNewPwd.setTextColor(getResources().getColor(
						R.color.modify_err_red));
				txtNewPwd1.setTextColor(getResources().getColor(
						R.color.modify_err_red));
			} else {
				nameValuePair.clear();
				nameValuePair.add(new BasicNameValuePair("old_password", oldPwd));
				nameValuePair.add(new BasicNameValuePair("password", newPwd));

				String params = getNVPString(nameValuePair);
				addRequest(2, "https://api.delivery.example/"
						+ "accounts/reset_password", params,
						213);
			}
		}

	}

	@Override
	protected void parseJsonResponse(JsonNode rootResponse, int action) {
		super.parseJsonResponse(rootResponse, action);

		// On failure the toast shows the response's "message" field, or a generic network-error
		// text when that field is absent.
		if (!okStatus(rootResponse)) {
			new CustomToast(this, CommonUtil.getStringFieldValue(rootResponse,
					"message", "网络异常"), Toast.LENGTH_SHORT);
		} else {
			switch (action) {
			case 0:
				// The code was accepted for the reset flow, so the next tap on complete goes to
				// setNewPwd and the password fields replace the code section.
				status = STATUS_MODIFY_PASSWORD;

				mobile_verify.setVisibility(View.GONE);
				forget_pwd.setVisibility(View.VISIBLE);

				break;
			case 2:
				status = STATUS_VERIFY_NEW_MOBILE;

				number.setText("");
				edtVerify.setText("");
				number.setEnabled(true);

				mobileNo.setText("新手机号");

				// CountDownTimer.cancel does not call onFinish, so it is called here by hand. This
				// restores the link label and makes it clickable, so a code can be requested for
				// the new number at once.
				if (timer != null) {
					timer.cancel();
					timer.onFinish();
				}

				break;
			case 212:
			case 213:
				new CustomToast(MobileVerifyActivity.this, "设置密码成功",
						Toast.LENGTH_SHORT);
				// Stores the password captured when the request was built, keeping the locally
				// saved password in line with the server.
				AccountUtil.saveAccountPassword(MobileVerifyActivity.this,
						newPwd);
				finish();
				break;

			case 3:
				new CustomToast(MobileVerifyActivity.this, "修改手机号成功",
						Toast.LENGTH_SHORT);
				// number_str holds the new number here, because it was assigned in the new-number
				// step just before action 3 was sent.
				AccountUtil.saveTEL(MobileVerifyActivity.this, number_str);
				setResult(11);
				finish();
				break;
			}
		}
	}

	/**
	 * Countdown shown on the get-code link. It rewrites the label each tick and re-enables the
	 * link when it ends, either naturally or through the manual call in parseJsonResponse.
	 */
	class TimeCount extends CountDownTimer {

		TextView checking;

		public TimeCount(long millisInFuture, long countDownInterval,
				TextView checking) {
			super(millisInFuture, countDownInterval);
			this.checking = checking;
		}

		@Override
		public void onFinish() {
			checking.setText("获取验证码");
			checking.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction. For example, 59500 ms left shows as 59s, and
			// the last tick shows 0s or 1s depending on timing.
			checking.setText("获取验证码(" + millisUntilFinished / 1000 + "s)");
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		// Always reports success and never reads the bundle.
		return true;
	}
}
