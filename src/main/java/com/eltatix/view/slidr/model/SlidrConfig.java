package com.eltatix.view.slidr.model;

/**
 * How a Slidr-attached activity is closed by a swipe: from which edge, how wide the strip is
 * where a swipe may start (0 = anywhere), and how far (fraction of the screen) the content must
 * be dragged before letting go closes the activity.
 */
public class SlidrConfig {

	private SlidrPosition position = SlidrPosition.LEFT;
	private float touchSize = 0;
	private float distanceThreshold = 0.25f;

	private SlidrConfig() {
	}

	public SlidrPosition getPosition() {
		return position;
	}

	public float getTouchSize() {
		return touchSize;
	}

	public float getDistanceThreshold() {
		return distanceThreshold;
	}

	public static class Builder {
		private final SlidrConfig config = new SlidrConfig();

		public Builder position(SlidrPosition position) {
			config.position = position;
			return this;
		}

		public Builder touchSize(float size) {
			config.touchSize = size;
			return this;
		}

		public SlidrConfig build() {
			return config;
		}
	}
}
