package com.solnovik.toreba;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.ApiResponseParser;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.LoadingWebViewClient;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;
import com.solnovik.toreba.util.TorebaWebSocket;
import com.solnovik.toreba.util.TwitterAuth;
import com.solnovik.toreba.widget.CustomToast;
import com.solnovik.toreba.widget2.MessageDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/*
 サービス一覧画面
 */
public class TBServiceListActivity extends TBActivity implements TorebaWebSocket.ConnectionListener,TwitterAuth.AuthCallback{
    /**
     * Shared AppConfig singleton; supplies the user values, language, one-shot dialog flags and
     * data manager used throughout this screen.
     */
    private AppConfig sessionManager = null;

    /**
     * Form body posted with every service-list load, built once in bindViews; it stays empty until
     * then.
     */
    private String requestParams = "";
    //データクラス
    private TBServiceData serviceData = null;

    /**
     * Set while a play request is in flight and cleared on every exit path; the duplicate-tap
     * guard checks loadingDialog.isShowing() rather than this flag.
     */
    private boolean loadingInProgress = false;

    /**
     * Progress dialog shown for the whole play chain, from fetch to spectate launch.
     */
    private MessageDialog loadingDialog = null;

    /**
     * Carries the API result and the two request ids from the fetch task's background step to its
     * main-thread step.
     */
    private class ServiceFetchResult {
        /**
         * Null when the request threw an IOException.
         */
        ApiResponseParser.ApiResult response;
        String hardwareId;
        String prizeId;
    }

    /**
     * Carries the requested target and the auth-key response from the auto-login task's background
     * step to its main-thread step.
     */
    private class AutoLoginResult {
        String target;
        ApiResponseParser.ApiResult response;
    }

    // ---------------------------------------------------------------------------
    /*
     画面初期化
     */
    @Override
    protected void initialize() {
        // Registers this activity as a listener on the data manager; onDestroyed removes it again,
        // so the two must stay paired.
        Logger.logInfo("create");

        //レイアウトの設定
        setContentView(R.layout.tb_service_list);

        sessionManager = AppConfig.getInstance();

        // A NullPointerException from the data manager is logged and setup goes on, so the screen
        // still opens without the listener.
        try{
            sessionManager.getDataManager().init(getApplicationContext());
            sessionManager.getDataManager().addListener(this);
        }catch (NullPointerException e){
            e.printStackTrace();
            Logger.logError(e.toString());
        }
    }
    /**
     * Builds the request body, configures the WebView and posts the first service-list load.
     */
    @Override
    protected void bindViews(){
        Logger.logInfo("layout");

        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info = null;
        // Stays 0 when the package lookup fails, so the request still goes out with app_version=0.
        int app_version = 0;
        try {
            info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            app_version = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With level 5, userId "abc" and versionCode 42 this gives
        // user_id=5&device_id=abc&app_version=42&is_view_money=1.
        requestParams = "user_id="+sessionManager.level+"&device_id="+sessionManager.userId+"&app_version="+ app_version +"&is_view_money=1";
        //ローディング
        loadingDialog = new MessageDialog(this);

        // WebView のセットアップ
        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Cache is off and the cache mode is no-cache, so each load fetches the list from the
        // server again.
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        String useragent = settings.getUserAgentString();
        // Adds app markers to the default user agent so the server sees requests coming from this
        // app's WebView.
        settings.setUserAgentString(useragent + " toreba toreba_android");

        // Both overloads send every navigation through handleUrl, the first for older platforms
        // and the second for API 24 and up, where the URL comes from the request.
        webView.setWebViewClient(new LoadingWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                final String url = request.getUrl().toString();
                return handleUrl(view, url);
            }
        });
        webView.postUrl(TorebaUrls.baseUrl+sessionManager.language+"/app_view/android/service_list", requestParams.getBytes());
    }
    private boolean handleUrl(WebView view, String url){
        Logger.logDebug("url = "+url);
        if(url.startsWith(TorebaUrls.baseUrl)) {
            view.stopLoading();
            view.postUrl(url, requestParams.getBytes());
        }else {
            Uri parsedUri = Uri.parse(url);
            String scheme = parsedUri.getScheme();

            if (!"toreba".equals(scheme)) {
                // A link that no installed app can open is logged and dropped instead of crashing
                // the screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.logError(e.toString());
                }
            }else {
                if ("login".equals(parsedUri.getHost())) {
                    startActivity(new Intent(getApplicationContext(), TBAccountSelectActivity.class));
                    // finish removes this screen from the stack so that account selection replaces
                    // it.
                    finish();
                } else if ("reload".equals(parsedUri.getHost())) {
                    view.stopLoading();
                    view.postUrl(TorebaUrls.baseUrl + sessionManager.language + "/app_view/android/service_list", requestParams.getBytes());
                } else if ("send_web".equals(parsedUri.getHost())) {
                    String target = parsedUri.getQueryParameter("target");
                    // A missing target query parameter arrives here as null; autoLogin sends it as
                    // an empty string.
                    autoLogin(target);
                } else if ("purchase".equals(parsedUri.getHost())) {
                    Intent intent = new Intent(getApplicationContext(), TBPurchaseActivity.class);
                    // A RESULT_OK from purchase reloads the list and a cancel closes this screen;
                    // see onResult.
                    startActivityForResult(intent, purchaseCode);
                } else if ("resolution_menu".equals(parsedUri.getHost())) {
                    startActivity(new Intent(getApplicationContext(), TBSelectQualityActivity.class));
                } else if ("invite_code".equals(parsedUri.getHost())) {
                    startActivity(new Intent(getApplicationContext(), TBInviteCodeActivity.class));
                } else if ("twitter_auth".equals(parsedUri.getHost())) {
                    //Twitterからの戻り用のURLをセットする。
                    try {
                        // The callback URL given here is the one whose oauth_verifier query
                        // parameter onNewIntent reads.
                        TwitterAuth.getInstance().authorize("torebaservicelist://twitter_auth", this, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("test_mode".equals(parsedUri.getHost())) {
                    // Only the exact query mode=test selects the test host; any other query, or
                    // none, selects the production host. The change is made to the static baseUrl,
                    // so it applies to every later request, and the app then returns to account
                    // selection.
                    if ("mode=test".equals(parsedUri.getQuery())) {
                        TorebaUrls.baseUrl = "https://test.app.example/";
                    } else {
                        TorebaUrls.baseUrl = "https://www.app.example/";
                    }
                    startActivity(new Intent(getApplicationContext(), TBAccountSelectActivity.class));
                    finish();
                } else if ("play".equals(parsedUri.getHost())) {
                    Logger.logInfo("loading : " + loadingInProgress);
                    // A showing dialog means a play request is already running, so a second tap is
                    // ignored instead of starting a parallel fetch and socket connection.
                    if (loadingDialog.isShowing()) {
                        Logger.logInfo("loading...");
                    }else {
                        loadingInProgress = true;
                        if(!loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        String hardwareID = parsedUri.getQueryParameter("hardware_id");
                        String prizeID = parsedUri.getQueryParameter("prize_id");

                        // A missing prize_id is sent as an empty string so the background task
                        // always gets two non-null parameters.
                        fetchServiceData(hardwareID, prizeID != null ? prizeID : "");
                    }
                }else if ("back".equals(parsedUri.getHost())) {
                    onBackPressed();
                }
            }
        }
        return true;
    }
    /**
     * Runs each time the screen becomes visible again, for example on return from spectate. It
     * drops the previous service and closes any leftover progress dialog so a new play tap is
     * accepted.
     */
    @Override
    protected void onStarted() {
        Logger.logInfo("load");

        serviceData = null;
        loadingDialog.dismiss();
        loadingInProgress = false;
    }
    /**
     * The tutorial flag is cleared before launch, so the tutorial appears only once; its result is
     * handled in onResult.
     */
    @Override
    protected void onResumed() {
        Logger.logInfo("appear");
        if (sessionManager.isTutorialServiceDialog()) {
            sessionManager.setTutorialServiceDialog(false);
            Intent intent = new Intent(getApplicationContext(), TBTutorialActivity.class);
            intent.putExtra("service", true);
            startActivityForResult(intent, tutorialCode);
        }
    }
    /**
     * Removes the listener added in initialize; a failure here is logged so the superclass
     * teardown still runs.
     */
    @Override
    protected void onDestroyed() {
        Logger.logInfo("destroy");
        try {
        sessionManager.getDataManager().removeListener(this);
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyed();
    }
    /**
     * Spectate RESULT_OK asks for a review only when the result extras say no prize was won
     * (key.prize false) and the review flag is still set. A cancel closes this screen, and any
     * other spectate result reloads the list. Tutorial and purchase reload on OK and close on
     * cancel.
     */
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("activityResult");
        if (requestCode == spectateCode) {
            if (resultCode == RESULT_OK) {
                Logger.logDebug("RESULT_OK : " + activityName(requestCode));
                Bundle bundle = data != null ? data.getExtras() : null;
                if (bundle != null && !bundle.getBoolean("key.prize", false)) {
                    if(sessionManager.isReviewDialog()) {
                        showReviewDialog();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.logDebug("RESULT_CANCELED : " + activityName(requestCode));
                finish();
            } else {
                Logger.logDebug("RESULT : " + activityName(requestCode));
                WebView webView = (WebView) findViewById(R.id.webView);
                webView.postUrl(TorebaUrls.baseUrl + sessionManager.language + "/app_view/android/service_list", requestParams.getBytes());
            }
        }else if(requestCode == tutorialCode){
            if(resultCode == RESULT_OK) {
                Logger.logDebug("RESULT_OK : " + activityName(requestCode));
                WebView webView = (WebView) findViewById(R.id.webView);
                webView.postUrl(TorebaUrls.baseUrl + sessionManager.language + "/app_view/android/service_list", requestParams.getBytes());
            }else if(resultCode == RESULT_CANCELED) {
                Logger.logDebug("RESULT_CANCELED : " + activityName(requestCode));
                finish();
            }
        }else if(requestCode == purchaseCode){
            if(resultCode == RESULT_OK) {
                Logger.logDebug("RESULT_OK : " + activityName(requestCode));
                WebView webView = (WebView) findViewById(R.id.webView);
                webView.postUrl(TorebaUrls.baseUrl + sessionManager.language + "/app_view/android/service_list", requestParams.getBytes());
            }else if(resultCode == RESULT_CANCELED) {
                Logger.logDebug("RESULT_CANCELED : " + activityName(requestCode));
                finish();
            }
        }
    }

    // ---------------------------------------------------------------------------
    /* ハードウェアIDからサービスデータを取得 */

    private void fetchServiceData(String hardwareID, String prizeID) {
        // The HTTP call runs on a background thread and the parse runs in onPostExecute on the
        // main thread, where the dialog can be dismissed and the socket step started.
        Logger.logInfo("serviceSelected");
        AsyncTask<String, Integer, ServiceFetchResult> task = new AsyncTask<String, Integer, ServiceFetchResult>() {
            @Override
            protected ServiceFetchResult doInBackground(String... params) {
                return fetchInBackground(params);
            }

            @Override
            protected void onPostExecute(ServiceFetchResult param) {
                onResult(param);
            }

            protected ServiceFetchResult fetchInBackground(String... params) {
                ServiceFetchResult fetchResult = new ServiceFetchResult();
                try {
                    // params[0] is the hardware id and params[1] is the prize id, in the order
                    // passed to execute.
                    fetchResult.response = ApiClient.getServiceData(params[0], params[1]);
                } catch (IOException e) {
                    fetchResult.response = null;
                }

                fetchResult.hardwareId = params[0];
                fetchResult.prizeId = params[1];
                return fetchResult;
            }

            // A nonzero response code is treated as a failure. A null response throws at the code
            // check and lands in the catch, as does any JSON lookup failure. Every failure path
            // dismisses the dialog and shows the connection error.
            protected void onResult(ServiceFetchResult fetchResult) {
                try {

                    if (fetchResult.response.code != 0) {
                        loadingDialog.dismiss();
                        loadingInProgress = false;
                        showConnectionErrorDialog();
                        return;
                    }

                    // Expects body.data.service_data; a missing key throws and reaches the error
                    // path.
                    JSONObject data = fetchResult.response.body.getJSONObject("data");
                    JSONObject serviceData = data.getJSONObject("service_data");
                    TBServiceData service = new TBServiceData(serviceData);

                    // The prize id comes from the link rather than from the response, and it is
                    // attached before the data goes on to the socket step.
                    service.prizeID = fetchResult.prizeId;

                    connectWebSocket(service);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError(e.toString());
                    loadingDialog.dismiss();
                    loadingInProgress = false;
                    showConnectionErrorDialog();
                }
            }
        };

        task.execute(hardwareID, prizeID);
    }

    // ---------------------------------------------------------------------------
    /*
        Toreba Web Socket の接続
     */
    private void connectWebSocket(TBServiceData serviceData) {
        Logger.logInfo("connectiveWebServer");

        // Stored so that onConnected, which receives no argument, can read serviceID and pass the
        // same data to spectate.
        this.serviceData = serviceData;

        // The connection is opened on a background thread; the result arrives through the
        // onConnected or onDisconnected listener callbacks, not through this task.
        AsyncTask<String, Integer, Void> task = new AsyncTask<String, Integer, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                return connectInBackground(params);
            }

            protected Void connectInBackground(String... params) {
                try {
                    TorebaWebSocket webSocket = TorebaWebSocket.getInstance();
                    // Sets this activity as the listener of the shared socket before connect, so
                    // the first callback already reaches it.
                    webSocket.setConnectionListener(TBServiceListActivity.this);
                    webSocket.connect(params[0]);
                } catch (URISyntaxException e) {
                    // A malformed URI is only logged, and neither listener callback is called from
                    // here.
                    Logger.logError(e.toString());
                }

                return null;
            }
        };

        task.execute(serviceData.hardwareID);
    }

    /*
     Toreba Web Socket 接続成功
     */
    @Override
    public void onConnected() {
        Logger.logInfo("web socket successful");

        try {
            // Download and save happen before spectate starts. An IOException is logged and
            // spectate still opens without a fresh image.
            savePrizeImage(downloadServiceImage(serviceData.serviceID));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(e.toString());
        }

        startSpectate();
        loadingDialog.dismiss();
        loadingInProgress = false;
    }
    /*
     Toreba Web Socket 接続失敗
    */
    @Override
    public void onDisconnected() {
        Logger.logInfo("web socket failed");
        // Closes the shared socket so that a later play tap connects again from a clean state.
        TorebaWebSocket.getInstance().disconnect();
        loadingDialog.dismiss();
        loadingInProgress = false;
        // The error dialog is posted to the handler rather than built directly in this callback.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                showConnectionErrorDialog();
            }
        });
    }

    // ---------------------------------------------------------------------------

    private void startSpectate() {
        // Passes the full service data, including the prize id set from the link, to the spectate
        // screen; its result is handled in onResult under spectateCode.
        Intent intent = new Intent(getApplicationContext(), TBSpectateActivity.class);
        intent.putExtra("service_data", serviceData);
        startActivityForResult(intent, spectateCode);
    }
    //クレーンの画像を保存
    private void savePrizeImage(Bitmap serviceImage) {
        // Writes to one fixed file in external storage, so each play replaces the previous image.
        String path = Environment.getExternalStorageDirectory().getPath() + "/toreba_prizeImage.jpg";
        Logger.logDebug("save bitmap path = " + path);

        FileOutputStream output = null;
        Bitmap copy = null;

        try {
            output = new FileOutputStream(path);
            // The copy is ARGB_8888 and mutable; it is compressed as JPEG at quality 100 and then
            // recycled in finally, while the downloaded bitmap stays with the caller.
            copy = serviceImage.copy(Bitmap.Config.ARGB_8888, true);
            copy.compress(Bitmap.CompressFormat.JPEG, 100, output);

        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            // The finally block releases the copy and the stream on both success and failure.
            if (copy != null) {
                copy.recycle();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
        サービスIDを元にクレーンの画像をダウンロードする
     */
    private Bitmap downloadServiceImage(int serviceID) throws IOException {
        // For serviceID 12 this requests baseUrl + "image/service/12/l" against the current base
        // URL.
        String url = TorebaUrls.baseUrl+"image/service/" +serviceID + "/l";
        InputStream stream = new URL(url).openStream();
        Bitmap image = BitmapFactory.decodeStream(stream);
        stream.close();
        return image;
    }

    /**
     * Gets an auth key for the current user in the background, then opens the auto-login page in
     * an external app with the user id, the key and the URL-encoded target.
     */
    private void autoLogin(String target) {
        Logger.logDebug("target : " + target);

        AsyncTask<String, Integer, AutoLoginResult> task = new AsyncTask<String, Integer, AutoLoginResult>() {
            @Override
            protected AutoLoginResult doInBackground(String... params) {
                return requestAuthKey(params);
            }

            @Override
            protected void onPostExecute(AutoLoginResult autoLoginResult) {
                onResult(autoLoginResult);
            }

            protected AutoLoginResult requestAuthKey(String... params) {
                AutoLoginResult autoLoginResult = new AutoLoginResult();
                autoLoginResult.target = params[0];
                try {
                    // The level value is turned into a string by concatenation with an empty
                    // string before it is sent.
                    autoLoginResult.response = ApiClient.getAuthKey(""+sessionManager.level);
                } catch (IOException e) {
                    autoLoginResult.response = null;
                }

                return autoLoginResult;
            }

            protected void onResult(AutoLoginResult autoLoginResult) {
                try {
                    // A null response from a failed request throws here; the NullPointerException
                    // is caught below and shown as a connection error.
                    String authKey = autoLoginResult.response.body.optString("data");
                    String autoLoginUrl = TorebaUrls.baseUrl + sessionManager.language + "/android_api/auto_login";
                    Uri uri = Uri.parse(autoLoginUrl + "?user_id="+ sessionManager.level + "&auth_key=" + authKey + "&target=" + Uri.encode(autoLoginResult.target));

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }catch (NullPointerException e) {
                    e.printStackTrace();
                    showConnectionErrorDialog();
                }
            }
        };

        task.execute(target != null ? target : "");
    }
    //接続エラー表示
    private void showConnectionErrorDialog() {
        // Plain alert with a single OK button that only closes the alert; the user stays on the
        // list.
        Logger.logInfo("showToConnectionErrorDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connect_error);
        builder.setMessage(R.string.connect_error_message);
        builder.setIcon(R.drawable.icon);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        builder.setPositiveButton(R.string.ok, clickListener);

        builder.show();
    }
    /*
     Twitterアカウント認証
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Handles the return from Twitter. Only an intent whose data carries oauth_verifier
        // completes authorization; any other new intent is just stored with setIntent.
        Logger.logInfo("onNewIntent");

        super.onNewIntent(intent);
        setIntent(intent);

        Uri uri = intent.getData();
        if(uri != null) {
            String verifier = uri.getQueryParameter("oauth_verifier");
            if(verifier != null) {
                Logger.logDebug("verifier received");
                Logger.logDebug("uri host = " + uri.getHost());
                TwitterAuth.getInstance().completeAuth(verifier);
            }
        }
    }

    /**
     * Posts the toast through the handler, so the callback does not have to run on the main
     * thread.
     */
    @Override
    public void onAuthCompleted(){
        Logger.logInfo("authExecute");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                CustomToast.show(getApplicationContext(),"Twitter認証が完了しました");
            }
        });
    }

    //---------------------------------------------------------------------------

    private void showReviewDialog(){
        // Both buttons clear the review flag, so the review request appears only once whichever
        // button is chosen. The positive button also records an Adjust event and opens the app's
        // store page.
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sessionManager.setReviewDialog(false);
                Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solnovik.toreba")));
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sessionManager.setReviewDialog(false);
                dialog.dismiss();
            }
        };

        showFullDialog(getString(R.string.review_dialog_title), getString(R.string.review_dialog_message), getString(R.string.review_write), ok, getString(R.string.close), cancel);
    }
    /**
     * Replaces the default back action with a yes/no confirmation; only a yes calls finishOk and
     * leaves.
     */
    @Override
    public void onBackPressed() {
        MessageDialog dialog = new MessageDialog(this, getString(R.string.end_play));
        final Button greenButton = (Button) dialog.findViewById(R.id.green_button);

        if (greenButton != null) {
            greenButton.setText(getString(R.string.yes));
            greenButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The press animation plays on down and the release animation on up. The
                    // action fires only when the finger lifts at a point isInsideBounds accepts,
                    // so dragging off the button cancels it.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            greenButton.startAnimation(AnimationUtils.loadAnimation(TBServiceListActivity.this, R.anim.button_pressed));
                            break;
                        case MotionEvent.ACTION_UP:
                            greenButton.startAnimation(AnimationUtils.loadAnimation(TBServiceListActivity.this, R.anim.button_release));

                            if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                                finishOk();
                                dialog.dismiss();
                                break;
                            }
                    }

                    // Returning false leaves the touch unconsumed, so the button's normal click
                    // handling still gets the event.
                    return false;
                }
            });
        }

        final Button redButton = (Button) dialog.findViewById(R.id.red_button);
        if (redButton != null) {
            redButton.setText(R.string.no);
            redButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            redButton.startAnimation(AnimationUtils.loadAnimation(TBServiceListActivity.this, R.anim.button_pressed));
                            break;
                        case MotionEvent.ACTION_UP:
                            redButton.startAnimation(AnimationUtils.loadAnimation(TBServiceListActivity.this, R.anim.button_release));

                            // No only closes the confirmation and leaves the user on the list.
                            if (isInsideBounds(v.getWidth(), v.getHeight(), event.getX(), event.getY())) {
                                dialog.dismiss();
                                break;
                            }
                    }

                    return false;
                }
            });
        }

        dialog.show();
    }
}
