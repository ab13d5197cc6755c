/*
 * Shows friend requests from JsonNode entries inside a ContactsNewFriendActivity, padding the list
 * to at least eight rows with alternating backgrounds. Each data row shows an avatar, nickname and
 * rating. It also shows an accept button or a status label, depending on who sent the request and
 * whether it was dealt with. Tapping accept hands a confirm URL and the row position to the
 * activity's addRequest, and tapping the avatar opens UserDetailActivity. With no data, row 0
 * shows a not-found message that names the activity's current search text when there is one.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatix.ledi.ContactsNewFriendActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.UserDetailActivity;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class ContactsNewFriendAdapter extends BaseAdapter
{
	class ViewHolder
	{
		GlideCircleImageView head_img;
		TextView user_name;
		TextView message;
		RatingBar star;
		ImageView op_btn;
		TextView alreagy_add;
		TextView notfind;
	}
	private LayoutInflater mInflater;
    private ArrayList<JsonNode> mData = null;
    /**
     * Row count getCount reports whenever the list is not null but holds fewer entries than this.
     */
    private final static int MAGIC_EMPTY_CARDS_COUNT = 8;
    ContactsNewFriendActivity mContext;
    public ContactsNewFriendAdapter(Context context, ArrayList<JsonNode> objects)
    {
    	super();
    	mContext = (ContactsNewFriendActivity) context ;
        mInflater = LayoutInflater.from(mContext);
    	mData = objects;
    }
    
	@Override
	public int getCount()
	{
		// A null list gives 0 rows. An empty list gives 8, with only row 0 carrying the message. 3
		// entries give 8, with rows 3 to 7 as blank padding, and 10 entries give 10.
		int nCount = 0;
        if (mData == null)
        	nCount = 0;
        else if (!mData.isEmpty() && mData.size() >= MAGIC_EMPTY_CARDS_COUNT)
        {
            //显示size项
            nCount = mData.size();
        } else
        {
        	nCount = MAGIC_EMPTY_CARDS_COUNT;
        }
        return nCount;	
	}

	@Override
	public Object getItem(int position)
	{
		// Padding positions past the data return null, which getView draws as a blank row.
		return mData == null || position >= mData.size() ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
     * 参数为一个列表时使用
     */
    public void setData(ArrayList<JsonNode> data)
    {
        if (data != null)
        {
        	mData = data;
        }
        
    }

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageUtil.unbindDrawables(convertView);
		View rel  = null;

			ViewHolder holder = new ViewHolder();
			if (convertView == null)
			{

				convertView = mInflater.inflate(R.layout.contact_new_friend_row, null);
				holder.head_img = (GlideCircleImageView) convertView.findViewById(R.id.user_head);
				holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
				holder.message = (TextView) convertView.findViewById(R.id.msg);
				holder.star = (RatingBar) convertView.findViewById(R.id.contact_rating);
				holder.op_btn = (ImageView) convertView.findViewById(R.id.btn_action);	
				holder.alreagy_add = (TextView) convertView.findViewById(R.id.already_add);
				holder.notfind = (TextView) convertView.findViewById(R.id.notfind);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			rel = convertView; 
			// The avatar and button margins are reset to 17dp on every bind, whatever the layout
			// file sets.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.head_img.getLayoutParams();
			lp.leftMargin = CommonUtil.dp(17.0f);
			holder.head_img.setLayoutParams(lp);
			lp = (RelativeLayout.LayoutParams) holder.op_btn.getLayoutParams();
			lp.rightMargin = CommonUtil.dp(17.0f);
			holder.op_btn.setLayoutParams(lp);
			holder.notfind.setVisibility(View.GONE);
			// Even rows get a solid colour and odd rows a drawable, so padding rows keep the same
			// striping.
			if (position % 2 == 0)
			{
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.interaction_row_bg_2));
			} else
			{
			    convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.contact_new_friend_bg));
			}
			// Checked before getItem: with an empty list every row is padding, and only position 0
			// gets the message.
			if (mData.isEmpty())
			{
				if (position == 0)
				{
				    holder.notfind.setVisibility(View.VISIBLE);
				    String res;
				    if (TextUtils.isEmpty(mContext.search))
				    {
				    	res= "您还没有好友消息";
				    	holder.notfind.setText(res);
				    } else
				    {
						 res = "未找到有关 " + mContext.search + " 的用户"; 
						 SpannableStringBuilder style=new SpannableStringBuilder(res);  
						 // Colours the search text. The span starts after the six-character prefix
						 // and stops three characters before the end. For search "ab" the text has
						 // 12 characters and the span covers indices 6 to 9: "ab" and the space
						 // after it.
						 style.setSpan(new ForegroundColorSpan(Color.rgb(95, 123, 143)),6,res.length()-3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						 holder.notfind.setText(style);  
				    }
				}
			} else
			{
					final JsonNode node = (JsonNode) getItem(position);
					// A padding row clears every field and both click listeners, so a recycled
					// view keeps no data or taps from an earlier request.
					if (node == null)
					{
						holder.user_name.setText("");
						AccountUtil.setAccountTypeDrawable(0, holder.user_name);
						holder.message.setVisibility(View.GONE);
						holder.head_img.setImageDrawable(null);
						holder.star.setRating(0.0f);
						holder.star.setVisibility(View.INVISIBLE);
						holder.op_btn.setVisibility(View.GONE);
						holder.alreagy_add.setVisibility(View.GONE);
						holder.op_btn.setOnClickListener(null);
						holder.head_img.setOnClickListener(null);
					} else
					{

						String url;
						holder.user_name.setText(CommonUtil.getStringFieldValue(node, "nickname", ""));
						holder.message.setVisibility(View.GONE);
						url = CommonUtil.getStringFieldValue(node, "avatar_thumb", "");
						ImageUtil.setImageUrlAndBorder(holder.head_img,url,R.drawable.portrait_man,R.drawable.portrait_intimate_0);
						holder.star.setRating(CommonUtil.getFloatFieldValue(node, "point_level", 0.0f));
						holder.star.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams lilp = (LinearLayout.LayoutParams) holder.star.getLayoutParams();
						lilp.topMargin = CommonUtil.px(10.0f, mContext);
						int account_type = CommonUtil.getIntFieldValue(node, "account_type", 0);
						AccountUtil.setAccountTypeDrawable(account_type,holder.user_name);
						boolean is_deal = CommonUtil.getBooleanFieldValue(node, "is_deal", false);
						boolean from_me = CommonUtil.getBooleanFieldValue(node, "from_me", false);	
						// Requests from others show the accept button until is_deal, then the
						// added label. The user's own requests never get a button, and is_deal
						// picks between the added and waiting-for-confirmation labels.
						if (!from_me)
						{
						    holder.op_btn.setVisibility(is_deal ? View.GONE: View.VISIBLE);
						    holder.alreagy_add.setVisibility(is_deal ? View.VISIBLE : View.GONE);
						    holder.alreagy_add.setText("已添加");
						} else
						{
						    holder.op_btn.setVisibility(View.GONE);
						    holder.alreagy_add.setVisibility(View.VISIBLE);
						    holder.alreagy_add.setText(is_deal ? "已添加" : "等待确认");
						}
						holder.op_btn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// A missing request_id (-1) makes the tap do nothing. Otherwise
								// the activity's shared nameValuePair is cleared before refilling,
								// so no parameter from an earlier request ends up in this query;
								// then 2 and the row position go to addRequest.
								int req_id = CommonUtil.getIntFieldValue(node, "request_id", -1);
								if (req_id != -1)
								{
									mContext.nameValuePair.clear();
									mContext.nameValuePair.add(new BasicNameValuePair("request_id", String.valueOf(req_id)));
		        					String nvpString = BaseTitleActivity.getNVPString(mContext.nameValuePair);
		        					String url = "https://api.sample.example/friends/confirm?" + nvpString;
		        			        mContext.addRequest(2, url, position);
								}
							}
						});
						
						holder.head_img.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v)
							{
								// The tap is ignored when the node has no username.
								String username = CommonUtil.getStringFieldValue(node, "username", "");
								if (!TextUtils.isEmpty(username))
								{
									Intent i = new Intent(mContext,UserDetailActivity.class);
									i.putExtra("username", username);
									mContext.startActivity(i);
								}
							}
							
						});
					}
						
			}
			
		return rel;
	}

}
