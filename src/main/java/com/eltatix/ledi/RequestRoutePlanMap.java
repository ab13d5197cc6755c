package com.eltatix.ledi;

import android.os.Bundle;
import android.view.View;

import com.eltatix.ledi.base.BaseTitleActivity;

// SKELETON: replaced by the real chat screen.
public class RequestRoutePlanMap extends BaseTitleActivity {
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


	@Override
	public void onClick(View v) {
	}
}
