package com.eltatix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose finger paging is off until setScroll(true); setCurrentItem always works, so a
 * screen can page with its own buttons only.
 */
public class ViewPagerScroll extends ViewPager {

	private boolean mScroll = false;

	public ViewPagerScroll(Context context) {
		super(context);
	}

	public ViewPagerScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScroll(boolean scroll) {
		mScroll = scroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When paging is off, touches are never taken from the children, and super is not called,
		// so no drag state is kept.
		return mScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false at touch down means the pager receives no more events from that gesture.
		return mScroll && super.onTouchEvent(ev);
	}
}
