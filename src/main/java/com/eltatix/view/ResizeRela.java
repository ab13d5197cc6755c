/*
 * Passes each size change of the layout, after its own handling, to the single listener set, if
 * there is one.
 */
package com.eltatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports every size change, e.g. when the soft keyboard resizes the window.
 */
public class ResizeRela extends RelativeLayout {

	public interface OnResizeListener {
		/**
		 * The arguments are the new and the previous width and height, in px.
		 */
		void OnResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mListener;

	public ResizeRela(Context context) {
		super(context);
	}

	public ResizeRela(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeRela(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout also arrives here, with oldw and oldh of 0.
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}
}
