package remote.orb;

/**
 * Implemented by every proxy the broker hands out for a remote object.
 */
public interface RemoteObject{
}
