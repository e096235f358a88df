package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.billing.BillingServiceStub;
import stubs.crane.CraneStub;
import stubs.twitter.TwitterStub;
import stubs.video.VideoStub;
import stubs.webapi.WebApiStub;
import stubs.websocket.WebSocketStub;

/**
 * Starts the stand-in servers on this machine (the ports the toreba.host setting points at) and
 * plays the device's part, for the start and for the tests.
 */
public final class StandIns {

	/**
	 * Set by start and device; they stay null until those run, which device checks before using
	 * web.
	 */
	public static WebApiStub web;
	public static WebSocketStub socket;
	public static VideoStub playVideo;
	public static VideoStub viewerVideo;
	public static CraneStub crane;
	public static TwitterStub twitter;
	public static BillingServiceStub billing;

	private StandIns() {
	}

	/**
	 * The order matters: crane takes the running web stub and is then pointed at the socket stub,
	 * so both must exist first.
	 */
	public static void start() throws Exception {
		web = new WebApiStub("127.0.0.1", 18080);
		web.start();
		socket = new WebSocketStub(8008);
		// Lets the WebSocket server bind port 8008 again right after an earlier run closed it,
		// instead of failing while the old socket lingers.
		socket.setReuseAddr(true);
		socket.start();
		playVideo = new VideoStub(18100).start();
		viewerVideo = new VideoStub(18101).start();
		crane = new CraneStub(web, 18200).start();
		crane.setWebSocket(socket, "1");
		// twitter4j reads its endpoints from these settings when its configuration is first built.
		for (String[] url : new String[][] {{"restBaseURL", "1.1/"}, {"oauth.requestTokenURL", "oauth/request_token"},
				{"oauth.authorizationURL", "oauth/authorize"}, {"oauth.accessTokenURL", "oauth/access_token"}}) {
			if (System.getProperty("twitter4j." + url[0]) == null) System.setProperty("twitter4j." + url[0], "http://127.0.0.1:18090/" + url[1]);
		}
		twitter = new TwitterStub("127.0.0.1", 18090).start();
	}

	/**
	 * Call only after start has succeeded: every field is used without a null check.
	 */
	public static void stop() throws Exception {
		web.stop();
		// Gives open WebSocket connections up to 1000 ms to close.
		socket.stop(1000);
		playVideo.stop();
		viewerVideo.stop();
		crane.stop();
		twitter.stop();
	}

	/** The device: what Android and its installed apps give this app. */
	public static void device() {
		// sounds long enough that looping ones never wrap while the looper is run
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Two Google accounts on the device (account selection lists them).
		for (String name : new String[] {"player.one@gmail.com", "player.two@gmail.com"}) {
			// Both accounts use the Google account type, so a lookup by that type returns the two
			// of them.
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		}
		// The store app's billing service, bound as the store's apps are bound.
		billing = new BillingServiceStub(RuntimeEnvironment.getApplication());
		// From now on, a bindService call with this action and package connects to the billing
		// stub in the same process.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingServiceStub.BIND_ACTION).setPackage(BillingServiceStub.PACKAGE),
				new ComponentName(BillingServiceStub.PACKAGE, BillingServiceStub.class.getName()), billing);
		// Without start, web is null and purchases are not checked against the store's signature.
		if (web != null) web.setStoreSignature(billing::verify); // the web server credits only what this store signed
	}

	/**
	 * The store app's buy screen, when started is the intent the activity's buy intent opened:
	 * it ends and its answer goes back to the activity. Returns whether it was the buy screen.
	 */
	public static boolean store(Activity activity, Intent started) {
		// Any other started intent is left for the caller to handle.
		if (!BillingServiceStub.BUY_ACTION.equals(started.getAction())) return false;
		// The request code is taken from the last startIntentSenderForResult, so the answer
		// reaches the call that opened the buy screen; the result code is always RESULT_CANCELED,
		// and the outcome travels in the intent that buyScreen builds.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, billing.buyScreen(started));
		return true;
	}

	/** Closes what a test left open (a shown progress form keeps its blink timer running). */
	public static void closeDialogs() {
		ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
	}

	/** Runs the main looper, letting background work go on, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15 s after entry. Each pass idles the main looper and then tests the
		// condition, so a condition that already holds returns after one pass. The 20 ms sleep
		// lets background threads make progress between passes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
