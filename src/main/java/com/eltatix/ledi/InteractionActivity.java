/*
 * Shows the user's interaction messages in a pull-to-refresh list. At start it loads either new
 * messages or a page of messages, depending on the "new_msg_count" extra. Requests go out through
 * the base class with tag 501 for new messages and 502 for paged messages. parseJsonResponse
 * merges each reply into dataList according to isRefresh and the tag. After new messages a footer
 * offers earlier ones; otherwise reaching the last row loads the next page.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.InteractionAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;
import com.eltatix.view.slidr.Slidr;
import com.eltatix.view.slidr.model.SlidrConfig;
import com.eltatix.view.slidr.model.SlidrPosition;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class InteractionActivity extends BaseTitleActivity implements
		View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView>,PullToRefreshBase.OnLastItemVisibleListener {
	private PullToRefreshListView listView;
	private InteractionAdapter adapter;
	/**
	 * Backing list for the adapter. Every reply is appended here and handed to the adapter again.
	 */
	private ArrayList<JsonNode> dataList = new ArrayList<JsonNode>();
	private View foot;
	private ImageView footMsg;
	private int newCount =  0;
	private int page = 1;
	/**
	 * Page size. The limit parameter is only sent when it differs from 20.
	 */
	private int pageCount = 20;
	/**
	 * True when the next reply should replace the list, as on first load or pull-down, rather than
	 * be appended to it.
	 */
	private boolean isRefresh = true;
	/**
	 * Number of messages already shown, sent as the offset when loading messages earlier than the
	 * new ones.
	 */
	private int offset = 0;
	/**
	 * True while the list shows new messages with the footer for earlier ones; last-row paging is
	 * off in that state.
	 */
	private boolean isNew = false;
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_list;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_interaction;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		LinearLayout ll_bg = (LinearLayout)findViewById(R.id.ll_bg);
		ll_bg.setBackgroundColor(getResources().getColor(R.color.new_follow_bg));
		if (adapter == null) {
			adapter = new InteractionAdapter(this, 0, dataList);
		}
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		foot = mInflater.inflate(R.layout.interactive_foot, null);
		footMsg = (ImageView) foot.findViewById(R.id.interactive_earlier);
		listView = (PullToRefreshListView)findViewById(R.id.list);
		 listView.setVerticalFadingEdgeEnabled(false);
	        listView.getRefreshableView().setDividerHeight(0);
	        listView.setOnRefreshListener(this);
	        listView.setOnLastItemVisibleListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		       		@Override
		       		public void onItemClick(AdapterView<?> parent, View view,
		       				int position, long id) {
		       			// Positions run one ahead of dataList, so position 1 is index 0. An index
		       			// at or past the list size lands on the footer row.
		       			int i = position - 1;
						// a click past the data rows hits the footer: load earlier messages
						if (i >= dataList.size()) {
							offset = dataList.size();
							isRefresh = false;
							getEarlierData();
						} else {
							int acid = CommonUtil.getIntFieldValue(
									dataList.get(i), "activity_id", -1);
							// Rows without an activity_id, read as -1, open nothing.
							if (acid != -1) {
								Intent intent = new Intent(
										InteractionActivity.this,
										MarketDetailDataActivity.class);
								intent.putExtra("type", 0);
								intent.putExtra("id", acid);
								startActivity(intent);
							}
						}
		      
		       		}
		       	});
		listView.setAdapter(adapter);
		RelativeLayout rl_empty = (RelativeLayout)findViewById(R.id.rl_empty);
		TextView emptyTxtView = (TextView)findViewById(R.id.txt_empty);
		listView.setEmptyView(rl_empty);
		emptyTxtView.setText(R.string.market_str_interaction_empty);
		// nameValuePair is a list shared through the base class, so it is cleared before each
		// query is built.
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		isRefresh = true;
		Intent intent = getIntent();
		newCount = intent.getIntExtra("new_msg_count",0);
		// With new_msg_count 3, only new messages are fetched under tag 501. With 0, the first
		// page is fetched with no offset.
		if(newCount > 0)
		{
			String url = "https://api.service.example/activities/new_messages?" + params;
			addRequestGet(url, 501);
		}
		else
		{
			offset = 0;
			getEarlierData();
		}
	}

	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		// Shows the clear-messages bar and labels the bottom button, which onClick handles as
		// btn_11.
		LinearLayout ll = (LinearLayout)findViewById(R.id.interactive_op);
		ll.setVisibility(View.VISIBLE);
		setBottomButton(R.string.btn_clear);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.btn_11:// 清空消息
			nameValuePair.clear();
			String params = getNVPString(nameValuePair);
			String url = "https://api.service.example/activities/empty_messages?"+params;
			addRequestPost(url);
			break;
		default:
			break;
		}
	}
	private void getEarlierData()
	{
		nameValuePair.clear();
		// Example: after a footer click with 5 messages shown and page 1, the query holds offset=5
		// and page=1. A first load sends only page=1.
		if (offset > 0)
			nameValuePair.add(new BasicNameValuePair("offset", String
					.valueOf(offset)));
		if (pageCount != 20)
			nameValuePair.add(new BasicNameValuePair("limit", String
					.valueOf(pageCount)));
		
		nameValuePair.add(new BasicNameValuePair("page", String.valueOf(page)));
		String params =  getNVPString(nameValuePair);
		String url = "https://api.service.example/activities/messages?" + params;
		addRequestGet(url, 502);
	}
	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node);
		if (!okStatus(node)) {
			CustomToast.makeText(this,
					CommonUtil.getStringFieldValue(node, "message", ""), Toast.LENGTH_LONG)
					.show();
		} else {
			JsonNode data = getJsonData(node);
			CommonUtil.debug(TAG, "data = " + data);
			// A successful reply with no data is handled as the answer to the clear request: the
			// list is emptied and the screen closes.
			if (data == null) {
				CustomToast.makeText(this, "消息已清空", Toast.LENGTH_LONG)
				.show();
				dataList.clear();
				if (adapter != null) {
					adapter.setData(dataList);
					adapter.notifyDataSetChanged();
				}
				finish();
			} else {
				// A refresh reply ends the pull spinner and replaces the list instead of adding to
				// it.
				if(isRefresh)
				{
					listView.onRefreshComplete();
					dataList.clear();
				}
				if(data.isArray()&&data.size()>0)
				{
					
					for(JsonNode  msg:data)
					{
						dataList.add(msg);
					}
					// After new messages, offset is set to their count so the footer can load what
					// came before them. Last-row paging stays off until a paged reply arrives.
					if(position==501)
					{
						offset = dataList.size();
						listView.setOnLastItemVisibleListener(null);		
						isNew = true;
					}
					else
					{
						listView.setOnLastItemVisibleListener(this);
						
						isNew = false;
					}
					if (adapter != null) {
						adapter.setData(dataList);
						adapter.notifyDataSetChanged();
						if(isNew)
						{
							listView.getRefreshableView().addFooterView(foot);
						}
						else
						{
							// Paged replies drop the footer, because more rows come from scrolling
							// to the end.
							listView.getRefreshableView().removeFooterView(foot);
						}
					}
				}
				else
				{
					// An empty reply while loading more means no earlier messages remain, so
					// paging stops. Outside new-message mode the footer is re-added with the
					// boutique_word_load image; it is removed first so it is not added twice.
					if(!isRefresh)
					{
					listView.setOnLastItemVisibleListener(null);
					if(!isNew)
					{
						listView.getRefreshableView().removeFooterView(foot);
						listView.getRefreshableView().addFooterView(foot);
						footMsg.setImageResource(R.drawable.boutique_word_load);
					}
					}
					if (adapter != null) {
						adapter.setData(dataList);
						adapter.notifyDataSetChanged();
						// The divider is hidden only when nothing at all has been loaded.
						if(dataList.size()==0)
							findViewById(R.id.img_divider).setVisibility(View.GONE);
					}
				}
			}
		}
	}
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	  @Override
  		public void onRefresh(
  				PullToRefreshBase<ListView> refreshView) {
  		
  			// Pulling down starts over from page 1 with no offset and replaces the list.
  			offset = 0;
  			isRefresh = true;
  			page = 1;
  			getEarlierData();
  		
  		}
		
	  @Override
  		public void onLastItemVisible() {
  			isRefresh = false;
  			// Each time the last row shows, the next page is requested and appended.
  			page++;
  			getEarlierData();
  		}
	  @Override
		protected void onCreate(Bundle savedInstanceState) 
	  {
	  		super.onCreate(savedInstanceState);
		      // The swipe must start within 60 dp of the left edge to close the screen.
		      SlidrConfig config = new SlidrConfig.Builder()
		                .position(SlidrPosition.LEFT)
		                .touchSize(CommonUtil.dp(60))
		                .build();
		        Slidr.attach(this, config);//实现左滑返回
	  }
}
