/*
 * Listens for TCP connections and hands each one to a single ConnectionListener as a
 * TcpConnection. connect binds the first free port from basePort up to basePort+portAttempts-1 and
 * runs accept on a WorkerThread through ServerSocketAcceptor. Each accepted socket is wrapped and
 * passed to the listener on the accepting thread, or closed if no listener is set. When accept
 * reports an error, the acceptor closes its server socket and reopen binds boundPort again.
 * Defaults apply to out-of-range arguments: a base port of 16529 when negative, 10 attempts, and
 * an accept timeout of 200 ms.
 */
package backstage.packet;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import backstage.util.WorkerThread;
import oni.log.Log;
import lane.net.ClassKey;
import oni.net.tunnel.Channel;
import oni.net.tunnel.ConnectionException;
import oni.net.tunnel.ConnectionListener;
import oni.net.type.TCPConnectionType;

public class TcpConnectionServer implements Channel {
	static Log log = Log.getLogger(TcpConnectionServer.class);

	protected ConnectionListener listener;
	private int boundPort;
	private WorkerThread listenerThread;
	private int basePort;
	private int portAttempts;
	private int acceptTimeout;
	protected int sendBufferSize;
	protected int receiveBufferSize;
	protected boolean tcpNoDelay;

	public TcpConnectionServer(int basePort, int portAttempts, int acceptTimeout, int sendBufferSize, int receiveBufferSize, boolean tcpNoDelay){
		// A base port of 0 is kept, and ServerSocket then binds any free port, which boundPort
		// records through getLocalPort.
		this.basePort=((basePort<0)?16529:basePort);
		this.portAttempts=((portAttempts<=0)?10:portAttempts);
		this.acceptTimeout=((acceptTimeout<=0)?200:acceptTimeout);
		this.sendBufferSize=(sendBufferSize<=0)?32767:sendBufferSize;
		this.receiveBufferSize=(receiveBufferSize<=0)?16383:receiveBufferSize;
		this.tcpNoDelay=tcpNoDelay;
	}

	@Override
	public void connect() throws ConnectionException {
		ServerSocket serverSocket=null;
		int num=0;
		int port=basePort;
		// For example, with basePort 16529 and 10 attempts, ports 16529 through 16538 are tried in
		// order, and the first bind that succeeds ends the loop.
		for(num=0; num<portAttempts; ++num){
			try {
				port=basePort+num;
				serverSocket=openServerSocket(port);
				boundPort=serverSocket.getLocalPort();
				break;
			} catch(IOException ignore){
			}
		}
		if(serverSocket==null)
			throw new ConnectionException("can't open server socket. port="+port);

		try{
			// Each accept call then waits at most acceptTimeout ms, ending with
			// SocketTimeoutException when no client arrives.
			serverSocket.setSoTimeout(acceptTimeout);
		} catch(SocketException x){
			if(log.isWarnEnabled()) log.warn("can't set timeout to server socket.. ", x);
		}
		if(log.isDebugEnabled()) log.debug("open server socket..  port: "+boundPort);
		listenerThread=new WorkerThread(new ServerSocketAcceptor(serverSocket), "TCPConnectionServer");
		listenerThread.start();
	}

	protected ServerSocket openServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}
	
	public void reopen() {
		ServerSocket serverSocket = null;
		// Tries the same port up to 10 times with a 3000 ms pause after each failed bind, so it
		// gives up after about 30 seconds. A successful bind skips the pause.
		for(int i = 0 ; i < 10;i++){
			try{
				serverSocket = new ServerSocket(boundPort);
				break;
			}catch(IOException ignore){
				if(log.isDebugEnabled()) 
					log.debug("reopen server socket error.. "+i,	ignore); 
			}
			try {
				Thread.sleep(3000);
			}catch(Exception e){}
		}
		if(serverSocket == null){
			if(log.isWarnEnabled()) 
				log.warn("#######can't reopen server socket#######");
		}else {

			try{
				serverSocket.setSoTimeout(acceptTimeout);
			} catch(SocketException x){
				if(log.isWarnEnabled()) log.warn("can't set timeout to server socket.. ", x);
			}
			if(log.isWarnEnabled()) log.warn("reopen server socket..  port: "+boundPort);
			// The new acceptor thread replaces the listenerThread field, so close stops this
			// thread rather than the old one.
			listenerThread=new WorkerThread(new ServerSocketAcceptor(serverSocket), "TCPConnectionServer");
			listenerThread.start();
		}
	}

	@Override
	public void close() {
		if ( listenerThread != null ) {
			try {
				// If stop throws, the field keeps the old thread.
				listenerThread.stop();
				listenerThread=null;
			} catch(Exception e){
				if(log.isWarnEnabled()) log.warn("rised exception at close", e);
			}
		}
	}

	@Override
	public int getPort() {
		return boundPort;
	}

	protected void handleSocket( Socket socket ) {
		if ( listener != null ) {
			if(log.isDebugEnabled()) log.debug("make connection: "+socket);
			TcpConnection con=new TcpConnection(socket, sendBufferSize, receiveBufferSize, tcpNoDelay);
			if(log.isDebugEnabled()) log.debug("accept connection start: "+socket);
			// This runs inside the accept tick, so the next accept waits until onConnection
			// returns.
			listener.onConnection( con );
			if(log.isDebugEnabled()) log.debug("accept connection end: "+socket);
		} else {
			if(log.isDebugEnabled()) log.debug("don't make connection: "+socket);
			try { socket.close(); } catch(Exception ignored){}
		}
	}

	@Override
	public ClassKey getType() {
		return new TCPConnectionType();
	}

	@Override
	public void addListener( ConnectionListener listener ) {
		// Only one listener is kept, and a later call replaces the earlier one.
		this.listener = listener;
	}

	private class ServerSocketAcceptor implements WorkerThread.Callback {
		private ServerSocket serverSocket;

		public ServerSocketAcceptor( ServerSocket socket ) {
			this.serverSocket = socket;
			try {
				serverSocket.setReuseAddress(true);
			} catch(SocketException e){}
		}

		@Override
		public void onStart(){}

		@Override
		public void onTick() throws IOException {
			Socket socket = serverSocket.accept();
			handleSocket( socket );
		}

		@Override
		public void onStop() {
			if(log.isDebugEnabled()) 
				log.debug("SocketAcceptor#close serversocket: "+serverSocket);
			if ( serverSocket != null ) {
				try { serverSocket.close(); }
				catch ( Exception e ) {
					if(log.isWarnEnabled()) 
						log.warn("SocketAcceptor#close serversocket error: "+serverSocket);
				}
				finally { serverSocket = null; }
			}
		}

		@Override
		public void onError(Exception e){
			if(log.isWarnEnabled()) log.warn("error at accept", e);
			// The socket is nulled so that onStop does not close it a second time, before reopen
			// starts a new acceptor.
			if ( serverSocket != null ) {
				try {
					serverSocket.close();
				} catch (IOException e1) {
					if(log.isWarnEnabled()) 
						log.warn("SocketAcceptor#close serversocket error: "+serverSocket);
				}
				serverSocket = null;
			}
			reopen();
		}
	}
}
