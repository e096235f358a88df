/*
 * Turns incoming Firebase messages into status bar notifications that open the title screen when
 * tapped. A message's notification payload is used when present; otherwise its data payload
 * supplies the title and text. showNotification builds and posts each notification under a
 * rotating id.
 */
package com.solnovik.toreba.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solnovik.toreba.R;
import com.solnovik.toreba.TBTitleActivity;
import com.solnovik.toreba.util.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TBMessageListenerService extends FirebaseMessagingService{
    private NotificationManager notificationManager;
    /**
     * Static, so every instance shares it; it rotates through 0, 1 and 2, so a fourth notification
     * replaces the first one still shown.
     */
    private static int notificationId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logDebug("From"+ remoteMessage.getFrom());

        if( remoteMessage.getNotification() != null ){
            this.showNotification( remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody() );
        }
        else {
            Map<String, String> data = remoteMessage.getData();
            // Data-only messages are shown only when the data map is non-empty, and then need both
            // "title" and "message" keys; the message serves as both text and ticker.
            if( remoteMessage.getData().size() > 0 ){
                this.showNotification( data.get("title").toString(), data.get("message").toString(), data.get("message").toString() );
            }
        }
    }

    private void showNotification( String title, String message, String description ){
        title = (title == null) ? "toreba" : title;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // for the title screen.
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, TBTitleActivity.class)
                , PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(R.drawable.icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(description);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);

        // cycle through at most three notification ids
        if( notificationId == 3 ){
            notificationId = 0;
        }
        long[] pattern = {0,0,0,0};
        builder.setVibrate(pattern);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.getNotification());

        notificationId++;
    }
}
