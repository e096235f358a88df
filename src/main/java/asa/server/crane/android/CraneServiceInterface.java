/*
 * Lists the actions one logged-in player sends to the crane: moves by direction or coordinate, the
 * decide and button-up presses, reserving and cancelling a turn, choosing a prize and ticket,
 * starting a purchase, spectating, and queries for credit and crane state.
 */
package asa.server.crane.android;

import java.util.ArrayList;

import ocg.database.data.ItemData;

/**
 * The crane server's service for one login (LoginInfo.getService()), called through the ORB.
 */
public interface CraneServiceInterface
{
	public void ufoRight();

	public void ufoBack();

	public void ufoLeft();

	public void ufoFront();

	public void ufoDecide();

	public void ufoButtonUp();

	public void ufoMoveX(int x);

	public void ufoMoveY(int y);

	public int ufoCredit1();

	public void updateLogin();

	public void notifyPlay();

	/**
	 * CraneServiceBridge reads only row 1 of this array, so it must have at least two rows.
	 */
	public String[][] startReceiveSpectate();

	public void stopReceiveSpectate();

	/**
	 * 0 when the reservation is taken, else error bits: 0x400 asks for a toast, bits 1 to 8 name
	 * the reason (no prize, play limit, get limit, reserve error, not enough points, free play
	 * limit, max reserve, reserve error).
	 */
	public int reserve(int id);

	public void cancelReserve();

	public ArrayList<ItemData> getPrizeList();

	public void setPrizeID(int prizeId);

	public void setUseTicket(String ticketCode, int useTicket);

	public int purchaseStart();

	public int getUfoState();
}
