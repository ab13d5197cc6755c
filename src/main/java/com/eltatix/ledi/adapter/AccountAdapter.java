/*
 * Builds the rows of the account menu list from a string array: each string gets the icon at the
 * same index in a fixed icon table, and a click on the row opens the screen tied to its position.
 * Rows are recycled through a ViewHolder kept in each row view's tag. Row 0 also shows a checkbox
 * holding the value of AccountUtil.getRequestable. Rows 0 and 5 start their screens for a result,
 * so the context passed in must be a MainTabActivity, which receives those results.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.ContactsActivity;
import com.eltatix.ledi.FeedbackActivity;
import com.eltatix.ledi.MainTabActivity;
import com.eltatix.ledi.MarketMallActivity;
import com.eltatix.ledi.MyFavoriteActivity;
import com.eltatix.ledi.MyInviteActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.SettingsActivity;
import com.eltatix.ledi.SettingsRequestActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

/**
 * Rows are inflated with a null parent in getView, so the lint warning for that is suppressed.
 */
@SuppressLint("InflateParams")
public class AccountAdapter extends ArrayAdapter<String> {
    /**
     * Kept apart from the ArrayAdapter's own copy because getCount and getView index it directly.
     */
    private String[] mData;
	/**
	 * The cast in the constructor throws a ClassCastException unless the adapter is built from a
	 * MainTabActivity.
	 */
	private MainTabActivity mContext;
	
	/**
	 * Indexed by row position, so it needs an entry for every position in mData: with seven icons,
	 * an eighth string would throw ArrayIndexOutOfBoundsException in getView.
	 */
	private int[] iconRes = { R.drawable.me_accept, R.drawable.me_invitation, R.drawable.me_contactbook, R.drawable.me_checkpoints,
								R.drawable.me_mark, R.drawable.me_setup, R.drawable.me_feedback };
	private LayoutInflater mInflater;

    public AccountAdapter(Context context, int textViewResourceId, String[] data) {
        super(context, textViewResourceId, data);
        mData = data;
        mContext = (MainTabActivity) context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CommonUtil.debug("AccountAdapter", "getView position = " + position + ", mdata = " + mData[position]);
	    ImageUtil.unbindDrawables(convertView);
        ViewHolder holder;
	    // A new row is inflated only when there is no recycled view; otherwise the holder stored
	    // in the tag is reused, which avoids repeated findViewById lookups.
	    if (convertView == null) {
            // ViewHolder实例化
		    convertView = mInflater.inflate(R.layout.account_slide_item_row, null);
            holder = new ViewHolder();
		    holder.item_name = (TextView) convertView.findViewById(R.id.txt_item_name);
		    holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.btn_switch = (CheckBox) convertView.findViewById(R.id.btn_switch);
            convertView.setTag(holder);
        } else {
	        holder = (ViewHolder)convertView.getTag();
        }
        
	    holder.item_name.setText(mData[position]);
        // A new listener is set on every bind so that it captures this call's position, which a
        // recycled view would otherwise carry over from an earlier row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each case is keyed to the order of the strings in mData. A reordered array would
                // open the wrong screen unless these cases and iconRes are reordered with it.
                switch (position) {
                    case 0:
                    {
                        CommonUtil.debug("TAG", "onItemClick start SettingsRequestActivity");
                        Intent intent = new Intent(mContext, SettingsRequestActivity.class);
                        // Passes an int extra to the started screen. The request code on the next
                        // line lets the host activity tell this result apart in onActivityResult.
                        intent.putExtra("activity_setting_auth", 104);
                        mContext.startActivityForResult(intent, 11);

                        break;
                    }
                    case 1:
                    {
                        CommonUtil.debug("TAG", "onItemClick start ContactsActivity");
                        Intent intent = new Intent(mContext, MyInviteActivity.class);
                        mContext.startActivity(intent);
                        break;
                    }
                    case 2:
                    {
                        CommonUtil.debug("TAG", "onItemClick start ContactsActivity");
                        Intent intent = new Intent(mContext, ContactsActivity.class);
                        intent.putExtra("type", 0);
                        mContext.startActivity(intent);
                        break;
                    }
                    case 3:
                    {
                        CommonUtil.debug("TAG", "onItemClick start MarketPointsActivity");
                        Intent intent = new Intent(mContext, MarketMallActivity.class);
                        mContext.startActivity(intent);
                        break;
                    }
                    case 4:
                    {
                        CommonUtil.debug("TAG", "onItemClick start MyFavoriteActivity");
                        Intent intent = new Intent(mContext, MyFavoriteActivity.class);
                        mContext.startActivity(intent);
                        break;
                    }
                    case 5:
                    {
                        CommonUtil.debug("TAG", "onItemClick start SettingsActivity");
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        // Also started for a result, under its own request code.
                        mContext.startActivityForResult(intent, 8888);
                        break;
                    }
                    case 6:
                    {
                        CommonUtil.debug("TAG", "onItemClick start FeedbackActivity");
                        Intent intent = new Intent(mContext, FeedbackActivity.class);
                        mContext.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        holder.icon.setImageResource(iconRes[position]);
        // The switch is hidden first because a recycled view may come from row 0; otherwise the
        // checkbox would show on other rows.
        holder.btn_switch.setVisibility(View.GONE);
        if (position == 0)
        {
            holder.btn_switch.setVisibility(View.VISIBLE);
            // Reads the stored setting on every bind, so the checkbox follows the saved value each
            // time the list is redrawn.
            boolean acceptRequestOpen = AccountUtil.getRequestable(mContext);
            holder.btn_switch.setChecked(acceptRequestOpen);
        }
        
        return convertView;
    }
	    
	private static class ViewHolder {
	    TextView item_name;
        ImageView icon;
        CheckBox btn_switch;
    }
}
