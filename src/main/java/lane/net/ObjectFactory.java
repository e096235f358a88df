/*
 * Builds an object of an implementation-chosen type from a NetConfig.
 */
package lane.net;

public interface ObjectFactory {

  public Object createFromConfig(NetConfig config) ;
}
