/*
 * Timer task that interrupts a stored thread when it fires. cancel drops the thread so a late run
 * does nothing.
 */
package backstage.util;

import java.util.TimerTask;

public class InterruptTask extends TimerTask {

	private volatile Thread thread;
	
	public InterruptTask(Thread thread) {
		this.thread = thread;
	}
	
	@Override
	public void run() {
		Thread t = this.thread;
		if(t != null)
			t.interrupt();
	}

	@Override
	public boolean cancel() {
		boolean result = super.cancel();
		this.thread = null;
		return result;
	}

}
