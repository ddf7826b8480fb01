/*
 * Wraps one HttpURLConnection. The constructor opens it without connecting, the setters configure
 * it, send writes a body, and the getters read the status and streams. throwIfFailed turns a
 * non-2xx status into a DownloadException, and close disconnects, so the object can be used in
 * try-with-resources.
 */
package app.download;

import android.content.Context;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** One HTTP request to a file host's API (java.net underneath), closed when done. */
public class HttpConnection implements Closeable {
    protected final HttpURLConnection connection;
    private Object session;

    public HttpConnection(String url) throws IOException {
        // Configuration calls must come before send or any response getter, because
        // HttpURLConnection rejects most changes once it has connected.
        this.connection = (HttpURLConnection) new URL(url).openConnection();
    }

    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setConnectTimeout(int millis) {
        connection.setConnectTimeout(millis);
    }

    public void setReadTimeout(int millis) {
        connection.setReadTimeout(millis);
    }

    /** Sends body as the request's content. */
    public void send(byte[] body) throws IOException {
        // Output must be enabled before getOutputStream is called; the stream is closed after the
        // single write.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    public int getResponseCode() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            // An I/O failure reads as -1, which isSuccessful treats as a failure.
            return -1;
        }
    }

    public int getStatusCode() {
        return getResponseCode();
    }

    public boolean isSuccessful() {
        int code = getResponseCode();
        return code >= 200 && code < 300;
    }

    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    public InputStream getInputStream() throws IOException {
        // For a non-2xx status the error stream is returned instead, and it may be null.
        return isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
    }

    /** Keeps the session (or any tag) the request was made under, for the error it may raise. */
    public void attachSession(Object session) {
        this.session = session;
    }

    public Object getSession() {
        return session;
    }

    /** Throws the HTTP failure as a DownloadException carrying the status code. */
    public void throwIfFailed(Context context) throws DownloadException {
        if (!isSuccessful()) {
            int code = getResponseCode();
            String message;
            try {
                message = connection.getResponseMessage();
            } catch (IOException e) {
                message = null;
            }
            // Example: status 404 with the message "Not Found" gives "HTTP 404 Not Found"; a
            // failed status read gives code -1.
            throw new DownloadException(code, "HTTP " + code + (message == null ? "" : " " + message));
        }
    }

    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
