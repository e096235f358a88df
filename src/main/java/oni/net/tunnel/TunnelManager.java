/*
 * Contract for creating or opening Tunnels over a Connection to an InetPoint, and for shutting
 * down.
 */
package oni.net.tunnel;

import lane.net.InetPoint;
import lane.net.NameKey;

public interface TunnelManager {

	NameKey getType();

	Tunnel createTunnel(Connection connection, InetPoint point);

	Tunnel openTunnel(Connection connection, InetPoint point);

	void shutdown();
}
