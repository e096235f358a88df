// Stand-in for the Adjust attribution SDK: accepts the app's lifecycle and event calls and sends nothing.
package com.adjust.sdk;

public class Adjust {

	public static void onCreate(AdjustConfig config) {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void trackEvent(AdjustEvent event) {
	}
}
