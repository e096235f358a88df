/*
 * Carries packets over one Connection in both directions. connect fetches the streams, then reads
 * in one of two ways: synchronously through PacketReader when the connection is a Handler2, or on
 * a worker thread whose every tick reads one packet. send writes each packet under the output
 * stream's monitor, which the keep-alive and ACK writers also take, so their single bytes never
 * land inside a packet. Received packets go to the listener, or are queued until setListener
 * supplies one. Reserved type bytes are control signals: the keep-alive thread sends 0xff each
 * period and the other side answers 0xfe.
 */
package backstage.packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import backstage.listener.Handler2;
import backstage.listener.Message;
import backstage.util.WorkerThread;
import lombok.SneakyThrows;
import oni.log.Log;
import lane.net.InetPoint;
import lane.net.NameKey;
import oni.net.tunnel.Connection;
import oni.net.tunnel.IdleTimeoutException;
import oni.net.tunnel.Packet;
import oni.net.tunnel.PacketType;
import oni.net.tunnel.PacketTypes;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelEventListener;
import oni.net.tunnel.TunnelException;
import oni.net.type.PlainTunnelType;

public class PlainTunnel implements Tunnel {
	static Log log = Log.getLogger(PlainTunnel.class);

	//streams
	private InputStream input;
	private OutputStream output;

	//reader
	private PacketReader reader;
	/**
	 * Set by setListener and nulled by close's teardown thread while the reader threads read it,
	 * so volatile keeps every thread's view current.
	 */
	private volatile TunnelEventListener handler;
	private WorkerThread consumer;
	private volatile boolean opened;
	private volatile boolean closed;

	//keep alive
	private boolean keepAlive = false;
	private int keepAlivePeriod = 15000;
	private KeepAliveTask keepAliveTask;

	private CountingInputStream inputWrapper;
	private CountingOutputStream outputWrapper;

	//stats
	private int sentCount;

	private int receivedCount;
	/**
	 * Guards handler, pendingPackets and receivedCount together, so each packet is either
	 * delivered or queued, and setListener's replay cannot interleave with new arrivals.
	 */
	private Object lock = new Object();
	/**
	 * Packets that arrived while no listener was set, kept in arrival order until setListener
	 * replays them.
	 */
	private LinkedList pendingPackets = new LinkedList();

	private Connection connection;
	private InetPoint remoteAddress;
	private int soTimeout;
	private final int idleTimeout;
	private boolean statsEnabled;
	/**
	 * Refreshed by every received packet and control byte, and checkIdleTimeout measures silence
	 * from it. Set at construction, so the idle clock runs before the first packet arrives.
	 */
	private volatile long lastReceiveTime;

	protected PlainTunnel(Connection connection, InetPoint remoteAddress, int timeout, int idleTimeout, boolean keepAlive, int keepAlivePeriod, boolean statsEnabled) {
		this.connection = connection;
		this.remoteAddress = remoteAddress;
		// A non-positive timeout becomes 200 ms. The value goes to setReadTimeout.
		this.soTimeout = (timeout <= 0) ? 200 : timeout;
		this.idleTimeout = idleTimeout;
		this.keepAlive = keepAlive;
		this.keepAlivePeriod = keepAlivePeriod;
		this.statsEnabled = statsEnabled;
		this.lastReceiveTime = System.currentTimeMillis();
	}

	@Override
	public InetPoint getRemotePoint() {
		return this.remoteAddress;
	}

	@Override
	public synchronized void connect() throws TunnelException {
		// A second call to connect returns without effect, and a closed tunnel cannot be opened
		// again.
		if (closed)
			throw new TunnelException("already closed");
		if (opened)
			return;
			
		try {
			// The read timeout is 60000 ms while the streams are fetched, then 0 (no limit) in the
			// finally, even on failure.
			this.connection.setReadTimeout(60000);
			OutputStream outputStream = connection.getOutputStream();
			InputStream inputStream = connection.getInputStream();

			// The counting wrappers sit next to the connection, so wrapInput and wrapOutput wrap
			// them, and the counts cover bytes on the connection side of any subclass wrapping.
			if (statsEnabled) {
				this.outputWrapper = new CountingOutputStream(outputStream);
				this.inputWrapper = new CountingInputStream(inputStream);
				outputStream = outputWrapper;
				inputStream = inputWrapper;
			}

			output = wrapOutput(outputStream);
			input = wrapInput(inputStream);
		} catch(Exception e){
			throw new TunnelException(e.toString());
		}finally{
			this.connection.setReadTimeout(0);
		}

		// A Handler2 connection gets no reader thread. Its handle call receives the PacketReader,
		// drainLoop consumes whatever input is already available, and the handler is closed, all
		// before connect returns. Any failure disconnects and becomes a TunnelException.
		if(connection instanceof Handler2){
			try {
				Handler2 h2 = (Handler2)connection;
				reader=new PacketReader(input);
				h2.handle(reader);
				reader.drainLoop();
				h2.close();
			} catch(Exception e){
				connection.disconnect();
				throw new TunnelException(e.toString());
			}
		} else {
			// Between packets the consumer thread reads with soTimeout, and readPacket lifts the
			// timeout to 0 while it reads a packet body.
			connection.setReadTimeout(soTimeout);
			ConsumerHandler ch = new ConsumerHandler();
			consumer = new WorkerThread(ch, "PlainTunnel@"+hashCode());
			consumer.start();
		}
		
		if (keepAlive) {
			keepAliveTask = new KeepAliveTask();
			new Thread(keepAliveTask, "KeepAliveTask:"+remoteAddress).start();
		}

		// opened is set only after the reader and keep-alive setup, so isConnected stays false if
		// connect throws.
		opened = true;
		if (log.isDebugEnabled())
			log.debug("[" + this.toString() + "] : opened");
	}

	protected InputStream wrapInput(InputStream inputStream) {
		return inputStream;
	}

	protected OutputStream wrapOutput(OutputStream outputStream) {
		return outputStream;
	}

	@Override
	@SneakyThrows
	public void send(Packet packet) {
		if (closed)
			throw new TunnelException("tunnel is closed");
		this.checkIdleTimeout();

		try {
			// Taking the output stream's monitor keeps each packet whole against other senders and
			// against the keep-alive and ACK writers, which lock the same object.
			synchronized (output) {
				this.writePacket(packet, output);
				sentCount++;
			}
		} catch (NotSerializableException nse) {
			throw nse;
		} catch (IOException ie) {
			throw new TunnelException(ie);
		}
	}

	@Override
	public void checkIdle() throws IdleTimeoutException {
		this.checkIdleTimeout();
	}

	private void checkIdleTimeout() throws IdleTimeoutException {
		// An idleTimeout of 0 or less turns the check off. For example, with idleTimeout 30000 and
		// the last receive 31000 ms ago, 31000 > 30000, so it throws; at exactly 30000 ms it does
		// not.
		if (idleTimeout <= 0 || closed) return;

		long now = System.currentTimeMillis();
		if (now - this.lastReceiveTime > idleTimeout) {
			DateFormat timeFormat = DateFormat.getTimeInstance();
			throw new IdleTimeoutException("[" + connection.getName() + "] idle timeout: now=" + timeFormat.format(new Date(now)) +
			    ",lastrecv=" + timeFormat.format(new Date(this.lastReceiveTime)) + ",timeout=" + idleTimeout);
		}
	}

	protected void writePacket(Packet packet, OutputStream os) throws IOException {
		packet.writeTo(os);
		os.flush();
	}

	protected void readPacket() throws IOException {
		// Waits up to soTimeout for the type byte. A result of -1 means the stream has ended.
		final int type = input.read();
		if (type == -1)
			throw new IOException("stream end");
		//メッセージ
		if (PacketTypes.isReserved(type) == false) {
			// The packet body is read with no timeout, and the timeout is restored afterwards.
			// A body error is printed and ends the reading, as the stream is then mid-packet.
			connection.setReadTimeout(0);
			try {
				dispatchPacket(Packet.read(input, type));
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.toString());
			}
			connection.setReadTimeout(soTimeout);
		} else {
			// 予約済みの型は制御用バイトとなる
			handleControlByte(type);
		}
	}

	@Override
	public void setListener(TunnelEventListener handler) {
		synchronized (lock) {
			this.handler = handler;
			for (Iterator i = pendingPackets.iterator(); i.hasNext();) {
				this.handler.onPacket((Packet) i.next());
			}
			pendingPackets.clear();
		}
	}

	protected void dispatchPacket(final Packet packet) throws IOException {
		final boolean handled;
		try {
			synchronized (lock) {
				receivedCount++;
				lastReceiveTime = System.currentTimeMillis();

				// handled is fixed inside the lock, so the release decision below matches where
				// the packet went.
				handled = handler != null;
				if (handled) {
					handler.onPacket(packet);
				} else {
					pendingPackets.add(packet);
				}
			}
		} catch (Exception e) {
			System.out.println("[PlainTunnel#packetReceived] error");
			e.printStackTrace();
			throw new IOException(e.toString());
		}

		// Every packet is closed after dispatch, but only a packet delivered to a listener is
		// released here. Queued packets are not released.
		try{
			packet.close();
			if(handled)
				packet.release();
		} catch(Exception e){
			System.out.println("[PlainTunnel#packetReceived] readfully error");
			e.printStackTrace();
			throw new IOException(e.toString());
		}
	}

	protected void handleControlByte(int type) {
		receivedCount++;
		lastReceiveTime = System.currentTimeMillis();
		// Any reserved byte counts as traffic for the idle timeout. Only 0xff gets a reply, the
		// 0xfe ACK, and only while the tunnel is open; a failed reply closes the tunnel.
		if (type == 0xff && closed == false) {
			try {
				synchronized (output) {
					output.write((byte) 0xfe); // returns ACK
					output.flush();
					sentCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				close();
			}
		}
	}

	@Override
	public void close() {
		// The closed flag is flipped under the tunnel's monitor, the same one connect holds, so
		// the teardown runs only once even when several threads call close.
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		if (connection != null) connection.disconnect();

		// The teardown runs on a new thread, so the caller does not itself run the listener
		// callback, the stream closes or the consumer stop. The caller may be the consumer thread,
		// reaching here through onStop.
		new Thread() {
			@Override
			public void run() {
				if (handler != null)
					handler.onTunnelClosed(PlainTunnel.this);

				try {
					// wake ends the keep-alive wait, so that loop sees closed and exits. The
					// finally block nulls the fields even when a step throws.
					if (keepAliveTask != null) keepAliveTask.wake();
					if (input != null) input.close();
					if (output != null) output.close();
					if (consumer != null) consumer.stop(60000);
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error("[" + PlainTunnel.this.toString() + "] ", e);
					return;
				} finally {
					PlainTunnel.this.consumer = null;
					PlainTunnel.this.handler = null;
					PlainTunnel.this.connection = null;
					PlainTunnel.this.input = null;
					PlainTunnel.this.output = null;

					if (log.isDebugEnabled())
						log.debug("[" + PlainTunnel.this.toString() + "] : closed");
				}
			}
		}.start();
	}

	@Override
	public boolean isConnected() {
		return opened && !closed;
	}

	@Override
	public String toString() {
		return "<PlainTunnel:" + connection + ">";
	}

	@Override
	public NameKey getType() {
		return new PlainTunnelType();
	}

	/**
	 * Reads packets for the Handler2 path without stalling partway through one. Phase 0 needs one
	 * type byte and phase 1 needs decoder.size() bytes, and a step runs only when
	 * input.available() reports at least that many.
	 */
	private class PacketReader implements Message {
		private PacketType decoder;
		private Object lock = new Object();
		private boolean finished = false;
		private int phase = 0;
		private DataInputStream input;

		PacketReader(InputStream input) {
			this.input = new DataInputStream(input);
		}

		private void drainLoop() throws IOException {
			synchronized(lock) {
				drainAvailable();
				finished=true;
			}
		}

		private void drainAvailable() throws IOException {
			// For example, in phase 1 with decoder.size() 12 and only 8 bytes available, the loop
			// stops and the phase is kept.
			while(expectedBytes()<=input.available()){
				readStep();
			}
		}

		public final int expectedBytes() {
			int expectedBytes;
			switch(phase){
			case 0:
				expectedBytes=1;
				break;
				
			case 1:
				expectedBytes=decoder.size();
				break;
				
			default:
				throw new RuntimeException("invalid phase");
			}
			return expectedBytes;
		}

		private final void readStep() throws IOException {
			switch(phase){
			case 0:{
				int peek=input.readUnsignedByte();
				// Here a type byte counts as a packet when PacketTypes.create returns a decoder
				// for it, rather than by isReserved as in readPacket. A null result sends the byte
				// to handleControlByte.
				if((decoder=PacketTypes.create(peek))!=null){
					phase=1;
				}else{
					handleControlByte(peek);
				}}
				break;

			case 1:{
				decoder.readFrom(input);
				// A decoder may take several steps. When size() reaches 0 the packet is complete,
				// so it is dispatched and the reader goes back to phase 0.
				if(decoder.size()==0){
					Packet p=Packet.create(decoder);
					dispatchPacket(p);
					phase=0;
				}}
				break;
			}
		}
	}

	private class KeepAliveTask implements Runnable {
		private Object lock = new Object();

		private void wake() {
			synchronized (lock) {
				lock.notify();
			}
		}

		private void sendKeepAlive() {
			if (closed == false) {
				try {
					synchronized (output) {
						output.write((byte) 0xff); // sends KeepAlive
						output.flush();
						sentCount++;
					}
				} catch (Exception e) {
					close();
				}
			}
		}

		@Override
		public void run() {
			// Sends one keep-alive at once and then one every keepAlivePeriod ms. The wait
			// releases lock so that wake can notify it, and interrupts are ignored, so only the
			// closed flag ends the loop.
			synchronized (lock) {
				while (closed == false) {
					try {
						sendKeepAlive();
						lock.wait(keepAlivePeriod);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private class ConsumerHandler implements WorkerThread.Callback {
		@Override
		public void onStart() {
		}

		@Override
		public void onTick() throws IOException {
			// Each tick reads one packet or control byte. A RuntimeException is printed and the
			// next tick goes on, while an IOException, including the end of the stream, passes on
			// to the WorkerThread.
			try {
				readPacket();
			} catch(RuntimeException e){
				System.out.println("[PlainTunnel#consume] error");
				e.printStackTrace();
				// don't exit the thread on RuntimeException
			}
		}

		@Override
		public void onStop() {
			// The closed flag guards close, so calling it again after a close has begun returns at
			// once.
			PlainTunnel.this.close();
		}

		@Override
		public void onError(Exception e) {
			if (!(e instanceof IOException)) {
				if (log.isWarnEnabled())
					log.warn("Consumable Error", e);
			}
		}
	}
}
