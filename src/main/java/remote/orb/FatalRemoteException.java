/*
 * A RemoteException, so handlers of remote errors catch it too.
 */
package remote.orb;

/**
 * The remote side could not read the call.
 */
public class FatalRemoteException extends RemoteException{
	public FatalRemoteException(Throwable cause){
		super(cause);
	}
}
