/*
 * Facade that forwards execute and shutdown to an Executor. The convenience constructors all end
 * by wrapping a BoundedThreadPool, defaulting to ten pooled threads, no blocking and the name
 * "ThreadPool".
 */
package backstage.util;

public class ThreadPool {

	private final Executor executor;

	public ThreadPool( Executor executor ) {
		this.executor= executor;
	}


	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	public void shutdown() {
		executor.shutdown();
	}


	/**
	 * Default constructor, creates a pool which allows ten threads to be created and does not block.
	 */
	public ThreadPool() {
		this(10);
	}

	/**
	 * Constructor, allows the user to specify the maximum number of threads.
	 *
	 * @param maxSize The maximum number of threads allowed to be created.
	 */
	public ThreadPool(int maxSize) {
		this(maxSize, "ThreadPool");
	}

	/**
	 * Constructor, allows the user to specify the maximum number of threads and the thread name base.
	 *
	 * @param maxSize The maximum number of threads allowed to be created.
	 * @param name    The name base for the thread pool.
	 */
	public ThreadPool(int maxSize, String name) {
		// With blockWhenFull false, maxSize limits only how many idle threads are kept. execute
		// still creates a new thread whenever none is idle.
		this(maxSize, false, name);
	}

	/**
	 * Constructor, allows the user to specify the maximum number of threads, the blocking behavior
	 * and the thread name base.
	 *
	 * @param maxSize      The maximum number of threads allowed to be created.
	 * @param blockWhenFull If this thread pool is to block execute when full.
	 * @param name         The name base for the thread pool.
	 */
	public ThreadPool(int maxSize, boolean blockWhenFull, String name) {
		this(new BoundedThreadPool(maxSize,blockWhenFull,name));
	}


}
