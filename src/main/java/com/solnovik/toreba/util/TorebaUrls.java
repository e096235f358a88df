/*
 * Holds the endpoints that other classes read (web base, prize info and WebSocket), set once when
 * the class loads.
 */
package com.solnovik.toreba.util;

public final class TorebaUrls {

	public static String baseUrl = "https://www.prizeplay.example/";
	public static String prizeInfoUrl = "http://api.prizes.example/info/";
	public static String webSocketUrl = "ws://api.prizeplay.example:8008/msg/";

	// The setting toreba.host (a system property) points the web API, the prize info and the
	// WebSocket at that machine's stand-ins.
	static {
		String host = System.getProperty("toreba.host");
		if (host != null) {
			baseUrl = "http://" + host + ":18080/";
			// Built from the overridden base, so prize info then uses the same host and port as
			// the web API.
			prizeInfoUrl = baseUrl + "info/";
			webSocketUrl = "ws://" + host + ":8008/msg/";
		}
	}
}
