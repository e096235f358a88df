package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.GameSession;
import com.solnovik.toreba.util.TorebaWebSocket;

import host.StandIns;

import java.time.Duration;

import com.solnovik.toreba.action.MoveRightAction;
import com.solnovik.toreba.action.StartAction;
import com.solnovik.toreba.sound.TorebaSoundEffect;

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
import org.robolectric.util.ReflectionHelpers;

/** J16-J20: a turn from the spectate screen's reserve button through the play screen, against the crane stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TBPlayActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }

	private int user;
	private ActivityController<TBSpectateActivity> spectate;
	private ActivityController<TBPlayActivity> play;

	@Before
	public void spectate() throws Exception {
		StandIns.device();
		AppConfig session = AppConfig.getInstance();
		// The app's config is initialized on the Robolectric application before the spectate
		// screen uses it.
		session.initialize(RuntimeEnvironment.getApplication());
		spectate = TBSpectateActivityTest.openSpectate(session);
		user = session.level;
	}

	static void touch(View v, int action) {
		// Only the action varies; the time and coordinates are all zero.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	static View child(Activity a, int id) {
		// Each id here is a ViewGroup, and the tests act on its first child.
		return ((ViewGroup) a.findViewById(id)).getChildAt(0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Reserves from the spectate screen and opens the play screen the turn asks for. */
	private ActivityController<TBPlayActivity> play() throws Exception {
		tap(child(spectate.get(), R.id.reserveButton));
		// Peeking does not consume the intent, so the get that follows still finds it.
		StandIns.waitFor(() -> shadowOf(spectate.get()).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(spectate.get()).getNextStartedActivityForResult().intent;
		assertEquals(TBPlayActivity.class.getName(), intent.getComponent().getClassName());
		play = Robolectric.buildActivity(TBPlayActivity.class, intent).setup();
		// The enabled ticket box is the sign that the play screen is ready for a credit.
		StandIns.waitFor(() -> child(play.get(), R.id.ticketCheckBox).isEnabled());
		return play;
	}

	private static boolean playing(Object owner, String field, int index) {
		// Reads the private MediaPlayer array by field name; a slot not yet created counts as not
		// playing.
		android.media.MediaPlayer[] players = ReflectionHelpers.getField(owner, field);
		return players[index] != null && players[index].isPlaying();
	}

	private static Object action(TBPlayActivity a) {
		return ReflectionHelpers.getField(child(a, R.id.play_button), "action");
	}

	private static int channel(TBPlayActivity a) {
		return ReflectionHelpers.getField(a, "channel");
	}

	/** Holds the play button for ms, then waits for the camera the next state selects. */
	private static void hold(TBPlayActivity a, long ms, int camera) throws Exception {
		View button = child(a, R.id.play_button);
		touch(button, MotionEvent.ACTION_DOWN);
		Thread.sleep(ms);
		touch(button, MotionEvent.ACTION_UP);
		// The wait ends only when the screen's channel field equals the given camera.
		StandIns.waitFor(() -> channel(a) == camera);
	}

	@After
	public void leave() throws Exception {
		// Some tests destroy the play screen themselves, so it is torn down here only when still
		// alive.
		if (play != null && !play.get().isDestroyed()) play.pause().stop().destroy();
		play = null;
		spectate.pause().stop().destroy();
		// The connection must close before the next test opens its own session.
		StandIns.waitFor(() -> !AppConfig.getInstance().getConnection().isConnected());
	}

	/** J16: the turn comes, start takes a coin, right and back move the claw, a miss returns to start; a closed screen takes no more callbacks. */
	@Test
	public void turnOpensPlayAndPlays() throws Exception {
		TBPlayActivity a = play().get();
		assertEquals("10", text(a, R.id.coinNum));
		// Advancing the main looper two simulated seconds must leave 28 on the time counter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("28", ((TextView) child(a, R.id.limitTimeNum)).getText().toString());
		tap(child(a, R.id.play_button));
		// One tap spends a coin and moves the button on to the right-move action.
		StandIns.waitFor(() -> "9".equals(text(a, R.id.coinNum)) && action(a) instanceof MoveRightAction);
		hold(a, 100, 2);   // right: camera 2 for the back move
		hold(a, 100, 1);   // back: the claw drops, camera 1; a miss gives the start button back
		// After the miss, the start action is back and the ticket box is enabled again, ready for
		// another credit.
		StandIns.waitFor(() -> action(a) instanceof StartAction && child(a, R.id.ticketCheckBox).isEnabled());
		tap(child(a, R.id.play_button));
		StandIns.waitFor(() -> "8".equals(text(a, R.id.coinNum)));
		assertEquals(8, StandIns.web.coins(user));
		play.pause().stop().destroy();   // closed by the system, not by its own quit or end paths
		GameSession crane = ReflectionHelpers.getField(AppConfig.getInstance().getConnection(), "receiver");
		crane.sendLimitTimeOneway(30000);
		// Sending a limit-time callback to the destroyed screen and running the main looper must
		// not throw.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** J17: the free-play ticket box makes the credit use a ticket instead of a coin. */
	@Test
	public void ticketBoxPlaysOnTicket() throws Exception {
		TBPlayActivity a = play().get();
		// The user starts with 3 tickets and, as the check below shows, 10 coins.
		assertEquals(3, StandIns.web.tickets(user));
		child(a, R.id.ticketCheckBox).performClick();
		tap(child(a, R.id.play_button));
		StandIns.waitFor(() -> "2".equals(text(a, R.id.ticketNum)));
		assertEquals(2, StandIns.web.tickets(user));
		// Coins stay at 10, so the credit came only from a ticket.
		assertEquals(10, StandIns.web.coins(user));
	}

	/** J18: a win opens the get-prize screen, the play ends back on spectate, which offers a tweet by default. */
	@Test
	public void winShowsPrizeAndEndsPlay() throws Exception {
		TBPlayActivity a = play().get();
		tap(child(a, R.id.play_button));
		StandIns.waitFor(() -> "9".equals(text(a, R.id.coinNum)) && action(a) instanceof MoveRightAction);
		hold(a, 1300, 2);
		hold(a, 1300, 1);
		StandIns.waitFor(a::isFinishing);
		assertEquals(TBGetPrizeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Passes the play screen's result to spectate by hand, as the system would on return.
		shadowOf(spectate.get()).receiveResult(new Intent(a, TBPlayActivity.class), Activity.RESULT_OK, shadowOf(a).getResultIntent());
		play.pause().stop().destroy();
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.tweet_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		StandIns.waitFor(() -> !AppConfig.getInstance().getConnection().isConnected());
	}

	/** J16, J19: the waiting count leaves out the player; quitting asks first, then cancels the reservation and closes the play screen. */
	@Test
	public void quitCancelsReservation() throws Exception {
		TBPlayActivity a = play().get();
		TorebaWebSocket ws = TorebaWebSocket.getInstance();
		// The socket counts one waiter, the player, while the screen shows zero.
		StandIns.waitFor(() -> "1".equals(ws.getInfo(TorebaWebSocket.receiveInfoKeys.waiter_num)));
		assertEquals(a.getString(R.string.wait_num, 0), text(a, R.id.waitNum));   // the player is not counted
		StandIns.socket.setWaiting("1", 2);                                          // one more queues
		StandIns.waitFor(() -> a.getString(R.string.wait_num, 1).equals(text(a, R.id.waitNum)));
		a.onBackPressed();
		// The green button confirms the quit dialog.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.green_button));
		StandIns.waitFor(a::isFinishing);
		// After the quit, the socket's waiter count reaches 0.
		StandIns.waitFor(() -> "0".equals(ws.getInfo(TorebaWebSocket.receiveInfoKeys.waiter_num)));
	}

	/** J20: the spectate screen plays music; the play screen plays its start, coin and move effects. */
	@Test
	public void musicAndEffectsPlay() throws Exception {
		Object bgm = AppConfig.getInstance().getSoundManager();
		// The spectate screen's sound manager is already playing its first music track.
		assertTrue(playing(bgm, "bgmPlayers", 0));
		TBPlayActivity a = play().get();
		Object effects = ReflectionHelpers.getField(a, "soundEffect");
		assertTrue(playing(effects, "players", TorebaSoundEffect.seList.play_start.ordinal()));
		tap(child(a, R.id.play_button));
		StandIns.waitFor(() -> playing(effects, "players", TorebaSoundEffect.seList.coin.ordinal()));
		View button = child(a, R.id.play_button);
		StandIns.waitFor(() -> action(a) instanceof MoveRightAction);
		touch(button, MotionEvent.ACTION_DOWN);
		// The right-move effect must play while the button is held, before it is released.
		StandIns.waitFor(() -> playing(effects, "players", TorebaSoundEffect.seList.right.ordinal()));
		touch(button, MotionEvent.ACTION_UP);
	}
}
