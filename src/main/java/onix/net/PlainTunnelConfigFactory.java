/*
 * Builds a PlainTunnelConfig from the given NetConfig for config-driven object creation.
 */
package onix.net;

import lane.net.NetConfig;
import lane.net.ObjectFactory;

public class PlainTunnelConfigFactory implements ObjectFactory {

	@Override
	public Object createFromConfig(NetConfig config) {
		return new PlainTunnelConfig(config);
	}

}
