/*
 * Builds PlainTunnel instances that all share settings read once from the PlainTunnel.*
 * configuration keys in the constructor. createTunnel and openTunnel do the same thing: each call
 * makes a new, unconnected tunnel on the given connection. The receive timeout passes through
 * unchanged, so PlainTunnel turns a non-positive value into 200 ms.
 */
package backstage.packet;

import lane.net.InetPoint;
import lane.net.NameKey;
import lane.net.NetConfig;
import oni.net.tunnel.Connection;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelManager;
import oni.net.type.PlainTunnelType;

public class PlainTunnelFactory implements TunnelManager {
	private boolean keepAlive=false;
	private int keepAlivePeriod=15000;
	private boolean statsEnabled=false;
	private int receiveTimeout;
	private int idleTimeout;

	public PlainTunnelFactory(NetConfig conf){
		receiveTimeout=conf.getInt("PlainTunnel.RECEIVE_TIMEOUT");
		idleTimeout=conf.getInt("PlainTunnel.IDLE_TIMEOUT");
		keepAlive=conf.getBoolean("PlainTunnel.DO_KEEP_ALIVE");
		keepAlivePeriod=conf.getInt("PlainTunnel.KEEP_ALIVE_PERIOD");
		// A non-positive keep-alive period falls back to 15000 ms.
		keepAlivePeriod=(keepAlivePeriod>0)?keepAlivePeriod:15000;

		int pool=conf.getInt("PlainTunnel.THREAD_POOL_NUM");
		if(pool>0){
		}
		statsEnabled=conf.getBoolean("PlainTunnel.STATS_SIZE_ENABLED");
	}

	@Override
	public Tunnel createTunnel(Connection connection, InetPoint remote) {
		return new PlainTunnel(connection, remote, receiveTimeout, idleTimeout, keepAlive, keepAlivePeriod, statsEnabled);
	}

	@Override
	public Tunnel openTunnel(Connection connection, InetPoint remote) {
		return new PlainTunnel(connection, remote, receiveTimeout, idleTimeout, keepAlive, keepAlivePeriod, statsEnabled);
	}

	@Override
	public NameKey getType() {
		return new PlainTunnelType();
	}

	@Override
	public void shutdown() {
	}
}
