// Stand-in for the SWIG director class com.obmerix.jlibtorrent.swig.posix_wrapper of the renamed
// jlibtorrent binding: the file system calls libtorrent's storage makes. The base methods do the
// calls with java.io (open with ParcelFileDescriptor) and return 0 or -1 like their POSIX namesakes;
// a subclass may override them.
package com.obmerix.jlibtorrent.swig;

import android.os.ParcelFileDescriptor;

import java.io.File;

public class posix_wrapper {
    private boolean ownedByJava = true;

    /** Opens the file with POSIX open flags (O_RDONLY 0, O_WRONLY 1, O_RDWR 2, O_CREAT 0100); returns the descriptor or -1. */
    public int open(String path, int oflag, int mode) {
        try {
            int access = oflag & 3;
            int pfdMode = access == 0 ? ParcelFileDescriptor.MODE_READ_ONLY
                    : access == 1 ? ParcelFileDescriptor.MODE_WRITE_ONLY : ParcelFileDescriptor.MODE_READ_WRITE;
            if ((oflag & 0100) != 0) {
                pfdMode |= ParcelFileDescriptor.MODE_CREATE;
            }
            return ParcelFileDescriptor.open(new File(path), pfdMode).detachFd();
        } catch (Exception e) {
            return -1;
        }
    }

    public int stat(String path, posix_stat_t buf) {
        File f = new File(path);
        if (!f.exists()) return -1;
        buf.setMode(f.isDirectory() ? 0040000 : 0100000);
        buf.setSize(f.length());
        long t = f.lastModified() / 1000;
        buf.setAtime(t);
        buf.setMtime(t);
        buf.setCtime(t);
        return 0;
    }

    public int mkdir(String path, int mode) {
        File f = new File(path);
        return f.mkdir() || f.isDirectory() ? 0 : -1;
    }

    public int rename(String oldpath, String newpath) {
        return new File(oldpath).renameTo(new File(newpath)) ? 0 : -1;
    }

    public int remove(String path) {
        return new File(path).delete() ? 0 : -1;
    }

    /** The native side takes over the wrapper; Java no longer frees it. */
    public void swigReleaseOwnership() {
        ownedByJava = false;
    }

    public void swigTakeOwnership() {
        ownedByJava = true;
    }
}
