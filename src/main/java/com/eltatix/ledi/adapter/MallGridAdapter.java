/*
 * Fills a staggered grid of mall goods from JSON nodes. Each cell shows a sized picture, name,
 * intro, price, a like count, and flag icons for shared, collected, liked and unread state.
 * Tapping a cell tags the view with the goods id and source, passes the view to
 * ImageUtil.screenShot, and starts MarketDetailActivity with the whole node serialized as JSON.
 * The goods_type field decides both the price icon and whether the price shows as a decimal money
 * amount or as whole points.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.MarketDetailActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.StaggeredImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class MallGridAdapter extends ArrayAdapter<JsonNode> {
	private ArrayList<JsonNode> mData;
	private LayoutInflater mInflater;
	/**
	 * goods_type value for goods priced in money; it is also the default when the field is
	 * missing, and any other value is treated as points.
	 */
	private static final int EQUIPMENT = 0;
	private Context mContext;

	public MallGridAdapter(Context context, int textViewResourceId,
			List<JsonNode> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// The cast means the constructor needs an ArrayList or null; any other List type throws
		// ClassCastException here.
		mData = (ArrayList<JsonNode>) objects;
	}

	@Override
	public JsonNode getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public void setData(ArrayList<JsonNode> data) {
		if (data != null) {
			mData = data;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageUtil.unbindDrawables(convertView);

		// Read straight from mData, so getView needs a non-null list and a valid position.
		final JsonNode node = mData.get(position);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.cell_mall, null);
			holder.img_content1 = (StaggeredImageView) convertView
					.findViewById(R.id.img_content1);
			holder.txt_goods_name = (TextView) convertView
					.findViewById(R.id.goods_name);
			holder.txt_goods_intro = (TextView) convertView
					.findViewById(R.id.txt_goods_intro);
			holder.img_item_liked = (ImageView) convertView
					.findViewById(R.id.img_item_liked);
			holder.img_item_collected = (ImageView) convertView
					.findViewById(R.id.img_item_marked);
			holder.img_item_shared = (ImageView) convertView
					.findViewById(R.id.img_item_shared);
			holder.txt_like_count = (TextView) convertView
					.findViewById(R.id.txt_like_count);
			holder.img_item_praised = (TextView) convertView
					.findViewById(R.id.txt_like_count);
			holder.txt_goods_price = (TextView) convertView
					.findViewById(R.id.goods_price);
			holder.img_item_new = (ImageView) convertView
					.findViewById(R.id.mall_cornor_icon);
			holder.rl_item = (RelativeLayout) convertView
					.findViewById(R.id.rl_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The listener is replaced on every bind so it captures this position's node; attached
		// only at inflation it would keep opening the node the cell first showed.
		holder.rl_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is stored as a string, "0" when missing, together with the "mall" source
				// tag, on the tapped view before the screenshot is taken.
				v.setTag(R.id.mall_goods_id,
						String.valueOf(CommonUtil.getIntFieldValue(node, "id",
								0)));
				v.setTag(R.id.goods_from, "mall");
				ImageUtil.screenShot(v);
				startGoodsDetail(node);
			}
		});
		JsonNode pic = node.get("picture");

		String url;
		// Resets to 200 by 200 on each bind so a recycled cell does not keep the previous
		// picture's size; the picture's own dimensions replace these only when width, height and
		// url are all present.
		holder.img_content1.mHeight = 200;
		holder.img_content1.mWidth = 200;
		if (pic != null) {
			url = CommonUtil.getStringFieldValue(pic, "url", "");
			int width = CommonUtil.getIntFieldValue(pic, "width", -1);
			int height = CommonUtil.getIntFieldValue(pic, "height", -1);
			if (width != -1 && height != -1 && !url.isEmpty()) {
				holder.img_content1.mHeight = height;
				holder.img_content1.mWidth = width;
				// Loads the URL with "-middle" appended, e.g. pic.jpg becomes pic.jpg-middle,
				// through Glide bound to the application instance.
				Glide.with(LediApplication.getInstance()).load(url + "-middle")
						.into(holder.img_content1);
			}
		}

		String name = CommonUtil.getStringFieldValue(node, "name", "");
		holder.txt_goods_name.setText(name);

		String intro = CommonUtil.getStringFieldValue(node, "content", "");
		holder.txt_goods_intro.setText(intro);

		// -1 marks a missing price.
		float price = CommonUtil.getFloatFieldValue(node, "current_price", -1);

		int type = CommonUtil.getIntFieldValue(node, "goods_type", EQUIPMENT);
		holder.txt_goods_price.setCompoundDrawablesWithIntrinsicBounds(
				type == EQUIPMENT ? R.drawable.integral_list_icon_rmb
						: R.drawable.integral_list_icon_integral, 0, 0, 0);

		DecimalFormat fnum = new DecimalFormat("##0.00");
		// Money prices use two decimals, e.g. 12.5 gives 12.50 plus a unit suffix; points are cast
		// to int and so truncated toward zero, e.g. 99.9 gives 99.
		String s = (type == EQUIPMENT) ? (fnum.format(price) + " 元") : (((int) price) + " 积分");
		// A price of exactly -1, the missing-field default, shows fixed placeholder text instead
		// of either format.
		holder.txt_goods_price.setText((price == -1) ? "即将推出" : s);

		boolean showtag = CommonUtil.getBooleanFieldValue(node, "is_shared",
				false);
		holder.img_item_shared.setVisibility(showtag ? View.VISIBLE
				: View.GONE);

		showtag = CommonUtil.getBooleanFieldValue(node, "is_collected", false);
		holder.img_item_collected.setVisibility(showtag ? View.VISIBLE
				: View.GONE);

		showtag = CommonUtil.getBooleanFieldValue(node, "is_parised", false);
		holder.img_item_liked.setVisibility(showtag ? View.VISIBLE : View.GONE);

		showtag = CommonUtil.getBooleanFieldValue(node, "is_readed", false);
		// The corner icon uses inverse logic: it stays visible while is_readed is false, and
		// becomes INVISIBLE rather than GONE once read, so the cell keeps its layout space.
		holder.img_item_new.setVisibility(showtag ? View.INVISIBLE
				: View.VISIBLE);

		int praises_count = CommonUtil.getIntFieldValue(node,
				"goods_praises_count", 0);
		// The count is shown as text and selects the highlighted icon when above zero; a count of
		// 0 shows the small unselected icon.
		holder.img_item_praised.setText(String.valueOf(praises_count));
		holder.img_item_praised
				.setCompoundDrawablesWithIntrinsicBounds(
						praises_count > 0 ? R.drawable.boutique_icon_applaud_sel
								: R.drawable.boutique_icon_applaudsmall_nor, 0,
						0, 0);
		return convertView;
	}

	/**
	 * Caches the cell's views; it is stored in the cell's tag at inflation and read back when a
	 * cell is recycled.
	 */
	class Holder {
		StaggeredImageView img_content1;
		TextView txt_goods_name;

		TextView txt_like_count;
		TextView txt_goods_intro;
		ImageView img_item_liked;
		TextView img_item_praised;
		ImageView img_item_collected;
		ImageView img_item_shared;
		ImageView img_item_new;
		TextView txt_goods_price;
		RelativeLayout rl_item;
	}

	private void startGoodsDetail(JsonNode node) {
		Intent gooddetail = new Intent(mContext,
				MarketDetailActivity.class);
		// The detail screen receives type 1 and the full goods node as a JSON string.
		gooddetail.putExtra("type", 1);
		gooddetail.putExtra("json_node", node.toString());
		mContext.startActivity(gooddetail);
	}
}
