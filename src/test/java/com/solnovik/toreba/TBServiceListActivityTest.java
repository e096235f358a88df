package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.TorebaUrls;
import com.solnovik.toreba.util.TorebaWebSocket;
import com.solnovik.toreba.widget2.MessageDialog;

import host.StandIns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TBServiceListActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }
	@After public void closeDialogs() { StandIns.closeDialogs(); }

	/**
	 * Id of the user logged in before the current test. pageLinks sends it as user_id, and j6
	 * expects it in the send_web URL.
	 */
	private int user;

	@Before
	public void device() {
		StandIns.device();
		// System.nanoTime in the email means no two tests ask StandIns.web to add the same
		// address.
		user = loggedIn("list" + System.nanoTime() + "@example.com");
	}

	/** A user logged in as the title leaves it: user id and auth key in the session. */
	static int loggedIn(String email) {
		// initialize binds the singleton to the application before any of its fields or stored
		// settings are written.
		AppConfig session = AppConfig.getInstance();
		session.initialize(RuntimeEnvironment.getApplication());
		// level holds the user id that addUser returns, and authKey holds the server's key for
		// that id.
		session.level = StandIns.web.addUser(email, "pw");
		session.authKey = StandIns.web.authKey(session.level);
		// Both tutorial flags start off, so building a screen opens no tutorial; j6 turns the
		// service one back on before it builds.
		session.setTutorialServiceDialog(false);
		session.setTutorialPlayDialog(false);
		return session.level;
	}

	/** The toreba:// links of the service-list page the server sends, by command. */
	private Map<String, String> pageLinks() throws Exception {
		// setDoOutput makes HttpURLConnection send a POST, carrying the same form fields the app's
		// page request would.
		HttpURLConnection c = (HttpURLConnection) new URL(TorebaUrls.baseUrl + "en/app_view/android/service_list").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("user_id=" + user + "&is_view_money=1").getBytes(StandardCharsets.UTF_8));
		}
		Map<String, String> links = new LinkedHashMap<>();
		for (String link : links(c.getInputStream())) links.putIfAbsent(link.replaceFirst("toreba://(\\w+).*", "$1"), link);
		return links;
	}

	/** The toreba:// links of a page the server sends, in order. */
	static List<String> links(InputStream page) throws IOException {
		List<String> links = new ArrayList<>();
		try (InputStream in = page) {
			Matcher m = Pattern.compile("href=\"(toreba://[^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) links.add(m.group(1));
		}
		return links;
	}

	/**
	 * Passes the url to the client as a user click would; the assertion checks the client claims
	 * it instead of letting the view load it.
	 */
	private static void tap(Activity a, String url) {
		WebView web = a.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, url));
	}

	/**
	 * Polls through StandIns.waitFor, so a screen started later than the click is still found; the
	 * one-element array lets the lambda hand back what it saw. Returns the short class name, e.g.
	 * ".TBPurchaseActivity", for explicit intents, and the data URI for browser intents.
	 */
	private static String opened(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		StandIns.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0].getComponent() != null ? next[0].getComponent().getShortClassName() : next[0].getDataString();
	}

	@Test
	public void j6_firstRunOffersTutorialAndEachPageCommandReachesItsHandler() throws Exception {
		// The flag is set before the build, so setup starts the tutorial for a result, with
		// request code 9 and the service extra set to true.
		AppConfig.getInstance().setTutorialServiceDialog(true);
		Activity a = Robolectric.buildActivity(TBServiceListActivity.class).setup().get();
		ShadowActivity.IntentForResult tutorial = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(9, tutorial.requestCode);
		assertTrue(tutorial.intent.getBooleanExtra("service", false));
		// Without this, the tutorial intent would be the first thing opened returns after the
		// reload tap.
		shadowOf(a).clearNextStartedActivities();

		Map<String, String> links = pageLinks();
		// reload starts no screen, so only the client's claim of the link is checked.
		tap(a, links.get("reload"));
		tap(a, links.get("resolution_menu"));
		assertEquals(".TBSelectQualityActivity", opened(a));
		tap(a, links.get("invite_code"));
		assertEquals(".TBInviteCodeActivity", opened(a));
		tap(a, links.get("purchase"));
		assertEquals(".TBPurchaseActivity", opened(a));
		tap(a, links.get("send_web"));
		assertTrue(opened(a).endsWith("/android_api/auto_login?user_id=" + user + "&auth_key=" + StandIns.web.authKey(user) + "&target=mypage"));
		tap(a, links.get("twitter_auth"));
		assertTrue(opened(a).contains("oauth/authorize"));
		// back only shows a MessageDialog and keeps the screen, while login below opens account
		// select and finishes the screen.
		tap(a, links.get("back"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
		assertFalse(a.isFinishing());
		tap(a, links.get("login"));
		assertEquals(".TBAccountSelectActivity", opened(a));
		assertTrue(a.isFinishing());

		// test_mode rewrites the static TorebaUrls.baseUrl, so the finally puts it back for the
		// rest of the tests in this JVM. A second activity is used because a is already finishing.
		String base = TorebaUrls.baseUrl;
		try {
			Activity b = Robolectric.buildActivity(TBServiceListActivity.class).setup().get();
			tap(b, links.get("test_mode"));
			assertEquals("https://test.app.example/", TorebaUrls.baseUrl);
			assertEquals(".TBAccountSelectActivity", opened(b));
		} finally {
			TorebaUrls.baseUrl = base;
		}
	}

	@Test
	public void j7_playJoinsMachineSavesPrizeImageAndOpensSpectate() throws Exception {
		Activity a = Robolectric.buildActivity(TBServiceListActivity.class).setup().get();
		File image = new File(Environment.getExternalStorageDirectory(), "toreba_prizeImage.jpg");
		// Deleting the picture first means the length check below can only pass if the play flow
		// wrote it again.
		image.delete();
		tap(a, "toreba://play?hardware_id=99");                  // no such machine: the error, and the loading screen goes
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The failed join must leave no MessageDialog showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof MessageDialog && d.isShowing()));
		tap(a, pageLinks().get("play"));
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// The join runs in the background, so the test polls for the activity started for a
		// result; 5 is the request code the screen uses.
		StandIns.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		assertEquals(5, next[0].requestCode);
		TBServiceData service = (TBServiceData) next[0].intent.getSerializableExtra("service_data");
		assertEquals("1", service.hardwareID);
		assertEquals("127.0.0.1", service.serverAddress);
		assertEquals("11", service.prizeID);
		assertTrue(image.length() > 0);
		// The join also leaves machine info in the TorebaWebSocket singleton, which the spectate
		// screen reads below.
		assertEquals("0", TorebaWebSocket.getInstance().getInfo(TorebaWebSocket.receiveInfoKeys.maintenance));

		// Builds the spectate screen from the very intent the list sent, to check that it opens
		// and shows the socket's waiter count.
		Activity spectate = Robolectric.buildActivity(TBSpectateActivity.class, next[0].intent).setup().get();
		assertFalse(spectate.isFinishing());
		assertEquals(spectate.getString(R.string.wait_num, TorebaWebSocket.getInstance().getInfoInt(TorebaWebSocket.receiveInfoKeys.waiter_num)),
				((TextView) spectate.findViewById(R.id.waitNum)).getText().toString());
	}
}
