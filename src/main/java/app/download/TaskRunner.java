package app.download;

/**
 * Implementations decide whether the Runnable runs inline or on another thread.
 */
public interface TaskRunner {
    void execute(Runnable r);
}
