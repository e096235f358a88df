/*
 * Process-wide singleton holding session values, play state, persisted user settings and the
 * shared ServerConnection, BgmPlayer, BillingHelper2 and TBTracker instances. initialize must run
 * once with a Context before any setter or helper getter is used. It creates the helpers, opens a
 * private preferences file and copies the stored values into fields. Each setter changes its field
 * and writes the same key back with apply, so memory and storage stay in step. The public fields
 * are never written to preferences.
 */
package com.solnovik.toreba.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solnovik.toreba.R;
import com.solnovik.toreba.sound.BgmPlayer;

public class AppConfig {
	
	private static AppConfig instance = null;

	/**
	 * Creates the only instance on first call; synchronized so two threads arriving together
	 * cannot create two.
	 */
	public static synchronized AppConfig getInstance()
	{
		if (instance == null)
		{
			instance = new AppConfig();
		}

		return instance;
	}

	/**
	 * Stays null if the package lookup fails; the version getters then return "" and 0.
	 */
	private PackageInfo 					packageInfo = null;
	private SharedPreferences               preferences = null;
	
	private String							email = "";
	private String							password = "";
	private String 							registrationId = "";
	private String							twitterAccessKey = "";
	private String							twitterSecretKey = "";
	/**
	 * The field starts false, but initialize replaces it with the stored value, which defaults to
	 * true.
	 */
	private boolean							cameraMode = false;
	/**
	 * Loaded in initialize and has no setter here, so it reflects only what is already stored.
	 */
	private boolean							playedTutorial;
	private boolean							reviewDialog;
	private boolean							tweetDialog;
	
	private boolean                         tutorialPlayDialog;
	private boolean                         tutorialServiceDialog;

	/**
	 * Session state that other code sets directly; none of these public fields is persisted.
	 */
	public int level = 0;

	public String authKey = "";
	public String language = "ja";
	public String userId = "";
	public String deviceId = "";
	public String advertisingId = "";
	public String macAddress = "";
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int coinCount = 0;
	public int limitTime = 0;
	public int lives = 0;
	public boolean playing = false;

	private ServerConnection connection = null;
	
	private BgmPlayer                       soundManager = null;
	private BillingHelper2              	dataManager = null;
	private TBTracker                       tracker = null;

	private AppConfig() {
	}
	
	public void initialize(Context context)
	{
		connection = new ServerConnection();
		soundManager = new BgmPlayer();
		dataManager = new BillingHelper2();

		// The file name comes from the app_name string resource, so renaming that resource opens a
		// different, empty store.
		preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);

		try
		{
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch(PackageManager.NameNotFoundException | NullPointerException e)
		{
			e.printStackTrace();
			Logger.logDebug(e.toString());
		}

		email = preferences.getString("email", "");
		password = preferences.getString("password", "");
		// The stored key is spelled "registrationID"; setRegistrationId writes to the same
		// spelling.
		registrationId = preferences.getString("registrationID", "");
		cameraMode = preferences.getBoolean("cameraMode", true);
		playedTutorial = preferences.getBoolean("played_tutorial", false);
		reviewDialog = preferences.getBoolean("reviewDialog", true);
		tweetDialog = preferences.getBoolean("tweetDialog", true);
		twitterAccessKey = preferences.getString("twitter_access_key", "");
		twitterSecretKey = preferences.getString("twitter_secret_key", "");
		tutorialPlayDialog = preferences.getBoolean("tutorialPlayDialog", true);
		tutorialServiceDialog = preferences.getBoolean("tutorialServiceDialog", true);
		
		tracker = new TBTracker();
	}

	/**
	 * @return the connection
	 */
	public ServerConnection getConnection() {
		return connection;
	}

	public BgmPlayer getSoundManager()
	{
		return soundManager;
	}

	public BillingHelper2 getDataManager()
	{
		return dataManager;
	}

	public TBTracker getTracker()
	{
		return tracker;
	}
	
	/**
	 * Needs initialize to have run, because preferences is null until then and edit() would throw
	 * NullPointerException.
	 */
	public void setEmail(String email) {
		this.email = email;
		preferences.edit().putString("email", this.email).apply();
	}

	public void setPassword(String password) {
		this.password = password;
		preferences.edit().putString("password", this.password).apply();
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
		preferences.edit().putString("registrationID", this.registrationId).apply();
	}

	public void setTwitterAccessKey(String twitterAccessKey) {
		this.twitterAccessKey = twitterAccessKey;
		preferences.edit().putString("twitter_access_key", this.twitterAccessKey).apply();
	}

	public void setTwitterSecretKey(String twitterSecretKey) {
		this.twitterSecretKey = twitterSecretKey;
		preferences.edit().putString("twitter_secret_key", this.twitterSecretKey).apply();
	}

	public void setCameraMode(boolean cameraMode)
	{
		this.cameraMode = cameraMode;
		preferences.edit().putBoolean("cameraMode", this.cameraMode).apply();
	}

	public void setReviewDialog(boolean dialog)
	{
		this.reviewDialog = dialog;
		preferences.edit().putBoolean("reviewDialog", this.reviewDialog).apply();
	}

	public void setTutorialPlayDialog(boolean tutorialPlayDialog) {
		this.tutorialPlayDialog = tutorialPlayDialog;
		preferences.edit().putBoolean("tutorialPlayDialog", this.tutorialPlayDialog).apply();
	}

	public void setTutorialServiceDialog(boolean tutorialServiceDialog) {
		this.tutorialServiceDialog = tutorialServiceDialog;
		preferences.edit().putBoolean("tutorialServiceDialog", this.tutorialServiceDialog).apply();
	}

	public String getEmail()
	{
		return email;
	}
	public String getPassword()
	{
		return password;
	}
	public String getRegistrationId()
	{
		return registrationId;
	}
	public String getTwitterAccessKey()
	{
		return twitterAccessKey;
	}
	public String getTwitterSecretKey()
	{
		return twitterSecretKey;
	}
	public boolean isCameraMode()
	{
		return cameraMode;
	}
	
	public boolean isPlayedTutorial() {
		return playedTutorial;
	}

	public String getVersionName() {
		return packageInfo != null ? packageInfo.versionName : "";
	}

	public int getVersionCode() {
		return packageInfo != null ? packageInfo.versionCode : 0;
	}

	public boolean isReviewDialog() {
		return reviewDialog;
	}

	public boolean isTweetDialog() {
		return tweetDialog;
	}

	public boolean isTutorialPlayDialog() {
		return tutorialPlayDialog;
	}

	public boolean isTutorialServiceDialog() {
		return tutorialServiceDialog;
	}
}
