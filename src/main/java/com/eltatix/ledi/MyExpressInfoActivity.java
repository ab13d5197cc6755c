/*
 * Shows the account's contact name, gender label, phone numbers and addresses, read through
 * AccountUtil as JSON array strings and drawn as inflated rows. The "type" intent extra, kept in
 * source, picks the mode. With 215, each row gets a selector icon and the bottom button confirms,
 * returning the chosen address and phones to the caller. With no extra (-1), the button opens
 * MyExpressEditActivity and the rows are rebuilt when it reports success. showExpressData is the
 * one rendering path, called from initContent and again after an edit.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class MyExpressInfoActivity extends BaseTitleActivity implements View.OnClickListener{

	private LinearLayout tel_layout, addr_layout;
	private LayoutInflater mInflater;
	private ImageView tel_divider;
	/**
	 * Stays -1 when the launching intent has no "type" extra; -1 enables the edit flow, while 215
	 * enables selection.
	 */
	private int source = -1;
	/**
	 * Serves both as the request code for the edit screen and as the result code that
	 * onActivityResult waits for.
	 */
	private final int RESULT_FOR_EDIT = 11;
	/**
	 * Holds the JSON text of each selected phone node, without repeats; it is sent back under
	 * "tels".
	 */
	private ArrayList<String> selTells = new ArrayList<String>();
	/**
	 * The one selected address node, null until the user picks one.
	 */
	private JsonNode sel_addr;
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_own_express_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.own_express_info;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		source = getIntent().getIntExtra("type", -1);
		tel_layout = (LinearLayout) findViewById(R.id.tell_layout);
		addr_layout = (LinearLayout) findViewById(R.id.addr_layout);
		mInflater = LayoutInflater.from(this);
		tel_divider = (ImageView) findViewById(R.id.tell_divider);
		showExpressData();

	}
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		// Any value other than 215, including -1, gets the edit label.
		if (source == 215) {
			setBottomButton(R.string.btn_confirm);
		} else {
			setBottomButton(R.string.btn_edit);
		}
	}
	private void showExpressData() {
		
		// Both containers are emptied first so that a second call, after an edit, rebuilds the
		// rows instead of appending duplicates.
		tel_layout.removeAllViews();
		addr_layout.removeAllViews();
		String name = AccountUtil.getContactName(this);
		TextView user_name = (TextView) findViewById(R.id.user_name);
		if (name != null) {
			user_name.setText(name);
		}
		int gender = AccountUtil.getContactGender(this);
		String gender_str;
		// Only 0 selects the first label; every other value gets the second.
		if (gender == 0) {
			gender_str = "女士";
		} else {
			gender_str = "先生";
		}

		TextView user_gender = (TextView) findViewById(R.id.user_gender);
		// The gender label is left blank when there is no name to go with it.
		if (!TextUtils.isEmpty(name)) {
			user_gender.setText(gender_str);
		}

		String tell_str = AccountUtil.getContactTels(this);
		if (tell_str != null && !tell_str.isEmpty()) {
			try {
				JsonNode tels = CommonUtil.jsonToNode(tell_str);
				// Non-array or empty JSON adds no rows, and a parse failure is only logged, which
				// leaves the phone section empty. Only the first element is passed as the default
				// row and gets the distinct background.
				if (tels.isArray() && tels.size() > 0) {
					for (int i = 0; i < tels.size(); i++) {
						JsonNode tel = tels.get(i);
						addTelRow(tel, (i == 0));
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		String addr_str = AccountUtil.getContactAddrs(this);
		if (addr_str != null && !addr_str.isEmpty()) {
			try {
				JsonNode addrs = CommonUtil.jsonToNode(addr_str);
				// Addresses follow the same rules as phones: only index 0 is drawn as the default.
				if (addrs.isArray() && addrs.size() > 0) {
					for (int i = 0; i < addrs.size(); i++) {
						JsonNode addr = addrs.get(i);
						addAddrRow(addr, (i == 0));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	private void addAddrRow(final JsonNode node, boolean isdefault) {
		final LinearLayout addrrow = (LinearLayout) mInflater.inflate(
				R.layout.addressbook_addr_row, null);
		ImageUtil.setBackground(this, addrrow, isdefault ? R.drawable.address_bg_default : R.drawable.address_bg_personaladdress);
		// In selection mode the marker behaves like a radio button across every row in
		// addr_layout.
		if (source == 215) {
			final ImageView img_sel = (ImageView) addrrow
					.findViewById(R.id.sel_addr);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = CommonUtil.dp(10);
			img_sel.setLayoutParams(lp);
			img_sel.setVisibility(View.VISIBLE);
			img_sel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking a marker that is already selected does nothing, so an address can
					// be replaced but not unselected. Picking a new one records its node, then
					// walks each row in addr_layout and clears the marker on all rows except this
					// one.
					if (!img_sel.isSelected()) {
						sel_addr = node;
						img_sel.setSelected(true);
						for (int i = 0; i < addr_layout.getChildCount(); i++) {
							View temp = addr_layout.getChildAt(i);
							ImageView sel = (ImageView) temp.findViewById(R.id.sel_addr);
							if (!temp.equals(addrrow)) {
								if (sel.isSelected()) {
									sel.setSelected(false);
								}
							}
						}
					}
				}
			});
		}
		addr_layout.addView(addrrow);
		// Applied after addView, these params replace the inflated row's own and give each row a
		// 30-pixel top gap.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 30, 0, 0);
		addrrow.setLayoutParams(lp);

		TextView addr_type = (TextView) addrrow
				.findViewById(R.id.addrss_type);
		addr_type.setTextColor(getResources().getColor(
				R.color.account_text_color));
		TextView addr_city = (TextView) addrrow
				.findViewById(R.id.addrss_city);
		TextView addr_detl = (TextView) addrrow
				.findViewById(R.id.addrss_detail);
		TextView addr_comp = (TextView) addrrow
				.findViewById(R.id.addrss_company);
		TextView addr_zipcode = (TextView) addrrow
				.findViewById(R.id.addrss_zipcode);
		CommonUtil.setAddrType(addr_type, node);
		String prov = CommonUtil.getStringFieldValue(node, "province",
				"");
		String city = CommonUtil.getStringFieldValue(node, "city", "");
		String dist = CommonUtil.getStringFieldValue(node, "district",
				"");
		String zip_code = CommonUtil.getStringFieldValue(node, "zip_code",
				"");
		String company = CommonUtil.getStringFieldValue(node, "company", "");
		addr_city.setText(prov + city + dist);
		addr_detl.setText(CommonUtil
				.getStringFieldValue(node, "detail", ""));
		addr_comp.setText(company);
		addr_zipcode.setText(zip_code);

	}

	private void addTelRow(final JsonNode node, boolean isdefault) {
		RelativeLayout telrow = (RelativeLayout) mInflater.inflate(
				R.layout.express_tel_row, null);
		TextView type = (TextView) telrow.findViewById(R.id.tell_type);
		type.setTextColor(getResources().getColor(R.color.account_text_color));
		if (source == 215) {
			final ImageView img_sel = (ImageView) telrow
					.findViewById(R.id.sel_tell);
			img_sel.setVisibility(View.VISIBLE);
			// Phones are multi-select: each click flips the marker and adds or removes the node's
			// JSON text in selTells, and the contains checks keep the list free of repeats.
			img_sel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (img_sel.isSelected()) {
						img_sel.setSelected(false);
						if (selTells.contains(node.toString())) {
							selTells.remove(node.toString());
						}
					} else {
						img_sel.setSelected(true);
						if (!selTells.contains(node.toString())) {
							selTells.add(node.toString());
						}
					}
				}
			});
		}
		LinearLayout tel_bg = ((LinearLayout) telrow.findViewById(R.id.tel_bg));
		tel_bg.setBackgroundResource(isdefault ? R.drawable.address_bg_phonenumber_default : R.drawable.address_bg_phonenumber);
		ImageView type_icon = ((ImageView) telrow
				.findViewById(R.id.express_contact_type));
		TextView num = ((TextView) telrow
				.findViewById(R.id.express_contact_number));
		// tell_type 座机电话/固定电话: 0, 手机: 1
		int tel_type = CommonUtil.getIntFieldValue(node, "type", -1);
		CommonUtil.setPhoneType(type, tel_type);
		// Type 0 gets the landline icon; 1, and also -1 when the field is missing, get the mobile
		// icon.
		type_icon.setImageResource(tel_type == 0 ? R.drawable.address_icon_telephone
				: R.drawable.address_icon_mobilephone);
		type.setVisibility(View.VISIBLE);
		String telnum = CommonUtil.getStringFieldValue(node, "number", "");
		num.setText(telnum);

		tel_layout.addView(telrow);	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 30, 0, 0);
		telrow.setLayoutParams(lp);
		// The divider becomes visible as soon as one phone row exists.
		tel_divider.setVisibility(View.VISIBLE);
	}
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_11:
			if (source == 215) {
				// Confirming needs one address and at least one phone. The result code 11 and the
				// JSON strings let the caller rebuild the nodes.
				if (sel_addr != null && selTells.size() > 0) {
					Intent data = new Intent();
					data.putExtra("addr", sel_addr.toString());
					data.putStringArrayListExtra("tels", selTells);
					setResult(11, data);
					finish();
				} else {
					CustomToast.makeText(this, "请选择收件地址与联系人电话", Toast.LENGTH_SHORT).show();
				}
			} else if (source == -1) {
				Intent intent = new Intent(this, MyExpressEditActivity.class);
				startActivityForResult(intent, RESULT_FOR_EDIT);
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Data is reloaded only on a successful return from the edit screen, where both codes
		// equal 11.
		if (requestCode == RESULT_FOR_EDIT && resultCode == RESULT_FOR_EDIT) {
			new CustomToast(this, "收发信息保存成功", Toast.LENGTH_SHORT);
			showExpressData();
		}
	}

	
}
