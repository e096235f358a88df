// Stand-in for the AppsFlyer attribution SDK (its entry point AppsFlyerLib): startTracking does nothing;
// the install id is a random UUID made once per process.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.UUID;

public class AppsFlyerLib {

	private static final AppsFlyerLib instance = new AppsFlyerLib();

	/**
	 * A new id is made for each process, whereas the real SDK keeps one id per install across
	 * launches.
	 */
	private final String id = UUID.randomUUID().toString();

	/** The library instance. */
	public static AppsFlyerLib getInstance() {
		return instance;
	}

	/** Starts tracking with the developer key. */
	public void startTracking(Application application, String devKey) {
	}

	/** This install's id. */
	public String getAppsFlyerUID(Context context) {
		return id;
	}
}
