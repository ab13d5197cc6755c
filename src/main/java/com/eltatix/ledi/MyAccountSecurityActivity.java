/*
 * Shows a four-row settings list built by the inner ListAdapter from row positions assigned in
 * intiRowCount: a header, the bound phone number, a masked password and an account-protection
 * toggle. Tapping the phone or password row opens MobileVerifyActivity with a type code. Tapping
 * the toggle flips accountProtectValue locally. When the screen is left through closeThis, the
 * toggle is posted only if it differs from the value loaded from PrefUtil. parseJsonResponse then
 * records the result and finishes. Otherwise the screen finishes at once.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.settingcell.HeaderCell;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextCheckCell;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountSecurityActivity extends BaseTitleActivity {

	private int rowCount;
	private int section1;
	/**
	 * Row positions set by intiRowCount. The adapter and the click handler identify rows by
	 * comparing positions against these.
	 */
	private int lediPasswordRow, bindMobileRow, accountProtectRow;
	/**
	 * accountProtectOpen keeps the value loaded at start, and accountProtectValue tracks the
	 * toggle. closeThis compares the two.
	 */
	private boolean accountProtectValue, accountProtectOpen;

	@Override
	public void onClick(View v) {

	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_setting;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_id_security;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	/**
	 * Assigns consecutive positions in display order, and rowCount ends at 4 for getCount.
	 * Swapping these lines reorders the rows without touching the adapter.
	 */
	private void intiRowCount() {
		rowCount = 0;
		section1 = rowCount++;
		bindMobileRow = rowCount++;
		lediPasswordRow = rowCount++;
		accountProtectRow = rowCount++;
	}

	@Override
	protected void initContent() {
		// Has to run before the adapter is attached, because getCount, isEnabled and
		// getItemViewType read these fields.
		intiRowCount();
		accountProtectValue = accountProtectOpen = PrefUtil.isProtected(this);
		LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
		listAdapter = new ListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.lst_setting);
		listView.setVisibility(View.VISIBLE);
		CommonUtil.debug(TAG, "initContent listView = " + listView);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDrawSelectorOnTop(true);
		listView.setCacheColorHint(0);
		// Setting the selector's alpha to 0 hides the pressed highlight on rows.
		Drawable d = listView.getSelector();
		d.setAlpha(0);
		ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);
		if (listView != null) {
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CommonUtil.debug(TAG, "onItemClick, position = " + position);
					// Toggling only changes local state and redraws. Nothing is sent until
					// closeThis.
					if (position == accountProtectRow) {
						if (view instanceof TextCheckCell) {
							TextCheckCell textCell = (TextCheckCell) view;
							accountProtectValue = !accountProtectValue;
							textCell.setChecked(accountProtectValue);
							refreshListView();
						}
					} else if (position == lediPasswordRow) {
						Intent intent = new Intent(MyAccountSecurityActivity.this, MobileVerifyActivity.class);
						// MobileVerifyActivity receives 213 for the password row and 214 for the
						// phone row. The phone row also passes the current number and waits for a
						// result under request code 214.
						intent.putExtra("type", 213);
						startActivity(intent);
					} else if (position == bindMobileRow) {
						Intent intent = new Intent(MyAccountSecurityActivity.this, MobileVerifyActivity.class);
						intent.putExtra("type", 214);		
						intent.putExtra("number", AccountUtil.getTEL(MyAccountSecurityActivity.this));
						startActivityForResult(intent, 214);
						
					}
				}
			});
		}
	}

	private void refreshListView() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 11 from the phone verification redraws the list, so the phone row re-reads
		// AccountUtil.getTEL.
		if(requestCode == 214 && resultCode == 11){	
			refreshListView();
		}		
	}

	@Override
	protected void closeThis() {
		// An unchanged toggle finishes immediately. Otherwise finishing waits for the server's
		// response in parseJsonResponse.
		if (accountProtectValue != accountProtectOpen) {
			JSONObject obj = new JSONObject();
			JSONObject account_setting = new JSONObject();
			try {
				obj.put("auth_token", Consts.CURRENT_USER_TOKEN);
				account_setting.put("is_protected", accountProtectValue);
				obj.put("account_setting", account_setting);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			addJsonRequest(2, "https://api.ledi.example/account/setting?", obj, MODIFY_IS_PROTECTED);
		} else {
			finish();
		}
	}

	/**
	 * Request id for the protection update. It is also the result code on an ok status, while any
	 * other status gives result 12.
	 */
	private final int MODIFY_IS_PROTECTED = 11;

	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		switch (position) {
		case MODIFY_IS_PROTECTED:
			// A response without status, or one whose status cannot be read, leaves the screen
			// open.
			if (node.has("status")) {
				try {
					if (!node.getString("status").equals("ok")) {
						setResult(12);
					} else {
						setResult(MODIFY_IS_PROTECTED);
						// The preference is only updated after the server confirms the change.
						PrefUtil.setIsProtected(this, accountProtectValue);
					}
					finish();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			break;
		}
	}

	private ListAdapter listAdapter;

	private class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int i) {
			// The header row at section1 is disabled, so it cannot be tapped.
			return i == bindMobileRow || i == lediPasswordRow || i == accountProtectRow;
		}

		@Override
		public int getCount() {
			return rowCount;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			// Views are reused per type. The casts below rely on ListView passing back a recycled
			// view of the same type, across the three types declared by getViewTypeCount.
			int type = getItemViewType(i);
			if (type == 0) {
				if (view == null) {
					view = new HeaderCell(mContext);
				}
				HeaderCell textCell = (HeaderCell) view;
				textCell.setTextColorAndSize(R.color.request_set_title, 12);
				if (i == section1) {
					textCell.setText(R.string.str_security_setting_section);
				}
			} else if (type == 1) {
				if (view == null) {
					view = new TextCell(mContext, 0);
				}
				TextCell textCell = (TextCell) view;
				if (i == bindMobileRow) {
					String num = AccountUtil.getTEL(mContext);
					if (TextUtils.isEmpty(num)) {
						num = "";
					}
					textCell.setTextAndValue(R.string.str_bind_mobile, num);
				}else if (i == lediPasswordRow) {
					textCell.setTextAndValue(R.string.str_ledi_password, "******");
				}				
				textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
				textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
			} else if (type == 2) {
				if (view == null) {
					view = new TextCheckCell(mContext, 0);
				}
				TextCheckCell textCell = (TextCheckCell) view;
				if (i == accountProtectRow) {
					textCell.setTextAndCheck(R.string.str_protect_id,
							accountProtectValue);
				}
				textCell.setTextColorAndSize(R.color.request_set_title_useful,
						13);
			} else {
				if (view == null) {
					view = new TextCell(mContext, 0);
				}
			}
			if (type == 0) {
				view.setBackgroundResource(R.drawable.setting_header_bg);
			}
			return view;
		}

		@Override
		public int getItemViewType(int i) {
			int type;
			if (i == accountProtectRow) {
				type = 2;
			} else if (i == bindMobileRow || i == lediPasswordRow) {
				type = 1;
			} else if (i == section1) {
				type = 0;
			} else {
				type = 1;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
	}
}
