/*
 * Contract for an endpoint that connects, notifies ConnectionListeners, reports its port and type,
 * and closes.
 */
package oni.net.tunnel;

import lane.net.ClassKey;

public interface Channel {

	public void connect() throws ConnectionException;

	public void addListener(ConnectionListener listener);

	public void close();

	public int getPort();

	public ClassKey getType();
}
