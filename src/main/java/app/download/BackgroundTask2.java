package app.download;

import java.io.IOException;

/**
 * A prepared HTTP call: execute() sends the request and returns the response; cancel() aborts it
 * from another thread.
 */
public interface BackgroundTask2 {
    HttpResponse2 execute() throws IOException;

    void cancel();

    boolean isCanceled();
}
