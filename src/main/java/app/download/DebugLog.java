package app.download;

import android.util.Log;

/**
 * Debug messages of the download engine, written to the log under the "DownloadManager" tag.
 */
public final class DebugLog {
    public static final String TAG = "DownloadManager";

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
