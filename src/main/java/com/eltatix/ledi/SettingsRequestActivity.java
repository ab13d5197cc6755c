/*
 * Lets the user choose whether friend requests are accepted, which request type is allowed and
 * from whom, and saves these choices when the bottom button is pressed. initContent loads
 * contact-tag names from the local cache and snapshots the stored preferences in initOpenValue. It
 * then lays out the list rows in updateRowCountAndString, and the adapter and the click listener
 * both read that layout through the rowN and rowCount fields. Clicks change only in-memory values
 * and redraw the list; onClick compares them with the snapshot, writes only what changed, then
 * finishes.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextCheckCell;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

@SuppressLint("ResourceAsColor")
public class SettingsRequestActivity extends BaseTitleActivity
{

	/**
	 * Scope index of the third option, the per-group choice; it is the only scope for which a tag
	 * selection is loaded and saved.
	 */
	private static final int GROUP_SELECTED = 2;
	/**
	 * The Value fields hold the current in-memory choice; the Open fields keep what was read from
	 * preferences at start, so the result code and the save step can detect changes.
	 */
	private boolean acceptRequestValue;
	private boolean acceptRequestOpen;
	private int requestTypeSelectValue;
	private int requestTypeSelectOpen;
	private int requestScopeSelectValue;
	private int requestScopeSelectOpen;
	/**
	 * Indexed by requestTypeSelectValue, and requestPerson by requestScopeSelectValue, so both
	 * values must stay in the range 0 to 2 for the summary rows to render.
	 */
	private int[] requestType = new int[] { R.string.str_request_type_all, R.string.str_request_type_standard,
	        R.string.str_request_type_custom };
	private int[] requestPerson = new int[] { R.string.str_request_person_all, R.string.str_request_person_friend,
	        R.string.str_request_person_group };
	/**
	 * Tag names in cache order; tags_id holds the positions in this list that the user has
	 * checked.
	 */
	private ArrayList<String> tags_name = new ArrayList<String>();
	private ArrayList<Integer> tags_id = new ArrayList<Integer>();

	@Override
	protected int getTitleLayout()
	{
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_setting;
	}

	@Override
	protected int getTitleStrId()
	{
		return R.string.str_accept_request;
	}

	/**
	 * Row positions, each -1 while hidden. With requests accepted they run 0 to 8 in order; with
	 * them off only row1, row2 and row6 show, at 0, 1 and 2.
	 */
	private int row1;
	private int row2;
	private int row3;
	private int row4;
	private int row5;
	private int row6;
	private int row7;
	private int row8;
	private int row9;
	private int rowCount;
	private int strRes1;
	private int strRes2;
	private int strRes3;
	private int strRes4;
	private int strRes5;
	private int strRes6;
	private int strRes7;
	private int strRes8;
	private int strRes9;

	/**
	 * Rebuilds the row map from the toggle. Example: accepted with 3 tags gives rows 0 to 8, tag
	 * rows 9 to 11 and a new-group row at 12, so rowCount is 13. Accepted with no tags gives
	 * rowCount 9, and off gives 3. Hidden rows get -1 so no list position can match them.
	 */
	private void updateRowCountAndString(boolean isChecked)
	{
		acceptRequestValue = isChecked;
		rowCount = 0;
		row1 = rowCount++;
		row2 = rowCount++;
		if (acceptRequestValue)
		{
			row3 = rowCount++;
			row4 = rowCount++;
			row5 = rowCount++;

		}
		else
		{
			row5 = -1;
			row4 = -1;
			row3 = -1;
		}

		row6 = rowCount++;
		if (acceptRequestValue)
		{
			row7 = rowCount++;
			row8 = rowCount++;
			row9 = rowCount++;

			int size = tags_name.size();
			if (size > 0)
			{
				rowCount += size;
				// One extra row after the tags for the new-group entry; it is added only when at
				// least one tag exists.
				rowCount++;
			}

		}
		else
		{
			row9 = -1;
			row8 = -1;
			row7 = -1;
		}

		strRes1 = R.string.str_if_accept_request;
		strRes2 = R.string.str_accept_request_type;
		strRes3 = R.string.str_accept_request_type_all;
		strRes4 = R.string.str_accept_request_type_standard;
		strRes5 = R.string.str_accept_request_type_custom;
		strRes6 = R.string.str_accept_request_person;
		strRes7 = R.string.str_accept_request_person_all;
		strRes8 = R.string.str_accept_request_person_friend;
		strRes9 = R.string.str_accept_request_person_group;

		// During initContent this runs before the adapter exists, so the refresh does nothing
		// there; the adapter reads the fields when it is first attached.
		refreshListView();

	}

	private void initOpenValue()
	{
		CommonUtil.debug(TAG, "initOpenValue");
		// Current and snapshot fields start equal, so nothing counts as changed until the user
		// clicks.
		acceptRequestValue = PrefUtil.isReqAccept(this);
		acceptRequestOpen = acceptRequestValue;
		requestTypeSelectValue = PrefUtil.getReqType(this);
		requestTypeSelectOpen = requestTypeSelectValue;
		requestScopeSelectValue = PrefUtil.getReqScope(this);
		requestScopeSelectOpen = requestScopeSelectValue;

		// tags_id is replaced only for group scope; otherwise it keeps the empty list created with
		// the field.
		if (requestScopeSelectValue == GROUP_SELECTED)
		{
			tags_id = PrefUtil.getReqScopeTags(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	private ListAdapter listAdapter;

	@Override
	protected void initContent()
	{

		findViewById(R.id.setting_op).setVisibility(View.VISIBLE);
		// 底部按钮
		setBottomButton(R.string.btn_finish);
		Intent intent = getIntent();
		if (intent == null)
		{
			return;
		}
		// Unless the extra equals 104, the method returns before the list gets its adapter or
		// listener, so no rows are shown.
		int auth_type = intent.getIntExtra("activity_setting_auth", 0);
		if (auth_type == 0)
		{
			return;
		}
		else if (auth_type != 104)
		{
			return;
		}
		LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);

		// Entries that fail to parse or lack a name are skipped, so tag positions count only
		// usable entries.
		ArrayList<String> contacts_tag = LocalCacheDB.getInstance(this).getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
		if (contacts_tag != null)
		{
			for (String tag : contacts_tag)
			{
				JsonNode node = null;
				try
				{
					node = CommonUtil.jsonToNode(tag);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				if (node != null)
				{
					String name = CommonUtil.getStringFieldValue(node, "name", null);
					if (name != null)
					{
						tags_name.add(name);
					}
				}
			}
		}

		// Order matters: tag names must be loaded before updateRowCountAndString counts rows, and
		// the preferences read before the rows are built from them.
		initOpenValue();
		updateRowCountAndString(this.acceptRequestValue);
		listAdapter = new ListAdapter(this);

		final ListView listView = (ListView) findViewById(R.id.lst_setting);
		CommonUtil.debug(TAG, "initContent listView = " + listView);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDrawSelectorOnTop(true);
		listView.setCacheColorHint(0);
		listView.getSelector().setAlpha(0);
		ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);

		if (listView != null)
		{
			listView.setAdapter(listAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					int result = 0;
					CommonUtil.debug(TAG, "onItemClick, position = " + position);
					// Hidden rows are -1, so only visible rows can match a branch; row2 and row6
					// fall through to the last branch and match nothing there.
					if (position == row1)
					{
						acceptRequestValue = !acceptRequestValue;
						updateRowCountAndString(acceptRequestValue);
						// Result code 11 is set only while the toggle differs from the stored
						// value; switching it back sets 0 again.
						result = (acceptRequestValue != acceptRequestOpen) ? 11 : result;
						SettingsRequestActivity.this.setResult(result);
					}
					else if ((position == row3) || (position == row4) || (position == row5))
					{
						final int previousType = requestTypeSelectValue;
						// When visible, row3 to row5 sit at positions 2 to 4, so subtracting 2
						// gives type index 0 to 2; for example row4 at 3 gives 1, the standard
						// type.
						requestTypeSelectValue = position - 2;
						if (previousType != requestTypeSelectValue)
						{
							refreshListView();
						}
					}
					else if ((position == row7) || (position == row8) || (position == row9))
					{
						final int previousScope = requestScopeSelectValue;
						// row7 to row9 sit at positions 6 to 8, so subtracting 6 gives scope 0 to
						// 2; row9 at 8 gives 2, GROUP_SELECTED.
						requestScopeSelectValue = position - 6;
						if (previousScope != requestScopeSelectValue)
						{
							refreshListView();
						}

					}
					else
					{
						// 群组
						if (rowCount > row9)
						{
							// Tag rows lie strictly between row9 and the last row, which is the
							// new-group entry.
							if ((position > row9) && (position < rowCount - 1))
							{
								// row9 - 6 is 2 while requests are accepted, so tags toggle only
								// when group scope is picked; with requests off row9 is -1 and
								// this never holds.
								if (requestScopeSelectValue == row9 - 6)
								{
									// Example: with row9 at 8, position 10 gives tag index 1.
									// Boxing it as Integer makes the remove below remove by value
									// rather than by list index.
									Integer value = position - row9 - 1;
									if (tags_id == null)
									{
										tags_id = new ArrayList<Integer>();
									}
									if (tags_id.contains(value))
									{
										tags_id.remove(value);
									}
									else
									{
										tags_id.add(value);
									}
									refreshListView();
								}
							}
							else if ((position == rowCount - 1) && acceptRequestValue)
							{
								Intent team = new Intent(SettingsRequestActivity.this, ContactsTeamEditActivity.class);
								startActivity(team);
							}
						}
					}
				}
			});
		}
	}

	private void refreshListView()
	{
		if (listAdapter != null)
		{
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState)
	{
		return true;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Each setting is written only when it differs from the snapshot. Scope is also written
		// whenever group is picked, because tag choices can change while the scope stays the same.
		case R.id.btn_11:
			if (acceptRequestValue != acceptRequestOpen)
			{
				PrefUtil.setReqAccept(SettingsRequestActivity.this, acceptRequestValue);
				// 修改了是否主动添加好友，保存
				AccountUtil.saveRequestable(SettingsRequestActivity.this, acceptRequestValue);
			}
			if (requestTypeSelectValue != requestTypeSelectOpen)
			{

				PrefUtil.setReqType(SettingsRequestActivity.this, requestTypeSelectValue);
			}
			if ((requestScopeSelectValue != requestScopeSelectOpen) || (requestScopeSelectValue == GROUP_SELECTED))
			{
				PrefUtil.setReqScope(SettingsRequestActivity.this, requestScopeSelectValue, tags_id);
			}
			this.finish();
			break;
		default:
			break;
		}
	}

	private class ListAdapter extends BaseAdapter
	{
		private Context mContext;

		public ListAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int i)
		{
			return true;
		}

		@Override
		public int getCount()
		{
			return rowCount;
		}

		@Override
		public Object getItem(int i)
		{
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup)
		{
			// ListView hands back recycled views of the same type only, so the casts to
			// TextCheckCell or TextCell below match the cell class created for that type.
			final int type = getItemViewType(position);
			if (type == 0)
			{
				if (view == null)
				{
					view = new TextCheckCell(mContext, 0);
				}
				TextCheckCell textCell = (TextCheckCell) view;
				textCell.setTextColorAndSize(getResources().getColor(R.color.request_set_title), 12);
				textCell.setTextBlod(false);
				if (position == row1)
				{
					textCell.setTextAndCheck(strRes1, acceptRequestValue);
					textCell.setTextColorAndSize(R.color.request_set_title, 12);
				}
			}
			else if (type == 1)
			{
				if (view == null)
				{
					view = new TextCell(mContext, 0);
				}
				TextCell textCell = (TextCell) view;
				textCell.setRightIconShow(false);
				if (position == row2)
				{
					// Summary rows show the name of the current choice by indexing the string
					// arrays.
					textCell.setTextAndValue(strRes2, requestType[requestTypeSelectValue]);
				}
				else if (position == row6)
				{
					textCell.setTextAndValue(strRes6, requestPerson[requestScopeSelectValue]);
				}
				// The text colour signals whether these sections apply, based on the accept
				// toggle.
				textCell.setTextColor(acceptRequestValue ? R.color.request_set_title_useful
				        : R.color.request_set_title_useless);
				textCell.setTextSize(13.0F);
				textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
				textCell.setArrowShow(false);
			}
			else if (type == 2)
			{
				if (view == null)
				{
					view = new TextCell(mContext, R.drawable.me_contactbook);
				}
				TextCell textCell = (TextCell) view;
				textCell.setLeftIconShow(false);
				textCell.setTextColor(R.color.setting_auth);
				textCell.setTextSize(13.0F);
				textCell.setTextBlod(false);

				if (position == row3)
				{
					textCell.setTextAndRightIcon(strRes3, requestTypeSelectValue == 0 ? R.drawable.icon_choose_pressed
					        : R.drawable.icon_choose_normal);
				}
				else if (position == row4)
				{
					textCell.setTextAndRightIcon(strRes4,
					        requestTypeSelectValue == 1 ? R.drawable.icon_choose_pressed
					                : R.drawable.icon_choose_normal);
					textCell.setDividerLeftMargin(26);
				}
				else if (position == row5)
				{
					textCell.setTextAndRightIcon(strRes5,
					        requestTypeSelectValue == 2 ? R.drawable.icon_choose_pressed
					                : R.drawable.icon_choose_normal);
					textCell.setDividerLeftMargin(26);
				}
				else if (position == row7)
				{
					textCell.setTextAndRightIcon(strRes7,
					        requestScopeSelectValue == 0 ? R.drawable.icon_choose_pressed
					                : R.drawable.icon_choose_normal);
					textCell.setDividerLeftMargin(26);
				}
				else if (position == row8)
				{
					textCell.setTextAndRightIcon(strRes8,
					        requestScopeSelectValue == 1 ? R.drawable.icon_choose_pressed
					                : R.drawable.icon_choose_normal);
					textCell.setDividerLeftMargin(26);
				}
				else if (position == row9)
				{
					textCell.setTextAndRightIcon(strRes9,
					        requestScopeSelectValue == GROUP_SELECTED ? R.drawable.icon_choose_pressed
					                : R.drawable.icon_choose_normal);
					textCell.setDividerLeftMargin(26);
				}
			}
			else if (type == 3)
			{
				if (view == null)
				{
					view = new TextCell(mContext, R.drawable.me_contactbook);
				}
				TextCell textCell = (TextCell) view;
				textCell.setLeftIconShow(false);
				textCell.setTextMargin(0, 50, 0, 0);
				textCell.setTextColor(R.color.setting_auth_group);
				textCell.setTextSize(13.0F);
				int size = tags_name.size();
				// Finds the tag whose row matches this position; j is boxed for contains, so
				// tags_id is compared by value.
				for (int j = 0; j < size; j++)
				{
					if (position == row9 + j + 1)
					{
						textCell.setTextAndRightIcon(tags_name.get(j),
						        tags_id == null ? R.drawable.setting_check_off
						                : (tags_id.contains(j) ? R.drawable.setting_check_on
						                        : R.drawable.setting_check_off));
						textCell.setDividerLeftMargin(43);
					}
				}
				// The last row is the new-group entry, which the click listener uses to open the
				// group editor.
				if (position == rowCount - 1)
				{
					textCell.setTextAndRightIcon("新建群组", R.drawable.me_arrow_light);
					textCell.setDividerLeftMargin(43);
				}
			}
			else
			{
				// Positions with type -1 get a plain TextCell; -1 is ListView's ignore type, so
				// such views are not recycled.
				if (view == null)
				{
					view = new TextCell(mContext, R.drawable.me_contactbook);
				}
			}
			// Only the toggle row gets the header background.
			if (type == 0)
			{
				view.setBackgroundResource(R.drawable.setting_header_bg);
			}

			return view;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Maps each position to a cell type: 0 toggle, 1 summary, 2 option with a choice icon,
			// 3 tag or new-group row, and -1 for anything else.
			if (position == row1)
			{
				return 0;
			}
			else if ((position == row2) || (position == row6))
			{
				return 1;
			}
			else if ((position == row3) || (position == row4) || (position == row5) || (position == row7)
			        || (position == row8) || (position == row9))
			{
				return 2;
			}
			else
			{
				if (rowCount > row9)
				{
					if ((position > row9) && (position < rowCount))
					{
						return 3;
					}
				}
			}
			return -1;
		}

		@Override
		public int getViewTypeCount()
		{
			// Type 3 appears only when tags exist, so without tags the count drops to 3; every
			// type returned must stay below this count.
			return tags_name.size() == 0 ? 3 : 4;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}
	}
}
