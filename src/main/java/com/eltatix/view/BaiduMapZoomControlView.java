/*
 * Builds both buttons in code as bold text views on a rounded box that has a pressed and a normal
 * look, and keeps the map taken from the MapView given to setMapView. A click sends a one-level
 * zoom to that map. Then the enabled state of both buttons is set again by comparing the current
 * zoom with the map's minimum and maximum.
 */
package com.eltatix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;

/**
 * "+" and "-" buttons, one above the other, that zoom the map given to setMapView one level in or
 * out; a button is disabled while the map is at that end of its zoom range.
 */
public class BaiduMapZoomControlView extends LinearLayout implements View.OnClickListener {

	private final TextView mZoomIn;
	private final TextView mZoomOut;
	private BaiduMap mBaiduMap;

	public BaiduMapZoomControlView(Context context) {
		this(context, null);
	}

	public BaiduMapZoomControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		// Each button is a square of 40 dp, e.g. 120 px at density 3.
		int size = (int) (40 * density);
		mZoomIn = createButton(context, "+", density);
		mZoomOut = createButton(context, "\u2212", density);
		addView(mZoomIn, new LayoutParams(size, size));
		LayoutParams lp = new LayoutParams(size, size);
		// A negative top margin of one density pulls the lower button up onto the upper one's
		// border, so the two strokes overlap into one line.
		lp.topMargin = (int) -density;
		addView(mZoomOut, lp);
	}

	private TextView createButton(Context context, String text, float density) {
		TextView button = new TextView(context);
		button.setText(text);
		button.setTextSize(22);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		// The first matching state set wins: a disabled button gets the light grey, and the empty
		// set catches every other state.
		button.setTextColor(new ColorStateList(
				new int[][] { { -android.R.attr.state_enabled }, {} }, new int[] { 0xFFBBBBBB, 0xFF555555 }));
		StateListDrawable bg = new StateListDrawable();
		// The pressed state is added before the empty set, which matches anything and so has to
		// come last.
		bg.addState(new int[] { android.R.attr.state_pressed }, box(0xFFE0E0E0, density));
		bg.addState(new int[0], box(0xF0FFFFFF, density));
		button.setBackgroundDrawable(bg);
		button.setOnClickListener(this);
		return button;
	}

	private static GradientDrawable box(int color, float density) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setStroke((int) Math.max(1, density), 0xFFCCCCCC);
		d.setCornerRadius(2 * density);
		return d;
	}

	public void setMapView(MapView mapView) {
		// A null view drops the map; refreshZoomButtons then returns early, so the buttons keep
		// their last enabled state.
		mBaiduMap = mapView == null ? null : mapView.getMap();
		refreshZoomButtons();
	}

	@Override
	public void onClick(View v) {
		if (mBaiduMap == null) {
			return;
		}
		// Any clicked view other than the plus button zooms out.
		mBaiduMap.setMapStatus(v == mZoomIn ? MapStatusUpdateFactory.zoomIn() : MapStatusUpdateFactory.zoomOut());
		refreshZoomButtons();
	}

	private void refreshZoomButtons() {
		if (mBaiduMap == null || mBaiduMap.getMapStatus() == null) {
			return;
		}
		float zoom = mBaiduMap.getMapStatus().zoom;
		mZoomIn.setEnabled(zoom < mBaiduMap.getMaxZoomLevel());
		mZoomOut.setEnabled(zoom > mBaiduMap.getMinZoomLevel());
	}
}
