package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Events of one running download, as the engine reports them (DownloadEventDispatcher turns them
 * into DownloadEventListener calls).
 */
public interface DownloadCallback {
    boolean isDownloadPaused();

    boolean isDataUsageExceededLimitInCurrentSession();

    boolean isLowBattery(Context context);

    void onStarted();

    void onConnecting();

    void onPaused();

    void onCancelled();

    void onConnectCanceled();

    void onComplete();

    void onFailed(DownloadException e, int errCode, int lastProgress);

    void onConnectFailed(DownloadException e, int connectionErrCode, long contentLength);

    void onDownloadError(DownloadException e);

    void onConnectTorrent(String magnetUri);

    void onInfoLoaded(String url, long contentLength, long lastModified, boolean md, String contentType, String downloadPath, int partCount, String displayName, String contentMD5, int accepts_ranges, String referrer, int timeOffset, int contentEncoding, String ip, DownloadInfo inf);

    void onCreateFile(long firstPartStartPosition, long firstPartEndPosition);

    void onRetryCount(int count);

    void onPartResult(int index, boolean isSuccess);

    void onPartProgress(long speed, long downloaded, long lastProgress);

    void onPartPercent(int threadCount, float percent);

    void onProgressPercent(float percent);

    void onProgressDetail(long completedFileSize, long completedWatchedFileSize, TreeMap<Integer, Float> partsProgress, long speed, long maxCountdownTime, long countDownToPause);

    void onFileInfo(String displayName, String contentMD5, int accepts_ranges);

    void onUrlChanged(String url, String ip);

    void onUrlsResolved(ArrayList<String> urls, boolean domainFailed);

    void onStateChanged(boolean mNormalUrl, boolean isMove2Mse, boolean isResuming);

    void onSpeedChanged(float speed);

    void onSpeedReported(float speed);

    void onSegmentProgress(int segIdx, long totSize, long totDl, long seSpeed);

    // The calls DownloadTask4 makes while it runs a download.

    /** Whether the callback takes finished part files in batches (saveFiles). */
    boolean isReady();

    /** Moves (or, with delete, deletes) the listed part files in one batch. */
    void saveFiles(java.util.List<String> paths, boolean delete);

    /** The first bytes arrived. */
    void onStart();

    /** A part's share is done (0 to 1). */
    void onProgress(int part, float progress);

    /** Bytes of a part arrived. */
    void onProgressDetail(int part, long start, long end, long downloaded);

    void onError(DownloadException e, int errorCode, int lastProgress);

    void onComplete(long length, long startTime, long endTime);
}
