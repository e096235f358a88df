package com.solnovik.toreba.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for a spectate callback. Both sides must use the same descriptor string, because
 * enforceInterface rejects a call whose token differs.
 */
public interface ISpectateActivity
  extends IInterface
{
  public abstract int getSpectatorCount()
    throws RemoteException;
  
  public abstract void sendComment(String paramString)
    throws RemoteException;
  
  public abstract void stopSpectate()
    throws RemoteException;
  
  public static abstract class SpectateActivityStub
    extends Binder
    implements ISpectateActivity
  {
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Returns the object itself when the binder lives in this process, so calls skip parceling.
     * Otherwise it wraps the binder in a proxy. A null binder gives null.
     */
    public static ISpectateActivity asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.solnovik.toreba.service.ISpectateActivity");
      if ((localIInterface != null) && ((localIInterface instanceof ISpectateActivity))) {
        return (ISpectateActivity)localIInterface;
      }
      return new SpectateActivityProxy(paramIBinder);
    }
    
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      switch (paramInt1)
      {
      default: 
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      // Platform interface-descriptor query (IBinder.INTERFACE_TRANSACTION). The reply is only the
      // descriptor, with no exception header.
      case 1598968902: 
        paramParcel2.writeString("com.solnovik.toreba.service.ISpectateActivity");
        return true;
      // Codes 1 to 3 must match the codes the proxy passes to transact. Renumbering only one side
      // sends calls to the wrong method.
      case 1: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ISpectateActivity");
        stopSpectate();
        paramParcel2.writeNoException();
        return true;
      case 2: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ISpectateActivity");
        int i = getSpectatorCount();
        // The reply is the exception header, then the int, and the proxy reads them in that order.
        paramParcel2.writeNoException();
        paramParcel2.writeInt(i);
        return true;
      case 3: 
        // one-way call: no reply is written
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ISpectateActivity");
        sendComment(paramParcel1.readString());
        return true;
      }
    }
    
    /**
     * Client-side wrapper. Each call writes the interface token first, so that the stub's
     * enforceInterface accepts it.
     */
    private static class SpectateActivityProxy
      implements ISpectateActivity
    {
      private IBinder remote;
      
      SpectateActivityProxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public int getSpectatorCount()
        throws RemoteException
      {
        // Parcels come from a shared pool. The finally block returns both, even when transact or
        // readException throws.
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.solnovik.toreba.service.ISpectateActivity");
          this.remote.transact(2, localParcel1, localParcel2, 0);
          // Rethrows an exception the remote side wrote before the result is read.
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      /**
       * Returns without waiting for the remote side to handle the comment. An exception thrown
       * there never reaches this caller.
       */
      public void sendComment(String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.solnovik.toreba.service.ISpectateActivity");
          localParcel1.writeString(paramString);
          // one-way transaction, no reply parcel
          this.remote.transact(3, localParcel1, null, 1);
          return;
        }
        finally
        {
          localParcel1.recycle();
        }
      }
      
      public void stopSpectate()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.solnovik.toreba.service.ISpectateActivity");
          this.remote.transact(1, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}
