package app.download;

/** Told when a value it depends on has been resolved. */
public interface DownloadObserver {
    void notify(DownloadObserver node);
}
