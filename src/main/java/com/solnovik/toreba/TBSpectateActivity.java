/*
 * Runs the spectator screen for one remote machine: it reads the service data passed in the
 * intent, streams the live camera, shows the prize list, counters and a web page, and lets the
 * user reserve a play. Live values such as waiting and viewer counts, maintenance state and BGM
 * theme come from the shared TorebaWebSocket singleton. They are read once in bindViews and then
 * pushed through onInfoChanged. initialize must run before bindViews, because bindViews uses the
 * controllers it creates, and each orientation change rebuilds the layout and calls bindViews
 * again. Coins, tutorial count and free tickets are fetched by background tasks that update labels
 * when they finish, and the result of the play screen decides whether this screen stays open,
 * offers a tweet or finishes.
 */
package com.solnovik.toreba;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnovik.toreba.widget2.MessageDialog;
import com.solnovik.toreba.widget2.PrizeListController;
import com.solnovik.toreba.widget2.ReserveController;
import com.solnovik.toreba.widget2.TicketAdapter;
import com.solnovik.toreba.widget2.TutorialCounterView;
import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.data.TBTicketData;
import com.solnovik.toreba.parcel.SItemData;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.ApiResponseParser;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TBTracker;
import com.solnovik.toreba.util.TorebaUrls;
import com.solnovik.toreba.util.TorebaWebSocket;
import com.solnovik.toreba.util.TwitterAuth;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ReserveController.Callback for reservation outcomes, TorebaWebSocket.InfoListener for
 * live machine values, and TwitterAuth.AuthCallback to open the tweet screen after authorisation.
 */
public class TBSpectateActivity extends TBVideoActivity implements ReserveController.Callback, TorebaWebSocket.InfoListener, TwitterAuth.AuthCallback
{

	/**
	 * Taken from the "service_data" intent extra in initialize and used afterwards without null
	 * checks, so the screen expects that extra to be present.
	 */
	private TBServiceData serviceData = null;
	/**
	 * The shared socket singleton: every counter, the maintenance flag, the camera offset and the
	 * BGM theme read on this screen come from its info map.
	 */
	private TorebaWebSocket webSocket = null;
	private AppConfig session = null;
	/**
	 * Created in initialize and kept across layout rebuilds, so the fetched prize list is not
	 * requested again on rotation.
	 */
	private PrizeListController prizeList = null;
	/**
	 * Created once in initialize and moved between layouts: it is added to the reserveButton frame
	 * in bindViews and removed before each setContentView.
	 */
	private ReserveController reserveView = null;
	/**
	 * Stays null until the tutorial-count fetch reports a positive count, and is reset to null
	 * when the count drops to zero or below, so every use checks for null.
	 */
	private TutorialCounterView tutorialBadge = null;
	private final int defaultValue = 1;
	/**
	 * Set from the play screen's "key.prize" extra and returned to the caller by both back paths.
	 */
	private boolean prizeWon = false;
	/**
	 * Null until updateTicketDetail succeeds; toggleTicketDialog treats null or zero tickets the
	 * same and shows the empty state.
	 */
	private TBTicketData ticketData = null;
	/**
	 * Tracks whether the open or close animator last ran, so one button can toggle the dialog and
	 * an outside touch closes it only when it is open.
	 */
	private boolean ticketDialogOpen = false;
	private AnimatorSet ticketOpenAnimator = null;
	private AnimatorSet ticketCloseAnimator = null;
	/**
	 * Built once and reused across layout rebuilds, so the loaded page and its state survive
	 * rotation; only its parent changes.
	 */
	private WebView webView = null;
	/**
	 * Chooses the first-time tutorial message on the first showTutorialDialog call and the "again"
	 * message on later calls.
	 */
	private boolean tutorialShown = false;
	/**
	 * -1 means no network type has been seen yet; the first value reported becomes the baseline
	 * that later changes are compared with.
	 */
	private int connectType = -1;

	@Override
	protected void initialize()
	{

		Logger.logInfo( "create" );
		super.initialize();

		setContentView(R.layout.tb_spectate);

		// The BGM check below falls back to theme 1 when the socket value is outside 0..2, so an
		// unknown or missing theme still plays music.
		hideSystemUi();

		// 初期化
		session = AppConfig.getInstance();
		webSocket = TorebaWebSocket.getInstance();
		// サービスデータを取得
		serviceData = (TBServiceData) getIntent().getSerializableExtra("service_data");
		// In portrait the video frame height is set by hand; in landscape the layout's own height
		// is used.
		boolean isPortrait = getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT;
		if(isPortrait){
			// The portrait video frame height is 0.75 × session.displayWidth, truncated to int. For
			// example, 1080 gives 810. onPortrait repeats this after the layout is rebuilt.
			float height = 0.75f*session.displayWidth;
			FrameLayout videoSize = (FrameLayout) findViewById(R.id.videoSize);
			videoSize.getLayoutParams().height = (int)height;
			videoSize.requestLayout();
		}

		prizeList = new PrizeListController(this,session.language);
		// The level is sent as a string, built by concatenating it with an empty string; the prize
		// list is fetched once here and is only bound or redisplayed later.
		prizeList.fetchPrizeList(
				serviceData.hardwareID,
				serviceData.prizeID,
				serviceData.hardwareName,
				serviceData.hardwareInfo,
				"" + session.level,
				session.authKey
		);
		// Passing this activity as the callback routes onReserved, onReserveCanceled, onError,
		// onPlayStart and onMessage back here, and the reserve server is addressed as host:port.
		reserveView = new ReserveController(
				this,
				getHandler(),
				this,
				serviceData.serverAddress + ":" + serviceData.orbPort
		);
		// BGMの設定
		if(webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.BGMThema) < 0 ||
				webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.BGMThema) > 2){
			session.getSoundManager().playBgm(getApplicationContext(),1);
		}else {
			session.getSoundManager().playBgm(getApplicationContext(), webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.BGMThema));
		}
		session.getTracker().loadConfiguration(this);
	}

	@Override
	@SuppressWarnings("deprecation")
	void bindViews(){
		Logger.logInfo("layout");
		super.bindViews();

		// ボタンのイベントを設定
		setUpCameraButton();
		setUpBackButton();

		// 予約画面を表示
		reserveView.updateButtonImage();
		((RelativeLayout) findViewById(R.id.reserveButton)).addView(reserveView);
		reserveView.setWidth(findViewById(R.id.reserveButton).getLayoutParams().width);
		reserveView.setHeight(findViewById(R.id.reserveButton).getLayoutParams().height);

		// 景品一覧のレイアウトを読み込み＆クリックイベントバインド
		prizeList.bindPrizeClicks(serviceData.serviceInfo);

		// 各種情報を表示（プレイ回数等）
		String play1Num = webSocket.getInfo(TorebaWebSocket.receiveInfoKeys.play1);
		TextView playNum = (TextView) findViewById(R.id.play1Num);
		// The play1Num label gets the raw socket string, while playNum gets coin1 parsed as an int
		// and formatted with locale grouping separators.
		playNum.setText(play1Num);

		int coinCount = webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.coin1);
		playNum = (TextView) findViewById(R.id.playNum);
		playNum.setText(NumberFormat.getInstance().format(coinCount));

		TextView coinNum = (TextView) findViewById(R.id.coinNum);
		coinNum.setText(NumberFormat.getInstance().format(session.coinCount));

		int waitCount = webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.waiter_num);
		TextView waitNum = (TextView) findViewById(R.id.waitNum);
		waitNum.setText(getString(R.string.wait_num, waitCount));

		int viewCount = webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.connector_num);
		TextView viewNum = (TextView) findViewById(R.id.viewNum);
		viewNum.setText(getString(R.string.view_num, viewCount));

		setUpMenuButton();
		setUpPurchaseButton();

		//メンテナンス中の場合の処理
		setMaintenance(!"0".equals(
				TorebaWebSocket.getInstance().getInfo(TorebaWebSocket.receiveInfoKeys.maintenance)));

		// The badge survives rebuilds as a field, so it is re-added here if a previous fetch
		// created it.
		if (tutorialBadge != null) {
			((RelativeLayout) findViewById(R.id.tutorialFrame)).addView(tutorialBadge);
		}

		setUpCheckTicketButton();
		setUpTicketDialog();
		setUpWebViewButtons();
		// The null check makes the page load only on first creation; later rebuilds just re-attach
		// the same WebView.
		if(webView==null) {
			webView = new WebView(getApplicationContext());
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Appends the app's markers to the default user agent so the server can tell requests
			// from this app apart.
			webSettings.setUserAgentString(webView.getSettings().getUserAgentString() + " toreba toreba_android");
			AppConfig session = AppConfig.getInstance();
			String url = TorebaUrls.baseUrl + session.language
					+ "/app_view/play/service_list"
					+ "/android"
					+ "/" + session.level
					+ "/" + serviceData.hardwareID
					+ "/" + serviceData.prizeID;
			webView.loadUrl(url);
		}
		((RelativeLayout) findViewById(R.id.webView)).addView(webView);
		// Both overloads return true, so the WebView never navigates by itself; only links whose
		// host is play_prize_view do anything, opening the detail screen for the prize whose id
		// matches the prize_id query parameter.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				hideSystemUi();
				Uri uri = Uri.parse(url);
				if("play_prize_view".equals(uri.getHost())) {
					for (SItemData data : prizeList.getPrizes()) {
						if (data.getItemData().getId() == Integer.parseInt(uri.getQueryParameter("prize_id"))) {
							Logger.logInfo(String.valueOf(data.getItemData().getId()));

							AppConfig.getInstance().getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_PRIZE_DETAIL);
							Intent intent = new Intent(getApplicationContext(), TBPrizeDetailActivity.class);
							intent.putExtra("ITEM_DATA", data.getItemData());
							intent.putExtra("SERVICE_NAME", serviceData.serviceInfo);
							intent.putExtra("LANG", session.language);
							startActivity(intent);
						}
					}
				}
				return true;
			}

			// On API 24 and later the system calls this WebResourceRequest overload; the String
			// overload above covers older versions, which is why the body is duplicated.
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				hideSystemUi();
				Uri uri = Uri.parse(request.getUrl().toString());
				if("play_prize_view".equals(uri.getHost())) {
					for (SItemData data : prizeList.getPrizes()) {
						if (data.getItemData().getId() == Integer.parseInt(uri.getQueryParameter("prize_id"))) {
							Logger.logInfo(String.valueOf(data.getItemData().getId()));

							AppConfig.getInstance().getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_PRIZE_DETAIL);
							Intent intent = new Intent(getApplicationContext(), TBPrizeDetailActivity.class);
							intent.putExtra("ITEM_DATA", data.getItemData());
							intent.putExtra("SERVICE_NAME", serviceData.serviceInfo);
							intent.putExtra("LANG", session.language);
							startActivity(intent);
						}
					}
				}
				return true;
			}
		});
		// The ticket content is inflated into a fresh dialog frame on every rebuild, and the frame
		// starts at scale 0 so it is invisible until the open animator scales it up.
		LayoutInflater ticketInflater = getLayoutInflater();
		RelativeLayout ticketScrollFrame = (RelativeLayout) findViewById(R.id.ticketDialogView);
		View ticketContent = ticketInflater.inflate(R.layout.tb_ticket, null);
		ticketScrollFrame.addView(ticketContent);
		findViewById(R.id.ticketDialogView).setScaleX(0F);
		findViewById(R.id.ticketDialogView).setScaleY(0F);
		// Reset because the new layout's dialog starts closed at scale 0, even if it was open
		// before rotation.
		ticketDialogOpen = false;
		ticketOpenAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this,R.animator.ticket_dialog_open);
		ticketCloseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this,R.animator.ticket_dialog_close);
		// The animators are reloaded and retargeted each time because the old dialog view is
		// discarded by setContentView.
		ticketOpenAnimator.setTarget(findViewById(R.id.ticketDialogView));
		ticketCloseAnimator.setTarget(findViewById(R.id.ticketDialogView));

		//フリーチケット情報の更新
		updateTicketDetail();
		findViewById(R.id.hardware_info_view).requestFocus();
		hideSystemUi();

	}

	@Override
	@SuppressLint("StaticFieldLeak")
	protected void onStarted()
	{

		Logger.logInfo("load");
		super.onStarted();

		// InfoListener登録
		webSocket.setInfoListener(this);

		// ライブ映像への接続はバックグラウンドで行う
		AsyncTask<Void,Void,Void> camera = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// This runs off the main thread, and channel 1 is selected only after
				// connectCamera returns.
				connectCamera(
						serviceData.viewerAddress,
						serviceData.viewerVideoPort,
						webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.stmOffset),
						webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.cameraEnable)
				);
				selectChannel(1);
				return null;
			}
		};

		// The coin, tutorial and ticket fetches below run in parallel with the camera connection,
		// and each updates its own label when it finishes.
		camera.execute();

		updateUserCoin();
		updateUserTutorialCount();
		updateTicketDetail();

	}

	@Override
	protected void onResumed(){

		Logger.logInfo("appear");

		// The flag is cleared before the dialog is shown so the prompt appears once, not on every
		// resume.
		if(session.isTutorialPlayDialog()) {
			session.setTutorialPlayDialog(false);
			showTutorialDialog();
		}
	}

	@Override
	protected void onDestroyed()
	{

		Logger.logInfo( "destroy" );
		// Disconnects the shared socket and the reserve connection before the base class tears
		// down video, so no further info or reserve callbacks reach this activity.
		if(webSocket != null)webSocket.disconnect();

		session.getSoundManager().stopBgm();
		reserveView.disconnect();

		super.onDestroyed();

	}

	@Override
	protected void onLeft(){
		super.onLeft();
		session.getSoundManager().stopBgm();
	}

	@Override
	protected void onReturned(){
		super.onReturned();
		session.getSoundManager().playBgm(getApplicationContext(),webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.BGMThema));
	}

	@Override
	protected void onResult(int requestCode, int resultCode, Intent data){

		Logger.logInfo("activityResult");

		// Request code 6 comes from onPlayStart (the play screen), 8 from the purchase button
		// and 9 from startTutorial (the tutorial). Codes 7 and 0 are also started from this screen,
		// but their results are not handled.
		if(requestCode == playCode){
			if (resultCode == RESULT_OK){
				Logger.logDebug("RESULT_OK");
				// プレイ画面で正常にプレイ出来た場合
				reserveView.disconnect();

				setTextById(R.id.waitNum, getString(R.string.wait_num, webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.waiter_num)));
				setTextById(R.id.viewNum, getString(R.string.view_num, webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.connector_num)));
				// Extras may be missing when data is null; prizeWon then keeps its previous value.
				Bundle extras = data != null ? data.getExtras() : null;
				if(extras != null){
					prizeWon = extras.getBoolean("key.prize",false);
					if(prizeWon && session.isTweetDialog()){
						showTweetDialog();
					}
				}
			}else if(resultCode == RESULT_CANCELED){
				Logger.logDebug("RESULT_CANCELED");
				// Canceled and disconnected results from the play screen are passed up unchanged,
				// closing this screen as well.
				finishWithResult(RESULT_CANCELED);
			}else if(resultCode == 1){
				Logger.logDebug("RESULT_DISCONNECTED");
				finishWithResult(1);
			}
		}else if(requestCode == purchaseCode){
			//課金画面から遷移してきている場合
			updateUserCoin();

		}else if (requestCode == tutorialCode){
			// チュートリアル画面から戻ってきた場合
			showTutorialDialog();
		}

	}

	@Override
	protected void onLandscape(){

		Logger.logInfo("orientationLandscape");
		super.onLandscape();

		((RelativeLayout) findViewById(R.id.reserveButton)).removeView(reserveView);
		((RelativeLayout) findViewById(R.id.webView)).removeView(webView);

		if (tutorialBadge != null) {
			((RelativeLayout) findViewById(R.id.tutorialFrame)).removeView(tutorialBadge);
			// updateIcon is called while the badge is detached, before bindViews re-adds it to the
			// new layout.
			tutorialBadge.updateIcon();
		}
		setContentView(R.layout.tb_spectate);
		bindViews();

		// The web preview starts hidden after switching to landscape, and the webViewButton
		// toggles it.
		findViewById(R.id.prize_preview).setVisibility(View.INVISIBLE);
		prizeList.displayPrizeList(
				serviceData.hardwareName,
				serviceData.hardwareInfo
		);

	}

	@Override
	protected void onPortrait(){

		Logger.logInfo("orientationPortrait");
		super.onPortrait();

		((RelativeLayout) findViewById(R.id.reserveButton)).removeView(reserveView);
		((RelativeLayout) findViewById(R.id.webView)).removeView(webView);

		if(tutorialBadge != null){
			((RelativeLayout) findViewById(R.id.tutorialFrame)).removeView(tutorialBadge);
			tutorialBadge.updateIcon();
		}
		setContentView(R.layout.tb_spectate);
		bindViews();
		// Same 0.75 × displayWidth rule as in initialize, reapplied because setContentView
		// restored the layout's default height.
		float height = 0.75f*session.displayWidth;
		FrameLayout videoSize = (FrameLayout) findViewById(R.id.videoSize);
		videoSize.getLayoutParams().height = (int)height;
		videoSize.requestLayout();
		prizeList.displayPrizeList(
				serviceData.hardwareName,
				serviceData.hardwareInfo
		);

	}

	@Override
	public void onBackPressed()
	{

		session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_BACK_PHONE);
		// バックキーを押した時
		Bundle bundle = new Bundle();
		// The system back key returns the same RESULT_OK and prize flag as the on-screen back
		// button.
		bundle.putBoolean("key.prize", prizeWon);
		finishWithBundle(RESULT_OK, bundle);

	}

	@Override
	void setMaintenance(final boolean maintenance)
	{

		Logger.logDebug("setMaintenance : " + maintenance);
		super.setMaintenance(maintenance);

		// Entering maintenance closes any reservation; leaving maintenance does not reconnect it
		// here.
		if(maintenance){
			reserveView.disconnect();
		}
		// The pause state and visibility changes run through getHandler's queue instead of inline;
		// the reserve view is hidden whenever the maintenance block is shown.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				setPaused(maintenance);
				findViewById(R.id.maintenanceBlock).setVisibility(maintenance ? View.VISIBLE : View.INVISIBLE);
				reserveView.setVisibility(maintenance ? View.INVISIBLE : View.VISIBLE);
			}
		});

	}

	@Override
	protected void onNetworkTypeChanged(int networkType){
		Logger.logDebug("connectType : "+networkType);
		// The first report only records the baseline type and shows nothing.
		if(connectType == -1){
			connectType = networkType;
			return;
		}
		// connectType is never updated after the baseline, so every later report is compared with
		// the first type, and any mismatch shows the dialog whose button finishes with result 1.
		if(networkType != connectType){
			final DialogInterface.OnClickListener onClicked = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishWithResult(1);
				}
			};
			showDialogWithListener(getString(R.string.network_disconnected),getString(R.string.network_message),onClicked);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tb_spectate, menu);
		hideSystemUi();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		hideSystemUi();
		// The resolution submenu may be absent; when present, the item matching
		// session.isCameraMode() is checked, with true meaning high.
		if(menu.findItem(R.id.spectate_menu_resolution)!=null) {
			menu.findItem(session.isCameraMode() ? R.id.high_resolution : R.id.low_resolution).setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		hideSystemUi();
		int id = item.getItemId();
		if (id == R.id.spectate_menu_resolution) {
			session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_MENU_QUALITY_SELECT);
		}else if (id == R.id.low_resolution) {
			session.setCameraMode(false);
			selectChannel(1);
			session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_MENU_QUALITY_SELECT_LOW);
		}else if (id == R.id.high_resolution) {
			if(!session.isCameraMode()) {
				session.setCameraMode(true);
				selectChannel(1);
			}
			session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_MENU_QUALITY_SELECT_HIGH);
		} else if (id == R.id.spectate_menu_how_to_play) {
			Intent intent = new Intent(getApplicationContext(), TBTutorialActivity.class);
			intent.putExtra("service", false);
			// Started with request code 0, which onResult does not handle, so returning from this
			// tutorial triggers nothing.
			startActivityForResult(intent, 0);
		} else if(id == R.id.spectate_menu_contact_us){
			// Yes opens the contact page in a browser and dismisses; No only dismisses. Each acts
			// on release only when the finger is still inside the button.
			final MessageDialog dialog = new MessageDialog(this,getString(R.string.contact_dialog));
			Button greenButton = (Button) dialog.findViewById(R.id.green_button);
			if(greenButton != null){
				greenButton.setText(getString(R.string.yes));
				greenButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								greenButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
								break;
							case MotionEvent.ACTION_UP:
								greenButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
								if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
									openContact();
									dialog.dismiss();
								}
								break;
							default:
								//no-op
								break;
						}
						// Returning false leaves the event unconsumed, so the button's normal
						// handling still runs after the animations.
						return false;
					}
				});
			}
			Button redButton = (Button) dialog.findViewById(R.id.red_button);
			if(redButton != null){
				redButton.setText(R.string.no);
				redButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								redButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
								break;
							case MotionEvent.ACTION_UP:
								redButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
								if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
									dialog.dismiss();
								}
								break;
							default:
								//no-op
								break;
						}
						return false;
					}
				});
			}
			dialog.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu){
		super.onOptionsMenuClosed(menu);
		hideSystemUi();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.logInfo("onNewIntent");
		// Handles the redirect back from the authorisation page: only an intent whose URI has an
		// oauth_verifier parameter is passed to TwitterAuth.
		Uri uri = intent.getData();
		if(uri != null) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			if(verifier != null) {
				Logger.logDebug("verifier = " + verifier);
				Logger.logDebug("uri = " + uri);
				TwitterAuth.getInstance().completeAuth(verifier);
			}
		}
	}

	private void showTweetDialog(){
		Logger.logInfo("tweetDialog");
		DialogInterface.OnClickListener onOKClicked = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// An empty access key means no account is linked, so a message tells the user how
				// to link one instead of opening the tweet screen.
				if(session.getTwitterAccessKey().length() > 0) {
					Intent intent = new Intent(getApplicationContext(), TBTwitterActivity.class);
					intent.putExtra("service_data", serviceData);
					startActivityForResult(intent, tweetCode);
				}else{
					showDialog("Twitter認証がされていません","景品獲得後にツイートする場合は、サービスリスト画面から「Twitter認証」を選択して認証してください");
				}
			}
		};
		DialogInterface.OnClickListener onCancelClicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		showFullDialog(getString(R.string.tweet_dialog_title),getString(R.string.tweet_dialog_message),getString(R.string.tweet_yes),onOKClicked,getString(R.string.tweet_no),onCancelClicked);
	}

	private void showTutorialDialog(){
		String message;
		// The first call uses the first-time message and sets the flag, so later calls in this
		// activity use the "again" message.
		if(!tutorialShown){
			message = getString(R.string.play_tutorial);
			tutorialShown = true;
		}else{
			message = getString(R.string.again_tutorial);
		}
		final MessageDialog dialog = new MessageDialog(this,message);
		Button greenButton = (Button) dialog.findViewById(R.id.green_button);
		if(greenButton != null){
			greenButton.setText(getString(R.string.yes));
			greenButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							greenButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
							break;
						case MotionEvent.ACTION_UP:
							greenButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
							if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
								// startTutorial uses tutorialCode, so onResult shows this dialog
								// again when the tutorial returns.
								startTutorial();
								dialog.dismiss();
							}
							break;
						default:
							//no-op
							break;
					}
					return false;
				}
			});
		}
		Button redButton = (Button) dialog.findViewById(R.id.red_button);
		if(redButton != null){
			redButton.setText(R.string.no);
			redButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							redButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
							break;
						case MotionEvent.ACTION_UP:
							redButton.startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
							if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
								dialog.dismiss();
							}
							break;
						default:
							//no-op
							break;
					}
					return false;
				}
			});
		}
		dialog.show();
	}

	@SuppressLint("StaticFieldLeak")
	private void updateUserCoin(){
		Logger.logInfo("updateUserCoinAsync");

		AsyncTask<Void,Void,ApiResponseParser.ApiResult> task = new AsyncTask<Void, Void, ApiResponseParser.ApiResult>(){

			@Override
			protected ApiResponseParser.ApiResult doInBackground(Void... params) {
				ApiResponseParser.ApiResult result = null;
				// On IOException the result stays null; onPostExecute then hits a
				// NullPointerException, which its catch turns into an empty coin label.
				try {
					result = ApiClient.getCoin(
							"" + session.level,
							session.authKey,
							"1"
					);
				} catch (IOException e) {
					//no-op
				}

				return result;
			}

			@Override
			protected void onPostExecute(ApiResponseParser.ApiResult result) {

				try {
					// Expects a body like {"data":{"coin":1200}}, which stores 1200 in
					// session.coinCount and shows it formatted, e.g. "1,200" in an English locale.
					JSONObject data = result.body.getJSONObject("data");
					session.coinCount = data.getInt("coin");
					setTextById(R.id.coinNum,NumberFormat.getInstance().format(session.coinCount));
				} catch (JSONException|NullPointerException e) {
					Logger.logError(e.toString());
					setTextById(R.id.coinNum,"");
				}

			}
		};

		task.execute();
	}

	@SuppressLint("StaticFieldLeak")
	private void updateUserTutorialCount(){
		Logger.logInfo("updateUserTutorialCountAsync");

		AsyncTask<Void,Void,ApiResponseParser.ApiResult> task = new AsyncTask<Void, Void, ApiResponseParser.ApiResult>(){

			@Override
			protected ApiResponseParser.ApiResult doInBackground(Void... params) {

				ApiResponseParser.ApiResult result = null;

				try {
					result = ApiClient.getTutorialCount(
							"" + session.level,
							session.authKey
					);
				} catch (IOException e) {
					//no-op
				}

				return result;

			}

			@Override
			protected void onPostExecute(ApiResponseParser.ApiResult result) {

				Logger.logDebug("onPostExecute");

				try {
					// Expects {"data":{"tutorial_count":n}}; any failure, including a null result
					// from an IOException, is only logged and the badge is left as it was.
					JSONObject data = result.body.getJSONObject("data");
					session.lives = data.getInt("tutorial_count");
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							// A positive count creates the badge with a fade-in, or updates the
							// existing one; zero or less removes it and clears the field so
							// bindViews will not re-add it.
							if (session.lives > 0) {
								if (tutorialBadge == null) {
									tutorialBadge = new TutorialCounterView(getApplicationContext(), session.lives);
									((RelativeLayout) findViewById(R.id.tutorialFrame)).addView(tutorialBadge);
									Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
									tutorialBadge.startAnimation(anim);
								} else tutorialBadge.setCount(session.lives);
							} else if (tutorialBadge != null) {
								((RelativeLayout) findViewById(R.id.tutorialFrame)).removeView(tutorialBadge);
								tutorialBadge = null;
							}
						}
					});
				} catch (Exception e) {
					Logger.logError(e.toString());
				}

			}
		};

		task.execute();
	}

	@SuppressLint("StaticFieldLeak")
	private void updateTicketDetail(){
		Logger.logDebug("updateTicketDetailAsync");
		AsyncTask<Void,Void,ApiResponseParser.ApiResult> task = new AsyncTask<Void, Void, ApiResponseParser.ApiResult>(){

			@Override
			protected ApiResponseParser.ApiResult doInBackground(Void... params) {

				ApiResponseParser.ApiResult result = null;

				try {
					result = ApiClient.getTicketData(
							"" + session.level,
							session.authKey
					);
				} catch (IOException e) {
					//no-op
				}

				return result;
			}

			@Override
				protected void onPostExecute(ApiResponseParser.ApiResult result) {

					Logger.logDebug("onPostExecute");

					try {
						// Reads data.free_play; the field is replaced only after the label is set,
						// so a parse failure keeps the previous ticketData.
						JSONObject data = result.body.getJSONObject("data").getJSONObject("free_play");
						TBTicketData ticketData = new TBTicketData(data);
						((TextView) findViewById(R.id.ticketNum)).setText(String.valueOf(ticketData.value));
						TBSpectateActivity.this.ticketData = ticketData;
					} catch (Exception e) {
						Logger.logError(e.toString());
					}

				}
		};

		task.execute();

	}

	@Override
	public void onAuthCompleted(){
		// Opens the same tweet screen, with the same request code, as the OK button in
		// showTweetDialog.
		Intent intent = new Intent(getApplicationContext(), TBTwitterActivity.class);
		intent.putExtra("service_data", serviceData);
		startActivityForResult(intent, tweetCode);
	}

	@Override
	public void onReserved(){

		Logger.logInfo("reserveSuccessful");
		showToast(getString(R.string.reserve_success));

	}

	@Override
	public void onReserveCanceled(){

		Logger.logInfo("reserveCancel");

	}

	@Override
	public void onError(int errorCode){

		Logger.logInfo("reserveFailed");

		// Bit 0x400 takes precedence and shows only a toast; otherwise the bits are decoded into a
		// dialog.
		if ((errorCode & 0x400) > 0) {
			showToast(getString(R.string.reserve_error));
		} else {

			String errorMessage = "";

			// Bits 1 to 8 each add one message plus a newline, and bits 0 and 9 are ignored. For
			// example errorCode 6 (bits 1 and 2) gives the no_prize text, a newline, the
			// limit_play text and a newline. Shift binds tighter than &, so the test is (1 << i) &
			// errorCode.
			for (int i = 1; i <= 8; i++) {
				if ((1 << i & errorCode) > 0) {
					switch (i) {
						case 1:
							errorMessage += getString(R.string.no_prize);
							break;
						case 2:
							errorMessage += getString(R.string.limit_play);
							break;
						case 3:
							errorMessage += getString(R.string.limit_get);
							break;
						case 4:
							errorMessage += getString(R.string.reserve_error);
							break;
						case 5:
							errorMessage += getString(R.string.not_enough_point);
							break;
						case 6:
							errorMessage += getString(R.string.limit_free_play);
							break;
						case 7:
							errorMessage += getString(R.string.max_reserve);
							break;
						case 8:
							errorMessage += getString(R.string.reserve_error);
							break;
					}
					errorMessage += "\n";
				}
			}

			showDialog(getString(R.string.reserve_failed), errorMessage);

		}

	}

	@Override
	public void onPlayStart(){

		Logger.logInfo("playStart");

		Intent intent = new Intent(getApplicationContext(), TBPlayActivity.class);
		intent.putExtra("service_data", serviceData);
		// playCode routes the result to the first branch of onResult.
		startActivityForResult(intent, playCode);

	}

	@Override
	public void onMessage(String content){

		Logger.logInfo("sendMessage");
		showToast(content);

	}

	@Override
	public void onInfoChanged(String infoName, String infoValue){

		// Only these four keys are handled and all others are ignored; the count values must be
		// integer strings or parseInt throws.
		switch(infoName){
			case "maintenance":
				setMaintenance( !"0".equals(infoValue) );
				break;
			case "connector_num":
				setTextById(R.id.viewNum, getString(R.string.view_num, Integer.parseInt(infoValue)));
				break;
			case "waiter_num":
				setTextById(R.id.waitNum, getString(R.string.wait_num, Integer.parseInt(infoValue)));
				break;
			case "BGMThema":
				// Stopping first lets the new theme replace the current track.
				session.getSoundManager().stopBgm();
				session.getSoundManager().playBgm(getApplicationContext(),webSocket.getInfoInt(TorebaWebSocket.receiveInfoKeys.BGMThema));
				break;
		}

	}

	@Override
	public void onResume(){

		super.onResume();
		hideSystemUi();
		// Runs on every resume, including the return from the play screen, so the reserve button
		// is reset and its image refreshed.
		reserveView.resetPlaying();
		reserveView.updateButtonImage();

	}

	private void setUpPurchaseButton(){
		findViewById(R.id.purchaseButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						findViewById(R.id.purchaseButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
						break;
					case MotionEvent.ACTION_UP:
						findViewById(R.id.purchaseButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
						// The purchase screen opens only if the finger is released inside the
						// button, so dragging off cancels; onResult refreshes coins via
						// purchaseCode.
						if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
							session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_PURCHASE);
							Intent intent = new Intent(getApplicationContext(), TBPurchaseActivity.class);
							startActivityForResult(intent, purchaseCode);
						}
						break;
				}

				return false;
			}
		});
	}

	private void setUpCheckTicketButton(){
		findViewById(R.id.checkTicketButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						findViewById(R.id.checkTicketButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this,R.anim.button_pressed));
						break;
					case MotionEvent.ACTION_UP:
						findViewById(R.id.checkTicketButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this,R.anim.button_release));
						if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
							toggleTicketDialog();
						}
						break;
				}
				return false;
			}
		});
	}

	private void toggleTicketDialog(){
		// Opening rebuilds the ticket list from the latest ticketData each time; closing only runs
		// the close animator.
		if(!ticketDialogOpen) {
			ticketDialogOpen = true;
			ticketOpenAnimator.start();
			// A value of 0 or a missing fetch shows the ticket_none view instead of the list.
			if (ticketData != null && ticketData.value != 0) {
				findViewById(R.id.ticket_none).setVisibility(View.INVISIBLE);
				ListView ticketListView = (ListView) findViewById(R.id.ticket_list_view);
				ArrayList<TicketAdapter.TicketInfo> ticketInfoList = new ArrayList<>();
				TicketAdapter adapter = new TicketAdapter(TBSpectateActivity.this);
				adapter.setTickets(ticketInfoList);
				ticketListView.setAdapter(adapter);
				// Rows are added to the list already handed to the adapter, and
				// notifyDataSetChanged after the loop asks the list view to redraw. A "date" that
				// parses gives a dated row, whose month is Calendar.MONTH plus one since that
				// field counts from 0 (a March date gives 3); a date that does not parse gives an
				// undated row.
				for (int i = 0; i < ticketData.limitDateList.size(); i++) {
					Calendar calendar = TicketAdapter.parseDateTime(ticketData.limitDateList.get(i).get("date"));
					TicketAdapter.TicketInfo ticketInfo = new TicketAdapter.TicketInfo();
					if (calendar != null) {
						ticketInfo.setLimited(true);
						ticketInfo.setYear(calendar.get(Calendar.YEAR));
						ticketInfo.setMonth(calendar.get(Calendar.MONTH) + 1);
						ticketInfo.setDay(calendar.get(Calendar.DAY_OF_MONTH));
						ticketInfo.setQuantity(Integer.valueOf(ticketData.limitDateList.get(i).get("value")));
						ticketInfoList.add(ticketInfo);
					} else {
						ticketInfo.setLimited(false);
						ticketInfo.setQuantity(Integer.valueOf(ticketData.limitDateList.get(i).get("value")));
						ticketInfoList.add(ticketInfo);
						Logger.logDebug("no_limit_ticket");
					}
				}
				adapter.notifyDataSetChanged();
			} else {
				findViewById(R.id.ticket_none).setVisibility(View.VISIBLE);
			}
			session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_MENU_TICKET);
		}else{
			ticketDialogOpen = false;
			ticketCloseAnimator.start();
		}
	}

	private void setUpMenuButton(){
		findViewById(R.id.menuButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						findViewById(R.id.menuButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
						break;
					case MotionEvent.ACTION_UP:
						findViewById(R.id.menuButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
						if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
							session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_MENU);

							openOptionsMenu();
						}
						break;
				}
				return false;
			}
		});
	}

	private void setUpCameraButton(){
		findViewById(R.id.cameraButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						findViewById(R.id.cameraButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this,R.anim.button_pressed));
						Logger.logInfo(String.valueOf(event.getX()));
						break;
					case MotionEvent.ACTION_UP:
						findViewById(R.id.cameraButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this,R.anim.button_release));
						if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
							session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_CAMERA);
							// nextChannel cycles the camera view; this is the only place on screen
							// that changes channel apart from the resolution menu.
							nextChannel();
						}
						break;
				}
				return false;
			}
		});
	}

	private void setUpBackButton(){
		findViewById(R.id.backButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						findViewById(R.id.backButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this,R.anim.button_pressed));
						break;
					case MotionEvent.ACTION_UP:
						findViewById(R.id.backButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this,R.anim.button_release));
						if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
							session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_BACK_INAPP);
							Bundle bundle = new Bundle();
							bundle.putBoolean("key.prize",prizeWon);
							// Finishes with RESULT_OK and the prize flag, the same as
							// onBackPressed.
							finishWithBundle(RESULT_OK,bundle);
						}
						break;
				}
				return false;
			}
		});
	}

	private void setUpWebViewButtons(){
		// The preview buttons may be absent from some layouts, hence the null checks; the open
		// button toggles the preview, while the close button only hides it.
		if (findViewById(R.id.webViewButton) != null) {
			findViewById(R.id.webViewButton).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							findViewById(R.id.webViewButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
							break;
						case MotionEvent.ACTION_UP:
							findViewById(R.id.webViewButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
							// Unlike the other buttons, this acts on any release without a bounds
							// check.
							findViewById(R.id.prize_preview).setVisibility(findViewById(R.id.prize_preview).getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
							break;
					}
					return false;
				}
			});
		}
		if (findViewById(R.id.webViewCloseButton) != null) {
			findViewById(R.id.webViewCloseButton).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							findViewById(R.id.webViewCloseButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_pressed));
							break;
						case MotionEvent.ACTION_UP:
							findViewById(R.id.webViewCloseButton).startAnimation(AnimationUtils.loadAnimation(TBSpectateActivity.this, R.anim.button_release));
							findViewById(R.id.prize_preview).setVisibility(View.INVISIBLE);
							break;
					}
					return false;
				}
			});
		}
	}

	private void setUpTicketDialog(){
		findViewById(R.id.ticketDialogView).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					// ACTION_OUTSIDE is delivered only when the view is set up to watch outside
					// touches; when it arrives, an open dialog closes and a closed one is left
					// alone.
					case MotionEvent.ACTION_OUTSIDE:
						if(ticketDialogOpen){
							ticketDialogOpen = false;
							ticketCloseAnimator.start();
						}
						break;
				}
				return false;
			}
		});
	}

	public void startTutorial() {
		Intent intent = new Intent(getApplicationContext(),TBTutorialActivity.class);
		intent.putExtra("service",false);
		// tutorialCode makes onResult show the tutorial dialog again when this screen returns.
		startActivityForResult(intent,tutorialCode);
	}

	public void openContact(){
		// The contact page URL is the base URL plus the session language and "/contact", opened by
		// whatever app handles ACTION_VIEW.
		Uri uri = Uri.parse(TorebaUrls.baseUrl+ AppConfig.getInstance().language+"/contact");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

}
