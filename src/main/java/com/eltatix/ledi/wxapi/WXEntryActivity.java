/*
 * Receives callbacks from the WeChat SDK. On create and on every new intent, the intent goes to
 * IWXAPI.handleIntent, which calls back onReq or onResp. onResp turns a share result into
 * feedback: success shows a heart dialog for 1680 ms and then finishes, a cancel or a denial shows
 * a toast and finishes, and any other code finishes at once.
 */
package com.eltatix.ledi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.eltatix.ledi.R;
import com.eltatix.view.CustomToast;
import com.eltatix.view.HeartDialog;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The translucent theme is set before setContentView so it applies to this screen.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.activity_transparent);
		
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Updating the intent keeps getIntent in step with the one being handled.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Request types 3 and 4 go to handlers that only log; any other type is ignored.
		switch (req.getType()) {
		case 3:
			goToGetMsg();		
			break;
		case 4:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = "";
		
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "成功分享到微信";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消了分享";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "分享到微信未获得授权";
			break;
		default:
			result = "";
			finish();
			break;
		}
		// Error codes other than the three listed leave result empty, so no message is shown and
		// the activity is finished right away.
		if(!TextUtils.isEmpty(result))
		{
			if(result.equals("成功分享到微信")){
				HeartDialog.showHeartDialog(this, 1);
				
				// The runnable hides the dialog and closes the activity after the delay.
				Handler handler = new Handler();
		        Runnable runnable = new Runnable() {
		        	public void run() {
		        		HeartDialog.hideHeartDialog();
		        		finish();
		        	}
		        };
		        handler.postDelayed(runnable, 1680);
			}
			else
			{
				CustomToast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
			}
			
		}
	}
	
	private void goToGetMsg() {
		Log.d("WXEntryActivity", "goToGetMsg");
	}
	
	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		Log.d("WXEntryActivity", "goToShowMsg");
	}
}
