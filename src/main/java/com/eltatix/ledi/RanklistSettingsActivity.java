/*
 * Shows a settings list with one check row at the top and five rows below it that each carry an
 * on/off icon. intiRowCount gives each row a position, and both the adapter and the click listener
 * compare list positions against those fields, so it must run before the adapter is attached. The
 * five selection flags are the shared state: the click listener flips a flag and redraws the
 * tapped view, and getView reads the same flags whenever a row is bound again. Whether the icon
 * rows can be tapped depends on the checked field, which tapping the top row toggles.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextCheckCell;

public class RanklistSettingsActivity extends BaseTitleActivity {
		
	/**
	 * Row position fields, filled by intiRowCount in top-to-bottom order; rowCount ends as the
	 * number of rows and is what getCount returns.
	 */
	private ListAdapter  listAdapter;
	private int rowCount;
	private int joinListRow;
	private int richmanRow;
	private int goodmanRow;
	private int runnerRow;
	private int cleanerRow;
	private int pickerRow;
	
	/**
	 * All flags start false, so every icon row first shows list_off_icon; the click listener
	 * writes them and getView reads them.
	 */
	private boolean richmanSelected;
	private boolean goodmanSelected;
	private boolean runnerSelected;
	private boolean cleanerSelected;
	private boolean pickerSelected;
	
	/**
	 * Holds the top row's check state, and isEnabled uses it to decide whether the five icon rows
	 * accept taps.
	 */
	private boolean checked;
	
	@Override
	protected int getTitleLayout() {// 标题栏布局
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getLayoutResId() {// 内容布局
		return R.layout.activity_setting;
	}
	
	@Override
	protected int getTitleStrId() {// 标题栏标题
		return R.string.str_list_setting;
	}
	
	/**
	 * Trace: joinListRow 0, richmanRow 1, goodmanRow 2, runnerRow 3, cleanerRow 4, pickerRow 5,
	 * rowCount 6. Reordering these lines reorders the rows, since every position test compares
	 * against these fields.
	 */
	private void intiRowCount(){
		rowCount = 0;
		
		joinListRow = rowCount++;
		
		richmanRow  = rowCount++;
		goodmanRow  = rowCount++;
		runnerRow   = rowCount++;
		cleanerRow  = rowCount++;
		pickerRow   = rowCount++;
	}

	@Override
	protected void initContent() {
		// Must come first: before this runs every row field is 0 and rowCount is 0, so the adapter
		// would report no rows.
		intiRowCount();

		listAdapter= new ListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.lst_setting);
		CommonUtil.debug(TAG, "initContent listView = " + listView);
		listView.setVerticalScrollBarEnabled(false);  
		listView.setDrawSelectorOnTop(true);
		listView.setCacheColorHint(0); 
		// With the selector drawn on top, setting its alpha to 0 hides the default press highlight
		// over the rows.
		Drawable d = listView.getSelector(); 
		d.setAlpha(0);  
		// Starts true to match the top row, which getView always draws checked.
		checked = true;
		if (listView != null) {
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                	CommonUtil.debug(TAG, "onItemClick, position = " + position);
                    if (position == joinListRow) {
                    	if (view instanceof TextCheckCell) {
                    		TextCheckCell textCell = (TextCheckCell) view;
                    		
                    		// Inverts the state the cell currently shows rather than the field, so
                    		// checked follows what is on screen.
                    		checked = textCell.isChecked();
                    		checked = checked ? false : true;
                    		((TextCheckCell) view).setChecked(checked);
                    	}
                    }else if (position == richmanRow) {
                    	// The flag must change as well as the icon, or a later getView rebind of
                    	// this row would bring back the old icon.
                    	richmanSelected = richmanSelected ? false : true;
                    	((TextCell) view).setTextAndRightIcon(R.string.str_richman, richmanSelected ? 
                    			R.drawable.list_on_icon : R.drawable.list_off_icon);
                    } else if (position == goodmanRow) {
                    	goodmanSelected = goodmanSelected ? false : true;
                    	((TextCell) view).setTextAndRightIcon(R.string.str_goodman, goodmanSelected ? 
                    			R.drawable.list_on_icon : R.drawable.list_off_icon);
                    } else if (position == runnerRow) {
                    	runnerSelected = runnerSelected ? false : true;
                    	((TextCell) view).setTextAndRightIcon(R.string.str_runner, runnerSelected ? 
                    			R.drawable.list_on_icon : R.drawable.list_off_icon);
                    } else if (position == cleanerRow) {
                    	cleanerSelected = cleanerSelected ? false : true;
                    	((TextCell) view).setTextAndRightIcon(R.string.str_cleaner, cleanerSelected ? 
                    			R.drawable.list_on_icon : R.drawable.list_off_icon);
                    } else if (position == pickerRow) {
                    	pickerSelected = pickerSelected ? false : true;
                    	((TextCell) view).setTextAndRightIcon(R.string.str_picker, pickerSelected ? 
                    			R.drawable.list_on_icon : R.drawable.list_off_icon);
                    }
                }
            });
        }
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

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
        public boolean isEnabled(int i) {
            // && binds tighter than ||, so the top row is always enabled and the icon rows only
            // while checked is true; e.g. with checked false, i = 3 gives false.
            return i == joinListRow || (i == richmanRow || i == goodmanRow
            		|| i == runnerRow || i == cleanerRow || i == pickerRow) && checked;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // getItemViewType returns 0 only for the top row, and getViewTypeCount reports two
            // types, so a recycled TextCheckCell is never handed to the TextCell branch.
            if (viewType == 0) {
                if (convertView == null) {
                    convertView = new TextCheckCell(mContext, 0);
                }
                TextCheckCell textCell = (TextCheckCell) convertView;
           
                if (position == joinListRow) {
                	// Always drawn checked here, whatever the checked field holds.
                	textCell.setTextAndCheck(R.string.str_join_list, true);
                }

            } else if (viewType == 1) {
                if (convertView == null) {
                    convertView = new TextCell(mContext, 0);
                }
                TextCell textCell = (TextCell) convertView;

                if (position == richmanRow) {
                	textCell.setTextAndRightIcon(R.string.str_richman, richmanSelected ? 
                			R.drawable.list_on_icon : R.drawable.list_off_icon);
                } else if (position == goodmanRow) {
                	textCell.setTextAndRightIcon(R.string.str_goodman, goodmanSelected ? 
                			R.drawable.list_on_icon : R.drawable.list_off_icon);
                } else if (position == runnerRow) {
                	textCell.setTextAndRightIcon(R.string.str_runner, runnerSelected ? 
                			R.drawable.list_on_icon : R.drawable.list_off_icon);
                } else if (position == pickerRow) {
                	textCell.setTextAndRightIcon(R.string.str_picker, pickerSelected? 
                			R.drawable.list_on_icon : R.drawable.list_off_icon);
                } else if (position == cleanerRow) {
                	textCell.setTextAndRightIcon(R.string.str_cleaner, cleanerSelected ? 
                			R.drawable.list_on_icon : R.drawable.list_off_icon);
                } 
            } else {
                if (convertView == null) {
                    convertView  = new TextCell(mContext, R.drawable.me_contactbook);
                }
            }
            // Applied on every bind, for new and for recycled views alike.
            convertView.setBackgroundResource(R.drawable.setting_list_item);
        	
            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
        	// The top row is the only check cell; every other position uses the TextCell layout.
        	if (i == joinListRow) {
        		return 0;
        	}
            return 1;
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
