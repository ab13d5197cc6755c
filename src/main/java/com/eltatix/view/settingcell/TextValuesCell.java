/*
 * Builds a settings row with a left label, a right-aligned value area, a right arrow icon and a
 * bottom divider inside FrameLayoutFixed. The multiLines constructor flag is stored and read
 * twice: once to show or hide the second value view, and again in onMeasure to pick the fixed row
 * height. Both setTextAndValue overloads put the two value strings into the first value view,
 * joined by a newline, and the remaining setters restyle the label, the value views or the arrow.
 */
package com.eltatix.view.settingcell;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

public class TextValuesCell extends FrameLayoutFixed {

    private boolean multiline = false;
    private TextView textView;
    private TextView valueTextView1;
    private TextView valueTextView2;
    private ImageView imageView;
    /**
     * Holds the last value given to setRightIconShow; the constructor applies its initial true, so
     * the arrow starts visible.
     */
    private boolean rightIconShow = true;

    private ImageView dividerImageView;

    public TextValuesCell(Context context, boolean multiLines) {
        super(context);
        multiline = multiLines;
        textView = new TextView(context);
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        addView(textView);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.leftMargin = CommonUtil.dp(18);
        layoutParams.rightMargin = CommonUtil.dp(18);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        textView.setLayoutParams(layoutParams);

        valueTextView1 = new TextView(context);
        valueTextView1.setTextColor(0xff2f8cc9);
        valueTextView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // setLines(2) keeps this view two lines tall even when only one value is set, and the
        // newline join from setTextAndValue puts value2 on the second line.
        valueTextView1.setLines(2);
        valueTextView1.setMaxLines(2);
        valueTextView1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addView(valueTextView1);
        layoutParams = (FrameLayout.LayoutParams) valueTextView1.getLayoutParams();
        layoutParams.width = CommonUtil.dp(250);
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = CommonUtil.dp(0);
        layoutParams.rightMargin = CommonUtil.dp(37);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        valueTextView1.setLayoutParams(layoutParams);

        valueTextView2 = new TextView(context);
        valueTextView2.setTextColor(0xff2f8cc9);
        valueTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView2.setLines(1);
        valueTextView2.setMaxLines(1);
        valueTextView2.setSingleLine(true);
        valueTextView2.setGravity(Gravity.RIGHT);
        addView(valueTextView2);
        layoutParams = (FrameLayout.LayoutParams) valueTextView2.getLayoutParams();
        layoutParams.width = CommonUtil.dp(250);
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.topMargin = CommonUtil.dp(32);
        layoutParams.leftMargin = CommonUtil.dp(0);
        layoutParams.rightMargin = CommonUtil.dp(30);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        valueTextView2.setLayoutParams(layoutParams);
        // Shown only for multiline rows; GONE otherwise, so it takes no layout space.
        valueTextView2.setVisibility(multiline ? VISIBLE : GONE);

        dividerImageView = new ImageView(context);
        dividerImageView.setScaleType(ImageView.ScaleType.CENTER);
        dividerImageView.setBackgroundResource(R.drawable.me_setting_divider);
        addView(dividerImageView);
        layoutParams = (FrameLayout.LayoutParams) dividerImageView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        dividerImageView.setLayoutParams(layoutParams);

        // The arrow is added after the divider, so where they overlap the arrow draws on top.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.me_arrow_light);
        addView(imageView);

        layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = CommonUtil.dp(0);
        layoutParams.rightMargin = CommonUtil.dp(8);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        imageView.setLayoutParams(layoutParams);

        imageView.setVisibility(rightIconShow ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced with an EXACTLY spec, CommonUtil.dp(48) for single-line rows and
        // CommonUtil.dp(72) when the cell was built with multiLines, ignoring the parent's height
        // request.
        if (!multiline) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(CommonUtil.dp(48), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(CommonUtil.dp(72), MeasureSpec.EXACTLY));
        }
    }

    /**
     * A negative leftMargin hides the divider as INVISIBLE; zero or more goes through
     * CommonUtil.dp and becomes its left inset.
     */
    public void setDividerLeftMargin(int leftMargin) {
        if (leftMargin < 0) {
            dividerImageView.setVisibility(View.INVISIBLE);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dividerImageView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.leftMargin = CommonUtil.dp(leftMargin);
            dividerImageView.setLayoutParams(layoutParams);
        }
    }

    /**
     * value2 is appended after a newline only when non-empty: value "Name" with value2 "Line"
     * gives "Name\nLine", while a null or empty value2 gives just "Name". A null value becomes the
     * text "null" through string concatenation.
     */
    public void setTextAndValue(String text, String value, String value2) {
        textView.setText(text);
        valueTextView1.setText(value + (TextUtils.isEmpty(value2) ? "" : ("\n" + value2)));
    }

    /**
     * Same join as the String overload, but the label comes from a string resource id.
     */
    public void setTextAndValue(int text, String value, String value2) {
        textView.setText(text);
        valueTextView1.setText(value + (TextUtils.isEmpty(value2) ? "" : ("\n" + value2)));
    }


    /**
     * Changes both value views together; a zero or negative color_res or px leaves that property
     * as it was, and color_res is a color resource id.
     */
    public void setRightTextColorAndSize(int color_res, int px) {
        if (color_res > 0) {
            int col = getResources().getColor(color_res);
            valueTextView1.setTextColor(col);
            valueTextView2.setTextColor(col);
        }
        if (px > 0) {
            valueTextView1.setTextSize(px);
            valueTextView2.setTextSize(px);
        }
    }

    /**
     * Same skip rules as setRightTextColorAndSize, applied to the label only.
     */
    public void setTextColorAndSize(int color_res, int px) {
        if (color_res > 0) textView.setTextColor(getResources().getColor(color_res));
        if (px > 0) textView.setTextSize(px);
    }

    /**
     * Sets the label paint's fake-bold flag, which thickens strokes without switching typeface.
     */
    public void setTextBlod(boolean isBlod) {
        TextPaint tp = textView.getPaint();
        tp.setFakeBoldText(isBlod);
    }

    /**
     * Replaces the arrow drawable without touching its visibility.
     */
    public void setRightIcon(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden arrow takes no layout space.
     */
    public void setRightIconShow(boolean show) {
        this.rightIconShow = show;
        imageView.setVisibility(show ? VISIBLE : GONE);
    }

}
