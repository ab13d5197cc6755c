// Stand-in for the Baidu map SDK's MapStatus: the map centre, its zoom level and its screen point.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public final LatLng target;
	public final float zoom;
	public final Point targetScreen;

	MapStatus(LatLng target, float zoom, Point targetScreen) {
		this.target = target;
		this.zoom = zoom;
		this.targetScreen = targetScreen;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, null);
		}
	}
}
