/*
 * Declares a connection that also handles messages and can be closed.
 */
package backstage.listener;

import oni.net.tunnel.Connection;

public interface Handler2 extends Connection {
	public void handle(Message message);
	public void close();

}
