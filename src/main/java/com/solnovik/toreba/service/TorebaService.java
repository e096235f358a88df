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
     * These managers are static and set only in onCreate. Binder calls and getSession see null
     * before then, and they keep the last instances after onDestroy.
     */
    private static SettingsStore session;
    private static CraneController serviceManager;
    private static BillingHelper purchaseManager;
    private BgmPlayer soundPlayer;
    public static SettingsStore getSession() {
        return session;
    }

    /**
     * Each stub method forwards to the settings store, the controller, the billing helper or the
     * player. Which value it reads or writes is set by its body, not by the method name.
     */
    private final ITorebaService.TorebaServiceStub binder = new ITorebaService.TorebaServiceStub() {
        @Override
        public int getVolume() {
            return session.getCoinCount();
        }

        @Override
        public int getCoinCount() {
            return serviceManager.collectPresent();
        }

        @Override
        public void clearSession() {
            serviceManager.disconnect();
        }

        @Override
        public void setRegion(String mode) {
            session.setLanguage(mode);
        }

        @Override
        public void setUserId(String password) {
            session.setPassword(password);
        }

        @Override
        public void setSessionKey(String email) {
            session.setEmail(email);
        }

        @Override
        public void setShopId(String apiKey) {
            session.openWebPage(apiKey);
        }

        @Override
        public void setRange(int posX, int posY) {
            serviceManager.setPosition(posX, posY);
        }

        @Override
        public void sendComment(String text) {
            session.setTwitterAccessKey(text);
        }

        @Override
        public void setSpeed(int speed) {
            session.setBonusCount(speed);
        }

        @Override
        public void setMode(int coin) {
            session.setCoinCount(coin);
        }

        // The argument is ignored. The call only ends the current session on the controller.
        @Override
        public void setMaxBet(int sessionId) {
            serviceManager.onSessionEnd();
        }

        // idx is ignored. Only path is stored, as the session id.
        @Override
        public void setError(int idx, String path) {
            session.setSessionId(path);
        }

        @Override
        public void setLocale(String text) {
            session.setShopName(text);
        }

        @Override
        public void setTicketCode(String locale) {
            session.setRegistrationId(locale);
        }

        @Override
        public void setAvatarUrl(String text) {
            session.setTwitterSecretKey(text);
        }

        @Override
        public void setMessage(String text) {
            session.setLastMessage(text);
        }

        @Override
        public void setVibration(boolean enabled) {
            session.setReviewDialogShown(enabled);
        }

        @Override
        public void setVolume(int ticket) {
            session.setTicketCount(ticket);
        }

        @Override
        public void setPrizeName(String text) {
            session.setErrorMessage(text);
        }

        @Override
        public void setAutoPlay(boolean auto) {
            session.setCameraMode(auto);
        }

        @Override
        public void setDebug(boolean debug) {
            session.setTweetDialogShown(debug);
        }

        @Override
        public void setMute(boolean sound) {
            session.setPlayedTutorial(sound);
        }

        @Override
        public void setConfig(String email, String password) {
            int code = purchaseManager.submitPurchase(email, password);
            // updateLogin runs only when the purchase submission returns 0.
            if( code == 0 ) {
                serviceManager.getGameState().loginInfo.getService().updateLogin();
            }
        }

        @Override
        public String getUserId() {
            return session.getEmail();
        }

        @Override
        public String getDeviceId() {
            return session.getPassword();
        }

        @Override
        public String getStatus() {
            return session.getTwitterSecretKey();
        }

        @Override
        public String getLastMessage() {
            return session.getLastMessage();
        }

        @Override
        public String getPrizeName() {
            return session.getTwitterAccessKey();
        }

        @Override
        public String getSessionKey() {
            return session.getLanguage();
        }

        @Override
        public String getAppVersion() {
            return session.getSessionId();
        }

        @Override
        public String getLocale() {
            return session.getVersionName();
        }

        @Override
        public String getShopId() {
            return session.getRegistrationId();
        }

        @Override
        public String getMachineRegion() {
            return session.getErrorMessage();
        }

        @Override
        public String getAvatarUrl() {
            return session.getShopName();
        }

        @Override
        public String getErrorCode() {
            return serviceManager.getServerAddress();
        }

        @Override
        public int getRank() {
            // While the controller is connected, this returns the live coin value. Otherwise it
            // returns the stored bonus count.
            return isOnline() ? serviceManager.getCoin() : session.getBonusCount();
        }

        @Override
        public int getWaitTime() {
            return session.getVersionCode();
        }

        @Override
        public int getSpeed() {
            return serviceManager.getPlayState();
        }

        @Override
        public int getQueueSize() {
            return serviceManager.getPosX();
        }

        @Override
        public int getSpectatorLimit() {
            return serviceManager.getPort();
        }

        @Override
        public int getRetryCount() {
            return serviceManager.getStmOffset();
        }

        @Override
        public int getBetAmount() {
            return serviceManager.getRemoteCount();
        }

        @Override
        public int getMaxBet() {
            return serviceManager.getPosY();
        }

        @Override
        public int getItemCount(int itemId) {
            return serviceManager.swapPlayState(itemId);
        }

        @Override
        public int getCredit() {
            return session.getTicketCount();
        }

        @Override
        public int getGameState() {
            return serviceManager.getMachineState();
        }

        @Override
        public int getMode() {
            // Each call makes a fresh login attempt with the stored ticket count, session id and
            // language, and returns the controller's result code.
            return serviceManager.login(session.getTicketCount(), session.getSessionId(), session.getLanguage());
        }

        @Override
        public long getServerTime() {
            return serviceManager.getRemainingTime();
        }

        @Override
        public boolean isPlaying() {
            return session.isCameraMode();
        }

        @Override
        public boolean isConnected() {
            return session.isPlayedTutorial();
        }

        @Override
        public boolean isMute() {
            return session.isTweetDialogShown();
        }

        @Override
        public boolean isOnline() {
            return serviceManager.isConnected();
        }

        @Override
        public boolean isSpectating() {
            return session.isReviewDialogShown();
        }

        @Override
        public boolean isRecovering() throws RemoteException {
            return purchaseManager.verifyPurchases();
        }

        @Override
        public Bundle getSlotBundle(final int index) throws RemoteException {
            // The index is zero-based but the payload suffix is one-based. With a credit of 1234
            // and index 0, the payload is "toreba userID:1234, rm_1".
            return purchaseManager.requestBuyIntentByIndex(index, "toreba userID:" + this.getCredit() + ", rm_" + (index + 1));
        }

        @Override
        public Bundle fetchBundle(final String sku) throws RemoteException {
            // The sku is used verbatim. With a credit of 1234 and sku "abc", the payload is
            // "toreba userID:1234, rm_abc".
            return purchaseManager.requestBuyIntentByProduct(sku, "toreba userID:" + this.getCredit() + ", rm_" + sku);
        }

        @Override
        public void reconnect() throws RemoteException {
            purchaseManager.updatePrices();
        }

        @Override
        public String[] queryItems(final String key) throws RemoteException {
            return purchaseManager.fetchPrice(key);
        }

        @Override
        public List<SPurchaseData> getPurchaseList() {
            return purchaseManager.getPurchases();
        }

        @Override
        public void setPurchaseList(final List<SPurchaseData> product) {
            purchaseManager.setPurchases(product);
        }

        @Override
        public void setBetAmount(int value) {
            // The service itself is passed as the Context for playback.
            soundPlayer.playBgm(TorebaService.this, value);
        }

        @Override
        public void setTimeout(int index) {
            soundPlayer.playStreamingBgm(index);
        }

        @Override
        public void setServiceData(final SServiceData serviceData) {
            serviceManager.setServiceData(serviceData.getData());
        }

        @Override
        public void registerSpectateListener(final ISpectateActivity listener) {
            serviceManager.setServiceCallback(listener);
        }

        @Override
        public void registerUpdateListener(final PlayActivity listener) {
            serviceManager.setPlayActivity(listener);
        }

        @Override
        public void disconnect() {
            // This only stops background music. The controller connection is closed by
            // clearSession or onDestroy.
            soundPlayer.stopBgm();
        }

        @Override
        public SServiceData getServiceData() {
            // A new parcel wrapper is built on every call.
            return new SServiceData(serviceManager.getServiceData());
        }

        @Override
        public SLoginInfo getLoginInfo() {
            return new SLoginInfo(serviceManager.getGameState().loginInfo);
        }

        @Override
        public CraneService getSpeedListener() {
            return serviceManager.getUfoCallback();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // All binder methods depend on these four objects, so they are created right after
        // super.onCreate.
        session = new SettingsStore(this);
        serviceManager = new CraneController();
        purchaseManager = new BillingHelper(this);
        soundPlayer = new BgmPlayer();
        Logger.logInfo("onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("TorebaService", "onBind");
        // Every client gets the same binder instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Billing is unbound first, then the controller disconnects, and then music stops and the
        // player is dropped.
        purchaseManager.unbindBillingService();
        serviceManager.disconnect();
        soundPlayer.stopBgm();
        soundPlayer = null;
        Logger.logInfo("onDestroy");
    }
}
