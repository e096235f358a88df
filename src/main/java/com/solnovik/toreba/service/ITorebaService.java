/*
 * Declares a cross-process service contract made mostly of getter/setter pairs over stored values,
 * plus actions such as login, purchase handling, background-music control and listener
 * registration. It also provides TorebaServiceStub, the receiving side that turns incoming Binder
 * transactions into calls on a subclass's implementation. For every numbered code, onTransact
 * checks the interface token, reads the arguments in a fixed order, calls one method, writes the
 * no-exception header and then writes any result. Any caller must therefore use the same code
 * numbers, argument order and reply layout. Listeners and the crane service travel as Binder
 * references, while nullable parcelable values carry a 1/0 presence marker.
 */
package com.solnovik.toreba.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.solnovik.toreba.parcel.SLoginInfo;
import com.solnovik.toreba.parcel.SPurchaseData;
import com.solnovik.toreba.parcel.SServiceData;

import java.util.List;

public interface ITorebaService
  extends IInterface
{
  public abstract void disconnect();
  
  public abstract void stopBgm();
  
  public abstract Bundle requestBuyIntentByProduct(String sku)
    throws RemoteException;
  
  public abstract String getAuthKey();
  
  public abstract String getShopName();
  
  public abstract int getSpectatorCount();
  
  public abstract int collectPresent();
  
  public abstract int getUserId();
  
  public abstract String getPassword();
  
  public abstract String getServerAddress();
  
  public abstract int getMachineState();
  
  /**
   * Transaction 47 reads the new value from the request and sends back the int this method
   * returns.
   */
  public abstract int swapPlayState(int newState);
  
  public abstract String getLastMessage();
  
  public abstract String getVersionName();
  
  public abstract SLoginInfo getLoginInfo();
  
  public abstract String getErrorMessage();
  
  public abstract int getPosY();
  
  public abstract int login();
  
  public abstract String getTwitterAccessKey();
  
  public abstract List<SPurchaseData> getPurchaseList();
  
  public abstract int getPosX();
  
  public abstract int getCoin();
  
  public abstract int getStmOffset();
  
  public abstract long getRemainingTime();
  
  public abstract SServiceData getServiceData();
  
  public abstract String getLanguage();
  
  public abstract String getRegistrationId();
  
  public abstract Bundle requestBuyIntentByIndex(int index)
    throws RemoteException;
  
  public abstract int getPlayState();
  
  public abstract CraneService getCraneService();
  
  public abstract int getPort();
  
  public abstract String getTwitterSecretKey();
  
  public abstract String getEmail();
  
  public abstract int getCoinCount();
  
  public abstract int getVersionCode();
  
  public abstract boolean isPlayedTutorial()
    throws RemoteException;
  
  public abstract boolean isTweetDialogShown();
  
  public abstract boolean isConnected();
  
  public abstract boolean isCameraMode();
  
  public abstract boolean verifyPurchases()
    throws RemoteException;
  
  public abstract boolean isReviewDialogShown();
  
  public abstract String[] fetchPrice(String productId)
    throws RemoteException;
  
  public abstract void updatePrices()
    throws RemoteException;
  
  /**
   * Transaction 48 passes in a listener rebuilt from a Binder, which may be a proxy into another
   * process or null when the caller sent no binder.
   */
  public abstract void registerSpectateListener(ISpectateActivity listener);
  
  public abstract void registerUpdateListener(PlayActivity listener);
  
  public abstract void setTwitterAccessKey(String accessKey);
  
  public abstract void setCameraMode(boolean cameraMode);
  
  public abstract void setTwitterSecretKey(String secretKey);
  
  public abstract void playBgm(int bgm);
  
  public abstract void submitPurchase(String purchaseData, String signature);
  
  public abstract void setTweetDialogShown(boolean shown);
  
  /**
   * Transaction 10 reads the int index before the string, so a sender must write them in that
   * order.
   */
  public abstract void setAuthKey(int idx, String authKey);
  
  public abstract void setShopName(String shopName);
  
  public abstract void onSessionEnd(int sessionId);
  
  public abstract void setLastMessage(String message);
  
  public abstract void setCoinCount(int coin);
  
  public abstract void setPlayedTutorial(boolean playedTutorial);
  
  public abstract void setErrorMessage(String message);
  
  public abstract void setPurchaseList(List<SPurchaseData> purchases);
  
  /**
   * Transaction 65 reads x before y, so a sender must write posX first.
   */
  public abstract void setPosition(int posX, int posY);
  
  public abstract void setLanguage(String language);
  
  public abstract void setServiceData(SServiceData serviceData);
  
  public abstract void setEmail(String email);
  
  public abstract void openWebPage(String path);
  
  public abstract void setBonusCount(int bonusCount);
  
  public abstract void setRegistrationId(String registrationId);
  
  public abstract void playStreamingBgm(int index);
  
  public abstract void setPassword(String password);
  
  public abstract void setReviewDialogShown(boolean shown);
  
  public abstract void setUserId(int userId);
  
  /**
   * Abstract: a subclass supplies every ITorebaService method, and this class only unpacks request
   * parcels and packs replies.
   */
  public static abstract class TorebaServiceStub
    extends Binder
    implements ITorebaService
  {
    public TorebaServiceStub()
    {
      // Attaching under the descriptor makes queryLocalInterface on this Binder return the object
      // itself, so a client in the same process can call it directly without parceling.
      attachInterface(this, "com.solnovik.toreba.service.ITorebaService");
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Returns true for every handled code. Any other code goes to Binder's default handling, which
     * returns false for codes it does not recognise.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.solnovik.toreba.service.ITorebaService");
        return true;
      case 1: 
        // Every numbered case starts with enforceInterface, which throws on a token mismatch
        // before any argument is read.
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int loginResult = login();
        // The exception header always precedes the result, because a client consumes it with
        // readException before reading the value.
        reply.writeNoException();
        reply.writeInt(loginResult);
        return true;
      case 2: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // A set request carries one int and gets back only the no-exception header, with no value
        // after it.
        setCoinCount(data.readInt());
        reply.writeNoException();
        return true;
      case 3: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int coinCount = getCoinCount();
        reply.writeNoException();
        reply.writeInt(coinCount);
        return true;
      case 4: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setUserId(data.readInt());
        reply.writeNoException();
        return true;
      case 5: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String accessKey = getTwitterAccessKey();
        reply.writeNoException();
        // Strings are written with writeString, so a null from the getter crosses as a null string
        // rather than failing.
        reply.writeString(accessKey);
        return true;
      case 6: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setErrorMessage(data.readString());
        reply.writeNoException();
        return true;
      case 7: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String lastMessage = getLastMessage();
        reply.writeNoException();
        reply.writeString(lastMessage);
        return true;
      case 8: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setLastMessage(data.readString());
        reply.writeNoException();
        return true;
      case 9: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String serverAddress = getServerAddress();
        reply.writeNoException();
        reply.writeString(serverAddress);
        return true;
      case 10: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Both arguments are read in parameter order, int then string. A sender that reverses them
        // would misread the parcel.
        setAuthKey(data.readInt(), data.readString());
        reply.writeNoException();
        return true;
      case 11: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String errorMessage = getErrorMessage();
        reply.writeNoException();
        reply.writeString(errorMessage);
        return true;
      case 12: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setLanguage(data.readString());
        reply.writeNoException();
        return true;
      case 13: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String shopName = getShopName();
        reply.writeNoException();
        reply.writeString(shopName);
        return true;
      case 14: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setTwitterSecretKey(data.readString());
        reply.writeNoException();
        return true;
      case 15: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String versionName = getVersionName();
        reply.writeNoException();
        reply.writeString(versionName);
        return true;
      case 16: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setShopName(data.readString());
        reply.writeNoException();
        return true;
      case 17: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String registrationId = getRegistrationId();
        reply.writeNoException();
        reply.writeString(registrationId);
        return true;
      case 18: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        openWebPage(data.readString());
        reply.writeNoException();
        return true;
      case 19: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String email = getEmail();
        reply.writeNoException();
        reply.writeString(email);
        return true;
      case 20: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setPassword(data.readString());
        reply.writeNoException();
        return true;
      case 21: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setTwitterAccessKey(data.readString());
        reply.writeNoException();
        return true;
      case 22: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String language = getLanguage();
        reply.writeNoException();
        reply.writeString(language);
        return true;
      case 23: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setEmail(data.readString());
        reply.writeNoException();
        return true;
      case 24: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String password = getPassword();
        reply.writeNoException();
        reply.writeString(password);
        return true;
      case 25: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean tweetDialogShown = isTweetDialogShown();
        reply.writeNoException();
        // Booleans travel as ints, 1 for true and 0 for false. The setter cases read any nonzero
        // value as true, so a sent 2 also becomes true.
        reply.writeInt(tweetDialogShown ? 1 : 0);
        return true;
      case 26: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Only 0 maps to false here. Any other int, including negative ones, sets the flag.
        setPlayedTutorial(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 27: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean cameraMode = isCameraMode();
        reply.writeNoException();
        reply.writeInt(cameraMode ? 1 : 0);
        return true;
      case 28: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setCameraMode(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 29: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean connected = isConnected();
        reply.writeNoException();
        reply.writeInt(connected ? 1 : 0);
        return true;
      case 30: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setReviewDialogShown(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 31: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean reviewDialogShown = isReviewDialogShown();
        reply.writeNoException();
        reply.writeInt(reviewDialogShown ? 1 : 0);
        return true;
      case 32: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setTweetDialogShown(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 33: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int userId = getUserId();
        reply.writeNoException();
        reply.writeInt(userId);
        return true;
      case 34: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String authKey = getAuthKey();
        reply.writeNoException();
        reply.writeString(authKey);
        return true;
      case 35: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        playStreamingBgm(data.readInt());
        reply.writeNoException();
        return true;
      case 36: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Unlike most members, verifyPurchases declares RemoteException. The stub calls it the
        // same way, and whatever it returns is written as a 1/0 int.
        boolean verified = verifyPurchases();
        reply.writeNoException();
        reply.writeInt(verified ? 1 : 0);
        return true;
      case 37: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int collected = collectPresent();
        reply.writeNoException();
        reply.writeInt(collected);
        return true;
      case 38: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        List<SPurchaseData> purchases = getPurchaseList();
        reply.writeNoException();
        // writeTypedList writes the element count and then each element, or -1 for a null list,
        // which is the layout createTypedArrayList in case 39 reads back.
        reply.writeTypedList(purchases);
        return true;
      case 39: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // A count of -1 in the request yields null, so setPurchaseList must accept a null list as
        // well as an empty one.
        setPurchaseList(data.createTypedArrayList(SPurchaseData.CREATOR));
        reply.writeNoException();
        return true;
      case 40: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String[] prices = fetchPrice(data.readString());
        reply.writeNoException();
        // writeStringArray writes the length and then each string. A null array is written as
        // length -1, so a client reading it back gets null.
        reply.writeStringArray(prices);
        return true;
      case 41: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        updatePrices();
        reply.writeNoException();
        return true;
      case 42: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The int read here is handed unchanged to requestBuyIntentByIndex. No range check happens
        // at this layer.
        Bundle buyIntentByIndex = requestBuyIntentByIndex(data.readInt());
        reply.writeNoException();
        // A nullable result is preceded by a marker: 1 means a Bundle follows and 0 means null.
        if (buyIntentByIndex != null)
        {
          reply.writeInt(1);
          // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value while it is flattened
          // after the marker.
          buyIntentByIndex.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        reply.writeInt(0);
        return true;
      case 43: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Same layout as case 42, except the request carries a string instead of an int index.
        Bundle buyIntentByProduct = requestBuyIntentByProduct(data.readString());
        reply.writeNoException();
        if (buyIntentByProduct != null)
        {
          reply.writeInt(1);
          buyIntentByProduct.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        reply.writeInt(0);
        return true;
      case 44: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        boolean playedTutorial = isPlayedTutorial();
        reply.writeNoException();
        reply.writeInt(playedTutorial ? 1 : 0);
        return true;
      case 45: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The first string read becomes purchaseData and the second becomes signature, so the
        // sender's write order decides which is which.
        submitPurchase(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 46: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int machineState = getMachineState();
        reply.writeNoException();
        reply.writeInt(machineState);
        return true;
      case 47: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The reply holds whatever int swapPlayState returns, written after the exception header.
        int oldPlayState = swapPlayState(data.readInt());
        reply.writeNoException();
        reply.writeInt(oldPlayState);
        return true;
      case 48: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // readStrongBinder gives the sender's Binder or null. asInterface turns null into a null
        // listener and turns a same-process registered object into that object. Otherwise it wraps
        // the binder in a SpectateActivityProxy.
        registerSpectateListener(ISpectateActivity.SpectateActivityStub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case 49: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The incoming Binder is wrapped through PlayActivity's stub before registration, so the
        // implementation receives a PlayActivity rather than a raw IBinder.
        registerUpdateListener(PlayActivity.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case 50: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // This mirrors the nullable-result marker. A 0 int means the sender passed null and no
        // SServiceData bytes follow, and a nonzero int means the creator reads the object from the
        // same parcel.
        setServiceData(data.readInt() != 0 ? SServiceData.CREATOR.createFromParcel(data) : null);
        reply.writeNoException();
        return true;
      case 51: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Same 1/0 presence marker as the Bundle cases, so a client must read the int before
        // deciding whether to unparcel an SServiceData.
        SServiceData serviceData = getServiceData();
        reply.writeNoException();
        if (serviceData != null)
        {
          reply.writeInt(1);
          serviceData.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        reply.writeInt(0);
        return true;
      case 52: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int playState = getPlayState();
        reply.writeNoException();
        reply.writeInt(playState);
        return true;
      case 53: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setBonusCount(data.readInt());
        reply.writeNoException();
        return true;
      case 54: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int posX = getPosX();
        reply.writeNoException();
        reply.writeInt(posX);
        return true;
      case 55: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        stopBgm();
        reply.writeNoException();
        return true;
      case 56: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        String secretKey = getTwitterSecretKey();
        reply.writeNoException();
        reply.writeString(secretKey);
        return true;
      case 57: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // Login info uses the same marker layout. When the getter returns null, the reply is the
        // header and a single 0.
        SLoginInfo loginInfo = getLoginInfo();
        reply.writeNoException();
        if (loginInfo != null)
        {
          reply.writeInt(1);
          loginInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        reply.writeInt(0);
        return true;
      case 58: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int versionCode = getVersionCode();
        reply.writeNoException();
        reply.writeInt(versionCode);
        return true;
      case 59: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        CraneService craneService = getCraneService();
        reply.writeNoException();
        // The crane service is sent as a Binder reference rather than flattened data, and null is
        // written when the getter has none.
        reply.writeStrongBinder(craneService != null ? craneService.asBinder() : null);
        return true;
      case 60: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        setRegistrationId(data.readString());
        reply.writeNoException();
        return true;
      case 61: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int coin = getCoin();
        reply.writeNoException();
        reply.writeInt(coin);
        return true;
      case 62: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int stmOffset = getStmOffset();
        reply.writeNoException();
        reply.writeInt(stmOffset);
        return true;
      case 63: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int port = getPort();
        reply.writeNoException();
        reply.writeInt(port);
        return true;
      case 64: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // This is the only 64-bit result. It is written with writeLong, so a client must read it
        // with readLong, and a readInt would misalign nothing else but truncate the value.
        long remainingTime = getRemainingTime();
        reply.writeNoException();
        reply.writeLong(remainingTime);
        return true;
      case 65: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The first int read becomes the first argument. Swapping the read order would swap x and
        // y.
        setPosition(data.readInt(), data.readInt());
        reply.writeNoException();
        return true;
      case 66: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // This is this interface's own code 66, separate from code 2 that ISpectateActivity uses
        // for its spectator count.
        int spectatorCount = getSpectatorCount();
        reply.writeNoException();
        reply.writeInt(spectatorCount);
        return true;
      case 67: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        int posY = getPosY();
        reply.writeNoException();
        reply.writeInt(posY);
        return true;
      case 68: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        playBgm(data.readInt());
        reply.writeNoException();
        return true;
      case 69: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // The int argument is passed straight to onSessionEnd. Like the other numbered codes, the
        // call waits for and gets back only the no-exception header.
        onSessionEnd(data.readInt());
        reply.writeNoException();
        return true;
      case 70: 
        data.enforceInterface("com.solnovik.toreba.service.ITorebaService");
        // disconnect takes no arguments, so the request carries only the interface token.
        disconnect();
        reply.writeNoException();
        return true;
      }
    }
  }
}
