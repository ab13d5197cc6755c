/*
 * Reads the phone's contacts, normalises each number, keeps the ones that pass a mobile-number
 * check in contactsOrigin keyed by number, and sends the numbers to the server as request 105.
 * When the reply arrives, parseJsonResponse keeps the local contacts whose numbers appear in it,
 * sorts them by pinyin and puts a letter header before each new first letter. It adds these
 * entries to the list the adapter shows and then refreshes the adapter. Tapping a real contact
 * sends request 106 with that contact's number, and the reply is shown as a toast. A side column
 * of letters scrolls the list through the adapter's section lookup.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.MobileContactAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.PinYin4jUtil;
import com.eltatix.view.CustomToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InflateParams", "DefaultLocale" })
// 需要上传手机通讯录
public class RegisterAddContactsActivity extends BaseTitleActivity implements View.OnClickListener {
	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	
	// Starts at -1; the btn_2 handler acts only when this is 3 or 41.
	private int source = -1;

	private MobileContactAdapter adapter;
	// The list the adapter shows, holding both header and contact entries; parseJsonResponse
	// appends to it in place, so the adapter sees the entries after notifyDataSetChanged.
	private ArrayList<MobileContact> contacts = new ArrayList<MobileContact>();
	// Keyed by the normalised number, so two phone entries with the same number collapse into the
	// one read last.
	private HashMap<String, MobileContact> contactsOrigin = new HashMap<String, MobileContact>();
	private ListView listView;
	private RelativeLayout search_layout;
	
	private JSONObject user_info;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getTitleLayout() {// 标题栏布局
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {// 标题栏标题
		return R.string.str_add_friends;
	}

	@Override
	protected int getLayoutResId() {// 内容布局
		return R.layout.activity_register_add_contacts;
	}
	
	@Override
	protected void initContent() {
		// Only reads contacts and queues the request here; the adapter below wraps the still-empty
		// contacts list, which fills when the response arrives.
		getContactsWithJson();
		
		initLetterList();

		listView = (ListView) findViewById(R.id.contacts_lst);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setCacheColorHint(0);
		Drawable d = listView.getSelector();
		d.setAlpha(0);
		adapter = new MobileContactAdapter(this, 0, contacts);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MobileContact contact = adapter.getItem(position);
				CommonUtil.debug(TAG, "onItemClick position = " + position + ", contact = " + contact);
				
				// Header entries have type 0 and do nothing when tapped; only real contacts start
				// an add request.
				if(contact.type != 0){
					addFriend(contact.number);
				}
			}
		});

		search_layout = (RelativeLayout) findViewById(R.id.search_layout);

		search_layout.setOnClickListener(this);

		search_layout.setVisibility(View.GONE);
		
		LinearLayout contacts_op = (LinearLayout) findViewById(R.id.contacts_op);
		contacts_op.setVisibility(View.GONE);
		
		setBottomButton(R.string.btn_select_all,R.string.str_add);
		
		ImageView search_btn = (ImageView) findViewById(R.id.search_btn);
		search_btn.setVisibility(View.GONE);
	}

	/** 根据条件获得相应的联系人 */
	private void getContactsWithJson() {
		CommonUtil.debug(TAG, "getContactsWithJson");
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE };
		Cursor people = getContentResolver().query(uri, projection, null, null, null);
		int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		int indexType = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		String name, number, type;
		JSONArray array = new JSONArray();
		
		if (people.moveToFirst()) {
			do {
				// Removes spaces, dashes and plus signs before getLastNumber, e.g. "+86
				// 138-0000-0000" becomes "8613800000000".
				number = people.getString(indexNumber).replace(" ", "")
						.replace("-", "").replace("+", "");
				number = CommonUtil.getLastNumber(number, 11);
				// Numbers that fail this check are neither shown nor sent to the server.
				if(CommonUtil.checkMobileNumber(number)){
					name = people.getString(indexName);
					type = people.getString(indexType);
					CommonUtil.debug(TAG, "number = " + number + ", type = " + type + ", name = " + name);
					array.put(number);
					MobileContact contact = new MobileContact();
					contact.name = name;
					contact.number = number;
					// Pinyin is computed once here and later drives both the sort order and the
					// header letters.
					contact.pinyin = PinYin4jUtil.getPinYin(this, name);
					contact.type = 1;
					contactsOrigin.put(number, contact);
				}
			} while (people.moveToNext());
		}
		
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("auth_token", Consts.CURRENT_USER_TOKEN);
			jsonObj.put("tels", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The 105 code is the value parseJsonResponse matches to handle this reply.
		addJsonRequest(1, "https://api.contacts-app.example/accounts/is_accounts?", jsonObj, 105);
		
	}
	
	private void addFriend(String number) {
		CommonUtil.debug(TAG, "addFriend");
		JSONArray array = new JSONArray();
		
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("auth_token", Consts.CURRENT_USER_TOKEN);

			array.put(number);
			jsonObj.put("tels", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Sends a one-element tels array; the 106 reply is only shown as a toast.
		addJsonRequest(2, "https://api.contacts-app.example/friends/batch_add?", jsonObj, 106);
		
	}
	
	@Override
	protected void parseJsonResponse(JSONObject response, int request) {
		super.parseJsonResponse(response, request);
		
		try {
			// A status other than "ok" shows the data field and stops, whichever request it was; a
			// missing status field is caught and processing goes on.
			if(!response.getString("status").toString().equals("ok")){
				CustomToast.makeText(this, response.getString("data"), Toast.LENGTH_LONG).show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject jsonData = null;
		
		// Only the 105 reply carries data to process; for any other code jsonData stays null and
		// nothing more happens.
		if(request == 105){
		
			try {
				jsonData = response.getJSONObject("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if(request == 106){
			try {
				CustomToast.makeText(this, response.getString("data"), Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		
		if(jsonData != null){
			
			JSONArray array = null;
			try {
				array = jsonData.getJSONArray("tels");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A missing or empty tels list falls back to every local number, so the whole set of
			// local mobile contacts is listed.
			if(array == null || array.length() <= 0){
				if (array == null) {
					array = new JSONArray();
				}
				Iterator<String> it = contactsOrigin.keySet().iterator();
				
				while (it.hasNext()) {
					String number = it.next();
					array.put(number);
				}
			}

			ArrayList<MobileContact> filterContacts = new ArrayList<MobileContact>();
			int length = array.length();
			String number = null;
			for(int i = 0; i < length; i ++){
				try {
					number = array.get(i).toString();
					// Numbers with no local contact are skipped; the server's order does not
					// matter because the result is sorted next.
					if(contactsOrigin.containsKey(number)){
						filterContacts.add(contactsOrigin.get(number));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(filterContacts.size() == 0){
				return;
			}
			
			// Uses String.compareTo on pinyin, which is case-sensitive.
			Collections.sort(filterContacts, new ContactComparator()); // 按拼音排序
			String tempName = null;
			for(MobileContact contact : filterContacts){
				// Relies on each pinyin having at least one character. Example: pinyins "li",
				// "liu", "wang" give L, li, liu, W, wang.
				String title = contact.pinyin.substring(0, 1).toUpperCase();
				if(!title.equals(tempName)){
					MobileContact tempContact = new MobileContact();
					tempContact.name = title;
					tempContact.type = 0;
					tempName = title;
					// contacts is not cleared here, so each 105 reply handled appends to it.
					contacts.add(tempContact);
				}
				contacts.add(contact);
			}

			refreshListView();
		}
	}
	
	private void refreshListView() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void initLetterList() {
		LinearLayout letter_view = (LinearLayout) findViewById(R.id.letter_layout);
		
		// The 26 letters plus "#", one clickable label each.
		String[] letter = new String[] {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};
		LinearLayout lett = null;
		TextView lett_name = null;
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout.LayoutParams lp;
		for(int i = 0; i < letter.length; i ++){
			lett = (LinearLayout) inflater.inflate(R.layout.letter_layout,
					null);
			lett_name = (TextView) lett.findViewById(R.id.letter_name);
			lett_name.setText(letter[i]);
			lett.setOnClickListener(lis());
			
			// Height is 13 dp, while setMargins takes pixels; the first label gets a top margin of
			// 15 instead of 4.
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CommonUtil.dp(13));
			if(i == 0){
				lp.setMargins(30, 15, 4, 4);
			} else {
				lp.setMargins(30, 4, 4, 4);
			}
			lett.setLayoutParams(lp);
			letter_view.addView(lett);
		}
	}

	private View.OnClickListener lis() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				LinearLayout lett = (LinearLayout) v;
				
				TextView lett_name = (TextView) lett.findViewById(R.id.letter_name);
				
				String currLett = lett_name.getText().toString();
				
				if (adapter != null) {
					// Looks up the section by the label's first character; -1 means no entry
					// matches, and the list then stays where it is.
					int position = adapter.getPositionForSection(currLett.charAt(0));
					if (position != -1) {
						listView.setSelection(position);
					}
				}
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 5 with result 11 and non-null data passes that result on to this screen's caller
		// and closes it.
		switch (requestCode) {
		case 5:
			if(resultCode == 11){
				if(data != null){
					setResult(11, data);
					finish();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			if (search_layout.getVisibility() == View.VISIBLE) {
				search_layout.setVisibility(View.GONE);
			} else {
				search_layout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_2:
			// With source 3, an empty user_info stops here with a toast instead of returning.
			if(source == 3 && user_info.length() == 0){
				CustomToast.makeText(this, "请至少选择一位联系人", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent data = new Intent();
			// Source 3 returns user_info to the caller under "name"; source 41 opens the confirm
			// screen with the same extra.
			if(source == 3){
				data.putExtra("name", user_info.toString());
				setResult(11, data);
				finish();
			} else if(source == 41){
				startMyInviteConfirm();
			}
			break;
		default:
			break;
		}
	}
	
	private void startMyInviteConfirm(){
		Intent intent = new Intent(this, MyInviteConfirmActivity.class);
		intent.putExtra("name", user_info.toString());
		startActivityForResult(intent, 100);
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
        return true;
	}

	// List entry: headers have only name set, to the letter, while contacts read from the phone
	// have name, number and pinyin.
	public class MobileContact {
		public String name;
		public String number;
		public String photoid;
		public String pinyin;
		public int type; // 0 - A, B, C... 1 - A1, B2 ...

		@Override
		public String toString() {
			return "name = " + name + ", number = " + number;
		}
	}

	public class ContactComparator implements Comparator<MobileContact> {

		@Override
		public int compare(MobileContact lhs, MobileContact rhs) {
			// Compares the pinyin fields of the two entries.
			return lhs.pinyin.compareTo(rhs.pinyin);
		}
	}
}
