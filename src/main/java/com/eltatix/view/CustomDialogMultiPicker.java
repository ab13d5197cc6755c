/*
 * Bottom sheet of four toggle labels whose selected state follows the caller's pickers list, which
 * the dialog changes in place. Each label carries a short code as a tag under R.id.selected_view,
 * and clickListener flips the label and adds or removes that code. Cancel and ok only notify the
 * callback and dismiss, so the list keeps every toggle made even after cancel.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

import java.util.ArrayList;

public class CustomDialogMultiPicker extends Dialog {

	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	
	private IDialogCallback callback;
	
	private TextView btn1;
	private TextView btn2;
	/**
	 * Held by reference, not copied, and the caller reads the result from its own list. It must be
	 * non-null before onCreate, which calls contains on it.
	 */
	private ArrayList<String> pickers;
	
	public CustomDialogMultiPicker(Context context) {
		super(context);
	}

	public CustomDialogMultiPicker(Context context, int theme){
		super(context, theme);
	}
	
	public CustomDialogMultiPicker(Context context, ArrayList<String> pickers, IDialogCallback callback){
		super(context, R.style.CustomDialog);
		this.callback = callback;
		this.pickers = pickers;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreate");
		setContentView(R.layout.arround_account_select);
		
		btn1 = (TextView)findViewById(R.id.picker_cancel);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_cancel click.");
				if (callback != null){
					callback.onBtn1Click();
				}
				dismiss();
			}
		});
		btn2 = (TextView)findViewById(R.id.picker_ok);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_ok click.");
				if (callback != null){
					callback.onBtn2Click();
				}
				dismiss();
			}
		});
		TextView expressor = (TextView) findViewById(R.id.expressor);
		expressor.setTag(R.id.selected_view, "快");
		// The initial state depends only on whether the code is already in the list.
		expressor.setSelected(pickers.contains("快"));
		expressor.setOnClickListener(clickListener);
		
		TextView expressor1 = (TextView) findViewById(R.id.le_expressor);
		expressor1.setTag(R.id.selected_view, "乐");
		expressor1.setSelected(pickers.contains("乐"));
		expressor1.setOnClickListener(clickListener);
		
		TextView expressor2 = (TextView) findViewById(R.id.station);
		expressor2.setTag(R.id.selected_view, "站");
		expressor2.setSelected(pickers.contains("站"));
		expressor2.setOnClickListener(clickListener);
		
		TextView expressor3 = (TextView) findViewById(R.id.ledi_friend);
		expressor3.setTag(R.id.selected_view, "友");
		expressor3.setSelected(pickers.contains("友"));
		expressor3.setOnClickListener(clickListener);
		
		super.onCreate(savedInstanceState);
		
		Window window = this.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
	}
	/**
	 * Field initializer runs at construction, so the listener exists before onCreate attaches it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String abbr = (String) v.getTag(R.id.selected_view);
			CommonUtil.debug(TAG, "onClick abbr = "+abbr);
			// Views without this tag are ignored.
			if (abbr != null) {
				v.setSelected(!v.isSelected());
				if (v.isSelected()) {
					// The label starts selected when its code is present, so toggling never adds a
					// code twice, but duplicates in the list passed in stay, and remove drops only
					// the first one.
					pickers.add(abbr);
				} else {
					pickers.remove(abbr);
				}
			}
		}
	};
	
}
