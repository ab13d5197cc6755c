// Stand-in for the Baidu map SDK's SDKInitializer: nothing to set up without the native map engine.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
