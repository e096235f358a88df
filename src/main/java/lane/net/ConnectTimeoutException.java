/*
 * Unchecked as a NetException, so handlers of NetException also catch this timeout.
 */
package lane.net;

/**
 * No answer to a lane connect request came within the timeout.
 */
public class ConnectTimeoutException extends NetException {

  public ConnectTimeoutException(String message) {
    super(message);
  }
}
