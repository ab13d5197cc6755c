/*
 * Binds a list of GoodsInfoItem entries to detail rows, drawing each row in one of two modes
 * chosen by whether the item's name is empty. Named items show name, value text and icon. Unnamed
 * items hide the text and instead show a shop button and a video button whose targets are parsed
 * out of the value. Each button carries its URL as a view tag set during binding, and the click
 * listener added at inflation reads that tag back and passes it to startUrl, which opens it in
 * WebViewActivity.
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
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.WebViewActivity;
import com.eltatix.ledi.data.GoodsInfoItem;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class GoodsDetailAdapter extends BaseAdapter {
	private static final String TAG = "GoodsDetailAdapter";
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Backing list read by getCount and getItem; because it is public, callers can replace it
	 * directly as well as through setData.
	 */
	public ArrayList<GoodsInfoItem> mData;
	private ArrayList<String> goodsDetail = new ArrayList<String>();
	private boolean isExpand = false;
	private static final int COLLAPSE_ITEM_COUNT = 3;

	private static class ViewHolder {
		TextView item_name;
		TextView item_content;
		ImageView icon;
		TextView btn_shopping;
		TextView btn_video;
	}

	/**
	 * Keeps the context for launching activities from startUrl and an inflater for getView; a null
	 * list gives an empty adapter through getCount.
	 */
	public GoodsDetailAdapter(Context context, int textViewResourceId,
			ArrayList<GoodsInfoItem> data) {
		mData = data;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public void toggleGoodsDetail(boolean isExpand) {
		this.isExpand = isExpand;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageUtil.unbindDrawables(convertView);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.market_detail_goods_item_row, null);
			holder = new ViewHolder();
			holder.item_name = (TextView) convertView.findViewById(R.id.txt_item_name);
			holder.item_content = (TextView) convertView.findViewById(R.id.txt_item_content);
			holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.btn_shopping = (TextView) convertView.findViewById(R.id.btn_shopping);
			holder.btn_video = (TextView) convertView.findViewById(R.id.btn_video);

			// Listeners are attached once per inflated row and read the URL tag at click time, so
			// a recycled row opens whatever URL the latest bind stored, not the one present at
			// inflation.
			holder.btn_shopping.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getView sets this tag whenever it makes the button visible, so a visible
					// button always carries one.
					String url = v.getTag(R.id.shop_url).toString();
					startUrl(url);
				}
			});
			holder.btn_video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = v.getTag(R.id.video_url).toString();
					startUrl(url);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final GoodsInfoItem node = (GoodsInfoItem) getItem(position);
		if (node != null) {
			holder.item_name.setText(node.name);
			// An empty name switches the row into link mode; name must not be null, since length()
			// is called on it.
			if (node.name.length() == 0) {
				holder.item_content.setVisibility(View.GONE);
				holder.item_name.setVisibility(View.GONE);
				// value holds "<shop url>******<video url>"
				int index = node.value.indexOf("******");
				String url;
				holder.icon.setImageResource(node.iconRes);
				// With the separator present, the text before it is the shop URL and the text
				// after it is the video URL, e.g. "abc******xyz" gives "abc" and "xyz", while
				// "******xyz" leaves the shop side empty. An empty side or the literal "null"
				// hides that side's button.
				if (index >= 0) {
					url = node.value.substring(0, index);
					if (!TextUtils.isEmpty(url) && !url.equals("null")) {
						holder.btn_shopping.setVisibility(View.VISIBLE);
						holder.btn_shopping.setTag(R.id.shop_url, url);
					} else {
						holder.btn_shopping.setVisibility(View.GONE);
					}
					// Adding 6 skips the six separator characters.
					url = node.value.substring(index + 6);
					if (!TextUtils.isEmpty(url) && !url.equals("null")) {
						holder.btn_video.setVisibility(View.VISIBLE);
						holder.btn_video.setTag(R.id.video_url, url);
					} else {
						holder.btn_video.setVisibility(View.GONE);
					}
				} else {
					// Without a separator the whole value becomes the shop URL and the button
					// shows even for an empty value; startUrl then ignores the click.
					holder.btn_shopping.setVisibility(View.VISIBLE);
					holder.btn_shopping.setTag(R.id.shop_url, node.value);
					holder.btn_video.setVisibility(View.GONE);
				}
			} else {
				// Named rows reset visibility of every view because a recycled row may come from
				// link mode, where name and content were hidden.
				holder.item_name.setVisibility(View.VISIBLE);
				holder.item_content.setVisibility(View.VISIBLE);
				holder.btn_shopping.setVisibility(View.GONE);
				holder.btn_video.setVisibility(View.GONE);
				holder.item_content.setText(node.value);
				holder.icon.setImageResource(node.iconRes);
			}
		}
		return convertView;
	}

	private void startUrl(String url) {
		CommonUtil.debug(TAG, "startUrl url = " + url);
		// Empty values and the literal "null" are dropped without opening anything. A value
		// lacking "http" anywhere, such as abc/item, gets the scheme prefixed; one containing it,
		// https included, is kept as is.
		if (TextUtils.isEmpty(url) || url.equals("null")) {
			return;
		}
		if (!url.contains("http")) {
			url = "http://" + url;
		}
		Intent intent = new Intent(mContext, WebViewActivity.class);
		intent.putExtra("url", url);
		mContext.startActivity(intent);
	}

	/**
	 * Replaces the list only when non-null and does not notify the list view itself.
	 */
	public void setData(ArrayList<GoodsInfoItem> data) {
		if (data != null) {
			mData = data;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list is set; otherwise the position must lie within the list.
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}
}
