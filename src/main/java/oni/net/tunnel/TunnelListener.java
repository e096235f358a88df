/*
 * Callback interface that is handed a Tunnel through onTunnel.
 */
package oni.net.tunnel;

public interface TunnelListener {

	void onTunnel(Tunnel tunnel);
}
