/*
 * Maps tunnel type keys to TunnelManager instances and runs a short handshake so both ends agree
 * on the tunnel type. The creating side writes the magic bytes, its peer id and the type name onto
 * the connection, then passes the connection to its manager. The accepting side reads those three
 * fields in the same order, picks its own manager by that name and opens the tunnel there, so both
 * ends must register managers under matching type names.
 */
package lane.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import oni.log.Log;
import oni.net.tunnel.Connection;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelException;
import oni.net.tunnel.TunnelManager;

class TunnelRegistry {
  private static final byte[] CREATE_TUNNEL_MAGIC = "CreateTunnel:".getBytes();
  private Log log = Log.getLogger(TunnelRegistry.class);
  private HashMap tunnelsByType = new HashMap();
  private NetConfig config;

  public TunnelRegistry(NetConfig config) {
    this.config = config;
  }

  TunnelManager getTunnel(String name) {
    return getTunnel(NameKey.createByName(name));
  }
  
  TunnelManager getTunnel(NameKey type) {
    return (TunnelManager)tunnelsByType.get(type);
  }
  
  public void registerTunnel(TunnelManager tuntype) {
    // Keyed by getType(), so a second manager with an equal key replaces the first.
    tunnelsByType.put(tuntype.getType(), tuntype);
  }
  
  /**
   * With a null connection the handshake is skipped and the manager receives null directly; an
   * IOException while writing becomes a TunnelException carrying only a fixed message.
   */
  public Tunnel createTunnel(NameKey type, Connection connection, InetPoint end, int peerid) throws TunnelException {
  	try {
  		TunnelManager tm = getTunnel(type);
      if (tm == null) throw new TunnelException("tunnel type is not supported:" + type);

      if (connection != null) {
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.write(CREATE_TUNNEL_MAGIC);
        out.writeInt(peerid);
        out.writeUTF(type.getTypeName());
        out.flush();
      }

      return tm.createTunnel(connection, end);
    } catch (IOException e) {
      throw new TunnelException("Exception in Tunnel Creation");
    }
  }

  public Tunnel acceptTunnel(Connection connection) {
    try {
      try {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        byte[] magic = new byte[CREATE_TUNNEL_MAGIC.length];
        in.readFully(magic);
        if (Arrays.equals(magic, CREATE_TUNNEL_MAGIC) == false) {
          // A mismatch anywhere in the first CREATE_TUNNEL_MAGIC.length bytes rejects the
          // connection before the peer id or type name is read.
          throw new TunnelException("Wrong Magic:" + new String(magic));
        }
        int peerid = in.readInt();
        String typename = in.readUTF();
        TunnelManager tm = getTunnel(typename);
        if (tm == null) {
          TunnelException e = new TunnelException("Wrong TunnelType: " + typename);
          if (log.isErrorEnabled()) log.error("acceptTunnel error", e);
          throw e;
        }
        // The remote end point pairs this connection's name with the peer id the creating side
        // sent.
        return tm.openTunnel(connection, new InetPoint(connection.getName(), peerid));
      } catch (NetException e) {
        throw new TunnelException("Exception in Tunnel Creation" + e);
      } catch (IOException e) {
        throw new TunnelException("Exception in Tunnel Creation" + e);
      }
    } catch (Throwable t) {
      // rethrows checked exceptions without declaring them
      throw sneakyThrow(t);
    }
  }

  /**
   * Calls shutdown on each registered manager but leaves them all in the map.
   */
  void closeAll() {
    for (Iterator i = this.tunnelsByType.values().iterator(); i.hasNext();) {
      TunnelManager tm = (TunnelManager)i.next();
      tm.shutdown();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
