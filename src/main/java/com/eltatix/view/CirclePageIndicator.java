/*
 * Draws one circle per adapter page, three radii apart, plus a filled circle placed at
 * mCurrentPage plus mPageOffset. setViewPager makes the indicator the pager's own page-change
 * listener, and the adapter count is read from the pager at each measure and draw. The scroll
 * callbacks update the page state, redraw, and then pass the event on to the listener given to
 * setOnPageChangeListener. A pager must be bound before setCurrentItem.
 */
package com.eltatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, centred; the filled dot follows the pager while it
 * scrolls. Page-change events are forwarded to the listener set on the indicator.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mPageOffset;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mPaintPage.setStyle(Paint.Style.FILL);
		// Transparent by default, so onDraw skips the inner fill of each page circle until
		// setPageColor gives it some alpha.
		mPaintPage.setColor(0x00000000);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(0xFFDDDDDD);
		mPaintStroke.setStrokeWidth(density);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(0xFFFFFFFF);
	}

	public void setRadius(float radius) {
		mRadius = radius;
		requestLayout();
		invalidate();
	}

	public void setPageColor(int color) {
		mPaintPage.setColor(color);
		invalidate();
	}

	public void setFillColor(int color) {
		mPaintFill.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		mPaintStroke.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float width) {
		mPaintStroke.setStrokeWidth(width);
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return (mViewPager == null || mViewPager.getAdapter() == null) ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Pulls the current page back when the adapter has shrunk below it.
		if (mCurrentPage >= count) {
			mCurrentPage = count - 1;
		}
		// Dot centres are 3 radii apart, the row centred in the view.
		float spacing = mRadius * 3;
		float rowWidth = (count - 1) * spacing;
		// For example, 3 pages at a radius of 6 px make a row 36 px wide; in a 100 px view without
		// padding the centres fall at 32, 50 and 68.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// The page fill is drawn inside the stroke. With a zero stroke width the two radii are
		// equal and the outline is not drawn.
		float pageRadius = mPaintStroke.getStrokeWidth() > 0 ? mRadius - mPaintStroke.getStrokeWidth() / 2f : mRadius;
		for (int i = 0; i < count; i++) {
			float cx = left + i * spacing;
			if (mPaintPage.getAlpha() > 0) {
				canvas.drawCircle(cx, cy, pageRadius, mPaintPage);
			}
			if (pageRadius != mRadius) {
				canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
			}
		}
		// Page 1 with offset 0.5 puts the filled dot halfway between the second and third circles,
		// at left plus 1.5 spacings.
		canvas.drawCircle(left + (mCurrentPage + mPageOffset) * spacing, cy, mRadius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Matches the drawn row, 3 radii per page less one radius, plus padding and 1 px for
		// rounding; 3 pages at 6 px ask for 49 px.
		int wanted = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mRadius + 1);
		int width = resolveSize(Math.max(wanted, getSuggestedMinimumWidth()), widthMeasureSpec);
		int height = resolveSize((int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + mPaintStroke.getStrokeWidth() + 1), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager == viewPager) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		if (viewPager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = viewPager;
		// This replaces any listener set on the pager directly, so other code keeps receiving
		// events only by registering through setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		mPageOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager viewPager, int initialPosition) {
		setViewPager(viewPager);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// The measured width depends on the page count, so a new layout is requested as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page at the left edge, and positionOffset is the fraction scrolled
		// toward the next page.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While a scroll is under way, onPageScrolled moves the dot instead, so the dot does not
		// jump ahead.
		if (mPageOffset == 0) {
			mCurrentPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
