package com.eltatix.ledi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the screen tests: the backend replacement (stubs/server) runs as its own process, once
 * per test run; the main looper is idled while answers come in.
 */
public abstract class ScreenTest {

	private static Process server;

	/** Starts the backend replacement unless it runs already. */
	public static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", "target/classes", "ledi.server.LediServer",
				"--keystore", "target/stub-server.jks", "--storepass", "changeit", "--outbox", outbox().getPath());
		pb.redirectError(new File("target/server.log"));
		server = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = out.readLine()) != null && !line.contains("ready")) {
			// wait for the listeners
		}
		assertTrue("the backend replacement did not start, see target/server.log", line != null);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.destroy();
			}
		});
	}

	public static File outbox() {
		return new File("target/sms-outbox.txt");
	}

	/** The last SMS code the server sent to the phone. */
	public static String smsCode(String tel) throws Exception {
		String code = null;
		if (outbox().exists()) {
			for (String line : Files.readAllLines(outbox().toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith(tel + " ")) {
					code = line.substring(tel.length() + 1).trim();
				}
			}
		}
		return code;
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < deadline);
		assertTrue("timed out", condition.call());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts shown under the view, in screen order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
