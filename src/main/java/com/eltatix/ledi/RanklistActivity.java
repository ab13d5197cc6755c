/*
 * Shows five ranking tabs in a ViewPager driven by a tab indicator, with a summary line above
 * them. onCreate fills the tab titles, builds the fragment adapter, restyles each tab's text, then
 * sends one GET per ranking with the tab index 0 to 4 as the request position. parseJsonResponse
 * uses that position to choose which fragment to fill, so request order must follow the title
 * order in setTabTitlesAndIndex. A settings button opens the ranking settings screen, and tapping
 * a progress image widens it.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltatix.ledi.adapter.RankingListFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.fragment.FragmentRankingList;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.PageIndicator;
import com.eltatix.view.TabPageIndicator;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class RanklistActivity extends BaseTitleTabActivity implements View.OnClickListener{
	private TextView txt_ranking_in_friends;
	private TextView txt_ranking_in_friends_value;
	private ImageView progress1;
	/**
	 * Width applied to progress1; starts at CommonUtil.dp(50) and grows by CommonUtil.dp(10) on
	 * each tap.
	 */
	private int progressValue = CommonUtil.dp(50);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
					
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.removeAllViews();
		
		// Titles and backgrounds are filled before they are passed to the adapter; this override
		// always returns true.
		if(setTabTitlesAndIndex()){
			mAdapter = new RankingListFragmentAdapter(this.getSupportFragmentManager(), this, titles, toolbarIndex, backgrounds, icons);
			mPager.setAdapter(mAdapter);
		}
		
		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		
		// The tabs are read from mTabLayout only after setViewPager, then each one is stretched to
		// fill its tab, centred and set to text size 13.
		int size = ((TabPageIndicator)mIndicator).mTabLayout.getChildCount();	
		for(int i = 0; i < size; i++){
			TextView title = (TextView)((TabPageIndicator)mIndicator).mTabLayout.getChildAt(i).findViewById(android.R.id.text1);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			title.setLayoutParams(lp);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(this.getResources().getColor(R.color.ranklist_title_color));
			title.setTextSize(13);
		}
		
		txt_ranking_in_friends = (TextView) findViewById(R.id.txt_ranking_in_friends);
		txt_ranking_in_friends_value = (TextView) findViewById(R.id.txt_ranking_in_friends_value);
		// The header avatar is a fixed default image rather than the user's own.
		ImageUtil.setImageUrlAndBorder((GlideCircleImageView) findViewById(R.id.img_head), "http://img.points-app.example/uploads%2Fdefault.png-thumb", R.drawable.portrait_man, R.drawable.portrait_intimate_0);
		
		//五页的数据都请求回来
		nameValuePair.clear();
		// One empty parameter string is shared by all five requests.
		String serverParam = getNVPString(nameValuePair);
		//最有钱
		String serverParamUrl = "https://api.points-app.example/ranklist/cent_rank?" + serverParam;
		// The second argument is the tab index; parseJsonResponse passes it to mAdapter.getItem,
		// so each URL must keep the index of its matching title.
		addRequestGet(serverParamUrl, 0);
		serverParamUrl = "https://api.points-app.example/ranklist/goodman_rank?" +serverParam;
		addRequestGet(serverParamUrl,1);
		//跑得最快
		serverParamUrl = "https://api.points-app.example/ranklist/fleet_footed?" +serverParam;
		addRequestGet(serverParamUrl,2);
		//吸尘器
		serverParamUrl = "https://api.points-app.example/ranklist/cleaner?" +serverParam;
		addRequestGet(serverParamUrl,3);
		serverParamUrl = "https://api.points-app.example/ranklist/goods_crazy?" +serverParam;
		addRequestGet(serverParamUrl,4);
	}

	@Override
	protected void parseJsonResponse(JsonNode jsonNode, int position) {
		super.parseJsonResponse(jsonNode);		
		// Responses without a data object are dropped, and that tab keeps its current rows.
		JsonNode data = getJsonData(jsonNode);
		if(data == null){
			return;
		}
		
		CommonUtil.debug(TAG, "data = " + data);
		JsonNode jsonNodes;
		ArrayList<JsonNode> dataList = new ArrayList<JsonNode>();
		// current_count is read from the top-level response, not from data, and defaults to 0;
		// each of the five responses rewrites the summary, so the last to arrive sets it.
		int currentCount = CommonUtil.getIntFieldValue(jsonNode, "current_count", 0);
		txt_ranking_in_friends.setText("您共收件" + currentCount + "个，" + " 击败了72%的好友，排名");
		txt_ranking_in_friends_value.setText(String.valueOf(currentCount));
		jsonNodes = data.get("accounts");
		CommonUtil.debug(TAG, "accounts = " + jsonNodes);
		
		// Each response builds a fresh list for its own tab from the accounts array.
		if(jsonNodes.isArray()){				
			for(final JsonNode list : jsonNodes){
				dataList.add(list);
			}

			CommonUtil.debug(TAG, "dataList = " + dataList);
			FragmentRankingList rankFragment = (FragmentRankingList) mAdapter.getItem(position);
			// An empty accounts array leaves the fragment's existing rows in place.
			if(dataList.size() > 0 && rankFragment != null){
				rankFragment.setListData(dataList, 0);
			}
		}
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_ranking_list_tab;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_list;
	}
	
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {	
		
	}
	
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		
		progress1 = (ImageView)findViewById(R.id.progress1);
		// progress1 and the settings button both route to this activity's onClick.
		progress1.setOnClickListener(this);
		
		ImageView set_btn = (ImageView)findViewById(R.id.titlebar_set_btn);
		set_btn.setBackgroundResource(R.drawable.tabtop_icon_set);	
		set_btn.setVisibility(View.VISIBLE);
		set_btn.setOnClickListener(this);
	}
	
	@Override
	protected boolean setTabTitlesAndIndex(){
		String[] title = new String[]{ "大富翁", "好心人", "飞毛腿", "吸尘器", "集物仙" };
		for(String tabTitle : title){
			titles.add(tabTitle);
		}
		int[] bgs = { R.drawable.request_tab_btn_bg_left, R.drawable.request_tab_btn_bg_middle, R.drawable.request_tab_btn_bg_right };
		for(int bg : bgs){
			backgrounds.add(bg);
		}
		return true;
	}
	
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.titlebar_set_btn : {
				startRanklistSetting();
				break;
			}	
			case R.id.progress1 : {
				//测试进度条用的按钮
				testForProgress();
				break;
			}
		}
	}

	/**
	 * 跳转到排行榜设定页面
	 */
	private void startRanklistSetting() {
		CommonUtil.debug(TAG, "startRanklistSetting");
		Intent intent = new Intent(this, RanklistSettingsActivity.class);
		// Request code 100 tags this launch for the result callback.
		startActivityForResult(intent, 100);
	}

	/**
	 * 测试 进度条的变化 用
	 */
	private void testForProgress() {
		// Starting from 50 dp, the first tap gives 60 dp and the second 70 dp, with no upper
		// limit.
		progressValue += CommonUtil.dp(10);
		ViewGroup.LayoutParams para = progress1.getLayoutParams();
		para.width = progressValue;
		progress1.setLayoutParams(para);
	}

}
