/*
 * Overrides posix_wrapper file operations. mkdir, open, remove, rename and stat each first try the
 * inherited native call, and fall back to StorageFile or StorageEntry only when that call returns
 * a negative result. Fallback success is reported as 0, or as a descriptor for open, and fallback
 * failure as -1. This keeps the negative-means-error convention of the native results. open also
 * creates missing parent directories before its native attempt.
 */
package app.download;

import com.obmerix.jlibtorrent.swig.posix_stat_t;
import com.obmerix.jlibtorrent.swig.posix_wrapper;

import java.io.File;
import java.util.Objects;

/**
 * posix_wrapper that falls back to StorageFile when the native call fails.
 */
public class PosixFileWrapper extends posix_wrapper {

    @Override
    public int mkdir(String pathname, int mode) {
        int ret = super.mkdir(pathname, mode);
        if (ret < 0) {
            StorageFile doc = new StorageFile(pathname);
            // The fallback uses mkdirs, so missing parents are created too, and the mode argument
            // is not applied.
            ret = doc.mkdirs() ? 0 : -1;
        }
        return ret;
    }

    @Override
    public int open(String path, int oflag, int mode) {
        // Parent directories are created first, so a path inside a directory that does not exist
        // yet can still be opened. Errors here are ignored.
        ensureParentDirs(path);
        int ret = super.open(path, oflag, mode);
        if (ret < 0) {
            StorageFile doc = new StorageFile(path);
            // The fallback always opens with "rw", whatever oflag and mode requested.
            ret = doc.openFd("rw");
        }
        return ret;
    }

    @Override
    public int remove(String pathname) {
        int ret = super.remove(pathname);
        if (ret < 0) {
            StorageFile doc = new StorageFile(pathname);
            ret = doc.delete() ? 0 : -1;
        }
        return ret;
    }

    @Override
    public int rename(String oldpath, String newpath) {
        int ret = super.rename(oldpath, newpath);
        if (ret < 0) {
            StorageFile srcDoc = new StorageFile(oldpath);
            StorageFile dstDoc = new StorageFile(newpath);
            try {
                // First, when both paths share a directory, a rename that passes only the
                // destination's name. If that is not possible or fails, copy and
                // then delete the source. If both fail, delete the destination to drop a partial
                // copy.
                if        (Objects.equals(new File(oldpath).getParent(), new File(newpath).getParent())
                        && srcDoc.renameTo(dstDoc.getName()))  { ret = 0;
                } else if (srcDoc.copyTo(dstDoc.toFile())) { ret = 0;
                    // The source is deleted only after the copy succeeded.
                    srcDoc.delete();
                } else {
                    dstDoc.delete();
                    ret = -1;
                }
            } catch (Exception e) {
                // any error is reported as -1
                ret = -1;
            }
        }
        return ret;
    }

    @Override
    public int stat(String pathname, posix_stat_t buffer) {
        int ret = super.stat(pathname, buffer);
        if (ret < 0) {
            // Fills the buffer only when the entry exists. Otherwise the native negative result is
            // returned unchanged.
            StorageEntry doc = StorageFile.lookup(new File(pathname));
            if (doc != null && doc.exists()) {
                // POSIX S_IFREG (octal 0100000) for a regular file, replaced by S_IFDIR (octal
                // 0040000) for a directory.
                int mode = 0100000;
                if (doc.isDirectory()) {
                    mode = 0040000;
                }
                buffer.setMode(mode);
                buffer.setSize(doc.length());
                // lastModified is in milliseconds and the stat times are in seconds, so 12345678
                // ms becomes 12345 s. Access, modify and change times all get that same value.
                long afs = doc.lastModified() / 1000;
                buffer.setAtime(afs);
                buffer.setMtime(afs);
                buffer.setCtime(afs);
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Swallows any Throwable, so a failure here never stops the open that follows.
     */
    public final void ensureParentDirs(String path) {
        try {
            File f = new File(path);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
