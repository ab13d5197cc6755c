/*
 * Bottom-anchored, full-width confirmation dialog with a title, a message, one action button and a
 * cancel button. The action button calls onBtn1Click on the callback if one was given and then
 * dismisses; cancel only dismisses, and onBtn2Click is never called.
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

public class CustomDialogDelete extends Dialog {

	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	
	private IDialogCallback callback;
	
	private int title;
	private int content;
	
	private TextView txtTitle;
	private TextView txtContent;
	private Button btn1;

	public CustomDialogDelete(Context context) {
		super(context);
	}

	public CustomDialogDelete(Context context, int theme){
		super(context, theme);
	}
	
	public CustomDialogDelete(Context context, int title, int content, IDialogCallback callback){
		super(context, R.style.CustomDialog);
		this.title = title;
		this.callback = callback;
		this.content = content;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreate");
		setContentView(R.layout.custom_dialog_delete);
		
		txtTitle = (TextView)findViewById(R.id.txt_title);
		// Ids are resolved to strings here, and a non-positive id shows an empty string rather
		// than a fallback resource.
		txtTitle.setText( title > 0 ? getContext().getResources().getString(title) : "");
		
		txtContent = (TextView)findViewById(R.id.txt_content);
		txtContent.setText( content > 0 ? getContext().getResources().getString(content) : "" );
		
		
		// Unlike the two-button dialog, this button is always visible and keeps the label set in
		// the layout.
		btn1 = (Button)findViewById(R.id.btn_1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_1 click.");
				if (callback != null){
					// Runs before dismiss, so the callback sees the dialog still showing.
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
