/*
 * Shows a bottom-anchored, full-width dialog with five action buttons and a cancel button. Each
 * action button passes its click to the IDialogShareCallback, if one was given, and then dismisses
 * the dialog; cancel only dismisses. The layout and listeners are set up in onCreate, so the
 * callback has to come through the constructor before show() creates the dialog.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

public class CustomDialogShare extends Dialog {
    private final String TAG = "Wheel365--Ledi--" + this.getClass().getSimpleName();
    /**
     * Stays null when either of the first two constructors is used; the click handlers then skip
     * the callback and only dismiss.
     */
    private IDialogShareCallback callback;

    public CustomDialogShare(Context context) {
        super(context);
    }

    public CustomDialogShare(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Applies the R.style.CustomDialog theme; the other constructors leave the theme to the caller
     * or to the platform default.
     */
    public CustomDialogShare(Context context, IDialogShareCallback callback) {
        super(context, R.style.CustomDialog);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtil.debug(TAG, "onCreate");
        setContentView(R.layout.custom_dialog_share);

        // These lookups only work because setContentView ran first; each button id must be present
        // in custom_dialog_share.
        Button btn = (Button) findViewById(R.id.btn_1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.debug(TAG, "btn_1 click.");
                if (null != callback) {
                    callback.onBtn1Click();
                }
                // The callback runs before dismiss(), so it still sees the dialog showing; dismiss
                // happens whether or not a callback was given.
                dismiss();
            }
        });

        Button btn1 = (Button) findViewById(R.id.btn_2);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.debug(TAG, "btn_2 click.");
                if (null != callback) {
                    callback.onBtn2Click();
                }
                dismiss();
            }
        });

        Button btn2 = (Button) findViewById(R.id.btn_3);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.debug(TAG, "btn_3 click.");
                if (null != callback) {
                    callback.onBtn3Click();
                }
                dismiss();
            }
        });

        Button btn3 = (Button) findViewById(R.id.btn_4);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.debug(TAG, "btn_4 click.");
                if (null != callback) {
                    callback.onBtn4Click();
                }
                dismiss();
            }
        });

        Button btn4 = (Button) findViewById(R.id.btn_5);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.debug(TAG, "btn_5 click.");
                if (null != callback) {
                    callback.onBtn5Click();
                }
                dismiss();
            }
        });

        // Cancel calls no callback method; it only closes the dialog.
        Button btn5 = (Button) findViewById(R.id.btn_cancel);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        super.onCreate(savedInstanceState);

        // Window attributes are changed after super.onCreate: gravity BOTTOM with MATCH_PARENT
        // width stretches the dialog across the screen and pins it to the bottom edge.
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
    }
}
