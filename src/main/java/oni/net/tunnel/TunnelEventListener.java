package oni.net.tunnel;

/**
 * Receives the packets a Tunnel reports, and its closing.
 */
public interface TunnelEventListener {

	void onPacket(Packet packet);

	void onTunnelClosed(Tunnel tunnel);
}
