// Stand-in for the Baidu map SDK's MapView: a plain view group without a renderer that owns a BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Ignored here, whereas the Baidu MapView shows or hides its zoom buttons.
	 */
	public void showZoomControls(boolean show) {
	}

	public void showScaleControl(boolean show) {
	}

	public void setScaleControlPosition(Point position) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
