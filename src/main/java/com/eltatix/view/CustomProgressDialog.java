/*
 * Shows a single app-wide loading dialog whose image plays a frame animation. A static field holds
 * that one instance. showCustomProgrssDialog creates it through createProgrssDialog when none is
 * showing, and hideCustomProgressDialog dismisses it and clears the field. The animation is
 * started from onWindowFocusChanged, which runs when the dialog window's focus changes.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;

import com.eltatix.ledi.R;

public class CustomProgressDialog extends Dialog {
    /**
     * Shared by every caller and every context; each new dialog overwrites it, so only the most
     * recently created instance is tracked.
     */
    static CustomProgressDialog m_progrssDialog = null;

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_progress_dialog);
    }

    /**
     * Applies the SF_pressDialogCustom theme and centers the window; it replaces the static field
     * even if another dialog is still showing.
     */
    public static CustomProgressDialog createProgrssDialog(final Context context) {
        m_progrssDialog = new CustomProgressDialog(
                context, R.style.SF_pressDialogCustom);

        m_progrssDialog.setContentView(R.layout.custom_progress_dialog);
        m_progrssDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        return m_progrssDialog;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (null == m_progrssDialog) {
            return;
        }
        // Looks the view up on the static instance, not on this; the image's background must be an
        // AnimationDrawable or the cast throws ClassCastException.
        ImageView loadingImageView = (ImageView) m_progrssDialog
                .findViewById(R.id.img_loading);

        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView
                .getBackground();
        animationDrawable.start();
    }


    public static void showCustomProgrssDialog(Context context) {
        // A dialog that is not showing (cancelled, or its show failed) is replaced by one for
        // this context.
        if (null == m_progrssDialog || !m_progrssDialog.isShowing()) {
            m_progrssDialog = createProgrssDialog(context);
        }
        if (null != m_progrssDialog) {
            try {
                m_progrssDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when show() threw, because the exception is only printed.
            m_progrssDialog.setCancelable(true);
        }
    }

    public static void hideCustomProgressDialog() {
        if (null == m_progrssDialog) {
            return;
        }
        // The field is cleared only when the dialog is showing; a dialog that exists but is hidden
        // is kept until the next show replaces it.
        if (m_progrssDialog.isShowing()) {
            m_progrssDialog.dismiss();
            m_progrssDialog = null;
        }
    }
}
