/*
 * Shows the user's contacts as a tabbed address book. Each contact tag becomes a pager tab, and a
 * "黄页" tab of express companies is added unless hidden for the current source. Data is read from
 * the LocalCacheDB cache first. If tags, contacts or companies are missing, it requests the full
 * contact list and then the companies; otherwise it shows the cached data at once and requests a
 * delta since the stored timestamp. Replies reach parseJsonResponse keyed by request id; it writes
 * the cache, rebuilds the index-aligned lists titles, id_l and datalist, and calls showListData to
 * create or refresh the adapter and fill the current page. The launch extra "type", stored in
 * source, chooses the title, the tag filters, the tabs and what the finish button returns.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.adapter.ContactsFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.fragment.FragmentContact;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogMenu;
import com.eltatix.view.CustomToast;
import com.eltatix.view.PageIndicator;
import com.eltatix.view.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "InflateParams"})
public class ContactsActivity extends BaseTitleTabActivity implements View.OnClickListener {
	public final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	public static final String SHARE_KEY = "share_key";
	public List<Map<String, String>> moreList;
	public JSONObject user_info;
	// Tag id of each tab, kept index-aligned with the inherited titles list and with datalist; the
	// "黄页" tab always uses id 0.
	public ArrayList<Integer> id_l = new ArrayList<Integer>();
	// One list per tab. Element 0 is the tag node, or the synthetic "黄页" node, and the remaining
	// elements are the contacts or companies shown on that tab. Page lookups compare a fragment's
	// "pagenum" argument with the "id" of element 0.
	private ArrayList<ArrayList<JsonNode>> datalist = new ArrayList<ArrayList<JsonNode>>();
	public float star;
	private RelativeLayout search_layout;
	public String avator;
	public int getdata_type = 0;
	public final int COMMUNICATION_DETAIL = 11;
	// Value of the "type" launch extra, or -1 when the intent lacks it; tab filtering, the account
	// requirement, hiding of the companies tab and the finish action all branch on it.
	public int source = -1;
	private int request_type = -1;
	private EditText et = null;
	private LocalCacheDB ldb;
	private CustomDialogMenu menu;
	// Row indexes of the popup menu, matched against the tapped position in menuItemClick.
	private final int POS_NEW_FRIEND = 0;
	private final int POS_NEW_CONTACT = 1;
	private final int POS_EDIT_TEAM = 2;
	private final int POS_QRCODE = 3;
	private final int POS_BLACKLIST = 4;
	private final int POS_EXPRESS_COMPANY = 5;
	private String[] popup = new String[] { "新的好友", "新的联系人", "编辑群组", "扫一扫", "黑名单管理" };
	// Request ids passed to addRequest; each comes back as the position argument of
	// parseJsonResponse.
	private final int GET_ALL_CONTACTS = 0;
	private final int GET_COMPANIES = 1;
	private final int GET_BLACKLIST = 2;
	private final int GET_DELTA_CONTACTS = 3;
	// Entries of the black list response, appended by setBlackList; the list is requested only
	// when source is 12.
	public ArrayList<JsonNode> blackList = new ArrayList<JsonNode>();
	// Express company JSON strings. They come from the cache in getData or from the network in
	// checkCompaniesToList(JsonNode); the field is null when the cache returns none.
	private ArrayList<String> companies = new ArrayList<String>();
	// Tab text colors, picked by tab position modulo 4 in showListData.
	private int[] colorList = {R.color.contacts_card_text_red, R.color.contacts_card_text_blue,
			R.color.contacts_card_text_yellow, R.color.contacts_card_text_green };

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing mAdapter turns the search watcher and the letter click handler into no-ops if
		// either fires after destruction, because both check it for null.
		mAdapter = null;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.commu_detail_title;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_contacts_list;
	}

	@SuppressLint("NewApi")
	@Override
	protected void initContent() {
		LinearLayout op = (LinearLayout) findViewById(R.id.contacts_op);
		search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		setBottomButton(R.string.btn_finish); // 底部“完成按钮”
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.removeAllViews();

		Intent intent = getIntent();
		if (intent != null) {
			// source 3 shows the contacts operation bar; source 12 changes the title and also
			// fetches the black list.
			source = intent.getIntExtra("type", -1);
			request_type = intent.getIntExtra("request_type", -1);
			if (source == 3)
				op.setVisibility(View.VISIBLE);
			else if (source == 12) { // 选择聊天好友
				TextView title = (TextView) findViewById(R.id.txt_title);
				title.setText(R.string.commu_title_select_chat);
				getBlackList();
			}
			String usersel = intent.getStringExtra("data");
			CommonUtil.debug(TAG, "initContent usersel = " + usersel);
			// The "data" extra holds a JSON object of already selected users. An empty string
			// gives an empty object, and malformed JSON leaves user_info as it was.
			if (usersel != null) {
				try {
					user_info = usersel.length() > 0 ? new JSONObject(usersel) : new JSONObject();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Only source 0 shows the title bar add button that opens the popup menu.
		if (source == 0) {
			ImageView set_btn = (ImageView) findViewById(R.id.titlebar_set_btn);
			set_btn.setImageResource(R.drawable.tabtop_icon_add);
			set_btn.setVisibility(View.VISIBLE);
			set_btn.setOnClickListener(this);
		}
		ldb = LocalCacheDB.getInstance(this);
		getData();
		FrameLayout book = (FrameLayout) findViewById(R.id.bg);
		int width = getScreenWidthDP() - 104;
		Drawable bg = ImageUtil.getMixTileXDrawable(this, R.drawable.address_bgmiddle_black,
				R.drawable.address_bgleft_black, R.drawable.address_bgright_black, width);
		book.setBackgroundDrawable(bg);
		View paper = findViewById(R.id.book_layout);
		Drawable paper_bg = ImageUtil.getMixTileYDrawable(this, R.drawable.address_bgmiddle_paper,
				R.drawable.address_bgtop_paper, R.drawable.address_bgbottom_paper, 1200);
		paper.setBackgroundDrawable(paper_bg);
		et = (EditText) findViewById(R.id.search_value);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mAdapter == null)
					return;
				FragmentContact fc = (FragmentContact) mAdapter.getItem(mPager.getCurrentItem());
				fc.filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ImageView search_btn = (ImageView) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
		ImageView search_clear = (ImageView) findViewById(R.id.delete_icon);
		search_clear.setOnClickListener(this);
		initLetterList();
	}

	// Requests the full contact list with an empty parameter set; the reply goes to checkNetData
	// through GET_ALL_CONTACTS.
	private void getNetData() {
		CommonUtil.debug(TAG, "getNetData");
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		String url = "https://api.service.example/contacts?" + params;
		addRequest(0, url, GET_ALL_CONTACTS);
	}

	// The reply is handled under GET_COMPANIES, which caches the companies, appends the "黄页" tab
	// and redraws.
	private void getCompanies() {
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		String url = "https://api.service.example/express_companies?" + params;
		addRequest(0, url, GET_COMPANIES);
	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		switch (position) {
		case GET_ALL_CONTACTS:
			checkNetData(node);
			break;
		case GET_COMPANIES:
			checkCompaniesToList(node);
			showListData();
			break;
		case GET_BLACKLIST:
			setBlackList(node);
			break;
		// With an ok status and non-null data, opens CommunicationEditActivity with type 24. It
		// passes that data together with the launch intent's "tels" and "address", using source as
		// the request code.
		case 3007:
			if (okStatus(node)) {
				JsonNode data = getJsonData(node);
				if (data != null) {
					Intent data1 = getIntent();
					String tels = data1.getStringExtra("tels");
					String addr = data1.getStringExtra("address");
					Intent intent = new Intent(this, CommunicationEditActivity.class);
					intent.putExtra("type", 24);
					intent.putExtra("data", data.toString());
					intent.putExtra("tels", tels);
					intent.putExtra("address", addr);
					startActivityForResult(intent, source);
				}
			}
			break;
		case GET_DELTA_CONTACTS:
			// The delta is merged into the cache first. Only when it carried a tag or a contact
			// are all cached tags and contacts reread and the tabs rebuilt with the current
			// companies.
			JsonNode data = getJsonData(node);
			if (checkDeltaData(data)) {
				ArrayList<String> contacts_tag = ldb.getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
				ArrayList<String> contacts = ldb.getContent(LocalCacheDB.TYPE_CONTACT_DETAIL);
				checkLocalDataToList(contacts_tag, contacts, companies, false);
				showListData();
			}
			break;
		}
	}

	// Stores the reply's timestamp (0 when absent), then walks both arrays. An entry with an id is
	// removed from the cache when "is_deleted" is true and written otherwise, keyed "tag"+id or
	// "contact"+id. Returns true when either array is non-empty, even if no entry had an id.
	// Example: tags [] and contacts [{id:7, is_deleted:true}] removes "contact7" and returns true.
	private boolean checkDeltaData(JsonNode data) {
		boolean result = false;
		if (data != null) {
			LocalCacheDB ldb = LocalCacheDB.getInstance(this);
			ldb.putCache("timestamp", String.valueOf(CommonUtil.getIntFieldValue(data, "timestamp", 0)), LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
			JsonNode tags = data.get("tags");
			JsonNode contacts = data.get("contacts");
			if (tags.isArray() && tags.size() > 0) {
				result = true;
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
			if (contacts.isArray() && contacts.size() > 0) {
				result = true;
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
		return result;
	}

	// Rebuilds every tab from a full reply in two passes over the tags, writing each tag and each
	// non-deleted contact it reaches into the cache. If data is null but companies were cached,
	// the tabs are cleared and only the companies tab is added.
	private void checkNetData(JsonNode node) {
		CommonUtil.debug(TAG, "showNetData node = " + node);
		JsonNode data = getJsonData(node);
		if (data != null || (companies != null && companies.size() != 0)) {
			titles.clear();
			id_l.clear();
			datalist.clear();
			if (data != null) {
				int time = CommonUtil.getIntFieldValue(data, "timestamp", 0);
				ldb.putCache("timestamp", String.valueOf(time), LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
			}
			JsonNode tags = data == null ? null : data.get("tags");
			JsonNode contacts = data == null ? null : data.get("contacts");
			if (data != null && tags.isArray() && contacts.isArray()) {
				for (JsonNode tag : tags) {
					boolean tag_isDele = CommonUtil.getBooleanFieldValue(tag, "is_deleted", false);
					if (tag_isDele)
						continue;
					int tag_id = CommonUtil.getIntFieldValue(tag, "id", -1);
					if (tag_id == -1)
						continue;
					String tag_name = CommonUtil.getStringFieldValue(tag, "name", "");
					// The first pass keeps only "朋友" and "快递"; when source is 3 and request_type
					// is 0, only "快递" survives.
					if (!(tag_name.equals("朋友") || tag_name.equals("快递"))
							|| (source == 3 && request_type == 0 && !tag_name.equals("快递")))
						continue;
					ArrayList<JsonNode> pagedata = new ArrayList<JsonNode>();
					pagedata.add(tag);
					// "朋友" is put at index 0 when another tab is already present, so it leads
					// whatever order the server sent. Example: server order 快递, 朋友 gives titles
					// [朋友, 快递].
					if (tag_name.equals("朋友") && titles.size() > 0) {
						id_l.add(0, tag_id);
						titles.add(0, CommonUtil.getStringFieldValue(tag, "name", ""));
						datalist.add(0, pagedata);
					} else {
						id_l.add(tag_id);
						titles.add(CommonUtil.getStringFieldValue(tag, "name", ""));
						datalist.add(pagedata);
					}
					ldb.putCache("tag" + tag_id, tag.toString(), LocalCacheDB.TYPE_CONTACTS_TAG);
					// A contact joins this tab when any id in its own "tags" equals tag_id. For
					// sources that need an account, contacts without "account" are left out of the
					// tab, though they are still cached.
					for (JsonNode contact : contacts) {
						boolean isDele = CommonUtil.getBooleanFieldValue(contact, "is_deleted", false);
						if (isDele)
							continue;
						int id = CommonUtil.getIntFieldValue(contact, "id", -1);
						if (id != -1) {
							ldb.putCache("contact" + id, contact.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
							JsonNode con_tags = contact.get("tags");
							if (con_tags.isArray()) {
								for (JsonNode tag_info : con_tags) {
									int con_tag_id = CommonUtil.getIntFieldValue(tag_info, "id", -1);
									JsonNode account = contact.get("account");
									if (tag_id == con_tag_id && (!isNeedLediAccount() || account != null)) {
										pagedata.add(contact);
										break;
									}
								}
							}
						}
					}
				}
				// Second pass appends every remaining tag after the fixed tabs, in server order,
				// except in the single 快递 tab mode.
				for (JsonNode tag : tags) {
					boolean tag_isDele = CommonUtil.getBooleanFieldValue(tag, "is_deleted", false);
					if (tag_isDele)
						continue;
					int tag_id = CommonUtil.getIntFieldValue(tag, "id", -1);
					if (tag_id == -1)
						continue;
					String tag_name = CommonUtil.getStringFieldValue(tag, "name", "");
					if ((tag_name.equals("朋友") || tag_name.equals("快递")) || (source == 3 && request_type == 0))
						continue;
					ArrayList<JsonNode> pagedata = new ArrayList<JsonNode>();
					pagedata.add(tag);
					ldb.putCache("tag" + tag_id, tag.toString(), LocalCacheDB.TYPE_CONTACTS_TAG);
					id_l.add(tag_id);
					titles.add(CommonUtil.getStringFieldValue(tag, "name", ""));
					datalist.add(pagedata);
					for (JsonNode contact : contacts) {
						boolean isDele = CommonUtil.getBooleanFieldValue(contact, "is_deleted", false);
						if (isDele)
							continue;
						int id = CommonUtil.getIntFieldValue(contact, "id", -1);
						if (id != -1) {
							ldb.putCache("contact" + id, contact.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
							JsonNode con_tags = contact.get("tags");
							if (con_tags.isArray()) {
								for (JsonNode tag_info : con_tags) {
									int con_tag_id = CommonUtil.getIntFieldValue(tag_info, "id", -1);
									JsonNode account = contact.get("account");
									if (tag_id == con_tag_id && (!isNeedLediAccount() || account != null)) {
										pagedata.add(contact);
										break;
									}
								}
							}
						}
					}
				}
			}
			// A null companies field means nothing was cached, so the companies are fetched and
			// their reply adds the tab and redraws. Otherwise the tab is added from the held list
			// and shown now.
			if (companies == null)
				getCompanies();
			else {
				checkCompaniesToList();
				showListData();
			}
		} else {
			// Neither contact data nor cached companies: only the companies are requested, and the
			// tabs stay as they were.
			getCompanies();
		}
	}

	// Replaces companies with the reply array's elements as strings, caching each element that has
	// an id under "express_company_name"+id. Elements without an id are listed but not cached. A
	// missing or empty array leaves companies and the tabs unchanged, though the caller still
	// redraws.
	private void checkCompaniesToList(JsonNode node) {
		JsonNode data = getJsonData(node);
		if (data != null && data.isArray() && data.size() > 0) {
			if (companies == null)
				companies = new ArrayList<String>();
			else
				companies.clear();
			for (JsonNode company : data) {
				int id = CommonUtil.getIntFieldValue(company, "id", -1);
				if (id != -1)
					ldb.putCache("express_company_name" + id, company.toString(), LocalCacheDB.TYPE_EXPRESS_COMPANY);
				companies.add(company.toString());
			}
			checkCompaniesToList();
		}
	}

	// Appends each element of the reply array to blackList.
	private void setBlackList(JsonNode node) {
		JsonNode data = getJsonData(node);
		if (data != null && data.isArray() && data.size() > 0) {
			for (JsonNode temp : data) {
				blackList.add(temp);
			}
		}
	}

	// Inserts the "黄页" title with id 0 at index 2 when at least two tabs exist, otherwise at the
	// end. It then heads comlist with a synthetic {id:0, name:"黄页"} node so that page lookups by
	// "pagenum" 0 find it. The index must match where checkCompaniesToList inserts the list.
	private void setCompaniesTab(ArrayList<JsonNode> comlist) {
		if (titles.size() >= 2) {
			titles.add(2, "黄页");
			id_l.add(2, 0);
		} else {
			titles.add("黄页");
			id_l.add(0);
		}
		JSONObject tab_obj = new JSONObject();
		try {
			tab_obj.put("id", 0);
			tab_obj.put("name", "黄页");
			JsonNode tab = CommonUtil.jsonToNode(tab_obj.toString());
			comlist.add(tab);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stretches the tab's text1 over the tab, centers it, and applies the given color and margin_5
	// horizontal padding.
	private void setTitleItem(View v, int colorRes) {
		TextView title = (TextView) v.findViewById(android.R.id.text1);
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp1.gravity = Gravity.CENTER;
		title.setLayoutParams(lp1);
		title.setTextColor(getResources().getColor(colorRes));
		title.setPadding(getResources().getDimensionPixelSize(R.dimen.margin_5), 0, getResources().getDimensionPixelSize(R.dimen.margin_5), 0);
	}

	// First marks every existing fragment as lacking data, so pages reload when selected. It then
	// creates the adapter and indicator on the first call, or notifies them on later calls.
	// Afterwards it styles the tabs and fills the current page.
	private void showListData() {
		CommonUtil.debug(TAG, "showListData");
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				((FragmentContact) mAdapter.getItem(i)).hasData = false;
			}
		}
		if (setTabTitlesAndIndex()) {
			CommonUtil.debug(TAG, "mAdapter = " + mAdapter + ", mPager = " + mPager);
			if (mAdapter == null) {
				mIndicator = (PageIndicator) findViewById(R.id.indicator);
				mAdapter = new ContactsFragmentAdapter(getSupportFragmentManager(), titles, toolbarIndex, backgrounds, icons, id_l);
				mPager.setAdapter(mAdapter);
				mIndicator.setViewPager(mPager);
				mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int page) {
						FragmentContact fc = (FragmentContact) mAdapter.getItem(page);
						if (!fc.hasData) {
							ArrayList<JsonNode> pagedata = datalist.get(page);
							int id = fc.getIntArgument("pagenum");
							if (id == CommonUtil.getIntFieldValue(pagedata.get(0), "id", -1)) {
								fc.setListData(pagedata, getdata_type);
							}
						}
					}
				});
			} else {
				// The rebuilt lists may hold other tabs, so the pager and the tabs are redrawn.
				mAdapter.notifyDataSetChanged();
				mIndicator.notifyDataSetChanged();
			}

			// Each tab gets a minimum width. In source 15 every tab uses the centered yellow
			// style. Otherwise the icon and title are left-aligned, the first four titles are
			// colored by position, and tabs past the fixed ones (index above 1, or above 2 with
			// companies) get the centered style with color i % 4. Example: with companies shown,
			// tab 5 uses colorList[1].
			int size = ((TabPageIndicator) mIndicator).mTabLayout.getChildCount();
			for (int i = 0; i < size; i++) {
				View v = ((TabPageIndicator) mIndicator).mTabLayout.getChildAt(i);
				v.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.margin_55));
				if (source == 15) {
					setTitleItem(v, colorList[2]);
				} else {
					ImageView icon = (ImageView) v.findViewById(android.R.id.text2);
					TextView title = (TextView) v.findViewById(android.R.id.text1);
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					lp.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_9), 0, 0, 0);
					icon.setLayoutParams(lp);
					title.setLayoutParams(lp);
					if (i < 4)
						title.setTextColor(getResources().getColor(colorList[i]));
					int index = (hideCompanise() ? 1 : 2);
					if (i > index) {
						setTitleItem(v, colorList[i % 4]);
					}
				}

			}

			// The current page is matched by tag id rather than by index, so after a rebuild it
			// still receives its own tag's rows.
			FragmentContact curr = (FragmentContact) mAdapter.getItem(mPager.getCurrentItem());
			for (ArrayList<JsonNode> pagedata : datalist) {
				int id = curr.getIntArgument("pagenum");
				if (id == CommonUtil.getIntFieldValue(pagedata.get(0), "id", -1)) {
					curr.setListData(pagedata, getdata_type);
					break;
				}
			}
		}
	}

	// Loads from the cache first. If the tags, contacts or companies are missing from the cache,
	// it does the full network load; otherwise it shows the cached tabs at once and asks only for
	// changes.
	private void getData() {
		ArrayList<String> contacts_tag = ldb.getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
		ArrayList<String> contacts = ldb.getContent(LocalCacheDB.TYPE_CONTACT_DETAIL);
		companies = ldb.getContent(LocalCacheDB.TYPE_EXPRESS_COMPANY);
		if (contacts_tag == null || contacts == null) {
			getNetData();
		} else {
			if (companies == null)
				getNetData();
			else {
				checkLocalDataToList(contacts_tag, contacts, companies, false);
				getDeltaContacts();
				showListData();
			}
		}
	}

	private void getBlackList() {
		nameValuePair.clear();
		// The request carries type=2 as its only parameter.
		nameValuePair.add(new BasicNameValuePair("type", String.valueOf(2)));
		String params = getNVPString(nameValuePair);
		String url = "https://api.service.example/black_list?" + params;
		addRequest(0, url, GET_BLACKLIST);
	}

	// Builds the same tab layout as checkNetData, but from cached JSON strings: first "快递" and
	// "朋友", with "朋友" moved to the front, then every other tag, then the companies. isDelta only
	// appears in the log. Each contact string is parsed again for every tab.
	private void checkLocalDataToList(ArrayList<String> contacts_tag, ArrayList<String> contacts, ArrayList<String> companies, boolean isDelta) {
		CommonUtil.debug(TAG, "checkLocalDatatoList isDelta = " + isDelta + ", datalist.size() + " + datalist.size());
		titles.clear();
		id_l.clear();
		datalist.clear();
		for (String ctag : contacts_tag) {
			ArrayList<JsonNode> list = new ArrayList<JsonNode>();
			try {
				JsonNode data = CommonUtil.jsonToNode(ctag);
				String tagname = CommonUtil.getStringFieldValue(data, "name", "");
				if (tagname.equals("快递") || tagname.equals("朋友")) { // 快递、朋友
					list.add(data);
					int tagid = CommonUtil.getIntFieldValue(data, "id", -1);
					if (tagid == -1
							|| (source == 3 && request_type == 0 && !tagname.equals("快递")))
						continue;
					if (tagname.equals("朋友") && titles.size() > 0) {
						titles.add(0, tagname);
						id_l.add(0, tagid);
						datalist.add(0, list);
					} else {
						titles.add(tagname);
						id_l.add(tagid);
						datalist.add(list);
					}
					for (String contact : contacts) {
						JsonNode cont = CommonUtil.jsonToNode(contact);
						JsonNode account = cont.get("account");
						// In sources that need an account, contacts without "account" are dropped
						// before the tag match.
						if (isNeedLediAccount() && account == null) {
							continue;
						}
						JsonNode taglist = cont.get("tags");
						if (taglist != null && taglist.isArray()) {
							for (JsonNode tag : taglist) {
								int tag_id = CommonUtil.getIntFieldValue(tag, "id", -1);
								if (tag_id != -1 && tag_id == tagid) {
									list.add(cont);
									break;
								}
							}
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// The second pass is skipped entirely when source is 3 and request_type is 0, leaving only
		// the "快递" tab.
		for (String ctag : contacts_tag) {
			ArrayList<JsonNode> list = new ArrayList<JsonNode>();
			try {
				JsonNode data = CommonUtil.jsonToNode(ctag);
				String tagname = CommonUtil.getStringFieldValue(data, "name", "");
				if (tagname.equals("快递") || tagname.equals("朋友") || (source == 3 && request_type == 0))
					continue;
				int tagid = CommonUtil.getIntFieldValue(data, "id", -1);
				if (tagid == -1)
					continue;
				titles.add(tagname);
				id_l.add(tagid);
				list.add(data);
				for (String contact : contacts) {
					JsonNode cont = CommonUtil.jsonToNode(contact);
					JsonNode account = cont.get("account");
					if (isNeedLediAccount() && account == null) {
						continue;
					}
					JsonNode taglist = cont.get("tags");
					if (taglist != null && taglist.isArray()) {
						for (JsonNode tag : taglist) {
							int tag_id = CommonUtil.getIntFieldValue(tag, "id", -1);
							if (tag_id != -1 && tag_id == tagid) {
								list.add(cont);
								break;
							}
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			datalist.add(list);
		}
		checkCompaniesToList();
	}

	// Unless companies are hidden for this source, builds the companies list headed by the
	// synthetic tab node and inserts it at index 2 of datalist. This matches where setCompaniesTab
	// put the title and id, so the three lists stay aligned. Company strings that fail to parse
	// are skipped.
	private void checkCompaniesToList() {
		if (!hideCompanise()) {
			ArrayList<JsonNode> list = new ArrayList<JsonNode>();
			setCompaniesTab(list);
			for (String company : companies) {
				try {
					JsonNode node = CommonUtil.jsonToNode(company);
					list.add(node);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (datalist.size() >= 2) {
				datalist.add(2, list);
			} else {
				datalist.add(list);
			}
		}
	}

	// Adds 27 entries, A to Z and "#", to the side bar. The first entry starts selected and
	// becomes old_sel, and it gets a larger top margin (15) than the rest (4).
	private void initLetterList() {
		LinearLayout letter_view = (LinearLayout) findViewById(R.id.letter_layout);
		String[] letter = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
				"#" };
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < letter.length; i++) {
			LinearLayout lett = (LinearLayout) inflater.inflate(R.layout.letter_layout, null);
			if (i == 0) {
				old_sel = lett;
				lett.setSelected(true);
			}
			TextView lett_name = (TextView) lett.findViewById(R.id.letter_name);
			lett_name.setText(letter[i]);
			lett.setOnClickListener(lis());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, CommonUtil.dp(13.0f));
			lp.setMargins(30, i == 0 ? 15 : 4, 4, 4);
			lett.setLayoutParams(lp);
			letter_view.addView(lett);
		}

	}

	// Sources in which a contact is listed only if it carries an "account" node.
	private boolean isNeedLediAccount() {
		return source == 3 || source == 11 || source == 12
				|| source == 14 || source == 13;
	}

	// Letter entry currently selected; initLetterList sets it to the first entry before any click
	// can arrive.
	private View old_sel;

	// On a tap, moves the highlight to this letter and scrolls the current page to the first row
	// of that letter's section. Page 0 ("黄页") uses compAdapter and the others use mAdapter; a
	// position of -1 leaves the list where it is.
	private View.OnClickListener lis() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout lett = (LinearLayout) v;
				TextView lett_name = (TextView) lett.findViewById(R.id.letter_name);
				old_sel.setSelected(false);
				lett.setSelected(true);
				old_sel = lett;
				String currLett = lett_name.getText().toString();
				if (mAdapter != null) {
					FragmentContact fc = (FragmentContact) mAdapter.getItem(mPager.getCurrentItem());
					int position;
					if (fc.getIntArgument("pagenum") == 0)
						position = fc.compAdapter.getPositionForSection(currLett.charAt(0));
					else
						position = fc.mAdapter.getPositionForSection(currLett.charAt(0));
					if (position != -1) {
						fc.mList.setSelection(position);
					}
				}
			}
		};
	}

	@Override
	protected boolean setTabTitlesAndIndex() {
		int[] bgs = { R.drawable.contact_card_red_color, R.drawable.contact_card_blue_color, R.drawable.contact_card_yellow_color,
				R.drawable.contact_card_green_color };
		int[] ics = { R.drawable.address_icon_friend, R.drawable.address_icon_express, R.drawable.address_icon_yellowpaper };
		if (source == 3 && request_type == 0) {
			backgrounds.add(bgs[1]);
			icons.add(ics[1]);
		} else if (source == 15) {
			backgrounds.add(bgs[2]);
		} else {
			for (int i = 0; i < titles.size(); i++) {
				if (i < 4)
					backgrounds.add(bgs[i]);
				else {
					int index = i % bgs.length;
					backgrounds.add(bgs[index]);
				}
			}
			if (hideCompanise()) {
				for (int i = 0; i < 2; i++) {
					icons.add(ics[i]);
				}
			} else {
				for (int ic : ics) {
					icons.add(ic);
				}
			}
		}
		toolbarIndex = 0;
		return true;
	}

	// Sources that leave out the "黄页" tab; this also moves the first extra-tab index in
	// showListData from 2 to 1.
	private boolean hideCompanise() {
		return source == 3 || source == 41
				|| source == 16 || source == 12;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == COMMUNICATION_DETAIL && data != null) {
			switch (requestCode) {
			case 5:
				setResult(COMMUNICATION_DETAIL, data);
				finish();
				break;
			}
		}
		if ((requestCode == 17 || requestCode == 18) && resultCode == COMMUNICATION_DETAIL) {
			getData();
		} else if (requestCode == 16 && resultCode == COMMUNICATION_DETAIL) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			if (search_layout.getVisibility() == View.VISIBLE) {
				search_layout.setVisibility(View.GONE);
			} else
				search_layout.setVisibility(View.VISIBLE);
			break;
		case R.id.delete_icon:
			et.setText("");
			break;
		case R.id.titlebar_set_btn:
			showMenu();
			break;
		case R.id.btn_11:
			// In source 3 at least one selected user is required; otherwise a toast is shown and
			// nothing is returned.
			if (source == 3 && user_info.length() == 0) {
				new CustomToast(this, "请至少选择一位联系人", Toast.LENGTH_SHORT);
				break;
			}
			Intent data = new Intent();
			if (source == 3) {
				data.putExtra("name", user_info.toString());
				int count = user_info.length();
				CommonUtil.debug(TAG, "user_info = " + user_info.toString() + ", count = " + count);
				data.putExtra("count", count);
				//取第一个好友头像信息和星级
				if (count == 1) {
					String userAccountId = null;
					for (@SuppressWarnings("unchecked")
					Iterator<String> iterator = user_info.keys(); iterator.hasNext();) {
						userAccountId = iterator.next();  
						if (userAccountId != null) break;
					}
					String accountStr = LocalCacheDB.getInstance(this).getAccountWithAccountId(this, userAccountId);
					CommonUtil.debug(TAG, "contactStr = " + accountStr);
					if (accountStr != null) {
						try {
							JsonNode account = CommonUtil.jsonToNode(accountStr);
							CommonUtil.debug(TAG, "account = " + account);
							if (account != null) {
								data.putExtra("avatar_thumb", CommonUtil.getStringFieldValue(account, "avatar_thumb", ""));
								data.putExtra("point_level", CommonUtil.getFloatFieldValue(account, "point_level", 0.0f));
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					
				}
				setResult(COMMUNICATION_DETAIL, data);
				finish();
			} else if (source == 41)
				startMyInviteConfirm();
			break;
		}
	}

	// Sends the cached timestamp, or "0" when none is stored. It builds its own parameter list
	// rather than the shared nameValuePair.
	private void getDeltaContacts() {
		String timestamp = LocalCacheDB.getInstance(this).getContent("timestamp", LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
		if (timestamp == null)
			timestamp = "0";
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("timestamp", timestamp));
		String params = getNVPString(nameValuePair);
		String url = "https://api.service.example/contacts/delta?" + params;
		addRequest(0, url, GET_DELTA_CONTACTS);
	}

	// Passes the selected users as "name" and starts the confirmation for request code 100.
	private void startMyInviteConfirm() {
		Intent intent = new Intent(this, MyInviteConfirmActivity.class);
		intent.putExtra("name", user_info.toString());
		startActivityForResult(intent, 100);
	}

	// Builds a new dialog from the popup strings on each call; the menu field keeps it so
	// menuItemClick can dismiss it.
	private void showMenu() {
		ArrayList<String> items = new ArrayList<String>();
		for (String pop : popup) {
			items.add(pop);
		}
		menu = new CustomDialogMenu(this, items, menuItemClick);
		menu.show();
	}

	// The new contact entry starts for result 18 so that returning reloads the contacts; the
	// dialog is dismissed after any choice.
	private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommonUtil.debug(TAG, "position = " + position + ", name = " + parent.getItemAtPosition(position));
			switch (position) {
			case POS_NEW_FRIEND:
				Intent friend = new Intent(ContactsActivity.this, ContactsNewFriendActivity.class);
				startActivity(friend);
				break;
			case POS_NEW_CONTACT:
				Intent edit = new Intent(ContactsActivity.this, CommunicationEditActivity.class);
				edit.putExtra("type", 18);
				startActivityForResult(edit, 18);
				break;
			case POS_EDIT_TEAM:
				Intent intent = new Intent(ContactsActivity.this, ContactsTeamActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
				break;
			case POS_QRCODE:
				Intent scanIntent = new Intent(ContactsActivity.this, CaptureActivity.class);
				scanIntent.putExtra("type", 3004);
				startActivity(scanIntent);
				break;
			case POS_BLACKLIST:
				startActivity(new Intent(ContactsActivity.this, BlackListManageActivity.class));
				break;
			case POS_EXPRESS_COMPANY:
				Intent expComp = new Intent(ContactsActivity.this, ExpCompaniesActivity.class);
				startActivity(expComp);
				break;
			}
			menu.dismiss();
		}
	};

	// Sets the result on the parent activity when this one is embedded, otherwise on itself, and
	// then finishes.
	public void finishToChat(int code, Intent intent) {
		CommonUtil.debug(TAG, "finishToChat code = " + code + ", intent = " + intent);
		if (this.getParent() == null) {
			this.setResult(code, intent);
		} else {
			this.getParent().setResult(code, intent);
		}
		finish();
	}
}
