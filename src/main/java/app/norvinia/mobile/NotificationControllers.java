/*
 * Pairs a NotificationManager with the builder for one notification, so callers such as Unzip can
 * change the builder and re-post it through the same manager.
 */
package app.norvinia.mobile;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public class NotificationControllers {

    final NotificationManager notificationManager;
    final NotificationCompat.Builder notification;
    public NotificationControllers(NotificationManager notificationManager, NotificationCompat.Builder notification) {
        this.notificationManager = notificationManager;
        this.notification = notification;
    }
}
