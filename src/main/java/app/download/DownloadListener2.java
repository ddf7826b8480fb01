package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.swig.ip_filter;

/**
 * Besides lifecycle events, implementations must answer queries: the IP filter, low battery and
 * whether the session data limit is exceeded.
 */
public interface DownloadListener2 {

    void onTaskResumed(TorrentTask task);

    void onTaskPaused(TorrentTask task);

    void onTaskPathChanged(TorrentTask task, String name, String path);

    void onLimitReset();

    ip_filter getIpFilter();

    void onTaskSaved(TorrentTask task, boolean paused);

    void onTaskAdded(TorrentTask task);

    boolean isDataUsageExceededLimitInCurrentSession();

    void onTaskCancelled(TorrentTask task);

    void onTaskWaiting(TorrentTask task);

    boolean isLowBattery(Context context);

    void onTaskFinished(TorrentTask task);

    void onTaskLimited(TorrentTask task, boolean limited);

    void onTaskDeleted(TorrentTask task);

    void onTaskProgress(TorrentTask task, float progress);

    void onInfoChanged(DownloadInfo info, boolean changed);

    void onTaskError(TorrentTask task, DownloadException exc);

    void onTaskStarted(TorrentTask task);

    void onTaskRetryChanged(TorrentTask task, boolean retry);

    void onMessage(String msg);

}
