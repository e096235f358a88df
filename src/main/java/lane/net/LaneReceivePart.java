/*
 * Turns a lane's incoming messages into entries of a replaceable MessageQueue and hands them to
 * readers one at a time. dataReceived decodes stream messages, tags every message with its lane
 * and puts it under receiveLock. take blocks under takeLock, while setQueue takes both locks in
 * that order to swap queues. flush and close wake a blocked reader through the queue's interrupt
 * flag, and the closed field decides which exception that reader sees.
 */
package lane.net;

import java.io.IOException;

/**
 * Receiving part of the Lane class.
 */
class LaneReceivePart {
	/**
	 * One factory instance shared by every receive part; it builds the Message that a stream is
	 * decoded into.
	 */
	private static final MessageFactory defaultFactory = new DefaultMessageFactory();
	private final Object takeLock = new Object();
	private final Object receiveLock = new Object();
	private final Lane lane;
	private MessageQueue queue;
	/**
	 * Volatile because close writes it on one thread and the woken reader checks it on another.
	 */
	private volatile boolean closed;
	private MessageFactory messageFactory = defaultFactory;

	LaneReceivePart(Lane lane, MessageQueue queue) {
		this.lane = lane;
		this.queue = queue;
	}

	void open() {
	}

	/**
	 * Wakes a thread blocked in take. Because closed is still false, that thread gets
	 * InterruptedNetException.
	 */
	void flush() {
		synchronized(receiveLock) {
			this.queue.interrupt();
		}
	}

	/**
	 * Holds takeLock rather than receiveLock, so dataReceived can still put while a reader waits.
	 * setQueue waits until a blocked take returns, holding no receiveLock meanwhile, so put,
	 * flush and close can still end that take.
	 */
	Message take() {
		synchronized(this.takeLock) {
			try {
				return this.queue.take();
			} catch(InterruptedException e) {
				// After close, the interrupt flag is cleared and the caller gets a plain "closed"
				// NetException.
				if(this.closed) {
					this.queue.clearInterrupted();
					throw new NetException("lane was closed");
				}
				throw new InterruptedNetException(e);
			}
		}
	}

	void setQueue(MessageQueue newQueue) {
		if(newQueue == null)
			throw new NullPointerException("queue is null");
		synchronized(this.takeLock) {
			synchronized(this.receiveLock) {
				// Pending messages move to the new queue before the swap, so none are lost. Both
				// locks exclude put and take meanwhile.
				this.queue.moveTo(newQueue);
				this.queue = newQueue;
			}
		}
	}

	/**
	 * Size is reused as a status: 0 means decoded, 1 means a read error, 2 means bytes were left
	 * over (this replaces 1).
	 */
	void dataReceived(Message received) {
		if(received instanceof StreamMessage) {
			StreamMessage message = (StreamMessage)received;
			Message data = this.messageFactory.createMessage();
			PacketInputStream in = message.getStream();
			try {
				data.readFrom(in, message.getSize());
				data.setSize(0);
			} catch(IOException ex) {
				System.err.println("[Lane#dataReceived] read error: "+data);
				ex.printStackTrace();
				data.setSize(1);
			}
			int available = in.available();
			if(available != 0) {
				System.err.println("[Lane#dataReceived] remaining bytes: "+available+", "+data);
				Thread.dumpStack();
				data.setSize(2);
			}
			received = data;
		}
		// Every message, decoded or passed through, is tagged with its lane before take can see
		// it.
		received.setLane(this.lane);
		synchronized(this.receiveLock) {
			this.queue.put(received);
		}
	}

	/**
	 * A positive limit turns on timed waits. Zero or negative turns them off.
	 */
	void setLimit(int limit) {
		// A limit of 500 gives 500 ms wait slices and makes an empty slice throw "time out". A
		// limit of zero or less leaves the stored timeout untouched and only clears the flag, so
		// take never receives a zero wait, which Object.wait treats as waiting without end.
		if(limit > 0) {
			this.queue.setTimeout(limit);
			this.queue.setTimedOut(true);
		} else this.queue.setTimedOut(false);
	}

	void close() {
		// Set before the interrupt so the woken take reports closure.
		this.closed = true;
		synchronized(this.receiveLock) {
			this.queue.onLaneClosed(this.lane);
			this.queue.interrupt();
		}
	}
}
