package com.eltatix.ledi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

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
		/**
		 * Answering false for every intent keeps LocalActivityManager's launch on the ordinary
		 * activity path instead of asking the sandbox service.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** A tab activity's parent is the main screen, and its finish() closes the main screen, as on a device. */
	@Implements(Activity.class)
	public static class TabChild extends ShadowActivity {
		@RealObject
		private Activity real;

		@Override
		@Implementation
		protected Activity getParent() {
			// When the shadow knows no parent, the framework's own mParent field is read, which is
			// where a hosted tab activity holds the main screen.
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}

		@Override
		@Implementation
		protected void finish() {
			// Finishing only the child would leave the main screen open; the parent is told which
			// child finished so that it finishes too.
			super.finish();
			if (getParent() != null)
				getParent().finishFromChild(real);
		}
	}
}
