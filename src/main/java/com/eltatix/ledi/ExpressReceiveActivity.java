/*
 * Lets the user enter a tracking code, asks the server which carriers match it, shows them as a
 * selectable list, then either queries logistics for the chosen carrier or hands the code and
 * carrier back to the caller. initContent reads the launch extras and may call getCompanies at
 * once. The GET_FOR_COMPANY response fills datalist and picks a selection. The bottom button
 * either returns a result or calls getLogistics, whose response opens ExpressQueryActivity or
 * shows a no-result dialog. The code in expId and the selection in sel_index, exp_comp_id and
 * comp_name are fields that list taps, server responses and the other-carrier picker all update.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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

import com.eltatix.ledi.adapter.ExpressReceiveAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ExpressReceiveActivity extends BaseTitleActivity implements View.OnClickListener{ 

	private EditText search_edit;
	private ImageView img_go;
	private ListView mList;
	private ExpressReceiveAdapter mAdapter;
	/**
	 * Backing list for the adapter; the same instance is handed to setData, and it holds server
	 * results, a built entry for a preselected carrier, or an entry returned by the picker.
	 */
	private ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
	public String expId;
	/**
	 * -1 means nothing selected yet; list taps, the company response and the picker result set it.
	 */
	public int sel_index = -1;
	/**
	 * -1 marks "no carrier chosen" and is checked as a sentinel in the company response, the
	 * picker launch and the list rebuild.
	 */
	public int exp_comp_id = -1;
	private CustomDialogPrompt dialog;
	private boolean set_push = false;
	public String comp_name = "";
	/**
	 * Read from the "type" extra; 3003 switches the bottom button to confirm and makes it return a
	 * result instead of querying logistics.
	 */
	private int source = -1;
	private TextView else_comp;
	private View foot;
	
	/**
	 * Tags that parseJsonResponse switches on; RESULT_FOR_LOGI is instead the request code for
	 * ExpressQueryActivity, checked in onActivityResult.
	 */
	private final int GET_FOR_LOGISTICS = 0;
	private final int SET_FOR_PUSH = 1;
	private final int GET_FOR_COMPANY = 2;
	private final int RESULT_FOR_LOGI = 3;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_express_receive;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.express_title_exp_info;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}
	
	
	@Override
	protected void initContent() {

		LinearLayout back = (LinearLayout)findViewById(R.id.back_layout);
		back.setOnClickListener(this);
		
		search_edit = (EditText)findViewById(R.id.search_value);
		// Keeps expId in step with every edit, so the bottom button always sees the current text.
		search_edit.addTextChangedListener(new TextWatcher(){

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
				expId = s.toString();
			}
			
		});
		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the IME search action or a hardware search key starts the carrier lookup;
				// returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)){
					expId = search_edit.getText().toString();
					getCompanies();
				}
				return false;
			}
			
		});
		img_go = (ImageView)findViewById(R.id.search_go);
		img_go.setOnClickListener(this);
		mList = (ListView)findViewById(R.id.express_comp_lst);
		
		// The footer sits after the data rows, so its position equals datalist.size(); the
		// item-click check below ignores it.
		foot = LayoutInflater.from(this).inflate(R.layout.express_receive_end_btn, null);
		mList.addFooterView(foot);
		else_comp = (TextView)findViewById(R.id.else_express_company);
		else_comp.setOnClickListener(this);
		Intent intent = getIntent();
		source = intent.getIntExtra("type", -1);
		expId = intent.getStringExtra("data");
		comp_name = intent.getStringExtra("company_name");
		exp_comp_id = intent.getIntExtra("express_company_id", -1);
		// When launched with a code, the box is filled and carriers are queried straight away;
		// setText also fires the watcher, which stores the same value in expId.
		if (expId != null){
			search_edit.setText(expId);
			getCompanies();
		}
		setBottomButton((source == 3003) ? R.string.btn_confirm : R.string.btn_query);
		mAdapter = new ExpressReceiveAdapter(this, 0, datalist);
		mList.setVerticalFadingEdgeEnabled(false);
		// A transparent cache hint and a zero-alpha selector remove the list's default highlight.
		mList.setCacheColorHint(0x00000000);   
		Drawable selector = mList.getSelector();       
		selector.setAlpha(0);    
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= datalist.size()){
					return;
				}
				// A tap records the carrier's id and name as the current choice and redraws the
				// list.
				sel_index = position;
				JsonNode node = datalist.get(position);
				exp_comp_id = CommonUtil.getIntFieldValue(node, "id", -1);
				comp_name = CommonUtil.getStringFieldValue(node, "name", "");
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
	
	}
	
	/**
	 * Queries the carriers for the current code; the response is routed with tag GET_FOR_COMPANY.
	 */
	private void getCompanies(){
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("express_code", expId));
		String params = getNVPString(nameValuePair);
		String url = "https://api.parcel-service.example/express_companies/query?" + params;
		addRequest(GET_FOR_LOGISTICS, url, GET_FOR_COMPANY);
		
	}
	
	/**
	 * Queries tracking data for the code and the selected carrier id (sent as "-1" if none is
	 * chosen); the response comes back with tag GET_FOR_LOGISTICS.
	 */
	private void getLogistics(){
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("express_code", expId));
		nameValuePair.add(new BasicNameValuePair("express_company_id", String.valueOf(exp_comp_id)));
		String params = getNVPString(nameValuePair);
		String url = "https://api.parcel-service.example/logistics/query?" + params;
		addRequest(GET_FOR_LOGISTICS, url, GET_FOR_LOGISTICS);
		
	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {

		super.parseJsonResponse(node, position);
		
		// Returns early when the response yields no data.
		JsonNode data = getJsonData(node);
		
		if (data == null){
			return;
		}
		switch (position) {
		case GET_FOR_LOGISTICS:
			JsonNode message = data.get("message");
			JsonNode logistic = data.get("logistic");
			JsonNode express = data.get("express_order");
			// A non-empty logistic node opens the query screen with an optional express_order as
			// well; an express_order alone also opens it; otherwise the server message goes into
			// the no-result dialog.
			if ((logistic != null) && (logistic.size() > 0)){
				Intent expRes = new Intent(this, ExpressQueryActivity.class);
				expRes.putExtra("logistic", logistic.toString());
				expRes.putExtra("express_code", expId);
				expRes.putExtra("express_company_id", exp_comp_id);
				expRes.putExtra("company_name", comp_name);
				if ((express != null) && (express.size() > 0)){
					expRes.putExtra("express_order", express.toString());
				}
				startActivityForResult(expRes, RESULT_FOR_LOGI);
			}else if ((express != null) && (express.size() > 0)){
				Intent expRes = new Intent(this, ExpressQueryActivity.class);
				expRes.putExtra("express_order", express.toString());
				expRes.putExtra("express_code", expId);
				expRes.putExtra("express_company_id", exp_comp_id);
				expRes.putExtra("company_name", comp_name);
				startActivityForResult(expRes, RESULT_FOR_LOGI);
			}else{
				String value = message.getTextValue();
				setNoResult(value);
			}
			break;
		case GET_FOR_COMPANY:
			// Rebuilds the list from the array; the first entry whose id equals a preselected
			// exp_comp_id becomes sel_index.
			if (data.isArray() && (data.size() > 0)){
				boolean hasSel = false;
				datalist.clear();
				int size = data.size();
				for (int i = 0; i < size; i++){
					JsonNode comp = data.get(i);
					
					if ((exp_comp_id != -1) && (!hasSel)){
						int id = CommonUtil.getIntFieldValue(comp, "id", -1);
						if (id == exp_comp_id){
							sel_index = i;
							hasSel = true;
						}
					}
					
					datalist.add(comp);
				}
				// If the preselected carrier is absent, an {id, name} entry is added and selected;
				// e.g. id 7 against three results gives four rows with sel_index 3.
				if ((exp_comp_id != -1) && (!hasSel)){
					JSONObject obj = new JSONObject();
					try{
						obj.put("id", exp_comp_id);
						obj.put("name", comp_name);
						JsonNode temp = CommonUtil.jsonToNode(obj.toString());
						datalist.add(temp);
						sel_index = datalist.size() - 1;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// With still no selection, the first row is chosen and its id and name copied.
				if (sel_index < 0){
					sel_index = 0;
					exp_comp_id = CommonUtil.getIntFieldValue(datalist.get(0), "id", -1);
					comp_name = CommonUtil.getStringFieldValue(datalist.get(0), "name", "");
				}
				mAdapter.setData(datalist);
				mAdapter.notifyDataSetChanged();
				
				int s = datalist.size();
				if (s < 5){
					// push the "other company" entry down when the list is short
					int height = (5-s)*56 + 60;
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) else_comp.getLayoutParams();
					DisplayMetrics dm = this.getResources().getDisplayMetrics();
					float density = dm.density;
					layoutParams.topMargin = (int) (height*density + 0.5f);
					else_comp.setLayoutParams(layoutParams);
				}
			}
			break;
		default:
			break;
		}
		

	}
	
	private void setNoResult(String value){
		
		// Shows the server message; on the first button, a checked box sends a need_notify request
		// for the code and carrier tagged SET_FOR_PUSH, which parseJsonResponse leaves to its
		// default case.
		dialog = new CustomDialogPrompt(ExpressReceiveActivity.this, "", 0, value, new IDialogCallback(){

			@Override
			public void onBtn1Click() {
				set_push = dialog.getChecked();
				if (set_push){
					nameValuePair.clear();
					nameValuePair.add(new BasicNameValuePair("express_code", expId));
					nameValuePair.add(new BasicNameValuePair("express_company_id", String.valueOf(exp_comp_id)));
					String params = getNVPString(nameValuePair);
					String url = "https://api.parcel-service.example/logistics/need_notify?" + params;
					addRequest(SET_FOR_PUSH, url, SET_FOR_PUSH);
				}
			}
			
			@Override
			public void onBtn2Click() {
			}
			
		});
		dialog.show();
		dialog.setButtonBackground(R.drawable.express_btn_confirm);
		dialog.setBackground(R.drawable.express_bg_check_win_none);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.search_go:
			getCompanies();
			break;
		case R.id.btn_11:
			// In 3003 mode an empty code returns result 11 with no data; otherwise a carrier name
			// is required before the code, name and id are returned under 11.
			if (source == 3003){
				 expId = search_edit.getText().toString();
				if (TextUtils.isEmpty(expId)){
					setResult(11);
					
					finish();
				}else{
					if (TextUtils.isEmpty(comp_name)){
						CustomToast.makeText(this, "请选择快递公司", Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent();
						intent.putExtra("Qrcode", expId);
						intent.putExtra("company", comp_name);
						intent.putExtra("express_company_id", exp_comp_id );
						setResult(11, intent);
						
						finish();
						
					}
				}
			}else{
				
				// expId stays null only if there was no launch extra and no edit; then the button
				// does nothing.
				if (expId != null){
					if (TextUtils.isEmpty(expId) || (TextUtils.isEmpty(comp_name))){
						CustomToast.makeText(this, "请填写单号并选择快递公司", Toast.LENGTH_LONG).show();
					}else{
						getLogistics();
					}
				}
				
			}
			break;
		case R.id.else_express_company:
			// The current carrier id is passed only when one is chosen; the result comes back
			// under request code 15.
			Intent intent = new Intent(this, ExpCompaniesActivity.class);
			if (exp_comp_id != -1){
				intent.putExtra("express_company_id", exp_comp_id);
			}
			startActivityForResult(intent, 15);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
		case RESULT_FOR_LOGI:
			// Result 11 from the query screen is passed up and this screen closes too.
			if (resultCode == 11){
				setResult(resultCode);
				finish();
			}
			break;
		case 15:
			if (resultCode == 11){
				if (data != null){
					// The picker returns the carrier as JSON in "data"; it is matched by id
					// against the list, where rows lacking an id read as 0.
					String data_str = data.getStringExtra("data");
					if (data_str != null){
						try {
							JsonNode node = CommonUtil.jsonToNode(data_str);
							int comp_id = CommonUtil.getIntFieldValue(node, "id", -1);
							boolean found = false;
							for (int i = 0; i < datalist.size(); i++){
								JsonNode temp = datalist.get(i);
								int id = CommonUtil.getIntFieldValue(temp, "id", 0);
								if (comp_id == id){
									sel_index = i;
									exp_comp_id = CommonUtil.getIntFieldValue(temp, "id", -1);
									comp_name = CommonUtil.getStringFieldValue(temp, "name", "");
									mAdapter.notifyDataSetChanged();
									found = true;
									break;
								}
							}
							// A carrier not already listed is appended and selected.
							if (!found){
								datalist.add(node);
								sel_index = datalist.size()-1;
								exp_comp_id = CommonUtil.getIntFieldValue(node, "id", -1);
								comp_name = CommonUtil.getStringFieldValue(node, "name", "");
								mAdapter.setData(datalist);
								mAdapter.notifyDataSetChanged();
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		// Nothing is read back from the bundle.
		return true;
	}
	
}
