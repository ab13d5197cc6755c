/*
 * Builds a 48dp settings row holding a label, an optional left icon, a CheckBox on the right, an
 * optional arrow and a bottom divider, all stacked in one container and placed by margins and
 * gravity. The CheckBox cannot be clicked or focused, so it only shows state pushed through
 * setChecked or setTextAndCheck, and isChecked reads that state back. rightIconShow controls both
 * whether the arrow shows and how far the CheckBox sits from the right edge, keeping the box clear
 * of the arrow.
 */
package com.eltatix.view.settingcell;

import android.content.Context;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

public class TextCheckCell extends FrameLayoutFixed {

	private TextView textView;
	private ImageView iconView; //左边图标
    private ImageView imageView; //右边箭头
	private ImageView dividerImageView; //分割线
	private CheckBox checkBox;
    /**
     * Starts false, so the constructor hides the arrow and gives the CheckBox a 14dp right margin.
     */
    private boolean rightIconShow = false; //右边图标是否显示

	public TextCheckCell(Context context, int iconRes) {
		super(context);
        // iconRes <= 0 means no left icon: the label starts at 18dp and the icon is GONE. A real
        // id gives 40dp, leaving room for the icon at 18dp.
        int left = (iconRes > 0) ? 40 : 18;
		textView = new TextView(context);
		textView.setTextColor(0xFF212121);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setLines(1);
		textView.setMaxLines(1);
		textView.setSingleLine(true);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		addView(textView);
		LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.MATCH_PARENT;
		layoutParams.leftMargin = CommonUtil.dp(left);
		layoutParams.rightMargin = CommonUtil.dp(18);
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


		checkBox = new CheckBox(context);
		// With focus and clicks turned off, touches are not taken by the box, and its checked
		// state changes only through the setters below.
		checkBox.setFocusable(false);
		checkBox.setFocusableInTouchMode(false);
		checkBox.setClickable(false);
		checkBox.setButtonDrawable(R.drawable.btn_check_onoff);
		addView(checkBox);
		LayoutParams layoutParams1 = (LayoutParams) checkBox.getLayoutParams();
		layoutParams1.width = LayoutParams.WRAP_CONTENT;
		layoutParams1.height = LayoutParams.WRAP_CONTENT;
		layoutParams1.leftMargin = CommonUtil.dp(14);
        // rightIconShow is always false here, so this yields 14dp. setRightIconShow later switches
        // between 46 and 14.
        layoutParams1.rightMargin = CommonUtil.dp(rightIconShow ? 18 : 14);
		layoutParams1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		checkBox.setLayoutParams(layoutParams1);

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
        imageView.setVisibility(rightIconShow ? VISIBLE : GONE);

        //分割线
        dividerImageView = new ImageView(context);
        dividerImageView.setScaleType(ImageView.ScaleType.CENTER);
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
		// Forces the height to exactly 48dp. The width spec passes through unchanged.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(CommonUtil.dp(48), MeasureSpec.EXACTLY));
	}

    /**
     * margin is in dp. A negative value sets the divider INVISIBLE without changing its params,
     * and this method never makes it visible again.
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

	public void setTextAndCheck(String text, boolean value) {
		textView.setText(text);
        // Below API level 11 the box is asked to lay out again before its checked state is set.
        if (Build.VERSION.SDK_INT < 11) {
            checkBox.requestLayout();
        }
        checkBox.setChecked(value);
	}

	public void setTextAndCheck(int resId, boolean value) {
		textView.setText(resId);
        if (Build.VERSION.SDK_INT < 11) {
            checkBox.requestLayout();
        }
		checkBox.setChecked(value);
	}
    
	public void setTextAndCheck(int resId, boolean value, int iconRes) {
		// iconRes only replaces the image through setHeadIcon. It does not change visibility, so a
		// cell built without an icon keeps it GONE.
		setTextAndCheck(resId, value);
        setHeadIcon(iconRes);
	}
    
	public void setChecked(boolean value) {
        checkBox.setChecked(value);
	}
    
	public boolean isChecked() {
		return checkBox.isChecked();
	}
    
    public void setHeadIcon(int res){
        iconView.setImageResource(res);
    }

    /**
     * textColor is a color resource id and textSize is in sp. A value of 0 or below leaves that
     * attribute unchanged.
     */
    public void setTextColorAndSize(int textColor, int textSize){
        if(textColor > 0){
            textView.setTextColor(getResources().getColor(textColor));
        }
        if(textSize > 0){
            textView.setTextSize(textSize);
        }
    }

    public void setTextBlod(boolean isBlod){
        TextPaint tp = textView.getPaint();
        tp.setFakeBoldText(isBlod);
    }

    public void setRightIconShow(boolean rightIconShow) {
        this.rightIconShow = rightIconShow;
        imageView.setVisibility(rightIconShow ? VISIBLE : GONE);
        LayoutParams layoutParams1 = (LayoutParams) checkBox.getLayoutParams();
        layoutParams1.width = LayoutParams.WRAP_CONTENT;
        layoutParams1.height = LayoutParams.WRAP_CONTENT;
        layoutParams1.leftMargin = CommonUtil.dp(14);
        // Showing the arrow moves the CheckBox to a 46dp right inset, left of the arrow at 8dp.
        // Hiding it returns the box to 14dp.
        layoutParams1.rightMargin = CommonUtil.dp(rightIconShow ? 46 : 14);
        layoutParams1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        checkBox.setLayoutParams(layoutParams1);
        postInvalidate();
    }
}
