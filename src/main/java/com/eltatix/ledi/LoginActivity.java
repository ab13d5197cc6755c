/*
 * Runs the login screen: it sends the trimmed phone, password and device IMEI as a form request
 * tagged 3008, and parseJsonResponse handles the reply by that tag. On success it stores the token
 * globally, saves the profile through AccountUtil, starts a one-shot location report and a
 * settings fetch (tag 3013), then opens either RegisterActivity or MainTabActivity. A needVerify
 * failure opens MobileVerifyActivity for request 211, and a result of 11 stores the returned
 * security_code and retries login. The inherited nameValuePair list is shared by every request, so
 * each builder clears it before filling it.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;

import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class LoginActivity extends BaseTitleActivity
{

	private EditText edt_phone;
	private EditText edt_password;

	/**
	 * Trimmed phone and password taken at the last login attempt; a successful reply saves both,
	 * and the phone is also forwarded to the verification and registration screens.
	 */
	private String accountName;
	private String accountPwd;
	private String udid;
	/**
	 * Set only from a verification result. It stays in the field, so every later login on this
	 * instance also sends it.
	 */
	private String security_code;


	/**
	 * 标题栏的布局
	 */
	protected int getTitleLayout()
	{
		return R.layout.activity_title_only_logo;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_login;
	}

	/**
	 * 设置标题
	 */
	@Override
	protected int getTitleStrId()
	{
		return R.string.str_login;
	}

	@Override
	protected void closeThis()
	{

	}

	@Override
	protected void setCmdButtons()
	{
		super.setCmdButtons();

		Button btn = (Button) findViewById(R.id.btn_login);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		LinearLayout ll_btn = (LinearLayout) findViewById(R.id.btn_register);
		if (ll_btn != null)
		{
			ll_btn.setOnClickListener(this);
		}

		 ll_btn = (LinearLayout) findViewById(R.id.btn_forget_pwd);
		if (ll_btn != null)
		{
			ll_btn.setOnClickListener(this);
		}
		// Pressing the keyboard's Done key on the password field hides the soft keyboard and logs
		// in; returning true consumes the action so no default handling follows.
		edt_password.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE){
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					login();
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Passes the current trimmed phone with type 212 so the verification screen can prefill it; it
	 * is started without a result, unlike the 211 flow.
	 */
	private void gotoForgetPassword()
	{
		accountName = edt_phone.getText().toString().trim();
		Intent intent = new Intent(this,MobileVerifyActivity.class);
		intent.putExtra("type",212);
		intent.putExtra("number",accountName);
		startActivity(intent);
	}

	private void login()
	{
		CommonUtil.debug(TAG, "login user = " + edt_phone.getText().toString());
		accountName = edt_phone.getText().toString().trim();
		accountPwd = edt_password.getText().toString().trim();
		udid = CommonUtil.getIMEI(this);

		// An empty phone sends nothing and shows nothing. An empty password is still sent.
		if (!accountName.isEmpty())
		{
			nameValuePair.clear(); 
			nameValuePair.add(new  BasicNameValuePair("tel",accountName));
			nameValuePair.add(new  BasicNameValuePair("password",accountPwd));
			nameValuePair.add(new BasicNameValuePair("udid", udid));
			if(!TextUtils.isEmpty(security_code)) {
				nameValuePair.add(new  BasicNameValuePair("security_code",security_code));
			}
			String params = getNVPString(nameValuePair);
			String url = "https://api.courier-app.example/login";
			// Tag 3008 comes back as pos in parseJsonResponse, which is how the login reply is
			// told apart from the settings reply.
			addRequest(1, url, params, 3008);
			showProgressDialog();
		}
	}

	private void getSetting()
	{
		CommonUtil.debug(TAG, "getSetting");
		// Clearing leaves no login pairs in the query string that is appended to the settings URL.
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		String url = "https://api.courier-app.example/account/setting?"+params;
		addRequestGet(url, 3013);
	}

	private void register()
	{
		CommonUtil.debug(TAG, "register");
		Intent intent = new Intent(this, RegisterActivity.class);
		// Request code 1001 is matched in onActivityResult; on RESULT_OK the phone field is
		// refilled from the number AccountUtil saved.
		startActivityForResult(intent,1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 211:
				// Retries login only when the verification screen returns code 11 with data; the
				// security_code extra is then added by login().
				if(resultCode == 11 && null != data) {
					security_code = data.getStringExtra("security_code");
					login();
				}
				break;
			case 1001:
				if(resultCode == Activity.RESULT_OK) {
					String tel = AccountUtil.getTEL(this);
					if(!TextUtils.isEmpty(tel)) {
						edt_phone.setText(tel);
					}
				}
				break;
			default:
				break;
		}
	}

	@SuppressLint({ "SimpleDateFormat", "ShowToast" })
	protected void parseJsonResponse(JsonNode jObject, int pos)
	{
		super.parseJsonResponse(jObject, pos);

		if (pos == 3008)
		{
			if (okStatus(jObject))
			{
				new CustomToast(this, "登录成功", Toast.LENGTH_SHORT);

				JsonNode items = getJsonData(jObject);
				if (items != null)
				{

					String auth_token = CommonUtil.getStringFieldValue(items, "auth_token", null);
					int accountType = CommonUtil.getIntFieldValue(items, "account_type", 0);
					// Defaults to 3 here, so a reply without completed_step skips the step
					// redirect below; the value saved further down reads the same field with a
					// default of 0.
					int step = CommonUtil.getIntFieldValue(items, "completed_step", 3);
					String nickname = CommonUtil.getStringFieldValue(items, "nickname", "");
					String username = CommonUtil.getStringFieldValue(items,"username",null);
					int examina = CommonUtil.getIntFieldValue(items, "examine_status", 0);


					// Everything that needs the session, the location post and the settings fetch,
					// runs only after the token is set, because both read
					// Consts.CURRENT_USER_TOKEN or the authenticated request path.
					if (auth_token != null)
					{
						Consts.CURRENT_USER_TOKEN = auth_token;

						putLocate();
						getSetting();

						AccountUtil.saveAccountID(this, CommonUtil.getIntFieldValue(items, "id", -1));
						// 本地缓存数据库初始化
						LocalCacheDB.getInstance(this);
						AccountUtil.saveAccountType(this,accountType);
						AccountUtil.saveAvatar(this,CommonUtil.getStringFieldValue(items,"avatar_thumb",""));
						AccountUtil.saveNickname(this,nickname);
						AccountUtil.saveRealName(this, CommonUtil.getStringFieldValue(items,"realname",null));
						AccountUtil.saveUsername(this,CommonUtil.getStringFieldValue(items,"username",""));
						AccountUtil.saveQrcode(this,CommonUtil.getStringFieldValue(items,"qrcode_thumb",""));
						AccountUtil.saveAccountName(this, accountName);
						AccountUtil.saveAccountPassword(this, accountPwd);
						AccountUtil.saveQRCODE_LARGE(this,CommonUtil.getStringFieldValue(items,"qrcode_large",null));
						AccountUtil.saveTEL(this,CommonUtil.getStringFieldValue(items, "tel",null));
						AccountUtil.saveEasemobUid(this,CommonUtil.getStringFieldValue(items,"easemob_uid",null));
						AccountUtil.saveEasemobPassword(this,CommonUtil.getStringFieldValue(items,"easemob_password",""));
						AccountUtil.saveRequestable(this,CommonUtil.getBooleanFieldValue(items,"requestable",true));
						AccountUtil.saveCompletedStep(this, CommonUtil.getIntFieldValue(items, "completed_step", 0));
						AccountUtil.saveBio(this,CommonUtil.getStringFieldValue(items,"bio",""));
						AccountUtil.saveBirthYear(this,CommonUtil.getIntFieldValue(items, "birth_year", 0));
						AccountUtil.saveBirthMonth(this,CommonUtil.getIntFieldValue(items, "birth_month", 0));
						AccountUtil.saveBirthDay(this, CommonUtil.getIntFieldValue(items, "birth_day", 0));
						AccountUtil.saveExamineStatus(this,examina);
						AccountUtil.saveREASON(this, CommonUtil.getStringFieldValue(items, "reason", ""));

						// 保存个人的应急联系人信息
						JsonNode contactInfo = items.get("mine_contact");
						if(null != contactInfo) {
							AccountUtil.saveContactName(this, CommonUtil.getStringFieldValue(contactInfo, "name", ""));
							AccountUtil.saveContactId(this, CommonUtil.getIntFieldValue(contactInfo, "id", -1));
							AccountUtil.saveContactGender(this, CommonUtil.getIntFieldValue(contactInfo, "gender", 1));
							JsonNode tels = contactInfo.get("tels");
							// The contact's phone and address arrays are stored as their JSON
							// text, and an empty string when absent or empty, so readers must
							// parse them back.
							if (tels != null && tels.size() > 0) {
								AccountUtil.saveContactTels(this, tels.toString());
							} else {
								AccountUtil.saveContactTels(this, "");
							}
							JsonNode addrs = contactInfo.get("addrs");
							if (addrs != null && addrs.size() > 0) {
								AccountUtil.saveContactAddrs(this, addrs.toString());
							} else {
								AccountUtil.saveContactAddrs(this, "");
							}
						} else {
							AccountUtil.saveContactName(this, CommonUtil.getStringFieldValue(contactInfo, "name", ""));
							AccountUtil.saveContactId(this, CommonUtil.getIntFieldValue(contactInfo, "id", -1));
							AccountUtil.saveContactTels(this, "");
							AccountUtil.saveContactAddrs(this, "");
						}
					}

					// account_type 为 3 时，资料填写进度小于 3 或审核未通过，跳转到 RegisterActivity
					if(accountType == 3)
					{
						// Routing for account_type 3: with a token and step below 3 (for example
						// 2) it resumes registration with type 109 and that step. Otherwise any
						// examine_status other than 2 (for example 1) opens type 113. Each branch
						// returns, so this activity is not finished here.
						if(step<3&&auth_token!=null)
						{
							Intent intent = new Intent(this, RegisterActivity.class);
							intent.putExtra("type", 109);
							intent.putExtra("account_type", 3);
							intent.putExtra("completed_step",step);
							startActivity(intent);
							return;
						}
						if(examina!=2)
						{
							Intent intent = new Intent(this, RegisterActivity.class);
							intent.putExtra("type", 113);
							intent.putExtra("account_type", 3);
							intent.putExtra("examine_status",examina);
							startActivity(intent);
							return;
						}
					}else{
						// For other account types, a missing nickname or username reopens
						// registration at step 1 with type 109, carrying the phone number.
						if(TextUtils.isEmpty(nickname)||TextUtils.isEmpty(username))
						{
							Intent intent = new Intent(this,RegisterActivity.class);
							intent.putExtra("type",109);
							intent.putExtra("account_type",0);
							intent.putExtra("completed_step",1);
							intent.putExtra("number",accountName);
							startActivity(intent);
							return;
						}
					}


					login2EMChat();
					Intent intent = new Intent(this, MainTabActivity.class);
					if(auth_token!=null)
						intent.putExtra("auth_token", auth_token);
					// Marks the token valid before the main screen starts, then finishes so Back
					// from the main screen does not return here.
					Consts.TOKEN_IS_VALID = true;
					startActivity(intent);
					finish();
				}
			} else
			{
				String err = CommonUtil.getStringFieldValue(jObject, "message", "");
				new CustomToast(this, err, Toast.LENGTH_SHORT);

				String error_code = CommonUtil.getStringFieldValue(jObject,"error_code","");
				// Only the needVerify error code starts verification; it uses request code 211,
				// which is also its type extra, so the result comes back to the 211 branch in
				// onActivityResult.
				if(error_code.equals("needVerify"))
				{
					Intent intent = new Intent(this,MobileVerifyActivity.class);
					intent.putExtra("type",211);
					intent.putExtra("number",accountName);
					startActivityForResult(intent,211);
				}
			}
		} else if(pos == 3013)
		{
			JsonNode items = getJsonData(jObject);
			if(items != null)
			{
				// Copies each settings field into preferences by JSON type. For
				// {"push":true,"limit":5,"tags":[1,2]}, push is stored as a boolean, limit as an
				// int and tags as the string "[1,2]". Longs, doubles, objects and nulls also fall
				// through to their JSON text.
				Iterator<String> it = items.getFieldNames();
				while (it.hasNext()) {

					String name = it.next();
					JsonNode n = items.get(name);
					if (n.isBoolean())
					{
						CommonUtil.putPrefBoolean(this, name, n.getBooleanValue());
					} else if (n.isInt())
					{
						CommonUtil.putPrefInt(this, name, n.getIntValue());
					} else if(n.isTextual())
					{
						CommonUtil.putPrefString(this,name,n.getTextValue());
					}else
					{
						CommonUtil.putPrefString(this,name,n.toString());
					}
				}
			}
		}
	}

	@Override
	protected void initContent()
	{
		Intent data = getIntent();
		if(null != data) {
			int source = data.getIntExtra("type", -1);
			String err = data.getStringExtra("error");
			// Shows the error only when this screen was opened with the token-invalid type and a
			// non-empty message.
			if(source == Consts.TOKEN_IS_INVALID && !TextUtils.isEmpty(err)) {
				new CustomToast(this,err,Toast.LENGTH_SHORT);
			}
		}

		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_password = (EditText) findViewById(R.id.edt_password);

		// Prefills the last saved account. When a password is saved it is selected and focused, so
		// typing replaces it.
		String account = AccountUtil.getAccountName(this);
		if (account != null)
		{
			edt_phone.setText(account);
			String pwd = AccountUtil.getAccountPassword(this);
			if (pwd != null)
			{
				edt_password.setText(pwd);
				edt_password.selectAll();
				edt_password.requestFocus();
			}
		} else
		{
			edt_phone.requestFocus();
		}


		RelativeLayout rl_bg = (RelativeLayout) findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this,rl_bg,R.drawable.login_bg_bigblack);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected boolean restoreState(Bundle savedInstanceState)
	{
		return true;
	}

	protected void onPause()
	{
		super.onPause();

		JPushInterface.onPause(getApplicationContext());
	}

	protected void onResume()
	{
		super.onResume();

		JPushInterface.onResume(getApplicationContext());
	}

	protected void onDestroy()
	{
		super.onDestroy();

		// 退出时停止定位
		if (mLocClient != null)
			mLocClient.stop();

	}

	/**
	 * The listener is registered on each client that putLocate creates; the coordinates it
	 * receives are kept in the two fields below.
	 */
	public MyLocationListener myListener = new MyLocationListener();
	LocationClient mLocClient;

	private double mLongitude;
	private double mLatitude;
	boolean isFirstLoc = true;// 是否首次定位

	private void putLocate()
	{
		// Asks for high-accuracy positioning with GPS on, in bd09ll coordinates, repeating every
		// 1000 ms. The listener stops the client after the first fix, so in practice one reading
		// is taken.
		mLocClient = new LocationClient(this); // 声明LocationClient类
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000); // 设置定位请求间隔时间，单位为ms
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start(); // 调用此方法开始定位
	}

	public class MyLocationListener implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			if (location == null)
				return;
			// A fix that arrives when no client has been created is ignored.
			if (mLocClient == null)
				return;

			// 获取坐标信息
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();

			// 停止定位
			mLocClient.stop();

			// Only network-based fixes are posted to the server. The body lists longitude before
			// latitude: token abc at 116.4, 39.9 builds
			// {"auth_token":"abc","coordinate":[116.4,39.9]}.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation)
			{
				String test = "{\"auth_token\":";
				test = test + "\"" + Consts.CURRENT_USER_TOKEN + "\",";
				test = test + "\"coordinate\":";
				test = test + "[" + mLongitude + "," + mLatitude + "]" + "}";

				JSONObject params = null;
				try
				{
					params = new JSONObject(test);
				} catch (JSONException e)
				{
					e.printStackTrace();
					// A parse failure returns before the finish() call below, so this activity
					// stays open.
					return;
				}

				String add = "https://api.courier-app.example/arround/locate";

				addJsonRequest(2, add, params, 0);
			}

			// Any fix that gets here closes this activity, whether or not a location was posted.
			finish();
		}

		public void onReceivePoi(BDLocation poiLocation)
		{
		}
	}

	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		case R.id.btn_login:
			login();
			break;
		case R.id.btn_register:
			register();
			break;
		case R.id.btn_forget_pwd:
			gotoForgetPassword();
			break;
		}
	}

	private long willExitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;

		// Back must be pressed twice within 2000 ms to leave. willExitTime starts at 0, so the
		// first press always shows the hint. A second press 1500 ms later is within the window and
		// finishes the activity; one 2500 ms later shows the hint again and restarts the window.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (System.currentTimeMillis() - willExitTime > 2000)
			{
				CustomToast.makeText(this, "再按一次退出乐递", Toast.LENGTH_SHORT).show();
				willExitTime = System.currentTimeMillis();
			} else
			{
				finish();
			}
		} else
		{
			// Keys other than a Back press go to the base class, and its result is returned.
			result = super.onKeyDown(keyCode, event);
		}

		return result;

	}

}
