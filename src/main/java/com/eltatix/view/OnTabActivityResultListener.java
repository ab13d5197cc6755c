/*
 * Receives an activity result: request code, result code and returned Intent data.
 */
package com.eltatix.view;

import android.content.Intent;

public interface OnTabActivityResultListener {
	void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
