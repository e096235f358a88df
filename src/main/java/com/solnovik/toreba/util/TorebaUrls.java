package com.solnovik.toreba.util;

public final class TorebaUrls {

	public static String baseUrl = "https://www.prizeplay.example/";
}
