/*
 * Sets up Adjust when the process starts, in production environment with verbose logging. MultiDex
 * is installed in attachBaseContext, which runs before onCreate, so classes in secondary dex files
 * can load before Adjust or any activity uses them.
 */
package com.solnovik.toreba;

import android.app.Application;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.solnovik.toreba.util.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class TorebaApplication extends Application {

	public static int userId = 0;

	// Analytics用のトラッカ
	private final HashMap<Object, Tracker> trackers = new HashMap<>();

	@Override
	public void onCreate() {
		Logger.logInfo("onCreate");

		super.onCreate();

		// Adjust の初期化
		String appToken = "YOUR_ADJUST_APP_TOKEN";
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(this, appToken, environment);
		config.setLogLevel(LogLevel.VERBOSE);
		Adjust.onCreate(config);
	}

	@Override
	public void onTerminate() {
		Logger.logInfo("onTerminate");

		super.onTerminate();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}
}
