/*
 * Contract for a link to a remote InetPoint that sends Packets, reports events to the listener set
 * by setListener, checks idleness and closes.
 */
package oni.net.tunnel;

import lane.net.InetPoint;
import lane.net.NameKey;

public interface Tunnel {

	InetPoint getRemotePoint();

	void send(Packet packet) throws java.io.NotSerializableException;

	void setListener(TunnelEventListener listener);

	void connect() throws TunnelException;

	void checkIdle() throws IdleTimeoutException;

	void close();

	boolean isConnected();

	NameKey getType();
}
