/*
 * Builds the rows of a list of express companies for ExpressReceiveActivity, with each JsonNode
 * giving a company "name" and "logo_url". getView reads two fields of the hosting activity.
 * sel_index decides the one row whose radio image is selected, and expId is shown in the id view
 * of every row. setData swaps the list that getCount and getItem read.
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

import com.eltatix.ledi.ExpressReceiveActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class ExpressReceiveAdapter extends ArrayAdapter<JsonNode> {

    private LayoutInflater mInflater;
    private ExpressReceiveActivity mContext;
    private ArrayList<JsonNode> mData;

    /**
     * objects must be an ArrayList because it is cast to one, and context must be an
     * ExpressReceiveActivity.
     */
    public ExpressReceiveAdapter(Context context, int textViewResourceId, List<JsonNode> objects) {
        super(context, textViewResourceId, objects);
        mContext = (ExpressReceiveActivity) context;
        mInflater = LayoutInflater.from(mContext);
        mData = (ArrayList<JsonNode>) objects;
    }

    @Override
    public int getCount() {
        if (mData == null)
            return 0;
        return mData.size();
    }

    @Override
    public JsonNode getItem(int position) {
        if (mData == null)
            return null;
        return mData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Drawables held by a recycled row are released before the row is rebound.
        ImageUtil.unbindDrawables(convertView);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.express_receive_row, null);
            holder.logo = (GlideCircleImageView) convertView.findViewById(R.id.exp_comp_logo);

            holder.name = (TextView) convertView.findViewById(R.id.exp_comp_name);
            holder.id = (TextView) convertView.findViewById(R.id.exp_id);
            holder.radio = (ImageView) convertView.findViewById(R.id.img_radio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JsonNode node = getItem(position);
        if (node != null) {
            // The selection lives in the activity, not in the adapter, so a change to sel_index
            // shows on the next bind.
            holder.radio.setSelected(mContext.sel_index == position);

            // A null expId leaves the id view as it was, which for a recycled row is the text from
            // an earlier bind.
            if (mContext.expId != null) {
                 holder.id.setText(mContext.expId);
            }

            holder.name.setText(CommonUtil.getStringFieldValue(node, "name", ""));

            String url = CommonUtil.getStringFieldValue(node, "logo_url", "");

            // Loads the company logo into the circular view, passing two drawable resources to the
            // helper along with the URL.
            ImageUtil.setImageUrlAndBorder(holder.logo, url, R.drawable.express_icon_expressdefaulthead,
                    R.drawable.portrait_intimate_no_intimacy);
        }
        return convertView;
    }

    /**
     * A null list is ignored and the current one is kept.
     */
    public void setData(ArrayList<JsonNode> data) {
        if (null != data) {
            mData = data;
        }
    }

    /**
     * Caches the four child views of a row and is stored in the row's tag.
     */
    class ViewHolder {
        GlideCircleImageView logo;
        TextView name;
        TextView id;
        ImageView radio;
    }

}
