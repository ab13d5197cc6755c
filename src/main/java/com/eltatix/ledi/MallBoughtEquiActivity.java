/*
 * Shows the user's list of exchanged goods orders, fetched with a GET request and shown in a
 * pull-to-refresh list. The activity and its inner adapter share one JsonNode list.
 * parseJsonResponse refills that list in place and notifies the adapter, which draws each row by
 * goods type and order status. An unpaid physical order gets a pay button that opens the payment
 * screen for a result. The activity refetches the orders when the payment screen returns result
 * code 11, and also on every pull-to-refresh.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**物品兑换订单
 */
@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class MallBoughtEquiActivity extends BaseTitleActivity implements
		View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView>{

	// The adapter holds this same list object, so clearing and refilling it here is what changes
	// the rows on screen.
	private ArrayList<JsonNode> datalist = new ArrayList<JsonNode>();
	private MallBountEquiAdpter mAdapter;
	private PullToRefreshListView mlist;


	// These values are compared against the goods_type and order_status fields of each order node.
	// The first value of each group is also the default used when the field is missing.
	private final int GOODS_TYPE_PHYSICAL = 0;//实物商品
	private final int GOODS_TYPE_EXPRESSION = 1;//表情商品
	private final int ORDER_STATUS_NO_PAY = 0;//未支付
	private final int ORDER_STATUS_PAYED = 1;//已支付
	private final int ORDER_STATUS_CANCELED = 2;//已取消


	public MallBoughtEquiActivity()
	{
		super();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_list;
	}
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId()
	{
		return R.string.mall_title_ledi_order;
	}

	@Override
	protected void initContent() {
		LinearLayout ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
		ImageUtil.setBackground(this, ll_bg, R.drawable.me_setting_bg);
		mlist = (PullToRefreshListView) findViewById(R.id.list);
		mlist.setDividerPadding(getResources().getDimensionPixelSize(R.dimen.margin_9));
		mlist.getRefreshableView().setDivider(null);
		mlist.getRefreshableView().getSelector().setAlpha(0);
		mAdapter = new MallBountEquiAdpter(this, datalist);
		mlist.setAdapter(mAdapter);
		
		mlist.setOnRefreshListener(this);
		
		// The empty view is attached after the request is queued. Whenever the list has no rows,
		// rl_empty shows the "bought empty" text instead.
		getData();

		RelativeLayout rl_empty = (RelativeLayout) findViewById(R.id.rl_empty);
		ImageUtil.setBackground(this, rl_empty, R.drawable.me_setting_list_bg);
		TextView emptyTxtView = (TextView) findViewById(R.id.txt_empty);
		mlist.setEmptyView(rl_empty);
		emptyTxtView.setText(R.string.market_str_bought_empty);
	}

	private void getData() {
		// No query parameters are added, so the URL carries only what getNVPString builds from an
		// empty list.
		nameValuePair.clear();
		
		String params = getNVPString(nameValuePair);
		String url = "https://api.courier-app.example/goods/orders?"+params;
		addRequestGet(url);
	}
	@Override
	protected void parseJsonResponse(JsonNode response, int sequence) {//对云端返回的数据分析
		super.parseJsonResponse(response);
		// The refresh animation is stopped before the status check, so it also ends when the
		// response failed.
		mlist.onRefreshComplete();
		if (!okStatus(response))
		{
			// The server's message field is shown when present; otherwise the default network
			// error text is shown.
			CustomToast.makeText(this,
					CommonUtil.getStringFieldValue(response, "message", "网络异常,请检查网络"),
					Toast.LENGTH_LONG).show();
			return;
		}
	
		JsonNode data = getJsonData(response); 
		// Data that is missing or not an array leaves the previous rows on screen.
		if (data != null && data.isArray()) 
		{
				// The list is cleared before adding, so each refresh replaces the rows instead of
				// appending to them.
				datalist.clear();
				for (JsonNode temp : data)
				{
					datalist.add(temp);	
				}

				mAdapter.notifyDataSetChanged();
			

		}
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	protected boolean restoreState(Bundle state) {
		return true;
	}	
	

    class MallBountEquiAdpter extends BaseAdapter{
        MallBoughtEquiActivity mContext;
        LayoutInflater mInflater;
        ArrayList<JsonNode> mData;
        public MallBountEquiAdpter(Context context,ArrayList<JsonNode> data)
        {
            // The cast requires an instance of this activity. The payment screen is started
            // through mContext, so its result reaches onActivityResult below.
            mContext = (MallBoughtEquiActivity) context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
        }

		@Override
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}
		@Override
		public Object getItem(int position) {
			return (mData == null) ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled. This is why the status cases below set the visibility of
			// txt_integral and img_pay every time: a reused row would otherwise keep the previous
			// order's state.
			if (convertView == null) {
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.mall_bought_list_row, null);
				holder.txt_name = (TextView) convertView.findViewById(R.id.txt_goods_name);
				holder.txt_info = (TextView) convertView.findViewById(R.id.txt_goods_info);
				holder.txt_time = (TextView) convertView.findViewById(R.id.time);
				holder.txt_integral = (TextView) convertView.findViewById(R.id.integral);
				holder.img_goods = (ImageView) convertView.findViewById(R.id.img_goods);
				holder.img_pay = (TextView) convertView.findViewById(R.id.to_load);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			convertView.setBackgroundResource(R.drawable.mall_bought_row_bg);
			JsonNode node = (JsonNode) getItem(position);
			if(node != null){
				holder.txt_name.setText(CommonUtil.getStringFieldValue(node, "name", ""));
				String url = CommonUtil.getStringFieldValue(node, "picture", "");
				ImageUtil.setImageView(holder.img_goods,url);
				// A node without goods_type is drawn as a physical order.
				int type = CommonUtil.getIntFieldValue(node, "goods_type", GOODS_TYPE_PHYSICAL);
				switch (type) {
				case GOODS_TYPE_PHYSICAL://实物
					String order = CommonUtil.getStringFieldValue(node, "order_number", "");
					// When the id field is missing, -1 is captured and sent to the payment screen
					// as it is.
					final int order_id = CommonUtil.getIntFieldValue(node, "id", -1);

					holder.txt_info.setText("订单号:  "+order);
					holder.img_goods.setBackgroundResource(R.drawable.mall_bought_pic_bg);

					// The right-hand container is looked up on every bind, because it is not kept
					// in the holder.
					LinearLayout right = (LinearLayout) convertView.findViewById(R.id.right);
					int order_status = CommonUtil.getIntFieldValue(node, "order_status", ORDER_STATUS_NO_PAY);
					switch (order_status) {

					// Unpaid: the price is hidden and the pay button is shown, centred in the
					// right-hand container.
					case ORDER_STATUS_NO_PAY:
						holder.txt_integral.setVisibility(View.GONE);
						right.setGravity(Gravity.CENTER_HORIZONTAL);
						holder.img_pay.setVisibility(View.VISIBLE);
						// A new listener is set on every bind, so a recycled button always carries
						// this row's order_id.
						holder.img_pay.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent pay = new Intent(MallBoughtEquiActivity.this, MyPaymentInfoActivity.class);
								pay.putExtra("type", 2011);
								pay.putExtra("order_id", order_id);
								// Request code 0 matches the only handled case in
								// onActivityResult.
								mContext.startActivityForResult(pay, 0);
							}
						});
						break;

					case ORDER_STATUS_PAYED:
					case ORDER_STATUS_CANCELED:
						float price = CommonUtil.getFloatFieldValue(node, "price", (float) 0);
						// A paid order priced 12.5 shows "12.5元". A canceled order shows 已取消
						// whatever its price is.
						holder.txt_integral.setText(order_status == ORDER_STATUS_CANCELED?"已取消":String.valueOf(price)+"元");
						holder.txt_integral.setVisibility(View.VISIBLE);
						holder.img_pay.setVisibility(View.GONE);
						break;

					default:
						break;
					}
					break;

				case GOODS_TYPE_EXPRESSION://表情  
					String info = CommonUtil.getStringFieldValue(node, "content", "");
					holder.txt_info.setText(info);
					holder.img_goods.setBackgroundResource(0);
					
					// String.valueOf on a float always shows a decimal part, so a price of 30
					// shows as "30.0积分".
					float price = CommonUtil.getFloatFieldValue(node, "price", (float) 0);
					holder.txt_integral.setText(String.valueOf(price)+"积分");
					holder.txt_integral.setVisibility(View.VISIBLE);
					holder.img_pay.setVisibility(View.GONE);
					break;

				default:
					break;
				}

				String creat_at = CommonUtil.getStringFieldValue(node, "created_at", "");
				holder.txt_time.setText(CommonUtil.timeCompare(creat_at, 1));
			}
			return convertView;
		}
        public void setData(ArrayList<JsonNode> data)
        {
            if (data != null)
                mData = data;
        }

    }
    class ViewHolder {
    	TextView txt_name;
		TextView txt_info;
		TextView txt_time;
		TextView txt_integral;
		ImageView img_goods;
		TextView img_pay;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Only result code 11 from request 0 triggers a refetch of the orders.
			if(resultCode == 11){//返回刷新数据
				getData();
			}
			break;

		default:
			break;
		}
	}
	@Override
	protected void hideListViewHeader(int sequence) {
		super.hideListViewHeader(sequence);

			// Stops the pull-to-refresh animation whenever the base class hides the list header
			// for a request.
			mlist.onRefreshComplete();
		
	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		getData();
	}
}
