/*
 * Hosts the server's purchase page in a WebView and bridges it to in-app billing and a Tapjoy
 * offer placement. Loads of the site's own pages are re-sent as POSTs carrying postData. handleUrl
 * decides for each navigation whether to re-post, hand off to an outside app, start a billing
 * flow, show the offer or close. A billing result arrives in onResult, which consumes the purchase
 * through the data manager and gets the outcome back in onConsumeResult. The data manager is set
 * up in initialize and disposed in onDestroyed, bracketing all billing calls.
 */
package com.solnovik.toreba;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solnovik.toreba.widget2.MessageDialog;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.BillingHelper2;
import com.solnovik.toreba.util.LoadingWebViewClient;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;

public class TBPurchaseActivity extends TBActivity implements BillingHelper2.PurchaseCallback {
	/**
	 * Form-encoded body built in initialize and re-sent with every POST to the site; getBytes uses
	 * the platform default charset.
	 */
	private String postData = "";

	private AppConfig userSession = null;
	private MessageDialog purchaseDialog = null;

	//================================================================
	//super class override methods

	@Override
	protected void initialize() {
		Logger.logInfo("create");

		super.initialize();
		setContentView(R.layout.tb_purchase);
		userSession = AppConfig.getInstance();
		postData = "user_id=" + AppConfig.getInstance().level + "&device_id=" + AppConfig.getInstance().userId;
		// The Tapjoy user ID is the level value; content is requested up front so the offer link
		// can show it at once if it is ready.
		Tapjoy.setUserID(Integer.toString(userSession.level));
		Tapjoy.setCurrencyMultiplier(1);
		placement = new TJPlacement(this, "FreeTPButtonClick", placementListener);
		placement.requestContent();
		purchaseDialog = new MessageDialog(this);
		try {
			// Must run before any billing call in handleUrl or onResult; a NullPointerException
			// here is only logged.
			userSession.getDataManager().setup(getApplicationContext());
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	@Override
	protected void bindViews() {

		Logger.logInfo("layout");

		super.bindViews();

		WebView webView = (WebView)findViewById(R.id.billing_web_view);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		String userAgent = webView.getSettings().getUserAgentString();
		// Appends two tokens to the default user agent rather than replacing it.
		settings.setUserAgentString(userAgent + " toreba toreba_android");

		webView.setWebViewClient(new LoadingWebViewClient(this)
								{
									@Override
									public void onPageFinished(WebView view, String url)
									{
										super.onPageFinished(view, url);
										// Calls a page-defined JavaScript function after each
										// finished load.
										view.loadUrl("javascript:toreba_android_app_load();");
										// The close button's listener is set only once a page has
										// finished, and set again after each page; until the first
										// page finishes, this code leaves it without one.
										TBPurchaseActivity.this.findViewById(R.id.closeButton).setOnTouchListener(new View.OnTouchListener() {
											public boolean onTouch(View v, MotionEvent e) {
												switch( e.getAction() ) {
													case MotionEvent.ACTION_DOWN:
														TBPurchaseActivity.this.findViewById(R.id.closeButton).startAnimation(
																AnimationUtils.loadAnimation(TBPurchaseActivity.this, R.anim.button_pressed));
														break;
													case MotionEvent.ACTION_UP:
														TBPurchaseActivity.this.findViewById(R.id.closeButton).startAnimation(
																AnimationUtils.loadAnimation(TBPurchaseActivity.this, R.anim.button_release));
														finishWithResult(Activity.RESULT_OK);
														break;
												}
												return false;
											}
										});
									}

									@Override
									public boolean shouldOverrideUrlLoading(WebView webView, String url)
									{
										return TBPurchaseActivity.this.handleUrl(webView, url);
									}

									@TargetApi(Build.VERSION_CODES.N)
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
									{
										// API 24+ overload; both overloads forward to handleUrl so
										// navigation is handled the same on all versions.
										return TBPurchaseActivity.this.handleUrl(view, request.getUrl().toString());
									}
								}
		);

        // The first load is a POST, not a GET, so the server receives postData from the first page
        // on.
        webView.postUrl(TorebaUrls.baseUrl + "app_view/android/purchase", postData.getBytes());
	}

	/**
	 * Always returns true, so the WebView never navigates on its own; every page shown comes from
	 * the postUrl or loadUrl calls here. Checks run in order: site prefix, settlement docs prefix,
	 * then scheme and host.
	 */
	public boolean handleUrl(WebView webView, String url)
	{
		Logger.logInfo("url : " + url);

		Uri uri = Uri.parse(url);

		//自サイトはアプリ内でPOST表示
		if( url.startsWith(TorebaUrls.baseUrl) ) {
			webView.stopLoading();
			webView.postUrl(url, postData.getBytes());
		}
		//その他の外部ブラウザ
		else if( url.startsWith("https://secure.bitcash.jp/my/docs/settlement/") ) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		else {
			// Any other http(s) URL is loaded as a plain GET without postData; the host checks
			// below still run for it.
			if( "http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) ) {
				webView.stopLoading();
				webView.loadUrl(url);
			}

			//NOTE : 内部 / 外部の振り分けはここにある
			if( "in_app_billing".equals(uri.getHost()) ) {
				// For example, a link whose host is in_app_billing and whose query is
				// product_id=abc starts a purchase for abc; a missing parameter passes null.
				String productId = uri.getQueryParameter("product_id");
				Logger.logDebug("productID : " + productId);

				try {
					// 課金画面起動
					int result = userSession.getDataManager().launchPurchase(getApplicationContext(), this, "" + userSession.level, productId);
					Logger.logDebug("code : " + userSession.getDataManager().getResponseMessage(result) + "(" + result + ")");
					// A non-zero launch code is shown with the code formatted into the message.
					if( result != 0) {
						showDialog(getString(R.string.error), getString(R.string.purchase_page_load_failed, result));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logError(e.toString());
				}
			} else if( "offer".equals(uri.getHost()) ) {
				// The offer shows only if Tapjoy reports content both available and ready;
				// otherwise the tap does nothing.
				if(placement.isContentAvailable() && placement.isContentReady()) {
					placement.showContent();
					finishWithResult(Activity.RESULT_OK);
				}
			} else if( "close".equals(uri.getHost()) ) {
				finishWithResult(Activity.RESULT_OK);
			} else if( "http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) ) {
			} else {
				// Non-http schemes with unrecognised hosts are handed to the system, if an app
				// takes them.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.logError(e.toString());
				}
			}
		}

		return true;
	}

	@Override
	protected void onDestroyed() {
		try {
			// Disposed before super.onDestroyed; failures are logged so teardown continues.
			userSession.getDataManager().dispose(TBPurchaseActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
		super.onDestroyed();
	}

	@Override
	protected void onResult(int requestCode, int resultCode, Intent data) {
		Logger.logInfo("activityResult");
		super.onResult(requestCode, resultCode, data);
		// The returned array is read as code, message, request, purchase data and signature at
		// indexes 0 to 4.
		String[] result = userSession.getDataManager().handleActivityResult(requestCode, data);
		if("0".equals(result[0])){
			// The dialog stays up while consumption runs and is dismissed in onConsumeResult.
			if( !purchaseDialog.isShowing() )
				purchaseDialog.show();
			ArrayList<String> purchaseData = new ArrayList<String>();
			ArrayList<String> purchaseSign = new ArrayList<String>();
			purchaseData.add(result[3]);
			purchaseSign.add(result[4]);
			// Consumes this single purchase; this activity is the callback, so the outcome returns
			// to onConsumeResult.
			userSession.getDataManager().consumePurchases(this, purchaseData, purchaseSign, this);
		} else {
			Logger.logError("code  : " + result[0]);
			Logger.logError("error : " + result[1]);
			Logger.logError("req   : " + result[2]);
			// Code "1" is only logged; any other non-zero code also shows an error dialog with the
			// message and code.
			if(!"1".equals(result[0]))
				showDialog(getString(R.string.error), getString(R.string.purchase_error, result[1]+"("+result[0]+")"));
		}
	}

	@Override
	public void onBackPressed() {
		WebView webView = (WebView)findViewById(R.id.billing_web_view);

		try{
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex());
			String url = webHistoryItem.getUrl();

			Logger.logInfo("url = " + url);

			// Back on the purchase page closes the screen; anywhere else it re-posts the purchase
			// page instead of stepping back in history. Any exception is logged and the press is
			// otherwise ignored.
			if( url.startsWith(TorebaUrls.baseUrl + "app_view/android/purchase") ) {
				finishWithResult(Activity.RESULT_OK);
			} else {
				webView.postUrl(TorebaUrls.baseUrl + "app_view/android/purchase", postData.getBytes());
			}
		} catch(Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	@Override
	public void onConsumeResult(int consumeResult) {
		Logger.logInfo("consumeResult : " + consumeResult);
		if(purchaseDialog != null && purchaseDialog.isShowing()) {
			purchaseDialog.dismiss();
		}
		switch(consumeResult) {
			// 0 is success; any other value shows the communication error followed by the data
			// manager's text for that code.
			case 0: // Success
				showDialog(getString(R.string.buy_coin), getString(R.string.purchased));

				break;
			default :
				showDialog(getString(R.string.buy_coin), getString(R.string.buy_communication_error) + userSession.getDataManager().getResponseMessage(consumeResult) + "(" + consumeResult + ")");
				break;
		}
	}

	/** Tapjoy **/

	private TJPlacement placement;

	/**
	 * Every callback only logs and none changes state, so handleUrl reads offer availability
	 * straight from the placement.
	 */
	private final TJPlacementListener placementListener = new TJPlacementListener(){
		//プレースメントの広告コンテンツリクエストが成功すると呼ばれます。
		@Override
		public void onRequestSuccess(TJPlacement tjPlacement) {
			Logger.logInfo("success");
		}

		//プレースメントの広告コンテンツリクエストが失敗すると呼ばれます。
		public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
			Logger.logInfo("failed " + tjError);
		}

		//広告コンテンツが表示可能になると呼ばれます。
		public void onContentReady(TJPlacement tjPlacement) {
			Logger.logInfo("ready");
		}

		//広告コンテンツが表示されたときに呼ばれます。
		public void onContentShow(TJPlacement tjPlacement) {
			Logger.logInfo("show");
		}

		//広告コンテンツがクローズされたときに呼ばれます。
		public void onContentDismiss(TJPlacement tjPlacement) {
			Logger.logInfo("dismiss");
		}

		public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
			Logger.logDebug("productId = " + productId);
		}

		public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
			Logger.logDebug("quantity = " + quantity);
		}
	};
}
