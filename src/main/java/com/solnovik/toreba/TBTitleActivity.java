/*
 * Runs the title screen at launch: it clears notifications, loads the shared AppConfig session,
 * records the portrait screen size and connects Tapjoy, then on each resume checks Google Play
 * services and starts a background version check. That check fetches the Firebase token, builds
 * the device identifiers and calls ApiClient.checkVersion. When validateVersion accepts the reply,
 * autoLogin posts the stored credentials, and handleLoginResult resets the Firebase language
 * topics. It then opens the service list, or the account selection after a failed login. Every
 * step reads and writes the same session object.
 */
package com.solnovik.toreba;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.ApiResponseParser.ApiResult;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Hashing;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class TBTitleActivity extends TBActivity {

  /**
   * AppConfig singleton, set in initialize. bindViews, both background tasks and the result
   * handlers all read or write it, so initialize must run before any of them.
   */
  private AppConfig session = null;

  @Override
  protected void initialize() {

    Logger.logInfo("create");

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // cancelAll removes every notification this app has posted, so reaching the title screen
    // leaves none in the tray.
    notificationManager.cancelAll();

    setContentView(R.layout.tb_title);

    // セッション情報の初期化
    session = AppConfig.getInstance();
    session.initialize(getApplicationContext());

    // 画面サイズの取得
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    int orientation = getResources().getConfiguration().orientation;
    // displayWidth always gets the portrait width and displayHeight the portrait height, whatever
    // the current orientation. A 1920x1080 landscape display stores 1080 and 1920.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      session.displayWidth = metrics.widthPixels;
      session.displayHeight =  metrics.heightPixels;
    } else {
      session.displayWidth = metrics.heightPixels;
      session.displayHeight =  metrics.widthPixels;
    }

    // The Tapjoy result is only logged; a failed connect does not stop startup.
    boolean isConnected = Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY");
    if (isConnected) Logger.logDebug("tapjoy connect!"); else Logger.logDebug("tapjoy failed!");
    Tapjoy.setDebugEnabled(false);
  }

  @Override
  protected void bindViews() {
    Logger.logInfo("layout");
    Logger.logInfo(Locale.getDefault().toString());

    // パッケージ情報の取得および、バージョン情報の設定
    TextView versionTx = (TextView) findViewById(R.id.torebaVersion);
    // Shows the label as "Ver." followed by the version name, e.g. "Ver.1.2.3".
    versionTx.setText("Ver." + session.getVersionName());

    // The string resource is picked per device locale, so language follows the locale.
    // handleLoginResult uses it for topic names, and TBTutorialActivity uses it for page URLs.
    session.language = getString(R.string.language_string);
  }

  @Override
  protected void onResumed() {

    Logger.logInfo("appear");

    // Google Play Serviceの状態をチェック
    if (checkGooglePlayServices() == false) {
      finish();
    }
    // Every resume starts a fresh version check and, if that passes, a fresh auto login.
    checkVersion();
  }

  /**
   * 必須パッケージの状態をチェックする
   *
   * @return 常に true (利用できない場合はエラーダイアログを表示する)
   */
  private boolean checkGooglePlayServices() {

    Logger.logInfo("checkEnableGooglePlayService");

    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    int result = availability.isGooglePlayServicesAvailable(this);
    boolean isGooglePlayAvailable = (result == ConnectionResult.SUCCESS);
    if (!isGooglePlayAvailable) {
      // エラーダイアログを表示する
      Dialog dialog = availability.getErrorDialog(this, result, 9000);
      dialog.show();
    }
    return true;
  }

  /**
   * アプリのバージョン等をチェックする
   *
   * ・deviceId等の取得を行い、成功した場合は自動ログインを実行する
   */
  private void checkVersion() {

    Logger.logInfo("versionCheck");

    // doInBackground does the token fetch, identifier lookup and network call off the main thread.
    // onPostExecute then runs on the main thread, where dialogs and activity starts are allowed.
    new AsyncTask<Void, Void, ApiResult>(){
      @Override
      protected ApiResult doInBackground(Void... params) {

        // Firebaseにメッセージ配信をする際に必要なトークンを取得する
        try {
          String regId = FirebaseInstanceId.getInstance().getToken();
          session.setRegistrationId(regId);
        } catch (Exception e) {
          e.printStackTrace();
          // An empty registration id is stored when the token can't be fetched, so the version
          // check still goes ahead.
          session.setRegistrationId("");
        }

        // デバイスIDの生成
        initDeviceId();

        // initDeviceId() above runs on this background thread because the advertising ID lookup may
        // not run on the main thread. It fills userId before checkVersion sends it.
        ApiResult result = null;
        try {
          // An IOException leaves result null; validateVersion then throws on result.body and
          // shows the connection-error dialog.
          result = ApiClient.checkVersion(
                  session.getEmail()
                  , session.getVersionCode()
                  , session.userId
                  , session.getRegistrationId()
                  , session.isPlayedTutorial()
          );
        } catch (IOException e) {
        }
        return result;
      }

      @Override
      protected void onPostExecute(ApiResult result) {
        // Only an accepted version continues to autoLogin; every other outcome has already shown a
        // dialog.
        if (validateVersion(result)) {
          // 自動ログインを実行する
          autoLogin();
        }
      }
    }.execute();
  }

  /**
   * デバイスIDの生成をする
   */
  private void initDeviceId() {

    // Fills deviceId (IMEI, else ANDROID_ID), advertisingId (advertising ID) and macAddress (MAC), each
    // made non-null. It then derives userId from the first non-empty one.
    Logger.logInfo("initDeviceID");

    /*
     ********************************
     * デバイスID情報等の取得 等
     ********************************
     */

    // デバイスID (IMEI) の取得
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    String imei = null;
    try {
      imei = telephonyManager.getDeviceId();
    } catch (SecurityException e) { // Android 10 and later withhold the IMEI from apps
      Logger.logError(e.toString());
    }
    if (imei != null) {
      session.deviceId = imei;
    } else { // IMEIが取得できない場合はandroid_idから取得する
      // ANDROID_ID fallback; it can itself be null, which is handled just below.
      session.deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    Logger.logDebug("imei : " + session.deviceId);
    // From here deviceId is non-null, so the length() check below cannot throw.
    if (session.deviceId == null) session.deviceId = "";

    // IDFA の取得
    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
      session.advertisingId = adInfo.getId();
      Logger.logDebug("idfa : " + session.advertisingId);
      if (session.advertisingId == null) session.advertisingId = "";
    } catch (Exception e) {
      e.printStackTrace();
      Logger.logError(e.toString());
      session.advertisingId = "";
    }

    // MACアドレスの取得
    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    session.macAddress = wifi.getConnectionInfo().getMacAddress();
    Logger.logDebug("mac : " + session.macAddress);
    if(session.macAddress == null) session.macAddress = "";

    // This fixed address is treated the same as no MAC, so it is never hashed as a device
    // identity.
    if("02:00:00:00:00:00".equals(session.macAddress)) {
      session.macAddress = "";
    }

    // suffix records the source of the hashed id: none for IMEI or ANDROID_ID, "_IDFA" for the
    // advertising id, "_MAC" for the MAC address.
    String suffix = "";
    String deviceId = session.deviceId;
    if (deviceId.length() <= 0) {
      deviceId = session.advertisingId;
      suffix = "_IDFA";
      Logger.logDebug("device_id = " + deviceId);
      if (deviceId.length() <= 0) {
        deviceId = session.macAddress;
        suffix = "_MAC";
      }
    }
    // Example: with deviceId empty and advertisingId "abc", userId is the MD5 hex of "toreba_abc"
    // followed by "_IDFA". If all three are empty, the hash of "toreba_" gets "_MAC".
    session.userId = Hashing.digestHex("toreba_" + deviceId, "MD5") + suffix;
    Logger.logDebug("device_id = " + session.userId);

    Logger.logDebug("idfa :" + session.advertisingId);
    Logger.logDebug("imei :" + session.deviceId);
    Logger.logDebug("mac  :" + session.macAddress);
  }

  /**
   * Reads data.service_version from the check reply and returns true only when the app's version
   * code is at least that value. Version code 120 against 118 passes; 117 against 118 shows the
   * update dialog. A null result or a missing field throws into the connection-error dialog, and
   * both dialog paths return false.
   */
  private boolean validateVersion(ApiResult result) {

    Logger.logInfo("versionCheckResult");

    try {
      JSONObject body = result.body;
      JSONObject jsonObj = body.getJSONObject("data");

      int serviceVer = jsonObj.getInt("service_version");
      if (session.getVersionCode() >= serviceVer) {
        return true;
      }
      OnClickListener onUpdate = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The update button opens the Play Store page for this package and closes the title
          // screen.
          Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.solnovik.toreba");
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
          finish();
        }
      };
      showDialogWithListener(getString(R.string.title_info_update), getString(R.string.msg_update), onUpdate);
    } catch (Exception e) {
      Logger.logError(e.toString());
      OnClickListener onClickMoveWeb = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Uri uri = Uri.parse(TorebaUrls.baseUrl);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
          finish();
        }
      };
      OnClickListener onClose = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      };
      // Both buttons finish this activity; the web button first opens TorebaUrls.baseUrl in a
      // browser.
      showFullDialog(getString(R.string.connect_error), getString(R.string.connect_error_message), getString(R.string.menu_web_page), onClickMoveWeb, getString(R.string.close), onClose);
    }
    // Reached after either dialog is shown; only the early return above yields true.
    return false;
  }

  /*
     ********************
     * 非同期処理1 ログイン
     ********************
   */
  private void autoLogin() {

    // Logs in with the stored credentials and the identifiers built in initDeviceId, which must
    // already be set.
    Logger.logInfo("login");

    // The version code and Android SDK level are sent as strings. The AppsFlyer UID is sent as
    // distributionSource.
    new AsyncTask<Void, Void, ApiResult>(){
      @Override
      protected ApiResult doInBackground(Void... params) {

        ApiResult result = null;
        try {
          String distributionSource = AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext());
          result = ApiClient.login(
                  session.getEmail()
                  , session.getPassword()
                  , "" + session.getVersionCode()
                  , session.userId
                  , session.getRegistrationId()
                  , "" + Build.VERSION.SDK_INT	 // android version code
                  , Build.VERSION.RELEASE	 // android version name
                  , Build.DEVICE	// model
                  , session.advertisingId // Advertising ID
                  , session.macAddress  // MAC Address
                  , distributionSource
          );
        } catch (IOException e) {
        }
        // Null on IOException; handleLoginResult then throws on result.body and shows the
        // connection-error dialog.
        return result;
      }

      @Override
      protected void onPostExecute(ApiResult result) {
        handleLoginResult(result);
      }
    }.execute();
  }

  /**
   * Runs on the main thread. The topic changes come before the result is examined, so they also
   * happen when login fails or the result is null.
   */
  private void handleLoginResult(ApiResult result) {

    try {
      // 言語別のトピックを一旦破棄
      String[] languages = new String[] {"ja", "ko", "en", "tw", "cn"};
      // Unsubscribes 20 topics, five languages with four variants each, e.g. "ko_test",
      // "ko_android_test", "ko", "ko_android". Only the two subscriptions below are then added
      // back.
      for (String language : languages) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(language + "_test");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(language + "_android_test");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(language);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(language + "_android");
        Logger.logDebug("unsubscribed Topics: " + language);
      }

      // For language "ja" the device is subscribed to "ja" and "ja_android".
      FirebaseMessaging.getInstance().subscribeToTopic(session.language);
      Logger.logDebug("scribed topic: " + session.language);

      FirebaseMessaging.getInstance().subscribeToTopic(session.language + "_android");
      Logger.logDebug("scribed topic: " + session.language + "_android");

      JSONObject responseBody = result.body;
      int resultCode = result.code;
      // A non-zero code clears the stored email and password, then sends the user to choose an
      // account instead of retrying.
      if (resultCode != 0) {              // ログインに失敗した場合
        Logger.logError(result.message);
        session.setEmail("");
        session.setPassword("");
        startActivity(new Intent(getApplicationContext(), TBAccountSelectActivity.class));
        finish();
      } else {
        Logger.logInfo("auto login successful");

        // level holds user_id and authKey holds auth_key. TBTutorialActivity posts level as
        // user_id.
        JSONObject jsonObj = responseBody.getJSONObject("data");
        // 共通情報をセッションスコープに保存
        session.level = jsonObj.getInt("user_id");
        session.authKey = jsonObj.getString("auth_key");

        // サービス一覧へ画面遷移
        Intent intent = new Intent(getApplicationContext(), TBServiceListActivity.class);
        startActivity(intent);
        // finish removes the title screen, so Back from the next screen does not return here.
        finish();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.logError(e.toString());
    	OnClickListener onClickMoveWeb = new OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
          Uri uri = Uri.parse(TorebaUrls.baseUrl);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
          finish();
    		}

    	};
    	OnClickListener onClose = new OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		}
    	};
    	// Reached when the result is null or its body lacks data, user_id or auth_key.
    	showFullDialog(getString(R.string.connect_error), getString(R.string.connect_error_message), getString(R.string.menu_web_page), onClickMoveWeb, getString(R.string.close), onClose);
    }
  }
}
