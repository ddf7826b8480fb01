package app.download;

import android.content.Context;
import android.net.Uri;
import java.io.File;

/** The base locations of the app's own files: the internal files folder and its backup folder. */
public final class UriProvider {
    private UriProvider() {
    }

    public static Uri getDefaultUri(Context context) {
        return Uri.fromFile(context.getFilesDir());
    }

    /** The backup folder: in the app's external files folder when there is one, else in the internal one. */
    public static Uri getBackupUri(Context context) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "backup");
        dir.mkdirs();
        return Uri.fromFile(dir);
    }
}
