/*
 * Shows a three-tab pager of received requests, sent requests and a nearby map, and reloads both
 * request lists from the server each time it resumes. Requests go out through addRequestGet with
 * an integer type, and parseJsonResponse routes each reply by that type: 0 and 1 fill the list
 * fragments, 2 feeds the map, 100 to 3000 encode a page and an item operation, and values above
 * 3000 confirm a cancel or response and trigger a reload. getdata_type, shared with the fragments,
 * decides whether a list reply replaces or extends the shown items. Results from child screens
 * arrive through onTabActivityResult and mostly end in a reload of one list.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.eltatix.ledi.adapter.RequestFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.data.ReqList;
import com.eltatix.ledi.fragment.FragmentBaiduMapBase;
import com.eltatix.ledi.fragment.FragmentRequestData;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.OnTabActivityResultListener;
import com.eltatix.view.PageIndicator;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("ShowToast")
public class RequestActivity extends BaseTitleTabActivity implements OnTabActivityResultListener {
	public final String TAG = "Courier--App--" + getClass().getSimpleName();
	/**
	 * With three pages, an offscreen limit of two keeps every tab within range of whichever page
	 * is showing, so switching tabs does not tear down the list or map fragments.
	 */
	private static final int MAGIC_TWO_PAGES = 2;
	/**
	 * Zero makes the next list reply a refresh that replaces the items and resets the fragment's
	 * page to 1; with 1, an empty reply marks the list as fully loaded. This class only ever sets
	 * it to 0, but it is public so other code can change it.
	 */
	public int getdata_type = 0; 
	/**
	 * Time of the last back press that only showed the exit hint; onKeyDown compares against it
	 * with a 2000 ms window.
	 */
	private long willExitTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to run before the adapter below creates the map fragment.
		SDKInitializer.initialize(getApplicationContext()); // 在使用 SDK 各组间之前初始化 context 信息，传入ApplicationContext
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.removeAllViews();
		mPager.setOffscreenPageLimit(MAGIC_TWO_PAGES);
		// The adapter is only built when the tab lists are filled; the override below always fills
		// them and returns true.
		if (setTabTitlesAndIndex()) {
			mAdapter = new RequestFragmentAdapter(getSupportFragmentManager(),
					titles, toolbarIndex, backgrounds, icons);
			mPager.setAdapter(mAdapter);
		}
		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_request_tab;
	}

	/**
	 * The shared nameValuePair list is cleared before serializing, so parameters left over from
	 * earlier calls are not appended; the result is the base URL followed by that query string.
	 */
	private String getRequestUrl(String url) {
		nameValuePair.clear();
		String nvpString = getNVPString(nameValuePair);
		url = url + nvpString;
		return url;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both lists reload on every resume: sent under type 1 and received under type 0, matching
		// pager positions 1 and 0.
		String url = getRequestUrl("https://api.courier-app.example/appointments/sended?");
		showLoading = false;
		addRequestGet(url, 1);
		url = getRequestUrl("https://api.courier-app.example/appointments/received?");
		showLoading = false;
		addRequestGet(url, 0);
	}
	
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		Button btn = (Button) findViewById(R.id.btn_new_more);
		if (btn != null) {
			ImageUtil.setBackground(this, btn, R.drawable.request_new_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startNewRequest();
				}
			});
		}
		RelativeLayout panel_tab = (RelativeLayout) findViewById(R.id.panel_tab);
		@SuppressWarnings("deprecation")
		Drawable db = ImageUtil
				.getTileDrawable(RequestActivity.this,
						R.drawable.request_tabtop_bg);
		panel_tab.setBackgroundDrawable(db);
		ImageView img_top_shadow = (ImageView) findViewById(R.id.img_top_shadow);
		ImageUtil.setBackground(this, img_top_shadow,
				R.drawable.request_tabtop_bg_shadow);
	}

	private void startNewRequest() {
		CommonUtil.debug(TAG, "startNewRequest()");
    	Intent intent = new Intent(this, RequestNewActivity.class);
        // Started from the parent activity with request code 3; onTabActivityResult handles code 3
        // by switching to the sent tab and reloading it on result 11.
        getParent().startActivityForResult(intent, 3);
	}

	@Override
	protected void parseJsonResponse(JsonNode jsonResponse, int reqType) {
		super.parseJsonResponse(jsonResponse, reqType);
		// 检查是否出错
		if (!okStatus(jsonResponse)) {
			String msg = CommonUtil.getStringFieldValue(jsonResponse, "message", "网络异常");
			CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			// Only types 0 and 1 map to list fragments; map and operation types get no cleanup
			// here.
			FragmentRequestData request = (reqType == 0 || reqType == 1) ? (FragmentRequestData) mAdapter.getItem(reqType) : null;
			if (request != null) {
				if(getdata_type == 0){
					if (request.mPullRefreshListView != null) {
						request.mPullRefreshListView.onRefreshComplete();
					}
				}
			}
		}else{
			if((reqType >= 100) && (reqType <= 3000)){				
				// Operation replies pack the page and the operation into one number. For example,
				// 1104 gives pageType 1 (the sent tab) and opType 104, which toggles the top flag
				// on that fragment, while 106 gives page 0 and removes data.
				int pageType = reqType/1000;  //发出为1，收到为0
				int opType = reqType%1000;
				FragmentRequestData request = (FragmentRequestData) mAdapter.getItem(pageType);				
				if(request != null){
					switch(opType){
					case 102 :/*设定接受免打扰、接触免打扰*/
					case 103 : request.toggleQuiet(pageType);
						break;
					case 104 :/*置顶 */
					case 105 :/*去掉置顶 */ request.toggleTop(pageType);
						break;
					case 106 : /*删除发送与接受 */   request.removeData(pageType);
						break;
					case 107 :/*标记*/
					case 108 :/*取消标记 */   request.toggleBlack(pageType);
						break;
					}
				}
			}else if(reqType > 3000){
				//撤销成功  reqType = 3001
				//响应成功  reqType = 3003
				String oprationCn = "";
				// A cancel (3001) reloads the sent list, and any other code above 3000 reloads the
				// received list, each as a fresh refresh.
				if(reqType == 3001){
					oprationCn = "撤销";
				}else if(reqType == 3003){
					oprationCn = "响应";
				}
				String info = oprationCn+"成功";
				CustomToast.makeText(this, info, Toast.LENGTH_SHORT).show();
				if(reqType == 3001){
					nameValuePair.clear();
					String nvpString = getNVPString(nameValuePair);
					String fullUrl = "https://api.courier-app.example/appointments/sended?" + nvpString;
					getdata_type = 0;
					addRequestGet(fullUrl, 1); 
				}else{
					nameValuePair.clear();
					String nvpString = getNVPString(nameValuePair);
					String fullUrl = "https://api.courier-app.example/appointments/received?" + nvpString;
					getdata_type = 0;
					addRequestGet(fullUrl, 0); 
				}
			}else{
				// For plain list or map replies, each array element becomes a ReqList. Elements
				// that fail to convert are skipped after printing the stack trace, and a non-array
				// payload yields an empty list.
				JsonNode jsonNodes = getJsonData(jsonResponse);
				if (jsonNodes != null) {
					ArrayList<ReqList> dataList = new ArrayList<ReqList>();
					if (jsonNodes.isArray()) {
						for (JsonNode requestdata : jsonNodes) {
							try {
								dataList.add(CommonUtil.nodeToObj(requestdata,
										ReqList.class));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (reqType == 2) {
						// The map receives the raw JSON nodes, not the converted list.
						FragmentBaiduMapBase map = (FragmentBaiduMapBase) mAdapter.getItem(reqType);
						map.showAroundMark(jsonNodes);	
					}else {
						FragmentRequestData request = (FragmentRequestData) mAdapter.getItem(reqType);
						// A non-empty reply, or any refresh even if empty, fills the list; an
						// empty load-more reply goes to the else branch instead.
						if(dataList.size() > 0 || getdata_type == 0){	
							CommonUtil.debug(TAG, "parseJsonResponse requestfragment = " + request);
							if (request != null) {
								request.hasMoreData();
								request.setListDataSend(dataList,getdata_type);
								if(getdata_type == 0){
									request.page = 1;//刷新变为1
								}
								if(request.mPullRefreshListView != null){
								  // This re-arms load-more, since an empty load-more reply below
								  // removes the listener.
								  request.mPullRefreshListView.setOnLastItemVisibleListener(request);//设置有更多事件
								}
								if(request.requestSendAdapter != null){
									// Setting -1 clears any long-press menu position, because the
									// rows were just replaced or extended.
									request.requestSendAdapter.setMnuLongPressPosition(-1);//长按事件重置位置
								}
							}
						}else{
							if (request != null) {
								// An empty load-more reply means the list is complete, so the
								// last-item listener is removed to stop further page requests.
								if(getdata_type == 1){
								  if(request.mPullRefreshListView != null){
								     request.hasGetAllData();
								  }
								  request.mPullRefreshListView.setOnLastItemVisibleListener(null);//去掉有更多事件,没有更多的条目
								}else{
								  if(request.mPullRefreshListView != null){
								  request.mPullRefreshListView.onRefreshComplete();
							      }
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean setTabTitlesAndIndex() {
		// The order of titles, backgrounds and icons must line up with pager positions 0 received,
		// 1 sent and 2 map. Every reqType and getItem index in this class relies on that order.
		String[] title = { "已收请求", "已发请求", "查看周边" };
		String[] titleArray = title;
		int len = titleArray.length;
		int j;
		for (j = 0; j < len; j++) {
			String t = titleArray[j];
			titles.add(t);
		}
		int[] bgs = { R.drawable.request_tab_btn_bg_left,
				R.drawable.request_tab_btn_bg_middle,
				R.drawable.request_tab_btn_bg_right };
		int[] items = bgs;
		len = items.length;
		for (j = 0; j < len; j++) {
			int bg = items[j];
			backgrounds.add(bg);
		}
		int[] ics = { R.drawable.request_rece_icon,
				R.drawable.request_send_icon, R.drawable.request_around_icon };
		items = ics;
		len = items.length;
		for (j = 0; j < len; j++) {
			int ic = items[j];
			icons.add(ic);
		}
		toolbarIndex = 0;
		return true;
	}

	@Override
	protected void hideListViewHeader(int position) {
		super.hideListViewHeader(position);
		// Position -1 and the map tab at 2 have no pull list to stop.
		if ((position == -1) || (position == 2)) {
			return;
		}
		FragmentRequestData request = (FragmentRequestData) mAdapter.getItem(position);
		if (request != null) {
			if (request.mPullRefreshListView != null) {
				request.mPullRefreshListView.onRefreshComplete();
			}
		}
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1101 reloads whichever list tab is showing; on the map tab nothing is requested.
		if (resultCode == 1101) {
			int page = mPager.getCurrentItem();
			Fragment temp = mAdapter.getItem(page);
			if (temp instanceof FragmentRequestData) {
				if (page == 0) {
					String url = getRequestUrl("https://api.courier-app.example/appointments/received?");
					addRequestGet(url, 0);
				} else if (page == 1) {
					String url = getRequestUrl("https://api.courier-app.example/appointments/sended?");
					addRequestGet(url, 1);
				}
			}
		}
		// Request codes 0 and 1 with result 11 refresh the received list and the sent list
		// respectively.
		switch (requestCode) {
		case 0:
			if (resultCode == 11) {
				nameValuePair.clear();
				String nvpString = getNVPString(nameValuePair);
				String  fullUrl = "https://api.courier-app.example/appointments/received?" + nvpString;
				getdata_type = 0;
				addRequestGet(fullUrl, 0); 
			}
			break;
		case 1:
			if (resultCode == 11) {
				nameValuePair.clear();
				String nvpString = getNVPString(nameValuePair);
				String  fullUrl = "https://api.courier-app.example/appointments/sended?" + nvpString;
				getdata_type = 0;
				addRequestGet(fullUrl, 1); 
			}
			break;
		case 3:
			// For the new-request screen, result 1101 returns here and skips the block below;
			// result 11 jumps to the sent tab and reloads it.
			if (resultCode == 1101) {
				return;
			}
			if (resultCode == 11) {
				mPager.setCurrentItem(1);
				String url = getRequestUrl("https://api.courier-app.example/appointments/sended?");
				addRequestGet(url, 1);
			}
			break;
		}
		// A switch with only a default runs for every requestCode that reaches it. On a list tab,
		// result 1102 toggles the top flag on page 1, and the long-press position is always
		// cleared.
		switch(requestCode){
		default: 
			  Fragment temp = mAdapter.getItem(mPager.getCurrentItem());
			  if (temp instanceof FragmentRequestData) {
				FragmentRequestData request = (FragmentRequestData) temp;
				if (resultCode == 1102) {//置顶
					request.toggleTop(1);
				}
				if(request.requestSendAdapter != null){
					request.requestSendAdapter.setMnuLongPressPosition(-1);//长按事件重置位置
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Two back presses within 2000 ms exit. A press at t shows the hint; a press at t+1500
			// finishes this activity and its parent; a press at t+2500 only shows the hint again
			// and restarts the window.
			if (System.currentTimeMillis() - willExitTime > 2000) {
				CustomToast.makeText(this, "再按一次退出乐递", Toast.LENGTH_SHORT)
						.show();
				willExitTime = System.currentTimeMillis();
				return true;
			}
			finish();
			getParent().finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public int getCurrentFragmentPosition() {
		return mPager.getCurrentItem();
	}
	
	public FragmentBaiduMapBase getFragmentMap(){
		// Position 2 is the map tab; this cast depends on the tab order set in
		// setTabTitlesAndIndex.
		return (FragmentBaiduMapBase) mAdapter.getItem(2);
	}
}
