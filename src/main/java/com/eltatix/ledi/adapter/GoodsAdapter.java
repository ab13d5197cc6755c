/*
 * Lists supply-and-demand goods from GoodsAdapterInfo objects. Each row shows the picture, the
 * poster's name with an account-type badge, the creation time, and a name-plus-content line whose
 * content part is drawn in a muted color. Tapping a row whose activity_id is positive opens
 * MarketDetailDataActivity for that entry. The data list is given once to the constructor and is
 * never replaced here.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.MarketDetailDataActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.model.GoodsAdapterInfo;

import java.util.ArrayList;

public class GoodsAdapter extends BaseAdapter {

    ArrayList<GoodsAdapterInfo> mData;
    LayoutInflater mInflater;
    Context mContext;

    public GoodsAdapter(Context context, ArrayList<GoodsAdapterInfo> data) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and getItem then returns null.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Drawables held by a recycled row are released before it is rebound.
        ImageUtil.unbindDrawables(convertView);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.request_goods_item, null);
            holder = new ViewHolder();
            holder.img_goods = (ImageView) convertView.findViewById(R.id.img_goods);
            holder.txt_goods = (TextView) convertView.findViewById(R.id.goods_info);
            holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user_name);
            holder.txt_time = (TextView) convertView.findViewById(R.id.txt_creat_at);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final GoodsAdapterInfo goods = (GoodsAdapterInfo) getItem(position);
        if (goods != null) {
            ImageUtil.setImageView(holder.img_goods, goods.goods_url);
            holder.txt_user.setText(goods.user_name);
            AccountUtil.setAccountTypeDrawable(goods.account_type, holder.txt_user);
            holder.txt_time.setText(goods.create_at);
            String text = goods.goods_name + " - " + goods.goods_content;
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Tints from goods_name.length()+2 to the end of the text. For name "Pen" and content
            // "ink", the text is "Pen - ink" and the span starts at index 5, the space after the
            // dash. So "Pen -" keeps the default color and " ink" is tinted.
            style.setSpan(new ForegroundColorSpan(Color.argb(180, 95, 122, 141)), goods.goods_name.length() + 2,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txt_goods.setText(style);
            // The card background is set on every bound row.
            convertView.setBackgroundResource(R.drawable.itemcard_bg);
            // A new listener on each bind captures this row's goods and replaces any listener left
            // from a recycled use.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 跳转到对应供求详情页
                    if (goods.activity_id > 0) {
                        Intent intent = new Intent(mContext, MarketDetailDataActivity.class);
                        // The detail screen is opened with type 0 and the goods' activity_id as
                        // extras.
                        intent.putExtra("type", 0);
                        intent.putExtra("id", goods.activity_id);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the four child views of a row and is kept in the row's tag.
     */
    class ViewHolder {
        // 物品图片
        ImageView img_goods;
        // 物品信息
        TextView txt_goods;
        // 发布者
        TextView txt_user;
        // 发布时间
        TextView txt_time;
    }

}
