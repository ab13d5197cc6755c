/*
 * Shows nearby entries from JSON nodes as cards in a list, padding short lists to at least eight
 * cards and hiding the content panels of cards that have no data behind them. Each node becomes a
 * user card when it has a nickname, or a company site card otherwise. For user cards, type 2 shows
 * a button that opens RequestNewActivity for that user. Other types show a selector whose state is
 * read from and written to the host RequestAroundActivity's user_info, keyed by the user id as a
 * string. mIfNetData, set through setIfNet, decides whether earlier selections are restored when
 * cards are bound.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.RequestAroundActivity;
import com.eltatix.ledi.RequestNewActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class RequestAroundAdapter extends ArrayAdapter<JsonNode> {
	/**
	 * Floor for getCount, so the list always shows at least this many cards once data is set.
	 */
	private static final int MAGIC_EMPTY_CARDS_COUNT = 8;

	private ArrayList<JsonNode> mData;

	private LayoutInflater mInflater;

	private int mType;

	private RequestAroundActivity mContext;

	/**
	 * Default passed when reading "nickname", so a missing nickname can be told apart from a real
	 * one and the node treated as a company site.
	 */
	private String NOTHING = "nothing";

	/**
	 * When true, cards are bound with the selector cleared instead of restoring marks kept in
	 * user_info.
	 */
	private boolean mIfNetData;

	/**
	 * The context must be a RequestAroundActivity, because the cast throws ClassCastException
	 * otherwise and click handlers later reach its user_info and startActivity.
	 */
	public RequestAroundAdapter(Context context, int textViewResourceId,
			ArrayList<JsonNode> data, int type, boolean ifNetdata) {
		super(context, textViewResourceId, data);
		mData = data;
		mContext = (RequestAroundActivity) context;
		mType = type;
		mInflater = LayoutInflater.from(context);
		this.mIfNetData = ifNetdata;
	}

	@Override
	public JsonNode getItem(int position) {
		// ArrayList.get throws for positions at or past the data size, which getCount can report
		// because of padding; getView only calls this below mData.size().
		return mData == null ? null : mData.get(position);
	}

	@Override
	public int getCount() {
		// Worked cases: 3 items gives 8, an empty list gives 8, 12 items gives 12, and null gives
		// 0.
		return mData == null ? 0 :
				(mData.isEmpty() || (mData.size() < MAGIC_EMPTY_CARDS_COUNT) ? MAGIC_EMPTY_CARDS_COUNT : mData.size());
	}

	@Override
	public boolean isEmpty() {
		// Reports the real data rather than the padded count, so an empty list is empty here while
		// getCount still returns 8.
		return mData == null || mData.isEmpty();
	}

	public void setIfNet(boolean isNet) {
		this.mIfNetData = isNet;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageUtil.unbindDrawables(convertView);
		final ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, which is the lint warning the class-level InflateParams
			// suppression covers.
			convertView = mInflater.inflate(R.layout.activity_around_list_row, null);
			holder = new ViewHolder();
			holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
			holder.user_level = (RatingBar) convertView.findViewById(R.id.user_star);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
			holder.basic_line = (ImageView) convertView.findViewById(R.id.basic_line);
			holder.tell = (ImageView) convertView.findViewById(R.id.around_item_tell);
			holder.request = (ImageView) convertView.findViewById(R.id.around_item_request);
			holder.msg = (ImageView) convertView.findViewById(R.id.around_item_msg);
			holder.send_req = (Button) convertView.findViewById(R.id.send_req);
			holder.seluser = (ImageView) convertView.findViewById(R.id.sel_user);
			holder.around_item = (RelativeLayout) convertView.findViewById(R.id.around_item);
			holder.layout_basic = (LinearLayout) convertView.findViewById(R.id.layout_basic);
			holder.layout_right = (LinearLayout) convertView.findViewById(R.id.layout_right);
			holder.img_nothing = (ImageView) convertView.findViewById(R.id.img_nothing);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// First one adapt to map layout's first entry
		int fir = position == 0 ? R.drawable.map_list_top : R.drawable.map_bg_list_middle;
		ImageUtil.setBackground(getContext(), holder.around_item, fir);

		// Positions beyond the data size are left as empty cards
		if ((position < mData.size())) {
			if (mData.isEmpty()) {
				// Set Clear view state
				if (position == 0) {
					holder.img_nothing.setImageResource(R.drawable.request_bg_listcard_none_user);
					holder.img_nothing.setVisibility(View.VISIBLE);
				}
			}
			else {
				JsonNode node = getItem(position);
				if (node != null) {
					/* If data showed, make Left and Right panel visible */
					holder.layout_basic.setVisibility(View.VISIBLE);
					holder.layout_right.setVisibility(View.VISIBLE);

					final int id = CommonUtil.getIntFieldValue(node, "id", -1);
					final String name = CommonUtil.getStringFieldValue(node, "nickname", NOTHING);
					if (!name.equals(NOTHING)) {
						holder.user_name.setText(name);
						int defaultimg = R.drawable.portrait_man;
						String avatar = CommonUtil.getStringFieldValue(node, "avatar_thumb", "");
						ImageUtil.setImageUrlAndBorder(holder.img_head,
								avatar, defaultimg, R.drawable.portrait_intimate_0);

						int type = CommonUtil.getIntFieldValue(node, "account_type", 0);
						// Puts an account-type drawable on the name; the company branch clears it
						// again, because views are reused between both card kinds.
						AccountUtil.setAccountTypeDrawable(type, holder.user_name);
						float star = (float) CommonUtil.getDoubleFieldValue(node, "point_level", 0.0);
						holder.user_level.setRating(star);
						String tel = CommonUtil.getStringFieldValue(node, "tel_call", "");
						// INVISIBLE rather than GONE keeps the icon's space, so the row layout
						// does not shift between cards.
						holder.tell.setVisibility(tel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
						String msg = CommonUtil.getStringFieldValue(node, "tel_msg", "");
						holder.msg.setVisibility(msg.isEmpty() ? View.INVISIBLE : View.VISIBLE);
						holder.request.setVisibility(View.VISIBLE);
						int dis = CommonUtil.getIntFieldValue(node, "distance", -1);
						// -1 marks a missing distance, and the text is then left unchanged; a
						// distance of 350 shows as "距离350米".
						if (dis != -1) {
							holder.distance.setText("距离" + String.valueOf(dis) + "米");
						}

						if (mType == 2) {
							holder.seluser.setVisibility(View.GONE);
							holder.send_req.setVisibility(View.VISIBLE);
							// Each bind sets a new listener capturing this row's id and name,
							// replacing the one from the view's previous row.
							holder.send_req.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(android.view.View v) {
									Intent newReq = new Intent(getContext(), RequestNewActivity.class);
									newReq.putExtra("type", mType);
									newReq.putExtra("id", id);
									newReq.putExtra("nickname", name);
									mContext.startActivity(newReq);
								}
							});
						} else {
							holder.send_req.setVisibility(View.GONE);
							holder.seluser.setVisibility(View.VISIBLE);

							// Check if data from cache or network
							if (!mIfNetData) {
								Iterator<String> ites = mContext.user_info.keys();
								boolean ischeck = false;
								while (ites.hasNext()) {
									String key = ites.next();
									if (key.equals(String.valueOf(id))) {
										holder.seluser.setSelected(true);
										ischeck = true;
									}
								}
								if (!ischeck) {
									holder.seluser.setSelected(false);
								}
							} else {
								// Network data always starts unselected, whatever user_info holds.
								holder.seluser.setSelected(false);
							}

							final ViewHolder finalHolder = holder;
							holder.seluser.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Toggles the selection: a selected card drops its id key from
									// user_info, an unselected one stores id to nickname; the
									// selector state follows user_info in both cases.
									if (finalHolder.seluser.isSelected()) {
										Iterator<String> ites = mContext.user_info.keys();
										while (ites.hasNext()) {
											String key = ites.next();
											if (key.equals(String.valueOf(id))) {
												String idvalue = String.valueOf(id);
												mContext.user_info.remove(idvalue);
												finalHolder.seluser.setSelected(false);
												break;
											}
										}
									} else {
										try {
											// put declares JSONException; if it is thrown, the
											// selector stays unselected because setSelected(true)
											// comes after it.
											mContext.user_info.put(String.valueOf(id), name);
											finalHolder.seluser.setSelected(true);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
					else {
						// Without a nickname the entry describes a company site
						String comp_name = CommonUtil.getStringFieldValue(node, "company_name", "");
						String site = CommonUtil.getStringFieldValue(node, "site_name", "");
						String logo_url = CommonUtil.getStringFieldValue(node, "logo_url", "");
						holder.user_name.setText(comp_name + " " + site);
						ImageUtil.setImageUrlAndBorder(holder.img_head, logo_url,
								R.drawable.portrait_team, R.drawable.portrait_intimate_no_intimacy);
						// Clears the account-type drawable a recycled user card may still carry.
						holder.user_name.setCompoundDrawables(null, null, null, null);

						int dis = CommonUtil.getIntFieldValue(node, "distance", -1);
						if (dis != -1) {
							holder.distance.setText("距离" + String.valueOf(dis) + "米");
						}

						String tel = CommonUtil.getStringFieldValue(node, "service_tel", "");
						holder.tell.setVisibility(tel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
						// Company cards offer only the phone action, so the message, request,
						// selector and send controls are hidden.
						holder.msg.setVisibility(View.INVISIBLE);
						holder.request.setVisibility(View.INVISIBLE);
						holder.seluser.setVisibility(View.GONE);
						holder.send_req.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		else {
			// Padding positions past the data hide both panels but keep the card background, so
			// the list keeps its shape.
			holder.layout_basic.setVisibility(View.INVISIBLE);
			holder.layout_right.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * A null argument is ignored and the previous list is kept; getItem and getCount read mData,
	 * so they follow the new list.
	 */
	public void setData(ArrayList<JsonNode> data) {
		if (data != null) {
			this.mData = data;
		}
	}

	/**
	 * Caches the row's views at inflation, so recycled rows skip findViewById and read them
	 * through the view's tag.
	 */
	private static class ViewHolder {
		public TextView user_name;
		public TextView distance;
		public ImageView basic_line;
		public ImageView tell;
		public ImageView msg;
		public ImageView request;
		public RatingBar user_level;
		public GlideCircleImageView img_head;
		public ImageView seluser;
		public RelativeLayout around_item;
		public LinearLayout layout_basic;
		public LinearLayout layout_right;
		public Button send_req;
		public ImageView img_nothing;
	}
}
