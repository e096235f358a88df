/*
 * Unchecked wrapper that keeps the original InterruptedException as its cause.
 */
package lane.net;

/**
 * A wait on a lane was interrupted or timed out.
 */
public class InterruptedNetException extends NetException {

  public InterruptedNetException(InterruptedException cause) {
    super(cause);
  }
}
