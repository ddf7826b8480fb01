package acr.browser.lightning.async;

import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.utils.Utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;

import app.download.AppExecutors;

import idm.internet.download.manager.DownloadHelper;

import java.lang.ref.WeakReference;

/**
 * Loads a favicon for one bookmark item and refreshes the list. The adapter is held weakly so a
 * pending task does not keep a discarded list alive.
 */
public class ImageDownloadTask implements Runnable {

    private static final String TAG = "ImageDownloadTask";
    private final BookMarkItem mWeb;
    private final String mUrl;
    private final Bitmap mDefaultBitmap;
    private final Application mContext;
    private final WeakReference<ArrayAdapter<BookMarkItem>> adapterReference;
    private boolean useProxy = false;

    /**
     * @param adapter       the list adapter.
     * @param web           the list item to populate with the bitmap.
     * @param defaultBitmap the bitmap to use if there is no favicon available.
     */
    public ImageDownloadTask(ArrayAdapter<BookMarkItem> adapter,
                             BookMarkItem web,
                             Bitmap defaultBitmap,
                             Application context,
                             boolean useProxy) {
        adapterReference = new WeakReference<>(adapter);
        this.mWeb = web;
        mUrl = web.getUrl();
        mDefaultBitmap = defaultBitmap;
        mContext = context;
        this.useProxy = useProxy;

    }

    /**
     * Grab the favicon for the site.
     *
     * @return the favicon from the site or null.
     */
    private Bitmap getIcon2() {

        // defaultBitmap is passed along as the fallback image.
        return DownloadHelper.getIcon(mContext, mUrl, useProxy, mDefaultBitmap);
    }

    @Override
    public void run() {
        final Bitmap icon = getIcon2();
        // A null icon leaves both the item and the adapter untouched.
        if (icon != null) {
            // Padding runs on the background executor; setBitmap and the refresh run on the main
            // thread. Exceptions are logged, and a failed pad leaves the item's bitmap as it was.
            AppExecutors.getBackgroundExecutor().execute(() -> {
                try {
                    final Bitmap b = Utils.padFavicon(icon);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mWeb.setBitmap(b);
                        ArrayAdapter<BookMarkItem> adapter = adapterReference.get();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Throwable throwable) {
                    Log.w(TAG, "Could not pad favicon", throwable);
                }

            });
        }

    }

}
