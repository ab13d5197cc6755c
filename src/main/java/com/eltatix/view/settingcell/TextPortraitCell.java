/*
 * Builds a settings row in code: a one-line label, a right arrow, a circular portrait image and a
 * bottom divider, all children of one FrameLayout placed only by margins and gravity. The
 * constructor creates every child, onMeasure pins the row height, and the setters later restyle
 * the label, load the portrait and move the divider through the same child fields.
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
import com.eltatix.util.ImageUtil;
import com.eltatix.view.GlideCircleImageView;

public class TextPortraitCell extends FrameLayout {

    private TextView textView;
    private ImageView imageView;
    private GlideCircleImageView portraitImageView;
    private ImageView dividerImageView;

    public TextPortraitCell(Context context) {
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
        // addView gave the child default FrameLayout params, so they are fetched, cast, edited and
        // reapplied with setLayoutParams; each child below repeats this pattern.
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.leftMargin = CommonUtil.dp(18);
        layoutParams.rightMargin = CommonUtil.dp(71);
        layoutParams.gravity = Gravity.RIGHT;
        textView.setLayoutParams(layoutParams);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.me_arrow_light);
        addView(imageView);
        layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = CommonUtil.dp(0);
        layoutParams.rightMargin = CommonUtil.dp(8);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        imageView.setLayoutParams(layoutParams);

        portraitImageView = new GlideCircleImageView(context);
        portraitImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(portraitImageView);
        layoutParams = (FrameLayout.LayoutParams) portraitImageView.getLayoutParams();
        layoutParams.width = CommonUtil.dp(46);
        layoutParams.height = CommonUtil.dp(46);
        layoutParams.leftMargin = CommonUtil.dp(24);
        layoutParams.rightMargin = CommonUtil.dp(30);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        portraitImageView.setLayoutParams(layoutParams);

        // Added last, the divider is drawn above the earlier children, stretched along the bottom
        // edge.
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
        // The parent's height spec is replaced by an EXACTLY spec of CommonUtil.dp(64), so the row
        // always measures to that height while its width still follows the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(CommonUtil.dp(64), MeasureSpec.EXACTLY));
    }

    /**
     * A negative leftMargin hides the divider with INVISIBLE, which keeps its layout slot;
     * otherwise the value goes through CommonUtil.dp, so passing 18 lines the divider up with the
     * label's left margin.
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
     * color must be a color resource id; it is resolved through getResources() rather than used as
     * an ARGB value.
     */
    public void setTextColor(int color) {
        textView.setTextColor(getResources().getColor(color));
    }

    /**
     * textId is a string resource id; the portrait is made visible, and url is handed, together
     * with two drawable resources and this view, to ImageUtil.setImageUrlAndBorder.
     */
    public void setTextAndValueDrawable(int textId, String url) {
        textView.setText(textId);

        portraitImageView.setVisibility(VISIBLE);
        ImageUtil.setImageUrlAndBorder(portraitImageView, url, R.drawable.portrait_man, R.drawable.portrait_intimate_no_intimacy);
    }
    public void setTextBlod(boolean isBlod) {
        TextPaint tp = textView.getPaint();
        tp.setFakeBoldText(isBlod);
    }

    /**
     * A zero or negative argument is skipped, so a caller can change just the color resource or
     * just the size.
     */
    public void setTextColorAndSize(int color_res,int px){
        if(color_res>0) textView.setTextColor(getResources().getColor(color_res));
        if(px>0) textView.setTextSize(px);
    }
}
