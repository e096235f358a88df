/*
 * Carries play-screen updates to an activity over Binder, in one direction. The controller holds a
 * PlayActivity from asInterface; calls on a Proxy write the interface token and arguments into a
 * pooled Parcel and send it with FLAG_ONEWAY, so the caller returns without waiting and gets no
 * result. On the receiving side Stub.onTransact checks the token, reads the arguments back in the
 * same order and calls the activity's implementation. Both sides share the descriptor string and
 * transaction constants, which must stay in step.
 */
package com.solnovik.toreba.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solnovik.toreba.parcel.SItemData;

import java.util.List;

public interface PlayActivity extends IInterface {

	/**
	 * Subclassed by the receiving activity; asBinder returns the stub itself, so this object is
	 * the binder handed out.
	 */
	public abstract class Stub extends Binder implements PlayActivity {
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns null for a null binder. It returns the local object when one is registered in
		 * this process under the descriptor, and otherwise a Proxy that marshals each call.
		 */
		public static PlayActivity asInterface(IBinder binder) {
			if(binder == null) return null;
			
			// The lookup matches by the descriptor string, which must equal the one the proxy
			// writes and onTransact enforces.
			IInterface iface = binder.queryLocalInterface("com.solnovik.toreba.service.IPlayActivity");
			if (iface != null && (iface instanceof PlayActivity)) {
				return (PlayActivity) iface;
			} else {
				return new Proxy(binder);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// No case writes to reply, which matches the FLAG_ONEWAY calls in Proxy where reply
			// is null.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.solnovik.toreba.service.IPlayActivity");
				return true;

			// Each case checks the token and reads arguments in the order the matching Proxy
			// method wrote them.
			case TRANSACTION_setCoinNum:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				int num = data.readInt();
				this.setCoinNum(num);
				return true;

			case TRANSACTION_setMachineState:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				int state = data.readInt();
				this.setMachineState(state);
				return true;

			case TRANSACTION_showPrizes:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				// Pairs with writeTypedList in Proxy.showPrizes; both sides must use SItemData.
				List<SItemData> items = data.createTypedArrayList(SItemData.CREATOR);
				this.showPrizes(items);
				return true;

			// enableState and disableState each carry one int flag, such as the 0x001 to 0x003 the
			// controller sends.
			case TRANSACTION_enableState:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				this.enableState(data.readInt());
				return true;

			case TRANSACTION_disableState:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				this.disableState(data.readInt());
				return true;

			case TRANSACTION_setWaiterCount:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				this.setWaiterCount(data.readInt());
				return true;

			case TRANSACTION_setMachineStatus:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				this.setMachineStatus(data.readInt());
				return true;

			case TRANSACTION_endPlay:
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				this.endPlay();
				return true;
				
			case TRANSACTION_showMessage :
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				this.showMessage(data.readString());
				return true;
			case TRANSACTION_setTicketData :
				data.enforceInterface("com.solnovik.toreba.service.IPlayActivity");
				this.setTicketData(data.readString());
				return true;
			// Unknown codes fall through to Binder's default handling.
			default : 
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements PlayActivity {
			/**
			 * Remote binder every call is sent through; asBinder returns it.
			 */
			private IBinder binder;
			public IBinder asBinder() {
				return binder;
			}
			
			/**
			 * Built by asInterface when the binder has no local PlayActivity.
			 */
			Proxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public void setCoinNum(int num) throws RemoteException {
				// Parcels come from a pool; the finally block returns this one even when transact
				// throws. No reply parcel is passed because the call is one-way.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					data.writeInt(num);
					// With FLAG_ONEWAY, transact returns without waiting for the activity to run
					// setCoinNum.
					binder.transact(TRANSACTION_setCoinNum, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void setMachineState(int state) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					data.writeInt(state);
					binder.transact(TRANSACTION_setMachineState, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void showPrizes(List<SItemData> items)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					// writeTypedList writes the item count, then each item, and a null list as -1,
					// which createTypedArrayList on the receiving side turns back into null.
					data.writeTypedList(items);
					binder.transact(TRANSACTION_showPrizes, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void enableState(int state) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					data.writeInt(state);
					binder.transact(TRANSACTION_enableState, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void disableState(int state) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					data.writeInt(state);
					binder.transact(TRANSACTION_disableState, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void setWaiterCount(int count) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					data.writeInt(count);
					binder.transact(TRANSACTION_setWaiterCount, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void setMachineStatus(int status) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					data.writeInt(status);
					binder.transact(TRANSACTION_setMachineStatus, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void endPlay() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					// Only the token is sent; the receiving case reads nothing else.
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					binder.transact(TRANSACTION_endPlay, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void showMessage(String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				try{
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					// writeString also carries null, which readString returns as null.
					data.writeString(message);
					binder.transact(TRANSACTION_showMessage, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void setTicketData(String ticketData) throws RemoteException {
				Parcel data = Parcel.obtain();
				try{
					data.writeInterfaceToken("com.solnovik.toreba.service.IPlayActivity");
					// The controller flattens the ticket map to this string before the call.
					data.writeString(ticketData);
					binder.transact(TRANSACTION_setTicketData, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}

	/**
	 * These ten methods make up the whole protocol; each has a matching TRANSACTION constant
	 * below.
	 */
	public void setCoinNum(int num) throws RemoteException;
	public void setMachineState(int state) throws RemoteException; 
	public void showPrizes(List<SItemData> items) throws RemoteException;
	public void enableState(int state) throws RemoteException;
	public void disableState(int state) throws RemoteException;
	public void setWaiterCount(int count) throws RemoteException;
	public void setMachineStatus(int status) throws RemoteException;
	public void endPlay() throws RemoteException;
	public void showMessage(String message) throws RemoteException;
	public void setTicketData(String ticketData) throws RemoteException;
	/**
	 * Offsets 0 to 9 from FIRST_CALL_TRANSACTION, shared by Proxy and Stub; a new call takes
	 * offset 10, and changing an existing value breaks peers still sending the old one.
	 */
	static final int TRANSACTION_setCoinNum = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_setMachineState = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_showPrizes = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_enableState = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_disableState = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_setWaiterCount = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_setMachineStatus = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_endPlay = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_showMessage = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_setTicketData = IBinder.FIRST_CALL_TRANSACTION + 9;
}
