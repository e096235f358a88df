/*
 * Runs a Callback on its own thread: onStart once, then onTick repeatedly with a yield between
 * calls while running is set, then onStop. start creates a thread only when not already running.
 * stop clears running and interrupts the thread so a blocked tick returns, then joins it unless
 * called from that thread.
 */
package backstage.util;

import java.io.IOException;
import java.io.InterruptedIOException;

import oni.log.Log;
import lane.net.NetException;

/**
 * Helper code for running working threads.
 */
public class WorkerThread implements Runnable {
	static Log log = Log.getLogger(WorkerThread.class);

	private volatile boolean paused;
	private volatile boolean running;
	private volatile Object pauseLock = new Object();
	private volatile int priority = Thread.NORM_PRIORITY;
	private String threadName;
	private volatile Thread thread;
	private volatile Callback callback;

	/**
	 * Constructor, allows naming of the working thread.
	 * 
	 * @param threadName The name of the thread.
	 * @param callback The callback interface that does the actual work.
	 */
	public WorkerThread(Callback callback, String threadName) {
		this.threadName = threadName;
		this.callback = callback;
	}

	/**
	 * Starts the working thread.
	 */
	public synchronized void start() {
		if (!running) {
			thread = new Thread(this, threadName);
			thread.setPriority(priority);
			running = true;
			thread.start();
		}
	}

	public void run() {
		callback.onStart();

		while (running) {
			try {
				synchronized (pauseLock) {
					if (paused) {
						pauseLock.wait();
					}
				}
				callback.onTick();

				Thread.yield();
			} catch (InterruptedException e) {
				// This happens if the thread.interrupt method is called.
				//
				// For example if stop() (or stop(int)) method has been called.
				// interrupt the thread to prematurely allow waits to be
				// notified.
				Thread.yield();
				// Interrupts do not end the loop by themselves. It continues only while running is
				// still set, so an interrupt from stop ends it while a stray one is cleared and
				// ignored.
				Thread.interrupted();
			} catch (InterruptedIOException e){
				Thread.yield();
			} catch (Exception e) {
				// This happens if onTick() throws an Exception
				callback.onError(e);
				running = false;
				break;
			}
		}

		try {
			callback.onStop();
		} catch (Exception e) {
			callback.onError(e);
		}
	}

	public synchronized void stop() {
		stop(0);
	}

	public synchronized void stop(int timeout) {
		if (running) {
			running = false;

			thread.interrupt();
			// Joining the current thread would never return, so stop called from inside a callback
			// only clears running and interrupts. A timeout of 0 or less waits without limit.
			if (thread != Thread.currentThread())
				try {
					if (timeout > 0) {
						thread.join(timeout);
					} else {
						thread.join();
					}
				} catch (InterruptedException e) {
				}
		}
	}

	public interface Callback {

		public void onStart();


		public void onError(Exception e);

		public void onTick() throws IOException, InterruptedException, NetException;
		public void onStop() throws NetException;
	}
	
	
	/**
	 * Base Callback whose hooks do nothing, except onError, which logs at info level. Subclasses
	 * override only the hooks they need.
	 */
	public abstract static class ConsumableAdapter implements Callback {

		@Override
		public void onStart() {
		}

		@Override
		public void onTick() throws InterruptedException, NetException {
		}

		@Override
		public void onStop() throws NetException {
		}

		@Override
		public void onError(Exception e) {
			if (log.isInfoEnabled())
				log.info("ConsumableAdapter", e);
		}
	}
	
}
