package com.eltatix.ledi.em;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The app's chat helper: knows which screens are in the foreground while chat events arrive.
 */
public class LediHXSDKHelper {

	private static final LediHXSDKHelper instance = new LediHXSDKHelper();

	private final ArrayList<Activity> activityList = new ArrayList<Activity>();

	public static LediHXSDKHelper getInstance() {
		return instance;
	}

	public void pushActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			// Newest goes in front at index 0; an activity already listed keeps its place instead
			// of being added twice.
			activityList.add(0, activity);
		}
	}

	public void popActivity(Activity activity) {
		// Does nothing when the activity is not listed.
		activityList.remove(activity);
	}
}
