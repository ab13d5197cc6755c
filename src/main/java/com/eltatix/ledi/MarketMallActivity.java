/*
 * Shows the points mall as a pager of goods grids, with one goods list fetched per tab from the
 * mall endpoint and cached by tab index. onCreate makes the cache slots, queues the three first
 * requests, then builds the pager and its indicator. Replies arrive through parseJsonResponse,
 * which swaps in the tab's cached list and pushes it into the grid only when that tab is on
 * screen. onPageSelected fills a grid from the cache when the grid has no data yet. The title-bar
 * button opens a four-item menu, and a result from the sort screen reloads the visible tab with
 * the returned sort parameters appended.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltatix.ledi.adapter.MarketFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.fragment.ImageDetailFragment;
import com.eltatix.ledi.fragment.MarketGridFragment;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogMenu;
import com.eltatix.view.PageIndicator;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class MarketMallActivity extends BaseTitleTabActivity {
	
	public static final String SHARE_KEY = "share_key";
	
	/**
	 * Values sent as the mall_type query parameter; MALL_TYPE_RECOM is used here only as an index,
	 * both to size the cache in initDataList and in the position check in parseJsonResponse.
	 */
	private final int MALL_TYPE_EQUIPMENT = 2;	// 装备
	private final int MALL_TYPE_EXPRESSION = 1;	// 表情
	private final int MALL_TYPE_ALL = 0;	// 全部
	private final int MALL_TYPE_RECOM = 3;	// 推荐
	
	/**
	 * Positions in the popup menu, in the order of the popup labels; onItemClick switches on
	 * these.
	 */
	private final int POS_POINTS_RECHARGE = 0;	// 积分充值
	private final int POS_POINTS_EXCHANGE = 1;	// 积分消息
	private final int POS_POINTS_MESSAGE = 1;	// 积分消息
	private final int POS_SORTING_SET = 3;	// 排序设置
	private final int POS_LEDI_ORDER = 2;	// 我的订单

	private int currentPage;
	
	private ImagePagerAdapter mAdapterImage;
	private int PAGE_COUNT;
	/**
	 * The dialog most recently built by showMenu; the item click handler dismisses it, so showMenu
	 * must have run before any menu click arrives.
	 */
	private CustomDialogMenu menu;
	
	private String [] popup = {"积分充值", "积分消息", "我的订单", "排序设置"};
	/**
	 * One cached goods list per tab index; initDataList fills four slots up front so that the
	 * add-then-remove replacement in parseJsonResponse and the get in onPageSelected always find a
	 * slot at indexes 0 to 3.
	 */
	private ArrayList<ArrayList<JsonNode>> all_datalist = new ArrayList<ArrayList<JsonNode>>();
	private ArrayList<JsonNode>imageDataList = new ArrayList<JsonNode>();
	
	/**
	 * Pages one ImageDetailFragment per JSON item, taking picture (default empty) and goods_id
	 * (default 0); it keeps a reference to the given list, so later changes to that list appear
	 * after notifyDataSetChanged.
	 */
	public class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<JsonNode> mData;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<JsonNode> data) {
			super(fm);
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = CommonUtil.getStringFieldValue(mData.get(position),
					"picture", "");
			int id = CommonUtil.getIntFieldValue(mData.get(position), 
					"goods_id", 0);
			
			return ImageDetailFragment.newInstance(id, url);
		}
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_market_points_tab;
	}
	
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_points;
	}
	
	/**
	 * Appends three titles, three backgrounds and three icons at matching indexes to the lists
	 * from the base class; the first tab's icon id is 0. Returning true tells onCreate to build
	 * the pager adapter, and a second call would append another three of each.
	 */
	@Override
	protected boolean setTabTitlesAndIndex() {
		String[] title = new String[]{"全部", "乐递表情", "乐递装备"};
		for (String t:title) {
			titles.add(t);
		}
		
		int[] bgs = new int[]{R.drawable.mall_tab_left, R.drawable.mall_tab_middle, R.drawable.mall_tab_right};
		for (int bg : bgs) {
			backgrounds.add(bg);
		}
		
		int[] ics = new int[]{0, R.drawable.ic_emoji, R.drawable.ic_equipment};
		for (int ic : ics) {
			icons.add(ic);
		}
		toolbarIndex = 3;
		
		return true;
	}
	
	/**
	 * After the base class sets up its buttons, shows the set button with the more icon and makes
	 * it open the popup menu.
	 */
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		
		ImageView set_btn = (ImageView) findViewById(R.id.titlebar_set_btn);
		set_btn.setBackgroundResource(R.drawable.tabtop_icon_more);
		set_btn.setVisibility(View.VISIBLE);
		
		set_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
	}
	
	/**
	 * Clears the shared nameValuePair list first so pairs from earlier requests do not carry over,
	 * then builds url?params; a negative type adds no mall_type pair. For example, type 2 yields
	 * the base URL, then ?, then whatever getNVPString makes of the pair mall_type=2.
	 */
	private String getMallUrl(String url, int type) {
		nameValuePair.clear();
		if (type >= 0) {
			nameValuePair.add(new BasicNameValuePair("mall_type", String.valueOf(type)));
		}
		String params = getNVPString(nameValuePair);
		url += "?" + params;
		
		return url;
	}

	/**
	 * Requests again the list for the tab now shown, with the same tab-to-type mapping as
	 * initRequest (0 equipment, 1 expression, 2 all), and tags the request with the tab index so
	 * the reply replaces that tab's cache slot; any other index leaves url empty and nothing is
	 * sent.
	 */
	public void refreshCurrentPage() {
		int page = mPager.getCurrentItem();
		String url = "";
		switch (page) {
			case 0:
				url = getMallUrl("https://api.shop.example/goods/mall", MALL_TYPE_EQUIPMENT);
				break;
			case 1:
				url = getMallUrl("https://api.shop.example/goods/mall", MALL_TYPE_EXPRESSION);
				break;
			case 2:
				url = getMallUrl("https://api.shop.example/goods/mall", MALL_TYPE_ALL);
				break;
			default:
				break;
		}
		if (!TextUtils.isEmpty(url)) {
			addRequestGet(url, page);
		}
	}
	
	/**
	 * Queues one request per tab, each tagged with its tab index 0 to 2; onCreate calls it after
	 * initDataList so that every reply has a cache slot to replace.
	 */
	private void initRequest() {
		String url = getMallUrl("https://api.shop.example/goods/mall", MALL_TYPE_EQUIPMENT);	// 装备
		addRequestGet(url, 0);
		url = getMallUrl("https://api.shop.example/goods/mall", MALL_TYPE_EXPRESSION);		// 表情
		addRequestGet(url, 1);
		url = getMallUrl("https://api.shop.example/goods/mall", MALL_TYPE_ALL);		// 全部
		addRequestGet(url, 2);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        @SuppressWarnings("unused")
		int screenHeight = dm.heightPixels;
        @SuppressWarnings("unused")
		int mButtonMinWidth = getResources().getDimensionPixelOffset(R.dimen.title_button_min_width);
        
		initDataList();
		
		initRequest();
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.removeAllViews();
		// The adapter receives the lists filled by setTabTitlesAndIndex, and the pager starts on
		// tab 0.
		if (setTabTitlesAndIndex()) {
			mAdapter = new MarketFragmentAdapter(getSupportFragmentManager(), this, titles, toolbarIndex, backgrounds, icons);
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(0);
		}
		
		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// When the user reaches a tab whose grid reports no data, the grid is filled from that
		// tab's cache slot; if the reply has not arrived yet, this is still the empty list from
		// initDataList.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				MarketGridFragment fragment = (MarketGridFragment) mAdapter.getItem(position);
				
				if (!fragment.hasData) {
					CommonUtil.debug(TAG, "parseJsonResponse fragment = " + fragment);
					if (fragment != null) {
						fragment.setListData(all_datalist.get(position), 0);
					}
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// A mall_type extra equal to emotion opens the screen on tab 1, moving the indicator and
		// the pager together.
		Intent intent = getIntent();
		if (intent != null) {
			String emotion = intent.getStringExtra("mall_type");
			if (emotion != null && emotion.equals("emotion")) {
				mIndicator.setCurrentItem(1);
				mPager.setCurrentItem(1);
			}
		}
		
		RelativeLayout main = (RelativeLayout) findViewById(R.id.panel_basic);
		ImageUtil.setBackground(this, main, R.drawable.me_setting_bg);
	}
	
	private void startLediOrder() {
		CommonUtil.debug(TAG, "startLediOrder");
    	
    	Intent intent = new Intent(this,
    			MallBoughtEquiActivity.class);
    	
    	startActivity(intent);
	}
	
	private void startRecharge() {
		CommonUtil.debug(TAG, "startRecharge");
    	
    	Intent intent = new Intent(this,
    			PointsRechargeActivity.class);
    	
    	// This class's onActivityResult only reacts to 1011, so a result from request 1012 takes
    	// no action here.
    	startActivityForResult(intent, 1012);
	}
	
	private void startHistory() {
		CommonUtil.debug(TAG, "startHistory");
    	
    	Intent intent = new Intent(this,
    			PointsHistoryActivity.class);
    	
    	startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result code 1011 match the setResult call in
		// MarketSortSettingsActivity.backToRefreshWith. The returned "order_by" extra begins with
		// "sort_by=", and it is appended here after the mall_type and token pairs.
		if (requestCode == 1011 && resultCode == 1011) {
			if (data != null) {
				int type = getMallType();
				
				nameValuePair.clear();
				nameValuePair.add(new BasicNameValuePair("mall_type", String.valueOf(type)));
				
				String orderParams = data.getStringExtra("order_by");
				if (orderParams != null) {
					// For example, tab 1 with sort row 1 and descending order gives the base URL,
					// ?, the pairs for mall_type=1, then &sort_by=1&sort_way=0.
					String url = "https://api.shop.example/goods/mall" + "?" + getNVPString(nameValuePair) + "&" + orderParams;
					// The reply is filed under the tab on screen, as refreshCurrentPage does.
					addRequestGet(url, mPager.getCurrentItem());
				}
			}
		}
	}

	/**
	 * Maps the visible tab to its mall_type: tab 0 to equipment (2), tab 1 to expression (1), any
	 * other tab to all (0). This is the same mapping that initRequest and refreshCurrentPage use.
	 */
	private int getMallType() {
		int type = MALL_TYPE_EXPRESSION;
		int index = mPager.getCurrentItem();
		if (index == 0) {
			type = MALL_TYPE_EQUIPMENT;
		} else if (index != 1) {
			type = MALL_TYPE_ALL;
		}
		return type;
	}

	/**
	 * For a reply tagged with a tab index, on an ok status with data, collects the elements of the
	 * data array (a non-array leaves the list empty), replaces that tab's cache slot, and passes
	 * the list to the grid only if that tab is on screen and the list is not empty.
	 */
	@Override
	protected void parseJsonResponse(JsonNode response, int position) {
		super.parseJsonResponse(response, position);
		
		if (okStatus(response)) {
			JsonNode data = getJsonData(response);
			if (data != null) {
				ArrayList<JsonNode> dataList = new ArrayList<JsonNode>();
				if (data.isArray()) {
					for (JsonNode list : data) {
			    		dataList.add(list);
			    	}
				}
				
				// replace the cached list for this page
				all_datalist.add(position, dataList);
				// Adding at position shifts the old list to position+1, so removing it keeps
				// exactly one slot per tab; position must lie within the four slots made by
				// initDataList.
				all_datalist.remove(position+1);
				
				if (position == mPager.getCurrentItem()) {
					MarketGridFragment fragment = (MarketGridFragment) mAdapter.getItem(position);
					if (dataList.size() > 0) {
						if (fragment != null) {
							fragment.setListData(dataList, 0);
						}
					}
				}
				
				if (position == MALL_TYPE_RECOM) {
					imageDataList.clear();
					imageDataList.addAll(dataList);
					PAGE_COUNT = dataList.size();
					mAdapterImage.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	/**
	 * Creates an empty list for each index from 0 through MALL_TYPE_RECOM, four slots in all.
	 */
	private void initDataList()
	{
		for(int i=0; i <= MALL_TYPE_RECOM; i++)
		{
			ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
			all_datalist.add(datalist);
		}
	}
	
	private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener(){ 
	    @Override 
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
	        CommonUtil.debug(TAG, "position = " + position + ", name = " + parent.getItemAtPosition(position)); 
	        // POS_POINTS_EXCHANGE and POS_POINTS_MESSAGE are both 1, so menu item 1 opens the
	        // history screen, item 2 opens orders and item 3 the sort settings.
	        switch(position) 
	        { 
	        case POS_POINTS_RECHARGE: 
	        	startRecharge();
	        	break; 
	        case POS_POINTS_EXCHANGE:
	        	startHistory();
	        	break;
	        case POS_LEDI_ORDER:
	        	startLediOrder();
	        	break;
	        case POS_SORTING_SET:
	        	startActivityForResult(new Intent(MarketMallActivity.this, MarketSortSettingsActivity.class), 1011);
	        	break;
	        default:
	        	break;
	        }
	        // The menu is dismissed whatever was chosen, including positions the switch does not
	        // handle.
	        menu.dismiss();
	    } 
	};
	
	/**
	 * Builds a new dialog from the popup labels on each call and stores it in menu for the click
	 * handler.
	 */
	private void showMenu() {  
        ArrayList<String> items = new ArrayList<String>(); 
        for (String pop : popup) {
        	items.add(pop);
        }
        
        menu = new CustomDialogMenu(this, items, menuItemClick); 
        menu.show(); 
    }
	
	/**
	 * After the base class handles the header, ends the pull-to-refresh state on the grid of tabs
	 * 0 to 2; higher positions are left alone.
	 */
	@Override
	protected void hideListViewHeader(int position) {
		super.hideListViewHeader(position);
		
		if(position <= 2) {
			MarketGridFragment fragment = (MarketGridFragment) mAdapter.getItem(position);
			
			if(fragment != null) {
				if (fragment.mGridView != null) {
					fragment.mGridView.onRefreshComplete();
				}
			}
		}
	}
}
