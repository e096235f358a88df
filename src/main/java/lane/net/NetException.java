/*
 * Unchecked base of the lane and tunnel exceptions, so they pass through methods that do not
 * declare them.
 */
package lane.net;

/**
 * 通信路の処理で発生する例外。
 */
public class NetException extends RuntimeException {

  public NetException() {
  }

  public NetException(String message) {
    super(message);
  }

  public NetException(Throwable cause) {
    super(cause);
  }
}
