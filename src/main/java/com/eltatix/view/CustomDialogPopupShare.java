/*
 * A centred two-button share dialog. Its constructors store a title, an optional image string, two
 * button background ids and a callback. onCreate inflates the layout, loads the image through
 * ImageUtil when one was given, and wires each button to call the callback and then dismiss. Three
 * value fields show the read, comment and share authority levels: setPrefData turns each int code
 * into a string resource through getValueOfAuth, and setPrefListener attaches one click listener
 * to all three. Each helper uses views found in onCreate, so it must run afterwards; only
 * getInputContent checks for null.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

/**
 * CustomDialog Popup in the middle screen
 * 
 */
public class CustomDialogPopupShare extends Dialog {

	@SuppressWarnings("unused")
	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	/**
	 * Used only when title is not a positive resource id. If it is also null, a fixed placeholder
	 * is shown, so this title is never hidden.
	 */
	private String titleTxt = null;
	private int title;
	private int btn1Str;
	private Button btn1;
	private int btn2Str;
	private Button btn2;
	/**
	 * The three authority value fields. setPrefData fills them and setPrefListener makes them
	 * clickable.
	 */
	private TextView txtTitle, read_value, comment_value, share_value;
	private EditText edtContent;
	private IDialogCallback callback;
	private ImageView img_goods;
	/**
	 * When non-null, onCreate passes it to ImageUtil.setImageView. When null, the image view keeps
	 * whatever the layout gives it.
	 */
	private String imgUrl = null;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public CustomDialogPopupShare(Context context) {
		super(context);
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param theme
	 */
	public CustomDialogPopupShare(Context context, int theme) {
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
	public CustomDialogPopupShare(Context context, int title, int btn1,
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
	public CustomDialogPopupShare(Context context, String title, int btn1,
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
	 * @param image
	 * @param btn1
	 * @param btn2
	 * @param callback
	 */
	public CustomDialogPopupShare(Context context, String title, String image,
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

		setContentView(R.layout.custom_dialog_popup_share);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		// A positive string resource id takes precedence over titleTxt.
		if (title > 0) {
			txtTitle.setText(title);
		} else {
			txtTitle.setText(titleTxt != null ? titleTxt
					: "Custom Dialog Title");
		}

		// In this layout the input field is share_content.
		edtContent = (EditText) findViewById(R.id.share_content);
		read_value = (TextView) findViewById(R.id.read_value);
		comment_value = (TextView) findViewById(R.id.comment_value);
		share_value = (TextView) findViewById(R.id.share_value);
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
		// An image is loaded only when a string was given. The view is never hidden here;
		// hideImageView does that.
		if (imgUrl != null) {
			ImageUtil.setImageView(img_goods, imgUrl);
		}

		// super.onCreate runs after the views are wired. The window is then centred and wraps its
		// content.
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

	public void hideEditText() {
		edtContent.setVisibility(View.GONE);
	}

	/**
	 * Hides the whole share_setting container, which holds the authority rows.
	 */
	public void hideSetting() {
		findViewById(R.id.share_setting).setVisibility(View.GONE);
	}

	public String getInputContent() {
		return edtContent == null ? null : edtContent.getText().toString()
				.trim();
	}

	/**
	 * Passing -1 for any argument leaves that field's current text unchanged. For example,
	 * setPrefData(2, -1, -1) sets only read_value, to the friend string.
	 */
	public void setPrefData(int readAuth, int commentAuth, int shareAuth) {
		if (readAuth != -1) {
			read_value.setText(getValueOfAuth(readAuth));
		}
		if (commentAuth != -1) {
			comment_value.setText(getValueOfAuth(commentAuth));
		}
		if (shareAuth != -1) {
			share_value.setText(getValueOfAuth(shareAuth));
		}
	}

	/**
	 * Maps codes 0 to 4 to the all, follower, friend, self and group strings. Any other code gives
	 * str_nothing, for example 7 or -2. It returns a resource id, which setText then resolves.
	 */
	private int getValueOfAuth(int auth) {
		CommonUtil.debug(TAG, "getValueOfAuth auth = " + auth);
		return auth == 0 ? R.string.str_authority_all
				: auth == 1 ? R.string.str_authority_follower
						: auth == 2 ? R.string.str_authority_friend
								: auth == 3 ? R.string.str_authority_self
										: auth == 4 ? R.string.str_authority_group
												: R.string.str_nothing;
	}

	/**
	 * The same listener goes on all three value fields. It receives the clicked view, which tells
	 * it which field was tapped.
	 */
	public void setPrefListener(android.view.View.OnClickListener listener) {
		read_value.setOnClickListener(listener);
		comment_value.setOnClickListener(listener);
		share_value.setOnClickListener(listener);
	}
}
