// Stand-in for the Weibo SDK's SsoHandler: sign-in through the Weibo program, which here always
// completes at once with a made-up session (access_token, expires_in one day, uid).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", "2.00StandInSessionToken");
		values.putString("expires_in", "86400");
		values.putString("uid", "1000000001");
		listener.onComplete(values);
	}

	/**
	 * Does nothing here; the SDK finishes the sign-in through it when the Weibo activity returns
	 * its result.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
