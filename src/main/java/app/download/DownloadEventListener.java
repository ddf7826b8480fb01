/*
 * Declares the callbacks a download reports through, together with three boolean queries (paused,
 * data limit, low battery) that the caller reads from the listener instead of being told. Every
 * other method returns nothing and only passes state in. The interface fixes no order of calls;
 * any sequence comes from the code that calls it.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Receives a download's events from DownloadEventDispatcher, one method per state the dispatcher
 * reports (the download service implements it to update the list, notification and database).
 */
public interface DownloadEventListener {
    boolean isDownloadPaused();

    boolean isDataUsageExceededLimitInCurrentSession();

    /**
     * Unlike the other two queries, this one takes a Context, so the caller must supply one.
     */
    boolean isLowBattery(Context context);

    void onStarted();

    void onConnecting();

    void onInfoLoaded(String url, String audioUrl, long fileSize, boolean successful, String contentType, String downloadPath,
                      int partCount, String displayName, String contentMd5, int index, String referrer, int timeOffset,
                      int contentEncoding, DownloadInfo info);

    void onPartProgress(long downloaded, long sessionDownloaded, long speed);

    void onPaused();

    void onCancelled();

    /**
     * The TreeMap keeps part progress in ascending order of the Integer key, so iterating it
     * visits parts in key order.
     */
    void onProgressDetail(long downloaded, long fileSize, TreeMap<Integer, Float> partsProgress, long averageSpeed,
                          long remainingTime, long elapsed, long maxCountdownTime, long countDownToPause);

    void onCreateFile(long fileSize, long endPosition);

    void onProgressPercent(float percent);

    void onDownloadError(DownloadException e);

    void onConnectTorrent(String magnetUri);

    void onPartPercent(int status, float percent);

    void onSegmentProgress(int status, long fileSize, long downloaded, long speed);

    void onPartResult(int index, boolean successful);

    /**
     * Carries status, file size and last progress along with the exception, whereas
     * onDownloadError passes only the exception.
     */
    void onFailed(DownloadException e, int status, long fileSize, int lastProgress);

    void onComplete();

    void onFileInfo(String displayName, String contentMd5, int acceptsRanges);

    void onUrlChanged(String url, String ip);

    void onUrlsResolved(ArrayList<String> urls, boolean domainFailed);

    void onStateChanged(boolean normalUrl, boolean moveToMse, boolean resuming);

    void onSpeedChanged(float speed);

    void onSpeedReported(float speed);
}
