package app.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import com.aspsine.multithreaddownload.DownloadInfo;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

public class DbUtils2 {
    public static Map<String, DomainPartLimit> domainPartLimits = null;
    public static ProxyConnectionFactory primaryFactory = null;
    public static ProxyConnectionFactory fallbackFactory = null;
    public static Map<String, List<ScriptRule>> cookieRules = null;

    public static String getHostValue(Context ctx, String host, String def) {
        try {
            String normalized = normalizeHost(host);
            if (TextUtils.isEmpty(normalized)) return null;
            String s = stringValues.get(normalized);
            if (s == null) {
                // no stored value: use the default value where the host matches
                if (matchesHost(host, normalized)) return getFallbackValue(ctx);
                return null;
            }
            if (s.length() == 0) return TextUtils.isEmpty(def) ? getFallbackValue(ctx, "") : def;
            return s;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <K, V> LinkedHashMap<K, V> mapOf(K key, V value) {
        LinkedHashMap<K, V> map = new LinkedHashMap<>(1);
        map.put(key, value);
        return map;
    }

    public static <K, V> LinkedHashMap<K, V> mapOf(K key1, V value1, K key2, V value2) {
        LinkedHashMap<K, V> map = new LinkedHashMap<>(2);
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static final Map<String, Integer> intValues = new HashMap<>();

    public static int getIntValue(String hash) {
        if (TextUtils.isEmpty(hash))
            return 0;
        Integer i = intValues.get(hash);
        return i != null ? i : 0;
    }

    public static final Map<String, String> stringValues = new HashMap<>();


    public static final Set<String> reservedFolderNames = new HashSet<>(Arrays.asList(".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));

    public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);

    public static Long cachedValue = null;

    public static String getCaptchaPattern(Context ctx) {
        String value = getSettings(ctx).getString("kissanime_captcha_pe");
        if (value != null) {
            value = value.trim();
        }
        return isBlank(value) ? "reUrl" : value;
    }

    public static int getBlotabValue(boolean big) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getInt(big ? "blotabig" : "blotab", -1);
        } catch (Throwable e) {
            // fall back to the default below
        }
        return -1;
    }

    public static List<Long> parseLongList(String ses) {
        try {
            if (isBlank(ses)) return null;
            String[] parts = ses.split(",", -1);
            List<Long> singles = new ArrayList<>();
            for (String part : parts) singles.add(parseLongOrDefault(part, 0L));
            return singles;
        } catch (Throwable e) {
            // fall back to null below
        }
        return null;
    }

    public static Cipher createAesCipher(String key, String iv1, int iv2) {
        try {
            if (isBlank(key)) return null;
            byte[] secretKey = Base64.decode(key, Base64.NO_WRAP);
            byte[] ivBytes = new byte[16];
            Arrays.fill(ivBytes, (byte) 0);
            if (!isBlank(iv1)) {
                if (isNumeric(iv1)) {
                    int i1 = parseIntOrDefault(iv1, -1);
                    ivBytes[15] = (byte) (i1 > 0 ? (i1 + iv2) : iv2);
                } else ivBytes = Base64.decode(iv1, Base64.NO_WRAP);
            } else ivBytes[15] = (byte) iv2;
            SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher c = createCipher();
            c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return c;
        } catch (Throwable e) {
            return null;
        }
    }

    public static HttpResponse executeWithHttpFallback(HttpResponse r, StringBuilder sb, String url, boolean fallbackRequired, String cookies, String cb, String httpMethod, String contentType, String customHeaders, String referer, String rangeValue, int rangeScale, String username, int redirectLevel, boolean silent, AtomicBoolean closed, AtomicInteger retryNo, AtomicReference<BackgroundTask2> cmd) throws DownloadException, IOException {
        return executeWithHttpFallback(r, sb, url, fallbackRequired, cookies, cb, httpMethod, contentType, customHeaders, referer, rangeValue, rangeScale, username, redirectLevel, silent, closed, retryNo, cmd, null);
    }

    public static HttpResponse executeWithHttpFallback(HttpResponse r, StringBuilder sb, String url, boolean fallbackRequired, String cookies, String cb, String httpMethod, String contentType, String customHeaders, String referer, String rangeValue, int rangeScale, String username, int redirectLevel, boolean silent, AtomicBoolean closed, AtomicInteger retryNo, AtomicReference<BackgroundTask2> cmd, Map<String, String> responseHeaders) throws DownloadException, IOException {
        try {
            if (isEmptyUrl(url)) {
                throw new DownloadException(109, getAppContext().getString(Strings.emptyUrlMessage));
            }

            HttpResponse response = executeRequest(r, sb, url, fallbackRequired, cookies, cb, httpMethod, contentType, customHeaders, referer, rangeValue, rangeScale, username, redirectLevel, silent, closed, retryNo, cmd, responseHeaders);
            if (response != null) {
                response.collectHeaders(responseHeaders);
                if (sb != null && sb.length() == 0 && response.isSuccessful()) {
                    if (!isSameUrl(response.getRequestUrl(), response.getUrl())) sb.append(response.getUrl());
                }
            }
            return response;
        } catch (SSLException e1) {
            if (!url.toLowerCase().startsWith("https://")) throw e1;
            // try http scheme on SSLException
            e1.printStackTrace();
            closeResponse(r);
            if (sb != null) sb.setLength(0);
            String httpUrl = url.replaceFirst("(?i)https://", "http://");
            try {
                HttpResponse response = executeRequest(null, sb, httpUrl, fallbackRequired, cookies, cb, httpMethod, contentType, customHeaders, referer, rangeValue, rangeScale, username, redirectLevel, silent, closed, retryNo, cmd, responseHeaders);
                if (sb != null && sb.length() == 0) sb.append(httpUrl);
                if (response != null) {
                    response.collectHeaders(responseHeaders);
                    if (sb != null && sb.length() == 0 && response.isSuccessful()) {
                        if (!isSameUrl(response.getRequestUrl(), response.getUrl())) sb.append(response.getUrl());
                    }
                }
                return response;
            } catch (Throwable e2) {
                // throw original exception
                throw e1;
            }
        }
    }

    public static final AtomicBoolean proxyReady = new AtomicBoolean(false);

    public static ProxyConnectionFactory getProxyFactory(boolean fallbackRequired) {
        try {
            // no valid fallback factory, wait max. 10 sec for proxy initialization
            if (fallbackFactory == null && !proxyReady.get()) {
                for (int i = 0; i < 500 && !proxyReady.get(); ++i) SystemClock.sleep(20L);
            }
        } catch (Throwable e) {
            // go on without waiting
        }
        return fallbackRequired && primaryFactory != null ? primaryFactory : fallbackFactory;
    }

    public static HttpResponse followRedirects(HttpResponse r, String u, String body, String contentType, boolean fallbackRequired, String cookies, String ifMatch, String headers, String referer, int connectTimeout, int redirectLevel, Map<String, String> responseHeaders) throws IOException {
        if (redirectLevel <= 0) return r;

        URL ui = toUrl(u);
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(ui);
        builder.header("Cache-Control", "no-cache, no-store, must-revalidate");
        builder.header("Pragma", "no-cache");

        if (!isBlank(cookies)) builder.header("Cookie", cookies);
        if (!isBlank(ifMatch)) builder.header("Authorization", ifMatch);

        // add extra headers
        addExtraHeaders(ui, builder, headers);

        builder.header("Accept", "*/*");
        if (!TextUtils.isEmpty(referer)) {
            builder.header("Referer", referer);
            builder.header("Origin", getOrigin(referer));
        }
        builder.header("Accept-Encoding", "identity");

        // add timeout
        String timeout = String.valueOf(connectTimeout);
        builder.header("CONNECT_TIMEOUT", timeout);
        builder.header("READ_TIMEOUT", timeout);

        // append extra responseHeaders
        if (responseHeaders != null && responseHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                builder.header(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
            }
        }
        builder.post(isBlank(body)
                ? TypedPayload.fromBytes(ParseError.parse("application/x-www-form-urlencoded"), new byte[0])
                : TypedPayload.fromString(TextUtils.isEmpty(contentType) ? ParseError.parse("application/x-www-form-urlencoded") : ParseError.parse(contentType), body)
                );
        HttpResponse response = getProxyFactory(fallbackRequired).newCall(builder.build()).execute();

        switch (response.getCode()) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 307: {
                String forwardUrl = response.getHeader("Location");
                if (!isBlank(forwardUrl))
                    return followRedirects(response, resolveUrl(getCookie(response.getUrl(), response.getRequest(), u), forwardUrl), body, contentType, fallbackRequired, cookies, ifMatch, headers, referer, connectTimeout, redirectLevel - 1, responseHeaders);
                // no usable Location header: treat as final response
            }
            default: {
                closeResponse(r);
                return response;
            }
        }

    }

    public static String formatSize(long sz, int min, String unit, boolean space) {
        final char sunit[] = "kmgtpe".toCharArray();

        if (sz <= 0) return space ? (min == 1 ? "0.0 b" : "0.00 b") : (min == 1 ? "0.0b" : "0.00b");
        sz *= 8L;
        if (unit != null) {
            if (unit.compareToIgnoreCase("KB") == 0) sz *= 1024L;
            else if (unit.compareToIgnoreCase("MB") == 0) sz *= 1024L * 1024L;
            else if (unit.compareToIgnoreCase("GB") == 0) sz *= 1024L * 1024L * 1024L;
            else if (unit.compareToIgnoreCase("TB") == 0) sz *= 1024L * 1024L * 1024L * 1024L;
        }
        if (sz < 1024) return space ? sz + (min == 1 ? ".0 b" : ".00 b") : sz + (min == 1 ? ".0b" : ".00b");
        if (min < 2 && sz >= 1073741824) min = 2;
        double log = Math.log(sz) / Math.log(1024);
        int j = (int) log;
        String k = String.valueOf(sunit[j - 1]);
        return space ? String.format(Locale.ROOT, "%." + min + "f %sb", sz / Math.pow(1024, j), k) : String.format(Locale.ROOT, "%." + min + "f%sb", sz / Math.pow(1024, j), k);
    }

    public static Intent createOpenFileIntent(Context context, DownloadInfo info) {
        try {
            StorageFile file = new StorageFile(info.ۦۗۦ(), info.ۦۘۖ());
            if (!file.exists()) return null;

            Uri path = file.getUri();
            String contentType = file.isDirectory()
                    ? "resource/folder"
                    : info.ۦۛ۬() == 9 ? "text/plain" : resolveMimeType(getContentType(context, path), info.ۦۗۨ());

            Intent intent = file.isDirectory() ? buildFolderIntent(context, folderUri(file.getPath(), path)) : null;
            if (null == intent) {
                intent = new Intent(Intent.ACTION_VIEW);
                if (!isBlank(contentType)) {
                    contentType.equals("application/vnd.android.package-archive");
                    if (canOpenWith(context, path, contentType)) intent.setDataAndType(path, contentType);
                    else intent.setDataAndType(path, "*/*");
                } else intent.setDataAndType(path, "*/*");
            }
            try {
                String pkg = getAppResolver(context).getPreferredPackage(info.ۦۛ۬(), contentType);
                if (!TextUtils.isEmpty(pkg)) {
                    Intent intent2 = new Intent(intent);
                    // either "package`~>activity" or a plain package name
                    if (pkg.contains("`~>")) {
                        String[] pkgs = pkg.split(Pattern.quote("`~>"));
                        intent2.setComponent(new ComponentName(pkgs[0], pkgs[1]));
                    } else intent2.setPackage(pkg);
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // check if the resolved activity with same package name really exists
                    List<?> lst = context.getPackageManager().queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
                    if (lst.size() > 0) return intent2;
                }
            } catch (Throwable e) {
                // fall back to the generic intent
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;

        } catch (Throwable e) {
            // fall back to null below
        }
        return null;
    }

    public static HttpResponse openDownloadStream(StringBuilder sb, String u, boolean fallbackRequired, String cookies, String ifMatch, String requestMethod, String contentType, String headers, String referer, int maxHostTimeout, String rangeValue, boolean silent, AtomicReference<BackgroundTask2> cmd, Map<String, String> responseHeaders) throws IOException {
        HttpResponse response = null;
        try {
            URL ui = toUrl(u);
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(ui);
            if (!TextUtils.isEmpty(cookies)) builder.header("Cookie", cookies);
            if (!TextUtils.isEmpty(ifMatch)) builder.header("Authorization", ifMatch);

            // add extra headers
            addExtraHeaders(ui, builder, headers);

            builder.header("Accept", "*/*");
            if (!TextUtils.isEmpty(referer)) {
                builder.header("Referer", referer);
                builder.header("Origin", getOrigin(referer));
            }
            if (responseHeaders != null) {
                for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                    // check if Range or Accept-Encoding not overwritten
                    if (!"Range".equalsIgnoreCase(entry.getKey()) && !"Accept-Encoding".equalsIgnoreCase(entry.getKey())) {
                        builder.header(entry.getKey(), entry.getValue());
                    }
                }
            }
            // add timeout
            String timeout = String.valueOf(maxHostTimeout);
            builder.header("CONNECT_TIMEOUT", timeout);
            builder.header("READ_TIMEOUT", timeout);

            builder.header("Cache-Control", "no-cache, no-store, must-revalidate");
            builder.header("Pragma", "no-cache");

            builder.header("Accept-Encoding", "identity");

            if (!TextUtils.isEmpty(rangeValue)) builder.header("Range", rangeValue);

            if (cmd != null) {
                BackgroundTask2 command = getProxyFactory(fallbackRequired).newCall(builder.build());
                // hand the call to the caller before executing it
                cmd.set(command);
                return command.execute();
            }
            BackgroundTask2 call = getProxyFactory(fallbackRequired).newCall(builder.build());
            return call.execute();
        } catch (Throwable e) {
            closeResponse(response);
            if (silent) throw e;
        }
        return response;
    }

}
