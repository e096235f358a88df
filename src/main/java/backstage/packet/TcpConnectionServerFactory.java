/*
 * Creates a new TcpConnectionServer on each getChannel call. It reads the port, port range and
 * accept timeout from the TCPConnectionServer.* keys, and the socket buffer and no-delay settings
 * from the same TCPConnection.* keys the client factory reads, so accepted and dialed connections
 * share them.
 */
package backstage.packet;

import lane.net.NetConfig;
import oni.net.tunnel.Channel;
import oni.net.tunnel.ChannelProvider;

public class TcpConnectionServerFactory implements ChannelProvider {
	private final NetConfig config;

	public TcpConnectionServerFactory(NetConfig conf){
		this.config=conf;
	}

	@Override
	public Channel getChannel(){
		int port=config.getInt("TCPConnectionServer.SERVERSOCKET_PORT");
		int range=config.getInt("TCPConnectionServer.SERVERSOCKET_PORT_RANGE");
		int timeout=config.getInt("TCPConnectionServer.SERVERSOCKET_ACCEPT_TIMEOUT");

		int sendBufferSize=config.getInt("TCPConnection.SOCKET_SEND_BUFFER_SIZE");
		int receiveBufferSize=config.getInt("TCPConnection.SOCKET_RECEIVE_BUFFER_SIZE");
		boolean tcpNoDelay=config.getBoolean("TCPConnection.SOCKET_TCPNODELAY");

		return new TcpConnectionServer(port, range, timeout, sendBufferSize, receiveBufferSize, tcpNoDelay);
	}
}
