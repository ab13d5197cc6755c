package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets MainTabActivity host its tab activities as on a device: Robolectric's own TabHost shadow
 * only records tab intents, and its ActivityThread can't answer the SDK sandbox check that
 * LocalActivityManager's launch makes. Registered in robolectric.properties.
 */
public class RealTabs {

	/** The framework's TabHost, running its own code. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The framework's TabSpec, running its own code. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** No activity of this app is an SDK sandbox activity. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
