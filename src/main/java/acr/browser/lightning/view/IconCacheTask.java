package acr.browser.lightning.view;

import acr.browser.lightning.app.BrowserApp;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a page's favicon to the cache folder, one PNG per host (named by the host's hash), so
 * lists can show it later without loading the page.
 */
public class IconCacheTask implements Runnable {

    private final Uri uri;
    private final Bitmap icon;
    private final BrowserApp app;

    public IconCacheTask(Uri uri, Bitmap icon, BrowserApp app) {
        this.uri = uri;
        this.icon = icon;
        this.app = app;
    }

    /**
     * The cache file of the favicon of host.
     */
    public static File getFaviconFile(BrowserApp app, String host) {
        return new File(app.getCacheDir(), String.valueOf(host.hashCode()) + ".png");
    }

    @Override
    public void run() {
        String host = uri.getHost();
        if (host == null) {
            return;
        }
        File file = getFaviconFile(app, host);
        try (FileOutputStream out = new FileOutputStream(file)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Throwable th) {
            file.delete();
        }
    }
}
