package app.download;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.List;

/**
 * The database helpers; the general helpers the code also reaches under this name are DbUtils2's
 * (one utility class under two names).
 */
public class DbUtils extends DbUtils2 {
    /**
     * Returns 1 after an insert, 0 after an update, and -1 when there is no database or the insert
     * fails.
     */
    public static int insertOrUpdate(SQLiteDatabase sQLiteDatabase, String str, String str2, String[] strArr, ContentValues contentValues, String[] strArr2) {
        if (sQLiteDatabase == null) {
            return -1;
        }
        if (DatabaseUtils.queryNumEntries(sQLiteDatabase, str, str2, strArr) == 0) {
            return sQLiteDatabase.insert(str, null, contentValues) == -1 ? -1 : 1;
        }
        // Columns in strArr2 are dropped only on the update path, so an existing row keeps them
        // and an insert still writes them. This also changes the caller's ContentValues.
        if (strArr2 != null) {
            for (String str3 : strArr2) {
                contentValues.remove(str3);
            }
        }
        sQLiteDatabase.update(str, contentValues, str2, strArr);
        return 0;
    }

    /**
     * A null list hands back strArr itself, which may be null. Otherwise the result is a new array
     * with strArr first.
     */
    public static String[] appendArgs(String[] strArr, List<String> list) {
        if (list == null) {
            return strArr;
        }
        if (strArr != null) {
            List<String> list2 = new ArrayList<>(Arrays.asList(strArr));
            list2.addAll(list);
            return list2.toArray(new String[list2.size()]);
        }
        return list.toArray(new String[list.size()]);
    }

    public static String joinSelections(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            return str2;
        }
        // The parentheses stop an OR inside either selection from binding across the AND.
        return TextUtils.isEmpty(str2) ? str : "(" + str + ") AND (" + str2 + ")";
    }

    public static String[] concatArgs(String[] strArr, String[] strArr2) {
        if (strArr2 == null) {
            return strArr;
        }
        return appendArgs(strArr, Arrays.asList(strArr2));
    }

    public static Context getContext() {
        return getAppContext();
    }

    /** A stored path as a file-system path: a file:// or content:// uri is turned into its path. */
    public static String convertPath(String path) {
        if (TextUtils.isEmpty(path) || !path.contains("://")) return path;
        return StorageFile.getPathFromUri(getAppContext(), Uri.parse(path));
    }

    public static boolean pathExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** text without the trailing suffix (null-safe). */
    public static String removeSuffix(String text, String suffix) {
        if (text == null || TextUtils.isEmpty(suffix) || !text.endsWith(suffix)) return text;
        return text.substring(0, text.length() - suffix.length());
    }

    /** Whether the download comes from a Google site, which hands files out only to its own logged-in pages. */
    public static boolean isRestricted(String referer, String refererOriginal) {
        return isGoogleHost(referer) || isGoogleHost(refererOriginal);
    }

    private static boolean isGoogleHost(String url) {
        String host = CommonUtils.extractDomain(url);
        return host != null && (host.equals("google.com") || host.endsWith(".google.com")
                || host.endsWith(".googleusercontent.com") || host.endsWith(".googleapis.com"));
    }

    /** Whether the storage of path can hold files of 4 GB and more (FAT storage can't). */
    public static boolean supportsLargeFiles(Context context, String path) {
        File cur = TextUtils.isEmpty(path) ? null : new File(path);
        while (cur != null && !cur.exists()) cur = cur.getParentFile();
        if (cur == null) return true;
        try {
            String type = java.nio.file.Files.getFileStore(cur.toPath()).type().toLowerCase();
            return !(type.contains("vfat") || type.contains("msdos") || type.equals("fat") || type.contains("fat32"));
        } catch (Throwable e) {
            return true;
        }
    }

    /** Whether the storage of path has room for size bytes. */
    public static boolean isSizeValid(String path, long size) {
        return TextUtils.isEmpty(path) || new StorageFile(path).getFreeSpace(null) >= size;
    }

    /** The site a link belongs to, as an error message names it: its host without "www.". */
    public static String toDisplayName(String url) {
        String host = CommonUtils.extractDomain(url);
        if (host == null) return url;
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    // The helpers the download database code (DownloadDao) reads and writes its rows with.

    public static void close(Cursor cursor) {
        CommonUtils.closeQuietly(cursor);
    }

    public static void closeCursor(Cursor cursor) {
        CommonUtils.closeQuietly(cursor);
    }

    public static void closeQuietly(Cursor cursor) {
        CommonUtils.closeQuietly(cursor);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return CommonUtils.isBlank(s);
    }

    /** A stored value that is missing: empty or the text "null" (the loader asks it of a part's link and key). */
    public static boolean isValid(String s) {
        return TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static String firstNonEmpty(String first, String second) {
        return !TextUtils.isEmpty(first) ? first : second;
    }

    // Log texts: the message, or the exception's text when there is none.
    public static String formatError(String message, String fallback) {
        return firstNonEmpty(message, fallback);
    }

    public static String formatLog(String message, String fallback) {
        return firstNonEmpty(message, fallback);
    }

    public static String formatLogMessage(String message, String fallback) {
        return firstNonEmpty(message, fallback);
    }

    public static String buildLogMessage(String message, String fallback) {
        return firstNonEmpty(message, fallback);
    }

    public static String buildErrorMessage(String message, String fallback) {
        return firstNonEmpty(message, fallback);
    }

    // "column in (?, ?, ...)" for count values.
    public static String buildInClause(String column, int count) {
        return CommonUtils.buildInClause(column, count);
    }

    public static String makePlaceholders(String column, int count) {
        return CommonUtils.buildInClause(column, count);
    }

    public static String inClause(String column, int count) {
        return CommonUtils.buildInClause(column, count);
    }

    public static String inPlaceholders(String column, int count) {
        return CommonUtils.buildInClause(column, count);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String getHost(String url) {
        return CommonUtils.extractDomain(url);
    }

    /** The host as a path part: without a trailing separator. */
    public static String getHostPath(String host, String separator) {
        if (host == null) return null;
        String h = host;
        while (!TextUtils.isEmpty(separator) && h.endsWith(separator)) h = h.substring(0, h.length() - separator.length());
        return h;
    }

    /** A referer worth keeping beside a link: there, and not the link itself. */
    public static boolean isRelatedReferer(String uri, String referer) {
        return !TextUtils.isEmpty(referer) && !referer.equals(uri);
    }

    public static String resolvePath(String path) {
        return convertPath(path);
    }

    public static String toStatusText(String text) {
        return text == null ? "" : text.trim();
    }

    public static String normalizeContent(String content) {
        return content == null ? null : content.trim();
    }

    /** A stored script as Base64 text without the line breaks and spaces it may carry. */
    public static String normalizeScript(String script) {
        return script == null ? "" : script.replaceAll("\\s+", "");
    }

    /** The domain and its "*." forms for it and each parent: a.b.com gives a.b.com, *.a.b.com, *.b.com, *.com. */
    public static Set<String> wildcardVariants(String domain, String prefix) {
        Set<String> set = new LinkedHashSet<>();
        set.add(domain);
        String d = domain;
        while (true) {
            set.add(prefix + d);
            int dot = d.indexOf('.');
            if (dot < 0) break;
            d = d.substring(dot + 1);
        }
        return set;
    }

    // The torrent columns: file_priorities and file_progress are comma lists, new_trackers is
    // joined with "~~~" (as Torrent writes them).
    public static com.obmerix.jlibtorrent.Priority[] parsePriorities(String text) {
        if (TextUtils.isEmpty(text)) return null;
        String[] parts = text.split(",");
        com.obmerix.jlibtorrent.Priority[] priorities = new com.obmerix.jlibtorrent.Priority[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                priorities[i] = com.obmerix.jlibtorrent.Priority.fromSwig(Integer.parseInt(parts[i].trim()));
            } catch (NumberFormatException e) {
                priorities[i] = com.obmerix.jlibtorrent.Priority.NORMAL;
            }
        }
        return priorities;
    }

    public static long[] parseProgress(String text) {
        if (TextUtils.isEmpty(text)) return null;
        String[] parts = text.split(",");
        long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = Long.parseLong(parts[i].trim());
            } catch (NumberFormatException e) {
                values[i] = 0L;
            }
        }
        return values;
    }

    public static long[] parseFileProgress(String text) {
        return parseProgress(text);
    }

    public static String[] parseTrackers(String text) {
        return TextUtils.isEmpty(text) ? null : text.split("~~~");
    }

    public static String[] parseNewTrackers(String text) {
        return parseTrackers(text);
    }

    /** thread_percents: each part's done share, comma separated, in part order. */
    public static String joinPercents(Collection<Float> percents) {
        StringBuilder sb = new StringBuilder();
        for (Float f : percents) {
            if (sb.length() > 0) sb.append(',');
            sb.append(f == null ? 0f : f);
        }
        return sb.toString();
    }

    public static TreeMap<Integer, Float> parsePercents(String text) {
        TreeMap<Integer, Float> map = new TreeMap<>();
        if (TextUtils.isEmpty(text)) return map;
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length; i++) {
            try {
                map.put(i, Float.parseFloat(parts[i].trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return map;
    }

    public static TreeMap<Integer, Float> parseThreadPercents(String text) {
        return parsePercents(text);
    }

    /** Whether the device is on Wi-Fi now. */
    public static final class NetworkState {
        public final boolean wifi;

        public NetworkState(boolean wifi) {
            this.wifi = wifi;
        }

        public boolean isWifi() {
            return wifi;
        }
    }

    public static NetworkState getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return new NetworkState(caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        } catch (Throwable e) {
            return new NetworkState(false);
        }
    }

    // Torrent's helpers.

    /** The path with repeated separators folded and no trailing one: "a//b/" gives "a/b". */
    public static String normalizePath(String path, String separator) {
        if (path == null) return null;
        String p = path;
        String doubled = separator + separator;
        while (p.contains(doubled)) p = p.replace(doubled, separator);
        while (p.length() > separator.length() && p.endsWith(separator)) p = p.substring(0, p.length() - separator.length());
        return p;
    }

    /** The file sizes of a torrent as stored (comma list, as Torrent.getSizesString writes them). */
    public static List<Long> parseSizes(String text) {
        List<Long> list = new ArrayList<>();
        if (TextUtils.isEmpty(text)) return list;
        for (String part : text.split(",")) {
            try {
                list.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                list.add(0L);
            }
        }
        return list;
    }

    /** A speed in bytes per second as text, without the "/s". */
    public static String formatSpeed(boolean si, long bytesPerSecond, int decimals) {
        return formatSize(si, bytesPerSecond, decimals);
    }

    /** Order of two texts when the natural order can't tell: ignoring case, nulls first. */
    public static int compareFallback(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareToIgnoreCase(b);
    }

    /** The Authorization header value (Basic) of a user name and password, or null without them. */
    public static String encodeCredentials(String user, String pass) {
        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(pass)) return null;
        String pair = (user == null ? "" : user) + ":" + (pass == null ? "" : pass);
        return "Basic " + android.util.Base64.encodeToString(pair.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    /** text without chars at either end: stripChars("/a/b/", "/") gives "a/b". */
    public static String stripChars(String text, String chars) {
        if (text == null) return null;
        int start = 0, end = text.length();
        while (start < end && chars.indexOf(text.charAt(start)) >= 0) start++;
        while (end > start && chars.indexOf(text.charAt(end - 1)) >= 0) end--;
        return text.substring(start, end);
    }

    /** The storage root of an emulated-storage path: "/storage/emulated/0/Download" gives "/storage/emulated/0". */
    public static String extractStorageRoot(String path) {
        if (path == null) return null;
        String[] parts = path.split("/");
        StringBuilder sb = new StringBuilder();
        int taken = 0;
        for (String part : parts) {
            if (part.isEmpty()) continue;
            sb.append('/').append(part);
            if (++taken == 3) break;
        }
        return sb.toString();
    }

    /** A folder path cut to its last max characters, marked with "…" when cut. */
    public static String shortenFolder(String folder, int max) {
        if (folder == null || folder.length() <= max) return folder;
        return "…" + folder.substring(folder.length() - Math.max(0, max - 1));
    }

    /** The title, or the url when there is no title. */
    public static String getDisplayName(String title, String url) {
        return !TextUtils.isEmpty(title) ? title : url;
    }

    public static String extractDomain(String url) {
        return CommonUtils.extractDomain(url);
    }

    /** Lower-case hex of the bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** The number a stored index text holds, or -1. */
    public static int parseIndex(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Throwable e) {
            return -1;
        }
    }

    /** The system WebView as "package version" (withPackage) or just its version, or null when unknown. */
    public static String getWebViewInfo(Context context, boolean withPackage) {
        try {
            android.content.pm.PackageInfo info = android.webkit.WebView.getCurrentWebViewPackage();
            if (info == null) return null;
            return withPackage ? info.packageName + " " + info.versionName : info.versionName;
        } catch (Throwable e) {
            return null;
        }
    }

    /** The first of the texts that is not empty (an error's own message, then the fallbacks). */
    public static String formatMessage(String message, String fallback, String last) {
        return !TextUtils.isEmpty(message) ? message : !TextUtils.isEmpty(fallback) ? fallback : last;
    }

    /** Whether the download folder (or its nearest existing parent) can be written. */
    public static boolean checkFolderAccess(android.app.Activity activity) {
        String folder = getSettings(activity.getApplicationContext()).getDownloadFolder();
        return !TextUtils.isEmpty(folder) && new StorageFile(folder).canWrite();
    }

    /**
     * Asks for the storage permission (request 125, answered in MainActivity.onRequestPermissionsResult)
     * when it is missing and was not yet asked for by this app version; true when asked. pending
     * counts the requests waiting for an answer.
     */
    public static boolean requestStoragePermission(android.app.Activity activity, int appVersion, java.util.concurrent.atomic.AtomicInteger pending) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        android.content.SharedPreferences prefs = activity.getSharedPreferences("permission_requests", Context.MODE_PRIVATE);
        if (prefs.getInt("storage_asked_version", 0) == appVersion) {
            return false;
        }
        prefs.edit().putInt("storage_asked_version", appVersion).apply();
        pending.incrementAndGet();
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, 125);
        return true;
    }
}
