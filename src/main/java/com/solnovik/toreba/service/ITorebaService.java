package com.solnovik.toreba.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solnovik.toreba.parcel.SLoginInfo;
import com.solnovik.toreba.parcel.SPurchaseData;
import com.solnovik.toreba.parcel.SServiceData;

import java.util.List;

/**
 * Binder contract for the main service. The descriptor string here must equal the token every
 * client writes.
 */
public interface ITorebaService
  extends IInterface
{
  public abstract void clearSession();
  
  public abstract void disconnect();
  
  public abstract Bundle fetchBundle(String paramString)
    throws RemoteException;
  
  public abstract String getAppVersion();
  
  public abstract String getAvatarUrl();
  
  public abstract int getBetAmount();
  
  public abstract int getCoinCount();
  
  public abstract int getCredit();
  
  public abstract String getDeviceId();
  
  public abstract String getErrorCode();
  
  public abstract int getGameState();
  
  public abstract int getItemCount(int paramInt);
  
  public abstract String getLastMessage();
  
  public abstract String getLocale();
  
  public abstract SLoginInfo getLoginInfo();
  
  public abstract String getMachineRegion();
  
  public abstract int getMaxBet();
  
  public abstract int getMode();
  
  public abstract String getPrizeName();
  
  public abstract List<SPurchaseData> getPurchaseList();
  
  public abstract int getQueueSize();
  
  public abstract int getRank();
  
  public abstract int getRetryCount();
  
  public abstract long getServerTime();
  
  public abstract SServiceData getServiceData();
  
  public abstract String getSessionKey();
  
  public abstract String getShopId();
  
  public abstract Bundle getSlotBundle(int paramInt)
    throws RemoteException;
  
  public abstract int getSpeed();
  
  public abstract CraneService getSpeedListener();
  
  public abstract int getSpectatorLimit();
  
  public abstract String getStatus();
  
  public abstract String getUserId();
  
  public abstract int getVolume();
  
  public abstract int getWaitTime();
  
  public abstract boolean isConnected()
    throws RemoteException;
  
  public abstract boolean isMute();
  
  public abstract boolean isOnline();
  
  public abstract boolean isPlaying();
  
  public abstract boolean isRecovering()
    throws RemoteException;
  
  public abstract boolean isSpectating();
  
  public abstract String[] queryItems(String paramString)
    throws RemoteException;
  
  public abstract void reconnect()
    throws RemoteException;
  
  public abstract void registerSpectateListener(ISpectateActivity paramISpectateActivity);
  
  public abstract void registerUpdateListener(PlayActivity paramPlayActivity);
  
  public abstract void sendComment(String paramString);
  
  public abstract void setAutoPlay(boolean paramBoolean);
  
  public abstract void setAvatarUrl(String paramString);
  
  public abstract void setBetAmount(int paramInt);
  
  public abstract void setConfig(String paramString1, String paramString2);
  
  public abstract void setDebug(boolean paramBoolean);
  
  public abstract void setError(int paramInt, String paramString);
  
  public abstract void setLocale(String paramString);
  
  public abstract void setMaxBet(int paramInt);
  
  public abstract void setMessage(String paramString);
  
  public abstract void setMode(int paramInt);
  
  public abstract void setMute(boolean paramBoolean);
  
  public abstract void setPrizeName(String paramString);
  
  public abstract void setPurchaseList(List<SPurchaseData> paramList);
  
  public abstract void setRange(int paramInt1, int paramInt2);
  
  public abstract void setRegion(String paramString);
  
  public abstract void setServiceData(SServiceData paramSServiceData);
  
  public abstract void setSessionKey(String paramString);
  
  public abstract void setShopId(String paramString);
  
  public abstract void setSpeed(int paramInt);
  
  public abstract void setTicketCode(String paramString);
  
  public abstract void setTimeout(int paramInt);
  
  public abstract void setUserId(String paramString);
  
  public abstract void setVibration(boolean paramBoolean);
  
  public abstract void setVolume(int paramInt);
  
  /**
   * Server-side base. Subclasses supply the methods, and onTransact reads each call's arguments in
   * the order the caller wrote them.
   */
  public static abstract class TorebaServiceStub
    extends Binder
    implements ITorebaService
  {
    public TorebaServiceStub()
    {
      // Registers this object under the descriptor. A same-process queryLocalInterface then
      // returns it directly instead of a proxy.
      attachInterface(this, "com.solnovik.toreba.service.ITorebaService");
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      // Codes 1 to 70 are the wire protocol. For each code, the argument and reply layout must
      // stay identical to what clients write and read. Renumbering a case or changing its field
      // order breaks every caller built against the old layout.
      switch (paramInt1)
      {
      default: 
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      // Platform interface-descriptor query. The reply is only the descriptor string, with no
      // exception header.
      case 1598968902: 
        paramParcel2.writeString("com.solnovik.toreba.service.ITorebaService");
        return true;
      case 1: 
        // Every case checks the token before reading arguments. A wrong token throws before any
        // service method runs.
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int mode = getMode();
        // writeNoException always precedes the result. The caller's readException consumes that
        // header before reading the value.
        paramParcel2.writeNoException();
        paramParcel2.writeInt(mode);
        return true;
      case 2: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setMode(paramParcel1.readInt());
        paramParcel2.writeNoException();
        return true;
      case 3: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int volume = getVolume();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(volume);
        return true;
      case 4: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setVolume(paramParcel1.readInt());
        paramParcel2.writeNoException();
        return true;
      case 5: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String prizeName = getPrizeName();
        paramParcel2.writeNoException();
        paramParcel2.writeString(prizeName);
        return true;
      case 6: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setPrizeName(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 7: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String lastMessage = getLastMessage();
        paramParcel2.writeNoException();
        paramParcel2.writeString(lastMessage);
        return true;
      case 8: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setMessage(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 9: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String errorCode = getErrorCode();
        paramParcel2.writeNoException();
        paramParcel2.writeString(errorCode);
        return true;
      case 10: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Arguments are read in the order written: the int first, then the string.
        setError(paramParcel1.readInt(), paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 11: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String machineRegion = getMachineRegion();
        paramParcel2.writeNoException();
        paramParcel2.writeString(machineRegion);
        return true;
      case 12: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setRegion(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 13: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String avatarUrl = getAvatarUrl();
        paramParcel2.writeNoException();
        paramParcel2.writeString(avatarUrl);
        return true;
      case 14: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setAvatarUrl(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 15: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String locale = getLocale();
        paramParcel2.writeNoException();
        paramParcel2.writeString(locale);
        return true;
      case 16: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setLocale(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 17: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String shopId = getShopId();
        paramParcel2.writeNoException();
        paramParcel2.writeString(shopId);
        return true;
      case 18: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setShopId(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 19: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String userId = getUserId();
        paramParcel2.writeNoException();
        paramParcel2.writeString(userId);
        return true;
      case 20: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setUserId(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 21: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        sendComment(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 22: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String sessionKey = getSessionKey();
        paramParcel2.writeNoException();
        paramParcel2.writeString(sessionKey);
        return true;
      case 23: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setSessionKey(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 24: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String deviceId = getDeviceId();
        paramParcel2.writeNoException();
        paramParcel2.writeString(deviceId);
        return true;
      case 25: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean mute = isMute();
        paramParcel2.writeNoException();
        // Booleans travel as ints, true as 1 and false as 0. On the read side, any nonzero value
        // counts as true.
        paramParcel2.writeInt(mute ? 1 : 0);
        return true;
      case 26: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setMute(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        return true;
      case 27: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean playing = isPlaying();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(playing ? 1 : 0);
        return true;
      case 28: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setAutoPlay(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        return true;
      case 29: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean online = isOnline();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(online ? 1 : 0);
        return true;
      case 30: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setVibration(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        return true;
      case 31: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean spectating = isSpectating();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(spectating ? 1 : 0);
        return true;
      case 32: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setDebug(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        return true;
      case 33: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int credit = getCredit();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(credit);
        return true;
      case 34: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String appVersion = getAppVersion();
        paramParcel2.writeNoException();
        paramParcel2.writeString(appVersion);
        return true;
      case 35: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setTimeout(paramParcel1.readInt());
        paramParcel2.writeNoException();
        return true;
      case 36: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean recovering = isRecovering();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(recovering ? 1 : 0);
        return true;
      case 37: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int coinCount = getCoinCount();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(coinCount);
        return true;
      case 38: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // writeTypedList sends the length, then each element. A null list is sent as length -1 and
        // comes back as null from createTypedArrayList.
        List localList = getPurchaseList();
        paramParcel2.writeNoException();
        paramParcel2.writeTypedList(localList);
        return true;
      case 39: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Elements are rebuilt through SPurchaseData.CREATOR, so their layout must match
        // SPurchaseData.writeToParcel.
        setPurchaseList(paramParcel1.createTypedArrayList(SPurchaseData.CREATOR));
        paramParcel2.writeNoException();
        return true;
      case 40: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String[] arrayOfString = queryItems(paramParcel1.readString());
        paramParcel2.writeNoException();
        // A null array is sent as length -1 and is read back as null.
        paramParcel2.writeStringArray(arrayOfString);
        return true;
      case 41: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        reconnect();
        paramParcel2.writeNoException();
        return true;
      case 42: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        Bundle localBundle1 = getSlotBundle(paramParcel1.readInt());
        paramParcel2.writeNoException();
        // A nullable result is preceded by a marker: 1 means a Bundle follows and 0 means null.
        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE.
        if (localBundle1 != null)
        {
          paramParcel2.writeInt(1);
          localBundle1.writeToParcel(paramParcel2, 1);
          return true;
        }
        paramParcel2.writeInt(0);
        return true;
      case 43: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        Bundle localBundle2 = fetchBundle(paramParcel1.readString());
        paramParcel2.writeNoException();
        if (localBundle2 != null)
        {
          paramParcel2.writeInt(1);
          localBundle2.writeToParcel(paramParcel2, 1);
          return true;
        }
        paramParcel2.writeInt(0);
        return true;
      case 44: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean connected = isConnected();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(connected ? 1 : 0);
        return true;
      case 45: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The two strings are read in call order, the first becoming the first argument.
        setConfig(paramParcel1.readString(), paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 46: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int gameState = getGameState();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(gameState);
        return true;
      case 47: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int itemCount = getItemCount(paramParcel1.readInt());
        paramParcel2.writeNoException();
        paramParcel2.writeInt(itemCount);
        return true;
      case 48: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The incoming binder is wrapped with asInterface. A same-process caller gets its own
        // object back, a remote one gets a proxy, and a null binder registers null.
        registerSpectateListener(ISpectateActivity.SpectateActivityStub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        return true;
      case 49: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Same wrapping as above, through PlayActivity.Stub. A null binder registers null.
        registerUpdateListener(PlayActivity.Stub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        return true;
      case 50: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Reads the same 1/0 marker used for replies. A 0 passes null to setServiceData without
        // reading further.
        setServiceData(paramParcel1.readInt() != 0 ? SServiceData.CREATOR.createFromParcel(paramParcel1) : null);
        paramParcel2.writeNoException();
        return true;
      case 51: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        SServiceData localSServiceData = getServiceData();
        paramParcel2.writeNoException();
        if (localSServiceData != null)
        {
          paramParcel2.writeInt(1);
          // Same marker scheme as the Bundle replies. Example: a null result writes only the int
          // 0.
          localSServiceData.writeToParcel(paramParcel2, 1);
          return true;
        }
        paramParcel2.writeInt(0);
        return true;
      case 52: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int speed = getSpeed();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(speed);
        return true;
      case 53: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setSpeed(paramParcel1.readInt());
        paramParcel2.writeNoException();
        return true;
      case 54: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int queueSize = getQueueSize();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(queueSize);
        return true;
      case 55: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        disconnect();
        paramParcel2.writeNoException();
        return true;
      case 56: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String status = getStatus();
        paramParcel2.writeNoException();
        paramParcel2.writeString(status);
        return true;
      case 57: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        SLoginInfo localSLoginInfo = getLoginInfo();
        paramParcel2.writeNoException();
        if (localSLoginInfo != null)
        {
          paramParcel2.writeInt(1);
          localSLoginInfo.writeToParcel(paramParcel2, 1);
          return true;
        }
        paramParcel2.writeInt(0);
        return true;
      case 58: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int waitTime = getWaitTime();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(waitTime);
        return true;
      case 59: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        CraneService localSpeedListener = getSpeedListener();
        paramParcel2.writeNoException();
        // A null listener is sent as a null binder, so the caller must check before use.
        paramParcel2.writeStrongBinder(localSpeedListener != null ? localSpeedListener.asBinder() : null);
        return true;
      case 60: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setTicketCode(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 61: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int rank = getRank();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(rank);
        return true;
      case 62: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int retryCount = getRetryCount();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(retryCount);
        return true;
      case 63: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int spectatorLimit = getSpectatorLimit();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(spectatorLimit);
        return true;
      case 64: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Sent as a 64-bit long, unlike the other numeric replies, which are 32-bit ints.
        long serverTime = getServerTime();
        paramParcel2.writeNoException();
        paramParcel2.writeLong(serverTime);
        return true;
      case 65: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The first int read becomes the first argument. Swapping the read order would swap the
        // two bounds.
        setRange(paramParcel1.readInt(), paramParcel1.readInt());
        paramParcel2.writeNoException();
        return true;
      case 66: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int betAmount = getBetAmount();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(betAmount);
        return true;
      case 67: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int maxBet = getMaxBet();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(maxBet);
        return true;
      case 68: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setBetAmount(paramParcel1.readInt());
        paramParcel2.writeNoException();
        return true;
      case 69: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setMaxBet(paramParcel1.readInt());
        paramParcel2.writeNoException();
        return true;
      case 70: 
        paramParcel1.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        clearSession();
        paramParcel2.writeNoException();
        return true;
      }
    }
  }
}
