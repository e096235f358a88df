/*
 * Runs a server broker and a client broker, each on its own LaneManager, over loopback TCP. start
 * binds a ServerGame as "game" on a free port and builds the client with the same settings the app
 * uses. The tests then call through a proxy from getObject: return values, thrown exceptions,
 * calls from the server back into a client object, overloads, lookup failures and a server that
 * goes away. Latches on the server object let the test wait for calls that arrive on broker
 * threads. stop releases any call still blocked and shuts down the client before the server.
 */
package remote.orb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lane.net.LaneAddress;
import lane.net.LaneManager;
import lane.net.NetConfig;
import lane.net.NetException;
import onix.net.CryptTunnelType;
import onix.net.PlainTunnelConfigFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A client built like the app's ServerConnection.createOrb talks to a server over loopback TCP. */
public class ObjectRequestBrokerTest {

	/**
	 * The only interface bound on the server, so it is the one the client proxy can be cast to.
	 */
	public interface Game {
		String join(int user, String name, Player player) throws GameException;
		void pingOneway(String text);
		void waitForEnd();
		String score(int points);
		String score(String player);
		int invokeLaterCount(String text);
	}

	public interface Player {
		int greet(String text);
		void scoreOneway(int score);
	}

	public static class GameException extends Exception {
		public GameException(String message) {
			super(message);
		}
	}

	/**
	 * Runs on broker threads; its volatile fields and latches are how the test thread sees what
	 * those calls did.
	 */
	static class ServerGame implements Game {
		volatile Player player;
		volatile String pinged;
		final CountDownLatch ping = new CountDownLatch(1);
		final CountDownLatch waiting = new CountDownLatch(1);
		final CountDownLatch end = new CountDownLatch(1);
		public String join(int user, String name, Player player) throws GameException {
			// A negative user throws before player is stored, so game.player keeps the reference
			// from an earlier successful join.
			if (user < 0) throw new GameException("unknown user " + user);
			this.player = player;
			// Calls back into the client during the call; for "bob", greet gets "hello bob", which
			// has 9 characters, so the result is "bob:9".
			return name + ":" + player.greet("hello " + name);
		}
		public void pingOneway(String text) {
			pinged = text;
			ping.countDown();
		}
		public void waitForEnd() {
			waiting.countDown();
			// Blocks for up to 20 s, until stop counts end down, so a test can hold a call open;
			// an interrupt ends the wait early.
			try { end.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) {}
		}
		public String score(int points) {
			return "points " + points;
		}
		public String score(String player) {
			return "player " + player;
		}
		public int invokeLaterCount(String text) {
			return text.length();
		}
	}

	static class ClientPlayer implements Player {
		final CountDownLatch scored = new CountDownLatch(1);
		volatile int score;
		public int greet(String text) {
			return text.length();
		}
		public void scoreOneway(int score) {
			this.score = score;
			scored.countDown();
		}
	}

	private LaneManager serverLanes, clientLanes;
	private ObjectRequestBroker server, client;
	private final ServerGame game = new ServerGame();
	private int port;

	@Before
	public void start() throws Exception {
		NetConfig config = NetConfig.copyDefault();
		// Port 0 lets the system choose a free port; getPort reads the real one back after the
		// manager is built.
		config.setInt("TCPConnectionServer.SERVERSOCKET_PORT", 0);
		config.addTunnelFactory(new PlainTunnelConfigFactory());
		serverLanes = new LaneManager(config);
		server = new ObjectRequestBroker(serverLanes);
		// Only the methods of Game are exposed for the object named "game".
		server.bind("game", game, new Class[] {Game.class});
		port = serverLanes.getPort();

		// as ServerConnection.createOrb
		NetConfig c = NetConfig.copyDefault();
		c.setBoolean("PlainTunnel.DO_KEEP_ALIVE", true);
		c.setInt("PlainTunnel.KEEP_ALIVE_PERIOD", 30000);
		c.setInt("PlainTunnel.IDLE_TIMEOUT", 1000 * 60 * 3);
		c.setInt("PlainTunnel.RECEIVE_TIMEOUT", 1000 * 5);
		c.setInt("TCPConnection.CONNECT_TIMEOUT", 1000 * 5);
		c.setInt("TCPConnection.SOCKET_RETRY_CONNECT_COUNT", 5);
		c.setTransportFactory(null);
		c.addTunnelFactory(new PlainTunnelConfigFactory());
		c.set("Lane.defaultTunnelType", new CryptTunnelType());
		clientLanes = new LaneManager(c);
		client = new ObjectRequestBroker(clientLanes);
	}

	@After
	public void stop() {
		// Releases any waitForEnd call still pending before the brokers shut down.
		game.end.countDown();
		client.shutdown();
		clientLanes.dispose();
		server.shutdown();
		serverLanes.dispose();
	}

	@Test(timeout = 30000)
	public void callsReturnThrowOnewayAndCallBack() throws Exception {
		Game remote = (Game) client.getObject(new ObjectURL("127.0.0.1:" + port, "game"));
		ClientPlayer player = new ClientPlayer();

		// the server calls player.greet back during the call
		assertEquals("bob:9", remote.join(7, "bob", player));

		remote.pingOneway("ping");
		assertTrue(game.ping.await(10, TimeUnit.SECONDS));
		assertEquals("ping", game.pinged);

		try {
			remote.join(-1, "eve", player);
			fail();
		} catch (GameException e) {
			// The server's GameException reaches the caller with the same type and message.
			assertEquals("unknown user -1", e.getMessage());
		}

		// Calls the player reference that the server received in the first join, so the test
		// drives a call from the server side back to the client.
		game.player.scoreOneway(42);
		assertTrue(player.scored.await(10, TimeUnit.SECONDS));
		assertEquals(42, player.score);
	}

	@Test(timeout = 30000)
	public void overloadsAndInvokeLater() throws Exception {
		Game remote = (Game) client.getObject(new ObjectURL("127.0.0.1:" + port, "game"));
		// The argument type picks the overload: an int gives "points 3", a String gives "player
		// bob".
		assertEquals("points 3", remote.score(3));
		assertEquals("player bob", remote.score("bob"));
		assertEquals(4, remote.invokeLaterCount("four"));
	}

	@Test(timeout = 30000)
	public void missingObjectAndRefusedLane() throws Exception {
		try {
			client.getObject(new ObjectURL("127.0.0.1:" + port, "nothing"));
			fail();
		} catch (ORBException e) {
			// The lane connects, but no object is bound under "nothing".
			assertTrue(e.getMessage(), e.getMessage().startsWith("Object Not Found"));
		}
		try {
			// The lane name itself is not accepted, so the call fails before any object lookup.
			client.getObject(new ObjectURL(new LaneAddress("127.0.0.1:" + port, "_NONE_"), "game"));
			fail();
		} catch (NetException e) {
			assertEquals("connect refused", e.getMessage());
		}
	}

	@Test(timeout = 30000)
	public void closedConnectionEndsPendingAndLaterCalls() throws Exception {
		final Game remote = (Game) client.getObject(new ObjectURL("127.0.0.1:" + port, "game"));
		final Throwable[] failure = new Throwable[1];
		Thread caller = new Thread() {
			public void run() {
				try {
					remote.waitForEnd();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		caller.start();
		// Waits until the call is inside waitForEnd on the server, so it is really pending when
		// the connection drops.
		assertTrue(game.waiting.await(10, TimeUnit.SECONDS));
		// Disposing the server's lanes closes the connection under the pending call.
		serverLanes.dispose();
		caller.join(10000);
		// The pending call fails with ORBRuntimeException, and so does a later call on the same
		// proxy.
		assertTrue(failure[0] instanceof ORBRuntimeException);
		try {
			remote.pingOneway("after close");
			fail();
		} catch (ORBRuntimeException e) {
		}
	}
}
