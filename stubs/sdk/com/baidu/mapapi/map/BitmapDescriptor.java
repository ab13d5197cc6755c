// Stand-in for the Baidu map SDK's BitmapDescriptor: names the drawable resource of an icon.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
