// Stand-in for the game's machine-info WebSocket server (ws://host:8008/msg/{hardware_id}).
package stubs.websocket;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Holds each machine's state and sends it as {"data":{...}} to the machine's sockets on connect
 * and on every change. All values are integers, as TorebaWebSocket reads them with getString and
 * Integer.valueOf; maintenance is 0 or 1 (the app takes anything but "0" as maintenance).
 * connector_num is the number of sockets open on the machine. The crane stand-in, in the same JVM,
 * drives the rest through the setters.
 */
public class WebSocketStub extends WebSocketServer {

	private static final String PATH = "/msg/";

	private static class Machine {
		final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();
		int coins = 1;
		int waiting;
		int plays;
		boolean playing;
		boolean maintenance;
		int bgmTheme = 1;
		int stmOffset;
		int cameraEnable = 0b0011;
	}

	private final Map<String, Machine> machines = new ConcurrentHashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);

	/** Listens on port (the app's is 8008; 0 picks a free one). */
	public WebSocketStub(int port) {
		super(new InetSocketAddress(port));
		setReuseAddr(true);
		setDaemon(true);
	}

	/** Starts the server and returns once it listens. */
	@Override
	public void start() {
		super.start();
		try {
			started.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String path = conn.getResourceDescriptor();
		if (!path.startsWith(PATH) || path.length() == PATH.length()) {
			conn.close(CloseFrame.POLICY_VALIDATION, "unknown path " + path);
			return;
		}
		String hw = path.substring(PATH.length());
		conn.setAttachment(hw);
		machine(hw).sockets.add(conn);
		send(hw);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		String hw = conn.getAttachment();
		if (hw != null && machine(hw).sockets.remove(conn)) {
			send(hw);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		// the app sends nothing
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("websocket stand-in: " + ex);
		if (conn == null) {
			started.countDown(); // the server could not start: start() need not wait
		}
	}

	public synchronized void setCoins(String hw, int coins) {
		machine(hw).coins = coins;
		send(hw);
	}

	/** Waiting players, the one playing included (the play screen shows one less). */
	public synchronized void setWaiting(String hw, int n) {
		machine(hw).waiting = n;
		send(hw);
	}

	/** A play starting counts towards play1. */
	public synchronized void setPlaying(String hw, boolean playing) {
		Machine m = machine(hw);
		if (playing && !m.playing) {
			m.plays++;
		}
		m.playing = playing;
		send(hw);
	}

	public synchronized void setMaintenance(String hw, boolean maintenance) {
		machine(hw).maintenance = maintenance;
		send(hw);
	}

	/** 0 to 2, the app's BGM themes. */
	public synchronized void setBgmTheme(String hw, int theme) {
		machine(hw).bgmTheme = theme;
		send(hw);
	}

	/** The spectate screen's channel base; the video stand-in takes it as a multiple of 8. */
	public synchronized void setStmOffset(String hw, int offset) {
		machine(hw).stmOffset = offset;
		send(hw);
	}

	/** Bit mask of the cameras 1-4 (0 enables all four). */
	public synchronized void setCameraEnable(String hw, int mask) {
		machine(hw).cameraEnable = mask;
		send(hw);
	}

	/** The message the machine's sockets get now. */
	public synchronized String info(String hw) {
		Machine m = machine(hw);
		return "{\"data\":{\"coin1\":" + m.coins + ",\"waiter_num\":" + m.waiting
				+ ",\"connector_num\":" + m.sockets.size() + ",\"play1\":" + m.plays
				+ ",\"is_playing\":" + (m.playing ? 1 : 0) + ",\"BGMThema\":" + m.bgmTheme
				+ ",\"maintenance\":" + (m.maintenance ? 1 : 0) + ",\"stmOffset\":" + m.stmOffset
				+ ",\"cameraEnable\":" + m.cameraEnable + "}}";
	}

	private Machine machine(String hw) {
		return machines.computeIfAbsent(hw, k -> new Machine());
	}

	/** Under the lock, so the sockets get the states in the order they were set. */
	private synchronized void send(String hw) {
		broadcast(info(hw), machine(hw).sockets);
	}

	public static void main(String[] args) throws Exception {
		WebSocketStub ws = new WebSocketStub(args.length > 0 ? Integer.parseInt(args[0]) : 8008);
		ws.start();
		System.out.println("websocket stand-in on port " + ws.getPort());
		Thread.currentThread().join();
	}
}
