/*
 * Builds the rows of an express-tracking list as a vertical timeline, one row per JsonNode
 * progress entry. The constructor takes the data list and the hosting ExpressQueryActivity, whose
 * exp_state getView reads when it styles the first row. setData swaps the list that getCount and
 * getItem read. getView reuses a ViewHolder kept in the row's tag and fills date, clock and
 * message from the node's "ftime" and "context" fields. It then picks colors, line visibility and
 * icon state by the row's position: first, second, last, or any other.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.ExpressQueryActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * 
 * <p>
 * 功能描述:快递查询界面快递进度列表适配类
 * </p>
 * 
 */
@SuppressLint("InflateParams")
public class ExpressQueryAdapter extends ArrayAdapter<JsonNode> {

    private LayoutInflater mInflater;
    /**
     * Held as the concrete activity so getView can read its exp_state field. The constructor casts
     * the Context, so passing any other Context type throws ClassCastException.
     */
    private ExpressQueryActivity mContext;
    /**
     * The list that getCount and getItem read. It starts as the list handed to super, and setData
     * can replace it with another list.
     */
    private ArrayList<JsonNode> mData;

    /**
     * 
     * @description 适配器构造函数
     * @param context
     *            当前使用的Activity
     * @param textViewResourceId
     * @param objects
     *            添加的查询数据
     */
    public ExpressQueryAdapter(Context context, int textViewResourceId, ArrayList<JsonNode> objects) {
        super(context, textViewResourceId, objects);
        mContext = (ExpressQueryActivity) context;
        mInflater = LayoutInflater.from(mContext);
        mData = objects;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        if (mData == null)
            return 0;
        return mData.size();
    }

    /**
     * 
     * @description 进入查询界面快递进度列表刷新方法
     * @param data
     */
    public void setData(ArrayList<JsonNode> data) {
        // A null argument is ignored and the current list is kept. A new list is read from the
        // next getCount and getView calls on.
        if (null != data) {
            mData = data;
        }
    }

    @Override
    public JsonNode getItem(int position) {
        if (mData == null)
            return null;
        // Position must lie in 0..size-1, because the list's get throws outside that range.
        return mData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 释放资源
        ImageUtil.unbindDrawables(convertView);
        ViewHolder holder = null;
        // A fresh row is inflated only when there is no view to recycle. Otherwise the holder
        // saved in the view's tag supplies the child views without repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.express_query_row, null);

            holder.clock = (TextView) convertView.findViewById(R.id.clock);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.msg = (TextView) convertView.findViewById(R.id.exp_info_detail);

            holder.lineTop = convertView.findViewById(R.id.line_top);
            holder.lineBottom = convertView.findViewById(R.id.line_bottom);
            holder.icon = (ImageView) convertView.findViewById(R.id.exp_info_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JsonNode node = getItem(position);
        if (node != null) {
            // 时间
            String ftime = CommonUtil.getStringFieldValue(node, "ftime", "");
            // CommonUtil splits ftime into a date string and a clock string. When ftime is empty,
            // these two views are not written on this bind.
            if (!ftime.isEmpty()) {
                String date = CommonUtil.getEnDateStr(ftime);
                String clock = CommonUtil.getEnClockStr(ftime);

                holder.date.setText(date);
                holder.clock.setText(clock);
            }
            // 物流状态
            String context = CommonUtil.getStringFieldValue(node, "context", "");
            holder.msg.setText(context);
            // The message is first set to the old color because a recycled row may still carry the
            // new color from an earlier first row. Position 0 then overrides it.
            holder.msg.setTextColor(mContext.getResources().getColor(R.color.express_query_list_date_old));
            // Position 0 is the newest entry and is drawn highlighted. Its timeline style depends
            // on the activity's exp_state.
            if (position == 0) {
                holder.clock.setTextColor(mContext.getResources().getColor(R.color.express_query_list_time_new));
                holder.msg.setTextColor(mContext.getResources().getColor(R.color.express_query_list_date_new));
                holder.date.setTextColor(mContext.getResources().getColor(R.color.express_query_list_date_new));

                // 已签收
                if (mContext.exp_state == 3) {
                    holder.lineTop.setVisibility(View.INVISIBLE);
                    holder.lineBottom.setVisibility(View.VISIBLE);
                    holder.lineBottom.setSelected(true);
                    holder.icon.setSelected(true);
                    holder.icon.setEnabled(false);
                }
                // 非签收
                else {
                    holder.lineTop.setSelected(true);
                    holder.lineBottom.setSelected(true);
                    holder.icon.setSelected(true);
                    holder.icon.setEnabled(true);
                    holder.lineTop.setVisibility(View.VISIBLE);
                    holder.lineBottom.setVisibility(View.VISIBLE);
                }
            } else if (position == 1) {
                holder.clock.setTextColor(mContext.getResources().getColor(R.color.express_query_list_time_old));
                holder.date.setTextColor(mContext.getResources().getColor(R.color.express_query_list_date_old));
                holder.lineTop.setSelected(true);
                holder.lineBottom.setSelected(false);
                holder.icon.setSelected(false);
                holder.icon.setEnabled(false);
                holder.lineTop.setVisibility(View.VISIBLE);
                holder.lineBottom.setVisibility(View.VISIBLE);
            }
            else if (position == getCount() - 1) {
                holder.clock.setTextColor(mContext.getResources().getColor(R.color.express_query_list_time_old));
                holder.date.setTextColor(mContext.getResources().getColor(R.color.express_query_list_date_old));
                holder.lineTop.setSelected(false);
                holder.lineTop.setVisibility(View.VISIBLE);
                holder.lineBottom.setVisibility(View.INVISIBLE);
                holder.icon.setSelected(false);
                holder.icon.setEnabled(false);
            } else {
                holder.clock.setTextColor(mContext.getResources().getColor(R.color.express_query_list_time_old));
                holder.date.setTextColor(mContext.getResources().getColor(R.color.express_query_list_date_old));
                holder.lineTop.setSelected(false);
                holder.lineBottom.setSelected(false);
                holder.icon.setSelected(false);
                holder.icon.setEnabled(false);
                holder.lineTop.setVisibility(View.VISIBLE);
                holder.lineBottom.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Caches the child views of one row and is stored as that row's tag.
     */
    class ViewHolder {
        TextView clock, date, msg;
        View lineTop, lineBottom;
        ImageView icon;
    }

}
