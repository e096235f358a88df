/*
 * Checked, unlike the other call errors, so callers must declare it or handle it.
 */
package remote.orb;

/**
 * A remote object could not be found or reached.
 */
public class ORBException extends Exception{
	public ORBException(String message){
		super(message);
	}
}
