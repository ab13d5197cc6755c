/*
 * Lets the user pay either for points, given by the "cash_point" extra, or for an order, given by
 * "order_id", using one of three payment rows. onClick picks the purpose, and Pay builds the
 * request URL and hands it to the base class's addRequest. parseJsonResponse acts on positions 0
 * and 2. For 0 it runs the Alipay PayTask on a worker thread and posts the result to mHandler; for
 * 2 it starts the UnionPay plugin, whose outcome returns in onActivityResult. On success both
 * paths finish, and the "type" extra stored in source decides what happens next.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;
import com.eltatix.ledi.alipay.PayResult;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**
 * 支付方式
 * 
 */
public class MyPaymentInfoActivity extends BaseTitleActivity implements View.OnClickListener {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_payment_info;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.own_payment_info;
	}

	private RelativeLayout alipay;
	private RelativeLayout weixinpay;
	private RelativeLayout yinlian;
	private TextView yinlian_account, alipay_account, weixin_account;
	/**
	 * The what value that tags Alipay results posted from the pay thread to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private String tn_str;
	private CustomDialogPrompt dialog;
	private int order_id;
	private String cent_str;

	/**
	 * Copied from the "type" extra in initContent. The values 2010 and 2011 choose the follow-up
	 * action after a successful payment.
	 */
	private int source = -1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				@SuppressWarnings("unused")
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					CustomToast.makeText(MyPaymentInfoActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					// Both outcomes end with finish(): 2011 sets result code 11 for the caller,
					// and 2010 opens MallBoughtEquiActivity first.
					if (source == 2011) {
						MyPaymentInfoActivity.this.setResult(11);
					}
					if (source == 2010) {
						Intent intent = new Intent(MyPaymentInfoActivity.this, MallBoughtEquiActivity.class);
						MyPaymentInfoActivity.this.startActivity(intent);
					}
					MyPaymentInfoActivity.this.finish();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						CustomToast.makeText(MyPaymentInfoActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						CustomToast.makeText(MyPaymentInfoActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void initContent() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(this);
		alipay = (RelativeLayout) findViewById(R.id.alipay);
		alipay.setOnClickListener(this);
		weixinpay = (RelativeLayout) findViewById(R.id.weixinpay);
		weixinpay.setOnClickListener(this);
		yinlian = (RelativeLayout) findViewById(R.id.yinlian);
		yinlian.setOnClickListener(this);
		yinlian_account = (TextView) findViewById(R.id.yinlian_account);
		alipay_account = (TextView) findViewById(R.id.alipay_account);
		weixin_account = (TextView) findViewById(R.id.weixinpay_account);
		Intent intent = this.getIntent();
		source = intent.getIntExtra("type", -1);
		if (source == 2010) {
			dialog = new CustomDialogPrompt(this, R.string.market_str_order_success, 0, R.string.market_str_order_pay_prompt);
			dialog.show();
		}
		cent_str = intent.getStringExtra("cash_point");
		// Commas are removed so that an amount such as "1,200" is sent as "1200".
		if (!TextUtils.isEmpty(cent_str))
			cent_str = cent_str.replace(",", "");
		order_id = intent.getIntExtra("order_id", -1);

	}

	enum PAY_FOR {
		CENT, GOODS
	};

	@Override
	public void onClick(View v) {
		// A non-null cent_str takes precedence: if it is empty no purpose is chosen, and order_id
		// is checked only when cent_str is null. When no purpose is chosen, none of the click
		// cases run.
		PAY_FOR type = null;
		if (cent_str != null) {
			if (!cent_str.isEmpty()) {
				type = PAY_FOR.CENT;
			}
		} else if (order_id != -1) {
			type = PAY_FOR.GOODS;
		}
		if (type != null)
			switch (v.getId()) {
			case R.id.alipay:
				Pay(PAY_WAY_ALI, type);
				break;
			case R.id.weixinpay:
				Pay(PAY_WAY_WEIXIN, type);
				break;
			case R.id.yinlian:
				Pay(PAY_WAY_YINLIAN, type);
				break;
			case R.id.back_layout:
				this.finish();
				break;
			}
	}

	/**
	 * Pay-way codes are sent as the pay_way parameter and passed to addRequest; 0 and 2 match the
	 * positions that parseJsonResponse handles.
	 */
	private final int PAY_WAY_ALI = 0;
	private final int PAY_WAY_WEIXIN = 1;
	private final int PAY_WAY_YINLIAN = 2;

	private void Pay(int pay_way, PAY_FOR type) {
		if (type == PAY_FOR.CENT) {
			// The shared nameValuePair list is cleared first, so parameters from an earlier click
			// are not sent again.
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("cent", cent_str));
			nameValuePair.add(new BasicNameValuePair("pay_way", String.valueOf(pay_way)));
			String params = getNVPString(nameValuePair);
			String url = "https://api.sample-store.example/cents/purchase?" + params;
			addRequest(1, url, pay_way);
		} else if (type == PAY_FOR.GOODS) {
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("order_id", String.valueOf(order_id)));
			nameValuePair.add(new BasicNameValuePair("pay_way", String.valueOf(pay_way)));
			String params = getNVPString(nameValuePair);
			String url = "https://api.sample-store.example/goods/goods_purchase_confirm?" + params;
			addRequest(2, url, pay_way);
		}
	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		// A failed status shows the server's message, or a network-error text when the response
		// has none.
		if (!okStatus(node)) {
			CustomToast.makeText(MyPaymentInfoActivity.this, CommonUtil.getStringFieldValue(node, "message", "网络异常"), Toast.LENGTH_SHORT).show();
		} else {
			switch (position) {
			case 0:
				// The order string under data.message is handed to PayTask; an empty string starts
				// no payment.
				final String info = CommonUtil.getStringFieldValue(node.get("data"), "message", "");
				if (!info.isEmpty()) {
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							PayTask alipay = new PayTask(MyPaymentInfoActivity.this);
							String result = alipay.pay(info);

							Message msg = new Message();
							msg.what = SDK_PAY_FLAG;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					};
					// 必须异步调用
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}
				break;
			case 2:
				// The trade number under data.message starts the UnionPay plugin, and its outcome
				// arrives later in onActivityResult.
				tn_str = CommonUtil.getStringFieldValue(node.get("data"), "message", "");
				if (!tn_str.isEmpty()) {
					UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, tn_str, "0");
				}
				break;
			}
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		// Always initialize, we don't exactly restore the state.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that carry data are handled. msg stays empty for any pay_result other than
		// the three known values, and only the success text leads to finishing.
		if (data != null) {
			String msg = "";
			// 银联支付控件返回字符串:success成功，fail失败，cancel取消
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				msg = "支付成功！";
			} else if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "用户取消了支付";
			}
			String msg_temp = msg;

			CustomToast.makeText(MyPaymentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();

			if (msg_temp.equals("支付成功！")) {
				if (source == 2010) {
					Intent intent = new Intent(MyPaymentInfoActivity.this, MallBoughtEquiActivity.class);
					this.startActivity(intent);
				}
				if (source == 2011) {
					MyPaymentInfoActivity.this.setResult(11);
				}
				MyPaymentInfoActivity.this.finish();

			}

		}
	}
}
