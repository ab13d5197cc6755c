/*
 * Edits the user's express contact details: a name, a gender, a list of phone rows and a list of
 * address rows, all prefilled from values that AccountUtil keeps. Phone rows are read straight
 * from their views when saving. Each address row instead carries an integer id tag that links it
 * to a JSONObject in addrs, and text watchers, the type picker and setAddrData keep that object up
 * to date as the user edits. Saving builds one JSON body that lists the default phone and the
 * default address first, then sends it through addJsonRequest. parseJsonResponse then stores the
 * same arrays locally and closes the screen.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"InflateParams", "SimpleDateFormat"})
@SuppressWarnings("deprecation")
public class MyExpressEditActivity extends BaseTitleActivity implements OnClickListener{
	
	private EditText name;
	private TextView gender;
	// Passed as the id for phone-type pickers so that setCurrentPicker skips putAddress; address
	// ids start at 1, so they never equal this value.
	private int defaultId = -1;
	
	private LinearLayout tel_layout;
	private LinearLayout addr_layout;
	private TextView add_tell;
	private TextView add_addr;
	
	private String constellation;
	
	private LayoutInflater inflater;
	private CustomDialogPicker dialogPicker;
	
    CustomDialogPicker3 dialogPicker3;

    private int contactId = -1;

    // Rebuilt on every save and kept as a field so parseJsonResponse stores exactly the phones and
    // addresses that were sent.
    private JSONArray tels;
    private JSONArray address;
    // One entry per address row, added and removed together with its row, so list order matches
    // row order; each entry's "id" equals its row's tag.
    private ArrayList<JSONObject> addrs = new ArrayList<JSONObject>();
    
    private final int SAVE_TYPE_BASIC = 11;
    // Request tag handed to addJsonRequest and matched as position in parseJsonResponse.
    private final int SAVE_TYPE_EXPRESS = 12;
    
    // Selects which field of an address entry putAddress refreshes from its row's views.
    public enum AddrType{ADDRTYPE, DETAILADDR, COMPANYNAME, ZIPCODE};
    
	public MyExpressEditActivity() {
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_own_express_edit;
	}
	
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}
	
	@Override
	protected int getTitleStrId() {
		return R.string.own_express_info;
	}
	
	@Override
	protected void initContent() {
		
		name = (EditText) findViewById(R.id.username);
		gender = (TextView) findViewById(R.id.gender);
		gender.setOnClickListener(this);
		
		tel_layout = (LinearLayout) findViewById(R.id.tell_layout);
		addr_layout = (LinearLayout) findViewById(R.id.addr_layout);
		add_tell = (TextView) findViewById(R.id.add_tell);
		add_tell.setOnClickListener(this);
		add_addr = (TextView) findViewById(R.id.add_addr);
		add_addr.setOnClickListener(this);
		
		setBottomButton(R.string.btn_abandon, R.string.btn_finish, R.drawable.tabbottom_icon_giveup, R.drawable.tabbottom_icon_release);
		
		// The inflater must exist before showAccountData, because that method inflates the phone
		// and address rows.
		inflater = LayoutInflater.from(MyExpressEditActivity.this);

		showAccountData();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_1:
			finish();
			break;
		case R.id.ll_2:
			saveMyContacts();
			break;
		case R.id.add_tell:
			// The first phone row gets no divider line above it; every later row does.
			boolean needLine = true;
			if(tel_layout.getChildCount() < 1){
				needLine = false;
			}
			AddTellRow(needLine, null);
			break;
		case R.id.add_addr:
			AddAddrRow(null);
			break;
		case R.id.gender:
			setPickerViewData((TextView)v, Consts.gender_type);
			break;
		default:
			break;
		}
	}
	
	// A new picker is built on each call, and only the second button applies the choice to tv.
	private void setPickerViewData(final TextView tv, final int[]data){
		dialogPicker = new CustomDialogPicker(MyExpressEditActivity.this, data, new IDialogCallback() {
			
			@Override
			public void onBtn1Click() {
				
			}
			
			@Override
			public void onBtn2Click() {
				setCurrentPicker(tv, data);
			}
		});
		if(!dialogPicker.isShowing()){
			dialogPicker.show();
		}
	}
	
	
	private void setCurrentPicker(final TextView tv, final int[]data){
		String text = dialogPicker.getCurrentPick();
		if(tv != null){
			tv.setText(text);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	// Fills the form from stored JSON. A stored phone array gives one row per element, and only
	// the first has no divider, so an empty array yields no phone row. A stored non-array or
	// missing value yields one blank row. For addresses, an empty array, a non-array or a missing
	// value each yield one blank row. A parse IOException adds no row for that list.
	private void showAccountData(){
		String name_str = AccountUtil.getContactName(MyExpressEditActivity.this);
		if(name_str != null){
			name.setText(name_str);
		}
		
		int gender_int= AccountUtil.getContactGender(MyExpressEditActivity.this);
		CommonUtil.setGender(gender, gender_int);
		
		String jsonTels = AccountUtil.getContactTels(MyExpressEditActivity.this);
		if(jsonTels != null){
			try {
				JsonNode node = CommonUtil.jsonToNode(jsonTels);
				if(node.isArray()){
					int len = node.size();
					for (int i = 0; i < len; i++) {
						JsonNode temp = node.get(i);
						boolean needLine = true;
						if(i < 1){
							needLine = false;
						}
						AddTellRow(needLine, temp);
					}
				}else{
					AddTellRow(false, null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			AddTellRow(false, null);
		}
		
		String jsonAddrs = AccountUtil.getContactAddrs(MyExpressEditActivity.this);
		if(jsonAddrs != null){
			try {
				JsonNode node = CommonUtil.jsonToNode(jsonAddrs);
				if(node.isArray() && node.size()>0){
					for (JsonNode temp : node) {
						AddAddrRow(temp);
					}
				}else{
					AddAddrRow(null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			AddAddrRow(null);
		}
		
		
	}
	
	// Locates the row whose tag equals id, then updates the addrs entry with the same id. If no
	// row matches, city stays null and nothing changes. Example for DETAILADDR: city text "AB"
	// with detail "C" stores detail "C" and addr "ABC".
	private void putAddress(AddrType addrtype, int id){
		TextView city = null;
		TextView type = null;
		EditText detl = null;
		EditText company = null;
		EditText Zcode = null;
		LinearLayout ll_company = null;
		ImageView img_company_divider = null;
		
		int addrcount = addr_layout.getChildCount();
		int i=0;
		for(;i<addrcount;i++){
			LinearLayout temp = (LinearLayout) addr_layout.getChildAt(i);
			if(id == Integer.parseInt(temp.getTag().toString())){
				type = (TextView) temp.findViewById(R.id.addr_type);
				city = (TextView) temp.findViewById(R.id.addr_city);
				detl = (EditText) temp.findViewById(R.id.addr_detail);
				company = (EditText) temp.findViewById(R.id.company_name);
				Zcode = (EditText) temp.findViewById(R.id.zipcode);
				ll_company = (LinearLayout) temp.findViewById(R.id.ll_company);
				img_company_divider = (ImageView) temp.findViewById(R.id.img_company_divider);
				break;
			}
		}
		
		if(city != null){
			int size = addrs.size();
			for(i=0;i<size;i++){
				try {
					if(id == addrs.get(i).getInt("id")){
						switch (addrtype) {
						case ADDRTYPE:
							String typ = type.getText().toString();
							// The first address_type label maps to type 0 and hides the company
							// block; any other label maps to 1 and shows it.
							addrs.get(i).put("type", typ.equals(getString(Consts.address_type[0]))?0:1);
							if(ll_company != null){
								int visibility = View.VISIBLE;
								if(typ.equals(getString(Consts.address_type[0]))){
									visibility = View.GONE;
								}
								ll_company.setVisibility(visibility);
								img_company_divider.setVisibility(visibility);
							}
							break;
						case DETAILADDR:
							String det = detl.getText().toString();
							addrs.get(i).put("detail", det);
							addrs.get(i).put("addr", city.getText().toString()+det);
							break;
						case COMPANYNAME:
							String comp = company.getText().toString();
							addrs.get(i).put("company", comp);
							break;
						case ZIPCODE:
							String code = Zcode.getText().toString();
							addrs.get(i).put("zip_code", code);
							break;	
						default:
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void AddTellRow(boolean needLine, JsonNode node){
		// The row is added before size is read, so size already counts it and is at least 1; new
		// phone rows therefore start unselected as default.
		final LinearLayout telrow = (LinearLayout) inflater.inflate(R.layout.own_express_add_tell, null);
		tel_layout.addView(telrow);
		
		final int size = tel_layout.getChildCount();
		EditText num = (EditText) telrow.findViewById(R.id.tell_value);
		final TextView tell_type = (TextView) telrow.findViewById(R.id.tell_type);
		tell_type.setTextColor(getResources().getColor(R.color.account_text_color));
		tell_type.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPickerViewData(tell_type, Consts.number_type, defaultId);
			}
		});
		
		final ImageView setdefult = (ImageView) telrow.findViewById(R.id.set_detault);
		setdefult.setSelected(size==0);
		// Works like a radio group: selecting this row clears the selection on every other phone
		// row.
		setdefult.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setdefult.setSelected(true);
				final int size = tel_layout.getChildCount();
				for (int i = 0; i < size; i++) {
					LinearLayout temp = (LinearLayout) tel_layout.getChildAt(i);
					ImageView set = (ImageView) temp.findViewById(R.id.set_detault);
					if(!setdefult.equals(set) && set.isSelected()){
						set.setSelected(false);
					}
				}
			}
		});
		
		ImageView del = (ImageView) telrow.findViewById(R.id.del_tell);
		// After removal, if no rows are left the section divider is hidden; otherwise the new
		// first row loses its line, which keeps the first-row rule from onClick.
		del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tel_layout.removeView(telrow);
				final int size = tel_layout.getChildCount();
				if(size==0){
					ImageView divider = (ImageView)findViewById(R.id.divider);
					divider.setVisibility(View.GONE);
				}else{
					ImageView telldivider = (ImageView) ((LinearLayout)tel_layout.getChildAt(0)).findViewById(R.id.tell_divider);
					telldivider.setVisibility(View.GONE);
				}
			}
		});
		
		if(needLine == false){
			ImageView divider = (ImageView)telrow.findViewById(R.id.tell_divider);
			divider.setVisibility(View.GONE);
		}
		
		if(node != null){
			CommonUtil.setPhoneType(tell_type, node);
		
			num.setText(CommonUtil.getStringFieldValue(node, "number", ""));
		}
		
		// Any added phone row makes the section divider visible again.
		ImageView divider = (ImageView)findViewById(R.id.divider);
		divider.setVisibility(View.VISIBLE);
	}
	
	
	private void AddAddrRow(JsonNode node){
		final LinearLayout addrrow = (LinearLayout) inflater.inflate(R.layout.own_express_add_addr, null);
		
		// size is read before addView, so the first address row starts selected as default (see
		// the setSelected call below).
		final int size = addr_layout.getChildCount();
		// each row is tagged with an id that links it to its entry in addrs
		final int id = (size==0?1:(Integer.parseInt(((LinearLayout)addr_layout.getChildAt(addr_layout.getChildCount()-1)).getTag().toString()) + 1));
		addrrow.setTag(id);
		addr_layout.addView(addrrow);
		
		TextView title_comp,title_zipcode;
		title_comp = (TextView) addrrow.findViewById(R.id.txt_company);
		title_zipcode = (TextView) addrrow.findViewById(R.id.txt_zipcode);
		title_comp.setTextColor(getResources().getColor(R.color.account_text_color));
		title_zipcode.setTextColor(getResources().getColor(R.color.account_text_color));
		
		final TextView addrtype = (TextView) addrrow.findViewById(R.id.addr_type);
		addrtype.setTextColor(getResources().getColor(R.color.account_text_color));
		addrtype.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing the row id makes setCurrentPicker write the new type into this row's
				// addrs entry.
				setPickerViewData(addrtype, Consts.address_type, id);
			}
		});
		final TextView city = (TextView) addrrow.findViewById(R.id.addr_city);
		city.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPickCity(id);
			}
		});
		
		final EditText detl = (EditText) addrrow.findViewById(R.id.addr_detail);
		detl.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// This also fires when the prefill calls setText below. At that point this row's entry
			// is not yet in addrs, so putAddress finds nothing, which is why the prefill puts each
			// value into the entry explicitly.
			@Override
			public void afterTextChanged(Editable s) {
				putAddress(AddrType.DETAILADDR,id);
			}
		});
		
		final EditText comp = (EditText) addrrow.findViewById(R.id.company_name);
		comp.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				putAddress(AddrType.COMPANYNAME,id);
			}
		});
		final EditText zipcode = (EditText) addrrow.findViewById(R.id.zipcode);
		zipcode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				putAddress(AddrType.ZIPCODE,id);
			}
		});
		
		ImageView del = (ImageView) addrrow.findViewById(R.id.del_addr);
		del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The view and its addrs entry are both removed by id. Removing through the
				// iterator avoids a ConcurrentModificationException while looping.
				addr_layout.removeView(addrrow);
				
				Iterator<JSONObject> addrIterator = addrs.listIterator(); 
				while(addrIterator.hasNext()){ 
			        JSONObject addr = addrIterator.next();
					try {
						if(id == addr.getInt("id")){
							addrIterator.remove();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
			    } 
			}
		});
		final ImageView setdefult = (ImageView) addrrow.findViewById(R.id.set_detault);
		setdefult.setSelected(size==0);
		setdefult.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setdefult.setSelected(true);
				final int size = addr_layout.getChildCount();
				for (int i = 0; i < size; i++) {
					LinearLayout temp = (LinearLayout) addr_layout.getChildAt(i);
					ImageView set = (ImageView) temp.findViewById(R.id.set_detault);
					if(!setdefult.equals(set) && set.isSelected()){
						set.setSelected(false);
					}
				}
			}
		});
		
		LinearLayout ll_company = (LinearLayout) addrrow.findViewById(R.id.ll_company);
		ImageView img_company_divider = (ImageView) addrrow.findViewById(R.id.img_company_divider);
		// A blank row gets an entry holding only its id and type 1, and the company block keeps
		// its layout default visibility.
		if(node == null){
			JSONObject addr = new JSONObject();
			
			try {
				addr.put("id", id);
				addr.put("type", 1);
				addrs.add(addr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				// Starts from a full copy of the stored fields, then overwrites "id" with this
				// row's tag, since stored addresses are saved without ids.
				JSONObject addr = new JSONObject(node.toString());
				addr.put("id", id);
				
				// A missing type defaults to 1, and the company block is shown only for type 1.
				int type = CommonUtil.getIntFieldValue(node, "type", 1);
				int visibility = View.GONE;
				if(type == 1){
					visibility = View.VISIBLE;
				}
				ll_company.setVisibility(visibility);
				img_company_divider.setVisibility(visibility);
				
				
				CommonUtil.setAddrType(addrtype, type);
				addr.put("type", type);
				
				
				
				String pro = CommonUtil.getStringFieldValue(node, "province", "");
				String cit = CommonUtil.getStringFieldValue(node, "city", "");
				String dis = CommonUtil.getStringFieldValue(node, "district", ""); 
				String det = CommonUtil.getStringFieldValue(node, "detail", "");
			    // The stored "addr" is carried over as is, while the city view shows province,
			    // city and district joined without separators.
			    String address = CommonUtil.getStringFieldValue(node, "addr", "");
				String company = CommonUtil.getStringFieldValue(node, "company", "");
				String zipc = CommonUtil.getStringFieldValue(node, "zip_code", "");
				
				city.setText(pro+cit+dis);
				
				detl.setText(det);
				
				comp.setText(company);
				
				zipcode.setText(zipc);
				
				addr.put("province", pro);
				addr.put("city", cit);
				addr.put("district", dis);
				addr.put("detail", det);
				addr.put("company", company);
				addr.put("zip_code", zipc);
				addr.put("addr", address);
				addrs.add(addr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}

	@Override
	protected void setAddrData(int id) {
		super.setAddrData(id);
		
		String temp_city = cityPicker.getCurrentPick();
		int index = temp_city.indexOf("-");
		mCurrentProviceName = temp_city.substring(0, index);
		temp_city = temp_city.substring(index+1);
		index = temp_city.indexOf("-");
		mCurrentCityName = temp_city.substring(0, index);
		mCurrentDistrictName = temp_city.substring(index+1);
		
		String detail = "";
		String city_str  = "";
		int i=0;
		for(;i<addr_layout.getChildCount();i++){
			LinearLayout temp = (LinearLayout) addr_layout.getChildAt(i);
			if(id == Integer.parseInt(temp.getTag().toString())){
				TextView city = (TextView) temp.findViewById(R.id.addr_city);
				city_str = mCurrentProviceName + mCurrentCityName + mCurrentDistrictName;
				city.setText(city_str);
				
				EditText detl = (EditText) temp.findViewById(R.id.addr_detail);
				detail = detl.getText().toString();
				break;
			}
		}
		
		// Only the first entry with a matching id is updated, since ids are unique among rows.
		for (JSONObject addr : addrs){
			try {
				if(id == addr.getInt("id")){
					addr.put("province", mCurrentProviceName);
					addr.put("city", mCurrentCityName);
					addr.put("district", mCurrentDistrictName);
					addr.put("addr", city_str+detail);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Variant that forwards the row id so the chosen value reaches addrs; unlike the two-argument
	// form, it always calls show.
	private void setPickerViewData(final TextView tv, final int[]data, final int id){
		dialogPicker = new CustomDialogPicker(MyExpressEditActivity.this, data, new IDialogCallback() {
			
			@Override
			public void onBtn1Click() {
				
			}
			
			@Override
			public void onBtn2Click() {
				setCurrentPicker(tv, data, id);
			}
		});
		dialogPicker.show();
	}
	
	private void setCurrentPicker(final TextView tv, final int[]data, final int id){
		String text = dialogPicker.getCurrentPick();
		if(tv != null){
			tv.setText(text);
		}
		tv.setText(text);
		// Phone-type pickers pass defaultId, so only address rows trigger a type update in addrs.
		if(id != defaultId){
			putAddress(AddrType.ADDRTYPE,id);
		}
	}
	
	// Stops with a prompt when the name is empty and with a toast when no contact id is stored.
	// Otherwise it builds the request body: the default phone and address come first in their
	// arrays, phone rows with a blank number are skipped, and addresses need a non-empty province
	// and detail.
	private void saveMyContacts(){
		String contactname = name.getText().toString();
		if(TextUtils.isEmpty(contactname)){
			CustomDialogPrompt dialog = new CustomDialogPrompt(MyExpressEditActivity.this, "", 0,"请填写姓名");
			dialog.show();
			return;
		}
		
		contactId = AccountUtil.getContactId(MyExpressEditActivity.this);
		if (contactId == -1){
			new CustomToast(MyExpressEditActivity.this, "抱歉,修改失败", Toast.LENGTH_SHORT);
			return;
		}
		
		// Both are row positions, or -1 when nothing is selected. addrIntdex is used as an index
		// into addrs, which works because entries stay in row order.
		int telIntdex = getDefaultTel();
		int addrIntdex = getDefaultAddr();
		JSONObject express = new JSONObject();
		tels = new JSONArray();
		address = new JSONArray();
		
		try {
			express.put("auth_token", Consts.CURRENT_USER_TOKEN);
			express.put("name", contactname);
			int gender_int = 1;
			// Only the exact label compared here sends 0; any other gender text, including an
			// unset one, sends 1.
			if(gender.getText().toString().equals("女士")){
				gender_int = 0;
			}
			express.put("gender", gender_int);
			
			if(telIntdex!=-1){
				LinearLayout telrowIndex = (LinearLayout) tel_layout.getChildAt(telIntdex);
				final EditText numIndex = (EditText) telrowIndex.findViewById(R.id.tell_value);
				String numStr = numIndex.getText().toString().trim();
				if(!TextUtils.isEmpty(numStr)){
					TextView tell_type = (TextView) telrowIndex.findViewById(R.id.tell_type);
					int type = 1; //0:pubtel, 1:moblietel
					if(tell_type.getText().toString().equals("座机")){
						type = 0;
					}
					JSONObject tel = new JSONObject();
					tel.put("type", type);
					tel.put("number", numStr);
					tels.put(tel);
				}
			}
			for (int i = 0; i < tel_layout.getChildCount(); i++) {
				if(i != telIntdex){
					LinearLayout telrow = (LinearLayout) tel_layout.getChildAt(i);
					EditText num = (EditText) telrow.findViewById(R.id.tell_value);
					String num_str = num.getText().toString().trim();
					if(TextUtils.isEmpty(num_str)){
						continue;
					}
					
					TextView tell_type = (TextView) telrow.findViewById(R.id.tell_type);
					int telType = 1; //0:pubtel, 1:moblietel
					if(tell_type.getText().toString().equals("座机")){
						telType = 0;
					}
					
					JSONObject tel = new JSONObject();
					tel.put("type", telType);
					tel.put("number", num_str);
					tels.put(tel);
				}
				
			}
			
			// Keys are added only when at least one item qualifies, so an all-blank list omits the
			// field.
			if(tels.length() > 0){
				express.put("telephones", tels);
			}
			
			if(addrIntdex != -1){
				JSONObject temp1 = addrs.get(addrIntdex);
				if(temp1.has("province") && temp1.has("detail") && !temp1.getString("province").equals("") && !temp1.getString("detail").equals("")){
					// The entry is copied before "id" is removed, so the live entry in addrs keeps
					// its link to the row.
					JSONObject copy1 = new JSONObject(temp1.toString());
					copy1.remove("id");
					address.put(copy1);
				}
			}
			
			for (int i = 0; i < addrs.size(); i++) {
				if(i != addrIntdex){
					JSONObject temp = addrs.get(i);
					if(temp.has("province") && temp.has("detail") && !temp.getString("province").equals("") && !temp.getString("detail").equals("")){
						JSONObject copy = new JSONObject(temp.toString());
						copy.remove("id");
						address.put(copy);
					}
				}
			}
			
			if(address.length() > 0){
				express.put("addresses", address);
			}
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Sent with the SAVE_TYPE_EXPRESS tag, which parseJsonResponse matches to store the
		// result.
		addJsonRequest(2, "https://api.shop.example/contacts/"+contactId, express, SAVE_TYPE_EXPRESS);
		
	}
	
	// Returns the position of the first selected phone row, or -1 if none is selected;
	// getDefaultAddr below does the same for address rows.
	private int getDefaultTel(){
		int res = -1;
		for (int i = 0; i < tel_layout.getChildCount(); i++) {
			LinearLayout telrow = (LinearLayout) tel_layout.getChildAt(i);
			ImageView setdefault = (ImageView) telrow.findViewById(R.id.set_detault);
			if(setdefault.isSelected()){
				res =  i;
				break;
			}
		}
		return res;
	}
	
	private int getDefaultAddr(){
		int res = -1;
		for (int i = 0; i<addr_layout.getChildCount(); i++) {
			LinearLayout addrrow = (LinearLayout) addr_layout.getChildAt(i);
			ImageView setdefault = (ImageView) addrrow.findViewById(R.id.set_detault);
			if(setdefault.isSelected()){
				res =  i;
				break;
			}
		}
		return res;
	}
	
	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		if(node.has("status")){
			try {
				if(!node.getString("status").equals("ok") && node.has("message")){
					new CustomToast(MyExpressEditActivity.this, node.getString("message"), Toast.LENGTH_SHORT);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		switch (position) {
		case SAVE_TYPE_EXPRESS:
			AccountUtil.saveContactTels(MyExpressEditActivity.this, tels.toString());
			AccountUtil.saveContactAddrs(MyExpressEditActivity.this, address.toString());
			AccountUtil.saveContactName(MyExpressEditActivity.this, name.getText().toString());
			int gender_int = 1;
			if(gender.getText().toString().equals("女士")){
				gender_int = 0;
			}
			AccountUtil.saveContactGender(MyExpressEditActivity.this, gender_int);
			setResult(11);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}



}
