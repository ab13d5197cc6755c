package com.eltatix.util;

import com.android.volley.Request;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The app's shared android-async-http client. Verbs are Volley's method numbers, but for 4,
 * which the app uses for PATCH.
 */
public class LediAsyncHttpClient {

	public static final int METHOD_PATCH = 4;

	/**
	 * These are the ports used for http and https.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient(80, 443);

	static {
		// 20 seconds, in milliseconds.
		client.setTimeout(20000);
	}

	public static void get(String url, ResponseHandlerInterface handler) {
		client.get(url, handler);
	}

	/** The position tags the request for the caller's handler; the client itself needs none. */
	public static void addRequest(int verb, String url, ResponseHandlerInterface handler, int position) {
		// Any other verb goes out as GET. The position isn't passed to the client.
		switch (verb) {
		case Request.Method.POST:
			client.post(url, handler);
			break;
		case Request.Method.PUT:
			client.put(url, handler);
			break;
		case Request.Method.DELETE:
			client.delete(url, handler);
			break;
		case METHOD_PATCH:
			client.patch(url, handler);
			break;
		default:
			client.get(url, handler);
			break;
		}
	}
}
