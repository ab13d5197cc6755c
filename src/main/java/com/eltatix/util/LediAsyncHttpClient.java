package com.eltatix.util;

import com.android.volley.Request;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import java.net.URI;

/**
 * The app's shared android-async-http client. Verbs are Volley's method numbers, but for 4,
 * which the app uses for PATCH.
 */
public class LediAsyncHttpClient {

	public static final int METHOD_PATCH = 4;

	private static final Client client = new Client();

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

	private static class Client extends AsyncHttpClient {

		Client() {
			super(80, 443);
			setTimeout(20000);
		}

		void patch(String url, ResponseHandlerInterface handler) {
			HttpEntityEnclosingRequestBase patch = new HttpEntityEnclosingRequestBase() {
				@Override
				public String getMethod() {
					return "PATCH";
				}
			};
			patch.setURI(URI.create(url));
			sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), patch, null, handler, null);
		}
	}
}
