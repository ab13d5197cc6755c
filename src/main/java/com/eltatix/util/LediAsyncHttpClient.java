package com.eltatix.util;

import com.android.volley.Request;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.entity.ByteArrayEntity;

import java.nio.charset.StandardCharsets;

/**
 * The app's shared android-async-http client. Verbs are Volley's method numbers, but for 4,
 * which the app uses for PATCH.
 */
public class LediAsyncHttpClient {

	public static final int METHOD_PATCH = 4;

	private static final String FORM = "application/x-www-form-urlencoded";

	private static final AsyncHttpClient client = new AsyncHttpClient(80, 443);

	static {
		client.setTimeout(20000);
	}

	public static void get(String url, ResponseHandlerInterface handler) {
		client.get(url, handler);
	}

	/** The position tags the request for the caller's handler; the client itself needs none. */
	public static void addRequest(int verb, String url, ResponseHandlerInterface handler, int position) {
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

	/**
	 * As above, with a URL-encoded form, such as a password, sent as the body of a PUT or POST
	 * instead of in the URL. A null form sends none.
	 */
	public static void addRequest(int verb, String url, String form, ResponseHandlerInterface handler, int position) {
		if (form == null) {
			addRequest(verb, url, handler, position);
			return;
		}
		ByteArrayEntity body = new ByteArrayEntity(form.getBytes(StandardCharsets.UTF_8));
		if (verb == Request.Method.PUT) {
			client.put(null, url, body, FORM, handler);
		} else {
			client.post(null, url, body, FORM, handler);
		}
	}
}
