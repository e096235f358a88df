/*
 * Runs tasks on reusable daemon threads. execute takes an idle PoolWorker from the RingBuffer, or
 * makes a new one, and assigns it the task. The worker offers itself back through returnWorker
 * when the task is done. The queue is both the idle list and the lock and wait/notify monitor for
 * every mutable field. busyCount counts workers handed out but not yet returned, and with
 * blockWhenFull set it caps them at maxSize by making obtainWorker wait for a return. A worker
 * refused on return, because the idle list is full or the pool is shut down, lets its thread end.
 */
package backstage.util;

import oni.log.Log;

/**
 * A thread pool that keeps up to maxSize idle worker threads for reuse.
 * When blockWhenFull is set, execute waits while maxSize workers are busy;
 * otherwise a new worker is created whenever no idle one is available.
 */
public class BoundedThreadPool implements Executor {
	static final Log LOG = Log.getLogger(BoundedThreadPool.class);

	private boolean shutdownFlag;

	/**
	 * Statistics read only by logStats: acquisitions, acquisitions that had to wait, and total
	 * milliseconds spent waiting.
	 */
	private int acquireCount;
	private int waitCount;
	private long totalWaitMillis;

	private int busyCount = 0;

	private final int maxSize;

	private final boolean blockWhenFull;

	private final String name;

	private final RingBuffer queue;

  public BoundedThreadPool(final int maxSize, final boolean blockWhenFull, final String name) {
    this.maxSize = maxSize;
    this.blockWhenFull = blockWhenFull;
    this.name = name;
    queue = new RingBuffer(maxSize);
  }

	/**
	 * Call to shutdown and remove thread pool, subsequent calls to execute on 
	 * this pool will throw an exception.
	 */
	public void shutdown() {
		// Only idle workers are terminated here. Busy ones find shutdownFlag set when they call
		// returnWorker, get false and leave their run loop.
		synchronized (queue) {
			shutdownFlag = true;
			while (queue.size() > 0) {
				((PoolWorker) queue.remove()).terminate();
			}
		}
	}

	/**
	 * Executes the given task by assigning it to a thread, when there are no 
	 * available threads the thread pool obeys the blocking rules set when the
	 * thread pool was created. A null runnable is ignored.
	 * 
	 * @param runnable the task to execute.
	 */
	public void execute(final Runnable runnable) {
		if(runnable != null) {
			obtainWorker().assign(runnable);
		} 
	}

	/**
	 * Handles returning the thread to the thread pool. This should only be 
	 * called by a PoolWorker.
	 * 
	 * @param worker the worker to return
	 * @return whether the worker was taken back into the pool
	 */
	boolean returnWorker(final PoolWorker worker) {
		boolean added = false;
		synchronized (queue) {
			if (!shutdownFlag) {
				busyCount--;
				// At most maxSize idle workers are kept, and a refused worker's thread ends.
				// notify wakes one caller blocked in obtainWorker.
				if (queue.size() < maxSize) { 
					queue.add(worker);
					queue.notify();
					added = true;
				}
			}
		}
		return added;
	}

	/**
	 * This method hands a thread out to the program to run. If there are no 
	 * available threads, this will create a new one or wait for one based on
	 * the constructor.
	 * 
	 * @return a worker ready to be assigned a task
	 */
	private PoolWorker obtainWorker() {
		synchronized (queue) {
			if (shutdownFlag) {
				throw new RuntimeException("this ThreadPool is destroyd: " + name);
			}
			
			PoolWorker worker = null;
			boolean waited = false;
			long startMillis;
			
			startMillis = System.currentTimeMillis();
			
			// The test loops because wait can return with no idle worker, for example when another
			// caller took it or on a spurious wakeup. When blockWhenFull is false, or fewer than
			// maxSize workers are busy, a new thread is made instead of waiting. An interrupt is
			// swallowed and the loop waits again.
			while (queue.size() == 0) {
				if(blockWhenFull && busyCount >= maxSize) {
					try {
						queue.wait();
						waited = true;
					} catch (InterruptedException ie) {
					}
				} else {
					worker = new PoolWorker(this, name);
					break;
				}
			}
			
			if (worker == null) {
				worker = (PoolWorker) queue.remove();
			}

			acquireCount++;
			if (waited) {
				waitCount++;
				long waitms = (System.currentTimeMillis() - startMillis);
				totalWaitMillis += waitms;
				if (waitms > 1000L) {
					if(LOG.isWarnEnabled())
						LOG.warn("getThread() waited too long: " + (waitms) + "ms [maxPool=" + maxSize + "]");
					logStats();
				}
			}
			if (acquireCount % 10000 == 0) {
				logStats();
			}
			busyCount++;
			return worker;
		}
	}

	/**
	 * The average guards against division by zero. For example, 3 waits totalling 4500 ms print
	 * 1500ms/wait.
	 */
	private void logStats() {
		if(LOG.isDebugEnabled())
			LOG.debug(new StringBuilder("getThread() get: ").
				append(acquireCount).append(" wait: ").      
				append(waitCount).append(", ").              
				append(totalWaitMillis).append("ms (").      
				append(waitCount != 0 ? totalWaitMillis / waitCount : 0L).
				append("ms/wait) [maxPool=").append(maxSize).
				append("]").
				toString());
	}

	/**
	 * The thread that is used to run the task assigned to this class.
	 */
	private static class PoolWorker extends Thread {
		private Runnable task;
		private boolean stopped;
		private final BoundedThreadPool pool;

		/**
		 * The thread starts at once and idles until assign supplies a task. Being a daemon, an
		 * idle worker never keeps the JVM alive.
		 */
		PoolWorker(final BoundedThreadPool pool, final String name) {
			super(name);
			this.pool = pool;
			setDaemon(true);
			start();
		}

		synchronized void terminate() {
			stopped = true;
			notify();
		}
		
		synchronized void assign(Runnable task) {
			this.task = task;
			notify();
		}
		
		/**
		 * run holds this worker's monitor except inside wait, so assign and terminate can only
		 * proceed while the worker is idle. The pool calls them only on new or idle workers.
		 * Checking task in a loop also covers an assign that arrives before the thread first
		 * reaches wait.
		 */
		public synchronized void run() {
			while (!stopped) {
				while (null == task) {
					try {
						wait();
					} catch (InterruptedException ex) {
						Thread.interrupted(); 
					}
					if (stopped) {
						return;
					}
				}
				
				try {
					// Any Throwable from the task is printed and swallowed so the thread survives.
					// A pending interrupt is cleared so it cannot reach the next task.
					task.run();
				} catch (Throwable t) { 
					t.printStackTrace();
					if(this.isInterrupted()) 
						Thread.interrupted(); // clean interrupt state 
				}
				
				// With task cleared, the inner loop waits for the next assign. If returnWorker
				// refuses the worker, run returns and the thread ends.
				task = null;
				if(!pool.returnWorker(this))
					return;
			}
		}
	}
	
}
