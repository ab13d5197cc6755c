/*
 * Shows a list of JSON interaction messages, one row per node. Each row holds the sender's avatar,
 * nickname and account-type badge, a formatted time, either a like icon or the message text, and
 * the goods picture. getView reads every field through CommonUtil helpers with defaults, so
 * missing fields fall back to empty text, 0, or a default image URL. Row backgrounds alternate
 * between two colors loaded once in the constructor. getCount and getItem both read the list given
 * to the constructor or to setData.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class InteractionAdapter extends ArrayAdapter<JsonNode> {
	/**
	 * msg_type value that marks a like; any other value, including the -1 read when the field is
	 * absent, shows the text content instead.
	 */
	private final int MSG_TYPE_LIKE = 0;
	private LayoutInflater mInflater;
	private ArrayList<JsonNode> mData;
	private int color1;
	private int color2;
	private boolean isNew = false;

	private static class ViewHolder {
		ImageView img_goods;
		ImageView img_like;
		ImageView img_item_vip;
		TextView txt_user;
		TextView txt_time;
		TextView txt_content;
		GlideCircleImageView img_head;
	}

	public InteractionAdapter(Context context, int textViewResourceId, ArrayList<JsonNode> data) {
		super(context, textViewResourceId, data);
		mData = data;
		mInflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		// Both row colors are resolved once here so getView does not look them up for every row.
		color1 = res.getColor(R.color.interaction_row_bg_1);
		color2 = res.getColor(R.color.interaction_row_bg_2);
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
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.interaction_item_row, null);
			holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
			holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.txt_content = (TextView) convertView.findViewById(R.id.txt_content);
			holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.user_head);
			holder.img_goods = (ImageView) convertView.findViewById(R.id.img_goods);
			holder.img_like = (ImageView) convertView.findViewById(R.id.img_like);
			holder.img_item_vip = (ImageView) convertView.findViewById(R.id.img_item_vip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled view without a holder tag is not reused; a fresh row is inflated in its
			// place, so the holder is never null past this point.
			if (holder == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.interaction_item_row, null);
				holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
				holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
				holder.txt_content = (TextView) convertView.findViewById(R.id.txt_content);
				holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.user_head);
				holder.img_goods = (ImageView) convertView.findViewById(R.id.img_goods);
				holder.img_like = (ImageView) convertView.findViewById(R.id.img_like);
				holder.img_item_vip = (ImageView) convertView.findViewById(R.id.img_item_vip);
				convertView.setTag(holder);
			}
		}
		JsonNode node = getItem(position);
		if (node != null) {
			// Avatar, nickname and account type all come from the nested account object rather
			// than the message node itself.
			JsonNode account = node.get("account");
			String url = CommonUtil.getStringFieldValue(account, "avatar_thumb",
					"http://images.example/uploads%2Fdefault.png-thumb");
			ImageUtil.setImageUrlAndBorder(holder.img_head, url, R.drawable.portrait_man,
					R.drawable.portrait_intimate_0);
			holder.txt_user.setText(CommonUtil.getStringFieldValue(account, "nickname", ""));
			// A missing account_type reads as 0 before being mapped to a badge drawable.
			int account_type = CommonUtil.getIntFieldValue(account, "account_type", 0);
			holder.img_item_vip.setImageResource(AccountUtil.getAccountTypeDrawable(account_type));
			String time = CommonUtil.getStringFieldValue(node, "created_at", "");
			holder.txt_time.setText(CommonUtil.getTimeStr(time));

			int type = CommonUtil.getIntFieldValue(node, "msg_type", -1);
			if (type == MSG_TYPE_LIKE) {
				// Both branches set both views' visibility because a recycled row may still hold
				// the other message type's state.
				holder.txt_content.setVisibility(View.GONE);
				holder.img_like.setVisibility(View.VISIBLE);
			} else {
				holder.txt_content.setVisibility(View.VISIBLE);
				holder.img_like.setVisibility(View.GONE);
				holder.txt_content.setText(CommonUtil.getStringFieldValue(node, "content", ""));
			}

			url = CommonUtil.getStringFieldValue(node, "goods_picture",
					"http://images.example/uploads%2Fdefault.png-thumb");
			ImageUtil.setImageView(holder.img_goods, url);
			// Even positions get color1 and odd ones get color2, e.g. rows 0, 2 and 4 share one
			// color; it is set on every bind so a recycled row takes its new position's color.
			convertView.setBackgroundColor((position % 2 == 0) ? color1 : color2);
		}// end if node != null

		return convertView;
	}

	/**
	 * Replaces the list only when non-null and does not notify the list view itself.
	 */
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

	public boolean isNew() {
		return isNew;
	}
}
