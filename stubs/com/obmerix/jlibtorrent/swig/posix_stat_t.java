// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.posix_stat_t of the renamed jlibtorrent
// binding: the result of a stat() call.
package com.obmerix.jlibtorrent.swig;

public class posix_stat_t {
    private long size, atime, mtime, ctime;
    private int mode;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getAtime() {
        return atime;
    }

    public void setAtime(long atime) {
        this.atime = atime;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
