/*
 * Carries several Messages between two 16-bit ids in one packet. The wire form is packed src, dst
 * and entry count, then every entry's size, then every payload, each padded to its size through
 * the thread's LimitOutputStream. The incremental reader walks states 0 to 5: it takes the header
 * and sizes one byte at a time, then the summed payload length. Entries come from the data array
 * or, when that is null, from list, which the reads fill. Instances cycle through a one-slot
 * per-thread pool like LaneDataPacket's.
 */
package backstage.packet;

import backstage.util.StreamTool;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import lane.net.Message;
import lane.net.StreamMessage;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;
import oni.net.tunnel.PacketTypes;

public class LaneManyDataPacket extends BasePacket {
    private static final ThreadLocal pool = new ThreadLocal ();

    static LaneManyDataPacket takeFromPool () {
        LaneManyDataPacket packet = (LaneManyDataPacket) pool.get ();
        pool.set (null);
        return packet;
    }

    static void returnToPool (LaneManyDataPacket packet) {
        pool.set (packet);
    }

    public static final PacketId TYPE = new PacketId (16);
    /**
     * 0 to 2 cover the header fields, 3 covers the entry sizes, 4 means all sizes are known, and 5
     * comes after the payload step.
     */
    private int state = 0;
    private int srcValue = 0;
    private int dstValue = 0;
    private int index = 0;
    private ArrayList list;
    /**
     * Sum of all entry sizes, which size reports as one block in state 4.
     */
    private int totalSize;
    private int entrySize;
    private int entryCount;

    private int src;
    private int dst;
    private Message[] data;

    public String
     toString () {
        return
""
+ "<LaneManyDataPacket"
+ " src=" + src
+ " dst=" + dst
+ " size=" + (data != null ? data.length : list != null ? list.size () : 0)
+ ">"
  ;
    }

    public LaneManyDataPacket (int src, int dst, Message[] data) {
        this.src = src;
        this.dst = dst;
        this.data = data;
    }

    public LaneManyDataPacket() {
    }

    public int getSrc() {
            return src;
    }

    public int getDst() {
        return dst;
    }

    public Message[] getData() {
        return data;
    }

    public void writeTo (OutputStream os) throws IOException {
        StreamTool.writePackedInt (src & 0xffff, os);
        StreamTool.writePackedInt (dst & 0xffff, os);
        if (data != null) {
            // All sizes go out before any payload, so a reader knows every length first; getSize
            // is called twice per entry and must return the same value both times.
            StreamTool.writePackedInt (data.length, os);
            for (int i = 0; i < data.length; i += 1)
              StreamTool.writePackedInt (data [i].getSize (), os);
            for (int i = 0; i < data.length; i += 1) {
              int size = data [i].getSize ();
              LimitOutputStream limited = LimitOutputStream.forCurrentThread ();
              limited.reset (os, size);
              data [i].writeTo (limited);
              limited.padToLimit ();
            }
        }
        else {
            StreamTool.writePackedInt (this.list.size (), os);
            for (int i = 0; i < this.list.size (); i += 1)
              StreamTool.writePackedInt (((Message) this.list.get (i)).getSize (), os);
            for (int i = 0; i < this.list.size (); i += 1) {
              int size = ((Message) this.list.get (i)).getSize ();
              LimitOutputStream limited = LimitOutputStream.forCurrentThread ();
              limited.reset (os, size);
              ((Message) this.list.get (i)).writeTo (limited);
              limited.padToLimit ();
            }
        }
    }

    public void readFrom (InputStream is) throws IOException {
        src = (short) StreamTool.readPackedInt (is);
        dst = (short) StreamTool.readPackedInt (is);
        entryCount = StreamTool.readPackedInt (is);
        if (entryCount < 0)
            throw new IOException ("invalid entry count: " + entryCount);
        // entries are collected as their sizes arrive, so a count alone allocates nothing
        list = new ArrayList ();
        for (int i = 0; i < entryCount; i += 1) {
            entrySize = StreamTool.readPackedInt (is);
            list.add (new StreamMessage (is, entrySize));
        }
        data = (Message []) list.toArray (new Message [list.size ()]);
    }

    public PacketId getTypeId () {
        return TYPE;
    }

    public PacketType copy () {
        LaneManyDataPacket packet = takeFromPool ();
        return packet == null ? new LaneManyDataPacket () : packet;
    }

    public static LaneManyDataPacket create (
        int src, int dst, Message[] data
    ) {
        LaneManyDataPacket packet = null;
        try {
            // Any exception, including one from a null result or a result of another class, leaves
            // packet null, and the constructor is used instead.
            packet = (LaneManyDataPacket) PacketTypes.create (TYPE.getId ());
            packet.src = src;
            packet.dst = dst;
            packet.data = data;
        }
        catch (Exception e) {
        }
        return packet != null ? packet : new LaneManyDataPacket (src, dst, data);
    }

    public void dispose () {
        // Every read counter, including totalSize, must be zero so a pooled instance starts at
        // state 0; src and dst are left for the next read to set.
        state = 0;
        data = null;
        list = null;
        totalSize = 0;
        entrySize = 0;
        entryCount = 0;
        srcValue = 0;
        dstValue = 0;
        index = 0;
        returnToPool (this);
    }

    public int size () {
        int result;
        switch (state) {
          case 0:
          case 1:
          case 2:
          case 3: result = 1; break;
          case 4: result = totalSize; break;
          case 5: result = 0; break;
          default: result = -1;
        }
        return (result);
    }

    public void readFrom (DataInputStream dis) throws IOException {
        // each completed header field falls through to the next one
        switch (this.state) {
          case 0:
            srcValue = StreamTool.readPackedIntOffset (dis, srcValue);
            if (srcValue < 0)
              return;
            src = (short) srcValue;
            state += 1;
          case 1:
            dstValue = StreamTool.readPackedIntOffset (dis, dstValue);
            if (dstValue < 0)
              return;
            dst = (short) dstValue;
            state += 1;
          case 2:
            entryCount = StreamTool.readPackedIntOffset (dis, entryCount);
            // A negative return means the field is still incomplete; the partial value is kept for
            // the next call and the state does not move.
            if (entryCount < 0)
              return;
            list = new ArrayList ();
            state += 1;
            // Unlike the fields before it, the count does not fall through, so each later call
            // reads at most one entry size.
            break;
          case 3:
            if (index < entryCount) {
              entrySize = StreamTool.readPackedIntOffset (dis, entrySize);
              if (entrySize < 0)
                return;
              list.add (new StreamMessage (dis, entrySize));
              totalSize += entrySize;
              index++;
              // Clearing entrySize makes the next entry's packed read start from nothing instead
              // of from the last size.
              entrySize = 0;
              break;
            }
            // Reached on the call after the last size, which consumes no byte even though size
            // still reported 1. With sizes 10 and 5, two calls read the sizes, a third builds the
            // array, and size then returns 15. With zero entries, the first call in state 3 builds
            // an empty array.
            data = (Message []) list.toArray (new Message [index]);
            state += 1;
            return;
          case 4:
            // This step consumes no bytes itself; it only moves to state 5, where size reports 0.
            state += 1;
          default:
            return;
        }
    }

    public void reset () throws IOException {
        // Needs data, which is set by the constructor, by create or at the end of a read; only
        // stream-backed entries are closed.
        for (int i = 0; i < data.length; i += 1) {
            final Message entry = data [i];
            if (entry instanceof StreamMessage)
              ((StreamMessage) entry).close ();
        }
    }
}
