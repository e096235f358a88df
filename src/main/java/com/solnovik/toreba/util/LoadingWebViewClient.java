/*
 * Shows a MessageDialog while a WebView page loads and hides it when loading ends. onPageStarted
 * and onPageFinished share the one dialog built in the constructor. Pages with certificate errors
 * are refused rather than loaded.
 */
package com.solnovik.toreba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnovik.toreba.widget2.MessageDialog;

/**
 * ローディング表示つきの WebViewClient
 */
public class LoadingWebViewClient extends WebViewClient {

	private MessageDialog loadingDialog = null;

	public LoadingWebViewClient(Context context) {
		super();
		Logger.logInfo("construct");
		loadingDialog = new MessageDialog(context);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.logDebug("start  : " + url);

		super.onPageStarted(view, url, favicon);

		// The isShowing check keeps a second start, such as a redirect, from showing the dialog
		// twice; a NullPointerException here is only logged and the page load goes on.
		try {
			// ローディング表示開始
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Logger.logDebug("finish : " + url);

		super.onPageFinished(view, url);

		if (loadingDialog.isShowing()) {
			try {
				// ローディング表示終了
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError(e.toString());
			}
		}
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// SSL エラー時は読み込みをキャンセル
		Logger.logInfo("onReceivedSslError");
		// Cancelling rather than proceeding means a page with any certificate error is never
		// displayed.
		handler.cancel();
	}

}
