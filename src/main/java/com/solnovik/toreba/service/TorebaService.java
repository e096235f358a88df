/*
 * Runs as a bound Android service that owns the app's settings store, crane controller, billing
 * helper and background music player, and exposes them to clients through a single binder stub.
 * onCreate builds all four. Each stub method forwards to one or more of them. onDestroy releases
 * billing, disconnects the controller and stops music. The store, controller and billing helper
 * live in static fields, so the store can also be read through getSession, and each new onCreate
 * replaces all three.
 */
package com.solnovik.toreba.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.solnovik.toreba.parcel.SLoginInfo;
import com.solnovik.toreba.parcel.SPurchaseData;
import com.solnovik.toreba.parcel.SServiceData;
import com.solnovik.toreba.sound.BgmPlayer;
import com.solnovik.toreba.util.BillingHelper;
import com.solnovik.toreba.util.Logger;

import java.util.List;

public class TorebaService extends Service {
    /**
     * These static fields are null until onCreate runs and stay set after onDestroy until the next
     * onCreate replaces them.
     */
    private static SettingsStore session;
    private static CraneController serviceManager;
    private static BillingHelper purchaseManager;
    /**
     * An instance field set to null in onDestroy, so music calls through the binder need a live
     * service.
     */
    private BgmPlayer soundPlayer;
    /**
     * Returns the store built by the latest onCreate, or null before any.
     */
    public static SettingsStore getSession() {
        return session;
    }

    /**
     * Each stub method forwards to the settings store, the controller, the billing helper or the
     * player.
     */
    private final ITorebaService.TorebaServiceStub binder = new ITorebaService.TorebaServiceStub() {
        @Override
        public int getCoinCount() {
            // Reads the stored coin count, unlike getCoin, which asks the controller when
            // connected.
            return session.getCoinCount();
        }

        @Override
        public int collectPresent() {
            return serviceManager.collectPresent();
        }

        @Override
        public void disconnect() {
            // Disconnects the controller but leaves the store, billing and music as they are.
            serviceManager.disconnect();
        }

        @Override
        public void setLanguage(String language) {
            // The stored language is what login later passes to the controller.
            session.setLanguage(language);
        }

        @Override
        public void setPassword(String password) {
            session.setPassword(password);
        }

        @Override
        public void setEmail(String email) {
            session.setEmail(email);
        }

        @Override
        public void openWebPage(String path) {
            session.openWebPage(path);
        }

        @Override
        public void setPosition(int posX, int posY) {
            serviceManager.setPosition(posX, posY);
        }

        @Override
        public void setTwitterAccessKey(String accessKey) {
            session.setTwitterAccessKey(accessKey);
        }

        @Override
        public void setBonusCount(int bonusCount) {
            session.setBonusCount(bonusCount);
        }

        @Override
        public void setCoinCount(int coin) {
            session.setCoinCount(coin);
        }

        @Override
        public void onSessionEnd(int sessionId) {
            // The session id argument is dropped; the controller's onSessionEnd takes none.
            serviceManager.onSessionEnd();
        }

        // idx is ignored. Only authKey is stored.
        @Override
        public void setAuthKey(int idx, String authKey) {
            session.setAuthKey(authKey);
        }

        @Override
        public void setShopName(String shopName) {
            session.setShopName(shopName);
        }

        @Override
        public void setRegistrationId(String registrationId) {
            session.setRegistrationId(registrationId);
        }

        @Override
        public void setTwitterSecretKey(String secretKey) {
            session.setTwitterSecretKey(secretKey);
        }

        @Override
        public void setLastMessage(String message) {
            session.setLastMessage(message);
        }

        @Override
        public void setReviewDialogShown(boolean shown) {
            session.setReviewDialogShown(shown);
        }

        @Override
        public void setUserId(int userId) {
            // The stored user id feeds both login and the purchase payload strings.
            session.setUserId(userId);
        }

        @Override
        public void setErrorMessage(String message) {
            session.setErrorMessage(message);
        }

        @Override
        public void setCameraMode(boolean cameraMode) {
            session.setCameraMode(cameraMode);
        }

        @Override
        public void setTweetDialogShown(boolean shown) {
            session.setTweetDialogShown(shown);
        }

        @Override
        public void setPlayedTutorial(boolean playedTutorial) {
            session.setPlayedTutorial(playedTutorial);
        }

        @Override
        public void submitPurchase(String purchaseData, String signature) {
            // Only result code 0 asks the login's service to refresh the login; any other code is
            // dropped, since this method returns nothing.
            int code = purchaseManager.submitPurchase(purchaseData, signature);
            if( code == 0 ) {
                serviceManager.getGameState().loginInfo.getService().updateLogin();
            }
        }

        @Override
        public String getEmail() {
            return session.getEmail();
        }

        @Override
        public String getPassword() {
            return session.getPassword();
        }

        @Override
        public String getTwitterSecretKey() {
            return session.getTwitterSecretKey();
        }

        @Override
        public String getLastMessage() {
            return session.getLastMessage();
        }

        @Override
        public String getTwitterAccessKey() {
            return session.getTwitterAccessKey();
        }

        @Override
        public String getLanguage() {
            return session.getLanguage();
        }

        @Override
        public String getAuthKey() {
            return session.getAuthKey();
        }

        @Override
        public String getVersionName() {
            return session.getVersionName();
        }

        @Override
        public String getRegistrationId() {
            return session.getRegistrationId();
        }

        @Override
        public String getErrorMessage() {
            return session.getErrorMessage();
        }

        @Override
        public String getShopName() {
            return session.getShopName();
        }

        @Override
        public String getServerAddress() {
            // Asks the controller, not the store, for the server address.
            return serviceManager.getServerAddress();
        }

        @Override
        public int getCoin() {
            // A connected controller supplies the live coin count; otherwise the stored bonus
            // count is returned, so 3 bonus coins show while not connected.
            return isConnected() ? serviceManager.getCoin() : session.getBonusCount();
        }

        @Override
        public int getVersionCode() {
            return session.getVersionCode();
        }

        @Override
        public int getPlayState() {
            return serviceManager.getPlayState();
        }

        @Override
        public int getPosX() {
            return serviceManager.getPosX();
        }

        @Override
        public int getPort() {
            return serviceManager.getPort();
        }

        @Override
        public int getStmOffset() {
            return serviceManager.getStmOffset();
        }

        @Override
        public int getSpectatorCount() {
            return serviceManager.getSpectatorCount();
        }

        @Override
        public int getPosY() {
            return serviceManager.getPosY();
        }

        @Override
        public int swapPlayState(int newState) {
            return serviceManager.swapPlayState(newState);
        }

        @Override
        public int getUserId() {
            return session.getUserId();
        }

        @Override
        public int getMachineState() {
            return serviceManager.getMachineState();
        }

        @Override
        public int login() {
            // Each call makes a fresh login attempt with the stored user id, auth key and
            // language, and returns the controller's result code.
            return serviceManager.login(session.getUserId(), session.getAuthKey(), session.getLanguage());
        }

        @Override
        public long getRemainingTime() {
            return serviceManager.getRemainingTime();
        }

        @Override
        public boolean isCameraMode() {
            return session.isCameraMode();
        }

        @Override
        public boolean isPlayedTutorial() {
            return session.isPlayedTutorial();
        }

        @Override
        public boolean isTweetDialogShown() {
            return session.isTweetDialogShown();
        }

        @Override
        public boolean isConnected() {
            return serviceManager.isConnected();
        }

        @Override
        public boolean isReviewDialogShown() {
            return session.isReviewDialogShown();
        }

        @Override
        public boolean verifyPurchases() throws RemoteException {
            return purchaseManager.verifyPurchases();
        }

        @Override
        public Bundle requestBuyIntentByIndex(final int index) throws RemoteException {
            // The payload carries the user id and a one-based index; user 42 buying index 0 gives
            // "toreba userID:42, rm_1". getUserId here is the stub's own, which reads the store.
            return purchaseManager.requestBuyIntentByIndex(index, "toreba userID:" + this.getUserId() + ", rm_" + (index + 1));
        }

        @Override
        public Bundle requestBuyIntentByProduct(final String sku) throws RemoteException {
            // Same payload form with the SKU itself after "rm_", so "coin100" gives "toreba
            // userID:42, rm_coin100".
            return purchaseManager.requestBuyIntentByProduct(sku, "toreba userID:" + this.getUserId() + ", rm_" + sku);
        }

        @Override
        public void updatePrices() throws RemoteException {
            // Refreshes the billing helper's prices; fetchPrice then returns the helper's string
            // array for one product.
            purchaseManager.updatePrices();
        }

        @Override
        public String[] fetchPrice(final String productId) throws RemoteException {
            return purchaseManager.fetchPrice(productId);
        }

        @Override
        public List<SPurchaseData> getPurchaseList() {
            return purchaseManager.getPurchases();
        }

        @Override
        public void setPurchaseList(final List<SPurchaseData> product) {
            // Replaces the billing helper's purchase list with the caller's list; getPurchaseList
            // returns the helper's current list.
            purchaseManager.setPurchases(product);
        }

        @Override
        public void playBgm(int bgm) {
            // The service itself is passed to the player as its context.
            soundPlayer.playBgm(TorebaService.this, bgm);
        }

        @Override
        public void playStreamingBgm(int index) {
            // Streaming music is chosen by index alone and takes no context, unlike playBgm.
            soundPlayer.playStreamingBgm(index);
        }

        @Override
        public void setServiceData(final SServiceData serviceData) {
            // Unwraps the parcel and hands the plain data to the controller.
            serviceManager.setServiceData(serviceData.getData());
        }

        @Override
        public void registerSpectateListener(final ISpectateActivity listener) {
            // Stores the spectate listener in the controller as its service callback.
            serviceManager.setServiceCallback(listener);
        }

        @Override
        public void registerUpdateListener(final PlayActivity listener) {
            // The update listener is handed to the controller as its play activity.
            serviceManager.setPlayActivity(listener);
        }

        @Override
        public void stopBgm() {
            // This only stops background music. The controller connection is closed by
            // disconnect or onDestroy.
            soundPlayer.stopBgm();
        }

        @Override
        public SServiceData getServiceData() {
            // Wraps the controller's current service data in a new parcel object on each call.
            return new SServiceData(serviceManager.getServiceData());
        }

        @Override
        public SLoginInfo getLoginInfo() {
            // Wraps the login info held by the controller's game state in a new parcel object on
            // each call.
            return new SLoginInfo(serviceManager.getGameState().loginInfo);
        }

        @Override
        public CraneService getCraneService() {
            // Returns the controller's crane service object directly, with no parcel wrapper.
            return serviceManager.getCraneService();
        }
    };

    @Override
    public void onCreate() {
        // super.onCreate runs first; the helpers are then built in this order, with the store and
        // billing helper receiving the service itself.
        super.onCreate();

        session = new SettingsStore(this);
        serviceManager = new CraneController();
        purchaseManager = new BillingHelper(this);
        soundPlayer = new BgmPlayer();
        Logger.logInfo("onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same binder instance, so all of them share one set of
        // helpers.
        Log.i("TorebaService", "onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        // Billing is unbound before the controller disconnects and the music stops; the player is
        // then dropped, while the static fields keep their objects.
        super.onDestroy();

        purchaseManager.unbindBillingService();
        serviceManager.disconnect();
        soundPlayer.stopBgm();
        soundPlayer = null;
        Logger.logInfo("onDestroy");
    }
}
