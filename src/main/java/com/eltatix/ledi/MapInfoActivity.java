/*
 * Shows the map-info dialog layout in a window without a title bar, and closes the activity when
 * the dialog view or its background is tapped.
 */
package com.eltatix.ledi;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

public class MapInfoActivity extends FragmentActivity {
	private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题栏
		setContentView(R.layout.custom_dialog_map_info);

		view = findViewById(R.id.dialog_map_info);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});
		// The view field is reused here. The first view keeps its own listener, because that
		// listener was already attached.
		view = findViewById(R.id.dialog_bg);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});
	}
}
