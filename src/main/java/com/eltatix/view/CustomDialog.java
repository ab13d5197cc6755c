/*
 * Bottom-anchored, full-width dialog with a title, two optional buttons and a cancel button, built
 * from string resource ids given to the constructor. Buttons 1 and 2 report through
 * IDialogCallback and then dismiss, while cancel only dismisses. The views exist only after
 * onCreate, which runs when the dialog is first shown.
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

public class CustomDialog extends Dialog {

	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	
	private IDialogCallback callback;
	
	/**
	 * String resource ids where 0 or below means not given; the one- and two-argument constructors
	 * leave all three at 0.
	 */
	private int title;
	private int btn1Str;
	private int btn2Str;
	
	private TextView txtTitle;
	private Button btn1;
	private Button btn2;
	
	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme){
		super(context, theme);
	}
	
	public CustomDialog(Context context, int title, int btn1, int btn2, IDialogCallback callback){
		super(context, R.style.CustomDialog);
		this.title = title;
		this.callback = callback;
		this.btn1Str = btn1;
		this.btn2Str = btn2;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreate");
		setContentView(R.layout.custom_dialog);
		
		txtTitle = (TextView)findViewById(R.id.txt_title);
		// A non-positive id falls back to str_nothing, because setText(int) needs a real resource
		// id.
		txtTitle.setText( title > 0 ? title : R.string.str_nothing);
		
		btn1 = (Button)findViewById(R.id.btn_1);
		// INVISIBLE rather than GONE keeps the hidden button's space in the layout.
		btn1.setVisibility(btn1Str > 0 ? View.VISIBLE : View.INVISIBLE);
		btn1.setText( btn1Str > 0 ? btn1Str : R.string.str_nothing );
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_1 click.");
				// The callback is optional; with the short constructors it is null and the button
				// only dismisses.
				if (callback != null){
					callback.onBtn1Click();
				}
				dismiss();
			}
		});
		btn2 = (Button)findViewById(R.id.btn_2);
		btn2.setVisibility(btn2Str > 0 ? View.VISIBLE : View.INVISIBLE);
		btn2.setText( btn2Str > 0 ? btn2Str : R.string.str_nothing );
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_2 click.");
				if (callback != null){
					callback.onBtn2Click();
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
