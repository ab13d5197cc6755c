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
import java.util.HashMap;

/**
 * Three-column picker dialog
 */
public class CustomDialogPicker3 extends Dialog {

	@SuppressWarnings("unused")
	private final String TAG = "Wheel365--Ledi--" + getClass().getSimpleName();
	private static final int POSITION0 = 0;
	private static final int POSITION1 = 1;
	private static final int POSITION2 = 2;

	private TextView btn1, btn2;

	private IDialogCallback callback;

	protected HashMap<String, ArrayList<String>> mCityMap;
	protected HashMap<String, ArrayList<String>> mDistrictMap;

	private ArrayList<String> pickers = new ArrayList<String>();
	private ArrayList<String> pickers2 = new ArrayList<String>();
	private ArrayList<String> pickers3 = new ArrayList<String>();

	private String pickstr, pickstr2, pickstr3;
	private PickerView pickerView, pickerView2, pickerView3;
	private boolean showmiddle = false;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CustomDialogPicker3(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param theme
	 */
	public CustomDialogPicker3(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param callback
	 */
	public CustomDialogPicker3(Context context, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param list1
	 * @param list2
	 * @param list3
	 */
	public CustomDialogPicker3(Context context, ArrayList<String> list1,
			ArrayList<String> list2, ArrayList<String> list3,
			IDialogCallback callback) {
		super(context, R.style.CustomDialog);

		// Only this constructor centres the initial selection; every other path selects the first
		// entry.
		showmiddle = true;
		this.callback = callback;

		// The lists are held by reference, not copied, so later changes by the caller show in the
		// pickers.
		setPickerData(POSITION0, list1);
		setPickerData(POSITION1, list2);
		setPickerData(POSITION2, list3);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param list1
	 * @param maps2
	 * @param maps3
	 */
	public CustomDialogPicker3(Context context, ArrayList<String> list1,
			HashMap<String, ArrayList<String>> maps2,
			HashMap<String, ArrayList<String>> maps3, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;

		mCityMap = maps2;
		mDistrictMap = maps3;
		setPickerData(POSITION0, list1);

		// Only the first entry of each level is loaded at construction; the first key of list1
		// must exist in maps2 and map to a non-empty list, or this throws.
		ArrayList<String> list2 = mCityMap.get(list1.get(0));

		setPickerData(POSITION1, list2);
		// The district list is keyed by the first city, not by the province.
		ArrayList<String> list3 = mDistrictMap.get(list2.get(0));

		setPickerData(POSITION2, list3);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param list1
	 * @param callback
	 */
	public CustomDialogPicker3(Context context, int[] list1,
			IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
		// All three columns start from one list instance; the setters replace a column's list
		// rather than fill it, so setting one column leaves the other two as they are.
		setPickerData(list1);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param list1
	 * @param list2
	 * @param list3
	 */
	public CustomDialogPicker3(Context context, String[] list1,
			String[] list2, String[] list3, IDialogCallback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
		setPickerData(POSITION0, list1);
		setPickerData(POSITION1, list2);
		setPickerData(POSITION2, list3);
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

		setContentView(R.layout.express_city_select);

		// 取消按钮
		btn1 = (TextView) this.findViewById(R.id.picker_cancel);
		btn1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_cancel click.");
				if (callback != null) {
					callback.onBtn1Click();
				}
				dismiss();
			}
		});

		// 确定按钮
		btn2 = (TextView) this.findViewById(R.id.picker_ok);
		btn2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "btn_ok click.");
				if (callback != null) {
					callback.onBtn2Click();
				}
				dismiss();
			}
		});

		// 省份
		pickerView = (PickerView) this.findViewById(R.id.province_pv);
		// 城市
		pickerView2 = (PickerView) this.findViewById(R.id.city_pv);
		// 县
		pickerView3 = (PickerView) this.findViewById(R.id.dist_pv);

		// Changing the first column reloads the second from mCityMap, then reloads the third using
		// whatever the second now shows.
		pickerView.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(String text) {
				pickstr = text;
				// This call refreshes all three views, which also resets pickstr to the first
				// column's current text.
				setPickerData(POSITION1, pickstr);
				pickstr2 = pickerView2.getCurrentText();

				setPickerData(POSITION2, pickstr2);

			}
		});

		pickerView2.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				pickstr2 = text;

				setPickerData(POSITION2, pickstr2);
			}
		});

		pickerView3.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(String text) {
				pickstr3 = text;

			}
		});

		// Views are only looked up above, so data set by constructors is pushed to the views here,
		// before any selection.
		refreshPickerData();

		// The window attributes are set after super.onCreate so the bottom, full-width placement
		// is applied to the created window.
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);

	}

	/**
	 * Called before onCreate, the view null checks skip loading and the picks are left as they
	 * are; onCreate calls it again once the views exist.
	 */
	private void refreshPickerData() {

		CommonUtil.debug(TAG, "refreshPickerData pickers = " + pickers);

		if (pickers != null && pickerView != null) {
			if (showmiddle) {
				pickerView.setDataWithMiddleSelected(pickers);
			} else {
				pickerView.setDataWithFirstSelected(pickers);
			}
		}
		if (pickers2 != null && pickerView2 != null) {
			if (showmiddle) {
				pickerView2.setDataWithMiddleSelected(pickers2);
			} else {
				pickerView2.setDataWithFirstSelected(pickers2);
			}
		}
		if (pickers3 != null && pickerView3 != null) {
			if (showmiddle) {
				pickerView3.setDataWithMiddleSelected(pickers3);
			} else {
				pickerView3.setDataWithFirstSelected(pickers3);
			}
		}

		if (pickerView != null) {
			pickstr = pickerView.getCurrentText();
			pickstr2 = pickerView2.getCurrentText();
			pickstr3 = pickerView3.getCurrentText();
		}

	}

	/**
	 * Joins the three columns with "-"; a column never set reads as "null".
	 */
	public String getCurrentPick() {
		return pickstr + "-" + pickstr2 + "-" + pickstr3;
	}

	/**
	 * The current list is replaced, not cleared, so a list passed in earlier, a map's entry or a
	 * list that another column shares keeps its entries.
	 */
	public void setPickerData(int position, ArrayList<String> pickers) {

		if (position == POSITION0) {
			this.pickers = pickers;
		} else if (position == POSITION1) {
			this.pickers2 = pickers;
		} else if (position == POSITION2) {
			this.pickers3 = pickers;
		}
	}

	/**
	 * setPickerData
	 * 
	 * @param position
	 * @param name
	 */
	public void setPickerData(int position, String name) {
		CommonUtil.debug(TAG, "setPickerData position = " + position
				+ ", name = " + name);

		// Without a city map there is no lookup, so selection changes never cascade to the other
		// columns.
		if (mCityMap == null) {
			return;
		} else if (mCityMap.size() == 0) {
			return;
		}
		if (position == POSITION1) {
			// A name with no entry in the map sets the column to null, and refreshPickerData then
			// skips that view.
			pickers2 = mCityMap.get(name);
		} else if (position == POSITION2) {
			pickers3 = mDistrictMap.get(name);
		}

		refreshPickerData();
	}

	public void setPickerData(int position, String[] pickers) {
		CommonUtil.debug(TAG, "setPickerData position = " + position
				+ ", pickers = " + pickers);
		int size = pickers.length;
		// An empty array leaves the column's existing data unchanged.
		if (size > 0) {
			if (position == POSITION0) {
				// Each column gets a new list, so a list passed earlier through the ArrayList
				// overload, or shared with another column, is left as it was.
				this.pickers = new ArrayList<String>();
				for (String str : pickers) {
					this.pickers.add(str);
				}

			} else if (position == POSITION1) {
				this.pickers2 = new ArrayList<String>();
				for (String str : pickers) {
					this.pickers2.add(str);
				}
			} else if (position == POSITION2) {
				this.pickers3 = new ArrayList<String>();
				for (String str : pickers) {
					this.pickers3.add(str);
				}
			}
		}
	}

	/**
	 * setPickerData
	 * 
	 * @param pickers
	 */
	private void setPickerData(int[] pickers) {
		int size = pickers.length;
		// An empty array leaves all three columns unchanged.
		if (size != 0) {
			ArrayList<String> list = new ArrayList<String>();
			for (int number : pickers) {
				list.add(String.valueOf(number));
			}
			this.pickers = list;
			this.pickers2 = list;
			this.pickers3 = list;
		}
	}

	/**
	 * setDialogCallback
	 * 
	 * @param callback
	 */
	public void setDialogCallback(IDialogCallback callback) {
		this.callback = callback;
	}
}
