/*
 * Lists contact teams from JsonNode entries inside a ContactsTeamActivity. It keeps that
 * activity's selId, a JSONObject mapping team id strings to names, in step with each row's select
 * mark. The activity's source sets the mode. With 0, the select mark is hidden and tapping a row
 * opens ContactsTeamEditActivity for a result, except for two fixed team names. Any other value
 * shows the select mark and hides the sort handle and the edit icon.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.ContactsTeamActivity;
import com.eltatix.ledi.ContactsTeamEditActivity;
import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class ContactTeamAdapter extends BaseAdapter
{
	class ViewHolder
	{
		TextView team_name;
		ImageView sel_team;
		ImageView sort_team;
		ImageView edit_team;
	}
	private LayoutInflater mInflater;
    private ArrayList<JsonNode> mData = null;
    private ContactsTeamActivity mContext;
    /**
     * context must be a ContactsTeamActivity or this cast throws.
     */
    public ContactTeamAdapter(Context context, ArrayList<JsonNode> objects)
    {
    	super();
    	mContext = (ContactsTeamActivity) context;
    	mData = objects;
        mInflater = LayoutInflater.from(mContext);
    }
    
	@Override
	public int getCount()
	{
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData == null ? null : mData.get(position);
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
        // A null argument keeps the current list instead of clearing it.
        if (data != null)
        {
        	mData = data;
        }
        
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageUtil.unbindDrawables(convertView);
		View rel  = null;
		JsonNode tag = (JsonNode) getItem(position);

		if (tag == null)
		{
		} else
		{
			ViewHolder holder = null;
			String teamName;
			int teamId;
			boolean canEdit;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.contact_team_row, null);
				holder.team_name = (TextView) convertView.findViewById(R.id.team_name);
				holder.sel_team = (ImageView) convertView.findViewById(R.id.sel_team);
				holder.sort_team = (ImageView) convertView.findViewById(R.id.sort_team);
				holder.edit_team = (ImageView) convertView.findViewById(R.id.edit_team);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			rel = convertView; 
			// Missing fields fall back to an empty name and id -1.
			teamName = CommonUtil.getStringFieldValue(tag, "name", "");
			teamId = CommonUtil.getIntFieldValue(tag, "id", -1);
			holder.team_name.setText(teamName);
			// The edit icon is hidden for the two fixed team names and in every selection mode.
			if (teamName.equals("朋友") || teamName.equals("快递") || mContext.source != 0)
			{
				holder.edit_team.setVisibility(View.INVISIBLE);
			}
			
			if (mContext.source == 0)
			{
				holder.sel_team.setVisibility(View.GONE);
			} else
			{
				holder.sel_team.setVisibility(View.VISIBLE);
				holder.sort_team.setVisibility(View.GONE);
			}
			// The mark is recomputed from selId on every bind, so a recycled row shows the state
			// of the team it now holds.
			holder.sel_team.setSelected(mContext.selId.has(String.valueOf(teamId)));
			// The activity has copied its preselected team ids into selId and cleared tag when the
			// list was loaded, so this finds none.
			if (mContext.tag != null)
			{
				for (int i = 0; i < mContext.tag.length(); i++)
				{
					try
					{
						// A bad entry throws inside the try and is only logged, so the scan goes
						// on to the next index.
						int id = mContext.tag.getInt(i);
						if (id == teamId)
						{
							mContext.selId.put(String.valueOf(teamId), teamName);
							holder.sel_team.setSelected(true);
							break;
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			}
			final ViewHolder holder1 = holder;
			holder.sel_team.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					

					// Deselecting scans selId for the key whose integer value equals teamId, so
					// keys must parse as integers or parseInt throws. The loop breaks right after
					// remove, so the iterator is not advanced over the changed object.
					if (holder1.sel_team.isSelected())
					{
						holder1.sel_team.setSelected(false);
						Iterator<?> ite = mContext.selId.keys();
                        while (ite.hasNext())
                        {
                            String id = (String) ite.next();
                            if (Integer.parseInt(id) == teamId)
                            {
                        		mContext.selId.remove(id);
                            	break;
                            }
                        }
					} else
					{
						holder1.sel_team.setSelected(true);
						// A team with id -1 still shows as selected but adds nothing to selId.
						if (teamId != -1)
						{
							try
							{
								mContext.selId.put(String.valueOf(teamId), teamName);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						} 
					}
				}
			});
			canEdit = CommonUtil.getBooleanFieldValue(tag, "can_edit", false);
			
			if (mContext.source == 0)
			{
				final boolean can_edit = canEdit;
				// rel is the inflated row, so the whole row is the tap target; can_edit goes out
				// as an extra and is false when the field is missing.
				rel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (teamName.equals("朋友")  || teamName.equals("快递"))
						{
						} else
						{
							Intent i = new Intent(mContext,ContactsTeamEditActivity.class);
							i.putExtra("id", teamId);
							i.putExtra("name", teamName);
							i.putExtra("can_edit", can_edit);
							// Request code 1 brings the edit screen's result back to
							// ContactsTeamActivity.onActivityResult.
							mContext.startActivityForResult(i,1);
						}
					}
				});
			}
		}
		return rel;
	}

}
