/*
 * Feedback form with six toggle tags and a text box. Each tap flips a tag and adds or removes its
 * name in the hint string, which is rebuilt into the box's hint. Sending checks that a tag is
 * selected and text is present, then posts the token, the selected tag indices and the text as
 * JSON. The JSONObject response shows either the server's message or a thank-you, and closes the
 * screen on success.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CheckTextView;
import com.eltatix.view.CustomToast;

import java.lang.reflect.Field;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class FeedbackActivity extends BaseTitleActivity implements
		View.OnClickListener {
	private CheckTextView txt_request;
	private CheckTextView txt_express;
	private CheckTextView txt_message;
	private CheckTextView txt_market;
	private CheckTextView txt_setting;
	private CheckTextView txt_account;
	private EditText edt_feedback;
	
	/**
	 * Starts as a base word; selected tag names plus a trailing space are appended to it, and
	 * deselected ones are stripped out.
	 */
	private String hint = "乐递";

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_feedback;
	}
	
	@Override
	protected int getTitleStrId() {
		return R.string.str_my_feedback;
	}
	
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

    /**
     * Densities above 3.0 get the xxxhdpi cursor; e.g. 3.5 picks it, while exactly 3.0 keeps the
     * default.
     */
    private int getCursorDrawableRes() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        CommonUtil.debug(TAG, "getCursorDrawableRes density = " + density);
        return density > 3.0 ? R.drawable.custom_cursor_feedback_xxxhdpi : R.drawable.custom_cursor_feedback;
    }
    
	@Override
	protected void initContent() {
		txt_request = (CheckTextView) findViewById(R.id.txt_request);
		txt_request.setRadioButton(R.drawable.ic_request);
		txt_request.setName(R.string.str_request);
		txt_request.setOnClickListener(this);

		txt_express = (CheckTextView) findViewById(R.id.txt_express);
		txt_express.setRadioButton(R.drawable.ic_express);
		txt_express.setName(R.string.str_express);
		txt_express.setOnClickListener(this);

		txt_message = (CheckTextView) findViewById(R.id.txt_message);
		txt_message.setRadioButton(R.drawable.ic_message);
		txt_message.setName(R.string.str_message);
		txt_message.setOnClickListener(this);

		txt_market = (CheckTextView) findViewById(R.id.txt_market);
		txt_market.setRadioButton(R.drawable.ic_market);
		txt_market.setName(R.string.str_market);
		txt_market.setOnClickListener(this);

		txt_setting = (CheckTextView) findViewById(R.id.txt_setting);
		txt_setting.setRadioButton(R.drawable.ic_settting);
		txt_setting.setName(R.string.str_setting);
		txt_setting.setOnClickListener(this);

		txt_account = (CheckTextView) findViewById(R.id.txt_account);
		txt_account.setRadioButton(R.drawable.ic_account);
		txt_account.setName(R.string.str_account);
		txt_account.setOnClickListener(this);

		edt_feedback = (EditText) findViewById(R.id.edt_feedback);
		edt_feedback.setHint(!TextUtils.isEmpty(hint) ? "请填写您对"+ hint + "的意见" : "");
		// swap the cursor drawable through the hidden TextView field
		try {
	        // Sets the cursor drawable by reflection; any exception is swallowed, leaving the
	        // default cursor.
	        Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
	        f.setAccessible(true);
	        f.set(edt_feedback,getCursorDrawableRes());
		} catch (Exception ignored) {}
		setBottomButton(R.string.button_send);
		edt_feedback.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence charsequence, int i,
					int j, int k) {
			}

			public void onTextChanged(CharSequence charsequence, int i, int j,
					int k) {
			}

			public void afterTextChanged(Editable editable) {
				// Strips every newline, scanning from the end so a removal never shifts indices
				// still to be visited; pasted "a\nb\n" becomes "ab". The replace re-enters this
				// watcher, which then finds no newline.
				for (int i = editable.length(); i > 0; i--)
					if (editable.subSequence(i - 1, i).toString()
							.equals("\n"))
						editable.replace(i - 1, i, "");

			}
		});
		LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
		
		FrameLayout ll_bg = (FrameLayout) findViewById(R.id.ll_bg);
		Drawable mixTileYDrawable = ImageUtil.getMixTileYDrawable(this, R.drawable.me_setting_list_bg_middle, R.drawable.me_setting_list_bg_top, R.drawable.me_setting_list_bg_bottom, 1800);
		ll_bg.setBackgroundDrawable(mixTileYDrawable);
	}

	@Override
	protected void parseJsonResponse(JsonNode node) {
		super.parseJsonResponse(node);
		getJsonData(node);
	}
	
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v instanceof CheckTextView) {
			CheckTextView view = (CheckTextView) v;
			boolean selected = view.isChecked();
			// Flips the tag, then appends or removes its name in hint and rebuilds the box's hint.
			selected = selected ? false : true;
			view.setChecked(selected);
			String feedTag = view.getName();
			// The trailing space separates names; removal uses replace, so every copy of "name "
			// goes, e.g. base + "A B " minus "A " leaves base + "B ".
			feedTag +=" ";
			if (selected){
				appendString(feedTag);
			}else{
				removeString(feedTag);
			}
			edt_feedback.setHint(!TextUtils.isEmpty(hint) ? "请填写您对"+ hint + "的意见" : "");
			CommonUtil.debug(TAG, "hint = " + hint);
		}else {
			int viewId = v.getId();
			switch (viewId) {
				case R.id.btn_11:
					submitFeedback();
					break;
			}
		}

	}
	
	private void submitFeedback() {
		// Each tag maps to a fixed index in declaration order 0–5; e.g. request and market checked
		// give [0,3].
		JSONArray idList = new JSONArray();
		if(txt_request.isChecked()) {
			idList.put(0);
		}
		if(txt_express.isChecked()) {
			idList.put(1);
		}
		if(txt_message.isChecked()) {
			idList.put(2);
		}
		if(txt_market.isChecked()) {
			idList.put(3);
		}
		if(txt_setting.isChecked()) {
			idList.put(4);
		}
		if(txt_account.isChecked()) {
			idList.put(5);
		}
		// Validation order is a tag first, then non-empty text; either failure stops before any
		// request.
		if(idList.length() == 0) {
			new CustomToast(this, "请选择您要提意见的页面", Toast.LENGTH_SHORT);
			return;
		}
		
		String feedback = edt_feedback.getText().toString();
		if(TextUtils.isEmpty(feedback)) {
			new CustomToast(this, "请填写您的意见内容", Toast.LENGTH_SHORT);
			return;
		}
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("auth_token", Consts.CURRENT_USER_TOKEN);
			obj.put("back_list", idList);
			obj.put("content", feedback);
			// Posted with tag 0; the reply reaches parseJsonResponse(JSONObject, int).
			addJsonRequest(1, "https://api.parcel-service.example/feedbacks", obj, 0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		
		// A failed status shows the server's "message" field; success thanks the user and closes
		// the screen.
		if(!okStatus(node)) {
			try {
				new CustomToast(this, node.getString("message"), Toast.LENGTH_SHORT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			new CustomToast(this, "您的意见我们已收到,谢谢", Toast.LENGTH_SHORT);
			FeedbackActivity.this.finish();
		}
	}
	
	private String appendString(String append){
		CommonUtil.debug("appendString", "append = " + append);
		// A null hint or argument leaves hint unchanged.
		if (hint != null && (append != null)){
			hint = hint + append ;
			return  hint;
		}else{
			return  hint;
		}
	}
	
	private String removeString(String remove){
		CommonUtil.debug("removeString", "remove = " + remove);
		// Same null guard as appendString; replace removes all occurrences, not just one.
		if (hint != null && (remove != null)){
			hint =  hint.replace(remove, "");
			return  hint;
		}else{
			return  hint;
		}
	}
}
