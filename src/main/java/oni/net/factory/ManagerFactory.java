/*
 * Builds a PlainTunnelFactory from the given NetConfig through the ObjectFactory interface.
 */
package oni.net.factory;

import backstage.packet.PlainTunnelFactory;

import lane.net.NetConfig;
import lane.net.ObjectFactory;

public class ManagerFactory implements ObjectFactory {
	public Object createFromConfig(NetConfig config) {
		return new PlainTunnelFactory(config);
	}
}
