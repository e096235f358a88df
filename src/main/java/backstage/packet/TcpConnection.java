/*
 * A Connection over one TCP socket, either dialed from a host and port or wrapped around a socket
 * that is already accepted. connect opens the socket if there is none, then sets TCP_NODELAY, the
 * send and receive buffer sizes and SO_KEEPALIVE, and creates buffered streams sized to those
 * buffers. getInputStream and getOutputStream return null until connect has run. Non-positive
 * arguments get defaults: a connect timeout of 5000 ms, a send buffer of 32767 and a receive
 * buffer of 16383.
 */
package backstage.packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import oni.log.Log;
import oni.net.tunnel.Connection;
import oni.net.tunnel.ConnectionException;
import onix.util.Externalizer.StreamMarker;

public class TcpConnection implements Connection {
	static Log log = Log.getLogger(TcpConnection.class);

	protected InputStream input;
	protected OutputStream output;
	protected String host;
	protected int port;
	protected int connectTimeout;
	protected int sendBufferSize;
	protected int receiveBufferSize;
	protected boolean tcpNoDelay;
	protected Socket socket;

	public TcpConnection(String remoteHost, int remotePort, int connectTimeout, int sendBufferSize, int receiveBufferSize, boolean tcpNoDelay){
		this.host=remoteHost;
		this.port=remotePort;
		this.connectTimeout=(connectTimeout<=0)?5000:connectTimeout;
		this.sendBufferSize=(sendBufferSize<=0)?32767:sendBufferSize;
		this.receiveBufferSize=(receiveBufferSize<=0)?16383:receiveBufferSize;
		this.tcpNoDelay=tcpNoDelay;
	}

	/**
	 * For an accepted socket, host, port and connectTimeout stay unset, and connect skips the dial
	 * loop because socket is already non-null.
	 */
	public TcpConnection(Socket socket, int sendBufferSize, int receiveBufferSize, boolean tcpNoDelay){
		this.socket=socket;
		this.sendBufferSize=(sendBufferSize<=0)?32767:sendBufferSize;
		this.receiveBufferSize=(receiveBufferSize<=0)?16383:receiveBufferSize;
		this.tcpNoDelay=tcpNoDelay;
	}

	@Override
	public void connect() throws ConnectionException {
		// A retry count of 0 means one attempt, and its failure throws at once.
		connect(0);
	}

	@Override
	public void connect(int retryCount) throws ConnectionException {
		//Socket
		if(socket==null){
			// With retryCount N > 0, a failed attempt is retried after 200 ms, and each pass
			// decrements N. Once N reaches 0, the next failure throws.
			while(true){
				long last=0;
				if(retryCount!=0){	last=System.currentTimeMillis(); }

				try {
					socket=openSocket(host, port, connectTimeout);
				} catch(IOException e){
					// With retries left, a failure throws at once if the failed attempt itself
					// took longer than max(connectTimeout/100, 200) ms. For example, with a
					// connectTimeout of 5000, 5000/100 = 50, so the limit is 200 ms, and a refusal
					// after 10 ms leads to a retry.
					long now=(retryCount!=0)?System.currentTimeMillis():0;
					long retry=(retryCount!=0)?Math.max(connectTimeout/100, 200):200;
					if(retryCount==0 || now>last+retry){
						throw new ConnectionException("can't open socket. host="+host+",port="+port+",connectTimeout="+connectTimeout+",os="+System.getProperty("os.name"), e);
					}
				}

				if(socket!=null)
					break;

				try {
					Thread.sleep(200);
				} catch(InterruptedException ignored){
				} finally {
					// Clears the interrupt flag, so an interrupt does not cut short the retries or
					// the later socket setup.
					Thread.interrupted();
				}
				--retryCount;
			}
		}

		//TCP_NODELAY
		try{
			socket.setTcpNoDelay(tcpNoDelay);
		} catch(SocketException e){
			throw new ConnectionException("can't set SO_TCPNODELAY", e);
		}

		//SO_SNDBUF
		boolean localHost;
		try{
			InetAddress inet=socket.getInetAddress();
			if(inet==null)
				throw new ConnectionException("can't get inetaddress");

			String host=inet.getHostAddress();
			if(host==null)
				throw new ConnectionException("can't get hostaddress");
			localHost=host.equals("127.0.0.1");
			sendBufferSize=localHost?16383:sendBufferSize;

			socket.setSendBufferSize(sendBufferSize);
		} catch(SocketException e){
			throw new ConnectionException("can't set send buffer size", e);
		}

		//SO_RCVBUF
		try{
			receiveBufferSize=localHost?16383:receiveBufferSize;
			socket.setReceiveBufferSize(receiveBufferSize);
		} catch(SocketException e){
			throw new ConnectionException("can't set receive buffer size", e);
		}

		//SO_KEEPALIVE
		try {
			socket.setKeepAlive(true);
		} catch(SocketException e){
			throw new ConnectionException("can't set keep alive", e);
		}

		//Streams
		try {
			// The output stream is a BufferedSendStream, so bytes reach the socket only on flush
			// or when the buffer fills.
			output=openOutput(socket, sendBufferSize);
			input=openInput(socket, receiveBufferSize);
		} catch (IOException e){
			throw new ConnectionException("can't get stream "+e);
		}
	}

	protected Socket openSocket(String host, int port, int connectTimeout) throws IOException {
		return SocketConnector.connect(host, port, connectTimeout);
	}

	protected InputStream openInput(Socket socket, int buffer) throws IOException {
		return new BufferedInputStream(socket.getInputStream(), buffer);
	}

	protected OutputStream openOutput(Socket socket, int buffer) throws IOException {
		return new BufferedSendStream(socket.getOutputStream(), buffer);
	}

	@Override
	public void disconnect(){
		try {
			if(socket!=null)
				socket.close();
		} catch(IOException e){
		}
	}

	@Override
	public InputStream getInputStream(){
		return input;
	}

	@Override
	public OutputStream getOutputStream(){
		return output;
	}

	@Override
	public String getName(){
		InetAddress ina=socket.getInetAddress();
		return ina!=null?ina.getHostAddress():"not connected";
	}

	@Override
	public void setReadTimeout(int millis){
		try{
			// Any failure here is ignored, including one thrown when there is no socket yet.
			socket.setSoTimeout(millis);
		} catch(Exception e){
		}
	}

	/**
	 * A BufferedOutputStream tagged with StreamMarker, so code that checks for that interface can
	 * recognize the socket's send stream.
	 */
	public static class BufferedSendStream extends BufferedOutputStream implements StreamMarker {
		public BufferedSendStream(OutputStream s, int size){
			super(s,size);
		}
	}
}
