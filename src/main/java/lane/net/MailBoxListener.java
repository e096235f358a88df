/*
 * Callback interface that is handed a MailBoxData through onReceive.
 */
package lane.net;

public interface MailBoxListener {
	public void onReceive(MailBoxData data);
}
