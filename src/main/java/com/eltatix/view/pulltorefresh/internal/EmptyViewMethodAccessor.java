/*
 * Declares two entry points that take a view to use as the empty view.
 */
package com.eltatix.view.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public void setEmptyViewInternal(View emptyView);

	public void setEmptyView(View emptyView);

}
