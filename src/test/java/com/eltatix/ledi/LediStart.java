/*
 * Starts the app the way a device's launcher does and records what its first screen shows. The
 * launcher activity is looked up in the manifest through the package manager instead of being
 * named in code, so the run follows whatever activity the manifest marks. The server must be up
 * before the launch, and the screen is read and drawn only after the main looper has run the
 * start-up work.
 */
package com.eltatix.ledi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): starts the backend replacement, launches the app as the launcher would,
 * prints the texts on its screen and writes target/screen.png. Run with
 * mvn -q test -Dtest=LediStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LediStart extends ScreenTest {

	@Test
	public void start() throws Exception {
		// Started first, so the app's first requests already have an answer.
		startServer();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolves the MAIN/LAUNCHER entry of this package from the manifest.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		// Makes the intent explicit, as a launcher's start is.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// asSubclass gives a Class typed for buildActivity, and throws ClassCastException if the
		// class is not an Activity.
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		// Lets posted start-up work finish, so the texts and the drawing show the settled screen.
		idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		for (String text : texts(screen)) {
			System.out.println("  " + text);
		}
		// The bitmap takes the decor view's size after layout; in NATIVE graphics mode draw() puts
		// real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/screen.png");
	}
}
