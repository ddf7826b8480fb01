/*
 * Performs one HTTP exchange with HttpURLConnection and stores its outcome in the inherited
 * response fields. execute() opens the connection, takes timeouts from two pseudo-headers and
 * copies the other headers. It writes the body for methods other than GET and HEAD, then records
 * the status, final URL, headers and a body stream that may be decompressed. cancel() and close()
 * are not synchronized, so they can run while execute() holds the lock; the volatile fields let
 * them see the connection and flag set by another thread.
 */
package app.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * An HTTP call over HttpURLConnection that is also its own response: execute() sends the request
 * (through the proxy, if any), follows redirects and fills in status, headers and body.
 */
public class HttpResponse2 extends HttpResponse implements HttpCall {
    /**
     * Milliseconds, as HttpURLConnection's timeout setters take them.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    public final Object config;
    public final Proxy proxy;
    public volatile HttpURLConnection connection;
    public volatile boolean canceled;
    /**
     * Written only inside the synchronized execute(), so one instance performs at most one
     * exchange.
     */
    public boolean executed;

    public HttpResponse2(HttpRequest request, Object config, Proxy proxy) {
        this.request = request;
        this.config = config;
        this.proxy = proxy;
    }

    /**
     * Any failure falls back to DEFAULT_TIMEOUT, including a missing header: parseInt(null) throws
     * NumberFormatException. For example, "5000" gives 5000 and "abc" gives 30000.
     */
    public static int timeout(HttpRequest request, String name) {
        try {
            return Integer.parseInt(request.getHeader(name));
        } catch (Exception e) {
            return DEFAULT_TIMEOUT;
        }
    }

    @Override
    public synchronized HttpResponse2 execute() throws IOException {
        if (executed) {
            throw new IllegalStateException("Already executed");
        }
        executed = true;
        // The flag is set before the throw, so a canceled call cannot be retried either.
        if (canceled) {
            throw new IOException("Canceled");
        }
        HttpURLConnection c = (HttpURLConnection) (proxy != null ? request.getUrl().openConnection(proxy) : request.getUrl().openConnection());
        // Published before any network work, so a cancel() from another thread can disconnect a
        // call that is still blocked.
        connection = c;
        c.setConnectTimeout(timeout(request, "CONNECT_TIMEOUT"));
        c.setReadTimeout(timeout(request, "READ_TIMEOUT"));
        c.setInstanceFollowRedirects(true);
        c.setRequestMethod(request.getMethod());
        for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
            String name = header.getKey();
            // These two entries only carry settings for this class and are never sent to the
            // server.
            if ("CONNECT_TIMEOUT".equalsIgnoreCase(name) || "READ_TIMEOUT".equalsIgnoreCase(name)) {
                continue;
            }
            for (String value : header.getValue()) {
                c.addRequestProperty(name, value);
            }
        }
        TypedPayload payload = request.getBody();
        // A body is attached only when one exists and the method can carry it; for GET and HEAD
        // any payload is ignored.
        if (payload != null && !"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
            c.setDoOutput(true);
            String type = payload.getType() != null ? String.valueOf(payload.getType()) : HttpRequest.FORM_CONTENT_TYPE;
            // A Content-Type the caller set explicitly wins over the payload's own type.
            if (request.getHeader("Content-Type") == null) {
                c.setRequestProperty("Content-Type", type);
            }
            byte[] data = payload.getData() == null ? new byte[0] : payload.getData();
            // Declaring the exact length up front sends a Content-Length, with no chunking; a null
            // payload becomes an empty body of length 0.
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
        }
        code = c.getResponseCode();
        message = c.getResponseMessage();
        url = c.getURL().toString();
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, so that entry is skipped.
            if (header.getKey() != null) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        // Error statuses have their body on the error stream, which may be null; body is then null
        // too.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String encoding = getEncoding();
        // Only gzip and deflate are unwrapped; any other encoding leaves the raw stream.
        if (in != null && encoding != null) {
            if (encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            } else if (encoding.equalsIgnoreCase("deflate")) {
                in = new InflaterInputStream(in);
            }
        }
        body = in;
        return this;
    }

    @Override
    public void cancel() {
        // The flag is set first, so an execute() that has not yet opened a connection throws
        // "Canceled" when it reaches the check.
        canceled = true;
        close();
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void close() {
        try {
            if (body != null) {
                body.close();
            }
        } catch (IOException ignored) {
        }
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
