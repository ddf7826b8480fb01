/*
 * Abstract receiver for the outcome of a torrent metadata fetch, tagged SUCCESS or FAILURE, with a
 * cancel flag held in an AtomicBoolean so threads can set and read it without locking.
 */
package app.download;

import com.obmerix.jlibtorrent.TorrentInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TorrentFetchCallback {

    public enum Result {
        SUCCESS,
        FAILURE
    }

    public final AtomicBoolean done = new AtomicBoolean(false);

    public abstract void onTorrentFetched(String magnetUrl, String name, TorrentInfo torrentInfo, String torrentPath,
                                   long seeds, String[] noMediaPaths, Result result, String message);

    public boolean isCancelled() {
        return done.get();
    }

    public void setCancelled(boolean done) {
        this.done.set(done);
    }
}
