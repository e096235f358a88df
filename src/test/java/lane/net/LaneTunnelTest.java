/*
 * Tests the tunnel, lane and mail classes over real loopback sockets and in memory. acceptedTunnel
 * builds a plain tunnel on the accepted end of a fresh connection and keeps the sockets in fields,
 * which closeSockets closes after each test. Other tests play the remote side by hand on a
 * ServerSocket, or start threads and poll their states to force a set ordering.
 */
package lane.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import backstage.packet.PlainTunnelFactory;
import backstage.packet.TcpConnection;
import oni.net.tunnel.Packet;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelEventListener;
import oni.net.tunnel.TunnelException;
import oni.net.type.PlainTunnelType;

import org.junit.After;
import org.junit.Test;

/** Tunnels, lanes and mail over loopback sockets and in memory. */
public class LaneTunnelTest {

	/**
	 * Null unless a test opened them; closeSockets skips nulls and closes the accepted end first,
	 * then the client, then the server.
	 */
	private ServerSocket server;
	private Socket client, accepted;

	@After
	public void closeSockets() throws Exception {
		for (java.io.Closeable c : new java.io.Closeable[] {accepted, client, server})
			if (c != null) c.close();
	}

	/** A plain tunnel over the accepted end of a loopback connection, not yet connected. */
	private Tunnel acceptedTunnel() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
		// client.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The client connects before accept is called; the pending connection waits in the
		// backlog, so accept returns at once.
		client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		TcpConnection conn = new TcpConnection(accepted = server.accept(), 0, 0, true);
		conn.connect();
		return new PlainTunnelFactory(NetConfig.copyDefault()).openTunnel(conn, new InetPoint("127.0.0.1", 1));
	}

	/**
	 * Drops every packet and closing event, for tests that only check counts and connection state.
	 */
	private static final TunnelEventListener IGNORING = new TunnelEventListener() {
		public void onPacket(Packet packet) {}
		public void onTunnelClosed(Tunnel tunnel) {}
	};

	@Test(timeout = 10000)
	public void plainTunnelIsConnectedWhileOpen() throws Exception {
		Tunnel tunnel = acceptedTunnel();
		// A tunnel freshly opened by the factory reports not connected until connect is called.
		assertFalse(tunnel.isConnected());
		tunnel.connect();
		assertTrue(tunnel.isConnected());
		tunnel.close();
		assertFalse(tunnel.isConnected());
	}

	@Test(timeout = 10000)
	public void acceptedTunnelIsMainUntilClosed() throws Exception {
		Tunnel tunnel = acceptedTunnel();
		TunnelManager2 tunnels = new TunnelManager2(new InetPoint("127.0.0.1", 1), null, IGNORING);
		tunnels.acceptTunnel(tunnel);
		// Accepting registers the tunnel with the manager, and closing the manager then closes
		// that tunnel.
		assertEquals(1, tunnels.tunnelCount());
		tunnels.close();
		assertFalse(tunnel.isConnected());
	}

	@Test(timeout = 20000)
	public void failedIdExchangeClosesItsConnection() throws Exception {
		NetConfig config = NetConfig.copyDefault();
		config.setTransportFactory(null);
		final ConnectionAcceptor acceptor = new ConnectionAcceptor(config);
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final InetPoint peer = new InetPoint("127.0.0.1", server.getLocalPort());
		final Throwable[] failure = new Throwable[1];
		// openConnection blocks on the id exchange, so it runs on its own thread while the test
		// acts as the server; failure carries whatever it threw back to the test.
		Thread opener = new Thread() {
			public void run() {
				try {
					acceptor.openConnection(new PlainTunnelType(), peer);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		opener.start();
		accepted = server.accept();
		// kind byte, empty server name, id 0; the peer then ends the exchange without an answer
		new DataInputStream(accepted.getInputStream()).readFully(new byte[7]);
		// Sends end of stream, so the opener's read of the answer finds nothing more.
		accepted.shutdownOutput();
		accepted.setSoTimeout(5000);
		// A return of -1 shows the opener closed its socket after the failed exchange; if it hangs
		// instead, the 5 s timeout fails the read.
		assertEquals(-1, accepted.getInputStream().read());
		opener.join(5000);
		// The message prints the failure, which is null if openConnection returned without
		// throwing.
		assertTrue(String.valueOf(failure[0]), failure[0] instanceof TunnelException);
		acceptor.close();
	}

	@Test(timeout = 10000)
	public void queueChangesWhileReaderWaits() throws Exception {
		// The threads are sequenced by their states: the reader waits inside receive, then a queue
		// change blocks, and only then is a message enqueued. The message must still reach the
		// waiting reader, and the queue change must be able to finish afterwards.
		final Lane lane = new Lane(new LaneAddress("127.0.0.1:1", "game"), null);
		final Message[] taken = new Message[1];
		Thread reader = daemon(new Runnable() {
			public void run() { taken[0] = lane.receive(); }
		});
		while (reader.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
		Thread change = daemon(new Runnable() {
			public void run() { lane.setQueue(new MessageQueue()); }
		});
		while (change.getState() != Thread.State.BLOCKED) Thread.sleep(10);
		final ByteArrayData message = new ByteArrayData();
		message.readFrom(new ByteArrayInputStream(new byte[] {1, 2}), 2);
		daemon(new Runnable() {
			public void run() { lane.enqueue(message); }
		});
		reader.join(3000);
		change.join(3000);
		assertSame(message, taken[0]);
		assertFalse(change.isAlive());
	}

	/**
	 * Daemon threads keep a thread left stuck inside the lane from holding the JVM open after a
	 * failed test.
	 */
	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test(timeout = 10000)
	public void mailCutShortIsRefused() {
		// ten bytes announced, three arrive before the stream ends
		MailBoxData mail = new MailBoxData(1, 2, new ByteArrayInputStream(new byte[3]), 10);
		try {
			// receive must throw NetException; fail() runs only if it returns normally.
			new MailBox(2).receive(mail);
			fail();
		} catch (NetException e) {
		}
		// After the refusal, none of the three bytes that did arrive are kept on the mail.
		assertNull(mail.data);
	}
}
