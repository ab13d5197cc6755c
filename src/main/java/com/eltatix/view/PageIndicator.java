package com.eltatix.view;

import android.support.v4.view.ViewPager;

/**
 * An indicator bound to a ViewPager; it receives page-change events itself and forwards them to a
 * listener set on it.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * Bind the indicator to a ViewPager.
     */
	void setViewPager(ViewPager viewPager);

	/**
	 * Bind the indicator to a ViewPager.
	 */
	void setViewPager(ViewPager viewPager, int initialPosition);

	/**
	 * <p>
	 * Set the current page of both the ViewPager and indicator.
	 * </p>
	 * <p>
	 * This <strong>must</strong> be used if you need to set the page before the views are drawn on screen (e.g., default initial page).
	 * </p>
     */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
     */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
     */
	void notifyDataSetChanged();

}
