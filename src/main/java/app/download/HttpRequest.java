/*
 * Builds HTTP requests in two steps. An HttpRequestBuilder collects the URL, method, body and
 * headers in a case-insensitive map, and build() turns it into an HttpRequest whose header map is
 * an unmodifiable copy. newBuilder goes the other way, so a request can be changed by copying it
 * back into a builder.
 */
package app.download;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP request: URL, method, headers and an optional body. The pseudo-headers CONNECT_TIMEOUT
 * and READ_TIMEOUT (milliseconds) are not sent; they set the connection's timeouts.
 */
public class HttpRequest {
    /** Body-less form content, for methods that must carry a body. */
    public static final TypedPayload FORM_MEDIA_TYPE = new TypedPayload(null, new byte[0]);
    public static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    public final URL url;
    public final String method;
    /** Header names are matched without case; a name may have several values. */
    public final Map<String, List<String>> headers;
    public final TypedPayload body;

    public HttpRequest(HttpRequestBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // Only the map is copied: each value list is the same object the builder holds. The
        // TreeMap keeps the builder's case-insensitive lookup.
        Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(builder.headers);
        this.headers = Collections.unmodifiableMap(copy);
        this.body = builder.body;
    }

    public URL getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getHeader(String name) {
        List<String> values = headers.get(name);
        // Lookup ignores case and takes the last value: after addHeader("Accept", "a") and
        // addHeader("accept", "b"), getHeader("ACCEPT") returns "b".
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    public TypedPayload getBody() {
        return body;
    }

    /**
     * Each value list is copied, so edits to the new builder do not reach this request; the body
     * object is shared.
     */
    public HttpRequestBuilder newBuilder() {
        HttpRequestBuilder builder = new HttpRequestBuilder().url(url);
        builder.method = method;
        builder.body = body;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            builder.headers.put(header.getKey(), new ArrayList<>(header.getValue()));
        }
        return builder;
    }

    public static class HttpRequestBuilder {
        public URL url;
        /**
         * A new builder sends GET with no body until method, post or head changes it.
         */
        public String method = "GET";
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public TypedPayload body;

        public HttpRequestBuilder url(URL url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder url(String url) {
            try {
                return url(new URL(url));
            } catch (MalformedURLException e) {
                // A malformed URL string becomes an unchecked IllegalArgumentException wrapping
                // the MalformedURLException.
                throw new IllegalArgumentException(e);
            }
        }

        /** Sets the header, replacing earlier values. */
        public HttpRequestBuilder header(String name, String value) {
            // Example: header("X", "1") after addHeader("X", "0") leaves only "1"; setHeader makes
            // the same call.
            List<String> values = new ArrayList<>();
            values.add(value);
            headers.put(name, values);
            return this;
        }

        public HttpRequestBuilder setHeader(String name, String value) {
            return header(name, value);
        }

        /** Adds a value to the header. */
        public HttpRequestBuilder addHeader(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }

        public HttpRequestBuilder removeHeader(String name) {
            headers.remove(name);
            return this;
        }

        /**
         * Method and body are set together, so get() and head() also clear any body set earlier.
         */
        public HttpRequestBuilder method(String method, TypedPayload body) {
            this.method = method;
            this.body = body;
            return this;
        }

        public HttpRequestBuilder get() {
            return method("GET", null);
        }

        public HttpRequestBuilder head() {
            return method("HEAD", null);
        }

        public HttpRequestBuilder post(TypedPayload body) {
            return method("POST", body);
        }

        public HttpRequest build() {
            // The URL is the only required part: the method defaults to GET, and headers and body
            // may stay empty.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }

    /** The same builder under its other name. */
    public static class Builder extends HttpRequestBuilder {
        /**
         * These overrides return Builder so that chained url calls keep the subclass type; the
         * other builder methods still return HttpRequestBuilder.
         */
        @Override
        public Builder url(URL url) {
            super.url(url);
            return this;
        }

        @Override
        public Builder url(String url) {
            super.url(url);
            return this;
        }
    }
}
