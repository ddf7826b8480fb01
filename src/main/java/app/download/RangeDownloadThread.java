/*
 * Downloads one byte range of a file and keeps its progress in DownloadDatabase so the range can
 * be resumed. It builds the HTTP Range and Accept-Encoding headers, expects status 206, stores the
 * status code and length it is given, and limits retries. persistThreadInfo inserts a range record
 * only when none exists for the tag and thread id, and onSuccess writes the finished count back;
 * both then notify the listener. copy() rebuilds a worker from the stored record and carries over
 * the retry count.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.HashMap;
import java.util.Map;

public class RangeDownloadThread extends DownloadWorker {

    public final DownloadDatabase database;
    public boolean resume;
    public int statusCode;
    public long length;
    public int threadId;
    public int retryCount;

    public RangeDownloadThread(Context context, DownloadInfo downloadInfo, int index, ThreadInfo threadInfo, DownloadDatabase database, DownloadTask.TaskListener listener, int bufferSize) {
        super(context, downloadInfo, index, threadInfo, listener, bufferSize);
        this.database = database;
        this.resume = false;
        this.statusCode = 0;
        this.length = 0;

        this.threadId = -1;
        this.retryCount = 0;
        // threadId and length come from threadInfo, replacing the defaults set just above.
        this.threadId = threadInfo.getThreadId();

        this.length = threadInfo.getLength();
        this.retryCount = 0;
    }

    @Override
    public void persistThreadInfo(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
        if (!database.hasThreadInfo(threadInfo.getTag(), threadInfo.getThreadId())) {
            this.database.insertThreadInfo(threadInfo, downloadInfo);
            this.listener.notifyChanged();
        }
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public boolean isResume() {
        return resume;
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public DownloadTask setStatusCode(int code) {
        this.statusCode = code;
        return this;
    }

    @Override
    public DownloadTask setLength(long totalLength) {
        this.length = totalLength;
        return this;
    }

    @Override
    public boolean retry() {
        this.retryCount++;
        // Each call counts one attempt: the first two calls return true, the third and later
        // return false.
        return this.retryCount <= 2;
    }

    @Override
    public void onStart(ThreadInfo threadInfo, DownloadInfo downloadInfo) {

    }

    /**
     * The argument is stored as is in resume, which getHeaders reads through isResume().
     */
    public RangeDownloadThread setResume(boolean noResume) {
        this.resume = noResume;
        return this;
    }

    @Override
    public void onSuccess(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
        // Stores the finished byte count under the URL and thread id; a null downloadInfo stores a
        // length of 0.
        this.database.updateThreadInfo(threadInfo.getUrl(), threadInfo.getThreadId(), threadInfo.getFinished(), downloadInfo != null ? downloadInfo.getLength() : 0);
        this.listener.notifyChanged();
    }

    @Override
    public RangeDownloadThread copy() {
        // The record is reloaded by URL and thread id, so the copy starts from saved progress;
        // copying retryCount keeps the retry() limit across copies.
        RangeDownloadThread downloadThread = new RangeDownloadThread(getContext(), downloadInfo, index, this.database.findThreadInfo(downloadInfo.getUrl(), threadId), this.database, listener, bufferSize);
        downloadThread.retryCount = this.retryCount;
        return downloadThread;
    }

    @Override
    public Map<String, String> getHeaders(ThreadInfo threadInfo, boolean isFinalHeader) {
        Map<String, String> headers = new HashMap<>();
        // Resume point is the range start plus the bytes already finished, e.g. start 1000 and
        // finished 200 give 1200.
        long start = threadInfo.getStart() + threadInfo.getFinished();
        long end = threadInfo.getEnd();
        if (start > 0 || end > 0) {
            // A final header with a known end sends a closed range such as bytes=1200-1999.
            // Otherwise an open-ended range is sent, except when start is 0 and resume is set,
            // which sends no Range.
            if (isFinalHeader && end > 0) {
                headers.put("Range", "bytes=" + start + "-" + end);
            } else if (start > 0 || !isResume()) {
                headers.put("Range", "bytes=" + start + "-");
            }
        }
        // Identity encoding keeps the server from compressing the body, so the received bytes are
        // the file's own bytes and the Range offsets and finished counts refer to them.
        headers.put("Accept-Encoding", "identity");
        return headers;
    }

    @Override
    public int getExpectedResponseCode() {
        // 206 Partial Content is the status a server sends when it serves a Range request.
        return 206;
    }
}
