// Stand-in for the Tapjoy offer-wall SDK: connecting succeeds at once and the settings are ignored.
package com.tapjoy;

import android.content.Context;

public class Tapjoy {

	public static boolean connect(Context context, String sdkKey) {
		return true;
	}

	public static void setDebugEnabled(boolean enabled) {
	}

	public static void setUserID(String userId) {
	}

	public static void setCurrencyMultiplier(float multiplier) {
	}
}
