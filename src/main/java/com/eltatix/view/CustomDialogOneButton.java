/*
 * Bottom-anchored, full-width dialog with a title, one optional action button and a cancel button,
 * built from string resource ids. The action button reports onBtn1Click to the optional callback
 * and then dismisses; cancel dismisses without any callback.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

public class CustomDialogOneButton extends Dialog {

	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	
	private IDialogCallback callback;
	
	/**
	 * String resource ids where 0 or below means not given; the short constructors leave both at
	 * 0.
	 */
	private int title;
	private int btn1Str;
	
	private TextView txtTitle;
	private Button btn1;
	
	public CustomDialogOneButton(Context context) {
		super(context);
	}

	public CustomDialogOneButton(Context context, int theme){
		super(context, theme);
	}
	
	public CustomDialogOneButton(Context context, int title, int btn1,IDialogCallback callback){
		super(context, R.style.CustomDialog);
		this.title = title;
		this.callback = callback;
		this.btn1Str = btn1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreate");
		setContentView(R.layout.custom_dialog_one_button);
		
		txtTitle = (TextView)findViewById(R.id.txt_title);
		// A non-positive id falls back to str_nothing, because setText(int) needs a real resource
		// id.
		txtTitle.setText( title > 0 ? title : R.string.str_nothing);
		
		btn1 = (Button)findViewById(R.id.btn_1);
		// INVISIBLE keeps the button's space, so the layout does not shift when no label id is
		// given.
		btn1.setVisibility(btn1Str > 0 ? View.VISIBLE : View.INVISIBLE);
		btn1.setText( btn1Str > 0 ? btn1Str : R.string.str_nothing );
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_1 click.");
				if (callback != null){
					callback.onBtn1Click();
				}
				dismiss();
			}
		});
		
		Button btn = (Button)findViewById(R.id.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		super.onCreate(savedInstanceState);
		
		Window window = this.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// BOTTOM gravity with MATCH_PARENT width pins the dialog to the bottom edge across the
		// full screen width.
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
	}
	
}
