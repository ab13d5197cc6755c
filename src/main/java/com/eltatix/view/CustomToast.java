/*
 * Builds toasts from a custom layout and puts the message in its text view. The layout's
 * background container is sized to the full screen in pixels. The String and resource-id
 * constructors build the view and call show() at once, while makeText returns a configured toast
 * that the caller must show. Every path casts the Context to Activity to read the display size, so
 * an Activity has to be passed.
 */
package com.eltatix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.R;

@SuppressLint("InflateParams")
public class CustomToast extends Toast {

    public CustomToast(Context context, String message, int duration) {
        super(context);

        LayoutInflater inflate = LayoutInflater.from(context);
        View layout = inflate.inflate(R.layout.custom_toast_layout, null);
        LinearLayout bg = (LinearLayout) layout.findViewById(R.id.toast_bg);

        // Width and height come straight from the display metrics, so on a 1080 by 1920 screen the
        // container is 1080 by 1920 pixels rather than wrapping the text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getScreenWidthDP(context), getScreenHeightDP(context));
        bg.setLayoutParams(params);

        TextView tv = (TextView) layout.findViewById(R.id.toast_value);
        tv.setText(message);

        setDuration(duration);
        setView(layout);
        show();
    }

    public CustomToast(Context context, int strId, int duration) {
        super(context);

        LayoutInflater inflate = LayoutInflater.from(context);
        View layout = inflate.inflate(R.layout.custom_toast_layout, null);
        LinearLayout bg = (LinearLayout) layout.findViewById(R.id.toast_bg);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getScreenWidthDP(context), getScreenHeightDP(context));
        bg.setLayoutParams(params);

        TextView tv = (TextView) layout.findViewById(R.id.toast_value);
        tv.setText(strId);

        setDuration(duration);
        setView(layout);
        show();
    }

    /**
     * Returns DisplayMetrics.widthPixels, a raw pixel count; context must be an Activity or the
     * cast throws ClassCastException.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidthDP(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Same lookup as getScreenWidthDP but returns heightPixels, and is protected where the width
     * method is public.
     */
    @SuppressWarnings("deprecation")
    protected static int getScreenHeightDP(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Creates a toast with no custom view; makeText uses it and attaches the view afterwards.
     */
    public CustomToast(Context context) {
        super(context);

    }

    /**
     * Unlike the constructors, this does not show the toast; the caller must call show() on the
     * returned object.
     */
    public static CustomToast makeText(Context context, CharSequence text,
                                       int duration) {
        CustomToast result = new CustomToast(context);
        LayoutInflater inflate = LayoutInflater.from(context);
        View layout = inflate.inflate(R.layout.custom_toast_layout, null);
        LinearLayout bg = (LinearLayout) layout.findViewById(R.id.toast_bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getScreenWidthDP(context), getScreenHeightDP(context));
        bg.setLayoutParams(params);

        TextView tv = (TextView) layout.findViewById(R.id.toast_value);
        tv.setText(text);

        result.setDuration(duration);
        result.setView(layout);
        return result;
    }

}
