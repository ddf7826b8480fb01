/*
 * A per-thread download worker that saves its ThreadInfo progress through a DownloadDatabase and
 * notifies the listener after its writes. It tracks its own length, thread id and range flag, and
 * keeps a retry budget in attempts. copy() carries that budget into a replacement task built from
 * the thread row in the database. The complete, error and update callbacks choose how to write
 * depending on whether the database already marks the thread complete.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.HashMap;
import java.util.Map;

public class RangeDownloadTask extends DownloadWorker {

    /**
     * Retry counter read only by shouldRetry and carried over by copy(). It is separate from
     * retryCount, which only its getter and setter touch.
     */
    public int attempts = 0;
    public DownloadDatabase database;
    public long length = 0;
    public int retryCount = 0;
    public int threadId = -1;
    public boolean rangeSupported = false;

    public RangeDownloadTask(Context context,
                             DownloadInfo downloadInfo,
                             int index,
                             ThreadInfo threadInfo,
                             DownloadDatabase database,
                             TaskListener listener,
                             int bufferSize) {
        super(context, downloadInfo, index, threadInfo, listener, bufferSize);
        this.database = database;
        this.threadId = threadInfo.getThreadId();
        this.length = threadInfo.getSize();
        this.attempts = 0;
    }

    @Override
    public DownloadTask setLength(long length) {
        this.length = length;
        return this;
    }

    public RangeDownloadTask setRangeSupported(boolean supported) {
        this.rangeSupported = supported;
        return this;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public boolean isRangeSupported() {
        return rangeSupported;
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public DownloadTask setRetryCount(int count) {
        retryCount = count;
        return this;
    }

    @Override
    public int getBatchSize() {
        return 200;
    }

    @Override
    public Map<String, String> getRequestHeaders(ThreadInfo threadInfo, boolean rangeSupported) {
        Map<String, String> headers = new HashMap<>();
        // Only Accept-Encoding: identity is sent, which asks the server for unencoded bytes. Both
        // parameters are ignored.
        headers.put("Accept-Encoding", "identity");
        return headers;
    }

    @Override
    public RangeDownloadTask copy() {
        // The copy takes its ThreadInfo from database.getThreadInfo by the download tag and this
        // thread id. It inherits attempts, so the retry limit spans copies.
        RangeDownloadTask task = new RangeDownloadTask(getContext(), info, index,
                database.getThreadInfo(info.getTag(), threadId), database, listener, bufferSize);
        task.attempts = attempts;
        return task;
    }

    @Override
    public void onThreadComplete(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
        // A thread the database does not yet mark complete gets the ordinary update. A thread
        // already marked complete has its whole row rewritten, with speed 0, the current time as
        // update time and attempts as retry count.
        if (!database.isThreadComplete(threadInfo.getKey(), threadInfo.getThreadId())) {
            database.updateThread(threadInfo, downloadInfo);
        } else {
            // The row is addressed by the download's id and the thread id; ThreadInfo's readable
            // getters give each column (its obfuscated getters hold the export's fields).
            final int downloadId = downloadInfo != null ? downloadInfo.getId() : 0;
            final int threadId = threadInfo.getThreadId();
            final long start = threadInfo.getStart();
            final long end = threadInfo.getEnd();
            final long length = threadInfo.getTotal();
            final long completed = threadInfo.getFinished();
            final int status = threadInfo.getStatus();
            final int speed = 0;
            final long lastModified = threadInfo.getTime();
            final String etag = threadInfo.getChecksum();
            final int statusCode = threadInfo.getType();
            final int retryCount = attempts;
            final long updateTime = System.currentTimeMillis();
            // With no DownloadInfo, both the download id and the downloaded bytes fall back to 0.
            final long downloadedBytes = downloadInfo != null ? downloadInfo.getFinished() : 0;
            final long timestamp = threadInfo.getTime();
            final long size = threadInfo.getSize();
            database.updateThreadFull(downloadId, threadId, start, end, length, completed, status, speed, lastModified, etag, statusCode, retryCount, updateTime, downloadedBytes, timestamp, size);
        }
        listener.notifyProgress();
    }

    @Override
    public void onThreadError(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
        // This thread's own finished byte count is recorded as completed.
        final long completed = threadInfo.getFinished();
        database.updateThreadError(threadInfo.getKey(), threadInfo.getThreadId(), threadInfo.getFinished(), completed);
        listener.notifyProgress();
    }

    @Override
    public boolean shouldRetry() {
        attempts++;
        // Increments before testing, so starting from 0 the first two calls return true and the
        // third (attempts 3) returns false.
        return attempts <= 2;
    }

    @Override
    public void onThreadUpdate(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
        // An update on a thread already marked complete neither writes nor notifies, unlike the
        // complete and error callbacks, which always notify.
        if (!database.isThreadComplete(threadInfo.getKey(), threadInfo.getThreadId())) {
            database.updateThread(threadInfo, downloadInfo);
            listener.notifyProgress();
        }
    }
}
