/*
 * A centred two-button dialog. Its constructors only store a title (a resource id or text),
 * optional content text, an optional image string, two button background resource ids and a
 * callback. onCreate inflates the layout and applies these values. Each button click calls the
 * callback, if one is set, and then dismisses the dialog. The hide, focus and centring helpers use
 * views that are looked up in onCreate, so they need the dialog to have been created (first
 * shown); only getInputContent checks for null.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

/**
 * CustomDialog Popup in the middle screen
 * 
 */
public class CustomDialogPopupCenter extends Dialog {

	@SuppressWarnings("unused")
	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	/**
	 * Null until a String constructor sets them. onCreate treats a null contentTxt as no content,
	 * and a null or empty titleTxt as no text title.
	 */
	private String titleTxt = null, contentTxt = null;
	/**
	 * A string resource id. It stays 0 when a String constructor is used, and since onCreate only
	 * checks title > 0, titleTxt is used in that case.
	 */
	private int title;
	/**
	 * Holds a drawable resource id for the button background, not text. A value of 0 keeps the
	 * layout's own background.
	 */
	private int btn1Str;
	private Button btn1;
	private int btn2Str;
	private Button btn2;
	private TextView txtTitle, txtContent;
	/**
	 * Public so callers can reach the input field directly. It is null until onCreate looks it up.
	 */
	public EditText edtContent;
	private IDialogCallback callback;
	private ImageView img_goods;
	/**
	 * Only whether this is null matters here: null hides img_goods and any other value shows it.
	 * This class never loads the image itself.
	 */
	private String imgUrl = null;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public CustomDialogPopupCenter(Context context) {
		super(context);
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param theme
	 */
	public CustomDialogPopupCenter(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param title
	 * @param btn1
	 * @param btn2
	 * @param callback
	 */
	public CustomDialogPopupCenter(Context context, int title, int btn1,
			int btn2, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.title = title;
		this.callback = callback;
		this.btn1Str = btn1;
		this.btn2Str = btn2;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param title
	 * @param btn1
	 * @param btn2
	 * @param callback
	 */
	public CustomDialogPopupCenter(Context context, String title, int btn1,
			int btn2, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.titleTxt = title;
		this.callback = callback;
		this.btn1Str = btn1;
		this.btn2Str = btn2;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param title
	 * @param btn1
	 * @param btn2
	 * @param content
	 * @param callback
	 */
	public CustomDialogPopupCenter(Context context, String title, int btn1,
			int btn2, String content, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.titleTxt = title;
		this.contentTxt = content;
		this.callback = callback;
		this.btn1Str = btn1;
		this.btn2Str = btn2;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param title
	 * @param image
	 * @param btn1
	 * @param btn2
	 * @param callback
	 */
	public CustomDialogPopupCenter(Context context, String title, String image,
			int btn1, int btn2, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.titleTxt = title;
		this.imgUrl = image;
		this.callback = callback;
		this.btn1Str = btn1;
		this.btn2Str = btn2;
	}

	/**
	 * onCreate
	 * 
	 * @param savedInstanceState {@inheritDoc}
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreate");

		setContentView(R.layout.custom_dialog_popup_center);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		// Title precedence: a positive resource id wins over titleTxt. With neither, the view is
		// GONE and takes no space; for example, title = 0 with titleTxt = "" hides it.
		if (title > 0) {
			txtTitle.setText(title);
		} else if (!TextUtils.isEmpty(titleTxt)) {
			txtTitle.setText(titleTxt);
		} else {
			txtTitle.setVisibility(View.GONE);
		}

		edtContent = (EditText) findViewById(R.id.edt_content);

		txtContent = (TextView) findViewById(R.id.txt_content);
		// Only given content forces the view VISIBLE. Without content, the view keeps the layout's
		// visibility but gets the fixed placeholder text.
		if (contentTxt != null) {
			txtContent.setText(contentTxt);
			txtContent.setVisibility(View.VISIBLE);
		} else {
			txtContent.setText("Custom Dialog Title");
		}
		// Button 1
		btn1 = (Button) findViewById(R.id.btn_1);
		if (btn1Str > 0) {
			btn1.setBackgroundResource(btn1Str);
		}
		btn1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_1 click.");
				if (callback != null) {
					callback.onBtn1Click();
				}
				// In both listeners the callback runs before dismiss, so it runs while the dialog
				// is still showing.
				dismiss();
			}
		});

		// Button2
		btn2 = (Button) findViewById(R.id.btn_2);
		if (btn2Str > 0) {
			btn2.setBackgroundResource(btn2Str);
		}
		btn2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_2 click.");
				if (callback != null) {
					callback.onBtn2Click();
				}
				dismiss();
			}
		});

		img_goods = (ImageView) findViewById(R.id.img_goods);
		// Shown or hidden purely by whether an image string was passed in.
		img_goods.setVisibility(imgUrl == null ? View.GONE : View.VISIBLE);

		// The views are wired before super.onCreate. The window is then set to sit centred and to
		// wrap its content in both directions.
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlp);

	}

	public void hideImageView() {
		img_goods.setVisibility(View.GONE);
	}

	/**
	 * Hides the whole img_layout container, not just the image view. It uses findViewById, so the
	 * content view must already be set.
	 */
	public void hideImageLayout() {
		findViewById(R.id.img_layout).setVisibility(View.GONE);
	}

	public void hideEditText() {
		edtContent.setVisibility(View.GONE);
	}

	/**
	 * Returns the trimmed text, or null before onCreate has looked up the field. Input made only
	 * of spaces gives "".
	 */
	public String getInputContent() {
		return edtContent == null ? null : edtContent.getText().toString()
				.trim();
	}

	/**
	 * Only makes the field focusable; it does not request focus.
	 */
	public void setEditTextFocus() {
		edtContent.setFocusable(true);
	}

	public void setContextCenter() {
		// Assumes txtContent sits in a LinearLayout, because the params are cast to
		// LinearLayout.LayoutParams. It centres the view itself within that parent, not the text
		// inside the view.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txtContent
				.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		txtContent.setLayoutParams(layoutParams);
	}
}
