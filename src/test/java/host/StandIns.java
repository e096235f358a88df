package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.video.VideoStub;
import stubs.webapi.WebApiStub;
import stubs.websocket.WebSocketStub;

/**
 * Starts the stand-in servers on this machine (the ports the toreba.host setting points at) and
 * plays the device's part, for the start and for the tests.
 */
public final class StandIns {

	public static WebApiStub web;
	public static WebSocketStub socket;
	public static VideoStub playVideo;
	public static VideoStub viewerVideo;

	private StandIns() {
	}

	public static void start() throws Exception {
		web = new WebApiStub("127.0.0.1", 18080);
		web.start();
		socket = new WebSocketStub(8008);
		socket.setReuseAddr(true);
		socket.start();
		playVideo = new VideoStub(18100).start();
		viewerVideo = new VideoStub(18101).start();
	}

	public static void stop() throws Exception {
		web.stop();
		socket.stop(1000);
		playVideo.stop();
		viewerVideo.stop();
	}

	/** The device: what Android and its installed apps give this app. */
	public static void device() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/** Runs the main looper, letting background work go on, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
