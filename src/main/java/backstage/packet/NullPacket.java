/*
 * Type 0 packet with no body: it writes and reads nothing, and size always returns 0, so an
 * incremental reader asks it for no bytes.
 */
package backstage.packet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;

public class NullPacket
  implements PacketType
{
  public static final PacketId TYPE = new PacketId (0);

  public PacketId getTypeId ()
  {
    return TYPE;
  }

  public void writeTo (OutputStream os)
  {
  }

  public void readFrom (InputStream is)
  {
  }

  public void reset ()
  {
  }

  public PacketType copy ()
  {
    // Returns a fresh instance each time, since there is no state to reuse.
    return new NullPacket ();
  }

  public void dispose ()
  {
  }

  public int size ()
  {
    return 0;
  }

  public void readFrom (DataInputStream dis)
  {
  }

}
