/*
 * Runs the play screen for a remote crane game: live machine video, a play button, a countdown, a
 * free-play ticket check box, a ticket panel and a prize web page. initialize builds the
 * long-lived objects from the shared session and the intent's service data. bindViews attaches
 * them to a freshly set layout, and it runs again on every rotation. onStarted subscribes to
 * socket info and connects the camera in the background. The overridden game callbacks then update
 * the screen until onPlayEnded detaches both listeners and finishes with a bundle saying whether a
 * prize was won.
 */
package com.solnovik.toreba;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.TypedValue;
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

import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.data.TBTicketData;
import com.solnovik.toreba.parcel.SItemData;
import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.sound.TorebaSoundEffect;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.ApiResponseParser.ApiResult;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.GameSession;
import com.solnovik.toreba.util.TBTracker;
import com.solnovik.toreba.util.TorebaUrls;
import com.solnovik.toreba.util.TorebaWebSocket;
import com.solnovik.toreba.widget2.CountdownView;
import com.solnovik.toreba.widget2.FreePlayCheckBox;
import com.solnovik.toreba.widget2.MessageDialog;
import com.solnovik.toreba.widget2.PlayButton;
import com.solnovik.toreba.widget2.PrizeListController;
import com.solnovik.toreba.widget2.TicketAdapter;
import com.solnovik.toreba.widget2.TutorialCounterView;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TBPlayActivity extends TBVideoActivity
        implements TorebaWebSocket.InfoListener, GameSession.Player {
    /**
     * Read from the intent extra "service_data" in initialize and then dereferenced without a null
     * check, so the intent must carry it. It supplies hardware and prize ids, names, the server
     * address and the video port.
     */
    private   TBServiceData     serviceData     = null;
    /**
     * Shared socket instance; this screen becomes its info listener in onStarted and clears that
     * in onPlayEnded and in the network-change dialog.
     */
    private   TorebaWebSocket   socket          = null;
    /**
     * Shared session singleton: playing is true between initialize and onDestroyed, and lives is
     * rewritten whenever the tutorial count is fetched.
     */
    private   AppConfig         appSession      = null;

    private TorebaSoundEffect soundEffect = null;

    /**
     * These views are created once in initialize and outlive layout rebuilds, so each rotation
     * must remove them from the old containers before bindViews adds them again.
     */
    private PlayButton              playButton      = null;
    private PrizeListController     playInfoView    = null;
    private CraneService            playService     = null;
    private CountdownView           limitTimeView   = null;
    private FreePlayCheckBox        ticketCheckButton = null;
    private TutorialCounterView     tutorialView    = null;

    /**
     * Starts at 0 and holds the camera mask until onStarted hands it to the background camera
     * connection.
     */
    private int     cameraEnable        = 0;
    private boolean prizeReceived       = false;
    /**
     * Once true it stays true; the next onResume cancels the reservation and ends play.
     */
    private boolean endPlayRequested    = false;

    /**
     * Replaced on each successful ticket-detail fetch and never cleared, so a failed refresh keeps
     * the previous data.
     */
    private TBTicketData    ticketData          = null;
    /**
     * Decides which animator toggleTicketPanel runs; bindViews resets it to false because it also
     * resets the panel's scale to 0.
     */
    private boolean         ticketPanelOpen     = false;
    /**
     * Both animators are reloaded and re-targeted in every bindViews, because each layout rebuild
     * creates a new ticketDialogView object.
     */
    private AnimatorSet     openAnimator        = null;
    private AnimatorSet     closeAnimator       = null;
    /**
     * Built only once, so after a rotation the same page is reattached without reloading.
     */
    private WebView         webView             = null;
    /**
     * -1 means no network type has been reported yet. The first report becomes the baseline, and
     * any later different value shows the disconnect dialog.
     */
    private int             connectType         = -1;

    /**
     * アプリセッションと入室パラメータを初期化し、すべてのUIコンポーネントを構築します。
     */
    @Override
    protected void initialize() {
        Logger.logInfo("create");
        super.initialize();
        setContentView(R.layout.tb_play);
        hideSystemUi();
        // Both singletons are fetched before anything below reads them.
        appSession  = AppConfig.getInstance();
        socket      = TorebaWebSocket.getInstance();

        Intent intent = getIntent();
        serviceData = (TBServiceData) intent.getSerializableExtra("service_data");
        // Cleared again in onDestroyed.
        appSession.playing = true;

        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦画面の場合は、画面幅の3/4の高さでビデオを表示します。
            float videoHeight = 0.75f * appSession.displayWidth;
            FrameLayout videoSize = findViewById(R.id.videoSize);
            // The float is truncated to int, so a 1080 px display width gives 810.0f and a height
            // of 810 px.
            videoSize.getLayoutParams().height = (int) videoHeight;
            videoSize.requestLayout();
        }

        soundEffect = new TorebaSoundEffect();
        // Loaded before PlayButton, which receives this instance, and released in onDestroyed.
        soundEffect.load(this);

        playInfoView = new PrizeListController(this, appSession.language);
        // The level is turned into a string by concatenation, so level 3 is sent as "3".
        playInfoView.fetchPrizeList(
                                serviceData.hardwareID,
                                serviceData.prizeID,
                                serviceData.hardwareName,
                                serviceData.hardwareInfo,
                                "" + appSession.level,
                                appSession.authKey
        );

        // The camera mask returned here is passed to connectCamera in onStarted.
        this.cameraEnable = appSession.getConnection().registerCameraCallback(this);
        // Calls on this service below catch NullPointerException as well as RemoteException, so a
        // null service is only logged.
        playService = appSession.getConnection().getLoginService();
        // its own handler: restarting the countdown clears every post on it, which must not drop
        // the screen's other pending updates
        limitTimeView = new CountdownView(this, new android.os.Handler(getMainLooper()));
        // Integer division truncates, so 30000 becomes 30 and 30999 also becomes 30.
        limitTimeView.startCountdown(appSession.limitTime / 1000);
        limitTimeView.setTextColor(Color.rgb(0,0,0));
        if (isTablet(this)) {
            limitTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        else {
            limitTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        // The play button and the ticket check box share the activity's handler and the login
        // service.
        playButton = new PlayButton(this, getHandler(), playService, soundEffect);
        ticketCheckButton = new FreePlayCheckBox(this, getHandler(), playService);
        ticketCheckButton.setText(getString(R.string.ticket_use));
        // The box stays disabled until onMachineStateChanged reports state 0 or
        // onTicketDataReceived reports a nonzero free-play count.
        ticketCheckButton.setEnable(false);
        ticketCheckButton.setVisibility(View.VISIBLE);
        ticketCheckButton.setButtonDrawable(R.drawable.button_check);

        ticketCheckButton.setTextColor(Color.BLACK);
        if (isTablet(this)) {
            ticketCheckButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        else {
            ticketCheckButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        try {
            // A failure is logged and the screen carries on building.
            playService.notifyPlay();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            Logger.logError(e.toString());
        }

        soundEffect.play(TorebaSoundEffect.seList.play_start, false);

        // The tutorial counter is created only while lives are left. updateUserTutorialCount may
        // create or remove it later.
        if (appSession.lives > 0) { // 試用回数の初期化
            // The counter is only created here; bindViews adds it to the layout.
            tutorialView = new TutorialCounterView(getApplicationContext(), appSession.lives);
        }

        appSession.getTracker().loadConfiguration(this);
    }

    /**
     * プレイ画面に必要なUIコンポーネントをレイアウトにバインドします。
     * 各種ボタン・マシン情報・プレイボタン・制限時間表示・WebViewなどを設定します。
     */
    @Override
    void bindViews() {
        Logger.logInfo("layout");
        // The base class binds its views first; the prize clicks and counters below then use the
        // current layout.
        super.bindViews();
        setupCameraButton();
        setupBackButton();
        playInfoView.bindPrizeClicks(serviceData.serviceInfo);

        // Any NullPointerException while reading or showing coin1 leaves the play count blank
        // instead of stopping the bind. The waiter and connector reads below have no such guard.
        try {
            int coin1;
            coin1 = socket.getInfoInt(TorebaWebSocket.receiveInfoKeys.coin1);
            TextView playNum = findViewById(R.id.playNum);
            playNum.setText(NumberFormat.getInstance().format(coin1));
        }
        catch (NullPointerException e) {
            TextView playNum = findViewById(R.id.playNum);
            playNum.setText("");
        }

        // The shown count is one less than the socket's waiter_num, so 3 shows as 2, here and in
        // onInfoChanged's updates.
        int waiterNum = socket.getInfoInt(TorebaWebSocket.receiveInfoKeys.waiter_num) - 1;
        TextView waitNum = findViewById(R.id.waitNum);
        waitNum.setText(getString(R.string.wait_num, waiterNum));

        int connectorNum = socket.getInfoInt(TorebaWebSocket.receiveInfoKeys.connector_num);
        TextView viewNum = findViewById(R.id.viewNum);
        viewNum.setText(getString(R.string.view_num, connectorNum));

        setupPlaceholder();
        setupCheckTicketButton();
        setupWebViewButtons();

        int coinNum = appSession.coinCount;
        TextView coinNumView = findViewById(R.id.coinNum);
        // Starts from the session's coin count; onCoinNumChanged replaces it later with the same
        // locale grouping.
        coinNumView.setText(NumberFormat.getInstance().format(coinNum));

        ((RelativeLayout) findViewById(R.id.limitTimeNum)).addView(limitTimeView);

        ((RelativeLayout) findViewById(R.id.play_button)).addView(playButton);
        // 120 dp is turned into pixels by the screen density, so a density of 2.0 gives a 240 px
        // square button.
        int button_size = (int) (120 * (getResources().getDisplayMetrics().density));
        playButton.setSize(button_size, button_size);

        ((RelativeLayout) findViewById(R.id.ticketCheckBox)).addView(ticketCheckButton);
        setupPurchaseButton();

        if (tutorialView != null) {
            ((RelativeLayout) findViewById(R.id.tutorialFrame)).addView(tutorialView);
        }

        // A WebView is created only on the first bind, so rotations keep its loaded page.
        if (webView == null) {
            webView = new WebView(getApplicationContext());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Two tokens are appended after a space to the default user agent, and the default
            // agent is kept in front.
            webSettings.setUserAgentString(webView.getSettings().getUserAgentString()+" toreba toreba_android");
            AppConfig config = AppConfig.getInstance();

            String url;
            // The path is built as language, then a fixed segment, then level, hardware id and
            // prize id. For language "en", level 3, hardware 12 and prize 45, the tail is
            // "en/app_view/play/service_list/android/3/12/45".
            url = TorebaUrls.baseUrl + config.language + "/app_view/play/service_list/android/";
            url += config.level                 + "/";
            url += serviceData.hardwareID       + "/";
            url += serviceData.prizeID;
            webView.loadUrl(url);
        }
        ((RelativeLayout) findViewById(R.id.webView)).addView(webView);
        // A new client is set on every bind and replaces the previous one.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                hideSystemUi();

                Uri uri;
                uri = Uri.parse(url);

                final String prizeDetail = "play_prize_view";
                String host = uri.getHost();
                if (prizeDetail.equals(host)) {
                    // Each prize whose id equals the prize_id query parameter opens a detail
                    // screen. A link whose prize_id is 45 opens the detail for the prize with id
                    // 45, with the service name and language passed along.
                    for (SItemData prizeOne: playInfoView.getPrizes()) {
                        if (prizeOne.getItemData().getId() == Integer.parseInt(uri.getQueryParameter("prize_id" ))) {
                            Logger.logInfo(String.valueOf(prizeOne.getItemData().getId()));

                            AppConfig session = AppConfig.getInstance();
                            session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_PRIZE_DETAIL);

                            Intent intent = new Intent(getApplicationContext(), TBPrizeDetailActivity.class);

                            intent.putExtra("ITEM_DATA"   , prizeOne.getItemData());
                            intent.putExtra("SERVICE_NAME", serviceData.serviceInfo);
                            intent.putExtra("LANG"        , appSession.language);
                            startActivity(intent);
                        }
                    }
                }
                return true;
            }

            // Same handling as the String overload, but the URL comes from the request.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                hideSystemUi();

                Uri uri;
                uri = Uri.parse(request.getUrl().toString());

                final String prizeDetail = "play_prize_view";
                String host = uri.getHost();
                if (prizeDetail.equals(host)) {
                    for (SItemData prizeOne: playInfoView.getPrizes()) {
                        if (prizeOne.getItemData().getId() == Integer.parseInt(uri.getQueryParameter("prize_id" ))) {
                            Logger.logInfo(String.valueOf(prizeOne.getItemData().getId()));

                            AppConfig session = AppConfig.getInstance();
                            session.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_PRIZE_DETAIL);

                            Intent intent = new Intent(getApplicationContext(), TBPrizeDetailActivity.class);

                            intent.putExtra("ITEM_DATA"   , prizeOne.getItemData());
                            intent.putExtra("SERVICE_NAME", serviceData.serviceInfo);
                            intent.putExtra("LANG"        , appSession.language);
                            startActivity(intent);
                        }
                    }
                }

                return true;
            }
        });

        // The ticket panel content is inflated and added again on each bind, into the new layout's
        // container.
        View view = getLayoutInflater().inflate(R.layout.tb_ticket, null);
        ((RelativeLayout) findViewById(R.id.ticketDialogView)).addView(view);

        // The panel starts collapsed at scale 0, and the flag is reset to match, so a panel that
        // was open before a rotation comes back closed.
        findViewById(R.id.ticketDialogView).setScaleX(0);
        findViewById(R.id.ticketDialogView).setScaleY(0);
        ticketPanelOpen = false;
        openAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.ticket_dialog_open);
        closeAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.ticket_dialog_close);
        // Each animator is aimed at the panel container of the current layout.
        openAnimator.setTarget(findViewById(R.id.ticketDialogView));
        closeAnimator.setTarget(findViewById(R.id.ticketDialogView));

        findViewById(R.id.hardware_info_view).requestFocus();
    }

    /**
     * WebSocketの情報リスナを登録し、チケット詳細を取得します。
     * その後、バックグラウンドでカメラに接続してビデオチャンネルを選択します。
     */
    @Override
    protected void onStarted() {
        Logger.logInfo("load");
        super.onStarted();

        // Info changes now reach onInfoChanged until a listener of null is set.
        socket.setInfoListener(this);

        // The ticket details are fetched again at each start, so the panel and count come from the
        // server.
        updateTicketDetail();

        // The camera connection runs off the main thread, and channel 1 is selected only after
        // connectCamera returns.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                connectCamera(serviceData.serverAddress, serviceData.playVideoPort, 0, cameraEnable);
                selectChannel(1);
                return null;
            }
        }.execute();
    }

    /**
     * 効果音とカウントダウンを解放し、アプリセッション状態を終了済みに設定します。
     */
    @Override
    protected void onDestroyed() {
        super.onDestroyed();
        // The connection is detached first, so no time callback reaches the cleared limitTimeView.
        appSession.getConnection().registerCameraCallback(null);
        // The sound effects are released here, after loading in initialize.
        soundEffect.release();
        // The countdown is stopped before the field is cleared, so no tick runs on a dropped view.
        limitTimeView.stopCountdown();
        limitTimeView = null;
        // Pairs with the true set in initialize.
        appSession.playing = false;
    }

    /**
     * 画面を横向きに切り替える際にルートレイアウトを再構築します。
     * 全UIコンポーネントを一旦ルートから切り離し、レイアウトを更新後に再バインドします。
     */
    @Override
    protected void onLandscape() {
        Logger.logInfo("orientationLandscape");
        super.onLandscape();
        ((RelativeLayout) findViewById(R.id.play_button)).removeView(playButton);
        ((RelativeLayout) findViewById(R.id.limitTimeNum)).removeView(limitTimeView);
        ((RelativeLayout) findViewById(R.id.ticketCheckBox)).removeView(ticketCheckButton);
        ((RelativeLayout) findViewById(R.id.webView)).removeView(webView);

        if (tutorialView != null) {
            ((RelativeLayout) findViewById(R.id.tutorialFrame)).removeView(tutorialView);
            // The counter icon is refreshed while the counter is detached, before bindViews
            // re-adds it.
            tutorialView.updateIcon();
        }

        // The new layout gets every view bound again, and the prize list is shown again because
        // its views are new.
        setContentView(R.layout.tb_play);
        bindViews();
        playInfoView.displayPrizeList(serviceData.hardwareName, serviceData.hardwareInfo);
    }

    /**
     * 画面を縦向きに切り替える際に、画面幅の3/4の高さでビデオサイズを再計算してレイアウトを更新します。
     * UIコンポーネントを一旦切り離してレイアウトを再構築し、再バインドします。
     */
    @Override
    protected void onPortrait() {
        Logger.logInfo("orientationPortrait");
        super.onPortrait();
        ((RelativeLayout) findViewById(R.id.play_button)).removeView(playButton);
        ((RelativeLayout) findViewById(R.id.limitTimeNum)).removeView(limitTimeView);
        ((RelativeLayout) findViewById(R.id.ticketCheckBox)).removeView(ticketCheckButton);
        ((RelativeLayout) findViewById(R.id.webView)).removeView(webView);

        if (tutorialView != null) {
            ((RelativeLayout) findViewById(R.id.tutorialFrame)).removeView(tutorialView);
            tutorialView.updateIcon();
        }

        setContentView(R.layout.tb_play);
        bindViews();

        // The video height is set after bindViews because videoSize belongs to the new layout. A
        // 720 px width gives 540 px.
        float videoHeight = 0.75f * appSession.displayWidth;
        FrameLayout videoSize = findViewById(R.id.videoSize);
        videoSize.getLayoutParams().height = (int) videoHeight;
        videoSize.requestLayout();
        playInfoView.displayPrizeList(serviceData.hardwareName, serviceData.hardwareInfo);
    }


    @Override
    public void onBackPressed() {
        // super is not called, so the back key opens the quit dialog instead of finishing the
        // screen.
        Logger.logInfo("backPressed");
        appSession.getTracker().trackEvent(TBTracker.TrackingEvents.UI_PLAY_BACK_PHONE);
        showQuitDialog();
    }

    /**
     * ネットワークタイプの変化を監視し、接続タイプが変わった場合にユーザへ通知します。
     * ダイアログが押されるとリスナを解除して画面を終了します。
     *
     * @param   networkType    新しいネットワークタイプの値
     */
    @Override
    protected void onNetworkTypeChanged(int networkType) {
        Logger.logDebug("connectType : " + networkType);

        // The first report only records the baseline and shows nothing.
        if (connectType == -1) {
            this.connectType = networkType;
            return;
        }
        // The baseline is not updated here, so each later report that differs from it shows
        // another dialog.
        if (networkType != this.connectType) {
            DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same detaching as in onPlayEnded, then finish with result 1.
                    appSession.getConnection().registerCameraCallback(null);
                    socket.setInfoListener(null);
                    finishWithResult(1);
                }
            };
            showDialogWithListener(getString(R.string.network_disconnected),
                    getString(R.string.network_message),
                    dialog_listener);
        }
    }

    /**
     * TorebaWebSocketからの情報変化通知を受け取るコールバックです。
     * 接続数・待ち人数の表示を更新し、maintenanceフラグの変化を通知します。
     *
     * @param   key     変化したデータキー
     * @param   value   変化後の値
     */
    @Override
    public void onInfoChanged(String key, String value) {
        // Keys other than these three are ignored.
        switch (key) {
            case "maintenance":
                // Only the exact string "0" turns maintenance off; "1", an empty string or any
                // other value turns it on.
                setMaintenance(!"0".equals(value));
                break;
            case "connector_num":
                // Integer.valueOf throws NumberFormatException for a non-numeric value.
                setTextById(R.id.viewNum, getString(R.string.view_num, Integer.valueOf(value)));
                break;
            case "waiter_num":
                setTextById(R.id.waitNum, getString(R.string.wait_num, Integer.valueOf(value) - 1));
                break;
        }
    }

    @Override
    public void onPlayEnded() {
        Logger.logInfo("endPlay");
        // The camera callback and the socket listener are cleared before finishing, so no further
        // video or info callbacks reach this screen.
        appSession.getConnection().registerCameraCallback(null);
        socket.setInfoListener(null);
        Bundle bundle = new Bundle();
        // Tells the caller whether a prize was won during this play; onPrizeWon sets it.
        bundle.putBoolean("key.prize", prizeReceived);
        // RESULT_OK is sent whether or not a prize was won; the bundle carries that outcome.
        finishWithBundle(RESULT_OK, bundle);
    }

    @Override
    public void onMachineStateChanged(int state) {
        Logger.logInfo("changeMachineState");
        // States below 10 only switch the ticket check box, and only state 0 enables it, so state
        // 3 disables it.
        if (state < 10) {
            boolean ticketEnabled = (state == 0); // 状態0のときのみチケット使用チェックを有効化
            ticketCheckButton.setEnable(ticketEnabled);
        } else {
            // States of 10 and above go to the play button, which returns a video channel to
            // switch to, or -1 to stay on the current one.
            int changeVideoChannel = playButton.changeState(state);
            if (changeVideoChannel != -1) {
                selectChannel(changeVideoChannel);
            }
            // State 205 refetches the tutorial count. State 253 fades the counter out, and only
            // while one exists.
            if (state == 205) {
                updateUserTutorialCount();
            }else if (state == 253) {
                if (this.tutorialView != null) {
                    getHandler().post(new TutorialCounterFadeOut());
                }
            }
        }
    }

    @Override
    public void onCoinNumChanged(int coinNum) {
        Logger.logInfo("setCoinNum");
        // The count is formatted with the default locale's grouping, so 12345 shows as "12,345" in
        // an English locale.
        setTextById(R.id.coinNum, NumberFormat.getInstance().format(coinNum));
    }

    @Override
    public void onLimitTimeChanged(int time) {
        Logger.logInfo("sendLimitTime");
        // Each call restarts the countdown. 45000 becomes 45, truncated like the initial value.
        limitTimeView.startCountdown(time / 1000);
    }

    @Override
    public void onPrizeWon() {
        Logger.logInfo("getPrize");
        // The prize screen is started on top of this one; this screen keeps running until play
        // ends.
        Intent intent = new Intent(getApplicationContext(), TBGetPrizeActivity.class);
        intent.putExtra("SERVICE_NAME", serviceData.serviceInfo);
        startActivity(intent);
        // Set after the prize screen is started; onPlayEnded reports it to the caller.
        prizeReceived = true;
    }

    @Override
    public void onMessageReceived(String message) {
        Logger.logInfo("sendMessage");
        showToast(message);
    }

    @Override
    public void onTicketDataReceived(HashMap<String, Integer> ticketData) {
        Logger.logInfo("setTicketData");
        try {
            // The map's string form is parsed as JSON and free_play read from it. A parse failure
            // or a missing key is only logged, and the screen is left unchanged.
            JSONObject data = new JSONObject(ticketData.toString());
            int fpTicketNum = data.getInt("free_play");

            setTextById(R.id.ticketNum, "" + fpTicketNum);
            // A count of 0 disables and hides the check box; any other count, such as 2, enables
            // and shows it.
            boolean enable = fpTicketNum != 0;
            ticketCheckButton.setEnable(enable);
            if (fpTicketNum != 0) {
                ticketCheckButton.setVisibility(View.VISIBLE);
            }
            else {
                ticketCheckButton.setVisibility(View.INVISIBLE);
            }
            // The panel's detailed list is refetched so it matches the new count.
            updateTicketDetail();  // チケット詳細を再取得
        } catch (JSONException e) {
            Logger.logError(e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by the result of request 0. Ending play here goes ahead even if cancelling the
        // reservation fails. quitPlay, by contrast, ends play only after a successful cancel.
        if (endPlayRequested) {
            try {
                playService.cancelReserve();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(e.toString());
            }
            onPlayEnded();
        }
        // The system UI is hidden again on every resume, whether or not play ended.
        hideSystemUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 0:
                // getBooleanExtra defaults to true, so a result without an endPlay extra also ends
                // play on the next resume. Other request codes are ignored.
                endPlayRequested = data.getBooleanExtra("endPlay", true);
                break;
            default:
                break;
        }
    }

    private void setupCameraButton() {
        // On the down event the pressed animation plays, and on the up event the release animation
        // plays; the action runs only if the finger lifts inside the view. The listener returns
        // false, so it gets the up event only if the view consumes the down event itself, as a
        // clickable view does.
        findViewById(R.id.cameraButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        findViewById(R.id.cameraButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.cameraButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));

                        if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                            appSession.getTracker().trackEvent(TBTracker.TrackingEvents.UI_PLAY_CAMERA);
                            // Each tap inside the button moves on to the next camera channel.
                            nextChannel();
                        }
                        break;
                }
                return false;
            }
        });

    }

    private void setupBackButton() {
        // Same press and release pattern as the camera button; a release inside the button opens
        // the quit dialog.
        findViewById(R.id.backButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        findViewById(R.id.backButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.backButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));

                        if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                            appSession.getTracker().trackEvent(TBTracker.TrackingEvents.UI_PLAY_BACK_INAPP);
                            showQuitDialog();
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void setupPlaceholder() {
    }

    private void setupPurchaseButton() {
        // Same press and release pattern, with the purchase action run only when the finger lifts
        // inside the button.
        findViewById(R.id.purchaseButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        findViewById(R.id.purchaseButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.purchaseButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));

                        if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                            appSession.getTracker().trackEvent(TBTracker.TrackingEvents.UI_PLAY_PURCHASE);
                            try {
                                // The purchase screen opens even if this notification fails; the
                                // failure is only logged.
                                playService.purchaseStart();
                            } catch (RemoteException | NullPointerException e) {
                                e.printStackTrace();
                                Logger.logError(e.toString());
                            }
                            Intent intent = new Intent(getApplicationContext(), TBPurchaseActivity.class);
                            startActivity(intent);
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void setupCheckTicketButton() {
        // Same press and release pattern; a release inside the button opens or closes the ticket
        // panel.
        findViewById(R.id.checkTicketButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        findViewById(R.id.checkTicketButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        findViewById(R.id.checkTicketButton).startAnimation(
                                AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));

                        if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                            toggleTicketPanel();
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void toggleTicketPanel() {
        if (!ticketPanelOpen) {
            // The flag is flipped before the animation starts, so a second tap during the
            // animation runs the close animator.
            ticketPanelOpen = true;
            openAnimator.start();
            // ticketData stays null until updateTicketDetail's request succeeds. A null value or a
            // value of 0 shows the "none" label instead of a list.
            if (ticketData != null && ticketData.value != 0) {
                findViewById(R.id.ticket_none).setVisibility(View.INVISIBLE);
                // 試用チケットのリストを表示
                ListView ticketListView = findViewById(R.id.ticket_list_view);
                // The adapter is given the list while it is still empty. Entries are added to that
                // same list below, and notifyDataSetChanged then redraws it.
                ArrayList<TicketAdapter.TicketInfo> tickets = new ArrayList<>();
                TicketAdapter adapter = new TicketAdapter(this);
                // 空のチケット列を表示
                adapter.setTickets(tickets);
                ticketListView.setAdapter(adapter);

                // 取得したチケット一覧に基づいてリストを更新
                for (int i = 0; i < ticketData.limitDateList.size(); i++) {
                    // A date that parseDateTime can't read gives null, and the entry is listed as
                    // having no expiry with only its quantity.
                    Calendar calendar = TicketAdapter.parseDateTime(ticketData.limitDateList.get(i).get("date"));
                    TicketAdapter.TicketInfo info = new TicketAdapter.TicketInfo();
                    if (calendar != null) {
                        // 試用チケットの有効期限があるなら
                        info.setLimited(true);
                        info.setYear(calendar.get(Calendar.YEAR));
                        // Calendar months start at 0, so a March date gives 2, shown as month 3.
                        info.setMonth(calendar.get(Calendar.MONTH) + 1);
                        info.setDay(calendar.get(Calendar.DATE));
                        // The quantity string is parsed with Integer.valueOf, so "5" gives 5.
                        info.setQuantity(Integer.valueOf(ticketData.limitDateList.get(i).get("value")));
                        tickets.add(info);
                    }
                    else {
                        // 試用チケットの有効期限がないなら
                        info.setLimited(false);
                        info.setQuantity(Integer.valueOf(ticketData.limitDateList.get(i).get("value")));
                        tickets.add(info);
                        Logger.logDebug("no_limit_ticket");
                    }
                }
                adapter.notifyDataSetChanged();
            }
            else {
                // 試用チケットが無い場合
                findViewById(R.id.ticket_none).setVisibility(View.VISIBLE);
            }
            // Only openings are tracked; closing the panel sends no event.
            appSession.getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_MENU_TICKET);
        }
        else {
            ticketPanelOpen = false;
            closeAnimator.start();
        }
    }

    private void setupWebViewButtons() {
        // findViewById returns null when the current layout lacks the view, so a listener is
        // attached only where the button exists.
        if(findViewById(R.id.webViewButton) != null) {
            findViewById(R.id.webViewButton).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            findViewById(R.id.webViewButton).startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                            break;
                        case MotionEvent.ACTION_UP:
                            findViewById(R.id.webViewButton).startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));
                            // Only INVISIBLE toggles to VISIBLE; a preview that is VISIBLE or GONE
                            // becomes INVISIBLE. These buttons skip the inside-bounds check, so
                            // any release toggles the preview.
                            int visibility = findViewById(R.id.prize_preview).getVisibility();
                            findViewById(R.id.prize_preview).setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                            break;
                    }
                    return false;
                }
            });
        }

        if(findViewById(R.id.webViewCloseButton) != null) {
            findViewById(R.id.webViewCloseButton).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            findViewById(R.id.webViewCloseButton).startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                            break;
                        case MotionEvent.ACTION_UP:
                            findViewById(R.id.webViewCloseButton).startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));
                            // The close button always hides the preview, whatever its current
                            // state.
                            findViewById(R.id.prize_preview).setVisibility( View.INVISIBLE);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    private void showQuitDialog() {
        final MessageDialog msgDlg = new MessageDialog(this, getString(R.string.play_quit));
        // If the dialog layout has no such button, it gets no listener and no text.
        final Button greenButton = msgDlg.findViewById(R.id.green_button);
        if(greenButton != null) {
            greenButton.setText(getString(R.string.play_quit_yes));
            greenButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            greenButton.startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                            break;
                        case MotionEvent.ACTION_UP:
                            greenButton.startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));

                            if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                                // quitPlay only starts a background task, so the dialog is
                                // dismissed before the cancel finishes.
                                quitPlay();
                                msgDlg.dismiss();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        final Button redButton = msgDlg.findViewById(R.id.red_button);
        if(redButton != null) {
            redButton.setText(R.string.play_quit_no);
            redButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            redButton.startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_pressed));
                            break;
                        case MotionEvent.ACTION_UP:
                            redButton.startAnimation(
                                    AnimationUtils.loadAnimation(TBPlayActivity.this, R.anim.button_release));
                            if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                                // Declining only dismisses the dialog; play continues.
                                msgDlg.dismiss();
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        // The dialog is shown after both buttons are set up.
        msgDlg.show();

    }

    public void quitPlay() {
        // cancelReserve runs off the main thread. stat is 1 only if it returned without throwing.
        new AsyncTask<String, Void, Integer>(){
            @Override
            protected Integer doInBackground(String... params) {
                int stat = 0;

                try {
                    playService.cancelReserve();
                    stat = 1;
                } catch (Exception e) {
                    Logger.logError(e.toString());
                }
                return stat;
            }

            @Override
            protected void onPostExecute(Integer stat) {
                // Play ends only after a successful cancel. On failure nothing further happens,
                // and the player stays on this screen with no message.
                if (stat == 1) {
                    onPlayEnded();
                    hideSystemUi();
                }
            }
        }.execute();
    }

    private void	updateUserTutorialCount() {
        Logger.logInfo("updateUserTutorialCountAsync");
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult result = null;
                try {
                    // An IOException leaves result null. Reading result.body in onPostExecute then
                    // throws, and the broad catch there only logs it.
                    result = ApiClient.getTutorialCount("" + appSession.level, appSession.authKey );
                } catch (IOException e) {
                    // 無視
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                try {
                    JSONObject data;
                    data = result.body.getJSONObject("data");
                    // The shared session's lives is updated before the UI change, so later screens
                    // see the new count even if the view update is still pending.
                    appSession.lives = data.getInt("tutorial_count");
                    // onPostExecute already runs on the main thread; posting defers the view
                    // change to a later turn of the handler.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 残り回数があれば表示を更新し、無ければ取り除く
                            if (appSession.lives > 0) {
                                if (tutorialView == null) {
                                    tutorialView = new TutorialCounterView(getApplicationContext(), appSession.lives);
                                    ((RelativeLayout) findViewById(R.id.tutorialFrame)).addView(tutorialView);
                                } else {
                                    tutorialView.setCount(appSession.lives);
                                }
                                Animation animationFadeIn = AnimationUtils.loadAnimation(
                                        getApplicationContext(),
                                        R.anim.fade_in);
                                // The fade-in plays both for a newly created counter and for an
                                // updated one.
                                tutorialView.startAnimation(animationFadeIn);
                            } else if (tutorialView != null) {
                                ((RelativeLayout) findViewById(R.id.tutorialFrame)).removeView(tutorialView);
                                // The field is cleared so a later positive count creates a fresh
                                // counter, and rotations skip a counter that was removed.
                                tutorialView = null;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError(e.toString());
                }
            }
        }.execute();
    }

    private void	updateTicketDetail()
    {
        Logger.logDebug("updateTicketDetailAsync");
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult result = null;
                try {
                    // As in updateUserTutorialCount, an IOException leaves result null, and the
                    // parse below fails and is only logged.
                    result = ApiClient.getTicketData("" + appSession.level, appSession.authKey);
                } catch (IOException e) {
                    // 無視
                }
                return result;
            }

            @Override
            protected void	onPostExecute(ApiResult result) {
                Logger.logDebug("onPostExecute");
                try {
                    JSONObject data = result.body.getJSONObject("data");
                    JSONObject value = data.getJSONObject("free_play");
                    // The ticket data is built from the free_play object inside data. Any missing
                    // key or null result lands in the catch and keeps the old ticketData.
                    TBTicketData ticket = new TBTicketData(value);
                    TextView stockView = findViewById(R.id.ticketNum);
                    stockView.setText(String.valueOf(ticket.value));
                    // Assigned last, so toggleTicketPanel sees the new data only after the count
                    // text is updated.
                    ticketData = ticket;
                } catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        }.execute();
    }

    /**
     * Fades the tutorial counter out. onMachineStateChanged posts it on state 253 after checking,
     * at posting time, that a counter exists; run reads tutorialView when it executes.
     */
    class TutorialCounterFadeOut implements Runnable {
        @Override
        public void run() {
            Animation animationFadeOut = AnimationUtils.loadAnimation(
                    getApplicationContext(),
                    R.anim.fade_out);
            tutorialView.startAnimation(animationFadeOut);
        }
    }

}
