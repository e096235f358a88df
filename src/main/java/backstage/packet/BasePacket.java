/*
 * Gives PacketType implementations empty dispose and reset hooks, which pooled or stream-backed
 * packets override.
 */
package backstage.packet;

import java.io.IOException;
import oni.net.tunnel.PacketType;

public abstract class BasePacket
  implements PacketType
{
  public void dispose ()
  {
  }

  public void reset () throws IOException
  {
  }
}
