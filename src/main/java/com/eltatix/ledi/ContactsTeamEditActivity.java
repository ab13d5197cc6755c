/*
 * Screen for creating a new contact group or editing an existing one, chosen by the "id" extra (-1
 * means new). Cached contact details are split into members and non-members of the group and
 * turned into one sorted list, with members prefixed "*" so they come first. Tapping a row adds or
 * removes that contact in user_info, which is what gets saved. Save and delete go out as requests,
 * and both response handlers rewrite the cached tags and contacts before finishing with a result
 * code. initContent depends on getTitleStrId having run first, because that is where intent,
 * teamId and can_edit are set.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.adapter.ContactAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PinYin4jUtil;
import com.eltatix.util.model.CharacterParser;
import com.eltatix.util.model.PinyinComparator;
import com.eltatix.util.model.SortModel;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "DefaultLocale" })
public class ContactsTeamEditActivity extends BaseTitleActivity implements
		View.OnClickListener {
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private View card;
	private TextView teamname;
	private ImageView toedit;
	// Shared cache holding contact details, tags and the sync timestamp; it is read once on open
	// and written after each successful server response.
	private LocalCacheDB ldb;
	// 花名册
	private ListView mList;
	private ContactAdapter mAdapter;

	// Both lists are filled once by getContactsListData and then copied into resData by
	// filledData.
	private ArrayList<JsonNode> nochoose_list = new ArrayList<JsonNode>();
	private ArrayList<JsonNode> choosed_list = new ArrayList<JsonNode>();
	// Rebuilt from scratch by filledData when it is given the chosen list, and kept as the full,
	// unfiltered source for filterData.
	private ArrayList<SortModel> resData = new ArrayList<SortModel>();

	private EditText et = null;
	private Intent intent;
	// -1 means a new group; any other value is the id of the tag being edited.
	private int teamId = -1;
	private boolean can_edit = false;
	private CustomDialogPopupCenter dialog;
	private RelativeLayout search_layout;
	// Maps each member's contact id, as a string, to its display name. It is seeded from the
	// current members, toggled by row taps, and its keys become contact_ids on save.
	public JSONObject user_info = new JSONObject();
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_contacts_team_edit;
	}

	@Override
	protected int getTitleStrId() {
		// Reads the launch extras here rather than in initContent, because the title must already
		// be chosen from teamId.
		intent = this.getIntent();
		teamId = intent.getIntExtra("id", -1);
		can_edit = intent.getBooleanExtra("can_edit", false);
		return teamId != -1 ? R.string.commu_editteam_title
				: R.string.commu_newteam_title;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		card = findViewById(R.id.card);
		ldb = LocalCacheDB.getInstance(this);
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(this);
		teamname = (TextView) findViewById(R.id.team_name);
		toedit = (ImageView) findViewById(R.id.to_edit);
		// Renaming is allowed only for a new group or when the caller passed can_edit; otherwise
		// the edit icon is hidden and card gets no listener.
		if (can_edit || teamId == -1) {
			toedit.setOnClickListener(this);
			card.setOnClickListener(this);
		} else {
			toedit.setVisibility(View.GONE);
		}
		mList = (ListView) findViewById(R.id.contacts_lst);
		// Makes the row selector fully transparent so tapped rows show no highlight.
		mList.getSelector().setAlpha(0);
		String teamName = intent.getStringExtra("name");
		initLetterList();
		if (teamName != null)
			teamname.setText(teamName);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		// The lists must be filled before showListData reads them, and pinyinComparator must
		// already exist for the sort inside it.
		getContactsListData();
		showListData();
		search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		et = (EditText) findViewById(R.id.search_value);
		// Filters on every keystroke, so clearing the field also restores the full list.
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ImageView search_clear = (ImageView) findViewById(R.id.delete_icon);
		search_clear.setOnClickListener(this);
		ImageView search_btn = (ImageView) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
		// An existing group offers delete in the left slot, a new one offers abandon; both are
		// confirmed through showOprationDialog.
		if (teamId != -1)
			setBottomButton(R.string.str_delete, R.string.btn_save,
					R.drawable.tabbottom_icon_del,
					R.drawable.tabbottom_icon_release);
		else
			setBottomButton(R.string.btn_abandon, R.string.btn_save,
					R.drawable.tabbottom_icon_giveup,
					R.drawable.tabbottom_icon_release);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles membership only in user_info. The row keeps its "*" prefix and position
				// until the list is rebuilt, so the adapter is asked to redraw without re-sorting.
				String userid = String.valueOf(mAdapter.getItem(position)
						.getId());
				if (user_info.has(userid)) {
					user_info.remove(userid);
				} else {
					try {
						user_info.put(userid, mAdapter.getItem(position)
								.getName());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		LinearLayout book = (LinearLayout) findViewById(R.id.ll_bg);
		int width = this.getScreenWidthDP() - 104;
		Drawable bg = ImageUtil.getMixTileXDrawable(ContactsTeamEditActivity.this,
				R.drawable.address_bgmiddle_black,
				R.drawable.address_bgleft_black,
				R.drawable.address_bgright_black, width);
		book.setBackgroundDrawable(bg);

		View paper = findViewById(R.id.book_layout);
		Drawable paper_bg = ImageUtil.getMixTileYDrawable(
				ContactsTeamEditActivity.this, R.drawable.address_bgmiddle_paper,
				R.drawable.address_bgtop_paper,
				R.drawable.address_bgbottom_paper, 1200);
		paper.setBackgroundDrawable(paper_bg);
	}

	private void showPopupView(View v) {

		// Kept in the dialog field so setTeamName can read the typed text when the second button
		// is pressed.
		dialog = new CustomDialogPopupCenter(this, "",
				R.drawable.address_btn_back, R.drawable.address_btn_save,
				"请填写群组名称", new IDialogCallback() {

					@Override
					public void onBtn2Click() {
						setTeamName();
					}

					@Override
					public void onBtn1Click() {
					}
				});
		dialog.show();
		dialog.hideImageLayout();
		// Keeps the soft keyboard shown while the name dialog is open.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	// Copies the dialog input into the title as it is, even if empty; saveTeamData is where an
	// empty name is rejected.
	private void setTeamName() {
		if (dialog != null) {
			teamname.setText(dialog.getInputContent());
		}
	}

	// Splits cached contacts into those tagged with teamId and the rest. A contact with an empty
	// tags array is listed as not chosen. For a new team teamId is -1,
	// so a tag is matched only if its id is missing or equal to -1.
	private void getContactsListData() {
		ArrayList<String> contacts_detl = ldb.getContent(LocalCacheDB.TYPE_CONTACT_DETAIL);
		if (contacts_detl != null) {
			for (String tempstr : contacts_detl) {
				 try {
					JsonNode node = CommonUtil.jsonToNode(tempstr);
					JsonNode tags = node.get("tags");
					// A contact whose tags value exists but is not an array goes into neither list
					// and so is not shown.
					if (tags.isArray()) {
						int size = tags.size();
						if (size != 0) {
							boolean haschoose = false;
							for (int i = 0; i < size; i++) {
								// An entry without an id reads as -1 here.
								int id = CommonUtil.getIntFieldValue(
										tags.get(i), "id", -1);
								if (id == teamId) {
									choosed_list.add(node);
									haschoose = true;
									break;
								}
							}
							if (!haschoose) {
								nochoose_list.add(node);
							}
						} else {
							nochoose_list.add(node);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void showListData() {
		if (choosed_list != null || nochoose_list != null) {
			if (choosed_list.size() > 0 || nochoose_list.size() > 0) {
				// Order matters: the call with true resets resData and user_info, so running it
				// second would erase the non-members added first.
				filledData(choosed_list, true);
				filledData(nochoose_list, false);
				Collections.sort(resData, pinyinComparator);
				if (mAdapter == null) {
					// Created once; later calls reuse the adapter and only swap its data.
					mAdapter = new ContactAdapter(this, 0, 0, resData, -1);
					mList.setAdapter(mAdapter);
				} else {
					mAdapter.setData(resData);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Converts each contact node into a SortModel and appends it to resData. With choosed true it
	// first clears resData and user_info and records each contact as a member.
	private void filledData(ArrayList<JsonNode> data, boolean choosed) {
		if (choosed) {
			resData = new ArrayList<SortModel>();
			user_info = new JSONObject();
		}
		int size = data.size();
		for (int i = 0; i < size; i++) {
			JsonNode node = data.get(i);
			SortModel sortModel = new SortModel();
			int id = CommonUtil.getIntFieldValue(node, "id", -1);
			sortModel.setId(id);
			JsonNode tells = node.get("telephones");
			// has a phone only when a telephones array exists and is non-empty.
			if (tells == null) {
				sortModel.setIs_tell(false);
			} else {
				if (tells.size() == 0)
					sortModel.setIs_tell(false);
				else
					sortModel.setIs_tell(true);
			}
			JsonNode account = node.get("account");
			String name = null;
			// Contacts without an account use their own name and get no message or request flags.
			// Contacts with an account take nickname, avatar and rating from it.
			if (account == null) {
				sortModel.setIs_message(false);
				sortModel.setIs_request(false);
				sortModel.setAccount_type(-1);
				sortModel.setRating(0);
				name = CommonUtil.getStringFieldValue(node, "name", "");
			} else {
				sortModel.setIs_message(true);
				sortModel.setIs_request(true);
				int account_type = CommonUtil.getIntFieldValue(account,
						"account_type", -1);
				sortModel.setAccount_type(account_type);
				float rating = CommonUtil.getFloatFieldValue(account,
						"point_level", 0);
				sortModel.setRating(rating);
				sortModel.setAvatar(CommonUtil.getStringFieldValue(account,
						"avatar_thumb", ""));
				name = CommonUtil
						.getStringFieldValue(account, "nickname", "");
			}
			String pinyin = null;
			String sortString = null;
			if (choosed) {
				try {
					user_info.put(String.valueOf(id), name);
				} catch (JSONException e) {
					e.printStackTrace();
				}// 已添加的用户ID（key）和昵称（value）
				name = "*" + name;// *作为特殊标示，方便排序，排在最前
				// A "*" sort key matches the [A-Z*] check below, so members keep "*" as their
				// letter.
				pinyin = sortString = "*";
			} else {
				pinyin = PinYin4jUtil.getPinYin(this, name);
				// For example, a pinyin of "zhang" gives "Z", and an empty pinyin gives "#". A
				// pinyin starting with a digit, such as "3d", gives "3", which fails the check
				// below and is stored as "#".
				sortString = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();
			}
			sortModel.setName(name);
			if (sortString.matches("[A-Z*]"))
				sortModel.setSortLetters(sortString.toUpperCase());
			else
				sortModel.setSortLetters("#");
			sortModel.setPinyin(pinyin);
			// Positions restart at 0 for each list, so a member and a non-member can share the
			// same value.
			sortModel.setPosition(i);
			resData.add(sortModel);
		}
	}

	private void showAlertDialog(String msg) {
		CustomDialogPrompt dialog = new CustomDialogPrompt(this, "", 0, msg);
		dialog.show();
		dialog.setContextCenter();
	}

	// Confirmation for the left button. On confirm, a new group just closes without saving, and an
	// existing group is deleted on the server.
	private void showOprationDialog(String opration) {
		CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this, "",
				R.drawable.integral_exchange_btn_cancel,
				R.drawable.integral_exchange_btn_sure, opration,
				new IDialogCallback() {

					@Override
					public void onBtn2Click() {
						if (teamId == -1)
							finish();
						else
							deleteTeam();
					}

					@Override
					public void onBtn1Click() {
					}
				});
		dialog.show();
		dialog.hideEditText();
		dialog.hideImageView();
	}

	private void deleteTeam() {
		// Request code 25 routes the reply to the case 25 branch of parseJsonResponse(JsonNode).
		nameValuePair.clear();
		String url = "https://api.contacts-service.example/contact_tags" + "/" + teamId + "?"
				+ getNVPString(nameValuePair);
		addRequest(3, url, 25);
	}
	// Sends {"contact_tag":{"name":..., "contact_ids":[...]}}. For example, a user_info of
	// {"12":"A","7":"B"} yields contact_ids holding 12 and 7. The keys always come from
	// String.valueOf of an int, so parseInt succeeds.
	private void saveTeamData() {
		String name = teamname.getText().toString();
		if (name.isEmpty()) {
			showAlertDialog(getResources().getString(
					R.string.commu_editteam_msg_notitle));
		} else {
			JSONObject contact_tag = new JSONObject();
			try {
				contact_tag.put("name", name);
				Iterator<?> keys = user_info.keys();
				JSONArray ids = new JSONArray();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					int id = Integer.parseInt(key);
					ids.put(id);
				}
				contact_tag.put("contact_ids", ids);
				JSONObject conta = new JSONObject();
				conta.put("contact_tag", contact_tag);
				nameValuePair.clear();
				String params = getNVPString(nameValuePair);
				// An existing group is sent with its id in the path and request code 2; a new
				// group is posted to the collection path with code 1.
				if (teamId != -1) {
					String url = "https://api.contacts-service.example/contact_tags" + "/" + teamId
							+ "?" + params;
					addJsonRequest(2, url, conta, 0);
				} else {
					String url = "https://api.contacts-service.example/contact_tags" + "?" + params;
					addJsonRequest(1, url, conta, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	// On status "ok" it stores the returned timestamp, then stores or removes each tag and contact
	// under "tag"+id or "contact"+id according to is_deleted. It then finishes with result 11. Any
	// exception is printed and leaves the screen open.
	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		if (node != null) {
			try {
				if (node.getString("status").equals("ok")) {
					JsonNode data = CommonUtil.jsonToNode(node.getJSONObject(
							"data").toString());
					if (data != null) {
						int time = CommonUtil.getIntFieldValue(data, "timestamp", 0);

						ldb.putCache("timestamp", String.valueOf(time), LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
						JsonNode tags = data.get("tags");
						JsonNode contacts = data.get("contacts");
						if (tags.isArray()) {
							for (JsonNode tag : tags) {
								int tag_id = CommonUtil.getIntFieldValue(tag, "id", -1);
								// Entries without an id are skipped, so they never create a cache
								// key.
								if (tag_id != -1) {
									boolean tag_isDele = CommonUtil.getBooleanFieldValue(tag,
											"is_deleted", false);
									if (tag_isDele)
										ldb.removeCache("tag" + tag_id, LocalCacheDB.TYPE_CONTACTS_TAG);
									else
										ldb.putCache("tag" + tag_id, tag.toString(), LocalCacheDB.TYPE_CONTACTS_TAG);
								}
							}
						}
						if (contacts.isArray()) {
							for (JsonNode contact : contacts) {
								int con_id = CommonUtil.getIntFieldValue(contact, "id", -1);
								if (con_id != -1) {
									boolean tag_isDele = CommonUtil.getBooleanFieldValue(contact,
											"is_deleted", false);
									if (tag_isDele)
										ldb.removeCache("contact" + con_id, LocalCacheDB.TYPE_CONTACT_DETAIL);
									else
										ldb.putCache("contact" + con_id, contact.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
								}
							}
						}
						setResult(11);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Builds the side index of A–Z plus "#", one inflated row each. There is no "*" entry, so
	// members cannot be jumped to from the index. setMargins takes pixels, so 30, 15 and 4 are raw
	// pixel values, while the row height is converted from 13dp.
	private void initLetterList() {
		LinearLayout letter_view = (LinearLayout) findViewById(R.id.letter_layout);
		String[] letter = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
				"W", "X", "Y", "Z", "#" };
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < letter.length; i++) {
			LinearLayout lett = (LinearLayout) inflater.inflate(
					R.layout.letter_layout, null);
			TextView lett_name = (TextView) lett.findViewById(R.id.letter_name);
			lett_name.setText(letter[i]);
			lett.setOnClickListener(lis());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					CommonUtil.dp(13));
			lp.setMargins(30, i == 0 ? 15 : 4, 4, 4);
			lett.setLayoutParams(lp);
			letter_view.addView(lett);
		}
	}

	// Searches resData by substring of the display name or by prefix of its spelling; an empty
	// query restores the whole list. Because chosen names carry the "*" prefix, a query typed as a
	// name still matches them by substring. Nothing is shown when mAdapter does not exist.
	public void filterData(String filterStr) {
		if (mAdapter == null)
			return;
		ArrayList<SortModel> filterDateList = new ArrayList<SortModel>();
		if (TextUtils.isEmpty(filterStr)) {
			// With no query this is resData itself, so the sort below reorders resData in place.
			filterDateList = resData;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : resData) {
				String name = sortModel.getName();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSpelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		mAdapter.setData(filterDateList);
		mAdapter.notifyDataSetChanged();

	}

	// Each index row looks up where its letter first appears through the adapter. When that lookup
	// returns -1 the list is not moved.
	private View.OnClickListener lis() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout lett = (LinearLayout) v;
				TextView lett_name = (TextView) lett
						.findViewById(R.id.letter_name);
				String currLett = lett_name.getText().toString();
				if (mAdapter == null)
					return;
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(currLett.charAt(0));
				if (position != -1) {
					mList.setSelection(position);
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.card:
		case R.id.to_edit:
			showPopupView(v);
			break;
		case R.id.ll_1:
			showOprationDialog(getResources()
					.getString(
							teamId != -1 ? R.string.commu_editteam_msg_delete
									: R.string.commu_editteam_msg_abandon));
			break;
		case R.id.ll_2:
			saveTeamData();
			break;
		case R.id.search_btn:
			// Hiding the search bar does not clear the query, so any active filter stays applied.
			if (search_layout.getVisibility() == View.VISIBLE)
				search_layout.setVisibility(View.GONE);
			else
				search_layout.setVisibility(View.VISIBLE);
			break;
		case R.id.delete_icon:
			// Setting empty text fires onTextChanged, which calls filterData("") and restores the
			// whole list.
			et.setText("");
			break;
		default:
			break;
		}
	}

	// A reply that is not ok shows the server message, or a fixed fallback text, as a toast. Code
	// 25, the delete reply, runs the same cache sync as the JSONObject handler and finishes with
	// result 1101 instead of 11.
	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		if (!okStatus(node)) {
			CustomToast.makeText(
					this,
					CommonUtil.getStringFieldValue(node, "message",
							"网络异常"), Toast.LENGTH_SHORT).show();
		} else {
			switch (position) {
			case 25:
				JsonNode data = getJsonData(node);
				if (data != null) {
					// Fetches the cache instance into a local variable rather than using the ldb
					// field.
					LocalCacheDB ldb = LocalCacheDB.getInstance(this);
					ldb.putCache("timestamp",
							String.valueOf(CommonUtil.getIntFieldValue(data,
									"timestamp", 0)),
							LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
					JsonNode tags = data.get("tags");
					JsonNode contacts = data.get("contacts");
					if (tags.isArray()) {
						for (JsonNode tag : tags) {
							int tag_id = CommonUtil.getIntFieldValue(tag, "id",
									-1);
							if (tag_id != -1) {
								boolean tag_isDele = CommonUtil
										.getBooleanFieldValue(tag,
												"is_deleted", false);
								if (tag_isDele)
									ldb.removeCache("tag"
											+ tag_id,
											LocalCacheDB.TYPE_CONTACTS_TAG);
								else
									ldb.putCache(
											"tag" + tag_id,
											tag.toString(),
											LocalCacheDB.TYPE_CONTACTS_TAG);
							}
						}
					}
					if (contacts.isArray()) {
						for (JsonNode contact : contacts) {
							int con_id = CommonUtil.getIntFieldValue(contact,
									"id", -1);
							if (con_id != -1) {
								boolean tag_isDele = CommonUtil
										.getBooleanFieldValue(contact,
												"is_deleted", false);
								if (tag_isDele)
									ldb.removeCache(
											"contact" + con_id,
											LocalCacheDB.TYPE_CONTACT_DETAIL);
								else
									ldb.putCache("contact"
											+ con_id, contact.toString(),
											LocalCacheDB.TYPE_CONTACT_DETAIL);
							}
						}
					}
					setResult(1101);
					finish();
				}
				break;
			default:
				break;
			}
		}
	}

	// Returns true whatever savedInstanceState holds.
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
}
