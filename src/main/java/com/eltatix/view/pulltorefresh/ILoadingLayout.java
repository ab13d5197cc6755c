/*
 * Interface for a loading indicator's look: its label texts for pull, release, refreshing and last
 * update, its drawable and its typeface.
 */
package com.eltatix.view.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);

	void setLoadingDrawable(Drawable drawable);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
	
	void setTextTypeface(Typeface tf);

}
