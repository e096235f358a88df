/*
 * Drives TBMessageListenerService with RemoteMessage objects and reads what it posts through
 * Robolectric's shadow NotificationManager. A message with a notification title and body, or a
 * data map holding "title" and "message", becomes a notification whose tap intent opens
 * TBTitleActivity. Notification ids rotate over three values, so the fourth post replaces the
 * first and the count stays at three. A data message missing "message" throws NullPointerException
 * and posts nothing. The test ends by calling onTokenRefresh on TBInstanceIDListenerService, which
 * passes as long as it returns.
 */
package com.solnovik.toreba.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.solnovik.toreba.TBTitleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TBMessageListenerServiceTest {

    /**
     * Builds a data payload; a null message leaves the "message" key out entirely, which is the
     * case that makes the service throw.
     */
    private static Map<String, String> data(String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        if (message != null) data.put("message", message);
        return data;
    }

    /** J23: push messages become notifications that open the title; ids cycle through three. */
    @Test
    public void pushMessagesShowNotificationsOpeningTitle() {
        TBMessageListenerService service = Robolectric.buildService(TBMessageListenerService.class).create().get();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        // Notification fields are set and the data map is empty, so the title and body come from
        // the notification part.
        service.onMessageReceived(new RemoteMessage("sender", "Prize", "New prizes", new HashMap<String, String>()));
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(1, shown.length);
        // Kept so the fourth message can be checked against the same id.
        int firstId = shown[0].getId();
        Notification first = shown[0].getNotification();
        assertEquals("Prize", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New prizes", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what the content PendingIntent launches on a tap.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(TBTitleActivity.class.getName(), tap.getComponent().getClassName());

        // A data-only message: its title and message make the notification.
        service.onMessageReceived(new RemoteMessage("sender", null, null, data("Event", "Starts now")));
        assertEquals(2, notifications.size());
        // A null data map is accepted when the notification part is present.
        service.onMessageReceived(new RemoteMessage("sender", "Third", "3", null));
        service.onMessageReceived(new RemoteMessage("sender", "Fourth", "4", null));
        // The fourth reuses the first one's id, replacing it.
        assertEquals(3, notifications.size());
        assertEquals("Fourth", notifications.getNotification(firstId).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());

        // A data message lacking its message text fails, showing nothing.
        try {
            // The data map has a title but no message.
            service.onMessageReceived(new RemoteMessage("sender", null, null, data("Event", null)));
            fail();
        } catch (NullPointerException expected) {
        }
        // The failed message left the three earlier notifications as they were.
        assertEquals(3, notifications.size());

        // Token refresh is left to the Firebase base class.
        Robolectric.buildService(TBInstanceIDListenerService.class).create().get().onTokenRefresh();
    }
}
