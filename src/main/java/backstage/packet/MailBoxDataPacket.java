/*
 * Carries one Message between a sender id and a receiver id, with the same layout and incremental
 * phases as LaneDataPacket. The differences are that payloads are wrapped in MailBoxData together
 * with both ids, and instances are not pooled. Since the only constructor takes no arguments, the
 * ids and data are set only by the two read paths.
 */
package backstage.packet;

import backstage.util.StreamTool;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import lane.net.Message;
import lane.net.MailBoxData;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;

public class MailBoxDataPacket extends BasePacket {

	public static final PacketId TYPE = new PacketId(20);

	private int senderValue = 0;
	private int receiverValue = 0;
	private int phase = 0;
	private int length = 0;

	private int senderId;
	private int receiverId;
	private Message data;

	public MailBoxDataPacket() {
	}

	public Message getData() {
		return data;
	}

	public void writeTo(OutputStream os) throws IOException {
		StreamTool.writePackedInt(senderId, os);
		StreamTool.writePackedInt(receiverId, os);
		final int size = data.getSize();
		StreamTool.writePackedInt(size, os);
		LimitOutputStream limited = LimitOutputStream.forCurrentThread();
		limited.reset(os, size);
		data.writeTo(limited);
		limited.padToLimit();
	}

	public void readFrom(InputStream is) throws IOException {
		// The short cast keeps the low 16 bits and sign-extends, so 40000 becomes -25536.
		senderId = (short) StreamTool.readPackedInt(is);
		receiverId = (short) StreamTool.readPackedInt(is);
		length = StreamTool.readPackedInt(is);
		data = new MailBoxData(senderId, receiverId, is, length);
	}

	public PacketId getTypeId() {
		return TYPE;
	}

	public PacketType copy() {
		return new MailBoxDataPacket();
	}

	public String toString() {
		return "<MailBoxDataPacket" + " senderID=" + senderId + " receiverID="
				+ receiverId + " data=" + data + ">";
	}

	public final int size() {
		int result = 1;
		switch (phase) {
		case 0:
		case 1:
		case 2:
			result = 1;
			break;
		case 3:
			result = length;
			break;
		default:
			// Phase 4 and anything past it report 0 instead of throwing.
			result = 0;
		}
		return (result);
	}

	public final void readFrom(DataInputStream dis) throws IOException {
		// each completed header field falls through to the next one
		switch (phase) {
		case 0:
			senderValue = StreamTool.readPackedIntOffset(dis, senderValue);
			// A negative result means the packed value is still incomplete; the partial value is
			// passed back in on the next call.
			if (senderValue < 0)
				break;
			senderId = (short) senderValue;
			phase += 1;
		case 1:
			receiverValue = StreamTool.readPackedIntOffset(dis, receiverValue);
			if (receiverValue < 0)
				break;
			receiverId = (short) receiverValue;
			phase += 1;
		case 2:
			length = StreamTool.readPackedIntOffset(dis, length);
			if (length < 0)
				break;
			// An empty payload is wrapped now, because phase 3 will report size 0.
			if (length == 0)
				data = new MailBoxData(senderId, receiverId, dis, length);
			phase += 1;
			break;
		case 3:
			data = new MailBoxData(senderId, receiverId, dis, length);
			phase += 1;
		default:
			break;
		}
	}

	public void reset() throws IOException {
		// Only MailBoxData payloads are closed; data is null before any read, and the instanceof
		// test skips it.
		if (data instanceof MailBoxData)
			((MailBoxData) data).close();
	}
}
