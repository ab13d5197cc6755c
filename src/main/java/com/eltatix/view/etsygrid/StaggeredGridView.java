/*
 * The scroll view holds one Content child. Inside it the headers come first and the item views
 * follow in adapter order. populate builds or rebuilds the item views whenever the adapter is set
 * or reports a change. Content measures the headers down the page and then gives each item to the
 * column whose end is higher; onLayout only places children where onMeasure put them.
 */
package com.eltatix.view.etsygrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Waterfall grid: header views across the full width, then the adapter's items in two columns of
 * equal width, each item placed under the column that is shortest so far, so items of different
 * heights pack without gaps. It scrolls vertically as a whole. Item views are kept and handed
 * back to the adapter as convertView when the data changes. Like a list, it hides itself and
 * shows the empty view while the adapter is empty.
 */
public class StaggeredGridView extends ScrollView {

	private static final int COLUMN_COUNT = 2;

	private final Content mContent;
	private final List<View> mHeaders = new ArrayList<View>();
	private final List<View> mItems = new ArrayList<View>();
	/**
	 * Runs parallel to mItems and holds the view type each item view was made for, so a view is
	 * offered back as convertView only at a position of the same type.
	 */
	private final List<Integer> mItemTypes = new ArrayList<Integer>();
	private ListAdapter mAdapter;
	private View mEmptyView;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContent = new Content(context);
		// Content's height is wrap content, so it can grow past the scroll view and be scrolled.
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Adds a full-width view above the items, below the headers added before. */
	public void addHeaderView(View v) {
		// Index mHeaders.size() is the end of the header run, just before the first item view.
		mContent.addView(v, mHeaders.size());
		mHeaders.add(v);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		updateEmptyStatus();
	}

	private void populate() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			View old = i < mItems.size() ? mItems.get(i) : null;
			// The old view at this position is reused only if its type is unchanged; otherwise
			// null is passed as convertView.
			View convert = old != null && mItemTypes.get(i) == type ? old : null;
			View v = mAdapter.getView(i, convert, mContent);
			// When the adapter returns a different view, it replaces the old one at the same child
			// index, the header count plus the position.
			if (v != old) {
				if (old != null) {
					mContent.removeView(old);
				}
				mContent.addView(v, mHeaders.size() + i);
			}
			if (old == null) {
				mItems.add(v);
				mItemTypes.add(type);
			} else {
				mItems.set(i, v);
				mItemTypes.set(i, type);
			}
		}
		// Removes item views past the new count from the end, which keeps both lists the same
		// length.
		while (mItems.size() > count) {
			mContent.removeView(mItems.remove(mItems.size() - 1));
			mItemTypes.remove(mItemTypes.size() - 1);
		}
		updateEmptyStatus();
		mContent.requestLayout();
	}

	private void updateEmptyStatus() {
		boolean empty = mAdapter == null || mAdapter.isEmpty();
		if (mEmptyView != null) {
			mEmptyView.setVisibility(empty ? VISIBLE : GONE);
			// The grid and the empty view are shown in turn; without an empty view the grid stays
			// visible even when empty.
			setVisibility(empty ? GONE : VISIBLE);
		} else {
			setVisibility(VISIBLE);
		}
	}

	/** The scrolled child: headers, then the items in columns. */
	private class Content extends ViewGroup {

		Content(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int y = 0;
			for (View header : mHeaders) {
				if (header.getVisibility() == GONE) {
					continue;
				}
				ItemParams lp = (ItemParams) header.getLayoutParams();
				header.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						lp.leftMargin + lp.rightMargin, lp.width),
						getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						lp.topMargin + lp.bottomMargin, lp.height));
				lp.x = lp.leftMargin;
				lp.y = y + lp.topMargin;
				y += lp.topMargin + header.getMeasuredHeight() + lp.bottomMargin;
			}
			// Integer division: 721 px gives columns of 360 px, and the leftover pixel stays empty
			// at the right.
			int columnWidth = width / COLUMN_COUNT;
			int[] bottoms = new int[COLUMN_COUNT];
			for (int c = 0; c < COLUMN_COUNT; c++) {
				bottoms[c] = y;
			}
			for (View item : mItems) {
				if (item.getVisibility() == GONE) {
					continue;
				}
				ItemParams lp = (ItemParams) item.getLayoutParams();
				// Picks the column with the smallest bottom, and a tie keeps the lower index. For
				// example, bottoms 500 and 420 choose column 1, while 420 and 420 choose column 0.
				int column = 0;
				for (int c = 1; c < COLUMN_COUNT; c++) {
					if (bottoms[c] < bottoms[column]) {
						column = c;
					}
				}
				item.measure(MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth - lp.leftMargin - lp.rightMargin),
						MeasureSpec.EXACTLY),
						getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						lp.topMargin + lp.bottomMargin, lp.height));
				lp.x = column * columnWidth + lp.leftMargin;
				lp.y = bottoms[column] + lp.topMargin;
				bottoms[column] = lp.y + item.getMeasuredHeight() + lp.bottomMargin;
			}
			// The content is as tall as the longer column, or as tall as the headers alone when
			// there are no visible items.
			int height = y;
			for (int bottom : bottoms) {
				height = Math.max(height, bottom);
			}
			setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					ItemParams lp = (ItemParams) child.getLayoutParams();
					// Uses the x and y worked out in onMeasure, so layout relies on a measure
					// having run first.
					child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
				}
			}
		}

		@Override
		protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
			return p instanceof ItemParams;
		}

		@Override
		protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
			return new ItemParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
			return new ItemParams(getContext(), attrs);
		}

		@Override
		protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
			// Any params a child brings are turned into ItemParams, keeping its margins when it
			// had them, so the casts in onMeasure hold.
			return p instanceof MarginLayoutParams ? new ItemParams((MarginLayoutParams) p) : new ItemParams(p);
		}
	}

	private static class ItemParams extends ViewGroup.MarginLayoutParams {
		/**
		 * The child's position within Content, written in onMeasure and read in onLayout.
		 */
		int x;
		int y;

		ItemParams(int width, int height) {
			super(width, height);
		}

		ItemParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		ItemParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		ItemParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
