package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Which downloads the scheduler starts and stops: a download is in the scheduler while its
 * "scheduled" mark is set in the download database.
 */
public class DownloadScheduler {
    private final DownloadDatabase database;
    private final DownloadRepo repo;

    public DownloadScheduler(DownloadDatabase database) {
        this.database = database;
        this.repo = new DownloadRepo(database);
    }

    /** Puts the download tagged tag into the scheduler (on 1) or takes it out (on 0). */
    public void setScheduled(String tag, int on) {
        DownloadInfo info = database.findInfo(tag);
        if (info == null) throw new IllegalArgumentException("no download " + tag);
        info.setScheduled(on == 1);
        database.saveDownload(info);
    }

    /** Takes a download that is being removed out of the scheduler. */
    public void clearTask(String tag) {
        DownloadInfo info = database.findInfo(tag);
        if (info != null && info.isScheduled()) {
            info.setScheduled(false);
            database.saveDownload(info);
        }
    }

    public DownloadRepo getDownloadRepo() {
        return repo;
    }

    /** The downloads as the scheduler reads and writes them. */
    public static class DownloadRepo {
        private final DownloadDatabase database;

        public DownloadRepo(DownloadDatabase database) {
            this.database = database;
        }

        public void removeAll(List<String> tags) {
            database.deleteAll(new ArrayList<>(tags));
        }

        public void save(DownloadInfo info) {
            database.saveDownload(info);
        }
    }
}
