/*
 * Runs TBSpectateActivity's reserve button against the StandIns crane and web servers. Before each
 * test a fresh user is logged in through AppConfig, and the shared TorebaWebSocket is connected to
 * "1" until it reports a waiter count. The activity is then set up with machine data fetched from
 * the web API. After each test the activity is torn down and the test waits for its crane
 * connection to close. Waiter counts are checked both on the socket and in the waitNum text, so
 * the screen is known to have caught up; other tests cover a cancel during login, a refusal for
 * lack of coins and tickets, and how onError turns refusal bits into dialog text.
 */
package com.solnovik.toreba.widget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovik.toreba.R;
import com.solnovik.toreba.TBSpectateActivity;
import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.ServerConnection;
import com.solnovik.toreba.util.TorebaWebSocket;

import host.StandIns;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J15: the spectate screen's reserve button against the crane stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReserveControllerTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }

	private ActivityController<TBSpectateActivity> spectate;
	/**
	 * TorebaWebSocket is a process-wide instance, so the tests and the activity read the same
	 * waiter count.
	 */
	private final TorebaWebSocket ws = TorebaWebSocket.getInstance();

	@Before
	public void spectate() throws Exception {
		StandIns.device();
		AppConfig.getInstance().initialize(RuntimeEnvironment.getApplication());
		login(StandIns.web.addUser("r" + System.nanoTime() + "@b.c", "pw"));
		TBServiceData data = new TBServiceData(ApiClient.getServiceData("1", "11").body.getJSONObject("data").getJSONObject("service_data"));
		ws.connect("1");
		// Waiting for a first waiter count means later waits compare against real values, not the
		// empty result of a socket not yet heard from.
		StandIns.waitFor(() -> !ws.getInfo(TorebaWebSocket.receiveInfoKeys.waiter_num).isEmpty());
		spectate = Robolectric.buildActivity(TBSpectateActivity.class, new Intent().putExtra("service_data", data)).setup();
	}

	@After
	public void leave() throws Exception {
		spectate.pause().stop().destroy();
		// The activity's connection must close before the next test logs a new user in.
		StandIns.waitFor(() -> !AppConfig.getInstance().getConnection().isConnected());
	}

	private static void login(int user) {
		// AppConfig.level holds the user id here, beside the auth key from StandIns.web.
		AppConfig.getInstance().level = user;
		AppConfig.getInstance().authKey = StandIns.web.authKey(user);
	}

	private static void tap(View v) throws InterruptedException {
		Thread.sleep(400); // past the button's double-tap guard
		// A down and then an up on the same view make a tap, both at time 0 and position 0,0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private void waitForWaiters(String n) throws InterruptedException {
		StandIns.waitFor(() -> n.equals(ws.getInfo(TorebaWebSocket.receiveInfoKeys.waiter_num)));
		// The label must show the same count through the wait_num string, formatted with n as an
		// int.
		StandIns.waitFor(() -> ((TextView) spectate.get().findViewById(R.id.waitNum)).getText().toString()
				.equals(spectate.get().getString(R.string.wait_num, Integer.parseInt(n))));
	}

	/** Another user logs in and takes the machine, so a reservation queues behind them. */
	private ServerConnection anotherPlays() throws Exception {
		int other = StandIns.web.addUser("o" + System.nanoTime() + "@b.c", "pw");
		ServerConnection playing = new ServerConnection();
		// The other user logs in with code 0 and reserves machine 0, taking it, so this screen
		// sees one waiter.
		assertEquals(0, playing.login(other, StandIns.web.authKey(other), "en", "127.0.0.1:18200"));
		assertEquals(0, playing.getLoginService().reserve(0));
		waitForWaiters("1");
		return playing;
	}

	/** While another user plays, a reservation queues and a confirmed cancel takes it out again. */
	@Test
	public void reserveAndCancel() throws Exception {
		ServerConnection playing = anotherPlays();
		// The reserve button is a ViewGroup; its first child takes the touches.
		View reserve = ((ViewGroup) spectate.get().findViewById(R.id.reserveButton)).getChildAt(0);
		// The first tap logs in and reserves, queuing behind the other user: two waiters.
		tap(reserve);
		waitForWaiters("2");
		// A second tap on a held reservation asks to cancel; green_button confirms, and the count
		// falls back to 1.
		tap(reserve);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.green_button));
		waitForWaiters("1");
		// The other user's reservation is released and its connection closed.
		playing.getLoginService().cancelReserve();
		playing.disconnect();
	}

	/** A cancel confirmed while the login runs: when the login ends, the user logs out without queueing. */
	@Test
	public void cancelDuringLoginQueuesNothing() throws Exception {
		ServerConnection playing = anotherPlays();
		View reserve = ((ViewGroup) spectate.get().findViewById(R.id.reserveButton)).getChildAt(0);
		tap(reserve);
		ServerConnection mine = AppConfig.getInstance().getConnection();
		while (!mine.isConnected()) Thread.sleep(20); // logged in; the main thread has not taken the result yet
		// The cancel is confirmed after the connection is up but before the login's result is
		// taken, so the end of the login must notice it.
		tap(reserve);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.green_button));
		StandIns.waitFor(() -> !mine.isConnected());
		// Nobody queued: the only waiter is still the other user.
		assertEquals("1", ws.getInfo(TorebaWebSocket.receiveInfoKeys.waiter_num));
		playing.getLoginService().cancelReserve();
		playing.disconnect();
	}

	/** A user with neither coins nor free-play tickets is refused, and the dialog names why. */
	@Test
	public void refusalShowsReason() throws Exception {
		int user = AppConfig.getInstance().level;
		// Subtracting the current coin count leaves 0 coins.
		StandIns.web.addCoins(user, -StandIns.web.coins(user));
		// useTicket returns true while a ticket was used, so the loop empties the user's free-play
		// tickets.
		while (StandIns.web.useTicket(user)) { }
		tap(((ViewGroup) spectate.get().findViewById(R.id.reserveButton)).getChildAt(0));
		// The refusal comes back from the server, so the dialog appears some time after the tap.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(spectate.get().getString(R.string.reserve_failed), shadowOf(dialog).getTitle().toString());
		// Each reason line ends with a newline, the last one too.
		assertEquals(spectate.get().getString(R.string.not_enough_point) + "\n", shadowOf(dialog).getMessage().toString());
	}

	/** The refusal bits: each of bits 1-8 adds its reason in order; 0x400 shows only a toast. */
	@Test
	public void refusalBitsNameReasons() {
		TBSpectateActivity a = spectate.get();
		// Bits 1, 3 and 7 (value 138) give no_prize, limit_get and max_reserve, in bit order.
		a.onError(1 << 1 | 1 << 3 | 1 << 7);
		// Runs pending main-looper work before the dialog is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.no_prize) + "\n" + a.getString(R.string.limit_get) + "\n"
				+ a.getString(R.string.max_reserve) + "\n", shadowOf(dialog).getMessage().toString());
		// With 0x400 set, no new dialog opens even though bit 5 is set too, so the latest dialog
		// is still the earlier one.
		a.onError(0x400 | 1 << 5);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
