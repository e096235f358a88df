/*
 * Extends TunnelException, so a handler for tunnel failures also catches idle timeouts.
 */
package oni.net.tunnel;

/**
 * Nothing was received on a tunnel for longer than its idle timeout.
 */
public class IdleTimeoutException extends TunnelException {

	public IdleTimeoutException(String message) {
		super(message);
	}
}
