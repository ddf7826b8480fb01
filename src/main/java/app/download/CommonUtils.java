package app.download;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers of the download database (DownloadDao): closing cursors, building "in" clauses,
 * and the encoding credentials are stored under.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** "column in (?, ?, ?)" for count placeholders. */
    public static String buildInClause(String column, int count) {
        StringBuilder sb = new StringBuilder(column).append(" in (");
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ", ?");
        return sb.append(")").toString();
    }

    /** Credentials are stored Base64-encoded (UTF-8); this is the stored form. */
    public static String encodeField(String value) {
        if (value == null) return null;
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The stored credential back in plain text; a value that is not Base64 is returned as it is. */
    public static String decodeField(String value) {
        if (TextUtils.isEmpty(value)) return value;
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /** The host of a url, lower-cased, or null when it has none. */
    public static String extractDomain(String url) {
        if (TextUtils.isEmpty(url)) return null;
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        return host == null ? null : host.toLowerCase();
    }

    /** The key a file name is looked up by in sets of known names. */
    public static int hashName(String name) {
        return name == null ? 0 : name.hashCode();
    }
}
