/*
 * Builds a TcpConnectionFactory from the given NetConfig through the ObjectFactory interface.
 */
package oni.net.factory;

import backstage.packet.TcpConnectionFactory;

import lane.net.NetConfig;
import lane.net.ObjectFactory;

public class ProcessorFactory implements ObjectFactory {
	public Object createFromConfig(NetConfig config) {
		return new TcpConnectionFactory(config);
	}
}
