/*
 * Runs a paged sign-up and identity-verification flow with a regular-user branch and a courier
 * branch; the courier branch is chosen by account_type 3 or by source 113. onCreate reads the
 * launch intent to choose the first page. Fragments then call back into the public methods such as
 * makeup, authID, saveLediAuth and gotoPage, and keep address and identity data in the public
 * fields between pages. Replies arrive either through the two parseJsonResponse overrides, which
 * switch on a numeric request code, or through inline async HTTP handlers. Each successful reply
 * saves fields through AccountUtil and moves the pager on; saveType, set by authID, tells the
 * shared JRH handler what to save afterwards.
 */
package com.eltatix.ledi;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.eltatix.ledi.adapter.RegisterFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentRegister;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.ViewPagerScroll;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseTitleActivity {
	// =======================
	// Data Members
	// =======================
	// Pager
	public static final int						PAGE_START						= 0;
	/**
	 * Page constants are pager indices: 1–4 belong to the regular flow and 5–8 to the courier
	 * flow, and PAGE_COUNT is one past the last index, which gotoNextPage uses as its end marker.
	 */
	public static final int						PAGE_MAKEUP						= 1;
	public static final int						PAGE_LEDI_ADDR_INFO					= 2;
	public static final int						PAGE_LEDI_ID					= 3;
	public static final int						PAGE_ADD_CONTACT				= 4;
	public static final int						PAGE_EXP_MAKEUP					= 5;
	public static final int						PAGE_EXP_ID						= 6;
	public static final int						PAGE_EXP_ADD_CONTACT			= 7;
	public static final int						PAGE_EXP_AUDIT					= 8;
	public static final int						PAGE_COUNT						= 9;
	private ViewPagerScroll						mPager;
	private RegisterFragmentAdapter				mAdapter;
	// Sign
	private boolean								needCode						= true;

	/**
	 * Completed step taken from the intent, or -1 when absent; showCurrentPage maps it to a page.
	 */
	public int									reg_step;
	/**
	 * Launch mode from the intent "type" extra: 110 and 109 resume at the reg_step page, 113 opens
	 * the courier audit page, and -1 (no extra) triggers the need-code check for regular users;
	 * 110 also keeps the verification title and hides the progress images.
	 */
	public int									source							= -1;
	public boolean								isExpress						= false;
	/**
	 * Filled by the 105 reply, with each number added at most once.
	 */
	public ArrayList<String>					selTels							= new ArrayList<String>();
	public String								telNumber						= "";
	/**
	 * Review status from the intent, passed to the audit fragment's showStatus when source is 113.
	 */
	public int									examination						= -1;
	private RelativeLayout						rl_progress;
	public JsonNode								expData;
	/**
	 * Address object rebuilt by every saveLediAuth call and read by JRH on a successful courier
	 * submission.
	 */
	private JSONObject							mine_contact;
	// Address

	public String								addrProv;
	/**
	 * Address parts and type are set from outside; saveLediAuth sends them only when the province
	 * is non-empty.
	 */
	public String								addrCity;
	public String								addrDist;
	public String								addrDetl;
	public int									addrType;

	// Authentication Info
	public String								realName;
	/**
	 * gender is sent and saved only together with a non-empty realName; idFront and idBack are
	 * image file paths that saveLediAuth hands to authID.
	 */
	public int									gender;
	public String								idNum;
	public String								idFront;
	public String								idBack;

	/**
	 * Shared reply handler for authID, so its behaviour depends on the saveType in force when the
	 * reply arrives.
	 */
	private JsonHttpResponseHandler				JRH								= new JsonHttpResponseHandler() {
		
																					@Override
																					public void onSuccess(final int statusCode, final Header[] headers,
																									final JSONObject response) {
																						super.onSuccess(statusCode, headers, response);
																						closeProgressDialog();
																						// A courier submission (111) also records examine
																						// status 1 and an empty reason locally.
																						if (saveType == 111) {
																							if (!TextUtils.isEmpty(realName)) {
																								AccountUtil.saveRealName(RegisterActivity.this, realName);
																								AccountUtil.saveContactName(RegisterActivity.this, realName);
																								AccountUtil.saveContactGender(RegisterActivity.this, gender);
																							}
																							// The address is stored as a one-element JSON array,
																							// e.g. [{"province":…,"type":…}], and is skipped
																							// when saveLediAuth left mine_contact empty.
																							if (mine_contact != null && mine_contact.length() > 0) {
																								JSONArray addrs = new JSONArray();
																								addrs.put(mine_contact);
																								AccountUtil.saveContactAddrs(RegisterActivity.this, addrs.toString());
																							}
																							AccountUtil.saveExamineStatus(RegisterActivity.this, 1);
																							AccountUtil.saveREASON(RegisterActivity.this, "");
																						}
																						CustomDialogPrompt dialog = new CustomDialogPrompt(RegisterActivity.this, "", 0,
																										"您的资料已提交,请耐心等待审核", new IDialogCallback() {
																											
																											@Override
																											public
																											void
																											onBtn1Click() {
																												// For type 101 the user goes on to the add-contact
																												// page of the current branch; any other type returns
																												// result code 11 and closes the activity.
																												if (saveType == 101) {
																													gotoPage(isExpress ? PAGE_EXP_ADD_CONTACT : PAGE_ADD_CONTACT);
																												} else {
																													setResult(11);
																													finish();
																												}
																											}

																											@Override
																											public
																											void
																											onBtn2Click() {
																											}
																										});
																						dialog.show();
																					}
																					
																					@Override
																					public void onFailure(final int statusCode, final Header[] headers,
																									final Throwable throwable, final org.json.JSONObject errorResponse) {
																						super.onFailure(statusCode, headers, throwable, errorResponse);
																						closeProgressDialog();
																						// A null errorResponse is shown as the text "null"
																						// through string concatenation.
																						new CustomToast(RegisterActivity.this, "认证资料提交失败：" + errorResponse, Toast.LENGTH_SHORT);
																					}
																					
																					@Override
																					public void onFailure(final int statusCode, final Header[] headers,
																									final String responseString, final Throwable throwable) {
																						super.onFailure(statusCode, headers, responseString, throwable);
																						closeProgressDialog();
																						new CustomToast(RegisterActivity.this, "认证资料提交失败：" + throwable, Toast.LENGTH_SHORT);
																					}
																				};

	/**
	 * Written by authID before each send: 111 selects a PUT to courier_auth, and any other value a
	 * POST to real_auth.
	 */
	public int									saveType;

	public ImageView							progress1;
	public ImageView							progress2;

	/**
	 * Maps each accepted phone number to its contact display name; getContactsInBooks adds to it
	 * on every call, and a repeated number keeps the last name seen.
	 */
	public JSONObject							num_name						= new JSONObject();

	// =======================
	// Activity Methods
	// =======================
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPager = (ViewPagerScroll) findViewById(R.id.pager);
		mPager.setScroll(true);
		mPager.removeAllViews();

		mAdapter = new RegisterFragmentAdapter(getSupportFragmentManager(), this);
		mPager.setAdapter(mAdapter);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(final int state) {}

			@Override
			public void onPageScrolled(final int page, final float positionOffset, final int positionOffsetPixels) {}

			@Override
			public void onPageSelected(final int pos) {

				CommonUtil.debug(TAG, "onPageSelected page = " + pos);
				// With source 110 the title set in onCreate stays; otherwise the title follows the
				// page, and every page except the start page hides the back button.
				if (source != 110) {
					findViewById(R.id.titlebar_set_btn).setVisibility(View.GONE);
					TextView title = (TextView) findViewById(R.id.txt_title);
					switch (pos) {
					case PAGE_START:
						title.setText("注册");
						break;
					case PAGE_ADD_CONTACT:
						title.setText("添加好友");
						findViewById(R.id.back_layout).setVisibility(View.GONE);
						break;

					default:
						title.setText("个人信息");
						findViewById(R.id.back_layout).setVisibility(View.GONE);
						break;

					}
				}
			}

		});
		rl_progress = (RelativeLayout) findViewById(R.id.rl_progress);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		FrameLayout fl_banner = (FrameLayout) findViewById(R.id.fl_banner);
		// Places the progress strip 17 px above the banner bottom, relative to the pager's Y. A
		// 240 dp banner height is assumed when fl_banner is absent, and setProgressPosition can
		// move the strip later.
		final int bannerHeight = fl_banner == null ? CommonUtil.dp(240) : fl_banner.getHeight();
		rl_progress.setY(bannerHeight + mPager.getY() - 17);

		progress1 = (ImageView) findViewById(R.id.progress1);
		progress2 = (ImageView) findViewById(R.id.progress2);
		// progress2 is given a width of half the value that getScreenWidthDP returns.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getScreenWidthDP() / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
		progress2.setLayoutParams(lp);

		Intent data = getIntent();
		if (data != null) {
			// Absent int extras default to -1, and telNumber becomes null when "number" is
			// missing.
			source = data.getIntExtra("type", -1);
			int type = data.getIntExtra("account_type", -1);
			reg_step = data.getIntExtra("completed_step", -1);
			telNumber = data.getStringExtra("number");
			examination = data.getIntExtra("examine_status", -1);
			try {
				// A parse failure leaves expData null.
				expData = CommonUtil.jsonToNode(data.getStringExtra("data"));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// Account type 3 marks a courier and selects the PAGE_EXP_* pages throughout.
			if (type == 3) {
				isExpress = true;
			}
			else
				isExpress = false;
		}
		if (source == 110) {
			TextView title = (TextView) findViewById(R.id.txt_title);
			title.setText("认证");
		}
		// The need-code query runs only for regular users opened without a source.
		if (!isExpress && source == -1) {
			ifNeedCode();
		}
		if (source == 110 || source == 109) {
			showCurrentPage();
		}
		else if (source == 113) {
			// Source 113 forces the courier branch whatever the account type, then hands the
			// review status to the audit page.
			isExpress = true;
			gotoPage(PAGE_EXP_AUDIT);
			FragmentRegister fr = (FragmentRegister) mAdapter.getItem(PAGE_EXP_AUDIT);
			fr.showStatus(examination);
		}

	}

	/**
	 * Maps reg_step to a resume page. A courier with step 2 goes to PAGE_EXP_ID and any other step
	 * to PAGE_EXP_MAKEUP; a regular user with step 1 goes to the profile page, step 3 to the ID
	 * page, and 2 or any other value, including -1, to the address page.
	 */
	private void showCurrentPage() {
		if (isExpress) {
			switch (reg_step) {
				case 2:
					gotoPage(PAGE_EXP_ID);
					break;
				default:
					gotoPage(PAGE_EXP_MAKEUP);
					break;
			}
		}
		else {
			switch (reg_step) {
				case 1:
					gotoPage(PAGE_MAKEUP);
					break;
				case 2:
					gotoPage(PAGE_LEDI_ADDR_INFO);
					break;
				case 3:
					gotoPage(PAGE_LEDI_ID);
					break;
				default:
					gotoPage(PAGE_LEDI_ADDR_INFO);
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initContent() {}

	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();

	}

	@Override
	protected boolean restoreState(final Bundle intent) {

		return true;
	}

	@Override
	protected void parseJsonResponse(final JsonNode node, final int position) {
		super.parseJsonResponse(node, position);

		FragmentRegister fragment = (FragmentRegister) mAdapter.getItem(mPager.getCurrentItem());
		if (!okStatus(node)) {
			new CustomToast(this, CommonUtil.getStringFieldValue(node, "message", "网络异常"), Toast.LENGTH_LONG);

			// A failed batch friend add (106) still logs in and opens the main tab screen, so the
			// user is not stuck on the add-contact page.
			if (position == 106) {
				login2EMChat();
				Intent intent = new Intent(this, MainTabActivity.class);
				intent.putExtra("auth_token", Consts.CURRENT_USER_TOKEN);
				Consts.TOKEN_IS_VALID = true;
				startActivity(intent);
				finish();
			}
			else if (position == 101) {
				fragment.setRegiEnanble();
			}
			return;
		}

		if (position == 101) {
			fragment.setRegiEnanble();
		}
		JsonNode data = getJsonData(node);
		switch (position) {

			// registered
			case 101:
				String auth_token = CommonUtil.getStringFieldValue(data, "auth_token", null);
				// Without an auth_token nothing is saved and the pager stays where it is.
				if (auth_token != null) {
					saveAccountDataStepOne(data);
					Consts.CURRENT_USER_TOKEN = auth_token;
					// 注册成功后判断是否为快递员
					gotoPage(isExpress ? PAGE_EXP_MAKEUP : PAGE_MAKEUP);
				}
				break;

			case 107:
				CommonUtil.debug(TAG, "needCode = " + needCode);
				// need_code is read from the top-level reply, not from its data object.
				needCode = node.get("need_code").getBooleanValue();
				CommonUtil.debug(TAG, "REGISTER_NEED_CODE needCode = " + needCode);
				break;
			case 100:
				// A missing security_code reaches the fragment as the string "-1".
				int code = CommonUtil.getIntFieldValue(data, "security_code", -1);
				fragment.setVerifyCode(String.valueOf(code));
				break;

			case 108:
				CommonUtil.debug(TAG, "REGISTER_EXPRESS_COMPANY");
				break;
			case 105:
				// Only a non-empty array is handled; an empty array or any other shape leaves the
				// fragment's list unchanged.
				if (data != null && data.isArray() && data.size() > 0) {
					ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
					// Entries without a tel are dropped; kept numbers are added to selTels once,
					// so unticking a row takes its number out.
					for (JsonNode temp : data) {

						String tel = CommonUtil.getStringFieldValue(temp, "tel", "");

						if (!tel.isEmpty()) {
							datalist.add(temp);
							if (!selTels.contains(tel))
								selTels.add(tel);
						}
					}
					// The list goes to the fragment now shown, which gotoPage had just switched to
					// the add-contact page before getContactsInBooks sent this request.
					FragmentRegister fr = (FragmentRegister) mAdapter.getItem(mPager.getCurrentItem());
					if (fr != null) {
						fr.setLediUserList(datalist);
					}
				}
				break;
		}
	}

	/**
	 * Copies the registration reply into AccountUtil. Each field is skipped when missing (-1 or
	 * empty), except the avatar, which is always reset to an empty string; the tel also replaces
	 * telNumber.
	 */
	private void saveAccountDataStepOne(final JsonNode data) {
		int id = CommonUtil.getIntFieldValue(data, "id", -1);
		if (id != -1) {
			AccountUtil.saveAccountID(RegisterActivity.this, id);
		}
		String tel = CommonUtil.getStringFieldValue(data, "tel", "");
		if (!tel.isEmpty()) {
			AccountUtil.saveTEL(RegisterActivity.this, tel);
			telNumber = tel;
		}

		AccountUtil.saveAvatar(RegisterActivity.this, "");

		String qrcode = CommonUtil.getStringFieldValue(data, "qrcode_thumb", "");
		if (!qrcode.isEmpty()) {
			AccountUtil.saveQrcode(RegisterActivity.this, qrcode);
		}

		String username = CommonUtil.getStringFieldValue(data, "username", "");
		if (!username.isEmpty()) {
			AccountUtil.saveUsername(RegisterActivity.this, username);
		}

		String easePwd = CommonUtil.getStringFieldValue(data, "easemob_password", "");
		if (!easePwd.isEmpty()) {
			AccountUtil.saveEasemobPassword(RegisterActivity.this, easePwd);
		}

		String easeUid = CommonUtil.getStringFieldValue(data, "easemob_uid", "");
		if (!easeUid.isEmpty()) {
			AccountUtil.saveEasemobUid(RegisterActivity.this, easeUid);
		}
		int accountType = CommonUtil.getIntFieldValue(data, "account_type", -1);

		if (accountType != -1) {
			AccountUtil.saveAccountType(RegisterActivity.this, accountType);
		}

	}

	@Override
	protected void parseJsonResponse(final JSONObject node, final int position) {
		super.parseJsonResponse(node, position);

		if (node != null) {
			JSONObject data = new JSONObject();
			try {
				if (!node.getString("status").equals("ok")) {
					new CustomToast(this, node.getString("message"), Toast.LENGTH_LONG);
					return;
				}
				if (node.has("data")) {
					data = node.getJSONObject("data");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			switch (position) {
				// Saves the returned mine_contact, using the name as both contact name and real
				// name, then moves to the ID page even when parsing failed.
				case 103:
					try {
						if (data.has("mine_contact")) {
							JSONObject contacts = data.getJSONObject("mine_contact");
							if (contacts.has("name")) {
								AccountUtil.saveContactName(RegisterActivity.this, contacts.getString("name"));
								AccountUtil.saveRealName(RegisterActivity.this, contacts.getString("name"));
							}
							if (contacts.has("tels")) {
								AccountUtil.saveContactTels(RegisterActivity.this, contacts.getJSONArray("tels").toString());
							}
							if (contacts.has("addrs")) {
								AccountUtil.saveContactAddrs(RegisterActivity.this, contacts.getJSONArray("addrs").toString());
							}
							if (contacts.has("gender")) {
								AccountUtil.saveContactGender(RegisterActivity.this, contacts.getInt("gender"));
							}
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}

					gotoPage(PAGE_LEDI_ID);
					break;
				// A courier moves on to the audit page; a regular user is logged in through
				// login2EMChat, marked as holding a valid token and sent to MainTabActivity, and
				// this activity closes.
				case 106:
					CustomToast.makeText(RegisterActivity.this, "批量添加好友成功", Toast.LENGTH_LONG).show();
					if (isExpress) {
						gotoPage(PAGE_EXP_AUDIT);
					}
					else {
						login2EMChat();
						Intent intent = new Intent(this, MainTabActivity.class);
						intent.putExtra("auth_token", Consts.CURRENT_USER_TOKEN);
						Consts.TOKEN_IS_VALID = true;
						startActivity(intent);
						finish();
					}
					break;

				case 111:
					// Lets the current fragment store its courier data before returning result 11.
					FragmentRegister fr = (FragmentRegister) mAdapter.getItem(mPager.getCurrentItem());
					if (fr != null) {
						fr.saveExpAuthInfo();
					}
					setResult(11);
					finish();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Sends a request tagged 107; the reply sets needCode, so isNeedCode returns the initial true
	 * until the reply arrives.
	 */
	private void ifNeedCode() {
		String url = "https://api.registration.example/need_code?auth_token=YOUR_BASIC_AUTH_TOKEN";
		addRequest(0, url, 107);
	}

	public boolean isNeedCode() {
		return needCode;
	}

	/**
	 * Jumps to the adapter's last page, e.g. index 8 (PAGE_EXP_AUDIT) when the adapter holds
	 * PAGE_COUNT pages.
	 */
	public void gotoFinishPage() {
		CommonUtil.debug(TAG, "gotoFinishPage");
		if (mPager == null || mAdapter == null) {
			return;
		}
		int last = mAdapter.getCount() - 1;
		mPager.setCurrentItem(Math.max(last, 0));
	}

	/**
	 * Jumps to the second-to-last page, index 7 in the same nine-page case.
	 */
	public void gotoLastPage() {
		CommonUtil.debug(TAG, "gotoLastPage");
		if (mPager == null || mAdapter == null) {
			return;
		}
		int last = mAdapter.getCount() - 2;
		mPager.setCurrentItem(Math.max(last, 0));
	}

	public void gotoNextPage() {
		if (mPager == null || mAdapter == null) {
			return;
		}
		int next = mPager.getCurrentItem() + 1;
		int last = mAdapter.getCount() - 1;
		CommonUtil.debug(TAG, "gotoNextPage next = " + next + ", last = " + last);
		// Stepping from page 4 (regular add-contact) gives 5 and closes the activity, as does
		// stepping from 8 to 9; any other step is clamped to the range 0..last.
		if (next == PAGE_COUNT || next == PAGE_EXP_MAKEUP) {
			finish();
		}
		else
			mPager.setCurrentItem(Math.max(Math.min(next, last), 0));
	}

	/**
	 * Does nothing when pageNum is already current, so the contact lookup and progress hiding
	 * happen only on a real change; out-of-range numbers are clamped to the adapter's pages.
	 */
	public void gotoPage(final int pageNum) {
		CommonUtil.debug(TAG, "gotoPage page = " + pageNum);
		if (mPager == null || mAdapter == null) {
			return;
		}
		int current = mPager.getCurrentItem();
		if (pageNum != current) {
			int index = Math.max(Math.min(pageNum, mAdapter.getCount() - 1), 0);
			mPager.setCurrentItem(index);
			if (pageNum == PAGE_ADD_CONTACT || pageNum == PAGE_EXP_ADD_CONTACT) {
				// Entering an add-contact page reads the phone book, and the server's match list
				// comes back as reply 105.
				getContactsInBooks();
			}
			// Once hidden, in verification mode or on the audit page, the progress images are not
			// shown again by this class.
			if (source == 110 || pageNum == PAGE_EXP_AUDIT) {
				progress1.setVisibility(View.GONE);
				progress2.setVisibility(View.GONE);
			}
		}

	}

	public void back(View v) {
		finish();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_registered;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_register;
	}

	@Override
	public void onClick(final View v) {

	}

	/**
	 * Overrides the Y position that onCreate computed for the progress strip.
	 */
	public void setProgressPosition(final int y) {
		rl_progress.setY(y);
	}

	@Override
	protected void setAddrData() {
		super.setAddrData();
		FragmentRegister fr = (FragmentRegister) mAdapter.getItem(mPager.getCurrentItem());
		fr.setAddrData(cityPicker.getCurrentPick());
	}

	/**
	 * Flattens basic into form fields and attaches the avatar. A file over 800 KB by integer
	 * division is compressed to a new file first: 900 KB is compressed, but 820,000 bytes gives
	 * 800 and is sent as is.
	 */
	public void makeup(final JSONObject basic, final String avatarPath) {
		ArrayList<NameValuePair> list = CommonUtil.jsonObjectToList("", true, basic);
		RequestParams params = new RequestParams();
		for (NameValuePair pair : list)
			params.add(pair.getName(), pair.getValue());
		if (avatarPath != null) {
			try {
				File paper = new File(avatarPath);
				// images over 800 KB are compressed before upload
				if (paper.length() / 1024 > 800) {
					File file = CommonUtil.generatePicturePath();
					CommonUtil.compressBmpToFile(avatarPath, file);
					String filename = file.getName();
					filename = filename == null ? "avatar.jpg" : filename;
					params.put("avatar", file, "image/jpeg", filename);
				}
				else {
					String filename = CommonUtil.getFileName(avatarPath);
					filename = filename == null ? "avatar.jpg" : filename;
					params.put("avatar", paper, "image/jpeg", filename);
				}

			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();
		showProgressDialog("正在提交您的资料,请稍候");
		// On success the returned profile fields that are present are saved, and a courier then
		// moves to the ID page while a regular user moves to the address page.
		client.post("https://api.registration.example/accounts/perfect_basic", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				closeProgressDialog();
				new CustomToast(RegisterActivity.this, "完善个人资料成功: ", Toast.LENGTH_SHORT);

				try {
					if (response.has("data")) {
						JSONObject data = response.getJSONObject("data");

						if (data.has("nickname")) {
							AccountUtil.saveNickname(RegisterActivity.this, data.getString("nickname"));
						}

						if (data.has("username")) {
							AccountUtil.saveUsername(RegisterActivity.this, data.getString("username"));
						}

						if (data.has("avatar_thumb")) {

							AccountUtil.saveAvatar(RegisterActivity.this, data.getString("avatar_thumb"));
						}

						if (data.has("birth_year")) {
							AccountUtil.saveBirthYear(RegisterActivity.this, data.getInt("birth_year"));
						}

						if (data.has("birth_month")) {
							AccountUtil.saveBirthMonth(RegisterActivity.this, data.getInt("birth_month"));
						}

						if (data.has("birth_day")) {
							AccountUtil.saveBirthDay(RegisterActivity.this, data.getInt("birth_day"));
						}

						if (data.has("bio")) {
							AccountUtil.saveBio(RegisterActivity.this, data.getString("bio"));
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				gotoPage(isExpress ? PAGE_EXP_ID : PAGE_LEDI_ADDR_INFO);
			}
			
			@Override
			public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final org.json.JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				closeProgressDialog();
				new CustomToast(RegisterActivity.this, "完善个人资料失败：" + errorResponse, Toast.LENGTH_SHORT);
			}
			
			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String json, final Throwable throwable) {
				// This failure path only closes the dialog and shows no toast.
				super.onFailure(statusCode, headers, json, throwable);
				closeProgressDialog();
			}
		});
	}

	/**
	 * Builds the verification request: the fields of realAuth plus up to three images, each
	 * skipped when its path is null or empty and compressed above 800 KB like the avatar in
	 * makeup; the images go out as id_card_img, id_card_back_img and real_avatar.
	 */
	public void authID(final JSONObject realAuth, final String idFrontPath, final String idBackPath, final String portraitPath, final int type) {
		AsyncHttpClient client = new AsyncHttpClient();
		ArrayList<NameValuePair> list = CommonUtil.jsonObjectToList("", true, realAuth);
		RequestParams params = new RequestParams();
		for (NameValuePair pair : list)
			params.add(pair.getName(), pair.getValue());
		try {
			if (!TextUtils.isEmpty(idFrontPath)) {
				File paper = new File(idFrontPath);
				if (paper.length() / 1024 > 800) {
					File file = CommonUtil.generatePicturePath();
					CommonUtil.compressBmpToFile(idFrontPath, file);
					String filename = file.getName();
					filename = filename == null ? "idFrontPath.jpg" : filename;
					params.put("id_card_img", file, "image/jpeg", filename);
				}
				else {
					String filename = CommonUtil.getFileName(idFrontPath);
					filename = filename == null ? "idFrontPath.jpg" : filename;
					params.put("id_card_img", paper, "image/jpeg", filename);
				}
			}
			if (!TextUtils.isEmpty(idBackPath)) {
				File paper = new File(idBackPath);
				if (paper.length() / 1024 > 800) {
					File file = CommonUtil.generatePicturePath();
					CommonUtil.compressBmpToFile(idBackPath, file);
					String filename = file.getName();
					filename = filename == null ? "idBackPath.jpg" : filename;
					params.put("id_card_back_img", file, "image/jpeg", filename);
				}
				else {
					String filename = CommonUtil.getFileName(idBackPath);
					filename = filename == null ? "idBackPath.jpg" : filename;
					params.put("id_card_back_img", paper, "image/jpeg", filename);
				}
			}
			if (!TextUtils.isEmpty(portraitPath)) {
				File paper = new File(portraitPath);
				if (paper.length() / 1024 > 800) {
					File file = CommonUtil.generatePicturePath();
					CommonUtil.compressBmpToFile(portraitPath, file);
					String filename = file.getName();
					filename = filename == null ? "portraitPath.jpg" : filename;
					params.put("real_avatar", file, "image/jpeg", filename);
				}
				else {
					String filename = CommonUtil.getFileName(portraitPath);
					filename = filename == null ? "portraitPath.jpg" : filename;
					params.put("real_avatar", paper, "image/jpeg", filename);
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Stored before sending, so JRH can tell which submission it is answering.
		saveType = type;
		String url = "";
		if (saveType == 111) {
			url = "https://api.registration.example/accounts/courier_auth";
		}
		else {
			url = "https://api.registration.example/accounts/real_auth?";
		}
		showProgressDialog("正在提交您的资料,请稍候");
		if (saveType == 111) {
			client.put(url, params, JRH);
		}
		else
			client.post(url, params, JRH);
	}

	/**
	 * Builds the courier verification payload from the address and identity fields and sends it as
	 * type 111 without a portrait. mine_contact is renewed on every call, so an address left empty
	 * is neither sent nor saved by JRH.
	 */
	public void saveLediAuth() {
		JSONObject data = new JSONObject();
		mine_contact = new JSONObject();
		try {
			data.put("auth_token", Consts.CURRENT_USER_TOKEN);
			if (!TextUtils.isEmpty(addrProv)) {
				mine_contact.put("province", addrProv);
				mine_contact.put("city", addrCity);
				mine_contact.put("district", addrDist);
				mine_contact.put("detail", addrDetl);
				mine_contact.put("type", addrType);
				data.put("mine_contact", mine_contact);
			}
			if (!TextUtils.isEmpty(realName)) {
				data.put("realname", realName);
				data.put("gender", gender);
			}
			// id_card_num is always put, though org.json drops the key when idNum is null.
			data.put("id_card_num", idNum);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		authID(data, idFront, idBack, null, 111);
	}

	public void resetTitle() {
		// Swaps the window's custom title layout and clears the title resource id.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		setTitleResId(0);
	}

	/**
	 * Reads every phone number in the contacts provider and strips spaces, dashes and plus signs,
	 * so "+86 138-0000-0000" becomes "8613800000000". Each number is then passed through
	 * getLastNumber with 11 and kept only if checkMobileNumber accepts it, and the kept numbers
	 * are sent as a lookup request tagged 105.
	 */
	public void getContactsInBooks() {
		CommonUtil.debug(TAG, "getContactsWithJson");
		Uri uri = Phone.CONTENT_URI;
		String[] projection = {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE};
		ContentResolver cr = getContentResolver();
		Cursor people = cr.query(uri, projection, null, null, null);
		int indexNumber = people.getColumnIndex(Phone.NUMBER);
		int indexName = people.getColumnIndex(Phone.DISPLAY_NAME);
		int indexType = people.getColumnIndex(Phone.TYPE);
		boolean success = people.moveToFirst();
		// An empty phone book sends no request.
		if (success) {
			ArrayList<String> tels = new ArrayList<String>();
			do {
				String number = people.getString(indexNumber).replace(" ", "").replace("-", "").replace("+", "").trim();

				number = CommonUtil.getLastNumber(number, 11);
				if (CommonUtil.checkMobileNumber(number)) {
					String name = people.getString(indexName);
					String type = people.getString(indexType);
					CommonUtil.debug(TAG, "number = " + number + ", type = " + type + ", name = " + name);
					tels.add(number);
					try {
						num_name.put(number, name);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			while (people.moveToNext());
			// nameValuePair is cleared so that earlier parameters are not sent, then gets one
			// tels[] entry per kept number, repeats included.
			nameValuePair.clear();
			for (String tel : tels) {
				nameValuePair.add(new BasicNameValuePair("tels[]", tel));
			}
			String params = getNVPString(nameValuePair);
			String url = "https://api.registration.example/accounts/is_accounts?" + params;
			addRequest(0, url, 105);
		}
		// The cursor is closed whether or not a request was sent.
		people.close();
	}
}
