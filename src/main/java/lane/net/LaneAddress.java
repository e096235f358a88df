/*
 * Pairs an InetPoint with an optional name and writes itself in a fixed compact form instead of
 * default serialization. The public no-arg constructor is what Externalizable needs to rebuild an
 * instance before readExternal runs.
 */
package lane.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import onix.util.NullSafe;

/**
 * 通信路のアドレス: LaneManagerのポイントと、そこで登録された受け付け名。
 */
public class LaneAddress implements Externalizable {
  private InetPoint point;
  private String name;

  public LaneAddress() {
  }

  public LaneAddress(InetPoint point, String name) {
    this.point = point;
    this.name = name;
  }

  /**
   * @param point "host:port"
   */
  public LaneAddress(String point, String name) {
    this(new InetPoint(point), name);
  }

  public InetPoint getInetPoint() {
    return point;
  }

  public String getName() {
    return name;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeUTF(point.getHostName());
    out.writeInt(point.getPort());
    // A presence flag precedes the name because writeUTF cannot take null, and readExternal reads
    // the same flag to restore null.
    out.writeBoolean(name != null);
    if (name != null)
      out.writeUTF(name);
  }

  public void readExternal(ObjectInput in) throws IOException {
    point = new InetPoint(in.readUTF(), in.readInt());
    name = in.readBoolean() ? in.readUTF() : null;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof LaneAddress))
      return false;
    LaneAddress other = (LaneAddress) obj;
    return NullSafe.equal(point, other.point) && NullSafe.equal(name, other.name);
  }

  public int hashCode() {
    return (point == null ? 0 : point.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
  }

  public String toString() {
    // Prints for example "h:10/_ORB_", or "h:10/null" when no name is set.
    return point + "/" + name;
  }
}
