package app.download;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.URLUtil;
import android.widget.Toast;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.swig.torrent_flags_t;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {

    public static Map<String, List<Cookie>> cookieMap;
    /**
     * This value is passed as the connection count to fetchResponse in isDownloadable.
     */
    public static int connectionCount = 8;

    public static final Pattern URL_PATTERN = Pattern
            .compile("(?i)((?:http|https)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
    public static final AtomicBoolean ENABLED = new AtomicBoolean(true);
    public static final AtomicInteger COUNTER = new AtomicInteger(0);

    public static boolean isToday(long date) {
        // Both dates are compared by year and day of year in the default time zone.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date);
        int year1 = cal.get(Calendar.YEAR);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTimeInMillis(System.currentTimeMillis());
        int year2 = cal.get(Calendar.YEAR);
        int day2 = cal.get(Calendar.DAY_OF_YEAR);
        return (year1 == year2 && day1 == day2);
    }

    public static boolean isKissAnimeUrl(String extractUrl) {
        try {
            String referrer = extractHost(extractUrl);
            if (TextUtils.isEmpty(referrer))
                return false;
            Map<String, String> rules = kissAnimeRules;
            // With no rules loaded, the result falls back to a hard-coded host test. Otherwise the
            // URL must match one rule entry.
            if (rules.size() == 0)
                return referrer.equals("kissanime.ru") || referrer.contains(".kissanime.ru");
            String matchUrl = getMatchUrl(extractUrl);
            String rootDomain = getRootDomain(referrer);
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                if (matchesRule(matchUrl, referrer, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empty or null keys are ignored, so the map never holds an empty key.
     */
    public static void setAudioRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            audioRanks.put(key, rank);
    }

    public static void shareFile(Context context, DownloadInfo task) throws Exception {
        File input = new File(task.ۦۗۦ(), task.ۦۘۖ());
        // Throws with the display name quoted when the file is missing, before any intent is
        // built.
        if (!input.exists())
            throw new Exception(context.getString(R.string.file_not_found, "\"" + task.ۦۘۖ() + "\""));
        Uri outputFileUri = input.getUri();
        String type = getMimeType(resolveMimeType(context, outputFileUri), task.ۦۗۨ());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (!isEmptyText(type))
            shareIntent.setType(type);
        else
            shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "Checkout " + task.ۦۘۖ());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout " + task.ۦۘۖ());
        shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. The grant
            // flags let the receiving app open the file URI.
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static void shareFiles(Context context, Collection<DownloadInfo> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        // Files whose URI is null are skipped. The intent can therefore carry fewer streams than
        // the collection had, possibly none.
        for (DownloadInfo file : files) {
            Uri uri = new File(file.ۦۗۦ(), file.ۦۘۖ()).getUri();
            if (uri != null)
                uris.add(uri);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "Checkout these files");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout these files");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static void shareText(Activity activity, String subject, String text) {
        shareTextWithFlag(activity, subject, text, false);
    }

    public static void shareUrl(Context context, String type, String subject, String url) throws Exception {
        File input = new File(url);
        if (!input.exists())
            throw new Exception(context.getString(R.string.file_not_found, "\"" + url + "\""));
        Uri outputFileUri = input.getUri();
        String mimeType = resolveMimeType(context, outputFileUri);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (!isEmptyText(mimeType))
            shareIntent.setType(mimeType);
        else
            shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, type);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, type);
        // The text extra is added only when subject is non-empty.
        if (!isEmptyText(subject))
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static void shareUrls(Context context, String type, String subject, Collection<String> urls) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String url : urls) {
            // Paths whose URI is null are skipped rather than failing the whole share.
            Uri uri = new File(url).getUri();
            if (uri != null)
                uris.add(uri);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, type);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, type);
        if (!isEmptyText(subject))
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static final Map<String, Integer> videoRanks = new HashMap<>();

    public static void setVideoRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            videoRanks.put(key, rank);
    }

    public static boolean isSocialUrl(String domain, AtomicBoolean isYoutube) {
        try {
            if (TextUtils.isEmpty(domain))
                return false;
            // Trailing dots are trimmed first, so a fully qualified "youtube.com." still matches.
            String ret = trimEnd(extractDomain(domain), ".");
            if (ret.equals("youtube.com") || ret.endsWith(".youtube.com") || ret.equals("youtu.be")) {
                if (isYoutube != null)
                    isYoutube.set(true);
                return true;
            }
            // isYoutube is reset before the other checks. On empty input or an exception it is
            // left unchanged.
            if (isYoutube != null)
                isYoutube.set(false);
            if (ret.equals("facebook.com") || ret.endsWith(".facebook.com")
                    || ret.equals("instagram.com") || ret.endsWith(".instagram.com")
                    || ret.equals("fb.watch")) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setUserAgent(URL url, HttpRequest.Builder builder, String userAgent) {
        // When the agent is to be skipped, any existing User-agent header is removed from the
        // builder.
        if (!shouldSkipUserAgent(userAgent)) {
            String host = url.getHost().toLowerCase();
            // For this host the builder is left unchanged: no agent is added and none is removed.
            if (host.equals("linksnappy.com") || host.endsWith(".linksnappy.com"))
                return;
            builder.addHeader("User-agent", userAgent);
        } else
            builder.removeHeader("User-agent");
    }

    public static void setUserAgent(HttpURLConnection conn, String userAgent) {
        if (!shouldSkipUserAgent(userAgent)) {
            URL url = conn.getURL();
            // The host is lowercased so the comparison ignores case.
            String host = url.getHost().toLowerCase();
            if (host.equals("linksnappy.com") || host.endsWith(".linksnappy.com"))
                return;
            conn.setRequestProperty("User-agent", userAgent);
        }
    }

    public static final Map<String, Integer> subRanks = new HashMap<>();

    public static void setSubRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            subRanks.put(key, rank);
    }

    public static String joinFloats(Collection<Float> input) {
        Iterator<Float> iterator = input.iterator();
        if (!iterator.hasNext())
            return "";
        StringBuilder builder = new StringBuilder();
        // Locale.ROOT keeps '.' as the decimal separator on every device locale, so [1.5f, 2f]
        // gives "1.50,2.00".
        builder.append(String.format(Locale.ROOT, "%.2f", iterator.next()));
        while (iterator.hasNext()) {
            builder.append(",");
            builder.append(String.format(Locale.ROOT, "%.2f", iterator.next()));
        }
        return builder.toString();
    }

    public static final Map<String, Integer> otherRanks = new HashMap<>();

    public static void setOtherRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            otherRanks.put(key, rank);
    }

    public static void updateTorrentFlags(TorrentHandle th, torrent_flags_t flagsToDisable, torrent_flags_t flagsToEnable) {
        // Flags are cleared before they are set, so a flag present in both arguments ends up
        // enabled.
        th.unsetFlags(flagsToDisable);
        th.setFlags(flagsToEnable);
    }

    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled);
    }

    public static boolean isThisWeek(long date) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date);
        int year1 = cal.get(Calendar.YEAR);
        int week1 = cal.get(Calendar.WEEK_OF_YEAR);
        cal.setTimeInMillis(System.currentTimeMillis());
        int year2 = cal.get(Calendar.YEAR);
        int week2 = cal.get(Calendar.WEEK_OF_YEAR);
        return (year1 == year2 && week1 >= week2);
    }

    public static boolean isMxPlayerUrl(String psResponse) {
        try {
            // Empty input and any exception both give false.
            if (TextUtils.isEmpty(psResponse)) {
                return false;
            } else {
                String domain = DownloadUtils.extractDomain(psResponse);
                return domain.equals("mxplayer.in") || domain.endsWith(".mxplayer.in");
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static byte[] copyBytes(byte[] from, int offset, int bytesToRead) {
        // A negative count means copy from offset to the end. With a 10-byte array and offset 4,
        // that is 6 bytes.
        if (bytesToRead < 0)
            bytesToRead = from.length - offset;
        byte[] ret = new byte[bytesToRead];
        System.arraycopy(from, offset, ret, 0, bytesToRead);
        return ret;

    }

    public static boolean isSizeInRange(double leastSize, String leastUnit, double maxSize, String maxUnit, long size) {
        // A unit ending in "KB" means 1024 bytes, and any other unit means 1024 * 1024. For
        // example, 1.5 "KB" is a bound of 1536 bytes.
        long leastSizeInBytes = endsWithIgnoreCase(leastUnit, "KB") ? 1024L : 1024L * 1024L;
        long maxSizeInBytes = endsWithIgnoreCase(maxUnit, "KB") ? 1024L : 1024L * 1024L;
        // A bound of zero or less is ignored. With both ignored, every size is in range.
        if (leastSize > 0 && maxSize > 0)
            return size >= (leastSize * leastSizeInBytes) && size <= (maxSize * maxSizeInBytes);
        else if (leastSize > 0)
            return size >= (leastSize * leastSizeInBytes);
        else if (maxSize > 0)
            return size <= (maxSize * maxSizeInBytes);
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    public static String normalizeUrl(String url, boolean guessUrl, String query) {
        url = url.trim();
        boolean originalSpaces = url.indexOf(' ') != -1;
        Matcher matcher = URL_PATTERN.matcher(url);
        // Only a URL that already has a scheme, such as http, data: or user:pass@, is repaired
        // here. The scheme is lowercased, and spaces become %20 only if the result still matches
        // WEB_URL.
        if (matcher.matches()) {
            String protocol = matcher.group(1);
            String lcProtocol = protocol.toLowerCase();
            if (!lcProtocol.equals(protocol)) {
                url = lcProtocol + matcher.group(2);
            }
            if (originalSpaces && Patterns.WEB_URL.matcher(url).matches()) {
                url = url.replace(" ", "%20");
            }
            return url;
        } else if (!originalSpaces && Patterns.WEB_URL.matcher(url).matches()) {
            return URLUtil.guessUrl(url);
        } else if (guessUrl) {
            // The whole input is substituted into query at the "%s" placeholder.
            return URLUtil.composeSearchUrl(url, query, "%s");
        } else {
            return "";
        }
    }

    public static boolean hasMediaExtension(String fileName) {
        int idx = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (idx != -1) {
            String fileExtension = fileName.substring(idx + 1).trim().toLowerCase();
            return isMediaExtension(fileExtension);
        }
        return false;
    }

    public static TreeMap<Integer, Float> parseFloatMap(String input) {
        // Empty or null input gives null, not an empty map.
        if (TextUtils.isEmpty(input))
            return null;
        // The -1 limit keeps trailing empty fields, so "1.5,,2," gives keys 0 to 3, with the empty
        // fields parsed with a 0f fallback.
        String[] fields = input.split(",", -1);
        TreeMap<Integer, Float> map = new TreeMap<>();
        for (int i = 0; i < fields.length; i++)
            map.put(i, parseFloatValue(fields[i], 0f));
        return map;
    }

    /**
     * Splits url at the first '?'. pureURL is always cleared and refilled with the part before it,
     * or with the whole url when there is no query.
     */
    public static Map<String, LinkedHashSet<String>> parseQuery(String url, StringBuilder pureURL) {
        if (!url.contains("?")) {
            pureURL.setLength(0);
            pureURL.append(url);
            return new HashMap<>();
        }
        // LinkedHashMap keeps parameters in URL order. The no-'?' path above returns an empty map.
        Map<String, LinkedHashSet<String>> query_pairs = new LinkedHashMap<>();
        pureURL.setLength(0);
        pureURL.append(url.substring(0, url.indexOf('?')));
        String[] pairs = url.substring(url.indexOf('?') + 1).split("&");
        for (String param : pairs) {
            try {
                int idxEq = param.indexOf("=");
                // A parameter with no '=' or with '=' first is kept whole and not URL-decoded, so
                // "=x" becomes the key "=x".
                String key = idxEq > 0 ? URLDecoder.decode(param.substring(0, idxEq), "UTF-8") : param;
                String val = idxEq > 0 && param.length() > idxEq + 1 ? URLDecoder.decode(param.substring(idxEq + 1), "UTF-8") : "";
                try {
                    String keyLowerCase = key.toLowerCase();
                    // Recovers pairs whose '=' stayed encoded. The raw parameter "a%3Db" has no
                    // '=', so it becomes key "a" and value "b".
                    int idx = keyLowerCase.indexOf("%3d");
                    if (isEmptyText(val) && idx != -1) {
                        val = key.substring(idx + 3);
                        key = key.substring(0, idx);
                    }
                } catch (Exception ignored) {
                }
                // Values are kept in a LinkedHashSet per key, so a repeated "k=v" is stored once
                // and order of first appearance is kept.
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedHashSet<>());
                }
                LinkedHashSet<String> values = query_pairs.get(key);
                values.add(val);
            } catch (Exception ignored) {
            }
        }
        if (url.contains("googlevideo.com")) {
            try {
                query_pairs.remove("rn");
                query_pairs.remove("rbuf");
            } catch (Exception ignored) {
            }
        }
        return query_pairs;
    }

    /**
     * Any Throwable gives false. The response is closed in the finally block on every path.
     */
    public static boolean isDownloadable(Context context, StringBuilder url) {
        String proxyName = "";
        // An empty builder is rejected before any network request.
        if (isEmptyBuilder(url)) {
            return false;
        }
        HttpResponse response = null;
        String userAgent = "";
        try {
            userAgent = getUserAgentString(url.toString());
        } catch (Throwable ignored) {
        }
        ProxyConfig proxyConfig = null;
        try {
            try {
                proxyConfig = loadProxy(url.toString());
                if (proxyConfig != null)
                    proxyName = proxyConfig.getName();
            } catch (Exception ignored) {
            }
            final String defaultUserAgent = getUserAgentFor(context);
            final String originalURL = url.toString();
            final StringBuilder pageContent = new StringBuilder();
            AtomicInteger statusCode = new AtomicInteger(0);
            response = fetchResponse(null, pageContent, url.toString(), getSettings(context, false).getCookieFile(), userAgent,
                    proxyName, proxyConfig != null ? proxyConfig.getHost() : null, proxyConfig != null ? proxyConfig.getPort() : null,
                    defaultUserAgent, null, originalURL, 13000, "bytes=0-", connectionCount, false, new AtomicBoolean(false),
                    null, null);
            if (response != null) {
                String contentType = getContentType(fileNameOf(pageContent, response.getUrl(), response.getHeaders()), response,
                        isChunked(response, statusCode.get() == 206));
                // An HTML content type counts as a page, not a download.
                if (!isEmptyText(contentType) && contentType.contains("text/html"))
                    return false;
                else if (statusCode.get() == 200 || statusCode.get() == 206) {
                    if (pageContent.length() > 0) {
                        url.setLength(0);
                        url.append(pageContent);
                    }

                    final String resolvedName = getFileName(fileNameOf(pageContent, response.getUrl(), response.getHeaders()),
                            response.getHeader("Content-Disposition"), contentType, null);
                    final int idx = resolvedName.lastIndexOf('.');
                    if (idx >= 0 && idx < resolvedName.length() - 2) {
                        final String extension = resolvedName.substring(idx + 1);
                        final boolean elem = getSettingsFor(context).isMediaExtension(extension);
                        return !elem;
                    }
                    // no usable extension to check
                    return true;
                } else
                    return false;
            }
        } catch (Throwable e) {
            return false;
        } finally {
            closeResponse(response);
        }
        return false;
    }

    /**
     * Null in gives null out. The result is a sorted copy of the values, and the map itself is not
     * reordered.
     */
    public static List<DownloadTask4> sortedTasks(Map<String, DownloadTask4> tasks) {
        if (tasks == null)
            return null;
        List<DownloadTask4> tasksList = new ArrayList<>(tasks.values());
        Collections.sort(tasksList, new TaskOrderComparator());
        return tasksList;
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static void showError(Context context, final Throwable t) {
        String message = t instanceof ShowableException ? ((ShowableException) t).getDisplayMessage() : t.getMessage();
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, CharSequence text, int length) {
        AtomicBoolean notSystemToast = new AtomicBoolean(false);
        // Null or empty text is replaced by the generic unknown-error string so the toast is never
        // blank.
        if (text == null || text.length() == 0)
            text = getAppContext(context, getCachedContext()).getString(R.string.unknown_error);
        int color = getToastColor(context, notSystemToast);
        boolean isDark = notSystemToast.get();
        showToastInternal(context, color, text, length, isDark);
    }

    public static void showToastApp(Context context, CharSequence text, int length) {
        AtomicBoolean notSystemToast = new AtomicBoolean(false);
        int color = getAppToastColor(context, notSystemToast);
        boolean isDark = notSystemToast.get();
        showToastInternal(context, color, text, length, isDark);
    }

    public static void showToastInternal(Context context, int color, CharSequence text, int length, boolean isDark) {
        // Black text is used only on a dark background when the color source reported a non-system
        // toast. Otherwise the text is white.
        int textColor = isDark && isDarkColor(color) ? Color.BLACK : Color.WHITE;
        if (length == 0)
            length = 0;
        else
            length = 1;
        // The application context is used when one is available, so the posted task does not hold
        // on to the caller's context.
        if (context == null)
            context = getCachedContext();
        else if (context.getApplicationContext() != null)
            context = context.getApplicationContext();
        final Context fContext = context;
        final CharSequence fText = text;
        final int fColor = textColor;
        final int fLength = length;
        // Toasts are shown on the main thread. The background color and the chosen text color are
        // both passed along.
        UiThreadRunner.getInstance().runOnMainThread(() -> showToastNow(fContext, fText, color, fColor, fLength));
    }

    public static void showLongToast(Context context, CharSequence text) {
        showToastApp(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Captures the quoted value of a LANGUAGE attribute, with an optional leading comma. The class
     * [:|=] also accepts a literal '|'.
     */
    public static Pattern LANGUAGE_PATTERN = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the segment duration in seconds. "#EXTINF:9.009," yields "9.009".
     */
    public static Pattern DURATION_PATTERN = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");

    public static final Map<String, String> kissAnimeRules = new HashMap<>();
    public static final Map<String, Integer> audioRanks = new HashMap<>();
    public static final Map<String, String> nineAnimeRules = new HashMap<>();

    public static boolean isNineAnimeUrl(String origURL) {
        try {
            if (TextUtils.isEmpty(origURL))
                return false;
            String referrer = extractHost(origURL);
            if (TextUtils.isEmpty(referrer))
                return false;
            Map<String, String> rules = nineAnimeRules;
            // Same fallback as above: with no rules loaded, only the hard-coded host and its
            // subdomains match.
            if (rules.size() == 0)
                return referrer.equals("9anime.to") || referrer.endsWith(".9anime.to");
            String matchUrl = getMatchUrl(origURL);
            String rootDomain = getRootDomain(referrer);
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                if (matchesRule(matchUrl, referrer, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int blendColor(int foregroundColor, float transparency, float transparencyFactor) {
        double alpha = Color.alpha(foregroundColor) * transparency;
        int foregroundColorAlpha = foregroundColor;
        if (alpha == 0.0 || transparency < 0 || foregroundColorAlpha == Color.BLACK)
            return blendFallback(Color.WHITE, foregroundColor, transparencyFactor);
        return Color.argb((int) alpha, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor));
    }

    public static final Set<String> FOLDER_NAMES = new HashSet<>(Arrays.asList(".hidden", "General", "Compressed", "Documents",
            "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));

    public static Long cachedLongValue = null;
}
