package app.download;

import java.io.File;

/**
 * A file or folder in the app's storage, as the native file wrapper (PosixFileWrapper) sees it.
 * StorageFile is the one kind there is.
 */
public abstract class StorageEntry {
    public abstract boolean exists();

    public abstract boolean isDirectory();

    public abstract String getName();

    public abstract boolean delete();

    public abstract boolean renameTo(String newName);

    public abstract boolean copyTo(File dest);

    public abstract File toFile();

    public abstract int openFd(String mode);

    public abstract long length();

    /** Milliseconds since the epoch. */
    public abstract long lastModified();
}
