/*
 * Immutable host-and-port value that identifies a LaneManager endpoint. Equality and hashing
 * compare the exact host string and the port, so it can serve as a hash map key.
 */
package lane.net;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Host name and port of a LaneManager. The host is kept as given, so "localhost" and "127.0.0.1"
 * are different points.
 */
public class InetPoint implements Serializable {
  private final String host;
  private final int port;

  public InetPoint(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public InetPoint(InetAddress address, int port) {
    this(address.getHostAddress(), port);
  }

  /**
   * @param point "host:port"
   */
  public InetPoint(String point) {
    // The last colon splits host from port, so "a:b:80" gives host "a:b" and port 80; a string
    // without a colon makes substring throw.
    int colon = point.lastIndexOf(':');
    this.host = point.substring(0, colon);
    this.port = Integer.parseInt(point.substring(colon + 1));
  }

  public String getHostName() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /**
   * The connection type name NetConfig looks up.
   */
  public String getProtocolName() {
    return "tcp";
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof InetPoint))
      return false;
    InetPoint other = (InetPoint) obj;
    return port == other.port && host.equals(other.host);
  }

  public int hashCode() {
    return host.hashCode() * 31 + port;
  }

  public String toString() {
    return host + ":" + port;
  }
}
