/*
 * Entry screen that either shows a paged image tour or logs in at once with stored credentials.
 * getLayoutResId picks the tour on first launch or when started with type 216, and otherwise the
 * welcome layout, whose initContent starts login directly. Login posts the stored tel, password
 * and device IMEI under tag 9020. A successful reply stores the token and profile through
 * AccountUtil, starts a one-shot location report and a settings fetch under tag 3013, and then
 * opens RegisterActivity or MainTabActivity. A failed reply, or a return from registration, opens
 * LoginActivity instead, and the settings reply is copied field by field into preferences.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tencent.stat.StatService;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.TourImageFragment;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.ViewPagerScroll;

import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引导欢迎页面
 */
public class WelcomeActivity extends BaseTitleActivity {
	public MyLocationListener myListener = new MyLocationListener();
	String accountName, accountPwd, udid;
	boolean isFirstLoc = true;
	LocationClient mLocClient;
	private double mLatitude;
	private double mLongitude;
	private ViewPagerScroll mPager;
	private TextView start, step;
	/**
	 * Set in getLayoutResId and read in initContent, so the layout choice must be made before
	 * initContent runs; left false, it sends the screen straight to login.
	 */
	private boolean isShow = false;
	private View op1, op2;
	/**
	 * Stays -1 when the screen is launched without a "type" extra, which makes the tour's start
	 * buttons log in instead of just closing.
	 */
	private int source = -1;

	@Override
	protected int getLayoutResId() {
		int isfirst = AccountUtil.getIsFirst(this);
		Intent intent = getIntent();
		if (intent != null) {
			source = intent.getIntExtra("type",-1);
		}
		// getIsFirst returning -1, or a launch with type 216, selects the tour; saving 1 sends the
		// next launch without type 216 to the welcome path.
		if (isfirst == -1 || source == 216) {
			AccountUtil.saveIsFirst(this, 1);
			isShow = true;
			return R.layout.activity_tour;
		} else {
			isShow = false;
			return R.layout.activity_welcome;
		}
	}

	@Override
	protected int getTitleStrId() {
		return 0;
	}

	@Override
	protected int getTitleLayout() {
		return 0;
	}

	@Override
	protected void initContent() {
		StatService.trackCustomBeginEvent(this, "onCreate begin", "trackCustomBeginEvent");
		StatService.trackCustomEvent(this, "onCreate", "");
		if (!isShow) {
			login();
		} else {
			step = (TextView) findViewById(R.id.step);
			start = (TextView) findViewById(R.id.start);
			start.setOnClickListener(this);

			mPager = (ViewPagerScroll) findViewById(R.id.pager);
			ImagePagerAdapter imgAdapter = new ImagePagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(imgAdapter);
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i1) {

				}

				@Override
				public void onPageSelected(int i) {
					// Counts down the pages left: page 0 shows 5 and page 4 shows 1.
					step.setText(String.valueOf(5 - i));
					// Pages 0 to 3 show the op2 button group and page 4 shows op1 instead.
					if (i == 0 || i == 1 || i == 2 || i == 3) {
						setBottomButton(R.string.btn_now, R.string.btn_goon);
						op2.setVisibility(View.VISIBLE);
						op1.setVisibility(View.GONE);
					} else if (i == 4) {

						op2.setVisibility(View.GONE);
						op1.setVisibility(View.VISIBLE);
					}

				}

				@Override
				public void onPageScrollStateChanged(int i) {

				}
			});

			// These are looked up after the listener is installed; that works because
			// onPageSelected only fires on later page changes.
			op1 = findViewById(R.id.tour_op_1);
			op2 = findViewById(R.id.tour_op_2);

			setBottomButton(R.string.btn_now, R.string.btn_goon);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// From a normal launch both buttons log in; when a type extra was given, the screen
			// just closes and returns to whatever opened it.
			case R.id.start:
			case R.id.btn_1:
				if (source==-1) {
					login();
				} else {
					finish();
				}
				break;
			case R.id.btn_2:
				int index = mPager.getCurrentItem();
				// Advances one page and stops at the last, so pressing on the final page does
				// nothing.
				if (index < mPager.getAdapter().getCount() - 1) {
					mPager.setCurrentItem(index + 1);
				}
				break;
		}
	}

	private void login() {
		accountName = AccountUtil.getAccountName(this);
		accountPwd = AccountUtil.getAccountPassword(this);
		udid = CommonUtil.getIMEI(this);

		// If either stored credential is empty, this skips the request and goes to LoginActivity.
		if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountPwd)) {
			startLogin(3000);
		} else {
			CommonUtil.debug(TAG, "login user = " + accountName);
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("tel", accountName));
			nameValuePair.add(new BasicNameValuePair("password", accountPwd));
			nameValuePair.add(new BasicNameValuePair("udid", udid));
			final String params = getNVPString(nameValuePair);
			String url = "https://api.ledi.cn/login";
			showLoading = false;
			// The login reply is recognised by tag 9020 in parseJsonResponse.
			addRequest(1, url, params, 9020);
		}
	}

	@Override
	protected void parseJsonResponse(JsonNode response, int tag) {
		super.parseJsonResponse(response, tag);
		// Any failed reply, whatever its tag, shows the server message (or the default text) and
		// sends the user to LoginActivity.
		if (!okStatus(response)) {
			CustomToast.makeText(this,
					CommonUtil.getStringFieldValue(response, "message", "网络异常"),
					Toast.LENGTH_SHORT).show();
			startLogin(0);
		}else {
			JsonNode data = getJsonData(response);
			if (data != null) {


				if (tag == 9020) {
					String auth_token = CommonUtil.getStringFieldValue(data, "auth_token", null);
					int accountType = CommonUtil.getIntFieldValue(data, "account_type", 0);
					// Defaults to 3 when the field is missing, so a missing value alone does not
					// send a type 3 account back to registration.
					int step = CommonUtil.getIntFieldValue(data, "completed_step", 3);
					String nickname = CommonUtil.getStringFieldValue(data, "nickname", "");
					String username = CommonUtil.getStringFieldValue(data, "username", null);
					int examina = CommonUtil.getIntFieldValue(data, "examine_status", 0);

					if (auth_token != null) {
						// The token is stored before putLocate starts, because the location report
						// reads Consts.CURRENT_USER_TOKEN.
						Consts.CURRENT_USER_TOKEN = auth_token;

						putLocate();
						getSetting();
						AccountUtil.saveAccountID(this, CommonUtil.getIntFieldValue(data, "id", -1));
						LocalCacheDB.getInstance(this);
						AccountUtil.saveAccountType(this, accountType);
						AccountUtil.saveAvatar(this,
								CommonUtil.getStringFieldValue(data, "avatar_thumb", ""));
						AccountUtil.saveNickname(this, nickname);
						AccountUtil.saveRealName(this,
								CommonUtil.getStringFieldValue(data, "realname", null));
						AccountUtil.saveUsername(this,
								CommonUtil.getStringFieldValue(data, "username", ""));
						AccountUtil.saveQrcode(this,
								CommonUtil.getStringFieldValue(data, "qrcode_thumb", ""));
						AccountUtil.saveAccountName(this, accountName);
						AccountUtil.saveAccountPassword(this, accountPwd);
						AccountUtil.saveQRCODE_LARGE(this,
								CommonUtil.getStringFieldValue(data, "qrcode_large", null));
						AccountUtil.saveTEL(this, CommonUtil.getStringFieldValue(data, "tel", null));

						AccountUtil.saveEasemobUid(this,
								CommonUtil.getStringFieldValue(data, "easemob_uid", null));
						AccountUtil.saveEasemobPassword(this,
								CommonUtil.getStringFieldValue(data, "easemob_password", ""));

						AccountUtil.saveRequestable(this, CommonUtil.getBooleanFieldValue(data, "requestable", true));
						AccountUtil.saveCompletedStep(this, CommonUtil.getIntFieldValue(data, "completed_step", 0));
						AccountUtil.saveBio(this, CommonUtil.getStringFieldValue(data, "bio", ""));
						AccountUtil.saveBirthYear(this, CommonUtil.getIntFieldValue(data, "birth_year", 0));
						AccountUtil.saveBirthMonth(this, CommonUtil.getIntFieldValue(data, "birth_month", 0));
						AccountUtil.saveBirthDay(this, CommonUtil.getIntFieldValue(data, "birth_day", 0));
						AccountUtil.saveExamineStatus(this, examina);
						AccountUtil.saveREASON(this, CommonUtil.getStringFieldValue(data, "reason", ""));

						// Contact tels and addrs are saved as JSON text, or as an empty string
						// when missing or empty.
						JsonNode jsonNode = data.get("mine_contact");
						if (jsonNode != null) {
							AccountUtil.saveContactName(this,
									CommonUtil.getStringFieldValue(jsonNode, "name", ""));
							AccountUtil.saveContactId(this,
									CommonUtil.getIntFieldValue(jsonNode, "id", -1));
							AccountUtil.saveContactGender(this,
									CommonUtil.getIntFieldValue(jsonNode, "gender", 1));

							JsonNode tel = jsonNode.get("tels");
							if (tel != null && tel.size() > 0) {
								AccountUtil.saveContactTels(this, tel.toString());
							} else {
								AccountUtil.saveContactTels(this, "");
							}

							JsonNode addr = jsonNode.get("addrs");
							if (addr != null && addr.size() > 0) {
								AccountUtil.saveContactAddrs(this, addr.toString());
							} else {
								AccountUtil.saveContactAddrs(this, "");
							}

						} else {
							AccountUtil.saveContactName(this,
									CommonUtil.getStringFieldValue(jsonNode,"name", ""));
							AccountUtil.saveContactId(this,
									CommonUtil.getIntFieldValue(jsonNode,"id", -1));
							AccountUtil.saveContactTels(this, "");
							AccountUtil.saveContactAddrs(this, "");
						}

					}

					// Account type 3 goes back to registration while fewer than 3 steps are
					// completed, or while examine_status is not 2. Otherwise it opens the main
					// tab.
					if (accountType == 3) {
						// For example, completed_step 2 with a token reopens registration with
						// type 109; step 3 with examine_status 1 reopens it with type 113.
						if (step < 3 && auth_token != null) {
							Intent intent = new Intent(this, RegisterActivity.class);
							intent.putExtra("type", 109);
							intent.putExtra("account_type", 3);
							intent.putExtra("completed_step", step);
							startActivityForResult(intent, 1001);
						} else if (examina != 2) {
							Intent intent = new Intent(this, RegisterActivity.class);
							intent.putExtra("type", 113);
							intent.putExtra("account_type", 3);
							intent.putExtra("examine_status", examina);
							startActivityForResult(intent, 1001);
						} else {
							login2EMChat();
							Intent intent = new Intent(this, MainTabActivity.class);
							if (auth_token != null) {
								intent.putExtra("auth_token", auth_token);
							}
							// Marks the token valid just before the main tab opens.
							Consts.TOKEN_IS_VALID = true;
							startActivity(intent);
							finish();
						}

					} else {
						// Other account types need both nickname and username; if either is empty,
						// registration opens at step 1 with the login tel as "number".
						if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(username)) {
							Intent intent = new Intent(this, RegisterActivity.class);
							intent.putExtra("type", 109);
							intent.putExtra("account_type", 0);
							intent.putExtra("completed_step", 1);
							intent.putExtra("number", accountName);
							startActivityForResult(intent, 1001);
						} else {
							login2EMChat();
							Intent intent = new Intent(this, MainTabActivity.class);
							if (auth_token != null) {
								intent.putExtra("auth_token", auth_token);
							}
							Consts.TOKEN_IS_VALID = true;
							startActivity(intent);
							finish();
						}
					}
				} else if (tag == 3013) {
					// Each settings field is stored under its own name by JSON type: booleans,
					// ints and text as such, and anything else (including longs, floats, arrays
					// and objects) as its JSON text.
					Iterator<String> fields = data.getFieldNames();
					while (fields.hasNext()) {
						String field = fields.next();
						JsonNode value = data.get(field);
						if (value.isBoolean()) {
							CommonUtil.putPrefBoolean(this, field, value.getBooleanValue());
						} else if (value.isInt()) {
							CommonUtil.putPrefInt(this, field, value.getIntValue());
						} else if (value.isTextual()) {
							CommonUtil.putPrefString(this, field, value.getTextValue());
						} else {
							CommonUtil.putPrefString(this, field, value.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Opens LoginActivity and finishes this screen.
	 */
	private void startLogin(int delay) {
		Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Fetches account settings with an empty parameter list; the reply arrives under tag 3013.
	 */
	private void getSetting() {
		CommonUtil.debug(TAG, "getSetting");
		nameValuePair.clear();
		final String params = getNVPString(nameValuePair);
		String url = "https://api.ledi.cn/account/setting?" + params;
		showLoading = false;
		addRequestGet(url, 3013);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 退出时销毁定位
		if (mLocClient != null) mLocClient.stop();
	}

	private void putLocate() {
		// Asks for high-accuracy, GPS-enabled updates in bd09ll coordinates every 1000 ms with
		// full address data; the listener stops the client after the first fix.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever result registration returns, the flow continues at LoginActivity.
		if (requestCode == 1001) {
			startLogin(0);
		}
	}

	public class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// One TourImageFragment per entry in Consts.tour_img, created from its position.
			return Consts.tour_img.length;
		}

		@Override
		public Fragment getItem(int position) {
			return TourImageFragment.newInstance(position);
		}
	}
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// Ignores null fixes and any callback arriving before putLocate has created the
			// client.
			if (location == null || mLocClient == null) { return; }
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			// Stopping here means only the first fix is used, and only a network-based fix is
			// reported.
			mLocClient.stop();
			// 仅上报网络定位结果
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				// Builds the body with longitude before latitude; for example, token "t",
				// longitude 10.5 and latitude 20.25 give
				// {"auth_token":"t","coordinate":[10.5,20.25]}.
				String json = "{\"auth_token\":";
				json += "\"" + Consts.CURRENT_USER_TOKEN + "\",";
				json += "\"coordinate\":";
				json += "["+mLongitude+","+ mLatitude+"]}";

				JSONObject entity;
				try {
					entity = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				final String url = "https://api.ledi.cn/arround/locate";
				addJsonRequest(2, url, entity, 0);
			}
		}

		public void onReceivePoi(BDLocation location) {

		}
	}
}
