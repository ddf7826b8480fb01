package app.download;

import android.os.ParcelFileDescriptor;

/**
 * An output stream over a file descriptor from the storage access framework; closing it closes
 * the descriptor.
 */
public class FdOutputStream extends ParcelFileDescriptor.AutoCloseOutputStream {
    public FdOutputStream(ParcelFileDescriptor pfd) {
        super(pfd);
    }
}
