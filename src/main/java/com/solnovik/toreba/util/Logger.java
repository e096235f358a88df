/*
 * Static log calls that the sound, socket and tracking classes use at every level.
 */
package com.solnovik.toreba.util;

/**
 * ログ出力用。現在はどのレベルも何も出力しない
 */
public class Logger {
	public static void logError(String inLog){
	}

	public static void logDebug(String inLog){
	}

	public static void logInfo(String inLog){
	}

	public static void logTrace(String inLog){
	}
}
