package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens a file through the content resolver: by its stored document Uri (descriptorName) when
 * there is one, else by its path. open() hands over the raw descriptor.
 */
public class DescriptorOpener {
    public final Context context;
    public final String descriptorName;
    public final File file;

    public DescriptorOpener(Context context, String descriptorName, File file) {
        this.context = context;
        this.descriptorName = descriptorName;
        this.file = file;
    }

    public Uri getUri() {
        return !TextUtils.isEmpty(descriptorName) ? Uri.parse(descriptorName) : Uri.fromFile(file);
    }

    /** Opens in mode ("r", "w", "rw") and returns the detached descriptor; the caller owns it. */
    public int open(Context context, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(getUri(), mode);
        if (pfd == null) {
            throw new FileNotFoundException(String.valueOf(getUri()));
        }
        return pfd.detachFd();
    }
}
