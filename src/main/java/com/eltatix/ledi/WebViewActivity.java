/*
 * Opens the URL passed in the "url" extra in a WebView under the shared detail title bar, with
 * JavaScript and plugins on, file access off and caching disabled. A progress dialog is shown
 * before loading and closed when a page finishes or back is pressed. Closing through the title bar
 * reports RESULT_OK to the caller.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseTitleActivity {
	private WebView wv;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_webview;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_goods_detail_url;
	}

	@Override
	protected void closeThis() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		Intent intent = getIntent();
		if (intent != null) {
			// The dialog stays up until onPageFinished or onBackPressed closes it.
			showProgressDialog();
			String url = intent.getStringExtra("url");
			CommonUtil.debug(TAG, "initContent url = " + url);
			// Must run before loadUrl because it assigns wv.
			initWebView();
			wv.loadUrl(url);
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					closeProgressDialog();
					super.onPageFinished(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}
			});
		}
	}

	private void initWebView() {
		wv = (WebView)findViewById(R.id.webview);

		WebSettings ws = wv.getSettings();
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setAllowFileAccess(false);
		ws.setLoadWithOverviewMode(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setDefaultTextEncodingName("UTF-8");
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		ws.setJavaScriptEnabled(true); //设置WebView属性,运行执行js脚本
		ws.setDefaultFontSize(14);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBackPressed() {
		// Closes the dialog first so it does not remain open when the screen goes back while a
		// page is still loading.
		closeProgressDialog();
		super.onBackPressed();
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
}
