/*
 * Main screen of the app: it hosts four tab activities in a TabHost backed by a
 * LocalActivityManager, with an account menu that slides in behind them. On create it stores the
 * login token from the launching intent in a global, builds the tabs, asks the server for contact
 * changes and, if none are cached, the express company list, and starts a notice poll that runs
 * one minute after start and then every two minutes. Every HTTP call goes through addRequest: the
 * response is parsed as JSON, screened by responseError, and handed to a handler chosen by its
 * request code in parseJsonResponse. Notice flags and chat events light blinking badges on the
 * tabs. Chat events are received only between onResume and onStop.
 */
package com.eltatix.ledi;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.TabItem;
import com.eltatix.ledi.em.LediHXSDKHelper;
import com.eltatix.ledi.fragment.FragmentAccount;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.EmotionUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.VolleyUtil;
import com.eltatix.view.CustomDialogMenu;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.OnTabActivityResultListener;
import com.eltatix.view.slidingmenu.SlidingMenu;
import com.eltatix.view.slidingmenu.app.SlidingFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**
 * Implements EMEventListener so that onEvent receives chat SDK events once onResume registers this
 * activity.
 */
@SuppressLint({ "InflateParams", "SdCardPath" })
public class MainTabActivity extends SlidingFragmentActivity implements EMEventListener {

	private static final String TAG = "Example--App--" + MainTabActivity.class.getSimpleName();

	// Request code that addRequest captures in listener(position); parseJsonResponse uses it to
	// route the reply to checkDeltaData.
	private static final int GET_DELTA_CONTACTS = 99;

	// Request code routed to checkCompaniesToList.
	private static final int GET_COMPANIES = 88;

	private TabHost mTabHost;

	// Filled by prepare in tab order; index i matches lt_img[i] and the tab added at position i.
	List<TabItem> mItems;

	// Must not exceed the size of mItems or lt_img, both of which hold four entries.
	private static final int TAB_COUNT = 4;

	// The sliding menu fragment; onActivityResult casts it to FragmentAccount.
	protected Fragment mFrag;

	private LayoutInflater mLayoutflater;

	// Hosts the tab activities; getActivity looks them up by tab tag, such as "req" or "msg".
	private LocalActivityManager mLocalActivityManager;

	// Rebuilt on every showTitileMenu call and dismissed after any item click.
	private CustomDialogMenu menu;
	private ImageView img_add;
	// Created only once, in onResume; the null check keeps later resumes from adding a second
	// copy.
	private ImageView shadow;
	// Badge view for each tab, indexed in tab order; initTabSpec gives each one the id 9900 +
	// index.
	private ImageView[] lt_img = new ImageView[4];

	// Menu labels shown in this order; position i must match the constants below, from POS_QRCODE
	// = 0 to RANKLIST = 5.
	private String[] popup = { "扫一扫", "新的好友", "发送邀请码", "批量扫描", "搜索", "排行榜" };
	private final int POS_QRCODE = 0;
	private final int NEW_FRIEND = 1;
	private final int GET_INVITE = 2;
	private final int BATCH_SCAN = 3;
	private final int SEARCH = 4;
	private final int RANKLIST = 5;
	// Request code for the notice poll, routed to showNotice; it is not a menu position.
	private final int NEW_NOTICE = 66;

	// Maps the clicked position to a screen to start. A position with no case only dismisses the
	// dialog.
	private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CommonUtil.debug(TAG, "position = " + position + ", name = " + parent.getItemAtPosition(position));
			switch (position) {
			case POS_QRCODE:
				Intent scanIntent = new Intent(MainTabActivity.this, CaptureActivity.class);
				scanIntent.putExtra("type", 3004);
				MainTabActivity.this.startActivity(scanIntent);
				break;
			case NEW_FRIEND:
				Intent friend = new Intent(MainTabActivity.this, ContactsNewFriendActivity.class);
				MainTabActivity.this.startActivity(friend);
				break;
			case GET_INVITE:
				Intent intent = new Intent(MainTabActivity.this, MyInviteActivity.class);
				MainTabActivity.this.startActivity(intent);
				break;
			case BATCH_SCAN:
				MainTabActivity.this.startActivity(new Intent(MainTabActivity.this, BatchScanningSetActivity.class));
				break;
			case SEARCH:
				MainTabActivity.this.startActivity(new Intent(MainTabActivity.this, SearchActivity.class));
				break;
			case RANKLIST:
				MainTabActivity.this.startActivity(new Intent(MainTabActivity.this, RanklistActivity.class));
				break;
			}
			menu.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so that the inflated tab_host layout uses it.
		setTheme(R.style.Theme_Tabhost);

		Intent intent = getIntent();
		String auth_token = intent.getStringExtra("auth_token");
		// When the intent has no token, a fixed default is used. The global value is appended to
		// every request by getNVPString, so it must be set before initContactBook sends anything.
		if (auth_token == null) {
			auth_token = "basic_01";
		}
		Consts.CURRENT_USER_TOKEN = auth_token;

		// requestWindowFeature must run before setContentView, and setFeatureInt after it, which
		// is why the title choice is split around setContentView.
		int titleLayout = getTitleLayout();
		if (titleLayout > 0) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.tab_host);

		if (titleLayout > 0) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleLayout);
			setTitleResId();
		}

		mLayoutflater = getLayoutInflater();
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// TabHost.setup needs the manager before addTab can take intent content; dispatchResume
		// lets the embedded activities be resumed.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchResume();
		mTabHost.setup(mLocalActivityManager);

		// prepare must run before initTabSpec, which reads mItems.
		prepare();
		initTabSpec();

		initSlideMenu(savedInstanceState);

		getAccountHeaderIcon();

		initEmotion();

		initContactBook();

		printChanelInfo();
		
		// The first notice poll runs after 60,000 ms; the runnable then re-posts itself every
		// 120,000 ms until onDestroy removes it.
		handler.postDelayed(runnable, 1000 * 60);

		img_add = (ImageView) findViewById(R.id.btn_right);
		img_add.setVisibility(View.VISIBLE);
		img_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTitileMenu();
			}
		});
	}

	private void initEmotion() {
		EmotionUtil.copyAssertsEmotion(this);
	}

	// Only logs the InstallChannel meta-data value from the manifest; it changes nothing.
	private void printChanelInfo() {
		CommonUtil.debug(TAG, "printChanelInfo");
		ApplicationInfo appInfo = null;
		try {
			appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (appInfo != null) {
			String msg = appInfo.metaData.getString("InstallChannel");
			CommonUtil.debug(TAG, "printChanelInfo InstallChannel = " + msg);
		} else {
			CommonUtil.debug(TAG, "printChanelInfo InstallChannel unknown.");
		}
	}

	// Sends the last stored contact timestamp, or "0" on the first run, so that the server returns
	// only changes. For example, with no stored value and token basic_01 the query is
	// timestamp=0&auth_token=basic_01. checkDeltaData saves the returned timestamp for the next
	// call.
	private void initContactBook() {
		LocalCacheDB ldb = LocalCacheDB.getInstance(this);
		String timestamp = ldb.getContent("timestamp", LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
		if (timestamp == null) {
			timestamp = "0";
		}
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("timestamp", timestamp));
		String params = getNVPString(nameValuePair);
		String url = "https://api.sample-app.example/contacts/delta?" + params;
		addRequest(Method.GET, url, GET_DELTA_CONTACTS);
		
		ArrayList<String> value = LocalCacheDB.getInstance(this).getContent(LocalCacheDB.TYPE_EXPRESS_COMPANY);
		if (value == null) getCompanies();
	}
	
	// The parameter list starts empty; getNVPString still adds auth_token when a token is set.
	private void getCompanies() {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		String params = getNVPString(nameValuePair);
		String url = "https://api.sample-app.example/express_companies?" + params;
		addRequest(Method.GET, url, GET_COMPANIES);
	}
	
	private void getNewNotice() {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		String params = getNVPString(nameValuePair);
		String url = "https://api.sample-app.example/accounts/new_notice?" + params;
		addRequest(Method.GET, url, NEW_NOTICE);
	}
	
	// On first creation a new FragmentAccount is committed. On restore the FragmentManager has
	// already re-attached it, so it is looked up instead of being replaced with a second instance.
	private void initSlideMenu(Bundle savedInstanceState) {
		setBehindContentView(R.layout.menu_frame);
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = FragmentAccount.newInstance("");
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (ListFragment) this.getSupportFragmentManager().findFragmentById(
					R.id.menu_frame);
		}

		// customize the SlidingMenu
		final SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		ImageView userIcon = (ImageView) findViewById(R.id.user_icon);
		if (userIcon != null) {
			userIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sm.toggle();
				}
			});
		}
		
		// while the map page of the request tab is shown, swap in a snapshot so the menu can slide over it
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			@Override
			public void onOpen() {
				if (mTabHost.getCurrentTab() == 0) {
					// getActivity returns null while the request tab has not been started, hence
					// the null check.
					RequestActivity requestActivity = (RequestActivity)mLocalActivityManager.getActivity("req");
					if (requestActivity != null && requestActivity.getCurrentFragmentPosition() == 2) {
						requestActivity.getFragmentMap().snapshotMap();
						requestActivity.getFragmentMap().showFakedMap();
					}
				}
			}
		});
		
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				if (mTabHost.getCurrentTab() == 0) {
					RequestActivity requestActivity = (RequestActivity)mLocalActivityManager.getActivity("req");
					if (requestActivity != null &&  requestActivity.getCurrentFragmentPosition() == 2) {
						requestActivity.getFragmentMap().hideFakedMap();
					}
				}
			}
		});
	}

	// The position argument is the request code that the success listener dispatches on. The
	// request is queued with TAG.
	protected void addRequest(int method, String url, int position) {
		CommonUtil.debug(TAG, "addRequest method = " + method + ", url = " + url);
		StringRequest request = new StringRequest(method, url, listener(position), errorListener());
		VolleyUtil.addToRequestQueue(LediApplication.getInstance(), request, TAG);
	}

	// Appends auth_token to the caller's own list when a token is set, then URL-encodes it as
	// UTF-8. For example, [timestamp=0] with token basic_01 gives
	// "timestamp=0&auth_token=basic_01". A null list returns null.
	public static String getNVPString(ArrayList<NameValuePair> nameValuePair) {
		String format = null;
		if (nameValuePair == null) {
			return format;
		}
		if (!TextUtils.isEmpty(Consts.CURRENT_USER_TOKEN)) {
			nameValuePair.add(new BasicNameValuePair("auth_token", Consts.CURRENT_USER_TOKEN));
		}
		format = URLEncodedUtils.format(nameValuePair, "utf-8");
		return format;
	}

	// Any network failure builds the same network-error CustomToast, and no response handler runs.
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				new CustomToast(MainTabActivity.this,
						"网络异常,请检查您的网络", Toast.LENGTH_SHORT);
			}
		};
	}

	// A null body is ignored, and JSON that fails to parse (IOException) is only printed. Only
	// replies that responseError clears reach parseJsonResponse.
	protected Response.Listener<String> listener(final int position) {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (response != null) {
					try {
						JsonNode node = CommonUtil.jsonToNode(response);
						if (!responseError(node)) {
							parseJsonResponse(node, position);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	// The status check is repeated here, and a reply is dispatched only when it has a "data" node.
	// An unknown request code is ignored.
	protected void parseJsonResponse(JsonNode node, int position) {

		String status = CommonUtil.getStringFieldValue(node, "status", "");
		if (status.equals("ok")) { // 正常
			JsonNode data = node.get("data");
			if (data != null) {
				if (position == GET_DELTA_CONTACTS) {
					checkDeltaData(data);
				} else if (position == GET_COMPANIES) {
					checkCompaniesToList(data);
				} else if (position == NEW_NOTICE) {
					showNotice(data);
				}
			}
		}
	}

	// Reads the "main" flag of three sub-objects and lights tabs 0, 1 and 3. A missing flag
	// defaults to false and hides that badge. The message tab badge (index 2) is driven by chat
	// events instead.
	private void showNotice(JsonNode data) {
		CommonUtil.debug(TAG, "showNotice data = " + data);
		boolean light = CommonUtil.getBooleanFieldValue(data.get("new_appt"), "main", false);
		lightShow(lt_img[0], light);
		light = CommonUtil.getBooleanFieldValue(data.get("new_eo"), "main", false);
		lightShow(lt_img[1], light);
		light = CommonUtil.getBooleanFieldValue(data.get("new_goods"), "main", false);
		lightShow(lt_img[3], light);
	}
	
	// A null view is skipped. Hiding a view with show == false cancels any animator stored in its
	// tag.
	private void lightShow(View view, boolean show) {
		if (view != null) {
			Object old = view.getTag();
			if (old instanceof ObjectAnimator) {
				((ObjectAnimator) old).cancel();
				view.setTag(null);
			}
			view.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				// Alpha keyframes 0, 1, 0.5, 0 over 3000 ms make one blink; it repeats until
				// cancelled.
				ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.0F, 1.0F, 0.5F, 0.0F);
				// The running animator is kept in the view's tag and cancelled on the next call,
				// so only one runs per view and hiding the view stops it.
				animator.setDuration(3000);
			    animator.setRepeatCount(ValueAnimator.INFINITE);
			    animator.start();
			    view.setTag(animator);
			}
		}
	}
	
	// The server timestamp is stored first, defaulting to 0 when absent. Tags are cached under
	// "tag" + id and contacts under "contact" + id. An entry with is_deleted true removes its key,
	// any other entry overwrites it with its full JSON, and an entry with no id (-1) is skipped.
	// For example, {"id":7,"is_deleted":true} in contacts removes "contact7".
	private void checkDeltaData(JsonNode data) {
		if (data != null) {
			LocalCacheDB ldb = LocalCacheDB.getInstance(this);
			ldb.putCache("timestamp", String.valueOf(CommonUtil.getIntFieldValue(data, "timestamp", 0)), LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
			JsonNode tags = data.get("tags");
			JsonNode contacts = data.get("contacts");
			if (tags.isArray()) {
				for (JsonNode tag : tags) {
					int tag_id = CommonUtil.getIntFieldValue(tag, "id", -1);
					if (tag_id != -1) {
						boolean tag_isDele = CommonUtil.getBooleanFieldValue(tag, "is_deleted", false);
						if (tag_isDele) {
							ldb.removeCache("tag" + tag_id, LocalCacheDB.TYPE_CONTACTS_TAG);
						} else {
							ldb.putCache("tag" + tag_id, tag.toString(), LocalCacheDB.TYPE_CONTACTS_TAG);	
						}
					}
				}
			}
			
			if (contacts.isArray()) {
				for (JsonNode contact : contacts) {
					int con_id = CommonUtil.getIntFieldValue(contact, "id", -1);
					if (con_id != -1) {
						boolean tag_isDele = CommonUtil.getBooleanFieldValue(contact, "is_deleted", false);
						if (tag_isDele) {
							ldb.removeCache("contact" + con_id, LocalCacheDB.TYPE_CONTACT_DETAIL);
						} else {
							ldb.putCache("contact" + con_id, contact.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
						}
					}
				}
			}
		}
	}
	
	// Only a non-empty array is stored, one entry per company under "express_company_name" + id.
	// Companies without an id are skipped.
	private void checkCompaniesToList(JsonNode data) {
		if (data != null && data.isArray() && data.size() > 0) {
			LocalCacheDB ldb = LocalCacheDB.getInstance(this);
			for (JsonNode company : data) {
				int id = CommonUtil.getIntFieldValue(company, "id", -1);
				if (id != -1) {
					ldb.putCache("express_company_name" + id, company.toString(), LocalCacheDB.TYPE_EXPRESS_COMPANY);
				}
			}
		}
	}

	// Public so that the avatar can be reloaded later. ImageUtil sets placeholder and border
	// drawables, then Glide loads the avatar URL through the application context.
	public void getAccountHeaderIcon() {
		GlideCircleImageView header = (GlideCircleImageView)findViewById(R.id.user_icon);
		if (header != null) {
			String url = AccountUtil.getAvatar(this);
			CommonUtil.debug(TAG, "getAccountHeaderIcon header = " + header + ", url = " + url);
			ImageUtil.setImageUrlAndBorder(header, url, R.drawable.tabtop_icon_head_nei, R.drawable.tabtop_icon_head);
			Glide.with(LediApplication.getInstance()).load(url).into(header);
		}
	}

	// Returns false only when there is no "error" text and status is "ok". Error text is shown as
	// a toast. For a tokenIsInvalid code, clearing TOKEN_IS_VALID means only the first such reply
	// opens the login screen and finishes this activity; for example,
	// {"status":"fail","error_code":"tokenIsInvalid"} redirects once and later ones are ignored.
	protected boolean responseError(JsonNode node) {
		boolean errorJson = true;
		String errormsg = CommonUtil.getStringFieldValue(node, "error", "");
		if (!errormsg.isEmpty()) {
			CustomToast.makeText(this, errormsg, Toast.LENGTH_LONG).show();
		} else {
			String status = CommonUtil.getStringFieldValue(node, "status", "");
			if (!status.equals("ok")) {
				String error_code = CommonUtil.getStringFieldValue(node, "error_code", "");
				if (error_code.equals("tokenIsInvalid") && Consts.TOKEN_IS_VALID) {
					Consts.TOKEN_IS_VALID = false;
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("type", Consts.TOKEN_IS_INVALID);
					String msg = CommonUtil.getStringFieldValue(node, "message", "网络异常");
					intent.putExtra("error", msg);
					startActivity(intent);
					finish();
				}
				errorJson = true;
			} else {
				errorJson = false;
			}
		}
		return errorJson;
	}

	// Overridable; a value of zero or less selects a window with no title in onCreate.
	protected int getTitleLayout() {
		return R.layout.activity_title;
	}
	
	private void setTitleResId() {
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		if (txtTitle != null) {
			txtTitle.setText(R.string.app_name);
		}
	}

	// Each tab title also serves as its TabHost tag and its LocalActivityManager id, which other
	// code looks up ("req", "msg") and turnOffLight matches.
	private void prepare() {
		TabItem tabRequest = new TabItem("req",
				R.drawable.labelbar_request_new,
				R.drawable.tab_item_icon_request, new Intent(this,
						RequestActivity.class));
		TabItem tabExpress = new TabItem("exp",
				R.drawable.labelbar_express_new,
				R.drawable.tab_item_icon_express, new Intent(this,
						ExpressActivity.class));
		TabItem tabMessage = new TabItem("msg",
				R.drawable.labelbar_message_new,
				R.drawable.tab_item_icon_message, new Intent(this,
						MessageActivity.class));
		TabItem tabMarket = new TabItem("mkt",
				R.drawable.labelbar_market_new,
				R.drawable.tab_item_icon_market, new Intent(this,
						MarketActivity.class));
		mItems = new ArrayList<TabItem>();
		mItems.add(tabRequest);
		mItems.add(tabExpress);
		mItems.add(tabMessage);
		mItems.add(tabMarket);
	}

	// Inflates an indicator for each tab and hides its badge at first. Ids run 9900 to 9903, so
	// the message tab's badge is 9902.
	private void initTabSpec() {
		for (int i = 0; i < TAB_COUNT; i++) {
			Log.d(TAG, "initTabSpec i = " + i);
			View tabItem = mLayoutflater.inflate(R.layout.tab_item, null);
			ImageView tabitem_icon = (ImageView) tabItem.findViewById(R.id.tab_item_icon);
			tabitem_icon.setImageResource(mItems.get(i).getBackground());
			lt_img[i] = (ImageView) tabItem.findViewById(R.id.tab_item_icon_new);
			lt_img[i].setImageResource(mItems.get(i).getIcon());
			lt_img[i].setVisibility(View.GONE);
			lt_img[i].setId(9900 + i);

			String tabItemId = getTabItemId(i);
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabItemId);
			tabSpec.setIndicator(tabItem);
			tabSpec.setContent(getTabItemIntent(i));
			mTabHost.addTab(tabSpec);
		}

		// Switching to a tab clears that tab's badge.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				CommonUtil.debug(TAG, "onTabChanged tabId = " + tabId);
				turnOffLight(tabId);
			}
		});
		
		// Accounts of any type other than 3 open on the last tab (index 3, "mkt"); type 3 stays on
		// the first tab.
		int account_type = AccountUtil.getAccountType(this);
		if (account_type != 3) {
			mTabHost.setCurrentTab(TAB_COUNT - 1);
		}
	}
	
	// "all" clears every badge; an unknown tag does nothing.
	public void turnOffLight(String tag) {
		if (tag.equals("req")) {
			lightShow(lt_img[0], false);
		} else if (tag.equals("exp")) {
			lightShow(lt_img[1], false);
		} else if (tag.equals("msg")) {
			lightShow(lt_img[2], false);
		} else if (tag.equals("mkt")) {
			lightShow(lt_img[3], false);
		} else if (tag.equals("all")) {
			for (int i=0; i<TAB_COUNT; i++) {
				lightShow(lt_img[i], false);
			}
		}
	}
	
	private String getTabItemId(int position) {
		return mItems.get(position).getTitle();
	}

	private Intent getTabItemIntent(int position) {
		return mItems.get(position).getIntent();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		CommonUtil.debug(TAG, "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
		// Code 8888 with RESULT_OK clears the saved password and the global token, opens the login
		// screen and finishes this activity.
		if (resultCode == RESULT_OK && requestCode == 8888) {
			Intent intent = new Intent(this, LoginActivity.class);
			AccountUtil.saveAccountPassword(this, "");
			Consts.CURRENT_USER_TOKEN = "";
			intent.putExtra("type", 8888);
			startActivity(intent);
			finish();
		} else if (requestCode == 11 && resultCode == 11) {
			if (mFrag != null) {
				((FragmentAccount) mFrag).adapter.notifyDataSetChanged();
			}
		} else {
			// Any other result goes to the current tab activity, if it implements
			// OnTabActivityResultListener, and then to super.
			Activity subActivity = mLocalActivityManager.getCurrentActivity();
			if (subActivity instanceof OnTabActivityResultListener) {
				OnTabActivityResultListener listener = (OnTabActivityResultListener) subActivity;
				listener.onTabActivityResult(requestCode, resultCode, data);
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// Creates a new dialog with a copy of the popup labels each time it is called.
	private void showTitileMenu() {
		ArrayList<String> items = new ArrayList<String>();
		for (String pop : popup) {
			items.add(pop);
		}
		menu = new CustomDialogMenu(this, items, menuItemClick);
		menu.show();
	}
	// Created during construction on the main thread, so the poll runnable runs on the UI thread.
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			update();
			handler.postDelayed(this, 1000 * 60 * 2);
		}

		void update() {
			getNewNotice();
		}
	};
	
	@Override
	protected void onDestroy() {
		// Stops the notice poll so that it does not re-post after the activity is destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// android.R.id.content是系统提供的一个id，标识在代码中设置contentView时所指定的那个容器
		FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
		// onResume runs on every return to the foreground, so the shadow is created and added only
		// on the first pass.
		if (root != null && shadow == null) {
			shadow = new ImageView(this);
			
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
			lp.gravity = Gravity.TOP;
			// The dimension is already in pixels and is used as is.
			lp.topMargin = getResources().getDimensionPixelSize(
					R.dimen.activity_toolbar_height);
			shadow.setLayoutParams(lp);
			shadow.setBackgroundResource(R.drawable.tabtop_bg_shadow);
			root.addView(shadow);
		}

		LediHXSDKHelper sdkHelper = LediHXSDKHelper.getInstance();
		// Paired with popActivity in onStop.
		sdkHelper.pushActivity(this);
		// register the event listener when enter the foreground
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] {
						EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventConversationListChanged });
	}
	
	// All three event types get the same handling; refreshUIWithNewMessage posts the view work to
	// the UI thread.
	@Override
	public void onEvent(EMNotifierEvent event) {
		CommonUtil.debug(TAG, "onEvent event.getEvent() = " + event.getEvent());
		switch (event.getEvent()) {
		case EventNewMessage: { // 普通消息
			refreshUIWithNewMessage();
			break;
		}
		case EventConversationListChanged: {
			refreshUIWithNewMessage();
			break;
		}
		case EventOfflineMessage: {
			refreshUIWithNewMessage();
			break;
		}

		default:
			break;
		}
	}
	private void refreshUIWithNewMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				CommonUtil.debug(TAG, "refreshUIWithNewMessage");
				// 9902 is the id given to the message tab's light in initTabSpec
				ImageView msg = (ImageView)findViewById(9902);
				lightShow(msg, true);
				// Null while the message tab has not been started, in which case only the badge is
				// lit.
				MessageActivity messageActivity = (MessageActivity)mLocalActivityManager.getActivity("msg");
				if (messageActivity != null) {
					messageActivity.refreshAllFragment();
				}
			}
		});
	}
	
	@Override
	protected void onStop() {
		// Unregistering here means chat events are delivered only between onResume and onStop.
		EMChatManager.getInstance().unregisterEventListener(this);
		LediHXSDKHelper sdkHelper = LediHXSDKHelper.getInstance();
		sdkHelper.popActivity(this);
		super.onStop();
	}
}
