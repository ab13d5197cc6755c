/*
 * Builds a list of contacts to confirm from the intent's "name" extra, a JSON object whose keys
 * name contacts in the local cache. getConfirmData turns each cached contact into one or more
 * typed rows, and ListAdapter draws each row according to its TRADE_TYPE. One selection is shared
 * across the whole list: the item click listener records it in currentSelectedRow, but only for
 * MOBILE rows. getView reads the same index to choose the on or off icon for every number. The
 * title-bar confirm button is routed through onClick to confirmContact.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.settingcell.HeaderCell;
import com.eltatix.view.settingcell.TextCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInviteConfirmActivity extends BaseTitleActivity implements View.OnClickListener {
	private ListAdapter listAdapter;
	/**
	 * Adapter index, not list position, of the single chosen MOBILE row across all contacts. It
	 * starts at 0, and row 0 is never a MOBILE row because each contact's numbers follow its
	 * NAME_COUNT row, so at first every number shows the off icon.
	 */
	private int currentSelectedRow = 0;

	/**
	 * Row kinds produced by getConfirmData; each maps to one branch in getView and to one view
	 * type from 0 to 3 in getItemViewType.
	 */
	public enum TRADE_TYPE {
		NAME_MOBILE,
		NAME_COUNT,
		MOBILE,
		NAME_STATUS,
	}

	/**
	 * One list row. Each constructor sets only the fields its row type needs, and status is 1 only
	 * for contacts that have an account.
	 */
	private class ContactConfirmData {
		public String name;
		public String mobile;
		public int count;
		public int status;
		public TRADE_TYPE type;
		public boolean selected;
		public int position;

		public ContactConfirmData(String name, int status, TRADE_TYPE type) {
			this.name = name;
			this.status = status;
			this.type = type;
		}

		public ContactConfirmData(String name, String mobile, int status, TRADE_TYPE type) {
			this.name = name;
			this.mobile = mobile;
			this.status = status;
			this.type = type;
		}

		public ContactConfirmData(String name, int count, int status, TRADE_TYPE type) {
			this.name = name;
			this.count = count;
			this.status = status;
			this.type = type;
		}
	}

	/**
	 * 顶部标题栏布局
	 */
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_setting;
	}

	protected int getTitleStrId() {
		return R.string.str_contact_confirm;
	}

	@Override
	protected void initContent() {
		Intent intent = getIntent();
		if (intent != null) {
			ListView listView = (ListView) findViewById(R.id.lst_setting);
			listView.setVerticalScrollBarEnabled(false);
			listView.setDrawSelectorOnTop(true);
			listView.setCacheColorHint(0);
			// The selector drawable is made fully transparent, so pressing a row shows no
			// highlight; the choice is shown only by the icons on MOBILE rows.
			Drawable d = listView.getSelector();
			d.setAlpha(0);
			if (listView != null) {
				ArrayList<ContactConfirmData> datas = getConfirmData();
				// A null result (no extra, empty text or unparsable JSON) leaves the list with no
				// header and no adapter.
				if (datas != null) {
					HeaderCell view = new HeaderCell(this);
				    view.setText(R.string.str_selected_contact);
				    listView.addHeaderView(view);
					listAdapter = new ListAdapter(this, datas);
					listView.setAdapter(listAdapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, final View t, final int position, long id) {
							CommonUtil.debug(TAG, "onItemClick, position = " + position);
							// list positions are shifted by one because of the header view
							int row = position > 0 ? (position - 1) : position;
							// Clicking list position 3 reads adapter row 2. Tapping the header
							// (position 0) maps to row 0, which is never MOBILE, so nothing
							// changes.
							ContactConfirmData data = listAdapter.getItem(row);
							if (data.type == TRADE_TYPE.MOBILE) {
								// Clicking the row that is already chosen does nothing. Otherwise
								// a full refresh redraws every MOBILE row, so the previously
								// chosen number switches back to the off icon.
								if (row != currentSelectedRow) {
									currentSelectedRow = row;
									refreshListView();
								}
							}
						}
					});
				}
			}
		}
	}

    @Override
    protected void setCmdButtons() {
        super.setCmdButtons();

        TextView txt = (TextView) this.findViewById(R.id.titlebar_com_btn);
        txt.setText(R.string.btn_confirm);
        txt.setVisibility(View.VISIBLE);
        txt.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		  case R.id.titlebar_com_btn:
			  confirmContact();
			  break;
		}
	}

	private void confirmContact() {

	}

	private void refreshListView() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	protected boolean restoreState(Bundle savedInstanceState) {
		// Always initialize, we don't exactly restore the state.
		return true;
	}

	private class ListAdapter extends BaseAdapter {
		private ArrayList<ContactConfirmData> mDatas;
		private Context mContext;

		public ListAdapter(Context context, ArrayList<ContactConfirmData> datas) {
			mContext = context;
			mDatas = datas;
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int i) {
			return true;
		}

		public int getCount() {
			return mDatas.size();
		}

		public ContactConfirmData getItem(int i) {
			return mDatas.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Builds or reuses a TextCell for each row type. MOBILE rows are created with the
		 * contact-book icon and hide the left icon, other types hide the right icon, and the
		 * background is reset on every call.
		 */
		public View getView(int i, View view, ViewGroup viewGroup) {
			ContactConfirmData data;
			TextCell textCell;
			data = getItem(i);

			CommonUtil.debug(TAG, "data.name = " + data.name);

			if (data.type == TRADE_TYPE.NAME_MOBILE) {
				if (view == null) {
					view = new TextCell(mContext, 0);
				}
				textCell = (TextCell) view;
				textCell.setRightIconShow(false);
				textCell.setTextAndValue(data.name, data.mobile);
			} else if (data.type == TRADE_TYPE.NAME_COUNT) {
				if (view == null) {
					view = new TextCell(mContext, 0);
				}
				textCell = (TextCell) view;
				textCell.setRightIconShow(false);
				textCell.setText(data.name);
			} else if (data.type == TRADE_TYPE.MOBILE) {
				if (view == null) {
					view = new TextCell(mContext, R.drawable.me_contactbook);
				}
				textCell = (TextCell) view;
				textCell.setLeftIconShow(false);
				// Compares adapter index i with the index the click listener stores, since both
				// use the same index space.
				textCell.setTextAndRightIcon(data.mobile, (i == currentSelectedRow) ? R.drawable.list_on_icon : R.drawable.list_off_icon);
			} else if (data.type == TRADE_TYPE.NAME_STATUS) {
				if (view == null) {
					view = new TextCell(mContext, 0);
				}
				textCell = (TextCell) view;
				textCell.setRightIconShow(false);
				String status;
				if (data.status == 1) { // 1 = 已注册
					status = "已注册";
				} else {
					status = "";
				}
				textCell.setTextAndValue(data.name, status);
			} else {
				if (view == null) {
					view = new TextCell(mContext, R.drawable.me_contactbook);
				}
			}

			view.setBackgroundResource(R.drawable.setting_list_item);

			return view;
		}

		/**
		 * Keeps recycled views apart by type, so getView only casts a cell that was built with the
		 * matching icon argument; values 0 to 3 fit the getViewTypeCount of 4.
		 */
		public int getItemViewType(int i) {
			ContactConfirmData data = getItem(i);
			return data.type == TRADE_TYPE.NAME_MOBILE ? 0 : 
				   data.type == TRADE_TYPE.NAME_COUNT ? 1 : 
				   data.type == TRADE_TYPE.MOBILE ? 2 : 
				   data.type == TRADE_TYPE.NAME_STATUS ? 3 : -1;
		}

		public int getViewTypeCount() {
			return 4;
		}

		public boolean isEmpty() {
			return false;
		}

	}

	/**
	 * Returns null when the intent or its "name" extra is missing or the JSON fails to parse.
	 * Otherwise it returns a list, possibly empty, in the order keys() yields.
	 */
	private ArrayList<ContactConfirmData> getConfirmData() {
		ArrayList<ContactConfirmData> searchedData;

		Intent intent = getIntent();
		if (intent == null) {
			return null;
		}
		String json = intent.getStringExtra("name");
		CommonUtil.debug(TAG, "getConfirmData json = " + json);
		if ((json == null) || (json.length() == 0)) {
			return null;
		}
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		if (jsonObj == null) {
			return null;
		}

		searchedData = new ArrayList<ContactConfirmData>();

		LocalCacheDB cacheDb = LocalCacheDB.getInstance(this);
		Iterator<?> key = jsonObj.keys();
		while (key.hasNext()) {
			String strKey = (String)key.next();
			// The cached record for each key is stored under "contact" plus the key; keys with no
			// cached record or unparsable JSON are skipped.
			String contactid = "contact" + strKey;
			String contact =  cacheDb.getContact(this, contactid);
			if ((contact == null) || (contact.length() <= 0)) {
				continue;
			}
			JsonNode node = null;
			try {
				node = CommonUtil.jsonToNode(contact);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (node == null) {
				continue;
			}
			JsonNode telephones = node.get("telephones");

			ArrayList<String> numbers = new ArrayList<String>();
			if (telephones.isArray()) {
				for (JsonNode tel : telephones) {
					// Only telephone entries of type 1 are kept; an entry with no type field reads
					// as -1 and is dropped.
					int type = CommonUtil.getIntFieldValue(tel, "type", -1);
					if (type == 1) {
						numbers.add(CommonUtil.getStringFieldValue(tel, "number", ""));
					}
				}
			}

			int size = 0;
			String name = CommonUtil.getStringFieldValue(node, "name", "");
			JsonNode account = node.get("account");
			// A contact with an account field gives a single NAME_STATUS row with status 1, and
			// its numbers are ignored.
			if (account != null) {
				ContactConfirmData data = new ContactConfirmData(name, 1, TRADE_TYPE.NAME_STATUS);
				searchedData.add(data);
			} else {
				size = numbers.size();
				// For a contact without an account: no type-1 number gives no row, and one number
				// gives a NAME_MOBILE row. Several numbers, say A and B, give NAME_COUNT(name, 2)
				// followed by MOBILE(A) and MOBILE(B).
				if (size == 0) {
				} else if (size == 1) {
					ContactConfirmData data = new ContactConfirmData(name, numbers.get(0), 0, TRADE_TYPE.NAME_MOBILE);
					searchedData.add(data);
				} else {
					ContactConfirmData data = new ContactConfirmData(name, size, 0, TRADE_TYPE.NAME_COUNT);
					searchedData.add(data);
					for (int i = 0; i < size; i++) {
						data = new ContactConfirmData(name, numbers.get(i), 0, TRADE_TYPE.MOBILE);
						searchedData.add(data);
					}
				}
			}
		}
		return searchedData;
	}
}
