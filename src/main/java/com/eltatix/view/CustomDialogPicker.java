/*
 * Bottom-sheet dialog around one PickerView wheel, with cancel and ok buttons that notify the
 * callback and dismiss. Data arrives as a list, a string array or an int array; each setPickerData
 * overload stores a list and calls refreshPickerData, which pushes it to the wheel only after
 * onCreate has found the view, and onCreate pushes it once more. Callers read the choice with
 * getCurrentPick, which returns null before onCreate.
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

public class CustomDialogPicker extends Dialog {

	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();

	private IDialogCallback callback;
	private Context mContext;

	private TextView btn1;
	private TextView btn2;

	private PickerView pickerView;

	public static final int RES_COUNT = 5;

	/**
	 * Starts empty, so the constructors without data, and an empty array, give an empty wheel
	 * rather than a null list.
	 */
	private ArrayList<String> pickers = new ArrayList<String>();

	public CustomDialogPicker(Context context) {
		super(context);
	}

	public CustomDialogPicker(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialogPicker(Context context, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
	}

	public CustomDialogPicker(Context context, ArrayList<String> pickers, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
		// Runs before onCreate, so pickerView is still null and the list is only stored until
		// onCreate pushes it.
		setPickerData(pickers);
	}

	/**
	 * Only this constructor stores the context; the int overload resolves string ids with the
	 * dialog's own context.
	 */
	public CustomDialogPicker(Context context, int[] pickers, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
		mContext = context;
		setPickerData(pickers);
	}

	public CustomDialogPicker(Context context, String[] pickers, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
		setPickerData(pickers);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreate");
		setContentView(R.layout.pickerview);

		btn1 = (TextView) findViewById(R.id.picker_cancel);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_cancel click.");
				if (callback != null) {
					callback.onBtn1Click();
				}
				dismiss();
			}
		});

		btn2 = (TextView) findViewById(R.id.picker_ok);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_ok click.");
				if (callback != null) {
					callback.onBtn2Click();
				}
				dismiss();
			}
		});

		pickerView = (PickerView) findViewById(R.id.minute_pv);
		// Pushes data set through the constructors, which could not reach the wheel earlier.
		refreshPickerData();

		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
	}

	private void refreshPickerData() {
		CommonUtil.debug(TAG, "refreshPickerData pickers = " + pickers);
		// A null list skips the update, leaving the wheel with whatever it last showed.
		if (pickers == null)
			return;
		// Null until onCreate, so calls made before the dialog is shown only store the data.
		if (pickerView != null) {
			pickerView.setData(pickers);
		}
	}

	public String getCurrentPick() {
		// Null if the dialog was never created; otherwise the wheel's current text.
		return pickerView == null ? null : pickerView.getCurrentText();
	}

	/**
	 * Takes the caller's list by reference, replacing the held one without clearing it; a null
	 * list leaves the picker unchanged.
	 */
	public void setPickerData(ArrayList<String> pickers) {
		this.pickers = pickers;
		refreshPickerData();
	}

	public void setPickerData(String[] pickers) {
		// A null array throws here, and an empty one keeps the previous list.
		int size = pickers.length;
		if (size > 0) {
			this.pickers = new ArrayList<String>();
			for (String picker : pickers) {
				this.pickers.add(picker);
			}
		}
		refreshPickerData();
	}

	public int getPickersCount() {
		// Zero for a null list; otherwise the size of the held list, not of what the wheel shows.
		return pickers == null ? 0 : pickers.size();
	}

	/**
	 * Example: {3, 5, 7, 9, 11, 13} has six entries, so they show as "3", "5" and so on; five or
	 * fewer are looked up as resource ids.
	 */
	public void setPickerData(int[] pickers) {
		String s;
		int size = pickers.length;
		if (size > 0) {
			this.pickers = new ArrayList<String>();
			for (int picker : pickers) {
				// more than RES_COUNT entries are shown as plain numbers, otherwise as string resources
				s = (size>RES_COUNT) ? String.valueOf(picker) : getContext().getString(picker);
				this.pickers.add(s);
			}
		}
		refreshPickerData();
	}
}
