/*
 * Carries a source id, a name and a byte payload, laid out as a short, the name in modified UTF-8
 * behind a two-byte length, a four-byte payload length, then the payload. readFrom(InputStream)
 * takes it all at once. On the incremental path, size gives how many bytes the next
 * readFrom(DataInputStream) call consumes, and phase advances after each call. For name "ab" and 3
 * data bytes, size returns 4, then 6, then 3, then 0.
 */
package backstage.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;

public class LaneConnectPacket extends BasePacket {
	public static final PacketId TYPE = new PacketId(12);
	private int phase = 0;
	private int utfLength = 0;
	private int dataLength = 0;

	private int src;
	private String name;
	private byte[] data;

	public LaneConnectPacket(int src, String name, byte[] data) {
		this.src = src;
		this.name = name;
		this.data = data;
	}

	public LaneConnectPacket() {
	}

	public int getSrc() {
		return src;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}

	public void writeTo(OutputStream os) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeShort(src);
		dos.writeUTF(name);
		dos.writeInt(data.length);
		dos.write(data);
	}

	public void readFrom(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		src = dis.readShort();
		name = dis.readUTF();
		data = readData(dis, dis.readInt());
	}

	private static byte[] readData(DataInputStream dis, int length)
			throws IOException {
		// A negative length is rejected before anything is allocated.
		if (length < 0) {
			throw new IOException("invalid data length: " + length);
		}
		// Reading in chunks of at most 8192 bytes lets the buffer grow only as bytes actually
		// arrive, so a large declared length cannot force a large allocation up front; 20000 bytes
		// are read as 8192, 8192 and 3616.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			dis.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	public PacketId getTypeId() {
		return TYPE;
	}

	public PacketType copy() {
		return new LaneConnectPacket();
	}

	public String toString() {
		return "<LaneConnectPacket src=" + src + " name=" + name + ">";
	}

	public int size() {
		int result;
		switch (this.phase) {
			case 0:
				result = 4;
				break;
			case 1:
				result = (this.utfLength + 4);
				break;
			case 2:
				result = this.dataLength;
				break;
			case 3:
				result = 0;
				break;
			default:
				// Reached when size is asked after a fourth readFrom call, because phase keeps
				// counting past 3.
				throw new RuntimeException();
		}
		return (result);
	}

	public void readFrom(DataInputStream dis)
			throws IOException {
		switch (this.phase) {
			case 0:
				this.src = dis.readShort();
				// The name's length prefix arrives together with src, which is why phase 0 asks
				// for exactly 4 bytes.
				this.utfLength = dis.readUnsignedShort();
				break;
			case 1:
				this.name = readUtf(dis);
				this.dataLength = dis.readInt();
				if (this.dataLength < 0) {
					throw new IOException("invalid data length: " + this.dataLength);
				}
				break;
			case 2:
				this.data = new byte[this.dataLength];
				dis.readFully(this.data);
			default:
				break;
		}
		this.phase += 1;
	}

	/** Decodes modified UTF-8 of the length read in phase 0. */
	public final String readUtf(DataInput in)
			throws IOException {
		char[] charArray = new char[this.utfLength];
		byte[] bArray = new byte[this.utfLength];
		int utfIndex = 0;
		int charI = 0;

		in.readFully(bArray, 0, this.utfLength);

		while (utfIndex < this.utfLength) {
			int b1 = bArray[utfIndex] & 0xFF;
			// The top four bits of the lead byte pick the form: 0 to 7 mean one byte, 12 and 13
			// two bytes, 14 three bytes; continuation-style leads and four-byte leads are
			// rejected.
			switch (b1 >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					utfIndex++;
					charArray[(charI++)] = (char) b1;
					break;
				case 14:
					utfIndex += 3;
					// Stops a sequence that runs past the end of the name before it indexes
					// outside the array.
					if (utfIndex > this.utfLength) {
						throw new UTFDataFormatException();
					}
					int b2 = bArray[(utfIndex - 2)];
					int b3 = bArray[(utfIndex - 1)];
					// Both trailing bytes must have the form 10xxxxxx; the sign they pick up from
					// the byte cast is masked away.
					if (((b2 & 0xC0) != 128) || ((b3 & 0xC0) != 128)) {
						throw new UTFDataFormatException();
					}
					int c = (b1 & 0xF) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F) << 0;
					charArray[(charI++)] = (char) c;
					break;
				case 12:
				case 13:
					utfIndex += 2;
					if (utfIndex > this.utfLength) {
						throw new UTFDataFormatException();
					}
					b2 = bArray[(utfIndex - 1)];
					if ((b2 & 0xC0) != 128) {
						throw new UTFDataFormatException();
					}
					// For the bytes C3 A9 this gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
					charArray[(charI++)] = (char) ((b1 & 0x1F) << 6 | b2 & 0x3F);
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				default:
					throw new UTFDataFormatException();
			}
		}
		// charI counts decoded chars, which is fewer than utfLength whenever multi-byte forms
		// occur.
		return (new String(charArray, 0, charI));
	}
}
