/*
 * Lists appointment requests, received when the page argument is 0 and sent when it is 1, fetching
 * pages through the hosting RequestActivity and sending per-item actions. Row menus in the adapter
 * post Messages to the handler, which dispatches by code to methods that build a query from the
 * activity's shared nameValuePair and queue it with addRequest. Results come back through the
 * public setListDataSend, hasGetAllData, hasMoreData and the toggle/remove methods. old_view and
 * old_position track the row whose long-press menu is open, and clearOldData resets them after an
 * action.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.RequestActivity;
import com.eltatix.ledi.RequestDetail;
import com.eltatix.ledi.adapter.ReqDataAdapter;
import com.eltatix.ledi.base.BaseListDataFragment;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.ReqList;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("InflateParams")
public class FragmentRequestData extends BaseListDataFragment {

	protected static final String TAG = "Vendor--App--" + FragmentRequestData.class.getSimpleName();
	private ArrayList<ReqList> dataSend = new ArrayList<ReqList>();
	public ReqDataAdapter requestSendAdapter;

	private ImageView img_load_all;
	private RelativeLayout rl_more;
	private ImageView img_bottom_nothing;
	private FrameLayout request_item_fl;
	/**
	 * Next page to fetch; onRefresh resets it to 1 and each load-more increments it before
	 * building the request.
	 */
	public int page = 1;

	private RequestActivity mContext;

	/**
	 * Message codes: 100 and 101 open a confirm dialog for cancel (3001) and respond (3003); 102
	 * to 106 quiet, unquiet, top, untop and delete the appointment; 107 and 108 treat the same
	 * string as an account id for the black list.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String reqid = msg.obj.toString();

			if (reqid != null) {

				switch (msg.what) {

					case 100:
						showOprationDialog(reqid, 3001, 1);
						break;

					case 101:
						showOprationDialog(reqid, 3003, 1);
						break;
					case 102:
						quietRequest(reqid);
						break;
					case 103:
						unquietRequest(reqid);
						break;
					case 104:
						topRequest(reqid);
						break;
					case 105:
						untopRequest(reqid);
						break;
					case 106:
						deleteRequest(reqid);
						break;
					case 107:
						toblackRequest(reqid);
						break;
					case 108:
						removeblackRequest(reqid);
						break;
					default:
						break;

				}

			}

		}

	};

	public static FragmentRequestData newInstance(int pageNum) {
		FragmentRequestData f = new FragmentRequestData();
		f.setIntArgument("state_pagenum", pageNum);
		f.setRetainInstance(true);
		return f;
	}

	/**
	 * Clears the activity's shared nameValuePair and refills it with only the id, so parameters
	 * from an earlier request do not carry over; returns the encoded query string.
	 */
	private String initNvp(String reqid) {

		mContext.nameValuePair.clear();
		mContext.nameValuePair.add(new BasicNameValuePair("id", reqid));


		return BaseTitleActivity.getNVPString(mContext.nameValuePair);
	}

	private void topRequest(String reqid) {

		CommonUtil.debug(TAG, "topRequest reqid = " + reqid);
		
		String params = initNvp(reqid);
		String url = String.format("https://api.service.example/appointments/%s/top?", reqid) + params;

		// The tag is the page argument times 1000 plus the handler code, so the same action on the
		// received and sent pages differs: 104 for page 0, 1104 for page 1.
		int pageParam = getIntArgument("state_pagenum") * 1000;

		mContext.addRequest(1, url, pageParam + 104);
	}

	private void untopRequest(String reqid) {

		CommonUtil.debug(TAG, "untopRequest reqid = " + reqid);

		String params = initNvp(reqid);
		String url = String.format("https://api.service.example/appointments/%s/untop?", reqid) + params;
		
		int pageParam = getIntArgument("state_pagenum") * 1000;

		mContext.addRequest(1, url, pageParam + 105);
	}

	private void quietRequest(String reqid) {

		CommonUtil.debug(TAG, "quietRequest reqid = " + reqid);

		String params = initNvp(reqid);
		String url = String.format("https://api.service.example/appointments/%s/quiet?", reqid) + params;
		
		int pageParam = getIntArgument("state_pagenum") * 1000;
		mContext.addRequest(1, url, pageParam + 102);
	}

	private void unquietRequest(String reqid) {

		CommonUtil.debug(TAG, "unquietRequest reqid = " + reqid);

		String params = initNvp(reqid);
		String url = String.format("https://api.service.example/appointments/%s/unquiet?", reqid) + params;
		
		int pageParam = getIntArgument("state_pagenum") * 1000;
		mContext.addRequest(1, url, pageParam + 103);
	}

	private void toblackRequest(String accountid) {

		CommonUtil.debug(TAG, "toblackRequest accountid = " + accountid);

		// The list is rebuilt directly instead of through initNvp because the query needs
		// account_id and type rather than id.
		mContext.nameValuePair.clear();
		mContext.nameValuePair.add(new BasicNameValuePair("account_id", accountid));
		mContext.nameValuePair.add(new BasicNameValuePair("type", String.valueOf(0)));

		String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
		String url = "https://api.service.example/black_list/add?" + params;
		
		int pageParam = getIntArgument("state_pagenum") * 1000;

		mContext.addRequest(1, url, pageParam + 107);
	}


	private void removeblackRequest(String accountid){

		CommonUtil.debug(TAG, "removeblackRequest accountid = " + accountid);

		mContext.nameValuePair.clear();
		mContext.nameValuePair.add(new BasicNameValuePair("account_id", accountid));
		mContext.nameValuePair.add(new BasicNameValuePair("type",String.valueOf(0)));

		String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
		String url = "https://api.service.example/black_list/del?" + params;

		int pageParam = getIntArgument("state_pagenum") * 1000;

		// Removal from the black list and deletion pass method 3 to addRequest, while the other
		// actions pass 1; the value is forwarded unchanged.
		mContext.addRequest(3, url, pageParam + 108);
	}
	

	private void deleteRequest(String reqid) {

		CommonUtil.debug(TAG, "deleteRequest reqid = " + reqid);

		String params = initNvp(reqid);
		String url = "https://api.service.example/appointments/" + reqid + "?" + params;
		
		int pageParam = getIntArgument("state_pagenum") * 1000;

		mContext.addRequest(3, url, pageParam + 106);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Set before the super call because getFooterView and getAdapter read mContext.
		mContext = (RequestActivity) this.getActivity();

		super.onActivityCreated(savedInstanceState);

		// footerView is read right after the super call, so it must already exist by then.
		rl_more = (RelativeLayout) footerView.findViewById(R.id.rl_more);

		img_load_all = (ImageView) footerView.findViewById(R.id.img_load_all);

		request_item_fl = (FrameLayout) footerView.findViewById(R.id.request_item_fl);

		img_bottom_nothing = (ImageView) footerView.findViewById(R.id.img_bottom_nothing);

		// The "more" row stays hidden until there is data to page past.
		rl_more.setVisibility(dataSend.isEmpty() ? View.GONE : View.VISIBLE);
		// Tapping the footer triggers the same load-more path as scrolling to the end.
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentRequestData.this.onLastItemVisible();
			}

		});

		setBackground(R.drawable.request_bg);

		hideListViewItemBackground(mPullRefreshListView);
		
		// A fully transparent selector removes the press highlight on rows.
		mPullRefreshListView.getRefreshableView().getSelector().setAlpha(0);
		
	}

	@Override
	protected View getFooterView() {

		return LayoutInflater.from(mContext).inflate(R.layout.fragment_request_row_footer, null);
	}

	/**
	 * Marks the list as fully loaded: shows the end marker, hides the "more" row and switches the
	 * footer card to its bottom background.
	 */
	public void hasGetAllData() {

		img_load_all.setVisibility(View.VISIBLE);
		rl_more.setVisibility(View.GONE);

		ImageUtil.setBackground(mContext, request_item_fl, R.drawable.request_bg_listcardbottom);

		img_bottom_nothing.setVisibility(View.INVISIBLE);

	}

	/**
	 * Null checks allow this to run before onActivityCreated has found the footer views.
	 */
	public void hasMoreData() {

		if (img_load_all != null)
			img_load_all.setVisibility(View.GONE);
		if (rl_more != null)
			rl_more.setVisibility(View.VISIBLE);

	}

	@Override
	protected BaseAdapter getAdapter(Bundle savedInstanceState) {

		// The page argument tells the adapter whether rows are received or sent requests.
		int reqType = getIntArgument("state_pagenum");

		if (requestSendAdapter == null)
			requestSendAdapter = new ReqDataAdapter(mContext, 0, dataSend, handler, reqType);

		return this.requestSendAdapter;
	}

	public void setListDataSend(ArrayList<ReqList> dataList, int type) {

		CommonUtil.debug(TAG, "setListDataSend dataList = " + dataList);

		// Both null and empty results only stop the refresh indicator and leave the current rows
		// untouched.
		if (dataList == null) {

			mPullRefreshListView.onRefreshComplete();

		} else if (dataList.size() <= 0) {

			if (mPullRefreshListView != null)
				mPullRefreshListView.onRefreshComplete();

		} else {

			// Type 0 replaces the rows, as after a refresh; any other type appends a further page.
			if (type == 0) {
				dataSend.clear();

				if (img_bottom_nothing != null)
					img_bottom_nothing.setVisibility(View.INVISIBLE);
			}

			dataSend.addAll(dataList);

			if (rl_more != null) {
				if (rl_more.getVisibility() == View.VISIBLE) {

					img_bottom_nothing.setVisibility(View.INVISIBLE);
				}
			}

			super.refreshListBase();
		}

	}

	/**
	 * Row view and list position whose long-press menu is open; -1 means none.
	 */
	private View old_view;
	private int old_position = -1;

	/**
	 * 点击某项，弹出一个activity，用于显示具体信息
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// List positions are one greater than data indices, as position - 1 below shows, so
		// position 3 is dataSend item 2.
		if (requestSendAdapter == null || requestSendAdapter.isEmpty())
			return;

		if (position > dataSend.size())
			return;

		if (old_view != null) {

			final View longpress = old_view.findViewById(R.id.mnu_longpress);
			longpress.setVisibility(View.GONE);

		}

		// A tap on the row whose menu is open only closes that menu and opens no detail.
		if (old_position == position) {

			// 本次和上次是一个位置，so..
			old_position = -1;

		} else {

			old_position = -1;

			ReqList node = (ReqList) l.getAdapter().getItem(position);
			// Rows whose id is not positive open nothing.
			if (node.id > 0) {

				ArrayList<String> items = getItems(dataSend);
				startRequestDetail(String.valueOf(node.id), position - 1, pageNum, items);

				if (node.read_status == 0) {

					ListView list_view = mPullRefreshListView.getRefreshableView();

					View md = getViewByPosition(position, list_view, requestSendAdapter);

					md.findViewById(R.id.img_new).setVisibility(View.GONE);

					// Marking the item read in the adapter's data keeps the "new" badge hidden
					// when the row is redrawn.
					requestSendAdapter.mData.get(position - 1).read_status = 1;

				}

				requestSendAdapter.setMnuLongPressPosition(position - 1);

			}

		}

	}

	@SuppressWarnings("all")
	private void startRequestDetail(String reqid, int position, int pageNum, ArrayList<String> items) {

		CommonUtil.debug(TAG, "startRequestDetail reqid = " + reqid);

		// The page argument serves as the request code, and the parent activity starts the detail,
		// so the result is delivered to the parent.
		int fragmentPosition = getIntArgument("state_pagenum");

		Intent intent = new Intent(getActivity(), RequestDetail.class);
		intent.putExtra("fragment_position", fragmentPosition);
		intent.putExtra("id", reqid);
		intent.putExtra("list_position", position);
		intent.putExtra("activity_begin_y", 600); // 写死

		if (items != null) {
			intent.putStringArrayListExtra("list_items", items);
		}

		RequestActivity context = (RequestActivity) this.getActivity();
		context.getParent().startActivityForResult(intent, fragmentPosition);

	}

	/**
	 * Serializes each item to JSON and skips any that fail, so the list may be shorter than the
	 * data; returns null for empty data, and the caller then omits the extra.
	 */
	private ArrayList<String> getItems(ArrayList<?> data) {

		int size = data.size();
		ArrayList<String> list = null;
		if (size > 0) {

			list = new ArrayList<String>();
			for (int i = 0; i < size; i++) {

				String item = null;
				try {
					item = CommonUtil.objToJson(data.get(i));
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (item != null)
					list.add(item);
			}

		}

		return list;

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

		page = 1;
		// getdata_type 0 here and 1 when paging; setListDataSend treats type 0 as replace and
		// other types as append.
		mContext.getdata_type = 0;

		mContext.nameValuePair.clear();
		mContext.nameValuePair.add(new BasicNameValuePair("page", String.valueOf(page)));

		String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);

		int type = getIntArgument("state_pagenum");

		String url;
		// Page arguments other than 0 and 1 send no request.
		switch (type) {

		case 0:
			url = "https://api.service.example/appointments/received?" + params;
			mContext.addRequestGet(url, 0);
			break;

		case 1:
			url = "https://api.service.example/appointments/sended?" + params;
			mContext.addRequestGet(url, 1);
			break;

		}
	}

	@Override
	public void onLastItemVisible() {

		int type = getIntArgument("state_pagenum");

		String url;

		// Nothing is paged while the list is empty; otherwise page goes, for example, from 1 to 2
		// before the request is built.
		if (!dataSend.isEmpty()) {

			page++;

			mContext.getdata_type = 1;

			mContext.nameValuePair.clear();
			mContext.nameValuePair.add(new BasicNameValuePair("page", String.valueOf(page)));

			String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);

			rl_more.setVisibility(dataSend.isEmpty() ? View.GONE : View.VISIBLE);

			// 获取已发出，和收到的请求

			switch (type) {

			case 0:
				url = "https://api.service.example/appointments/received?" + params;
				mContext.addRequestGet(url, 0);
				break;

			case 1:
				url = "https://api.service.example/appointments/sended?" + params;
				mContext.addRequestGet(url, 1);
				break;

			}
		}
	}

	/**
	 * Returning true consumes the long press in every branch.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		CommonUtil.debug(TAG, "onItemLongClick position = " + position);

		if (requestSendAdapter == null || requestSendAdapter.isEmpty())
			return true;

		if (position > requestSendAdapter.mData.size())
			return true;

		ListView list_view = mPullRefreshListView.getRefreshableView();

		View cur_view = getViewByPosition(position, list_view, requestSendAdapter);

		if (cur_view != null) {

			// A second long press on the row whose menu is already open changes nothing.
			if (old_position == position) {

				// 本次和上次是一个位置，so..不生效

			} else {

				if (old_view != null) {

					final View longpress = old_view.findViewById(R.id.mnu_longpress);
					longpress.setVisibility(View.GONE);

				}

				old_view = cur_view;
				old_position = position;

				final View longpress = cur_view.findViewById(R.id.mnu_longpress);
				longpress.setVisibility(View.VISIBLE);

				// 菜单，进行菜单动态设置
				TextView txt = (TextView) longpress.findViewById(R.id.txt_toblack);
				// Each label is set from the item's current flag, offering the undo action when
				// the flag is set, e.g. "取消拉黑" for an item already on the black list.
				if (requestSendAdapter.getItem(position - 1).is_black)
					txt.setText("取消拉黑");
				else
					txt.setText("拉黑");

				txt = (TextView) longpress.findViewById(R.id.txt_quiet);
				if (requestSendAdapter.getItem(position - 1).is_quiet)
					txt.setText("取消免扰");
				else
					txt.setText("免扰");

				txt = (TextView) longpress.findViewById(R.id.txt_stick);
				if (requestSendAdapter.getItem(position - 1).is_toped)
					txt.setText("取消置顶");
				else
					txt.setText("置顶");

				// Records which item the menu actions apply to, clamped so a position of 0 still
				// maps to index 0.
				requestSendAdapter.setMnuLongPressPosition(position - 1 >= 0 ? position - 1 : 0);
			}

		}

		return true;
	}

	/**
	 * Builds the cancel or respond URL first, but sends it only when the second dialog button is
	 * pressed; the tag is the operation code itself, with no page offset.
	 */
	private void showOprationDialog(final String id, final int opration, final int method) {

		String opCn = "";

		String params = initNvp(id);
		String url = null;

		if (opration == 3001) {
			// 撤销
			opCn = "撤销";
			url = String.format("https://api.service.example/appointments/%s/cancel?", id) + params;
			
		} else if (opration == 3003) {
			opCn = "响应";
			url  = String.format("https://api.service.example/appointments/%s/respond?", id) + params;
		}

		final String opurl = url;
		CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(mContext, "确定" + opCn + "此请求？",
				0, R.drawable.integral_exchange_btn_sure, new IDialogCallback() {

					@Override
					public void onBtn1Click() {

					}

					@Override
					public void onBtn2Click() {

						mContext.addRequest(method, opurl, opration);

					}

				});
		dialog.show();
		dialog.hideEditText();
		dialog.hideImageView();
		dialog.setContextCenter();

	}

	/**
	 * Applies the action to the adapter's current menu item, then resets the tracking so a new
	 * long press on any row, even the same position, opens a menu again.
	 */
	public void removeData(int reqType) {

		requestSendAdapter.removeData();
		clearOldData();

	}

	public void toggleTop(int reqType) {

		requestSendAdapter.toggleTopCurrentItem();

		clearOldData();

	}

	public void toggleQuiet(int reqType) {

		requestSendAdapter.toggleQuietCurrentItem();

		clearOldData();

	}

	public void toggleBlack(int reqType) {

		requestSendAdapter.toggleBlackCurrentItem();

		clearOldData();
	}

	/**
	 * Without this reset, old_position would still match the last row and its next long press
	 * would be ignored.
	 */
	private void clearOldData() {

		old_position = -1;
		old_view = null;
	}

}
