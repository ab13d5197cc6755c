/*
 * Shows a user's favorites in MyFavoriteActivity, either as a list or as a grid, with optional
 * delete buttons on each item. The activity sets gridShow, delete and the data through the
 * setters, and getView reads all three on each bind, so a change appears only when rows are
 * rebound. Each row shows the poster's avatar, nickname and time plus the goods cover from a
 * JsonNode. When the poster has deleted the item, the row shows placeholder text instead. Tapping
 * a delete button calls the activity's removeCollected with the item's type, id and position.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.eltatix.ledi.MyFavoriteActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.VolleyUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class FavoriteAdapter extends ArrayAdapter<JsonNode> {

    /**
     * Volley image loader for goods covers, obtained from VolleyUtil.
     */
    private ImageLoader imageLoader;
    private LayoutInflater mInflater;
    /**
     * The constructor casts its Context to this activity, which receives the removeCollected
     * callbacks.
     */
    private MyFavoriteActivity mContext;
    private ArrayList<JsonNode> mData;
    /**
     * True for the grid layout and false for the single-column list; set by setGridShow.
     */
    private boolean gridShow;
    /**
     * Whether the delete buttons show; set by setDelete.
     */
    private boolean delete = false;

    public FavoriteAdapter(Context context, int textViewResourceId, ArrayList<JsonNode> data) {
        super(context, textViewResourceId, data);
        mContext = (MyFavoriteActivity) context;
        mData = data;
        mInflater = LayoutInflater.from(context);
        imageLoader = VolleyUtil.getImageLoader(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mData == null ? 0 : mData.size();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageUtil.unbindDrawables(convertView);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.favorite_item_row, null);
            holder = new ViewHolder();
            holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
            holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
            holder.img_head = (GlideCircleImageView) convertView.findViewById(R.id.user_head);
            holder.img_goods = (ImageView) convertView.findViewById(R.id.img_goods);
            holder.img_nothing = (ImageView) convertView.findViewById(R.id.img_nothing);
            holder.goods_layout = (FrameLayout) convertView.findViewById(R.id.img_goods_layout);
            holder.img_delete1 = (ImageView) convertView.findViewById(R.id.img_delete1);
            holder.img_delete2 = (ImageView) convertView.findViewById(R.id.img_delete2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // img_nothing is hidden first so that a recycled row never keeps it. Only position 0 of an
        // empty list shows it.
        holder.img_nothing.setVisibility(View.GONE);
        if (mData.isEmpty()) {
            if (position == 0) {
                holder.img_nothing.setVisibility(View.VISIBLE);
            }
        } else {
            final JsonNode node = getItem(position);
            if (node != null) {
                // 判断当前收藏是否被删除
                boolean isDel = CommonUtil.getBooleanFieldValue(node, "is_deleted", false);
                // A deleted item shows only the user text; the pictures, time and delete buttons
                // that a recycled row showed are reset, and a grid row's hidden text shown.
                if (isDel) {
                    holder.txt_user.setText("该物品已被原发布者删除");
                    holder.txt_user.setVisibility(View.VISIBLE);
                    holder.img_head.setImageResource(R.drawable.portrait_man);
                    holder.img_goods.setImageResource(R.drawable.persona_logo);
                    holder.txt_time.setText("");
                    holder.img_delete1.setVisibility(View.GONE);
                    holder.img_delete2.setVisibility(View.GONE);
                } else {
                    // 原发布者信息
                    JsonNode account = node.get("account");
                    // A fixed default avatar URL is used when the account has no avatar_thumb
                    // field.
                    String url = CommonUtil.getStringFieldValue(account, "avatar_thumb",
                            "http://images.example/uploads%2Fdefault.png-thumb");

                    ImageUtil.setImageUrlAndBorder(holder.img_head, url, R.drawable.portrait_man,
                            R.drawable.portrait_intimate_0);
                    // In grid mode the avatar, nickname and time are hidden, leaving only the
                    // goods picture.
                    holder.img_head.setVisibility(gridShow ? View.GONE : View.VISIBLE);

                    holder.txt_user.setText(CommonUtil.getStringFieldValue(account, "nickname", ""));
                    holder.txt_user.setVisibility(gridShow ? View.GONE : View.VISIBLE);
                    // The account-type badge is drawn only when the nickname is visible.
                    if (!gridShow) {
                        AccountUtil.setAccountTypeDrawable(CommonUtil.getIntFieldValue(account, "account_type", 0),
                                holder.txt_user);
                    }

                    String time = CommonUtil.getStringFieldValue(node, "created_at", "");
                    holder.txt_time.setText(CommonUtil.getTimeStr(time));
                    holder.txt_time.setVisibility(gridShow ? View.GONE : View.VISIBLE);
                    // 物品图片
                    String goods_url = CommonUtil.getStringFieldValue(node, "goods_cover", "");

                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.img_goods,
                            R.drawable.persona_logo, R.drawable.portrait_man);
                    // Requests the cover scaled to 80dp square. The listener shows persona_logo
                    // while the image loads and portrait_man on error.
                    imageLoader.get(goods_url, listener, CommonUtil.dp(80), CommonUtil.dp(80));

                    // 单双列兼容

                    int size;
                    // Grid rows use collect_goods_grid_size with no margin, and list rows use
                    // collect_goods_list_size with a margin_9 margin on every side. Both stay
                    // right-aligned in the row.
                    if (gridShow) {
                        size = getContext().getResources().getDimensionPixelSize(R.dimen.collect_goods_grid_size);
                    } else {
                        size = getContext().getResources().getDimensionPixelSize(R.dimen.collect_goods_list_size);
                    }

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                    int margin;
                    if (gridShow) {
                        margin = 0;
                    } else {
                        margin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_9);
                    }
                    lp.setMargins(margin, margin, margin, margin);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    // The layout params are replaced on every bind because a recycled view may
                    // have been sized for the other mode.
                    holder.goods_layout.setLayoutParams(lp);

                    // 删除按钮是否显示
                    if (delete) {
                        // In list mode img_delete1 shows, and in grid mode img_delete2 shows, so
                        // exactly one of the two is visible.
                        holder.img_delete1.setVisibility(gridShow ? View.GONE : View.VISIBLE);
                        holder.img_delete2.setVisibility(gridShow ? View.VISIBLE : View.GONE);
                        // Listeners are set on every bind so that a recycled view acts on its
                        // current node and position rather than an earlier one.
                        holder.img_delete1.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                boolean isDel = CommonUtil.getBooleanFieldValue(node, "is_deleted", false);
                                int type = CommonUtil.getIntFieldValue(node, "collected_type", -1);
                                int coll_id = CommonUtil.getIntFieldValue(node, "collected_id", -1);
                                // The item is removed only when it is not marked deleted and both
                                // collected_type and collected_id are present. Each field reads as
                                // -1 when it is missing.
                                if (!isDel && type != -1 && coll_id != -1) {
                                    mContext.removeCollected(type, coll_id, position);
                                }
                            }
                        });

                        holder.img_delete2.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                boolean isDel = CommonUtil.getBooleanFieldValue(node, "is_deleted", false);
                                int type = CommonUtil.getIntFieldValue(node, "collected_type", -1);
                                int coll_id = CommonUtil.getIntFieldValue(node, "collected_id", -1);
                                if (!isDel && type != -1 && coll_id != -1) {
                                    mContext.removeCollected(type, coll_id, position);
                                }
                            }
                        });

                    } else {
                        // With delete off, both buttons are hidden so that recycled rows do not
                        // keep them.
                        holder.img_delete1.setVisibility(View.GONE);
                        holder.img_delete2.setVisibility(View.GONE);
                    }
                }
            }
        }
        return convertView;
    }

    public void setData(ArrayList<JsonNode> data) {
        if (null != data) {
            mData = data;
        }
    }

    /** Reads the list that setData gave, as getCount does. */
    @Override
    public JsonNode getItem(int position) {
        // Position must lie in 0..size-1 of the current list.
        return mData.get(position);
    }

    /**
     * Takes effect on the next bind of each row.
     */
    public void setGridShow(boolean gridShow) {
        this.gridShow = gridShow;
    }

    public void setDelete(boolean isDelete) {
        delete = isDelete;
    }

    /**
     * Static, so it holds no reference to the adapter.
     */
    private static class ViewHolder {
        // 头像,用户昵称，发表时间
        GlideCircleImageView img_head;
        FrameLayout goods_layout;
        ImageView img_delete1, img_delete2, img_nothing;
        TextView txt_user, txt_time;
        // 物品图片
        ImageView img_goods;
    }
}
