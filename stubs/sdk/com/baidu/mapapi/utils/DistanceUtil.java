// Stand-in for the Baidu map SDK's DistanceUtil: the distance in metres between two points.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.LocalPlaces;

public class DistanceUtil {
	public static double getDistance(LatLng a, LatLng b) {
		return LocalPlaces.distance(a, b);
	}
}
