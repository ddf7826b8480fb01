package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.TorrentFlags;
import com.obmerix.jlibtorrent.TorrentStatus;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class DownloadUtils {
    public static PrefsStore prefsStore;
    public static ProxyConnectionFactory proxyFactory;
    public static List<String> hostsAllowed;
    public static List<String> hostsBlocked;
    public static ProxyConnectionFactory fallbackProxyFactory;
    public static AesCipher aesCipher;
    public static Boolean cachedBool;
    public static Long appLotBoxed;
    public static Long appLotCache;
    public static String cachedString;
    public static final Set<String> torrentExtensions;
    public static final Set<String> subtitleExtensions;
    public static final Set<String> diskImageExtensions;
    public static final Pattern URL_PREFIX_PATTERN = Pattern.compile("(?i)((?:http|https)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
    public static Pattern languagePattern;
    public static Pattern playlistEventPattern;
    public static final Map<String, Integer> intCache;
    public static final Map<String, String> headerCache;
    public static final Map<String, String> nameCache;
    public static final Map<String, String> labelCache;
    public static final PrefsStore defaultPrefs;
    public static final Map<String, Boolean> flagCache;
    public static final Map<String, Boolean> enabledFlags;
    public static final HolderBox holderBox;
    public static final Random random;
    public static final Object lockA;
    public static final Object lockB;
    public static final Object lockC;
    public static final Object lockD;
    public static final SimpleDateFormat timeShort;
    public static final SimpleDateFormat timeShortAmPm;
    public static final SimpleDateFormat timeLong;
    public static final SimpleDateFormat timeLongAmPm;
    public static final SimpleDateFormat dateShort;
    public static final SimpleDateFormat dateTime;
    public static final SimpleDateFormat dateTimeAmPm;
    public static final SimpleDateFormat dateTimeSeconds;
    public static final SimpleDateFormat dateTimeSecondsAmPm;
    public static final AtomicLong idCounter;

    static {
        torrentExtensions = new HashSet<>(Arrays.asList("torrent"));
        subtitleExtensions = new HashSet<>(Arrays.asList("srt", "vtt", "sub", "ttml", "sbv", "ssa", "ass"));
        diskImageExtensions = new HashSet<>(Arrays.asList("iso", "img", "bin", "dmg"));
        languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
        playlistEventPattern = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *EVENT");
        intCache = new HashMap<>();
        headerCache = new HashMap<>();
        nameCache = new HashMap<>();
        labelCache = new HashMap<>();
        defaultPrefs = new PrefsStore(true);
        flagCache = new HashMap<>();
        enabledFlags = new HashMap<>();
        holderBox = new HolderBox();
        random = new Random();
        lockA = new Object();
        lockB = new Object();
        lockC = new Object();
        lockD = new Object();
        timeShort = new SimpleDateFormat("HH:mm");
        timeShortAmPm = new SimpleDateFormat("hh:mm a");
        timeLong = new SimpleDateFormat("HH:mm:ss");
        timeLongAmPm = new SimpleDateFormat("hh:mm:ss a");
        dateShort = new SimpleDateFormat("MMM dd, yyyy");
        dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        dateTimeAmPm = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        dateTimeSeconds = new SimpleDateFormat("MMM dd, yyyy HH:mm ss");
        dateTimeSecondsAmPm = new SimpleDateFormat("MMM dd, yyyy hh:mm ss a");
        idCounter = new AtomicLong(0L);
        cachedBool = null;
        appLotBoxed = null;
        appLotCache = null;
        cachedString = null;
    }

    public static float dpToPxFloat(float f) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, Resources.getSystem().getDisplayMetrics());
    }

    public static boolean equalsNullable(String a, String b) {
        if (isNullOrEmpty(a) && isNullOrEmpty(b)) {
            return true;
        }
        if (isNullOrEmpty(a) || isNullOrEmpty(b)) {
            return false;
        }
        return a.equals(b);
    }

    public static boolean sameHost(String a, String b) {
        if (isNullOrEmpty(a) && isNullOrEmpty(b)) {
            return true;
        }
        if (isNullOrEmpty(a) || isNullOrEmpty(b)) {
            return false;
        }
        String hostA = extractHost(a.toLowerCase());
        String hostB = extractHost(b.toLowerCase());
        return !isNullOrEmpty(hostA) && !isNullOrEmpty(hostB) && hostA.equalsIgnoreCase(hostB);
    }

    public static int hashChars(CharSequence input) {
        return hashRange(input, 0, input.length());
    }

    public static int hashIgnoreCase(String input) {
        if (input == null) {
            return 0;
        }
        String upper = input.toUpperCase();
        return hashRange(upper, 0, upper.length());
    }

    public static int hashRange(CharSequence input, int start, int end) {
        int hash = 0;
        for (int i = start; i < end; i++) {
            hash = (hash * 31) ^ input.charAt(i);
        }
        return hash;
    }

    public static int dpToPx(float dp) {
        return Math.round(dpToPxFloat(dp));
    }

    public static String stripNonBmp(String text) {
        try {
            if (isNullOrEmpty(text)) {
                return text;
            }
            String result = text.replaceAll("[^\\u0000-\\uFFFF]", "");
            return result.trim();
        } catch (Throwable ignored) {
            return text;
        }
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        if (isNullOrEmpty(text) && isNullOrEmpty(suffix)) {
            return true;
        }
        if (isNullOrEmpty(text) || isNullOrEmpty(suffix)) {
            return false;
        }
        return text.toLowerCase().endsWith(suffix.toLowerCase());
    }

    public static String decipher(String input) {
        if (aesCipher == null) {
            aesCipher = new AesCipher();
        }
        return aesCipher.decrypt(input);
    }

    public static boolean containsInt(int value, int... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (int candidate : values) {
            if (value == candidate) {
                return true;
            }
        }
        return false;
    }

    public static String formatNumber(double value, boolean trim) {
        String number = toPlainNumber(value);
        if (trim && number.contains(".")) {
            number = stripTrailing(stripTrailing(number, "0"), ".");
        }
        return number;
    }

    public static boolean startDownload(String url, String path) {
        DownloadInfo info = new DownloadInfo();
        info.ۦۤۖ(url);
        info.ۦۥۨ(path);
        TagLength tagLength = new TagLength();
        return info.ۦۖۦ(tagLength, 0L);
    }

    // Disables the views while the action runs, then restores their previous enabled state.
    public static void runWithViewsDisabled(View root, Runnable action) {
        HashMap<View, Boolean> stateMap = new HashMap<>();
        disableViews(root, stateMap);
        action.run();
        for (Map.Entry<View, Boolean> entry : stateMap.entrySet()) {
            entry.getKey().setEnabled(entry.getValue());
        }
    }

    public static boolean isTikTokUrl(String url) {
        String host = extractHost(url);
        return !TextUtils.isEmpty(host) && (host.equals("tiktok.com") || host.endsWith(".tiktok.com"));
    }

    public static boolean isYoutubeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = stripTrailing(extractHost(url), ".");
        return host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be");
    }

    public static String toPlainNumber(double value) {
        return new BigDecimal(Double.toString(value)).toPlainString();
    }

    public static Bitmap downloadBitmap(String urlString) {
        HttpURLConnection connection;
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            try {
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod("GET");
                if (connection.getResponseCode() == 200) {
                    String contentEncoding = connection.getContentEncoding();
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    if ("gzip".equalsIgnoreCase(contentEncoding)) {
                        inputStream = new GZIPInputStream(connection.getInputStream());
                    } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                        InflaterInputStream inflaterInputStream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                        inputStream = inflaterInputStream;
                    } else {
                        inputStream = connection.getInputStream();
                    }
                    byte[] buffer = new byte[8132];
                    while (true) {
                        int bytesRead = inputStream.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                    inputStream.close();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    closeQuietly(byteArrayOutputStream);
                    closeQuietly(inputStream);
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                    return bitmap;
                }
                closeQuietly(null);
                closeQuietly(null);
                try {
                    connection.disconnect();
                    return null;
                } catch (Throwable ignored) {
                    return null;
                }
            } catch (Throwable e) {
                closeQuietly(byteArrayOutputStream);
                closeQuietly(inputStream);
                if (connection == null) {
                    return null;
                }
                try {
                    connection.disconnect();
                    return null;
                } catch (Throwable ignored) {
                    return null;
                }
            }
        } catch (Throwable e) {
            closeQuietly(byteArrayOutputStream);
            closeQuietly(inputStream);
            return null;
        }
    }

    public static boolean fileStartsWith(String prefix, StorageFile file) {
        return file.getPath().startsWith(prefix);
    }

    public static boolean isPaused(TorrentStatus status) {
        return status.flags().and_(TorrentFlags.PAUSED).nonZero();
    }

    public static String toJsonOrNull(Map<String, String> map) {
        try {
            return (map == null || map.size() <= 0) ? null : jsonHelper().toJson(map);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isUnmeteredNetwork(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
                        activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Collects the host and each of its parent domains, each with the given prefix.
    public static Set<String> subdomainVariants(String host, String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        HashSet subdomains = new HashSet();
        subdomains.add(prefix + host);
        String remaining = host;
        while (true) {
            int dotIndex = remaining.indexOf(46);
            if (dotIndex != -1) {
                remaining = remaining.substring(dotIndex + 1);
                if (isValidHost(remaining)) {
                    subdomains.add(prefix + remaining);
                } else {
                    return subdomains;
                }
            } else {
                return subdomains;
            }
        }
    }

    public static boolean isKnownExtension(String extension) {
        return videoExtensions.contains(extension) ||
                audioExtensions.contains(extension) ||
                imageExtensions.contains(extension) ||
                documentExtensions.contains(extension) ||
                archiveExtensions.contains(extension) ||
                programExtensions.contains(extension) ||
                torrentExtensions.contains(extension) ||
                subtitleExtensions.contains(extension) ||
                diskImageExtensions.contains(extension);
    }

    public static FilterSettings filterSettings(Context context) {
        return prefs(context).getFilterSettings();
    }

    public static Map<String, String> parseHeaders(String text) {
        try {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> parsedHeaders = (Map<String, String>) jsonHelper().fromJson(text, type);
            headerMap.putAll(parsedHeaders);
            return headerMap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Values in a "MIN" unit are converted to seconds before comparing.
    public static boolean inRange(double minValue, String minUnit, double maxValue, String maxUnit, double candidate) {
        long minMultiplier = sameText(minUnit, "MIN") ? 60L : 1L;
        long maxMultiplier = sameText(maxUnit, "MIN") ? 60L : 1L;
        if (minValue > 0.0d && maxValue > 0.0d) {
            return candidate >= minValue * minMultiplier && candidate <= maxValue * maxMultiplier;
        }
        if (minValue > 0.0d) {
            return candidate >= minValue * minMultiplier;
        }
        return !(maxValue > 0.0d) || candidate <= maxValue * maxMultiplier;
    }

    public static Drawable appIcon(Context context, PackageManager pm, ApplicationInfo appInfo, int sizeDp) {
        try {
            if (appInfo.icon == 0) {
                return pm.getApplicationIcon(appInfo.packageName);
            }
            int sizePx = iconPixelSize(context, sizeDp);
            Resources resources = pm.getResourcesForApplication(appInfo);
            Bitmap bitmap = decodeIcon(resources, appInfo.icon, sizePx, sizePx);
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
            return pm.getApplicationIcon(appInfo.packageName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String stripFolderSuffix(Context context, String path) {
        try {
            if (prefs(context).hasCustomDownloadFolder() && prefs(context).keepsCategoryFolders()) {
                return path;
            }
            if (path.endsWith("/Compressed")) {
                return path.substring(0, path.length() - 11);
            }
            if (path.endsWith("/Subtitles")) {
                return path.substring(0, path.length() - 10);
            }
            if (path.endsWith("/Documents")) {
                return path.substring(0, path.length() - 10);
            }
            if (path.endsWith("/Music")) {
                return path.substring(0, path.length() - 6);
            }
            if (path.endsWith("/Videos")) {
                return path.substring(0, path.length() - 7);
            }
            if (path.endsWith("/Photos")) {
                return path.substring(0, path.length() - 7);
            }
            if (path.endsWith("/Programs")) {
                return path.substring(0, path.length() - 9);
            }
            if (path.endsWith("/Others")) {
                return path.substring(0, path.length() - 7);
            }
            if (path.endsWith("/General")) {
                return path.substring(0, path.length() - 8);
            }
            if (path.endsWith("/Torrents")) {
                return path.substring(0, path.length() - 9);
            }
            return path.endsWith("/.hidden") ? path.substring(0, path.length() - 8) : path;
        } catch (Exception e) {
            return path;
        }
    }

    public static boolean isStorageFile(String path) {
        try {
            return (TextUtils.isEmpty(path) || !new StorageFile(path).exists()) ? false : true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static long getAppLot() {
        try {
            if (appLotCache == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext());
                appLotCache = prefs.getLong("applot", 0L);
            }
            return appLotCache.longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    // Encodes the first token of the group (up to a space, comma or line break) as Base64.
    public static String base64Group(Matcher matcher, int groupIndex) {
        try {
            String raw = matcher.group(groupIndex).trim();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char ch = raw.charAt(i);
                if (ch == ' ' || ch == ',' || ch == '\r' || ch == '\n') {
                    if (builder.length() > 0) {
                        String encoded = builder.toString();
                        byte[] bytes = encodeBytes(encoded);
                        return Base64.encodeToString(bytes, 2);
                    }
                    return "";
                }
                builder.append(ch);
            }
            if (builder.length() > 0) {
                String encoded2 = builder.toString();
                byte[] bytes2 = encodeBytes(encoded2);
                return Base64.encodeToString(bytes2, 2);
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String normalizeUrl(String url, boolean allowBare) {
        if (isNullOrEmpty(url)) {
            return "";
        }
        String trimmed = url.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        Matcher matcher = URL_PREFIX_PATTERN.matcher(trimmed);
        if (matcher.find()) {
            String prefix = matcher.group(1);
            String lowercasePrefix = prefix.toLowerCase();
            if (!lowercasePrefix.equals(prefix)) {
                trimmed = lowercasePrefix + matcher.group(2);
            }
            return trimmed.replace(" ", "%20");
        }
        if (allowBare) {
            return trimmed.replace(" ", "%20");
        }
        return (trimmed.toLowerCase().startsWith("http://") || trimmed.toLowerCase().startsWith("https://")) ? trimmed : "http://" + trimmed.replace(" ", "%20");
    }

    public static String googleDriveLink(String url) {
        try {
            String host = extractHost(url);
            if (!host.equals("googleusercontent.com") && !host.endsWith(".googleusercontent.com")) {
                return null;
            }
            int queryIndex = url.indexOf(63);
            String path = queryIndex != -1 ? url.substring(0, queryIndex) : url;
            path = stripTrailing(path, "/");
            int lastSlashIndex = path.lastIndexOf(47);
            if (lastSlashIndex == -1) {
                return null;
            }
            String fileId = path.substring(lastSlashIndex + 1);
            if (TextUtils.isEmpty(fileId)) {
                return null;
            }
            return String.format(Locale.ROOT, "https://drive.google.com/uc?export=download&id=%s", fileId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Activity asActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return asActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static String resolveWithFallback(IndexedRecord<Map<String, String>, Boolean> record, String url, String referer, String origin, String userAgent, String cookie, String accept, String token, String retries, boolean connectTimeout, AtomicInteger readTimeout, AtomicReference<BackgroundTask2> userAgentHeader, java.util.Map<String, String> contentLength, java.util.Map<String, String> extraHeaders) {
        try {
            String resolvedUrl = resolveUrl(referer, url.trim());
            String candidate = resolveSegment(record, resolvedUrl, origin, userAgent, cookie, accept, token, retries, connectTimeout, readTimeout, userAgentHeader, contentLength, extraHeaders);
            if (TextUtils.isEmpty(candidate)) {
                String altUrl = UrlResolver.resolve(referer, url.trim());
                if (!sameText(resolvedUrl, altUrl)) {
                    candidate = resolveSegment(record, altUrl, origin, userAgent, cookie, accept, token, retries, connectTimeout, readTimeout, userAgentHeader, contentLength, extraHeaders);
                }
            }
            if (TextUtils.isEmpty(candidate)) {
                // A key on another host is retried as "enc.key" next to the referring resource.
                try {
                    String normalized = UrlResolver.resolve(referer, url.trim());
                    String originHost = extractHost(referer);
                    String targetHost = extractHost(normalized);
                    if (!originHost.equals(targetHost)) {
                        String path = Uri.parse(normalized).getPath().toLowerCase(Locale.ROOT);
                        if (path.equals("enc.key") || path.endsWith("/enc.key")) {
                            String baseNoQuery = referer;
                            int queryIndex = referer.indexOf(63);
                            if (queryIndex != -1) {
                                baseNoQuery = referer.substring(0, queryIndex);
                            }
                            int slashIndex = baseNoQuery.lastIndexOf(47);
                            if (slashIndex != -1) {
                                String fallback = baseNoQuery.substring(0, slashIndex + 1) + "enc.key";
                                if (queryIndex != -1) {
                                    fallback = fallback + referer.substring(queryIndex);
                                }
                                candidate = resolveSegment(record, fallback, origin, userAgent, cookie, accept, token, retries, connectTimeout, readTimeout, userAgentHeader, contentLength, extraHeaders);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            return candidate;
        } catch (Throwable e) {
            return "";
        }
    }

    public static boolean isHostLike(String text) {
        if (text.length() < 3) {
            return false;
        }
        boolean hasDot = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!isDigitChar(ch) && !isLetterChar(ch) && ch != '.' && ch != '-') {
                return false;
            }
            if (ch == '.') {
                hasDot = true;
            }
        }
        return hasDot;
    }
}
