/*
 * Static helpers for a download app, built on DbUtils2. They turn pasted text into link lists,
 * sort links by host and path, and work out file names, MIME types and root domains. They also
 * build HTTP POSTs and query strings, and read network usage from the platform's network stats
 * service. Most settings come from the one store that getSettings returns, reached through both
 * getAppConfig and getRemoteConfig. Some static fields (the user agent, the validation flag) work
 * as process-wide caches: they are filled on first use and nothing here resets them. parseUrlList
 * is the main input path: it either pulls out one magnet link or splits the text into lines and
 * scans each line for links.
 */
package app;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import com.aspsine.multithreaddownload.StringPair;
import com.obmerix.jlibtorrent.Priority;
import app.download.LinkSource;
import app.download.ProxyInfo;
import app.download.HttpRequest;
import app.download.HttpResponse;
import app.download.BackgroundTask2;
import app.download.TypedPayload;
import app.download.PayloadType;
import app.download.PreferenceStore2;
import app.download.ProxyConnectionFactory;
import com.google.android.vending.licensing.AppLinker;
import com.google.android.vending.licensing.LinkApp;
import com.google.android.vending.licensing.Linker;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import app.download.UrlMatcher;

public class DownloadUtils extends app.download.DbUtils2 {
    public static byte[] LINKER_SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static String cachedUserAgent = null;
    public static DisplayMetrics displayMetrics = null;
    /**
     * isBlocked compares the result of getDomain against this set; HashSet lookup is exact and
     * case-sensitive, so entries must be in that same form.
     */
    public static final Set<String> blockedDomains = new HashSet<>();
    public static final Random random = new Random();
    public static final app.download.LockedMap<String, StringPair> pairCache = new app.download.LockedMap<>();
    public static Long cachedLongValue = null;
    /**
     * Tri-state cache for getValidatedValue: null means not yet worked out; once set it is reused
     * for the rest of the process.
     */
    public static Boolean validFlag = null;
    /**
     * These six patterns are matched against the link path after the host has been removed;
     * getLinkType depends on the order in which it tries them.
     */
    public static final Pattern LEGACY_FILE_PATTERN = Pattern.compile("^#!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern FILE_PATTERN = Pattern.compile("^file/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern FOLDER_FILE_PATTERN = Pattern.compile("^folder/(.*)#(.*)/file/(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern LEGACY_FOLDER_PATTERN = Pattern.compile("^#F!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern FOLDER_PATTERN = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern SUBFOLDER_PATTERN = Pattern.compile("^folder/(.*)#(.*)/folder/(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Tries up to three locations in turn and returns the first one that passes a real write
     * probe. The two storage roots (flag false, then true) each get the app's cache/.tmp folder,
     * and the internal cache dir is the last fallback.
     */
    public static String getTempDir(Context context) {
        String str = getStorageRoot(context, false);
        if (!isNullOrEmpty(str)) {
            str += "/Android/data/" + context.getPackageName() + "/cache/.tmp";
            new File(str).mkdirs();
            if (isWritable(str)) {
                return str;
            }
        }

        str = getStorageRoot(context, true);
        if (!isNullOrEmpty(str)) {
            str += "/Android/data/" + context.getPackageName() + "/cache/.tmp";
            new File(str).mkdirs();
            if (isWritable(str)) {
                return str;
            }
        }

        // The last fallback is created but not probed, so the method always returns a path even
        // when no location passed the check.
        File dir = new File(context.getCacheDir().getAbsolutePath() + "/.tmp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Sums received and sent bytes from every summary bucket between startTime and now. When the
     * config flag is off, only buckets whose uid matches this process count. Returns false,
     * leaving both totals untouched, when no bucket was counted.
     */
    public static boolean queryUsage(int networkType, String subscriberId, long startTime, AtomicLong rxBytes, AtomicLong txBytes) throws RemoteException {
        final NetworkStats stats = ((NetworkStatsManager) appContext().getSystemService("netstats")).querySummary(networkType, subscriberId, startTime, System.currentTimeMillis());
        final NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        boolean found = false;
        long rxSum = 0;
        long txSum = 0;
        if (getAppConfig(appContext()).shouldIncludeAllUids()) {
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                rxSum += bucket.getRxBytes();
                txSum += bucket.getTxBytes();
                found = true;
            }
        } else {
            int uid = android.os.Process.myUid();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                if (bucket.getUid() == uid) {
                    rxSum += bucket.getRxBytes();
                    txSum += bucket.getTxBytes();
                    found = true;
                }
            }
        }
        stats.close();
        if (found) {
            // Only raise the stored totals, never lower them
            if (rxBytes.get() <= 0 || rxSum > rxBytes.get()) {
                rxBytes.set(rxSum);
            }
            if (txBytes.get() <= 0 || txSum > txBytes.get()) {
                txBytes.set(txSum);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null when any step throws. A content URI is resolved by the content resolver. Any
     * other URI goes by its lowercased extension, and guessMimeType supplies a default, so
     * non-content input normally gets a non-null type.
     */
    public static String getMimeType(Context context, Uri input) {
        String mimeType = null;
        try {
            // The scheme check is case-sensitive, so "CONTENT" takes the extension route.
            if (input.getScheme() != null && input.getScheme().equals("content")) {
                mimeType = context.getContentResolver().getType(input);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(input.toString()).toLowerCase();
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = guessMimeType(extension);
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
        return mimeType;
    }

    @TargetApi(19)
    public static boolean hasUsageStatsAccess(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts; MODE_DEFAULT and MODE_IGNORED both give false, as does any
            // exception.
            int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The subscriber id is read from config only below API 29; from 29 up, null is passed to
     * querySummary.
     */
    public static boolean queryAllUsage(long startTime, AtomicLong rxBytes, AtomicLong txBytes) throws RemoteException {
        String ident = null;

        int networkType = 0;
        if (android.os.Build.VERSION.SDK_INT < 29) {
            ident = getAppConfig(appContext()).getSubscriberId();
        }

        return queryUsage(networkType, ident, startTime, rxBytes, txBytes);
    }

    /**
     * The body is sent as a one-element JSON array, so {"a":1} goes out as [{"a":1}]. Both
     * timeouts are passed as 60000 in custom headers. The settings headers are added before Accept
     * and Accept-Encoding.
     */
    public static HttpResponse postJson(String url, JSONObject body, boolean useSecondary, AtomicReference<BackgroundTask2> holder) throws IOException {
        final URL parsedUrl = new URL(url);
        final HttpRequest.Builder builder = new HttpRequest.Builder().url(parsedUrl);
        builder.method("POST", TypedPayload.create(PayloadType.parse("application/json"), new JSONArray(Collections.singletonList(body)).toString()));
        final String timeout = String.valueOf(60000);
        builder.header("CONNECT_TIMEOUT", timeout);
        builder.header("READ_TIMEOUT", timeout);
        addHeaders(parsedUrl, builder, getRequestHeaders(appContext()));
        builder.header("Accept", "*/*");
        builder.header("Accept-Encoding", "gzip, deflate");
        final BackgroundTask2 task = newHttpCall(useSecondary).request(builder.build());
        // The holder gets the task before execute runs, so the caller already has it while the
        // request is in progress.
        if (holder != null) {
            holder.set(task);
        }
        return task.execute();
    }

    public static LinkSource getLinkType(String url) {
        String host = extractHost(url);
        // Exact host or a dot-prefixed suffix, so a host that merely ends with the same letters
        // without a dot does not match.
        if (!TextUtils.isEmpty(host) && (host.equals("mega.nz") ||
                host.equals("mega.io") ||
                host.equals("mega.co.nz") ||
                host.endsWith(".mega.nz") ||
                host.endsWith(".mega.io") ||
                host.endsWith(".mega.co.nz"))) {
            String path = getPathPart(url);
            // Drops everything up to and including the first slash. When there is no slash,
            // indexOf gives -1 and the whole string is kept.
            path = path.substring(path.indexOf("/") + 1);
            path = trimTrailing(path, "/");

            if (FILE_PATTERN.matcher(path).find()) {
                return LinkSource.MEGA_FILE;
            } else if (LEGACY_FILE_PATTERN.matcher(path).find()) {
                return LinkSource.MEGA_FILE;
            } else if (FOLDER_FILE_PATTERN.matcher(path).find()) {
                return LinkSource.MEGA_FILE;
            } else if (FOLDER_PATTERN.matcher(path).find()) {
                return LinkSource.MEGA_FOLDER;
            } else if (LEGACY_FOLDER_PATTERN.matcher(path).find()) {
                return LinkSource.MEGA_FOLDER;
            } else if (SUBFOLDER_PATTERN.matcher(path).find()) {
                return LinkSource.MEGA_FOLDER;
            }
            // A listed host whose path fits none of the patterns still returns MEGA rather than
            // NONE.
            return LinkSource.MEGA;
        }
        return LinkSource.NONE;
    }

    /**
     * The remote config value wins whenever it is non-empty. Otherwise a default agent is built
     * once from the Build fields, with fixed fallbacks for any empty field, and then reused from
     * cachedUserAgent.
     */
    public static String getUserAgent(Context context) {
        String userAgent = getRemoteConfig(context).getString("mobile_user_agent");
        if (isNullOrEmpty(userAgent)) {
            if (isNullOrEmpty(cachedUserAgent)) {
                String revision = Build.VERSION.RELEASE;
                if (isNullOrEmpty(revision)) {
                    revision = "10";
                }
                String model = Build.MODEL;
                if (isNullOrEmpty(model)) {
                    model = "Nexus 6P";
                }
                String buildId = Build.ID;
                if (isNullOrEmpty(buildId)) {
                    buildId = "OPM3.171019.014";
                }
                String defaultAgent = "Mozilla/5.0 (Linux; U; Android " + revision + "; en-us; " +
                        model + " Build/" + buildId +
                        ") AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36";
                cachedUserAgent = buildUserAgent(context, defaultAgent);
            }
            userAgent = cachedUserAgent;
        }
        return userAgent;
    }

    public static String getFileName(String url) {
        if (isNullOrEmpty(url)) {
            return "";
        }

        url = trimTrailing(url.trim(), "/");
        try {
            // Decoding happens before the split, so an encoded %2F turns into a path separator.
            // URLDecoder also turns '+' into a space; on a decode failure the raw text is kept.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            // Do nothing
        }

        if (url.contains("/")) {
            url = url.substring(url.lastIndexOf('/') + 1);
        }

        return url;
    }

    /**
     * A limit of -1 keeps empty fields, and anything that does not parse becomes 0: "5,,x" gives
     * [5, 0, 0]. Null or empty input gives null, not an empty array.
     */
    public static long[] parseLongs(String original) {
        if (TextUtils.isEmpty(original)) {
            return null;
        }
        String[] array = original.split(",", -1);
        long[] timestamps = new long[array.length];
        for (int i = 0; i < timestamps.length; i++) {
            timestamps[i] = parseLongOrZero(array[i]);
        }
        return timestamps;
    }

    public static ProxyInfo getProxyInfo() {
        return getAppConfig(appContext()).getProxy();
    }


    public static boolean isNotLicensed(Context context) {
        try {
            // Any Throwable while building or checking the linker counts as not licensed.
            Linker linker = new Linker(LINKER_SALT, context.getPackageName(), getSystemSetting(context, "android_id"));
            LinkApp linkApp = new LinkApp(context, linker, true);
            AppLinker appLinker = new AppLinker(context, linkApp, "YOUR_LICENSE_PUBLIC_KEY");
            return !appLinker.isLinked();
        } catch (Throwable e) {
            return true;
        }
    }

    public static String getAlternateUrl(Context context) {
        String id = getValidatedValue(context);
        if (startsWith(id, "https://")) {
            id = id.replaceFirst("(?i)https", "quiz");
        } else {
            id = null;
        }
        return id;
    }

    /**
     * max is exclusive and must exceed min, or nextInt throws IllegalArgumentException;
     * randomInt(3, 7) gives 3 to 6.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }

    public static boolean isBlocked(String url) {
        final String domain = getDomain(url);
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        return blockedDomains.contains(domain);
    }

    public static String getRootDomain(String host) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }

        final String[] parts = host.split(("\\."));
        if (parts.length <= 1) {
            return host;
        }

        CharSequence domain;
        if (parts.length > 2) {
            final String tld = parts[parts.length - 2];
            if (tld.equals("co") || tld.equals("com")) {
                domain = TextUtils.concat(parts[parts.length - 3], ".", parts[parts.length - 2], ".", parts[parts.length - 1]);
            } else {
                domain = TextUtils.concat(parts[parts.length - 2], ".", parts[parts.length - 1]);
            }
        } else {
            domain = TextUtils.concat(parts[parts.length - 2], ".", parts[parts.length - 1]);
        }

        return domain.toString();
    }

    public static boolean isSupportedUrl(String url, AtomicInteger maxLength) {
        return matchesLinkPattern1(url, maxLength) || matchesLinkPattern2(url, maxLength) || matchesLinkPattern3(url, maxLength);
    }

    /**
     * The check runs at most once per process, and only when an id exists. validFlag is set false
     * first, so every early exit and every exception leaves it false, and that false is cached
     * too.
     */
    public static String getValidatedValue(Context ctx) {
        String id = getAppConfig(ctx).getEncodedId();
        boolean hasId = !TextUtils.isEmpty(id);
        if (hasId && validFlag == null) {
            try {
                validFlag = false;
                String encodedKey = getAppConfig(ctx).getEncodedKey();
                if (!TextUtils.isEmpty(encodedKey)) {
                    String deviceKey = getDeviceId(ctx);
                    if (!TextUtils.isEmpty(deviceKey)) {
                        String decoded = decodeKey(encodedKey);
                        String caller = new String(Base64.decode(decoded, Base64.NO_WRAP));
                        // The id is only handed out when the decoded key differs from the device id
                        validFlag = !deviceKey.equalsIgnoreCase(caller);
                    }
                }
            } catch (Throwable e) {
                validFlag = Boolean.FALSE;
            }
        }
        return hasId && isTrue(validFlag) ? id : null;
    }

    /**
     * Null or fully transparent input gives "#FF0000". Otherwise the color is rebuilt with its
     * channels rearranged, then the alpha byte is masked off and the low 24 bits are printed as
     * six upper-case hex digits.
     */
    public static String colorToHex(Integer color) {
        if (color == null || isInvalidColor(color)) {
            return "#FF0000";
        }
        int alpha = Color.alpha(color);
        int blue = Color.blue(color);
        int red = Color.red(color);
        int green = Color.green(color);
        color = Color.argb(alpha, green, blue, red);
        int masked = color & 0xFFFFFF;
        return String.format("#%06X", masked);
    }

    /**
     * Same rearranged channels as colorToHex, but alpha is kept and the int is returned.
     */
    public static int colorToInt(Integer color) {
        if (color == null || isInvalidColor(color.intValue())) {
            return Color.parseColor("#FF0000");
        }
        int alpha = Color.alpha(color);
        int blue = Color.blue(color);
        int red = Color.red(color);
        int green = Color.green(color);
        return Color.argb(alpha, green, blue, red);
    }

    public static boolean isAsciiLetter(int ch) {
        // ASCII ranges: 97 to 122 are 'a' to 'z', 65 to 90 are 'A' to 'Z'.
        return ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90;
    }

    public static boolean isWebUrl(String string) {
        try {
            if (TextUtils.isEmpty(string)) {
                return false;
            }
            string = string.trim().toLowerCase();
            // An http or https prefix is accepted without further checks; anything else must match
            // Patterns.WEB_URL in full.
            return string.startsWith("http://") || string.startsWith("https://") || Patterns.WEB_URL.matcher(string).matches();
        } catch (Throwable e) {
            // Do nothing
        }
        return false;
    }

    public static Collection<String> parseUrls(String links, boolean preserveOrder, boolean allowMagnet, boolean hasExternalMagnet) {
        return parseUrlList(links, preserveOrder, allowMagnet, hasExternalMagnet, null);
    }

    /**
     * The alternate form is used only when twice is true and the config enables it.
     */
    public static String buildQuery(boolean twice, long time, int networkType, String subId, boolean alt) {
        return (twice && getAppConfig(appContext()).useAlternateFormat())
                ? buildQueryAlt(time, networkType, subId, alt)
                : buildQueryPlain(time, networkType, subId, alt);
    }

    /**
     * preserveOrder true gives an ArrayList that keeps duplicates; false gives a LinkedHashSet
     * that drops repeats but keeps first-seen order. Null text gives an empty collection of the
     * chosen kind.
     */
    public static Collection<String> parseUrlList(String text, boolean preserveOrder, boolean checkWeb, boolean extractMagnet, AtomicBoolean singleLink) {
        if (text == null) {
            return preserveOrder ? new ArrayList<String>(0) : new LinkedHashSet<String>(0);
        }

        text = normalizeInput(text);
        String textLW = text.toLowerCase();
        final String magnetPrefix = "magnet:?";
        final int magnetPos = textLW.indexOf(magnetPrefix);
        // Magnet extraction is forced off when magnets are disabled, whatever the caller asked
        // for.
        if (extractMagnet) {
            extractMagnet = isMagnetEnabled();
        }

        // When magnets are enabled, any "magnet:?" in the text (any case) wins. Only the first
        // magnet is returned, unnormalized, and checkWeb and singleLink are ignored. Example: "see
        // magnet:?xt=abc now" gives "magnet:?xt=abc".
        if (isMagnetEnabled() && magnetPos != -1) {
            // The magnet link ends at the first space, newline or tab after it
            final int end1 = text.length();
            final int end2 = text.indexOf(" ", magnetPos);
            final int end3 = text.indexOf("\n", magnetPos);
            final int end4 = text.indexOf("\t", magnetPos);

            int end = end1;
            if (end2 != -1 && end2 < end) {
                end = end2;
            }
            if (end3 != -1 && end3 < end) {
                end = end3;
            }
            if (end4 != -1 && end4 < end) {
                end = end4;
            }
            Collection<String> result = preserveOrder ? new ArrayList<String>(1) : new LinkedHashSet<String>(1);
            result.add(text.substring(magnetPos, end));
            return result;
        } else {
            // Runs of CR, LF or tab split the text into lines. Spaces do not split, so within a
            // line UrlMatcher finds each link; empty pieces are skipped after trimming.
            String[] parts = text.split("([\r\n\t])+", -1);
            Collection<String> result = preserveOrder ? new ArrayList<String>(parts.length) : new LinkedHashSet<String>(parts.length);
            if (parts.length > 1) {
                for (String part : parts) {
                    part = part.trim();
                    if (part.length() > 0) {
                        if (extractMagnet && isValidMagnetLink(part)) {
                            result.add(normalizeLink(part, extractMagnet));
                        } else {
                            UrlMatcher matcher = new UrlMatcher(part);
                            while (matcher.find()) {
                                String scheme = Uri.parse(matcher.group(1)).getScheme();
                                // A null scheme is not ignored, so scheme-less matches are kept.
                                if (!isIgnoredScheme(scheme)) {
                                    result.add(normalizeLink(matcher.group(1), extractMagnet));
                                }
                            }
                        }
                    }
                }
            } else {
                // Single-line input is treated as one link. Unless it begins with the magnet
                // prefix, singleLink is raised and, with checkWeb set, the raw text must pass
                // isWebUrl or the empty result is returned.
                String link = normalizeLink(text, extractMagnet);
                if (link.indexOf(magnetPrefix) != 0) {
                    if (singleLink != null) {
                        singleLink.set(true);
                    }

                    if (checkWeb && !isWebUrl(text)) {
                        return result;
                    }
                }
                result.add(link);
            }
            return result;
        }
    }

    public static String buildQueryOriginal(boolean twice, long time, int networkType, String subId) {
        return buildQuery(twice, time, networkType, subId, false);
    }

    // ---- helpers of this class ----

    public static PreferenceStore2<Object, Object> getAppConfig(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getRemoteConfig(Context context) {
        return getSettings(context);
    }

    /** The headers the settings add to each request ("Name: value" lines). */
    public static String getRequestHeaders(Context context) {
        return getSettings(context).getString("requestHeaders", "");
    }

    public static String trimTrailing(String s, String chars) {
        return removeTrailingChars(s, chars);
    }

    /** A folder that can be written (checked by writing a probe file). */
    public static boolean isWritable(String folder) {
        try {
            // The nanoTime suffix gives each probe a fresh name. The result reflects only whether
            // createNewFile succeeded, and the file is deleted right away.
            File probe = new File(folder, ".probe" + System.nanoTime());
            boolean ok = probe.createNewFile();
            probe.delete();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isMagnetEnabled() {
        return isTorrentEnabled();
    }

    public static boolean isValidMagnetLink(String s) {
        // Needs both the "magnet:?" prefix and an "xt=urn:" parameter, matched case-insensitively.
        return s != null && s.trim().toLowerCase().startsWith("magnet:?") && s.toLowerCase().contains("xt=urn:");
    }

    /** A link as it is added: trimmed, with trailing sentence punctuation removed (magnets only trimmed). */
    public static String normalizeLink(String link, boolean magnet) {
        String l = link == null ? "" : link.trim();
        if (magnet && l.toLowerCase().startsWith("magnet:")) {
            return l;
        }
        return removeTrailingChars(l, ".,;:!?)]}'\"");
    }

    /** Text with non-breaking spaces and zero-width characters turned into plain spaces. */
    public static String normalizeInput(String text) {
        // Only U+00A0 becomes a space; U+200B and U+FEFF are deleted outright, so the text can get
        // shorter.
        return text.replace('\u00A0', ' ').replace("\u200B", "").replace("\uFEFF", "");
    }

    public static boolean isIgnoredScheme(String scheme) {
        return scheme != null && (scheme.equalsIgnoreCase("javascript") || scheme.equalsIgnoreCase("about")
                || scheme.equalsIgnoreCase("data") || scheme.equalsIgnoreCase("mailto") || scheme.equalsIgnoreCase("tel"));
    }

    public static String getPathPart(String url) {
        return removeScheme(url);
    }

    public static long parseLongOrZero(String s) {
        return parseLongOr(s, 0L);
    }



    public static boolean isInvalidColor(int color) {
        // A zero alpha byte counts as invalid, so 0x00FFFFFF falls back to red in colorToHex and
        // colorToInt.
        return Color.alpha(color) == 0;
    }

    public static String guessMimeType(String extension) {
        String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
        // A null extension is looked up as ""; an unknown extension gives
        // "application/octet-stream".
        return t == null ? "application/octet-stream" : t;
    }

    public static String getSystemSetting(Context context, String name) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), name);
    }

    /** A key stored in URL-safe base64 as plain base64. */
    public static String decodeKey(String key) {
        return normalizeKey(key);
    }

    /** The agent with the app's mark added. */
    public static String buildUserAgent(Context context, String agent) {
        return agent;
    }

    public static ProxyConnectionFactory newHttpCall(boolean secondary) {
        return getProxyFactory(secondary);
    }

    public static boolean matchesLinkPattern1(String url, AtomicInteger maxLength) {
        // The length limit applies only when maxLength is non-null and positive; null or 0 means
        // no limit.
        return url != null && url.toLowerCase().matches("^(https?|ftp)://.+") && (maxLength == null || url.length() <= maxLength.get() || maxLength.get() <= 0);
    }

    public static boolean matchesLinkPattern2(String url, AtomicInteger maxLength) {
        return isValidMagnetLink(url);
    }

    public static boolean matchesLinkPattern3(String url, AtomicInteger maxLength) {
        return url != null && url.toLowerCase().startsWith("www.") && url.indexOf('.', 4) > 0;
    }

    /** The usage query of a network type and period, in its plain form. */
    public static String buildQueryPlain(long time, int networkType, String subId, boolean alt) {
        // Example: time 1000, type 1, no subId, alt false gives "t=1000&n=1"; a subId adds
        // "&s=..." and alt adds "&a=1".
        return "t=" + time + "&n=" + networkType + (subId == null ? "" : "&s=" + subId) + (alt ? "&a=1" : "");
    }

    public static String buildQueryAlt(long time, int networkType, String subId, boolean alt) {
        // Same as the plain form but with time divided by 1000, truncated, so 12345 becomes t=12.
        return buildQueryPlain(time / 1000L, networkType, subId, alt);
    }
}
