package com.eltatix.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eltatix.view.pulltorefresh.internal.EmptyViewMethodAccessor;
import com.eltatix.view.pulltorefresh.internal.LoadingLayout;

/**
 * Pull-to-refresh ListView. The list always has one header row of its own at position 0 (not
 * clickable), which shows the spinner while refreshing so the rows can scroll meanwhile; item
 * positions reported by the list are therefore one more than the adapter's. The
 * OnLastItemVisibleListener is called when scrolling stops with the last row in view.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private LoadingLayout mListHeaderLoading;
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		lv.setId(android.R.id.list);
		FrameLayout frame = new FrameLayout(context);
		mListHeaderLoading = new LoadingLayout(context);
		mListHeaderLoading.setVisibility(View.GONE);
		frame.addView(mListHeaderLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Not selectable, and it shifts every list position by one from the adapter's.
		lv.addHeaderView(frame, null, false);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible) {
					notifyLastItemVisible();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the header row. With 21 in total, first 15 and 5
				// visible, 20 >= 20 counts as the end.
				mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			}
		});
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = mRefreshableView.getChildAt(0);
		// At the top only when row 0 is first and its top has not moved above the top padding.
		return first == null || first.getTop() >= mRefreshableView.getPaddingTop();
	}

	@Override
	protected void onRefreshing() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		// With no rows the outer header keeps the spinner.
		if (adapter == null || adapter.isEmpty()) {
			super.onRefreshing();
			return;
		}
		// The spinner moves into the list's own header, and the outer header scrolls away by the
		// same height, so nothing jumps.
		mListHeaderLoading.setVisibility(View.VISIBLE);
		mListHeaderLoading.refreshing();
		// The outer scroll moves by one header height toward 0, e.g. -150 with header 120 becomes
		// -30, then slides to 0.
		setHeaderScroll(getScrollY() + getHeaderSize());
		// Brings the list's header row into view at the top.
		mRefreshableView.setSelection(0);
		smoothScrollTo(0);
	}

	@Override
	protected void onReset() {
		if (mListHeaderLoading.getVisibility() == View.VISIBLE) {
			mListHeaderLoading.setVisibility(View.GONE);
			mListHeaderLoading.reset();
			// At the top, the outer header is put back fully in view, so super.onReset can slide
			// it out without a jump.
			if (mRefreshableView.getFirstVisiblePosition() == 0) {
				mRefreshableView.setSelection(0);
				setHeaderScroll(-getHeaderSize());
			}
		}
		super.onReset();
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	private class InternalListView extends ListView implements EmptyViewMethodAccessor {

		InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}
	}
}
