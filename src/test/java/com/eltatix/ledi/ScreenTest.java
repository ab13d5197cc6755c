package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.util.CommonUtil;
import com.eltatix.util.LediAsyncHttpClient;
import com.eltatix.util.VolleyUtil;
import com.eltatix.view.CustomProgressDialog;

import com.android.volley.RequestQueue;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.loopj.android.http.AsyncHttpClient;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the screen tests: the backend replacement (stubs/server) runs as its own process, once
 * per test run; the main looper is idled while answers come in.
 */
public abstract class ScreenTest {

	private static Process server;
	private static FileLock machineLock;

	/**
	 * The app's shared loading dialog and Volley queue outlive a test's activities and main looper
	 * (answers posted to an old looper never finish their requests): each test starts and ends without
	 * them, also after tests that are no screen tests.
	 */
	@Before
	@After
	public void forgetSharedState() {
		ReflectionHelpers.setStaticField(CustomProgressDialog.class, "m_progrssDialog", null);
		RequestQueue queue = ReflectionHelpers.getStaticField(VolleyUtil.class, "mRequestQueue");
		if (queue != null) {
			queue.stop();
		}
		ReflectionHelpers.setStaticField(VolleyUtil.class, "mRequestQueue", null);
		ReflectionHelpers.setStaticField(VolleyUtil.class, "mImageLoader", null);
		ReflectionHelpers.setStaticField(WXAPIFactory.class, "lastReq", null);
		ReflectionHelpers.setStaticField(WeiboShareSDK.class, "lastRequest", null);
	}

	/** Starts the backend replacement unless it runs already. */
	public static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		// one server on this machine's ports at a time: other test runs wait here
		machineLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "ledi-server.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
		String java = System.getProperty("java.home") + "/bin/java";
		// the test run's class path: the server's classes and zxing, which draws the account codes
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ledi.server.LediServer",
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

	/** Fails when the server's log shows a request whose URL starts so and holds a password. */
	static void noPasswordInUrl(String start) throws Exception {
		for (String line : Files.readAllLines(Paths.get("target/server.log"), StandardCharsets.UTF_8)) {
			String[] words = line.split(" ");
			if (words.length > 1 && words[1].startsWith(start) && words[1].contains("?"))
				assertFalse(line, words[1].substring(words[1].indexOf('?')).contains("password"));
		}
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

	/** Calls the backend replacement as the app does and answers its JSON text. */
	public static String call(String method, String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		InputStream in = c.getInputStream();
		String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return answer;
	}

	/** Calls the server as the account with the token; params are more name, value pairs for the query. */
	public static JsonNode api(String method, String path, String token, String... params) throws Exception {
		StringBuilder url = new StringBuilder("https://api.ledi.example" + path + (path.contains("?") ? "&" : "?")
				+ "auth_token=" + token);
		for (int i = 0; i < params.length; i += 2)
			url.append('&').append(URLEncoder.encode(params[i], "utf-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "utf-8"));
		return CommonUtil.jsonToNode(call(method, url.toString()));
	}

	private static int phones = (int) (System.nanoTime() % 10000000);

	/** A phone number no account has yet. */
	public static String newPhone() {
		return String.format("138%08d", phones++ % 100000000);
	}

	/** Signs up an account for the phone as FragmentRegister does: a code, then the sign-up; answers its token. */
	public static String signUp(String tel, String password) throws Exception {
		startServer();
		call("PUT", "https://api.registration.example/send_code?tel=" + tel + "&source=1");
		String answer = call("POST", "https://api.registration.example/sign_up?tel=" + tel + "&password="
				+ password + "&security_code=" + smsCode(tel) + "&udid=test");
		return CommonUtil.jsonToNode(answer).get("data").get("auth_token").getTextValue();
	}

	/** Signs up an account with its basic profile (Ledi id "u" + tel, nickname "用户" + last digits). */
	public static String account(String tel) throws Exception {
		String token = signUp(tel, "secret1");
		call("POST", "https://api.registration.example/accounts/perfect_basic?auth_token=" + token + "&username=u"
				+ tel + "&nickname=" + URLEncoder.encode("用户" + tel.substring(7), "utf-8"));
		return token;
	}

	/** A new account with its profile, logged in on the login screen; answers the phone number. */
	public static String loggedIn() throws Exception {
		String tel = newPhone();
		account(tel);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edt_phone, tel);
		type(login, R.id.edt_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		return tel;
	}

	/**
	 * Idles the main looper until the condition holds with no request of the app in flight, so that
	 * no late answer changes the screen after it; for at most twenty seconds.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		do {
			boolean quiet = quiet();
			shadowOf(Looper.getMainLooper()).idle();
			if (quiet && condition.call()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < deadline);
		assertTrue(quiet() ? "timed out" : "timed out with requests in flight", condition.call());
	}

	/** Whether every request the app has sent (its async-http client and Volley queue) is answered. */
	static boolean quiet() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ReflectionHelpers.<AsyncHttpClient>getStaticField(
				LediAsyncHttpClient.class, "client").getThreadPool();
		Set<?> volley = ReflectionHelpers.getField(VolleyUtil.getRequestQueue(LediApplication.getInstance()),
				"mCurrentRequests");
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && volley.isEmpty();
	}

	/** Idles until every request the app has sent is answered. */
	public static void settle() throws Exception {
		idleUntil(() -> true);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the last toast (the app's toasts show it in their own view). */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		TextView text = (TextView) toast.getView().findViewById(R.id.toast_value);
		return text.getText().toString();
	}

	/** Types into the field of the screen. */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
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
