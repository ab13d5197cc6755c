/*
 * Shows nearby users and stations as markers on a Baidu map, lets the user filter them, and opens
 * dialer, chat or new-request screens from a marker's popup. onActivityCreated sets up the map,
 * its listeners, the filter controls and the location client, and setUserVisibleHint starts or
 * stops location requests. Each fix is stored in mLatitude/mLongitude and triggers getArroundData,
 * which builds a query from the filter fields and queues a GET through the host RequestActivity.
 * showAroundMark turns a response into markers titled with a type prefix plus an id, and the
 * marker click listener parses that title back to find the matching JSON node. The layout must be
 * inflated into v before onActivityCreated runs, because every findViewById goes through it.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.eltatix.ledi.ChatActivity;
import com.eltatix.ledi.MapInfoActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.RequestActivity;
import com.eltatix.ledi.RequestAroundActivity;
import com.eltatix.ledi.RequestNewActivity;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.LruImageCache;
import com.eltatix.view.BaiduMapZoomControlView;
import com.eltatix.view.CustomDialogMultiPicker;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.IDialogCallback;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class FragmentBaiduMapBase extends BaseFragment implements 
             View.OnClickListener{       

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG="Acme--App--"+getClass().getSimpleName();
	/**
	 * Assigned by casting getActivity() in onActivityCreated, so this fragment can only be hosted
	 * by a RequestActivity; it also supplies the shared request parameter list and the request
	 * queue.
	 */
	private RequestActivity mContext;
	// 地图相关
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	private BitmapDescriptor mCurrentMarker;
	private BaiduMapZoomControlView mZoomControlView;
	/**
	 * Latitude and longitude of the last fix. Both stay 0 until the first location callback, so
	 * the recentre button points at 0,0 before then.
	 */
	private double mLatitude;
	private double mLongitude;
	/**
	 * Markers added by showAroundMark, with titles like "user42" or "station7". The click listener
	 * only opens a popup for a marker found in this list.
	 */
	private ArrayList<Marker> mMarkList=new ArrayList<Marker>();
	private LinearLayout screening;
	private View mapMask;
	/**
	 * Set whenever a location request starts.
	 */
	long startTime;
	long costTime;
	/**
	 * Image laid over the map that shows the last cached snapshot (see showFakedMap and
	 * snapshotMap).
	 */
	private ImageView faked_map_mask;
	//定位相关
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Only the first fix animates the camera, so later fixes don't pull the map away from where
	 * the user has panned.
	 */
	private boolean isFirstLoc = true; // 是否首次定位
	private View v;
	//view
	private TextView distance_text;
	private TextView identity_text;
	private TextView star_level_text;
	private TextView gender_text;
	//Picker
	private CustomDialogPicker dialogPicker;
	/**
	 * Filter state sent by getArroundData: distance is always sent, while star and gender are sent
	 * only when they differ from defaults ("-1").
	 */
	private String cur_dis="1000";
	private String cur_star="-1";
	private String cur_gend="-1";
	/**
	 * Numeric identity codes from addIdeId, sent as a comma-joined list.
	 */
	private ArrayList<Integer> cur_ide=new ArrayList<Integer>();
	private CustomDialogMultiPicker dialogMultiPicker;
	/**
	 * Labels picked in the multi picker; the same list is handed to the dialog and read back in
	 * its confirm callback.
	 */
	private ArrayList<String> idPickers=new ArrayList<String>();
	//button
	private ImageView to_list;
	private ImageView show_screening;
	private ImageView location;
	private ImageView tips;
	private RelativeLayout distance;
	private RelativeLayout identity;
	private RelativeLayout star_level;
	private RelativeLayout gender;
	//baidu popup
	private InfoWindow mInfoWindow;
	private ImageView phone;
	private ImageView message;
	private ImageView request;
	/**
	 * Sentinel meaning "no filter"; also the value getIntFieldValue returns for a missing id, so a
	 * node without an id yields a title like "user-1".
	 */
	private String defaults="-1";
	private String GENDER_MALE="1";
	private String GENDER_FEMALE="0";
	/**
	 * Markers with this title are ignored by the click listener.
	 */
	private String MARKER_SELF="-2";
	/**
	 * Latest nodes from the "accounts" and "express_sites" arrays; the click listener searches
	 * them by id.
	 */
	private ArrayList<JsonNode> arounduser=new ArrayList<JsonNode>();
	private ArrayList<JsonNode> aroundstation=new ArrayList<JsonNode>();
	/**
	 * Title prefixes that tell the click listener which list to search and how many characters to
	 * strip before parsing the id.
	 */
	private String TYPE_USER="user";
	private String TYPE_STATION="station";
	private SDKReceiver mReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreateView .........");
		super.onCreateView(inflater, container, savedInstanceState);

		v=inflater.inflate(R.layout.fragment_baidu_map, container, false);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Wires the map, the marker and map click handling, the filter controls and the location
		// client; location only starts later, from startRequestLocation.
		super.onActivityCreated(savedInstanceState);
		
		//全局渲染
		mContext = (RequestActivity) getActivity();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		mReceiver = new SDKReceiver();
		mContext.registerReceiver(mReceiver, iFilter);

		//百度地图渲染

		faked_map_mask=(ImageView)v.findViewById(R.id.faked_map_mask);
		mMapView = (MapView) v.findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// The built-in zoom buttons are hidden and the custom control, when present in the layout,
		// drives the map.
		mMapView.showZoomControls(false);//百度内置zoomContro
		// 自定义顶zoomcontrol
		mZoomControlView = (BaiduMapZoomControlView) v.findViewById(R.id.zoom_control_view);
		if (mZoomControlView != null){
			mZoomControlView.setMapView(mMapView);
		}		
		mMapView.showScaleControl(true);
		// The scale control is moved only after the map has loaded.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				mMapView.setScaleControlPosition(new Point(40, 60));
			}
		});
		// Compass mode with direction shown; mCurrentMarker is still null here, so the location
		// icon is the SDK default.
		mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setMyLocationConfigeration(
				new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
		// Starts at zoom level 16 before any fix arrives.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.0f);
		mBaiduMap.setMapStatus(msu);

		//popup指示物的点击事件
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() 
		{
			@SuppressLint("NewApi") @Override
			public boolean onMarkerClick(Marker marker) {
  
				// Checks identity against mMarkList, then splits on the title prefix. "user42"
				// contains "user", so substring(4) gives 42; "station7" does not, so the else
				// branch takes substring(7) and gets 7.
				if(!marker.getTitle().equals(MARKER_SELF)){
					for(int i=0;i<mMarkList.size();i++){  			
						Marker mark=mMarkList.get(i);
						if (marker.equals(mark)) {
							String str=mark.getTitle();
  							if(str.indexOf(TYPE_USER)!=-1){
  							 final int markId=Integer.parseInt(str.substring(TYPE_USER.length()));
  							for (JsonNode jsonNode : arounduser) {
								if(CommonUtil.getIntFieldValue(jsonNode, "id", -1)==markId){
									// A fresh popup view is inflated on each click and filled from
									// the JSON node whose id matches the title.
									View convertView=View.inflate(mContext, R.layout.map_popup_layout, null);
									GlideCircleImageView head=(GlideCircleImageView)convertView.findViewById(R.id.img_head);
									TextView name=(TextView)convertView.findViewById(R.id.txt_user);
									TextView exp_comp=(TextView)convertView.findViewById(R.id.txt_company);
									// Users have no company line; the company text is removed and
									// the placeholder is made invisible but still takes space.
									exp_comp.setVisibility(View.GONE);
									TextView exp_comp1=(TextView)convertView.findViewById(R.id.txt_only_placeholder);
									exp_comp1.setVisibility(View.INVISIBLE);
									RatingBar rating=(RatingBar)convertView.findViewById(R.id.rbar_credit);
									final String nickname=CommonUtil.getStringFieldValue(jsonNode, "nickname", "");
									name.setText(nickname);
									name.setFocusable(true);
									name.setFocusableInTouchMode(true);
									name.setHorizontallyScrolling(true);
									int defaultimg =0;
		    				 	      	final int gender = CommonUtil.getIntFieldValue(jsonNode, "gender", -1);
		    				 	      	if(gender==1) defaultimg = R.drawable.portrait_man;
		    				 	      	else defaultimg = R.drawable.portrait_man;
		    				 	      	String avatar=CommonUtil.getStringFieldValue(jsonNode, "avatar_thumb","");
		    				 	      	ImageUtil.setImageUrlAndBorder(head, 
												  avatar, defaultimg,
												  R.drawable.portrait_intimate_0);
									final int account_type=CommonUtil.getIntFieldValue(jsonNode, "account_type", 0);
									AccountUtil.setAccountTypeDrawable(account_type, name);
									float level = CommonUtil.getFloatFieldValue(jsonNode, "point_level", 0.0f);
									rating.setRating(level);
									phone=(ImageView)convertView.findViewById(R.id.phone);
									String tel_call=CommonUtil.getStringFieldValue(jsonNode, "tel_call","");
									// Dialing is enabled only when the node has a tel_call number.
									phone.setEnabled(TextUtils.isEmpty(tel_call)?false:true);
									// Values travel as view tags so that the single shared
									// phoneClick, messageClick and requestClick listeners can
									// serve any popup.
									phone.setTag(R.id.phone_number, tel_call);
									phone.setOnClickListener(phoneClick);
									message=(ImageView)convertView.findViewById(R.id.message);
									final String tel_msg=CommonUtil.getStringFieldValue(jsonNode, "tel_msg","");
									message.setEnabled(TextUtils.isEmpty(tel_msg)?false:true);
									message.setTag(R.id.msg_to_username, CommonUtil.getStringFieldValue(jsonNode, "username", ""));
									message.setTag(R.id.msg_to_nick, nickname);
									message.setTag(R.id.msg_to_emoid,
												   CommonUtil.getStringFieldValue(jsonNode, "easemob_uid", ""));
				   				 	message.setTag(R.id.msg_to_avator, avatar);
				   				 	message.setTag(R.id.msg_to_account_type, account_type);
				   				 	message.setTag(R.id.msg_to_tel, tel_msg);
				   				 	message.setTag(R.id.marker_id, markId);
									message.setOnClickListener(messageClick);
									request=(ImageView)convertView.findViewById(R.id.invited);
									// An id of -1 means the node had no id, so a new request
									// cannot be addressed to it.
									if(markId==-1) request.setEnabled(false);
									request.setTag(R.id.marker_id, markId);
									request.setTag(R.id.msg_to_nick, nickname);
									request.setOnClickListener(requestClick);
									// For account_type 5 both chat and request are disabled,
									// whatever the other fields hold.
									if(account_type==5){
									    message.setEnabled(false);
									    request.setEnabled(false);
								    }
									LatLng ll =marker.getPosition(); 
									MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
									// The popup is anchored at the marker with a y offset of -120
									// so it sits above the icon; the map is recentred on the
									// marker before it is shown.
									mInfoWindow = new InfoWindow(convertView,ll,-120);
									mBaiduMap.setMapStatus(u);
									mBaiduMap.showInfoWindow(mInfoWindow);
									// Stops at the first node with a matching id.
									break;
								}
							}
  							}else{//展示驿站的popup
  								// Station popups show the logo, company and site name and the
  								// evaluate_level rating; only the service phone can be enabled.
  								final int markId=Integer.parseInt(str.substring(TYPE_STATION.length()));
								for (JsonNode jsonNode : aroundstation) {
									if(CommonUtil.getIntFieldValue(jsonNode, "id", -1)==markId){
										View convertView=View.inflate(mContext, R.layout.map_popup_layout, null);
										
										GlideCircleImageView head=(GlideCircleImageView)convertView.findViewById(R.id.img_head);
										String logo_url=CommonUtil.getStringFieldValue(jsonNode, "logo_url", "");
										ImageUtil.setImageUrlAndBorder(head, logo_url,
												R.drawable.express_icon_expressdefaulthead,
												R.drawable.portrait_intimate_no_intimacy);
										TextView name=(TextView)convertView.findViewById(R.id.txt_user);
										RatingBar rating=(RatingBar)convertView.findViewById(R.id.rbar_credit);
										TextView exp_comp=(TextView)convertView.findViewById(R.id.txt_company);
										String com_nam=CommonUtil.getStringFieldValue(jsonNode, "company_name", "");
										exp_comp.setText(com_nam);
										exp_comp.setVisibility(View.VISIBLE);
										final String site_name=CommonUtil.getStringFieldValue(jsonNode, "site_name", "");
										name.setText(site_name);
										float level = CommonUtil.getFloatFieldValue(jsonNode, "evaluate_level", 0.0f);
										rating.setRating(level);
										phone=(ImageView)convertView.findViewById(R.id.phone);
										String tel_call=CommonUtil.getStringFieldValue(jsonNode, "service_tel","");
										phone.setEnabled(TextUtils.isEmpty(tel_call)?false:true);
										phone.setTag(R.id.phone_number, tel_call);
										phone.setOnClickListener(phoneClick);
										message=(ImageView)convertView.findViewById(R.id.message);
										// Chat and request are always disabled for stations.
										message.setEnabled(false);
										request=(ImageView)convertView.findViewById(R.id.invited);
										request.setEnabled(false);
										LatLng ll =marker.getPosition(); 
										MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
										mBaiduMap.setMapStatus(u);
										mInfoWindow = new InfoWindow(convertView,ll,-120);
										mBaiduMap.showInfoWindow(mInfoWindow);
										break;
									}
								}
  							} 
						}
					}
				}

				// Returns true even for ignored markers, so the SDK does no default handling of
				// marker clicks.
				return true;
			}
		});  
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// POI clicks are not consumed.
				return false;
			}
			@Override
			public void onMapClick(LatLng position) {
				// Tapping empty map closes any popup and refreshes the cached snapshot.
				clearInfoWindow();
				snapshotMap();
			}
		});

		// 初始化控件
		initView();
		//发起定位
		initlocation(); 			
	}
	/**
	 * Caches a bitmap of the map under the fixed key that showFakedMap reads; if the mask is
	 * already visible it is updated at once.
	 */
	public void snapshotMap(){
		mBaiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				CommonUtil.debug(TAG,"mBaiduMap snapshot");
				LruImageCache.getInstance().putBitmap("mapview.baidu.snapshot.png", bitmap);
				if(faked_map_mask.getVisibility()==View.VISIBLE)
					faked_map_mask.setImageBitmap(bitmap);
			}
		});
	}
	/**
	 * Binds the filter and navigation controls to this fragment's onClick; it must run after v has
	 * been inflated.
	 */
	private void initView() {

		to_list=(ImageView)v.findViewById(R.id.to_around_list);//进入列表显示
		to_list.setOnClickListener(this);   
		screening=(LinearLayout)v.findViewById(R.id.screening);//全部筛选列表
		show_screening=(ImageView)v.findViewById(R.id.show_screening);//控制筛选列表显示和关闭
		show_screening.setOnClickListener(this);
		location=(ImageView)v.findViewById(R.id.img_position);//回到当前位置
		location.setOnClickListener(this);
		tips=(ImageView)v.findViewById(R.id.img_tips);//地图显示说明
		tips.setOnClickListener(this);
		distance=(RelativeLayout)v.findViewById(R.id.distance);//设置距离选项
		distance.setOnClickListener(this);
		distance_text=(TextView)v.findViewById(R.id.distance_text);
		identity=(RelativeLayout)v.findViewById(R.id.identity);//设置身份选项
		identity.setOnClickListener(this);
		identity_text=(TextView)v.findViewById(R.id.identity_text);
		star_level=(RelativeLayout)v.findViewById(R.id.star_level);//设置星级
		star_level.setOnClickListener(this);
		star_level_text=(TextView)v.findViewById(R.id.star_level_text);
		gender=(RelativeLayout)v.findViewById(R.id.gender);//设置性别
		gender.setOnClickListener(this);
		gender_text=(TextView)v.findViewById(R.id.gender_text);
		mapMask=v.findViewById(R.id.map_mask);
		mapMask.setOnClickListener(this);
	}
	private void clearInfoWindow(){
		mBaiduMap.hideInfoWindow();
	}  
	/**
	 * A new single-choice dialog is built on every tap; only the confirm button (btn2) applies the
	 * pick.
	 */
	private void setPickerViewData(final TextView tv,String[] data){
		dialogPicker=new CustomDialogPicker(getActivity(),data,
				new IDialogCallback() {
			@Override
			public void onBtn2Click() {
				setCurrentPicker(tv);
			}
			@Override
			public void onBtn1Click() {}
		});
		dialogPicker.setPickerData(data);
		if (!dialogPicker.isShowing()) {
			dialogPicker.show();
		}
	}
	/**
	 * Writes the pick to the label and then maps it to a filter value by which label was passed
	 * in.
	 */
	private void setCurrentPicker(TextView tv){
		String text=dialogPicker.getCurrentPick();
		tv.setText(text);
		if(tv.equals(distance_text)){
			// Drops the last two characters of the distance label, so a pick of "500xx" becomes
			// "500".
			cur_dis=text.substring(0,text.length()-2);
		}else if(tv.equals(star_level_text)){
			// A pick containing "不限" resets to defaults; otherwise the first character is taken,
			// so "3..." gives "3".
			if(text.indexOf("不限")>=0)
				cur_star=defaults;
			else
				cur_star=text.substring(0,1);
		}else if(tv.equals(gender_text)){
			// "女士" maps to GENDER_FEMALE ("0"), "先生" to GENDER_MALE ("1"), and anything else to
			// defaults.
			if(text.indexOf("女士")!=-1)
				cur_gend=GENDER_FEMALE;
			else if(text.indexOf("先生")!=-1)
				cur_gend=GENDER_MALE;
			else
				cur_gend=defaults;
		}
		// Every confirmed filter change requests fresh data at once.
		getArroundData();
	}  
	/**
	 * Replaces each list only when its array is present in the response; a missing key keeps the
	 * previous list. Overlays are not removed here, since getArroundData clears the map before
	 * each request.
	 */
	public void showAroundMark(JsonNode data){
		JsonNode temp=data.get("accounts");
		if(temp!=null&&temp.isArray()){
			arounduser.clear();
			for (JsonNode user : temp) {
				arounduser.add(user);
			}
		}
		temp=data.get("express_sites");
		if(temp!=null&&temp.isArray()){
			aroundstation.clear();
			for (JsonNode st : temp) {
				aroundstation.add(st);
			}
		}
		// ll_my is built from the last fix but not used further.
		mMarkList.clear();
		LatLng ll_my = new LatLng(mLatitude, mLongitude);
		
		//user数据
		for (JsonNode user : arounduser) {
			LatLng ll = null;
			JsonNode addr = user.get("coordinate");
    		if(null != addr && addr.isArray() && addr.size() > 1) {
    			// Coordinates arrive as [longitude, latitude], so [116.4, 39.9] becomes
    			// LatLng(39.9, 116.4). Nodes with fewer than two values stay in the list but get
    			// no marker, so no click can reach them.
    			ll = new LatLng(addr.get(1).getDoubleValue(),addr.get(0).getDoubleValue());
    		}
			BitmapDescriptor bd=getUserMarker(user);
		  if(ll!=null){
			  OverlayOptions oo = new MarkerOptions()
			  .position(ll)
			  .icon(bd)
			  .zIndex(12)
			  .draggable(true);
			  Marker mark = (Marker) mBaiduMap.addOverlay(oo);
			  mark.setTitle(TYPE_USER+String.valueOf(CommonUtil.getIntFieldValue(user, "id", -1)));
			  mMarkList.add(mark);
		  }
		}
		//驿站站添加驿站
		BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_s);
		for (JsonNode st : aroundstation) {
			LatLng ll = null;
			JsonNode addr = st.get("coordinate");
    		if(null != addr && addr.isArray() && addr.size() > 1) {
    			ll = new LatLng(addr.get(1).getDoubleValue(),addr.get(0).getDoubleValue());
    		}
    		if(ll!=null){
      		  OverlayOptions oo = new MarkerOptions()
    		    .position(ll)
    		    .icon(bd)
    		    .zIndex(12)
    		    .draggable(true);
    		  Marker mark = (Marker) mBaiduMap.addOverlay(oo);
    		  mark.setTitle(TYPE_STATION+String.valueOf(CommonUtil.getIntFieldValue(st, "id", -1)));
    		  mMarkList.add(mark);
    		}
		}
	}
	/**
	 * Chooses the user icon by account_type 2 to 5; any other value, including the -1 default for
	 * a missing field, gets the same icon as type 4.
	 */
	private BitmapDescriptor getUserMarker(JsonNode user){
		BitmapDescriptor bd=null;
		int account_type=CommonUtil.getIntFieldValue(user, "account_type", -1);
		switch (account_type) {
		case 2:
			bd=BitmapDescriptorFactory.fromResource(R.drawable.map_icon_l);
			break;
		case 3:
			bd=BitmapDescriptorFactory.fromResource(R.drawable.map_express);
			break;
		case 4:
			bd=BitmapDescriptorFactory.fromResource(R.drawable.map_icon_v);
			break;
		case 5:
			bd=BitmapDescriptorFactory.fromResource(R.drawable.map_icon_s);
			break;
		default:
			bd=BitmapDescriptorFactory.fromResource(R.drawable.map_icon_v);
			break;
		}  
		return bd;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Retained instance, so the fields (filters, lists, location client) survive the host activity
	 * being recreated.
	 */
	public static FragmentBaiduMapBase newInstance() {
		FragmentBaiduMapBase instance = new FragmentBaiduMapBase();
		instance.setRetainInstance(true);
		return instance;
	}
	@Override  
	public void onClick(View view) { 
		switch (view.getId()) {
		case R.id.to_around_list:
			Intent intent = new Intent(getActivity(), RequestAroundActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
			break;
		case R.id.show_screening:
			// The mask and the filter panel are always shown or hidden together; tapping the mask
			// hides both.
			if(screening.getVisibility()==View.GONE){
				mapMask.setVisibility(View.VISIBLE);
				screening.setVisibility(View.VISIBLE);
			}else{
				mapMask.setVisibility(View.GONE);
				screening.setVisibility(View.GONE);  
			}
			break;
		case R.id.img_position: //点击当前位置
			// Recentres on the last stored fix without changing the zoom.
			LatLng ll = new LatLng(mLatitude, mLongitude);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.setMapStatus(u);
			break;
		case R.id.distance:
			setPickerViewData(distance_text,Consts.distdata);
			break;
		case R.id.identity:
			showMultiPicker();
			break;
		case R.id.star_level:
			setPickerViewData(star_level_text,Consts.stardata);
			break;
		case R.id.gender:
			setPickerViewData(gender_text,Consts.genddata);
			break;
		case R.id.img_tips://地图显示说明
			showMapInfoDialog();
			break;
		case R.id.map_mask:
			mapMask.setVisibility(View.GONE);
			screening.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	/**
	 * Shows the cached snapshot over the live map. If nothing is cached, the mask still becomes
	 * visible with whatever image it already holds.
	 */
	public void showFakedMap(){
		Bitmap bitmap=LruImageCache.getInstance().getBitmap("mapview.baidu.snapshot.png");
		if(bitmap!=null){
			faked_map_mask.setImageBitmap(bitmap);
			
		}
		faked_map_mask.setVisibility(View.VISIBLE);
		
	}
	public void hideFakedMap(){
		// The bitmap reference is dropped as well as the view being hidden.
		faked_map_mask.setImageBitmap(null);
		faked_map_mask.setVisibility(View.GONE);
	}
	/**
	 * Opens the dialer with the number pre-filled (ACTION_DIAL does not place the call) and closes
	 * the popup. An empty tag does nothing.
	 */
	private View.OnClickListener phoneClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String phoneNumber=(String)v.getTag(R.id.phone_number);
			
			if(!TextUtils.isEmpty(phoneNumber)){
				Uri uri=Uri.parse("tel:"+phoneNumber);
				Intent intent=new Intent(Intent.ACTION_DIAL,uri);
				startActivity(intent);
				clearInfoWindow();
			}
		}
	};
	/**
	 * Needs the easemob_uid tag; without it the tap does nothing. The remaining tags set in the
	 * user popup become chat extras, and the integer tags are cast back from Integer.
	 */
	private View.OnClickListener messageClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String emoid=(String) v.getTag(R.id.msg_to_emoid);
			if(!TextUtils.isEmpty(emoid)){
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("userId", emoid);
				intent.putExtra("nickname", (String)v.getTag(R.id.msg_to_nick));
				intent.putExtra("username", (String)v.getTag(R.id.msg_to_username)); 
				intent.putExtra("avatar_thumb", (String)v.getTag(R.id.msg_to_avator));
				intent.putExtra("account_type",(Integer) v.getTag(R.id.msg_to_account_type));
				intent.putExtra("account_id", (Integer)v.getTag(R.id.marker_id));
				intent.putExtra("tel",(String) v.getTag(R.id.msg_to_tel));
				startActivity(intent);
				clearInfoWindow();
			}
		}
	};
	/**
	 * Starts RequestNewActivity for the tagged user id unless the id is -1.
	 */
	private View.OnClickListener requestClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int markId=(Integer)v.getTag(R.id.marker_id);
			if(markId!=-1){
				Intent newReq = new Intent(mContext, RequestNewActivity.class);
				newReq.putExtra("type", 2);
				newReq.putExtra("id", markId);
				newReq.putExtra("nickname", (String)v.getTag(R.id.msg_to_nick));
				mContext.startActivity(newReq);
				clearInfoWindow();
			}
		}
	};
	private void showMapInfoDialog(){
		Intent intent=new Intent(FragmentBaiduMapBase.this.getActivity(), MapInfoActivity.class); 
		 startActivity(intent); 
	}
	/**
	 * Does nothing until the map exists. clear() removes every overlay, including markers and the
	 * popup. It runs only once markers exist or a popup has been shown, and mInfoWindow is never
	 * reset afterwards.
	 */
	public void getArroundData(){
		if(mBaiduMap!=null){
			if(mMarkList.size()>0||mInfoWindow!=null){
				mBaiduMap.clear();
			}
			RequestActivity activity = mContext;
			// The host activity's parameter list is shared and reused, so it is cleared first to
			// drop the previous query.
			activity.nameValuePair.clear();
			activity.nameValuePair.add(new BasicNameValuePair("distance",cur_dis));
			if(cur_ide.size()>0){
				String ide="";
				// cur_ide [2,4] becomes "2,4," and then "2,4" once the last character is cut.
				for (int i : cur_ide) {
					ide+=i+",";
				}
				// drop the trailing comma
				ide = ide.substring(0, ide.length()-1);
				activity.nameValuePair.add(new BasicNameValuePair("identity",ide));
			}
			if(!cur_star.equals(defaults))
				activity.nameValuePair.add(new BasicNameValuePair("star_level",cur_star));
			if(!cur_gend.equals(defaults))
				activity.nameValuePair.add(new BasicNameValuePair("gender",cur_gend));
			String params = BaseTitleActivity.getNVPString(activity.nameValuePair);
			String url = "https://api.service.example/arround"+"?"+params;
			// Queued as a GET with request code 2 on the host activity.
			activity.addRequestGet(url, 2);
		}
	}
	/**
	 * On confirm, the picked labels become a "/"-joined caption and cur_ide is rebuilt in the same
	 * order. For example ["乐","友"] gives "乐/友" and [2,4], while an empty pick shows "身份不限" and
	 * sends no identity filter.
	 */
	private void showMultiPicker(){
		dialogMultiPicker=new CustomDialogMultiPicker(getActivity(), idPickers, new IDialogCallback() {
			@Override
			public void onBtn2Click() {
				String ide_str;
				if(idPickers.isEmpty()){
					ide_str="身份不限";
					cur_ide.clear();
				}else{
					StringBuilder sb = new StringBuilder();
					cur_ide.clear();
					for (String id : idPickers) {
						sb.append(id).append("/");
						//这里也决定了， driver，intimate，common，site的顺序
						addIdeId(id);
					}
					ide_str = sb.toString();
					int end = ide_str.lastIndexOf("/");
					ide_str = ide_str.substring(0, end);
				}
				identity_text.setText(ide_str);
				//请求筛选后的数据
				getArroundData();
			}
			@Override
			public void onBtn1Click() {
			}
		});
		if (!dialogMultiPicker.isShowing ()){
			dialogMultiPicker.show();
		}
	}
	/**
	 * Maps each known label to a code from 2 to 5; an unknown label adds nothing.
	 */
	private void addIdeId(String ide_str){
		if(ide_str.equals("乐")){
			cur_ide.add(2);
		}else if(ide_str.equals("快")){
			cur_ide.add(3);
		}else if(ide_str.equals("友")){
			cur_ide.add(4);
		}else if(ide_str.equals("站")){
			cur_ide.add(5);
		}
	}
	@Override
	public void onStart() {                         
		super.onStart();
	}
	@Override
	public void onResume()
	{
		// The MapView lifecycle is forwarded from onResume, onPause and onDestroy.
		mMapView.onResume();
		super.onResume();
	}
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onPause()
	{
		mMapView.onPause();
		super.onPause();
	}
	@Override
	public void onDestroy()
	{
		mMapView.onDestroy();
		super.onDestroy();

		// Unregisters the receiver that onActivityCreated registered.
		getActivity().unregisterReceiver(mReceiver);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//onDestroyView 与 onCreateView 结合使用, 请注意避免 view 的重复创建。
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// A pager can call this before onActivityCreated; mLocClient is still null then, so both
		// branches do nothing.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			startRequestLocation();
		} else if (!isVisibleToUser) {
			stopRequestLocation();
		}
	}  
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stores the fix and stops the client at once, so the 1000 ms scan span yields one fix
			// per startRequestLocation.
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			mLocClient.stop();
		
			// Only network-based fixes are reported to the server, as {"auth_token": token,
			// "coordinate": [lng, lat]}. A JSONException returns early and skips the data refresh
			// and the map update.
			if(location.getLocType() == BDLocation.TypeNetWorkLocation){
				String json="{\"auth_token\":";
						  json+="\""+Consts.CURRENT_USER_TOKEN+"\",";
						  json+="\"coordinate\":";
						  json+="["+mLongitude +","+mLatitude +"]}";
				JSONObject locate;
				try {
					locate = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				String url = "https://api.service.example/arround/locate";
				mContext.addJsonRequest(2,url,locate,0);
			}
			// Every fix, reported or not, refreshes nearby data using the current filters.
			getArroundData();
			
			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(location.getRadius())
			.direction(100)
			.latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			// The location dot is updated on every fix, but only the first one moves the camera.
			if (mBaiduMap != null){
				mBaiduMap.setMyLocationData(locData);
				if (isFirstLoc){
					isFirstLoc = false;
					LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.animateMapStatus(u);  
				}  
			}
		}
		public void onReceivePoi(BDLocation poiLocation) {
		}
	} 

	/**
	 * Sets up the client with GPS on, bd09ll coordinates (the map's own system), a 1000 ms scan
	 * span and address info. It does not start the client.
	 */
	private void initlocation() {
		mLocClient = new LocationClient((mContext).getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		option.setAddrType("all");//返回的定位结果包含地址信息
		mLocClient.setLocOption(option);
	}
	public void stopRequestLocation() {
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
		}
	}
	public void startRequestLocation() {
		if (mLocClient != null) {
			// Unregistering first keeps the listener registered only once however often the
			// fragment becomes visible. requestLocation then asks for a fix straight away.
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.registerLocationListener(myListener);
			mLocClient.start();
			mLocClient.requestLocation();
			startTime=System.currentTimeMillis();
		}
	}
	@Override
	public void onLowMemory() {
        super.onLowMemory();
        if(mMapView!= null){
            // Runs only when the map view exists.
            mMapView.clearDisappearingChildren();//内存不足释放百度地图缓存图片
        }
	}
	/**
     * 构造广播监听类，监听 SDK key 验证以及网络异常广播
     */
    public class SDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            Log.d(TAG, "action: " + s);
            // Shows a long toast for each of the two SDK actions registered in onActivityCreated;
            // any other action is only logged.
            if (s.equals("permission check error")) {
            	CustomToast.makeText(context, 
                        "百度地图API_KEY验证出错! 请在 AndroidManifest.xml 文件中检查com.baidu.lbsapi.API_KEY的设置。", 
                        Toast.LENGTH_LONG)
                        .show();
            } else if (s.equals("network error")) {
            	CustomToast.makeText(context, 
            			              "网络联接错误，请检查网络设置。", 
            			              Toast.LENGTH_LONG)
            			              .show();
            }
        }
    }
}
