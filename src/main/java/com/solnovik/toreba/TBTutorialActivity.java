package com.solnovik.toreba;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.LoadingWebViewClient;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;

public class TBTutorialActivity extends TBActivity {


	/*
	 ************************************
	 * 
	 *              Activity
	 *          ライフサイクル
	 * 
	 ************************************
	 */

	@Override
	protected void initialize() {

		Logger.logInfo("create");

		setContentView(R.layout.tb_tutorial);
	}

	@Override
	protected void bindViews() {

		Logger.logInfo("layout");

		Intent intent = getIntent();
		// The service extra picks the page: true loads tutorial, false or absent loads playguide.
		boolean isService = intent.getBooleanExtra("service", false);
		AppConfig session = AppConfig.getInstance();
		// Form body such as "user_id=42&device_id=<hash>_IDFA", built from the level and userId
		// that TBTitleActivity stores in the session.
		String postData = "user_id=" + session.level + "&device_id=" + session.userId;

		WebView webView = (WebView)findViewById(R.id.webView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		String userAgent = settings.getUserAgentString();
		settings.setUserAgentString(userAgent + " toreba toreba_android");

		webView.setWebViewClient(new LoadingWebViewClient(this) {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);

				Logger.logDebug("url : " + url);

				if (!url.startsWith(TorebaUrls.baseUrl)) {
					// Only the hosts login, finish and back close the screen. Any other toreba
					// host, and any other scheme outside baseUrl, is blocked without closing.
					if ("toreba".equals(uri.getScheme())) {
						if ("login".equals(uri.getHost())) {
							finishWithResult(Activity.RESULT_OK);
						} else if ("finish".equals(uri.getHost())) {
							finishWithResult(Activity.RESULT_OK);
						} else if ("back".equals(uri.getHost())) {
							finishWithResult(Activity.RESULT_OK);
						}
					}
				}

				// Pages of the app's own site load in the view; other links are handled here.
				return !url.startsWith(TorebaUrls.baseUrl);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String urlStr = request.getUrl().toString();
				Uri uri = Uri.parse(urlStr);

				Logger.logDebug("url : " + urlStr);

				if (!urlStr.startsWith(TorebaUrls.baseUrl)) {
					if ("toreba".equals(uri.getScheme())) {
						if ("login".equals(uri.getHost())) {
							finishWithResult(Activity.RESULT_OK);
						} else if ("finish".equals(uri.getHost())) {
							finishWithResult(Activity.RESULT_OK);
						}
						else if ("back".equals(uri.getHost())) {
							finishWithResult(Activity.RESULT_OK);
						}
					}
				}

				return !urlStr.startsWith(TorebaUrls.baseUrl);
			}

		});

		String tutorialUrl = TorebaUrls.baseUrl + session.language + "/";
		if (isService) {
			tutorialUrl += "app_view/home/page/nolayout/tutorial";
		} else {
			tutorialUrl += "app_view/home/page/nolayout/playguide";
		}

		// POST puts the ids in the body, e.g. to baseUrl +
		// "ja/app_view/home/page/nolayout/tutorial".
		webView.postUrl(tutorialUrl, postData.getBytes());
	}

}
