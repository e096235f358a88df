/*
 * TextView whose text updates always go through a Handler, so callers on any thread can change the
 * text. A Handler is created on demand if none was supplied.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.solnovik.toreba.util.Logger;

/**
 * Handler経由でテキストを更新するTextView
 */
public class HandlerTextView extends TextView {
    private Handler handler = null;

    HandlerTextView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    Handler getSafeHandler() {
        if (handler == null) {
            Logger.logError("handler error");
            // new Handler() binds to the Looper of the thread making this call, so the fallback
            // only works on a thread that has a Looper.
            handler = new Handler();
        }
        return handler;
    }

    void setTextString(final String msg) {
        if (handler == null) {
            Logger.logError("handler error");
            handler = new Handler();
        }
        // The text is posted rather than set directly, so setText runs on the handler's thread,
        // not the caller's.
        handler.post(new Runnable() {
            public void run() {
                setText(msg);
            }
        });
    }
}
