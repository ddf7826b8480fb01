package app.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hands files to the system media scanner so they show up in galleries and players.
 */
public class MediaScanner {

    public static void scan(Context context, List<String> paths) {
        scanFiles(context, paths);
    }

    /** Scans the files and waits (at most a minute) until the scanner has seen them all. */
    public static void scanFiles(Context context, List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        String[] files = paths.toArray(new String[0]);
        String[] mimeTypes = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(files[i]);
            mimeTypes[i] = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        final CountDownLatch latch = new CountDownLatch(files.length);
        MediaScannerConnection.scanFile(context, files, mimeTypes, (path, uri) -> latch.countDown());
        try {
            latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
