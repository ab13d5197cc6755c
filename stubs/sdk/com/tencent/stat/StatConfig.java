// Stand-in for the Tencent analytics SDK's StatConfig: settings of a statistics service that is absent.
package com.tencent.stat;

public class StatConfig {
	public static void setDebugEnable(boolean enable) {
	}

	public static void setAutoExceptionCaught(boolean enable) {
	}
}
