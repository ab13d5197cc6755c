/*
 * Displays a list of scanned express codes passed in the launching intent and, on confirm, posts
 * one request per code to set each order's state to the box chosen by the caller. The box label
 * from the intent is matched against four string resources to pick state 0 to 3. Each request
 * carries its list position plus one; parseJsonResponse counts replies and collects failed
 * positions. Once every reply has arrived, it either reports success or shrinks the list to the
 * failed codes so the user can confirm again.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.view.CustomToast;
import com.eltatix.view.NestedListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class BatchScanningResultActivity extends BaseTitleActivity implements View.OnClickListener {
	private TextView  scanning_str;
	private NestedListView  mList;
	/**
	 * Codes to submit; replaced by the intent's list in initContent and later by the subset that
	 * failed.
	 */
	private ArrayList<String> datalist = new ArrayList<String> ();
	/**
	 * Set once requests are queued and cleared only when some replies fail, so a fully successful
	 * batch cannot be sent again.
	 */
	private boolean pushed=false;
	/**
	 * Replies received in the current batch; compared with datalist.size() to detect the last
	 * reply.
	 */
	private int resNumber=0;
	private ArrayList<Integer> faillist = new ArrayList<Integer> ();
	private batchScanningResAdapter mAdapter;
	private int state;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_batch_scanning_result;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.express_title_batch_scanning;
	}

	@Override
	protected void initContent() {
		Intent intent = getIntent();
		if(intent!=null){
			setBottomButton(R.string.btn_confirm);
			scanning_str= (TextView) findViewById(R.id.result_str);
			mList= (NestedListView) findViewById(R.id.batch_res_lst);
			datalist = intent.getStringArrayListExtra("data");
			Resources res=getResources();
			String box=intent.getStringExtra("express_code");
			String temp=res.getString(R.string.express_str_sending_box);

			// Maps the box label to the numeric state sent to the server; for example, the
			// sended-box label gives 1.
			if(box.equals(temp)){
				state = 0;
			}else if(box.equals(res.getString(R.string.express_str_sended_box))){
				state = 1;
			}else if(box.equals(res.getString(R.string.express_str_receiving_box))){
				state = 2;
			}else if(box.equals(res.getString(R.string.express_str_received_box))){
				state = 3;
			}
			if(datalist.size()>0){
				String strs="将向 "+box+" 存入"+datalist.size()+"件快件";
				SpannableStringBuilder style = new SpannableStringBuilder(strs);  
				// The prefix before the box name is three characters, so the span from 3 to 7
				// colours the first four characters of the box name.
				style.setSpan(new ForegroundColorSpan(Color.rgb(95, 122, 141)), 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				scanning_str.setText(style);
				mAdapter=new batchScanningResAdapter(this, datalist);
				mList.setAdapter(mAdapter);
			}
		}

	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_11:
			if(pushed){
				new CustomToast(this, "您的批量扫描正在处理或已经完成", Toast.LENGTH_LONG);
				return;
			}
			// Counters are reset so a retry of the failed subset starts a fresh tally.
			resNumber=0;
			faillist.clear();
			for(int i=0;i< datalist.size();i++){
				String id=datalist.get(i);	
				JSONObject expObj=new JSONObject();
				JSONObject exporder =new JSONObject();
				try {
					expObj.put("auth_token",Consts.CURRENT_USER_TOKEN);
					exporder.put("express_code",id);
					exporder.put("state", state);
					expObj.put("express_order",exporder);
					String url="https://api.shop-service.example/express_orders";
					// The position sent is i+1 and is turned back into an index in
					// parseJsonResponse; for example, the third code (i = 2) goes out as 3 and, if
					// it fails, is recorded as index 2.
					addJsonRequest(1, url, expObj, i+1);
					pushed=true;
				} catch (JSONException e) {
					e.printStackTrace();	
				}
			}


			break;
		default:
			break;

		}
	}
	protected void parseJsonResponse(JSONObject node, int position){
		// Counted before the status is read, so a reply without a status still advances the tally
		// but is never recorded as a failure.
		resNumber++;
		super.parseJsonResponse(node, position);
		try {
			String res=node.getString("status");

			if(!res.equals("ok")){
				faillist.add(position-1);
			}
			if(resNumber == datalist.size()){
				if(faillist.size()==0){
					new CustomToast(this, "您已完成批量扫描", Toast.LENGTH_LONG);
				}else{
					ArrayList<String> fail=new ArrayList<String> ();
					for(int i=0;i< faillist.size();i++){
						fail.add(datalist.get(faillist.get(i)));
					}
					// The adapter is pointed at the failed codes, which become the next batch when
					// confirm is pressed again.
					datalist=fail;	
					mAdapter.setData(datalist);
					mAdapter.notifyDataSetChanged();
					pushed=false;
					new CustomToast(this, "您的批量扫描未完全成功,请重新确认", Toast.LENGTH_LONG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	class batchScanningResAdapter extends BaseAdapter {
		Context mContext;	
		ArrayList<String> mData= new ArrayList<String> ();
		LayoutInflater mInflater;

		public batchScanningResAdapter(Context context,ArrayList<String> data) {
			super();
			mContext = context;
			mData=data;
			mInflater = LayoutInflater.from(mContext); 
		}

		public void setData(ArrayList<String> data){
			mData=data;
		}
		@Override
		public int getCount() {			
			return mData ==null?0:mData.size();
		}


		@Override
		public Object getItem(int position) {
			return mData==null?null:mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.batch_scanning_res_row, null);
				holder=new ViewHolder();
				holder.expId=(TextView)convertView.findViewById(R.id.expid);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.expId.setText(mData.get(position));

			return convertView;
		}


	}
	class ViewHolder{
		TextView  expId;
	}
}
