/*
 * Shows a pull-to-refresh staggered grid in one of two modes, picked by the type argument. Mode 0
 * turns JSON rows into GoodsActivity objects for MarketGridAdapter, and mode 1 keeps raw JSON rows
 * for MallGridAdapter. The host activity does the fetching: a pull calls its refreshCurrentPage,
 * and reaching the last item calls its getData. The host hands results back through setListData,
 * which ends the refresh and the load-more round. In mode 0 with page number 0, a header holds two
 * count buttons fed by setHintCount; tapping one opens its screen, zeroes that count and reports
 * both counts to the host.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eltatix.ledi.InteractionActivity;
import com.eltatix.ledi.MarketActivity;
import com.eltatix.ledi.MarketMallActivity;
import com.eltatix.ledi.NewFollowingActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.MallGridAdapter;
import com.eltatix.ledi.adapter.MarketGridAdapter;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.data.GoodsActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.etsygrid.StaggeredGridView;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshETSYStaggeredGridView;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class MarketGridFragment extends BaseFragment {
	

	protected static final String TAG = "Wheel365--Ledi--" + MarketGridFragment.class.getSimpleName();
	private static String TYPE = "type";
	private static String PageNum = "pageNum";
	
	/**
	 * Stores type and page number as arguments, which onActivityCreated, setListData and
	 * setHintCount read back. The fragment is retained, so the root view, adapters and row lists
	 * survive activity recreation.
	 */
	public static MarketGridFragment newInstance(int type,int pageNum)
	{
		MarketGridFragment fragment = new MarketGridFragment();
		fragment.setIntArgument(TYPE, type);
		fragment.setIntArgument(PageNum, pageNum);
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	public PullToRefreshETSYStaggeredGridView mGridView;

	private View rootView;
	
	private int mType;
	/**
	 * Raw rows for mode 1; goods below holds the parsed rows for mode 0.
	 */
	private ArrayList<JsonNode> data = new ArrayList<JsonNode>();
	
	public MarketGridAdapter mAdapter;
	public MallGridAdapter mMallAdapter;
	private MarketActivity mContext;
	private MarketMallActivity mallActivity;
	
	//new followers and new interactions
	private Button btn_unfollowed, btn_interaction;
	private ArrayList<GoodsActivity> goods = new ArrayList<GoodsActivity>();
	/**
	 * Set on the first mode 1 delivery and never cleared here.
	 */
	public boolean hasData = false;
	private View hintView;
	/**
	 * Mirror what the header buttons show, so a tap can report the remaining count to the host.
	 */
	private int msgCount = 0, fansCount = 0;

	/**
	 * Blocks a second page request while one is pending; set by the last-item listener and cleared
	 * by loadAllData.
	 */
	private boolean loadingMore = false;
	/**
	 * One-based page counter for mode 0 paging; a pull resets it to 1.
	 */
	public int listPage = 1;
	private View footerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A retained fragment can reach here with the old root view still attached; a view may
		// have only one parent, so it is detached before being returned.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.activity_sgv, null);
		}

		// Redraws rows that may have arrived while no view existed.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mType = getIntArgument(TYPE); //1为展示mall，0为展示market
		mGridView = (PullToRefreshETSYStaggeredGridView)getView().findViewById(R.id.grid_view);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(mType == 0)
		{
			// The host must be a MarketActivity here, or this cast throws.
			mContext = (MarketActivity)getActivity();
			
			//add headerview
			if(getIntArgument(PageNum) == 0 && hintView == null)
			{
				hintView = inflater.inflate(R.layout.market_header_hint, null);
				mGridView.mRefreshableView.addHeaderView(hintView);
				
				//btn_unfollowed and btn_interaction
				btn_unfollowed = (Button)hintView.findViewById(R.id.btn_unfollowed);
				btn_unfollowed.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startNewFollowing();
						
					}
				});
				btn_interaction = (Button)hintView.findViewById(R.id.btn_interaction);
				btn_interaction.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startInteraction();
						
					}
				});
			}
			else if(getIntArgument(PageNum) == 1)
			{
				//add headerview
				View headerNothing = inflater.inflate(R.layout.market_header_hint_nothing, null);
				mGridView.mRefreshableView.addHeaderView(headerNothing);
				
				//add emptyview
				View empty = inflater.inflate(R.layout.market_grid_publish_empty, null);
				// Page 1 gets a plain header plus an empty view, which is shown while the adapter
				// has no rows.
				mGridView.setEmptyView(empty);
			}
			
			if(mAdapter == null)
			{
				// Created once over the goods list; later deliveries update it in place.
				mAdapter = new MarketGridAdapter(getActivity(), 0, goods, getIntArgument(PageNum));
			}
			mGridView.setAdapter(mAdapter);
			
		}
		else if(mType == 1)
		{
			// The host must be a MarketMallActivity here, or this cast throws.
			mallActivity = (MarketMallActivity)getActivity();
			ImageUtil.setBackground(mallActivity, getView().findViewById(R.id.ll_back), R.drawable.me_setting_bg);
			if(mMallAdapter == null)
			{
				mMallAdapter = new MallGridAdapter(getActivity(), 0, data);
			}
			mGridView.mRefreshableView.setPadding(0, CommonUtil.dp(10), 0, 0);
			mGridView.setAdapter(mMallAdapter);
		}
		
		
		// Only pulling from the top is enabled; loading at the bottom is driven by the last-item
		// listener.
		mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
				// Resetting here makes the next scroll to the end request page 2 again.
				listPage = 1;
				if(mType == 0){
					mContext.refreshCurrentPage();
				}
				if(mType == 1){
					mallActivity.refreshCurrentPage();
				}
			}
		});
		
		mGridView.setOnLastItemVisibleListener(lastVisible);

	}

	/**
	 * Each time the last item shows while no page is loading, the page counter advances and the
	 * next page is requested from the host; for example, after two scrolls to the bottom, each
	 * after its page arrived, page 3 is requested. Mall mode has no paging here.
	 */
	private PullToRefreshBase.OnLastItemVisibleListener lastVisible = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			if(mType != 1 && !loadingMore){
				if(footerView != null && footerView.getVisibility() == View.GONE)
				{
					footerView.setVisibility(View.VISIBLE);
				}
				loadingMore = true;
				listPage++;
				mContext.getData(listPage, getIntArgument(PageNum));
			}
		}
	};
	
	/**
	 * Ends a load-more round by hiding the footer and clearing the flag, so the listener can fire
	 * again; it does nothing when no round is open.
	 */
	public void loadAllData() {
		if(loadingMore)
		{
			if(footerView != null && footerView.getVisibility() == View.VISIBLE)
			{
				footerView.setVisibility(View.GONE);
			}
			loadingMore = false;
		}
		
	}
	
	/**
	 * Opens the new-followers screen, clears its badge and reports (msgCount, 0) to the host. It
	 * is reachable only from the mode 0 header, so mContext is set.
	 */
	private void startNewFollowing(){
		
		CommonUtil.debug(TAG, "startNewFollowing");
		
		Intent intent = new Intent(getActivity(), NewFollowingActivity.class);
		getActivity().startActivity(intent);
		btn_unfollowed.setText("");
		btn_unfollowed.setSelected(false);
		fansCount = 0;
		
		mContext.setFragmentHint(msgCount, fansCount);
	}
	
	private void startInteraction(){
		
		CommonUtil.debug(TAG, "startInteraction");
		
		Intent intent = new Intent(getActivity(), InteractionActivity.class);
		// The unread count is passed on before it is zeroed below.
		intent.putExtra("new_msg_count", msgCount);
		getActivity().startActivity(intent);
		btn_interaction.setText("");
		btn_interaction.setSelected(false);
		msgCount = 0;
		
		mContext.setFragmentHint(msgCount, fansCount);
	}
	
	/**
	 * Mode 0 replaces goods when listpage is 1 and otherwise appends to it. Mode 1 clears its rows
	 * when listpage is 0 and otherwise appends raw nodes.
	 */
	public void setListData(ArrayList<JsonNode> dataList, int listpage)
	{
		CommonUtil.debug(TAG, "setListData dataList = " + dataList + ", listpage = " + listpage);
		if(dataList == null || dataList.size() < 0)
		{
			return;
		}
		
		mType = getIntArgument(TYPE); //1为展示mall，0为展示market
		if(mType == 0)
		{
			if(listpage == 1)
			{
				goods.clear();
			}
			for(JsonNode node : dataList)
			{
				GoodsActivity goodsActivity = null;
				try {
					// On an IOException the trace is printed and the node is skipped, so one bad
					// row does not drop the page.
					goodsActivity = CommonUtil.nodeToObj(node, GoodsActivity.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(goodsActivity != null)
				{
					goods.add(goodsActivity);
				}
			}
			
			if(mAdapter != null)
			{
				mAdapter.setData(goods);
				mAdapter.notifyDataSetChanged();
			}
		}
		else if(mType == 1)
		{
			if(listpage == 0)
			{
				data.clear();
			}
			hasData = true;
			data.addAll(dataList);
			if(mMallAdapter != null)
			{
				mMallAdapter.setData(data);
				mMallAdapter.notifyDataSetChanged();
			}
		}
		
		if(mGridView != null){
			// Hides the pull spinner whichever mode delivered the data.
			mGridView.onRefreshComplete();
		}
		if(listpage == 1 && dataList.size() < 4)
		{
			loadingMore = true;
			loadAllData();
		}
		// The page has arrived, so the load-more round ends and the next scroll may ask for more.
		loadAllData();
	}
	
	/**
	 * Passing false detaches the listener, so reaching the bottom no longer requests pages.
	 */
	public void setLastItemVisible(boolean useful){
		if(mGridView != null){
			mGridView.setOnLastItemVisibleListener(useful ? lastVisible : null);
		}
	}
	
	/**
	 * Ignored entirely by the page 1 fragment. For example, fansCount 3 fills the followers format
	 * string with 3 and marks that button selected, while 0 clears the text.
	 */
	public void setHintCount(int msgCount, int fansCount) {
		
		CommonUtil.debug(TAG, "setHintCount msgCount = " + msgCount + ", fansCount = " + fansCount);
		if(getIntArgument(PageNum) != 1)
		{
			//newer followers
			if(btn_unfollowed != null)
			{
				if(fansCount > 0)
				{
					String msg = getString(R.string.str_market_unfollowed);
					btn_unfollowed.setText(String.format(msg, fansCount));
					btn_unfollowed.setSelected(true);
				}
				else
				{
					btn_unfollowed.setText("");
					btn_unfollowed.setSelected(false);
				}
			}
			//messages
			if(btn_interaction != null)
			{
				if(msgCount > 0) 
				{
					String msg = getString(R.string.str_market_interaction);
					btn_interaction.setText(String.format(msg, msgCount));
					btn_interaction.setSelected(true);
				}
				else
				{
					btn_interaction.setText("");
					btn_interaction.setSelected(false);
				}
			}
			// Stored even when the buttons are absent, so a later tap passes the latest count.
			this.msgCount = msgCount;
			this.fansCount = fansCount;
		}
		
	}


}
