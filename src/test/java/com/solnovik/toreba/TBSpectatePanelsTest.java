/*
 * Checks the spectate screen's side panels: quality chosen on TBSelectQualityActivity and in the
 * options menu, and the prize list and prize detail for a machine opened with no prize id. It also
 * covers the coin, ticket and tutorial-counter panels. Before each test, a fresh user is logged in
 * through TBServiceListActivityTest.loggedIn and the language is set to en. spectate builds the
 * screen only after TorebaWebSocket has reported a waiter count for the machine, the same order
 * TBSpectateActivityTest uses.
 */
package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.TorebaWebSocket;
import com.solnovik.toreba.widget2.TutorialCounterView;

import host.StandIns;

import ocg.database.data.ItemData;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The spectate screen's panels: picture quality (J10), prizes (J13), coins, tickets and tutorial counter (J14). */
@RunWith(RobolectricTestRunner.class)
public class TBSpectatePanelsTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }
	@After public void closeDialogs() { StandIns.closeDialogs(); }

	/**
	 * Id of the logged-in user; j14 adds coins to this account.
	 */
	private int user;

	@Before
	public void device() {
		StandIns.device();
		user = TBServiceListActivityTest.loggedIn("spectate" + System.nanoTime() + "@example.com");
		// English is chosen because the assertions expect English prize names, ticket texts and
		// the LANG extra.
		AppConfig.getInstance().language = "en";
	}

	/** The spectate screen as the service list opens it for a machine (prizeId "" shows all its prizes). */
	private static Activity spectate(String hardwareId, String prizeId) throws Exception {
		// The web API's own reply is turned into the data the service list would pass on.
		TBServiceData data = new TBServiceData(ApiClient.getServiceData(hardwareId, prizeId).body.getJSONObject("data").getJSONObject("service_data"));
		// Replaces whatever prize id the reply carried with the argument, so an empty id reaches
		// the screen just as the list sends it.
		data.prizeID = prizeId;
		TorebaWebSocket.getInstance().connect(hardwareId);
		// Waits until waiter_num is non-empty, i.e. until the socket has sent its first info for
		// this machine.
		StandIns.waitFor(() -> TorebaWebSocket.getInstance().getInfo(TorebaWebSocket.receiveInfoKeys.waiter_num).length() > 0);
		return Robolectric.buildActivity(TBSpectateActivity.class, new Intent().putExtra("service_data", data)).setup().get();
	}

	private static void touch(View v) {
		// Both events share one timestamp and the point (0, 0): a tap with no movement, sent
		// straight to the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void j10_qualityChosenOnItsScreenAndInSpectateMenu() throws Exception {
		Activity quality = Robolectric.buildActivity(TBSelectQualityActivity.class).setup().get();
		// The low button turns camera mode off and finishes its screen.
		quality.findViewById(R.id.resolution_button_low).performClick();
		assertFalse(AppConfig.getInstance().isCameraMode());
		assertTrue(quality.isFinishing());
		// A new instance is built because the first has finished; high turns camera mode back on.
		Robolectric.buildActivity(TBSelectQualityActivity.class).setup().get().findViewById(R.id.resolution_button_high).performClick();
		assertTrue(AppConfig.getInstance().isCameraMode());

		Activity a = spectate("1", "11");
		// The spectate menu items flip the same AppConfig flag as the quality screen.
		shadowOf(a).clickMenuItem(R.id.low_resolution);
		assertFalse(AppConfig.getInstance().isCameraMode());
		shadowOf(a).clickMenuItem(R.id.high_resolution);
		assertTrue(AppConfig.getInstance().isCameraMode());
	}

	/** J13 on machine 2, which the service list links without a prize id: all its prizes, from the list and the prize page. */
	@Test
	public void j13_prizeListAndDetail() throws Exception {
		Activity a = spectate("2", "");
		ListView list = a.findViewById(R.id.prize_list_view);
		// The prizes load in the background, so the test polls until the adapter holds all three
		// of machine 2's prizes.
		StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Clicking position 1, id 1 opens the detail of the second prize, "Snack set".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("en", detail.getStringExtra("LANG"));
		Activity shown = Robolectric.buildActivity(TBPrizeDetailActivity.class, detail).setup().get();
		assertEquals("Snack set", ((TextView) shown.findViewById(R.id.prize_title)).getText().toString());
		assertEquals("Three-prong claw", ((TextView) shown.findViewById(R.id.prize_detail)).getText().toString());

		// the prize page the screen loads links the same prizes; its third link opens the mug
		WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.webView)).getChildAt(0);
		// Fetches the page the view last loaded, over HTTP again, and collects its toreba links
		// with the list test's parser.
		List<String> links = TBServiceListActivityTest.links(new URL(shadowOf(web).getLastLoadedUrl()).openStream());
		assertEquals(3, links.size());
		assertTrue(links.stream().allMatch(link -> link.startsWith("toreba://play_prize_view?")));
		// The third link leads to the third prize, whose ItemData arrives in the ITEM_DATA extra.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(2));
		assertEquals("Mug", ((ItemData) shadowOf(a).getNextStartedActivity().getSerializableExtra("ITEM_DATA")).getName_en());
	}

	@Test
	public void j14_coinsTicketsWithExpiryAndTutorialCounter() throws Exception {
		// The expected 1,235 is the 1225 added here plus 10 the new account already holds, shown
		// with a grouping comma.
		StandIns.web.addCoins(user, 1225);
		Activity a = spectate("1", "11");
		StandIns.waitFor(() -> "1,235".equals(((TextView) a.findViewById(R.id.coinNum)).getText().toString())
				&& "3".equals(((TextView) a.findViewById(R.id.ticketNum)).getText().toString()));

		// The ticket button opens a list of ticket groups.
		touch(a.findViewById(R.id.checkTicketButton));
		ListAdapter tickets = ((ListView) a.findViewById(R.id.ticket_list_view)).getAdapter();
		// Two rows hold the three tickets: the first has 2 expiring in 7 days, so the other holds
		// 1.
		assertEquals(2, tickets.getCount());
		// The expiry date is formatted as yyyy-MM-dd in the default time zone, seven days of
		// milliseconds from now.
		String in7days = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
		View row = tickets.getView(0, null, (ViewGroup) a.findViewById(R.id.ticket_list_view));
		assertEquals("Expires " + in7days, ((TextView) row.findViewById(R.id.ticket_limit_date)).getText().toString());
		assertEquals("2 tickets", ((TextView) row.findViewById(R.id.ticket_quantity)).getText().toString());

		ViewGroup frame = a.findViewById(R.id.tutorialFrame);
		// The counter view must be the frame's last child, drawn over anything added before it.
		StandIns.waitFor(() -> frame.getChildCount() > 0 && frame.getChildAt(frame.getChildCount() - 1) instanceof TutorialCounterView);
		// The tutorial counter leaves 3 lives in AppConfig.
		assertEquals(3, AppConfig.getInstance().lives);
	}
}
