package app.download;

/**
 * Mutable row with public fields. The no-argument constructor leaves url and fileName null, id and
 * status 0, and selected false.
 */
public class DownloadItem {
    public int id;
    public boolean selected;
    public String url;
    public String fileName;
    public int status;

    public DownloadItem() {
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
