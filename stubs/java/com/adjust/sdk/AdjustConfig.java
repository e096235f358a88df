// Stand-in for the Adjust attribution SDK: its start-up settings, taken and kept unused.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

	public static final String ENVIRONMENT_PRODUCTION = "production";

	public AdjustConfig(Context context, String appToken, String environment) {
	}

	public void setLogLevel(LogLevel logLevel) {
	}
}
