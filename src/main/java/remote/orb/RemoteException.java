/*
 * Unchecked, so it can come out of any proxy method without being declared.
 */
package remote.orb;

/**
 * An unchecked error thrown by the remote object, handed back to the caller.
 */
public class RemoteException extends RuntimeException{
	public RemoteException(Throwable cause){
		super(cause);
	}
}
