/*
 * A centred one-button prompt dialog with a title, optional content text and an input field.
 * Tapping the content text flips a checked flag. The constructors store the title and content (as
 * resource ids or strings), the button's text resource id, an optional callback and the context.
 * onCreate inflates the layout, fills the views and sets the window width to two thirds of a width
 * read from the hosting activity. The button calls the callback, if set, and then dismisses;
 * getChecked reports the content toggle. The setters use views found in onCreate, so they need it
 * to have run.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;

/**
 * Custom Dialog
 * 
 */
public class CustomDialogPrompt extends Dialog {

	@SuppressWarnings("unused")
	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	/**
	 * Text fallbacks, used only when the matching resource id field is not positive.
	 */
	private String titleTxt = null, contentTxt = null;
	private int title;
	/**
	 * A string resource id for the body text. It takes precedence over contentTxt.
	 */
	private int content;
	/**
	 * Here this is the button's text resource id, not a background. A value of 0 falls back to
	 * str_nothing.
	 */
	private int btn1Str;
	private Button btn1;
	private TextView txtTitle, txtContent;
	private EditText edtContent;
	private IDialogCallback callback;

	/**
	 * Mirrors txtContent's selected state. Tapping the content flips it, and getChecked reads it.
	 */
	private boolean checked = false;

	private LinearLayout dialogBg;
	/**
	 * onCreate casts this to BaseTitleActivity to read the screen width, so the dialog must be
	 * created with such an activity or onCreate throws ClassCastException.
	 */
	private Context mContext;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public CustomDialogPrompt(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param theme
	 */
	public CustomDialogPrompt(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param title
	 * @param btn1
	 * @param content
	 */
	public CustomDialogPrompt(Context context, int title, int btn1, int content) {
		// No callback is stored, so the button only dismisses the dialog.
		super(context, R.style.CustomDialog);
		this.title = title;
		this.content = content;
		btn1Str = btn1;
		mContext = context;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param title
	 * @param btn1
	 * @param content
	 */
	public CustomDialogPrompt(Context context, String title, int btn1,
			String content) {
		super(context, R.style.CustomDialog);
		this.titleTxt = title;
		this.contentTxt = content;
		btn1Str = btn1;
		mContext = context;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param title
	 * @param btn1
	 * @param content
	 * @param callback
	 */
	public CustomDialogPrompt(Context context, String title, int btn1,
			String content, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.titleTxt = title;
		this.contentTxt = content;
		btn1Str = btn1;
		this.callback = callback;
		mContext = context;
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

		setContentView(R.layout.custom_dialog_prompt);
		// Tapping outside the dialog or pressing back cancels it without calling the callback,
		// which only the button click calls.
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);

		dialogBg = (LinearLayout) findViewById(R.id.dialog_bg);

		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtContent = (TextView) findViewById(R.id.txt_content);

		if (title > 0) {
			txtTitle.setText(title);
		} else if (!TextUtils.isEmpty(titleTxt)) {
			txtTitle.setText(titleTxt);
		} else {
			// A missing title is made INVISIBLE and keeps its space, while missing content below
			// is made GONE.
			txtTitle.setVisibility(View.INVISIBLE);
		}

		if (content > 0) {
			txtContent.setText(content);
		} else if (!TextUtils.isEmpty(contentTxt)) {
			txtContent.setText(contentTxt);
		} else {
			txtContent.setVisibility(View.GONE);
		}

		edtContent = (EditText) findViewById(R.id.edt_content);
		// Button 1
		btn1 = (Button) findViewById(R.id.btn_1);
		btn1.setText(btn1Str > 0 ? btn1Str : R.string.str_nothing);

		btn1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onBtn1Click();
				}
				dismiss();
			}

		});

		// Content Checked
		txtContent.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// checked is taken from the view's state before flipping, so the two stay in step.
				// On the first tap, isSelected is false, so checked becomes true and the view
				// becomes selected.
				checked = !txtContent.isSelected();
				txtContent.setSelected(checked);

			}
		});

		super.onCreate(savedInstanceState);

		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;

		// Two thirds of the width the activity reports, using integer division. For example, 360
		// gives 720 / 3 = 240.
		int witdh = ((BaseTitleActivity) mContext).getScreenWidthDP();
		wlp.width = witdh * 2 / 3;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// A transparent window background, so only the dialogBg drawable shows behind the content.
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setAttributes(wlp);

	}

	public void setContextCenter() {
		txtContent.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public String getInputContent() {
		return edtContent == null ? null : edtContent.getText().toString()
				.trim();
	}

	public void setButtonBackground(int resId) {
		btn1.setBackgroundResource(resId);
	}

	public void setBackground(int resId) {
		dialogBg.setBackgroundResource(resId);
	}

	public void setCheckedContentBackground(int resId) {
		// Places the drawable to the left of the content text and clears the other three sides.
		txtContent.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	/**
	 * Writes to the layout's title view instead of the window title. Before onCreate, txtTitle is
	 * null. Visibility is not changed, so a title made INVISIBLE in onCreate stays hidden.
	 */
	@Override
	public void setTitle(CharSequence title) {
		txtTitle.setText(title);
	}

	public boolean getChecked() {
		return checked;
	}
}
