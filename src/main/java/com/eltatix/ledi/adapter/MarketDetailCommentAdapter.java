/*
 * Binds GoodsComment items into comment rows with an avatar, a user line, a time and the text, and
 * reuses inflated rows through a ViewHolder stored in the row's tag. The type given at
 * construction picks the binding. Type 201 fills the avatar and nickname from the comment's
 * account, and when a friend with a nickname is present it shows both names with a grey connector
 * between them. Type 202 takes the user line from account_name. setData swaps the list that
 * getCount and getItem read.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.data.GoodsComment;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MarketDetailCommentAdapter extends ArrayAdapter<GoodsComment> {
	private LayoutInflater mInflater;
	/**
	 * getCount and getItem read this field, not the ArrayAdapter's own storage, so a list passed
	 * to setData is what the rows show.
	 */
	private ArrayList<GoodsComment> mData;
	private int mType;

	public MarketDetailCommentAdapter(Context context, int textViewResourceId, ArrayList<GoodsComment> data, int type) {
		super(context, textViewResourceId, data);
		mData = data;
		mInflater = LayoutInflater.from(context);
		mType = type;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ImageUtil.unbindDrawables(convertView);
		CommonUtil.debug("MarketDetailCommentAdapter", "getView position = " + position);
		if (convertView == null) {
			// The row is inflated with no parent, so no parent applies the layout_ attributes on
			// the row's root here.
			convertView = mInflater.inflate(R.layout.market_detail_comment_item_row, null);
			holder = new ViewHolder();

			holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
			holder.txt_comment_time = (TextView) convertView.findViewById(R.id.txt_comment_time);
			holder.txt_comment = (TextView) convertView.findViewById(R.id.txt_comment);
			holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			GoodsComment node = (GoodsComment) getItem(position);
			if (node != null) {
				// Type 201 needs node.account to be non-null, because its avatar_thumb and
				// nickname are read without a check.
				if (mType == 201) {
					holder.txt_comment_time.setText(CommonUtil.timeCompare(node.created_at, 0));
					holder.txt_comment.setText(node.content);
					String url = node.account.avatar_thumb;
					GlideCircleImageView img_head = holder.img_head;
					// TextUtils.isEmpty treats null as empty, so a null thumb is passed on as an
					// empty string.
					ImageUtil.setImageUrlAndBorder(img_head, TextUtils.isEmpty(url) ? "" : url, R.drawable.portrait_man, 0);
					String name = node.account.nickname;
					holder.txt_user.setText(name);
					LediAccount friend = node.friend;
					if (friend != null && !TextUtils.isEmpty(friend.nickname)) {
						String res = name + "  回复  " + friend.nickname;
						SpannableStringBuilder style = new SpannableStringBuilder(res);
						// With name "Ann", res is Ann, two spaces, the two connector characters,
						// two spaces, then the friend's name. The span from 4 to 8 greys the
						// second space, both connector characters and the first space after them.
						style.setSpan(new ForegroundColorSpan(Color.rgb(110, 110, 110)), name.length() + 1,
								name.length() + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.txt_user.setText(style);
					}
				} else if (mType == 202) {
					holder.txt_user.setText(node.account_name);
				}

				// These lines run for every type after the branch above, so these two values are
				// what the row finally shows.
				holder.txt_comment_time.setText(CommonUtil.getTimeStr(node.created_at));
				holder.txt_comment.setText(node.content);
			}
		}
		return convertView;
	}

	public void setData(ArrayList<GoodsComment> data) {
		if (data != null) {
			mData = data;
		}
	}

	/** Reads the list that setData gave, as getCount does. */
	@Override
	public GoodsComment getItem(int position) {
		return mData.get(position);
	}

	private static class ViewHolder {
		GlideCircleImageView img_head;
		TextView txt_user;
		TextView txt_comment;
		TextView txt_comment_time;
	}
}
