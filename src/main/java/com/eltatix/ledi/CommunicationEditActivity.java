/*
 * Edits an existing contact or creates a new one. initContent reads the launch intent's "type"
 * extra and either fills the form from a JSON contact in "data" or pre-fills a name, telephones
 * and one address, then adds default team tags. Telephone rows live only in tels_layout and are
 * read back on save. Each address row is tagged with a local integer id that ties it to a
 * JSONObject in addresses, kept current by text watchers, the type picker and setAddrData.
 * SaveContact builds the request from these, and parseJsonResponse caches the reply and closes the
 * screen.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.IDialogCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen for one contact that also handles clicks on its own views: the gender field, the
 * add-row buttons, the team and black-list fields, and ll_1 and ll_2, which finish or save.
 */
@SuppressLint("InflateParams")
public class CommunicationEditActivity extends BaseTitleActivity implements
		OnClickListener {

	/**
	 * Request code for the team picker. It is also the result code expected from both pickers and
	 * the result code this screen sets after a save.
	 */
	private final int TEAM_RESULT_FOR_TEAM = 11;
	/**
	 * Request code for the black-list picker, whose result is still checked against
	 * TEAM_RESULT_FOR_TEAM.
	 */
	private final int TEAM_RESULT_FOR_BALCKLIST = 12;

	private LayoutInflater inflater;
	private LinearLayout tels_layout;
	private LinearLayout addrs_layout;
	private TextView blacklist_value;
	private GlideCircleImageView headImg;
	private TextView title_realname;
	private EditText realname;
	private TextView nickname;
	private TextView lediId;
	private TextView gender;
	private TextView addtell;
	private TextView addaddr;
	private LinearLayout team_name_value;
	/**
	 * Request body built by SaveContact: the auth token plus a "contact" object.
	 */
	private JSONObject resobj;
	/**
	 * -1 means no existing contact. It is set from the shown data's "id" and decides between
	 * create and update in SaveContact, and which type the team picker gets.
	 */
	private int userId = -1;
	/**
	 * Id of the placeholder entry added when a shown contact has an empty addresses array; the
	 * addr_city and addr_type cases in onClick also use it.
	 */
	private int addrdefaultId = 1;
	/**
	 * Passed as the id for pickers not tied to an address; setCurrentPicker leaves addresses
	 * untouched when it gets this value.
	 */
	private int typedefaultId = -1;
	/**
	 * Map from tag id (as a string) to tag name, as drawn by showTags.
	 */
	private JSONObject tags = new JSONObject();
	/**
	 * One entry per tracked address, matched to a row by its "id" equal to the row's tag.
	 * SaveContact reads only this list, never the row views.
	 */
	private ArrayList<JSONObject> addresses = new ArrayList<>();
	private CustomDialogPicker dialogPicker;
	/**
	 * Ids of the selected team tags, sent as "tags" when non-empty.
	 */
	private JSONArray taginfo = new JSONArray();
	/**
	 * Black-list ids, sent as "black_list" when non-empty.
	 */
	private JSONArray blackinfo = new JSONArray();
	/**
	 * Chip colors: index 0 for "朋友", 1 for "快递"; other tags pick one from their position in the
	 * cached tag list.
	 */
	private int[] tagColor = { R.color.contact_team_red,
			R.color.contact_team_blue, R.color.contact_team_yellow,
			R.color.contact_team_green };
	/**
	 * The launch intent's "type" extra; -1 when absent.
	 */
	private int source = -1;
	private JsonNode userinfo;
	/**
	 * Taken from the account's "account_type" (0 when missing). A value of 3 makes
	 * onActivityResult add the "快递" tag back.
	 */
	private int accountType = -1;
	/**
	 * Tag ids looked up in the local cache; -1 when no cached tag has the matching name.
	 */
	private int friend_team_id = -1, expressor_team_id = -1;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_commu_edit;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.commu_detail_edit_title;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	public enum AddrType {
		DETAILADDR, COMPANYNAME, ZIPCODE
	}

	/**
	 * Copies one field from the row tagged id into the addresses entry with the same id. If no row
	 * has that tag, city stays null and nothing changes. DETAILADDR also rebuilds "addr" as the
	 * city label followed by the detail, e.g. "XY" plus "12 Road" gives "XY12 Road". The method
	 * returns after the first matching entry.
	 */
	private void putAddress(AddrType addrtype, int id) {
		TextView city = null;
		EditText detl = null;
		EditText company = null;
		EditText Zcode = null;

		int addrcount = addrs_layout.getChildCount();
		for (int i = 0; i < addrcount; i++) {
			LinearLayout temp = (LinearLayout) addrs_layout.getChildAt(i);
			// Row tags are Integers set by addAddrRow; the cast unboxes them for the comparison.
			if (id == (Integer) temp.getTag()) {
				city = (TextView) temp.findViewById(R.id.addr_city);
				detl = (EditText) temp.findViewById(R.id.addr_detail);
				company = (EditText) temp.findViewById(R.id.company_name);
				Zcode = (EditText) temp.findViewById(R.id.zipcode);
				break;
			}
		}
		if (city != null) {
			int size = addresses.size();
			for (int i = 0; i < size; i++) {
				try {
					if (id == addresses.get(i).getInt("id")) {
						switch (addrtype) {
						case DETAILADDR:
							String det = detl.getText().toString();
							addresses.get(i).put("detail", det);
							addresses.get(i).put("addr",
									city.getText().toString() + det);
							return;
						case COMPANYNAME:
							String comp = company.getText().toString();
							addresses.get(i).put("company", comp);
							return;
						case ZIPCODE:
							String code = Zcode.getText().toString();
							addresses.get(i).put("zip_code", code);
							return;
						default:
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void initContent() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headImg = (GlideCircleImageView) findViewById(R.id.img_head);
		title_realname = (TextView) findViewById(R.id.title_real_name);
		nickname = (TextView) findViewById(R.id.nick_name_value);
		lediId = (TextView) findViewById(R.id.ledi_id_value);

		tels_layout = (LinearLayout) findViewById(R.id.tels_layout);
		addrs_layout = (LinearLayout) findViewById(R.id.addrs_layout);

		addaddr = (TextView) findViewById(R.id.add_addr);
		addaddr.setOnClickListener(this);
		addtell = (TextView) findViewById(R.id.add_tell);
		addtell.setOnClickListener(this);
		realname = (EditText) findViewById(R.id.real_name);
		
		setBottomButton(R.string.str_delete, R.string.btn_save,
				R.drawable.tabbottom_icon_giveup, R.drawable.tabbottom_icon_release);
		
		gender = (TextView) findViewById(R.id.gender_value);
		gender.setOnClickListener(this);

		team_name_value = (LinearLayout) findViewById(R.id.team_name_value);
		team_name_value.setOnClickListener(this);

		TextView team_name_text = (TextView) findViewById(R.id.team_name_text);
		team_name_text.setOnClickListener(this);

		TextView blacklist_text = (TextView) findViewById(R.id.blacklist_text);
		blacklist_text.setOnClickListener(this);

		blacklist_value = (TextView) findViewById(R.id.blacklist_value);
		blacklist_value.setOnClickListener(this);

		FrameLayout book = (FrameLayout) findViewById(R.id.bg);
		// Background width is the screen width in dp minus 52 on each side, e.g. 360 gives 256.
		int width = getScreenWidthDP() - 52 * 2;
		Drawable bg = ImageUtil.getMixTileXDrawable(this, R.drawable.address_bgmiddle_black,
				R.drawable.address_bgleft_black, R.drawable.address_bgright_black, width);
		book.setBackgroundDrawable(bg);

		View paper = findViewById(R.id.paper);
		Drawable paper_bg = ImageUtil.getMixTileYDrawable(this, R.drawable.address_bgmiddle_paper,
				R.drawable.address_bgtop_paper, R.drawable.address_bgbottom_paper, 1200);
		paper.setBackgroundDrawable(paper_bg);
		
		Intent intent = getIntent();
		if (intent != null) {
			// The source value picks how the form is filled; with no "type" extra it stays -1 and
			// only the "快递" id lookup below runs.
			source = intent.getIntExtra("type", -1);
			// Loads an existing contact from the JSON string in "data". A missing string or a
			// parse failure leaves the form empty.
			if(source == 23 || source == 24){
				String json = intent.getStringExtra("data");
				if (json != null) {
					try {
						userinfo = CommonUtil.jsonToNode(json);
						if (userinfo != null) {
							showData(userinfo);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}else if(source == 16 || source == 24){
				// New-contact mode: change the title and hide the account, divider and black-list
				// sections.
				TextView title = (TextView)findViewById(R.id.txt_title);
				title.setText(R.string.commu_detail_new_title);
				findViewById(R.id.account_info).setVisibility(View.GONE);
				findViewById(R.id.account_divider).setVisibility(View.GONE);
				findViewById(R.id.black_layout).setVisibility(View.GONE);
				String name = intent.getStringExtra("name");
				// The "name" extra fills the field only while it is still empty.
				if(realname.getText().toString().isEmpty()
						&& !TextUtils.isEmpty(name)){
					realname.setText(name);
				}
				String tels = intent.getStringExtra("tels");
				if(!TextUtils.isEmpty(tels)){
					try {
						// The "tels" extra must be a JSON array; each element becomes an editable
						// row.
						JsonNode tels_json = CommonUtil.jsonToNode(tels);
						if(tels_json != null && tels_json.isArray()){
							for(JsonNode tel : tels_json){
								addTelRow(tel, true);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				String addr = intent.getStringExtra("address");
				if(!TextUtils.isEmpty(addr)){
					try {
						JsonNode addr_json = CommonUtil.jsonToNode(addr);
						// The "address" extra is one address object. With id -1 the row gets the
						// next free id, and because can_edit is true its entry is added to
						// addresses.
						addAddrRow(addr_json, -1, true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only source 16 gets the default "朋友" tag here; source 18 gets it below without
				// the other pre-filling.
				if(source == 16){
					setDefaultTeam();
				}
			}else if(source == 18){
				setDefaultTeam();
			}
			// Looked up for any launch with an intent, so onActivityResult can add the "快递" tag
			// back for account type 3.
			expressor_team_id = getDefaultTeam(1);
		}
	}

	/**
	 * Adds the cached "朋友" tag to taginfo and tags and redraws the chips. If the cache has no such
	 * tag, nothing changes.
	 */
	private void setDefaultTeam() {
		friend_team_id = getDefaultTeam(0);
		if (friend_team_id != -1) {
			taginfo.put(friend_team_id);
			try {
				tags.put(String.valueOf(friend_team_id), "朋友");
				showTags(team_name_value, tags);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scans the cached contact tags (JSON strings) for the name "朋友" when type is 0, or "快递" for
	 * any other type. It returns the first match's "id", or -1 if that field is missing, the cache
	 * is null or nothing matches. Entries that fail to parse are skipped.
	 */
	private int getDefaultTeam(int type){
		LocalCacheDB ldb = LocalCacheDB.getInstance(this);
		ArrayList<String> alltags = ldb.getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
		if (alltags != null) {
			for (String tag : alltags) {
				JsonNode node;
				try {
					node = CommonUtil.jsonToNode(tag);
					String name = CommonUtil.getStringFieldValue(node, "name", "");
					if (type == 0) {
						if (name.equals("朋友")) {
							return CommonUtil.getIntFieldValue(node, "id", -1);
						}
					} else {
						if (name.equals("快递")) {
							return CommonUtil.getIntFieldValue(node, "id", -1);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	/**
	 * Fills the form from a contact node. The gender defaults to 1 and indexes Consts.gender_type
	 * directly, so a value outside that array's range would throw.
	 */
	private void showData(JsonNode node) {
		JsonNode account = node.get("account");
		int gender = CommonUtil.getIntFieldValue(node, "gender", 1);
		String name = CommonUtil.getStringFieldValue(node, "name", "");
		title_realname.setText(name);
		realname.setText(name);
		int defaulti;
		if (gender == 1) {
			defaulti = R.drawable.portrait_man;
		} else {
			defaulti = R.drawable.portrait_man;
		}
		// A known id here makes SaveContact update this contact instead of creating one.
		userId = CommonUtil.getIntFieldValue(node, "id", -1);
		this.gender.setText(Consts.gender_type[gender]);
		// Without an "account" object, the account, divider and black-list sections are hidden.
		if (account != null) {
			nickname.setText(CommonUtil.getStringFieldValue(account, "nickname", ""));
			lediId.setText(CommonUtil.getStringFieldValue(account, "username", ""));
			String avatar = CommonUtil.getStringFieldValue(account, "avatar_thumb", "");
			ImageUtil.setImageUrlAndBorder(headImg, avatar, defaulti,
					R.drawable.portrait_intimate_0);
			accountType = CommonUtil.getIntFieldValue(account, "account_type", 0);
			AccountUtil.setAccountTypeDrawable(accountType, title_realname);
		} else {
			findViewById(R.id.account_info).setVisibility(View.GONE);
			findViewById(R.id.account_divider).setVisibility(View.GONE);
			findViewById(R.id.black_layout).setVisibility(View.GONE);
		}
		JsonNode tels = node.get("telephones");
		if (tels != null && tels.isArray()) {
			for (JsonNode tel : tels) {
				// Rows are editable only when "can_edit" is true. SaveContact skips disabled rows,
				// so read-only numbers are not sent back.
				boolean canedit = CommonUtil.getBooleanFieldValue(tel, "can_edit", false);
				addTelRow(tel, canedit);
			}
		}
		JsonNode addrs = node.get("addresses");
		if (addrs != null && addrs.isArray()) {
			int size = addrs.size();
			// For an empty array, a placeholder entry with id addrdefaultId is tracked but gets no
			// row. SaveContact drops it unless a province and detail are added later.
			if (size == 0) {
				JSONObject addr_info = new JSONObject();
				try {
					addr_info.put("id", addrdefaultId);
					addr_info.put("type", "工作地址");
					addresses.add(addr_info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for (int i = 0; i < size; i++) {
				JsonNode addr = addrs.get(i);
				boolean canedit = CommonUtil.getBooleanFieldValue(addr, "can_edit", false);
				// Server rows get ids 1 to size in order, e.g. three addresses get tags 1, 2 and
				// 3, and a row added later gets 4.
				addAddrRow(addr, i + 1, canedit);
			}
		}
		// The server's tags replace any default team set earlier. The entry named "朋友" also sets
		// friend_team_id, which onActivityResult adds back once it is known.
		JsonNode tags = node.get("tags");
		if (tags != null && tags.isArray()) {
			taginfo = new JSONArray();
			this.tags = new JSONObject();
			int size = tags.size();
			for(int i = 0; i < size; i++){
				JsonNode tag = tags.get(i);
				String tename = CommonUtil.getStringFieldValue(tag, "name", "");
				int id = CommonUtil.getIntFieldValue(tag, "id", -1);
				if(tename.equals("朋友")){
					friend_team_id = id;
				}
				taginfo.put(id);
				try {
					this.tags.put(String.valueOf(id), tename);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			showTags(team_name_value, this.tags);
		}
		JsonNode blacklist = node.get("black_list");
		// Ids 0 to 3 map to label words, each followed by a space. Other ids are still stored in
		// blackinfo but add no label.
		if(blacklist != null && blacklist.isArray() && blacklist.size()>0){
			String blackname = "";
			for(int i = 0; i < blacklist.size(); i++){
				int listid = blacklist.get(i).getIntValue();
				blackinfo.put(listid);
				switch(listid){
				case 0:
					blackname += "请求 ";
					break;
				case 1:
					blackname += "收发 ";
					break;
				case 2:
					blackname += "联络 ";
					break;
				case 3:
					blackname += "物集 ";
					break;
				}
			}
			blacklist_value.setText(blackname);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gender_value: {
			// The gender picker uses typedefaultId, so no address entry changes.
			setPickerViewData((TextView) v, Consts.gender_type, typedefaultId);
			break;
		}
		case R.id.add_tell: {
			addTelRow(null, true);
			break;
		}
		case R.id.add_addr: {
			addAddrRow(null, -1, true);
			break;
		}
		case R.id.blacklist_value:
		case R.id.blacklist_text:{
			// The picker gets the current black-list ids as "tags" and type 11; its result comes
			// back under request code 12.
			Intent blacklist = new Intent(this, ContactsTeamActivity.class);
			if(blackinfo != null){
				blacklist.putExtra("tags", blackinfo.toString());
			}
			blacklist.putExtra("type", TEAM_RESULT_FOR_TEAM);
			startActivityForResult(blacklist, TEAM_RESULT_FOR_BALCKLIST);
			break;
		}	
		case R.id.team_name_value:
		case R.id.team_name_text: {
			Intent team = new Intent(this, ContactsTeamActivity.class);
			// The team picker gets type 18 for a new contact, or type 23 plus account_type for an
			// existing one, along with the current tag ids.
			if(userId == -1){
				team.putExtra("type", 18);
			}else{
				team.putExtra("type", 23);
				team.putExtra("account_type", accountType);
			}
			if (taginfo != null) {
				team.putExtra("tags", taginfo.toString());
			}
			startActivityForResult(team, TEAM_RESULT_FOR_TEAM);
			break;
		}
		case R.id.addr_city: {
			startPickCity(addrdefaultId);
			break;
		}
		case R.id.ll_1: {
			finish();
			break;
		}
		case R.id.ll_2: {
			SaveContact();
			break;
		}
		case R.id.addr_type: {
			setPickerViewData((TextView) v, Consts.address_type, addrdefaultId);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TEAM_RESULT_FOR_TEAM: // 标签的IntentRequestCode
			// Both pickers return a JSON object in "tags" that maps id strings to names, and
			// signal success with result code TEAM_RESULT_FOR_TEAM.
			if (resultCode == TEAM_RESULT_FOR_TEAM && data != null) {
				String json = data.getStringExtra("tags");
				if (json != null) {
					try {
						removeTeamName();
						taginfo = new JSONArray();
						JSONObject obj;
						// friend_team_id and, for account type 3, expressor_team_id are always put
						// back in, whatever the picker returned, unless that id is -1.
						obj = new JSONObject(json);
						if (friend_team_id != -1) {
							obj.put(String.valueOf(friend_team_id), "朋友");
						}
						if (accountType == 3 && expressor_team_id != -1) {
							obj.put(String.valueOf(expressor_team_id), "快递");
						}
						Iterator<?> keys = obj.keys();
						tags = new JSONObject();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// Empty keys are skipped; every other key is read as an integer tag
							// id.
							if (!key.equals("")) {
								taginfo.put(Integer.parseInt(key));
							}
						}
						showTags(team_name_value, obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case TEAM_RESULT_FOR_BALCKLIST:
			if(resultCode == TEAM_RESULT_FOR_TEAM && data != null){
				String json = data.getStringExtra("tags");
				if(json != null){
					try {
						// The result replaces the black list. The label joins the names with
						// single spaces in the object's key order, e.g. {"0":"A","2":"B"} gives "A
						// B".
						blackinfo = new JSONArray();
						JSONObject obj;
						obj = new JSONObject(json);
						Iterator<?> keys = obj.keys();
						int i = 0;
						String blackname = "";
						while (keys.hasNext()) {
							String key = (String) keys.next();
							if (!key.equals("")) {
								blackinfo.put(Integer.parseInt(key));
								if(i == 0){
									blackname = obj.getString(key);
								}else{
									blackname = blackname + " " + obj.getString(key);
								}
								i++;
							}
						}
						blacklist_value.setText(blackname);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private void removeTeamName() {
		team_name_value.removeAllViews();
	}

	@SuppressWarnings("deprecation")
	private void showTags(LinearLayout ll, JSONObject collection) {
		ll.removeAllViews();
		final int maxWidth = CommonUtil.dp(170);
		ll.setOrientation(LinearLayout.VERTICAL);
		int widthSoFar = 0;
		int size = collection.length();
		if (size > 0) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout llNewLine = new LinearLayout(this);
			LinearLayout.LayoutParams NewLine_lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			NewLine_lp.setMargins(0, CommonUtil.dp(6), 0, 0);
			llNewLine.setOrientation(LinearLayout.HORIZONTAL);

			LocalCacheDB ldb = LocalCacheDB.getInstance(this);
			ArrayList<String> alltags = ldb.getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
			Iterator<?> keys = collection.keys();
			while (keys.hasNext()) {
				String tagName = "";
				String id = (String) keys.next();

				try {
					tagName = collection.getString(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The name is also stored as the chip's view tag.
				CommonUtil.debug(TAG, "tagName = " + tagName);
				TextView txtTag = new TextView(this);
				txtTag.setText(tagName);
				txtTag.setTag(tagName);
				txtTag.setTextColor(getResources().getColor(
						android.R.color.white));
				txtTag.setTextSize(12);
				txtTag.setPadding(20, 0, 20, 3);
				txtTag.setGravity(Gravity.CENTER);
				txtTag.setBackgroundResource(R.drawable.bg_textview_corners);
				GradientDrawable sd = (GradientDrawable) txtTag.getBackground();
				if (tagName.equals("朋友")) {
					sd.setColor(getResources().getColor(tagColor[0]));
				} else if (tagName.equals("快递")) {
					sd.setColor(getResources().getColor(tagColor[1]));
				} else if (alltags != null) {
					boolean colored = false;
					// The color follows the tag's position in the cached tag list
					for (int i = 0; i < alltags.size(); i++) {
						try {
							JsonNode alltag = CommonUtil.jsonToNode(alltags.get(i));
							// A cached tag with no "id" reads as -2, so it never matches a
							// non-negative key.
							if (Integer.parseInt(id) == CommonUtil.getIntFieldValue(alltag, "id", -2)) {
								// Positions 0 and 1 use colors 0 and 1; from position 2 on the
								// color is (i + 1) % 4, so 2 gives 3, 3 gives 0, 4 gives 1 and 5
								// gives 2.
								if (i < 2) {
									sd.setColor(getResources().getColor(tagColor[i]));
								} else {
									sd.setColor(getResources().getColor(
											tagColor[(i + 1) % 4]));
								}
								colored = true;
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Tags missing from the cache get a random color, which can change each time
					// the chips are redrawn.
					if (!colored) {
						int back_random = (int) (Math.random() * 4);
						sd.setColor(getResources().getColor(tagColor[back_random]));
					}
				} else {
					int back_random = (int) (Math.random() * 4);
					sd.setColor(getResources().getColor(tagColor[back_random]));
				}
				// Measuring with both specs 0 (UNSPECIFIED) gives the chip's natural width for the
				// wrap check.
				txtTag.measure(0, 0);
				lp = new LinearLayout.LayoutParams(txtTag.getMeasuredWidth(),
						LinearLayout.LayoutParams.WRAP_CONTENT);

				lp.setMargins(8, 0, 8, 0);
				widthSoFar += txtTag.getMeasuredWidth();
				// Wrap to a new line once the accumulated width exceeds the limit
				if (widthSoFar >= maxWidth) {
					// Limit 300px with three 120px chips: 120 and 240 stay on the line, the third
					// makes 360 and starts a new line with widthSoFar reset to 120. The 8px side
					// margins are not counted.
					if (llNewLine.getChildCount() > 0) {
						ll.addView(llNewLine, NewLine_lp);
					}
					llNewLine = new LinearLayout(this);
					// These params are replaced by NewLine_lp when the line is added to ll.
					llNewLine.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					llNewLine.setOrientation(LinearLayout.HORIZONTAL);
					lp = new LinearLayout.LayoutParams(
							txtTag.getMeasuredWidth(),
							txtTag.getMeasuredHeight());

					llNewLine.addView(txtTag, lp);
					widthSoFar = txtTag.getMeasuredWidth();
				} else {
					llNewLine.addView(txtTag, lp);
				}
			}

			// The last line is added here because the loop only adds a line when a chip overflows
			// it.
			if (llNewLine.getChildCount() > 0) {
				ll.addView(llNewLine, NewLine_lp);
			}
		}
	}

	/**
	 * Shows a picker over data, an array of string resource ids. The second button applies the
	 * choice through setCurrentPicker and the first does nothing. id is an address id to update,
	 * or typedefaultId for none.
	 */
	private void setPickerViewData(final TextView tv, final int[] data,
			final int id) {
		dialogPicker = new CustomDialogPicker(this, data,
				new IDialogCallback() {

					@Override
					public void onBtn2Click() {
						setCurrentPicker(tv, data, id);
					}

					@Override
					public void onBtn1Click() {
					}
				});
		dialogPicker.show();
	}

	/**
	 * Writes the picked text to tv. For an address id it also sets the matching entry's "type": 0
	 * when the text equals the first address_type string, otherwise 1.
	 */
	private void setCurrentPicker(TextView tv, int[] data, int id) {
		String text = dialogPicker.getCurrentPick();
		if (tv != null) {
			tv.setText(text);
		}
		if (id != typedefaultId) {
			for (JSONObject addr : addresses) {
				try {
					if (id == addr.getInt("id")) {
						addr.put("type", (text.equals(getString(Consts.address_type[0]))) ? 0
								: 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void SaveContact() {
		String name = realname.getText().toString();
		// An empty name only shows an alert; nothing is sent.
		if (name.equals("")) {
			showAlertDialog("联络人姓名不能为空");
		} else {
			resobj = new JSONObject();
			JSONObject conta = new JSONObject();
			JSONArray tels = new JSONArray();
			JSONArray addrs = new JSONArray();
			try {
				resobj.put("auth_token", Consts.CURRENT_USER_TOKEN);
				conta.put("name", name);
				String gender_s = gender.getText().toString();
				// gender is the index of the matching gender_type string. If none matches,
				// "gender" is left out.
				for (int g = 0; g < Consts.gender_type.length; g++) {
					if (gender_s.equals(getString(Consts.gender_type[g]))) {
						conta.put("gender", g);
					}
				}

				int size = tels_layout.getChildCount();
				for (int i = 0; i < size; i++) {
					View row = tels_layout.getChildAt(i);
					// Rows with an empty number or a disabled field are skipped. type is 0 when
					// the label equals the first number_type string, otherwise 1.
					if (row instanceof LinearLayout) {
						EditText num = (EditText) row
								.findViewById(R.id.tell_value);
						if (!num.getText().toString().equals("") 
								&& num.isEnabled()) {
							TextView type = (TextView) row
									.findViewById(R.id.tell_type);
							JSONObject tel = new JSONObject();
							String type_s = type.getText().toString();
							tel.put("type",
									(type_s.equals(getString(Consts.number_type[0]))) ? 0
											: 1);
							tel.put("number", num.getText().toString());
							tels.put(tel);
						}
					}
				}
				conta.put("telephones", tels);

				// Addresses without both a non-empty province and a non-empty detail are dropped.
				// The local "id" is removed from copies of the entries that are sent, so the
				// objects kept in addresses keep it.
				for (JSONObject temp : addresses) {
					if (temp.has("province") && temp.has("detail")) {
						if (!temp.getString("province").equals("")
								&& !temp.getString("detail").equals("")) {
							JSONObject sent = new JSONObject(temp.toString());
							sent.remove("id");
							addrs.put(sent);
						}
					}
				}

				conta.put("addresses", addrs);
				// Tags and black list are sent only when non-empty, so clearing all of them sends
				// neither field.
				if (taginfo.length() > 0) {
					conta.put("tags", taginfo);
				}
				if(blackinfo.length() > 0){
					conta.put("black_list", blackinfo);
				}
				resobj.put("contact", conta);

				Uri.Builder uriBuilder = Uri.parse("https://api.sample-host.example/contacts").buildUpon();
				// A new contact uses request kind 1 on the base path. An existing one uses kind 2
				// with "/" and userId appended.
				if (userId == -1) {
					String uri = uriBuilder.build().toString();
					addJsonRequest(1, uri, resobj, 0);
				} else {
					String uri = uriBuilder.build().toString() + "/" + userId;
					addJsonRequest(2, uri, resobj, 0);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		try {
			if (node.getString("status").equals("ok")) {
				new CustomToast(this, "联系人保存成功", Toast.LENGTH_SHORT);
				if(node.has("data")){
					JSONObject data = node.getJSONObject("data");
					LocalCacheDB ldb = LocalCacheDB.getInstance(this);
					if (userId != -1) {
						ldb.putCache("contact" + userId, 
								data.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
						Intent intent = new Intent();
						intent.putExtra("id", userId);
						setResult(TEAM_RESULT_FOR_TEAM, intent);
					}else{
						if(data.has("id")){
							int id = data.getInt("id");
							if(id >= 0){
								ldb.putCache("contact" + id, 
										data.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
							}
							setResult(TEAM_RESULT_FOR_TEAM);
						}
					}
				}
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a telephone row. obj may be null (blank row), a JSONObject or a JsonNode. can_edit
	 * sets whether the fields are enabled and whether the delete icon shows; INVISIBLE keeps its
	 * space.
	 */
	private void addTelRow(final Object obj, boolean can_edit) {
		final LinearLayout telrow = (LinearLayout) inflater.inflate(
				R.layout.own_express_add_tell, null);
		final TextView teltype = (TextView) telrow.findViewById(R.id.tell_type);
		teltype.setEnabled(can_edit);
		teltype.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type picker uses typedefaultId, so only the label text changes.
				setPickerViewData(teltype, Consts.number_type,
						typedefaultId);
			}
		});
		final EditText telnum = (EditText) telrow
				.findViewById(R.id.tell_value);
		telnum.setEnabled(can_edit);
		ImageView reduce = (ImageView) telrow.findViewById(R.id.del_tell);
		reduce.setVisibility(can_edit ? View.VISIBLE : View.INVISIBLE);
		reduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a removal, the new first row's divider is hidden.
				tels_layout.removeView(telrow);
				if (tels_layout.getChildCount() > 0) {
					LinearLayout ll = (LinearLayout) tels_layout.getChildAt(0);
					ImageView divider = (ImageView) ll.findViewById(R.id.tell_divider);
					divider.setVisibility(View.GONE);
				}
			}
		});
		ImageView set_detault = (ImageView) telrow.findViewById(R.id.set_detault);
		set_detault.setVisibility(View.GONE);

		tels_layout.addView(telrow);

		if (obj != null) {
			if (obj instanceof JSONObject) {
				try {
					String type = ((JSONObject) obj).getString("type");
					String num = ((JSONObject) obj).getString("number");
					teltype.setText((type.equals(Integer.valueOf(0)) ? 
							R.string.str_teltype_phone : R.string.str_teltype_mobile));
					telnum.setText(num);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(obj instanceof JsonNode){
				JsonNode temp = (JsonNode) obj;
				// Type 0 shows the phone label; any other value, including a missing one (-1),
				// shows the mobile label.
				int type = CommonUtil.getIntFieldValue(temp, "type", -1);
				teltype.setText((type == 0 ? 
						R.string.str_teltype_phone : R.string.str_teltype_mobile));
				telnum.setText(CommonUtil.getStringFieldValue(temp, "number", ""));
			}
		}
	}

	/**
	 * Appends an address row tied to an addresses entry by the id SelId, which every listener
	 * below captures. id -1 asks for the next free id. Server rows pass their own position.
	 */
	private void addAddrRow(final Object obj, int id, boolean can_edit) {
		int size = addrs_layout.getChildCount();
		final int SelId;
		if (id == -1) {
			// A new row takes the id following the last row's tag
			if (size > 0) {
				LinearLayout lastview = (LinearLayout) addrs_layout
						.getChildAt(size - 1);
				int lasttag = (int) (Integer) lastview.getTag();
				// E.g. a last tag of 3 gives 4; with no rows the id is 1.
				SelId = lasttag + 1;
			} else {
				SelId = 1;
			}
			// A blank row gets an entry holding only its id at once. Rows built from obj get their
			// entry further down, and only when editable.
			if (obj == null) {
				JSONObject addr_info = new JSONObject();
				try {
					addr_info.put("id", SelId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				addresses.add(addr_info);
			}
		} else {
			SelId = id;
		}
		final LinearLayout addrrow = (LinearLayout) inflater.inflate(
				R.layout.own_express_add_addr, null);
		addrrow.setTag(SelId);
		final TextView addrtype = (TextView) addrrow
				.findViewById(R.id.addr_type);
		addrtype.setEnabled(can_edit);
		addrtype.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPickerViewData(addrtype, Consts.address_type, SelId);
			}
		});
		final EditText zipcode = (EditText) addrrow.findViewById(R.id.zipcode);
		zipcode.setEnabled(can_edit);
		// The watchers are attached before the fields are filled below, so those setText calls
		// also run putAddress. A row built from obj gets its entry only afterwards, with the same
		// values.
		zipcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				putAddress(AddrType.ZIPCODE, SelId);
			}
		});
		ImageView reduce = (ImageView) addrrow.findViewById(R.id.del_addr);
		reduce.setVisibility(can_edit ? View.VISIBLE : View.INVISIBLE);
		reduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the first entry with this id and breaks right away, so iteration never
				// continues past the removal. Then the row is dropped.
				for (JSONObject temp : addresses) {
					try {
						if (temp.getInt("id") == SelId) {
							addresses.remove(temp);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				addrs_layout.removeView(addrrow);
			}
		});
		final EditText addrdetl = (EditText) addrrow
				.findViewById(R.id.addr_detail);
		addrdetl.setEnabled(can_edit);
		addrdetl.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				putAddress(AddrType.DETAILADDR, SelId);
			}
		});
		final TextView addrcity = (TextView) addrrow.findViewById(R.id.addr_city);
		addrcity.setEnabled(can_edit);
		addrcity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startPickCity(SelId);
			}
		});
		final EditText addrcomp = (EditText) addrrow
				.findViewById(R.id.company_name);
		addrcomp.setEnabled(can_edit);
		addrcomp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				putAddress(AddrType.COMPANYNAME, SelId);
			}
		});
		ImageView setde = (ImageView) addrrow.findViewById(R.id.set_detault);
		setde.setVisibility(View.GONE);

		// Copies the row's initial type label and detail into any entry already holding this id,
		// such as the blank entry just added or the id 1 placeholder.
		for (JSONObject addr : addresses) {
			try {
				if (SelId == addr.getInt("id")) {
					addr.put("type", (addrtype.getText().toString()
							.equals(getString(Consts.address_type[0]))) ? 0 : 1);
					addr.put("detail", addrdetl.getText().toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The row is attached before its fields are filled, so putAddress can find it by tag.
		addrs_layout.addView(addrrow);
		if (obj != null && obj instanceof JsonNode) {
			JsonNode temp = (JsonNode) obj;
			int type = CommonUtil.getIntFieldValue(temp, "type", -1);
			String prov = CommonUtil.getStringFieldValue(temp, "province", "");
			String city = CommonUtil.getStringFieldValue(temp, "city", "");
			String dist = CommonUtil.getStringFieldValue(temp, "district", "");
			String detl = CommonUtil.getStringFieldValue(temp, "detail", "");
			String comp = CommonUtil.getStringFieldValue(temp, "company", "");
			String zipc = CommonUtil.getStringFieldValue(temp, "zip_code", "");
			addrtype.setText((type == 0 ? R.string.str_addrtype_home : R.string.str_addrtype_work));
			addrcity.setText(prov + city + dist);
			addrdetl.setText(detl);
			addrcomp.setText(comp);
			zipcode.setText(zipc);
			// Only editable rows are tracked, so read-only addresses are never sent by
			// SaveContact.
			if (can_edit) {
				JSONObject addr_info = new JSONObject();
				try {
					addr_info.put("id", SelId);
					addr_info.put("type", type);
					addr_info.put("province", prov);
					addr_info.put("city", city);
					addr_info.put("district", dist);
					addr_info.put("detail", detl);
					addr_info.put("company", comp);
					addr_info.put("zip_code", zipc);
					addr_info.put("addr", prov + city + dist + detl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				addresses.add(addr_info);
			}
		}
	}

	@Override
	protected void setAddrData(int id) {
		super.setAddrData(id);
		String temp_city = cityPicker.getCurrentPick();
		int index = temp_city.indexOf("-");
		mCurrentProviceName = temp_city.substring(0, index);
		temp_city = temp_city.substring(index + 1);
		index = temp_city.indexOf("-");
		mCurrentCityName = temp_city.substring(0, index);
		mCurrentDistrictName = temp_city.substring(index + 1);
		String detail = "", city_str = "";
		// Sets the row's city label and reads its detail. If no row has this id, city_str and
		// detail stay empty.
		for (int i = 0; i < addrs_layout.getChildCount(); i++) {
			LinearLayout temp = (LinearLayout) addrs_layout.getChildAt(i);
			if (id == (Integer) temp.getTag()) {
				TextView city = (TextView) temp.findViewById(R.id.addr_city);
				city_str = mCurrentProviceName + mCurrentCityName
						+ mCurrentDistrictName;
				city.setText(city_str);
				EditText detl = (EditText) temp.findViewById(R.id.addr_detail);
				detail = detl.getText().toString();
				break;
			}
		}
		for (JSONObject addr : addresses) {
			try {
				if (id == addr.getInt("id")) {
					addr.put("province", mCurrentProviceName);
					addr.put("city", mCurrentCityName);
					addr.put("district", mCurrentDistrictName);
					// "addr" joins the city label and detail, matching what putAddress builds.
					addr.put("addr", city_str + detail);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a plain alert with the given message; its button only dismisses it.
	 */
	private void showAlertDialog(String info) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("提示").setMessage(info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert.create().show();
	}
}
