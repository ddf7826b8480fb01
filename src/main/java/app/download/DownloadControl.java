package app.download;

/**
 * Declares only the control calls. Listener receives an event name along with the control that
 * raised it.
 */
public interface DownloadControl {

    interface Listener {
        void onEvent(String event, DownloadControl control);
    }

    /** Told when a task has finished, so its owner can unregister it. */
    interface FinishListener {
        void onTaskFinished(String tag, DownloadControl control);
    }

    /** The task owner's listener (DownloadTaskManager): the same as FinishListener. */
    interface DownloadListener2 extends FinishListener {
    }

    void cancel(boolean mayInterruptIfRunning);

    boolean isRunning();

    void pause();

    void start();

    void resume();

    void restart();

    void stop();

    long getDownloadedBytes();
    void release();

    long getFileSize();

    /** Stops the task for good and frees its threads. */
    void destroy();

    /** Cancels the task without reporting it. */
    void abort();
}
