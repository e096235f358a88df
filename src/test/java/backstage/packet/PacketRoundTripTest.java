/*
 * Round-trips tunnel packets through their byte form. roundTrip wraps a PacketType in a Packet,
 * writes it, takes the first byte off the stream and hands it to Packet.read along with the
 * stream. It then exposes the stream so the test can check that nothing is left. readInPieces
 * instead drives a bare PacketType by size() and readFrom(), letting the Arriving stream release
 * its bytes in two steps to mimic partial socket reads.
 */
package backstage.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import lane.net.ByteArrayData;
import lane.net.Message;
import oni.net.tunnel.Packet;
import oni.net.tunnel.PacketType;
import oni.net.tunnel.PacketTypes;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each tunnel packet type written by Packet.writeTo reads back whole through Packet.read, and
 * through the step reader when its bytes arrive in pieces.
 */
public class PacketRoundTripTest {

	@BeforeClass
	public static void registerTypes() throws Exception {
		Class.forName("lane.net.LaneManager"); // its static block registers the packet types
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// A position-dependent pattern, so a shifted or truncated copy fails the array
		// comparisons.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
		return b;
	}

	private static Message data(byte[] b) throws Exception {
		ByteArrayData d = new ByteArrayData();
		d.readFrom(new ByteArrayInputStream(b), b.length);
		return d;
	}

	/** Writes the packet, reads it back, and checks the stream is used up once its data is read. */
	private static PacketType roundTrip(PacketType sent, InputStream[] rest) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Packet(sent).writeTo(out);
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		rest[0] = in;
		// in.read() consumes the leading byte before Packet.read is called, and that byte is
		// passed in separately, so the rest of the stream holds only what follows it.
		return Packet.read(in, in.read()).getType();
	}

	@Test(timeout = 10000)
	public void controlPackets() throws Exception {
		InputStream[] rest = new InputStream[1];
		byte[] props = "#LANE PROPRETIES\nObjectName=login\n".getBytes("ISO-8859-1");
		// A negative source and a non-ASCII name check that both the sign and the character
		// encoding survive the trip.
		LaneConnectPacket connect = (LaneConnectPacket) roundTrip(new LaneConnectPacket(-5, "_ORB_\u3042", props), rest);
		assertEquals(-5, connect.getSrc());
		assertEquals("_ORB_\u3042", connect.getName());
		assertArrayEquals(props, connect.getData());
		// Zero available bytes means the body read consumed exactly what writeTo produced, neither
		// less nor more.
		assertEquals(0, rest[0].available());

		LaneConnectOkPacket ok = (LaneConnectOkPacket) roundTrip(new LaneConnectOkPacket(3, -7), rest);
		assertEquals(3, ok.getSrc());
		assertEquals(-7, ok.getDst());

		LaneConnectNgPacket ng = (LaneConnectNgPacket) roundTrip(new LaneConnectNgPacket(9), rest);
		assertEquals(9, ng.getDst());

		LaneDisconnectPacket disconnect = (LaneDisconnectPacket) roundTrip(new LaneDisconnectPacket(-2, 300), rest);
		assertEquals(-2, disconnect.getSrc());
		assertEquals(300, disconnect.getDst());
		assertEquals(0, rest[0].available());
	}

	@Test(timeout = 10000)
	public void dataPackets() throws Exception {
		InputStream[] rest = new InputStream[1];
		// sizes of one, two and three packed bytes
		byte[] small = bytes(100), middle = bytes(300), large = bytes(20000);

		LaneDataPacket one = (LaneDataPacket) roundTrip(LaneDataPacket.create(-3, 200, data(large)), rest);
		assertEquals(-3, one.getSrc());
		assertEquals(200, one.getDst());
		assertArrayEquals(large, one.getData().toBytes());
		assertEquals(0, rest[0].available());

		LaneManyDataPacket many = (LaneManyDataPacket) roundTrip(
				LaneManyDataPacket.create(1, -32768, new Message[] {data(small), data(middle), data(new byte[0])}), rest);
		assertEquals(1, many.getSrc());
		assertEquals(-32768, many.getDst());
		assertEquals(3, many.getData().length);
		assertArrayEquals(small, many.getData()[0].toBytes());
		assertArrayEquals(middle, many.getData()[1].toBytes());
		assertEquals(0, many.getData()[2].toBytes().length);
		assertEquals(0, rest[0].available());
	}

	/** A socket's stream as the step reader sees it: only the bytes that have arrived are available. */
	private static class Arriving extends InputStream {
		final byte[] bytes;
		int pos, arrived;
		Arriving(byte[] bytes) { this.bytes = bytes; }
		/**
		 * Returns -1 past the arrived count, so a step that read more than had arrived would hit
		 * end of stream; the mask keeps each byte in 0..255.
		 */
		public int read() { return pos < arrived ? bytes[pos++] & 0xff : -1; }
		public int available() { return arrived - pos; }
	}

	/** Reads the body as PlainTunnel's reader does: a step only while the bytes it needs are there. */
	private static PacketType readInPieces(PacketType sent, int firstPiece) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sent.writeTo(out);
		Arriving arriving = new Arriving(out.toByteArray());
		DataInputStream in = new DataInputStream(arriving);
		// A fresh, empty packet of the same type id, filled only by the stepped reads below.
		PacketType read = PacketTypes.create(sent.getTypeId().getId());
		// There are two arrivals: the first piece, then the whole packet; after each one, steps
		// run until the next step needs more than has arrived.
		for (int piece : new int[] {firstPiece, arriving.bytes.length}) {
			arriving.arrived = piece;
			while (read.size() > 0 && read.size() <= in.available()) read.readFrom(in);
		}
		// Only a size of zero ends the loop for good, so this shows that every step ran.
		assertEquals(0, read.size());
		return read;
	}

	@Test(timeout = 10000)
	public void packetsArrivingInPieces() throws Exception {
		byte[] small = bytes(10), middle = bytes(300);
		// the first piece holds only the one-byte source id
		LaneDataPacket one = (LaneDataPacket) readInPieces(LaneDataPacket.create(3, 200, data(middle)), 1);
		assertEquals(3, one.getSrc());
		assertEquals(200, one.getDst());
		assertArrayEquals(middle, one.getData().toBytes());

		LaneManyDataPacket many = (LaneManyDataPacket) readInPieces(
				LaneManyDataPacket.create(1, 300, new Message[] {data(small), data(middle)}), 1);
		assertEquals(1, many.getSrc());
		assertEquals(300, many.getDst());
		assertEquals(2, many.getData().length);
		assertArrayEquals(small, many.getData()[0].toBytes());
		assertArrayEquals(middle, many.getData()[1].toBytes());
	}
}
