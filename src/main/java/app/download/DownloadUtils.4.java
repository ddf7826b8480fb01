package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.StringPair;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

// Download helpers: URL and host rule matching, loading of rule sets from JSON,
// string and number parsing, and building of intents for opening downloaded files and URLs.
public class DownloadUtils {
    public static final AtomicInteger idCounter = new AtomicInteger(0);
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * BASE64_PATTERN allows line breaks and up to two trailing '='. EXTINF_PATTERN accepts ':',
     * '|' or '=' after the tag and captures the number, e.g. "#EXTINF:10.5," gives "10.5".
     */
    public static Pattern
            BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/\\r\\n]+={0,2}$"),
            EXTINF_PATTERN = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");

    /**
     * While hostMap, pairRules, instagramRules and logRules are empty, the matching methods fall
     * back to their built-in checks. Once a map has entries, only those entries apply.
     */
    public static final Map<String, String> hostMap = new HashMap<>();
    public static final Map<String, Map<String, String>> categoryRules = new HashMap<>();
    public static final Map<String, Integer> counts = new HashMap<>();
    public static final Set<String> stringSetA = new HashSet<>(), stringSetB = new HashSet<>();
    public static final Map<String, StringPair> pairRules = new HashMap<>();
    public static final Map<String, String> instagramRules = new HashMap<>(), logRules = new HashMap<>();

    /**
     * fileExt keeps the dot and is compared ignoring case. A name without a dot matches only an
     * empty ext. For example, "clip (1).MP4" with ext ".mp4" and baseFoo "clip (" is added.
     */
    public static boolean addMatchingFile(String ext, String baseName, String baseFoo, Set<String> files, File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        String fileExt;
        if (index != -1) {
            fileExt = name.substring(index);
            name = name.substring(0, index);
        } else {
            fileExt = "";
        }
        if (ext.equalsIgnoreCase(fileExt) && (name.equals(baseName) || name.startsWith(baseFoo)))
            files.add(DownloadUtils.getFileKey(file.getName()));
        return false;
    }

    public static boolean isDefaultFolder(Context context, String path, boolean comingFromFileDownload) {
        if (TextUtils.isEmpty(path)) return true;
        // && binds tighter than ||, so comingFromFileDownload alone returns false, as does having
        // both the default path set and the SD card allowed.
        if (getSettings(context).isDefaultPathSet() && getSettings(context).isSdCardAllowed() || comingFromFileDownload)
            return false;
        String defaultPath = TextUtils.isEmpty(getSettings(context).getDownloadPath()) ?
                getDefaultPath() : getSettings(context).getDownloadPath();
        // Exact string comparison, so a trailing slash stops a match. The stored download path is
        // used unless it is empty.
        return path.equals(defaultPath)
                || path.equals(defaultPath + "/General")
                || path.equals(defaultPath + "/Others");
    }

    /**
     * Returns b's depth minus a's depth, counting segments after trimming slashes. For example, a
     * "x/y" (2) and b "x" (1) give -1, so deeper paths sort first. A null a gives -1. An empty or
     * all-slash path counts as depth 1.
     */
    public static int compareDepth(String a, String b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        int lc = 0, rc = 0;
        try {
            String[] parts = trim(a, "/").split("/");
            lc = parts.length;
            parts = trim(b, "/").split("/");
            rc = parts.length;
        } catch (Exception ignored) {

        }
        return rc - lc;
    }

    public static boolean startsWith(String name, DownloadFile item) {
        return item.getName().startsWith(name);
    }

    /**
     * Uses Integer.parseInt, so decimal input such as "3.5" gives 0.
     */
    public static int toInt(String doubleStr) {
        return toIntOrDefault(doubleStr, 0);
    }

    public static long toLong(String doubleStr) {
        return toLongOrDefault(doubleStr, 0L);
    }

    /**
     * Parses toString() of any object. Null, surrounding spaces or bad input give defValue.
     */
    public static long toLongOrDefault(Object longStr, long defValue) {
        if (longStr == null) return defValue;
        try {
            return Long.parseLong(longStr.toString());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Float.parseFloat trims whitespace, unlike the integer and long parsers here.
     */
    public static float toFloat(String doubleStr, float defValue) {
        if (doubleStr == null) return defValue;
        try {
            return Float.parseFloat(doubleStr);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static double toDouble(String doubleStr) {
        return toDoubleOrDefault(doubleStr, 0.0d);
    }

    public static double toDoubleOrDefault(Object doubleStr, double defValue) {
        if (doubleStr == null) return defValue;
        try {
            return Double.parseDouble(doubleStr.toString());
        } catch (Exception e) {
            return defValue;
        }
    }

    // Removes the given characters (or whitespace when chars is null) from both ends
    public static String trim(String str, String chars) {
        // Null and empty strings are returned as they are. An empty chars string leaves the text
        // unchanged.
        if (isNullOrEmpty(str)) return str;
        return stripEnd(stripStart(str, chars), chars);
    }

    /**
     * chars is a set of characters, not a sequence: stripStart("//a/", "/") gives "a/".
     */
    public static String stripStart(String str, String chars) {
        if (str != null) {
            int length = str.length();
            if (length != 0) {
                int start = 0;
                if (chars == null) {
                    while (start != length && Character.isWhitespace(str.charAt(start))) start++;
                } else {
                    if (chars.length() == 0) return str;
                    while (start != length && chars.indexOf(str.charAt(start)) != -1) start++;
                }
                str = str.substring(start);
            }
        }
        return str;
    }

    public static String stripEnd(String str, String chars) {
        if (str != null) {
            int end = str.length();
            if (end != 0) {
                if (chars == null) {
                    while (end != 0 && Character.isWhitespace(str.charAt(end - 1))) end--;
                } else {
                    if (chars.length() == 0) return str;
                    while (end != 0 && chars.indexOf(str.charAt(end - 1)) != -1) end--;
                }
                str = str.substring(0, end);
            }
        }
        return str;
    }

    /**
     * Null or empty lines count as resource logs. Any failure reports false.
     */
    public static boolean isResourceLog(String line) {
        try {
            if (TextUtils.isEmpty(line)) return true;
            if (logRules.size() == 0) {
                return line.contains(" W ResourceType: For resource ")
                        || line.contains("): For resource ");
            }
            for (Map.Entry<String, String> entry : logRules.entrySet()) {
                if (DownloadUtils.matchesPattern(line, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * With no pair rules loaded, only the first url with a non-empty host is checked, because the
     * return is inside the loop. With rules loaded, every url is tried. On the first match the
     * builder's contents are replaced with a value taken from the matching pair.
     */
    public static boolean isAccountsUrl(StringBuilder fileNameBuilder, String... urls) {
        try {
            if (urls == null || urls.length == 0) return false;
            for (String url : urls) {
                if (url == null) continue;
                String host = getHost(url);
                if (TextUtils.isEmpty(host)) continue;
                String rootDomain = getRootDomain(host);

                if (pairRules.size() == 0) {
                    return rootDomain.endsWith("accounts.google")
                            || rootDomain.endsWith("accounts.youtube");
                }

                // Only the url given to matchesRule is normalized. The host and root domain still
                // come from the raw url.
                url = normalizeUrl(url);
                for (Map.Entry<String, StringPair> entry : pairRules.entrySet()) {
                    if (DownloadUtils.matchesRule(url, host, rootDomain, entry.getKey(), entry.getValue().ۦۖۨ())) {
                        if (fileNameBuilder != null) {
                            fileNameBuilder.setLength(0);
                            fileNameBuilder.append(entry.getValue().ۦۖ۬());
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * A null host throws inside the try, so the method returns false. The first host check applies
     * whether or not hostMap is loaded.
     */
    public static boolean isOpenLoadUrl(String url, String host) {
        try {
            if (host.equals("lens.google.com")) return true;
            if (hostMap.size() == 0) {
                return host.equals("oload.stream")
                        || host.equals("oload.fun")
                        || host.equals("oload.info")
                        || host.equals("oload.download")
                        || host.equals("openload.fun")
                        || host.equals("openload.co")
                        || host.equals("startv.com.tr")
                        || host.equals("yuudrive.me")
                        ||  host.equals("accounts.google.com");
            }

            url = normalizeUrl(url);
            String rootDomain = getRootDomain(host);

            for (Map.Entry<String, String> entry : hostMap.entrySet()) {
                if (DownloadUtils.matchesRule(url, host, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    public static boolean isInstagramUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) return false;
            String host = getHost(url);
            if (TextUtils.isEmpty(host)) return false;
            if (instagramRules.size() == 0) {
                // The subdomain suffix includes the dot, so a host that merely ends in the same
                // letters does not match.
                return host.equals("instagram.com")
                        || host.endsWith(".instagram.com");
            }
            url = normalizeUrl(url);
            String rootDomain = getRootDomain(host);
            for (Map.Entry<String, String> entry : instagramRules.entrySet()) {
                if (DownloadUtils.matchesRule(url, host, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * The map is cleared first, so null input, a null parse result or a thrown error all leave it
     * empty. An empty JSON object stores a single "EMPTY" entry instead, so the map is non-empty
     * after loading an empty object, unlike after a null or failed load.
     */
    public static void loadCategoryRules(JsonHelper2 helper, String raw) {
        try {
            categoryRules.clear();
            if (raw == null) return;
            Type type = new JsonTypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            Map<String, Map<String, String>> rules = helper.fromJson(raw, type);
            if (rules == null) return;
            if (rules.size() == 0) {
                categoryRules.put("EMPTY", new HashMap<String, String>(0));
                return;
            }
            categoryRules.putAll(rules);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Cleared before parsing, so null input or a failed parse leaves no counts.
     */
    public static void loadCountMap(JsonHelper2 helper, String raw) {
        try {
            counts.clear();
            if (raw == null) return;
            Type entityType = new JsonTypeToken<Map<String, Integer>>() {
            }.getType();
            Map<String, Integer> caches = helper.fromJson(raw, entityType);
            if (caches == null) return;
            counts.putAll(caches);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Cleared before parsing, so null input or a failed parse leaves the set empty.
     */
    public static void loadStringSetA(JsonHelper2 helper, String raw) {
        try {
            stringSetA.clear();
            if (raw == null) return;
            Type entityType = new JsonTypeToken<Set<String>>() {
            }.getType();
            Set<String> set = helper.fromJson(raw, entityType);
            if (set == null) return;
            stringSetA.addAll(set);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Cleared before parsing, so null input or a failed parse leaves the set empty.
     */
    public static void loadStringSetB(JsonHelper2 helper, String raw) {
        try {
            stringSetB.clear();
            if (raw == null) return;
            Type entityType = new JsonTypeToken<Set<String>>() {
            }.getType();
            Set<String> set = helper.fromJson(raw, entityType);
            if (set == null) return;
            stringSetB.addAll(set);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void showMessage(Context context, CharSequence msg) {
        showToast(context, msg, 1);
    }

    public static void openUrl(Activity context, String url, int dlType, String mimeType, String referer, String cookie, String userAgent,
                               Map<String, String> headers, String title, String message, boolean isAudio) {
        try {
            // An octet-stream type is treated as video/mp4 before the preferred app is looked up
            // and the intent type is picked.
            if (!isNullOrEmpty(mimeType) && mimeType.equalsIgnoreCase("application/octet-stream"))
                mimeType = "video/mp4";

            if (headers != null) {
                // Existing keys win, but the check is case-sensitive, so a caller's "referer" does
                // not stop "Referer" being added. Origin is only added together with Referer.
                if (!TextUtils.isEmpty(referer) && !headers.containsKey("Referer")) {
                    headers.put("Referer", referer);
                    headers.put("Origin", getOrigin(referer));
                }
                if (!TextUtils.isEmpty(cookie) && !headers.containsKey("Cookie"))
                    headers.put("Cookie", cookie);
                if (!isUnsetUserAgent(userAgent) && !headers.containsKey("User-agent"))
                    headers.put("User-agent", userAgent);
            } else {
                headers = new HashMap<>();
                if (!TextUtils.isEmpty(referer)) {
                    headers.put("Referer", referer);
                    headers.put("Origin", getOrigin(referer));
                }
                if (!TextUtils.isEmpty(cookie)) headers.put("Cookie", cookie);
                if (!isUnsetUserAgent(userAgent)) headers.put("User-agent", userAgent);
            }

            String[] headersArray = null;
            Bundle extras = null;
            // Entries with empty keys, null values, Range or Accept-Encoding (compared ignoring
            // case) are left out of both the array and the bundle. The array alternates key and
            // value, e.g. {"Referer", "r", "Cookie", "c"}.
            if (headers.size() > 0) {
                List<String> value = new ArrayList<>(headers.size() * 2);
                extras = new Bundle();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null
                            || "Range".equalsIgnoreCase(entry.getKey())
                            || "Accept-Encoding".equalsIgnoreCase(entry.getKey()))
                        continue;
                    value.add(entry.getKey());
                    value.add(entry.getValue());
                    extras.putString(entry.getKey(), entry.getValue());
                }

                headersArray = value.toArray(new String[0]);
            }

            // Any failure while launching the preferred app is swallowed, and the code falls
            // through to the chooser.
            try {
                // Try open url with preferred app
                String preferredApp = getSettings(context).getPreferredApp(dlType, mimeType);
                if (!TextUtils.isEmpty(preferredApp)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri parsedUri = Uri.parse(url);
                    if (!TextUtils.isEmpty(mimeType)
                            && (mimeType.startsWith("audio/") || mimeType.startsWith("video/")))
                        intent.setDataAndType(parsedUri, mimeType);
                    else if (isAudio) intent.setDataAndType(parsedUri, "audio/mp3");
                    else intent.setDataAndType(parsedUri, "video/mp4");

                    if (headersArray != null && headersArray.length > 0)
                        intent.putExtra("headers", headersArray);

                    if (extras != null && extras.size() > 0)
                        intent.putExtra("android.media.intent.extra.HTTP_HEADERS", extras);

                    // "`~>" separates a package name from an activity class. Without it, the whole
                    // value is used as a package name.
                    if (preferredApp.contains("`~>")) {
                        String[] parts = preferredApp.split(Pattern.quote("`~>"));
                        intent.setComponent(new ComponentName(parts[0], parts[1]));
                    } else intent.setPackage(preferredApp);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }
            } catch (Throwable ignored) {
            }

            ArrayList<Intent> intents = buildViewIntents(context, url, mimeType,
                    headersArray, extras, isAudio);
            Intent intent;
            // The first intent becomes the chooser target, and the remaining ones are offered as
            // initial intents.
            if (intents != null && intents.size() > 0) {
                // Create chooser
                Intent firstIntent = intents.remove(0);
                intent = Intent.createChooser(firstIntent, title);

                // Set supplementary intents
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        intents.toArray(new Parcelable[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // If we cannot find any suitable app, then we should try launch intent only
                Uri parsedUri = Uri.parse(url);
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (!TextUtils.isEmpty(mimeType)
                        && (mimeType.startsWith("audio/") || mimeType.startsWith("video/")))
                    intent.setDataAndType(parsedUri, mimeType);
                else if (isAudio) intent.setDataAndType(parsedUri, "audio/mp3");
                else intent.setDataAndType(parsedUri, "video/mp4");
                if (headersArray != null && headersArray.length > 0)
                    intent.putExtra("headers", headersArray);
                if (extras != null && extras.size() > 0)
                    intent.putExtra("android.media.intent.extra.HTTP_HEADERS", extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent = Intent.createChooser(intent, title);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            showMessage(context, e.getMessage());
        }
    }

    public static ArrayList<Intent> buildViewIntents(Context context, String url, String mimeType,
                                                     String[] headers, Bundle extras, boolean isAudio) {
        try {
            Uri parsedUri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (!TextUtils.isEmpty(mimeType)
                    && (mimeType.startsWith("audio/") || mimeType.startsWith("video/")))
                intent.setDataAndType(parsedUri, mimeType);
            else if (isAudio) intent.setDataAndType(parsedUri, "audio/mp3");
            else intent.setDataAndType(parsedUri, "video/mp4");
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            ArrayList<Intent> intents = new ArrayList<>(resInfo.size());
            List<String> addedPackages = new ArrayList<>();
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                // At most one intent per package, skipping ignored packages, even when a package
                // resolves several activities.
                if (!isNullOrEmpty(packageName)
                        && !DownloadUtils.ignoredPackages.contains(packageName)
                        && !addedPackages.contains(packageName)) {
                    addedPackages.add(packageName);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(parsedUri, mimeType);
                    i.setPackage(packageName);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (headers != null && headers.length > 0)
                        i.putExtra("headers", headers);
                    if (extras != null && extras.size() > 0)
                        i.putExtra("android.media.intent.extra.HTTP_HEADERS", extras);
                    intents.add(i);
                }
            }
            addedPackages.clear();
            return intents;
        } catch (Throwable th) {
            // Any failure yields an empty list, which makes openUrl use its plain fallback intent.
            return new ArrayList<>(0);
        }
    }

    public static void openFile(DownloadFile file, Context context, Uri contentUri, String mimeType,
                                DownloadCallback callback, String packageName) {
        Intent intent = null;
        if (file.exists()) {
            intent = getOpenIntent(context, getFileUri(file.getPath(), contentUri));
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            if (!isNullOrEmpty(mimeType)) {
                // For an APK on API 26+ with installs allowed, the target package is cleared when
                // the app can install unknown apps. Otherwise the user is sent to this app's
                // unknown-sources setting and nothing is opened.
                if (mimeType.equals("application/vnd.android.package-archive")
                        && isInstallAllowed(packageName)
                        && Build.VERSION.SDK_INT >= 26) {
                    if (canInstallUnknownApps(context)) {
                        packageName = null;
                        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setDataAndType(contentUri, mimeType);
                    } else {
                        // We should redirect user to settings to set this setting
                        intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                        return;
                    }
                } else intent.setDataAndType(contentUri, mimeType);
            } else intent.setDataAndType(contentUri, "*/*");
        }
        if (!TextUtils.isEmpty(packageName)) {
            if (packageName.contains("`~>")) {
                String[] parts = packageName.split(Pattern.quote("`~>"));
                intent.setComponent(new ComponentName(parts[0], parts[1]));
            } else intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(packageName)) {
                callback.onFailed(callback, null);
            } else {
                intent.setDataAndType(contentUri, "*/*");
                context.startActivity(intent);
            }
        }
    }

    /**
     * Expects decimal codes separated by single spaces, each cast to a char, e.g. "72 105" gives
     * "Hi". Bad input, including a double space, returns the exception message rather than null.
     */
    public static String fromCharCodes(Object codes) {
        try {
            StringBuilder sb = new StringBuilder();
            String[] s = codes.toString().split(" ");
            for (String c : s) sb.append((char) Integer.valueOf(c).intValue());
            return sb.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * False when either argument is null. Compares only the first start.length() characters,
     * ignoring case.
     */
    public static boolean startsWithIgnoreCase(CharSequence text, String start) {
        return text != null && start != null
                && text.length() >= start.length()
                && text.subSequence(0, start.length()).toString().equalsIgnoreCase(start);
    }

    /**
     * Both empty counts as a match, and exactly one empty does not. Both sides are lowercased with
     * the default locale.
     */
    public static boolean isPrefixMatch(String value, String prefix) {
        if (isNullOrEmpty(value) && isNullOrEmpty(prefix)) return true;
        if (isNullOrEmpty(value) || isNullOrEmpty(prefix)) return false;
        return value.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /**
     * True when all three are empty. False when value is empty or both prefixes are. Otherwise
     * either non-empty prefix may match, ignoring case.
     */
    public static boolean isAnyPrefixMatch(String value, String prefix1, String prefix2) {
        boolean nullOrEmpty = TextUtils.isEmpty(value);
        boolean prefix1Null = TextUtils.isEmpty(prefix1);
        boolean prefix2Null = TextUtils.isEmpty(prefix2);
        if (nullOrEmpty && prefix1Null && prefix2Null) return true;
        if (nullOrEmpty || (prefix1Null && prefix2Null)) return false;
        value = value.toLowerCase();
        if (!prefix1Null && value.startsWith(prefix1.toLowerCase())) return true;
        if (!prefix2Null && value.startsWith(prefix2.toLowerCase())) return true;
        return false;
    }

    public static int toIntOrDefault(Object intStr, int defValue) {
        if (intStr == null) return defValue;
        try {
            return Integer.parseInt(intStr.toString());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Tests whether s2 is a prefix of s1. An empty s2 with a non-empty s1 matches.
     */
    public static boolean isPrefixOf(String s1, String s2) {
        if ((s1 == null || s1.length() == 0) && (s2 == null || s2.length() == 0)) return true;
        if (s1 == null || s2 == null) return false;
        return s1.startsWith(s2);
    }

    /**
     * Read once, defaulting to true. Later preference changes are not seen until abmfeEnabled is
     * set back to null.
     */
    public static boolean isAbmfeEnabled() {
        if (abmfeEnabled == null) {
            abmfeEnabled = PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .getBoolean("abmfe", true);
        }
        return abmfeEnabled;
    }

    public static Boolean abmfeEnabled = null;

    /**
     * Keeps order and drops duplicates without trimming: "a, b" gives "a" and " b". Trailing empty
     * tokens are dropped by split, but "" gives a set holding "".
     */
    public static Set<String> toSet(String raw) {
        if (raw == null) return new LinkedHashSet<>(0);
        String[] data = raw.split(",");
        Set<String> set = new LinkedHashSet<>(data.length);
        Collections.addAll(set, data);
        return set;
    }

    public static boolean isMediaMountAction(String action) {
        return containsAction(action, Intent.ACTION_MEDIA_MOUNTED,
                Intent.ACTION_MEDIA_REMOVED,
                Intent.ACTION_MEDIA_EJECT,
                Intent.ACTION_MEDIA_BAD_REMOVAL,
                Intent.ACTION_MEDIA_UNMOUNTED,
                "intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
    }

    public static Long cachedLong = null;
    public static final Object LOCK = new Object();

    /**
     * Case-sensitive lookups, so "general" is not reserved.
     */
    public static final Set<String> RESERVED_FOLDER_NAMES = new HashSet<>(Arrays.
            asList(".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos",
                    "Programs", "Torrents", "Subtitles", "Others"));
}
