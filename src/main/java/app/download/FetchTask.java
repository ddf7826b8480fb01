package app.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The connect step of a download: it reaches the URL and reports what it found. Its listeners
 * are declared here; the media parsers (DashMpdParser, DbUtils2.parseMediaList) report the
 * playlist entries they leave out through a ResourceListener.
 *
 * As a job it probes the link with one ranged GET (Range: bytes=0-) and closes the body unread:
 * a 206 answer means the server resumes, and the total comes from Content-Range, else from
 * Content-Length. A magnet link goes to onConnectTorrent (a .torrent answer is connected as any
 * other, its name and type telling the listener it is one); a failure to
 * onConnectFailed; a cancel or pause before the answer to onConnectCanceled / onConnectPaused.
 */
public class FetchTask implements DownloadJob {

    /** Told which resources of a playlist were not fetched, and whether one of them was required. */
    public interface ResourceListener {
        void resourcesNotFetched(Set<String> urls, boolean required);
    }

    /** Told what the fetch found: the final URL, its headers and the media task built from it. */
    public interface FetchListener extends ResourceListener {
        void fetched(String url, String userAgent, String referer, DownloadTask3 task, String contentDisposition,
                     int mediaType, int threadCount, String extension);
    }

    private static final Pattern FILENAME_STAR = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT_RANGE_TOTAL = Pattern.compile("/\\s*(\\d+)\\s*$");

    public final Context context;
    /** The download being (re)connected, or null for a new link. */
    public final Object request;
    public final String url;
    public final String folder;
    public final long knownLength;
    public final String userName;
    public final String password;
    public final DownloadJob.DownloadListener2 listener;
    public final String userAgent;
    public final String cookies;
    /** True when the fetch is for the add-download dialog, false when a running download reconnects. */
    public final boolean fromDialog;
    public final boolean useProxy;
    public final String referer;
    public final String originalReferer;
    public final boolean wifiOnly;
    /** Extra request headers, one "Name: value" a line. */
    public final String headers;
    public final int useReferer;
    /** The download's own extra headers, one "Name: value" a line. */
    public final String additionalHeaders;

    /** The grabber's page fetch: which captured page it belongs to, its own id, and its depth. */
    public DownloadJob.SniffMode sniffMode;
    public int requestId;
    public int taskId;
    private int level;
    private boolean recursive;

    private volatile boolean canceled;
    private volatile boolean paused;
    private volatile HttpResponse2 call;

    public FetchTask(Context context, Object request, String url, String folder, long knownLength, String userName,
                     String password, DownloadJob.DownloadListener2 listener, String userAgent, boolean fromDialog,
                     boolean useProxy, String referer, String originalReferer, boolean wifiOnly, String headers,
                     int useReferer, String additionalHeaders) {
        this(context, request, url, folder, knownLength, userName, password, listener, userAgent, null, fromDialog,
                useProxy, referer, originalReferer, wifiOnly, headers, useReferer, additionalHeaders);
    }

    public FetchTask(Context context, Object request, String url, String folder, long knownLength, String userName,
                     String password, DownloadJob.DownloadListener2 listener, String userAgent, String cookies,
                     boolean fromDialog, boolean useProxy, String referer, String originalReferer, boolean wifiOnly,
                     String headers, int useReferer, String additionalHeaders) {
        this.context = context;
        this.request = request;
        this.url = url;
        this.folder = folder;
        this.knownLength = knownLength;
        this.userName = userName;
        this.password = password;
        this.listener = listener;
        this.userAgent = userAgent;
        this.cookies = cookies;
        this.fromDialog = fromDialog;
        this.useProxy = useProxy;
        this.referer = referer;
        this.originalReferer = originalReferer;
        this.wifiOnly = wifiOnly;
        this.headers = headers;
        this.useReferer = useReferer;
        this.additionalHeaders = additionalHeaders;
        this.sniffMode = DownloadJob.SniffMode.NONE;
        this.requestId = 0;
        this.taskId = 0;
    }

    /**
     * A page fetch for the link grabber: the page's text goes back through onResponse with the
     * request id of its captured page, this task's id and its level.
     */
    public FetchTask(Context context, Object request, int requestId, int taskId, DownloadJob.SniffMode sniffMode,
                     String url, DownloadJob.DownloadListener2 listener, String userAgent, String referer,
                     String cookies, boolean useProxy, boolean wifiOnly, String headers, int useReferer,
                     String additionalHeaders) {
        this(context, request, url, null, -1, null, null, listener, userAgent, cookies, false, useProxy, referer,
                referer, wifiOnly, headers, useReferer, additionalHeaders);
        this.sniffMode = sniffMode;
        this.requestId = requestId;
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /** Whether the links found on the page are fetched in turn. */
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void cancel() {
        canceled = true;
        abort();
    }

    @Override
    public void pause() {
        paused = true;
        abort();
    }

    private void abort() {
        HttpResponse2 c = call;
        if (c != null) c.cancel();
    }

    /** Stops here when cancelled or paused, telling the listener which. */
    private boolean stopped() {
        if (canceled) {
            listener.onConnectCanceled();
            return true;
        }
        if (paused) {
            listener.onConnectPaused();
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        if (sniffMode == DownloadJob.SniffMode.GRABBER) {
            grab();
            return;
        }
        long start = System.currentTimeMillis();
        if (stopped()) return;
        listener.onConnecting();
        if (url != null && url.toLowerCase(Locale.ROOT).startsWith("magnet:")) {
            listener.onConnectTorrent(url);
            return;
        }
        try {
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(url).get();
            builder.header("Range", "bytes=0-");
            builder.header("Accept-Encoding", "identity");
            if (!TextUtils.isEmpty(userAgent)) builder.header("User-Agent", userAgent);
            if (!TextUtils.isEmpty(cookies)) builder.header("Cookie", cookies);
            if (useReferer != 0 && !TextUtils.isEmpty(referer)) builder.header("Referer", referer);
            if (!TextUtils.isEmpty(userName)) {
                String credentials = userName + ":" + (password == null ? "" : password);
                builder.header("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }
            addHeaderLines(builder, headers);
            addHeaderLines(builder, additionalHeaders);
            Proxy proxy = useProxy ? DbUtils2.getProxyPreference(context, true).toProxy() : null;
            HttpResponse2 response = new ProxyConnectionFactory(proxy).newCall(builder.build());
            call = response;
            if (stopped()) return;
            response.execute();
            try {
                if (stopped()) return;
                int code = response.getCode();
                if (code >= 400) {
                    listener.onConnectFailed(new DownloadException(code, code + " " + response.getMessage()), code,
                            System.currentTimeMillis() - start);
                    return;
                }
                String finalUrl = response.url != null ? response.url : url;
                String mimeType = response.getHeader("Content-Type");
                String disposition = response.getHeader("Content-Disposition");
                long contentLength = parseLong(response.getHeader("Content-Length"));
                boolean resumable = code == 206 || "bytes".equalsIgnoreCase(response.getHeader("Accept-Ranges"));
                long total = contentLength;
                if (code == 206) {
                    Matcher m = CONTENT_RANGE_TOTAL.matcher(String.valueOf(response.getHeader("Content-Range")));
                    if (m.find()) total = Long.parseLong(m.group(1));
                }
                boolean hls = isHls(mimeType, finalUrl);
                if (hls || isDash(mimeType, finalUrl)) {
                    // A playlist or manifest: its streams go to the listener's quality chooser,
                    // with the thread count, cookies, timeout and retries the new downloads get.
                    java.util.List<DownloadTask3> tasks = DbUtils2.parseMediaList(false, false, response, finalUrl, url,
                            mimeType, -1, cookies, userAgent, referer, headers, Uri.parse(finalUrl).getHost(),
                            fileName(disposition, finalUrl), "GET", false, new java.util.concurrent.atomic.AtomicBoolean(),
                            new java.util.concurrent.atomic.AtomicBoolean(canceled), null, new java.util.concurrent.atomic.AtomicInteger(),
                            new java.util.concurrent.atomic.AtomicReference<>(), fileName(disposition, finalUrl),
                            new java.util.HashMap<>(), null);
                    if (tasks != null && !tasks.isEmpty()) {
                        long duration = 0;
                        for (DownloadTask3 task : tasks) {
                            duration = Math.max(duration, (long) task.getRuntime());
                        }
                        PreferenceStore2<Object, Object> settings = DbUtils2.getSettings(context);
                        listener.onM3u8Connected(tasks, duration, settings.getThreadCount(), cookies,
                                settings.getConnectTimeout(), settings.getRetryCount());
                        return;
                    }
                }
                listener.onConnected(finalUrl, response.getHeader("ETag"), userAgent, contentLength, total, resumable,
                        fileName(disposition, finalUrl), DbUtils2.getFileType(fileName(disposition, finalUrl), mimeType), mimeType, url, new ArrayList<ThreadInfo>(), hls, null, 0,
                        cookies, 0, 0, null, false, 0, false, isDash(mimeType, finalUrl), false, 0, userAgent, userAgent,
                        useReferer != 0, referer, null);
            } finally {
                response.close();
            }
        } catch (Throwable e) {
            if (stopped()) return;
            // A link that is no URL (HttpRequestBuilder.url wraps its MalformedURLException) is
            // reported with the app's invalid-link message, as the paste path shows it.
            DownloadException error = e instanceof DownloadException ? (DownloadException) e
                    : e.getCause() instanceof MalformedURLException ? new DownloadException(context.getString(R.string.err_invalid_url))
                    : new DownloadException(e);
            listener.onConnectFailed(error, 0, System.currentTimeMillis() - start);
        }
    }

    /**
     * Fetches the page and hands its text (at most 4 MB of it, when it is text) to onResponse;
     * a failure is handed on as the error message with no text, so the grabber always hears back.
     */
    private void grab() {
        String result = null;
        String error = null;
        int code = -1;
        String finalUrl = url;
        String contentType = null;
        String setCookies = null;
        long length = -1;
        try {
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(url).get();
            if (!TextUtils.isEmpty(userAgent)) builder.header("User-Agent", userAgent);
            if (!TextUtils.isEmpty(cookies)) builder.header("Cookie", cookies);
            if (!TextUtils.isEmpty(referer)) builder.header("Referer", referer);
            addHeaderLines(builder, headers);
            addHeaderLines(builder, additionalHeaders);
            Proxy proxy = useProxy ? DbUtils2.getProxyPreference(context, true).toProxy() : null;
            HttpResponse2 response = new ProxyConnectionFactory(proxy).newCall(builder.build());
            call = response;
            if (canceled || paused) return;
            response.execute();
            try {
                code = response.getCode();
                finalUrl = response.url != null ? response.url : url;
                contentType = response.getHeader("Content-Type");
                setCookies = response.getHeader("Set-Cookie");
                length = parseLong(response.getHeader("Content-Length"));
                if (code >= 400) {
                    error = code + " " + response.getMessage();
                } else if (contentType == null || contentType.toLowerCase(Locale.ROOT).startsWith("text/")
                        || contentType.toLowerCase(Locale.ROOT).contains("xml") || contentType.toLowerCase(Locale.ROOT).contains("json")) {
                    result = readText(response.body, charset(contentType));
                } else {
                    // A file, not a page: reported as 103 "Connected", the status the grabber
                    // lists as a link (as IDMDownloadListener reports a fetched task).
                    code = 103;
                }
            } finally {
                response.close();
            }
        } catch (Throwable e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        if (canceled || paused) return;
        listener.onResponse(result, requestId, taskId, code, error, finalUrl, null, setCookies,
                fileName(null, finalUrl), contentType, length, false, referer, userAgent, null, null, false, null,
                level, requestId, taskId, null, false, null, referer);
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) return part.substring(8).replace("\"", "").trim();
            }
        }
        return "UTF-8";
    }

    private static String readText(java.io.InputStream in, String charset) throws java.io.IOException {
        if (in == null) return null;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1 && out.size() < 4 * 1024 * 1024) {
            out.write(buffer, 0, n);
        }
        try {
            return out.toString(charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return out.toString("UTF-8");
        }
    }

    private static void addHeaderLines(HttpRequest.HttpRequestBuilder builder, String lines) {
        if (TextUtils.isEmpty(lines)) return;
        for (String line : lines.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) builder.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isHls(String mimeType, String url) {
        String type = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        String path = Uri.parse(url).getPath();
        return type.contains("mpegurl") || (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8"));
    }

    private static boolean isDash(String mimeType, String url) {
        String type = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        String path = Uri.parse(url).getPath();
        return type.contains("dash+xml") || (path != null && path.toLowerCase(Locale.ROOT).endsWith(".mpd"));
    }

    /** The name from Content-Disposition (filename* first), else the last segment of the URL's path. */
    static String fileName(String disposition, String url) {
        if (disposition != null) {
            try {
                Matcher star = FILENAME_STAR.matcher(disposition);
                if (star.find()) {
                    String charset = star.group(1).isEmpty() ? "UTF-8" : star.group(1);
                    return URLDecoder.decode(star.group(2).trim().replace("+", "%2B"), charset);
                }
            } catch (Exception ignored) {
                // an unknown charset: the plain filename below is used
            }
            Matcher plain = FILENAME.matcher(disposition);
            if (plain.find()) return plain.group(1).trim();
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(segment) ? null : segment;
    }
}
