/*
 * Carries a source and a destination id as two big-endian shorts, four bytes in all. On the
 * DataInputStream path, size reports 4 until one readFrom has run and then 0, which marks the
 * packet complete.
 */
package backstage.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;

public class LaneConnectOkPacket extends BasePacket {
	public static final PacketId TYPE = new PacketId(13);
        /**
         * Counts incremental reads; size only checks whether it is zero.
         */
        private int readCount = 0;

	private int src;
	private int dst;

	public LaneConnectOkPacket(int src, int dst) {
		this.src = src;
		this.dst = dst;
	}

	public LaneConnectOkPacket() {
	}

	public int getSrc() {
		return src;
	}

	public int getDst() {
		return dst;
	}

	public void writeTo(OutputStream os) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeShort(src);
		dos.writeShort(dst);
	}

	public void readFrom(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		// readShort sign-extends both fields, so values above 32767 come back negative.
		src = dis.readShort();
		dst = dis.readShort();
	}

	public PacketType copy() {
		// A blank instance for the reader to fill, not a copy of src and dst.
		return new LaneConnectOkPacket();
	}

	public PacketId getTypeId() {
		return TYPE;
	}

	public String toString() {
		return "<LaneConnectOKPacket src=" + src + " dst=" + dst + ">";
	}

        public int size () {
            return (readCount == 0) ? 4 : 0;
        }

        public void readFrom (DataInputStream dis) throws IOException {
            src = dis.readShort ();
            dst = dis.readShort ();
            readCount++;
        }
}
