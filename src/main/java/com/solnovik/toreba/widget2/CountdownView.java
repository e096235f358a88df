/*
 * Shows a countdown in a text view that updates once a second, driven by a Runnable that reposts
 * itself on the view's Handler. Starting a countdown first stops any earlier one. Reaching zero or
 * calling stop blanks the text.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.os.Handler;

import com.solnovik.toreba.util.Logger;

/**
 * カウントダウンを表示するViewクラス
 *
 */
public class CountdownView extends HandlerTextView {

    private int remainingSeconds = 0;

    public CountdownView(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * カウントダウンを開始する
     *
     * @param time 残り時間
     */
    public void startCountdown(int time) {
        Logger.logInfo("run : " + time);
        // removeCallbacksAndMessages(null) drops every pending post on this handler, so an earlier
        // tick cannot keep running alongside the new countdown.
        stopCountdown();
        remainingSeconds = time;
        getSafeHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("time : " + remainingSeconds);
                if (remainingSeconds <= 0) {
                    Logger.logInfo("time <= 0");
                    setTextString("");
                    stopCountdown();

                } else {
                    // The value is decremented before it is shown, so the start value itself never
                    // appears. For example, starting at 3 shows 2, 1, 0 at one-second steps, and
                    // the next tick blanks the text and stops.
                    remainingSeconds--;
                    setTextString("" + remainingSeconds);
                    getSafeHandler().postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * カウントダウンを停止し、表示を空にする
     */
    public void stopCountdown() {
        Logger.logInfo("stop");
        getSafeHandler().removeCallbacksAndMessages(null);
        setTextString("");
    }
}
