/*
 * Shows a ranking list of JSON nodes, one row per node, with avatar, nickname, point value and the
 * row's place. getView inflates the row layout only when no recycled view is given, keeps its
 * child views in a ViewHolder stored as the view's tag, and fills them from getItem. getCount and
 * getItem both read mData, which setData replaces, rather than the list kept by the ArrayAdapter
 * base class.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * InflateParams is suppressed because rows are inflated with a null parent.
 */
@SuppressLint("InflateParams")
public class RankingListAdapter extends ArrayAdapter<JsonNode> {
	private LayoutInflater mInflater;
	private ArrayList<JsonNode> mData;

	public RankingListAdapter(Context context, int textViewResourceId,
			ArrayList<JsonNode> data) {
		super(context, textViewResourceId, data);
		mData = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so no row is ever bound against it.
		return mData == null ? 0 : mData.size();
	}

	/**
	 * Child views are looked up once per inflated row and then reused through the view's tag.
	 */
	private static class ViewHolder {
		GlideCircleImageView img_head;
		TextView txt_user, txt_value, txt_unit;
		TextView txt_item_position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageUtil.unbindDrawables(convertView);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ranking_list_item_row,
					null);
			holder = new ViewHolder();
			holder.txt_item_position = (TextView) convertView
					.findViewById(R.id.txt_item_position);
			holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
			holder.txt_value = (TextView) convertView.findViewById(R.id.txt_value);
			holder.txt_unit = (TextView) convertView.findViewById(R.id.txt_unit);
			holder.img_head = (GlideCircleImageView) convertView
					.findViewById(R.id.user_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JsonNode node = getItem(position);
		if (node != null) {
			//头像
			String url = CommonUtil.getStringFieldValue(node, "avatar_thumb",
					"http://img-cdn.example/uploads%2Fdefault.png-thumb");
			ImageUtil.setImageUrlAndBorder(holder.img_head, url,
					R.drawable.portrait_man, 0);
			//用户名
			holder.txt_user.setText(CommonUtil.getStringFieldValue(node, "nickname", ""));
			//排名数值
			int current_count = CommonUtil.getIntFieldValue(node, "current_count", 0);
			holder.txt_value.setText(String.valueOf(current_count));
			//单位
			holder.txt_unit.setText(R.string.str_point_unit);
			//名次
			holder.txt_item_position.setText(String.valueOf(position + 1));
		}
		return convertView;
	}

	/**
	 * A null argument keeps the current list. Nothing here redraws, so callers still need
	 * notifyDataSetChanged.
	 */
	public void setData(ArrayList<JsonNode> data) {
		if (data != null) {
			mData = data;
		}
	}

	/** Reads the list that setData gave, as getCount does. */
	@Override
	public JsonNode getItem(int position) {
		return mData.get(position);
	}
	
}
