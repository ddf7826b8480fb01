package app.download;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * A Runnable, so a task can be handed to an executor. setFuture accepts the Future that comes
 * back.
 */
public interface DownloadTask extends Runnable {
    void cancel();

    long getLength();

    void pause();

    void setFuture(Future<?> future);

    boolean isStarted();

    boolean isCancelled();

    boolean isPaused();

    int getThreadCount();

    int getIndex();

    boolean isRunning();

    /**
     * setThreadCount, setLength and configure return a DownloadTask so calls can be chained.
     */
    DownloadTask setThreadCount(int count);

    ThreadInfo getThreadInfo();

    void prepare();

    DownloadTask setLength(long length);

    void resume();

    boolean isComplete();

    void start();

    DownloadTask configure();

    /** Waits this many milliseconds before the part's first request, to stagger the parts. */
    DownloadTask setDelay(int delayMillis);

    void finish();

    void stop();

    /**
     * Methods taking threadIndex report or query one thread. The rest concern the whole task.
     */
    interface TaskListener {
        boolean shouldRetry();

        void onPrepare();

        FileResponse onFileRequested(String source, String target, long offset) throws DownloadException, IOException;

        void onThreadProgress(int threadIndex, long startPosition, long endPosition, long finished, long total, long elapsed);

        void onError(DownloadException exception, int threadIndex, DownloadTask task);

        boolean shouldStop(int threadIndex);

        long getDownloaded(int threadIndex);

        int getRetries(int threadIndex);

        void onFinish();

        boolean isPaused();

        void onStart();

        void onComplete();

        /** A part's download position changed: the owner stores the new downloaded count. */
        long updateDownloaded(long downloadedBytes);

        /** A part stored new progress. */
        void notifyProgress();

        /** A part's stored row changed. */
        void notifyChanged();

        /** The download ended (updateDB: store its state). */
        void finishTask(boolean updateDB);
    }
}
