// Stand-in for the Google Play in-app billing AIDL interface (version 3): the four calls the app
// makes, with a hand-written Stub/Proxy as the AIDL compiler generates them, so a bound service
// (the Play store, or a test's own service) can implement it. Transaction codes follow the
// interface's declaration order, where code FIRST_CALL_TRANSACTION is isBillingSupported (not called here).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes not listed here, including FIRST_CALL_TRANSACTION, fall through to
			// Binder.onTransact, since this stub has no isBillingSupported.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getSkuDetails: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String type = data.readString();
				Bundle skusBundle = readBundle(data);
				Bundle result = getSkuDetails(apiVersion, packageName, type, skusBundle);
				reply.writeNoException();
				writeBundle(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getBuyIntent: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String sku = data.readString();
				String type = data.readString();
				String developerPayload = data.readString();
				Bundle result = getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
				reply.writeNoException();
				writeBundle(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getPurchases: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String type = data.readString();
				String continuationToken = data.readString();
				Bundle result = getPurchases(apiVersion, packageName, type, continuationToken);
				reply.writeNoException();
				writeBundle(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_consumePurchase: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String purchaseToken = data.readString();
				int result = consumePurchase(apiVersion, packageName, purchaseToken);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/** A nullable Bundle on the wire: a presence int, then the Bundle. */
		static void writeBundle(Parcel parcel, Bundle bundle, int flags) {
			if (bundle != null) {
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, flags);
			} else {
				parcel.writeInt(0);
			}
		}

		static Bundle readBundle(Parcel parcel) {
			return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		private static class Proxy implements IInAppBillingService {

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(type);
					writeBundle(data, skusBundle, 0);
					remote.transact(TRANSACTION_getSkuDetails, data, reply, 0);
					reply.readException();
					return readBundle(reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(sku);
					data.writeString(type);
					data.writeString(developerPayload);
					remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
					reply.readException();
					return readBundle(reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(type);
					data.writeString(continuationToken);
					remote.transact(TRANSACTION_getPurchases, data, reply, 0);
					reply.readException();
					return readBundle(reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(purchaseToken);
					remote.transact(TRANSACTION_consumePurchase, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
