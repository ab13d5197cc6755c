package com.eltatix.view.settingcell;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 40dp section header of the settings lists: a small label on the left and an optional image on
 * the right.
 */
public class HeaderCell extends FrameLayoutFixed {

	private final TextView textView;
	private final ImageView rightImageView;
	private final float density;

	public HeaderCell(Context context) {
		super(context);
		density = getResources().getDisplayMetrics().density;

		textView = new TextView(context);
		textView.setTextColor(0xFF8A8A8A);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		textView.setSingleLine(true);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.leftMargin = dp(18);
		lp.rightMargin = dp(18);
		addView(textView, lp);

		rightImageView = new ImageView(context);
		rightImageView.setScaleType(ImageView.ScaleType.CENTER);
		rightImageView.setVisibility(GONE);
		LayoutParams ilp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		ilp.rightMargin = dp(18);
		addView(rightImageView, ilp);
	}

	private int dp(float value) {
		// Rounds up: 40dp at density 1.33 is 53.2, which gives 54.
		return (int) Math.ceil(density * value);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is always 40dp, whatever the parent offers.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(40), MeasureSpec.EXACTLY));
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	/**
	 * textColor is a colour resource id and textSize is in sp; 0 or less leaves that one as it is.
	 */
	public void setTextColorAndSize(int textColor, int textSize) {
		// Resource ids are positive, so 0 means leave the colour as it is.
		if (textColor > 0) {
			textView.setTextColor(getResources().getColor(textColor));
		}
		if (textSize > 0) {
			// The one-argument setTextSize takes sp.
			textView.setTextSize(textSize);
		}
	}

	public void setTextBlod(boolean isBlod) {
		// Changing the paint does not redraw by itself, hence the invalidate.
		textView.getPaint().setFakeBoldText(isBlod);
		textView.invalidate();
	}

	/** Shows the image at the right end; 0 or less hides it. */
	public void setRightImg(int resId) {
		if (resId > 0) {
			rightImageView.setImageResource(resId);
			rightImageView.setVisibility(VISIBLE);
		} else {
			rightImageView.setVisibility(GONE);
		}
	}
}
