package app.download;

/**
 * The connection job of a download (see DownloadJob): it reaches the server and reports to a
 * DownloadTask5.DownloadListener2, which is DownloadJob.DownloadListener2; DownloadTask5.SniffMode
 * is DownloadJob.SniffMode.
 */
public interface DownloadTask5 extends DownloadJob {
}
