/*
 * Receives crane commands over Binder and dispatches them to an implementation. Stub is the
 * receiving side: onTransact checks the interface token, reads any arguments, calls the matching
 * abstract method and, for some codes, writes an exception marker and a result to the reply.
 * CraneController supplies the concrete subclass, which forwards each call to the game server.
 */
package com.solnovik.toreba.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solnovik.toreba.parcel.SItemData;

import java.util.List;

public interface CraneService extends IInterface {
	public abstract class Stub extends Binder implements CraneService {
		/**
		 * Every incoming data parcel must begin with this token; enforceInterface throws a
		 * SecurityException for a parcel written under another descriptor.
		 */
		private static final String DESCRIPTOR = "com.solnovik.toreba.service.ICraneService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering under the descriptor lets queryLocalInterface on this binder return the
			// stub itself to callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the standard descriptor query; no token check is made for it.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			// Each case checks the token, then reads arguments in the order the caller wrote them;
			// writeNoException must precede the result so the caller can read the status first.
			case TRANSACTION_getUfoState:
				data.enforceInterface(DESCRIPTOR);
				int ufoState = this.getUfoState();
				reply.writeNoException();
				reply.writeInt(ufoState);
				return true;

			// The movement codes through ufoMoveY return true without writing to reply, so a
			// caller gets no status or result from them.
			case TRANSACTION_ufoRight:
				data.enforceInterface(DESCRIPTOR);
				this.ufoRight();
				return true;

			case TRANSACTION_ufoBack:
				data.enforceInterface(DESCRIPTOR);
				this.ufoBack();
				return true;

			case TRANSACTION_ufoLeft:
				data.enforceInterface(DESCRIPTOR);
				this.ufoLeft();
				return true;

			case TRANSACTION_ufoFront:
				data.enforceInterface(DESCRIPTOR);
				this.ufoFront();
				return true;

			case TRANSACTION_ufoDecide:
				data.enforceInterface(DESCRIPTOR);
				this.ufoDecide();
				return true;

			case TRANSACTION_ufoButtonUp:
				data.enforceInterface(DESCRIPTOR);
				this.ufoButtonUp();
				return true;

			// Exactly one int must follow the token; it is read before the call.
			case TRANSACTION_ufoMoveX:
				data.enforceInterface(DESCRIPTOR);
				int x = data.readInt();
				this.ufoMoveX(x);
				return true;

			case TRANSACTION_ufoMoveY:
				data.enforceInterface(DESCRIPTOR);
				int y = data.readInt();
				this.ufoMoveY(y);
				return true;
				
			case TRANSACTION_getUfoCredit:
				data.enforceInterface(DESCRIPTOR);
				int ufoCredit = this.getUfoCredit();
				reply.writeNoException();
				reply.writeInt(ufoCredit);
				return true;
				
			// updateLogin and notifyPlay also write nothing to reply, unlike the calls from
			// getSpectatorInfo on.
			case TRANSACTION_updateLogin:
				data.enforceInterface(DESCRIPTOR);
				this.updateLogin();
				return true;
				
			case TRANSACTION_notifyPlay:
				data.enforceInterface(DESCRIPTOR);
				this.notifyPlay();
				return true;
				
			case TRANSACTION_getSpectatorInfo:
				data.enforceInterface(DESCRIPTOR);
				String[] spectatorInfo = this.getSpectatorInfo ();
				reply.writeNoException();
				reply.writeStringArray(spectatorInfo);
				return true;
				
			case TRANSACTION_stopReceiveSpectate:
				data.enforceInterface(DESCRIPTOR);
				this.stopReceiveSpectate ();
				reply.writeNoException();
				return true;
				
			case TRANSACTION_reserve:
			{
				data.enforceInterface(DESCRIPTOR);
				// The reservation id is read as one int, and the result follows the no-exception
				// marker.
				int res = this.reserve(data.readInt());
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
				
			case TRANSACTION_cancelReserve:
			{
				data.enforceInterface(DESCRIPTOR);
				this.cancelReserve();
				reply.writeNoException();
				return true;
			}
			
			case TRANSACTION_getPrizeList:
			{
				data.enforceInterface(DESCRIPTOR);
				// The boolean arrives as an int, any nonzero value meaning true; the list is
				// written with writeTypedList, so its items must be parcelable SItemData.
				List<SItemData> result = this.getPrizeList(data.readInt() != 0);
				reply.writeNoException();
				reply.writeTypedList(result);
				return true;
			}
			case TRANSACTION_setUseTicket :
			{
				data.enforceInterface(DESCRIPTOR);
				// Read string first, then int, matching the parameter order the caller must write.
				this.setUseTicket(data.readString(),data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_purchaseStart:
			{
				data.enforceInterface(DESCRIPTOR);
				int result = this.purchaseStart();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			default:
				// Unknown codes go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}

		}

	}
	/**
	 * Codes run from FIRST_CALL_TRANSACTION + 0 to + 18 and must match what callers send; a new
	 * call takes the next unused offset, and renumbering breaks existing callers.
	 */
	static final int TRANSACTION_getUfoState = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_ufoRight = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_ufoBack = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_ufoLeft = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_ufoFront = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_ufoDecide= IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_ufoButtonUp = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_ufoMoveX = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_ufoMoveY = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_getUfoCredit = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TRANSACTION_updateLogin = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int TRANSACTION_notifyPlay = IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int TRANSACTION_getSpectatorInfo = IBinder.FIRST_CALL_TRANSACTION + 12;
	static final int TRANSACTION_stopReceiveSpectate = IBinder.FIRST_CALL_TRANSACTION + 13;
	static final int TRANSACTION_reserve = IBinder.FIRST_CALL_TRANSACTION + 14;
	static final int TRANSACTION_cancelReserve = IBinder.FIRST_CALL_TRANSACTION + 15;
	static final int TRANSACTION_getPrizeList = IBinder.FIRST_CALL_TRANSACTION + 16;
	static final int TRANSACTION_setUseTicket = IBinder.FIRST_CALL_TRANSACTION + 17;
	static final int TRANSACTION_purchaseStart = IBinder.FIRST_CALL_TRANSACTION + 18;
	
	public void ufoRight();
	public void ufoBack();
	public void ufoLeft();
	public void ufoFront();
	public void ufoDecide();
	public void ufoButtonUp();
	public void ufoMoveX(int x);
	public void ufoMoveY(int y);
	public void updateLogin() throws RemoteException;
	public void notifyPlay() throws RemoteException;
	public void stopReceiveSpectate();
	public int getUfoCredit();
	public String[] getSpectatorInfo();
	public int reserve(int id) throws RemoteException;
	public void cancelReserve();
	public List<SItemData> getPrizeList(boolean b);
	public int getUfoState();
	public void setUseTicket(String ticketNumber, int useTicket) throws RemoteException;
	public int purchaseStart() throws RemoteException;
}
