/*
 * Runs the spectate screen with native graphics, so decoded video frames can be read back as
 * pixels. Setup logs in a new user, connects TorebaWebSocket for machine 1 and waits for its first
 * info. It then builds TBSpectateActivity with the service data the web API returns. Tests poll
 * the picture through the ShadowDisplaySurfaceView of videoBlock's first child, press the camera
 * button and menu, and drive machine info through StandIns.socket. One test feeds TBH264View raw
 * bytes over a local socket. After each test, the activity is taken through pause, stop and
 * destroy.
 */
package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.TorebaWebSocket;
import com.solnovik.toreba.widget.h264.TBH264View;

import host.ShadowDisplaySurfaceView;
import host.StandIns;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** J11, J12, J10: the spectate screen's live video (TBH264View, H264Decoder) and machine info (TorebaWebSocket). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TBSpectateActivityTest {

	// The video stand-in's picture of each channel: 1 and 2 at 640x480, 5 at 400x300.
	private static final int CH1 = Color.rgb(97, 137, 55), CH2 = Color.rgb(194, 194, 206), CH5 = Color.rgb(229, 109, 147);

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }

	/**
	 * The controller is kept so that leave can drive the same activity to destroy.
	 */
	private ActivityController<TBSpectateActivity> spectate;
	/**
	 * Shadow of the surface the video draws into; frame() is null until a first picture arrives.
	 */
	private ShadowDisplaySurfaceView surface;

	/** A new user of the web API, logged in, opens machine 1's spectate screen once its WebSocket speaks. */
	static ActivityController<TBSpectateActivity> openSpectate(AppConfig session) throws Exception {
		// System.nanoTime keeps each user's email new across tests.
		int user = StandIns.web.addUser("s" + System.nanoTime() + "@b.c", "pw");
		session.level = user;
		session.authKey = StandIns.web.authKey(user);
		// The service data comes from the web API's reply for machine 1 and prize 11, in the same
		// form the list would pass it on.
		TBServiceData data = new TBServiceData(ApiClient.getServiceData("1", "11").body.getJSONObject("data").getJSONObject("service_data"));
		TorebaWebSocket ws = TorebaWebSocket.getInstance();
		ws.connect("1");
		// waiter_num stays empty until the socket's first message, so the screen is built only
		// once machine info exists.
		StandIns.waitFor(() -> !ws.getInfo(TorebaWebSocket.receiveInfoKeys.waiter_num).isEmpty());
		return Robolectric.buildActivity(TBSpectateActivity.class, new Intent().putExtra("service_data", data)).setup();
	}

	@Before
	public void spectate() throws Exception {
		StandIns.device();
		AppConfig session = AppConfig.getInstance();
		session.initialize(RuntimeEnvironment.getApplication());
		session.displayWidth = 320; // the display width, as the title screen stores it
		// Camera mode on selects the full-quality channel, so every test starts from CH1's
		// picture.
		session.setCameraMode(true);
		spectate = openSpectate(session);
		// The surface view is taken to be the first child of videoBlock.
		surface = Shadow.extract(((ViewGroup) spectate.get().findViewById(R.id.videoBlock)).getChildAt(0));
	}

	@After
	public void leave() {
		spectate.pause().stop().destroy();
	}

	/** Waits until the video shows the colour at (x, y) of the surface. */
	private void waitForPicture(int x, int y, int colour) throws InterruptedException {
		// A false return tells waitFor to poll again; no frame yet counts as no match.
		StandIns.waitFor(() -> {
			Bitmap frame = surface.frame();
			if (frame == null) return false;
			// Each colour channel must be within 7 of the expected value, which allows for drift
			// from lossy H.264 decoding. For example, (100, 140, 50) matches CH1 = (97, 137, 55),
			// with gaps of 3, 3 and 5.
			int p = frame.getPixel(x, y);
			return Math.abs(Color.red(p) - Color.red(colour)) < 8 && Math.abs(Color.green(p) - Color.green(colour)) < 8
					&& Math.abs(Color.blue(p) - Color.blue(colour)) < 8;
		});
	}

	private static void tap(View v) {
		// A down and an up at (1, 1) with no movement make one tap for the view's click handling.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void videoShowsTheCameraAndTheButtonSwitchesChannel() throws Exception {
		waitForPicture(300, 220, CH1);
		// The camera button switches the stream to channel 2, whose colour then shows at the same
		// point.
		tap(spectate.get().findViewById(R.id.cameraButton));
		waitForPicture(300, 220, CH2);
	}

	/** A skip command whose payload comes in two writes is skipped whole, and the video reads on. */
	@Test
	public void skipPayloadInPartsIsSkippedWhole() throws Exception {
		// Port 0 lets the system choose a free port, and this socket plays the camera server that
		// the view connects to.
		try (ServerSocket server = new ServerSocket(0)) {
			TBH264View view = new TBH264View(spectate.get());
			// surfaceCreated is called by hand because this view is never added to a layout, so no
			// surface callback comes.
			view.surfaceCreated(view.getHolder());
			assertTrue(view.open("127.0.0.1", server.getLocalPort()));
			try (Socket camera = server.accept()) {
				OutputStream out = camera.getOutputStream();
				out.write(new byte[] {1, 6, 9, 9});
				out.flush();
				// The sleeps let the reader take the first write before the rest arrives, so the
				// skip is split across two reads.
				Thread.sleep(300);
				out.write(new byte[] {0, 0x7f, -1, -1, 5}); // the payload's last 4 bytes, then a command of its own
				out.flush();
				Thread.sleep(300);
				// The reader thread is read by reflection; still being alive means it neither
				// stopped nor failed on the split skip and the command after it.
				assertTrue(((Thread) ReflectionHelpers.getField(view, "thread")).isAlive());
			}
			// Both calls release the connection and the playback before the server socket closes.
			view.close();
			view.stopPlayback();
		}
	}

	@Test
	public void lowQualityShowsTheSmallPictureOverTheWholeView() throws Exception {
		waitForPicture(300, 220, CH1);
		// Choosing low resolution turns camera mode off and switches to channel 5's smaller
		// picture, which must appear at the same point.
		spectate.get().onOptionsItemSelected(new RoboMenuItem(R.id.low_resolution));
		waitForPicture(300, 220, CH5);
		assertTrue(!AppConfig.getInstance().isCameraMode());
	}

	@Test
	public void machineInfoFollowsTheWebSocket() throws Exception {
		// A copy-on-write list lets players be added while the stream below reads it.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Every MediaPlayer the screen creates is recorded, so the test can find the one playing
		// the theme's music.
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> players.add(s));
		TextView waiting = spectate.get().findViewById(R.id.waitNum);
		View overlay = spectate.get().findViewById(R.id.maintenanceBlock);
		// The values set for machine 1 on StandIns.socket reach the connected screen. The test
		// waits only for the overlay and expects the earlier waiting and theme updates to have
		// arrived by then.
		StandIns.socket.setWaiting("1", 3);
		StandIns.socket.setBgmTheme("1", 2);
		StandIns.socket.setMaintenance("1", true);
		StandIns.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		assertEquals("Waiting: 3", waiting.getText().toString());
		// Theme 2 is expected to start bgm02_intro.
		assertTrue(players.stream().anyMatch(s -> s.getSourceResId() == R.raw.bgm02_intro && s.getState() == ShadowMediaPlayer.State.STARTED));
		StandIns.socket.setMaintenance("1", false);
		StandIns.waitFor(() -> overlay.getVisibility() == View.INVISIBLE);
		// StandIns.socket keeps these values for the class, so they are set back to 0 waiting and
		// theme 1 for later tests.
		StandIns.socket.setWaiting("1", 0);
		StandIns.socket.setBgmTheme("1", 1);
	}
}
