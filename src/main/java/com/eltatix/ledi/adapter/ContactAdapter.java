/*
 * Feeds a contact ListView from a list of SortModel rows. Each row gets an avatar, name, rating
 * and action icons, and the first row of each sort letter also gets a section header. The
 * constructor's page number picks the host. A value of -1 means a ContactsTeamEditActivity, whose
 * user_info only decides which rows show as selected. Any other value means a ContactsActivity;
 * when its source is 3, the user can toggle rows into its user_info, up to 20 of them.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.ContactsActivity;
import com.eltatix.ledi.ContactsTeamEditActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.model.SortModel;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "DefaultLocale" })
public class ContactAdapter extends BaseAdapter

{
	private static class ViewHolder
	{
		TextView letter_name;
		GlideCircleImageView head_img;
		LinearLayout contact_row;
		TextView user;
		ImageView sel_user;
		ImageView phone;
		ImageView request;
		ImageView message;
		RatingBar star;
		ImageView divider;
		
	}

	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<SortModel> mData = null;
	private ContactsTeamEditActivity mContactEdit;
	private ContactsActivity mContact;
	private int mPageNum;

	// nPage decides how context is cast, so nPage -1 needs a ContactsTeamEditActivity and any
	// other value needs a ContactsActivity, or the cast throws ClassCastException.
	public ContactAdapter(Context context, int textViewResourceId, int textViewResourceId2, ArrayList<SortModel> objects,int nPage)
	{
		mPageNum = nPage;
		if (mPageNum == -1)
			mContactEdit = (ContactsTeamEditActivity) context;
		else
			mContact = (ContactsActivity) context;
		
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mData = objects;

	}

	@Override
	public int getCount()
	{
		return mData == null ? 0 : mData.size();
	}

	/**
	 * 参数为一个列表时使用
	 */
	public void setData(ArrayList<SortModel> data)
	{
		// A null argument keeps the current list rather than clearing it, and nothing here calls
		// notifyDataSetChanged.
		if (data != null)
			mData = data;
	}

	@Override
	public SortModel getItem(int position)
	{
		// Only a null list yields null; a position outside a non-null list throws from
		// ArrayList.get.
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ImageUtil.unbindDrawables(convertView);
		CommonUtil.debug("ContactAdapter getView", "position = " + position);
		ViewHolder holder = null;
		String realname;

		SortModel node = getItem(position);
		int section, id;
		if (node != null)
		{
			// A new row is inflated once and its child views are cached in a ViewHolder stored as
			// the view's tag, so recycled rows skip findViewById.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.fragment_contact_row, null);

				holder = new ViewHolder();
				/*
				 * 初始化存放列表项的各控件对象
				 */
				holder.letter_name = (TextView) convertView.findViewById(R.id.letter_name);
				holder.contact_row = (LinearLayout) convertView.findViewById(R.id.contact_row);

				holder.user = (TextView) convertView.findViewById(R.id.user_name);
				holder.head_img = (GlideCircleImageView) convertView.findViewById(R.id.user_head);
				holder.sel_user = (ImageView) convertView.findViewById(R.id.sel_user);
				holder.phone = (ImageView) convertView.findViewById(R.id.phone_icon);
				holder.request = (ImageView) convertView.findViewById(R.id.request_icon);
				holder.message = (ImageView) convertView.findViewById(R.id.message_icon);
				holder.star = (RatingBar) convertView.findViewById(R.id.contact_rating);
				holder.divider = (ImageView) convertView.findViewById(R.id.divider);
				/*
				 * 设置标签的对应关系
				 */

				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			String name = node.getName();
			id = node.getId();

			ImageUtil.setImageUrlAndBorder(holder.head_img,node.getAvatar(),R.drawable.portrait_man,R.drawable.portrait_intimate_0);
				
			// A sort letter of "*" marks group-member rows, which share one header titled from
			// R.string.group_members. Their stored name carries one leading character that
			// substring(1) drops, e.g. "xLi" displays as "Li", so the name must not be empty.
			if (node.getSortLetters().equals("*"))
			{

				/*
				 * 根据position获取分类的首字母的Char ascii值
				 */
				section = getSectionForPosition(position);

				/*
				 * 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
				 */
				if (position == getPositionForSection(section))
				{
					holder.letter_name.setVisibility(View.VISIBLE);
					
					holder.letter_name.setText(R.string.group_members);
					holder.letter_name.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.address_bg_titlered));
					holder.letter_name.setTextColor(context.getResources().getColor(android.R.color.white));
					holder.divider.setVisibility(View.GONE);
				} else
				{
					holder.letter_name.setVisibility(View.GONE);
					holder.divider.setVisibility(View.VISIBLE);
				}
				realname = name.substring(1);
				holder.user.setText(realname);
			} else
			{

				/*
				 * 根据position获取分类的首字母的Char ascii值
				 */
				section = getSectionForPosition(position);

				/*
				 * 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
				 */
				if (position == getPositionForSection(section))
				{
					holder.letter_name.setVisibility(View.VISIBLE);
					// The header text is the sort letter itself. With letters A, A, B, rows 0 and
					// 2 show headers "A" and "B", while row 1 hides its header and shows the
					// divider.
					holder.letter_name.setText(node.getSortLetters());
					holder.letter_name.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.contact_gray_strip));
					holder.divider.setVisibility(View.GONE);
				} else
				{
					holder.letter_name.setVisibility(View.GONE);
					holder.divider.setVisibility(View.VISIBLE);
				}
				holder.user.setText(name);
			}
			// In edit mode the mark only mirrors user_info, keyed by the node's id, and no click
			// handler is attached.
			if (mPageNum == -1)
			{
				holder.sel_user.setSelected(mContactEdit.user_info.has(String.valueOf(id)));
			} else
			{
				// For a ContactsActivity the mark is interactive only when source is 3, and there
				// it is keyed by account id rather than id; otherwise it is hidden.
				if (mContact.source == 3)
				{
					// The name passed is the displayed text, so for "*" rows the leading character
					// is already gone.
					setSelelctListener(mContact.user_info, holder.sel_user, String.valueOf(node.getAccount_id()),
							holder.user.getText().toString(),node.getAvatar(),node.getRating());
				} else
				{
					holder.sel_user.setVisibility(View.GONE);
				}
			}
			float rating = node.getRating();
			holder.star.setRating(rating);
			int account_type = node.getAccount_type();
			AccountUtil.setAccountTypeDrawable(account_type,holder.user);
			// Each action icon is enabled or disabled by its contact flag rather than hidden.
			holder.phone.setEnabled(node.isIs_tell());
			holder.request.setEnabled(node.isIs_request());
			holder.message.setEnabled(node.isIs_message());
		}
		return convertView;
	}

	// Sets the initial mark from obj and replaces the click listener on every bind, so the
	// listener always acts on the current row's values. Selecting adds id to name, and deselecting
	// removes the id.
	private void setSelelctListener(final JSONObject obj, final View check, final String id, final String name,final String url,final float star)
	{
		check.setSelected(obj.has(id));
		check.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!check.isSelected())
				{
					// The cap counts every key in obj, so with 20 selected a further tap only
					// shows the toast and leaves the mark off.
					if (obj.length() >= 20)
					{
						CustomToast.makeText(mContact, "最多只能选择20人", Toast.LENGTH_SHORT).show();
					} else
					{
						try
						{
							obj.put(id, name);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						check.setSelected(true);
						if (mContact != null)
						{
							// avator and star hold only the most recently selected contact's
							// values, and deselecting leaves them unchanged.
							mContact.avator = url;
							mContact.star = star;
						}
					}
				} else
				{
					obj.remove(id);
					check.setSelected(false);
				}
			}
		});
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position)
	{
		// Uses the raw first char of the sort letters as the section number, e.g. 'B' gives 66;
		// the sort letters must not be empty.
		return mData.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section)
	{
		// Linear scan for the first row whose upper-cased first sort char equals section, so each
		// row bind costs O(n). Returns -1 when nothing matches, which never equals a real
		// position.
		for (int i = 0; i < getCount(); i++)
		{
			String sortStr = mData.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section)
			{
				return i;
			}
		}

		return -1;
	}

}
