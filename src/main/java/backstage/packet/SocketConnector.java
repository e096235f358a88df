/*
 * Opens a TCP socket with a connect timeout in milliseconds, turning on address reuse where the
 * platform allows it. If the connect fails, it closes the socket before rethrowing.
 */
package backstage.packet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnector {
	/*
	 * realizes connection timeout. 
	 */
	public static Socket connect(String host, int port, int timeout) throws IOException {
		Socket socket=new Socket();
		try {
			socket.setReuseAddress(true);
		} catch (SocketException e){
		}

		try {
			socket.connect(new InetSocketAddress(host,port), timeout);
		} catch (IOException e){
			try { socket.close(); } catch(Exception ig){}
			throw e;
		}
		return socket;
	}
}
