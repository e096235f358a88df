package oni.net.tunnel;

/**
 * Receives the packets and tunnels reported by a Tunnel.
 */
public interface TunnelEventListener {

	void onPacket(Packet packet);

	void onTunnel(Tunnel tunnel);
}
