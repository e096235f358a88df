package remote.orb;

import java.io.Serializable;

/**
 * Marks an object that is copied to the remote side even where an interface type is declared.
 */
public interface ObjectByValue extends Serializable{
}
