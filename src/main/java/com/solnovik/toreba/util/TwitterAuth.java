/*
 * Runs a two-step OAuth sign-in held in one shared instance. authorize builds a Twitter client,
 * fetches a request token on a background thread and opens its authorization page in the browser.
 * completeAuth later trades that same request token and the returned verifier for an access token.
 * Because the client and request token live in the singleton between the two calls, authorize must
 * run first, and completeAuth without it only logs. On success the token pair is stored in
 * AppConfig and the callback given to authorize is told.
 */
package com.solnovik.toreba.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter の OAuth 認証。authorize でブラウザを開き、戻りの oauth_verifier を completeAuth に渡すと
 * アクセストークンを AppConfig に保存する。
 */
public class TwitterAuth {

	public interface AuthCallback {
		void onAuthCompleted();   // 認証完了時
	}

	private static TwitterAuth instance = null;

	/**
	 * Creates the instance lazily, and is synchronized so two threads cannot each create one and
	 * split the stored request token.
	 */
	public static synchronized TwitterAuth getInstance() {
		if (instance == null) {
			instance = new TwitterAuth();
		}
		return instance;
	}

	private Twitter twitter = null;
	private RequestToken requestToken = null;
	private AuthCallback callback = null;

	private TwitterAuth() {
	}

	/**
	 * Gets a request token off the main thread, then opens the browser at its authorization URL.
	 * The browser comes back to callbackUri with the oauth_verifier.
	 */
	public void authorize(final String callbackUri, final Activity activity, AuthCallback callback) {
		Logger.logInfo("authorize");
		// Kept for completeAuth, which may run much later; a later authorize replaces it.
		this.callback = callback;
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					requestToken = twitter.getOAuthRequestToken(callbackUri);
					return requestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					e.printStackTrace();
					Logger.logError(e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String url) {
				// A failed token request leaves url null, so no browser opens and the failure
				// shows only in the log.
				if (url != null) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		}.execute();
	}

	/**
	 * Trades the request token and verifier for the access token off the main thread, stores it and
	 * tells the callback.
	 */
	public void completeAuth(final String verifier) {
		Logger.logInfo("completeAuth");
		if (requestToken == null) {
			Logger.logError("no request token");
			return;
		}
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					return twitter.getOAuthAccessToken(requestToken, verifier);
				} catch (TwitterException e) {
					e.printStackTrace();
					Logger.logError(e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken token) {
				if (token == null) {
					return;
				}
				AppConfig config = AppConfig.getInstance();
				config.setTwitterAccessKey(token.getToken());
				config.setTwitterSecretKey(token.getTokenSecret());
				if (callback != null) {
					callback.onAuthCompleted();
				}
			}
		}.execute();
	}
}
