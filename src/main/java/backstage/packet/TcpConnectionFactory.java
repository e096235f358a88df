/*
 * Creates one unconnected TcpConnection for each remote point. It reads the TCPConnection.*
 * settings from the configuration on every open call rather than once. Non-positive values get
 * TcpConnection's own defaults, and connecting is left to the caller.
 */
package backstage.packet;

import lane.net.ClassKey;
import lane.net.InetPoint;
import lane.net.NetConfig;
import oni.net.tunnel.Connection;
import oni.net.tunnel.TunnelProvider;
import oni.net.type.TCPConnectionType;

public class TcpConnectionFactory implements TunnelProvider {
	private NetConfig config;

	public TcpConnectionFactory(NetConfig conf){
		this.config=conf;
	}

	@Override
	public Connection open(InetPoint remote){
		int connectTimeout=config.getInt("TCPConnection.CONNECT_TIMEOUT");
		int sendBufferSize=config.getInt("TCPConnection.SOCKET_SEND_BUFFER_SIZE");
		int receiveBufferSize=config.getInt("TCPConnection.SOCKET_RECEIVE_BUFFER_SIZE");
		boolean tcpNoDelay=config.getBoolean("TCPConnection.SOCKET_TCPNODELAY");

		return new TcpConnection(remote.getHostName(), remote.getPort(), connectTimeout, sendBufferSize, receiveBufferSize, tcpNoDelay);
	}

	@Override
	public ClassKey getType(){
		return new TCPConnectionType();
	}
}
