package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A download together with its thread rows, as an import, a batch or the grabber hands them on
 * to be added (the list sorts by its entry, the download itself).
 */
public class DownloadItem2 {
    public final DownloadInfo info;
    public final List<ThreadInfo> threads;
    public boolean started;
    public boolean existing;

    public DownloadItem2(DownloadInfo info, List<ThreadInfo> threads) {
        this.info = info;
        this.threads = threads != null ? threads : new ArrayList<ThreadInfo>();
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public DownloadInfo getEntry() {
        return info;
    }

    public List<ThreadInfo> getThreads() {
        return threads;
    }

    public List<ThreadInfo> getThreadInfos() {
        return threads;
    }

    public String getSavePath() {
        return info.getSavePath();
    }

    public int getState() {
        return info.getStateCode();
    }

    public boolean isExisting() {
        return existing;
    }

    public DownloadItem2 setExisting(boolean existing) {
        this.existing = existing;
        return this;
    }

    public DownloadItem2 setStarted(boolean started) {
        this.started = started;
        return this;
    }

    public boolean isStarted() {
        return started;
    }

    /** Marks the download to be started once it is added: queued, not finished. */
    public void start() {
        started = true;
        info.setStateCode(DownloadInfo.STATE_QUEUED);
    }
}
