package app.download;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts notifications through the system notification manager.
 */
public class NotificationHelper {
    public final NotificationManagerCompat manager;

    public NotificationHelper(Context context) {
        manager = NotificationManagerCompat.from(context);
    }

    public static NotificationHelper getInstance(Context context) {
        return new NotificationHelper(context.getApplicationContext());
    }

    public void notify(int id, Notification notification) {
        try {
            manager.notify(id, notification);
        } catch (SecurityException e) {
            // Posting needs the notification permission; without it nothing is shown.
            e.printStackTrace();
        }
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
