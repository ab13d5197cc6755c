/*
 * Shows the goods activities published by one account in a pull-to-refresh staggered grid, with a
 * header that shows that account's nickname and avatar. initContent reads the account_id extra,
 * builds the header, binds MarketGridAdapter to dataList and requests page 1. A pull from the top
 * resets listPage to 1 and fetches again, while reaching the last item advances listPage and
 * fetches the next page. parseJsonResponse fills the header, replaces dataList on page 1 or
 * appends to it on later pages, and detaches the last-item listener when the end of the data is
 * reached.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eltatix.ledi.adapter.MarketGridAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.GoodsActivity;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.etsygrid.StaggeredGridView;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshETSYStaggeredGridView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class UserGoodsActivity extends BaseTitleActivity {
	private PullToRefreshETSYStaggeredGridView mGridView;//瀑布流view
	private View hintView;

	private MarketGridAdapter mAdapter;
	private TextView userName;
	private GlideCircleImageView imgHeader;
	private ArrayList<GoodsActivity> dataList =
			new ArrayList<GoodsActivity>();;

	/**
	 * 1-based page counter shared by getData, the refresh listener and parseJsonResponse; page 1
	 * decides whether the response replaces or extends dataList.
	 */
	private int listPage = 1;
	private String accountId;
	/**
	 * Set only by the last-item listener and cleared by loadAllData, so loadAllData detaches the
	 * listener only when the current request came from scrolling to the end.
	 */
	private boolean loadingMore = false;

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_sgv_goods;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_user_goods;
	}

	@Override
	protected void initContent() {
		final Intent intent = getIntent();
		if (intent != null) {
			accountId = intent.getStringExtra("account_id");
			// Without an account_id extra nothing is set up and no request is sent.
			if (accountId != null) {
				mGridView = (PullToRefreshETSYStaggeredGridView) findViewById(R.id.grid_view);
				LayoutInflater mInflater = (LayoutInflater) getSystemService(
						LAYOUT_INFLATER_SERVICE);
				hintView = mInflater.inflate(R.layout
						.fragment_user_goods_header, null);
				userName = (TextView) hintView.findViewById(R.id.txt_name);
				imgHeader = (GlideCircleImageView) hintView.findViewById(R.id
						.img_head);
				mGridView.getRefreshableView().addHeaderView(hintView);

				// dataList is handed to the adapter here and refilled in place later, so the
				// adapter and this activity share the same list.
				if (mAdapter == null) {
					mAdapter = new MarketGridAdapter(this,
							0, dataList, 2);
				}
				mGridView.setAdapter(mAdapter);
				getData();
				mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mGridView.setOnRefreshListener(
						new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
							@Override
							public void onRefresh(
									PullToRefreshBase<StaggeredGridView> refreshView) {
								// Going back to page 1 makes parseJsonResponse clear dataList
								// before adding the fresh items.
								listPage = 1;
								getData();
							}
						});
				mGridView.setOnLastItemVisibleListener(lastvisiable);
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	/**
	 * Builds the request for the current listPage; for example, with listPage 3 the query carries
	 * page=3, while page 1 sends no page parameter.
	 */
	public void getData() {
		nameValuePair.clear();
		if (listPage > 1) {
			nameValuePair.add(new BasicNameValuePair("page", String.valueOf(listPage)));
		}
		String params = getNVPString(nameValuePair);
		String url = String.format("https://api.ledi.cn/accounts/%s/published?", accountId);
		url += params;
		addRequestGet(url);
	}

	private PullToRefreshBase.OnLastItemVisibleListener lastvisiable =
			new PullToRefreshBase.OnLastItemVisibleListener() {
				// Advances one page per trigger; parseJsonResponse re-attaches this listener
				// whenever a page comes back non-empty.
				@Override
				public void onLastItemVisible() {
					loadingMore = true;
					listPage++;
					getData();
				}
			};

	public void loadAllData() {
		if (loadingMore) {

			mGridView.setOnLastItemVisibleListener(null);
			loadingMore = false;
		}
	}

	@Override
	protected void parseJsonResponse(JsonNode response, int tag) {
		super.parseJsonResponse(response, tag);
		if (okStatus(response)) {
			JsonNode info = getJsonData(response);
			// Ends the pull-to-refresh animation (see hideListViewHeader) before any data is
			// handled.
			hideListViewHeader(tag);
			// A successful response with no data counts as the end of the list.
			if (info == null) {
				loadAllData();
			} else {
				LediAccount account = null;
				try {
					account = CommonUtil.nodeToObj(info.get("account"), LediAccount.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (account != null) {
					userName.setText(account.nickname);
					ImageUtil.setImageUrlAndBorder(imgHeader, account.avatar_thumb,
							R.drawable.portrait_man, R.drawable.portrait_intimate_0);
				}

				JsonNode jsonArray = info.get("activities");
				if (jsonArray.isArray()) {
					// A non-empty page re-attaches the listener, so scrolling further can request
					// the next page.
					if (jsonArray.size() > 0) {
						mGridView.setOnLastItemVisibleListener(lastvisiable);
					}

					// Treats the list as complete when a page is empty or page 1 holds fewer than
					// 4 items; for example, page 1 with 3 items or page 2 with 0 items.
					if (jsonArray.size() == 0 || (listPage == 1 && jsonArray.size() < 4)) {
						loadAllData();
					}

					if (listPage == 1) {
						dataList.clear();
					}
					// Items that fail to map to GoodsActivity are skipped, so a page may add fewer
					// entries than the array holds.
					for (JsonNode node : jsonArray) {
						GoodsActivity goodsActivity = null;
						try {
							goodsActivity = CommonUtil.nodeToObj(
									node, GoodsActivity.class);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (goodsActivity != null) {
							dataList.add(goodsActivity);
						}
					}
				}
				// The account is passed even when parsing it failed and it is still null.
				mAdapter.setAccount(account);
				mAdapter.setData(dataList);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void hideListViewHeader(int tag) {
		super.hideListViewHeader(tag);
		// Stops the pull-to-refresh indicator after the base class has done its own handling.
		mGridView.onRefreshComplete();
	}

}
