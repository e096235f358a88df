/*
 * Carries a mailbox message as a size-bounded stream plus sender and receiver ids; the decoded
 * Message is attached later through setData.
 */
package lane.net;

import java.io.InputStream;

public class MailBoxData extends StreamMessage {
	int senderId;
	int receiverId;
	Message data;
	InetPoint sourcePoint;

	public MailBoxData(int from, int to, InputStream stream, int size) {
		super(stream, size);
		this.senderId = from;
		this.receiverId = to;
	}

	public void setData(Message data) {
		this.data = data;
	}

	/**
	 * Needs setData first, since data stays null until then.
	 */
	public byte[] toBytes () {
		return data.toBytes();
	}

	void setSource(InetPoint point) {
		this.sourcePoint = point;
	}

	public String toString() {
		return "<MailBoxData srcInetPoint: " + this.sourcePoint + " senderID: " + this.senderId + " receiverID: " + receiverId + " data: " + this.data + ">";
	}
}
