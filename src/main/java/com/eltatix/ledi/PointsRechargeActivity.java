/*
 * Offers four fixed recharge packages in a ListView below a header, each row drawn from parallel
 * arrays of image, points-name and price resources. Tapping a package first requests the user's
 * current balance, carrying the tapped list position with the request. parseJsonResponse then
 * either shows a limit dialog or opens the payment screen for the package at that position.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class PointsRechargeActivity extends BaseTitleActivity{
	private ListAdapter listAdapter;
	/**
	 * Row count; it has to match the length of imgs, names and cashes, which getView indexes by
	 * position.
	 */
	private final static int RECHARGE_COUNT = 4;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_points;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_recharge;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		listAdapter = new ListAdapter(this);
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDrawSelectorOnTop(true);
		listView.setCacheColorHint(0);        //解决listview滚动时背景会变黑的问题
		Drawable d = listView.getSelector();
		d.setAlpha(0);
		
		if (listView != null) {
			View header = LayoutInflater.from(this).inflate(R.layout.points_recharge_header, null);
			listView.addHeaderView(header);
			
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					// Position 0 is the header, so taps on it are ignored; positions 1 to 4 map to
					// packages 0 to 3.
					if(position != 0) {
						getCurrentCent(position);
					}		
				}	
			});
		}		
	}

	//网络请求，取得用户的点数
	private void getCurrentCent(int position){
		nameValuePair.clear();
		String serverParam = getNVPString(nameValuePair);
		String serverParamUrl = "https://api.points-app.example/accounts/my_cent?" + serverParam;
		// The list position travels with the request so the response handler knows which package
		// was chosen.
		addRequestGet(serverParamUrl, position); 
	}
	//去充值
	private void startRecharge(int position){
		CommonUtil.debug(TAG, "startRecharge position = " + position);
		//跳转到充值界面
		Intent intent = new Intent(this, MyPaymentInfoActivity.class);
		// position - 1 removes the header offset: tapping list position 2 passes names[1]. The
		// points text, not the price, is what is sent on.
		intent.putExtra("cash_point", getResources().getString(listAdapter.names[position -1]));
		startActivityForResult(intent, 1012);
	}
	@Override
	protected void parseJsonResponse(JsonNode jsonNode, int position) {
		super.parseJsonResponse(jsonNode, position);
		if(!okStatus(jsonNode)){
			CustomToast.makeText(this, CommonUtil.getStringFieldValue(jsonNode, "message", "网络异常"), Toast.LENGTH_SHORT).show();
			return;
		}
		//判断用户的点数是否达到5000，达到了就不能充值了
		JsonNode userCents = getJsonData(jsonNode);
		// A response without a data object leads to neither the dialog nor a recharge.
		if(userCents!=null){
			// A missing current_cent counts as 0 and never blocks a recharge.
			int centCount = CommonUtil.getIntFieldValue(userCents, "current_cent", 0);
			// A balance of 4999 goes on to payment; 5000 or more gets the limit dialog instead.
			if(centCount>=5000){
				// 点数达到充值上限
				CustomDialogPrompt dialog = new CustomDialogPrompt(this, 0, 0,  R.string.mall_str_enough_cent);
				dialog.show();
			}else{
				startRecharge(position);
			}
		}
			
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.txt_recharge_hint1:{
				CustomDialogPrompt dilaog = new CustomDialogPrompt(this, 0, 0, R.string.str_recharge_hint1);
				dilaog.show();
				break;
			}
			default: break;
		}
	}
	
	/**
	 * getItem returns null; rows come from the resource arrays by index, and the activity resolves
	 * clicks by position.
	 */
	private class ListAdapter extends BaseAdapter{
		private Activity mActivity;

		private class ViewHolder{
			TextView name;
			ImageView img_head;
			TextView btn_action;
		}

		/**
		 * The three arrays run in parallel: index i describes the same package in each.
		 */
		private int[] imgs = {R.drawable.ic_points_500, R.drawable.ic_points_1000, R.drawable.ic_points_2000, R.drawable.ic_points_5000 };
		private int[] names = {R.string.str_recharge_points1, R.string.str_recharge_points2, R.string.str_recharge_points3, R.string.str_recharge_points4 };
		private int[] cashes = {R.string.str_recharge_cash1, R.string.str_recharge_cash2, R.string.str_recharge_cash3, R.string.str_recharge_cash4 };
		
		public ListAdapter(Activity activity) {
			mActivity = activity;
		}

		@Override
		public int getCount() {
			return RECHARGE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CommonUtil.debug("ListAdapter", "getView position = " + position);
			ViewHolder holder;
			if(convertView == null){
				convertView = mActivity.getLayoutInflater().inflate(R.layout.points_recharge_row, null);
			
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.txt_name);
				holder.img_head = (ImageView) convertView.findViewById(R.id.img_head);
				holder.btn_action = (TextView) convertView.findViewById(R.id.price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			// Here position is the adapter index 0 to 3, without the header offset that
			// startRecharge subtracts.
			holder.img_head.setImageResource(imgs[position]);
			// The title joins the package's points text and the points unit string with two
			// spaces.
			holder.name.setText(mActivity.getResources().getString(names[position]) + "  " + mActivity.getResources().getString(R.string.str_cents));
			holder.btn_action.setText(cashes[position]);
		
			return convertView;
		}

	}

}
