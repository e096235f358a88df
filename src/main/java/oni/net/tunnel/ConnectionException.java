/*
 * Unchecked NetException for setup failures, with an optional cause.
 */
package oni.net.tunnel;

import lane.net.NetException;

/**
 * A Connection or Channel could not be opened or set up.
 */
public class ConnectionException extends NetException {

	public ConnectionException(String message) {
		super(message);
	}

	/**
	 * The cause goes in through initCause because NetException has no message-and-cause
	 * constructor.
	 */
	public ConnectionException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
