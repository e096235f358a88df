/*
 * Adds nothing to ClassKey beyond its own class and a public no-arg constructor.
 */
package oni.net.type;

import lane.net.ClassKey;

/**
 * Key of the TCP connections (TcpConnectionFactory, TcpConnectionServer).
 */
public class TCPConnectionType extends ClassKey {

	public TCPConnectionType() {
	}
}
