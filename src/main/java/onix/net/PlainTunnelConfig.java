/*
 * Reads the tunnel settings from a NetConfig once, in the constructor, and hands the same values
 * to every tunnel it makes. createTunnel and openTunnel both build a CryptTunnel with identical
 * arguments, and the reported type is CryptTunnelType. shutdown does nothing, because the only
 * state held is these settings.
 */
package onix.net;

import lane.net.InetPoint;
import lane.net.NameKey;
import lane.net.NetConfig;
import oni.net.tunnel.Connection;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelManager;

public class PlainTunnelConfig implements TunnelManager {

	private int receiveTimeout;
	private int idleTimeout;
	private boolean doKeepAlive = false;
	private int keepAlivePeriod = 15000;
	private boolean statsSizeEnabled = false;

	public PlainTunnelConfig(NetConfig config) {
		this.receiveTimeout = config.getInt("PlainTunnel.RECEIVE_TIMEOUT");
		this.idleTimeout = config.getInt("PlainTunnel.IDLE_TIMEOUT");
		this.doKeepAlive = config.getBoolean("PlainTunnel.DO_KEEP_ALIVE");
		this.keepAlivePeriod = config.getInt("PlainTunnel.KEEP_ALIVE_PERIOD");
		// A zero or negative period falls back to 15000. For example, 0 becomes 15000 while 5000
		// stays 5000.
		this.keepAlivePeriod = this.keepAlivePeriod > 0 ? this.keepAlivePeriod :15000;
		this.statsSizeEnabled = config.getBoolean("PlainTunnel.STATS_SIZE_ENABLED");
	}

	@Override
	public Tunnel createTunnel(Connection connection, InetPoint connectPoint) {
		// Whatever the keys are named, this always builds a CryptTunnel.
		return new CryptTunnel(connection, connectPoint, receiveTimeout, idleTimeout, 
				doKeepAlive, keepAlivePeriod, statsSizeEnabled);
	}

	@Override
	public Tunnel openTunnel(Connection connection, InetPoint connectPoint) {
		return new CryptTunnel(connection, connectPoint, receiveTimeout, idleTimeout, 
					doKeepAlive, keepAlivePeriod, statsSizeEnabled);
	}

	@Override
	public NameKey getType() {

		return new CryptTunnelType();
	}

	@Override
	public void shutdown() {
	}

}
