/*
 * Unchecked; the constructor takes the cause first, then the message.
 */
package remote.orb;

/**
 * A call could not be carried to or from the remote side.
 */
public class ORBRuntimeException extends RuntimeException{
	public ORBRuntimeException(Throwable cause,String message){
		super(message,cause);
	}
}
