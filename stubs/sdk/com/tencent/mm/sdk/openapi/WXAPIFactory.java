// Stand-in for the WeChat SDK's WXAPIFactory: makes an IWXAPI for a WeChat that is always installed
// and never reached. The app ids registered (getRegistered) and the last request sent (getLastReq) are
// kept; a response stored with setPendingResp is handed to the next handleIntent, as if WeChat had answered.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	private static final List<String> registered = new ArrayList<String>();
	private static BaseReq lastReq;
	private static BaseResp pendingResp;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				synchronized (WXAPIFactory.class) {
					registered.add(id);
				}
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				synchronized (WXAPIFactory.class) {
					lastReq = req;
				}
				return true;
			}

			// The intent is ignored and onReq is never called here; the SDK reads WeChat's request
			// or answer from the intent.
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp;
				synchronized (WXAPIFactory.class) {
					resp = pendingResp;
					pendingResp = null;
				}
				if (resp == null) return false;
				handler.onResp(resp);
				return true;
			}
		};
	}

	public static synchronized List<String> getRegistered() {
		return new ArrayList<String>(registered);
	}

	public static synchronized BaseReq getLastReq() {
		return lastReq;
	}

	public static synchronized void setPendingResp(BaseResp resp) {
		pendingResp = resp;
	}
}
