package lane.net;

/**
 * Builds one object from the given NetConfig settings.
 */
interface ObjectFactory {

  public Object createFromConfig(NetConfig config) ;
}
