/*
 * A blocking FIFO of Message objects guarded by one monitor, either the queue itself or a lock
 * object shared with other queues. Producers put and notify. take waits in slices of timeout
 * milliseconds and checks three volatile flags between slices: interrupted ends the wait at once,
 * timedOut turns an empty slice into an exception, and closed returns null. The flags change only
 * while the lock is held.
 */
package lane.net;

import java.util.LinkedList;

public class MessageQueue {
	
	private volatile boolean closed;
	private volatile boolean timedOut;
	private volatile boolean interrupted;
	
	/**
	 * Milliseconds per wait slice in take; 100 until setTimeout changes it.
	 */
	private volatile int timeout = 100;
	private final LinkedList queue = new LinkedList();
	
	private final Object lock;
	
	public MessageQueue() {
		lock = this;
	}
	
	/**
	 * Queues built with the same lock share one monitor, so a notifyAll from any of them wakes
	 * waiters on all of them.
	 */
	public MessageQueue(Object lock) {
		this.lock = lock;
	}

	
	public void onLaneClosed(Lane lane) {
	}
	
	public void put(Message msg) {
		synchronized (lock) {
			queue.add(msg);
			lock.notifyAll();
		}
	}
	
	/**
	 * Blocks until a message is queued. Returns null only when closed with an empty queue. Throws
	 * InterruptedException when interrupted or timed out with nothing queued. It never clears the
	 * interrupted flag; only clearInterrupted does.
	 */
	public Message take() throws InterruptedException {
		synchronized (lock) {
			while(!interrupted && queue.size() == 0) {
				if (closed) return null;
				// Wakes at least every timeout ms. setClosed and setTimedOut do not notify, so
				// this periodic wake is what lets the loop see them.
				lock.wait(timeout);
				if (timedOut && queue.size() == 0) {
					throw new InterruptedException("time out");
				}
			}
			// Reached after an interrupt: queued messages are still handed out first, and only an
			// empty queue throws.
			if (interrupted && queue.size() == 0) {
				throw new InterruptedException("interrupted");
			}
			return (Message) queue.removeFirst();
		}
	}
	
	public Message[] drainAll() {
		synchronized (lock) {
			int size = queue.size();
			Message[] ret = new Message[size];
			queue.toArray(ret);
			queue.clear();
			return ret;
		}
	}
	
	public void moveTo(MessageQueue target) {
		if (target == this) return;
		synchronized (lock) {
			// The count is fixed first, so messages move to target in FIFO order and this queue ends
			// empty.
			for(int i=queue.size();i > 0;i--) target.put((Message) queue.remove(0));
		}
	}
	
	public void setClosed(boolean closed) {
		synchronized (lock) {
			this.closed = closed;
		}
	}
	
	public void setTimedOut(boolean timedOut) {
		synchronized (lock) {
			this.timedOut = timedOut;
		}
	}
	
	public void interrupt() {
		synchronized (lock) {
			interrupted = true;
			lock.notifyAll();
		}
	}
	
	/**
	 * Returns whether an interrupt was pending and resets it, so each interrupt is reported once.
	 */
	public boolean clearInterrupted() {
		boolean ret = false;
		synchronized (lock) {
			if (interrupted) {
				ret = true;
				interrupted = false;
			}
		}
		return ret;
	}
	
	
	public void setTimeout(int timeout) {
		synchronized (lock) {
			this.timeout = timeout;
		}
	}
	
}
