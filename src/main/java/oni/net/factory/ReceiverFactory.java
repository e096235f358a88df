/*
 * Builds a TcpConnectionServerFactory from the given NetConfig through the ObjectFactory
 * interface.
 */
package oni.net.factory;

import backstage.packet.TcpConnectionServerFactory;

import lane.net.NetConfig;
import lane.net.ObjectFactory;

public class ReceiverFactory implements ObjectFactory {
	public Object createFromConfig(NetConfig config) {
		return new TcpConnectionServerFactory(config);
	}
}
