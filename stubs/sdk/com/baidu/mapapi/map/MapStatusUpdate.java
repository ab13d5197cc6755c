// Stand-in for the Baidu map SDK's MapStatusUpdate: a new centre and/or zoom (null/NaN keep the old), or a zoom step.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final LatLng target;
	final float zoom;
	/** A step added to the zoom level (zoom in and out). */
	float zoomBy;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
