/*
 * Lists the user's favorites from the paged my_collection endpoint in either a pull-to-refresh
 * list or a grid, both backed by one FavoriteAdapter over dataList. Page 1 replaces dataList, and
 * later pages, requested when the last item becomes visible, append to it; a page with no items
 * stops further paging. The title button switches between list and grid, and the bottom button
 * toggles the adapter's delete mode, whose removals go through removeCollected. parseJsonResponse
 * handles both kinds of reply and treats a successful response without data as a completed
 * removal. Tapping an item opens a detail screen chosen by its collected_type, and any return from
 * that screen reloads page 1.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.FavoriteAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class MyFavoriteActivity extends BaseTitleActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener{

	private ImageView set_btn, list_foot;
	private PullToRefreshListView listView;
	private GridView gridView;
	private ArrayList<JsonNode> dataList = new ArrayList<JsonNode>();
	/**
	 * showGrid picks which of the two views is visible; delete is passed to the adapter to switch
	 * its removal controls.
	 */
	private boolean showGrid = false, delete = false;
	private FavoriteAdapter adapter;
	private View op_layout;
	/**
	 * Request code for detail screens; onActivityResult reloads whatever code comes back.
	 */
	private static final int FOR_MARK_RESULT = 3;
	/**
	 * A 1-based page number; page 1 is requested without a page parameter.
	 */
	private int listpage = 1;
	
	/**
	 * These are values of the collected_type field. COLLECT_TYPE_EQUIP is also reused as the
	 * request id for list pages.
	 */
	private static final int COLLECT_TYPE_EQUIP = 0;
	private static final int COLLECT_TYPE_EXPRESSION = 1;
	private static final int COLLECT_TYPE_MARKET = 2;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_list;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_my_favorite;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		LinearLayout ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
		ImageUtil.setBackground(this, ll_bg, R.drawable.me_setting_bg);
		// The adapter is created once and shared by the grid and the list, so the two views show
		// the same data.
		if (adapter==null) {
			adapter = new FavoriteAdapter(this, 0, dataList);
		}
		op_layout = findViewById(R.id.interactive_op);
		op_layout.setVisibility(View.VISIBLE);
		setBottomButton(R.string.btn_edit);
		
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		// Setting the selector fully transparent hides the press highlight, here and on the grid.
		Drawable d = listView.mRefreshableView.getSelector();
		d.setAlpha(0);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts from page 1, so the reply replaces the list instead of
				// extending it.
				listpage = 1;
				getData();
			}
		});
		listView.setOnLastItemVisibleListener(this);
		ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);
		gridView = (GridView) findViewById(R.id.grid);
		gridView.getSelector().setAlpha(0);
		gridView.setAdapter(adapter);
		adapter.setGridShow(showGrid);
		gridView.setOnItemClickListener(this);
		gridView.setVisibility(View.GONE);

		RelativeLayout rl_empty = (RelativeLayout) findViewById(R.id.rl_empty);
		TextView emptyTxtView = (TextView) findViewById(R.id.txt_empty);
		listView.setEmptyView(rl_empty);
		emptyTxtView.setText(R.string.empty_favorite);
		
		listpage = 1;
		getData();
	}
	void getData() {
		nameValuePair.clear();
		// Example: page 3 adds "page=3", while page 1 sends only what getNVPString returns for an
		// empty list.
		if (listpage > 1) {
			nameValuePair.add(new BasicNameValuePair("page", String.valueOf(listpage)));
		}
		String params = getNVPString(nameValuePair);
		String url = "https://api.app-host.example/accounts/my_collection?" + params;
		addRequest(COLLECT_TYPE_EQUIP, url, listpage);		
	}
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		set_btn = (ImageView) findViewById(R.id.titlebar_set_btn);
		set_btn.setBackgroundResource(R.drawable.tabtop_icon_morepic);
		set_btn.setVisibility(View.VISIBLE);
		set_btn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.titlebar_set_btn:
			toggleDisplay();
			break;
		case R.id.btn_11:
			toggleEdit();
			break;
		default:
			break;
		}
	}
	private void toggleDisplay() {
		CommonUtil.debug(TAG, "toggleDisplay");
		// Only visibility and the adapter's display flag change; both views keep the same data.
		showGrid = !showGrid;
		adapter.setGridShow(showGrid);
		gridView.setVisibility(showGrid ? View.VISIBLE : View.GONE);
		listView.setVisibility(showGrid ? View.GONE : View.VISIBLE);
		set_btn.setBackgroundResource(showGrid ? R.drawable.tabtop_icon_list : R.drawable.tabtop_icon_morepic);
		checkBottomLayout();
	}
	private void toggleEdit() {
		CommonUtil.debug(TAG, "toggleEdit");
		delete = !delete;
		adapter.setDelete(delete);
		adapter.notifyDataSetChanged();
		gridView.setVisibility(showGrid ? View.VISIBLE : View.GONE);
		listView.setVisibility(showGrid ? View.GONE : View.VISIBLE);
	}
	@Override
	protected void parseJsonResponse(JsonNode jsonEntity, int reqVal) {
		super.parseJsonResponse(jsonEntity);
		boolean status = okStatus(jsonEntity);
		if (!status) {
			// On a failed status the server's message is shown, with a fixed fallback text when it
			// has none.
			CustomToast.makeText(this, CommonUtil.getStringFieldValue(jsonEntity, "message", "网络异常"),
					Toast.LENGTH_SHORT).show();
		} else {
			JsonNode jsondata = getJsonData(jsonEntity);
			CommonUtil.debug(TAG, "data = " + jsondata);
			// A successful reply with no data counts as a removal: reqVal is used as the dataList
			// index of the item to drop.
			if (jsondata == null) {
				CustomToast.makeText(this, "删除收藏成功",	Toast.LENGTH_SHORT).show();
				dataList.remove(reqVal);
				adapter.setData(dataList);
				adapter.notifyDataSetChanged();
				gridView.setVisibility(showGrid ? View.VISIBLE : View.GONE);
				listView.setVisibility(showGrid ? View.GONE : View.VISIBLE);
			} else {
				if (jsondata.isArray()) {
					// Page 1 replaces the list and later pages append. An empty page unregisters
					// the last-item listener so scrolling stops asking for more, and any later
					// non-empty page registers it again.
					if (listpage == 1) {
						dataList.clear();
					}
					for (JsonNode activity : jsondata) {
						dataList.add(activity);
					}
					listView.setOnLastItemVisibleListener(jsondata.size() > 0 ? this : null);					
				}
				if (adapter != null) {
					// The divider footer is added once, when the first items arrive, and the
					// adapter is set on the list right after it; once the list empties, the footer
					// is removed.
					if (dataList.size() > 0 && listView.mRefreshableView.getFooterViewsCount() == 0) {
						list_foot = new ImageView(this);
						list_foot.setBackgroundResource(R.drawable.me_setting_divider);
						AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
						list_foot.setLayoutParams(lp);
						listView.mRefreshableView.addFooterView(list_foot);
						listView.mRefreshableView.setFooterDividersEnabled(false);
						listView.setAdapter(adapter);
					} else if (dataList.size() == 0 && listView.mRefreshableView.getFooterViewsCount() > 0){
						listView.mRefreshableView.removeFooterView(list_foot);
					}
					// The pull-to-refresh indicator is ended after every successful data reply.
					listView.onRefreshComplete();
					adapter.setData(dataList);
					adapter.notifyDataSetChanged();
					gridView.setVisibility(showGrid ? View.VISIBLE : View.GONE);
					listView.setVisibility(showGrid ? View.GONE : View.VISIBLE);
				}	
				checkBottomLayout();
			}
		}
	}
	private void checkBottomLayout() {
		// This only hides the bottom controls when the adapter is empty; nothing here shows them
		// again.
		if (adapter.isEmpty()) {
			op_layout.setVisibility(View.GONE);
		}		
	}
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In list mode each position is shifted down by one before indexing dataList, and 0 is
		// clamped to 0. For example, list position 3 reads index 2, while grid positions are used
		// unchanged.
		if (!showGrid) {
			if (position < 1) {
				position = 0;
			}else {
				position = position-1;
			}
		}
		// the list footer divider has no data item behind it
		if (position >= dataList.size()) {
			return;
		}
		JsonNode node = dataList.get(position);
		boolean isDel = CommonUtil.getBooleanFieldValue(node, "is_deleted", false);
		int type = CommonUtil.getIntFieldValue(node, "collected_type", -1);
		int coll_id = CommonUtil.getIntFieldValue(node, "collected_id", -1);
		// Items flagged is_deleted, or missing a type or id (the -1 defaults), are ignored. Types
		// 0 and 1 open MarketDetailActivity with type extra 1; type 2 opens
		// MarketDetailDataActivity with 0.
		if (!isDel && type != -1 && coll_id != -1) {
			switch (type) {
			case COLLECT_TYPE_EQUIP:
			case COLLECT_TYPE_EXPRESSION: {
				Intent intent = new Intent(this, MarketDetailActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("id", coll_id);
				startActivityForResult(intent, FOR_MARK_RESULT);
			} break;
			case COLLECT_TYPE_MARKET: {
				Intent intent = new Intent(this, MarketDetailDataActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("id", coll_id);
				startActivityForResult(intent, FOR_MARK_RESULT);
			} break;
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from a detail screen reloads from page 1, so changes made there show up in
		// the list.
		listpage = 1;
		getData();
	}
	/**
	 * position is passed as the request value, which the data-less branch of parseJsonResponse
	 * uses as the dataList index.
	 */
	public void removeCollected(int type, int id, int position) {
		nameValuePair.clear();
		String params, url;
		// Types 0 and 1 call the goods endpoint with goods_id and request id 2. Type 2 puts the id
		// in the activities path with request id 1. Any other type sends nothing.
		if (type == COLLECT_TYPE_EQUIP || type == COLLECT_TYPE_EXPRESSION) {
			nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(id)));
			params = getNVPString(nameValuePair);
			url = "https://api.app-host.example/goods/uncollect?" + params;
			addRequest(2, url, position);
		}
		if (type == COLLECT_TYPE_MARKET) {
			params = getNVPString(nameValuePair);
			url = String.format("https://api.app-host.example/activities/%s/uncollect?", id) + params;
			addRequest(1, url, position);
		}		
	}
	@Override
	protected void hideListViewHeader(int pos) {
		super.hideListViewHeader(pos);
		if (listView != null) {
			// The refresh indicator is also stopped whenever the base class hides the header.
			listView.onRefreshComplete();
		}
	}
	@Override
	public void onLastItemVisible() {
		// Moves forward one page; the reply appends to dataList.
		listpage++;
		getData();
	}
}
