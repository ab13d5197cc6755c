package com.eltatix.view.slidr.model;

/**
 * The screen edge a swipe to close the activity starts from.
 */
public enum SlidrPosition {
	LEFT, RIGHT, TOP, BOTTOM
}
