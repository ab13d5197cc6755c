/*
 * Shows a points history list and lets the user accept or give points on pending offers.
 * initContent sends one GET for the message list and attaches a header plus an adapter built over
 * dataList. parseJsonResponse tells the two response kinds apart by whether a data node is
 * present. A list response appends each message and shows the current balance in the header. A
 * response without data is treated as the answer to an agree request: it marks that row agreed and
 * asks for the balance again, and the balance response returns through the same handler.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class PointsHistoryActivity extends BaseTitleActivity{
	private ListAdapter adapter;
	// Shared with the adapter, which is built over this same list object, so appending here and
	// calling notifyDataSetChanged is enough to show new rows.
	private ArrayList<JsonNode> dataList = new ArrayList<JsonNode>();
	// Balance label looked up after the header is added; parseJsonResponse checks it for null
	// before writing.
	private TextView txt_value;
	private TextView empty;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_points_history;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_points_history;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		// The list request takes no parameters, so the shared pair list is cleared before being
		// encoded into the query string.
		nameValuePair.clear();
		String url = "https://api.points-app.example/cents?" + getNVPString(nameValuePair);
		addRequestGet(url); 
		
		empty = (TextView)findViewById(R.id.empty);
		adapter = new ListAdapter(this, 0, dataList);
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDrawSelectorOnTop(true);
		listView.setFastScrollEnabled(true);
		listView.setCacheColorHint(0);
		// A fully transparent selector hides the pressed highlight that setDrawSelectorOnTop would
		// draw over rows.
		Drawable d = listView.getSelector();
		d.setAlpha(0);
		
		listView.setEmptyView(empty);
		
		if (listView != null) {
			View header = LayoutInflater.from(this).inflate(R.layout.points_history_header, null);
			// The header is added before setAdapter and takes the first list slot, while the
			// adapter's getView still counts positions from 0 within dataList.
			listView.addHeaderView(header); 
			listView.setAdapter(adapter);	
			txt_value = (TextView)findViewById(R.id.txt_value);			
		}		
	}

	@Override
	protected void parseJsonResponse(JsonNode jsonNode, int position) {
		super.parseJsonResponse(jsonNode);
		// A non-ok status shows the server's message, or a default network-error text, and leaves
		// dataList untouched.
		if(!okStatus(jsonNode)){
			CustomToast.makeText(this, CommonUtil.getStringFieldValue(jsonNode, "message", "网络异常"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		JsonNode pointsData = jsonNode.get("data");
		// No data node marks an agree response; position is the row index that startExchange
		// passed to addRequest, so dataList.get(position) is the row whose button was pressed.
		if(pointsData == null) {
			// agree response: mark the item as agreed and refresh the current cents
			try {
				// Setting is_agreed to 1 makes the next getView show the received label instead of
				// accept or give.
				CommonUtil.jsonAddNode(dataList.get(position), "is_agreed", 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			adapter.setData(dataList);
			adapter.notifyDataSetChanged();
			
			// The balance response carries a data node, so it comes back through the else branch;
			// with no messages array there, only the header value changes.
			getCurrentCent();
		} else {
			// -1 stands for a missing current_cent, in which case the header keeps its previous
			// text.
			int currentCent = CommonUtil.getIntFieldValue(pointsData, "current_cent", -1);
			CommonUtil.debug(TAG, "currentCent = " + currentCent);
			if(txt_value != null && currentCent != -1){
				txt_value.setText(String.valueOf(currentCent));
			}
			
			JsonNode jsonNodes = pointsData.get("messages");
			CommonUtil.debug(TAG, "messages = " + jsonNodes);
			if(jsonNodes != null && jsonNodes.isArray()){
				for(final JsonNode pointanalysis : jsonNodes){
					// Messages are appended, not replaced, so each list response adds to the rows
					// already shown.
					dataList.add(pointanalysis);
				}
				
				// An empty array shows the empty view; one or more messages hide it.
				empty.setVisibility(jsonNodes.size() > 0 ? View.GONE : View.VISIBLE);
			}		
			
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}			
	}
	
	// Fetches the user's balance with no parameters after a successful agree.
	public void getCurrentCent(){
		nameValuePair.clear();
		String serverParam = getNVPString(nameValuePair);
		String serverParamUrl = "https://api.points-app.example/accounts/my_cent?" + serverParam;
		addRequestGet(serverParamUrl); 
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
	
	}

	// Sends request code 2 for one pass id and passes the row position through, so the response
	// can update that same dataList entry.
	public void startExchange(int id, int position){
		CommonUtil.debug(TAG, "startExchange position = " + position);
		
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("cent_pass_id", String.valueOf(id)));
		String pointsAgree = "https://api.points-app.example/cents/agree_request?" + getNVPString(nameValuePair);
		addRequest(2, pointsAgree, position); 
	}
	
	// Casts its context to PointsHistoryActivity so row buttons can call startExchange; it can
	// only be built with that activity.
	public class ListAdapter extends ArrayAdapter<JsonNode>{	
		private LayoutInflater mInflater;
		private ArrayList<JsonNode> mData;
		private PointsHistoryActivity mContext;

		private class ViewHolder{
			TextView txt_user;
			TextView txt_content;
			TextView txt_time;
			TextView btn_action;
			GlideCircleImageView img_head;
		}
			
		public ListAdapter(Context context, int textViewResourceId, ArrayList<JsonNode> data) {
			super(context, textViewResourceId, data);
			// mData is the list the superclass also holds, so getCount and getItem stay in step
			// while setData is given that list.
			mData = data;
			mContext = (PointsHistoryActivity)context;
			mInflater = LayoutInflater.from(context);			
		}
	
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CommonUtil.debug("ListAdapter getView", "position = " + position);	
			
			ViewHolder holder;
			// Row views are inflated once and reused; the ViewHolder kept in the tag avoids
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.points_history_row, null);
				holder = new ViewHolder();
				holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
				holder.txt_content = (TextView) convertView.findViewById(R.id.txt_content);
				holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
				holder.btn_action = (TextView) convertView.findViewById(R.id.btn_action);
				holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final JsonNode item = getItem(position);
			if(item != null){
				final String user = CommonUtil.getStringFieldValue(item, "nickname", "");
				final String avatar = CommonUtil.getStringFieldValue(item, "avatar_thumb", "");
				// getTimeStr returns null for a missing created_at instead of formatting an empty
				// string.
				final String time = getTimeStr(item, "created_at");
				holder.txt_user.setText(user);
				
				final String desc = CommonUtil.getStringFieldValue(item, "desc", "");
				holder.txt_content.setText(desc);
				holder.txt_time.setText(time);
				ImageUtil.setImageUrlAndBorder(holder.img_head, avatar, R.drawable.portrait_man, R.drawable.portrait_intimate_0);
				
				// -1 stands for a missing message_type; only type 1 rows show the action button.
				int type = CommonUtil.getIntFieldValue(item, "message_type", -1);				
				convertView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						CustomDialogPrompt dialog = new CustomDialogPrompt(mContext, "", 0, desc);
						dialog.show();
					}
				});
				
				if(type != 1) {
					holder.btn_action.setVisibility(View.GONE);
				} else {
					holder.btn_action.setVisibility(View.VISIBLE);
			
					boolean active_behavior = CommonUtil.getBooleanFieldValue(item, "active_behavior", false);
					int is_agreed = CommonUtil.getIntFieldValue(item, "is_agreed", -1);
					int pass_type = CommonUtil.getIntFieldValue(item, "pass_type", -1);	
					String dateTimeStr = CommonUtil.getStringFieldValue(item, "expired_at", "");
					// expired_at is parsed as yyyy-MM-dd HH:mm:ss in the device's default time
					// zone.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = null;
					try {
						date = formatter.parse(dateTimeStr);
					} catch (ParseException e) {
						e.printStackTrace();
					} 
					// Negative while now is before expired_at, positive once it has passed; an
					// expiry one hour ahead gives a negative value, so an open offer label is
					// chosen.
					int compareResult = (new Date()).compareTo(date);
					CommonUtil.debug(TAG, "message_type = " + type + ", pass_type = " + pass_type + ", active = " + active_behavior + ", isagreed = " + is_agreed + ", compareResult = " + compareResult);
					// pass_type 0 and 1 pick different label pairs for an open, unexpired offer:
					// the active side gets a red status label, the other side a green accept or
					// give button.
					if(pass_type == 0){
						if(is_agreed == 0 && compareResult < 0){
							if(active_behavior) {
								holder.btn_action.setBackgroundResource(R.drawable.points_history_bth_pressed);
								holder.btn_action.setText(R.string.str_given);
								holder.btn_action.setTextColor(mContext.getResources().getColor(R.color.points_color_red));
							} else {
								holder.btn_action.setBackgroundResource(R.drawable.points_history_bth_green_normal);
								holder.btn_action.setText(R.string.str_accept);
								holder.btn_action.setTextColor(mContext.getResources().getColor(R.color.points_color_white));
							}	
						}
					}else if(pass_type == 1){
						if(is_agreed == 0 && compareResult < 0){
							if(active_behavior) {
								holder.btn_action.setBackgroundResource(R.drawable.points_history_bth_pressed);
								holder.btn_action.setText(R.string.str_wanted);
								holder.btn_action.setTextColor(mContext.getResources().getColor(R.color.points_color_red));
							} else {
								holder.btn_action.setBackgroundResource(R.drawable.points_history_bth_green_normal);
								holder.btn_action.setText(R.string.str_give);
								holder.btn_action.setTextColor(mContext.getResources().getColor(R.color.points_color_white));
							}	
						}
					}
					// An agreed row shows the received label whatever its pass_type or expiry,
					// replacing any label set above; an unagreed, expired row shows the expired
					// label.
					if(is_agreed == 1) {
						holder.btn_action.setBackgroundResource(R.drawable.points_history_bth_pressed);
						holder.btn_action.setText(R.string.str_received);
						holder.btn_action.setTextColor(mContext.getResources().getColor(R.color.points_color_green));
					} else if(is_agreed == 0 && compareResult > 0) {
						holder.btn_action.setBackgroundResource(R.drawable.points_history_bth_pressed);
						holder.btn_action.setText(R.string.str_expired);
						holder.btn_action.setTextColor(mContext.getResources().getColor(R.color.points_color_green));
					}

					holder.btn_action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The visible label decides the action: only the accept or give
							// strings start an exchange, and any other label makes the tap do
							// nothing.
							String str = holder.btn_action.getText().toString();
							
							if(str.equals(mContext.getResources().getString(R.string.str_accept)) || str.equals(mContext.getResources().getString(R.string.str_give))){
								JsonNode jsonNode = getItem(position);
								// -1 means cent_pass_id is missing, and no request is sent.
								int id = CommonUtil.getIntFieldValue(jsonNode, "cent_pass_id", -1);					
								if(id != -1){
									mContext.startExchange(id, position);
								}
							}
						}
					});
				}
			}
			return convertView;
		}
		
		private String getTimeStr(JsonNode node, String key){
			String timeStr = CommonUtil.getStringFieldValue(node, key, "");
			// An empty or missing value yields null; otherwise CommonUtil.getTimeStr formats the
			// raw string.
			return timeStr.isEmpty() ? null : CommonUtil.getTimeStr(timeStr);
		}
	
		/**
		 * A null argument is ignored, so mData never becomes null through this call.
		 */
		public void setData(ArrayList<JsonNode> data) {
			if (data != null)
				mData = data;
		}
	}
}
