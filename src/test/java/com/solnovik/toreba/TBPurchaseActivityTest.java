package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.TorebaUrls;

import host.StandIns;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TBPurchaseActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }

	private int user;

	@Before
	public void device() {
		StandIns.device();
		AppConfig session = AppConfig.getInstance();
		session.initialize(RuntimeEnvironment.getApplication());
		// nanoTime makes each test's e-mail unique, so addUser never meets a taken address.
		session.level = user = StandIns.web.addUser("buy" + System.nanoTime() + "@example.com", "pw");
		session.userId = "device" + user;
	}

	/** The toreba:// links of the purchase page the server sends. */
	private List<String> pageLinks() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TorebaUrls.baseUrl + "app_view/android/purchase").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("user_id=" + user + "&device_id=device" + user).getBytes(StandardCharsets.UTF_8));
		}
		List<String> links = new ArrayList<>();
		try (InputStream in = c.getInputStream()) {
			Matcher m = Pattern.compile("href=\"(toreba://[^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) links.add(m.group(1));
		}
		return links;
	}

	private static void tap(Activity a, String url) {
		WebView web = a.findViewById(R.id.billing_web_view);
		// The client must claim each link; a false return would let the WebView load the link
		// itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	/** Taps a buy link: the store's buy screen opens. */
	private static Intent buy(Activity a, String url) throws Exception {
		tap(a, url);
		StandIns.waitFor(() -> true);
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** The store's answer to the last buy, handed back as the store hands it. */
	private static void answer(Activity a, int resultCode, Intent data) {
		shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	private static String shownMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog counts, and it is dismissed at once so the same one is not read
		// twice.
		String message = d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
		if (message != null) d.dismiss();
		return message;
	}

	private static String awaitMessage() throws Exception {
		String[] message = new String[1];
		StandIns.waitFor(() -> (message[0] = shownMessage()) != null);
		return message[0];
	}

	private static int owned(Activity a) throws Exception {
		// Calls getPurchases with version 3 for in-app items; the list size is how many items are
		// still owned.
		return StandIns.billing.getPurchases(3, a.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	@Test
	public void j21_buyEndsUnpaid_aPurchasePaidByTheTestIsCreditedAndConsumed_offerAndCloseRun_linksNoAppTakesAreDropped() throws Exception {
		TBPurchaseActivity a = Robolectric.buildActivity(TBPurchaseActivity.class).setup().get();
		List<String> links = pageLinks();
		String buy500 = "toreba://in_app_billing?product_id=coin_500";
		assertTrue(links.contains(buy500));
		int coins = StandIns.web.coins(user);

		// StandIns.store works the buy screen without paying, which the app reports as Error(6),
		// and nothing is credited.
		assertTrue(StandIns.store(a, buy(a, buy500)));
		assertEquals("The purchase failed: Error(6)", awaitMessage());
		assertEquals(0, owned(a));
		assertEquals(coins, StandIns.web.coins(user));

		assertEquals("com.android.vending", buy(a, buy500).getPackage());
		answer(a, Activity.RESULT_OK, StandIns.billing.markPaid("coin_500", "" + user));
		assertEquals("Purchase complete.", awaitMessage());
		assertEquals(coins + 500, StandIns.web.coins(user));
		// The 500 coins are credited and the purchase is consumed, so nothing stays owned.
		assertEquals(0, owned(a));

		assertTrue(links.contains("toreba://offer") && links.contains("toreba://close"));
		tap(a, "toreba://offer");
		assertFalse(a.isFinishing());
		// From here on, a link that no installed activity can handle makes the start fail, and the
		// screen must survive that.
		shadowOf(a.getApplication()).checkActivities(true);
		tap(a, "market2://details");   // no app takes it: the page stays
		assertFalse(a.isFinishing());
		tap(a, "toreba://close");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void buyScreenAnswers_onlyAStorePaidAnswerWithItsDataIsReported_cancelsAreSilent_errorsShown() throws Exception {
		TBPurchaseActivity a = Robolectric.buildActivity(TBPurchaseActivity.class).setup().get();
		int coins = StandIns.web.coins(user);
		String buy100 = "toreba://in_app_billing?product_id=coin_100";
		buy(a, buy100);
		// A RESULT_OK carrying only a response code of 0 and no purchase data is still a failure,
		// shown as Error(6).
		answer(a, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		assertEquals("The purchase failed: Error(6)", awaitMessage());
		buy(a, buy100);
		// A cancel with code 7 is an error and is shown.
		answer(a, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals("The purchase failed: Item already owned(7)", awaitMessage());

		buy(a, buy100);
		answer(a, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		answer(a, Activity.RESULT_CANCELED, null);
		// Code 1 and a null intent are cancels, and a paid answer under request code 9 belongs to
		// no buy. None of them shows a message or credits coins, but the paid item stays owned.
		shadowOf(a).callOnActivityResult(9, Activity.RESULT_OK, StandIns.billing.markPaid("coin_100", "" + user));
		StandIns.waitFor(() -> true);
		assertNull(shownMessage());
		assertEquals(coins, StandIns.web.coins(user));
		assertEquals(1, owned(a));
	}

	@Test
	public void aReportTheServerRefusesLeavesThePurchaseOwnedAndSaysSo() throws Exception {
		// This user number is not the one registered, so the server refuses the report, as the
		// message below shows.
		AppConfig.getInstance().level = 999999;
		TBPurchaseActivity a = Robolectric.buildActivity(TBPurchaseActivity.class).setup().get();
		buy(a, "toreba://in_app_billing?product_id=coin_100");
		answer(a, Activity.RESULT_OK, StandIns.billing.markPaid("coin_100", "" + user));
		assertTrue(awaitMessage().startsWith("Could not confirm the purchase with the server."));
		// The unconfirmed purchase is not consumed and stays owned.
		assertEquals(1, owned(a));
	}
}
