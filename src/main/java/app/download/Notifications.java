/*
 * Each setter passes its value to one NotificationCompat.Builder and returns this so calls can be
 * chained; build then makes the Notification from everything set so far.
 */
package app.download;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A small notification builder used by the temp-file deletion service: title, icon, priority,
 * time, info text and the ongoing flag.
 */
public class Notifications {

    public static class Builder {
        public final NotificationCompat.Builder builder;

        /**
         * On Android 8 and later the notification is shown only on the channel named by channelId.
         */
        public Builder(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        public Builder setTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        /**
         * This sets the notification's main body text, not the small content info text.
         */
        public Builder setContentInfo(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
