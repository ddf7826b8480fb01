/*
 * Holds one download's last reported values as public fields with getter and setter pairs, and
 * derives an average speed and a remaining time from them. The first setDownloaded call fixes a
 * baseline (startTime, startDownloaded). getAverageSpeed divides the bytes gained since that
 * baseline by the time elapsed, and getRemainingTime divides the bytes still missing by that
 * speed. The fields are public, so assigning downloaded directly skips the baseline step.
 */
package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.TreeMap;

/**
 * The last known values of one download, kept by DownloadEventDispatcher across events. Setters
 * return this so several can be chained. The average speed counts from the first progress value.
 */
public class DownloadState {
    public int status;
    public DownloadException exception;
    public long fileSize;
    public long contentLength;
    public long endPosition;
    public long downloaded;
    public long sessionDownloaded;
    public long speed;
    public float progress;
    public String url;
    public String referrer;
    public int timeOffset;
    public String contentType;
    public String downloadPath;
    public boolean successful;
    public int partCount;
    public String displayName;
    public String contentMd5;
    public int index;
    public int contentEncoding;
    public String ip;
    public String torrentUri;
    public int maxRetries;
    public int retryCount;
    public DownloadInfo downloadInfo;
    /**
     * TreeMap iterates its keys in ascending order. setPartsProgress stores the given map itself
     * rather than a copy, so later changes to the caller's map show here.
     */
    public TreeMap<Integer, Float> partsProgress = new TreeMap<>();
    /** Time and byte count of the first progress value, for the average speed. */
    public long startTime = 0;
    public long startDownloaded = 0;

    public int getStatus() { return status; }
    public DownloadState setStatus(int status) { this.status = status; return this; }
    public DownloadException getException() { return exception; }
    public DownloadState setException(DownloadException exception) { this.exception = exception; return this; }
    public long getFileSize() { return fileSize; }
    public DownloadState setFileSize(long fileSize) { this.fileSize = fileSize; return this; }
    public long getContentLength() { return contentLength; }
    public DownloadState setContentLength(long contentLength) { this.contentLength = contentLength; return this; }
    public long getEndPosition() { return endPosition; }
    public DownloadState setEndPosition(long endPosition) { this.endPosition = endPosition; return this; }
    public long getDownloaded() { return downloaded; }

    /**
     * This is the only setter with a side effect. It takes the speed baseline on its first call.
     */
    public DownloadState setDownloaded(long downloaded) {
        // A startTime of 0 means no baseline yet. The baseline is taken once per object and never
        // reset, so time spent paused still counts in the average.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            // Bytes already present at the first report are left out of the speed. For example, a
            // resume at 40,000,000 bytes gives startDownloaded = 40,000,000.
            startDownloaded = downloaded;
        }
        this.downloaded = downloaded;
        return this;
    }

    public long getSessionDownloaded() { return sessionDownloaded; }
    public DownloadState setSessionDownloaded(long sessionDownloaded) { this.sessionDownloaded = sessionDownloaded; return this; }
    public long getSpeed() { return speed; }
    public DownloadState setSpeed(long speed) { this.speed = speed; return this; }
    public float getProgress() { return progress; }
    public DownloadState setProgress(float progress) { this.progress = progress; return this; }
    public String getUrl() { return url; }
    public DownloadState setUrl(String url) { this.url = url; return this; }
    public String getReferrer() { return referrer; }
    public DownloadState setReferrer(String referrer) { this.referrer = referrer; return this; }
    public int getTimeOffset() { return timeOffset; }
    public DownloadState setTimeOffset(int timeOffset) { this.timeOffset = timeOffset; return this; }
    public String getContentType() { return contentType; }
    public DownloadState setContentType(String contentType) { this.contentType = contentType; return this; }
    public String getDownloadPath() { return downloadPath; }
    public DownloadState setDownloadPath(String downloadPath) { this.downloadPath = downloadPath; return this; }
    public boolean isSuccessful() { return successful; }
    public DownloadState setSuccessful(boolean successful) { this.successful = successful; return this; }
    public int getPartCount() { return partCount; }
    public DownloadState setPartCount(int partCount) { this.partCount = partCount; return this; }
    public String getDisplayName() { return displayName; }
    public DownloadState setDisplayName(String displayName) { this.displayName = displayName; return this; }
    public String getContentMd5() { return contentMd5; }
    public DownloadState setContentMd5(String contentMd5) { this.contentMd5 = contentMd5; return this; }
    public int getIndex() { return index; }
    public DownloadState setIndex(int index) { this.index = index; return this; }
    public int getContentEncoding() { return contentEncoding; }
    public DownloadState setContentEncoding(int contentEncoding) { this.contentEncoding = contentEncoding; return this; }
    public String getIp() { return ip; }
    public DownloadState setIp(String ip) { this.ip = ip; return this; }
    public String getTorrentUri() { return torrentUri; }
    public DownloadState setTorrentUri(String torrentUri) { this.torrentUri = torrentUri; return this; }
    public int getMaxRetries() { return maxRetries; }
    public DownloadState setMaxRetries(int maxRetries) { this.maxRetries = maxRetries; return this; }
    public int getRetryCount() { return retryCount; }
    public DownloadState setRetryCount(int retryCount) { this.retryCount = retryCount; return this; }
    public DownloadInfo getDownloadInfo() { return downloadInfo; }
    public DownloadState setDownloadInfo(DownloadInfo downloadInfo) { this.downloadInfo = downloadInfo; return this; }
    public TreeMap<Integer, Float> getPartsProgress() { return partsProgress; }
    public DownloadState setPartsProgress(TreeMap<Integer, Float> partsProgress) { this.partsProgress = partsProgress; return this; }

    /** Bytes per second since the first progress value. */
    public long getAverageSpeed() {
        long elapsed = System.currentTimeMillis() - startTime;
        // When startTime is 0, elapsed is meaningless, and the result is 0 anyway. An elapsed time
        // of 0 or less, as when asked in the same millisecond, would otherwise divide by zero.
        if (startTime == 0 || elapsed <= 0) {
            return 0;
        }
        // Multiplies before dividing so integer math keeps its precision. For example, 5,000,000
        // bytes gained over 2,500 ms gives 5,000,000 × 1000 / 2500 = 2,000,000 B/s.
        return (downloaded - startDownloaded) * 1000 / elapsed;
    }

    /** Milliseconds left at the average speed; -1 when unknown. */
    public long getRemainingTime() {
        long average = getAverageSpeed();
        // contentLength wins when it is known (greater than 0). Otherwise fileSize is used.
        long total = contentLength > 0 ? contentLength : fileSize;
        // Returns -1 when there is no speed yet, no known total, or nothing left to fetch.
        if (average <= 0 || total <= 0 || downloaded >= total) {
            return -1;
        }
        // For example, a total of 10,000,000 with 4,000,000 downloaded at 2,000,000 B/s gives
        // 6,000,000 × 1000 / 2,000,000 = 3000 ms.
        return (total - downloaded) * 1000 / average;
    }
}
