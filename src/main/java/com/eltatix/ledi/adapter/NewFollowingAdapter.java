/*
 * Shows accounts from JSON rows with alternating backgrounds, a rating, an avatar, a published
 * goods count and a follow or unfollow button. The context must be a NewFollowingActivity, whose
 * accountId, op_id and setFollow, together with the type passed here, decide how each button is
 * drawn and what a click does. The row whose account id equals op_id is switched to another follow
 * state once, and setState writes that state back into the row's JSON so later binds read it. The
 * changed flag limits this to one switch until setChanged(false) is called.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatix.ledi.NewFollowingActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.UserDetailActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class NewFollowingAdapter extends BaseAdapter {
	/**
	 * These values decide what a click on the row's button does: follow, unfollow, or nothing for
	 * STATE_BTN_NULL.
	 */
	private final int STATE_BTN_ADD_FOLLOW = 0;
	private final int STATE_BTN_CANCEL_FOLLOW = 1;
	private final int STATE_BTN_NULL = 2;

	/**
	 * The values a row's follow_state field can take.
	 */
	private static final int FOLLOW_SINGLE = 0;
	private static final int FOLLOW_EACHOTHER = 1;
	private static final int FOLLOW_CANCELED = 2;

	private LayoutInflater mInflater;
	public ArrayList<JsonNode> mData;
	private NewFollowingActivity mContext;
	private int color1;
	private int color2;
	private int mType = 0;
	
	/**
	 * This field is public; once it is true, no row is switched again until it is reset through
	 * setChanged.
	 */
	public boolean changed = false;
	
	public void setChanged(boolean state){
		changed = state;
	}

	public NewFollowingAdapter(Context context, ArrayList<JsonNode> data, int type) {
		mContext = (NewFollowingActivity) context;
		mInflater = LayoutInflater.from(mContext);
		mData = data;
		color1 = mContext.getResources().getColor(R.color.interaction_row_bg_1);
		color2 = mContext.getResources().getColor(R.color.interaction_row_bg_2);
		mType = type;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(ArrayList<JsonNode> data) {
		if (data != null)
			mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageUtil.unbindDrawables(convertView);
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_new_friend_row, null);
			holder.head_img = (GlideCircleImageView) convertView.findViewById(R.id.user_head);
			holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
			holder.message = (TextView) convertView.findViewById(R.id.msg);
			holder.star = (RatingBar) convertView.findViewById(R.id.contact_rating);
			holder.op_btn = (ImageView) convertView.findViewById(R.id.btn_action);
			// A new row starts with no button action. btn_state and the button image change only
			// through setState, so when no case below calls it the holder keeps what it last had.
			holder.btn_state = STATE_BTN_NULL;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int i = position;
		// Position 0 gets color2, position 1 gets color1, and so on alternately.
		convertView.setBackgroundColor(((i % 2) != 0) ? color1 : color2);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.head_img.getLayoutParams();
		lp.leftMargin = CommonUtil.dp(17);
		holder.head_img.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) holder.op_btn.getLayoutParams();
		lp.rightMargin = CommonUtil.dp(17);
		holder.op_btn.setLayoutParams(lp);

		JsonNode node = (JsonNode) getItem(position);
		final JsonNode account;
		final int state;
		final int id;

		if (node != null) {
			account = node.get("account");
			if (account != null) {
				holder.user_id = CommonUtil.getIntFieldValue(account, "id", -1);

				holder.user_name.setText(CommonUtil.getStringFieldValue(account, "nickname", ""));
				holder.user_name.setTextColor(mContext.getResources().getColor(R.color.market_detail_item_title));

				// If the float read gives 0, the field is read again as an int and any nonzero
				// result is used, so a rating of 0 stays 0.
				float star = CommonUtil.getFloatFieldValue(account, "point_level", 0.0f);
				if (star == 0.0f) {
					int star_int = CommonUtil.getIntFieldValue(account, "point_level", 0);
					if (star_int != 0) {
						star = star_int;
					}
				}
				holder.star.setRating(star);
				holder.star.setVisibility(View.VISIBLE);

				int account_type = CommonUtil.getIntFieldValue(account, "account_type", 0);
				AccountUtil.setAccountTypeDrawable(account_type, holder.user_name);

				String avatar = CommonUtil.getStringFieldValue(account, "avatar_thumb", "");
				ImageUtil.setImageUrlAndBorder(holder.head_img, avatar, R.drawable.portrait_man,
						R.drawable.portrait_intimate_0);
			}

			int follow_state = CommonUtil.getIntFieldValue(node, "follow_state", 0);
			// The row of the account the last follow action targeted flips its state once; once
			// flipped, it is drawn from its stored state like the other rows.
			if (mContext.accountId == -1 && mType == 0 || mContext.accountId != -1) {
				switch (follow_state) {
				// Example with changed false: a FOLLOW_SINGLE row whose user_id equals op_id
				// stores FOLLOW_EACHOTHER, shows the cancel button and sets changed to true. On
				// its next bind it reads FOLLOW_EACHOTHER and, because changed is true, is drawn
				// as stored.
				case FOLLOW_SINGLE: {
					if (holder.user_id != mContext.op_id || changed) {
						setState(position, FOLLOW_SINGLE, R.drawable.btn_follow, STATE_BTN_ADD_FOLLOW, holder);
					} else {
						if (!changed) {
							setState(position, FOLLOW_EACHOTHER, R.drawable.bth_cancel, STATE_BTN_CANCEL_FOLLOW, holder);
							changed = true;
						}
					}
				}
					break;

				case FOLLOW_EACHOTHER: {
					if (holder.user_id != mContext.op_id || changed) {
						setState(position, FOLLOW_EACHOTHER, R.drawable.bth_cancel, STATE_BTN_CANCEL_FOLLOW, holder);
					} else {
						if(!changed){
							setState(position, FOLLOW_SINGLE, R.drawable.btn_follow, STATE_BTN_ADD_FOLLOW, holder);
							changed = true;
						}
					}
				}
					break;
				}
			} else if (mContext.accountId == -1 && mType == 1){
				switch (follow_state) {
				// In type 1, both following states keep their stored value and show the cancel
				// button, while the op_id row switches to FOLLOW_CANCELED with the follow button.
				case FOLLOW_SINGLE:
				case FOLLOW_EACHOTHER:
					if (holder.user_id != mContext.op_id || changed) {
						setState(position, follow_state, R.drawable.bth_cancel, STATE_BTN_CANCEL_FOLLOW, holder);
					} else {
						if(!changed){
							setState(position, FOLLOW_CANCELED, R.drawable.btn_follow, STATE_BTN_ADD_FOLLOW, holder);
							changed = true;
					}
					}
					break;
				// A canceled row shows the follow button, while the op_id row switches back to
				// FOLLOW_SINGLE with the cancel button.
				case FOLLOW_CANCELED:
					if (holder.user_id != mContext.op_id || changed) {
						setState(position, FOLLOW_CANCELED, R.drawable.btn_follow, STATE_BTN_ADD_FOLLOW, holder);
					} else {
						if(!changed){
							setState(position, FOLLOW_SINGLE, R.drawable.bth_cancel, STATE_BTN_CANCEL_FOLLOW, holder);
							changed = true;
						}
					}
					break;
				}
			}
			
			// These are copied into finals at bind time, so a click acts on the state and id as
			// this bind drew them.
			state = holder.btn_state;
			id = holder.user_id;

			// With an accountId set, the signed-in account's own row hides its button.
			if (mContext.accountId != -1) {
				holder.op_btn
						.setVisibility(holder.user_id == AccountUtil.getAccountID(mContext) ? View.GONE : View.VISIBLE);
			} else {
				holder.op_btn.setVisibility(View.VISIBLE);
			}

			holder.op_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (state == STATE_BTN_ADD_FOLLOW) {
						mContext.setFollow(id, true);
					} else if (state == STATE_BTN_CANCEL_FOLLOW) {
						mContext.setFollow(id, false);
					}
				}
			});

			holder.head_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the user screen only when the account has a non-empty username.
					String username = CommonUtil.getStringFieldValue(account, "username", "");
					if (!TextUtils.isEmpty(username)) {
						Intent user = new Intent(mContext, UserDetailActivity.class);
						user.putExtra("username", username);
						mContext.startActivity(user);
					}
				}
			});

			int goods_count = CommonUtil.getIntFieldValue(node, "goods_count", 0);
			// Negative counts show as 0 in the formatted market_str_follower_publish text.
			if (goods_count < 0) {
				goods_count = 0;
			}
			holder.message.setText(String.format(mContext.getResources().getString(R.string.market_str_follower_publish),
					goods_count));
			holder.message.setTextColor(mContext.getResources().getColor(R.color.market_detail_item_title));
		}

		return convertView;
	}

	/**
	 * Rebuilds the row through org.json: the node's text is parsed, follow_state is replaced, and
	 * the result is parsed back into a JsonNode that replaces the list entry. The button image and
	 * btn_state are set only after that succeeds, so on any exception both the data and the button
	 * stay as they were.
	 */
	private void setState(int position, int followState, int btnBgRes, int btnState, ViewHolder holder) {
		JsonNode temp_node;
		JsonNode node = mData.get(position);
		if (node != null) {
			JSONObject temp;
			try {
				temp = new JSONObject(node.toString());
				temp.put("follow_state", followState);
				temp_node = CommonUtil.jsonToNode(temp.toString());
				mData.set(position, temp_node);
				holder.op_btn.setImageResource(btnBgRes);
				holder.btn_state = btnState;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class ViewHolder {
		GlideCircleImageView head_img;
		TextView user_name;
		TextView message;
		RatingBar star;
		ImageView op_btn;
		/**
		 * Stays -1 until an account id is read; a reused holder keeps the id of the row it last
		 * showed when a row has no account.
		 */
		int user_id = -1;
		int btn_state;
	}
}
