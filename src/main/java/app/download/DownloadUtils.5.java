package app.download;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Html;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import app.download.nm0;
import app.download.ox1;
import java.io.File;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class DownloadUtils {
    public static Map<String, WebsiteLimit> limitCache;
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public static final AtomicBoolean initFinished = new AtomicBoolean(false);
    public static final Set<String> DISK_IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(new String[]{"iso", "img", "bin", "dmg"}));
    public static final Pattern THEME_LINK_PATTERN = Pattern.compile("^((https?|idmtheme)://)?(www\\.)?themes.example/theme/id/([\\d]+)",
            Pattern.CASE_INSENSITIVE);
    public static AtomicBoolean ffmpegReady = null;
    public static final AtomicInteger requestCounter;
    /**
     * The separator class [:|=] also accepts '|', and group 1 captures the duration digits and
     * dots.
     */
    public static Pattern extinfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
    /**
     * Insertion order is kept, though lookups here go by key.
     */
    public static final Map<String, Integer> domainPriorities;
    public static final Map<String, String> hostMappings;
    public static final Set<String> blockedDomains;
    public static final Map<String, Integer> domainCodes;
    public static final PrefsStore defaultPrefs;
    public static final Object LOCK;
    public static final LockedMap<String, StringPair> primaryPairs;
    public static final LockedMap<String, StringPair> secondaryPairs;
    public static PrefsStore prefsStore;
    public static Long sessionId = null;
    /**
     * Group 1 is the text between "file/" and the first... last '#' (greedy), group 2 is
     * everything after it.
     */
    public static final Pattern FILE_FRAGMENT_PATTERN = Pattern.compile("^file/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern VOLD_PUBLIC_PATTERN = Pattern.compile("^/dev/block/vold/public:[0-9][^0-9][0-9].*");

    static {
        requestCounter = new AtomicInteger(0);
        domainPriorities = new LinkedHashMap<>();
        hostMappings = new HashMap<>();
        blockedDomains = new HashSet<>();
        domainCodes = new HashMap<>();
        defaultPrefs = new PrefsStore(true);
        LOCK = new Object();
        primaryPairs = new LockedMap<>();
        secondaryPairs = new LockedMap<>();
    }

    public static CharSequence getBoldHtml(Context context, int id, CharSequence... texts) {
        String text;
        if (texts == null || texts.length == 0) {
            text = context.getString(id);
        } else {
            String str = "<b>";
            Object[] objArr = new Object[texts.length];
            int i;
            for (i = 0; i < texts.length; i++) {
                objArr[i] = str + texts[i] + "</b>";
            }
            text = context.getString(id, objArr);
        }
        return Html.fromHtml(text);
    }

    public static Calendar toCalendar(long time) {
        // Zero or a negative time is treated as unset and gives null.
        if (time <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static int toArgb(float alpha, float red, float green, float blue) {
        // Each channel in 0..1 is scaled to 0..255 and rounded half up, e.g. 0.5 gives 127.5 + 0.5
        // = 128, and alpha goes in the top byte.
        return (((int) ((255.0f * alpha) + 0.5f)) << 24) | (((int) ((255.0f * red) + 0.5f)) << 16) | (((int) ((255.0f * green) + 0.5f)) << 8) | ((int) ((255.0f * blue) + 0.5f));
    }

    /**
     * Returns -1 for any character that is not a hex digit, in either case.
     */
    public static int hexValue(char c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('A' <= c && c <= 'F') {
            return (c - 'A') + 10;
        }
        if ('a' <= c && c <= 'f') {
            return (c - 'a') + 10;
        }
        return -1;
    }

    public static boolean containsString(Collection<String> strs, String str) {
        try {
            // Any exception, such as from a null collection, ends the search with false.
            for (String string : strs) {
                if (string.equals(str)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static WebsiteSettingsInfo getWebsiteSettings(String url, boolean isDownload) {
        String domain = normalizeUrl(url);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        WebsiteSettingsInfo settings = null;
        // data: URLs never get settings; otherwise the user store is asked first and the defaults
        // only when it has none.
        if (!hasPrefix(domain, "data:")) {
            PrefsStore store = prefsStore;
            if (store != null) {
                settings = store.getSettings(domain, isDownload);
            }
            if (settings == null) {
                settings = defaultPrefs.getSettings(domain, isDownload);
            }
        }
        return settings;
    }

    public static boolean isSameStreamInfo(String streamInfo1, String streamInfo2) {
        boolean equal = false;
        try {
            if (TextUtils.isEmpty(streamInfo1) || TextUtils.isEmpty(streamInfo2)) {
                return false;
            }
            // The split is on the literal separator "`~>", and each part is parsed as a string
            // map. Both sides need the same part count, every part must match, and any parse error
            // gives false.
            String[] containerArr1 = streamInfo1.split(Pattern.quote("`~>"));
            String[] containerArr2 = streamInfo2.split(Pattern.quote("`~>"));
            if (containerArr1.length > 0 && containerArr1.length == containerArr2.length) {
                int resolutionCount = 0;
                for (int i = 0; i < containerArr1.length; i++) {
                    Map<String, String> containerMap1 = getGson().ۦۖۘ(containerArr1[i], new ox1<Map<String, String>>() {
                    }.getType());
                    Map<String, String> containerMap2 = getGson().ۦۖۘ(containerArr2[i], new ox1<Map<String, String>>() {
                    }.getType());
                    // Bandwidth is compared only when the first part has no repid; with a repid
                    // the representation id alone identifies the stream.
                    if (isSameValue(containerMap1.get("mdur"), containerMap2.get("mdur")) && isSameValue(containerMap1.get("pdur"), containerMap2.get("pdur")) && isSameValue(containerMap1.get("repid"), containerMap2.get("repid")) && isSameValue(containerMap1.get("actype"), containerMap2.get("actype")) && isSameValue(containerMap1.get("rctype"), containerMap2.get("rctype")) && isSameValue(containerMap1.get("cctype"), containerMap2.get("cctype")) && isSameValue(containerMap1.get("width"), containerMap2.get("width")) && isSameValue(containerMap1.get("height"), containerMap2.get("height")) && (!TextUtils.isEmpty(containerMap1.get("repid")) || isSameValue(containerMap1.get("bandwidth"), containerMap2.get("bandwidth"))) && isSameValue(containerMap1.get("tcount"), containerMap2.get("tcount"))) {
                        resolutionCount++;
                    }
                }
                if (resolutionCount == containerArr1.length) {
                    equal = true;
                }
                return equal;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static String formatDecimal(double d) {
        return formatNumber(d, 2, null);
    }

    public static void initialize() {
        try {
            loadSettings();
            loadRules();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Marked as finished even when loading failed
            initFinished.set(true);
        }
    }

    public static Cipher getAesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            return Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Some providers only know the PKCS5 name
            return Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
    }

    public static boolean isDurationEnough(String duration, long minDuration) {
        try {
            // A minDuration of zero or less disables the check, and a value that fails to parse
            // counts as long enough.
            return minDuration <= 0 || new StorageInfo(duration, duration).getSize() >= minDuration;
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static boolean isDarkColor(int color, boolean checkAlpha) {
        // Nearly transparent colors never count as dark
        if (checkAlpha && Color.alpha(color) <= 26) {
            return false;
        }
        // Perceived brightness from weighted channels: pure red gives 1 - 0.299 = 0.701, which is
        // dark, while gray 128 gives about 1 - 0.502 = 0.498, which is not dark.
        return 1.0d - ((((((double) Color.red(color)) * 0.299d) + (((double) Color.green(color)) * 0.587d)) + (((double) Color.blue(color)) * 0.114d)) / 255.0d) >= 0.5d;
    }

    public static boolean isSameOrSubdomain(String prefix, String host) {
        // The added dot keeps "notexample.com" from matching "example.com".
        return prefix.equals(host) || host.endsWith("." + prefix);
    }

    public static boolean isLightColor(int color, boolean checkAlpha) {
        // Nearly transparent colors count as light.
        if (checkAlpha && Color.alpha(color) <= 25) {
            return true;
        }
        return !isDarkColor(color, false);
    }

    public static boolean hasEmptyMap(Collection<Map<String, LinkedHashSet<String>>> dataList) {
        // A null or empty list counts as having an empty map.
        if (dataList == null || dataList.size() == 0) {
            return true;
        }
        for (Map<String, LinkedHashSet<String>> data : dataList) {
            if (data.size() == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllPairsResolved(boolean isPrimary) {
        // An empty map counts as fully resolved.
        if ((isPrimary ? primaryPairs : secondaryPairs).size() == 0) {
            return true;
        }
        AtomicBoolean flag = new AtomicBoolean(true);
        (isPrimary ? primaryPairs : secondaryPairs).accept(new LockedMap.ValueVisitor<StringPair>() {
            public boolean done = false;

            @Override
            public boolean isDone() {
                return done;
            }

            @Override
            public void visit(StringPair value) {
                if (value.ۦۖ۬() == null) {
                    flag.set(false);
                    // Reported through isDone so the visit can end at the first pair whose ۦۖ۬()
                    // is null.
                    done = true;
                }
            }
        });
        return flag.get();
    }

    public static boolean isFacebookDomain(String host) {
        try {
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            return host.equals("facebook.com") || host.endsWith(".facebook.com") || host.equals("fb.watch");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isBlockedDomain(String domain) {
        try {
            String host = extractHost(domain);
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            // With no host mappings loaded, only this fixed host and its subdomains count as
            // blocked.
            if (hostMappings.size() == 0) {
                return host.equals("cloud9.to") || host.endsWith(".cloud9.to");
            }
            String trimmedHost = getRawHost(domain);
            String baseDomain = getBaseDomain(host);
            for (Map.Entry<String, String> entry : hostMappings.entrySet()) {
                String hostPattern = entry.getKey();
                String rule = entry.getValue();
                if (matchesHost(trimmedHost, host, baseDomain, hostPattern, rule)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static boolean isBlockedHost(String... domains) {
        if (blockedDomains.size() > 0) {
            for (String domain : domains) {
                String host = normalizeUrl(domain);
                if (!TextUtils.isEmpty(host)) {
                    host = host.toLowerCase();
                    if (blockedDomains.contains(host)) {
                        return true;
                    }
                    // Check each parent domain in turn
                    for (int dotIndex = host.indexOf('.'); dotIndex != -1; dotIndex = host.indexOf('.')) {
                        host = host.substring(dotIndex + 1);
                        if (isValidDomain(host)) {
                            if (blockedDomains.contains(host)) {
                                return true;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return false;
        }
        // With an empty blockedDomains set every host counts as blocked, including when no domains
        // are passed.
        return true;
    }

    public static boolean findDomainCode(String domain, AtomicInteger codeOut) {
        if (domainPriorities.size() > 0) {
            try {
                if (TextUtils.isEmpty(domain)) {
                    return false;
                }
                Integer code = domainPriorities.get(domain);
                if (code != null) {
                    codeOut.set(code);
                    return true;
                }
                // Same parent walk as findDomainLimit, so the most specific listed domain wins; a
                // failed isValidDomain ends the search with false.
                for (int dotIndex = domain.indexOf('.'); dotIndex != -1; dotIndex = domain.indexOf('.')) {
                    domain = domain.substring(dotIndex + 1);
                    if (!isValidDomain(domain)) {
                        return false;
                    }
                    code = domainPriorities.get(domain);
                    if (code != null) {
                        codeOut.set(code);
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static Map<String, WebsiteLimit> getLimitMap(boolean forceRefresh) {
        try {
            // Rebuilds happen under LOCK, and an existing map is cleared and refilled rather than
            // replaced, so holders of the old reference see the new contents. If loading throws
            // before the first fill, null is returned.
            if (forceRefresh || limitCache == null) {
                synchronized (LOCK) {
                    if (limitCache == null) {
                        limitCache = new HashMap<>();
                    } else {
                        limitCache.clear();
                    }
                    limitCache.putAll(DownloadTaskManager.getAppComponent().getLimitStore().getLimits());
                }
            }
        } catch (Exception ignored) {
        }
        return limitCache;
    }

    public static String getWebViewLabel(Context context, boolean includeName) {
        try {
            if (includeName) {
                // The linked form is only used when the package com.android.vending is installed.
                includeName = isPackageInstalled(context, "com.android.vending");
            }
            PackageInfo webViewInfo = PackageLookup.getPackageInfo(context);
            if (webViewInfo == null) {
                // Ask the framework for the loaded WebView provider package
                Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
                try {
                    Method providerMethod = factoryClass.getDeclaredMethod("getProvider");
                    providerMethod.setAccessible(true);
                    providerMethod.invoke(null);
                } catch (Throwable ignored) {
                }
                Method packageMethod = factoryClass.getDeclaredMethod("getLoadedPackageInfo");
                packageMethod.setAccessible(true);
                webViewInfo = (PackageInfo) packageMethod.invoke(null);
            }
            if (webViewInfo == null) {
                return null;
            }
            CharSequence appName = null;
            try {
                appName = context.getPackageManager().getApplicationLabel(webViewInfo.applicationInfo);
            } catch (Throwable ignored) {
            }
            if (includeName) {
                if (TextUtils.isEmpty(appName)) {
                    // getLongVersionCode exists from API 28; older releases only have the int
                    // versionCode.
                    return "<a href='" + decodeLink("acnshd://whdcbjq?bw=") + webViewInfo.packageName + "'>" + webViewInfo.packageName + "</a> (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
                } else {
                    return "<a href='" + decodeLink("acnshd://whdcbjq?bw=") + webViewInfo.packageName + "'>" + appName + "</a> [" + webViewInfo.packageName + "] (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
                }
            }
            if (TextUtils.isEmpty(appName)) {
                return webViewInfo.packageName + " (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
            }
            return appName + " [" + webViewInfo.packageName + "] (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static WebsiteLimit getWebsiteLimit(String url) {
        try {
            String host = normalizeUrl(url);
            if (!isEmpty(host)) {
                return getLimits().get(host);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static int getDomainCode(String domain) {
        if (TextUtils.isEmpty(domain)) {
            // An empty domain yields 0, as does a domain with no entry; only exact keys match
            // here, parent domains are not tried.
            return 0;
        }
        Integer code = domainCodes.get(domain);
        if (code != null) {
            return code;
        }
        return 0;
    }

    public static long getUserSerial(Context context) {
        try {
            UserHandle userHandle = android.os.Process.myUserHandle();
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                // Returns 0 when the service is missing or the lookup throws.
                return userManager.getSerialNumberForUser(userHandle);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public static boolean findDomainLimit(String domain, AtomicInteger codeOut) {
        try {
            if (isEmpty(domain)) {
                return false;
            }
            DomainPartLimit limit = getTaskStates().get(domain);
            if (limit != null) {
                if (codeOut != null) {
                    codeOut.set(limit.getCode());
                }
                return true;
            }
            // Walks up one label at a time, e.g. "a.b.example.com" then "b.example.com" then
            // "example.com", and stops at the first suffix isValidDomain rejects. An exact match
            // above counts whatever its state, but a parent match must also be isActive().
            for (int dotIndex = domain.indexOf('.'); dotIndex != -1; dotIndex = domain.indexOf('.')) {
                domain = domain.substring(dotIndex + 1);
                if (!isValidDomain(domain)) {
                    return false;
                }
                limit = getTaskStates().get(domain);
                if (limit != null && limit.isActive()) {
                    if (codeOut != null) {
                        codeOut.set(limit.getCode());
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isInExternalAppDir(Context context, String filePath) {
        String internalStorage = getStoragePath(context, true);
        if (!isEmpty(internalStorage)) {
            // The file must lie under this package's Android/data folder on either storage root;
            // internal storage is checked first.
            String internalAppDir = internalStorage + "/" + "Android/data/" + context.getPackageName();
            if (isPathUnder(filePath, internalAppDir)) {
                return true;
            }
        }
        String externalStorage = getStoragePath(context, false);
        if (!isEmpty(externalStorage)) {
            String externalAppDir = externalStorage + "/" + "Android/data/" + context.getPackageName();
            return isPathUnder(filePath, externalAppDir);
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAudioOrVideoFile(Context context, String path) {
        try {
            StorageFile storageFile = new StorageFile(path);
            if (!storageFile.isSupported()) {
                return false;
            }
            String contentType = getContentType(context, storageFile.getPath());
            if (contentType != null) {
                return contentType.contains("audio/") || contentType.contains("video/");
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isNearBlackOrWhite(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // True when all three channels are below 56, or all are above 199.
        return (red < 56 && green < 56 && blue < 56) || (red > 199 && green > 199 && blue > 199);
    }

    public static boolean isIllegalFileChar(char c) {
        // Besides the ASCII characters reserved in file names, curly quotes are rejected too.
        for (int i = 0; i < ":*<>|?\"“”‘’\\/".length(); i++) {
            if (c == ":*<>|?\"“”‘’\\/".charAt(i)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isEmptyObject(Object obj) {
        if (obj == null) {
            return true;
        }
        try {
            // An object whose toString() throws or returns null counts as empty.
            String string = obj.toString();
            return isEmpty(string);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isThemeLink(String url) {
        try {
            return url != null ? THEME_LINK_PATTERN.matcher(url).find() : false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isExternalStorage(File videoFile) {
        try {
            // Emulated storage paths are accepted without asking Environment.
            if (videoFile.getAbsolutePath().startsWith("/storage/emulated/") || videoFile.getAbsolutePath().startsWith("/mnt/shell/emulated/")) {
                return true;
            }
            // Environment throws for paths outside known volumes; that case gives false.
            boolean isEmulated = Environment.isExternalStorageEmulated(videoFile) || !Environment.isExternalStorageRemovable(videoFile);
            boolean onPrimaryStorage = (Environment.isExternalStorageEmulated() || !Environment.isExternalStorageRemovable())
                    && (videoFile.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                    || videoFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"));
            return isEmulated || onPrimaryStorage;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFfmpegReady(boolean checkSession) {
        AtomicBoolean ready = ffmpegReady;
        if (ready == null) {
            // One-time FFmpegKit setup; a failure marks it as unavailable
            try {
                // The flag is set before setup so this block runs once; a throw replaces it with
                // false.
                ffmpegReady = new AtomicBoolean(true);
                FFmpegKitConfig.ۦۖۘ();
                configureFfmpeg();
                FFmpegKitConfig.ۥۡ۬ۗ(nm0.AV_LOG_FATAL);
                FFmpegKitConfig.ۦۖۢ();
            } catch (Throwable t) {
                ffmpegReady = new AtomicBoolean(false);
                t.printStackTrace();
            }
        }
        if (checkSession) {
            // With checkSession, the session from getSessionId() must also be valid.
            return ffmpegReady.get() && findSession(getSessionId()).isValid();
        }
        return ffmpegReady.get();
    }
}
