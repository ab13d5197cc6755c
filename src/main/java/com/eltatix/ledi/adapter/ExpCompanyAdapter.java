/*
 * Binds a list of SortModel entries into contact-style rows, each with an avatar, name, rating,
 * business text and an action image. A grouping strip appears only on the first row of each run of
 * entries that share a first sort letter. getView finds this by calling getSectionForPosition and
 * then getPositionForSection. With type 0 the action image dials the entry's first phone number.
 * Otherwise it acts as a checkbox, checked when the entry's id matches the hosting activity's
 * exp_id.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.ExpCompaniesActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.model.SortModel;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

@SuppressLint({ "InflateParams", "DefaultLocale" })
public class ExpCompanyAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<SortModel> mData;
	private int mType;
	private ExpCompaniesActivity activity;
	
	public ExpCompanyAdapter(Context context, ArrayList<SortModel> data, int type) {
		mType=type;
		mContext = context;
		// type 1: selecting a company, the hosting activity holds the current selection
		if(mType==1){
			// This cast throws ClassCastException unless the context passed with type 1 is an
			// ExpCompaniesActivity.
			activity=(ExpCompaniesActivity)mContext;
		}
		mData = data;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list, not as an error.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// A null argument is ignored and the previous list is kept. The caller still has to call
	// notifyDataSetChanged for the rows to refresh.
	public void setData(ArrayList<SortModel> data) {
		if (data != null) {
			mData = data;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageUtil.unbindDrawables(convertView);
		ViewHolder holder;
		// A new row is inflated only when there is no recycled one. Its child views are cached in
		// a ViewHolder stored as the tag, so recycled rows skip the findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.contact_new_friend_row, null);
			holder.img_logo = (GlideCircleImageView) convertView.findViewById(R.id.user_head);
			holder.txt_name = (TextView) convertView.findViewById(R.id.user_name);
			holder.txt_info = (TextView) convertView.findViewById(R.id.msg);
			holder.rate_star=(RatingBar) convertView.findViewById(R.id.contact_rating);
			holder.img_action = (ImageView) convertView.findViewById(R.id.btn_action);
			holder.letter_name = (TextView) convertView.findViewById(R.id.letter_name);
			holder.divider = (ImageView) convertView.findViewById(R.id.divider);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SortModel node = (SortModel) getItem(position);
		if (node != null) {
			String name = node.getName();
			
			// Entries whose sort letters are "*" form the common-companies group. They get a fixed
			// strip label and white strip text instead of their letter.
			if(node.getSortLetters().equals("*")){
				int section = getSectionForPosition(position);
				// The strip shows only on the first row of a group. For example, if rows 0 and 1
				// are "*" and row 2 is "A", row 0 shows the strip, row 1 shows the divider, and
				// row 2 shows the "A" strip.
				if (position == getPositionForSection(section)) {
					holder.letter_name.setVisibility(View.VISIBLE);
					holder.letter_name.setText(R.string.express_str_common_companies);
					holder.letter_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.contact_gray_strip));
					holder.letter_name.setTextColor(mContext.getResources().getColor(android.R.color.white));
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.letter_name.setVisibility(View.GONE);
					holder.divider.setVisibility(View.VISIBLE);
				}
				// The first character of the name is dropped. This assumes the name is not empty,
				// because substring(1) on an empty string throws.
				name = name.substring(1);
				holder.txt_name.setText(name);
				holder.rate_star.setRating(node.getRating());
				holder.rate_star.setVisibility(View.VISIBLE);
			}
			else{
				int section = getSectionForPosition(position);
				if (position == getPositionForSection(section)) {
					holder.letter_name.setVisibility(View.VISIBLE);
					holder.letter_name.setText(node.getSortLetters());// 大写字母分组
					holder.letter_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.contact_gray_strip));
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.letter_name.setVisibility(View.GONE);
					holder.divider.setVisibility(View.VISIBLE);
				}
				holder.txt_name.setText(node.getName());
				holder.rate_star.setRating(node.getRating());
				holder.rate_star.setVisibility(View.VISIBLE);
			}
			
			holder.img_action.setVisibility(View.VISIBLE);
			if(mType==0){
				holder.img_action.setImageResource(R.drawable.address_btn_call);
				holder.img_action.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The selected state is toggled only to change the button's look; the dial
						// itself does not depend on it.
						holder.img_action.setSelected(!holder.img_action.isSelected());
						String[] tels=node.getTels();
						if(tels!=null && tels.length>0){
							// Only the first number is used. The dial intent opens the dialer with
							// the number filled in and does not place the call.
							Uri uri = Uri.parse("tel:"+tels[0]);
							Intent intent = new Intent(Intent.ACTION_DIAL, uri);
							mContext.startActivity(intent);
						}else{
							CustomToast.makeText(mContext, "暂无服务电话", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			else{
				holder.img_action.setImageResource(R.drawable.express_batch_scanning_checkbox);
				// The check state is recomputed on every bind. After the activity changes exp_id,
				// a notifyDataSetChanged is enough to move the check.
				holder.img_action.setSelected(node.getId()==activity.exp_id);
			}
			
			String url = node.getAvatar();
			ImageUtil.setImageUrlAndBorder(holder.img_logo, url, R.drawable.express_icon_expressdefaulthead, R.drawable.portrait_intimate_no_intimacy);
			String biz=node.getBusiness_domains();
			CommonUtil.debug("ExpCompanyAdapter", "biz = "+biz);
			if(!TextUtils.isEmpty(biz)){
				holder.txt_info.setText(biz);
			}
		}
		return convertView;
	}

	public int getSectionForPosition(int position) {
		// Returns the character code of the first sort letter, so "B" gives 66 and "*" gives 42.
		return mData.get(position).getSortLetters().charAt(0);
	}

	// Scans from the top and returns the first index whose upper-cased first sort character equals
	// the section code, or -1 when none matches. Each call is linear, so each bind costs O(n).
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mData.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	class ViewHolder {
		GlideCircleImageView img_logo;
		TextView txt_name;
		TextView txt_info;
		RatingBar rate_star;
		ImageView img_action;
		TextView letter_name;
		ImageView divider;
	}
}
