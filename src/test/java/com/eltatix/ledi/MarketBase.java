package com.eltatix.ledi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.MarketGridFragment;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.LediAsyncHttpClient;
import com.loopj.android.http.AsyncHttpClient;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** What the market and mall tests share: other accounts acting through the server, the market tab. */
public abstract class MarketBase extends ScreenTest {

	/**
	 * Set by market(); null until then.
	 */
	MainTabActivity main;

	static {
		// as on Android, URL.getContent() of a picture is its stream (the JDK would make an AWT image source)
		try {
			// The factory can be set only once per JVM, and a second call throws Error. Returning
			// null for other types leaves their default handlers.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test class of this run
		}
	}

	@Before
	public void storage() {
		// picture() writes to external storage, so it is marked mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new account with its profile: its token and id. */
	static Object[] user() throws Exception {
		// account() has to leave the password as secret1, or this login fails. The array holds
		// token, id and nickname, in that order.
		String tel = newPhone(), token = account(tel);
		return new Object[] { token, api("POST", "/login", "", "tel", tel, "password", "secret1").get("data").get("id")
				.getIntValue(), "用户" + tel.substring(7) };
	}

	/** Goods the account publishes, name and content, then more goods[...] name, value pairs; answers the activity's id. */
	static int publish(Object token, String name, String content, String... more) throws Exception {
		return publish(token, null, name, content, more);
	}

	/** Goods with a picture, uploaded as MarketPreviewActivity does it (multipart). */
	static int publish(Object token, File pic, String name, String content, String... more) throws Exception {
		// The boundary is unique per call and must not appear in any field value.
		String b = "ledi" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] p = { "auth_token", (String) token, "goods[name]", name, "goods[content]", content };
		// more must hold name, value pairs. An odd length throws at pairs[i + 1].
		for (String[] pairs : new String[][] { p, more })
			for (int i = 0; i < pairs.length; i += 2)
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1]
						+ "\r\n").getBytes(StandardCharsets.UTF_8));
		if (pic != null) {
			// The field name is kept as the app sends it. image/jpeg matches what picture()
			// writes.
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"goods[pictures][]_____0\"; filename=\""
					+ pic.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(Files.readAllBytes(pic.toPath()));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary ends in "--".
		out.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.market-service.example/activities/publish_goods")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		// Writing a body makes HttpURLConnection send a POST.
		c.getOutputStream().write(out.toByteArray());
		// A non-2xx answer makes getInputStream throw an IOException.
		return CommonUtil.jsonToNode(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get("data")
				.get("id").getIntValue();
	}

	static void follow(Object token, Object id) throws Exception {
		api("POST", "/accounts/" + id + "/follow", (String) token);
	}

	/** The market tab of the main screen, as login opens it. */
	MarketActivity market() throws Exception {
		main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("auth_token", Consts.CURRENT_USER_TOKEN)).setup().get();
		LocalActivityManager tabs = ReflectionHelpers.getField(main, "mLocalActivityManager");
		MarketActivity market = (MarketActivity) tabs.getCurrentActivity();
		// on a device the tab host makes the main screen the tab's parent; Robolectric leaves it out
		shadowOf(market).setParent(main);
		return market;
	}

	static MarketGridFragment grid(Activity a, int page) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		return (MarketGridFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page);
	}

	/** Pulls the grid down, as to refresh it. */
	static void pull(MarketGridFragment f) {
		// The listener is private, so it is called directly and the pull gesture is skipped.
		Object listener = ReflectionHelpers.getField(f.mGridView, "mOnRefreshListener");
		ReflectionHelpers.callInstanceMethod(listener, "onRefresh",
				ReflectionHelpers.ClassParameter.from(PullToRefreshBase.class, f.mGridView));
	}

	/**
	 * Opens a screen with the answers to what it asks while starting held until its first frames are
	 * drawn, as on a device, where the network is slower than they are (Robolectric would otherwise
	 * hand them over before its pages have their views).
	 */
	static <T extends Activity> T laidOut(Callable<T> opening) throws Exception {
		// This is the app's shared client. The name of its static field has to match.
		AsyncHttpClient client = ReflectionHelpers.getStaticField(LediAsyncHttpClient.class, "client");
		ExecutorService pool = client.getThreadPool(), held = Executors.newSingleThreadExecutor();
		CountDownLatch go = new CountDownLatch(1);
		// The one thread stays busy until the latch opens, so every request queued behind it
		// waits.
		held.execute(() -> {
			try {
				go.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// The pool is swapped before opening, so that requests made during start-up land in the
		// held one.
		client.setThreadPool(held);
		try {
			T screen = opening.call();
			// 100 ms of main-looper time lets the first frames draw before the answers come.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return screen;
		} finally {
			// The old pool is restored before release. shutdown still lets the queued requests run
			// on the held thread.
			client.setThreadPool(pool);
			go.countDown();
			held.shutdown();
		}
	}

	/** Builds the activity the intent starts, set up as on a device. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		return c.setup().get();
	}

	/** The activity the screen started, opened. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// setClassName makes the intent open the given type, whatever component the started intent
		// named.
		return open(type, i.setClassName(from, type.getName()));
	}

	/** Clicks a view of the dialog on screen. */
	static void dialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		idle();
	}

	/** Picks the row of the menu dialog on screen that has the text. */
	static void menu(String text) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i)))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** A picture file of the size. */
	static File picture(String name, int w, int h) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		// The image is all black and has no alpha channel, which the JPEG writer would not accept.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}
}
