/*
 * Shows a four-row settings list (request, express, message, market) where each row is a toggle
 * with an on/off icon. initContent first numbers the rows, then builds the inner adapter and
 * attaches a click listener to the list. The adapter and the listener read the same row indices
 * and the four selection flags held on the activity. A click flips a flag and repaints that cell's
 * icon, and getView repaints icons from the flags whenever a row is rebuilt.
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
import com.eltatix.util.ImageUtil;
import com.eltatix.view.settingcell.TextCell;

public class AddToBlackListActivity extends BaseTitleActivity 
{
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
		return R.string.str_add_to_blacklist;
	}
	
	/**
	 * Row indices are set by intiRowCount; rowCount ends up as the number of rows and is what the
	 * adapter reports as its count.
	 */
	private int rowCount;
	private int requestRow;
	private int expressRow;
	private int messageRow;
	private int marketRow;
	
	/**
	 * Selection flags start false, so every row first draws the off icon.
	 */
	private boolean requestSelected;
	private boolean expressSelected;
	private boolean messageSelected;
	private boolean marketSelected;

	@Override
	protected boolean restoreState(Bundle savedInstanceState){
		return true;
	}
	/**
	 * Hands out consecutive indices in display order: request 0, express 1, message 2, market 3,
	 * leaving rowCount at 4. Adding a row means one more rowCount++ line plus matching branches in
	 * the adapter and the click listener.
	 */
	private void intiRowCount() {
		rowCount = 0;
		requestRow = rowCount++;		
		expressRow = rowCount++;
		messageRow = rowCount++;
		marketRow = rowCount++;
	}
	
	private ListAdapter listAdapter;
	
	@Override
	protected void initContent() {				
		// Must run before the adapter is attached, since getCount and the row checks read these
		// indices.
		intiRowCount();		
		listAdapter = new ListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.lst_setting);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDrawSelectorOnTop(true);
		// A zero cache color hint and a fully transparent selector keep the list from drawing its
		// own press highlight over the cells.
		listView.setCacheColorHint(0);		
		Drawable mSelector_set=listView.getSelector();		
		mSelector_set.setAlpha(0);
		if (listView!=null){			
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					CommonUtil.debug(TAG, "onItemClick, position = " + position);
					// Only TextCell rows are toggled; the flag is flipped and the clicked cell's
					// icon is updated in place, without notifying the adapter.
					if (view instanceof TextCell) {
						TextCell t = (TextCell)view;
						if (position == requestRow) {							
							requestSelected = (requestSelected == true?false:true);
							t.setRightIcon(requestSelected==true?R.drawable.list_on_icon:R.drawable.list_off_icon);
						}
						else if (position == expressRow) {							
							expressSelected = (expressSelected == true?false:true);
							t.setRightIcon(expressSelected==true?R.drawable.list_on_icon:R.drawable.list_off_icon);
						}
						else if (position == messageRow) {							
							messageSelected = (messageSelected == true?false:true);
							t.setRightIcon(messageSelected==true?R.drawable.list_on_icon:R.drawable.list_off_icon);
						}
						else if (position == marketRow) {							
							marketSelected = (marketSelected == true?false:true);
							t.setRightIcon(marketSelected==true?R.drawable.list_on_icon:R.drawable.list_off_icon);
						}						
					}					
				}
			});			
		}				
	}
	
	@Override
	public void onClick(View view){

	}

	/**
	 * Builds one TextCell per row from the activity's shared indices and flags; it holds no data
	 * of its own, so getItem returns null and ids are just positions.
	 */
	private class ListAdapter extends BaseAdapter {
	    private Context mContext;
	    public ListAdapter(Context context){
	        super();	        
	        mContext = context;	        
	    }
	    /**
	     * Returning false makes the list consult isEnabled, which enables only the four known
	     * rows.
	     */
	    @Override
	    public boolean areAllItemsEnabled(){
	        return false;
	    }
	    @Override
	    public boolean isEnabled(int position){		    
			return (position == requestRow || position == expressRow || position == messageRow || position == marketRow);	        
	    }	    
	    public int getCount(){
	        return  rowCount;
	    }	    
	    public Object getItem(int position){
	        return null;
	    }	    
	    public long getItemId(int position){
	        return (long) position;
	    }	    
	    public boolean hasStableIds(){
	        return false;
	    }	    
	    public boolean isEmpty(){
	        return false;
	    }	    
	    /**
	     * Reuses convertView when given, then sets both text and icon on every call so a recycled
	     * cell never keeps another row's label or state.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent){
	        View view = convertView;	        
	        int type = getItemViewType(position);	        
	        if( type == 0 ){	            
	            if (view == null) {
	                view = new TextCell(mContext, 0);
	            }	            
	            TextCell textCell = (TextCell)view;	            
				if (position == requestRow) {
					textCell.setTextAndRightIcon(R.string.str_request, requestSelected==false?R.drawable.list_off_icon:R.drawable.list_on_icon);
				}
				else if (position == expressRow) {
					textCell.setTextAndRightIcon(R.string.str_express, expressSelected==false?R.drawable.list_off_icon:R.drawable.list_on_icon);
				}
				else if (position == messageRow) {
					textCell.setTextAndRightIcon(R.string.str_message, messageSelected==false?R.drawable.list_off_icon:R.drawable.list_on_icon);
				}
				else if (position == marketRow) {
					textCell.setTextAndRightIcon(R.string.str_market, marketSelected==false?R.drawable.list_off_icon:R.drawable.list_on_icon);
				}
	        }	        
	        // The background is applied on every call, recycled views included.
	        ImageUtil.setBackground(mContext, view, R.drawable.setting_list_item);
	        return view;	        
	    }	    
	    /**
	     * Returns 0 for the four rows and -1 for any other position; only type 0 is filled in
	     * getView, so any other position would get just the background.
	     */
	    public int getItemViewType(int position){	        
	    	return (position == requestRow || position == expressRow || position == messageRow || position == marketRow) ? 0 : -1;	        
	    }	    
	    public int getViewTypeCount(){
	        return 1;
	    }
	}	

}
