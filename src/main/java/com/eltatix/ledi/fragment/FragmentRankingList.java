/*
 * Shows a pull-to-refresh list of JSON records whose contents are pushed in from outside through
 * setListData; pulling down and reaching the end do nothing here. The adapter is built once over
 * the fragment's own data list, so setListData mutates that list and then asks the base class to
 * redraw.
 */
package com.eltatix.ledi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.RankingListAdapter;
import com.eltatix.ledi.base.BaseListFragment;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class FragmentRankingList extends BaseListFragment {

	protected static final String TAG = "Vendor--App--"
			+ FragmentRankingList.class.getSimpleName();
	private ArrayList<JsonNode> data = new ArrayList<JsonNode>();
	private RankingListAdapter rankingAdapter;

	/**
	 * The page number is stored as the "state_pagenum" argument, and the instance is retained when
	 * its activity is recreated.
	 */
	public static FragmentRankingList newInstance(int pageNum) {
		FragmentRankingList f = new FragmentRankingList();
		f.setIntArgument("state_pagenum", pageNum);
		f.setRetainInstance(true);
		return f;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		return;
	}

	@Override
	public void onLastItemVisible() {
		return;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		CommonUtil.debug(TAG, "onCreateView pageNum=" + pageNum);
		v = inflater.inflate(R.layout.ranking_list, container, false);
		mPullRefreshListView = (PullToRefreshListView) v
				.findViewById(R.id.ranking_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListView.setOnLastItemVisibleListener(this);
		mPullRefreshListView.setLongClickable(true);

		return v;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		return false;
	}

	@Override
	protected BaseAdapter getAdapter(Bundle savedInstanceState) {

		if (rankingAdapter == null)
			rankingAdapter = new RankingListAdapter(getActivity(),
					0, data);
		return rankingAdapter;
	}

	public void setListData(ArrayList<JsonNode> dataList, int type) {
		CommonUtil.debug(TAG, "setListData this = " + this);
		// Null or empty input changes nothing, even with type 0, so an empty result never clears
		// the list. Type 0 replaces the rows and any other type appends, e.g. 10 rows plus 5 with
		// type 1 gives 15.
		if (dataList != null && dataList.size() > 0) {
			if (type == 0)
				data.clear();
			
			data.addAll(dataList);
			refreshListBase();
		}
	}

}
