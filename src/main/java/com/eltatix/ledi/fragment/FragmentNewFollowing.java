/*
 * Shows one page of the new-following screen. The page argument, 0 or 1, selects which counter on
 * the host NewFollowingActivity the page drives, fans_page or follower_page. Pull-to-refresh
 * resets that counter and reaching the last row advances it, each then asking the activity to
 * fetch. The activity sends rows back through setListData and reports the end of the data through
 * hasGetAllData. Rows are kept in the data field, which outlives each adapter.
 */
package com.eltatix.ledi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltatix.ledi.NewFollowingActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.NewFollowingAdapter;
import com.eltatix.ledi.base.BaseListFragment;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class FragmentNewFollowing extends BaseListFragment{
    protected static final String TAG = "Wheel365--Ledi--" + FragmentNewFollowing.class.getSimpleName();
    public NewFollowingAdapter newFollowingAdapter;
    /**
     * Rows shown by the list; kept across adapter rebuilds and changed only by setListData.
     */
    private ArrayList<JsonNode> data = new ArrayList<JsonNode>();
    /**
     * Footer inflated once in onCreateView, then attached or detached by hasGetAllData.
     */
    private View foot;
    private NewFollowingActivity mContext;
    public int page = 1;
    public int limit = 20;
    public static FragmentNewFollowing newInstance(int pageNum){
		FragmentNewFollowing f = new FragmentNewFollowing();
		f.setIntArgument("state_pagenum", pageNum);
		f.setRetainInstance(true);
		return f;
    }
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		int page = getIntArgument("state_pagenum");
		// Page 0 resets fans_page and page 1 resets follower_page to 1; op_id is set to -1 before
		// the fetch for either page.
		if(page == 0){
			mContext.fans_page = 1;
		}else if(page == 1){
			mContext.follower_page = 1;
		}
		mContext.op_id = -1;
		mContext.getData(page);
	}
	@Override
	public void onLastItemVisible() {
		int page = getIntArgument("state_pagenum");
		if(page == 0){
			// Advances the counter before fetching, so fans_page 1 becomes 2 by the time getData
			// runs.
			mContext.fans_page ++;
		}else if(page == 1){
			mContext.follower_page ++;
		}
		mContext.getData(page);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
	
	@Override
	protected BaseAdapter getAdapter(Bundle savedInstanceState) {
		// The adapter holds the activity context, so it is rebuilt for each activity; the rows stay
		// in data.
		newFollowingAdapter = new NewFollowingAdapter(getActivity(), data, getIntArgument("state_pagenum"));
		return newFollowingAdapter;
	}
	
    public void setListData(ArrayList<JsonNode> dataList, int type) {
		CommonUtil.debug(TAG, "setListData this = " + this);  
		if(dataList != null && dataList.size() >= 0) {
			// Type 0 replaces the rows; any other type appends them to the existing ones.
			if(type == 0) {
			    data.clear();
	        }
			data.addAll(dataList);
			refreshListBase();
			if(type == 0) {
				// Posted so the jump back to the top runs after the list has laid out the replaced
				// rows.
				mPullRefreshListView.getRefreshableView().post(new Runnable() {
					@Override
					public void run() {
						mPullRefreshListView.getRefreshableView().setSelectionAfterHeaderView();
					}
				});
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View v = super.onCreateView(inflater, container, savedInstanceState);
    	FrameLayout layout = (FrameLayout)v.findViewById(R.id.ll_listback);
    	layout.setPadding(0, 0, 0, 0);
    	// The host must be a NewFollowingActivity, because the refresh and paging callbacks go
    	// through this field.
    	mContext = (NewFollowingActivity) getActivity();
    	// Inflated without a parent so it can be attached later as a list footer.
    	foot = inflater.inflate(R.layout.interactive_foot, null);
    	ImageView foot_earlier = (ImageView) foot.findViewById(R.id.interactive_earlier);
    	foot_earlier.setImageResource(R.drawable.boutique_word_load);
    	return v;
    }
    
    public void hasGetAllData(boolean state){
    	if(state){
    		// Removed first so repeated calls with true never attach the same footer twice.
    		mPullRefreshListView.mRefreshableView.removeFooterView(foot);
    		mPullRefreshListView.mRefreshableView.addFooterView(foot);
    	}else{
    		mPullRefreshListView.mRefreshableView.removeFooterView(foot);
    	}
    	refreshListBase();
    }
}
