package remote.orb;

import java.io.Externalizable;

/**
 * Parameter and return types that write themselves with plain data calls, so a call needs no
 * object stream. Needs a public no-arg constructor.
 */
public interface OniExternalizable extends Externalizable{
}
