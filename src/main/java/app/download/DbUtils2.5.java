package app.download;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class DbUtils2 {
    public static Long cachedKey = null;

    /**
     * Returns "" rather than null when the setting is missing or any call throws.
     */
    public static String getAndroidId(Context context) {
        String str;
        try {
            context = getAppContext(context, getCachedKey());
            str = Settings.Secure.getString(context.getContentResolver(), "android_id");
            return str != null ? str: "";
        } catch (Throwable th) {}
        return "";
    }

    /**
     * Returns null if opening or reading fails, and an empty array for an empty file.
     */
    public static byte[] readFileBytes(StorageFile file) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = file.openInputStream2();
            byte[] buffer = new byte[8192];
            while (true) {
                int i = inputStream.read(buffer);
                if (i != -1) {
                    outputStream.write(buffer, 0, i);
                    continue;
                }
                return outputStream.toByteArray();
            }
        } catch (Exception exception) {
        } finally {
            try {
                outputStream.close();
            } catch (Throwable th) {}
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Throwable throwable) {}
        }
        return null;
    }

    public static String getUserAgent(Context context) {
        // When the stored value is empty, a fixed desktop Chrome string is used.
        String str = getPrefs(context).getString("desktop_user_agent");
        return isEmptyString(str) ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36": str;
    }

    /**
     * Tries the SIM country, then the network country, accepting only two-letter codes and
     * lowercasing them; otherwise falls back to the default time zone ID, or "" if that throws.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            if (telephonyManager != null) {
                String str1 = telephonyManager.getSimCountryIso();
                if (str1 != null && str1.length() == 2)
                    return str1.toLowerCase();
                str1 = telephonyManager.getNetworkCountryIso();
                if (str1 != null && str1.length() == 2)
                    return str1.toLowerCase();
            }
        } catch (Throwable throwable) {}
        try {
            return normalizeCountry(TimeZone.getDefault().getID());
        } catch (Throwable throwable) {
            return "";
        }
    }

    public static final Set<String> DEFAULT_FOLDERS;

    static {
        DEFAULT_FOLDERS = new HashSet<>(Arrays.asList(new String[] { ".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others" }));
    }

    /**
     * Uses the last dot, so "a.tar.gz" gives ".gz", or "gz" when withoutDot is set; a trailing dot
     * with withoutDot gives "".
     */
    public static String getFileExtension(String str, boolean withoutDot) {
        if (str == null) return "";
        int idx = str.lastIndexOf('.');
        if (idx == -1) return "";

        return str.substring(withoutDot? idx + 1 : idx).toLowerCase();
    }
}
