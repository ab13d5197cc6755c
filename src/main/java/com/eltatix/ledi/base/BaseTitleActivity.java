/*
 * Base activity that sets up each screen and routes network replies to subclass hooks. onCreate
 * picks a custom title bar or none, inflates the subclass layout and lets the subclass restore
 * state, finishing when it refuses; it then calls initContent, refreshTitle and setCmdButtons in
 * that order. Requests go through addRequest, which sends over Volley or LediAsyncHttpClient
 * depending on useVolley. Both paths end in checkResponse, which closes the progress dialogs,
 * screens the JSON with responseError and hands it to the parseJsonResponse hook that subclasses
 * override. The class also holds lifecycle calls for analytics and push SDKs, a
 * province/city/district picker backed by static maps parsed from an asset, chat login with
 * contact caching, and helpers for bottom buttons and view teardown.
 */
package com.eltatix.ledi.base;

import static com.eltatix.util.CommonUtil.debug;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.util.HanziToPinyin;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;
import com.eltatix.db.UserDao;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.LoginActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.data.User;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.LediAsyncHttpClient;
import com.eltatix.util.VolleyUtil;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.CustomProgressDialog;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;
import com.eltatix.view.slidingmenu.SlidingMenu;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the layout, title string, state restore and content setup through the abstract
 * methods. They must also implement onClick, because the bottom-button helpers register this
 * activity as the click listener.
 */
@SuppressLint("DefaultLocale")
public abstract class BaseTitleActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Maps a province name to its city names. It is static, so entries persist across activities;
	 * each instance that parses the asset puts its entries again, replacing equal keys.
	 */
	protected static HashMap<String, ArrayList<String>> mCityMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Maps a city name to its district names. It is keyed by city name alone, so a city name that
	 * appears under two provinces keeps the districts of the last one parsed.
	 */
	protected static HashMap<String, ArrayList<String>> mDistrictMap = new HashMap<String, ArrayList<String>>();
	protected static HashMap<String, String> mZipcodeMap = new HashMap<String, String>();
	/**
	 * Province names in asset order for this instance only; while this list is empty,
	 * startPickCity parses the asset.
	 */
	protected ArrayList<String> mProvinces = new ArrayList<String>();
	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	protected String mCurrentDistrictName = "";
	protected String mCurrentZipCode = "";
	private ImageView shadow;

	/**
	 * Includes the concrete subclass's simple name, so all instances of one subclass share the
	 * tag. It also tags Volley requests so that onStop can cancel them.
	 */
	protected final String TAG = "Wheel365--Ledi--"
			+ this.getClass().getSimpleName();
	private ProgressDialog mProDialog;
	protected NotificationManager notificationManager;
	/**
	 * Shared scratch list for form parameters; getNVPString appends the auth token to whatever
	 * list it is given.
	 */
	public final ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
	/**
	 * Chooses the transport in addRequest: false sends through LediAsyncHttpClient, true through
	 * the Volley queue.
	 */
	protected boolean useVolley = false;
	/**
	 * Read by addRequest before each request. closeProgressDialog sets it back to true, so turning
	 * it off lasts only until the next reply or error.
	 */
	protected boolean showLoading = true;
	
	/**
	 * Built on first use and reused afterwards; see startPickCity for how its callback is kept.
	 */
	protected CustomDialogPicker3 cityPicker;

	protected abstract int getLayoutResId();

	/**
	 * Returning false makes onCreate finish the activity before analytics, initContent or the
	 * buttons are set up.
	 */
	protected abstract boolean restoreState(Bundle savedInstanceState);

	protected abstract int getTitleStrId();

	protected abstract void initContent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debug(TAG, "onCreate()");

		// Window features must be requested before setContentView. A positive layout id selects
		// the custom title bar; anything else removes the title.
		int titleLayoutResId = getTitleLayout();
		if (titleLayoutResId > 0)
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		else
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(getLayoutResId());

		if (titleLayoutResId > 0) {
			// The custom title layout can only be installed after the content view is set, and
			// txt_title is looked up inside it.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					titleLayoutResId);

			setTitleResId(getTitleStrId());
		}

		if (!restoreState(savedInstanceState)) {
			finish();
			return;
		}

		StatConfig.setDebugEnable(false);
		StatConfig.setAutoExceptionCaught(true);
		StatService.trackCustomEvent(this, "onCreate", "");

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// refreshTitle runs after initContent, so a title passed in the intent replaces both the
		// getTitleStrId text and any title that initContent set.
		initContent();
		refreshTitle();
		setCmdButtons();

		notificationManager = (NotificationManager) this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	protected void setTitleResId(int titleResId) {
		debug(TAG, "setTitleResId()");

		// A missing title view or a non-positive id leaves the text unchanged.
		TextView txt = (TextView) findViewById(R.id.txt_title);
		if (txt != null && titleResId > 0)
			txt.setText(titleResId);
	}

	protected void refreshTitle() {
		debug(TAG, "refreshTitle()");

		Intent intent = getIntent();
		if (intent != null) {
			// The title extra may be a string resource id or a literal string. An int extra above
			// zero wins; when the extra is a String, getIntExtra yields the default -1, and the
			// string is used unless it is empty.
			int title = intent.getIntExtra("title", -1);
			if (title > 0)
				setTitle(title);
			else {
				String strTitle = intent.getStringExtra("title");
				if (!TextUtils.isEmpty(strTitle))
					setTitle(strTitle);
			}
		}
	}

	/**
	 * reset the resources' config to the default configuration
	 */
	@Override
	public Resources getResources() {
		// Every call builds a default Configuration (font scale 1, among other defaults) and
		// pushes it into the shared Resources. System font-size and similar settings therefore
		// never reach lookups made through this method.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	public void setTitle(int title) {
		debug(TAG, "setTitle title = " + title);
		// Zero is ignored, unlike setTitle(String), which sets even an empty or null string.
		if (title != 0) {
			TextView textTitle = (TextView) findViewById(R.id.txt_title);
			if (textTitle != null)
				textTitle.setText(title);
		}
	}

	public void setTitle(String title) {
		debug(TAG, "setTitle title = " + title);
		TextView textTitle = (TextView) findViewById(R.id.txt_title);
		if (textTitle != null)
			textTitle.setText(title);
	}

	protected void setCmdButtons() {
		debug(TAG, "setCmdButtons()");
		// The back area leaves through closeThis, which subclasses may override to run extra steps
		// first.
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		if (backLayout != null) {
			backLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeThis();
				}
			});
		}
	}

	protected int getTitleLayout() {
		debug(TAG, "getTitleLayout()");
		// Subclasses return 0 or less to get a window without a title bar.
		return R.layout.activity_title;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		debug(TAG, "onActivityResult requestCode = " + requestCode
				+ ", resultCode = " + resultCode + ", data = " + data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		debug(TAG, "onStart()");
		// Starts the per-activity analytics session that activityStop closes in onStop, then sends
		// one onStart event.
		EasyTracker.getInstance(this).activityStart(this);

		Map<String, String> map = new HashMap<String, String>();
		map.put("event", "onStart");
		EasyTracker.getInstance(this).send(map);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Push and statistics SDKs are told about resume here and about pause in onPause; the two
		// calls form pairs.
		JPushInterface.onResume(getApplicationContext());
		StatService.onResume(this);

		debug(TAG, "onResume()");

		// The shadow is created once per activity and pinned just below the toolbar. The top
		// margin is the toolbar height, already in pixels.
		FrameLayout tv = (FrameLayout) findViewById(android.R.id.content);
		if (shadow == null && tv != null) {
			shadow = new ImageView(this);

			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lps.gravity = Gravity.TOP;
			// getDimensionPixelSize already applies density.
			lps.topMargin = this.getResources().getDimensionPixelSize(
					R.dimen.activity_toolbar_height);
			shadow.setLayoutParams(lps);
			shadow.setBackgroundResource(R.drawable.tabtop_bg_shadow);
			// Appended after the setContentView layout, so the layout stays child 0, which is what
			// getRootView reads.
			tv.addView(shadow);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		debug(TAG, "onStop()");
		StatService.onStop(this);
		// Cancels every Volley request tagged with TAG, so replies for a stopped screen are not
		// delivered to its listeners. Requests sent through LediAsyncHttpClient are not cancelled
		// here.
		VolleyUtil.cancelPendingRequests(TAG);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		debug(TAG, "onSaveInstanceState outState = " + outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(getApplicationContext());
		StatService.onPause(this);

		debug(TAG, "onPause()");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		debug(TAG, "onNewIntent intent = " + intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dialogs are closed before teardown so that none outlives the window.
		closeProgressDialog();

		if (!(this instanceof CaptureActivity)) {
			View rootView = getRootView();
			debug(TAG, "onDestroy() rootView = " + rootView);
			if (rootView != null)
				unbindDrawables(rootView);

			System.gc();
		}
	}

	protected View getRootView() {
		// Takes the first child of the content frame. Returns null when that child is a
		// SurfaceView, which makes onDestroy skip unbinding.
		View view = ((ViewGroup) this.findViewById(android.R.id.content))
				.getChildAt(0);
		// a SurfaceView root is not returned
		if (view instanceof SurfaceView)
			return null;
		return view;
	}

	/**
	 * get the whole width of the screen
	 * 
	 * @return the screen's width
	 */
	public int getScreenWidthDP() {
		// Returns widthPixels from the default display, the same value as getScreenWidth.
		debug(TAG, "getScreenWidth()");
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * get the whole height of the screen
	 * 
	 * @return the screen's height
	 */
	public int getScreenHeightDP() {
		// Returns heightPixels from the default display, the same value as getScreenHeight.
		debug(TAG, "getScreenHeight()");
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * get the whole width of the screen
	 * 
	 * @return the screen's width
	 */
	public int getScreenWidth() {
		debug(TAG, "getScreenWidth()");
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * get the whole height of the screen
	 * 
	 * @return the screen's height
	 */
	public int getScreenHeight() {
		debug(TAG, "getScreenHeight()");
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	protected void hidePermanentMenuKey() {
		debug(TAG, "hidePermanentMenuKey()");

		try {
			// Sets the private static flag through reflection so the framework reports no hardware
			// menu key. The instance argument is ignored for a static field; any failure, such as
			// the field not existing, is printed and skipped.
			ViewConfiguration mViewConfiguration = ViewConfiguration.get(this);
			Field sHasPermanentMenuKey = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (sHasPermanentMenuKey != null) {
				sHasPermanentMenuKey.setAccessible(true);
				sHasPermanentMenuKey.setBoolean(mViewConfiguration, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Clears the saved password and the in-memory token before opening the login screen, then
		// sends the task back and finishes this activity.
		AccountUtil.saveAccountPassword(this, "");
		Consts.CURRENT_USER_TOKEN = "";
		intent.putExtra("type", 8888);
		this.startActivity(intent);
		this.moveTaskToBack(true);
		finish();
	}

	protected Response.ErrorListener errorListener(final int position) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				debug(TAG, "onErrorResponse error = " + error + ", position = "
						+ position);
				// Position 9020 sends the user to login instead of showing the toast. The progress
				// dialog then closes in onDestroy once finish runs.
				if (position == 9020) {
					showLogin();
				} else {

					// Other positions close the dialog, show the network-error toast and let the
					// subclass reset its refresh header for that position.
					closeProgressDialog();
					CustomToast
							.makeText(BaseTitleActivity.this, "网络异常，请检查您的网络",
									Toast.LENGTH_LONG).show();
					hideListViewHeader(position);
				}
			}
		};
	}

	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				debug(TAG, "onErrorResponse error = " + error);

				// Unlike the positioned variant, this one never calls hideListViewHeader and never
				// sends the user to login.
				closeProgressDialog();
				CustomToast.makeText(BaseTitleActivity.this, "网络异常，请检查您的网络",
						Toast.LENGTH_LONG).show();
			}
		};
	}

	protected Response.Listener<String> listenerMulti() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				// Serves requests whose subclass reads the reply without a position; the screened
				// node goes to parseJsonResponse(JsonNode).
				closeProgressDialog();

				if (response != null) {
					try {
						// A parse failure is printed and dropped, so the subclass gets no
						// callback.
						JsonNode node = CommonUtil.jsonToNode(response);
						if (!responseError(node))
							parseJsonResponse(node);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	protected Response.Listener<String> listener(final int position) {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				checkResponse(response, position);
			}
		};
	}

	/**
	 * Shared end point of both transports. Dialogs close first, a null or unparsable body is
	 * dropped, and responseError decides whether parseJsonResponse(node, position) runs.
	 */
	private void checkResponse(String response, int position) {

		closeProgressDialog();
		if (response != null) {
			try {
				JsonNode node = CommonUtil.jsonToNode(response);
				if (node != null) {
					if (!responseError(node))
						parseJsonResponse(node, position);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected Response.Listener<JSONObject> JOlistener(final int position) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				// JSONObject replies skip responseError, so status checks are left to the
				// subclass, for example through okStatus(JSONObject).
				closeProgressDialog();
				if (response != null) {
					parseJsonResponse(response, position);
				}
			}
		};
	}

	/**
	 * The parse and header hooks here only log; subclasses override the ones that match the
	 * listener they use.
	 */
	protected void parseJsonResponse(JSONObject jsonObj, int position) {
		debug(TAG, "parseJsonResponse jsonObj = " + jsonObj);
	}

	/**
	 * Returns the data field only when the node also has a status field, whatever its value. For
	 * example, {"status":"error","data":{}} still yields the data object, while {"data":{}} yields
	 * null.
	 */
	protected JsonNode getJsonData(JsonNode node) {
		if (node == null)
			return null;
		String status = CommonUtil.getStringFieldValue(node, "status", null);
		if (status == null)
			return null;

		JsonNode data = node.get("data");
		if (data == null)
			return null;

		return data;
	}

	/**
	 * True only when status is exactly "ok"; a missing node or field gives false.
	 */
	protected boolean okStatus(JsonNode node) {
		if (node != null) {
			String status = CommonUtil.getStringFieldValue(node, "status", null);
			if (status != null && status.equals("ok"))
				return true;
			else
				return false;
		}

		return false;
	}

	/**
	 * If reading the status throws, it stays empty and the result is false.
	 */
	protected boolean okStatus(JSONObject obj) {
		if (obj != null && obj.has("status")) {
			String status = "";
			try {
				status = obj.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (status.equals("ok"))
				return true;
			else
				return false;
		}

		return false;
	}

	protected Object getData(JSONObject obj, String key) {
		Object o = null;
		// A null object, a null key or an absent key all give null.
		if (obj != null && key != null && obj.has(key)) {
			try {
				o = obj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return o;
	}

	protected void parseJsonResponse(JsonNode node) {
		debug(TAG, "parseJsonResponse node = " + node);
	}

	protected void hideListViewHeader(int position) {
		debug(TAG, "hideListViewHeader position = " + position);
	}

	protected void parseJsonResponse(JsonNode node, int position) {
		debug(TAG, "parseJsonResponse position = " + position + ", node = "
				+ node);
	}

	/**
	 * Returns true when the caller must not parse. A non-empty error field is toasted and counts
	 * as an error. Otherwise status ok gives false, and status error with any code other than
	 * tokenIsInvalid also gives false, so the subclass still sees that failure. A tokenIsInvalid
	 * code gives true, and any other status, such as {"status":"fail"}, gives true as well.
	 */
	protected boolean responseError(JsonNode node) {

		debug(TAG, "responseError node = " + node);
		String errormsg = CommonUtil.getStringFieldValue(node, "error", "");
		if (!errormsg.isEmpty()) {
			CustomToast.makeText(this, errormsg, Toast.LENGTH_LONG).show();
		} else {
			String status = CommonUtil.getStringFieldValue(node, "status", "");
			if (status.equals("ok")) {
				return false;
			} else {
				String error_code = CommonUtil.getStringFieldValue(node,
						"error_code", "");
				if (error_code.equals("tokenIsInvalid")) {
					// The global flag lets only the first invalid-token reply open the login
					// screen; later ones just return true.
					if (Consts.TOKEN_IS_VALID) {
						Consts.TOKEN_IS_VALID = false;
						Intent intent = new Intent(LediApplication
								.getInstance(), LoginActivity.class);
						intent.putExtra("type", Consts.TOKEN_IS_INVALID);
						intent.putExtra("error", CommonUtil.getStringFieldValue(node, "message", "网络异常"));
						startActivity(intent);
						moveTaskToBack(true);
						finish();
					}
				} else if (status.equals("error"))
					return false;
			}
		}

		return true;
	}

	/**
	 * Position is passed to every callback so that one subclass can tell replies apart; the short
	 * overloads use 0.
	 */
	public void addRequest(int verb, String url, final int position) {
		addRequest(verb, url, null, position);
	}

	/** As above, with form parameters, when not null, sent as the body instead of in the URL. */
	public void addRequest(int verb, String url, final String form, final int position) {
		debug(TAG, "addRequest method = " + verb + ", url = " + url
				+ ", reqType = " + position);

		if (showLoading)
			showProgressDialog();
		if (useVolley) {
			// The Volley path tags the request with TAG for cancellation in onStop; replies reach
			// checkResponse through listener(position).
			StringRequest stringRequest = new StringRequest(verb, url,
					listener(position), errorListener(position)) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> params = new HashMap<String, String>();
					// Every Volley string request declares a JSON content type, whatever the body
					// holds.
					params.put("Content-Type", "application/json");
					return params;
				}

				@Override
				public byte[] getBody() throws AuthFailureError {
					// The form is encoded as UTF-8 bytes; without a form, StringRequest's own body
					// is used.
					return form == null ? super.getBody() : form.getBytes(StandardCharsets.UTF_8);
				}
			};

			VolleyUtil.addToRequestQueue(LediApplication.getInstance(),
					stringRequest, TAG);
		} else {
			// LediAsyncHttpClient receives the same verb, URL, form and position. Its success path
			// also ends in checkResponse, and its failure path mirrors errorListener(position).
			LediAsyncHttpClient.addRequest(verb, url, form,
					new TextHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable error) {
							debug(TAG, "onFailure response = " + responseString
									+ ", position = " + position);
							if (position == 9020) {
								showLogin();
							} else {

								closeProgressDialog();
								CustomToast
										.makeText(BaseTitleActivity.this,
												"网络异常，请检查您的网络",
												Toast.LENGTH_LONG).show();
								hideListViewHeader(position);
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String response) {
							checkResponse(response, position);
						}
					}, position);
		}
	}

	public void addJsonRequest(int verb, String url, JSONObject json,
			final int position) {
		debug(TAG, "addJsonRequest method = " + verb + ", url = " + url
				+ ", json = " + json);

		// Always shows the spinner and always uses Volley, whatever showLoading and useVolley
		// hold. Errors go to errorListener(-1), so hideListViewHeader receives -1.
		showProgressDialog();
		JsonObjectRequest jsonRequest = new JsonObjectRequest(verb, url, json,
				JOlistener(position), errorListener(-1));
		VolleyUtil.addToRequestQueue(LediApplication.getInstance(),
				jsonRequest, TAG);
	}

	public void addRequestGet(String url, final int position) {
		addRequest(Request.Method.GET, url, position);
	}

	public void addRequestGet(String url) {
		addRequestGet(url, 0);
	}

	public void addRequestPut(String url) {
		addRequest(Request.Method.PUT, url, 0);
	}

	protected void addRequestPost(String url) {
		addRequest(Request.Method.POST, url, 0);
	}

	protected void addRequestPatch(String url) {
		addRequest(4, url, 0);
	}

	/**
	 * Appends auth_token to the caller's list when a token exists, so calling it twice on one list
	 * adds the token twice. The result is form-urlencoded UTF-8: a=1 and b="x y" with token t give
	 * a=1&b=x+y&auth_token=t.
	 */
	public static String getNVPString(ArrayList<NameValuePair> nameValuePair) {
		if (nameValuePair == null)
			return null;
		if (!TextUtils.isEmpty(Consts.CURRENT_USER_TOKEN))
			nameValuePair.add(new BasicNameValuePair("auth_token",
					Consts.CURRENT_USER_TOKEN));
		String param = URLEncodedUtils.format(nameValuePair, "utf-8");
		return param;
	}

	/**
	 * Only finishes; subclasses override it to add steps before leaving.
	 */
	protected void closeThis() {
		this.finish();
	}

	/**
	 * Reads the bundled asset as an array of provinces, each with a cities array whose entries
	 * hold an areas array. The name field at each level feeds mProvinces, mCityMap and
	 * mDistrictMap. Parse and read errors are printed, and whatever was added before the error is
	 * kept.
	 */
	private void initCitiesNew() {
		AssetManager asset = getAssets();
		try {
			String jsonFile = "city.min.new.json";
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(asset.open(jsonFile));
			if (node != null && node.isArray()) {
				for (JsonNode n : node) {
					String pro = CommonUtil.getStringFieldValue(n, "name",
							null);
					if (pro != null)
						mProvinces.add(pro);

					JsonNode cities = n.get("cities");
					if (cities.isArray()) {
						ArrayList<String> cityNames = new ArrayList<String>();
						for (JsonNode c : cities) {
							String cit = CommonUtil.getStringFieldValue(c,
									"name", null);
							if (cit != null)
								cityNames.add(cit);

							JsonNode areas = c.get("areas");
							if (areas.isArray()) {
								ArrayList<String> distrinctNames = new ArrayList<String>();
								for (JsonNode a : areas) {
									String dist = CommonUtil
											.getStringFieldValue(a, "name",
													null);
									if (dist != null)
										distrinctNames.add(dist);
								}

								mDistrictMap.put(cit, distrinctNames);
							}
						}

						mCityMap.put(pro, cityNames);
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void startPickCity() {
		// Parses only while this instance's province list is empty; the static maps are refilled
		// at the same time.
		if (mProvinces.size() == 0)
			initCitiesNew();

		// The picker is built once with a confirm callback bound to setAddrData(). If
		// startPickCity(int) built it first, it keeps calling setAddrData(int) with the last id.
		if(cityPicker == null){
			cityPicker = new CustomDialogPicker3(
				this, 
				mProvinces, 
				mCityMap, 
				mDistrictMap, 
				new IDialogCallback(){

					@Override
					public void onBtn1Click() {
					}

					@Override
					public void onBtn2Click() {
						
						setAddrData();
					}
				});
		}
		
		cityPicker.show();
	}
	
	/**
	 * Called from the picker's second button; empty here for subclasses to fill.
	 */
	protected void setAddrData(){
		
	}
	
	protected void startPickCity(final int id){
		if (mProvinces.size() == 0)
			initCitiesNew();

		if(cityPicker == null){
			cityPicker = new CustomDialogPicker3(
				this, 
				mProvinces, 
				mCityMap, 
				mDistrictMap, 
				new IDialogCallback(){

					@Override
					public void onBtn1Click() {
					}

					@Override
					public void onBtn2Click() {
						
						setAddrData(id);
					}
				});
		}
		else{
			// An existing picker gets a new callback, so the confirm button reports the latest id.
			cityPicker.setDialogCallback(
				new IDialogCallback(){

					@Override
					public void onBtn1Click() {
					}

					@Override
					public void onBtn2Click() {
						
						setAddrData(id);
					}
				});
		}
		
		cityPicker.show();
	}
	
	protected void setAddrData(int index){
		
	}
	
	public void showProgressDialog() {
		CustomProgressDialog.showCustomProgrssDialog(this);
	}

	public void showProgressDialog(String message) {
		// Uses the parent activity as context when this one is embedded in another.
		if (mProDialog == null) {
			if (getParent() != null) {
				mProDialog = new ProgressDialog(this.getParent());
			} else {
				mProDialog = new ProgressDialog(this);
			}
		}
		// A dialog already on screen only gets the new message; otherwise it is shown as
		// non-cancelable.
		if (mProDialog.isShowing()) {
			mProDialog.setMessage(message);
		} else {
			mProDialog.dismiss();
			mProDialog.setMessage(message);
			mProDialog.setIndeterminate(false);
			mProDialog.setCancelable(false);
			mProDialog.show();
		}
	}

	public void closeProgressDialog() {
		// Closes all three kinds of progress dialog this class may show, so any callback can call
		// it without knowing which one is up; it also resets showLoading.
		VolleyUtil.closeProgressDialog();

		showLoading = true;
		if (mProDialog != null) {
			mProDialog.dismiss();
			mProDialog = null;
		}

		CustomProgressDialog.hideCustomProgressDialog();
	}

	protected int getStatusBarHeight() {
		// Looks up the framework's status_bar_height dimension by name; the result is 0 when the
		// platform has none.
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * 使用已保存的环信账号和密码登录环信
	 */
	protected void login2EMChat() {
		// Does nothing when no chat user id is saved.
		final String username = AccountUtil.getEasemobUid(this);
		if (!TextUtils.isEmpty(username)) {
			LediApplication.currentUserNick = username;
			final String password = AccountUtil.getEasemobPassword(this);
			debug(TAG, "login2EMChat username＝" + username);
			EMChatManager.getInstance().login(username, password,
					new EMCallBack() {
						// On success, the credentials are cached in the application and local
						// groups and conversations are loaded. The contact list is then rebuilt in
						// memory and in the database before the server group list is fetched. Any
						// exception there is printed, and the nickname update still runs.
						@Override
						public void onSuccess() {
							debug(TAG, "login2EMChat login onSuccess...");

							LediApplication.getInstance().setUserName(username);
							LediApplication.getInstance().setPassword(password);

							try {
								// 加载所有本地群和会话
								EMGroupManager.getInstance().loadAllGroups();
								EMChatManager.getInstance()
										.loadAllConversations();

								// 获取好友列表
								List<String> usernames = EMContactManager
										.getInstance().getContactUserNames();
								Map<String, User> userlist = new HashMap<String, User>();
								for (String name : usernames) {
									// setUserHeader runs before any nick is set, so the index
									// letter comes from the user name.
									User user = new User();
									user.setUsername(name);
									setUserHeader(name, user);
									userlist.put(name, user);
								}
								// 添加user"申请与通知"
								User newFriends = new User();
								// A fixed entry is added alongside the contacts; setUserHeader
								// would give this name an empty header too.
								newFriends.setUsername("item_new_friends");
								newFriends.setNick("申请与通知");
								newFriends.setHeader("");
								userlist.put("item_new_friends",
										newFriends);
								// 存入内存
								LediApplication.getInstance()
										.setContactList(userlist);
								// 存入db
								UserDao dao = new UserDao(
										BaseTitleActivity.this);
								List<User> users = new ArrayList<User>(
										userlist.values());
								dao.saveContactList(users);

								// 获取群聊列表
								EMGroupManager.getInstance().getGroupsFromServer();

							} catch (Exception e) {
								e.printStackTrace();
							}

							EMChatManager.getInstance().updateCurrentUserNick(
									LediApplication.currentUserNick);

						}

						@Override
						public void onProgress(int progress, String status) {
						}

						@Override
						public void onError(int code, final String message) {
							debug(TAG, "login2EMChat login onError... code = "
									+ code + ", message = " + message);
							// The toast is posted to the UI thread from inside the callback.
							runOnUiThread(new Runnable() {
								public void run() {
									CustomToast.makeText(
											BaseTitleActivity.this,
											"登录失败: " + message,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					});
		}
	}

	/**
	 * set the index header letter of the user
	 * 
	 * @param username
	 * @param user
	 */
	protected void setUserHeader(String username, User user) {
		// The first character of the nick, or of the user name when the nick is empty, picks the
		// index letter. A digit gives "#"; otherwise the letter is the first letter of its pinyin
		// in upper case, and anything outside a to z becomes "#". For example, "9lives" gives "#",
		// and a name whose pinyin starts with z gives "Z".
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			user.setHeader(HanziToPinyin.getInstance()
					.get(headerName.substring(0, 1)).get(0).target
					.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
	}

	/**
	 * Clicks on every bottom button go to this activity's onClick, so the subclass tells them
	 * apart by view id. Views missing from the layout are skipped.
	 */
	protected void setBottomButton(int str1) {
		TextView txt = (TextView) findViewById(R.id.btn_11);
		if (txt != null) {
			txt.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_2_background));
			txt.setText(str1);
			txt.setOnClickListener(this);
		}
	}

	protected void setBottomButton(int str1, int str2) {

		Button btn1 = (Button) findViewById(R.id.btn_1);
		if (btn1 != null) {
			btn1.setText(str1);
			btn1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_2_background));
			btn1.setOnClickListener(this);
		}

		Button btn2 = (Button) findViewById(R.id.btn_2);
		if (btn2 != null) {
			btn2.setText(str2);
			btn2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_2_background));
			btn2.setOnClickListener(this);
		}
	}

	/**
	 * Two icon-and-label buttons: only the ll_ containers get the background and take clicks.
	 */
	protected void setBottomButton(int str1, int str2, int drawable1,
			int drawable2) {

		TextView txt1 = (TextView) findViewById(R.id.txt_1);
		if (txt1 != null) {
			txt1.setText(str1);
		}

		TextView txt2 = (TextView) findViewById(R.id.txt_2);
		if (txt2 != null) {
			txt2.setText(str2);
		}

		ImageView img1 = (ImageView) findViewById(R.id.img_1);
		if (img1 != null) {
			img1.setImageResource(drawable1);
		}

		ImageView img2 = (ImageView) findViewById(R.id.img_2);
		if (img2 != null) {
			img2.setImageResource(drawable2);
		}

		LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_1);
		if (ll1 != null) {
			ll1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_2_background));
			ll1.setOnClickListener(this);
		}

		LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_2);
		if (ll2 != null) {
			ll2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_2_background));
			ll2.setOnClickListener(this);
		}
	}

	/**
	 * Three icon-and-label buttons, wired the same way as the two-button form but with the
	 * three-button background.
	 */
	protected void setBottomButton(int str1, int str2, int str3, int drawable1,
			int drawable2, int drawable3) {

		TextView txt1 = (TextView) findViewById(R.id.txt_31);
		if (txt1 != null) {
			txt1.setText(str1);
		}

		TextView txt2 = (TextView) findViewById(R.id.txt_32);
		if (txt2 != null) {
			txt2.setText(str2);
		}

		TextView txt3 = (TextView) findViewById(R.id.txt_33);
		if (txt3 != null) {
			txt3.setText(str3);
		}

		ImageView img1 = (ImageView) findViewById(R.id.img_31);
		if (img1 != null) {
			img1.setImageResource(drawable1);
		}

		ImageView img2 = (ImageView) findViewById(R.id.img_32);
		if (img2 != null) {
			img2.setImageResource(drawable2);
		}

		ImageView img3 = (ImageView) findViewById(R.id.img_33);
		if (img3 != null) {
			img3.setImageResource(drawable3);
		}

		LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_31);
		if (ll1 != null) {
			ll1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_3_background));
			ll1.setOnClickListener(this);
		}

		LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_32);
		if (ll2 != null) {
			ll2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_3_background));
			ll2.setOnClickListener(this);
		}

		LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll_33);
		if (ll3 != null) {
			ll3.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_btn_3_background));
			ll3.setOnClickListener(this);
		}
	}

	protected boolean isOnTop() {
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the full class name of the top activity in the most recent task with this
		// class. Another screen of the same app on top gives false.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		debug(TAG, "isOnTop cn.getClassName() = " + cn.getClassName()
				+ ", this.name = " + this.getClass().getSimpleName());
		return cn.getClassName().equals(this.getClass().getName());
	}

	/**
	 * Walks the tree depth first and skips any SlidingMenu along with its whole subtree. Every
	 * ViewGroup except an AdapterView, whose removeAllViews is unsupported, is emptied only after
	 * the loop has visited all its children, so getChildAt indices stay valid.
	 */
	private void unbindDrawables(View view) {
		if (!(view instanceof SlidingMenu)) {
			Drawable bg = view.getBackground();
			if (bg != null) {
				if (bg.getClass() == BitmapDrawable.class) {
					if (((BitmapDrawable) bg).getBitmap().isRecycled()) {
						view.setBackgroundDrawable(null);
						bg.setCallback(null);

						((BitmapDrawable) bg).getBitmap().recycle();
					}
				}
			}

			if (view instanceof ViewGroup) {

				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}

				if (!(view instanceof AdapterView<?>)) {
					((ViewGroup) view).removeAllViews();
				}
			}
		}
	}

	protected void hideListViewItemBackground(
			PullToRefreshListView mPullRefreshListView) {
		// Makes the list selector fully transparent, so pressed items show no highlight.
		mPullRefreshListView.getRefreshableView().getSelector().setAlpha(0);
	}

	/**
	 * Attach this only to EditText views, since the view is cast. On focus the hint is moved into
	 * a view tag and cleared; on blur it is restored from the tag. A field whose hint was empty on
	 * focus stores nothing, so blur restores null or a hint stored earlier.
	 */
	protected View.OnFocusChangeListener focusChangeStoreHintText = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText edt = (EditText) v;
			if (hasFocus) {
				CharSequence hint = edt.getHint();
				if(hint != null && hint.length() > 0){
					edt.setTag(R.id.only_for_store_hint, hint);
					edt.setHint("");
				}
			} else {
				CharSequence hint = (CharSequence) edt.getTag(R.id.only_for_store_hint);
				edt.setHint(hint);
			}
		}
	};
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		debug(TAG, "onLowMemory");
	}
}
