package com.eltatix.ledi.data;

import android.content.Intent;

/**
 * One tab of the main screen: its id, the icon of its "new" light, its tab icon and the activity
 * it shows.
 */
public class TabItem {

	/**
	 * title is the tab's id; icon is the image of the "new" light and background the tab icon
	 * itself.
	 */
	private final String title;
	private final int icon;
	private final int background;
	private final Intent intent;

	public TabItem(String title, int icon, int background, Intent intent) {
		this.title = title;
		this.icon = icon;
		this.background = background;
		this.intent = intent;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public int getBackground() {
		return background;
	}

	public Intent getIntent() {
		return intent;
	}
}
