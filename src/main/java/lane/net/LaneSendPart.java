/*
 * Buffers outgoing messages for a Lane and sends them either directly or in batches from a
 * background worker. A message is queued while count is positive or before open() is called, and
 * sent straight to the lane otherwise. When updateSender finds count positive and the lane open,
 * it starts a WorkerThread that waits count milliseconds per tick, drains the queue with
 * lane.sendAll, and drains once more when stopped. A NetException from the worker is kept in error
 * and rethrown by the next send that queues. Locks are taken stateLock before sendLock, and
 * stateLock before threadLock.
 */
package lane.net;

import oni.log.Log;

import backstage.util.WorkerThread;

class LaneSendPart {
	static final Log log = Log.getLogger(LaneSendPart.class);
	private final SendWorker worker;
	private final Object stateLock = new Object();
	private final Object sendLock = new Object();
	private final Object threadLock = new Object();
	private final Lane lane;
	private final MessageQueue queue = new MessageQueue();
	private WorkerThread sendThread;
	private int count;
	private volatile NetException error;
	private volatile boolean opened;

	public LaneSendPart(Lane lane) {
		this.lane = lane;
		this.worker = new SendWorker(this);
	}

	public void start() {
		this.updateSender();
	}

	public void stop() {
		this.stopSender();
	}

	public void send(Message message) {
		synchronized(this.stateLock) {
			synchronized(this.sendLock) {
				// Both paths hold sendLock, so a direct send cannot overtake a batch that sendAll
				// is draining at that moment.
				if(this.isActive() || !this.opened) {
					this.throwPendingError();
					this.queue.put(message);
				} else {
					this.lane.send(message);
				}
			}
		}
	}

	/**
	 * Wraps the stored worker failure in a fresh NetException and clears it, so each stored error
	 * is thrown to one caller only.
	 */
	void throwPendingError() {
		if(this.error != null) {
			NetException ex = new NetException(this.error);
			this.error = null;
			throw ex;
		}
	}

	/**
	 * Set before the flush so later sends can go straight to the lane. A flush failure is only
	 * logged.
	 */
	void open() {
		this.opened = true;
		// queue 中にデータが有ればここで送信する
		try {
			this.flushPending();
		} catch(NetException e) {
			if(log.isWarnEnabled())
				log.warn("error at LaneSendPart opened", e);
		}
	}

	void close() {
		this.stopSender();
	}

	public int getCount() {
		synchronized(this.stateLock) {
			return this.count;
		}
	}

	public boolean isActive() {
		synchronized(this.stateLock) {
			return this.count > 0;
		}
	}

	public void flushPending() throws NetException {
		this.sendAll();
	}

	/**
	 * The worker runs only while count is positive and the lane is open.
	 */
	private void updateSender() {
		synchronized(this.stateLock) {
			if(this.count > 0 && this.lane.isOpen()) {
				this.startSender();
			} else {
				this.stopSender();
			}
		}
	}

	private void startSender() {
		// A second call while the thread exists starts nothing, so repeated updateSender calls
		// stay harmless.
		synchronized(this.threadLock) {
			if(this.sendThread == null) {
				this.sendThread = new WorkerThread(this.worker, "Lane Send");
				this.sendThread.start();
			}
		}
	}

	private void stopSender() {
		synchronized(this.threadLock) {
			if(this.sendThread != null) {
				this.sendThread.stop();
				this.sendThread = null;
			}
		}
	}

	/**
	 * While the lane is closed, messages stay queued. Draining under sendLock keeps a queued
	 * batch ahead of any later direct send.
	 */
	private void sendAll() throws NetException {
		if(this.lane.isOpen()) {
			synchronized(this.sendLock) {
				Message[] messages = this.queue.drainAll();
				if(messages.length > 0)
					this.lane.sendAll(messages);
			}
		}
	}

	private static class SendWorker extends WorkerThread.ConsumableAdapter {
		private final Object lock = new Object();
		private final LaneSendPart owner;

		public SendWorker(LaneSendPart owner) {
			this.owner = owner;
		}

		/**
		 * With count 50 the tick sleeps 50 milliseconds, then sends everything queued meanwhile as
		 * one batch.
		 */
		public void onTick() throws InterruptedException, NetException {
			int count = this.owner.getCount();
			synchronized(this.lock) {
				this.lock.wait(count);
			}
			this.owner.sendAll();
		}

		/**
		 * Only a NetException is kept for send to rethrow; any other exception is just logged.
		 */
		public void onError(Exception e) {
			if(e instanceof NetException)
				this.owner.error = (NetException)e;
			if(log.isWarnEnabled())
				log.warn("Send ManyData from Queue", e);
		}

		/**
		 * A last drain on stop, so messages queued before stopping still go out if the lane is
		 * open.
		 */
		public void onStop() throws NetException {
			this.owner.sendAll();
		}
	}
}
