// Stand-in for the JPush push SDK's JPushInterface: lifecycle reports to a push service that is absent (no-op).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
