package com.eltatix.view.slidr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eltatix.view.slidr.model.SlidrConfig;
import com.eltatix.view.slidr.model.SlidrPosition;

/**
 * Swipe-to-close for an activity: attach puts the window's content into a frame that follows a
 * finger swiping away from the configured edge; let go past the threshold (or with a fling) and
 * the content slides off and the activity finishes, otherwise it slides back.
 */
public final class Slidr {

	private Slidr() {
	}

	public static void attach(Activity activity, SlidrConfig config) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeViewAt(0);
		SliderFrame frame = new SliderFrame(activity, content, config);
		// The window background moves onto the content, so what lies behind shows as it slides.
		Drawable background = decor.getBackground();
		if (background != null && content.getBackground() == null) {
			decor.setBackgroundDrawable(null);
			content.setBackgroundDrawable(background);
		}
		decor.addView(frame, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private static class SliderFrame extends FrameLayout {
		private final Activity mActivity;
		private final View mContent;
		private final SlidrConfig mConfig;
		private final int mTouchSlop;
		private final int mMinFling;
		private VelocityTracker mVelocity;
		private float mDownX, mDownY;
		private boolean mDragging;
		private boolean mEdgeDown;

		SliderFrame(Activity activity, View content, SlidrConfig config) {
			super(activity);
			mActivity = activity;
			mContent = content;
			mConfig = config;
			ViewConfiguration vc = ViewConfiguration.get(activity);
			mTouchSlop = vc.getScaledTouchSlop();
			mMinFling = vc.getScaledMinimumFlingVelocity() * 4;
			addView(content);
		}

		private boolean horizontal() {
			return mConfig.getPosition() == SlidrPosition.LEFT || mConfig.getPosition() == SlidrPosition.RIGHT;
		}

		/** +1 when the content moves towards positive x/y, as for LEFT and TOP. */
		private int sign() {
			return mConfig.getPosition() == SlidrPosition.LEFT || mConfig.getPosition() == SlidrPosition.TOP ? 1 : -1;
		}

		private int range() {
			return horizontal() ? getWidth() : getHeight();
		}

		private float offset() {
			return horizontal() ? mContent.getTranslationX() : mContent.getTranslationY();
		}

		private void setOffset(float offset) {
			if (horizontal()) {
				mContent.setTranslationX(offset);
			} else {
				mContent.setTranslationY(offset);
			}
			invalidate();
		}

		private boolean inEdge(MotionEvent ev) {
			float size = mConfig.getTouchSize();
			if (size <= 0) {
				return true;
			}
			switch (mConfig.getPosition()) {
			case LEFT:
				return ev.getX() <= size;
			case RIGHT:
				return ev.getX() >= getWidth() - size;
			case TOP:
				return ev.getY() <= size;
			default:
				return ev.getY() >= getHeight() - size;
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mEdgeDown = inEdge(ev);
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mEdgeDown && !mDragging) {
					float along = (horizontal() ? ev.getX() - mDownX : ev.getY() - mDownY) * sign();
					float across = Math.abs(horizontal() ? ev.getY() - mDownY : ev.getX() - mDownX);
					if (along > mTouchSlop && along > across) {
						mDragging = true;
						mDownX = ev.getX();
						mDownY = ev.getY();
					}
				}
				break;
			}
			return mDragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (mVelocity == null) {
				mVelocity = VelocityTracker.obtain();
			}
			mVelocity.addMovement(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Reached only when no child took the touch.
				return mEdgeDown;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging) {
					onInterceptTouchEvent(ev);
				} else {
					float moved = horizontal() ? ev.getX() - mDownX : ev.getY() - mDownY;
					setOffset(sign() * Math.max(0, Math.min(range(), moved * sign())));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mVelocity.computeCurrentVelocity(1000);
					float v = (horizontal() ? mVelocity.getXVelocity() : mVelocity.getYVelocity()) * sign();
					boolean close = Math.abs(offset()) > range() * mConfig.getDistanceThreshold() || v > mMinFling;
					settle(close && ev.getActionMasked() == MotionEvent.ACTION_UP);
				}
				mDragging = false;
				mVelocity.recycle();
				mVelocity = null;
				return true;
			}
			return true;
		}

		private void settle(final boolean close) {
			ValueAnimator animator = ValueAnimator.ofFloat(offset(), close ? sign() * range() : 0);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setOffset((Float) animation.getAnimatedValue());
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (close) {
						mActivity.finish();
						mActivity.overridePendingTransition(0, 0);
					}
				}
			});
			animator.start();
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Dims what shows behind the content, less the further it has slid.
			float fraction = range() == 0 ? 0 : Math.abs(offset()) / range();
			if (fraction > 0) {
				canvas.drawColor(((int) (0x99 * (1 - fraction)) << 24));
			}
			super.dispatchDraw(canvas);
		}
	}
}
