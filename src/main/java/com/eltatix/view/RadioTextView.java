/*
 * Inflates view_image_text into this frame and shows an image, a name and a description as one
 * selectable row. setChecked stores the checked flag and sets the selected state on all three
 * child views, so their state-dependent drawables and text colors follow it. The flag changes only
 * through setChecked.
 */
package com.eltatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;

public class RadioTextView extends FrameLayout {
    private ImageView radioButton;
    private TextView txtName;
    private TextView txtDesc;
    private boolean checked;

    public RadioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_image_text, this);
        radioButton = (ImageView) findViewById(R.id.img_radio_btn);
        txtName = (TextView) findViewById(R.id.txt_name);
        txtDesc = (TextView) findViewById(R.id.txt_desc);
    }

    public void setRadioButton(int backgroundres) {
        radioButton.setImageResource(backgroundres);
    }

    public void setTextViewBackground(int bgres) {
        txtName.setBackgroundResource(bgres);
    }

    /**
     * Overload taking two resource ids, separate from View.setBackground(Drawable); it styles the
     * radio image and the name, not this frame.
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
        txtDesc.setSelected(checked);
    }

    public void setNameAndDesc(String name, String desc) {
        txtName.setText(name);
        txtDesc.setText(desc);
    }

    /**
     * A name id of 0 leaves the current name unchanged, while desc is always applied and so must
     * be a valid string resource.
     */
    public void setNameAndDesc(int name, int desc) {
        if (name != 0) {
            txtName.setText(name);
        }
        txtDesc.setText(desc);
    }
}
