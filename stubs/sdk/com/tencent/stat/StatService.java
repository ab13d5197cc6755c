// Stand-in for the Tencent analytics SDK's StatService: page and event tracking, dropped (no-op).
package com.tencent.stat;

import android.content.Context;

public class StatService {
	public static void trackCustomEvent(Context context, String eventId, String... args) {
	}

	public static void trackCustomBeginEvent(Context context, String eventId, String... args) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onStop(Context context) {
	}
}
