/*
 * Lets the user choose how the mall list is sorted, with one toggle row for descending order and
 * six radio rows for the sort key; the index of the chosen row is itself sent as the key.
 * intiRowCount numbers the rows 0 to 6. A tap changes currentSelectedRow or orderByDesc and
 * redraws the list, and getView reads those two fields to set the check mark and icons. The
 * title-bar button builds sort_by=<row>&sort_way=<0 or 1>, returns it as the order_by extra with
 * result code 1011, and closes the screen.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextCheckCell;
import com.eltatix.view.settingcell.TextRadioCell;

public class MarketSortSettingsActivity extends BaseTitleActivity {
	
	/**
	 * ORDER_BY and ORDER_WITH are keys in the returned query fragment, while ORDER_BY_DESC names
	 * the incoming boolean extra.
	 */
	private static final String ORDER_BY = "sort_by";
	private static final String ORDER_BY_DESC = "order_by_desc";
	private static final String ORDER_WITH = "sort_way";
	private int rowCount;
	/**
	 * Row indexes assigned by intiRowCount: row0 is the order toggle, and row1 to row6 are the
	 * sort keys whose index is sent as sort_by.
	 */
	private int row0, row1, row2, row3, row4, row5, row6;
	
	private ListAdapter listAdapter;
	/**
	 * Defaults to row 1, the sort-by-time row, so sort_by is 1 if the user never picks a key.
	 */
	private int currentSelectedRow = 1;
	private boolean orderByDesc = true;
	
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_setting;
	}
	
	@Override
	protected int getTitleStrId() {
		return R.string.str_sort_settings;
	}

	/**
	 * Numbers the rows 0 to 6 in order and leaves rowCount at 7, the value getCount returns; it
	 * must run before the adapter is attached.
	 */
	private void intiRowCount() {
		rowCount = 0;
		row0 = rowCount++;
		row1 = rowCount++;
		row2 = rowCount++;
		row3 = rowCount++;
		row4 = rowCount++;
		row5 = rowCount++;
		row6 = rowCount++;
	}
	
	@Override
	protected void initContent() {
		Intent intent = getIntent();
		if (intent != null) {
			// Descending is the default when the caller passes no extra.
			orderByDesc = intent.getBooleanExtra(ORDER_BY_DESC, true);
		
			intiRowCount();
			
			listAdapter = new ListAdapter(this);
			
			ListView listView = (ListView)findViewById(R.id.lst_setting);
			CommonUtil.debug(TAG, "initContent listView = " + listView);
			listView.setVerticalScrollBarEnabled(false);
			listView.setDrawSelectorOnTop(true);
			// A cache color hint of 0 and a selector alpha of 0 stop the list from drawing its own
			// highlight over the rows.
			listView.setCacheColorHint(0);
			Drawable d = listView.getSelector();
		    d.setAlpha(0);
		    
			if (listView != null) {
				listView.setAdapter(listAdapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							CommonUtil.debug(TAG, "onItemClick, position = " + position);
							// Tapping row0 flips the order, and tapping a different sort row
							// selects it; tapping the row already selected returns without a
							// redraw.
							if (position == row0) {
								orderByDesc = !orderByDesc;
							} else if (position == row1 || position == row2 || position == row3
									|| position == row4 || position == row5 ||position == row6) {
								if (position != currentSelectedRow) {
									int previousRow = currentSelectedRow;
									currentSelectedRow = position;
								} else {
									return;
								}
							}
							refreshListView();
						}
					}
				);
			}
			
			TextView titlebar_com_btn = (TextView) findViewById(R.id.titlebar_com_btn);
			if (titlebar_com_btn != null) {
				titlebar_com_btn.setVisibility(View.VISIBLE);
				
				titlebar_com_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						backToRefreshWith();
					}
				});
			}
		}
	}
	
	/**
	 * Example: row 3 selected with descending order gives sort_by=3&sort_way=0, and ascending
	 * order gives sort_way=1. MarketMallActivity appends this string to its own query.
	 */
	private void backToRefreshWith() {
		CommonUtil.debug(TAG, "backToRefreshWith");
		
		Intent intent = new Intent();
		String orderParams = ORDER_BY + "=" + currentSelectedRow + "&" 
								+ ORDER_WITH + "=" + (orderByDesc ? 0 : 1);
		intent.putExtra("order_by", orderParams);
		setResult(1011, intent);
		
		finish();
	}

	private void refreshListView() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	
	/**
	 * Draws the seven rows from rowCount, the row indexes and the two selection fields; rows carry
	 * no data object, so getItem returns null.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context mContext;
		
		public ListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every one of the seven rows is clickable.
			return position == row1 || position == row3 || position == row4 || position == row5
					|| position == row0 || position == row2 || position == row6;
		}

		@Override
		public int getCount() {
			return rowCount;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {
			// Type 0 is a check cell for the order toggle and type 1 a radio cell for a sort key;
			// a recycled view is reused only within its own type, which the view type count of 2
			// allows.
			int type = getItemViewType(position);
			if (type == 0) {
				if (view == null) {
					view = new TextCheckCell(mContext, 0);
				}
				TextCheckCell textCell = (TextCheckCell) view;
				if (position == row0) {
					if (orderByDesc) {
						textCell.setTextAndCheck(R.string.str_sort_aesc_or_desc, true);
					} else {
						textCell.setTextAndCheck(R.string.str_sort_aesc_or_desc, false);
					}
				}
			} else if (type == 1) {
				if (view == null) {
					view = new TextRadioCell(mContext);
				}
				TextRadioCell textCell = (TextRadioCell) view;
				if (position == row1) {
					// The selected row gets the pressed icon and every other row the normal one,
					// so after a redraw exactly one radio row is marked. The checks compare
					// against the numbers 1 to 6, which equal row1 to row6 because intiRowCount
					// numbers the rows from 0 in order.
					if (currentSelectedRow == 1) {
						textCell.setTextAndIcon(R.string.str_sort_by_time, R.drawable.icon_choose_pressed);
					} else {
						textCell.setTextAndIcon(R.string.str_sort_by_time, R.drawable.icon_choose_normal);
					}
				} else if (position == row2) {
					if (currentSelectedRow == 2) {
						textCell.setTextAndIcon(R.string.str_sort_by_points, R.drawable.icon_choose_pressed);
					} else {
						textCell.setTextAndIcon(R.string.str_sort_by_points, R.drawable.icon_choose_normal);
					}
				} else if (position == row3) {
					if (currentSelectedRow == 3) {
						textCell.setTextAndIcon(R.string.str_sort_by_exchange, R.drawable.icon_choose_pressed);
					} else {
						textCell.setTextAndIcon(R.string.str_sort_by_exchange, R.drawable.icon_choose_normal);
					}
				} else if (position == row4) {
					if (currentSelectedRow == 4) {
						textCell.setTextAndIcon(R.string.str_sort_by_friends_exchange, R.drawable.icon_choose_pressed);
					} else {
						textCell.setTextAndIcon(R.string.str_sort_by_friends_exchange, R.drawable.icon_choose_normal);
					}
				} else if (position == row5) {
					if (currentSelectedRow == 5) {
						textCell.setTextAndIcon(R.string.str_sort_by_friends_like, R.drawable.icon_choose_pressed);
					} else {
						textCell.setTextAndIcon(R.string.str_sort_by_friends_like, R.drawable.icon_choose_normal);
					}
				} else if (position == row6) {
					if (currentSelectedRow == 6) {
						textCell.setTextAndIcon(R.string.str_sort_by_friends_share, R.drawable.icon_choose_pressed);
					} else {
						textCell.setTextAndIcon(R.string.str_sort_by_friends_share, R.drawable.icon_choose_normal);
					}
				}				
			} else if (view == null) {
				view = new TextCell(mContext, R.drawable.me_contactbook);
			}
			
			view.setBackgroundResource(R.drawable.setting_list_item);
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == row0) {
				return 0;
			}
			if (position == row1 || position == row2 || position == row3 || position == row4
					|| position == row5 || position == row6) {
				return 1;
			}
			return -1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
	}
}
