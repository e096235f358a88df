/*
 * Carries a source and a destination id as two big-endian shorts. After one
 * readFrom(DataInputStream) call the readDone flag turns size from 4 to 0, while
 * readFrom(InputStream) reads the same four bytes without touching the flag.
 */
package backstage.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;

public class LaneDisconnectPacket extends BasePacket {
    public static final PacketId TYPE = new PacketId (15);
    /**
     * Set to 1 by the incremental read and never cleared; the dispose inherited from BasePacket
     * leaves it unchanged.
     */
    private int readDone = 0;

    private int src;
    private int dst;

    public LaneDisconnectPacket (int src, int dst) {
        this.src = src;
        this.dst = dst;
    }

    public LaneDisconnectPacket() {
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
        src = dis.readShort();
        // readShort sign-extends, so ids above 32767 come back negative.
        dst = dis.readShort();
    }

    public PacketId getTypeId() {
        return TYPE;
    }

    public PacketType copy() {
        // Gives a fresh blank instance, so each copy starts with readDone at 0.
        return new LaneDisconnectPacket();
    }

    public String toString() {
        return "<LaneDisconnectPacket src=" + src + " dst=" + dst + ">";
    }

    public int size () {
        return (readDone == 0) ? 4 : 0;
    }

    public void readFrom (DataInputStream dis) throws IOException {
        this.src = dis.readShort ();
        this.dst = dis.readShort ();
        this.readDone = 1;
    }
}
