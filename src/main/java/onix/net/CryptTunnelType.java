/*
 * Adds nothing to NameKey beyond its own class and a public no-arg constructor.
 */
package onix.net;

import lane.net.NameKey;

/**
 * Name of the CryptTunnel type; peers create it from its class name.
 */
public class CryptTunnelType extends NameKey {

	public CryptTunnelType() {
	}
}
