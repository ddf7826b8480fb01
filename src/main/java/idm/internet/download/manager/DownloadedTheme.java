package idm.internet.download.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * A theme shared on the theme server, as its JSON list gives it: the saved colour string
 * (data), who made it, when, how often it was downloaded, and a screenshot (base64 JPEG) decoded
 * once on first use.
 */
public class DownloadedTheme {
    public int id;
    public String title;
    public String author;
    public String description;
    public String data;
    public String url;
    public boolean dark;
    public long date;
    public long downloadCount;
    public String screenshot;
    private transient Bitmap screenshotBitmap;
    private transient boolean screenshotDecoded;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDark() {
        return dark;
    }

    public long getDate() {
        return date;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    /**
     * The screenshot, decoded on the first call; null when the theme has none or it does not
     * decode.
     */
    public synchronized Bitmap getScreenshot() {
        if (!screenshotDecoded) {
            screenshotDecoded = true;
            try {
                if (screenshot != null && screenshot.length() > 0) {
                    String encoded = screenshot.substring(screenshot.indexOf(',') + 1);
                    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                    screenshotBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (Throwable e) {
                screenshotBitmap = null;
            }
        }
        return screenshotBitmap;
    }
}
