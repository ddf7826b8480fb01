/*
 * Transfers one byte range of a download and keeps the range's resume point in
 * threadInfo.finished. run repeats fetch until it succeeds, is stopped, or retry() refuses, and it
 * sleeps longer after each failure. fetch sends a Range header from start+finished, checks the
 * response code, and streams buffers into the FileResponse the listener returns. It stops at the
 * range's end and advances finished after every write. cancel and pause run on other threads: they
 * set volatile flags, then disconnect the live connection and cancel the future so a blocked read
 * or sleep ends.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * One part (byte range) of a multi-part download: it requests the range over HttpURLConnection,
 * writes the bytes at their offset in the file the listener hands out, reports progress, and
 * retries after a failure while retry() allows. The subclasses store the part's progress
 * (RangeDownloadTask, RangeDownloadThread); the hooks below are where they do it.
 */
public abstract class DownloadWorker implements DownloadTask {
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    public static final int TIMEOUT = 30000;

    /**
     * A weak reference does not keep the context alive. getContext falls back to the app context
     * once it is gone.
     */
    public final WeakReference<Context> contextRef;
    public final DownloadInfo info;
    /**
     * info and downloadInfo hold the same object.
     */
    public final DownloadInfo downloadInfo;
    public final int index;
    public final ThreadInfo threadInfo;
    public final TaskListener listener;
    public final int bufferSize;
    public Future<?> future;
    /**
     * Volatile because cancel, pause and the run loop read and write these from different threads.
     */
    public volatile boolean started, running, paused, cancelled, complete;
    /**
     * Set for the duration of fetch so stopConnection can disconnect it from another thread.
     */
    public volatile HttpURLConnection connection;
    public int threadCount;
    public int delay;
    public int statusCode;
    /**
     * Counts the attempts made after failures. retry() increments it, and only setRetryCount
     * resets it.
     */
    public int retries;
    /** Parts of a damaged download are fetched again from their start. */
    public boolean retryDamaged;

    public DownloadWorker(Context context, DownloadInfo downloadInfo, int index, ThreadInfo threadInfo,
                          TaskListener listener, int bufferSize) {
        this.contextRef = new WeakReference<>(context);
        this.info = downloadInfo;
        this.downloadInfo = downloadInfo;
        this.index = index;
        this.threadInfo = threadInfo;
        this.listener = listener;
        // A size of 0 or less falls back to 16 KiB.
        this.bufferSize = bufferSize > 0 ? bufferSize : 16 * 1024;
    }

    public Context getContext() {
        Context context = contextRef.get();
        return context != null ? context : DbUtils2.getAppContext();
    }

    public abstract DownloadWorker copy();

    // Hooks for storing the part's progress; the subclasses override the ones they use.

    /** Before the first byte: store the part if it is not stored yet. */
    public void persistThreadInfo(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
    }

    public void onStart(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
    }

    /** Every getBatchSize() buffers. */
    public void onThreadUpdate(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
    }

    public void onThreadComplete(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
    }

    public void onSuccess(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
    }

    public void onThreadError(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
    }

    /**
     * 1 makes onThreadUpdate fire after every buffer. A subclass returning 10 would fire it on
     * every tenth buffer.
     */
    public int getBatchSize() {
        return 1;
    }

    public int getThreadId() {
        return threadInfo.getThreadId();
    }

    public boolean isRangeSupported() {
        // An end above 0 means the part has a known last byte and is requested as a range.
        return threadInfo.getEnd() > 0;
    }

    public boolean isResume() {
        return threadInfo.getFinished() > 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public DownloadTask setStatusCode(int code) {
        statusCode = code;
        return this;
    }

    public int getRetryCount() {
        return retries;
    }

    public DownloadTask setRetryCount(int count) {
        retries = count;
        return this;
    }

    public DownloadTask setRetry(boolean damaged) {
        retryDamaged = damaged;
        return this;
    }

    /** Whether one more attempt is allowed (counts the attempt). */
    public boolean retry() {
        retries++;
        // Math.max guarantees at least one retry. For example, if the listener allows 3, failures
        // 1 to 3 retry and the fourth gives up.
        return retries <= Math.max(1, listener.getRetries(index));
    }

    public boolean shouldRetry() {
        return retry();
    }

    /** Extra request headers. */
    public Map<String, String> getRequestHeaders(ThreadInfo threadInfo, boolean rangeSupported) {
        return new HashMap<>();
    }

    /** The Range header from where the part stopped, plus getRequestHeaders. */
    public Map<String, String> getHeaders(ThreadInfo threadInfo, boolean rangeSupported) {
        // Copied so the subclass's map is never modified.
        Map<String, String> headers = new HashMap<>(getRequestHeaders(threadInfo, rangeSupported));
        // For example, start 1000, finished 500 and end 1999 give "bytes=1500-1999". An end of 0
        // gives "bytes=1500-". Start and end both 0 send no Range header.
        long start = threadInfo.getStart() + threadInfo.getFinished();
        long end = threadInfo.getEnd();
        if (rangeSupported && (start > 0 || end > 0)) {
            headers.put("Range", "bytes=" + start + "-" + (end > 0 ? String.valueOf(end) : ""));
        }
        // An uncompressed body keeps byte counts equal to file offsets.
        headers.put("Accept-Encoding", "identity");
        return headers;
    }

    public int getExpectedResponseCode() {
        return isRangeSupported() ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
    }

    // DownloadTask

    @Override
    public void run() {
        started = true;
        running = true;
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            // Resetting finished before the loop makes every attempt start from the part's first
            // byte.
            if (retryDamaged) {
                threadInfo.setFinished(0);
            }
            while (!cancelled && !paused && !listener.shouldStop(index)) {
                try {
                    fetch();
                    // fetch returns normally when stopped mid-stream, so success must not be
                    // reported then.
                    if (cancelled || paused) {
                        return;
                    }
                    // Order matters: complete is set and the subclass hooks store the finished
                    // part before the listener hears onFinish.
                    complete = true;
                    onSuccess(threadInfo, downloadInfo);
                    onThreadComplete(threadInfo, downloadInfo);
                    listener.onFinish();
                    return;
                } catch (Throwable t) {
                    // A disconnect from stopConnection surfaces here as an exception. The flags
                    // are checked first so a stop is neither retried nor reported as an error.
                    if (cancelled || paused || listener.shouldStop(index)) {
                        return;
                    }
                    if (!shouldRetry()) {
                        onThreadError(threadInfo, downloadInfo);
                        // Any other throwable is wrapped with code 108. String.valueOf turns a
                        // null message into "null".
                        listener.onError(t instanceof DownloadException ? (DownloadException) t
                                : new DownloadException(108, String.valueOf(t.getMessage()), t), index, this);
                        return;
                    }
                    // Backoff of 500 ms per retry, capped at 5 s. Retry 1 waits 500 ms, retry 4
                    // waits 2000 ms, and retry 10 or later waits 5000 ms.
                    Thread.sleep(Math.min(5000, 500L * retries));
                }
            }
        } catch (InterruptedException e) {
            // future.cancel(true) interrupts the delay or backoff sleep. The run ends and the
            // interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        } finally {
            running = false;
        }
    }

    public void fetch() throws IOException, DownloadException {
        long start = threadInfo.getStart() + threadInfo.getFinished();
        long end = threadInfo.getEnd();
        // The part is already full. For example, start 1000 with 1000 finished gives 2000, which
        // is past end 1999.
        if (end > 0 && start > end) {
            return;
        }
        // A media segment (HLS/DASH part) has its own link and goes to its own part file.
        boolean segment = !android.text.TextUtils.isEmpty(threadInfo.getUri());
        // A segment uses the resolved URI when there is one, else its raw URI.
        String link = !segment ? downloadInfo.getUrl() : !android.text.TextUtils.isEmpty(threadInfo.getUriResoluted()) ? threadInfo.getUriResoluted() : threadInfo.getUri();
        StorageFile partFile = segment ? DbUtils2.getThreadFile(downloadInfo, threadInfo) : null;
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Published before the request is sent so a pause can disconnect it even while it is
        // connecting.
        connection = c;
        try {
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            Map<String, String> headers = getHeaders(threadInfo, isRangeSupported());
            if (!headers.containsKey("Range") && threadInfo.getFinished() > 0) {
                // Without a Range header the server sends the part from its first byte.
                threadInfo.setFinished(0);
                // The write position goes back to the part's start together with finished.
                start = threadInfo.getStart();
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request and waits for the status.
            int code = c.getResponseCode();
            setStatusCode(code);
            // A 200 passes only when no Range header was sent. A ranged part that gets 200 throws
            // here, and run retries it.
            if (code != getExpectedResponseCode() && !(code == HttpURLConnection.HTTP_OK && !headers.containsKey("Range"))) {
                throw new DownloadException(code, "HTTP " + code);
            }
            // These run only after an accepted status and before the first byte is written.
            onStart(threadInfo, downloadInfo);
            persistThreadInfo(threadInfo, downloadInfo);
            listener.onStart();
            long started = System.currentTimeMillis();
            int buffers = 0;
            // Closing both resources on any exit releases the body and the output file. A segment
            // writes into its own file at finished, while a plain part writes into the shared file
            // at its absolute start.
            try (InputStream in = c.getInputStream();
                 FileResponse out = segment ? listener.onFileRequested(partFile.getParentPath(), partFile.getName(), threadInfo.getFinished())
                         : listener.onFileRequested(downloadInfo.getFolder(), downloadInfo.getFileName(), start)) {
                byte[] buffer = new byte[bufferSize];
                long position = start;
                int read;
                // The flags are checked before each read. A blocked read ends through the
                // disconnect instead.
                while (!cancelled && !paused && (read = in.read(buffer)) != -1) {
                    // Drops bytes past the range. For example, end 1999, position 1900 and a
                    // 16384-byte read leave 100 bytes.
                    if (end > 0 && position + read > end + 1) {
                        read = (int) (end + 1 - position);
                    }
                    out.write(buffer, 0, read);
                    position += read;
                    threadInfo.setFinished(threadInfo.getFinished() + read);
                    // Passes the part length (end - start + 1, or -1 when unknown) and the
                    // milliseconds since the response arrived.
                    listener.onThreadProgress(getThreadId(), threadInfo.getStart(), end, threadInfo.getFinished(),
                            end > 0 ? end - threadInfo.getStart() + 1 : -1, System.currentTimeMillis() - started);
                    if (++buffers % getBatchSize() == 0) {
                        onThreadUpdate(threadInfo, downloadInfo);
                    }
                    // Stops once the last byte is written, even if the server keeps sending.
                    if (end > 0 && position > end) {
                        break;
                    }
                }
            }
            // A short body is retried. For example, start 0, end 1999 and 1500 finished throw
            // here, and the next attempt asks from 1500.
            if (!cancelled && !paused && end > 0 && threadInfo.getStart() + threadInfo.getFinished() <= end) {
                throw new IOException("Connection closed early");
            }
        } finally {
            // Runs on every exit, so stopConnection never sees a stale connection.
            c.disconnect();
            connection = null;
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        stopConnection();
    }

    @Override
    public void pause() {
        paused = true;
        stopConnection();
    }

    @Override
    public void stop() {
        pause();
    }

    public void stopConnection() {
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
        Future<?> f = future;
        if (f != null) {
            // Cancelling with interruption wakes run from Thread.sleep.
            f.cancel(true);
        }
    }

    @Override
    public void resume() {
        // Clears only the flag. A new run is needed to transfer again.
        paused = false;
    }

    @Override
    public void setFuture(Future<?> future) {
        this.future = future;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public int getThreadCount() {
        return threadCount;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public DownloadTask setThreadCount(int count) {
        threadCount = count;
        return this;
    }

    @Override
    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }

    @Override
    public void prepare() {
        listener.onPrepare();
    }

    @Override
    public long getLength() {
        // The range is inclusive. For example, start 1000 and end 1999 give 1000 bytes.
        return threadInfo.getEnd() > 0 ? threadInfo.getEnd() - threadInfo.getStart() + 1 : -1;
    }

    @Override
    public DownloadTask setLength(long length) {
        // The inverse of getLength. For example, start 1000 and length 1000 give end 1999.
        threadInfo.setEnd(threadInfo.getStart() + length - 1);
        return this;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public void start() {
        // Runs the whole transfer on the calling thread.
        run();
    }

    @Override
    public DownloadTask configure() {
        // Clears the flags for another run. retries and threadInfo.finished are kept.
        started = false;
        paused = false;
        cancelled = false;
        complete = false;
        return this;
    }

    @Override
    public void finish() {
        // Marks the part done without transferring and notifies the listener.
        complete = true;
        listener.onFinish();
    }

    @Override
    public DownloadTask setDelay(int delayMillis) {
        delay = delayMillis;
        return this;
    }
}
