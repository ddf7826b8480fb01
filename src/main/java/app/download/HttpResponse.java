package app.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The response of an HTTP call: status, headers, final URL and the body stream. A body read
 * earlier can be kept with setContent, and is then served again by getBody/readBody.
 */
public abstract class HttpResponse implements Closeable {
    public HttpRequest request;
    public int code = -1;
    public String message;
    public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public String url;
    public InputStream body;
    public String content;
    public Object session;

    public HttpRequest getRequest() {
        return request;
    }

    public int getCode() {
        return code;
    }

    public int getStatusCode() {
        return code;
    }

    public int getResponseCode() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return code + " " + (message == null ? "" : message);
    }

    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    public String getHeaderField(String name) {
        return getHeader(name);
    }

    public String header(String name) {
        return getHeader(name);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /** Copies every header (the last value of each) into the map. */
    public void collectHeaders(Map<String, String> out) {
        if (out == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                out.put(header.getKey(), header.getValue().get(header.getValue().size() - 1));
            }
        }
    }

    /** The URL the response came from, after redirects. */
    public String getUrl() {
        return url;
    }

    public String getRequestUrl() {
        return request == null ? null : request.getUrl().toString();
    }

    /** The URL the call was made for (the download's initial URL before redirects). */
    public String getReferer() {
        return getRequestUrl();
    }

    public Map<String, List<String>> getRequestHeaders() {
        return request == null ? null : request.getHeaders();
    }

    public String getUserAgent() {
        return request == null ? null : request.getHeader("User-Agent");
    }

    /** The user agent the request was sent with, or fallback when it had none. */
    public String getUserAgent(String fallback) {
        String agent = getUserAgent();
        return agent == null || agent.isEmpty() ? fallback : agent;
    }

    public String getHost() {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    public int getPort() {
        try {
            URL u = new URL(url);
            return u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The Location header resolved against the response URL, or fallback when there is none. */
    public String getLocation(String fallback) {
        String location = getHeader("Location");
        if (location == null || location.isEmpty()) {
            return fallback;
        }
        try {
            return new URL(new URL(url), location).toString();
        } catch (Exception e) {
            return location;
        }
    }

    public String getRedirectUrl() {
        return getLocation(null);
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getContentRange() {
        return getHeader("Content-Range");
    }

    public String getEncoding() {
        return getHeader("Content-Encoding");
    }

    public String getCookies() {
        List<String> values = headers.get("Set-Cookie");
        return values == null ? null : String.join("; ", values);
    }

    public long getContentLength() {
        try {
            return Long.parseLong(getHeader("Content-Length"));
        } catch (Exception e) {
            return -1;
        }
    }

    public Charset getCharset() {
        String type = getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** The body stream; getStream() gives the same stream. */
    public static class Body extends java.io.FilterInputStream {
        public Body(InputStream in) {
            super(in);
        }

        public InputStream getStream() {
            return this;
        }
    }

    public Body getBody() {
        if (content != null) {
            return new Body(new ByteArrayInputStream(content.getBytes(getCharset())));
        }
        return body == null ? null : new Body(body);
    }

    public InputStream getStream() {
        return getBody();
    }

    public InputStream getBodyStream() {
        return getBody();
    }

    /** Keeps the body text read by a caller, so it can be read again. */
    public void setContent(String content) {
        this.content = content;
    }

    /** The body as text, at most maxBytes bytes (all of it when maxBytes is negative); "" on failure. */
    public String readBody(int maxBytes) {
        if (content != null) {
            return content;
        }
        InputStream in = body;
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (maxBytes >= 0 && out.size() >= maxBytes) {
                    break;
                }
            }
            byte[] bytes = out.toByteArray();
            if (maxBytes >= 0 && bytes.length >= maxBytes) {
                body = new java.io.SequenceInputStream(new ByteArrayInputStream(bytes), in);
                return new String(java.util.Arrays.copyOf(bytes, maxBytes), getCharset());
            }
            content = new String(bytes, getCharset());
            return content;
        } catch (IOException e) {
            return "";
        }
    }

    /** Ties the response to a session (an account the call was made for). */
    public void attachSession(Object session) {
        this.session = session;
    }

    public Object getSession() {
        return session;
    }
}
