/*
 * Checkbox for the free-play ticket that reports its checked state to the crane service each time
 * onClicked runs, including once at construction, and logs a matching tracking event.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;

import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TBTracker;

/**
 * ゲーム画面のフリープレイチケットのチェックボックス
 *
 */
public class FreePlayCheckBox extends HandlerCheckBox {

    private CraneService service = null;

    public FreePlayCheckBox(Context context, Handler handler, CraneService service) {

        super(context, handler);
        this.service = service;
        // The service must be assigned before this call, because onClicked sends the initial
        // checked state to it straight away.
        onClicked();
    }

    /**
     * Sends 1 when checked and 0 otherwise. The tracking event is logged on the calling thread,
     * while the service call runs on an AsyncTask worker thread.
     */
    @Override
    void onClicked() {
        Logger.logInfo("push");
        final int value = isChecked()? 1 :0;

        TBTracker.TrackingEvents trackEvent = isChecked() ?
                TBTracker.TrackingEvents.UI_PLAY_TICKET_USE :
                TBTracker.TrackingEvents.UI_PLAY_TICKET_CANCEL;
        AppConfig.getInstance().getTracker().trackEvent(trackEvent);

        AsyncTask send = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                return sendInBackground(params);
            }

            // 送信処理
            protected Void sendInBackground(String... params) {
                try {
                    // A RemoteException is only logged; the checkbox stays in its current state
                    // and nothing reports the failure to the user.
                    service.setUseTicket("free_play", value);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Logger.logError(e.toString());
                }
                return null;
            }
        };
        send.execute(new String[0]);
    }
}
