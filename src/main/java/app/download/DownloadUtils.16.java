package app.download;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import androidx.core.content.ContextCompat;
import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class DownloadUtils {
    public static Activity activity;
    public static Map<String, List<ScriptRule>> ruleMap;
    /**
     * Group 1 is the quoted value. Example: ",LANGUAGE=\"en\"" gives "en"; ':' or '|' also work as
     * the separator.
     */
    public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static final Set<String> defaultFolderNames = new HashSet<>(Arrays.asList(new String[]{".hidden", "General",
            "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"}));
    public static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm a");
    public static final SimpleDateFormat timeFormat24WithSeconds = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormat12WithSeconds = new SimpleDateFormat("hh:mm:ss a");
    public static Long cachedAppId = null;

    /**
     * Tries up to four fetches and stops at the first that gives a result or writes errorOut. A
     * null result, or one whose getTimestamp() is null, counts as no result. The order is:
     * requestUrl, then the URL from UrlResolver.resolve if it differs, then that resolved URL
     * without its query, then requestUrl again after about two seconds. Returns null if cancelled
     * during the wait.
     */
    public static IndexedRecord<FetchResult, String> fetchWithRetry(String sourceUrl, String pageUrl, boolean useProxy,
            int attempt, int timeoutMs, long rangeStart, long rangeEnd, long totalLength, String requestUrl,
            StringBuilder errorOut, String method, String referer, String cookies, String acceptEncoding, String body,
            String contentType, boolean nonRedirecting, AtomicInteger statusOut, AtomicReference<BackgroundTask2> taskRef,
            AtomicBoolean cancelled, boolean keepBody, String userAgent, Map<String, String> headers) {
        IndexedRecord<FetchResult, String> result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs,
                rangeStart, rangeEnd, totalLength, requestUrl, errorOut, method, referer, cookies, acceptEncoding, body,
                contentType, nonRedirecting, statusOut, taskRef, keepBody, userAgent, headers);
        // A non-empty errorOut means the attempt failed with a reported error, so no retry follows
        // it.
        if ((result == null || result.getTimestamp() == null) && errorOut.length() == 0) {
            String resolvedUrl = UrlResolver.resolve(sourceUrl, pageUrl);
            if (!textEquals(resolvedUrl, requestUrl)) {
                result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs, rangeStart, rangeEnd, totalLength,
                        resolvedUrl, errorOut, method, referer, cookies, acceptEncoding, body, contentType,
                        nonRedirecting, statusOut, taskRef, keepBody, userAgent, headers);
            }
            if ((result == null || result.getTimestamp() == null) && errorOut.length() == 0) {
                // Cuts from the resolved URL even when it equals requestUrl. Example: "a/b?x=1" is
                // retried as "a/b".
                int queryStart = resolvedUrl.indexOf('?');
                if (queryStart != -1) {
                    // Retry once more without the query string
                    result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs, rangeStart, rangeEnd,
                            totalLength, resolvedUrl.substring(0, queryStart), errorOut, method, referer, cookies,
                            acceptEncoding, body, contentType, nonRedirecting, statusOut, taskRef, keepBody, userAgent,
                            headers);
                }
            }
        }
        if ((result == null || result.getTimestamp() == null) && errorOut.length() == 0) {
            // Wait about two seconds before the last attempt, stopping early when cancelled
            if (cancelled != null) {
                // 40 sleeps of 50 ms add up to the same 2000 ms as the other branch, but
                // cancellation is checked every 50 ms. An interrupted sleep is ignored and the
                // loop goes on.
                for (int i = 0; i < 40; i++) {
                    if (cancelled.get()) {
                        return null;
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (Throwable th) {
                    }
                }
                // Checked once more so a cancel during the last sleep does not start another
                // request.
                if (cancelled.get()) {
                    return null;
                }
            } else {
                try {
                    Thread.sleep(2000L);
                } catch (Throwable th) {
                }
            }
            result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs, rangeStart, rangeEnd, totalLength,
                    requestUrl, errorOut, method, referer, cookies, acceptEncoding, body, contentType, nonRedirecting,
                    statusOut, taskRef, keepBody, userAgent, headers);
        }
        return result;
    }

    public static boolean needsExactAlarmPermission(Context ctx) {
        // canScheduleExactAlarms exists only from API 31, and below that no grant is needed.
        if (android.os.Build.VERSION.SDK_INT < 31) {
            return false;
        }
        AlarmManager alarmManager = ContextCompat.getSystemService(ctx, AlarmManager.class);
        return !alarmManager.canScheduleExactAlarms();
    }

    /**
     * Returns one of the shared static instances. SimpleDateFormat is not thread-safe, so callers
     * on different threads must not format with it at the same time.
     */
    public static SimpleDateFormat getTimeFormat(Context ctx) {
        Context ctx2 = getLocalizedContext(ctx, getAppId());
        boolean is24Hour = DateFormat.is24HourFormat(ctx2);
        return is24Hour ? timeFormat24 : timeFormat12;
    }

    public static SimpleDateFormat getTimeFormatWithSeconds(Context ctx) {
        Context ctx2 = getLocalizedContext(ctx, getAppId());
        boolean is24Hour = DateFormat.is24HourFormat(ctx2);
        return is24Hour ? timeFormat24WithSeconds : timeFormat12WithSeconds;
    }

    /**
     * Tries at most two passes: a call with isRetry true may recurse once with false. The response
     * from the host probe is closed in finally only after its body has been read.
     */
    public static LinkInfo probeMediaLink(String url, AtomicReference<BackgroundTask2> taskRef, boolean isRetry) throws IOException {
        HttpResponse2 response = null;
        try {
            String host = hostOf(url);
            if (host.endsWith(".tiktok.com")) {
                try {
                    HttpResponse2 response2 = fetchResponse(url, getNetworkConfig(getAppId()).isProxyEnabled(), getCookies(getAppId()), url, taskRef);
                    response = response2;
                    if (response != null && response.isSuccessful()) {
                        String contentType = detectMimeType(absoluteUrl(response.getUrl(), response.getContentType()), response, isPartialContent(response, response.getCode() == 206));
                        if (contentType.startsWith("video/") || contentType.startsWith("audio/") || contentType.startsWith("image/")) {
                            // A direct video, audio or image response needs no page parsing, so
                            // the link itself is the result.
                            return new LinkInfo(url, null, null);
                        }
                    }
                } catch (Throwable th) {
                }
            }
            String html = null;
            if (response != null && response.isSuccessful()) {
                html = readBody(response, true, false);
            } else {
                NetworkConfig networkConfig = getNetworkConfig(getAppId());
                boolean proxyEnabled = networkConfig.isProxyEnabled();
                String cookies = getCookies(getAppId());
                boolean isTiktok = host.endsWith(".tiktok.com");
                html = fetchText(url, null, null, proxyEnabled, 30000, cookies, taskRef, isTiktok, null);
            }
            if (!TextUtils.isEmpty(html)) {
                // Only &quot; is unescaped before parsing, and other entities stay as they are.
                String normalizedHtml = html.replace("&quot;", "\"");
                LinkInfo linkInfo = parseLinkInfo(normalizedHtml, url);
                if (linkInfo != null) {
                    return linkInfo;
                }
            }
            if (!isRetry) {
                return null;
            }
            try {
                // Between 300 and 500 ticks of 10 ms, so about 3–5 s. Cancellation of the task in
                // taskRef is checked on each tick.
                int delay = randomInt(300, 500);
                for (int i = 0; i < delay; i++) {
                    if (taskRef != null && taskRef.get() != null && taskRef.get().isCanceled()) {
                        return null;
                    }
                    Thread.sleep(10L);
                }
            } catch (Throwable th2) {
            }
            return probeMediaLink(url, taskRef, false);
        } finally {
            closeQuietly(response);
        }
    }

    public static String fetchText(String url, StringBuilder finalUrlOut, String method, boolean useProxy, int timeoutMs, String cookies, AtomicReference<BackgroundTask2> taskRef, boolean nonRedirecting, Map<String, String> headers) {
        return fetchTextInternal(url, finalUrlOut, method, useProxy, timeoutMs, cookies, null, null, null, null, taskRef, nonRedirecting, headers);
    }

    /**
     * Returns the body on success and null on any failure. On failure, statusOut and errorOut
     * report the cause when given.
     */
    public static String fetchUrlBody(String url, StringBuilder finalUrlOut, String method, boolean useProxy, int timeoutMs, String cookies, String referrer, String acceptEncoding, AtomicInteger statusOut, StringBuilder errorOut, AtomicReference<BackgroundTask2> taskRef, boolean nonRedirecting, Map<String, String> extraHeaders, String cookieHeader) {
        HttpResponse2 response = null;
        try {
            try {
                URL parsed = new URL(url);
                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(parsed);
                if (!TextUtils.isEmpty(method)) {
                    builder.method(method, CharsetUtils.allowsBody(method) ? HttpRequest.FORM_MEDIA_TYPE : null);
                }
                // Connect and read timeouts both get the same millisecond value.
                String timeoutText = String.valueOf(timeoutMs);
                builder.header("CONNECT_TIMEOUT", timeoutText);
                builder.header("READ_TIMEOUT", timeoutText);
                applyHeaders(parsed, builder, cookies);
                builder.header("Accept", "*/*");
                if (!TextUtils.isEmpty(referrer)) {
                    builder.header("Referer", referrer);
                    builder.header("Origin", getOrigin(referrer));
                }
                if (!TextUtils.isEmpty(cookieHeader)) {
                    builder.header("Cookie", cookieHeader);
                }
                // Defaults to "gzip, deflate" when the caller gives no encoding.
                String encodingValue = !TextUtils.isEmpty(acceptEncoding) ? acceptEncoding : "gzip, deflate";
                builder.header("Accept-Encoding", encodingValue);
                if (extraHeaders != null) {
                    for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                        // Range and Accept-Encoding from extraHeaders are skipped, so they cannot
                        // override the values set above.
                        if (!"Range".equalsIgnoreCase(entry.getKey()) && !"Accept-Encoding".equalsIgnoreCase(entry.getKey())) {
                            builder.header(entry.getKey(), entry.getValue());
                        }
                    }
                }
                BackgroundTask2 call = newClient(useProxy).newCall(builder.build());
                // The call is published before execute() so another thread can cancel it while it
                // blocks.
                if (taskRef != null) {
                    taskRef.set(call);
                }
                HttpResponse2 response2 = call.execute();
                response = response2;
                if (response2.isSuccessful()) {
                    // finalUrlOut is rewritten only when redirects led to a different URL.
                    // Otherwise it keeps what the caller put there.
                    if (finalUrlOut != null && !isSameUrl(url, response.getUrl())) {
                        finalUrlOut.setLength(0);
                        finalUrlOut.append(response.getUrl());
                    }
                    return readBody(response, nonRedirecting, false);
                }
                if (statusOut != null) {
                    statusOut.set(response.getCode());
                }
                if (errorOut != null) {
                    errorOut.setLength(0);
                    errorOut.append(response.getMessage());
                }
                return null;
            } catch (Throwable error) {
                try {
                    // With no enabled proxy in use, the failure is reported as status 109 with the
                    // raw exception message.
                    boolean fallbackProxy = useProxy && getProxy() != null && getProxy().isEnabled();
                    if (!fallbackProxy) {
                        if (statusOut != null) {
                            statusOut.set(109);
                        }
                        if (errorOut != null) {
                            errorOut.setLength(0);
                            errorOut.append(error.getMessage());
                        }
                        return null;
                    }
                    Context localizedCtx = getLocalizedContext(activity, getAppId());
                    ProxyInfo proxy;
                    String text;
                    int fallbackCode;
                    // With a proxy in use, the localized text depends on the exception type:
                    // protocol, unknown host, or anything else.
                    if (error instanceof ProtocolException) {
                        proxy = getProxy();
                        text = localizedCtx.getString(ResourceIds4.ERROR_PROTOCOL_TEXT);
                        fallbackCode = ResourceIds4.ERROR_PROTOCOL_CODE;
                    } else if (error instanceof UnknownHostException) {
                        proxy = getProxy();
                        text = localizedCtx.getString(ResourceIds4.ERROR_HOST_TEXT);
                        fallbackCode = ResourceIds4.ERROR_HOST_CODE;
                    } else {
                        proxy = getProxy();
                        text = localizedCtx.getString(ResourceIds4.ERROR_GENERIC_TEXT);
                        fallbackCode = ResourceIds4.ERROR_GENERIC_CODE;
                    }
                    DownloadException failure = buildError(localizedCtx, proxy, error, 109, text, localizedCtx.getString(fallbackCode));
                    if (statusOut != null) {
                        statusOut.set(failure.getCode());
                    }
                    if (errorOut != null) {
                        errorOut.setLength(0);
                        errorOut.append(failure.getMessage());
                    }
                } catch (Throwable th) {
                }
                return null;
            }
        } finally {
            closeQuietly(response);
        }
    }

    public static String fetchTextWithReferer(String url, StringBuilder finalUrlOut, String method, boolean useProxy, int timeoutMs, String cookies, String referrer, AtomicReference<BackgroundTask2> taskRef, boolean nonRedirecting, Map<String, String> headers) {
        return fetchTextInternal(url, finalUrlOut, method, useProxy, timeoutMs, cookies, referrer, null, null, null, taskRef, nonRedirecting, headers);
    }

    /**
     * payload caches the last clip text and its clip timestamp (API 26+). A cached entry is reused
     * while its timestamp is not older than the current clip's. Returns "" when there is no text
     * clip or on any exception, never null.
     */
    public static String readClipboardText(Context context, IndexedRecord<AtomicLong, String> payload) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboardManager.hasPrimaryClip() || !clipboardManager.getPrimaryClipDescription().hasMimeType("text/*")) {
                if (android.os.Build.VERSION.SDK_INT >= 26 && payload != null) {
                    // Clears the cache so a later text clip is read fresh, not matched against an
                    // old timestamp.
                    payload.setText(null);
                    payload.getTimestamp().set(0L);
                }
                return "";
            }
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                if (payload != null && payload.getText() != null && payload.getTimestamp().get() >= clipboardManager.getPrimaryClipDescription().getTimestamp()) {
                    return cleanClipText(payload.getText());
                }
                // Only the first clip item is read, trimmed.
                String clipboardText = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString().trim();
                if (payload != null) {
                    payload.getTimestamp().set(clipboardManager.getPrimaryClipDescription().getTimestamp());
                    payload.setText(clipboardText);
                }
                return clipboardText;
            }
            // Below API 26 there is no clip timestamp, so nothing is cached.
            return clipboardManager.getPrimaryClip().getItemAt(0).getText().toString().trim();
        } catch (Throwable th) {
            return "";
        }
    }

    public static String canonicalPathOrSelf(String path) {
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            // Keeps the caller's path when the canonical form is a root path or when resolving
            // throws.
            return isRootPath(canonicalPath) ? path : canonicalPath;
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Spaces are removed and case is ignored. Example: "#EXT-X-MEDIA:TYPE = audio,URI=\"a.m3u8\""
     * gives true. A null tag throws.
     */
    public static boolean isAudioMediaTag(String tag) {
        String normalized = tag.replace(" ", "").toUpperCase();
        return (normalized.contains("TYPE=AUDIO") || normalized.contains("TYPE:AUDIO") || normalized.contains("TYPE|AUDIO")) && normalized.contains("URI");
    }

    public static String readClipboard(Context context) {
        return readClipboardText(context, null);
    }

    public static LinkedHashMap<String, Integer> qualitiesOf(String url, AtomicReference<BackgroundTask2> taskRef) {
        return parseQualities(url, false, taskRef);
    }
}
