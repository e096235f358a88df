/*
 * Extends NetException directly rather than TunnelException, so handlers of tunnel failures do not
 * catch it.
 */
package oni.net.tunnel;

import lane.net.NetException;

/**
 * A packet is too long to be sent; the tunnel stays usable.
 */
public class PacketTooLongException extends NetException {

	public PacketTooLongException(String message) {
		super(message);
	}
}
