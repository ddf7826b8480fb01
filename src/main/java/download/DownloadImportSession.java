package download;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.DownloadItem2;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.ImportSettingsTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the downloads read from a backup file and writes them to the download database in one
 * batch when the import has read its last entry (flush); an import that fails drops them (abort).
 */
public class DownloadImportSession {
    public final boolean reloadIds;
    public final ImportSettingsTask task;
    public final List<DownloadInfo> downloads = new ArrayList<>();

    public DownloadImportSession(boolean reloadIds, ImportSettingsTask task) {
        this.reloadIds = reloadIds;
        this.task = task;
    }

    public void add(DownloadItem2 item) {
        if (item != null && item.getInfo() != null) downloads.add(item.getInfo());
    }

    public void flush() {
        if (downloads.isEmpty()) return;
        DownloadDatabase.getInstance(DbUtils2.getAppContext()).insertDownloads(new ArrayList<>(downloads), reloadIds,
                task::isCancelled);
        downloads.clear();
    }

    public void abort() {
        downloads.clear();
    }
}
