/*
 * Wraps a PacketType and writes it as its id byte followed by the type's own bytes; read rebuilds
 * one from an id the caller has already consumed, through the PacketTypes registry. Each thread
 * keeps at most one released Packet in a ThreadLocal slot. create takes that packet out of the
 * slot before reusing it, so the same pooled object is not handed out twice.
 */
package oni.net.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Packet {
	private static final ThreadLocal pool = new ThreadLocal();
	private PacketType type;

	static Packet obtainPooled() {
		Packet pooled = (Packet)pool.get();
		pool.set(null);
		return pooled;
	}

	static void recycle(Packet packet) {
		pool.set(packet);
	}

	public static Packet create(PacketType type) {
		Packet packet = obtainPooled();
		if(packet != null)
			packet.type = type;
		else
			packet = new Packet(type);
		return packet;
	}

	/**
	 * Disposes the type and parks this object in the thread's slot, replacing any packet already
	 * there; create may hand it out again afterwards.
	 */
	public void release() {
		if(this.type != null) {
			this.type.dispose();
			this.type = null;
		}
		recycle(this);
	}

	public Packet(PacketType type) {
		this.type = type;
	}

	public PacketType getType() {
		return this.type;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(this.type.getTypeId().getId());
		this.type.writeTo(out);
		out.flush();
	}

	/**
	 * The id byte written by writeTo is not read here; the caller passes it in as packetId.
	 */
	public static Packet read(InputStream inputStream, int packetId) throws IOException {
		PacketType packetType = PacketTypes.create(packetId);
		packetType.readFrom(inputStream);
		return Packet.create(packetType);
	}

	public void close() throws IOException {
		this.type.reset();
	}

	public boolean equals(Object o) {
		if(!(o instanceof Packet))
			return false;
		Packet other = (Packet)o;
		return this.type.equals(other.type);
	}

	public String toString() {
		return "{Packet="+this.type+"}";
	}
}
