/*
 * Collects a new request from a form and hands it to RequestDetail for confirmation. The form
 * covers the recipients, the description, how long the request stays valid, the postage, the
 * pickup address and any attached express orders or goods. initView fills the form according to
 * the "type" extra it was started with. It also starts a one-shot location fix and wires the
 * listeners. Recipients, express orders and addresses come back from other activities through
 * onActivityResult. Those results update the shared selection state: contactuser_id, the filter
 * fields, expdata, exp_id and jsonList. They also redraw the recipient tags through addSelUser.
 * checkRequestInfo validates that state, turns it into an "appointment" JSON object and starts the
 * detail screen under request code 3. A non-cancelled result from that screen ends this activity
 * with the same result code.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.eltatix.ledi.adapter.ExpressAdapter;
import com.eltatix.ledi.adapter.ExpressDataAdapter;
import com.eltatix.ledi.adapter.GoodsAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.ExpList;
import com.eltatix.ledi.data.Goods;
import com.eltatix.ledi.data.LediLocation;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.model.GoodsAdapterInfo;
import com.eltatix.view.CustomDialog;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.NestedListView;
import com.eltatix.view.slidr.Slidr;
import com.eltatix.view.slidr.model.SlidrConfig;
import com.eltatix.view.slidr.model.SlidrPosition;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat","InflateParams"})
public class RequestNewActivity extends BaseTitleActivity implements View.OnClickListener {
	private static final int REQ_DIRECTIONAL = 0;

	private GoodsAdapterInfo goodsInfo;
	
	// Selected request kind: 0 when the standard row is chosen and 1 for the custom row.
	// setReqType keeps the four indicator images in step with it, and it is sent as "request_type"
	// in the appointment.
	private int request_type;
	private ImageView img_req_rd_0;
	private ImageView img_req_0;
	private ImageView img_req_rd_1;
	private ImageView img_req_1;
	
	private EditText content;
	private TextView hour;
	private TextView hour_unit;
	private TextView addr_city;
	private EditText addr_detl;
	private NetworkImageView addr_map;
	private TextView postage;
	private TextView postage_unit;
	private RelativeLayout selresult;
	private RelativeLayout selresult2;
	private NestedListView express_lst;
	private ImageView delete_all;
	// Filters from the nearby-user picker. The value -1 means unset, and checkRequestInfo then
	// leaves that key out of the appointment and the screening text.
	private int dis = -1;
	private int gender = -1;
	private int star = -1;
	
	// Identity codes picked as a filter. Codes 2, 3 and 4 have labels in checkRequestInfo and
	// getUserTypeString, and other codes are sent but get no label.
	private ArrayList<Integer> ide = new ArrayList<Integer>();
	private CustomDialogPicker dialogPicker;
	// Ids of the attached express orders, sent as "express_order_ids". It is kept alongside
	// expdata, which holds the same orders as JSON strings.
	private ArrayList<Integer> exp_id = new ArrayList<Integer>();
	private ArrayList<String> expdata = new ArrayList<String>();
	
	// Value of the launching intent's "type" extra. It picks which prefill branch initView runs:
	// 2, 5 or 6 for a single user, 0 or 1 for copied request data, and 4 for a goods request.
	private int req_source;
	// Request code of the picker that last supplied recipients, or -1 before any. checkSourceType
	// compares it to decide whether switching sources needs a confirmation.
	private int data_source=-1;
	
	// Picker labels for the expiry time. setCurrentPicker relies on each one ending in a
	// two-character unit, which it splits off from the number.
	private String[] market_hour_data = {"1分钟","5分钟","15分钟","30分钟","1小时","2小时","4小时","8小时","24小时"};
	// Picker labels for postage. setCurrentPicker relies on each one ending in a one-character
	// unit.
	private String[] market_postage_data = {"0元","10元","20元","30元","40元","50元","60元","70元","80元","90元","100元","110元","120元","130元","140元","150元","160元","170元","180元","190元","200元"};
	
	// Backgrounds for the description field, one for each line count from 3 to 7. The content
	// watcher indexes the array with line count minus 3.
	private int[] edt_content_bg = {R.drawable.test_edt_bg,R.drawable.test_edt_bg_4,R.drawable.test_edt_bg_5,R.drawable.test_edt_bg_6,R.drawable.test_edt_bg_7};
	
	public MyLocationListenner myListener = new MyLocationListenner();
	private LocationClient mLocClient;
	private MyGeoListenner myGeo = new MyGeoListenner();	
	// Location of the pickup point. A value of 0 counts as "no fix yet". It is set by the location
	// listener and by the custom address picker, and it is sent as the coordinate only when both
	// values are positive.
	private double mLatitude = 0; 
	private double mLongitude = 0;
	private GeoCoder mSearch = null;
	
	// Request codes for startActivityForResult, matched again in onActivityResult.
	// RESULT_FROM_ARROUNDLIST and RESULT_FROM_ADDRESSBOOK also serve as the values of data_source.
	private final static int RESULT_FROM_ARROUNDLIST = 120;
	private final static int RESULT_FROM_ADDRESSBOOK = 121;
	private final static int RESULT_FROM_ADDRDETAIL = 122;
	private final static int RESULT_FROM_EXPRESS = 123;

	private final static int RESULT_FROM_CUSTOM_ADDRESS = 125;

	private JSONObject request;
	// Maps of user id to nickname from the last nearby selection and the last contact selection.
	// They are passed back to those pickers so the earlier choice can be shown again.
	private JSONObject arroundreq_to = new JSONObject();
	private JSONObject contactreq_to = new JSONObject();
	// Account ids of the chosen recipients. An empty list blocks submission, and while it is
	// non-empty, changing the request type or the source needs confirmation.
	private ArrayList<Integer> contactuser_id = new ArrayList<Integer>();

	private String name = "";
	// Readable summary of the nearby-user filters. checkRequestInfo rebuilds it on each submit and
	// sends it as "username" in place of the names when it is non-empty.
	private String screening = "";
	private String alldatalist = "";
	// Request type reported by the express screens for the attached orders, or -1 when none are
	// attached. removeExpdata resets it to -1 once expdata is empty.
	private int select_req_type = -1;
	
	// Id passed in by the goods flow (source 4). It is added to the appointment as "activity_id"
	// only when it is not -1.
	private int activityId = -1;
	// Expected number of recipients. addSelUser compares it with the number of tags added to
	// decide when to append the "等N人" count tag.
	private int reqToCount = 0;
	private String userAvatar = null;
	private float userPoint = 0.0f;
	
	// Line count the description background was last sized for. The background only changes when
	// the capped line count moves away from this value.
	private int lineCount = 3;
	// Layout state for the recipient tags. nameStr holds the text placed on the current row,
	// needLine2 sends new tags to the second row, noSpaceToAdd stops all further tags, and
	// addCount counts tags added so far. initReqSelectParams resets all four.
	private String nameStr = "";
	private boolean needLine2 = false;
	private boolean noSpaceToAdd = false;
	private int addCount = 0;
	private String allUserCount;
	// Id given to the count tag. addSelUser matches on this value so that it always places the
	// "等N人" tag and then stops adding.
	private String addAllUserId = "8888";
	
	// Parsed express orders shown by ExpressAdapter. It is rebuilt from the express picker result
	// and extended by the new-order result.
	private ArrayList<JsonNode> jsonList = new ArrayList<JsonNode>();
	 
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_request_new;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.request_title_new;
	}
	
	@Override
	protected int getTitleLayout(){
		return R.layout.activity_title_detail;
	}
	
	 //实现text监听  
    private TextWatcher  twAddrDetail= new TextWatcher() {  
        @Override    
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {     
        }     
        @Override    
        public void onTextChanged(CharSequence s, int start, int before, int count) {       
        }     
        @Override    
        public void afterTextChanged(Editable s) {
        	// The typed street is geocoded only when there is no coordinate yet and the current
        	// city name is known, because GeoCodeOption needs a city to search in.
        	if ((mLatitude==0)||(mLongitude==0)){
        		if (!TextUtils.isEmpty(mCurrentCityName)) {
	        			// Geo搜索  
	        			mSearch.geocode(new GeoCodeOption().city(  
	        					mCurrentCityName).address(  
	        							s.toString()));
        		}
        	}	
        }
    };
    
	@Override
	protected void initContent() {
		initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the user close the screen by swiping from the left edge. The swipe starts within a
		// 60 dp touch area.
		SlidrConfig config = new SlidrConfig.Builder().position(SlidrPosition.LEFT).touchSize(CommonUtil.dp(60)).build();
		Slidr.attach(this, config);
	}
	
	// Picks the cursor drawable for screen density. Density above 3.0 (xxxhdpi) gets its own
	// variant, and every other density uses custom_cursor.
	private int getCursorDrawableRes(){
		float density = getResources().getDisplayMetrics().density;
		CommonUtil.debug(TAG, "getCursorDrawableRes density = "+density);
		return density > 3.0 ? R.drawable.custom_cursor_xxxhdpi : R.drawable.custom_cursor;
	}

	// Runs from initContent. It binds the views, sets the default request type 1 and a 1-hour
	// expiry, and starts location. It then prefills the form from the intent according to
	// req_source, and setReqType is called again in the branch that applies.
	private void initView() {
		Intent intent = this.getIntent();

		if (intent != null) {
			req_source = intent.getIntExtra("type", -1);
		}
		
		delete_all = (ImageView) findViewById(R.id.selres_add);
		delete_all.setOnClickListener(this);
		request_type = 1;

		selresult = (RelativeLayout) findViewById(R.id.request_seled_row);
		selresult2 = (RelativeLayout) findViewById(R.id.request_seled_row2);
		content = (EditText) findViewById(R.id.request_content);
		Drawable bg = this.getResources().getDrawable(R.drawable.test_edt_bg);
		// The field's starting height comes from the bounds of the first background, so that it
		// matches the 3-line size used by the content watcher.
		int height = bg.getBounds().bottom - bg.getBounds().top;
		content.setHeight(height);
		content.setOnFocusChangeListener(focusChangeStoreHintText);
		content.setImeActionLabel("发送", EditorInfo.IME_ACTION_SEND);
		try {
			// Sets TextView's private cursor resource through reflection. Any failure is ignored,
			// and the field keeps the default cursor.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");  
			f.setAccessible(true);  
			f.set(content, getCursorDrawableRes());
		} catch (Exception e) {

		}	
		content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Only a toast is shown at 150 characters. This watcher does not stop or trim
				// further input.
				if (content.length() >= 150) {
					CustomToast.makeText(RequestNewActivity.this, "亲，只能输入150个字，别再输了，谢谢",Toast.LENGTH_LONG).show();
				}
				int lines = Math.min(content.getLineCount(), edt_content_bg.length + 2);
				if (lines >= 3) {
					if (lineCount < lines) {
						// Backgrounds are indexed by line count minus 3, so 3 lines use index 0
						// and 7 or more lines use the last of the five, as the count is capped.
						// Height is taken from the drawable's bounds so the field
						// grows with the chosen background.
						content.setBackgroundResource(edt_content_bg[lines - 3]);
						lineCount = lines;
						Drawable bg = RequestNewActivity.this.getResources().getDrawable(edt_content_bg[lines - 3]);
						int height = bg.getBounds().bottom - bg.getBounds().top;
						content.setHeight(height);
					} else if (lines < lineCount){
						content.setBackgroundResource(edt_content_bg[lines - 3]);
						lineCount = lines;
						Drawable bg = RequestNewActivity.this.getResources().getDrawable(edt_content_bg[lines - 3]);
						int height = bg.getBounds().bottom - bg.getBounds().top;
						content.setHeight(height);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		postage = (TextView) findViewById(R.id.pay_value);
		postage_unit = (TextView) findViewById(R.id.postage_unit);
		postage_unit.setOnClickListener(this);
		img_req_rd_0 = (ImageView) findViewById(R.id.img_rd_standard);
		img_req_0 = (ImageView) findViewById(R.id.img_standard);
		img_req_rd_1 = (ImageView) findViewById(R.id.img_rd_custom);
		img_req_1 = (ImageView) findViewById(R.id.img_custom);
	
		RelativeLayout rl_standard = (RelativeLayout) findViewById(R.id.rl_standard);
		rl_standard.setOnClickListener(this);
		RelativeLayout rl_custom = (RelativeLayout) findViewById(R.id.rl_custom);
		rl_custom.setOnClickListener(this);
		setReqType(request_type);
				
		hour = (TextView) findViewById(R.id.hour_value);
		hour_unit = (TextView) findViewById(R.id.hour_unit);
		hour_unit.setOnClickListener(this);
		hour.setText("1");
		hour_unit.setText(R.string.str_hour_unit);
		
		addr_city = (TextView) findViewById(R.id.addr_city);
		addr_city.setOnClickListener(this);
		addr_detl = (EditText) findViewById(R.id.addr_detail);
		addr_detl.addTextChangedListener(twAddrDetail);
		findViewById(R.id.addr_nearby).setOnClickListener(this);
		
		addr_map = (NetworkImageView) findViewById(R.id.auto_get_addr);
		addr_map.setOnClickListener(this);
		
		
		Button btn = (Button) findViewById(R.id.btn_new_attach);
		btn.setOnClickListener(this);
		Button btn1 = (Button) findViewById(R.id.btn_old_attach);
		btn1.setOnClickListener(this);
		
		
		TextView request_to_type = (TextView) findViewById(R.id.request_to_type);
		request_to_type.setOnClickListener(this);

		// Location is started for every source before the source-specific branches run. The fix
		// therefore fills the city and street unless a later step overwrites them.
		this.initLocation();
		
		express_lst = (NestedListView) findViewById(R.id.express_lst);
		express_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = express_lst.getAdapter();
				JsonNode temp = null;
				// The list can hold ExpList items when it was filled from copied request data, or
				// JSON nodes when it was filled from the express pickers. Both kinds are turned
				// into a JsonNode so that "id" and "receiver" can be read in the same way.
				if (adapter instanceof ExpressDataAdapter) {
					ExpList temp_exp = (ExpList) adapter.getItem(position);
					try {
						temp = CommonUtil.objToNode(temp_exp);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					temp = (JsonNode) adapter.getItem(position);
				}
				int expressId = CommonUtil.getIntFieldValue(temp, "id", -1);
				
				if (expressId != -1) {
					// The detail screen opens on fragment position 2 when the current account is
					// the order's receiver, and on position 1 otherwise.
					int fragmentPosition = 2;
					int receiverId = CommonUtil.getIntFieldValue( temp.get("receiver") , "id", -1);
					if (receiverId != AccountUtil.getAccountID(RequestNewActivity.this)) {
						fragmentPosition = 1;
					}
					
					Intent intent = new Intent(RequestNewActivity.this, ExpressDetailActivity.class);
					
					// Every row of the list is serialised to a string and passed along with the
					// tapped position, so the detail screen gets the whole list.
					ArrayList<String> items = new ArrayList<String>();
					for (int i=0;i<adapter.getCount();i++) {
						if (adapter instanceof ExpressDataAdapter) {
							ExpList temp_exp = (ExpList) adapter.getItem(i);
							try {
								JsonNode temp_node = CommonUtil.objToNode(temp_exp);
								items.add(temp_node.toString());
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							items.add(adapter.getItem(i).toString());
						}
					}
					
					if (items != null) {
						intent.putStringArrayListExtra("list_items", items);
					}
					
					intent.putExtra("type", 12);
					intent.putExtra("fragment_position", fragmentPosition);			
					intent.putExtra("id", expressId);
					intent.putExtra("list_position", position);
					intent.putExtra("activity_begin_y", 600); 
					intent.putExtra("request_code", 2001);
					startActivity(intent);
				}
			}
		});
		
		// Sets the list selector to fully transparent, so tapping a row shows no highlight.
		express_lst.getSelector().setAlpha(0);
		
		// Sources 2, 5 and 6 come in with one preselected user. reqToCount is set to 1 so that
		// addSelUser knows to expect a single tag.
		if ((req_source == 2) || (req_source == 5) || (req_source == 6)) {
			int id = intent.getIntExtra("id", -1);

			if ((id != -1)) {
				String username = intent.getStringExtra("nickname");
				reqToCount = 1;
				if (username != null) {
					addSelUser(username, String.valueOf(id));
				}
				setReqType(1);
				contactuser_id.add(id);
			}
		} else if ((req_source == 1) || (req_source == 0)) {
			try {
				// Sources 0 and 1 copy a previous request from the JSON in the "data" extra. Any
				// stored request_type other than 1, including a missing one, falls back to 0.
				JsonNode data = CommonUtil.jsonToNode(intent.getStringExtra("data"));	
				
				int type = CommonUtil.getIntFieldValue(data, "request_type", -1);
				if (type == 1) {
					setReqType(1);
				} else {
					setReqType(0);
				}
							
				if (req_source == 1) {
					// Only source 1 restores the recipients, and only when request_to.type is 0.
					// Each account with an id is added to contactuser_id, to contactreq_to and to
					// the tags, and name is built as a comma-separated list.
					JsonNode request_to = data.get("request_to");	
					int req_type = CommonUtil.getIntFieldValue(request_to, "type", -1);
					if (req_type == 0) {
						JsonNode accounts = request_to.get("accounts");	
						if (accounts != null) {
							reqToCount = accounts.size();
							for (int i=0;i<reqToCount;i++) {
								JsonNode temp = accounts.get(i);
								int acc_id = CommonUtil.getIntFieldValue(temp, "id", -1);
								if (acc_id != -1) {
									contactuser_id.add(acc_id);
									String user_name = CommonUtil.getStringFieldValue(temp, "nickname", "");
									try {
										contactreq_to.put(String.valueOf(acc_id), user_name);
									} catch (JSONException e) {
										e.printStackTrace();
									}		
									addSelUser(user_name,String.valueOf(acc_id));
									if (i == 0) {
										name = user_name;
									}else {
										name += "," + user_name;
									}
								}
							}
						}	
					}
				}
				
				String description = CommonUtil.getStringFieldValue(data, "description", "");
				content.setText(description);
				// Postage is shown through String.valueOf on a float, so a stored 10 appears as
				// "10.0".
				float postage = CommonUtil.getFloatFieldValue(data, "postage", (float)0);
				this.postage.setText(String.valueOf(postage));
				
				JsonNode express_orders = data.get("express_orders");	
				if (express_orders != null) {
					if (express_orders.isArray()) {
						if (express_orders.size() > 0) {
							express_lst.setVisibility(View.VISIBLE);
							ArrayList<ExpList> expressdata = new ArrayList<ExpList>();
							int expid;
							int expType = 0;
							for (int i=0;i<express_orders.size();i++) {
								ExpList exp = CommonUtil.jsonToObj(express_orders.get(i).toString(), ExpList.class);
								expressdata.add(exp);
								expdata.add(exp.toString());
								expid = exp.id;
								// expType is overwritten on every pass, so the adapter gets the
								// value from the last order. That is 2 if the current account is
								// its receiver and 1 otherwise.
								if (exp.receiver.id == AccountUtil.getAccountID(this)) {									//the current account is the receiver
									expType = 2;
								} else {
									expType = 1;
								}
								if (expid != -1) {
									exp_id.add(expid);
								}
							}	
							ExpressDataAdapter adapter = new ExpressDataAdapter(this,0,expressdata,expType,10,null);
							express_lst.setAdapter(adapter);
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}			
		} else if (req_source == 4) {
			// Source 4 is a request for a goods item. It creates its own geocoder, fixes the type
			// at 1, and makes both type rows unclickable so the type cannot be changed.
			mSearch = GeoCoder.newInstance();
			mSearch.setOnGetGeoCodeResultListener(myGeo);
			setReqType(1);
			reqToCount = 1;
			
			rl_standard.setClickable(false);
			rl_custom.setClickable(false);
			
			userAvatar = intent.getStringExtra("avatar_thumb");
			
			int id = intent.getIntExtra("id", -1);
			name = intent.getStringExtra("nickname");
			if (id != -1 && name != null) {
				contactuser_id.add(id);
				addSelUser(name, String.valueOf(id));
			}
			
			activityId = intent.getIntExtra("activity_id", -1);
			String creatAt = intent.getStringExtra("created_at");
			// getCustomDate turns the "created_at" string into a short month and day for the
			// greeting text. It returns an empty string if the input is too short.
			creatAt = getCustomDate(creatAt);
			
			String goods_str = intent.getStringExtra("goods");
			Goods goods = new Goods();
			if (!TextUtils.isEmpty(goods_str)) {
				try {
					goods = CommonUtil.jsonToObj(goods_str, Goods.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			
			String goods_name;
			if (TextUtils.isEmpty(goods.name)) {
				goods_name = "";
			} else {
				goods_name = goods.name;
			}
			// A missing or unparsable goods payload leaves a blank Goods object, so goods_name
			// falls back to "" and the greeting still builds.
			content.setText("您好,我想要您" + creatAt + "发布的物品" + goods_name);
			float current_price = goods.current_price;
			
			hour.setText("24");
			hour_unit.setText("小时");
			
			findViewById(R.id.set_express).setVisibility(View.GONE);
			express_lst.setVisibility(View.VISIBLE);
			// The list is reused to show a single goods card, and the express attach section is
			// hidden. goodsInfo being non-null later makes checkRequestInfo pass it on as the
			// "goods" extra.
			goodsInfo = new GoodsAdapterInfo();
			goodsInfo.user_name = intent.getStringExtra("nickname");
			goodsInfo.account_type = intent.getIntExtra("account_type",0);
			goodsInfo.goods_name = goods_name;
			goodsInfo.goods_content = TextUtils.isEmpty(goods.content) ? "" : goods.content;
			goodsInfo.goods_url = "";
			if (goods.pictures != null) {
				if (goods.pictures.size() > 0) {
					goodsInfo.goods_url = goods.pictures.get(0).url;
				}
			}
			goodsInfo.create_at = intent.getStringExtra("created_at");
			goodsInfo.activity_id = activityId;
			ArrayList<GoodsAdapterInfo> goodsList = new ArrayList<GoodsAdapterInfo>();
			goodsList.add(goodsInfo);
			GoodsAdapter goodsadapter = new GoodsAdapter(this, goodsList);
			express_lst.setAdapter(goodsadapter);
		}
		TextView express_tips = (TextView) findViewById(R.id.exp_title2);
		express_tips.setOnClickListener(this);
	}

	// Reads the month from characters 0-1 and the day from characters 3-4, dropping one leading
	// zero from each. For example, "05-09 10:00" gives month "5" and day "9", so the result is
	// "5月9日".
	private String getCustomDate(String time) {
		if (!TextUtils.isEmpty(time)) {
			if (time.length() >= 5) {
				String month = time.substring(0, 2);
				if (month.indexOf("0") == 0) {
					month = month.substring(1);
				}
	
				String day = time.substring(3, 5);
				if (day.indexOf("0") == 0) {
					day = day.substring(1);
				}
				
				time = month + "月" + day + "日";
				return time;
			} 
		}
		return "";
	}
	
	// Switching to a different type while recipients are chosen asks for confirmation first.
	// Confirming (button 2) clears every selection and then applies the type. Button 1 leaves
	// everything as it was.
	private void checkReqType(final int reqtype) {
		if ((request_type != reqtype) && (contactuser_id.size() > 0)) {
			CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this,"",R.drawable.integral_exchange_btn_cancel,R.drawable.integral_exchange_btn_sure, 
					"修改请求类型将清空已选对象", new IDialogCallback() {					
				@Override
				public void onBtn2Click() {
					clearData();

					setReqType(reqtype);
				}			
				@Override
				public void onBtn1Click(){
				}
			});
			
			dialog.show();
			dialog.hideEditText();
			dialog.hideImageLayout();
			dialog.setContextCenter();
		} else {
			setReqType(reqtype);
		}
	}

	// Updates only the field and the radio images. It does not touch any selection, so callers
	// that need the selections cleared go through checkReqType.
	private void setReqType(int reqtype) {
		request_type = reqtype;

		CommonUtil.debug(TAG, "setReqType reqtype = "+reqtype);

		if (reqtype  == 0) {
			img_req_rd_0.setSelected(true);
			img_req_0.setSelected(true);
			img_req_rd_1.setSelected(false);
			img_req_1.setSelected(false);
		} else {
			img_req_rd_0.setSelected(false);
			img_req_0.setSelected(false);
			img_req_rd_1.setSelected(true);
			img_req_1.setSelected(true);
		}
	}

	// Same confirmation rule as checkReqType, but for changing the recipient source. Confirming
	// clears the selections and opens the picker for the new source.
	private void checkSourceType(final int type) {
		if ((data_source != type) && (contactuser_id.size() > 0)) {
			CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this,"",R.drawable.integral_exchange_btn_cancel,R.drawable.integral_exchange_btn_sure, 
					"修改请求对象将清空已选对象", new IDialogCallback() {					
				@Override
				public void onBtn2Click() {
					clearData();
					startSelectRequestUser(type);
				}			
				@Override
				public void onBtn1Click(){
				}
			});	
			
			dialog.show();
			dialog.hideEditText();
			dialog.hideImageLayout();
			dialog.setContextCenter();
		} else {
			startSelectRequestUser(type);
		}
	}
	

	// Records the source before launching the picker. Every value other than
	// RESULT_FROM_ARROUNDLIST opens the contacts picker.
	private void startSelectRequestUser(int type) {
		data_source = type;
		if (type == RESULT_FROM_ARROUNDLIST) {
			startRequestAround();
		} else {
			startContacts();
		}		
	}

	// Removes the first expdata entry whose parsed "id" equals id, and the first matching entry in
	// exp_id. Negative ids are ignored. When no orders remain, select_req_type goes back to -1.
	public void removeExpdata(int id) {
		if (id >= 0) {
			for (String s:expdata) {
				try {
					JsonNode temp = CommonUtil.jsonToNode(s);
					int exp_id = CommonUtil.getIntFieldValue(temp, "id", -1);
					if (id == exp_id) {
						expdata.remove(s);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
			
			for (int i=0;i<exp_id.size();i++) {
				if (id == exp_id.get(i)) {
					exp_id.remove(i);
					break;
				}
			}
			
			if (expdata.size() == 0) {
				select_req_type = -1;
			}
		}
	}

	// Opens the express list with the orders already attached. Its result comes back as
	// RESULT_FROM_EXPRESS and replaces expdata.
	private void startExpress() {
		Intent express = new Intent(this, ExpressActivity.class);
		express.putExtra("type", 0);
		express.putExtra("request_type", select_req_type);
		express.putStringArrayListExtra("data", expdata);
		startActivityForResult(express,RESULT_FROM_EXPRESS);
	}
	
	// Resets the tag layout state before a picker is opened, because the picker's result redraws
	// all tags from scratch.
	private void initReqSelectParams() {
		nameStr = "";
		needLine2 = false;
		noSpaceToAdd = false;
		addCount = 0;
	}
	
	// Passes the previous contact map and the current request type, so the contacts picker can
	// show what is already chosen.
	private void startContacts() {
		initReqSelectParams();
		
		Intent contact = new Intent(this, ContactsActivity.class);
		contact.putExtra("type", 3);
		contact.putExtra("data", contactreq_to.toString());
		contact.putExtra("request_type", request_type);
		contact.putExtra("title", R.string.select_contacts);
		startActivityForResult(contact,RESULT_FROM_ADDRESSBOOK);
	}
	
	private void startRequestAround() {
		initReqSelectParams();
			
		Intent aroundlist = new Intent(this, RequestAroundActivity.class);		
		aroundlist.putExtra("type", 3);
		// The previous filters and accounts are passed only after a nearby selection has set dis.
		// On the first launch, only request_type is sent.
		if (dis != -1) {
			aroundlist.putExtra("data", arroundreq_to.toString());
			aroundlist.putExtra("distance", dis);
			aroundlist.putIntegerArrayListExtra("identity", ide);
			aroundlist.putExtra("star_level", star);
			aroundlist.putExtra("gender", gender);
			aroundlist.putExtra("accounts", alldatalist);
		}
		aroundlist.putExtra("request_type", request_type);
		
		startActivityForResult(aroundlist,RESULT_FROM_ARROUNDLIST);
	}

	// Builds a new picker dialog on each call. Confirming copies the current pick into
	// hour/hour_unit or into postage, depending on which view tv is.
	private void setPickerViewData(final TextView tv, String[] data){
		dialogPicker = new CustomDialogPicker(this,data,new IDialogCallback() {
			
			@Override
			public void onBtn2Click() {
				setCurrentPicker(tv);
							
			}
			
			@Override
			public void onBtn1Click() {
				
			}
		});	
		if (!dialogPicker.isShowing()) {
			dialogPicker.show();
		}
	}

	// Splits the picked label into its number and its unit. For example, "15分钟" has no "小时", so
	// the unit is minutes and the number is "15". "24小时" gives "24" with the hour unit. For
	// postage, "30元" drops one character and gives "30".
	private void setCurrentPicker(TextView tv) {
		if (tv.equals(hour)) {
			String value = dialogPicker.getCurrentPick();
			String s = "";
			int n = value.indexOf("小时");
			if (n == -1) {
				s = "分钟";
			} else {
				s = "小时";
			}
			String number = value.substring(0, value.length()-2);
			hour.setText(number);
			hour_unit.setText(s);
		} else if (tv.equals(postage)) {
			String value = dialogPicker.getCurrentPick();
			String number = value.substring(0, value.length()-1);
			postage.setText(number);		
		}		
	}

	// Stops the location client and releases the geocoder when the activity is destroyed.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocClient != null) {
			mLocClient.stop();
		}		
		if (mSearch != null)
			mSearch.destroy();
	}

	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		
		// Bottom bar buttons for abandon and confirm. Their clicks arrive in onClick as ll_1 and
		// ll_2.
		setBottomButton(R.string.btn_abandon,R.string.btn_confirm,R.drawable.tabbottom_icon_giveup,R.drawable.tabbottom_icon_release);
		
	}

	// Single click handler for every view registered in initView, plus the two bottom buttons ll_1
	// and ll_2 set up by setCmdButtons.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.request_to_type:
			showReqInfomation();
			break;
		case R.id.rl_standard:
			checkReqType(0);
			break;
		case R.id.rl_custom:
			checkReqType(1);
			break;
		case R.id.selres_add:
			startSelect();
			break;
		case R.id.postage_unit:
			setPickerViewData(postage, market_postage_data);
			break;
		case R.id.hour_unit:
			setPickerViewData(hour, market_hour_data);
			break;
		case R.id.addr_city:
			startPickCity();
			break;
		case R.id.auto_get_addr:
			Intent intent = new Intent(RequestNewActivity.this,
					GetCustomAddressActivity.class);
			startActivityForResult(intent,RESULT_FROM_CUSTOM_ADDRESS);
			break;
		case R.id.addr_nearby:
			startActivityForResult(new Intent(this, RequestAddrDetailActivity.class).putExtra("latitude", mLatitude)
					.putExtra("longitude", mLongitude), RESULT_FROM_ADDRDETAIL);
			break;
		case R.id.exp_title2:
			CustomDialogPrompt promp = new CustomDialogPrompt(this, 0, 0, R.string.request_tips_express);
			promp.show();				
			break;	
		case R.id.btn_new_attach:
			startExpressRequest();
			break;
		case R.id.btn_old_attach:
			startExpress();
			break;
		// Abandoning asks for confirmation first. Only button 2 finishes the activity, and nothing
		// entered is kept.
		case R.id.ll_1:
			CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this,"",R.drawable.integral_exchange_btn_cancel,R.drawable.integral_exchange_btn_sure, 
					"如果放弃,所输入信息不保存", new IDialogCallback() {					
				@Override
				public void onBtn2Click() {
					RequestNewActivity.this.finish();
				}			
				@Override
				public void onBtn1Click(){
				}
			});
			
			dialog.show();
			dialog.hideEditText();
			dialog.hideImageLayout();
			dialog.setContextCenter();
			break;
		case R.id.ll_2:
			checkRequestInfo();
			break;
		default:
			break;
		}
	}
	
	private void showReqInfomation() {
		CommonUtil.debug(TAG, "showReqInfomation");
		CustomDialogPrompt dialog = new CustomDialogPrompt(this, 0, 0, R.string.request_tips_request_type);
		dialog.show();
	}

	// Opens the screen for creating a new express order, passing the current select_req_type as
	// "box". Its result comes back under request code 2002.
	private void startExpressRequest() {
		CommonUtil.debug(TAG, "startExpressRequest");
		Intent intent = new Intent(this, ExpressNewActivity.class);
		intent.putExtra("box", select_req_type);
		intent.putExtra("express_type", 9);
		startActivityForResult(intent, 2002);
	}

	// Expects the picked city as "province-city-district". For example, "A-B-C" sets province A,
	// city B and district C. Input with fewer than two hyphens makes substring throw.
	@Override
	protected void setAddrData() {
		super.setAddrData();
		String temp_city = cityPicker.getCurrentPick();
		int index = temp_city.indexOf("-");
		mCurrentProviceName = temp_city.substring(0, index);
		temp_city = temp_city.substring(index+1);
		index = temp_city.indexOf("-");
		mCurrentCityName = temp_city.substring(0,index);
		mCurrentDistrictName = temp_city.substring(index+1);
		addr_city.setText(mCurrentProviceName+mCurrentCityName+mCurrentDistrictName);	
	}

	// Checks the form in order: at least one recipient, a non-empty description, then a non-zero
	// expiry. The first failure shows a toast and stops there.
	private void checkRequestInfo() {
		screening = "";
		if (contactuser_id.size() <= 0) {
			showAlertDialog("请至少选择一个请求对象");
		} else {
			String description = content.getText().toString();
			if (description.equals("")) {
				showAlertDialog("请填写请求内容");
			} else {		
				String hourvalue = hour.getText().toString();
				String hourunit = hour_unit.getText().toString();
				int min = 0;	
				// The expiry is converted to minutes. For example, "2" with the hour unit gives
				// 120, and "15" with the minute unit gives 15. Any other unit, or an empty value,
				// leaves 0 and fails the check.
				if (hourunit.equals("小时")) {
					if (!hourvalue.equals("")) {
						min = Integer.parseInt(hourvalue)*60;
					} 
				} else if (hourunit.equals("分钟")) {
					if (!hourvalue.equals("")) {
						min = Integer.parseInt(hourvalue);
					} 
				}
				if (min == 0) {
					showAlertDialog("请选择有效时间");
				} else {
					String addrcity = addr_city.getText().toString();
					String addrdetl = addr_detl.getText().toString();
								
					request = new JSONObject();

					JSONObject appointment = new JSONObject();
					JSONObject take_address = new JSONObject();
					
					try {
						appointment.put("request_type", request_type);
						appointment.put("description", description);
						
						appointment.put("expires_in", min);
						// An empty postage field sends 0. Any other text is parsed as a float.
						if (!postage.getText().toString().equals("")) {
							appointment.put("postage", Float.parseFloat(postage.getText().toString()));
						} else {
							appointment.put("postage", 0);
						}
											
						if (dis != -1) {
							appointment.put("distance", dis);
							screening += dis + "米内";
						}
										
						// The identity array is built as a JSON string and then parsed back. The
						// labels are appended to screening with "/" separators, and the last
						// separator is removed afterwards.
						int size = ide.size();
												
						if (size>0) {
							String json = "{\"identity\":";
							json += "[";
							for (int i=0;i<size;i++) {
								json += ide.get(i);
								switch (ide.get(i)) {
								case 2:
									screening += "乐递员/";
									break;
								case 3:
									screening += "快递员/";
									break;
								case 4:
									screening += "乐递好友/";
									break;
								default:
									break;
								}
								if (i<size-1) {
									json += ",";
								}
							}
							// For example, with dis 500 and identities [2,3], screening is
							// "500米内乐递员/快递员/". After this step it becomes "500米内乐递员/快递员" followed
							// by a newline.
							screening = screening.substring(0,screening.length()-1);
							screening += "\n";
							json += "]}";
							JSONObject ide = new JSONObject(json);
							appointment.put("identity", ide.get("identity"));	
						} else {
							if (!screening.equals("")) {
								screening += "身份不限\n";
							}
						}
						// Star and gender share one bracket. With star 4 and gender 1 the summary
						// ends in "(4星男)". With star only it ends in "(4星)". With gender 0 only it
						// ends in "(女)".
						if (star != -1) {
							appointment.put("star_level", star);
							screening += "("+ star + "星";
						}
						
						if (gender != -1) {
							if (screening.indexOf("星") == -1) {
								screening += "(";
							}
							appointment.put("gender", gender);
							switch (gender) {
							case 0:
								screening += "女)";
								break;
							case 1:
								screening += "男)";
								break;
							default:
								break;
							}
						} else {
							if (screening.indexOf("星") != -1) {
								screening += ")";
							}
						}
						
						// Every recipient id is sent as "request_account_ids", in the order they
						// were added to contactuser_id.
						JSONArray ids = new JSONArray();
						for (int id : contactuser_id) {
							ids.put(id);
						}	
						appointment.put("request_account_ids", ids);
						
						if ((mLatitude > 0) && (mLongitude > 0)) {
							// Builds a JSON array holding [longitude, latitude], longitude first.
							String coor = "{\"coordinate\":";
							coor += "[";
							coor = coor + mLongitude+","+mLatitude;
							
							coor += "]}";
							JSONObject coord = new JSONObject(coor);
							appointment.put("coordinate", coord.get("coordinate"));
						}
	
						// take_address gets province, city and district only when a city is shown,
						// and addr plus detail only when a street is entered. It is added to the
						// appointment only when at least one of these was set.
						if (!addrcity.equals("")) {
							take_address.put("province", mCurrentProviceName);
							take_address.put("city", mCurrentCityName);
							take_address.put("district", mCurrentDistrictName);
						}
	
						if (!addrdetl.equals("")) {
							take_address.put("addr", addrcity+addrdetl);
	
							take_address.put("detail", addrdetl);
						}
	
						if (take_address.length()>0) {
							appointment.put("take_address", take_address);
						}
						
						if (exp_id.size() > 0) {
							JSONArray express_order_ids = new JSONArray();
							for (int id : exp_id) {
								express_order_ids.put(id);
							}
							appointment.put("express_order_ids", express_order_ids);
						}
						
						if (activityId != -1) {
							appointment.put("activity_id", activityId);
						}

						request.put("appointment", appointment);
											
						// The built appointment is passed to RequestDetail as a JSON string. The
						// summary extras go along with it only for display there. Request code 3
						// is what onActivityResult watches for.
						Intent req = new Intent(RequestNewActivity.this,RequestDetail.class);
						req.putExtra("data", request.toString());
						// The "username" extra shows the filter summary for a nearby selection,
						// and the comma-separated names otherwise.
						req.putExtra("username", screening.equals("")?name:screening);
						req.putExtra("name", name);
						req.putExtra("count", allUserCount);
						if (userAvatar != null) {
							req.putExtra("avatar_thumb", userAvatar);
						}
						req.putExtra("point_level", userPoint);
	
						if (expdata.size()>0) {
							req.putStringArrayListExtra("express_orders", expdata);
							req.putExtra("select_req_type", select_req_type);
						}
						if (goodsInfo != null) {
							try {
								req.putExtra("goods", CommonUtil.objToJson(goodsInfo));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						startActivityForResult(req,3);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}		
			}		
		}
	}
	
	private void showAlertDialog(String info) {
		CustomToast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	
	// Always returns true without reading the bundle.
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	// Sets up the location client for a high-accuracy bd09ll fix with GPS on and full address, and
	// creates the geocoder used by the street watcher. The listener is registered before start so
	// that the first fix is not missed.
	private void initLocation() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// The request interval is 1000 ms, but the listener stops the client after its first
		// callback, so in practice a single fix is taken.
		option.setScanSpan(1000);
		option.setAddrType("all");

		mLocClient.setLocOption(option);

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(myGeo);
		mLocClient.start();
	}

	// Receives the results of the geocode calls made by twAddrDetail.
	public class MyGeoListenner implements OnGetGeoCoderResultListener {
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result != null) {
				if (result.error != SearchResult.ERRORNO.NO_ERROR) {

				}
			}
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

		}
	}

	/**
	 * 显示请求定位的结果
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {			

			// Coordinates are stored from every fix type. Province, city, district and street are
			// only filled in for a network fix.
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();

			// 161: network location result, which carries the address
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				mCurrentProviceName = location.getProvince();
				mCurrentCityName = location.getCity();
				mCurrentDistrictName = location.getDistrict();
				addr_city.setText(mCurrentProviceName+mCurrentCityName+mCurrentDistrictName);
				addr_detl.setText(location.getStreet());
			} 
					
			mLocClient.stop();
			
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
    // Adds one recipient tag to whichever row is current, placed to the right of that row's last
    // TextView. It keeps track of the text length so that it can wrap to the second row, or end
    // with a "等N人" count tag once space runs out. After noSpaceToAdd is set, later calls do
    // nothing.
    private void addSelUser(String user,String user_id) {
    	if (!noSpaceToAdd) {
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	    			RelativeLayout.LayoutParams.WRAP_CONTENT,
	    			RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	
	    	int count;
	    	View tv;
	    	// needLine2 switches every later tag to the second row. Tag ids restart from 1 in each
	    	// row, because the RIGHT_OF rules are resolved inside their own RelativeLayout.
	    	RelativeLayout rl_select = selresult;
	    	if (needLine2) {
	    		rl_select = selresult2;
	    	} 
	    	count = rl_select.getChildCount();
	    	tv = rl_select
	    	.getChildAt(count - 1);
	    	
	    	if (tv instanceof TextView) {
	    		int id = tv.getId();
	    		lp.addRule(RelativeLayout.RIGHT_OF, id);
	    	}
	
	    	lp.setMargins(0, 0, 0, 0);
	    	TextView newtxt = new TextView(this);
	    	// Only the first tag of the first row is shown without the "● " prefix. The first tag
	    	// of the second row, and every tag after it, gets the prefix.
	    	if ((count == 0) && (!user_id.equals(addAllUserId))) {
	    		if (rl_select.equals(selresult)) {
	    			newtxt.setText(user);
	    			nameStr += user;
	    		} else {
	    			newtxt.setText("● " + user);
	    			nameStr += "● " + user;
	    		}
	    	} else {
	    		newtxt.setText("● " + user);
	    		nameStr += "● " + user;
	    		
	    		// Length checks use the text placed on the current row. Below 32 characters, a
	    		// second-row tag is turned into the count tag once the length passes 24. The count
	    		// id always becomes the count tag.
	    		int length = nameStr.length();
				
				CommonUtil.debug(TAG, "nameStr = "+nameStr+", length = "+length+", userid = "+user_id);
				if (length < 32) {
					if (((length > 24) && needLine2)||user_id.equals(addAllUserId)) {
						newtxt.setText(allUserCount);
						newtxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.request_bth_number_bg));
						noSpaceToAdd = true;
					}				
				} else {				
					if (user_id.equals(addAllUserId)) {
						newtxt.setText(allUserCount);
						newtxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.request_bth_number_bg));
						noSpaceToAdd = true;
					} else {
						// At 32 characters or more on the first row, the same user is re-added on
						// the second row. nameStr is reset first, the remove button is moved to
						// the bottom, and this call returns so the tag is added only once.
						needLine2 = true;
						nameStr = "";
						addSelUser(user, user_id);				
						LinearLayout.LayoutParams add_lp = (LinearLayout.LayoutParams)delete_all.getLayoutParams();
						add_lp.gravity = Gravity.BOTTOM;
						delete_all.setLayoutParams(add_lp);
												
						selresult2.setVisibility(View.VISIBLE);
						return;
					}
				}
	    	}
	    	newtxt.setTextColor(getResources().getColor(R.color.request_new_title));
	    	newtxt.setTextSize(11f);
	    	newtxt.setPadding(5, 2, 5, 2);
	    	newtxt.setGravity(Gravity.CENTER);
	    	// The id is the row's child count plus one, which makes it unique within the row. The
	    	// next tag uses it for its RIGHT_OF rule.
	    	int id = count + 1;
	    	newtxt.setId(id);
	    	newtxt.setTag(user_id);
	    	rl_select.addView(newtxt, lp);
	    	
			// Once addCount reaches reqToCount and the two rows hold more views than reqToCount,
			// the count tag is appended. With reqToCount above 0 it reads "等" + reqToCount + "人".
			// Otherwise it uses the total number of views.
			addCount ++;
			if ((addCount >= reqToCount) && ((selresult.getChildCount() + selresult2.getChildCount()) > reqToCount)) {
				if (reqToCount > 0) {
					allUserCount = "等" + reqToCount + "人";
				} else {
					allUserCount = "等" + (selresult.getChildCount() + selresult2.getChildCount()) + "人";
				}
				addSelUser(allUserCount, addAllUserId);
			}
	
	    	    	
    	}
    }
    
    // Resets all recipient filters, both id maps, the chosen ids and both tag rows, and then the
    // layout state. The type and source dialogs call it before applying a change.
    private void clearData() {
		dis = -1;
		gender = -1;
		star = -1;
		ide.clear();
		alldatalist = "";
		arroundreq_to = new JSONObject();
		contactreq_to = new JSONObject();
		contactuser_id.clear();
		
		selresult.removeAllViews();
		selresult2.removeAllViews();
		
		initReqSelectParams();
    }
    
	// Request code 3 is RequestDetail. Any result other than cancel is passed up, and this
	// activity finishes. For all other requests, only result code 11 with non-null data is
	// handled, and it is routed by request code.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 3) {
			if (resultCode != RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
		} else if (resultCode == 11) {
			if (data != null) {
				switch (requestCode) {
				// A nearby selection replaces the recipients. The "name" extra holds a JSON map of
				// id to nickname. Each entry becomes a tag and a recipient id, and the distance,
				// identity, star and gender filters are read back as numeric strings.
				case RESULT_FROM_ARROUNDLIST: 
					String json = data.getStringExtra("name");
					userAvatar = data.getStringExtra("avatar_thumb");
					userPoint = data.getFloatExtra("point_level", 0.0f);
					reqToCount = data.getIntExtra("count", -1);
					allUserCount = "等" + reqToCount + "人";
					alldatalist = data.getStringExtra("data");
					contactuser_id.clear();
					name = "";		
					selresult.removeAllViews();
					selresult2.removeAllViews();
					// Names are gathered as "A,B," and the trailing comma is removed at the end,
					// giving "A,B".
					if (!json.equals("")) {
						try {
							arroundreq_to = new JSONObject(json);			
							Iterator<String> iter = arroundreq_to.keys();		
							String currentName;
							String id;
							while (iter.hasNext()) {
				
								id = iter.next();	
								currentName = arroundreq_to.getString(id);						
								name += (currentName+",");
								addSelUser(currentName, id);
								contactuser_id.add(Integer.parseInt(id));
								
							}
							if (name.indexOf(",")>=0) {
								name = name.substring(0, name.length()-1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}		
					}
					// The "distance", "star_level" and "gender" extras must hold integer strings.
					// Integer.parseInt throws on a missing or non-numeric value.
					String s_dis = data.getStringExtra("distance");
					dis = Integer.parseInt(s_dis);
		
					ide = data.getIntegerArrayListExtra("identity");
					String s_ide = getUserTypeString(ide);
		
					star = Integer.parseInt(data.getStringExtra("star_level"));
					String s_star = getStarString(star);
		
					gender = Integer.parseInt(data.getStringExtra("gender"));
					String gend = getGenderString(gender);
					String userCondition = " " + s_dis + "米内" + s_ide;
					if (!s_star.isEmpty()) {
						userCondition +=  "(" + s_star;
					}
					if (!gend.isEmpty()) {
						if (userCondition.indexOf("(") == -1) {
							userCondition +=  "(";	
						}
						userCondition += gend+")";	
					} else {
						if (userCondition.indexOf("(") != -1) {
							userCondition += ")";	
						}
					}
					data_source = RESULT_FROM_ARROUNDLIST; 
					break;

				case RESULT_FROM_ADDRESSBOOK: 
					// A contacts selection replaces the recipients and stores the returned map in
					// contactuser_id and contactreq_to. The tags and the name list are cleared
					// only after the JSON has parsed.
					json = data.getStringExtra("name");
					reqToCount = data.getIntExtra("count", -1);
					userAvatar = data.getStringExtra("avatar_thumb");
					userPoint = data.getFloatExtra("point_level", 0.0f);

					allUserCount = "等" + reqToCount + "人";

					CommonUtil.debug(TAG, "json = "+json+", count = "+reqToCount);
					if (!json.equals("")) {
						try {
							JSONObject newpbj = new JSONObject(json);
							contactreq_to = newpbj;
							Iterator<String> iter2 = contactreq_to.keys();		
							String currentName;
							String newid;
							
							contactuser_id.clear();
							name = "";		
							selresult.removeAllViews();
							selresult2.removeAllViews();
							while (iter2.hasNext()) {			
								newid = iter2.next();
								// Each pass adds a separator and a trailing comma, then removes
								// the last character. For example, "A" followed by "B" becomes
								// "A,B," and then "A,B".
								if (!name.isEmpty()) {
									name += ",";	
								}
								currentName = contactreq_to.getString(newid);						
								name += (currentName+",");
								addSelUser(currentName, newid);
								contactuser_id.add(Integer.parseInt(newid));
								name = name.substring(0, name.length()-1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					data_source = RESULT_FROM_ADDRESSBOOK; 
					break;

				// A street picked near the current coordinates replaces the detail field. A null
				// result leaves the field unchanged.
				case RESULT_FROM_ADDRDETAIL:
					String resdata = data.getStringExtra("data");
					if (resdata != null) {
						addr_detl.setText(resdata);
					}
					break;
				case RESULT_FROM_EXPRESS: 
					// This replaces expdata with the returned list, and exp_id and jsonList are
					// rebuilt from it, so only the returned entries stay listed in the adapter.
					expdata = data.getStringArrayListExtra("data");
					select_req_type = data.getIntExtra("request_type", -1);
					CommonUtil.debug(TAG, "expdata = "+expdata+", select_type = "+select_req_type);
					exp_id.clear();
					jsonList.clear();
					// Duplicate ids are added to exp_id only once. Every parsed node with an id is
					// still added to jsonList. The adapter is rebuilt only when the returned list
					// is non-empty.
					if (expdata.size()>0) {
						for (String s:expdata) {
							try {
								JsonNode temp = CommonUtil.jsonToNode(s);
								int id = CommonUtil.getIntFieldValue(temp, "id", -1);
								if (id != -1) {
									boolean isSel = false;
									for (int seled_id : exp_id) {
										if (id == seled_id) {
											isSel = true;
											break;
										}
									}
									if (isSel == false) {
										exp_id.add(id);
									}
									jsonList.add(temp);
								}
								
							} catch (IOException e) {
								e.printStackTrace();
							}					
						}	
						
						express_lst.setVisibility(View.VISIBLE);
						ExpressAdapter adapter = new ExpressAdapter(this,0,jsonList,select_req_type,9);
						express_lst.setAdapter(adapter);
					}
					break;
				case RESULT_FROM_CUSTOM_ADDRESS:
					// Fills the address fields from the picked LediLocation JSON. The coordinates
					// are read even when no address string came back, in which case they default
					// to 0.
					if ((resultCode == 11) && (data != null)) {
						String addr = data.getStringExtra("data");
						if (!TextUtils.isEmpty(addr)) {
							try {
								LediLocation address = CommonUtil.jsonToObj(addr, LediLocation.class);
								mCurrentProviceName  = address.province;
								mCurrentCityName = address.city;
								mCurrentDistrictName = address.district;
								addr_city.setText(mCurrentProviceName+mCurrentCityName+mCurrentDistrictName);
								addr_detl.setText(address.detail);
							} catch (IOException e) {
								e.printStackTrace();
							}

						} 
						// Coordinates from the address picker replace the GPS fix.
						mLongitude = data.getDoubleExtra("longitude", 0);
						mLatitude = data.getDoubleExtra("latitude", 0);
					}
					break;
				// Request code 1004 carries the full city name and its separate province, city and
				// district parts, which replace the current address values.
				case 1004:
					String city = data.getStringExtra("city_dist_fullname");
					addr_city.setText(city);
					mCurrentProviceName  = data.getStringExtra("city_dist_province");
					mCurrentCityName = data.getStringExtra("city_dist_city");
					mCurrentDistrictName = data.getStringExtra("city_dist_dist");
					break;
				// A newly created express order comes back wrapped under "data". Its JSON is added
				// to expdata, and its id to exp_id when present. A "box" other than -1 updates
				// select_req_type.
				case 2002:
					String express = data.getStringExtra("data");
					CommonUtil.debug(TAG, "express = " + express);
					if (!TextUtils.isEmpty(express)) {
						JsonNode expressNode = null;
						try {
							expressNode = CommonUtil.jsonToNode(express).get("data");
							// With no "data" node, the case is left before anything is added, so
							// the list is not redrawn.
							if (expressNode == null) {
								break;
							}
							expdata.add(expressNode.toString());
							
							int id = CommonUtil.getIntFieldValue(expressNode, "id", -1);
							if (id != -1) {
								exp_id.add(id);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}	
						
						int box = data.getIntExtra("box", -1);
						if (box != -1) {
							select_req_type = box;
						}
						 
						jsonList.add(expressNode);
						
						express_lst.setVisibility(View.VISIBLE);
						ExpressAdapter adapter = new ExpressAdapter(this,0,jsonList,select_req_type,9);
						express_lst.setAdapter(adapter);
					}
					break;
				default:
					break;
				}
			} 
		}
	}

	// Joins the labels of identity codes 2, 3 and 4 with "/" and drops the last character. For
	// example, [2,4] gives "乐递员/乐递好友", and an empty list gives "身份不限".
	private String getUserTypeString(ArrayList<Integer> ide) {
		String s_ide = "";
		if (ide.size() == 0) {
			s_ide = "身份不限";
		} else {
			for (int id:ide) {
				switch (id) {
				case 2:
					s_ide += "乐递员/";
					break;
				case 3:
					s_ide += "快递员/";
					break;
				case 4:
					s_ide += "乐递好友/";
					break;
				default:
					break;
				}
			}
			s_ide = s_ide.substring(0,s_ide.length()-1);
		}
		return s_ide;
	}	

	// Returns "" for -1 and, for example, "3星" for 3.
	private String getStarString(int star) {
		String s_star = "";
		if (star == -1) {
			s_star = "";
		} else {
			s_star = star + "星";
		}
		return s_star;
	}

	// Returns "" for any negative value, "女" for 0 and "男" for every other value.
	private String getGenderString(int gender) {
		String s_gend = "";
		if (gender < 0) {
			s_gend = "";
		} else {
			if (gender == 0) {
				s_gend = "女";	
			} else {
				s_gend = "男";
			}
		}
		return s_gend;
	}
	
	// Asks where recipients should come from. Button 1 goes to contacts and button 2 to nearby
	// users, and both go through checkSourceType.
	private void startSelect() {
		CommonUtil.debug(TAG, "startSelect");
		CustomDialog dialog = new CustomDialog(this,R.string.request_new_add,R.string.request_new_from_contact_list,R.string.request_new_from_around,new IDialogCallback() {
				
			@Override
			public void onBtn2Click() {
				checkSourceType(RESULT_FROM_ARROUNDLIST);
			}
			
			@Override
			public void onBtn1Click() {				
				checkSourceType(RESULT_FROM_ADDRESSBOOK);
			}
		});		
		dialog.show();
	}
}
