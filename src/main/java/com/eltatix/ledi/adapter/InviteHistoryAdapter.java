/*
 * Lists invitation codes held as JSON nodes, one row each, with status text, expiry text and, once
 * a code has been used, the invitee's avatar and nickname. The used_state field picks the row
 * content: states 0 and 1 show only the code with a placeholder avatar, while state 2 reads the
 * nested consumer object. getStatusRes maps the same state to a string resource. Tapping the
 * avatar opens UserDetailActivity for the invitee's username when one was found.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.UserDetailActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class InviteHistoryAdapter extends ArrayAdapter<JsonNode> {
	private LayoutInflater mInflater;
	private ArrayList<JsonNode> mData;

	private static class ViewHolder {
		TextView txt_user;
		TextView txt_status;
		TextView txt_mobile;
		TextView txt_time;
		GlideCircleImageView img_head;
	}

	public InviteHistoryAdapter(Context context, int textViewResourceId, ArrayList<JsonNode> data) {
		super(context, textViewResourceId, data);
		mData = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageUtil.unbindDrawables(convertView);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.invite_history_item_row, null);
			holder = new ViewHolder();
			holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
			holder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);
			holder.txt_mobile = (TextView) convertView.findViewById(R.id.txt_mobile);
			holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JsonNode node = getItem(position);
		if (node != null) {
			String code = CommonUtil.getStringFieldValue(node, "code", "");
			// The field reads as -1 when absent; that value and any other state outside 0 to 2
			// leave the code, avatar and name as the recycled row had them, and only status, time
			// and the click listener are updated.
			int status = CommonUtil.getIntFieldValue(node, "used_state", -1);
			String url;
			// Stays empty unless the state is 2 and a consumer exists, which makes the avatar
			// click do nothing for unused codes.
			String userNmae = "";
			String name;
			switch (status) {
			case 0:
			case 1:
				holder.txt_mobile.setText("邀请码: " + code);
				ImageUtil.setImageUrlAndBorder(holder.img_head, "", R.drawable.portrait_man,
						R.drawable.portrait_intimate_no_intimacy);
				// No invitee exists yet, so the name line is hidden.
				holder.txt_user.setVisibility(View.GONE);
				break;
			case 2:
				JsonNode consumer = node.get("consumer");
				// Without a consumer object, state 2 also leaves the name, code and avatar from
				// the recycled row.
				if (consumer != null) {
					url = CommonUtil.getStringFieldValue(consumer, "avatar_thumb", "");
					name = CommonUtil.getStringFieldValue(consumer, "nickname", "");
					ImageUtil.setImageUrlAndBorder(holder.img_head, url, R.drawable.portrait_man,
							R.drawable.portrait_intimate_no_intimacy);
					holder.txt_user.setText(name);
					holder.txt_mobile.setText("邀请码: " + code);

					userNmae = CommonUtil.getStringFieldValue(consumer, "username", "");
					holder.txt_user.setVisibility(View.VISIBLE);
				}
				break;
			}
			int statusRes = getStatusRes(status);
			holder.txt_status.setText(statusRes);

			// The name variable is reused for the expiry string, which is shown exactly as the
			// field holds it.
			name = CommonUtil.getStringFieldValue(node, "expired_at", "");
			holder.txt_time.setText(name);
			// Copied into a final local so the listener can capture it; the listener is replaced
			// on every bind, so a recycled row never opens the previous row's user.
			final String userNmae_ = userNmae;
			holder.img_head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(userNmae_)) {
						Intent intent = new Intent(getContext(), UserDetailActivity.class);
						intent.putExtra("username", userNmae_);
						getContext().startActivity(intent);
					}
				}
			});
		} // end if node != null
		return convertView;
	}

	/**
	 * Maps states 0, 1 and 2 to their strings; any other value, e.g. -1 for a missing field, falls
	 * back to the state-0 string.
	 */
	private int getStatusRes(int status) {
		int statusRes = R.string.str_status_0;
		switch (status) {
		case 0:
			statusRes = R.string.str_status_0;
			break;
		case 1:
			statusRes = R.string.str_status_1;
			break;
		case 2:
			statusRes = R.string.str_status_2;
			break;
		}
		return statusRes;
	}

	public void setData(ArrayList<JsonNode> data) {
		if (data != null) {
			mData = data;
		}
	}

	/** Reads the list that setData gave, as getCount does. */
	@Override
	public JsonNode getItem(int position) {
		// The position must lie within the current list.
		return mData.get(position);
	}
}
