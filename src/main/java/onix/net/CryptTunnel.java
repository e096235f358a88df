/*
 * Extends the plain tunnel by wrapping its input and output streams in scrambling streams, both
 * keyed by the same string. The constructor passes every setting unchanged to the parent, and the
 * tunnel reports CryptTunnelType as its type.
 */
package onix.net;

import backstage.packet.PlainTunnel;
import backstage.util.cipher.ScrambledInputStream;
import backstage.util.cipher.ScrambledOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

import lane.net.InetPoint;
import lane.net.NameKey;
import oni.net.tunnel.Connection;
import oni.net.tunnel.Tunnel;

public class CryptTunnel extends PlainTunnel implements Tunnel {

	/**
	 * The same key feeds both wrapInput and wrapOutput, and nothing in this class changes it after
	 * construction.
	 */
	private String key = "CHANGE_ME";

	protected CryptTunnel(Connection connection, InetPoint endPoint,
			int receiveTimeout, int idleTimeout, boolean doKeepAlive,
			int keepAlivePeriod, boolean statsSizeEnabled) {
		super(connection, endPoint, receiveTimeout, idleTimeout, doKeepAlive,
				keepAlivePeriod, statsSizeEnabled);		
	}
	
	@Override
	protected InputStream wrapInput(InputStream toWrap) {
		return new ScrambledInputStream(toWrap, key);
	}

	@Override
	protected OutputStream wrapOutput(OutputStream toWrap) {
		return new ScrambledOutputStream(toWrap, key);
	}


	@Override
	public NameKey getType() {
		return new CryptTunnelType();
	}

}
