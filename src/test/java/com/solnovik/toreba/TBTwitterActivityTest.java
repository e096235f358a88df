package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.solnovik.toreba.util.AppConfig;

import host.StandIns;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.twitter.TwitterStub;

/** J22: authorising Twitter from the service list, and tweeting the prize picture. */
@RunWith(RobolectricTestRunner.class)
public class TBTwitterActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }

	/**
	 * The same singleton the activities read, so keys stored here are the ones they use.
	 */
	private final AppConfig session = AppConfig.getInstance();

	@Before
	public void device() {
		StandIns.device();
		session.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void authorisingFromServiceListStoresKeys() throws Exception {
		// The access key is cleared, so a key found later can only have been stored by this
		// authorisation.
		session.setTwitterAccessKey("");
		ActivityController<TBServiceListActivity> c = Robolectric.buildActivity(TBServiceListActivity.class).setup();
		WebView web = c.get().findViewById(R.id.webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "toreba://twitter_auth");
		Intent[] browser = new Intent[1];
		// Waits for an ACTION_VIEW intent in particular; other activities started before it are
		// passed over.
		StandIns.waitFor(() -> (browser[0] = shadowOf(c.get()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(browser[0].getAction()));

		// The browser: the user allows the app, Twitter sends it back to the callback.
		HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are turned off, so the 302 and its Location can be read instead of followed.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// The callback URL is delivered through newIntent, as the browser would hand it to the
		// running screen.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));

		waitForToast("Twitter認証が完了しました");
		// The stored secret must be the one StandIns.twitter issued for the stored access key.
		assertEquals(StandIns.twitter.secretOf(session.getTwitterAccessKey()), session.getTwitterSecretKey());
		assertTrue(session.getTwitterSecretKey().length() > 0);
	}

	@Test
	public void tweetPostsPrizePictureAndReportsIt() throws Exception {
		// A 40x30 JPEG is written to the external-storage file the tweet screen attaches.
		try (FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/toreba_prizeImage.jpg")) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		session.level = StandIns.web.addUser("tweet@example.com", "pw");
		session.userId = "device-1";
		// token[0] is the access key and token[1] its secret.
		String[] token = StandIns.twitter.addAccessToken();
		session.setTwitterAccessKey(token[0]);
		session.setTwitterSecretKey(token[1]);

		TBTwitterActivity a = Robolectric.buildActivity(TBTwitterActivity.class).setup().get();
		String text = ((TextView) a.findViewById(R.id.tweet_text)).getText().toString();
		a.findViewById(R.id.tweet_btn).performClick();
		waitForToast("Tweetしました");
		// The report to the web API may land after the toast, so the test waits for it separately.
		StandIns.waitFor(() -> StandIns.web.tweets().size() == 1);

		TwitterStub.Tweet tweet = StandIns.twitter.tweets().get(0);
		assertEquals(text, tweet.text);
		assertEquals(token[0], tweet.accessToken);
		// A JPEG file always starts with the byte 0xFF.
		assertEquals((byte) 0xFF, tweet.picture[0]); // the JPEG
		// The report's third field carries the access token used.
		assertEquals(token[0], StandIns.web.tweets().get(0)[2]);

		// A token Twitter no longer honours: the tweet is refused, told, and not reported.
		session.setTwitterAccessKey("revoked");
		a = Robolectric.buildActivity(TBTwitterActivity.class).setup().get();
		a.findViewById(R.id.tweet_btn).performClick();
		waitForToast("Tweetに失敗しました");
		// Both counts stay at 1, so the failed tweet was neither posted nor reported.
		assertEquals(1, StandIns.twitter.tweets().size());
		assertEquals(1, StandIns.web.tweets().size());
	}

	/** Runs the main looper a task at a time, as a toast may be hidden by the next task. */
	private static void waitForToast(String text) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The wait gives up with an AssertionError after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!toastShown(text)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no toast: " + text);
			// One task at a time, the text is checked between tasks, so a toast that a later task
			// removes is still seen. Sleeping when idle gives background threads time to post.
			if (looper.isIdle()) Thread.sleep(20); else looper.runOneTask();
		}
	}

	private static boolean toastShown(String text) {
		WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// A toast's text sits in a view with the id android.R.id.message; views without one give
		// null and are skipped.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			TextView message = view.findViewById(android.R.id.message);
			// contentEquals compares the text with any CharSequence, spans included.
			if (message != null && text.contentEquals(message.getText())) return true;
		}
		return false;
	}
}
