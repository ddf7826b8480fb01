package app.download;

/** The request in flight, so another thread can cancel it. */
public class RequestHandle {
    private final HttpConnection connection;
    private volatile boolean cancelled;

    public RequestHandle(HttpConnection connection) {
        this.connection = connection;
    }

    public HttpConnection getConnection() {
        return connection;
    }

    public void cancel() {
        cancelled = true;
        connection.disconnect();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
