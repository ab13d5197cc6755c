package com.eltatix.view.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Layout of two children: the first fills the space above the collapsed panel, the second is the
 * panel, of which panelHeight px show at the bottom while collapsed. Dragging the panel up slides
 * it over the first child until it shows whole (expanded); let go, it settles open or closed,
 * whichever is nearer or flung towards. A panel whose content can still scroll up is only dragged
 * down once that content is at its top.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		/** slideOffset runs from 0 (collapsed) to 1 (expanded). */
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		void onPanelAnchored(View panel);

		void onPanelHidden(View panel);
	}

	private int mPanelHeight;
	private boolean mSlidingEnabled = true;
	private float mSlideOffset;
	private boolean mExpanded;
	private PanelSlideListener mListener;
	private final int mTouchSlop;
	private final int mMinFling;
	private float mDownX, mDownY, mLastY;
	private boolean mDownOnPanel;
	private boolean mDragging;
	private VelocityTracker mVelocity;
	private ValueAnimator mAnimator;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPanelHeight = (int) (68 * getResources().getDisplayMetrics().density);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity() * 4;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mListener = listener;
	}

	/** With sliding off, the panel stays where it is and touches go to its content. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/** The part of the panel shown while collapsed, in px. */
	public void setPanelHeight(int height) {
		mPanelHeight = height;
		requestLayout();
	}

	private View panel() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int collapsedTop() {
		return getHeight() - getPaddingBottom() - Math.min(mPanelHeight, getHeight());
	}

	private int slideRange() {
		View panel = panel();
		return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - Math.min(mPanelHeight, getHeight()));
	}

	private int panelTop() {
		return collapsedTop() - (int) (mSlideOffset * slideRange());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int innerWidth = width - getPaddingLeft() - getPaddingRight();
		int innerHeight = height - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount() && i < 2; i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			int available = i == 0 ? Math.max(0, innerHeight - mPanelHeight) : innerHeight;
			int heightSpec;
			if (i == 0 || lp.height == LayoutParams.MATCH_PARENT) {
				heightSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
			} else if (lp.height == LayoutParams.WRAP_CONTENT) {
				heightSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
			} else {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.min(lp.height, available), MeasureSpec.EXACTLY);
			}
			child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		if (getChildCount() > 0) {
			View main = getChildAt(0);
			main.layout(left, getPaddingTop(), left + main.getMeasuredWidth(), getPaddingTop() + main.getMeasuredHeight());
		}
		View panel = panel();
		if (panel != null) {
			int top = panelTop();
			panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
		}
	}

	private void setSlideOffset(float offset) {
		View panel = panel();
		if (panel == null) {
			return;
		}
		mSlideOffset = Math.max(0, Math.min(1, offset));
		panel.offsetTopAndBottom(panelTop() - panel.getTop());
		invalidate();
		if (mListener != null) {
			mListener.onPanelSlide(panel, mSlideOffset);
		}
	}

	private void settle(final boolean expand) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mSlideOffset, expand ? 1f : 0f);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setSlideOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled && expand != mExpanded) {
					mExpanded = expand;
					if (mListener != null) {
						if (expand) {
							mListener.onPanelExpanded(panel());
						} else {
							mListener.onPanelCollapsed(panel());
						}
					}
				}
			}
		});
		mAnimator.start();
	}

	private static boolean canScrollUp(View v, float x, float y) {
		if (v.canScrollVertically(-1)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				float cx = x + group.getScrollX() - child.getLeft();
				float cy = y + group.getScrollY() - child.getTop();
				if (child.getVisibility() == VISIBLE && cx >= 0 && cx < child.getWidth() && cy >= 0
						&& cy < child.getHeight() && canScrollUp(child, cx, cy)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View panel = panel();
		if (!mSlidingEnabled || panel == null || slideRange() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = mLastY = ev.getY();
			mDownOnPanel = mDownY >= panel.getTop() && mDownY < panel.getBottom();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownOnPanel && !mDragging) {
				float dy = ev.getY() - mDownY;
				if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
					boolean open = mSlideOffset >= 1f;
					// An open panel is dragged down only once its content is at the top, and never up.
					if (!open || (dy > 0 && !canScrollUp(panel, mDownX - panel.getLeft(), mDownY - panel.getTop()))) {
						mDragging = true;
						mLastY = ev.getY();
						if (mAnimator != null) {
							mAnimator.cancel();
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled || panel() == null || slideRange() == 0) {
			return false;
		}
		if (mVelocity == null) {
			mVelocity = VelocityTracker.obtain();
		}
		mVelocity.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onInterceptTouchEvent(ev);
			return mDownOnPanel;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				onInterceptTouchEvent(ev);
			} else {
				setSlideOffset(mSlideOffset + (mLastY - ev.getY()) / slideRange());
				mLastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mVelocity.computeCurrentVelocity(1000);
				float v = -mVelocity.getYVelocity();
				settle(Math.abs(v) > mMinFling ? v > 0 : mSlideOffset > 0.5f);
			}
			mDragging = false;
			mVelocity.recycle();
			mVelocity = null;
			return true;
		}
		return true;
	}
}
