// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: builds the map status changes.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(null, zoom);
	}

	public static MapStatusUpdate newLatLng(LatLng target) {
		return new MapStatusUpdate(target, Float.NaN);
	}

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status.target, status.zoom);
	}

	public static MapStatusUpdate zoomIn() {
		return zoomBy(1);
	}

	public static MapStatusUpdate zoomOut() {
		return zoomBy(-1);
	}

	/**
	 * This is private here, unlike the Baidu SDK, where zoomBy is public.
	 */
	private static MapStatusUpdate zoomBy(float step) {
		MapStatusUpdate update = new MapStatusUpdate(null, Float.NaN);
		update.zoomBy = step;
		return update;
	}
}
