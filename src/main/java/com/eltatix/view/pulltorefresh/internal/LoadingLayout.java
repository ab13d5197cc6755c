/*
 * Builds in code the header shown by the pull-to-refresh views and switches its look for each
 * state. An arrow and a spinner share one fixed square, with a label and an optional second line
 * beside them; pullToRefresh, releaseToRefresh and refreshing change the arrow, spinner and label,
 * and reset() restores the idle look. mShown remembers the last label state so the label setters
 * can update the visible text at once.
 */
package com.eltatix.view.pulltorefresh.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltatix.view.pulltorefresh.ILoadingLayout;

/**
 * The 60dp header of a pull-to-refresh view: an arrow that turns over once the pull is far enough,
 * a spinner while refreshing, a label for each state and an optional "last updated" line.
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private final ImageView mArrow;
	private final ProgressBar mProgress;
	private final TextView mLabel;
	private final TextView mSubLabel;
	/**
	 * 60dp in pixels, truncated: density 1.5 gives 90. The base view uses it as header height and
	 * as the pull threshold.
	 */
	private final int mHeight;
	private CharSequence mPullLabel = "下拉刷新";
	private CharSequence mReleaseLabel = "松开即可刷新";
	private CharSequence mRefreshingLabel = "正在刷新…";
	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;
	/**
	 * Last state passed to showLabel, one of the three STATE_ constants.
	 */
	private int mShown;

	public LoadingLayout(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		mHeight = (int) (60 * density);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		FrameLayout indicator = new FrameLayout(context);
		// Arrow and spinner stack in this fixed square, so swapping them never moves the text.
		int size = (int) (28 * density);
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(size, size);
		ilp.rightMargin = (int) (12 * density);
		row.addView(indicator, ilp);
		mArrow = new ImageView(context);
		mArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mArrow.setImageDrawable(new ArrowDrawable(density));
		indicator.addView(mArrow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(GONE);
		indicator.addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		row.addView(texts);
		mLabel = new TextView(context);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mLabel.setTextColor(0xFF666666);
		texts.addView(mLabel);
		mSubLabel = new TextView(context);
		mSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		mSubLabel.setTextColor(0xFF999999);
		mSubLabel.setVisibility(GONE);
		texts.addView(mSubLabel);
		// Runs last so the label is set and the spinner hidden before first display.
		reset();
	}

	public int getContentSize() {
		return mHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is always exactly mHeight whatever the parent offers; only the width spec passes
		// through.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
	}

	public void reset() {
		// Rotation is set at once here, while the pull and release states animate it.
		mArrow.setRotation(0);
		mArrow.setVisibility(VISIBLE);
		mProgress.setVisibility(GONE);
		showLabel(STATE_PULL);
	}

	public void pullToRefresh() {
		mArrow.animate().rotation(0).setDuration(150);
		showLabel(STATE_PULL);
	}

	public void releaseToRefresh() {
		// A half turn points the arrow up while a release would refresh.
		mArrow.animate().rotation(180).setDuration(150);
		showLabel(STATE_RELEASE);
	}

	public void refreshing() {
		// The arrow gives its place to the spinner; reset() brings it back.
		mArrow.setVisibility(INVISIBLE);
		mProgress.setVisibility(VISIBLE);
		showLabel(STATE_REFRESHING);
	}

	private void showLabel(int state) {
		mShown = state;
		// Any state other than refreshing or release shows the pull label.
		mLabel.setText(state == STATE_REFRESHING ? mRefreshingLabel : state == STATE_RELEASE ? mReleaseLabel : mPullLabel);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubLabel.setText(label);
		// A null or empty label hides the second line entirely.
		mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		// The replacement drawable is still rotated by the pull and release states.
		mArrow.setImageDrawable(drawable);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		// Re-shows the current state so a changed text appears without waiting for the next state
		// change.
		showLabel(mShown);
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		showLabel(mShown);
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
		showLabel(mShown);
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mLabel.setTypeface(tf);
		mSubLabel.setTypeface(tf);
	}

	/** A grey arrow pointing down. */
	private static class ArrowDrawable extends Drawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int mSize;

		ArrowDrawable(float density) {
			// Intrinsic size 22dp, smaller than the 28dp square it sits in.
			mSize = (int) (22 * density);
			mPaint.setColor(0xFF888888);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * density);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
		}

		@Override
		public void draw(Canvas canvas) {
			// The shaft runs down the centre from 12% to 88% of the height, and two strokes of 0.3
			// times the width form the head: in 66x66 bounds the shaft goes from 7.92 to 58.08 and
			// the head starts at (13.2, 38.28) and (52.8, 38.28).
			float w = getBounds().width();
			float h = getBounds().height();
			float cx = getBounds().left + w / 2;
			float top = getBounds().top + h * 0.12f;
			float bottom = getBounds().top + h * 0.88f;
			Path path = new Path();
			path.moveTo(cx, top);
			path.lineTo(cx, bottom);
			path.moveTo(cx - w * 0.3f, bottom - w * 0.3f);
			path.lineTo(cx, bottom);
			path.lineTo(cx + w * 0.3f, bottom - w * 0.3f);
			canvas.drawPath(path, mPaint);
		}

		@Override
		public int getIntrinsicWidth() {
			return mSize;
		}

		@Override
		public int getIntrinsicHeight() {
			return mSize;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			// Only strokes are drawn, the rest of the bounds stays transparent.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
