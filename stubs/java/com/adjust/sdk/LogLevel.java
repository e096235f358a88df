// Stand-in for the Adjust attribution SDK: its log level (the one level the app sets).
package com.adjust.sdk;

public enum LogLevel {
	/**
	 * Only VERBOSE exists here; the real Adjust LogLevel also has other levels, such as DEBUG and
	 * ERROR.
	 */
	VERBOSE
}
