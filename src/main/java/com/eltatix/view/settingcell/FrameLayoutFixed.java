package com.eltatix.view.settingcell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * FrameLayout base of the setting cells. A child that fails while being measured (seen on some
 * platform versions with text views) does not take the list down: the cell then just takes the
 * size its parent offers.
 */
public class FrameLayoutFixed extends FrameLayout {

	public FrameLayoutFixed(Context context) {
		super(context);
	}

	public FrameLayoutFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutFixed(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Any RuntimeException from measuring the children is logged instead of thrown.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (RuntimeException e) {
			Log.e("FrameLayoutFixed", "onMeasure", e);
			// getDefaultSize gives the offered size for EXACTLY and AT_MOST, and the minimum for
			// UNSPECIFIED.
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
					getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		}
	}
}
