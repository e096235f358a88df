/*
 * Unchecked NetException, built either from a message or from the cause it wraps.
 */
package oni.net.tunnel;

import lane.net.NetException;

/**
 * A tunnel could not be built, opened or used.
 */
public class TunnelException extends NetException {

	public TunnelException(String message) {
		super(message);
	}

	public TunnelException(Throwable cause) {
		super(cause);
	}
}
