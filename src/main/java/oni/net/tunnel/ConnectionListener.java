/*
 * Callback interface that is handed a Connection through onConnection.
 */
package oni.net.tunnel;

public interface ConnectionListener {
	void onConnection(Connection conn);
}
