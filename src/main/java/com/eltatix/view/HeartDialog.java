/*
 * Shows one of three frame animations in a single shared, centered dialog, chosen by an int type.
 * showHeartDialog records the type in a static field and shows the static instance, creating it
 * when none is showing. onWindowFocusChanged later reads that type to choose which image to reveal
 * and animate. hideHeartDialog dismisses the dialog and clears the instance. Both fields are
 * static, so each showHeartDialog call changes the type for the one shared dialog.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.eltatix.ledi.R;

public class HeartDialog extends Dialog {
    static HeartDialog m_progrssDialog = null;
    /**
     * Written by showHeartDialog and read on the next focus change: 0 selects heart_anim, 1
     * share_anim and 2 star_anim.
     */
    private static int mType;

    public HeartDialog(Context context, int theme) {
        super(context, theme);
    }

    public HeartDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.heart_dialog);
    }

    /**
     * Overwrites the static instance with a new dialog that uses the SF_pressDialogCustom theme
     * and centered gravity.
     */
    public static HeartDialog createProgrssDialog(final Context context) {
        m_progrssDialog = new HeartDialog(
                context, R.style.SF_pressDialogCustom);

        m_progrssDialog.setContentView(R.layout.heart_dialog);
        m_progrssDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        return m_progrssDialog;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (null == m_progrssDialog) {
            return;
        }

        // Show only the animation that matches the requested type
        ImageView loadingImageView = null;
        switch (mType) {
            case 0:
                loadingImageView = (ImageView) m_progrssDialog.findViewById(R.id.heart_anim);
                loadingImageView.setVisibility(View.VISIBLE);
                findViewById(R.id.share_anim).setVisibility(View.GONE);
                findViewById(R.id.star_anim).setVisibility(View.GONE);
                break;
            case 1:
                loadingImageView = (ImageView) m_progrssDialog.findViewById(R.id.share_anim);
                loadingImageView.setVisibility(View.VISIBLE);
                findViewById(R.id.heart_anim).setVisibility(View.GONE);
                findViewById(R.id.star_anim).setVisibility(View.GONE);
                break;
            case 2:
                loadingImageView = (ImageView) m_progrssDialog.findViewById(R.id.star_anim);
                loadingImageView.setVisibility(View.VISIBLE);
                findViewById(R.id.heart_anim).setVisibility(View.GONE);
                findViewById(R.id.share_anim).setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The chosen image's background must be an AnimationDrawable for this cast to succeed.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getBackground();
        animationDrawable.start();
    }


    public static void showHeartDialog(Context context, int type) {
        // Set before the showing check, so when an already showing dialog is reused, the new type
        // still takes effect at its next focus change.
        mType = type;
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
            m_progrssDialog.setCancelable(true);
        }
    }

    public static void hideHeartDialog() {
        if (null == m_progrssDialog) {
            return;
        }
        // A dialog that exists but is not showing keeps the static field set until the next
        // showHeartDialog replaces it.
        if (m_progrssDialog.isShowing()) {
            m_progrssDialog.dismiss();
            m_progrssDialog = null;
        }
    }
}
