/*
 * Lists pending friend requests, searches for a user by key, and can switch the same ListView to
 * phone-book contacts that have accounts. initContent fetches the request list. Tapping the header
 * either reuses the cached account list or reads the device contacts and asks the server which
 * numbers are accounts. isCheckContact records which list is showing, and both closeThis and the
 * response handler depend on it. After a request row is handled, a contacts delta is fetched and
 * merged into LocalCacheDB. All replies meet in parseJsonResponse, keyed by position.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.adapter.ContactsNewFriendAdapter;
import com.eltatix.ledi.adapter.UserListAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsNewFriendActivity extends BaseTitleActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private EditText et;
	/**
	 * Friend-request rows backing mAdapter. The list is cleared and refilled in place, so mAdapter
	 * keeps the same list object.
	 */
	private ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
	/**
	 * Stays null until the phone book has been checked. The header click uses this null test to
	 * decide between showing the cached list and querying again.
	 */
	private ArrayList<JsonNode> accountlist;
	private ContactsNewFriendAdapter mAdapter;
	private UserListAdapter userAdapter;
	private ListView mList;
	private View emptyView;
	private View header;
	private ImageView delete;
	/**
	 * Response tags. Any other position reaching parseJsonResponse is used as a row index, so a
	 * row index must never equal one of these codes.
	 */
	private final int GET_DATA_NEW_FRIEND = 10000, SEARCH_NEW_FRIEND = 10001,
			GET_DELTA_CONTACTS = 10002, CHECK_IS_ACCOUNT = 10003;
	public String search = "";
	/**
	 * Maps each normalized mobile number to its contact display name. A repeated number keeps the
	 * last name put.
	 */
	private JSONObject num_name = new JSONObject();
	/**
	 * True while the contact-account list is shown instead of the request list.
	 */
	private boolean isCheckContact = false;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_contacts_new_friend;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.commu_editteam_title_newfriend;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@SuppressLint("NewApi")
	@Override
	protected void initContent() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(this);
		et = (EditText) findViewById(R.id.search_value);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
					search = et.getText().toString();
					// An empty query is not consumed, so the editor handles the action normally.
					if (!search.isEmpty()) {
						searchUser(search);
						return true;
					}
				}
				return false;
			}
		});

		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear icon is visible only while the field has focus.
				if (hasFocus)
					delete.setVisibility(View.VISIBLE);
				else
					delete.setVisibility(View.INVISIBLE);
			}
		});

		delete = (ImageView) findViewById(R.id.delete_icon);
		delete.setVisibility(View.INVISIBLE);
		delete.setOnClickListener(this);

		mList = (ListView) findViewById(R.id.contacts_lst);
		header = LayoutInflater.from(this).inflate(
				R.layout.item_new_friend_head, null);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountlist != null) {
					isCheckContact = true;
					// The header is swapped for the empty-state view when no contact has an
					// account. closeThis reverses this swap.
					mList.removeHeaderView(header);
					if (accountlist.size() == 0)
						mList.addHeaderView(emptyView);
					mList.setAdapter(userAdapter);
				} else
					getContactsInBooks();
			}
		});
		emptyView = LayoutInflater.from(this).inflate(
				R.layout.item_new_friend_empty, null);
		mList.addHeaderView(header);
		mAdapter = new ContactsNewFriendAdapter(this, datalist);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		getData();
	}

	private void searchUser(String userid) {
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("key", userid));
		String params = getNVPString(nameValuePair);
		String url = "https://api.courier.example/" + "chats" + "/profile" + "?"
				+ params;
		addRequestGet(url, SEARCH_NEW_FRIEND);
	}

	private void getData() {
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		String url = "https://api.courier.example/" + "friends" + "/new_friends"
				+ "?" + params;
		addRequestGet(url, GET_DATA_NEW_FRIEND);
	}

	public void getContactsInBooks() {

		CommonUtil.debug(TAG, "getContactsWithJson");
		Uri uri = Phone.CONTENT_URI;
		String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
		Cursor people = getContentResolver().query(uri, projection, null, null,
				null);
		int indexName = people.getColumnIndex(Phone.DISPLAY_NAME);
		int indexNumber = people.getColumnIndex(Phone.NUMBER);
		int indexType = people.getColumnIndex(Phone.TYPE);
		// With no phone rows at all, the empty contact view is shown at once and no server check
		// is made.
		boolean success = people.moveToFirst();
		if (!success) {
			isCheckContact = true;
			accountlist = new ArrayList<JsonNode>();
			userAdapter = new UserListAdapter(this, accountlist, 1);
			mList.removeHeaderView(header);
			mList.addHeaderView(emptyView);
			mList.setAdapter(userAdapter);
		} else {
			ArrayList<String> tels = new ArrayList<String>();
			do {
				String number = people.getString(indexNumber);
				// Spaces, dashes and plus signs are stripped before getLastNumber with 11 and the
				// mobile check. Numbers that fail the check are left out of both tels and
				// num_name.
				number = number.replace(" ", "");
				number = number.replace("-", "");
				number = number.replace("+", "");
				number = CommonUtil.getLastNumber(number.trim(), 11);
				if (CommonUtil.checkMobileNumber(number)) {
					String name = people.getString(indexName);
					String type = people.getString(indexType);
					CommonUtil.debug(TAG, "number = " + number + ", type = "
							+ type + ", name = " + name);
					tels.add(number);

					try {
						num_name.put(number, name);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} while (people.moveToNext());

			nameValuePair.clear();
			for (String tel : tels) {
				// Each number becomes a repeated "tels[]" parameter. Duplicates in tels are sent
				// as they are.
				nameValuePair.add(new BasicNameValuePair("tels[]", tel));
			}
			String params = getNVPString(nameValuePair);
			String url = "https://api.courier.example/" + "accounts" + "/is_accounts"
					+ "?" + params;

			addRequest(0, url, CHECK_IS_ACCOUNT);
		}
	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		if (!okStatus(node)) {
			// A failed search swaps in an adapter over an empty list. The clear icon later rebinds
			// datalist to that new adapter.
			if (position == SEARCH_NEW_FRIEND) {
				mAdapter = new ContactsNewFriendAdapter(this,
						new ArrayList<JsonNode>());
				mList.setAdapter(mAdapter);
			} else
				new CustomToast(this, CommonUtil.getStringFieldValue(node,
						"message", "\u7f51\u7edc\u5f02\u5e38"),
						Toast.LENGTH_SHORT);
		} else {
			JsonNode data = getJsonData(node);

			if (position == GET_DATA_NEW_FRIEND) {
				if (data != null && data.isArray()) {
					datalist.clear();
					for (JsonNode friend : data) {
						datalist.add(friend);
					}
					mAdapter.setData(datalist);
					mAdapter.notifyDataSetChanged();
				}
			} else if (position == SEARCH_NEW_FRIEND) {
				// Opens the user detail screen with the account JSON and the typed text. Otherwise
				// a not-found toast is shown.
				if (data != null && data.get("account") != null) {
					Intent intent = new Intent(this, UserDetailActivity.class);
					intent.putExtra("account",
							data.get("account").toString());
					intent.putExtra("tel", et.getText().toString());
					startActivity(intent);
				} else
					new CustomToast(this, "没有找到这个用户，请确认输入是否正确。",
							Toast.LENGTH_LONG);
			} else if (position == GET_DELTA_CONTACTS) {
				if (data != null) {
					checkDeltaData(data);
				}
			} else if (position == CHECK_IS_ACCOUNT) {
				if (data != null && data.isArray()) {
					accountlist = new ArrayList<JsonNode>();
					for (JsonNode tempjson : data) {
						// Matches each returned account's "tel" against the phone-book numbers,
						// copies in the contact name and sets is_friend to false. It stops at the
						// first match. Accounts with no match are still added, without a
						// contact_name.
						Iterator<?> keys = num_name.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							if (CommonUtil.getStringFieldValue(tempjson,
									"tel", "").equals(key)) {
								try {
									CommonUtil.setStringFieldValue(tempjson,
											"contact_name",
											num_name.getString(key));
									CommonUtil.setBooleanFieldValue(tempjson,
											"is_friend", false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							}
						}

						accountlist.add(tempjson);
					}
					userAdapter = new UserListAdapter(this, accountlist, 1);
					isCheckContact = true;
					mList.removeHeaderView(header);
					if (accountlist.size() == 0)
						mList.addHeaderView(emptyView);
					mList.setAdapter(userAdapter);
				}
			} else if (isCheckContact) {
				try {
					CommonUtil.jsonAddNode(accountlist.get(position),
							"is_friend", true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				userAdapter.setData(accountlist);
				userAdapter.notifyDataSetChanged();
			} else {
				try {
					// In request mode the row is marked as dealt with, the list is refreshed, and
					// a contacts delta sync is started.
					CommonUtil.jsonAddNode(datalist.get(position),
							"is_deal", true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mAdapter.setData(datalist);
				mAdapter.notifyDataSetChanged();
				getDeltaData();
			}
		}
	}

	private void getDeltaData() {
		LocalCacheDB ldb = LocalCacheDB.getInstance(this);
		// With no stored timestamp the sync starts from "0".
		String timestamp = ldb.getContent("timestamp", LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
		if (timestamp == null)
			timestamp = "0";
		// A local list that shadows the shared nameValuePair field, so the shared field is left
		// untouched.
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("timestamp", timestamp));
		String params = getNVPString(nameValuePair);
		String url = "https://api.courier.example/" + "contacts" + "/delta" + "?"
				+ params;
		addRequestGet(url, GET_DELTA_CONTACTS);
	}

	private void checkDeltaData(JsonNode data) {
		if (data != null) {
			LocalCacheDB ldb = LocalCacheDB.getInstance(this);
			// The new timestamp is saved before the tags and contacts are applied. A missing
			// timestamp field is stored as "0".
			ldb.putCache(
					"timestamp",
					String.valueOf(CommonUtil.getIntFieldValue(data,
							"timestamp", 0)), LocalCacheDB.TYPE_CONTACT_TIMESTAMP);
			JsonNode tags = data.get("tags");
			JsonNode contacts = data.get("contacts");
			if (tags.isArray()) {
				// Tags are cached under "tag"+id and contacts under "contact"+id. Entries without
				// an id are skipped, and entries with is_deleted are removed instead of stored.
				for (JsonNode tag : tags) {
					int tag_id = CommonUtil.getIntFieldValue(tag,
							"id", -1);
					if (tag_id != -1) {
						boolean tag_isDele = CommonUtil.getBooleanFieldValue(
								tag, "is_deleted", false);
						if (tag_isDele)
							ldb.removeCache("tag" + tag_id, LocalCacheDB.TYPE_CONTACTS_TAG);
						else
							ldb.putCache("tag" + tag_id,
									tag.toString(), LocalCacheDB.TYPE_CONTACTS_TAG);
					}
				}
			}
			if (contacts.isArray()) {
				for (JsonNode contact : contacts) {
					int con_id = CommonUtil.getIntFieldValue(contact,
							"id", -1);
					if (con_id != -1) {
						boolean tag_isDele = CommonUtil.getBooleanFieldValue(
								contact, "is_deleted", false);
						if (tag_isDele)
							ldb.removeCache("contact" + con_id, LocalCacheDB.TYPE_CONTACT_DETAIL);
						else
							ldb.putCache("contact" + con_id,
									contact.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
					}
				}
			}
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_icon:
			et.setText("");
			// Clearing the query restores the request rows in the current adapter.
			mAdapter.setData(datalist);
			mAdapter.notifyDataSetChanged();
			break;
		}

	}

	@Override
	protected void closeThis() {
		// In contact mode, back returns to the request list by reversing the header swap. Only in
		// request mode does it close the screen.
		if (isCheckContact) {
			isCheckContact = false;
			mList.setAdapter(null);
			mList.removeHeaderView(emptyView);
			mList.addHeaderView(header);
			mList.setAdapter(mAdapter);
		} else
			finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses go through closeThis so that contact mode steps back rather than closing.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			this.closeThis();
			return true;
		}

		return super.onKeyDown(keyCode, event); // 让系统继续处理BACK事件
	}
}
