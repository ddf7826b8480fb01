package app;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.DownloadItem2;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes many imported downloads to the database in groups: add() collects them and writes every
 * 50, flush() writes the rest. The caller holds the transaction they share. New downloads are
 * inserted; with insert false they are saved over existing rows. A cancelled task stops the
 * writing.
 */
public class DownloadBatch {
    private static final int GROUP = 50;
    private final boolean insert;
    private final BackgroundTask<?> task;
    private final List<DownloadItem2> pending = new ArrayList<>();

    public DownloadBatch(boolean insert, BackgroundTask<?> task) {
        this.insert = insert;
        this.task = task;
    }

    public void add(DownloadItem2 item) {
        pending.add(item);
        if (pending.size() >= GROUP) flush();
    }

    public void flush() {
        DownloadDatabase db = DownloadDatabase.getInstance(DbUtils2.getAppContext());
        for (DownloadItem2 item : pending) {
            if (task != null && task.isCancelled()) break;
            if (insert) db.insert(item.getInfo(), item.getThreads());
            else db.saveDownload(item.getInfo(), item.getThreads());
        }
        pending.clear();
    }
}
