/*
 * Declares the engine operations callers use: remove a torrent handle, with or without flags, and
 * query paused or started state.
 */
package app.download;

import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.swig.remove_flags_t;

public interface EngineInterface {
    void remove(TorrentHandle th);
    void remove(TorrentHandle th, remove_flags_t options);
    boolean isPaused();
    boolean isStarted();
}
