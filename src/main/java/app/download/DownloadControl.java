package app.download;

/**
 * Declares only the control calls. Listener receives an event name along with the control that
 * raised it.
 */
public interface DownloadControl {

    interface Listener {
        void onEvent(String event, DownloadControl control);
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
}
