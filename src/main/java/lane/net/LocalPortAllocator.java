/*
 * Opens one UDP socket on an ephemeral port on first use and returns its port on every call; the
 * socket stays open, keeping the port held.
 */
package lane.net;

import java.net.DatagramSocket;
import java.net.SocketException;

class LocalPortAllocator {
	private static DatagramSocket socket;

	public static int allocateLocalPort() {
		synchronized (LocalPortAllocator.class) {
			if (socket == null) {
				try {
					socket = new DatagramSocket();
				} catch (SocketException e) {
					throw new RuntimeException(e.getMessage());
				}
			}
			return socket.getLocalPort();
		}
	}
}
