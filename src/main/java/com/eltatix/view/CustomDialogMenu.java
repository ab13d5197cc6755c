/*
 * Drop-down menu dialog that lists the given strings and passes row clicks straight to the
 * caller's listener, placed near the top right of the screen. MenuAdapter picks a single, top,
 * middle or bottom row background by position, and onCreate fills the list and then positions the
 * window with dp offsets. The dialog does not dismiss itself on a click; the listener gets the
 * AdapterView, the row and the position and must dismiss it if needed.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomDialogMenu extends Dialog {

	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	
	private ArrayList<String> mItems;
	private AdapterView.OnItemClickListener mItemClickListener;
	private ListView listView;
	/**
	 * Only the three-argument constructor sets this and mItems; the other constructors leave both
	 * null.
	 */
	private Context context;
	
	public CustomDialogMenu(Context context) {
		super(context);
	}

	public CustomDialogMenu(Context context, int theme){
		super(context, theme);
	}
	
	public CustomDialogMenu(Context context, ArrayList<String> items, AdapterView.OnItemClickListener itemClickListener){
		super(context, R.style.CustomDialogMenu);
		
		mItemClickListener = itemClickListener;
		mItems = items;
		this.context = context;
	}
	
	public class MenuAdapter extends ArrayAdapter<String>{
		
		/**
		 * Captured once in the constructor, so the single-item check ignores later changes to the
		 * list, while getCount below reads the live count.
		 */
		private int itemsSize = 0;
		public MenuAdapter(Context context, List<String> items) {
			super(context, R.layout.custom_dialog_menu_row, R.id.txt_name,items);
			itemsSize = items.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates custom_dialog_menu_row or reuses convertView and fills
			// txt_name from getItem.
			View v = super.getView(position, convertView, parent);
			
			String name = getItem(position);
			
			TextView textView = (TextView)v.findViewById(R.id.txt_name);
			
			textView.setText(name);
			
			// Every branch sets both background and top margin, so a recycled row never keeps the
			// values of its previous position. Example: with three items, row 0 gets the top
			// background and a 6dp margin, row 2 the bottom one and row 1 the middle one, both
			// with 1dp.
			if ( itemsSize == 1 ){
				v.setBackgroundResource(R.drawable.menu_list_item_one);
				// The cast requires txt_name's parent in the row layout to be a RelativeLayout.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams )textView.getLayoutParams();
				lp.topMargin = CommonUtil.dp(6);
				textView.setLayoutParams(lp);
			}else{
				if (position == 0 ){
					v.setBackgroundResource(R.drawable.menu_list_item_top);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams )textView.getLayoutParams();
					lp.topMargin = CommonUtil.dp(6);
					textView.setLayoutParams(lp);
				}else if(position == getCount()-1){
					v.setBackgroundResource(R.drawable.menu_list_item_bottom);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams )textView.getLayoutParams();
					lp.topMargin = CommonUtil.dp(1);
					textView.setLayoutParams(lp);
				}else{
					v.setBackgroundResource(R.drawable.menu_list_item_middle);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams )textView.getLayoutParams();
					lp.topMargin = CommonUtil.dp(1);
					textView.setLayoutParams(lp);
				}
			}
			return v;
		}
	}
	/**
	 * Values in dp: dialog width, offset from the top and gap to the right screen edge.
	 */
	private static final int dialogWidth = 170;
	private static final int dialogTop = 40;
	private static final int dialogRightMargin = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreate");
		setContentView(R.layout.custom_dialog_menu);
		
		listView = (ListView)findViewById(R.id.list);
		listView.setFastScrollEnabled(true);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		
		// The selector is made fully transparent, so pressed rows show no highlight.
		Drawable d = listView.getSelector();
		d.setAlpha(0);
		
		MenuAdapter adapter = new MenuAdapter(context, mItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(mItemClickListener);
		
		
		super.onCreate(savedInstanceState);
		
		Window window = this.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		
		DisplayMetrics display = getContext().getResources().getDisplayMetrics();
		// Screen width in dp, so it can be combined with the dp constants above.
		float width = display.widthPixels/display.density;

		// With LEFT|TOP gravity, x and y are offsets from the left and top edges of the screen.
		wlp.gravity = Gravity.LEFT | Gravity.TOP;
		wlp.width = CommonUtil.dp(dialogWidth);
		// Example: 1080px at density 3 gives a width of 360, so x is dp(180), and the 170dp-wide
		// dialog ends 10dp short of the right edge.
		wlp.x = CommonUtil.dp(width - dialogWidth - dialogRightMargin);
		wlp.y = CommonUtil.dp(dialogTop);
		window.setAttributes(wlp);
	}
	
}
