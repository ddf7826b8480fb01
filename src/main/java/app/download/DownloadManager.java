package app.download;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * Notification building for the services: a record is a notification builder on a channel, with
 * actions and a big-picture or big-text style.
 */
public class DownloadManager {

    /** A notification under construction. */
    public static class DownloadRecord extends NotificationCompat.Builder {
        public DownloadRecord(Context context, String channelId) {
            super(context, channelId);
        }

        public DownloadRecord setStyle(Style style) {
            super.setStyle((NotificationCompat.Style) style);
            return this;
        }
    }

    /** The builder the media scanner uses; the same as a record. */
    public static class DownloadRecordBuilder extends DownloadRecord {
        public DownloadRecordBuilder(Context context, String channelId) {
            super(context, channelId);
        }
    }

    /** A button of a notification. */
    public static class Action extends NotificationCompat.Action {
        public Action(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }

    /** Any of the expanded styles below. */
    public interface Style {
    }

    /** Expanded notification with a picture. */
    public static class PictureStyle extends NotificationCompat.BigPictureStyle implements Style {
        public PictureStyle setTitle(CharSequence title) {
            setBigContentTitle(title);
            return this;
        }

        public PictureStyle setBigPicture(Bitmap picture) {
            bigPicture(picture);
            return this;
        }

        public PictureStyle setLargeIcon(Bitmap icon) {
            bigLargeIcon(icon);
            return this;
        }

        public PictureStyle setSummaryText(CharSequence text) {
            super.setSummaryText(text);
            return this;
        }
    }

    /** Expanded notification with a long text. */
    public static class TextStyle extends NotificationCompat.BigTextStyle implements Style {
        public TextStyle setBigText(CharSequence text) {
            bigText(text);
            return this;
        }

        public TextStyle setTitle(CharSequence title) {
            setBigContentTitle(title);
            return this;
        }

        public TextStyle setSummaryText(CharSequence text) {
            super.setSummaryText(text);
            return this;
        }
    }
}
