/*
 * Compound view that inflates an icon and a label, holds a checked flag and copies it into both
 * children's selected state. Callers drive it from outside through setChecked and the image,
 * background, colour and name setters, because its own click handler does nothing.
 */
package com.eltatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;

public class CheckTextView extends FrameLayout implements
		View.OnClickListener {

	private ImageView radioButton;
	private TextView txtName;
	private boolean checked;

	public CheckTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_check_text, this);
		radioButton = (ImageView) findViewById(R.id.img_icon);
		txtName = (TextView) findViewById(R.id.txt_name);
		// The label starts hidden and nothing in this class shows it again, so name and text
		// changes take effect only if a caller changes its visibility.
		txtName.setVisibility(View.GONE);
		
		// Registering itself makes the view clickable, but onClick is empty, so a tap never
		// toggles the checked state.
		setOnClickListener(this);
	}

	public void setRadioButton(int backgroundres) {
		
		radioButton.setImageResource(backgroundres);
	}
	public void setTextViewBackground(int bgres) {
		txtName.setBackgroundResource(bgres);
	}
	
	public void setTextViewColor(int color){
		txtName.setTextColor(color);
	}
	
	

	public void setBackground(int radioBg, int txtBg){
		setRadioButton(radioBg);
		setTextViewBackground(txtBg);
	}
	

	public boolean isChecked() {
		CommonUtil.debug("View", "isChecked checked = " + checked);
		return checked;
	}

	public void setChecked(boolean checked) {
		
		CommonUtil.debug("View", "setChecked checked = " + checked);
		
		// The field and both children are updated together, so isChecked always matches the
		// selected state of the icon and label.
		this.checked = checked;

		radioButton.setSelected(checked);
		txtName.setSelected(checked);
	}

	@Override
	public void onClick(View v) {
	}

	public void setName(String name) {
		txtName.setText(name);
	}

	/**
	 * Takes a string resource id, not a number to display.
	 */
	public void setName(int name) {

		txtName.setText(name);
	}
	public String getName(){
		// Returns the label text without surrounding whitespace; an empty label gives an empty
		// string.
		return txtName.getText().toString().trim();
	}


}
