/*
 * Declares the calls the crane server makes into the client during a session: machine state, coins
 * and time limits, the start and end of play, prizes, messages, ticket counts, the waiting and
 * spectating lists, timeouts and maintenance. GameSession implements them and posts each one to
 * the screens.
 */
package asa.server.crane.android;

import java.util.ArrayList;
import java.util.HashMap;

import ocg.database.data.ItemData;
import ocg.database.data.UserData;

/**
 * The client's callback object, called by the crane server. Every method ends in Oneway and
 * declares nothing, so the ORB sends each call without waiting for a reply.
 */
public interface CraneClientInterface
{
	/** Below 10 the machine's status (0 ready), 200 and above the step the crane is at. */
	public void changeMachineStateOneway(int state);

	/**
	 * GameSession stores num in AppConfig.coinCount before the play screen hears of it.
	 */
	public void setCoinNumOneway(int num);

	/** limitTime in milliseconds. */
	public void startPlayOneway(int coins, int limitTime);

	public void endPlayOneway();

	/** limit in milliseconds. */
	public void sendLimitTimeOneway(int limit);

	public void getPrizeOneway(String code, ArrayList<ItemData> items);

	public void sendMessageOneway(String message);

	public void setTicketDataOneway(HashMap<String, Integer> data);

	public void addWaiterOneway(UserData user, int pos);

	public void removeWaiterOneway(String user, int pos);

	public void addSpectatorOneway(UserData user);

	public void removeSpectatorOneway(String user);

	public void sendDataOneway(HashMap<String, String> data);

	public void sendTimeOutOneway();

	public void startMaintenanceOneway();

	public void endMaintenanceOneway();
}
