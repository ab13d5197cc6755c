/*
 * Builds a settings row in code from a left label, an optional left icon, a right-side value text
 * or value image, a right arrow and a bottom divider, all stacked in one FrameLayout and placed by
 * margins and gravity. The constructor creates every child once, and the setText* methods then
 * choose which right-side children are visible for each row style, so the last such call decides
 * what the row shows. Horizontal placement depends on hard-coded dp margins that fit together:
 * label right margin 71, value right margin 46, arrow right margin 8. Changing one usually means
 * adjusting the others. onMeasure forces the height to 48dp whatever the parent asks.
 */
package com.eltatix.view.settingcell;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class TextCell extends FrameLayout {

	/**
	 * Main label. It fills the cell, and its margins keep its text clear of the left icon and the
	 * right-side views.
	 */
	private TextView textView;
    private TextView valueTextView;
	private ImageView iconView; //左边图标
	private ImageView imageView; //右边箭头
	private ImageView valueImageView; //右边图标
    private ImageView dividerImageView; //分割线
    /**
     * Shared flag written by both setRightIconShow and setArrowShow. It is read in the
     * constructor, where it is still true, and when setTextAndValueDrawable(int, int) decides
     * whether the arrow shows.
     */
    private boolean rightIconShow = true; //右边图标是否显示
    /**
     * Only stored by setLeftIconShow. The constructor decides the icon's first visibility from
     * iconRes, not from this flag.
     */
    private boolean leftIconShow = true; //左边图标是否显示

	/**
	 * iconRes is a drawable resource id. Any value <= 0 means no left icon, so iconView is GONE
	 * and the label moves in.
	 */
	public TextCell(Context context, int iconRes) {
		super(context);
        // Example: a real icon id gives a 40dp label margin, leaving room for the icon placed at
        // 18dp. iconRes 0 gives 18dp, the same inset the icon would have had.
        int left = (iconRes > 0) ? 40 : 18;

		textView = new TextView(context);
		textView.setTextColor(0xFF745F54);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		addView(textView);
		// addView has already attached FrameLayout.LayoutParams, so the cast holds and the params
		// are edited in place, then reapplied.
		LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.MATCH_PARENT;
		layoutParams.leftMargin = CommonUtil.dp(left);
		// The 71dp right margin keeps the label's text out of the area used by the value views
		// (46dp inset) and the arrow (8dp inset). Long labels are cut with an ellipsis at the end.
		layoutParams.rightMargin = CommonUtil.dp(71);
		// With MATCH_PARENT width this gravity does not move the label. Text alignment comes from
		// the setGravity call above.
		layoutParams.gravity = Gravity.RIGHT;
		textView.setLayoutParams(layoutParams);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        if(iconRes > 0) iconView.setImageResource(iconRes);
        addView(iconView);
        LayoutParams headImagelayoutParams = (LayoutParams) iconView.getLayoutParams();
        headImagelayoutParams.width = LayoutParams.WRAP_CONTENT;
        headImagelayoutParams.height = LayoutParams.WRAP_CONTENT;
        headImagelayoutParams.leftMargin = CommonUtil.dp(18);
        headImagelayoutParams.rightMargin = CommonUtil.dp(0);
        headImagelayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(headImagelayoutParams);
        iconView.setVisibility(iconRes > 0 ? View.VISIBLE : View.GONE);

        // Right-aligned value text used by setTextAndValue, setTextAndHint and
        // setTextAndValueIcon. Its 46dp right inset places it left of the arrow.
        valueTextView = new TextView(context);
        valueTextView.setTextColor(0xFF2F8CC9);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setLines(1);
        valueTextView.setMaxLines(1);
        valueTextView.setSingleLine(true);
        valueTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(valueTextView);
        LayoutParams layoutParams1 = (LayoutParams) valueTextView.getLayoutParams();
        layoutParams1.width = LayoutParams.WRAP_CONTENT;
        layoutParams1.height = LayoutParams.MATCH_PARENT;
        layoutParams1.leftMargin = CommonUtil.dp(0);
        layoutParams1.rightMargin = CommonUtil.dp(46);
        layoutParams1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        valueTextView.setLayoutParams(layoutParams1);

		//右边箭头
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.me_arrow_light);
        addView(imageView);
        LayoutParams itemImagelayoutParams = (LayoutParams) imageView.getLayoutParams();
        itemImagelayoutParams.width = LayoutParams.WRAP_CONTENT;
        itemImagelayoutParams.height = LayoutParams.WRAP_CONTENT;
        itemImagelayoutParams.leftMargin = CommonUtil.dp(0);
        itemImagelayoutParams.rightMargin = CommonUtil.dp(8);
        itemImagelayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(itemImagelayoutParams);
        // rightIconShow is still its initial true here, so the arrow starts visible.
        imageView.setVisibility(rightIconShow ? VISIBLE : GONE);
        //右边图标
        valueImageView = new ImageView(context);
        // Shares the 46dp right inset with valueTextView. No setText* method shows both of these
        // at once.
        valueImageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(valueImageView);
        LayoutParams valueImageParams = (LayoutParams) valueImageView.getLayoutParams();
        valueImageParams.width = LayoutParams.WRAP_CONTENT;
        valueImageParams.height = LayoutParams.WRAP_CONTENT;
        valueImageParams.leftMargin = CommonUtil.dp(24);
        valueImageParams.rightMargin = CommonUtil.dp(46);
        valueImageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        valueImageView.setLayoutParams(valueImageParams);
        //分割线
        dividerImageView = new ImageView(context);
        dividerImageView.setScaleType(ImageView.ScaleType.CENTER);
        // The divider is drawn as a background, so under WRAP_CONTENT its height comes from that
        // drawable. BOTTOM gravity pins it to the lower edge.
        dividerImageView.setBackgroundResource(R.drawable.me_setting_divider);
        addView(dividerImageView);
        LayoutParams dividerImageViewParams = (LayoutParams) dividerImageView.getLayoutParams();
        dividerImageViewParams.width = LayoutParams.MATCH_PARENT;
        dividerImageViewParams.height = LayoutParams.WRAP_CONTENT;
        dividerImageViewParams.gravity = Gravity.BOTTOM;
        dividerImageView.setLayoutParams(dividerImageViewParams);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's height spec and measures the cell at exactly 48dp. The width spec
		// passes through unchanged.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(CommonUtil.dp(48), MeasureSpec.EXACTLY));
	}

    /**
     * margin is in dp. For example, 0 runs the divider full width and 56 indents it 56dp. A
     * negative value sets it INVISIBLE and leaves its params alone, and this method never sets it
     * back to VISIBLE.
     */
    public void setDividerLeftMargin(int margin){
        //负数表示隐藏
        if (margin < 0) {
            dividerImageView.setVisibility(View.INVISIBLE);
            return;
        }
        LayoutParams layoutParams = (LayoutParams) dividerImageView.getLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.leftMargin = CommonUtil.dp(margin);
        dividerImageView.setLayoutParams(layoutParams);
    }

    /**
     * textColor is a color resource id resolved through getResources().getColor, not an ARGB
     * value.
     */
    public void setTextColor(int textColor){
        textView.setTextColor(getResources().getColor(textColor));
    }

	/**
	 * Plain-label style: the arrow is shown and both value views are hidden. The left icon is not
	 * touched.
	 */
	public void setText(String text) {
		textView.setText(text);
        imageView.setVisibility(View.VISIBLE);
        valueTextView.setVisibility(View.GONE);
        valueImageView.setVisibility(View.GONE);
	}

	/**
	 * Same as setText, but it also replaces the arrow image with rightIcon, a drawable resource
	 * id.
	 */
	public void setTextAndRightIcon(String text, int rightIcon) {
		textView.setText(text);
		imageView.setImageResource(rightIcon);
        imageView.setVisibility(View.VISIBLE);
        valueTextView.setVisibility(View.GONE);
        valueImageView.setVisibility(View.GONE);
	}

    /**
     * Label-with-value style: the value text and arrow are shown, and the value image is hidden.
     */
    public void setTextAndValue(String text, String value) {
        textView.setText(text);
        valueTextView.setText(value);
        valueTextView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        valueImageView.setVisibility(View.GONE);
    }

    /**
     * Image-value style: the drawable sits at the 46dp inset, and the arrow is hidden whatever
     * rightIconShow holds.
     */
    public void setTextAndValueDrawable(String text, Drawable drawable) {
        textView.setText(text);
        valueImageView.setVisibility(View.VISIBLE);
        valueImageView.setImageDrawable(drawable);
        valueTextView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

	public void setText(int textRes) {
		textView.setText(textRes);
        imageView.setVisibility(View.VISIBLE);
        valueTextView.setVisibility(View.GONE);
        valueImageView.setVisibility(View.GONE);
	}
    /**
     * The single-argument setTextSize treats size as sp.
     */
    public void setTextSize(float size){
        textView.setTextSize(size);
    }

    /**
     * Toggles synthetic bold on the label's own paint, so the typeface itself stays unchanged.
     */
    public void setTextBlod(boolean isBlod){
        TextPaint tp = textView.getPaint();

        tp.setFakeBoldText(isBlod);
    }

    /**
     * logo_image goes to setText, so it is a string resource id. headImgRes > 0 shows that image
     * as the left icon; otherwise the icon becomes INVISIBLE. The label margin and the arrow's
     * visibility are left as they were.
     */
    public void setTextAndIcon(int logo_image, int headImgRes) {
		textView.setText(logo_image);
        if (headImgRes > 0) {
            iconView.setImageResource(headImgRes);
            iconView.setVisibility(View.VISIBLE);
        }else {
            iconView.setVisibility(View.INVISIBLE);
        }
        valueTextView.setVisibility(View.GONE);
        valueImageView.setVisibility(View.GONE);
	}

	public void setTextAndRightIcon(int textRes, int iconResId) {
		textView.setText(textRes);
		imageView.setImageResource(iconResId);
        imageView.setVisibility(View.VISIBLE);
        valueTextView.setVisibility(View.GONE);
        valueImageView.setVisibility(View.GONE);
	}

    /**
     * Only swaps the arrow drawable. Visibility is not changed.
     */
    public void setRightIcon(int iconResId) {
        imageView.setImageResource(iconResId);
    }

	public void setTextAndValue(int text, String value) {
		textView.setText(text);
        valueTextView.setText(value);
        valueTextView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        valueImageView.setVisibility(View.GONE);
	}

    /**
     * value becomes a hint, which shows only while the value text is empty. Text set earlier by
     * setTextAndValue still wins over it.
     */
    public void setTextAndHint(int text, String value) {
        textView.setText(text);
        valueTextView.setHint(value);
        valueTextView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        valueImageView.setVisibility(View.GONE);
    }

    /**
     * value is a string resource id here, not a number to print.
     */
    public void setTextAndValue(int text, int value) {
        textView.setText(text);
        valueTextView.setText(value);
        valueTextView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        valueImageView.setVisibility(View.GONE);
    }

	/**
	 * value is set as a hint. iconRes is applied as the left icon with no > 0 check and is made
	 * VISIBLE.
	 */
	public void setTextAndValueIcon(int textRes, String value, int iconRes){
		textView.setText(textRes);
        valueTextView.setHint(value);
        valueTextView.setVisibility(View.VISIBLE);
        iconView.setImageResource(iconRes);
        iconView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        valueImageView.setVisibility(View.GONE);
	}

    /**
     * 设置TextView的情况
     * @param textRes 第一个TextView的值
     * @param value 第二个Textview的值
     * @param margin 大于0时设置第一个textview的左边距为margin并隐藏右边箭头
     */
    public void setTextAndValue(int textRes, String value, int margin) {
        // Example: margin 18 puts the label 18dp from the left and hides the arrow, while the
        // value text keeps its 46dp inset. margin 0 leaves the normal value layout with the arrow
        // shown.
        setTextAndValue(textRes, value);
        if(margin > 0){
            LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin = CommonUtil.dp(margin);
            layoutParams.rightMargin = CommonUtil.dp(71);
            layoutParams.gravity = Gravity.RIGHT;
            textView.setLayoutParams(layoutParams);
            imageView.setVisibility(GONE);
        }
    }

    /**
     * 设置textView的边距
     */
    public void setTextMargin(int top, int left, int bottom, int right) {
        // All values are in dp. The order is top, left, bottom, right, unlike setLeftIconMargin,
        // which takes left, top, right, bottom.
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.leftMargin = CommonUtil.dp(left);
        layoutParams.rightMargin = CommonUtil.dp(right);
        layoutParams.topMargin = CommonUtil.dp(top);
        layoutParams.bottomMargin = CommonUtil.dp(bottom);
        layoutParams.gravity = Gravity.RIGHT;
        textView.setLayoutParams(layoutParams);
    }

    /**
     * 设置左边图标的位置
     */
    public void setLeftIconMargin(int left, int top, int right, int bottom) {
        // Values are in dp. Gravity stays left and vertically centred, so unequal top and bottom
        // margins shift the icon off centre.
        LayoutParams headImagelayoutParams = (LayoutParams) iconView.getLayoutParams();
        headImagelayoutParams.width = LayoutParams.WRAP_CONTENT;
        headImagelayoutParams.height = LayoutParams.WRAP_CONTENT;
        headImagelayoutParams.leftMargin = CommonUtil.dp(left);
        headImagelayoutParams.rightMargin = CommonUtil.dp(right);
        headImagelayoutParams.topMargin = CommonUtil.dp(top);
        headImagelayoutParams.bottomMargin = CommonUtil.dp(bottom);
        headImagelayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(headImagelayoutParams);
    }

    /**
     * Unlike the String overload, this one keeps the arrow visible beside the image.
     */
    public void setTextAndValueDrawable(int text, Drawable drawable) {
        textView.setText(text);
        valueImageView.setVisibility(View.VISIBLE);
        valueImageView.setImageDrawable(drawable);
        valueTextView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
    }

    public void setTextAndValueDrawable(int text, int drawable) {
        textView.setText(text);
        valueImageView.setVisibility(View.VISIBLE);
        valueImageView.setImageResource(drawable);
        valueTextView.setVisibility(View.GONE);
        // Follows whichever of setRightIconShow or setArrowShow last wrote the flag.
        imageView.setVisibility(rightIconShow ? VISIBLE : GONE);
    }

    public boolean isRightIconShow() {
        return rightIconShow;
    }

    /**
     * Shows or hides valueImageView, not the arrow. It also changes the flag that
     * setTextAndValueDrawable(int, int) reads for the arrow.
     */
    public void setRightIconShow(boolean rightIconShow) {
        this.rightIconShow = rightIconShow;
        valueImageView.setVisibility(rightIconShow ? VISIBLE : GONE);
    }

    public boolean isLeftIconShow() {
        return leftIconShow;
    }

    /**
     * Hiding the icon does not move the label. Its left margin stays as set by the constructor or
     * setTextMargin.
     */
    public void setLeftIconShow(boolean leftIconShow) {
        this.leftIconShow = leftIconShow;
        iconView.setVisibility(leftIconShow ? VISIBLE : GONE);
    }

    /**
     * 设置右边的图标右对齐(右边距为0)
     */
    public void setRightIconRight() {
        // Drops the arrow's 8dp inset to 0 so it sits at the right edge. The value views keep
        // their own insets.
        LayoutParams imagePara = (LayoutParams) imageView.getLayoutParams();
        imagePara.width = LayoutParams.WRAP_CONTENT;
        imagePara.height = LayoutParams.WRAP_CONTENT;
        imagePara.rightMargin = CommonUtil.dp(0);
        imagePara.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imagePara);
    }


    /**
     * Returns the arrow view itself, so callers can change it outside the visibility logic of the
     * setters.
     */
    public ImageView getRightIcon() {
        return imageView;
    }

    /**
     * Hiding the arrow moves valueTextView to an 18dp right inset. Showing it moves valueTextView
     * to 37dp, not back to the constructor's 46dp. Both branches switch valueTextView's height to
     * WRAP_CONTENT.
     */
    public void setArrowShow(boolean arrowShow) {
        this.rightIconShow = arrowShow;
        imageView.setVisibility(arrowShow ? VISIBLE : GONE);
        if (!arrowShow) {
            //右边的valueTextView重新设置
            LayoutParams layoutParams1 = (LayoutParams) valueTextView.getLayoutParams();
            layoutParams1.width = LayoutParams.WRAP_CONTENT;
            layoutParams1.height = LayoutParams.WRAP_CONTENT;
            layoutParams1.leftMargin = CommonUtil.dp(0);
            layoutParams1.rightMargin = CommonUtil.dp(18);
            layoutParams1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            valueTextView.setLayoutParams(layoutParams1);
            // Only an image visible at this moment is moved. One shown later by
            // setTextAndValueDrawable keeps its 46dp inset, and the show branch never moves it
            // back.
            if (valueImageView.getVisibility() == VISIBLE) {
                //右边valueImageView重新设置
                LayoutParams valueImageParams = (LayoutParams) valueImageView.getLayoutParams();
                valueImageParams.width = LayoutParams.WRAP_CONTENT;
                valueImageParams.height = LayoutParams.WRAP_CONTENT;
                valueImageParams.leftMargin = CommonUtil.dp(0);
                valueImageParams.rightMargin = CommonUtil.dp(18);
                valueImageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                valueImageView.setLayoutParams(valueImageParams);
            }
        } else {
            //右边的valueTextView重新设置
            LayoutParams layoutParams1 = (LayoutParams) valueTextView.getLayoutParams();
            layoutParams1.width = LayoutParams.WRAP_CONTENT;
            layoutParams1.height = LayoutParams.WRAP_CONTENT;
            layoutParams1.leftMargin = CommonUtil.dp(0);
            layoutParams1.rightMargin = CommonUtil.dp(37);
            layoutParams1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            valueTextView.setLayoutParams(layoutParams1);
        }
    }

    /**
     * color is a color resource id and size is in sp. A value of 0 or below skips that attribute,
     * so (0, 14) changes only the size.
     */
    public void setRightTextColorAndSize(int color, int size){
        if(color > 0)valueTextView.setTextColor(getResources().getColor(color));
        if(size > 0)valueTextView.setTextSize(size);
    }


    public void setTextColorAndSize(int color, int size){
        if(color > 0)textView.setTextColor(getResources().getColor(color));
        if(size > 0) textView.setTextSize(size);
        // Same skip rule as setRightTextColorAndSize, applied to the label. postInvalidate queues
        // a redraw and may be called off the UI thread.
        postInvalidate();
    }
}
