/*
 * Adds nothing to NameKey beyond its own class and a public no-arg constructor.
 */
package oni.net.type;

import lane.net.NameKey;

/**
 * Name of the PlainTunnel type; peers create it from its class name.
 */
public class PlainTunnelType extends NameKey {

	public PlainTunnelType() {
	}
}
