/*
 * Produces a new ByteArrayData message on every call.
 */
package lane.net;

public class DefaultMessageFactory implements MessageFactory {

  public Message createMessage() {
    return new ByteArrayData();
  }

}
