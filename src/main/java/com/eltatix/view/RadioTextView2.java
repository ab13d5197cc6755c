/*
 * Selectable row like RadioTextView, but it inflates view_image_text2 and has only an image and a
 * name, no description. setChecked stores the flag and marks both child views selected so their
 * state-dependent drawables follow.
 */
package com.eltatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;

public class RadioTextView2 extends FrameLayout {
    private ImageView radioButton;
    private TextView txtName;
    private boolean checked;

    public RadioTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_image_text2, this);
        radioButton = (ImageView) findViewById(R.id.img_radio_btn);
        txtName = (TextView) findViewById(R.id.txt_name);
    }

    public void setRadioButton(int backgroundres) {
        radioButton.setImageResource(backgroundres);
    }

    public void setTextViewBackground(int bgres) {
        txtName.setBackgroundResource(bgres);
    }

    /**
     * Two-int overload, not View.setBackground(Drawable); it sets only the image resource and the
     * name's background.
     */
    public void setBackground(int radioBg, int txtBg) {
        setRadioButton(radioBg);
        setTextViewBackground(txtBg);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        radioButton.setSelected(checked);
        txtName.setSelected(checked);
    }

    public void setName(String name) {
        txtName.setText(name);
    }

    /**
     * Unlike RadioTextView.setNameAndDesc, there is no check for 0 here; the id goes straight to
     * setText.
     */
    public void setName(int name) {
        txtName.setText(name);
    }
}
