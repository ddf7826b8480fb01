/*
 * Plain mutable record used in three shapes, each filled by its own constructor: a list row (id,
 * url, file name, status, selection), a stored download's tag and length, or a DownloadInfo with
 * its thread rows. Fields a constructor does not set keep Java defaults (null, 0, false), so
 * callers must know which shape they hold. The no-argument constructor leaves every field at its
 * default.
 */
package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadItem {
    public int id;
    public boolean selected;
    public String url;
    public String fileName;
    public int status;

    public DownloadItem() {
    }

    // A stored download found by name or folder: its tag and length.
    public String tag;
    public long length;

    // A download with its thread rows, as the add dialog resolves a link (Downloader).
    public DownloadInfo entry;
    public List<ThreadInfo> threads;

    public DownloadItem(DownloadInfo entry, List<ThreadInfo> threads) {
        this.entry = entry;
        // A null thread list is replaced by an empty ArrayList, so getThreads returns a non-null
        // list for items built here; the other constructors leave threads null.
        this.threads = threads != null ? threads : new ArrayList<ThreadInfo>();
    }

    public DownloadInfo getEntry() {
        return entry;
    }

    public List<ThreadInfo> getThreads() {
        return threads;
    }

    public DownloadItem(String tag, long length) {
        this.tag = tag;
        this.length = length;
    }

    public String getTag() {
        return tag;
    }

    public long getLength() {
        return length;
    }

    public DownloadItem(int _id, String _url, String _fileName, int _status, boolean _selected) {
        this.id = _id;
        this.url = _url;
        this.fileName = _fileName;
        this.status = _status;
        this.selected = _selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getFileName() {
        return fileName;
    }
}
