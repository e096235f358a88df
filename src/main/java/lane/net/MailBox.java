package lane.net;

import java.io.IOException;

public class MailBox {
	private static MessageFactory defaultFactory = new DefaultMessageFactory();
	Object lock = new Object();
	Object receiveLock = new Object();
	MessageQueue queue = new MessageQueue();
	boolean receivable = false;
	private MessageFactory messageFactory = defaultFactory;
	int id;

	MailBox(int id) {
		this.id = id;
	}

	/**
	 * A read error is printed and thrown as a NetException; nothing is attached. Data is queued
	 * only when receivable, but it is always returned.
	 */
	protected Message receive(MailBoxData mdata) {
		Message data = this.messageFactory.createMessage();
		try {
			data.readFrom(mdata.getStream(), mdata.getSize());
		} catch(IOException ex) {
			System.out.println("[MailBox#dataReceived] read error:" + data);
			ex.printStackTrace();
			throw new NetException(ex);
		}
		mdata.setData(data);
		synchronized(this.lock) {
			if(receivable) {
				this.queue.put(mdata);
			} else {
				System.err.println("this mailbox is not receivable. id = " + this.id + " receiveddata: " + mdata);
			}
		}
		return data;
	}
}
