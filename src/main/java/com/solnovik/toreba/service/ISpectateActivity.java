/*
 * Defines a Binder interface through which another component can ask a spectate screen for its
 * spectator count, send it a comment, or tell it to stop spectating across a process boundary.
 * SpectateActivityStub is the receiving side. Its onTransact checks the interface token, maps
 * transaction codes 1, 2 and 3 to stopSpectate, getSpectatorCount and sendComment, and writes any
 * reply. SpectateActivityProxy is the sending side. It writes the same token and arguments into a
 * Parcel and calls transact with the matching code, so both classes must keep the same code
 * numbers and argument order.
 */
package com.solnovik.toreba.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpectateActivity
  extends IInterface
{
  public abstract int getSpectatorCount()
    throws RemoteException;
  
  public abstract void sendComment(String comment)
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
     * Returns null for a null binder. If the binder is an object in this process registered under
     * the descriptor, it returns that object so calls skip parceling. Otherwise it returns a proxy
     * that marshals each call.
     */
    public static ISpectateActivity asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iface = binder.queryLocalInterface("com.solnovik.toreba.service.ISpectateActivity");
      if ((iface != null) && ((iface instanceof ISpectateActivity))) {
        return (ISpectateActivity)iface;
      }
      return new SpectateActivityProxy(binder);
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Platform interface-descriptor query. The reply is only the descriptor, with no exception
      // header.
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.solnovik.toreba.service.ISpectateActivity");
        return true;
      case 1: 
        // enforceInterface throws if the caller's token differs from this descriptor, so a parcel
        // built for another interface is rejected before anything else is read.
        data.enforceInterface("com.solnovik.toreba.service.ISpectateActivity");
        stopSpectate();
        reply.writeNoException();
        return true;
      case 2: 
        data.enforceInterface("com.solnovik.toreba.service.ISpectateActivity");
        int count = getSpectatorCount();
        // The no-exception header is written before the count because the proxy reads them in that
        // order: readException first, then readInt.
        reply.writeNoException();
        reply.writeInt(count);
        return true;
      case 3: 
        // one-way call: no reply is written
        data.enforceInterface("com.solnovik.toreba.service.ISpectateActivity");
        sendComment(data.readString());
        return true;
      }
    }
    
    private static class SpectateActivityProxy
      implements ISpectateActivity
    {
      private IBinder remote;
      
      SpectateActivityProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public int getSpectatorCount()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.solnovik.toreba.service.ISpectateActivity");
          // Code 2 must match the getSpectatorCount case in onTransact. Flags of 0 make this a
          // blocking call that waits for the reply.
          this.remote.transact(2, data, reply, 0);
          // Rethrows on this side any exception the remote side wrote in place of
          // writeNoException, before the result is read.
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          // Both parcels came from Parcel.obtain and go back to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public void sendComment(String comment)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.solnovik.toreba.service.ISpectateActivity");
          data.writeString(comment);
          // one-way transaction, no reply parcel
          this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
          // Because the call is one-way, it returns without waiting, and an exception thrown by
          // the remote sendComment does not reach this caller.
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void stopSpectate()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.solnovik.toreba.service.ISpectateActivity");
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
