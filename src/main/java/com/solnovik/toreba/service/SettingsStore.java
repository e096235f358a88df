/*
 * Keeps the signed-in user's account, session and UI flags, partly backed by a private
 * SharedPreferences file named after the app_name string. The constructor opens that file, reads
 * the persisted values and caches the package info, and afterwards the getters only read fields.
 * Setters for email, password, registration id, the two social keys and the four boolean flags
 * write through to the file. The coin and bonus counts, user id, auth key, language, shop name and
 * messages live only in memory and reset with each new instance. The class also derives a device
 * id and opens web pages under the configured base URL.
 */
package com.solnovik.toreba.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.solnovik.toreba.R;
import com.solnovik.toreba.util.BillingHelper;
import com.solnovik.toreba.util.Hashing;
import com.solnovik.toreba.util.TorebaUrls;

public class SettingsStore implements BillingHelper.UserSettings {
	private final TorebaService service;
	private final SharedPreferences prefs;

	private int coinCount;
	private int userId;
	private int bonusCount;
	private String authKey;
	/**
	 * Defaults to "ja"; openWebPage puts this value into the page path, so setting it changes
	 * which language section of the site opens.
	 */
	private String language = "ja";
	private String email;
	private String password;
	private String lastMessage = "";
	private String errorMessage = "";
	private String shopName;
	private String registrationId;
	private String twitterAccessKey;
	private String twitterSecretKey;
	/**
	 * This false starting value is overwritten in the constructor, where a missing preference
	 * reads as true.
	 */
	private boolean cameraMode = false;
	private boolean playedTutorial;
	private boolean reviewDialogShown;
	private boolean tweetDialogShown;
	/**
	 * Null when the constructor could not look up its own package; both version getters check for
	 * that.
	 */
	private PackageInfo packageInfo;

	public int getCoinCount() {
		return this.coinCount;
	}

	public void setCoinCount(int coinCount) {
		this.coinCount = coinCount;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a read right after sees the new value even before the file is written.
		prefs.edit().putString("email", this.email).apply();
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
		prefs.edit().putString("password", this.password).apply();
	}

	public String getAuthKey() {
		return this.authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getShopName () { return this.shopName; }
	
	public void setShopName (String s) { this.shopName = s; }
	
	public String getRegistrationId () { return this.registrationId; }

	/**
	 * Persisted under "registrationID", but the constructor does not read that key back, so in a
	 * new instance the field starts null until set again.
	 */
	public void setRegistrationId (String s) { this.registrationId = s;
		prefs.edit().putString("registrationID", this.registrationId).apply();
	}

	public String getTwitterAccessKey() {
		return this.twitterAccessKey;
	}

	public void setTwitterAccessKey(String accessKey) {
		this.twitterAccessKey = accessKey;
		prefs.edit().putString("twitter_access_key", twitterAccessKey).apply();
	}

	public String getTwitterSecretKey() {
		return this.twitterSecretKey;
	}

	public void setTwitterSecretKey(String secretKey) {
		this.twitterSecretKey = secretKey;
		prefs.edit().putString("twitter_secret_key", twitterSecretKey).apply();
	}

	public void setLastMessage(String message) {
		this.lastMessage = message;
	}

	public String getLastMessage() {
		return this.lastMessage;
	}
	
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}

	public boolean isCameraMode() {
		return cameraMode;
	}

	public void setCameraMode(boolean cameraMode) {
		this.cameraMode = cameraMode;
		prefs.edit().putBoolean("cameraMode", this.cameraMode).apply();
	}

	public boolean isPlayedTutorial() {
		return playedTutorial;
	}

	public void setPlayedTutorial(boolean playedTutorial) {
		this.playedTutorial = playedTutorial;
		prefs.edit().putBoolean("played_tutorial", this.playedTutorial).apply();
	}

	public boolean isReviewDialogShown() {
		return reviewDialogShown;
	}

	public void setReviewDialogShown(boolean reviewDialogShown) {
		this.reviewDialogShown = reviewDialogShown;
		prefs.edit().putBoolean("reviewDialog", this.reviewDialogShown).apply();
	}

	public boolean isTweetDialogShown() {
		return tweetDialogShown;
	}

	public void setTweetDialogShown(boolean tweetDialogShown) {
		this.tweetDialogShown = tweetDialogShown;
		prefs.edit().putBoolean("tweetDialog", this.tweetDialogShown).apply();
	}

	public int getBonusCount() {
		return bonusCount;
	}

	public void setBonusCount(int bonusCount) {
		this.bonusCount = bonusCount;
	}

	public SettingsStore(TorebaService service) {
		this.service = service;
		// MODE_PRIVATE limits the file to this app; every persisted key in this class lives in
		// this one file.
		prefs = this.service.getSharedPreferences(this.service.getString(R.string.app_name), Context.MODE_PRIVATE);
		// バージョン情報等よく使用されるデータを読み込んでおく
		try {
			packageInfo = service.getApplicationContext().getPackageManager().getPackageInfo(service.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		email = prefs.getString("email", "");
		password = prefs.getString("password", "");
		twitterAccessKey = prefs.getString("twitter_access_key", "");
		twitterSecretKey = prefs.getString("twitter_secret_key", "");
		// Missing keys give defaults: camera mode and both dialog-shown flags start true on a
		// fresh install, the tutorial flag starts false, and the strings start empty rather than
		// null.
		cameraMode = prefs.getBoolean("cameraMode", true);
		playedTutorial = prefs.getBoolean("played_tutorial", false);
		reviewDialogShown = prefs.getBoolean("reviewDialog", true);
		tweetDialogShown = prefs.getBoolean("tweetDialog", true);
	}

	public int getVersionCode() {
		// Returns 0 when the package lookup in the constructor failed.
		return packageInfo != null ? packageInfo.versionCode : 0;
	}

	public String getVersionName() {
		return packageInfo != null ? packageInfo.versionName : null;
	}

	/** The user id the crane login (TorebaService's login) uses. */
	public int getUserId() {
		return userId;
	}

	/**
	 * This device's id for the web API: the MD5 of "toreba_" + ANDROID_ID, as TBTitleActivity
	 * makes the app's device id when it can read no IMEI.
	 */
	public String getDeviceId() {
		// Recomputed on every call and returned as 32 lowercase hex characters from Hashing; a
		// null ANDROID_ID is concatenated as the text "null" and still hashed.
		return Hashing.digestHex("toreba_" + Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID), "MD5");
	}

	public int getVersion() {
		return getVersionCode();
	}

	public void openWebPage(String path) {
		// Example: with language "ja" and path "help", the page opened is baseUrl followed by
		// "ja/help"; a path that starts with a slash would produce a double slash.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TorebaUrls.baseUrl + language + "/" + path));
		// Android requires this flag when startActivity is called on a context that is not an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
	}
}
