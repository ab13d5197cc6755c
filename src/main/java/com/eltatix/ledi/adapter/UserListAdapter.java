/*
 * Lists users matched from phone contacts, each with an action button whose role depends on the
 * type given at construction. Type 0 makes the button a checkbox that adds or removes the row's
 * tel in the register screen's selTels. Any other type shows an add-friend button for non-friends,
 * which builds a friends/add URL from the row's tel and hands it to the new-friend screen's
 * addRequest. Only one of mContext and mFriendContext is set, matching the type.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.ContactsNewFriendActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.RegisterActivity;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class UserListAdapter extends BaseAdapter {
	private ArrayList<JsonNode> mData;

	private RegisterActivity mContext;

	private LayoutInflater mInflater;

	private int mType;

	private ContactsNewFriendActivity mFriendContext;

	class ViewHolder {
		private GlideCircleImageView img_head;
		
		private TextView txt_name;
		
		private ImageView img_btn;

		private TextView txt_contact_name;
	} 
	
	/**
	 * The context must be a RegisterActivity when type is 0 and a ContactsNewFriendActivity
	 * otherwise, or the cast throws ClassCastException.
	 */
	public UserListAdapter(Context context, ArrayList<JsonNode> data,int type) {
		mType = type;
		if (type == 0) {
			this.mContext = (RegisterActivity) context;
		} else {
			mFriendContext = (ContactsNewFriendActivity) context;
		}
		mData = data;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * A null argument is ignored and the previous list stays in use.
	 */
	public void  setData(ArrayList<JsonNode> data) {
		if (data != null) {
			this.mData = data;
		}
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent view, so the row root's layout parameters are not resolved
			// against the list at this point.
			convertView = mInflater.inflate(com.eltatix.ledi.R.layout.mobile_contact_row, null);
			holder.img_head = (GlideCircleImageView) convertView
					.findViewById(R.id.img_head);
			holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.img_btn = (ImageView) convertView.findViewById(R.id.btn_action);
			holder.txt_contact_name = (TextView) convertView.findViewById(R.id.txt_contact_name);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Null only when mData is null, and getCount is then 0, so rows are always bound with a
		// node.
		final JsonNode node = (JsonNode) getItem(position);
		if (node != null) {
			String url = CommonUtil.getStringFieldValue(node, "avatar_thumb", "");
			ImageUtil.setImageUrlAndBorder(holder.img_head, url,
					R.drawable.portrait_man, R.drawable.portrait_intimate_0);
			holder.txt_name.setText(CommonUtil.getStringFieldValue(node, "nickname", ""));
			holder.txt_contact_name.setText("手机通讯录:" +
					CommonUtil.getStringFieldValue(node, "contact_name", ""));
			int accoutType = CommonUtil.getIntFieldValue(node,"account_type",0);
			AccountUtil.setAccountTypeDrawable(accoutType, holder.txt_name);
			// In type 0 a row is shown selected when its number is in selTels; rows without a
			// number, and rows of other types, start selected.
			String rowTel = CommonUtil.getStringFieldValue(node, "tel", "");
			holder.img_btn.setSelected(mType != 0 || rowTel.isEmpty() || mContext.selTels.contains(rowTel));
			
			if (mType == 0) { // register activity
				final ViewHolder finalHolder = holder;
				holder.img_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(android.view.View v) {
						// Toggles the button and mirrors it in selTels; a row with an empty tel
						// changes only its look and leaves selTels untouched.
						if(finalHolder.img_btn.isSelected()){
							finalHolder.img_btn.setSelected(false);
							String tel = CommonUtil.getStringFieldValue(node, "tel", "");
							if (!tel.isEmpty()) {
								mContext.selTels.remove(tel);
							}
						}
						else {
							finalHolder.img_btn.setSelected(true);
							String tel = CommonUtil.getStringFieldValue(node, "tel", "");
							if (!tel.isEmpty()) {
								mContext.selTels.add(tel);
							}
						}
					}
				});
			} else {
				// A missing is_friend field counts as false, so the add-friend button is shown.
				boolean is_friend = CommonUtil.getBooleanFieldValue(node, "is_friend", false );
				if (!is_friend) {
					// The image is set on every bind because the view may be reused from another
					// row.
					holder.img_btn.setImageResource(R.drawable.bth_addfirend);
					holder.img_btn.setVisibility(View.VISIBLE);
				} else {
					holder.img_btn.setVisibility(View.INVISIBLE);
				}
				// The listener is set even for friends, but an INVISIBLE view receives no clicks,
				// so it only acts on visible buttons.
				holder.img_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						// nameValuePair is shared by the activity, so it is cleared before adding
						// this row's tel, leaving that tel as the only query parameter.
						mFriendContext.nameValuePair.clear();	
						mFriendContext.nameValuePair.add(new BasicNameValuePair("tel",
								CommonUtil.getStringFieldValue(node, "tel", "")));
						String url = "https://api.service.example/friends/add?"
								+ BaseTitleActivity.getNVPString(mFriendContext.nameValuePair);
						// Passes request code 2 and the row position to the activity together with
						// the URL.
						mFriendContext.addRequest(2, url, position);
					}
				});
			}
		}
		return convertView;
	}
}
