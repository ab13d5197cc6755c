package com.eltatix.ledi;

import android.os.Bundle;
import android.view.View;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.Emotion;

// SKELETON: replaced by the real chat screen.
public class ChatActivity extends BaseTitleActivity {
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_transparent;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected int getTitleStrId() {
		return 0;
	}

	@Override
	protected void initContent() {
	}

	public void setEmotion(Emotion emotion) {
	}

	@Override
	public void onClick(View v) {
	}
}
