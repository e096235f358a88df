/*
 * Keeps one billing engine for the app and walks a purchase through it. init or setup creates the
 * engine, launchPurchase opens the store's buy screen, and handleActivityResult unpacks the
 * screen's answer. consumePurchases then reports and consumes the bought items on a worker thread.
 * Activities that register as listeners keep the engine alive; release drops it once none remain
 * and removeListener or dispose is called.
 */
package com.solnovik.toreba.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The app's billing (AppConfig.getDataManager()). It buys through BillingHelper, the billing
 * engine, which reports each purchase with the user, device and version AppConfig keeps. The
 * engine stays bound to the store's billing service while a listener or the purchase page holds it.
 */
public class BillingHelper2 {

	/**
	 * Told on the UI thread how reporting and consuming the purchases ended: 0 done, else the
	 * server's code (-1 when it gave no answer).
	 */
	public interface PurchaseCallback {
		void onConsumeResult(int result);
	}

	/** The request code the store's buy screen answers with. */
	private static final int REQUEST_PURCHASE = 10001;

	/**
	 * Null before init and again after release; launchPurchase and consumePurchases expect it to
	 * be set.
	 */
	private BillingHelper engine = null;
	/**
	 * A list, not a set: adding the same activity twice needs two removes before release can drop
	 * the engine.
	 */
	private final ArrayList<Activity> listeners = new ArrayList<Activity>();

	/** Creates the engine, which binds the store's billing service, unless there is one. */
	public void init(Context context) {
		// Only the first call builds an engine; later calls keep the existing one and its
		// settings.
		if (engine == null) {
			engine = new BillingHelper(context, new BillingHelper.UserSettings() {
				public int getUserId() {
					return AppConfig.getInstance().level;
				}
				public String getDeviceId() {
					return AppConfig.getInstance().userId;
				}
				public int getVersion() {
					return AppConfig.getInstance().getVersionCode();
				}
			});
		}
	}

	public void addListener(Activity listener) {
		listeners.add(listener);
	}

	public void removeListener(Activity listener) {
		listeners.remove(listener);
		release();
	}

	/** The purchase page's start: the engine is created again if it was let go. */
	public void setup(Context context) {
		init(context);
	}

	/** The purchase page's end: the engine is let go unless a listener still holds it. */
	public void dispose(Activity activity) {
		release();
	}

	private void release() {
		// The listener list must be empty and an engine must exist; otherwise the call does
		// nothing, so it may be called any number of times.
		if (listeners.isEmpty() && engine != null) {
			engine.unbindBillingService();
			engine = null;
		}
	}

	/**
	 * Opens the store's buy screen for productId; its result comes back to activity's
	 * onActivityResult. Returns the store's response code, 0 when the screen opened.
	 */
	public int launchPurchase(Context context, Activity activity, String payload, String productId) {
		try {
			Bundle buy = engine.requestBuyIntentByProduct(productId, payload);
			// A missing RESPONSE_CODE reads as 0, the same as success.
			int code = buy.getInt("RESPONSE_CODE");
			if (code == 0) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
			}
			return code;
		} catch (RemoteException | IntentSender.SendIntentException e) {
			Logger.logError(e.toString());
			// 6 is the code getResponseMessage names "Error", so a failed start reads like a store
			// error.
			return 6;
		}
	}

	/** The text for a store response code. */
	public String getResponseMessage(int code) {
		switch (code) {
			case 0: return "OK";
			case 1: return "User canceled";
			case 2: return "Service unavailable";
			case 3: return "Billing unavailable";
			case 4: return "Item unavailable";
			case 5: return "Developer error";
			case 6: return "Error";
			case 7: return "Item already owned";
			case 8: return "Item not owned";
			default: return "Unknown error";
		}
	}

	/**
	 * Reads the buy screen's result as {status, error text, request code, purchase JSON,
	 * signature}. The status is the store's response code: "0" bought, "1" cancelled by the user
	 * (a screen closed without an answer, or another request's result, counts so too), else an
	 * error.
	 */
	public String[] handleActivityResult(int requestCode, Intent data) {
		int code = 1;
		String purchase = null;
		String signature = null;
		if (requestCode == REQUEST_PURCHASE && data != null) {
			// A result without RESPONSE_CODE counts as 0; it stays 0 only if both purchase data
			// and signature are present. For example code 0 with no signature becomes 6.
			code = data.getIntExtra("RESPONSE_CODE", 0);
			purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
			signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (code == 0 && (purchase == null || signature == null)) {
				code = 6;
			}
		}
		return new String[] {"" + code, getResponseMessage(code), "" + requestCode, purchase, signature};
	}

	/**
	 * Reports each purchase to the server, which credits it, and consumes it at the store
	 * (BillingHelper.submitPurchase). That waits for an answer delivered on the UI thread, so it runs
	 * on a thread of its own; callback is told on the UI thread.
	 */
	public void consumePurchases(final Activity activity, final ArrayList<String> purchaseData,
			final ArrayList<String> signatures, final PurchaseCallback callback) {
		// Copied to a local so that a release during the loop, which sets the field to null, does
		// not affect this thread.
		final BillingHelper engine = this.engine;
		new Thread(new Runnable() {
			public void run() {
				int result = 0;
				// purchaseData and signatures are paired by index and must be the same length. The
				// loop stops at the first nonzero result, leaving later purchases unreported; an
				// empty list gives 0.
				for (int i = 0; i < purchaseData.size() && result == 0; i++) {
					result = engine.submitPurchase(purchaseData.get(i), signatures.get(i));
					// 2: the server had credited it before; it is consumed all the same
					if (result == 2) {
						result = 0;
					}
				}
				final int consumeResult = result;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						callback.onConsumeResult(consumeResult);
					}
				});
			}
		}).start();
	}
}
