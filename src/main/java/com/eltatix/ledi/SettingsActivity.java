/*
 * Shows a settings menu as a four-row list over a background image, where tapping a row opens the
 * matching settings screen and a bottom bar ends the activity with RESULT_OK. intiRowCount assigns
 * the row positions, and both the adapter and the click handler compare positions against those
 * fields. The message row's check is the inverse of the no-disturb preference read in initContent.
 * onPause writes that preference back only when the held value differs from the one read. A
 * response whose result equals 8888 also finishes with RESULT_OK.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextCheckCell;

import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
public class SettingsActivity extends BaseTitleActivity{
	/**
	 * Bottom bar that acts as the logout button; it is made visible and given its click handler in
	 * initContent.
	 */
	private RelativeLayout rl_bottom;
	/**
	 * quietOpen is the no-disturb value read at start; quietValue is the value currently held, and
	 * onPause compares the two.
	 */
	private boolean quietOpen;
	private boolean quietValue;
	
	/**
	 * Number of list rows set by intiRowCount; getCount returns it directly.
	 */
	private int rowCount;
	@Override
	protected int getTitleLayout(){
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_setting_fl;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_my_setting;
	}
	private ListAdapter listAdapter;
	private int messageRow;
	private int privateRow;
	private int generalRow;
	private int aboutRow;
	/**
	 * Hands out consecutive positions in line order: messageRow 0, privateRow 1, generalRow 2,
	 * aboutRow 3, leaving rowCount at 4. Reordering these lines reorders the list.
	 */
	private void intiRowCount(){
		rowCount = 0;
		messageRow = rowCount++;
		privateRow = rowCount++;
		generalRow = rowCount++;
		aboutRow = rowCount++;
		
	}
	@Override
	protected void initContent() {
		// Must run before the adapter is attached; otherwise rowCount is still 0 and the list
		// shows nothing.
		intiRowCount();
		quietOpen = PrefUtil.isNoDisturb(this);
		// Both start equal, so onPause writes nothing unless quietValue changes afterwards.
		quietValue = quietOpen;
		FrameLayout rl_bg = (FrameLayout)findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
		listAdapter = new ListAdapter(this);
		ListView listView = (ListView)findViewById(R.id.lst_setting);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDrawSelectorOnTop(true);
		// A zero cache color hint and a fully transparent selector hide the default pressed
		// highlight drawn over the rows.
		listView.setCacheColorHint(0);
		Drawable selector = listView.getSelector();
		selector.setAlpha(0);
		ImageUtil.setBackground(this, listView, R.drawable.me_invite_header_bg);
		
		if(listView != null){
			listView.setAdapter(listAdapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CommonUtil.debug(TAG,"onItemClick, position = "+position);
					// Dispatches by comparing the position with the row fields, so position 0
					// opens message settings and position 3 opens about.
					if(position == aboutRow){
						startSettingsAbout();
					}else if(position == messageRow){
						startSettingsMessage();
					}else if(position == generalRow){
						startSettingsGeneral();
					}else if(position == privateRow){
						startSettingsPrivate();
					}
				}
	        });
	        //logout
	        rl_bottom = (RelativeLayout)findViewById(R.id.rl_bottom);
	        rl_bottom.setVisibility(View.VISIBLE);
	        ImageUtil.setBackground(this, rl_bottom, R.drawable.me_logout_bg);
	        rl_bottom.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					logout();
				}
	        });
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writing only on a change avoids a preference write on every pause.
		if(quietValue != quietOpen){
			PrefUtil.setNoDisturb(this, quietValue);
		}
	}
	private void startSettingsAbout(){
		CommonUtil.debug(TAG,"startSettingsAbout");
		Intent intent = new Intent(this,SettingsAboutActivity.class);
		startActivity(intent);
	}
	private void startSettingsGeneral(){
		CommonUtil.debug(TAG,"startSettingsGeneral");
		Intent intent = new Intent(this,SettingsGeneralActivity.class);
		startActivity(intent);
	}
	private void startSettingsPrivate(){
		CommonUtil.debug(TAG,"startSettingsPrivate");
		Intent intent = new Intent(this,SettingsPrivateActivity.class);
		startActivity(intent);
	}
	private void startSettingsMessage(){
		CommonUtil.debug(TAG,"startSettingsMessage");
		Intent intent = new Intent(this, SettingsMessageActivity.class);
		startActivity(intent);
	}
	/**
	 * Builds each row from its position alone; getItem returns null, so callers work with
	 * positions and ids equal to positions.
	 */
	private class ListAdapter extends BaseAdapter{
    	public ListAdapter(Context context) {
    		mContext = context;
    	}
    	
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
        	// All four rows are enabled; because areAllItemsEnabled is false, the list asks this
        	// for each position.
        	return i== messageRow || i == generalRow || i == privateRow || i == aboutRow;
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
        public View getView(int i, View view, ViewGroup viewgroup) {
        	// The type picks the cell class: 1 gives a TextCell with an arrow for general, private
        	// and about, and 2 gives a TextCheckCell for messages.
        	int type = getItemViewType(i);
            if (type == -1) {
               if (view == null) {
                   // This branch only creates a cell and sets no text.
                   view = new TextCell(mContext, R.drawable.me_contactbook);
               }
           	}else if(type == 1){
	            if (view == null) {
	                view = new TextCell(mContext,R.drawable.myset_icon_privacy);
	            }
	            // A recycled view of the same type is reused, so text and icons are set on every
	            // call, not only when the cell is created.
	            TextCell textCell = (TextCell)view;
	            textCell.setRightIcon(R.drawable.me_arrow_light);
	            // For example, i = 2 matches generalRow and gets the general label with the setup
	            // icon.
	            if(i == generalRow){
	            	textCell.setTextAndIcon(R.string.str_general, R.drawable.me_setup);
	            }else if(i == privateRow){
	            	textCell.setTextAndIcon(R.string.str_private, R.drawable.myset_icon_privacy);
	            }else if(i == aboutRow){
	            	textCell.setTextAndIcon(R.string.str_about_ledi, R.drawable.icon_ledilogo);
	            }
	            textCell.setTextColorAndSize(R.color.request_set_title_useful,13);
           	}else if (type == 2) {
	            if (view == null) {
	                view = new TextCheckCell(mContext,R.drawable.general_icon_updata);
	            }
	            TextCheckCell textCell = (TextCheckCell)view;
	            // The check shows message reminders on, the opposite of the no-disturb preference
	            // held in quietValue.
	            textCell.setTextAndCheck(R.string.str_remind, !quietValue);
	            textCell.setTextColorAndSize(R.color.request_set_title_useful,13);
	            textCell.setRightIconShow(true);
           	}
           	return view;
        }

        @Override
        public int getItemViewType(int i) {
        	if (i == generalRow || i == privateRow || i == aboutRow) {
                return 1;
            }
        	if (i == messageRow) {
                return 2;
            }
        	return -1;
        }

        @Override
        public int getViewTypeCount() {
            // view types 0..2 are in use
            return 3;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
        private Context mContext;
    }
	private void logout(){
		// Logout only returns RESULT_OK to the caller and closes this screen; the caller decides
		// what follows.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void parseJsonResponse(JsonNode response, int result) {
		super.parseJsonResponse(response, result);
		// A result of 8888 ends the screen the same way logout does.
		if (result == 8888) {
			setResult(Activity.RESULT_OK);
			finish();
        }
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		// Reports the state as restored without reading the bundle.
		return true;
	}

	@Override public void onClick(View v) {
		
	}
	
}
