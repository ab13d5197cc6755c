/*
 * Holds one process-wide Volley request queue, image loader and progress dialog in static fields,
 * each created lazily on first use. Requests pass through addToRequestQueue, which checks
 * connectivity first and shows a toast instead of queuing when offline. The progress dialog
 * helpers share one dialog instance, which showProgressDialog creates and closeProgressDialog
 * releases.
 */
package com.eltatix.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.eltatix.ledi.R;
import com.eltatix.view.CustomToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class VolleyUtil {

	public static final String TAG = "Wheel365--Ledi--" + VolleyUtil.class.getSimpleName();

	private static RequestQueue mRequestQueue;
	private static ImageLoader mImageLoader;
	private static ProgressDialog mProDialog;

	/**
	 * The queue is built from the first context passed in and reused after that; later contexts
	 * are ignored.
	 */
	public static RequestQueue getRequestQueue(Context context) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context);
		}
		return mRequestQueue;
	}

	public static ImageLoader getImageLoader(Context context) {
		// Ensures mRequestQueue is set before the loader is built on it.
		getRequestQueue(context);
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(mRequestQueue,
					LruImageCache.getInstance());
		}
		return mImageLoader;
	}

	public static <T> void addToRequestQueue(Context context, Request<T> req,
			String tag) {
		if (!isConnected(context)) {
			CustomToast.makeText(context, R.string.network_unavailable,
					Toast.LENGTH_LONG).show();
		} else {
			// A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) cancels all
			// such requests.
			req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
			getRequestQueue(context).add(req);
		}
	}

	/**
	 * Same connectivity check, but leaves any tag already on the request unchanged.
	 */
	public static <T> void addToRequestQueue(Context context, Request<T> req) {
		if (!isConnected(context)) {
			CustomToast.makeText(context, R.string.network_unavailable,
					Toast.LENGTH_LONG).show();
		} else {
			getRequestQueue(context).add(req);
		}
	}

	public static void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public static boolean isConnected(Context context) {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			isConnected = true;
		}
		return isConnected;
	}

	public static String getNVPString(ArrayList<NameValuePair> nameValuePair) {
		if (nameValuePair == null) {
			return null;
		} else {
			return URLEncodedUtils.format(nameValuePair, "utf-8");
		}
	}

	/**
	 * The dialog stays tied to the context that first created it until closeProgressDialog clears
	 * it. The message follows the HTTP method, and a dialog already showing only has its message
	 * replaced.
	 */
	public static void showProgressDialog(Context context,Request<?> req) {
		if (mProDialog == null) {
			mProDialog = new ProgressDialog(context);
		}
		int res = R.string.str_get_data;
		switch (req.getMethod()) {
		case Method.GET:
			res = R.string.str_get_data;
			break;
		case Method.POST:
			res = R.string.str_post_data;
			break;
		case Method.PUT:
			res = R.string.str_put_data;
			break;
		case Method.DELETE:
			res = R.string.str_delete_data;
			break;
		default:
			res = R.string.str_get_data;
			break;
		}
		CharSequence cs = context.getText(res);
		if (!mProDialog.isShowing()) {
			mProDialog.dismiss();
			mProDialog.setMessage(cs);
			mProDialog.setIndeterminate(false);
			mProDialog.setCancelable(false);
			mProDialog.show();
		} else {
			mProDialog.setMessage(cs);
		}
	}

	public static void closeProgressDialog() {
		if (mProDialog != null) {
			mProDialog.dismiss();
			// Clearing the field lets the next showProgressDialog build a new dialog on the
			// context it is given.
			mProDialog = null;
		}
	}
}
