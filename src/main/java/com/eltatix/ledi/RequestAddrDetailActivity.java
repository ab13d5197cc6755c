/*
 * Lists office buildings near a coordinate passed in the intent and returns the picked one as an
 * address string. initContent reads the latitude and longitude, creates the Baidu POI search with
 * this activity as listener, and requests page 0. Pull to refresh resets load_Index to 0 and
 * reaching the last row increments it, each calling searchProcess again. onGetPoiResult creates
 * the adapter on the first reply, replaces its data for page 0 and appends it for later pages.
 * Tapping a row finishes with result code 11 and the text under the "data" extra.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.view.CustomToast;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class RequestAddrDetailActivity extends BaseTitleActivity implements 
        OnGetPoiSearchResultListener, OnGetSuggestionResultListener,
        AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener<ListView>,PullToRefreshBase.OnLastItemVisibleListener {

	private PoiSearch mPoiSearch = null;  
    private SuggestionSearch mSuggestionSearch = null;  
    /**
     * Zero-based result page to request next; onGetPoiResult reads it to choose between replacing
     * and appending.
     */
    private int load_Index = 0;
    private PullToRefreshListView mPullList;
    private AddrDetailAdapter mAdapter;
    private final int TYPE_REFRESH = 0;
    private final int TYPE_MORE = 1;
    private ArrayList<PoiInfo> data = new ArrayList<PoiInfo>();
    
    private double mLatitude;
    private double mLongitude;

	@Override
	protected int getLayoutResId() {
		return R.layout.request_addr_detail_list;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.request_title_arround_detail;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		mPullList = (PullToRefreshListView) this.findViewById(R.id.addr_detail_lst);
		mPullList.setOnItemClickListener(this);
		mPullList.setOnLastItemVisibleListener(this);
		mPullList.setOnRefreshListener(this);
		Intent intent = getIntent();
		if(intent != null){
			// Missing extras default to 0, so the search would then center on 0,0.
			mLatitude = intent.getDoubleExtra("latitude", 0);
			mLongitude = intent.getDoubleExtra("longitude",0);
		}
		initPoiSearch();
		searchProcess();
	}
	
	private void initPoiSearch(){
    	mPoiSearch = PoiSearch.newInstance();  
    	mPoiSearch.setOnGetPoiSearchResultListener(this);  
        mSuggestionSearch = SuggestionSearch.newInstance();  
        mSuggestionSearch.setOnGetSuggestionResultListener(this); 
    }
	
	public void searchProcess(){
		// Searches within 1000 metres with a fixed keyword and ten results per page; pageNum comes
		// from load_Index, so index 2 asks for results 21 to 30.
		PoiNearbySearchOption pso = new PoiNearbySearchOption()
		   .location(new LatLng(mLatitude, mLongitude))
		   .radius(1000)
		   .pageCapacity(10)
		   .keyword("写字楼")
		   .pageNum(load_Index);
		 mPoiSearch.searchNearby(pso);
	}
	
	@Override
	public void onGetSuggestionResult(SuggestionResult result) {
		
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// No result or a not-found reply shows a toast, stops the refresh spinner and removes the
		// load-more listener so scrolling stops requesting pages. Other error codes fall through
		// with no action.
		if(result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			CustomToast.makeText(this, "未找到结果", Toast.LENGTH_SHORT).show();
			mPullList.onRefreshComplete();
			mPullList.setOnLastItemVisibleListener(null);
			return;
		}
		if(result.error == SearchResult.ERRORNO.NO_ERROR) {  
			data =  (ArrayList<PoiInfo>) result.getAllPoi();
			if( mAdapter == null ){
				mAdapter = new AddrDetailAdapter(this,data);
				mPullList.setAdapter(mAdapter);
				mPullList.onRefreshComplete();
			}else{
				// load_Index 0 means a pull refresh: the data is replaced, and load-more is
				// re-armed in case a not-found reply removed it.
				if (load_Index == 0) {
					mAdapter.setData(data,TYPE_REFRESH);
					mPullList.onRefreshComplete();
					mPullList.setOnLastItemVisibleListener(this);
				} else {
					mAdapter.setData(data,TYPE_MORE);
				}
				mAdapter.notifyDataSetChanged();
			}
		} 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked list position is one past the mData index, hence position-1.
		PoiInfo itemdata = mAdapter.mData.get(position-1);
		Intent intent = new Intent();
		// Everything up to and including the first "区" is dropped from the address, and the POI
		// name is appended; without that character the full address is kept.
		int index = itemdata.address.indexOf("区");
		String addr = null;
		if(index != -1){
		   addr =  itemdata.address.substring(index + 1);
		}else{
			addr = itemdata.address;
		}
		intent.putExtra("data", addr + itemdata.name);
		setResult(11, intent);
		finish();
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	
	@Override
	public void onLastItemVisible() {
		load_Index++;
		searchProcess();
	}

	class AddrDetailAdapter extends BaseAdapter{

		public AddrDetailAdapter(Context context , ArrayList<PoiInfo> data) {
			mContext = context;
			mData = data;
			mInflater = LayoutInflater.from(mContext);
		}

		private Context mContext;
		public ArrayList<PoiInfo> mData;
		private LayoutInflater mInflater;
		@Override
		public int getCount() {
			return (mData == null) ? 0:mData.size();
		}

		@Override
		public Object getItem(int position) {
			return (mData == null) ? null :mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * TYPE_REFRESH swaps in the new list reference; any other type appends to the current list
		 * in place.
		 */
		public void setData(ArrayList<PoiInfo> data, int type){
			if(type == TYPE_REFRESH){
				mData = data;
			}else{
				mData.addAll(data);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on each call but is replaced by the tagged one when a row is
			// recycled, so findViewById only runs for newly inflated rows.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.addr_detail_row, null);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.addr = (TextView)convertView.findViewById(R.id.addr);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			PoiInfo name = (PoiInfo)getItem(position);
			holder.name.setText(name.name);
			holder.addr.setText(name.address);
			return convertView;
		}
		
		class ViewHolder{
			TextView name;
			TextView addr;
		}
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh restarts from page 0, which onGetPoiResult treats as a replacement.
		load_Index = 0;
		searchProcess();
	}

}
