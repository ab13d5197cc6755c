package com.eltatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of a waterfall cell: it takes the width it is given and a height that keeps the
 * picture's aspect ratio mWidth:mHeight, which callers set before loading the picture, so the
 * cell has its final height before the picture arrives.
 */
public class StaggeredImageView extends ImageView {

	/**
	 * The picture's own size. Both must be above 0 for the aspect ratio to be used.
	 */
	public int mWidth;
	public int mHeight;

	public StaggeredImageView(Context context) {
		super(context);
	}

	public StaggeredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StaggeredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no ratio set, or no width given to scale from, the normal ImageView measuring is
		// used.
		if (mWidth <= 0 || mHeight <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// A long keeps width * mHeight from overflowing an int. For example, width 540 with a
		// 600x900 picture gives a height of 810.
		setMeasuredDimension(width, (int) ((long) width * mHeight / mWidth));
	}
}
