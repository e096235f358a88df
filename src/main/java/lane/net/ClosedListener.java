/*
 * Callback interface notified with the lane that has just closed.
 */
package lane.net;

public interface ClosedListener {

	void closed(Lane lane);
	
}
