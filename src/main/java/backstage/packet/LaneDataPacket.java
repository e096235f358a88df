/*
 * Carries one Message between two 16-bit ids. The wire form is three StreamTool packed ints (src,
 * dst, payload size) followed by the payload. The payload is written through the thread's
 * LimitOutputStream, reset to that size and padded up to it. readFrom(InputStream) reads the
 * header at once, while the incremental path takes header bytes one at a time and then the
 * payload. Instances cycle through a one-slot per-thread pool: dispose clears the read state and
 * parks the instance, and copy hands it out again.
 */
package backstage.packet;

import backstage.util.StreamTool;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import lane.net.Message;
import lane.net.StreamMessage;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;
import oni.net.tunnel.PacketTypes;

public class LaneDataPacket extends BasePacket {
    /**
     * Holds at most one parked packet per thread; returnToPool overwrites any packet already
     * there.
     */
    private static final ThreadLocal pool = new ThreadLocal();

    static LaneDataPacket takeFromPool () {
        LaneDataPacket packet = (LaneDataPacket) pool.get ();
        // Clearing the slot keeps one instance from being handed out twice.
        pool.set (null);
        return packet;
    }

    static void returnToPool (LaneDataPacket packet) {
        pool.set (packet);
    }

    public static final PacketId TYPE = new PacketId (11);
    private int srcValue = 0;
    private int dstValue = 0;
    private int phase = 0;
    private int length = 0;
    private short src;
    private short dst;
    private Message data;

    public LaneDataPacket (int src, int dst, Message data) {
        // Keeps the low 16 bits; writeTo masks with 0xffff, so 40000 goes out as 40000 even though
        // getSrc returns -25536.
        this.src = (short) src;
        this.dst = (short) dst;
        this.data = data;
    }

    public LaneDataPacket () {
    }

    public int getSrc () {
        return (src);
    }

    public int getDst () {
        return (dst);
    }

    public Message getData () {
        return (data);
    }

    public void writeTo (OutputStream os) throws IOException {
        StreamTool.writePackedInt (src & 0xffff, os);
        StreamTool.writePackedInt (dst & 0xffff, os);
        final int size = data.getSize ();
        StreamTool.writePackedInt (size, os);
        LimitOutputStream limited = LimitOutputStream.forCurrentThread ();
        limited.reset (os, size);
        data.writeTo (limited);
        limited.padToLimit ();
    }

    public void readFrom (InputStream is) throws IOException {
        src = (short) StreamTool.readPackedInt (is);
        dst = (short) StreamTool.readPackedInt (is);
        length = StreamTool.readPackedInt (is);
        data = new StreamMessage (is, length);
    }

    public PacketId getTypeId () {
        return TYPE;
    }

    public PacketType copy () {
        // May return a previously disposed instance; dispose does not clear src and dst, which
        // stay until the next read sets them.
        LaneDataPacket packet = takeFromPool ();
        return packet == null ? new LaneDataPacket () : packet;
    }

    public static LaneDataPacket create (int src, int dst, Message data) {
        LaneDataPacket packet = null;
        try {
            // Any exception, including one from a null result or a result of another class, leaves
            // packet null, and the constructor is used instead.
            packet = (LaneDataPacket) PacketTypes.create (TYPE.getId ());
            packet.src = (short) src;
            packet.dst = (short) dst;
            packet.data = data;
        }
        catch (Exception e) {
        }
        return packet != null ? packet : new LaneDataPacket (src, dst, data);
    }

    public void dispose () {
        // Zeroing the phase and the partial values lets the next incremental read start from the
        // first header byte.
        srcValue = 0;
        dstValue = 0;
        phase = 0;
        length = 0;
        this.data = null;
        returnToPool (this);
    }

    public String toString () {
        return ("<LaneDataPacket src=" + src + " dst=" + dst + ">");
    }

    public final int size () {
        int result = 1;
        switch (phase) {
            // Packed ints vary in length, so each header field is fed one byte per call until
            // readPackedIntOffset stops returning a negative value.
            case 0:
            case 1:
            case 2:
                result = 1;
                break;
            case 3:
                result = length;
                break;
            case 4:
                result = 0;
                break;
            default:
                throw new RuntimeException ("invalid phase: " + phase);
        }
        return (result);
    }

    public final void readFrom (DataInputStream dis) throws IOException {
        // each completed header field falls through to the next one
        switch (phase) {
            case 0:
                // The previous partial value is passed back in; a negative return means the field
                // is still incomplete, so phase stays put and size keeps asking for one byte.
                srcValue = StreamTool.readPackedIntOffset (dis, srcValue);
                if (srcValue < 0) break;
                src = (short) srcValue;
                phase += 1;
            case 1:
                dstValue = StreamTool.readPackedIntOffset (dis, dstValue);
                if (dstValue < 0) break;
                dst = (short) dstValue;
                phase += 1;
            case 2:
                length = StreamTool.readPackedIntOffset (dis, length);
                if (length < 0) break;
                // An empty payload is built now, because phase 3 then reports size 0 and the
                // reader may ask for nothing more.
                if (length == 0) data = new StreamMessage (dis, length);
                phase += 1;
                break;
            case 3:
                data = new StreamMessage (dis, length);
                phase += 1;
            default:
                break;
        }
    }

    public void reset () throws IOException {
        // Only stream-backed messages are closed; Messages of other classes are left alone.
        if (data instanceof StreamMessage) ( (StreamMessage) data).close ();
    }

}
