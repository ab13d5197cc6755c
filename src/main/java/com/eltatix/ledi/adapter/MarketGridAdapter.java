/*
 * Binds GoodsActivity items into staggered grid cells that show the goods' first picture, the
 * poster's avatar and nickname, the age, a status icon, like and comment counts, a forwarding
 * label and an unread marker. Cells reuse a Holder stored in the tag and are rebound on every
 * call, including a new click listener tied to the current item. A click marks the item read and
 * opens MarketDetailDataActivity for a result. The page number given at construction hides the
 * unread marker on page 1 and is also passed to that screen.
 */
package com.eltatix.ledi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.MarketDetailDataActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.Goods;
import com.eltatix.ledi.data.GoodsActivity;
import com.eltatix.ledi.data.GoodsPicture;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.StaggeredImageView;

import java.io.IOException;
import java.util.ArrayList;

public class MarketGridAdapter extends ArrayAdapter<GoodsActivity> {
	public final String TAG = "Wheel365--Ledi--" + this.getClass().getSimpleName();

	/**
	 * setStatusTag maps goods.status to a status icon with these values; any value outside 0 to 2
	 * gets the same icon as STATUS_EXPECT.
	 */
	private static final int STATUS_EXPECT = 0;
	private static final int STATUS_DELIVERED = 1;
	private static final int STATUS_DELIVERABLE = 2;
	private static final int TYPE_ORIGINAL = 0;
	private static final int TYPE_FORWARDING = 1;

	private ArrayList<GoodsActivity> mData = new ArrayList<GoodsActivity>();
	private Context mContext;
	/**
	 * Used in place of an item's account when that account is null; set through setAccount.
	 */
	private LediAccount mAccount = null;
	private int page;

	public MarketGridAdapter(Context context, int textViewResourceId, ArrayList<GoodsActivity> data, int page) {
		super(context, textViewResourceId, data);
		mContext = context;
		mData = data;
		this.page = page;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public GoodsActivity getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setAccount(LediAccount account) {
		mAccount = account;
	}

	public void setData(ArrayList<GoodsActivity> data) {
		if (data != null) {
			mData = data;
		}
	}

	/**
	 * Inserts the first item twice more at the front, the same object each time, so [A, B] becomes
	 * [A, A, A, B]. A null or empty list, or a null first item, is left as it is.
	 */
	public void getMoreItem() {
		if (mData != null && mData.size() != 0) {
			GoodsActivity node = mData.get(0);
			if (node != null) {
				for (int i = 0; i < 2; i++) {
					mData.add(0, node);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GoodsActivity node = mData.get(position);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.cell_stgv, null);
			holder.img_content1 = (StaggeredImageView) convertView.findViewById(R.id.img_content1);
			holder.txt_goods = (TextView) convertView.findViewById(R.id.txt_goods_name);
			holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
			holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.img_head);
			holder.img_item_liked = (ImageView) convertView.findViewById(R.id.img_item_liked);
			holder.img_item_marked = (ImageView) convertView.findViewById(R.id.img_item_marked);
			holder.img_item_shared = (ImageView) convertView.findViewById(R.id.img_item_shared);
			holder.txt_item_status = (ImageView) convertView.findViewById(R.id.txt_item_status);
			holder.txt_like_count = (TextView) convertView.findViewById(R.id.txt_like_count);
			holder.txt_comment_count = (TextView) convertView.findViewById(R.id.txt_comment_count);
			holder.img_isread = (ImageView) convertView.findViewById(R.id.isnew);
			holder.rl_item = (RelativeLayout) convertView.findViewById(R.id.rl_item);
			holder.img_item_like = (ImageView) convertView.findViewById(R.id.img_item_like);
			holder.txt_forward = (TextView) convertView.findViewById(R.id.txt_forward);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// The final copy lets the listener built on each bind reach this holder. The listener
		// captures this bind's node, so a recycled cell opens its current item.
		final Holder holder1 = holder;
		holder.rl_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder1.img_isread.setVisibility(View.GONE);
				// Setting is_read on the item keeps the marker hidden when the cell is rebound
				// later.
				node.is_read = true;
				// The goods id and origin tags are put on the clicked view before
				// ImageUtil.screenShot receives it.
				v.setTag(R.id.market_goods_id, String.valueOf(node.id));
				v.setTag(R.id.goods_from, "market");
				ImageUtil.screenShot(v);
				String json = null;
				try {
					json = CommonUtil.objToJson(node);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The JSON text only acts as a gate: if serialization throws, the detail screen
				// does not open.
				if (json != null) {
					startMarketDetail(node);
				}
			}
		});

		Goods goodsNode = node.goods;
		ArrayList<GoodsPicture> pics = goodsNode.pictures;
		// On every bind the size resets to 200 by 200 and any pending load and image are cleared.
		// This way a recycled cell never keeps the previous item's picture or size when this item
		// has no usable picture.
		holder.img_content1.mHeight = 200;
		holder.img_content1.mWidth = 200;
		Glide.clear(holder.img_content1);
		holder.img_content1.setImageDrawable(null);
		if (pics != null && pics.size() > 0) {
			GoodsPicture pic = pics.get(0);
			String url = pic.url;
			int width = pic.width;
			int height = pic.height;

			// A width or height of -1 skips the load, and url must be non-null for isEmpty. The
			// loaded address is the picture url with "-middle" appended.
			if (width != -1 && height != -1 && !url.isEmpty()) {
				holder.img_content1.mHeight = height;
				holder.img_content1.mWidth = width;

				// Glide is bound to the application, so the load's lifecycle is not tied to the
				// hosting activity.
				Glide.with(LediApplication.getInstance()).load(url + "-middle").into(holder.img_content1);
			}
		}

		// One of node.account and mAccount must be non-null, because avatar_thumb is read from the
		// result.
		LediAccount userNode = node.account == null ? mAccount : node.account;

		ImageUtil.setImageUrlAndBorder(holder.img_head, userNode.avatar_thumb, R.drawable.portrait_man, 0);
		String nickname = TextUtils.isEmpty(userNode.nickname) ? "" : userNode.nickname;

		holder.txt_forward.setVisibility(node.activity_type == TYPE_FORWARDING ? View.VISIBLE : View.GONE);
		holder.txt_user.setText(nickname);
		holder.txt_time.setText(CommonUtil.timeCompare(node.created_at, 0));
		holder.img_item_liked.setVisibility(node.has_claimed ? View.VISIBLE : View.GONE);
		holder.img_item_marked.setVisibility(node.has_stored ? View.VISIBLE : View.GONE);
		holder.img_item_shared.setVisibility(node.has_shared ? View.VISIBLE : View.GONE);
		holder.txt_goods.setText(goodsNode.content);
		setStatusTag(holder, goodsNode.status);

		holder.txt_comment_count.setText("" + node.comments_count);
		holder.txt_like_count.setText("" + node.praisers_count);
		// On page 1 the marker is always hidden. On other pages it shows until is_read is true,
		// which the click handler sets.
		holder.img_isread.setVisibility(page == 1 ? View.GONE : (node.is_read ? View.GONE : View.VISIBLE));
		// The filled icon shows whenever praisers_count is above 0.
		holder.img_item_like.setImageResource((node.praisers_count > 0 ?
				R.drawable.boutique_icon_applaud_sel : R.drawable.boutique_icon_applaudsmall_nor));
		return convertView;
	}

	private void setStatusTag(Holder holder, int status) {
		switch (status) {
		case STATUS_EXPECT:
			holder.txt_item_status.setImageResource(R.drawable.boutique_icon_expect);
			break;
		case STATUS_DELIVERED:
			holder.txt_item_status.setImageResource(R.drawable.boutique_icon_send);
			break;
		case STATUS_DELIVERABLE:
			holder.txt_item_status.setImageResource(R.drawable.boutique_icon_transitive);
			break;
		default:
			holder.txt_item_status.setImageResource(R.drawable.boutique_icon_expect);
			break;
		}
	}

	private void startMarketDetail(final GoodsActivity node) {
		CommonUtil.debug(TAG, "startMarketDetail node = " + node);
		Intent intent = new Intent(mContext, MarketDetailDataActivity.class);
		intent.putExtra("id", node.id);
		intent.putExtra("type", 0);
		intent.putExtra("page", page);
		// mContext must be a BaseTitleActivity. When it is hosted inside a parent activity, the
		// parent starts the detail screen, so the result with request code 103 goes to the parent;
		// otherwise the context activity starts it.
		Activity activity = ((BaseTitleActivity) mContext).getParent();
		if (activity != null)
			activity.startActivityForResult(intent, 103);
		else
			((BaseTitleActivity) mContext).startActivityForResult(intent, 103);

	}

	class Holder {
		RelativeLayout rl_item;
		StaggeredImageView img_content1;
		TextView txt_user;
		TextView txt_time;
		ImageView img_item_liked;
		ImageView img_item_marked;
		ImageView img_item_shared;
		ImageView txt_item_status;
		TextView txt_goods;
		TextView txt_like_count;
		TextView txt_comment_count;
		GlideCircleImageView img_head;
		ImageView img_isread;
		ImageView img_item_like;
		TextView txt_forward;
	}
}
