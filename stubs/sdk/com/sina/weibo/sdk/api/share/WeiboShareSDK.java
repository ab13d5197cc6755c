// Stand-in for the Weibo SDK's WeiboShareSDK: makes an IWeiboShareAPI for a Weibo that is always
// installed and never reached. The last request sent is kept (getLastRequest); a response stored
// with setPendingResponse is handed to the next handleWeiboResponse, as if Weibo had answered.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
	private static SendMessageToWeiboRequest lastRequest;
	private static BaseResponse pendingResponse;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
				synchronized (WeiboShareSDK.class) {
					lastRequest = request;
				}
				return true;
			}

			// The intent is ignored here; the SDK reads Weibo's answer from it.
			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				BaseResponse response;
				synchronized (WeiboShareSDK.class) {
					response = pendingResponse;
					pendingResponse = null;
				}
				if (response == null) return false;
				handler.onResponse(response);
				return true;
			}
		};
	}

	public static synchronized SendMessageToWeiboRequest getLastRequest() {
		return lastRequest;
	}

	public static synchronized void setPendingResponse(BaseResponse response) {
		pendingResponse = response;
	}
}
