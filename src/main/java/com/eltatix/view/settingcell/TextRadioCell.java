/*
 * Builds a fixed-height settings row with an optional icon at the left, a one-line label after it
 * and a bottom divider, all children of one FrameLayout. The constructor places the children,
 * onMeasure fixes the height, and the setters swap the label text and icon on the stored views.
 * The icon starts with no image until setTextAndIcon or setIcon supplies one.
 */
package com.eltatix.view.settingcell;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

public class TextRadioCell extends FrameLayout {

    private TextView textView;
    private ImageView iconView;
    private ImageView dividerImageView;

    public TextRadioCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(textView);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        // With fixed margins in a FrameLayout, the label starts at the same position whether or
        // not the icon placed at CommonUtil.dp(18) has an image.
        layoutParams.leftMargin = CommonUtil.dp(60);
        layoutParams.rightMargin = CommonUtil.dp(71);
        layoutParams.gravity = Gravity.RIGHT;
        textView.setLayoutParams(layoutParams);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView);
        layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = CommonUtil.dp(18);
        layoutParams.rightMargin = CommonUtil.dp(0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        iconView.setLayoutParams(layoutParams);

        dividerImageView = new ImageView(context);
        dividerImageView.setScaleType(ImageView.ScaleType.CENTER);
        dividerImageView.setBackgroundResource(R.drawable.me_setting_divider);
        addView(dividerImageView);
        layoutParams = (FrameLayout.LayoutParams) dividerImageView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        dividerImageView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to CommonUtil.dp(48) with an EXACTLY spec, overriding whatever height
        // the parent requests.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(CommonUtil.dp(48), MeasureSpec.EXACTLY));
    }

    /**
     * Negative values hide the divider as INVISIBLE; otherwise the value passes through
     * CommonUtil.dp into the divider's left margin.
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
     * color is a color resource id resolved through getResources().
     */
    public void setTextColor(int color) {
        textView.setTextColor(getResources().getColor(color));
    }

    public void setText(String v){
         textView.setText(v);
    }
    public void setText(int res) {
        textView.setText(res);

    }

    /**
     * An iconId of zero or below marks the icon INVISIBLE; in this FrameLayout that does not move
     * the label, whose margin is fixed. A positive id sets the image and makes the icon visible.
     */
    public void setTextAndIcon(int textId, int iconId) {
        textView.setText(textId);
        if (iconId > 0) {
            iconView.setImageResource(iconId);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(INVISIBLE);
        }
    }
    /**
     * Unlike setTextAndIcon, this only swaps the image for a positive id and never changes
     * visibility, so an icon hidden earlier stays hidden.
     */
    public void setIcon(int ic){
        if (ic > 0) {
            iconView.setImageResource(ic);
         }
    }
}
