/*
 * Lets the user give points to, or ask points from, the account passed in as a JSON "account"
 * extra. initContent fills the header from that JSON and keeps the account's phone number.
 * setCmdButtons wires the reason field and the two bottom buttons, whose clicks reach
 * exchangePoints with TYPE_GIVE or TYPE_WANT. exchangePoints posts the request, and
 * parseJsonResponse closes the screen on an ok reply or otherwise shows the server message.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class PointsExchangeActivity extends BaseTitleActivity {

	private EditText edt_cents;
	private EditText edt_reason;
	private String telephone;
	
	/**
	 * These values are sent as pass_type, so changing them changes the request.
	 */
	private final static int TYPE_GIVE = 0;
	private final static int TYPE_WANT = 1;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_points_exchange;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_points_exchange;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		Intent intent = getIntent();
		if (intent != null) {
			String account = intent
					.getStringExtra("account");
			CommonUtil.debug(TAG, "initContent account = " + account);
			if (account != null) {
				JsonNode node = null;
				try {
					node = CommonUtil.jsonToNode(account);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (node != null) {
					TextView title_real_name = (TextView) findViewById(R.id.title_real_name);
					String nick = CommonUtil.getStringFieldValue(node,
							"nickname", "");
					String real = CommonUtil.getStringFieldValue(node,
							"realname",null);
					// Without a realname field, the nickname is shown as the title.
					if(real == null)
					{
						real = nick;
					}
					title_real_name.setText(real);

					GlideCircleImageView img_head = (GlideCircleImageView) findViewById(R.id.img_head);
					ImageUtil.setImageUrlAndBorder(
							img_head,
							CommonUtil.getStringFieldValue(node, "avatar_thumb",
									null), R.drawable.portrait_man,
							R.drawable.portrait_intimate_0);

					TextView nick_name_value = (TextView) findViewById(R.id.nick_name_value);
					nick_name_value.setText(nick);

					TextView ledi_id_value = (TextView) findViewById(R.id.ledi_id_value);
					ledi_id_value.setText(CommonUtil.getStringFieldValue(node,
							"username", ""));

					TextView comp_value = (TextView) findViewById(R.id.comp_value);
					comp_value.setText(CommonUtil.getStringFieldValue(node,
							"company", ""));

					// Kept for exchangePoints, which sends it as friend_tel. It stays null if the
					// extra is missing or fails to parse.
					telephone = CommonUtil.getStringFieldValue(node, "tel", "");
				}
			}
		}
	}

	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();

		edt_cents = (EditText) findViewById(R.id.edt_cents);
		edt_reason = (EditText) findViewById(R.id.edt_reason);
		edt_reason.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only warns and does not cut the text. The toast repeats on every change while
				// the length is 80 or more.
				if(edt_reason.length() >= 80)
				{
					CustomToast.makeText(PointsExchangeActivity.this, "亲，只能输入80个字，别再输了，谢谢", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Labels btn_1 and btn_2, which onClick maps to giving and asking.
		setBottomButton(R.string.str_give, R.string.str_want);
	}
	
	private void exchangePoints(int type)
	{
		CommonUtil.debug(TAG, "exchangePoints type = " + type);
		// op is only used to word the prompt shown when the amount is empty.
		String op = "";
		if(type == TYPE_GIVE)
		{
			op = "赠予";
		}
		else
		{
			op = "索要";
		}
		String cents = edt_cents.getText().toString().trim();
		// An empty or all-space amount stops here, and no request is sent. Beyond that, the
		// trimmed amount is sent without further checks.
		if (cents == null || cents.length() == 0) {
			CustomToast.makeText(PointsExchangeActivity.this,
					"请先输入" + op + "的积分，谢谢。", Toast.LENGTH_LONG).show();
			return;
		}
		String reason = edt_reason.getText().toString().trim();

		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("friend_tel", telephone));
		nameValuePair.add(new BasicNameValuePair("cent", cents));
		nameValuePair.add(new BasicNameValuePair("desc", reason));
		nameValuePair.add(new BasicNameValuePair("pass_type", String.valueOf(type)));

		String url = getNVPString(nameValuePair);
		url = "https://api.app.example/cents/pass?" + url;
		addRequestPost(url);
	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		if(okStatus(node))
		{
			CustomToast.makeText(PointsExchangeActivity.this, "交换请求已发送", Toast.LENGTH_SHORT).show();
			// Closes the screen once the reply status is ok.
			finish();
		}
		else
		{
			String msg = CommonUtil.getStringFieldValue(node, "message",
					"网络异常");
			CustomToast.makeText(PointsExchangeActivity.this, msg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_1:
			exchangePoints(TYPE_GIVE);
			break;
		case R.id.btn_2:
			exchangePoints(TYPE_WANT);
			break;
		default:
			break;
		}
	}
}
