/*
 * Adapts StaggeredGridView to the pull-to-refresh base: builds the grid, says when a pull may
 * start and reports when the last item scrolls into view. An inner grid subclass routes
 * setEmptyView through the outer view so the empty view lands in its wrapper.
 */
package com.eltatix.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.eltatix.view.etsygrid.StaggeredGridView;
import com.eltatix.view.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * Pull-to-refresh StaggeredGridView. The OnLastItemVisibleListener is called once each time the
 * adapter's last item scrolls into view.
 */
public class PullToRefreshETSYStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

	public PullToRefreshETSYStaggeredGridView(Context context) {
		super(context);
	}

	public PullToRefreshETSYStaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
		// The inner class holds the outer instance, which its scroll and empty-view overrides call
		// into.
		StaggeredGridView grid = new InternalGridView(context, attrs);
		// The grid receives the same attrs as the outer view, so any XML id would be on both;
		// clearing it leaves that id to the outer view.
		grid.setId(View.NO_ID);
		return grid;
	}

	@Override
	protected boolean isReadyForPull() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		// With no adapter or no items, a pull may always start; otherwise only at scroll offset 0.
		return adapter == null || adapter.isEmpty() || mRefreshableView.getScrollY() == 0;
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	private class InternalGridView extends StaggeredGridView implements EmptyViewMethodAccessor {

		private boolean mLastItemShown;

		InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			ListAdapter adapter = getAdapter();
			// The grid's first child is taken as the ViewGroup holding the item views.
			ViewGroup content = (ViewGroup) getChildAt(0);
			if (adapter == null || adapter.isEmpty() || content.getChildCount() == 0) {
				return;
			}
			View last = content.getChildAt(content.getChildCount() - 1);
			// The last item counts as shown when its top is above the visible bottom: content top
			// 0, item top 900, t 200, height 800 and no padding give 900 < 1000.
			boolean shown = content.getTop() + last.getTop() < t + getHeight() - getPaddingBottom();
			// mLastItemShown makes this fire once per entry into view; scrolling away clears it.
			if (shown && !mLastItemShown) {
				notifyLastItemVisible();
			}
			mLastItemShown = shown;
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// Reached from the outer setEmptyView, which has already put the view into the
			// wrapper.
			super.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Outside callers end up in the outer setEmptyView, which then comes back through
			// setEmptyViewInternal.
			PullToRefreshETSYStaggeredGridView.this.setEmptyView(emptyView);
		}
	}
}
