// Stand-in for the AppsFlyer attribution SDK (its library entry point, named f): start does nothing;
// the install id is a random UUID made once per process.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.UUID;

public class f {

	private static final f instance = new f();

	private final String id = UUID.randomUUID().toString();

	/** The library instance. */
	public static f a() {
		return instance;
	}

	/** Starts tracking with the developer key. */
	public void a(Application application, String devKey) {
	}

	/** This install's id. */
	public String b(Context context) {
		return id;
	}
}
