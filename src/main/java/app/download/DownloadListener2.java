package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.swig.ip_filter;

/**
 * What the torrent engine (TorrentEngine) reports to the service that drives it, under the names
 * the engine calls. Besides the task events, implementations answer queries: the IP filter, low
 * battery and whether the session data limit is exceeded.
 */
public interface DownloadListener2 {

    void notifyStart(TorrentTask task);

    void notifyTaskCreated(TorrentTask task);

    void notifyResumed(TorrentTask task);

    /** Progress or state of the task changed; saved tells whether it was stored. */
    void notifyProgressUpdated(TorrentTask task, boolean saved);

    void notifyStateChanged(DownloadInfo info, boolean changed);

    void notifyCopyProgress(TorrentTask task, float progress);

    void notifyMoved(TorrentTask task, String saveDir, String fileName);

    void notifyError(TorrentTask task, DownloadException exc);

    /** The metadata of the torrent with this info hash arrived. */
    void notifyMetadata(String infoHash);

    void notifyMetadataReady(TorrentTask task);

    void notifyCompletedTask(TorrentTask task, boolean completed);

    void notifyRemoved(TorrentTask task, boolean deleted);

    void notifyFinished(TorrentTask task);

    void notifyCheckingDone(TorrentTask task);

    void notifyQueued(TorrentTask task);

    void notifyStats(TorrentTask task);

    /** The session (re)started: limits are back to their defaults. */
    void onSessionStarted();

    ip_filter getIpFilter();

    boolean isLowBattery(Context context);

    boolean isDataUsageExceededLimitInCurrentSession();
}
