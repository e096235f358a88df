/*
 * Creates a fresh Message for callers to fill or send.
 */
package lane.net;

public interface MessageFactory {

  public Message createMessage() ;
}
