/*
 * Wraps a scrollable view T below a loading header and turns a downward drag at the view's start
 * into a refresh. The header is placed above the top edge by a negative top padding, and pulling
 * scrolls this whole layout to negative Y values to uncover it. onInterceptTouchEvent spots a drag
 * that begins while isReadyForPull() holds, then onTouchEvent converts finger distance into scroll
 * and moves mState between pull, release and refreshing through setState. setState updates the
 * header and calls the onRefreshing/onReset hooks that subclasses override. Scroll animations go
 * through one ValueAnimator, and starting a new one cancels the old.
 */
package com.eltatix.view.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.eltatix.view.pulltorefresh.internal.EmptyViewMethodAccessor;
import com.eltatix.view.pulltorefresh.internal.LoadingLayout;

/**
 * Pull-to-refresh around a scrollable view T. The loading header sits just above the view; when
 * the view is scrolled to its start, pulling down drags both (at half the finger's speed) and
 * uncovers the header. Released beyond the header's height, the view starts refreshing: the
 * header stays with a spinner and the OnRefreshListener is called until onRefreshComplete();
 * released earlier, it springs back.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START;

		/** Older name of PULL_FROM_START. */
		public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/**
	 * Finger distance is divided by this: a 240px drag scrolls the header 120px.
	 */
	private static final float FRICTION = 2.0f;
	private static final int SMOOTH_SCROLL_DURATION = 200;
	/**
	 * mState moves only through setState, so each header update and hook runs on every change.
	 */
	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	/**
	 * Public and set once in the constructor; subclasses read it directly in their hooks.
	 */
	public T mRefreshableView;
	private final FrameLayout mRefreshableViewWrapper;
	private final LoadingLayout mHeaderLayout;
	private View mEmptyView;
	private Mode mMode = Mode.PULL_FROM_START;
	private int mState = STATE_RESET;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private final int mTouchSlop;
	private float mInitialX, mInitialY, mLastY;
	private boolean mIsBeingDragged;
	private ValueAnimator mScrollAnimator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Created before createRefreshableView so getHeaderSize() already works when the subclass
		// builds its view.
		mHeaderLayout = new LoadingLayout(context);
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The header gets a fixed height equal to its content size; the wrapper (height 0, weight
		// 1) then fills all remaining height below it.
		super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, getHeaderSize()));
		super.addView(mRefreshableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// The header is laid out above the top edge and only shows when scrolled into view.
		setPadding(getPaddingLeft(), -getHeaderSize(), getPaddingRight(), getPaddingBottom());
	}

	/** Builds the wrapped view; called from the constructor, before subclass fields are set. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True while the wrapped view shows its start, so a pull may begin. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	protected final int getHeaderSize() {
		return mHeaderLayout.getContentSize();
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return mHeaderLayout;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	protected final void notifyLastItemVisible() {
		if (mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
	}

	private boolean isRefreshing() {
		return mState == STATE_REFRESHING;
	}

	/** Ends a refresh: the header slides away. */
	public final void onRefreshComplete() {
		// Does nothing unless a refresh is running, so an extra call is harmless.
		if (isRefreshing()) {
			setState(STATE_RESET);
		}
	}

	/**
	 * Shows newEmptyView over the wrapped view while the adapter is empty. The view is taken out
	 * of any parent it has.
	 */
	public final void setEmptyView(View newEmptyView) {
		if (mEmptyView != null) {
			mRefreshableViewWrapper.removeView(mEmptyView);
		}
		if (newEmptyView != null) {
			// Made clickable so the empty view consumes taps itself.
			newEmptyView.setClickable(true);
			ViewParent parent = newEmptyView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(newEmptyView);
			}
			mRefreshableViewWrapper.addView(newEmptyView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// A null newEmptyView still reaches the wrapped view here, which clears its empty view.
		if (mRefreshableView instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
		}
		mEmptyView = newEmptyView;
	}

	private void setState(int state) {
		// mState is set before the callbacks, so onReset, onRefreshing and the listener already
		// see the new state.
		mState = state;
		switch (state) {
		case STATE_RESET:
			onReset();
			break;
		case STATE_PULL_TO_REFRESH:
			mHeaderLayout.pullToRefresh();
			break;
		case STATE_RELEASE_TO_REFRESH:
			mHeaderLayout.releaseToRefresh();
			break;
		case STATE_REFRESHING:
			mHeaderLayout.refreshing();
			onRefreshing();
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			}
			break;
		}
	}

	/** Refreshing starts: by default the header stays fully in view. */
	protected void onRefreshing() {
		// Scrolling to minus the header height shows the whole header.
		smoothScrollTo(-getHeaderSize());
	}

	/** Back to rest: the header slides out of view. */
	protected void onReset() {
		mIsBeingDragged = false;
		smoothScrollTo(0, true);
	}

	protected final void setHeaderScroll(int value) {
		// Scroll is kept in [-max, 0], where max is the larger of the header size and half the
		// view height: with height 1000 and header 180, max is 500, so -600 becomes -500 and 20
		// becomes 0.
		int max = Math.max(getHeaderSize(), Math.round(getHeight() / FRICTION));
		scrollTo(0, Math.max(-max, Math.min(0, value)));
	}

	protected final void smoothScrollTo(int y) {
		smoothScrollTo(y, false);
	}

	private void smoothScrollTo(int y, final boolean resetHeader) {
		// Only one scroll animation runs; a new target replaces the old instead of both moving the
		// view.
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
		mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderScroll((Integer) animation.getAnimatedValue());
				// The header returns to its idle look only once fully hidden, and only if no new
				// pull changed the state meanwhile.
				if (resetHeader && animation.getAnimatedFraction() >= 1f && mState == STATE_RESET) {
					mHeaderLayout.reset();
				}
			}
		});
		mScrollAnimator.start();
	}

	/**
	 * A drag needs a downward move beyond the touch slop that is more vertical than horizontal:
	 * with slop 16, dy 20 and dx 5 starts one, dy 20 and dx 25 does not. mIsBeingDragged is never
	 * cleared here.
	 */
	private boolean startsDrag(MotionEvent event) {
		float dy = event.getY() - mInitialY;
		float dx = event.getX() - mInitialX;
		if (dy > mTouchSlop && dy > Math.abs(dx)) {
			mLastY = event.getY();
			mIsBeingDragged = true;
			// The finger takes over from any running spring-back.
			if (mScrollAnimator != null) {
				mScrollAnimator.cancel();
			}
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While disabled or refreshing, every event goes to the wrapped view.
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once dragging, all later events are taken and handled by onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		// The down event is only recorded, never taken, so children still receive it.
		if (action == MotionEvent.ACTION_DOWN) {
			mInitialX = event.getX();
			mInitialY = mLastY = event.getY();
			mIsBeingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE && isReadyForPull()) {
			startsDrag(event);
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the down; the pull is accepted only at the view's start.
			if (!isReadyForPull()) {
				return false;
			}
			mInitialX = event.getX();
			mInitialY = mLastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// A drag can also start here, when the down came to this layout directly rather than
			// through interception.
			if (!mIsBeingDragged && !(isReadyForPull() && startsDrag(event))) {
				return true;
			}
			mLastY = event.getY();
			// Only downward travel counts: initial Y 100 and current Y 340 give min(-240, 0) / 2 =
			// -120.
			int scroll = Math.round(Math.min(mInitialY - mLastY, 0) / FRICTION);
			setHeaderScroll(scroll);
			// With a 180px header, a scroll of -120 stays in pull state and -200 switches to
			// release state.
			int state = -scroll > getHeaderSize() ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
			// Skips the rest position and repeated states, so header animations run once per
			// change.
			if (scroll != 0 && state != mState) {
				setState(state);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mIsBeingDragged) {
				return false;
			}
			mIsBeingDragged = false;
			// Refresh only on a real ACTION_UP past the threshold with a listener set; a cancel or
			// a short pull springs back.
			boolean refresh = mState == STATE_RELEASE_TO_REFRESH && mOnRefreshListener != null
					&& event.getActionMasked() == MotionEvent.ACTION_UP;
			setState(refresh ? STATE_REFRESHING : STATE_RESET);
			return true;
		}
		return false;
	}
}
