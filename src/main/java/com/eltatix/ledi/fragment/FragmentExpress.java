/*
 * Shows one box of express orders as a pull-to-refresh list. The "state_pagenum" argument (1 to 4)
 * picks the server list and the card colours, and its parity picks the receive or send long-press
 * menu. The hosting ExpressActivity owns the shared nameValuePair list, the source mode, the
 * selection list and the request queue, so every request builder first clears that shared list and
 * then fills it. Page loads go out through addRequestGet, and the results come back through
 * setListData and deleteListData. Row actions post a what code (102 to 108) and an id to the
 * handler, which sends a request tagged pageNum * 10000 + code.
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
import android.widget.Toast;

import com.eltatix.ledi.ExpressActivity;
import com.eltatix.ledi.ExpressDetailActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.ExpressDataAdapter;
import com.eltatix.ledi.base.BaseListFragment;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.ExpList;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**
 * 快递列表的fragment
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class FragmentExpress extends BaseListFragment{
	protected static final String TAG = "Wheel365--Ledi--" + FragmentExpress.class.getSimpleName();
	private ExpressActivity mContext;
	public ExpressDataAdapter expressAdapter;
	/** 列表数据源 */
	private ArrayList<ExpList> data = new ArrayList<ExpList>();
	private RelativeLayout rl_more;
	private FrameLayout express_item_bg;
	/** 请求的页码，第一页从1开始 */
	private int page = 1;

	// The page number is stored as a fragment argument, so getBox, getUrl and the request tags can
	// read it back later.
	public static FragmentExpress newInstance(int pageNum) {
		FragmentExpress f = new FragmentExpress();
		f.setIntArgument("state_pagenum", pageNum);
		f.setRetainInstance(true);	//不随屏幕旋转重新创建fragment实例
		CommonUtil.debug(TAG, "newInstance f = " + f);
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Assigned before the super call because getFooterView and getAdapter both read mContext,
		// and it must be set before they first run.
		mContext = (ExpressActivity) getActivity();
		super.onActivityCreated(savedInstanceState);
		
		rl_more = (RelativeLayout) footerView.findViewById(R.id.rl_more);
		express_item_bg = (FrameLayout) footerView.findViewById(R.id.express_item_bg);
		// Even page numbers get the yellow card and odd ones the green card; hasGetAllData
		// switches to the matching rounded bottom piece.
		ImageUtil.setBackground(getActivity(), express_item_bg, (pageNum % 2) == 0 ? R.drawable.express_bg_listcard_yellow_middle : R.drawable.express_bg_listcard_green_middle);
		rl_more.setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);	//如果没有数据，不显示footerview
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点击footerview时同拉到底部一样加载下一页
				onLastItemVisible();
			}
		});
		
		//设置Fragment背景
		setBackground(R.drawable.express_bg_shown_dark);
		// Together with the hidden item backgrounds and the transparent selector below, this lets
		// each row's own card drawable form a continuous card.
		mPullRefreshListView.getRefreshableView().setDivider(null);	//ListView的分割线设置为null
		hideListViewItemBackground(mPullRefreshListView);
		//设置ListView的item被选中时的颜色设为透明色
		mPullRefreshListView.getRefreshableView().getSelector().setAlpha(0);
		// With a retained instance, data can already be filled when the view is rebuilt, so the
		// earlier end-of-list state is restored here.
		if (data.size() + 1 < expressAdapter.getCount()) {	//数据项 + 1（1为footerview） < adapter项数时，不再加载更多
			hasGetAllData();
			mPullRefreshListView.setOnLastItemVisibleListener(null);
		}
	}
	
	/**
	 * 加载footerview布局
	 */
	protected View getFooterView() {
		return LayoutInflater.from(mContext).inflate(R.layout.fragment_express_row_footer, null);
	}
	
	/**
	 * 所有数据显示完，footerview隐藏
	 */
	public void hasGetAllData() {
		// rl_more is null until onActivityCreated has looked it up, so a call before then does
		// nothing.
		if (rl_more != null) {
			rl_more.setVisibility(View.GONE);
			//当所有数据全部显示完时,将footerview设置为圆角背景
			ImageUtil.setBackground(getActivity(), express_item_bg, (pageNum % 2) == 0 ? R.drawable.express_bg_listcard_yellow_bottom : R.drawable.express_bg_listcard_green_bottom);
		}
	}
	
	/**
	 * 有更多数据，footerview显示
	 */
	public void hasMoreData() {
		if (rl_more != null) {
			rl_more.setVisibility(View.VISIBLE);
		}
	}

	/*******************************************************************
	 * 组装url
	 */
	/**
	 * 构造参数
	 */
	private String initNvp(int box) {
		// Clearing the activity's shared list first keeps parameters from an earlier request out
		// of this URL.
		mContext.nameValuePair.clear();
		//免扰和取消免扰不需要参数box，其它调用需要参数box
		if (box != -1) {
			mContext.nameValuePair.add(new BasicNameValuePair("box", String.valueOf(box)));
		}
		return BaseTitleActivity.getNVPString(mContext.nameValuePair);
	}

	/*
	 * 把pageNum转换成box的值
	 */
	private int getBox() {
		// Maps the page number to the server's box code: 1→0, 2→2, 3→1, 4→3. Any other value is
		// passed through unchanged.
		int box = getIntArgument("state_pagenum");
		switch (box) {
		case 1:
			box = 0;
			break;
		case 2:
			box = 2;
			break;
		case 3:
			box = 1;
			break;
		case 4:
			box = 3;
			break;
		default:
			break;
		}
		return box;
	}
	
	private void deleteExpress(int expid) {
		CommonUtil.debug(TAG, "deleteExpress reqid = " + expid);
		String params = initNvp(getBox());
		String url = "https://api.express-server.example/express_orders/" + expid + "?" + params;
		// The request tag packs the list and the action together. For example, deleting from page
		// 2 gives 2 * 10000 + 106 = 20106, so the activity can tell which fragment and which
		// action a response belongs to.
		int pageParam = getIntArgument("state_pagenum") * 10000;
		mContext.addRequest(3, url, pageParam + 106);
	}
	
	private void topExpress(int expid) {
		CommonUtil.debug(TAG, "topExpress reqid = " + expid);
		String params = initNvp(getBox());
		String url = String.format("https://api.express-server.example/express_orders/%s/top?", expid) + params;
		//反应在哪个列表上
		int pageParam = getIntArgument("state_pagenum") * 10000;
		mContext.addRequest(1, url, pageParam + 104);
	}
	private void untopExpress(int expid) {
		CommonUtil.debug(TAG, "untopExpress reqid = " + expid);
		String params = initNvp(getBox());
		String url = String.format("https://api.express-server.example/express_orders/%s/untop?", expid) + params;
		//反应在哪个列表上
		int pageParam = getIntArgument("state_pagenum") * 10000;
		mContext.addRequest(1, url, pageParam + 105);
	}
	
	private void quietExpress(int expid) {
		CommonUtil.debug(TAG, "quietExpress reqid = " + expid);
		// Quiet and unquiet pass -1, so initNvp leaves out the box parameter.
		String params = initNvp(-1);
		String url = String.format("https://api.express-server.example/express_orders/%s/quiet?", expid) + params;
		//反应在哪个列表上
		int pageParam = getIntArgument("state_pagenum") * 10000;
		mContext.addRequest(1, url, pageParam + 102);
	}
	
	private void unquietExpress(int expid) {
		CommonUtil.debug(TAG, "unquietExpress reqid = " + expid);
		String params = initNvp(-1);
		String url = String.format("https://api.express-server.example/express_orders/%s/unquiet?", expid) + params;
		//反应在哪个列表上
		int pageParam = getIntArgument("state_pagenum") * 10000;
		mContext.addRequest(1, url, pageParam + 103);
	}
	
	/**
	 * 拉黑
	 */
	private void toblackExpress(int accountid) {
		CommonUtil.debug(TAG, "toblackExpress accountid = " + accountid);
		mContext.nameValuePair.clear();
		// The request carries the account id and type 1 as query parameters. The URL has no order
		// id in its path.
		mContext.nameValuePair.add(new BasicNameValuePair("account_id", String.valueOf(accountid)));
		mContext.nameValuePair.add(new BasicNameValuePair("type", String.valueOf(1)));
		String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
		String url = "https://api.express-server.example/black_list/add?" + params;
		//反应在哪个列表上
		int pageParam = getIntArgument("state_pagenum") * 10000;
		mContext.addRequest(1, url, pageParam + 107);
	}
	
	/**
	 * 取消拉黑
	 */
	private void removeblackExpress(int accountid) {
		CommonUtil.debug(TAG, "removeblackExpress accountid = " + accountid);
		mContext.nameValuePair.clear();
		mContext.nameValuePair.add(new BasicNameValuePair("account_id", String.valueOf(accountid)));
		mContext.nameValuePair.add(new BasicNameValuePair("type", String.valueOf(1)));
		String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
		String url = "https://api.express-server.example/black_list/del?" + params;
		//反应在哪个列表上
		int pageParam = getIntArgument("state_pagenum") * 10000;
		mContext.addRequest(3, url, pageParam + 108);
	}
	
	/*******************************************************************
	 * handler
	 */
	private Handler handler = new Handler() {

		// The adapter posts here with what set to an action code and obj set to the id. obj must
		// be an Integer or the cast throws. A negative id or an unknown code is ignored.
		public void handleMessage(Message msg) {
			CommonUtil.debug(TAG, "handleMessage msg = " + msg);
			if (msg != null && msg.obj != null) {
				int expid = (Integer) msg.obj;
				if (expid >= 0) {
					switch (msg.what) {
					case 102:	//免扰
						quietExpress(expid);
						break;
					case 103:	//取消免扰
						unquietExpress(expid);
						break;
					case 104:	//置顶
						topExpress(expid);
						break;
					case 105:	//取消置顶
						untopExpress(expid);
						break;
					case 106:	//删除
						deleteExpress(expid);
						break;
					case 107:	//拉黑
						toblackExpress(expid);
						break;
					case 108:	//取消拉黑
						removeblackExpress(expid);
						break;
					default:
						break;
					}
				}
			}
		}
	};

	//记录长按时显示按钮组合的item的父容器view
	private View old_view;
	//记录长按时底部出现的按钮组合ViewStub显示的父容器位置
	private int old_position = -1;
	
	/****************************************************************
	 * 数据源adapter
	 */
	protected BaseAdapter getAdapter(Bundle savedInstanceState) {
		// The adapter is created only once and then reused. Because the instance is retained
		// across rotation, the same adapter and data list survive a rebuilt view.
		if (expressAdapter == null) {
			int pagenum = getIntArgument("state_pagenum");
			expressAdapter = new ExpressDataAdapter(mContext, 0, data, pagenum, mContext.source, handler);
		}
		return expressAdapter;
	}

	/**
	 * 删除选择的快递
	 * @param selects
	 */
	public void checkData(ArrayList<String> selects) {
		// Rows are matched by comparing each item's JSON serialization with the selected strings.
		// An item that fails to serialize is never removed. A null selects list removes nothing.
		if (selects != null) {
			ArrayList<ExpList> delData = new ArrayList<ExpList>();
			for (ExpList node : data) {
				String nodestr = null;
				try {
					nodestr = CommonUtil.objToJson(node);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (nodestr != null && selects.contains(nodestr)) {
					delData.add(node);
				}
			}
			// The matches are collected first and removed afterwards, because removing inside the
			// for-each loop would throw ConcurrentModificationException.
			data.removeAll(delData);
		}
	}
	
	/**
	 * 设置listview数据
	 * @param dataList
	 * @param type 0 - 刷新
	 * 				1 - 加载
	 */
	public void setListData(ArrayList<JsonNode> dataList, int type) {
		CommonUtil.debug(TAG, "setListData this = " + this);
		// A null or empty result changes nothing, so an empty refresh keeps the old rows and the
		// footer as they were.
		if (dataList != null && dataList.size() > 0) {
			//重新刷新时清空旧数据
			if (type == 0) {
				data.clear();
				//刷新时隐藏footerview
				if (rl_more != null) {
					rl_more.setVisibility(View.INVISIBLE);
				}
			}
			for (JsonNode node : dataList) {
				ExpList expData = null;
				try {
					// A node that fails to convert to ExpList is skipped, and the other nodes are
					// still added.
					expData = CommonUtil.nodeToObj(node, ExpList.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (expData != null) {
					data.add(expData);
				}
			}
			refreshListBase();
		}
	}
	
	public void deleteListData(int id) {
		CommonUtil.debug(TAG, "deleteListData id = " + id);
		int size = data.size();
		if (size > 0) {
			// The break right after remove matters, because continuing the for-each loop after a
			// removal would throw ConcurrentModificationException. Only the first row with a
			// matching id is removed.
			for (ExpList node : data) {
				int expid = node.id;
				if (expid == id) {
					data.remove(node);
					expressAdapter.notifyDataSetChanged();
					refreshListBase();
					break;
				}
			}
		}
	}

	/*******************************************************************
	 * 列表点击事件
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position 0 is the header view, so data rows run from 1 to mData.size(). The footer sits
		// past that range and is rejected here.
		if (expressAdapter != null && expressAdapter.getCount() > 0 && position <= expressAdapter.mData.size()) {
			if (old_view != null) {	//恢复上次长按的item：隐藏长按menu，显示蒙版
				int menuId = (pageNum % 2) == 0 ? R.id.mnu_longpress_rec : R.id.mnu_longpress_send;
				old_view.findViewById(menuId).setVisibility(View.GONE);
				((ImageView)old_view.findViewById(R.id.img_shadow)).setVisibility(View.VISIBLE);
			}
			// A tap on the row that shows the long-press menu only closes the menu. The tap is not
			// treated as a selection or an open.
			if (old_position == position) {	//当点击正好在长按menu出现的位置时，只清除长按标志
				old_position = -1;
			} else {
				//当点击是在长按menu之外时，清除长按menu的标志
				old_position = -1;
				ExpList node = (ExpList) l.getAdapter().getItem(position);
				// Selections from several taps build up in the activity's exp_sel as JSON strings.
				// Only one box may be mixed into a selection, so a tap on another box while items
				// are already selected shows a warning instead.
				if (mContext.source == 0) {	//多选状态
					int newSelect = getIntArgument("state_pagenum");
					//提示
					if (newSelect != mContext.select_type && mContext.exp_sel.size() > 0) {
						CustomToast.makeText(mContext, "不能同时选取不同件箱里的收发。", Toast.LENGTH_LONG).show();
					} else {
						String nodestr = null;
						try {
							nodestr = CommonUtil.objToJson(node);
						} catch (IOException e) {
							e.printStackTrace();
						}
						CommonUtil.debug(TAG, "select express info = " + nodestr);
						if (nodestr != null && !mContext.exp_sel.contains(nodestr)) {
							mContext.exp_sel.add(nodestr);
						}
						CommonUtil.debug(TAG, "select express mContext.exp_sel = " + mContext.exp_sel);
						Intent data = new Intent();
						data.putStringArrayListExtra("data", mContext.exp_sel);
						mContext.select_type = newSelect;
						data.putExtra("request_type", mContext.select_type);
						// Returns the whole selection with result code 11 and closes the picker.
						// request_type tells the caller which box the items came from.
						mContext.setResult(11, data);
						mContext.finish();
					}
				} else {
					int reqid = node.id;
					if (mContext.source == 3) {	//请求所选快递的详情，不进入详情页面
						if (reqid != -1) {
							mContext.nameValuePair.clear();
							mContext.nameValuePair.add(new BasicNameValuePair("id", String.valueOf(reqid)));
							String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
							String url = "https://api.express-server.example/express_orders/" + reqid + "?" + params;
							// The detail is fetched in place with request type 7, and no detail
							// screen is opened.
							mContext.addRequestGet(url, 7);
						}
					} else if (mContext.source == 1) {	//重新存储
						// Here the raw page number is stored in box. getBox's mapped code is not
						// used.
						node.box = getIntArgument("state_pagenum");
						try {
							mContext.reSaveExpress(CommonUtil.objToNode(node));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						if (reqid > 0) {
							// position - 1 turns the list position, which counts the header, into
							// an index into the data.
							startExpressDetail(reqid, position - 1, pageNum);	//第3个参数在此方法中没有用到
						}
					}
				}
			}
		}
	}
	
	private void startExpressDetail(int reqid, int position, int pageNum) {
		CommonUtil.debug(TAG, "startExpressDetail reqid = " + reqid);
		int fragmentPosition = getIntArgument("state_pagenum");
		Intent intent = new Intent(mContext, ExpressDetailActivity.class);
		if (mContext.source != -1) {
			intent.putExtra("type", mContext.source);
		}
		intent.putExtra("fragment_position", fragmentPosition);
		intent.putExtra("id", reqid);
		//数据项下标，已减去headerview
		intent.putExtra("list_position", position);
		intent.putExtra("activity_begin_y", 600);
		// Marks the opened row in the adapter so it is drawn with the shadow state while the
		// detail screen is shown.
		expressAdapter.setMnuLongPressPosition(position);// listview点击item，设置黑影
		// Gives the detail screen a JSON snapshot of every loaded row; when no rows are loaded the
		// extra is left out.
		ArrayList<String> items = getItems();
		if (items != null) {
			intent.putStringArrayListExtra("list_items", items);
		}
		intent.putExtra("request_code", 2001);
		mContext.setSelectedId(reqid);
		// The parent activity starts the detail screen, so the 2001 result is delivered to the
		// parent and not to the ExpressActivity.
		mContext.getParent().startActivityForResult(intent, 2001);
	}
	
	private ArrayList<String> getItems() {
		// Returns null, not an empty list, when there is no data. Rows that fail to serialize are
		// left out.
		int size = data.size();
		ArrayList<String> list = null;
		if (size > 0) {
			list = new ArrayList<String>();
			for (ExpList node : data) {
				try {
					list.add(CommonUtil.objToJson(node));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/*******************************************************************
	 * 下拉刷新
	 */
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The activity is fetched again because the callback can arrive after the instance has
		// been kept across a rebuilt activity.
		mContext = (ExpressActivity) getActivity();
		page = 1;
		// getdata_type tells the activity whether the coming response is a refresh (0) or a load
		// of the next page (1).
		mContext.getdata_type = 0;	//下拉刷新
		mContext.nameValuePair.clear();
		// Both mode-specific flags are added before "page", so the order of parameters matches
		// between refresh and load-more.
		if (mContext.source == 3)
			mContext.nameValuePair.add(new BasicNameValuePair("need_gp", "1"));
		if (mContext.source == 1)	//重新存储
			mContext.nameValuePair.add(new BasicNameValuePair("ecode_empty", String.valueOf(1)));
		mContext.nameValuePair.add(new BasicNameValuePair("page", String.valueOf(page)));
		int type = getIntArgument("state_pagenum");
		mContext.addRequestGet(getUrl(), type);
	}
	
	/*******************************************************************
	 * 上拉加载
	 */
	public void onLastItemVisible() {
		mContext = (ExpressActivity) getActivity();
		// page is advanced before the request is sent. For example, after a refresh (page 1), the
		// first load asks for page=2.
		page ++ ;
		mContext.getdata_type = 1;
		mContext.nameValuePair.clear();
		if (mContext.source == 3)
			mContext.nameValuePair.add(new BasicNameValuePair("need_gp", "1"));
		if (mContext.source == 1)	//重新存储
			mContext.nameValuePair.add(new BasicNameValuePair("ecode_empty", String.valueOf(1)));
		mContext.nameValuePair.add(new BasicNameValuePair("page", String.valueOf(page)));
		int type = getIntArgument("state_pagenum");
		mContext.addRequestGet(getUrl(), type);
	}

	// Returns null for any page number outside 1 to 4.
	private String getUrl() {
		String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
		int type = getIntArgument("state_pagenum");
		String url = null;
		switch (type) {
		case 1:
			url = "https://api.express-server.example/express_orders/sending?" + params;
			break;

		case 2:
			url = "https://api.express-server.example/express_orders/receiving?" + params;
			break;

		case 3:
			url = "https://api.express-server.example/express_orders/sended?" + params;
			break;

		case 4:
			url = "https://api.express-server.example/express_orders/received?" + params;
			break;

		default:
			break;
		}
		return url;
	}

	/*******************************************************************
	 * 长按事件
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The same header offset applies as in onListItemClick. Position 0 is the header, and
		// positions past mData.size() are ignored.
		if (expressAdapter != null && !expressAdapter.isEmpty() && position <= expressAdapter.mData.size()) {
			ListView list_view = mPullRefreshListView.mRefreshableView;
			View cur_view = getViewByPosition(position, list_view, expressAdapter);
			//长按一个item之后再长按别的item也只是显示，而不是多个叠加显示
			//当前view存在且引用的不是自己，显示
			if (cur_view != null && old_position != position) {
				int longpressMenu = 0;
				TextView txt_implement;
				if ((pageNum % 2) == 0) {
					longpressMenu = R.id.mnu_longpress_rec;//收件箱
				} else {
					longpressMenu = R.id.mnu_longpress_send;
				}
				if (old_view != null) {
					//长按了另一个item之后，要将之前的变回去
					old_view.findViewById(longpressMenu).setVisibility(View.GONE);
					((ImageView)old_view.findViewById(R.id.img_shadow)).setVisibility(View.VISIBLE);
				}
				old_view = cur_view;
				// old_position keeps the raw list position so that onListItemClick can compare it
				// directly with the position it receives.
				old_position = position;// 此处是onitemlongclick中position包含headerview没有-1
				View longpress = cur_view.findViewById(longpressMenu);
				longpress.setVisibility(View.VISIBLE);
				//设置item被长按后底部出现按钮组的文字
				//拉黑
				txt_implement = (TextView) longpress.findViewById(R.id.txt_toblack);
				// The adapter is indexed with position - 1 because the list position counts the
				// header row.
				if (((ExpList) expressAdapter.getItem(position - 1)).is_black) {
					txt_implement.setText("取消拉黑");
				} else {
					txt_implement.setText("拉黑");
				}
				//免扰
				txt_implement = (TextView) longpress.findViewById(R.id.txt_quiet);
				if (((ExpList) expressAdapter.getItem(position - 1)).is_quiet) {
					txt_implement.setText("取消免扰");
				} else {
					txt_implement.setText("免扰");
				}
				//置顶
				txt_implement = (TextView) longpress.findViewById(R.id.txt_stick);
				if (((ExpList) expressAdapter.getItem(position - 1)).is_toped) {
					txt_implement.setText("取消置顶");
				} else {
					txt_implement.setText("置顶");
				}
				//隐藏当前item的蒙版
				((ImageView)cur_view.findViewById(R.id.img_shadow)).setVisibility(View.GONE);
				// position - 1 is clamped at 0, so even a header position would mark the first
				// data row.
				expressAdapter.setMnuLongPressPosition((position - 1) >= 0 ? (position - 1) : 0);
			}
		}
		// Always returns true to consume the long press, so a normal click is not also fired on
		// the same row.
		return true;
	}
	
	/*******************************************************************
	 * 长按四个按钮的动作行为
	 */
	public void removeData() {
		// The adapter acts on the row recorded by setMnuLongPressPosition. The stored view and
		// position are then cleared so a later tap does not try to close a menu on a row that has
		// gone.
		expressAdapter.removeData();
		clearOldData();
	}
	public void toggleTop() {
		expressAdapter.toggleTopCurrentItem();
		clearOldData();
	}
	public void toggleQuiet() {
		expressAdapter.toggleQuietCurrentItem();
		clearOldData();
	}
	public void toggleBlack() {
		expressAdapter.toggleBlackCurrentItem();
		clearOldData();
	}

	/**
	 * 设置Listview的位置
	 * @param position
	 */
	public void setPosition(int position) {
		// Negative positions are clamped to 0. A position above the adapter count is moved to the
		// last item.
		if (position < 0) {
			position = 0;
		}
		if (position > expressAdapter.getCount()) {
			position = expressAdapter.getCount() - 1;
		}
		mPullRefreshListView.getRefreshableView().setSelection(position);
	}
	
	/**
	 * 获取当前界面显示项的位置
	 */
	public int getPosition() {
		// This returns the list's selected item position, which is not necessarily the first
		// visible row.
		return mPullRefreshListView.getRefreshableView().getSelectedItemPosition();
	}
	
	/**
	 * 清除长按时底部出现的按钮组合ViewStub显示的父容器位置和父容器view
	 */
	private void clearOldData() {
		old_position = -1;
		old_view = null;
	}
}
