/*
 * Carries one destination id as a big-endian two-byte short. It is read either in one go from a
 * stream or through size and readFrom(DataInputStream), where size asks for 2 bytes before the
 * first read and 0 afterwards.
 */
package backstage.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;

public class LaneConnectNgPacket extends BasePacket {
    public static final PacketId TYPE = new PacketId (14);
    private int readCount = 0;
    private int dst;

    public LaneConnectNgPacket (int dst) {
        this.dst = dst;
    }

    public LaneConnectNgPacket() {
    }

    public int getDst() {
        return dst;
    }

    public void writeTo(OutputStream os) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeShort(dst);
    }

    public void readFrom(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        // readShort sign-extends, so an id written as 40000 comes back as -25536.
        dst = dis.readShort();
    }

    public PacketType copy() {
        // Returns an empty instance; dst is filled in by a later readFrom.
        return new LaneConnectNgPacket();
    }

    public PacketId getTypeId() {
        return TYPE;
    }

    public String toString() {
        return "<LaneConnectNGPacket dst=" + dst + ">";
    }

    public int size () {
        return (readCount == 0) ? 2 : 0;
    }

    public void readFrom (DataInputStream dis) throws IOException {
        dst = dis.readShort ();
        readCount++;
    }
}
