package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the downloads of a batch (Downloader's link import) to the download database: write()
 * gathers each item, close() inserts the gathered rows in one batch (with their generated ids
 * read back when reloadIds is set) and then stores the thread rows of the items that have them.
 * Nothing more is written once the task is cancelled.
 */
public class DownloadRowWriter {
    public final boolean reloadIds;
    public final Cancelable task;
    public final List<DownloadItem> items = new ArrayList<>();

    public DownloadRowWriter(boolean reloadIds, Cancelable task) {
        this.reloadIds = reloadIds;
        this.task = task;
    }

    public void write(DownloadItem item) {
        if (item != null && item.getEntry() != null) items.add(item);
    }

    public void close() {
        if (items.isEmpty()) return;
        DownloadDatabase database = DownloadDatabase.getInstance(DbUtils2.getAppContext());
        List<DownloadInfo> rows = new ArrayList<>(items.size());
        for (DownloadItem item : items) rows.add(item.getEntry());
        database.insertDownloads(rows, reloadIds, task);
        for (DownloadItem item : items) {
            if (task.isCancelled()) break;
            if (item.getThreads() != null && !item.getThreads().isEmpty()) {
                database.saveThreads(item.getEntry().getTag(), item.getThreads());
            }
        }
        items.clear();
    }
}
