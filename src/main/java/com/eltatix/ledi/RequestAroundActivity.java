/*
 * Shows nearby users and express sites that match distance, identity, star and gender filters. In
 * selection mode (type 3) the user can also pick request targets and return them to the caller.
 * initContent reads the caller's filters, selection and cached accounts, then starts a location
 * client whose listener uploads the first GPS or network fix. An ok reply to that upload triggers
 * getArroundData, which turns the cur_* filter fields into a query; the JsonNode reply then
 * refills the adapter. Picker dialogs update the same cur_* fields and reload, while user_info
 * maps user id to nickname and holds the selection that btn_1 toggles and btn_2 returns.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.eltatix.ledi.adapter.RequestAroundAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogMultiPicker;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class RequestAroundActivity extends BaseTitleActivity
	implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Created either from the caller's cached accounts in initContent, with false as the last
	 * argument, or on the first list reply, with true; later reloads and select-all change that
	 * flag through setIfNet.
	 */
	private RequestAroundAdapter myAdapter;
	private LocationClient mLocClient;
	/**
	 * Registered in initlocation; its callback stops the client after the first fix.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();

	private double mLatitude;
	private double mLongitude;

	/**
	 * The value "-1" is shared by cur_star and cur_gender as "no filter", and getArroundData
	 * leaves a parameter out while it holds this value.
	 */
	private String defaults = "-1";
	/**
	 * Holds the accounts of the latest list reply or the caller's cached list; select-all iterates
	 * it and btn_2 sends it back as "data".
	 */
	private JsonNode alluserdata;
	private JsonNode stationdata;
	public JSONObject user_info;
	
	private PullToRefreshListView mListview;

	private RelativeLayout distance, star_level, identity, gender, rl_more;
	private TextView star_level_text, identity_text, distance_text, gender_text;

	private CustomDialogPicker dialogPicker;
	private CustomDialogMultiPicker dialogMultiPicker;
	/**
	 * Labels chosen in the identity multi-picker; the dialog is given this list, and onBtn2Click
	 * reads it back after the user confirms.
	 */
	private ArrayList<String> idPickers = new ArrayList<String>();
	private ImageView img_bottom_nothing, img_load_all;
	private LinearLayout arround_op;
	private Button op_selall, op_sure;
	
	private String GENDER_MALE = "1";
	private String GENDER_FEMALE = "0";
	private int IDENTITY_EXPRESSOR = 3;

	/**
	 * Mode read from the "type" extra; 3 shows the select and finish bar and leaves express sites
	 * out of the list.
	 */
	private int type = 2; // 3-选择请求对象，2-默认
	/**
	 * Distance filter in metres, kept as a string; unlike the other filters it is always sent.
	 */
	private String cur_dis = "1000";
	private String cur_star = "-1";
	private String cur_gender = "-1";
	/**
	 * Identity ids 2 to 5, as mapped by addIdeId; an empty list means no identity filter is sent.
	 */
	private ArrayList<Integer> cur_ide = new ArrayList<Integer>();

	public JSONObject cond = new JSONObject();
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.request_title_aroundlist;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_around_list;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	
	@Override
	protected void initContent() {
		
		distance = (RelativeLayout) findViewById(R.id.distance);
		distance.setOnClickListener(this);
		distance_text = (TextView) findViewById(R.id.distance_text);
		
		identity = (RelativeLayout) findViewById(R.id.identity);
		identity.setOnClickListener(this);
		identity_text = (TextView) findViewById(R.id.identity_text);

		star_level = (RelativeLayout) findViewById(R.id.star_level);
		star_level.setOnClickListener(this);
		star_level_text = (TextView) findViewById(R.id.star_level_text);

		gender = (RelativeLayout) findViewById(R.id.gender);
		gender.setOnClickListener(this);
		gender_text = (TextView) findViewById(R.id.gender_text);
		
		mListview = (PullToRefreshListView) findViewById(R.id.request_around_lst);

		mListview.setOnRefreshListener(this);
		
		arround_op = (LinearLayout) findViewById(R.id.arround_op);
		op_selall = (Button) findViewById(R.id.btn_1);
		op_selall.setOnClickListener(this);
		
		op_sure = (Button) findViewById(R.id.btn_2);
		op_sure.setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Only type 3 with a "distance" extra restores the caller's filters and selection;
			// every path ends by starting location.
			type = intent.getIntExtra("type", 2);
			if (type == 3) {
				arround_op.setVisibility(View.VISIBLE);
				setBottomButton(R.string.btn_select_all, R.string.btn_finish);
				int dis = intent.getIntExtra("distance", -1);
				if(dis != -1) {
					cur_dis = String.valueOf(dis);
					distance_text.setText(cur_dis + "米内");
					cur_ide = intent.getIntegerArrayListExtra("identity");
					if(cur_ide.size() > 0) {
						// Identity ids start at 2, so subtracting 2 gives the label index, e.g. id
						// 3 shows idenreq[1].
						identity_text.setText(Consts.idenreq[cur_ide.get(0)-2]);
					} else {
						identity_text.setText(Consts.idenreq[3]);
					}
					cur_star = String.valueOf(intent.getIntExtra("star_level", -1));
					if(cur_star.equals("-1")) {
						star_level_text.setText(Consts.stardata[3]);
					} else if(cur_star.equals("5")) {
						star_level_text.setText(cur_star + "星");
					} else {
						star_level_text.setText(cur_star + "星以上");
					}
					cur_gender = String.valueOf(intent.getIntExtra("gender", -1));
					if(cur_gender.equals("-1")) {
						gender_text.setText(Consts.genddata[2]);
					} else if(cur_gender.equals(GENDER_FEMALE)) {
						gender_text.setText(R.string.str_female);
					} else {
						gender_text.setText(R.string.str_male);
					}
					
					String data = intent.getStringExtra("data");
					// The caller passes "{}" when nothing was picked, so user_info stays null until
					// the list loads or the select-all button builds a new object.
					if(!data.equals("{}")) {
						try {
							user_info = new JSONObject(data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					String alldata = intent.getStringExtra("accounts");
					if(!alldata.equals("")) {
						try {
							alluserdata = CommonUtil.jsonToNode(alldata);
							// Copies the array into a list for the adapter; false is passed here,
							// whereas the network reply path passes true.
							if(alluserdata != null && alluserdata.isArray()){
								ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
								for (JsonNode item : alluserdata) {
									datalist.add(item);
								}
								myAdapter = new RequestAroundAdapter(this, 0, datalist, type, false);
								mListview.setAdapter(myAdapter);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				int request_type = intent.getIntExtra("request_type", 1);
				// request_type 0 pins the identity filter to id 3 and disables the identity row,
				// overriding whatever identity list the caller passed.
				if(request_type == 0) {
					cur_ide.clear();
					cur_ide.add(IDENTITY_EXPRESSOR);
					identity.setClickable(false);
					identity_text.setText(Consts.idenreq[1]);
				}
				
				initlocation();
			} else {
				arround_op.setVisibility(View.GONE);
				initlocation();
			}
		} else {
			initlocation();
		}
	}

	/**
	 * 显示身份多选框
	 */
	private void showMultiPicker() {
		// idPickers is handed to the dialog and read back in onBtn2Click, so the dialog and this
		// activity share that list.
		dialogMultiPicker = new CustomDialogMultiPicker(this, idPickers, new IDialogCallback() {

			@Override
			public void onBtn1Click() {
			}

			@Override
			public void onBtn2Click() {
				String ide_str;
				// An empty selection shows the "no limit" text and clears cur_ide, so no
				// identity filter applies to the next query.
				cur_ide.clear();
				if(idPickers.isEmpty()){
					ide_str = "身份不限";
				} else {
					StringBuilder sb = new StringBuilder();
					for(String id : idPickers){
						// Labels are joined with "/" and the last one is trimmed, e.g. A and B
						// give "A/B/" then "A/B"; each label is also mapped to its id.
						sb.append(id+"/");
						addIdeId(id);
					}
					ide_str = sb.toString();
					int end = ide_str.lastIndexOf("/");
					ide_str = ide_str.substring(0, end);
				}
				identity_text.setText(ide_str);
				getArroundData();
			}
		});
		if (!dialogMultiPicker.isShowing()) {
			dialogMultiPicker.show();
		}
	}

	private void addIdeId(String ide_str) {
		// Maps the four identity labels to ids 2 through 5; an unknown label adds nothing.
		if(ide_str.equals("乐")){
			cur_ide.add(2);
		} else if(ide_str.equals("快")){
			cur_ide.add(3);
		} else if(ide_str.equals("友")){
			cur_ide.add(4);
		} else if(ide_str.equals("站")){
			cur_ide.add(5);
		}
	}
	
	private void setPickerViewData(final TextView tv, final String[] data) {
		
		// Every single-choice picker reuses dialogPicker, which setCurrentPicker reads after the
		// confirm button.
		dialogPicker = new CustomDialogPicker(this, data, new IDialogCallback() {

			@Override
			public void onBtn1Click() {
			}

			@Override
			public void onBtn2Click() {
				setCurrentPicker(tv);
			}
		});
		
		dialogPicker.setPickerData(data);
		if (!dialogPicker.isShowing()) {
			dialogPicker.show();
		}
	}

	private void setCurrentPicker(TextView tv) {

		String text = dialogPicker.getCurrentPick();
		tv.setText(text);

		// tv tells which filter the pick belongs to, so each branch compares it with one of the
		// text views.
		if(tv.equals(distance_text)){
			// Drops the two-character suffix this activity also writes, e.g. "1000米内" gives
			// "1000".
			cur_dis = text.substring(0, text.length()-2);
		} else if(tv.equals(star_level_text)){
			if(text.indexOf("不限") >= 0 ){ 
				cur_star = defaults;
			} else {
				// Keeps the leading digit, e.g. "4星以上" gives "4".
				cur_star = text.substring(0, 1);
			}
		} else if(tv.equals(gender_text)){
			// Female text maps to "0", male to "1", and anything else clears the filter with "-1".
			if(text.indexOf("女士")!=-1 ){ 
				cur_gender = GENDER_FEMALE;
			} else if(text.indexOf("先生") != -1){
				cur_gender = GENDER_MALE;
			} else {
				cur_gender = defaults;
			}
		}
		getArroundData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.distance:
				setPickerViewData(distance_text, Consts.distdata);
				break;
			case R.id.star_level:
				setPickerViewData(star_level_text, Consts.stardata);
				break;
			case R.id.identity:
				showMultiPicker();
				break;
			case R.id.gender:
				setPickerViewData(gender_text, Consts.genddata);
				break;
			case R.id.btn_1:
				// 全选
				if(myAdapter == null)
					break;
				myAdapter.setIfNet(false);
				if (user_info == null) {
					user_info = new JSONObject();
				}
				
				// Toggles the selection: if every account is already selected it is emptied,
				// otherwise missing ids are added. E.g. with 3 accounts and 1 selected, the other
				// 2 are added; pressing again with 3 selected clears all.
				if (user_info.length() == alluserdata.size()) {
					user_info = new JSONObject();
					myAdapter.notifyDataSetChanged();
				} else {
					int id;
					for (JsonNode user : alluserdata) {
						id = CommonUtil.getIntFieldValue(user, "id", -1);
						// Accounts without an id are skipped, and ids already selected keep their
						// stored nickname.
						if(id != -1 && !user_info.has(String.valueOf(id))) {
							try {
								user_info.put(String.valueOf(id), CommonUtil.getStringFieldValue(user, "nickname", ""));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					myAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.btn_2:
				// 完成
				if(user_info == null) {
					finish();
					break;
				}
				
				// user_info keys are user ids; an empty selection shows a toast and keeps the
				// screen open.
				Iterator<String> iter = user_info.keys();
				if (!iter.hasNext()) {
					CustomToast.makeText(this, "请选择请求对象", Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Counts the selected ids; id ends as the last key, which is the only key when
				// count is 1.
				int count = 0;
				int id = -1;
				while(iter.hasNext()){
					count++;
					id = Integer.parseInt(iter.next());
				}

				Intent intent = new Intent();
				intent.putExtra("name", user_info.toString());
				intent.putExtra("distance", cur_dis);
				intent.putExtra("star_level", cur_star);
				intent.putExtra("count", count);
				intent.putIntegerArrayListExtra("identity", cur_ide);
				intent.putExtra("gender", cur_gender);
				intent.putExtra("data", alluserdata.toString());
				
				// With a single target, its avatar and point level are looked up in alluserdata
				// and returned as well.
				if(count == 1 && id >= 0) {
					int temp = -1;
					for (JsonNode jn : alluserdata) {
						temp = CommonUtil.getIntFieldValue(jn, "id", -1);
						if(id == temp){
							intent.putExtra("avatar_thumb", CommonUtil.getStringFieldValue(jn, "avatar_thumb", ""));
							intent.putExtra("point_level", CommonUtil.getFloatFieldValue(jn, "point_level", 0));
							break;
						}
					}
				}
				
				// The caller receives result code 11 with the filters, the selection and the
				// account list.
				setResult(11, intent);
				finish();

				break;
		}
	}
	
	// 经纬度获取
	private void initlocation() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		// Requests a fix every 1000 ms with GPS on, in bd09ll coordinates.
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		option.setAddrType("all");
		mLocClient.setLocOption(option);

		startLocation();
	}

	private void startLocation() {
		mLocClient.start();
	}

	private void getArroundData() {
		// nameValuePair is shared state, so it is cleared before each query. E.g. distance 1000,
		// ids [2,4], star 4 and no gender filter give distance "1000", identity "2,4" and
		// star_level "4".
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("distance", cur_dis));
		if(cur_ide.size() > 0) {
			String ide = "";
			for (int i : cur_ide) {
				ide += i + ",";
			}
			// Drops the trailing comma of the joined ids.
			ide = ide.substring(0, ide.length()-1);
			nameValuePair.add(new BasicNameValuePair("identity", ide));
		}
		if(!cur_star.equals(defaults))
			nameValuePair.add(new BasicNameValuePair("star_level", cur_star));
		if(!cur_gender.equals(defaults))
			nameValuePair.add(new BasicNameValuePair("gender", cur_gender));

		String params = getNVPString(nameValuePair);
		String url = "https://api.app.example/arround?" + params;
		addRequestGet(url);
	}

	// 经纬度获取结果
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			// Stopping after the first callback means only one fix is taken per start.
			mLocClient.stop();
			int result = location.getLocType();
			// Only GPS or network-based fixes are reported; a failed fix does not upload the
			// position, so the list is never loaded.
			if (result == BDLocation.TypeGpsLocation || result == BDLocation.TypeNetWorkLocation) {
				String json = "{\"auth_token\":";
				json += "\"" + Consts.CURRENT_USER_TOKEN + "\",";
				json += "\"coordinate\":";
				// The coordinate array puts longitude before latitude.
				json += "["+ mLongitude + "," + mLatitude + "]}";
				JSONObject locate;
				try {
					locate = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				String url = "https://api.app.example/arround/locate";
				// Sent together with the current user token; an ok status in the JSONObject reply
				// handler then loads the list.
				addJsonRequest(2, url, locate, 0);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}

	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		try {
			String status = node.getString("status");
			// An ok status calls getArroundData; any other status is ignored here.
			switch (status) {
				case "ok":
					getArroundData();
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		String status = CommonUtil.getStringFieldValue(node, "status", "");
		// Stops the pull-to-refresh indicator before the status is checked, so it also ends on
		// failures.
		mListview.onRefreshComplete();
		if (status.equals("ok")) {

			JsonNode data = node.get("data");	
			if(data != null) {
				// 接收数据，为空或者不为空是两种状态
				// The caller's selection, or the one made here, is kept across list loads.
				if (user_info == null) {
					user_info = new JSONObject();
				}
				alluserdata = data.get("accounts");
				stationdata = data.get("express_sites");
				// When there are no accounts and no sites, an existing adapter is emptied rather
				// than replaced.
				if(alluserdata.size() == 0 && stationdata.size() == 0) {
					if (myAdapter != null) {
						myAdapter.setData(new ArrayList<JsonNode>());
						myAdapter.notifyDataSetChanged();
					}

					if (rl_more != null) {
						rl_more.setVisibility(View.GONE);
					}
				} else {
					
					// Accounts come first, then express sites, which type 3 leaves out.
					ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
					if (alluserdata.isArray()) {
						for (JsonNode item : alluserdata) {
							datalist.add(item);
						}
					}
					if (stationdata.isArray() && type != 3) {
						for (JsonNode item : stationdata) {
							datalist.add(item);
						}
					}
					
					// The first reply creates the adapter; later replies reuse it with fresh data.
					if(myAdapter == null) {
						myAdapter = new RequestAroundAdapter(this, 0, datalist, type, true);
						mListview.setAdapter(myAdapter);
					} else {
						myAdapter.setIfNet(true);
						myAdapter.setData(datalist);
						myAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-to-refresh reruns the query with the current filters and does not take a new
		// location fix.
		getArroundData();
	}
}
