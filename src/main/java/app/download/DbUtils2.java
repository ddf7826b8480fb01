package app.download;

import com.google.gson.reflect.TypeToken;
import android.annotation.SuppressLint;
import com.obmerix.jlibtorrent.Priority;
import android.content.Context;
import android.app.Activity;
import android.graphics.Bitmap;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import java.io.Closeable;
import java.net.NetworkInterface;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import java.net.URL;
import javax.net.ssl.SSLException;
import android.content.UriPermission;
import android.content.pm.Signature;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

// Shared settings fields and helpers that load remote rule lists, format durations and URLs,
// and open browsers.
public class DbUtils2 {
    public static final Object settingsLock = new Object();
    public static final Set<String> STATIC_EXTENSIONS = new HashSet<>(Arrays.asList(".webp", ".css", ".js", ".mjs", ".png", ".jpg", ".ico", ".jpeg", ".gif", ".bmp", ".ttif", ".tif", ".psd", ".svg", ".ttf", ".otf", ".woff", ".woff2", ".eot"));
    public static final Map<String, String> withReqHeaderMap = new HashMap<>();
    public static final Map<String, String> noUaDownloadMap = new HashMap<>();
    public static final Map<String, String> capResMap = new HashMap<>();
    public static Map<String, List<ScriptRule>> cookieMap;
    public static final Set<String> b64Whitelist = new HashSet<>();
    public static final PrefsStore bundledSettings = new PrefsStore(true);
    public static final Map<String, Boolean> vConcatFlags = new HashMap<>();
    public static final HolderBox jsonHelper = new HolderBox();
    /**
     * Flag 2 is CASE_INSENSITIVE. The first group is the text before the last '#', and the second
     * group is the text after it.
     */
    public static final Pattern FOLDER_PATTERN = Pattern.compile("^folder/(.*)#(.*)$", 2);
    /**
     * The lazy group captures the quoted value after LANGUAGE and ':' or '=', without the quotes.
     */
    public static Pattern LANGUAGE_PATTERN = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", 2);
    public static final LockedMap<String, StringPair> primaryPairs = new LockedMap<>();
    public static final LockedMap<String, StringPair> secondaryPairs = new LockedMap<>();
    public static Scheduler scheduler;
    public static PrefsStore websiteSettings;

    /**
     * Fields default to "" instead of null, so callers test them with isEmpty.
     */
    public static class BrowserInfo {
        public String packageName = "";
        public String label = "";
    }

    /**
     * A null input leaves the map empty. A JSON object with no entries stores the single "EMPTY"
     * marker, so the map is never empty in that case. Parse failures are printed and leave the map
     * cleared.
     */
    public static void loadWithReqHeader(JsonHelper holderBox, String str) {
        try {
            withReqHeaderMap.clear();
            if (str == null) {
                return;
            }
            Map map = (Map) holderBox.fromJson(str, new TypeToken<Map<String, String>>() {
            }.getType());
            if (map != null) {
                if (map.size() == 0) {
                    withReqHeaderMap.put("EMPTY", "");
                } else {
                    withReqHeaderMap.putAll(map);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void loadNoUaDownload(JsonHelper holderBox, String str) {
        try {
            noUaDownloadMap.clear();
            if (str == null) {
                return;
            }
            Map map = (Map) holderBox.fromJson(str, new TypeToken<Map<String, String>>() {
            }.getType());
            if (map != null) {
                if (map.size() == 0) {
                    noUaDownloadMap.put("EMPTY", "");
                } else {
                    noUaDownloadMap.putAll(map);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Unlike the header maps, an empty JSON object leaves capResMap empty, with no marker.
     */
    public static void loadCapRes(JsonHelper holderBox, String str) {
        try {
            capResMap.clear();
            if (str == null) {
                return;
            }
            Map map = (Map) holderBox.fromJson(str, new TypeToken<Map<String, String>>() {
            }.getType());
            if (map != null && map.size() > 0) {
                capResMap.putAll(map);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * close() runs inside the try so that a failure while flushing on close still reaches the
     * caller. The finally block covers the paths where write throws.
     */
    public static void writeFile(File file, byte[] bArr) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new StorageFile(file).openOutputStream();
            outputStream.write(bArr);
            outputStream.close();
        } finally {
            closeQuietly(outputStream);
        }
    }

    public static boolean hasStoredUrl(Context context) {
        return (getPrefs(context).getVideoHost() == null && getPrefs(context).getAudioHost() == null && getPrefs(context).getSourceHost() == null) ? false : true;
    }

    @SuppressLint({"MissingPermission"})
    public static void vibrate(Context context, long j) {
        // Non-positive durations are ignored, and vibrator failures are swallowed.
        if (j <= 0) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService("vibrator");
            if (vibrator != null) {
                vibrator.vibrate(j);
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Updates the in-memory scheduler before writing. A failed write therefore still changes the
     * current value. Mode 0 overwrites scheduler.json in private app storage.
     */
    public static void saveScheduler(Context context, Scheduler scheduler2) {
        if (scheduler2 == null) {
            return;
        }
        scheduler = scheduler2;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput("scheduler.json", 0);
            fileOutputStream.write(jsonHelper.toJson(scheduler2).getBytes());
            fileOutputStream.flush();
        } catch (Throwable unused) {
            // If the file never opened, there is nothing to close.
            if (fileOutputStream == null) {
                return;
            }
        }
        try {
            fileOutputStream.close();
        } catch (Exception unused2) {
        }
    }

    public static void loadB64Whitelist(JsonHelper holderBox, String str) {
        try {
            b64Whitelist.clear();
            if (str == null) {
                return;
            }
            Set set = (Set) holderBox.fromJson(str, new TypeToken<Set<String>>() {
            }.getType());
            if (set != null) {
                b64Whitelist.addAll(set);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Stores the config's server_version only when it is positive. Returns true only when that
     * version is strictly newer than i. A missing key or any error returns false.
     */
    public static boolean checkServerVersion(Context context, int i, AtomicInteger atomicInteger) {
        try {
            int i2 = getConfig(context).getInt("server_version");
            if (i2 <= 0) {
                return false;
            }
            atomicInteger.set(i2);
            return atomicInteger.get() > i;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * z selects primaryPairs. A missing key returns false and creates no entry.
     */
    public static boolean updatePair(String str, String str2, String str3, boolean z) {
        StringPair stringPair = (z ? primaryPairs : secondaryPairs).get(str);
        if (stringPair == null) {
            return false;
        }
        stringPair.ۦۖۡ(str2);
        stringPair.ۦۖۦ(str3);
        return true;
    }

    /**
     * Each loader gets null for a key missing from paramMap. The loaders shown here then clear
     * their target.
     */
    public static void loadSettings(ParamMap paramMap) {
        HolderBox holderBox = jsonHelper;
        loadAdSchemas(holderBox, paramMap.getValue("ad_schemas"));
        loadDesktopUa(holderBox, paramMap.getValue("d_desktop_ua"));
        loadDomainUa(holderBox, paramMap.getValue("d_domain_ua"));
        loadNoUaDownload(holderBox, paramMap.getValue("d_no_ua_download"));
        loadWithoutReqHeader(holderBox, paramMap.getValue("d_without_req_header"));
        loadWithReqHeader(holderBox, paramMap.getValue("d_with_req_header"));
        loadReplacement(holderBox, paramMap.getValue("d_replacement"));
        loadAdvdBlacklist(holderBox, paramMap.getValue("d_advd_blacklist_int"));
        loadAdvdBlacklistNotld(holderBox, paramMap.getValue("d_advd_blacklist_notld_int"));
        loadAdvdBlacklistDomainPattern(holderBox, paramMap.getValue("d_advd_blacklist_domain_pattern_int"));
        loadB64Whitelist(holderBox, paramMap.getValue("d_b64dm8_whitelist"));
        loadDbdList(holderBox, paramMap.getValue("d_dbd_list"));
        loadSkipMediaCap(holderBox, paramMap.getValue("d_skip_media_cap_new"));
        loadSkipResCap(holderBox, paramMap.getValue("d_skip_res_cap"));
        loadSkipLandscapePayback(holderBox, paramMap.getValue("d_skip_landscape_payback"));
        loadSkipLogcatLine(holderBox, paramMap.getValue("d_skip_logcat_line"));
        loadWebsiteSettings(holderBox, paramMap.getValue("sv_site_settings"));
        loadAConcatCond(holderBox, paramMap.getValue("a_concat_cond"));
        loadVConcatCond(holderBox, paramMap.getValue("v_concat_cond"));
        loadCapRes(holderBox, paramMap.getValue("cap_res"));
    }

    /**
     * StyleSpan(1) is bold. A null or empty input is returned unchanged.
     */
    public static CharSequence boldUnderline(CharSequence charSequence) {
        try {
            if (TextUtils.isEmpty(charSequence)) {
                return charSequence;
            }
            SpannableString spannableString = new SpannableString(charSequence);
            spannableString.setSpan(new StyleSpan(1), 0, spannableString.length(), 0);
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            return spannableString;
        } catch (Throwable unused) {
            return charSequence;
        }
    }

    public static boolean hasAnyCapability(Context context) {
        return (getPrefs(context).getSourceHost() == null && getPrefs(context).getAudioHost() == null && getPrefs(context).getTargetHost() == null && getPrefs(context).getFallbackHost() == null) ? false : true;
    }

    /**
     * Each candidate is lower-cased and cut at its first '?' before the suffix check. str is
     * compared as given, so pass it in lower case.
     */
    public static boolean endsWithAny(String str, String... strArr) {
        try {
            for (String str2 : strArr) {
                if (!TextUtils.isEmpty(str2)) {
                    String lowerCase = str2.toLowerCase();
                    int iIndexOf = lowerCase.indexOf(63);
                    if (iIndexOf != -1) {
                        lowerCase = lowerCase.substring(0, iIndexOf);
                    }
                    if (lowerCase.endsWith(str)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * Rounds up before splitting, so 59.2 s becomes "1m00s" and 3725.4 s becomes 3726 s, shown as
     * "1h02m06s". z adds spaces between the units. z2 makes zero show as "0s" instead of "". Zero
     * or negative input shows the same way.
     */
    public static String formatDuration(double d, boolean z, boolean z2) {
        try {
            double dCeil = Math.ceil(d);
            int i = (int) (dCeil / 3600.0d);
            int i2 = (int) (dCeil - (i * 3600));
            int i3 = i2 / 60;
            int i4 = i2 - (i3 * 60);
            if (i > 0) {
                return String.format(Locale.ROOT, z ? "%dh %02dm %02ds" : "%dh%02dm%02ds", Integer.valueOf(i), Integer.valueOf(i3), Integer.valueOf(i4));
            }
            if (i3 > 0) {
                return String.format(Locale.ROOT, z ? "%dm %02ds" : "%dm%02ds", Integer.valueOf(i3), Integer.valueOf(i4));
            }
            if (i4 > 0) {
                return i4 + "s";
            }
            if (z2) {
                return "0s";
            }
            return "";
        } catch (Exception unused) {
            return "N/A";
        }
    }

    /**
     * Matches the bare domains and their subdomains only, so "notmega.nz" does not match.
     */
    public static boolean isMegaHost(String str) {
        return !TextUtils.isEmpty(str) && (str.equals("mega.nz") || str.equals("mega.io") || str.equals("mega.co.nz") || str.endsWith(".mega.nz") || str.endsWith(".mega.io") || str.endsWith(".mega.co.nz"));
    }

    public static CharSequence underline(CharSequence charSequence) {
        try {
            if (TextUtils.isEmpty(charSequence)) {
                return charSequence;
            }
            SpannableString spannableString = new SpannableString(charSequence);
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            return spannableString;
        } catch (Throwable unused) {
            return charSequence;
        }
    }

    /**
     * z, or a change of the stored site settings (whitelistChanged), reloads them. The existing
     * store is reset and refilled instead of being replaced, so callers holding it see the new
     * contents.
     */
    public static Map<Long, WebsiteSettingsInfo> getWebsiteSettings(boolean z) {
        if (websiteSettings == null || z || whitelistChanged) {
            synchronized (settingsLock) {
                whitelistChanged = false;
                PrefsStore prefsStore = websiteSettings;
                if (prefsStore != null) {
                    prefsStore.reset();
                } else {
                    websiteSettings = new PrefsStore(false);
                }
                websiteSettings.addAll(DownloadTaskManager.instance().getSettings().getSiteSettings().values());
            }
        }
        PrefsStore prefsStore2 = websiteSettings;
        return prefsStore2 == null ? new HashMap(0) : prefsStore2.asMap();
    }

    /**
     * FLV is enabled by default. The JSON can override it with false, and a null or unparsable
     * input keeps only the default.
     */
    public static void loadVConcatCond(JsonHelper holderBox, String str) {
        try {
            vConcatFlags.clear();
            vConcatFlags.put("FLV", Boolean.TRUE);
            if (str == null) {
                return;
            }
            Map map = (Map) holderBox.fromJson(str, new TypeToken<Map<String, Boolean>>() {
            }.getType());
            if (map != null) {
                vConcatFlags.putAll(map);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static String formatSeconds(double d) {
        return formatDuration(d, false, false);
    }

    /**
     * Clears the set first. It then splits on newlines, tabs, whitespace runs and commas,
     * lower-cases each piece and drops empty ones. For example, "A, b\nc" gives {a, b, c}.
     */
    public static void fillSplitSet(Set<String> set, String str) {
        try {
            set.clear();
            if (str != null) {
                for (String str2 : str.split("\r?\n|\t|\\s+|,", -1)) {
                    String lowerCase = str2.trim().toLowerCase();
                    if (!TextUtils.isEmpty(lowerCase)) {
                        set.add(lowerCase);
                    }
                }
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Each entry gets its map key stored on it and a 1-based position in the map's iteration
     * order. Its flag is set to false before the whole batch is added.
     */
    public static void loadWebsiteSettings(JsonHelper holderBox, String str) {
        try {
            bundledSettings.reset();
            if (str == null) {
                return;
            }
            Map map = (Map) holderBox.fromJson(str, new TypeToken<Map<String, WebsiteSettingsInfo>>() {
            }.getType());
            if (map != null) {
                Iterator it = map.entrySet().iterator();
                int i = 0;
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    WebsiteSettingsInfo websiteSettingsInfo = ((WebsiteSettingsInfo) entry.getValue()).setOrigin((String) entry.getKey());
                    i++;
                    websiteSettingsInfo.setId(i).ۦۛۖ(false);
                }
                bundledSettings.addAll(map.values());
                map.clear();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Throws with a user-facing message if the file is gone. Folders get "resource/folder" and
     * type 9 gets "text/plain". Every other type resolves its MIME type from the URI and the
     * stored value.
     */
    public static void startFileDownload(Context context, DownloadInfo downloadInfo) throws Exception {
        StorageFile storageFile = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
        if (!storageFile.exists()) {
            throw new Exception(context.getString(ResourceIds4.fileUnavailableMsg, "\"" + downloadInfo.getFileName() + "\""));
        }
        Uri uri = storageFile.getUri();
        String mimeFromUri = storageFile.isFolder() ? "resource/folder" : downloadInfo.getType() == 9 ? "text/plain" : resolveMimeType(getMimeFromUri(context, uri), downloadInfo.getContentType());
        String str = mimeFromUri;
        Callback<String> callback = (Callback<String>) (first, second) -> saveResource(storageFile, context, uri, str, first, second);
        callback.call(callback, getPrefs(context).getMode(downloadInfo.getType(), mimeFromUri));
    }

    /**
     * A null or empty argument list returns false.
     */
    public static boolean anyMegaUrl(String... strArr) {
        if (strArr != null && strArr.length != 0) {
            for (String str : strArr) {
                if (isMegaHost(toHost(str))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decodes as UTF-8. Any Exception yields "", and other throwables are rethrown unchecked.
     */
    public static String readFileText(String str) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            FileInputStream fileInputStream = null;
            String text;
            try {
                fileInputStream = new FileInputStream(str);
                byte[] bArr = new byte[8192];
                while (true) {
                    int i = fileInputStream.read(bArr);
                    if (i < 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, i);
                }
                text = byteArrayOutputStream.toString("UTF-8");
            } catch (Exception unused) {
                closeQuietly(fileInputStream);
                return "";
            } catch (Throwable th) {
                closeQuietly(fileInputStream);
                throw th;
            }
            closeQuietly(fileInputStream);
            return text;
        } catch (Throwable th3) {
            throw sneakyThrow(th3);
        }
    }

    /**
     * Decodes with the platform default charset. Any Exception yields "".
     */
    public static String readStreamText(StorageFile storageFile) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        String string;
        try {
            inputStream = storageFile.openInputStream2();
            byte[] bArr = new byte[8192];
            while (true) {
                int i = inputStream.read(bArr);
                if (i < 0) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, i);
            }
            string = byteArrayOutputStream.toString();
        } catch (Exception unused) {
            closeQuietly(inputStream);
            return "";
        } catch (Throwable th) {
            closeQuietly(inputStream);
            throw th;
        }
        closeQuietly(inputStream);
        return string;
    }

    /**
     * Returns null for URLs that should not be captured: blocked URLs, local file or content URIs,
     * blocked prefixes and static assets. Otherwise it returns the URL with its byte-range query
     * parameters removed.
     */
    public static String cleanUrl(String url) {
        try {
            if (isBlockedUrl(url)) {
                return null;
            }
            String lowerCase = url.toLowerCase();
            if (lowerCase.startsWith("file:///") || lowerCase.startsWith("content://")) {
                return null;
            }

            // 移除 range/bytestart/byteend 片段
            if (url.contains("?")) {
                // Splits at the first '?'. The query part keeps the '?' itself, so each pattern
                // can match a parameter either as the first one ("?range=") or as a later one
                // ("&range=").
                String basePart = url.substring(0, url.indexOf(63));
                String queryPart = url.substring(url.indexOf(63));

                // 1. 先清理 range/rn/rbuf 等参数
                String rangePattern;
                // Only googlevideo.com hosts also lose rn and rbuf. Every other host loses only
                // range, bytestart and byteend.
                if (basePart.toLowerCase().contains("googlevideo.com")) {
                    rangePattern = "(\\?range=[^&]*)|(&range=[^&]*)|(\\?rn=[^&]*)|(&rn=[^&]*)|(\\?rbuf=[^&]*)|(&rbuf=[^&]*)";
                } else {
                    rangePattern = "(\\?range=[^&]*)|(&range=[^&]*)";
                }
                queryPart = replaceRegex(rangePattern, queryPart, "");

                // 2. 再清理 bytestart/byteend 片段
                String bytePattern = "(\\?bytestart=[^&]*)|(&bytestart=[^&]*)|(\\?byteend=[^&]*)|(&byteend=[^&]*)";
                queryPart = replaceRegex(bytePattern, queryPart, "");

                // 3. 拼接回去
                url = basePart + queryPart;
            }

            String lowerCase2 = url.toLowerCase();
            for (String str : BLOCKED_PREFIXES) {
                if (lowerCase2.startsWith(str)) return null;
            }
            for (String str2 : STATIC_EXTENSIONS) {
                if (lowerCase2.endsWith(str2)) return null;
                int extIndex = lowerCase2.indexOf(str2);
                if (extIndex != -1) {
                    int qIndex = lowerCase2.indexOf(63);
                    int hIndex = lowerCase2.indexOf("#");
                    if (extIndex < qIndex && qIndex - extIndex == str2.length()) return null;
                    // An extension right before '#' counts only when the URL has no '?'.
                    if (extIndex < hIndex && hIndex - extIndex == str2.length() && qIndex == -1) return null;
                }
            }
            return url;
        } catch (Exception unused) {
            return null;
        }
    }

    public static void openUtmLink(Context context) {
        openUrlWithReferrer(context, "&referrer=utm_source%3D1DM%26utm_medium%3D1DM%2520nav%26utm_campaign%3DNav");
    }

    /**
     * Reads each pair of hex digits into one byte, so "0aff" gives {0x0a, 0xff}. Odd-length input
     * throws, and so does any character that hexValue rejects with -1.
     */
    public static byte[] hexToBytes(String str) {
        int length = str.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + str);
        }
        byte[] bArr = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int iHexValue = hexValue(str.charAt(i));
            int iHexValue2 = hexValue(str.charAt(i + 1));
            if (iHexValue == -1 || iHexValue2 == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + str);
            }
            bArr[i / 2] = (byte) ((iHexValue * 16) + iHexValue2);
        }
        return bArr;
    }

    /**
     * 268435456 is FLAG_ACTIVITY_NEW_TASK, which lets a non-activity context start the view.
     * Chrome is tried first. If that fails, the fallback gets true when no browser is found or the
     * found one is not in BROWSER_PACKAGES.
     */
    public static void openInBrowser(Context context, String str) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
            intent.addFlags(268435456);
            intent.setPackage("com.android.chrome");
            context.startActivity(intent);
        } catch (Throwable unused) {
            BrowserInfo browserInfoFindBrowser = findBrowser(context);
            openInFallback(context, str, browserInfoFindBrowser == null || TextUtils.isEmpty(browserInfoFindBrowser.packageName) || !BROWSER_PACKAGES.contains(browserInfoFindBrowser.packageName));
        }
    }

    public static boolean isEventCode(int i, boolean z) {
        return i == 149 || i == 150 || i == 144 || i == 151 || i == 152 || i == 153 || (z && (i == 154 || i == 145 || i == 155 || i == 156));
    }

    /**
     * Rounds half-up on the exact binary value of d. It then formats with the default locale, so
     * the decimal separator may be a comma. For example, formatFixed(1.25, 1) gives "1.3".
     */
    public static String formatFixed(double d, int i) {
        return String.format("%." + i + "f", Double.valueOf(new BigDecimal(d).setScale(i, RoundingMode.HALF_UP).doubleValue()));
    }

    /**
     * Compares year and month in the default time zone.
     */
    public static boolean isSameMonth(long j) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(j);
        int i = gregorianCalendar.get(1);
        int i2 = gregorianCalendar.get(2);
        gregorianCalendar.setTimeInMillis(System.currentTimeMillis());
        return i == gregorianCalendar.get(1) && i2 == gregorianCalendar.get(2);
    }

    public static String encodeTextLoose(String str, boolean z) {
        return encodeTextWith(str, z, false);
    }

    /**
     * Splits everything after the first '?' on '&', without URL-decoding. A parameter without '='
     * gets an empty value. For example, "u?x=1&y" gives (x,1) and (y,""). A URL without '?' gives
     * an empty list.
     */
    public static List<StringPair> parseQuery(String str) {
        int iIndexOf = str.indexOf(63);
        if (iIndexOf == -1) {
            return new ArrayList(0);
        }
        String[] strArrSplit = str.substring(iIndexOf + 1).split("&");
        ArrayList arrayList = new ArrayList(strArrSplit.length);
        for (String str2 : strArrSplit) {
            try {
                int iIndexOf2 = str2.indexOf("=");
                String string;
                if (iIndexOf2 == -1) {
                    string = "";
                } else {
                    string = str2.substring(iIndexOf2 + 1);
                    str2 = str2.substring(0, iIndexOf2);
                }
                arrayList.add(new StringPair(str2, string));
            } catch (Exception unused) {
            }
        }
        return arrayList;
    }

    public static String encodeTextStrict(String str, boolean z) {
        return encodeTextWith(str, z, true);
    }
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public static List<String> cachedStrings;
    public static final Set<String> COMMON_TLDS = new HashSet<>(Arrays.asList(new String[]{"com", "net", "co", "org", "xyz",
            "io", "info"}));
    public static boolean readyFlag = false;
    public static List<String> defaultStrings = loadDefaultStrings();
    public static boolean checkedFlag = false;
    public static AtomicBoolean busyFlag = null;
    public static final AtomicBoolean firstRunFlag = new AtomicBoolean(true);
    public static final AtomicBoolean firstCheckFlag = new AtomicBoolean(true);
    public static DisplayMetrics displayMetrics = null;
    public static Pattern subtitlesTypePattern = Pattern.compile(",? *TYPE *[:|=] *SUBTITLES", Pattern.CASE_INSENSITIVE);
    public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern videoPattern = Pattern.compile(",? *VIDEO *[:|=] *\"(.+?)\"");
    /**
     * The pattern allows CR and LF inside the data and at most two '=' padding characters at the
     * end.
     */
    public static Pattern base64Pattern = Pattern.compile("^[A-Za-z0-9+/\\r\\n]+={0,2}$");
    public static Pattern chunkPattern = Pattern.compile("/[A-Za-z0-9]+\\.html\\?ch=([^/]+)-chunk-0.");
    public static Pattern eventPlaylistPattern = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *EVENT");
    public static Pattern livePlaylistPattern = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *LIVE");
    public static Pattern numberSuffixPattern = Pattern.compile("(.*)_\\d+$");
    public static Pattern segmentPattern = Pattern.compile("[_-]?seg(ment)?[_-]?[0-9]+[_.-]", Pattern.CASE_INSENSITIVE);
    public static final TypedCache<Set<Integer>> intSetCache = new TypedCache<>();
    public static final Map<String, String> textCache = new HashMap<>();
    public static final Map<String, Integer> orderedIntValues = new LinkedHashMap<>();
    public static final Map<String, Integer> intValues = new HashMap<>();
    public static final Map<String, Integer> secondaryIntValues = new HashMap<>();
    public static final String[] MAGNET_PREFIXES = {"magnet/?", "https://magnet/?", "http://magnet/?", "https://magnet:?",
            "http://magnet:?"};
    public static final Set<String> SPECIAL_FOLDERS = new HashSet<>(Arrays.asList(new String[]{".hidden", "General",
            "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"}));
    public static Long cachedLongValue = null;
    /**
     * Mega folder link forms: the legacy "#F!id!key", "folder/id#key", and
     * "folder/id#key/folder/sub". In each, the first group is the folder id and the second is the
     * key.
     */
    public static final Pattern LEGACY_FOLDER_PATTERN = Pattern.compile("^#F!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern NESTED_FOLDER_PATTERN = Pattern.compile("^folder/(.*)#(.*)/folder/(.*)$", Pattern.CASE_INSENSITIVE);

    // Checks the stored Mega session; always ends with an exception describing the result.
    public static void checkMegaSession(Context context, boolean silent, AtomicReference<RequestHandle> requestRef)
            throws DownloadException {
        String session = getSettings(context).getMegaSession();
        // "E" marks an expired session
        if (!TextUtils.isEmpty(session) && !"E".equals(session)) {
            HttpConnection connection = null;
            try {
                connection = postApiRequest(buildApiUrl(context, null), new JSONObject(), silent, requestRef);
                if (connection.isSuccessful() && "-16".equals(extractResultCode(readResponseBody(connection, false, true)))) {
                    throw new DownloadException(167, getLocalizedResources(context, getAppContext())
                            .getString(StringIds.megaBlockedError, "Mega"));
                }
            } catch (Throwable error) {
                // Only DownloadException escapes. Any other failure, including a failed request,
                // is swallowed and ends in the generic 121 below.
                if (error instanceof DownloadException) {
                    closeQuietly(connection);
                    throw (DownloadException) error;
                }
            }
            closeQuietly(connection);
        }
        // Reached when there is no usable session, the request failed, or the result was not -16.
        throw new DownloadException(121, getLocalizedResources(context, getAppContext()).getString(StringIds.requestFailedError));
    }

    public static void checkMegaFolderLink(Context context, String url, boolean silent,
            AtomicReference<RequestHandle> requestRef) throws DownloadException, IOException, JSONException {
        HttpConnection connection = null;
        try {
            String path = removeScheme(url);
            String linkPart = trimString(path.substring(path.indexOf("/") + 1), "/");
            // The nested form must be tried first. FOLDER_PATTERN also matches
            // "folder/ID#KEY/folder/SUB", but its key group would then capture "KEY/folder/SUB".
            Matcher matcher = NESTED_FOLDER_PATTERN.matcher(linkPart);
            String folderId;
            String folderKey;
            if (matcher.find()) {
                folderId = matcher.group(1);
                folderKey = normalizeKey(matcher.group(2));
                matcher.group(3);
            } else {
                Matcher folderMatcher = FOLDER_PATTERN.matcher(linkPart);
                if (folderMatcher.find()) {
                    folderId = folderMatcher.group(1);
                    folderKey = normalizeKey(folderMatcher.group(2));
                } else {
                    Matcher legacyMatcher = LEGACY_FOLDER_PATTERN.matcher(linkPart);
                    if (legacyMatcher.find()) {
                        folderId = legacyMatcher.group(1);
                        folderKey = normalizeKey(legacyMatcher.group(2));
                    } else {
                        folderId = null;
                        folderKey = null;
                    }
                }
            }
            // A link in none of the three folder forms is not checked here. The method returns
            // without any request.
            if (TextUtils.isEmpty(folderId)) {
                return;
            }
            // A folder id without a key cannot be opened, so this fails (164) before any network
            // call.
            if (TextUtils.isEmpty(folderKey)) {
                throw new DownloadException(164, getLocalizedResources(context, getAppContext()).getString(StringIds.missingKeyError));
            }
            try {
                // The key arrives in URL-safe base64. '-' and '_' are mapped back to '+' and '/'
                // and commas are dropped before decoding. For example, a 22-character key decodes
                // to 16 bytes.
                String decodedKey = toHexString(Base64.decode(folderKey.replace("-", "+").replace("_", "/").replace(",", ""),
                        Base64.NO_WRAP)).trim();
                // The hex form of the decoded key must be 64 or 32 characters long. Any other
                // length, a base64 decode failure or a non-hex substring reports an invalid key
                // (165), not a request error.
                if (decodedKey.length() == 64) {
                    long firstHalf = new BigInteger(decodedKey.substring(0, 16), 16).longValue();
                    String.format("%016x", new BigInteger(decodedKey.substring(32, 48), 16).longValue() ^ firstHalf);
                    long secondHalf = new BigInteger(decodedKey.substring(16, 32), 16).longValue();
                    String.format("%016x", new BigInteger(decodedKey.substring(48), 16).longValue() ^ secondHalf);
                } else if (decodedKey.length() != 32) {
                    throw new Exception();
                }
            } catch (Throwable error) {
                throw new DownloadException(165, getLocalizedResources(context, getAppContext()).getString(StringIds.invalidKeyError));
            }
            JSONObject request = new JSONObject();
            request.put("a", "f");
            request.put("c", "1");
            request.put("r", "1");
            request.put("ca", "1");
            connection = postApiRequest(buildApiUrl(context, "n=" + folderId), request, silent, requestRef);
            if (connection.isSuccessful()) {
                String resultCode = extractResultCode(readResponseBody(connection, false, true));
                // -15 stores "E" as the session. From then on checkMegaSession skips its request
                // and reports a plain request failure.
                if ("-15".equals(resultCode)) {
                    getSettings(getAppContext()).setMegaSession("E");
                    throw new DownloadException(166, getLocalizedResources(context, getAppContext())
                            .getString(StringIds.sessionExpiredError, "Mega"));
                }
                // checkMegaSession always throws, so -16 never falls through to the other codes.
                if ("-16".equals(resultCode)) {
                    checkMegaSession(context, silent, requestRef);
                } else {
                    if ("-17".equals(resultCode)) {
                        throw new DownloadException(168, getLocalizedResources(context, getAppContext())
                                .getString(StringIds.quotaExceededError, "Mega"));
                    }
                    if ("-9".equals(resultCode)) {
                        throw new DownloadException(121, getLocalizedResources(context, getAppContext())
                                .getString(StringIds.requestFailedError));
                    }
                    if (isErrorCode(resultCode)) {
                        throw new DownloadException(169, getLocalizedResources(context, getAppContext())
                                .getString(StringIds.serverError));
                    }
                }
            } else {
                // HTTP 509 is reported as the same quota error as result code -17. Any other HTTP
                // failure goes to throwIfFailed.
                if (connection.getResponseCode() == 509) {
                    throw new DownloadException(168, getLocalizedResources(context, getAppContext())
                            .getString(StringIds.quotaExceededError, "Mega"));
                }
                connection.throwIfFailed(getAppContext());
            }
        } finally {
            // The connection from checkMegaSession is closed there. Only this method's own
            // connection is closed here.
            closeQuietly(connection);
        }
    }

    // Migrates stored settings from older app versions; returns true when an upgrade ran.
    public static boolean upgradeSettings(Context context, int currentVersion) {
        try {
            int lastVersion = getSettings(context).getVersionCode();
            if (lastVersion < currentVersion) {
                // The new version is stored before the migrations run, so a step that throws is
                // not retried on the next start.
                getSettings(context).setVersionCode(currentVersion, true);
                getPrefs(context).remove("server_check_day");
                // These three steps share one try. A failure skips the rest of this block, but not
                // the steps after it.
                try {
                    if (lastVersion < 163 && !getPrefs(context).contains("back_button_press")) {
                        // The old boolean setting defaulted to true, which maps to mode 1.
                        if (getPrefs(context).getBoolean("back_button_close_tab", true)) {
                            getPrefs(context).putInt("back_button_press", 1);
                            getSettings(context).setBackButtonPress(1);
                        } else {
                            getPrefs(context).putInt("back_button_press", 0);
                            getSettings(context).setBackButtonPress(0);
                        }
                    }
                    if (lastVersion < 143) {
                        int textSize = getPrefs(context).getInt("idm_pref_text_size_overlay");
                        if (textSize > 0) {
                            int textSizeDp = pxToDp(context, textSize);
                            getPrefs(context).putInt("idm_pref_text_size_overlay", textSizeDp);
                            getSettings(context).setOverlayTextSize(textSizeDp);
                        }
                    }
                    if (lastVersion < 137) {
                        String selectedTabs = getPrefs(context).getString("idm_pref_select_tabs");
                        if (!TextUtils.isEmpty(selectedTabs)) {
                            List<Integer> tabIndexes = parseIntList(selectedTabs);
                            if (tabIndexes.size() > 0) {
                                // The old selection held indexes into the former tab order. They
                                // are spread over the ten new positions. Tabs "1" and "10" are
                                // always on, and "4" and "5" always off.
                                List<TabItem> tabs = new ArrayList<>(10);
                                tabs.add(new TabItem("1", 0, true, null));
                                tabs.add(new TabItem("2", 1, tabIndexes.contains(Integer.valueOf(0)), null));
                                tabs.add(new TabItem("3", 2, tabIndexes.contains(Integer.valueOf(5)), null));
                                tabs.add(new TabItem("4", 3, false, null));
                                tabs.add(new TabItem("5", 4, false, null));
                                tabs.add(new TabItem("6", 5, tabIndexes.contains(Integer.valueOf(1)), null));
                                tabs.add(new TabItem("7", 6, tabIndexes.contains(Integer.valueOf(2)), null));
                                tabs.add(new TabItem("8", 7, tabIndexes.contains(Integer.valueOf(4)), null));
                                tabs.add(new TabItem("9", 8, tabIndexes.contains(Integer.valueOf(3)), null));
                                tabs.add(new TabItem("10", 9, true, null));
                                getSettings(context).setTabsJson(JsonHelper.getInstance().toJson(tabs), true);
                                // Old index 4 also turns on the extra tab.
                                getSettings(context).setExtraTabEnabled(tabIndexes.contains(4), true);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                if (lastVersion < 133) {
                    try {
                        deleteRecursive(getLegacyDataFile(context));
                    } catch (Throwable ignored) {}
                }
                if (lastVersion < 108) {
                    try {
                        String folder = getPrefs(context).getStringOrDefault("download_folder_new", null);
                        if (!TextUtils.isEmpty(folder)) {
                            String migratedFolder = migrateFolderPath(context, folder);
                            if (!folder.equals(migratedFolder)) {
                                getSettings(context).setDownloadFolder(migratedFolder);
                                getPrefs(context).putString("download_folder_new", migratedFolder);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                // This step and the one below have no try of their own. If one throws, the method
                // returns false even though the version code was already updated.
                if (lastVersion < 126) {
                    boolean customProgressBar = getPrefs(context).getBoolean("idm_pref_customize_progress_bar", false);
                    getSettings(context).setProgressBarStyle(customProgressBar ? 1 : 0);
                    getPrefs(context).putInt("idm_pref_customize_progress_bar", customProgressBar ? 1 : 0);
                }
                if (lastVersion < 130) {
                    // The hosts file is removed only when upgrading from versions 126 to 128.
                    if (lastVersion > 125 && lastVersion < 129) {
                        try {
                            deleteStorageFile(new StorageFile(context.getFilesDir(), "hosts-online.txt"));
                        } catch (Throwable ignored) {}
                    }
                    getPrefs(context).remove("remove_identifying_headers");
                }
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean isPlainDomainLabel(String label) {
        // Null, empty and the common TLDs in COMMON_TLDS are rejected. Any character that is not a
        // letter or digit, such as '-' or '.', also rejects the label.
        if (!isNullOrEmpty(label) && !COMMON_TLDS.contains(label)) {
            char[] chars = label.toCharArray();
            for (char c : chars) {
                if (!Character.isLetterOrDigit(c)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Keeps a file name within 230 bytes (or characters), preserving the extension where possible.
    public static String truncateFileName(String name) {
        try {
            if (TextUtils.isEmpty(name)) {
                return "";
            }
            // Because the sanitized value is assigned to name, a failure after this line returns
            // the sanitized, untrimmed name.
            name = sanitizeFileName(name);
            byte[] bytes = name.getBytes("UTF-8");
            int byteLength = bytes.length;
            int charLength = name.length();
            int maxBytes = 230;
            // The byte-based branch runs only for names with multi-byte characters that exceed 230
            // bytes. Single-byte names are cut by character count below.
            if (byteLength > charLength && bytes.length > 230) {
                int dotIndex = name.lastIndexOf('.');
                String extension = null;
                String baseName;
                if (dotIndex != -1) {
                    String dotExtension = name.substring(dotIndex);
                    byte[] extensionBytes = dotExtension.getBytes("UTF-8");
                    // The extension is kept only if it is shorter than 230 bytes. Otherwise the
                    // whole name is trimmed as one.
                    if (extensionBytes.length < 230) {
                        baseName = name.substring(0, dotIndex);
                        bytes = baseName.getBytes("UTF-8");
                        maxBytes = 230 - extensionBytes.length;
                        extension = dotExtension;
                    } else {
                        baseName = name;
                    }
                } else {
                    baseName = name;
                }
                // One character is dropped at a time until the UTF-8 bytes fit. For example, 100
                // three-byte characters plus ".mp4" (304 bytes) leave 226 bytes for the base, so
                // it is cut to 75 characters (225 bytes).
                for (; bytes.length > maxBytes; bytes = baseName.getBytes("UTF-8")) {
                    baseName = baseName.substring(0, baseName.length() - 1);
                }
                return TextUtils.isEmpty(extension) ? new String(bytes, "UTF-8") : new String(bytes, "UTF-8") + extension;
            }
            if (name.length() > 230) {
                int dotIndex = name.lastIndexOf('.');
                if (dotIndex == -1) {
                    return name.substring(0, 230);
                }
                String extension = name.substring(dotIndex);
                // An extension of 230 characters or more cannot be kept, so the plain first 230
                // characters are returned.
                if (extension.length() >= 230) {
                    return name.substring(0, 230);
                }
                String baseName = name.substring(0, dotIndex);
                int maxLength = 230 - extension.length();
                if (baseName.length() > maxLength) {
                    name = baseName.substring(0, maxLength) + extension;
                }
            }
        } catch (Throwable ignored) {}
        return name;
    }

    public static boolean fileExists(String path) {
        boolean exists = false;
        try {
            if (!TextUtils.isEmpty(path) && new StorageFile(path).exists()) {
                exists = true;
            }
        } catch (Throwable ignored) {}
        return exists;
    }

    public static boolean canInstallPackages(Context context) {
        // Before API 26, installs need no per-app permission, so this is always true there.
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        return context.getPackageManager().canRequestPackageInstalls();
    }

    public static boolean isWebsiteEnabled(String url) {
        boolean enabled = false;
        try {
            WebsiteSettingsInfo info = getWebsiteSettings(url);
            if (info != null) {
                // 0 and 1 are explicit off and on. Any other value is enabled only when the second
                // lookup finds an entry whose O() is 1.
                if (info.O() == 0) {
                    return false;
                }
                if (info.O() == 1) {
                    return true;
                }
                if (info.isEnabled()) {
                    WebsiteSettingsInfo parentInfo = websiteSettings.findSettings(info.getOrigin(), true);
                    if (parentInfo != null && parentInfo.O() == 1) {
                        enabled = true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return enabled;
    }

    public static boolean getVersionCode(Context context, String packageName, AtomicInteger versionCode) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            // 128 is PackageManager.GET_META_DATA. A missing package throws and returns false,
            // leaving versionCode unchanged.
            versionCode.set(context.getPackageManager().getPackageInfo(packageName, 128).versionCode);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static int pxToDp(Context context, int px) {
        return (int) ((px - 0.5F) / getDisplayMetrics(context).density);
    }

    public static boolean isBlankObject(Object value, boolean trim) {
        if (value == null) {
            return true;
        }
        try {
            return isNullOrEmpty(trim ? value.toString().trim() : value.toString());
        } catch (Exception ignored) {
            return true;
        }
    }

    public static boolean copyToClipboard(Context context, CharSequence text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
            // clearPrimaryClip exists only from API 28. On older versions, empty text is set as an
            // empty plain-text clip instead.
            if (TextUtils.isEmpty(text) && Build.VERSION.SDK_INT >= 28) {
                clipboard.clearPrimaryClip();
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("CPFROM1DM", cleanText(text)));
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isEmptyString(String str, boolean trim) {
        return str == null || (trim ? str.trim().length() == 0 : str.length() == 0);
    }

    /**
     * A null string throws NullPointerException.
     */
    public static int countChar(String str, char c) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    public static void copyFile(File source, File dest) throws IOException {
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new StorageFile(source).openInputStream();
                outputStream = new StorageFile(dest).openOutputStream();
                // The copy runs in 8 KB blocks. Both streams are closed even when the copy fails,
                // and the error is passed on through rethrow.
                byte[] buffer = new byte[8192];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public static boolean matchesDomain(String host, String domain) {
        // The leading dot keeps "notexample.com" from matching "example.com", while
        // "a.example.com" does match.
        return isSameIgnoreCase(host, domain) || endsWithIgnoreCase(host, "." + domain);
    }

    public static void copyFileByPath(String sourcePath, String destPath) throws IOException {
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new StorageFile(sourcePath).openInputStream();
                outputStream = new StorageFile(destPath).openOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public static int compareIgnoreCase(String a, String b) {
        // Null and empty compare as equal and sort before any non-empty string.
        if (isNullOrEmpty(a) && isNullOrEmpty(b)) {
            return 0;
        }
        if (isNullOrEmpty(a)) {
            return -1;
        }
        if (isNullOrEmpty(b)) {
            return 1;
        }
        return a.compareToIgnoreCase(b);
    }

    // Match types: EQ equals, S starts with, E ends with, C contains, P regex; an I suffix ignores case.
    public static boolean matchesRule(String text, String value, String matchType) {
        // An unknown match type returns false. P and PI use find(), so a match anywhere in the
        // text is enough. An invalid pattern throws PatternSyntaxException. A null text or value
        // throws.
        if (matchType.equals("EQ")) {
            if (text.equals(value)) {
                return true;
            }
        } else if (matchType.equals("S")) {
            if (text.startsWith(value)) {
                return true;
            }
        } else if (matchType.equals("E")) {
            if (text.endsWith(value)) {
                return true;
            }
        } else if (matchType.equals("C")) {
            if (text.contains(value)) {
                return true;
            }
        } else if (matchType.equals("P")) {
            if (Pattern.compile(value).matcher(text).find()) {
                return true;
            }
        } else if (matchType.equals("EQI")) {
            if (text.equalsIgnoreCase(value)) {
                return true;
            }
        } else if (matchType.equals("SI")) {
            if (text.toLowerCase().startsWith(value.toLowerCase())) {
                return true;
            }
        } else if (matchType.equals("EI")) {
            if (text.toLowerCase().endsWith(value.toLowerCase())) {
                return true;
            }
        } else if (matchType.equals("CI")) {
            if (text.toLowerCase().contains(value.toLowerCase())) {
                return true;
            }
        } else if (matchType.equals("PI") && Pattern.compile(value, Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return true;
        }
        return false;
    }

    public static boolean containsAnyIgnoreCase(String text, String... keywords) {
        String lowerText = text.toLowerCase();
        for (String keyword : keywords) {
            // Null or empty keywords are skipped, so an empty keyword never matches everything.
            if (!TextUtils.isEmpty(keyword) && lowerText.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.75 gives 27.5 + 0.5, which is 28 px.
        return (int) (dp * getDisplayMetrics(context).density + 0.5F);
    }
	public static final Set<String> defaultCategoryFolders = new HashSet<>(Arrays.asList(new String[]{".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"}));
	public static boolean vpnActive = false;
	public static final AtomicBoolean enabled = new AtomicBoolean(true);
	public static Pattern byteRangePattern = Pattern.compile(",? *" + "BYTERANGE" + " *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	public static Pattern ivPattern = Pattern.compile(",? *" + "IV" + " *[:|=] *0x(.*)", Pattern.CASE_INSENSITIVE);
	public static final Pattern themeUrlPattern = Pattern.compile("^((https?|idmtheme)://)?(www\\.)?theme-host.example/theme/id/([\\d]+)", Pattern.CASE_INSENSITIVE);
	public static Pattern namePattern = Pattern.compile(",? *" + "NAME" + " *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts METHOD or MEATHOD. The separator class [:|=] also allows a literal "|".
	 */
	public static Pattern methodPattern = Pattern.compile(",? *" + "MEA?THOD" + " *[:|=] *" + "AES-128", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the length and group 3 the optional offset: "EXT-X-BYTERANGE:1024@2048" gives
	 * 1024 and 2048.
	 */
	public static Pattern extByteRangePattern = Pattern.compile("EXT-X-BYTERANGE" + " *[:|=] *([0-9]+)([:|@]([0-9]+))?", Pattern.CASE_INSENSITIVE);
	public static Pattern audioPattern = Pattern.compile(",? *" + "AUDIO" + " *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Unlike the other patterns, this one is case-sensitive.
	 */
	public static Pattern extInfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
	/**
	 * Group 1 stops at the next "/". The final "." matches any character.
	 */
	public static Pattern chunkLinkPattern = Pattern.compile("/getChunkLink\\?chunkFile=([^/]+)-chunk-0.");
	public static final Map<String, String> stringMap = new HashMap<>();
	public static final Set<String> stringSet = new HashSet<>();
	public static final Map<String, Integer> integerMapA = new HashMap<>();
	public static final Map<String, Integer> integerMapB = new HashMap<>();
	public static final Map<String, Integer> integerMapC = new HashMap<>();
	public static final Map<String, StringPair> pairMap = new HashMap<>();
	public static final Map<String, String> stringMapA = new HashMap<>();
	public static final Map<String, String> stringMapB = new HashMap<>();
	public static AesUtility aesCipher;

	// Compares the rule value against the url, host or title, depending on the operator code.
	public static boolean matchesRule(String url, String host, String title, String value, String operator) {
		if (operator.equals("EQ")) {
			if (host.equals(value))
				return true;
		}else if (operator.equals("S")) {
			if (host.startsWith(value))
				return true;
		}else if (operator.equals("E")) {
			if (host.endsWith(value))
				return true;
		}else if (operator.equals("EQE")) {
			// EQE matches the domain and its subdomains: example.com matches a.example.com but not
			// badexample.com.
			if (host.equals(value))
				return true;
			else if (host.endsWith("." + value))
				return true;
		}else if (operator.equals("C")) {
			if (host.contains(value))
				return true;
		}else if (operator.equals("US")) {
			if (url.startsWith(value))
				return true;
		}else if (operator.equals("UP")) {
			// The value is compiled as a regex on every call, and a bad pattern throws. find()
			// matches anywhere in the url.
			if (Pattern.compile(value).matcher(url).find())
				return true;
		}else if (operator.equals("TEQ")) {
			if (title.equals(value))
				return true;
		}else if (operator.equals("TS")) {
			if (title.startsWith(value))
				return true;
		}else if (operator.equals("TE")) {
			if (title.endsWith(value))
				return true;
		}else if (operator.equals("TC")) {
            return title.contains(value);
        }

		// Unknown operator codes never match.
		return false;
	}

	public static boolean containsAnyChar(String text, Set<Character> chars) {
		for (int i = 0; i < text.length(); i++) {
			if (chars.contains(text.charAt(i)))
				return true;
		}
		return false;
	}

	public static CharSequence boldText(CharSequence text, int color) {
		return styleText(text, color, 0);
	}

	public static boolean isThemeUri(Uri uri) {
		try {
			return uri != null && themeUrlPattern.matcher(uri.toString()).find();
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Puts the link an incoming intent carries into its data: a shared text (EXTRA_TEXT) gives
	 * its first http(s) link when the intent has no data, or defaultUrl when none is found.
	 * keepText false drops the text extra once it was taken; trim true trims the data string.
	 */
	public static Intent sanitizeIntent(Intent intent, String defaultUrl, boolean keepText, boolean trim) {
		if (intent == null) {
			return null;
		}
		Uri data = intent.getData();
		if (data == null) {
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			String link = defaultUrl;
			if (text != null) {
				java.util.regex.Matcher m = android.util.Patterns.WEB_URL.matcher(text);
				while (m.find()) {
					if (m.group().toLowerCase(java.util.Locale.ROOT).startsWith("http")) {
						link = m.group();
						break;
					}
				}
				if (!keepText && link != null && !link.equals(defaultUrl)) {
					intent.removeExtra(Intent.EXTRA_TEXT);
				}
			}
			if (link != null) {
				intent.setData(Uri.parse(link));
			}
		} else if (trim) {
			intent.setData(Uri.parse(data.toString().trim()));
		}
		return intent;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable ignored) {}
		}
	}

	public static CharSequence colorText(CharSequence text, int color) {
		try {
			if (TextUtils.isEmpty(text)) {
				return text;
			}
			SpannableString spannable = new SpannableString(text);
			spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
			return spannable;
		} catch (Throwable ignored) {
			return text;
		}
	}

	public static CharSequence styleText(CharSequence text, int color, int sizeDp) {
		try {
			if (TextUtils.isEmpty(text)) {
				return text;
			}
			SpannableString spannable = new SpannableString(text);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);
			if (sizeDp > 0) {
				spannable.setSpan(new AbsoluteSizeSpan((int) dpToPx(sizeDp)), 0, spannable.length(), 0);
			}
			// A color of 0 means "no color", so a fully transparent color cannot be applied;
			// sizeDp of 0 or less adds no size span.
			if (color != 0) {
				spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
			}
			return spannable;
		} catch (Throwable ignored) {
			return text;
		}
	}

	public static boolean isM3u8Mime(String mimeType) {
		if (isNullOrEmpty(mimeType)) {
			return false;
		}
		// Exact, case-insensitive matches only, so a type carrying parameters such as "; charset="
		// is rejected.
		return mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl.audio") || mimeType.equalsIgnoreCase("application/x-mpegurl") 
		|| mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl") || mimeType.equalsIgnoreCase("video/x-mpegurl") || mimeType.equalsIgnoreCase("audio/x-mpegurl") 
		|| mimeType.equalsIgnoreCase("audio/mpegurl") || mimeType.equalsIgnoreCase("application/mpegurl") || mimeType.equalsIgnoreCase("application/octet-stream-m3u8");
	 }

	public static <T> List<T> concatLists(List<T> first, List<T> second) {
		List<T> result = new ArrayList<>(first.size() + second.size());
		result.addAll(first);
		result.addAll(second);
		return result;
	}

	public static void closeCursorQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Throwable ignored) {}
		}
	}

	public static void closeParserQuietly(XmlResourceParser xmlResourceParser) {
		if (xmlResourceParser != null) {
			try {
				xmlResourceParser.close();
			} catch (Throwable ignored) {}
		}
	}

	public static boolean isEnabled() {
		return enabled.get();
	}

	public static boolean isSameOrChildPath(String path, String parent) {
		// The "/" stops /a/bc counting as a child of /a. The parent must not end in "/".
		return path.equals(parent) || path.startsWith(parent + "/");
	}

	public static void deleteQuietly(File file) {
		if (file != null) {
			try {
				file.delete();
			} catch (Throwable ignored) {}
		}
	}

	public static void deleteQuietly(StorageFile file) {
		if (file != null) {
			deleteQuietly(file.getFile());
		}
	}

	/**
	 * The name a download from the browser is saved under: with numbered true a free name in its
	 * folder (name_1, name_2...), else its own name made safe.
	 */
	public static String resolveFileName(Context context, DownloadInfo info, boolean numbered) {
		return uniqueFileName(context, info, !numbered);
	}

	public static String getFileName(Context context, DownloadInfo info, boolean numbered) {
		return resolveFileName(context, info, numbered);
	}

	public static String resolveFilePath(Context context, DownloadInfo info, boolean numbered) {
		return resolveFileName(context, info, numbered);
	}

	public static String buildFileName(Context context, DownloadInfo info, boolean numbered) {
		return resolveFileName(context, info, numbered);
	}

	public static String createThreadInfos(Context context, DownloadInfo info, boolean numbered) {
		return resolveFileName(context, info, numbered);
	}

	/**
	 * The download keeps its name and writes over the file of that name: the file is deleted
	 * first when deleteExisting is true.
	 */
	public static void overwriteFile(Context context, DownloadInfo info, boolean deleteExisting) {
		info.setFileName(uniqueFileName(context, info, true));
		if (deleteExisting && !isBlank(info.getSavePath())) {
			deleteQuietly(new File(info.getSavePath(), info.getFileName()));
		}
	}

	/** Starts the download in the download service (restart: from its beginning). */
	public static void startDownload(Context context, DownloadInfo info, boolean restart) {
		idm.internet.download.manager.DownloadService.startDownload(context, info, restart);
	}

	/** The page text, as fetchHtml gives it (the grabber's name for it). */
	public static String fetchContent(String url, String cookies, String referer, boolean useProxy, int timeout,
			String userAgent, String method, String body, AtomicInteger responseCode, StringBuilder errorText,
			AtomicReference<BackgroundTask2> callRef, boolean nonRedirecting, Map<String, String> headers) {
		return fetchHtml(url, cookies, referer, useProxy, timeout, userAgent, method, body, responseCode, errorText, callRef, nonRedirecting, headers);
	}

	public static boolean isPartFile(String fileName) {
		String lowerCase = fileName.toLowerCase();
		if (lowerCase.endsWith(".dat")) {
			return true;
		}
		return lowerCase.endsWith(".p2p");
	}

	public static void deleteDownloadFile(String path) {
		try {
			if (!isNullOrEmpty(path)) {
				new StorageFile(path).delete();
			}
		} catch (Throwable ignored) {}
	}

	public static boolean isGifHeader(byte[] bytes) {
		try {
			// Only a 6-byte array encodes to 8 characters with no padding, so any other length
			// returns false.
			String encoded = Base64.encodeToString(bytes, 2);
			if ("R0lGODdh".equals(encoded)) {
				return true;
			}
			return "R0lGODlh".equals(encoded);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressLint("MissingPermission")
	public static void updateVpnState(Context context) {
		// Cleared first so that a stale true never outlives a call that finds no VPN.
		vpnActive = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean checkInterfaces = true;
			try {
				if (connectivityManager.getNetworkInfo(connectivityManager.getActiveNetwork()).getType() == ConnectivityManager.TYPE_VPN) {
					vpnActive = true;
					return;
				}
				// The active network was read and is not a VPN, so the interface scan runs only if
				// a per-network lookup below throws.
				checkInterfaces = false;
			} catch (Throwable ignored) {}
			for (Network network : connectivityManager.getAllNetworks()) {
				try {
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
					if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						vpnActive = true;
						return;
					}
				} catch (Throwable ignored) {
					checkInterfaces = true;
				}
			}
			if (!checkInterfaces) {
				return;
			}
		} catch (Throwable ignored) {
		}
		// Fall back to looking for an active tunnel interface.
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				try {
					String name = networkInterface.getName();
					if ((hasPrefix(name, "tun") || hasPrefix(name, "ppp") || hasPrefix(name, "pptp")) && networkInterface.isUp()) {
						vpnActive = true;
						return;
					}
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
	}

	public static void deleteChildFile(String folder, String name) {
		try {
			if (isNullOrEmpty(folder) || isNullOrEmpty(name)) {
				return;
			}
			new StorageFile(folder, name).delete();
		} catch (Throwable ignored) {}
	}

	public static void disableViews(View view, Map<View, Boolean> map) {
		// Records each view's prior state before disabling, depth-first. Calling this twice on the
		// same view overwrites the recorded state with false.
		map.put(view, view.isEnabled());
		view.setEnabled(false);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				disableViews(viewGroup.getChildAt(i), map);
			}
		}
	}

	public static boolean hasGoogleDriveCookies(Collection<String> hosts) {
		try {
			if (hosts != null && hosts.size() != 0) {
				for (String host : hosts) {
					// Only the first host in a Google Drive or Docs domain decides the result;
					// later hosts are not checked.
					if (TextUtils.isEmpty(host) || (!host.equals("googleusercontent.com") && !host.endsWith(".googleusercontent.com") && !host.equals("drive.google.com") && !host.endsWith(".drive.google.com") && !host.equals("docs.google.com") && !host.endsWith(".docs.google.com"))) {
						continue;
					}
					String cookies = getCookies(!host.equals("docs.google.com") && !host.endsWith(".docs.google.com") ? "https://drive.google.com" : "https://docs.google.com");
					// All three substrings must be present in the cookie string.
					return cookies != null && cookies.contains("SID=") && cookies.contains("SSID=") && cookies.contains("_Secure-");
				}
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	public static void deletePartsFiles(String path, String name) {
		try {
			if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
				return;
			}
			String lowerCase = name.toLowerCase();
			File parentFile = new File(path).getParentFile();
			// With path /a/b and name Movie.mp4, this deletes /a/b/.Movie.mp4.parts,
			// /a/b/.movie.mp4.parts, /a/.Movie.mp4.parts and /a/.movie.mp4.parts. An all-lowercase
			// name deletes only the two distinct files.
			if (name.equals(lowerCase)) {
				deleteChildFile(path, "." + name + ".parts");
				// A path with no parent, such as "/" or a bare name, stops after the same-folder
				// deletions.
				if (parentFile == null) {
					return;
				}
				path = parentFile.getAbsolutePath();
				name = "." + name + ".parts";
			} else {
				deleteChildFile(path, "." + name + ".parts");
				deleteChildFile(path, "." + lowerCase + ".parts");
				if (parentFile == null) {
					return;
				}
				path = parentFile.getAbsolutePath();
				deleteChildFile(path, "." + name + ".parts");
				name = "." + lowerCase + ".parts";
			}
			deleteChildFile(path, name);
		} catch (Throwable ignored) {}
	}

	// Decrypts the key data block by block; a 64-digit result is folded into a 128-bit key and an IV.
	public static StringPair decryptKeys(Context context, String key, String data) throws DownloadException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		List<Byte> decrypted = new ArrayList<>();
		// Converts URL-safe Base64 to the standard alphabet and drops commas before decoding; flag
		// 2 is NO_WRAP.
		byte[] encrypted = Base64.decode(data.replace("-", "+").replace("_", "/").replace(",", ""), 2);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(hexToBytes("00000000000000000000000000000000"));
		SecretKeySpec secretKeySpec = new SecretKeySpec(hexToBytes(key), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(2, secretKeySpec, ivParameterSpec);
		for (int i = 0; i < encrypted.length; i += 16) {
			for (byte b : cipher.doFinal(subBytes(encrypted, i, 16))) {
				decrypted.add(Byte.valueOf(b));
			}
		}
		String hex = toHexString(decrypted);
		// A 64-digit result (32 bytes) is split into quarters q0..q3. The key is (q0^q2)+(q1^q3)
		// and the IV is q2 padded with 16 zeros. For example, q0=00000000000000ff and
		// q2=0000000000000001 give 00000000000000fe. longValue may go negative, but %016x prints
		// the raw 64 bits, so no digits are lost.
		if (hex.length() == 64) {
			return new StringPair(String.format("%016x", Long.valueOf(new BigInteger(hex.substring(0, 16), 16).longValue() ^ new BigInteger(hex.substring(32, 48), 16).longValue())) + String.format("%016x", Long.valueOf(new BigInteger(hex.substring(16, 32), 16).longValue() ^ new BigInteger(hex.substring(48), 16).longValue())), hex.substring(32, 48) + "0000000000000000");
		} else if (hex.length() == 32) {
			return new StringPair(hex, "00000000000000000000000000000000");
		} else {
			throw new DownloadException(165, getLocalizedResources(context, getAppLocale()).getString(ResourceIds4.invalidKeyLength));
		}
	}


	public static String getSettingValue(String value) {
		// Created on first use and reused by later calls.
		if (aesCipher == null) {
			aesCipher = new AesUtility();
		}
		return aesCipher.decrypt(value);
	}
    /**
     * Captures the text after "format=mpd-time-csf" up to the first closing parenthesis, matched
     * without regard to case; the lazy group stops at the nearest ")".
     */
    public static final Pattern mpdTimePattern = Pattern.compile("\\(format=mpd-time-csf(.*?)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * The first group is greedy, so "#!a!b!c" gives group 1 "a!b" and group 2 "c"; input with
     * fewer than two "!" after "#" does not match.
     */
    public static final Pattern hashBangPattern = Pattern.compile("^#!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
    public static final SparseArray<StorageFile> storageFiles = new SparseArray<>();
    public static final Object scriptRulesLock = new Object();
    public static final Map<String, Integer> integerValues = new LinkedHashMap<>();
    public static final Map<String, String> stringValues = new HashMap<>();
    public static final Map<String, StringPair> stringPairs = new HashMap<>();
    public static final Map<String, String> defaultValues = new HashMap<>();
    public static final Set<String> folderNames = new HashSet<>(Arrays.asList(
            ".hidden", "General", "Compressed", "Documents", "Music",
            "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));
    public static String cachedScript = null;
    /**
     * Ids handed out from this counter start at 1.
     */
    public static final AtomicInteger nextId = new AtomicInteger(1);
    public static String pendingScript = null;
    public static Long pendingLength = null;
    public static Map<String, List<ScriptRule>> scriptRules;
    public static Boolean cachedFlag = null;
    public static final LockedMap<String, StringPair> pairCache = new LockedMap<>();
    public static final LockedMap<String, StringPair> pairCache2 = new LockedMap<>();
    public static final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    public static final SimpleDateFormat dateTimeFormat24 = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    public static final SimpleDateFormat dateTimeFormat12 = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    public static final SimpleDateFormat dateTimeSecFormat24 = new SimpleDateFormat("MMM dd, yyyy HH:mm ss");
    public static final SimpleDateFormat dateTimeSecFormat12 = new SimpleDateFormat("MMM dd, yyyy hh:mm ss a");
    public static final Map<String, String> extraHeaders = new HashMap<>();

    /**
     * Returns a Base64 token for the host, or "" when the host is blank, nothing yields one, or
     * anything throws. A response counts as a token only when it is exactly 16 bytes; NO_WRAP
     * encoding makes that 24 characters ending in "==". Each success is cached per host, so later
     * calls for that host skip every request.
     */
    public static String resolveToken(IndexedRecord<Map<String, String>, Boolean> task, String host, String tokenPath, String userAgent, String referer, String cookie, String folder, String name, String extraPath, boolean useExtra, AtomicInteger retryCounter, AtomicReference<BackgroundTask2> tokenTaskRef, Map<String, String> tokenCache, Map<String, String> fallbackHeaders) {
        try {
            if (!isBlank(host)) {
                // Return cached token if available
                if (tokenCache.containsKey(host))
                    return tokenCache.get(host);
                // resolve authorization token
                if (task.getState()) {
                    // The state is cleared before any request, so the credential variants below
                    // run at most once per task; a later call takes the else branch, even when
                    // this attempt fails.
                    task.setState(false);
                    // Only when requestBytes sets this flag are the credentials from readAuthValue
                    // tried.
                    AtomicBoolean found = new AtomicBoolean(false);
                    byte[] bytes = requestBytes(found, host, tokenPath, userAgent, referer, cookie, folder, name, useExtra, retryCounter, tokenTaskRef, fallbackHeaders);
                    // use token if found
                    if (bytes != null && bytes.length == 16) {
                        String token = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        tokenCache.put(host, token);
                        return token;
                    }
                    // try other possible headers
                    else if (found.get()) {
                        String authValue = readAuthValue(host);
                        if (!TextUtils.isEmpty(authValue)) {
                            HashMap<String, String> headers = new HashMap<>(2);
                            // Each ";"-separated entry must split into exactly two parts on "=",
                            // so "k=v" is used while "k" or "k=v=w" is skipped. An empty value
                            // after trimming is also skipped.
                            for (String auth : authValue.split(";")) {
                                // loop through the auth value
                                auth = auth.trim();
                                String[] parts = auth.split("=");
                                if (parts.length == 2) {
                                    String credential = parts[1].trim();
                                    if (credential.length() != 0) {
                                        // Cleared before each attempt so only the scheme being
                                        // tried is sent, under both Authorization and
                                        // X-Authorization.
                                        headers.clear();
                                        auth = "Bearer " + credential;
                                        headers.put("Authorization", auth);
                                        headers.put("X-Authorization", auth);
                                        // try with normal bearer token authorization header
                                        bytes = requestBytes(null, host, tokenPath, userAgent, referer, cookie, folder, extraPath, useExtra, retryCounter, tokenTaskRef, headers);
                                        // use token if found
                                        if (bytes != null && bytes.length == 16) {
                                            // The working headers are stored on the task so the
                                            // else branch of a later call sends them again.
                                            task.getHeaders().putAll(headers);
                                            String token = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                            tokenCache.put(host, token);
                                            return token;
                                        }
                                        headers.clear();
                                        auth = "Token " + credential;
                                        headers.put("Authorization", auth);
                                        headers.put("X-Authorization", auth);
                                        // try with token authorization header
                                        bytes = requestBytes(null, host, tokenPath, userAgent, referer, cookie, folder, extraPath, useExtra, retryCounter, tokenTaskRef, headers);
                                        // use token if found
                                        if (bytes != null && bytes.length == 16) {
                                            task.getHeaders().putAll(headers);
                                            String token = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                            tokenCache.put(host, token);
                                            return token;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // try again with extraPath if it differs from name
                    if (!TextUtils.isEmpty(extraPath) && !sameHost(name, extraPath)) {
                        bytes = requestBytes(null, host, tokenPath, userAgent, referer, cookie, folder, extraPath, useExtra, retryCounter, tokenTaskRef, fallbackHeaders);
                        if (bytes != null && bytes.length == 16) {
                            String token = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            tokenCache.put(host, token);
                            return token;
                        }
                    }
                } else {
                    // Fallback without token resolution
                    // Try with prebuilt header map
                    byte[] bytes = requestBytes(null, host, tokenPath, userAgent, referer, cookie, folder, name, useExtra, retryCounter, tokenTaskRef, task.getHeaders() != null && task.getHeaders().size() > 0? task.getHeaders() : fallbackHeaders);
                    if (bytes != null && bytes.length == 16) {
                        // use token if found
                        String token = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        tokenCache.put(host, token);
                        return token;
                    }
                    // try again with extraPath if it differs from name
                    if (!TextUtils.isEmpty(extraPath) && !sameHost(name, extraPath)) {
                        bytes = requestBytes(null, host, tokenPath, userAgent, referer, cookie, folder, extraPath, useExtra, retryCounter, tokenTaskRef, task.getHeaders() != null && task.getHeaders().size() > 0? task.getHeaders() : fallbackHeaders);
                        if (bytes != null && bytes.length == 16) {
                            String token = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            tokenCache.put(host, token);
                            return token;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    public static <T> T firstNonNull(T first, T second) {
        if (first == null) {
            return second;
        }

        return first;
    }

    public static String normalizeMagnet(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase();
        for (String prefix : MAGNET_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return "magnet:?" + trimmed.substring(prefix.length());
            }
        }
        return trimmed;
    }

    /**
     * A path that is not a directory is added as is, even if nothing exists there. A directory
     * whose listing fails adds nothing, and entries that are neither files nor directories are
     * skipped.
     */
    public static void collectFilePaths(File path, List<String> filePaths) {
        if (!path.isDirectory()) {
            filePaths.add(path.getAbsolutePath());
            return;
        }
        File[] children = path.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isFile()) {
                filePaths.add(child.getAbsolutePath());
            } else if (child.isDirectory()) {
                collectFilePaths(child, filePaths);
            }
        }
    }

    /**
     * Gives "" rather than null when every argument is null or empty, or when none are passed.
     */
    public static CharSequence firstNotEmpty(CharSequence... texts) {
        for (CharSequence t : texts) {
            if (!TextUtils.isEmpty(t)) return t;
        }

        return "";
    }

    /**
     * Returns the first ";"-part that is not a charset parameter: "Text/HTML; charset=UTF-8" gives
     * "text/html". When every part is a charset parameter, the whole lower-cased string comes
     * back.
     */
    public static String normalizeContentType(String contentType) {
        if (isBlank(contentType))
            return "";
        contentType = contentType.trim().toLowerCase();
        if (!contentType.contains(";"))
            return contentType;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (!part.contains("charset") || !part.contains("="))
                return part;
        }
        return contentType;
    }

    /**
     * The map is cleared first, so null or unreadable JSON leaves it empty. Unlike the string
     * maps, an empty JSON object adds no marker entry here.
     */
    public static void loadIntegerMap(JsonHelper holderBox, final String json) {
        try {
            integerValues.clear();
            if (json == null) return;
            Map<String, Integer> map = holderBox.fromJson(json, new TypeToken<Map<String,Integer>>(){}.getType());
            if (map != null) {
                integerValues.putAll(map);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Accepts the two exact hosts or any subdomain; the leading dot in the suffix keeps a host
     * like "xpinterest.com" out.
     */
    public static boolean isPinterestUrl(String url) {
        String domain = extractHost(url);
        return !TextUtils.isEmpty(domain) &&
                (domain.equals("pinterest.com") || domain.equals("pin.it") ||
                        domain.endsWith(".pinterest.com"));
    }

    /**
     * Each sub-string is wrapped in <b> tags and passed as a format argument to the main string,
     * which is then parsed as HTML. With no sub-ids the main string is used without formatting.
     */
    public static CharSequence getHtmlString(Context context, int id, int... subIds)
    {
        String message;

        if (subIds == null || subIds.length == 0) {
            message = context.getString(id);
        } else {
            Object[] args = new Object[subIds.length];
            for (int i = 0; i < subIds.length; i++) {
                args[i] = "<b>" + context.getString(subIds[i]) + "</b>";
            }
            message = context.getString(id, args);
        }

        return Html.fromHtml(message);
    }

    /**
     * Cleared first, so null or unreadable JSON leaves the map empty.
     */
    public static void loadStringPairMap(JsonHelper holderBox, final String json) {
        try {
            stringPairs.clear();
            if (json == null) return;
            Map<String, StringPair> map = holderBox.fromJson(json, new TypeToken<Map<String,StringPair>>(){}.getType());
            if (map != null) {
                // An empty map is kept as a single EMPTY marker entry
                if (map.size() == 0)
                    stringPairs.put("EMPTY", new StringPair("", ""));
                else stringPairs.putAll(map);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Cuts at the first '?': "a/b?x=1#f" gives "a/b". Null or blank input comes back unchanged.
     */
    public static String stripQuery(String url) {
        if (isBlank(url)) return url;
        if (url.contains("?")) {
            return url.substring(0, url.indexOf('?'));
        }
        return url;
    }

    /**
     * Cleared first, so null or unreadable JSON leaves the map empty.
     */
    public static void loadStringMap(JsonHelper holderBox, final String json) {
        try {
            stringValues.clear();
            if (json == null) return;
            Map<String, String> map = holderBox.fromJson(json, new TypeToken<Map<String,String>>(){}.getType());
            if (map != null) {
                // An empty map is kept as a single EMPTY marker entry
                if (map.size() == 0)
                    stringValues.put("EMPTY", "");
                else stringValues.putAll(map);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * A missing half still keeps the colon: ("user", "pw") gives "Basic dXNlcjpwdw==", and
     * ("user", "") encodes "user:". Only when both are empty is null returned. The bytes come from
     * the platform default charset.
     */
    public static String basicAuth(String userName, String password) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            return "Basic " +
                    Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
        }
        if (!TextUtils.isEmpty(userName)) {
            return "Basic " +
                    Base64.encodeToString((userName + ":").getBytes(), Base64.NO_WRAP);
        }
        if (!TextUtils.isEmpty(password)) {
            return "Basic " +
                    Base64.encodeToString((":" + password).getBytes(), Base64.NO_WRAP);
        }

        return null;
    }

    /**
     * size 3 gives query + " in(?,?,?)". For size 0 or less the result is "", dropping the query
     * too.
     */
    public static String placeholders(String query, int size) {
        if (size > 0) {
            StringBuilder builder = new StringBuilder(query);
            builder.append(" in(?");
            for (int i = 1; i < size; i++) builder.append(",?");
            builder.append(")");
            return builder.toString();
        }

        return "";
    }

    /**
     * Zero or negative times and any formatting error give "N/A". The device's 24-hour setting
     * picks the clock style, and highPrecision adds seconds after a space.
     */
    public static String formatDate(long when, final boolean highPrecision) {
        if (when <= 0) {
            return "N/A";
        }
        try {
            Date date = new Date(when);
            SimpleDateFormat dateFormat;

            if (DateFormat.is24HourFormat(getAppContext())) {
                if (highPrecision) {
                    dateFormat = dateTimeSecFormat24;
                } else {
                    dateFormat = dateTimeFormat24;
                }
            } else {
                if (highPrecision) {
                    dateFormat = dateTimeSecFormat12;
                } else {
                    dateFormat = dateTimeFormat12;
                }
            }

            return dateFormat.format(date);
        } catch (Exception ignored) {
            return "N/A";
        }
    }

    /**
     * Adds ".gz" for gzip and ".zip" for deflate unless the name already ends that way in any
     * case; other encodings leave it as is. name must be non-null for those two encodings.
     */
    public static String encodedName(String encoding, String name) {
        if ("gzip".equalsIgnoreCase(encoding)) {
            if (!name.toLowerCase().endsWith(".gz"))
                name += ".gz";
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            if (!name.toLowerCase().endsWith(".zip"))
                name += ".zip";
        }

        return name;
    }

    public static int getAccentColor(Context context)
    {
        return getAccentColor(context, new AtomicBoolean());
    }
    
    /**
     * found is only ever set to true here, never reset, so pass a fresh flag to learn whether the
     * scheme supplied a color.
     */
    public static int getAccentColor(Context context, AtomicBoolean found)
    {
        Integer color = getColorScheme(context).getAccentColor();
        if (color != null) {
            found.set(true);
            return color;
        }
        return Color.parseColor("#8CA638");
    }

    /**
     * The result is never negative; 0 means unknown. If reading Content-Length throws, the range
     * headers are not checked at all.
     */
    public static long contentLength(HttpResponse2 con, boolean isRangeRequest) {
        long cLength = 0;
        try {
            cLength = parseLong(con.getHeader("Content-Length"), 0);
        }
        catch (Throwable ignored1) {
            return cLength <= 0? 0:cLength;
        }
        // If this is a range requests or partial content
        // then get original size from content range header
        if (isRangeRequest) {
            try {
                String value = con.getHeader("Content-Range");
                if (!isBlank(value) && value.contains("/")) {
                    // The total follows the last '/': "bytes 0-99/1000" gives 1000, which replaces
                    // Content-Length when that is missing or smaller.
                    int pos = value.lastIndexOf('/');
                    value = value.substring(pos + 1);
                    long len = parseLong(value, 0);
                    if (cLength <= 0 || len > cLength) {
                        cLength = len;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Without any length header, fall back to the X-TTDB-L header
        try {
            // X-TTDB-L is read only when both standard headers are absent and no length has been
            // found.
            if (con.getHeader("Content-Length") == null &&
                    con.getHeader("Content-Range") == null && cLength <= 0) {
                cLength = parseLong(con.getHeader("X-TTDB-L"), 0);
            }
        }
        catch (Throwable ignored) {}

        return cLength <= 0? 0:cLength;
    }

    /**
     * sizeAlternate is used only when size gives no positive value: ("", "bytes 0-0/2048") gives
     * 2048. The result is never negative.
     */
    public static long rangeLength(final String size, final String sizeAlternate) {
        long downloadSize = 0;

        try {
            downloadSize = parseLong(size, 0);
            if (downloadSize <= 0 && !isBlank(sizeAlternate) && sizeAlternate.contains("/")) {
                downloadSize = parseLong(sizeAlternate.substring(sizeAlternate.lastIndexOf('/') + 1), 0);
            }
        } catch (Throwable ignored) {}

        return downloadSize <= 0? 0:downloadSize;
    }

    public static String getHighlightHex(Context context)
    {
        Integer color = getColorScheme(context).getHighlightColor();
        if (color != null) {
            // The mask drops alpha and %06X pads with zeros: 0xFF0000FF gives "#0000FF".
            return String.format("#%06X", (0xFFFFFF & color));
        }

        return "#F46C36";
    }

    public static String getErrorHex(Context context)
    {
        Integer color = getColorScheme(context).getHighlightColor();
        if (color != null) {
            return String.format("#%06X", (0xFFFFFF & color));
        }

        return "#FF0000";
    }

    /**
     * The cached script is read once and re-read only on reload. A stored preference value
     * replaces the built-in script, and the value "DISABLE" turns it into "".
     */
    public static String getInjectedScript(boolean reload) {
        if (cachedScript == null || reload) {
            // The script marks the document with logAnchorOrImageHitEvent, so injecting it again
            // into the same page adds no second set of listeners. Pointer-down reports the image
            // under the pointer, with empty values when none is found or an error occurs; a click
            // on an anchor reports its link with the last argument true.
            cachedScript = PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .getString("cpjce",
                            "(function() {" +
                                    "if (typeof document.logAnchorOrImageHitEvent !== 'undefined' " +
                                            "&& document.logAnchorOrImageHitEvent !== null) return;" +
                                    "document.addEventListener((window.PointerEvent ? 'pointerdown' : 'mousedown'), function(ev) {" +
                                        "try {" +
                                            "if (ev.target.tagName.toUpperCase() === 'IMG') {" +
                                                "var url = '';" +
                                                "var title = ev.target.alt;" +
                                                "if (ev.target.parentElement.tagName.toUpperCase() === 'A') {" +
                                                    "url = ev.target.parentElement.href;" +
                                                    "if (title === null || title.length === 0) {" +
                                                        "title = ev.target.parentElement.innerText;" +
                                                    "}" +
                                                "}" +
                                                "window.JSInterface.logAnchorOrImageHit(window.location.href, url, ev.target.src, '', title, false);" +
                                            "} else {" +
                                                "var img = null;" +
                                                "var style = '';" +
                                                "if (ev.target.tagName.toUpperCase() === 'I') {" +
                                                    "style = ev.target.getAttribute('style');" +
                                                    "if (style !== null && style.indexOf('url(') !== -1) img = ev.target;else {" +
                                                    "style = '';}" +
                                                "}" +
                                                "if (img === null) {" +
                                                    "var images = ev.target.querySelectorAll('img, i[style*=\"url(\"]');" +
                                                    "if (images.length === 0) {" +
                                                        "style = ev.target.getAttribute('style');" +
                                                        "if (style !== null && style.indexOf('url(') !== -1) img = ev.target;else {" +
                                                        "style = '';}" +
                                                        "if (img === null) {" +
                                                            "if (images.length === 0) images = ev.target.querySelectorAll('[style*=\"background-image: url(\"]');" +
                                                            "if (images.length === 0) images = ev.target.parentElement.querySelectorAll('img, i[style*=\"url(\"]');" +
                                                            "if (images.length === 0) images = ev.target.parentElement.querySelectorAll('[style*=\"background-image: url(\"]');" +
                                                        "}" +
                                                    "}" +
                                                    "if(images.length > 1) {" +
                                                        "var temp = new Array();" +
                                                        "for (var i in images) {" +
                                                            "var im = images[i];" +
                                                            "if(typeof im.offsetParent !== 'undefined' && im.offsetParent !== null) {" +
                                                                "temp.push(im);" +
                                                            "}" +
                                                        "}" +
                                                        "images = temp;" +
                                                    "}" +
                                                    "var domain = window.location.hostname.toLowerCase();" +
                                                    "var limit = (domain === 'imdb.com' || domain.lastIndexOf('.imdb.com') != -1) ? 2 : 1;" +
                                                    "if (images.length <= limit && images[0].clientWidth > 100 && images[0].clientHeight > 100) img = images[0];" +
                                                "}" +
                                                "if (img !== null) {" +
                                                    "var src = '';" +
                                                    "var url = '';" +
                                                    "var title = '';" +
                                                    "if (img.tagName.toUpperCase() === 'IMG') {" +
                                                        "src = img.src;" +
                                                        "title = img.alt;" +
                                                    "} else if (style === null || style.length === 0) {" +
                                                        "style = img.getAttribute('style');" +
                                                    "}" +
                                                    "if (img.parentElement.tagName.toUpperCase() === 'A') {" +
                                                        "url = img.parentElement.href;" +
                                                        "if (title === null || title.length === 0) {" +
                                                            "title = img.parentElement.innerText;" +
                                                        "}" +
                                                    "}" +
                                        "window.JSInterface.logAnchorOrImageHit(window.location.href, url, src, style, title, false);" +
                                                "} else {" +
                                        "window.JSInterface.logAnchorOrImageHit('', '', '', '', '', false);" +
                                                "}" +
                                            "}" +
                                        "} catch (err) {" +
                                            "try {" +
                        "window.JSInterface.logAnchorOrImageHit('', '', '', '', '', false);" +
                                            "} catch (err2) {}" +
                                        "}" +
                                    "}, false);" +
                                    "document.addEventListener('click', function(ev) {" +
                                        "if (ev.target.tagName.toUpperCase() === 'A') {" +
                    "window.JSInterface.logAnchorOrImageHit(window.location.href, ev.target.href, '', '', '', true);" +
                                        "}" +
                                    "}, false);" +
                                    "document.logAnchorOrImageHitEvent = 1;" +
                            "})();");
            if ("DISABLE".equals(cachedScript)) cachedScript = "";
        }

        return cachedScript;
    }

    /**
     * Cleared first, so null or unreadable JSON leaves the map empty.
     */
    public static void loadDefaultStrings(JsonHelper holderBox, final String json)
    {
        try {
            defaultValues.clear();
            if (json == null) return;
            Map<String, String> map = holderBox.fromJson(json, new TypeToken<Map<String,String>>(){}.getType());
            if (map != null) {
                // An empty map is kept as a single EMPTY marker entry
                if (map.size() == 0)
                    defaultValues.put("EMPTY", "");
                else defaultValues.putAll(map);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public static String getAccentHex(Context context)
    {
        Integer color = getColorScheme(context).getAccentColor();
        if (color != null) {
            return String.format("#%06X", (0xFFFFFF & color));
        }

        return "#8CA638";
    }

    public static String getCompleteHex(Context context)
    {
        Integer color = getColorScheme(context).getAccentColor();
        if (color != null) {
            return String.format("#%06X", (0xFFFFFF & color));
        }

        return "#006400";
    }

    public static int getHighlightColor(Context context)
    {
     return getHighlightColor(context, new AtomicBoolean());
    }

    /**
     * The old map is cleared in place before the new one is loaded, so any caller still holding
     * the previous reference sees it empty.
     */
    public static void reloadScriptRules(boolean reload) {
        if (scriptRules == null || reload) {
            synchronized (scriptRulesLock) {
                if (scriptRules != null) scriptRules.clear();
                scriptRules = DownloadDatabase.getInstance(
                        getAppContext()).loadScriptRules();
            }
        }
    }

    /**
     * As with the accent color, found is only set to true, so pass a fresh flag.
     */
    public static int getHighlightColor(Context context, AtomicBoolean found)
    {
        Integer color = getColorScheme(context).getHighlightColor();
        if (color != null) {
            found.set(true);
            return color;
        }
        return Color.parseColor("#F46C36");
    }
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
    public static final AtomicBoolean cacheEnabled = new AtomicBoolean(true);
    public static final Map<String, Integer> typeCodes = new LinkedHashMap<>();
    public static final Set<String> seenKeys = new HashSet<>();
    public static final Set<String> reservedFolderNames = new HashSet<>(Arrays.asList(
            ".hidden", "General", "Compressed", "Documents", "Music", "Videos",
            "Photos", "Programs", "Torrents", "Subtitles", "Others"));
    public static Long cachedUserHandle = null;
    public static final Pattern fileLinkPattern = Pattern.compile("^#F!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern folderLinkPattern = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern folderFilePattern = Pattern.compile("^folder/(.*)#(.*)/folder/(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Starts at a random non-positive value; each buildApiUrl call takes the next number as the
     * request id.
     */
    public static final AtomicLong requestCounter = new AtomicLong((long) -Math.floor(Math.random() * 4.294967296E09));


    /**
     * Lists the files behind a shared folder link, or only those under one subfolder when the link
     * names one. Returns null when the link is not recognized or the request fails without a 509
     * status. Otherwise it returns a list, which may be empty.
     */
    public static List<FileEntry> fetchFiles(
            final Context context,
            final String link,
            final boolean dryRun,
            final AtomicReference<BackgroundTask> backgroundTask) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        ApiResponse response = null;
        String folderId = null;
        String fileKey = null;
        String fileId = null;
        try {
            final String normalizedLink = removeScheme(link);
            final String rawPath = normalizedLink.substring(normalizedLink.indexOf("/") + 1);
            final String path = cleanPath(rawPath, "/");
            // Order matters: the folder-with-file pattern is tried first, since the plain folder
            // pattern would also match such a path and take the "/folder/..." tail as part of the
            // key.
            final Matcher matcher1 = folderFilePattern.matcher(path);
            if (matcher1.find()) {
                folderId = matcher1.group(1);
                fileKey = unpackKey(matcher1.group(2));
                fileId = matcher1.group(3);
            } else {
                final Matcher matcher2 = folderLinkPattern.matcher(path);
                if (matcher2.find()) {
                    folderId = matcher2.group(1);
                    fileKey = unpackKey(matcher2.group(2));
                } else {
                    final Matcher matcher3 = fileLinkPattern.matcher(path);
                    if (matcher3.find()) {
                        folderId = matcher3.group(1);
                        fileKey = unpackKey(matcher3.group(2));
                    }
                }
            }
            // A link that matches no pattern gives null, not an error; a matched link with an
            // empty key gives error 164.
            if (TextUtils.isEmpty(folderId)) {
                return null;
            }
            if (TextUtils.isEmpty(fileKey)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_164);
                throw new ApiException(164, resource);
            }

            String masterKey;
            try {
                // Turns URL-safe Base64 back into standard Base64 ('-' to '+', '_' to '/', commas
                // dropped) before decoding.
                masterKey = toHexString(Base64.decode(fileKey.replace("-", "+").replace("_", "/").replace(",", ""), Base64.NO_WRAP)).trim();
                // Hex length 32 is a 16-byte key, and 64 is a 32-byte key. Chars 0-15 are XORed
                // with 32-47, and 16-31 with 48-63. "%016x" keeps leading zeros, so the folded key
                // is always 32 hex chars.
                if (masterKey.length() == 64) {
                    // A 256-bit key is folded into 128 bits by XORing its halves.
                    masterKey = String.format("%016x", new BigInteger(masterKey.substring(0, 16), 16).longValue() ^ new BigInteger(masterKey.substring(32, 48), 16).longValue())
                            + String.format("%016x", new BigInteger(masterKey.substring(16, 32), 16).longValue() ^ new BigInteger(masterKey.substring(48), 16).longValue());
                } else if (masterKey.length() != 32) {
                    // Any other length, like a failed decode, ends in error 165 below.
                    masterKey = null;
                }
            } catch (Throwable e) {
                masterKey = null;
            }
            if (masterKey == null) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_165);
                throw new ApiException(165, resource);
            }

            final JSONObject data = new JSONObject();
            data.put("a", "f");
            data.put("c", "1");
            data.put("r", "1");
            data.put("ca", "1");
            response = postRequest(buildApiUrl(context, "n=" + folderId), data, dryRun, backgroundTask);
            if (!response.isSuccessful()) {
                if (response.getStatusCode() == 509) {
                    final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_168, "Mega");
                    throw new ApiException(168, resource);
                }
                response.attachSession(userHandle());
                return null;
            }

            String json = readResponse(response, false, true);
            final String status = parseStatus(json);
            boolean retry = false;
            if ("-15".equals(status)) {
                // Marks the session "E", so buildApiUrl refuses every later request with the same
                // error 166.
                sessionFor(userHandle()).setState("E");
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_166, "Mega");
                throw new ApiException(166, resource);
            } else if ("-16".equals(status)) {
                retry = true;
            } else if ("-17".equals(status)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_168, "Mega");
                throw new ApiException(168, resource);
            } else if ("-9".equals(status)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_121);
                throw new ApiException(121, resource);
            } else if (isErrorCode(status)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_169);
                throw new ApiException(169, resource);
            }

            if (retry) {
                retryLogin(context, dryRun, backgroundTask);
            }

            final JSONObject wrapper = new JSONArray(json).getJSONObject(0);
            final JSONArray files = wrapper.getJSONArray("f");
            final Map<String, String> folderTree = new HashMap<>(files.length());
            // Null means the whole folder is wanted. Otherwise it starts with the subfolder handle
            // and gains each descendant folder handle in the loop below.
            final Set<String> allowedIds = TextUtils.isEmpty(fileId) ? null : new HashSet<>(Collections.singletonList(fileId));

            // Folders only. Paths and the allowed set both rely on a parent appearing in the array
            // before its children. A child seen first gets only its own name, and under a
            // subfolder link it is skipped.
            for (int i = 0; i < files.length(); i++) {
                final JSONObject object = files.getJSONObject(i);
                final boolean isFolder = object.getString("t").equals("1");
                if (isFolder) {
                    final String objKey = object.getString("k");
                    final String nodeKey = deriveKeyPair(context, masterKey, objKey.substring(objKey.indexOf(':') + 1)).getKey();
                    final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    // NoPadding means the attribute data must be a whole number of 16-byte blocks,
                    // or doFinal throws. trim() then also removes trailing NUL characters, because
                    // it drops everything up to U+0020.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(nodeKey), "AES"), new IvParameterSpec(hexToBytes("00000000000000000000000000000000")));
                    String attributes = new String(cipher.doFinal(Base64.decode(object.getString("a").replace("-", "+").replace("_", "/").replace(",", ""), Base64.NO_WRAP)), "UTF-8").trim();
                    // The attribute JSON is stored behind a "MEGA" prefix, which is cut off before
                    // parsing.
                    if (attributes.startsWith("MEGA")) {
                        attributes = attributes.substring(4);
                    }
                    final String folderName = decodeFileName(new JSONObject(attributes).getString("n"));
                    final String parent = folderTree.get(object.getString("p"));
                    final String handle = object.getString("h");
                    folderTree.put(handle, (TextUtils.isEmpty(parent) ? folderName : parent + "/" + folderName));
                    if (allowedIds == null) {
                        continue;
                    }
                    // A folder is kept if it is the requested subfolder or its parent was already
                    // kept.
                    if (!handle.equals(fileId)) {
                        if (!allowedIds.contains(object.getString("p"))) {
                            continue;
                        }
                    }
                    allowedIds.add(handle);
                }
            }

            final List<FileEntry> linkList = new ArrayList<>(files.length());
            // Files only. Under a subfolder link, a file is kept only when its parent folder is in
            // the allowed set.
            for (int i = 0; i < files.length(); i++) {
                final JSONObject object = files.getJSONObject(i);
                final boolean isFile = object.getString("t").equals("0");
                if (isFile) {
                    if (allowedIds != null) {
                        if (!allowedIds.contains(object.getString("p"))) {
                            continue;
                        }
                    }
                    // Each file link reuses the folder id and key and adds the file's own handle.
                    final String url = "https://" + hostOf(link) + "/folder/" + folderId + "#" + fileKey + "/file/" + object.getString("h");
                    final String objKey = object.getString("k");
                    final StringPair keys = deriveKeyPair(context, masterKey, objKey.substring(objKey.indexOf(':') + 1));
                    final String nodeKey = keys.getKey();
                    final String counter = keys.getValue();
                    final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(nodeKey), "AES"), new IvParameterSpec(hexToBytes("00000000000000000000000000000000")));
                    String attributes = new String(cipher.doFinal(Base64.decode(object.getString("a").replace("-", "+").replace("_", "/").replace(",", ""), Base64.NO_WRAP)), "UTF-8").trim();
                    if (attributes.startsWith("MEGA")) {
                        attributes = attributes.substring(4);
                    }
    
                    final JSONObject json2 = new JSONObject(attributes);
                    final String name = json2.getString("n");
                    // Null when the parent folder was not recorded in the first pass.
                    String path2 = folderTree.get(object.getString("p"));
                    final long size = object.getLong("s");
                    final FileEntry parsed = new FileEntry(url, 
                    null,
                    path2, name, size, nodeKey, counter);
                    linkList.add(parsed);
                }
            }
            return linkList;
        } finally {
            // Runs on every exit, including exceptions. The response is still null if the method
            // failed before the request was sent.
            releaseResponse(response);
        }
    }

    // ----- the add-download screen (Downloader) and the folder picker (MegaFolderDialog) -----

    /**
     * The media entries of a link the browser probed (IDMDownloadListener): parseMediaList over
     * the answer, with the answer's user agent (else the browser's), the download's file name
     * and its extra header lines.
     */
    public static List<DownloadTask3> fetchTasks(boolean isMedia, boolean isReceived, HttpResponse2 response, String url,
            String finalUrl, String mimeType, long expectedSize, String cookie, String header, String host,
            String userAgent, String title, String referer, String fileName, String fallbackUserAgent,
            AtomicBoolean mediaFound, AtomicBoolean cancelled, FetchTask.FetchListener listener, AtomicInteger total,
            AtomicReference<BackgroundTask2> delegate, String method, String headerLines, String message)
            throws DownloadException {
        return parseMediaList(isMedia, isReceived, response, url, finalUrl, mimeType, expectedSize, cookie,
                firstNonEmpty(userAgent, fallbackUserAgent), referer, header, host, title, method, false, mediaFound,
                cancelled, listener, total, delegate, fileName, parseHeaders(headerLines), message);
    }

    /**
     * The media entries a probed link leads to (Downloader.resolveDownload): the playlist entries
     * parseMediaList finds, best first (ordered by TaskOrderComparator, as pickFirstTask orders
     * them), each with the answer's Last-Modified, ETag, charset and Content-Encoding. Null when
     * the answer is not a playlist.
     */
    public static List<DownloadEntry> resolveLinks(boolean isMedia, boolean isReceived, HttpResponse2 response, String url,
            String originalUrl, String mimeType, long expectedSize, String cookie, String userAgent, String referer,
            String header, String host, String title, String method, boolean isAudio, AtomicBoolean mediaFound,
            AtomicBoolean cancelled, FetchTask.FetchListener listener, AtomicInteger total,
            AtomicReference<BackgroundTask2> delegate, String resultName, Map<String, String> headers, String message)
            throws DownloadException {
        List<DownloadTask3> tasks = parseMediaList(isMedia, isReceived, response, url, originalUrl, mimeType, expectedSize,
                cookie, userAgent, referer, header, host, title, method, isAudio, mediaFound, cancelled, listener, total,
                delegate, resultName, headers, message);
        if (tasks == null) return null;
        Collections.sort(tasks, new TaskOrderComparator());
        String contentType = response.getContentType();
        String charset = contentType != null && contentType.toLowerCase(Locale.ROOT).contains("charset=")
                ? response.getCharset().name() : null;
        List<DownloadEntry> entries = new ArrayList<>(tasks.size());
        for (DownloadTask3 task : tasks) {
            DownloadEntry entry = new DownloadEntry(task.getFileName(), null, task.getUrl(false), task.getMimeType(),
                    task.getSize(), cookie, task.getUserAgent());
            entry.setFileName(task.getFileName());
            entry.setResumable(task.isResumable());
            entry.setMultiPart(task.isMultiPart());
            entry.setHeaders(task.getHeaders());
            entry.setThreads(task.getThreads());
            entry.setLastModified(response.getHeader("Last-Modified"));
            entry.setEtag(response.getHeader("ETag"));
            entry.setCharset(charset);
            entry.setContentEncoding(response.getHeader("Content-Encoding"));
            entries.add(entry);
        }
        return entries;
    }

    /** Name/value pairs as header lines ("name: value", one a line), as mapToHeaders writes a map. */
    public static String toParams(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) map.put(namesAndValues[i], namesAndValues[i + 1]);
        return mapToHeaders(map);
    }

    /** The name a link ends in (its last path part), or fallback when it has none. */
    public static String getFileName(String url, String fallback) {
        String name = getNameFromUrl(url);
        return isBlank(name) ? fallback : name;
    }

    /** Whether path is one of the given roots (a trailing slash aside), which no download may be saved to. */
    public static boolean isReservedPath(String path, String... roots) {
        if (path == null) return false;
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        for (String root : roots) {
            if (p.equals(root)) return true;
        }
        return false;
    }

    /** The entry a download is made from: the first (best) of resolveLinks' list, or null. */
    public static DownloadEntry pickBest(List<DownloadEntry> entries) {
        return entries == null || entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * The files of a shared folder link (fetchFiles) as rows of the folder picker: each with its
     * folder, its link, its key and counter, and the folder link as referrer. Null when the link
     * is not a folder link.
     */
    public static List<DownloadEntry> loadMegaFolder(Context context, String link, boolean dryRun,
            AtomicReference<BackgroundTask2> taskRef) throws ApiException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        List<FileEntry> files = fetchFiles(context, link, dryRun, new AtomicReference<BackgroundTask>());
        if (files == null) return null;
        List<DownloadEntry> entries = new ArrayList<>(files.size());
        for (FileEntry file : files) {
            DownloadEntry entry = new DownloadEntry(file.getName(), file.getPath(), file.getUrl(), null, file.getSize(), null, null);
            entry.setFolderName(file.getPath() == null ? "" : file.getPath());
            entry.setKeys(file.getKey(), file.getCounter());
            entry.setReferrer(link);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * A shared file link (file/ID#KEY, #!ID!KEY, or a file of a folder link) resolved through the
     * API's "g" request: the entry holds the file's download address, its name (from the
     * decrypted attributes), size, the key and counter (hex) its data is decrypted with, and the
     * link as referrer. Null for a link of another form.
     */
    public static DownloadEntry resolveMegaFile(Context context, String link, boolean useProxy,
            AtomicReference<BackgroundTask2> taskRef) throws Exception {
        int hash = link.indexOf('#');
        String path = hash < 0 ? link : link.substring(0, hash);
        String fragment = hash < 0 ? "" : link.substring(hash + 1);
        JSONObject data = new JSONObject();
        data.put("a", "g");
        data.put("g", 1);
        String query = null;
        String key;
        String counter;
        Matcher folderFile = Pattern.compile("/folder/([^/#]+)$").matcher(path);
        int fileAt = fragment.indexOf("/file/");
        if (folderFile.find() && fileAt > 0) {
            String handle = fragment.substring(fileAt + 6);
            FileEntry found = null;
            List<FileEntry> files = fetchFiles(context, link.substring(0, hash + 1 + fileAt), useProxy, new AtomicReference<BackgroundTask>());
            if (files != null) {
                for (FileEntry file : files) {
                    if (file.getUrl().endsWith("/file/" + handle)) found = file;
                }
            }
            if (found == null) return null;
            data.put("n", handle);
            query = "n=" + folderFile.group(1);
            key = found.getKey();
            counter = found.getCounter();
        } else {
            String id;
            String rawKey;
            Matcher file = Pattern.compile("/file/([^/#]+)$").matcher(path);
            if (file.find()) {
                id = file.group(1);
                rawKey = fragment;
            } else if (fragment.startsWith("!") && fragment.indexOf('!', 1) > 0) {
                id = fragment.substring(1, fragment.indexOf('!', 1));
                rawKey = fragment.substring(fragment.indexOf('!', 1) + 1);
            } else {
                return null;
            }
            String hex = toHexString(Base64.decode(unpackKey(rawKey), Base64.NO_WRAP));
            if (hex.length() != 64) {
                throw new ApiException(165, resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_165));
            }
            // A 256-bit file key folds into the 128-bit AES key (q0^q2, q1^q3); q2 starts the counter.
            key = String.format("%016x", new BigInteger(hex.substring(0, 16), 16).longValue() ^ new BigInteger(hex.substring(32, 48), 16).longValue())
                    + String.format("%016x", new BigInteger(hex.substring(16, 32), 16).longValue() ^ new BigInteger(hex.substring(48), 16).longValue());
            counter = hex.substring(32, 48) + "0000000000000000";
            data.put("p", id);
        }
        ApiResponse response = postRequest(buildApiUrl(context, query), data, false, new AtomicReference<BackgroundTask>());
        try {
            String json = readResponse(response, false, true);
            String status = parseStatus(json);
            if (isErrorCode(status)) {
                throw new ApiException(169, resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_169));
            }
            JSONObject answer = json.trim().startsWith("[") ? new JSONArray(json).getJSONObject(0) : new JSONObject(json);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(key), "AES"), new IvParameterSpec(new byte[16]));
            String attributes = new String(cipher.doFinal(Base64.decode(unpackKey(answer.getString("at")), Base64.NO_WRAP)), "UTF-8").trim();
            if (attributes.startsWith("MEGA")) attributes = attributes.substring(4);
            DownloadEntry entry = new DownloadEntry(decodeFileName(new JSONObject(attributes).getString("n")), null,
                    answer.getString("g"), null, answer.optLong("s", -1), null, null);
            entry.setKeys(key, counter);
            entry.setReferrer(link);
            return entry;
        } finally {
            releaseResponse(response);
        }
    }

    // ----- social links: the posts of Reddit, Tumblr, Twitter, Pinterest and other pages
    // (LinkFetchTask, MultiPostSocialMediaDownloadDialog). A found link maps to its kind:
    // 3 video, 2 music, 1 photo, 0 other; the maps keep the order the links were found in.

    /**
     * The text of a page. A non-2xx answer sets responseCode and errorText ("code message") and
     * gives the text it carried (or null); a failure to connect sets errorText and gives null.
     * The call can be cancelled through callRef.
     */
    public static String fetchHtml(String url, String cookies, String referer, boolean useProxy, int timeout,
            String userAgent, String method, String body, AtomicInteger responseCode, StringBuilder errorText,
            AtomicReference<BackgroundTask2> callRef, boolean nonRedirecting, Map<String, String> headers) {
        java.net.HttpURLConnection c = null;
        try {
            java.net.Proxy proxy = useProxy ? getProxyPreference(getAppContext(), false).toProxy() : java.net.Proxy.NO_PROXY;
            c = (java.net.HttpURLConnection) new URL(url).openConnection(proxy);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setInstanceFollowRedirects(!nonRedirecting);
            c.setRequestMethod(isBlank(method) ? "GET" : method);
            if (!isBlank(userAgent)) c.setRequestProperty("User-Agent", userAgent);
            if (!isBlank(cookies)) c.setRequestProperty("Cookie", cookies);
            if (!isBlank(referer)) c.setRequestProperty("Referer", referer);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            }
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            boolean ok = code / 100 == 2;
            if (!ok) {
                if (responseCode != null) responseCode.set(code);
                if (errorText != null) errorText.append(code).append(' ').append(c.getResponseMessage());
            }
            InputStream in = ok ? c.getInputStream() : c.getErrorStream();
            if (in == null) return null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (callRef != null && callRef.get() != null && callRef.get().isCanceled()) return null;
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            if (errorText != null) errorText.append(e.getMessage() != null ? e.getMessage() : e.toString());
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** The kind of a media link by its name: 3 video, 2 music, 1 photo, 0 other. */
    private static int mediaKind(String link) {
        String path = link.toLowerCase(Locale.ROOT);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        if (path.matches(".*\\.(mp4|webm|mkv|mov|m3u8|mpd|gifv)$") || path.contains("v.redd.it") || path.contains("video.twimg.com")) return 3;
        if (path.matches(".*\\.(mp3|m4a|aac|ogg|wav|flac|opus)$")) return 2;
        if (path.matches(".*\\.(jpe?g|png|gif|webp|bmp)$") || path.contains("pbs.twimg.com/media")) return 1;
        return 0;
    }

    /** Every match of pattern's first group in text, unescaped, in order and once each. */
    private static Map<String, Integer> collectLinks(String text, Pattern pattern) {
        Map<String, Integer> links = new LinkedHashMap<>();
        if (isBlank(text)) return links;
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            String link = m.group(1).replace("\\/", "/").replace("\\u0026", "&").replace("&amp;", "&");
            if (!links.containsKey(link)) links.put(link, mediaKind(link));
        }
        return links;
    }

    /** The content of a page's meta tag (property or name), or null. */
    private static String metaContent(String html, String property) {
        if (isBlank(html)) return null;
        Matcher m = Pattern.compile("<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(property)
                + "[\"'][^>]*content\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (m.find()) return Html.fromHtml(m.group(1)).toString();
        m = Pattern.compile("<meta[^>]+content\\s*=\\s*[\"']([^\"']+)[\"'][^>]*(?:property|name)\\s*=\\s*[\"']"
                + Pattern.quote(property) + "[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? Html.fromHtml(m.group(1)).toString() : null;
    }

    /** The media of a Reddit post page: its images (i.redd.it) and videos (v.redd.it); title gets the post's title. */
    public static Map<String, Integer> parseRedditLinks(String html, String url, StringBuilder title) {
        String postTitle = metaContent(html, "og:title");
        if (title != null && postTitle != null) title.append(postTitle);
        Map<String, Integer> links = collectLinks(html,
                Pattern.compile("(https?:(?:\\\\?/){2}(?:i\\.redd\\.it|v\\.redd\\.it)(?:\\\\?/)[A-Za-z0-9_./\\\\-]+(?:\\?[^\"'\\s<>]*)?)"));
        // A video's own address is its HLS list; the player and preview files beside it are dropped.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : links.entrySet()) {
            String link = e.getKey();
            if (link.contains("v.redd.it")) {
                Matcher id = Pattern.compile("v\\.redd\\.it/([A-Za-z0-9]+)").matcher(link);
                if (id.find()) out.put("https://v.redd.it/" + id.group(1) + "/HLSPlaylist.m3u8", 3);
            } else {
                out.put(link, e.getValue());
            }
        }
        return out;
    }

    /** The media of a Tumblr post page: its images and videos on media.tumblr.com. */
    public static Map<String, Integer> parseTumblrLinks(String html, String url) {
        return collectLinks(html, Pattern.compile(
                "(https?:(?:\\\\?/){2}[a-z0-9]+\\.media\\.tumblr\\.com(?:\\\\?/)[^\"'\\s<>]+?\\.(?:jpe?g|png|gif|webp|mp4|mp3))"));
    }

    /**
     * The media of a tweet (its photos and, per video, the largest mp4), read from the tweet's
     * syndication record.
     */
    public static Map<String, Integer> parseTwitterLinks(String url, AtomicReference<BackgroundTask2> callRef) {
        Matcher id = Pattern.compile("/status(?:es)?/(\\d+)").matcher(url == null ? "" : url);
        if (!id.find()) return new LinkedHashMap<>();
        String json = fetchHtml("https://cdn.syndication.twimg.com/tweet-result?id=" + id.group(1) + "&token=a", null,
                url, false, 30000, null, null, null, null, null, callRef, false, null);
        Map<String, Integer> links = new LinkedHashMap<>();
        if (isBlank(json)) return links;
        Map<String, Integer> photos = collectLinks(json, Pattern.compile("\"media_url_https\"\\s*:\\s*\"(https://pbs\\.twimg\\.com/media/[^\"]+)\""));
        Matcher video = Pattern.compile("\"bitrate\"\\s*:\\s*(\\d+)\\s*,\\s*\"content_type\"\\s*:\\s*\"video/mp4\"\\s*,\\s*\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        String best = null;
        long bestRate = -1;
        while (video.find()) {
            long rate = Long.parseLong(video.group(1));
            if (rate > bestRate) {
                bestRate = rate;
                best = video.group(2).replace("\\/", "/").replace("\\u0026", "&");
            }
        }
        if (best != null) links.put(best, 3);
        else links.putAll(photos);
        return links;
    }

    /** A Reddit post's media, fetched from its page; title gets the post's title. */
    public static Map<String, Integer> findRedditLinks(String url, AtomicReference callRef, StringBuilder title) {
        @SuppressWarnings("unchecked")
        String html = fetchHtml(url, null, null, false, 30000, null, null, null, null, null, callRef, false, null);
        return html == null ? null : parseRedditLinks(html.replace("&quot;", "\""), url, title);
    }

    /** The video (else the image) a Pinterest pin shows. */
    public static LinkInfo findPinterestLink(String url, AtomicReference callRef) {
        @SuppressWarnings("unchecked")
        String html = fetchHtml(url, null, null, false, 30000, null, null, null, null, null, callRef, false, null);
        if (html == null) return null;
        Map<String, Integer> videos = collectLinks(html, Pattern.compile("(https?:(?:\\\\?/){2}v1?\\.pinimg\\.com(?:\\\\?/)[^\"'\\s<>]+?\\.(?:mp4|m3u8))"));
        String link = !videos.isEmpty() ? videos.keySet().iterator().next() : metaContent(html, "og:image");
        return link == null ? null : new LinkInfo(link, url, metaContent(html, "og:title"));
    }

    /** The image a Google image result points at (its imgurl parameter). */
    public static LinkInfo findGoogleImageLink(String url, AtomicReference callRef) {
        String image = Uri.parse(url).getQueryParameter("imgurl");
        if (isBlank(image)) return null;
        return new LinkInfo(image, Uri.parse(url).getQueryParameter("imgrefurl"), null);
    }

    /** The video (or, when images are allowed, the image) a page declares in its og: tags. */
    public static LinkInfo findGenericLink(String url, AtomicReference callRef, boolean allowImage) {
        @SuppressWarnings("unchecked")
        String html = fetchHtml(url, null, null, false, 30000, null, null, null, null, null, callRef, false, null);
        if (html == null) return null;
        String link = firstNonEmpty(metaContent(html, "og:video:secure_url"), metaContent(html, "og:video:url"),
                metaContent(html, "og:video"), allowImage ? metaContent(html, "og:image") : null);
        return isBlank(link) ? null : new LinkInfo(link, url, metaContent(html, "og:title"));
    }

    public static String rsaPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    /**
     * Every call uses up one request id, even when it then throws error 166.
     */
    public static String buildApiUrl(final Context context, final String query) throws ApiException {
        final StringBuilder request = new StringBuilder("https://g.api.mega.co.nz/cs");
        request.append("?id=").append(requestCounter.incrementAndGet());

        final String sessionId = sessionFor(userHandle()).getSessionId();
        if ("E".equals(sessionId)) {
            final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_166, "Mega");
            throw new ApiException(166, resource);
        }
        // The session id is appended only when one exists; otherwise the request goes out without
        // one.
        if (!TextUtils.isEmpty(sessionId)) {
            request.append("&").append("sid=").append(sessionId);
        }

        if (!TextUtils.isEmpty(query)) {
            request.append("&").append(query);
        }
        final String url = request.toString();
        return url;
    }

    public static Map<String, List<ScriptRule>> cookies;
    /**
     * ",? *" lets an attribute match mid-line after a comma, and "[:|=]" accepts ':', '|' or '='
     * as the separator.
     */
    public static Pattern subtitlesPattern = Pattern.compile(",? *TYPE *[:|=] *SUBTITLES", Pattern.CASE_INSENSITIVE);
    public static Pattern resolutionPattern = Pattern.compile(",? *RESOLUTION *[:|=] *([0-9]+ *x *[0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern averageBandwidthPattern = Pattern.compile(",? *AVERAGE-BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern bandwidthPattern = Pattern.compile(",? *BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern livePattern = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *LIVE");

    /**
     * Returns the tasks found, or null when the body is not a usable playlist. mediaFound reports
     * whether media was recognised. Where the body is read, the text read is stored on the
     * response, including on early rejects. A DownloadException propagates, but any other failure
     * ends in null.
     */
    public static List<DownloadTask3> parseMediaList(boolean isMedia, boolean isReceived, HttpResponse2 response, String url, String originalUrl, String page, long expectedSize, String cookie, String userAgent, String referer, String header, String host, String title, String method, boolean isAudio, AtomicBoolean mediaFound, AtomicBoolean cancelled, FetchTask.FetchListener resourceListener, AtomicInteger total, AtomicReference<BackgroundTask2> delegate, String resultName, Map<String, String> headers, String message) throws DownloadException {
        InputStream is = null;
        String mimeType = page;
        // The URL is resolved first so that every relative URI below resolves against the final
        // location.
        url = resolveUrl(originalUrl, response.getUrl(), url);
        try {
            // Cleared up front, so any early return reports no media unless a branch sets it.
            mediaFound.set(false);
            StringBuilder builder = new StringBuilder();
            String str;
            // DASH manifests go straight to their own parser, and none of the HLS handling below
            // applies.
            if (isStreamType(page)) {
                mediaFound.set(true);
                byte[] buf = new byte[8192];
                is = response.getStream();
                int len;
                while ((len = is.read(buf)) != -1) {
                    builder.append(new String(buf, 0, len));
                }
                str = builder.toString();
                response.setContent(str);
                return DashMpdParser.parseMpd(url, str, resultName, resourceListener);
            } else if (isM3u8Type(page)) {
                byte[] buf = new byte[8192];
                is = response.getStream();
                int len;
                while ((len = is.read(buf)) != -1) {
                    builder.append(new String(buf, 0, len));
                }
                str = builder.toString();
                response.setContent(str);
            } else {
                // Sniffed bodies are treated as HLS, so the playlist type check further down
                // accepts them.
                mimeType = "application/x-mpegurl";
                // Text is probed as Base64 only when its size is unknown, or is at most 2 MiB and
                // a multiple of 4, since unwrapped Base64 comes in 4-character groups.
                if (page.equalsIgnoreCase("text/plain") && (expectedSize <= 0 || (expectedSize > 0 && expectedSize <= 2 * 1024 * 1024 && expectedSize % 4 == 0)) && isDirectUrl(url, title)) {
                    // 纯文本可能是Base64编码的播放列表
                    byte[] buf = new byte[1024];
                    is = response.getStream();
                    int len;
                    long c = 0;
                    boolean utf8 = false;
                    while ((len = is.read(buf)) != -1) {
                        c += len;
                        String s = new String(buf, 0, len);
                        // Only the first chunk is trimmed and checked. A leading #EXTM3U marks a
                        // plain playlist, and the Base64 check is then skipped.
                        if (builder.length() == 0) {
                            s = s.trim();
                            if (s.toUpperCase().startsWith("#EXTM3U")) {
                                utf8 = true;
                            }
                        }
                        builder.append(s);
                        // Reading continues while within 2 MiB and either the text is a plain
                        // playlist or each chunk matches the Base64 alphabet. Anything else stops
                        // reading and returns null with the partial text stored.
                        if (c <= 2 * 1024 * 1024 && (utf8 || base64Pattern.matcher(s).find())) {
                            continue;
                        }
                        response.setContent(builder.toString());
                        return null;
                    }
                    String content = builder.toString();
                    if (utf8) {
                        str = content;
                    } else {
                        // The whole body is decoded at once and read as UTF-8.
                        str = new String(Base64.decode(content, Base64.NO_WRAP), "UTF-8");
                    }
                    // The response keeps the raw text, not the decoded playlist.
                    response.setContent(content);
                    if (!str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                        return null;
                    }
                } else if (page.equalsIgnoreCase("application/json") && (expectedSize <= 0 || (expectedSize > 0 && expectedSize <= 5 * 1024 * 1024))) {
                    byte[] buf = new byte[1024];
                    is = response.getStream();
                    int len;
                    long count = 0;
                    boolean middleJson = false;
                    while ((len = is.read(buf)) != -1) {
                        count += len;
                        String s = new String(buf, 0, len);
                        // Only the first chunk of up to 1024 bytes is checked for keys. "m3u8url"
                        // selects the embedded-playlist path, and otherwise both "data" and "md5"
                        // must appear.
                        if (builder.length() == 0) {
                            String json = s.toLowerCase();
                            boolean hasM3u8 = json.contains("\"m3u8url\"");
                            middleJson = hasM3u8;
                            boolean hasData = json.contains("\"data\"") && (hasM3u8 || json.contains("\"md5\""));
                            if (!hasData) {
                                response.setContent(s);
                                return null;
                            } else {
                                builder.append(s);
                                continue;
                            }
                        }
                        builder.append(s);
                        if (count > 5 * 1024 * 1024) {
                            response.setContent(builder.toString());
                            return null;
                        } else if (buf.length == 1024) {
                            buf = new byte[8192];
                        }
                    }
                    String content = builder.toString();
                    builder.setLength(0);
                    response.setContent(content);
                    if (middleJson) {
                        try {
                            JSONObject json = new JSONObject(content);
                            Object m3u8 = findValue(json, "m3u8");
                            if (m3u8 == null) {
                                return null;
                            }
                            str = m3u8.toString();
                            if (!str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                                return null;
                            }
                        } catch (Throwable error) {
                            return null;
                        }
                    } else {
                        try {
                            // 每个键下的data数组中，取第一组全部为http地址的分段
                            JSONObject json = new JSONObject(content);
                            // A URL that already has a query gets the index added with '&' instead
                            // of '?'.
                            boolean isToken = url.contains("?");
                            JSONArray keys = json.names();
                            List<DownloadTask3> tasks = new ArrayList<>(keys.length());
                            for (int index = 0; index < keys.length(); ++index) {
                                String key = keys.getString(index);
                                JSONObject object = json.optJSONObject(key);
                                if (object == null) {
                                    continue;
                                }
                                JSONArray otherArray = object.optJSONArray("data");
                                if (otherArray == null) {
                                    continue;
                                }
                                for (int i = 0; i < otherArray.length(); ++i) {
                                    Object item = otherArray.get(i);
                                    if (!(item instanceof JSONArray) || ((JSONArray) item).length() <= 0) {
                                        continue;
                                    }
                                    JSONArray sources = (JSONArray) item;
                                    String first = sources.getString(0);
                                    String trim = first != null ? first.trim() : "";
                                    String lower = trim.toLowerCase();
                                    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                                        continue;
                                    }
                                    // With several top-level keys, each task URL gets the key
                                    // index. For example, index 1 turns "u?t=1" into "u?t=1&1".
                                    String taskUrl = keys.length() > 1 ? url + (isToken ? "&" : "?") + index : url;
                                    DownloadTask3 task = new DownloadTask3(taskUrl);
                                    task.setId(key);
                                    task.setLive(true);
                                    mediaFound.set(true);
                                    String name = resolveFileName(url, response.getHeader("Content-Disposition"), page, resultName);
                                    int index0 = name.lastIndexOf('.');
                                    if (index0 != -1) {
                                        name = name.substring(0, index0);
                                    }
                                    task.setFileName(name + ".mp4", true);
                                    task.setMimeType("video/mp4");
                                    for (int j = 0; j < sources.length(); ++j) {
                                        String source = sources.getString(j);
                                        if (source != null) {
                                            String part = source.trim();
                                            String p = part.toLowerCase();
                                            if (p.startsWith("http://") || p.startsWith("https://")) {
                                                // The thread number is the segment's position in the
                                                // array.
                                                task.addThreadInfo(new ThreadInfo(j, "", 0L, 0L, 0L, 0L).setPosition(0L).setUri(part));
                                                continue;
                                            }
                                        }
                                        // One entry that is not http(s) discards the whole group,
                                        // and the next array is tried.
                                        task.getThreadInfos().clear();
                                        mediaFound.set(false);
                                        break;
                                    }
                                    if (mediaFound.get() && task.getThreadInfos().size() > 0) {
                                        if (resourceListener != null) {
                                            String source2 = "";
                                            try {
                                                source2 = getNameFromUrl(url);
                                            } catch (Throwable error) {
                                            }
                                            task.setMessage(message);
                                            resourceListener.fetched(url, header, title, task, source2, 0, 0, trim);
                                        }
                                        tasks.add(task);
                                        // At most one group per key becomes a task.
                                        break;
                                    }
                                }
                            }
                            // This can be an empty list when no group qualifies.
                            return tasks;
                        } catch (Throwable error) {
                        }
                        mediaFound.set(false);
                        return null;
                    }
                } else {
                    // This fallback accepts an empty content type, text/plain, or ".m3u8" in the
                    // URL or content type.
                    if (page.length() != 0 && !page.equalsIgnoreCase("text/plain") && !matchesAny(".m3u8", new String[]{url, response.getContentType()})) {
                        return null;
                    }
                    // A declared size over 5 MiB is rejected. An unknown size is read with the
                    // same 5 MiB cap.
                    if (expectedSize > 0 && (expectedSize <= 0 || expectedSize > 5 * 1024 * 1024)) {
                        return null;
                    }
                    // 只接受以#EXTM3U开头的内容
                    byte[] buf = new byte[256];
                    is = response.getStream();
                    int len;
                    long c = 0;
                    // The first chunk must start with #EXTM3U after trimming. Later chunks use
                    // 8192-byte buffers, and reading stops past 5 MiB.
                    while ((len = is.read(buf)) != -1) {
                        c += len;
                        String s = new String(buf, 0, len);
                        if (builder.length() == 0) {
                            String t = s.trim();
                            if (!t.toUpperCase().startsWith("#EXTM3U")) {
                                response.setContent(t);
                                return null;
                            } else {
                                builder.append(t);
                            }
                        } else {
                            builder.append(s);
                            if (c > 5 * 1024 * 1024) {
                                response.setContent(builder.toString());
                                return null;
                            } else if (buf.length == 256) {
                                buf = new byte[8192];
                            }
                        }
                    }
                    str = builder.toString();
                    response.setContent(str);
                    if (!str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                        return null;
                    }
                }
            }

            builder.setLength(0);
            // Content is filled in only when the response has no body text of its own.
            if (TextUtils.isEmpty(response.readBody(-1))) {
                response.setContent(str);
            }

            // Subtitle files (WebVTT, ASS) with no HLS tags are not media.
            if ((containsText(str, "WEBVTT") || containsText(str, "[Script Info]")) && !str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                mediaFound.set(false);
                return null;
            } else if (!isM3u8Type(mimeType)) {
                return null;
            } else {
                mediaFound.set(true);
                Map<List<ThreadInfo>, Triple<String, String, String>> thread_pair = new HashMap<>();
                // A live playlist returns null but leaves mediaFound set.
                if (livePattern.matcher(str).find()) {
                    // 直播列表不处理
                    return null;
                } else if (resolveFileName(url, "", "", "").endsWith(".m3u") && Pattern.compile("#EXTINF(.*?)tvg-logo *= *\"").matcher(str).find()) {
                    // 带台标的频道列表不处理
                    mediaFound.set(false);
                    return null;
                }
                String[] lines = str.split("\r?\n");
                boolean hasStreamInf = false;
                int videoCount = 0;
                boolean exists_media_audio = false;
                boolean exists_extinf = false;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        hasStreamInf = true;
                    } else if (line.startsWith("#EXTINF")) {
                        exists_extinf = true;
                    } else if (line.startsWith("#EXT-X-MEDIA") && isVideoMedia(line)) {
                        videoCount++;
                    } else if (line.startsWith("#EXT-X-MEDIA") && isAudioMedia(line)) {
                        exists_media_audio = true;
                    }
                }
                // True for a master playlist that also lists separate video renditions.
                boolean para_audio = hasStreamInf && videoCount > 0;
                Map<String, DownloadTask3> dragons = new HashMap<>();
                // Handles a master or rendition list only when no segment tags are present. A
                // playlist with both variants and segments ends at the branch that returns null.
                if ((hasStreamInf || videoCount > 0 || exists_media_audio) && !exists_extinf) {
                    boolean exists_media_video = false;
                    boolean isDefault = true;
                    // 处理完一个条目后跳过后续行，直到下一个STREAM-INF或MEDIA标签
                    boolean skipLine = true;
                    boolean merged = false;
                    int index = 0;
                    int urlIndex = 0;
                    String videoName = "";
                    String audioName = "";
                    long filesize = 0;
                    for (String line : lines) {
                        line = line.trim();
                        String videoId = "";
                        String videoUrl = "";
                        String audioUrl = "";
                        String mediaName = "";
                        if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                            continue;
                        } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                            Matcher matcher = resolutionPattern.matcher(line);
                            if (matcher.find()) {
                                videoName = matcher.group(1).trim();
                            } else {
                                videoName = "";
                            }
                            matcher = videoPattern.matcher(line);
                            if (matcher.find()) {
                                exists_media_video = matcher.group(1).equalsIgnoreCase("audio_only");
                            } else {
                                exists_media_video = false;
                            }
                            matcher = averageBandwidthPattern.matcher(line);
                            if (matcher.find()) {
                                // AVERAGE-BANDWIDTH is in bits per second, so dividing by 8 gives
                                // bytes. For example, 4,000,000 becomes 500,000.
                                filesize = parseLongOr(matcher.group(1), 0L) / 8;
                            } else {
                                filesize = 0;
                            }
                            if (filesize <= 0) {
                                matcher = bandwidthPattern.matcher(line);
                                if (matcher.find()) {
                                    // BANDWIDTH is used only when there is no usable average. It
                                    // is scaled by 0.8 before the division, so 5,000,000 becomes
                                    // 500,000.
                                    filesize = (long) (parseLongOr(matcher.group(1), 0L) * 0.8 / 8);
                                }
                            }
                            // Estimates above 20 MiB (20,971,520) are divided by 1000. For
                            // example, 41,943,040 becomes 41,943.
                            if (filesize > 20 * 1024 * 1024) {
                                filesize /= 1000;
                            }
                            if (videoCount > 0) {
                                matcher = audioPattern.matcher(line);
                                if (matcher.find()) {
                                    isDefault = TextUtils.isEmpty(matcher.group(0).trim());
                                } else {
                                    isDefault = true;
                                }
                            }
                            // Arms the next line, the variant URI, for processing and clears any
                            // rendition name.
                            skipLine = false;
                            audioName = "";
                            continue;
                        } else if (line.startsWith("#EXT-X-MEDIA") && isVideoMedia(line)) {
                            // A video rendition without a URI resets the per-entry state and
                            // produces nothing.
                            Matcher matcher = uriPattern(line).matcher(line);
                            if (matcher.find()) {
                                videoId = matcher.group(1).trim();
                                videoUrl = videoId;
                                if (!isEmpty(videoId)) {
                                    videoUrl = resolveUri(url, videoId);
                                }
                            }
                            if (isEmpty(videoUrl)) {
                                exists_media_video = false;
                                videoName = "";
                                audioName = "";
                                filesize = 0;
                                continue;
                            }
                            matcher = namePattern.matcher(line);
                            if (matcher.find()) {
                                mediaName = matcher.group(1).trim();
                                // English names are dropped, so the default language gets no name
                                // suffix.
                                if (equalsLanguage(mediaName, "eng") || "en"
                                        .equalsIgnoreCase(mediaName)) {
                                    mediaName = "";
                                }
                            }
                            skipLine = false;
                            exists_media_video = false;
                            videoName = "";
                            audioName = mediaName;
                            filesize = 0;
                        } else if (line.startsWith("#EXT-X-MEDIA") && isAudioMedia(line)) {
                            Matcher matcher;
                            // Only subtitle-type media lines with a non-empty URI produce entries.
                            // NAME is preferred, then LANGUAGE.
                            if (subtitlesPattern.matcher(line).find() && (matcher = uriPattern(line).matcher(line)).find()) {
                                String test = matcher.group(1).trim();
                                if (test.length() > 0) {
                                    videoId = test;
                                    audioUrl = resolveUri(url, test);
                                    matcher = namePattern.matcher(line);
                                    if (matcher.find()) {
                                        audioName = matcher.group(1).trim();
                                    } else {
                                        audioName = "";
                                    }
                                    if (audioName.length() == 0) {
                                        matcher = languagePattern.matcher(line);
                                        if (matcher.find()) {
                                            audioName = matcher.group(1).trim();
                                        }
                                    }
                                    skipLine = false;
                                } else {
                                    audioName = "";
                                }
                            } else {
                                audioName = "";
                            }
                            exists_media_video = false;
                            videoName = "";
                            filesize = 0;
                        }
                        // After an entry is built, lines are ignored until the next variant or
                        // media tag re-arms processing.
                        if (skipLine) {
                            continue;
                        }
                        if (cancelled != null && cancelled.get()) {
                            return null;
                        }
                        String trackUrl;
                        if (!isEmpty(videoUrl)) {
                            trackUrl = videoUrl;
                        } else if (!isEmpty(audioUrl)) {
                            trackUrl = audioUrl;
                        } else {
                            // For a variant, the current line is its URI, resolved against the
                            // playlist URL.
                            trackUrl = resolveUri(url, line);
                        }
                        // The map is keyed by URL, so a track URL seen before is dropped and
                        // scanning waits for the next tag.
                        if (dragons.containsKey(trackUrl)) {
                            skipLine = true;
                            continue;
                        } else if (cancelled != null && cancelled.get()) {
                            return null;
                        }
                        StringBuilder key = new StringBuilder();
                        ResultPair<DownloadTask3, String> pair;
                        if (!isEmpty(videoId) && (!isEmpty(videoUrl) || !isEmpty(audioUrl))) {
                            int trackType = !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0;
                            pair = buildTrack(url, videoId, true, trackType, 0, 0L, 0L, 0L, trackUrl, key, cookie, userAgent, referer, header, host, title, isAudio, total, delegate, cancelled, false, resultName, headers);
                        } else {
                            pair = buildTrack(url, line, true, !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0, 0, 0L, 0L, 0L, trackUrl, key, cookie, userAgent, referer, header, host, title, isAudio, total, delegate, cancelled, false, resultName, headers);
                        }
                        String resultUrl = null;
                        if (pair != null && pair.getFirst() != null) {
                            resultUrl = pair.getFirst().getName();
                        }
                        // A non-empty second value replaces the track URL and whichever of the
                        // video or audio URL was set.
                        if (!TextUtils.isEmpty(pair.getSecond())) {
                            if (!TextUtils.isEmpty(videoUrl)) {
                                videoUrl = pair.getSecond();
                            } else if (!TextUtils.isEmpty(audioUrl)) {
                                audioUrl = pair.getSecond();
                            }
                            trackUrl = pair.getSecond();
                        }
                        if (cancelled != null && cancelled.get()) {
                            return null;
                        }
                        // An empty key means buildTrack produced no segment lines, so the entry is
                        // skipped.
                        if (key.length() <= 0) {
                            skipLine = true;
                            continue;
                        }
                        String[] blocks = key.toString().split("\r?\n");
                        key.setLength(0);
                        DownloadTask3 streamItem = null;
                        // The size-aware builder is tried only when the body was received and a
                        // bandwidth estimate exists. Otherwise the plain stream builder is used.
                        if (isReceived && filesize > 0) {
                            int trackType = !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0;
                            streamItem = buildMediaItem(isMedia, para_audio, trackUrl, resultUrl, trackType, blocks, filesize, cookie, userAgent, referer, header, host, title, method, isAudio, cancelled, videoName, audioName, total, delegate, resultName, headers);
                        }
                        if (streamItem == null) {
                            streamItem = buildStreamItem(isMedia, para_audio, trackUrl, resultUrl, !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0, blocks, cookie, userAgent, referer, header, host, title, method, isAudio, cancelled, videoName, audioName, total, delegate, resultName, headers);
                        }
                        if (streamItem == null) {
                            skipLine = true;
                            continue;
                        }
                        // Without a received body, the size is estimated as the bandwidth estimate
                        // times the item's ratio.
                        if (!isReceived && filesize > 0) {
                            if (streamItem.getRatio() > 0) {
                                streamItem.setSize((long) (filesize * streamItem.getRatio()));
                            }
                        }
                        streamItem.setDefault(isDefault);
                        streamItem.setIndex(++index);
                        // Items with no MIME type, a playlist type or a generic binary type become
                        // MP4 or TS, and the file extension is swapped to match.
                        if (isEmpty(streamItem.getMimeType()) || isM3u8Type(streamItem.getMimeType()) || matchesMime(streamItem.getMimeType(), "application/octet-stream")) {
                            streamItem.setMimeType(useMp4(true) ? "video/mp4" : "video/mp2t");
                            streamItem.setType(DownloadTask3.MediaType.VIDEO);
                            String ext = useMp4(true) ? ".mp4" : ".ts";
                            int pos = streamItem.getFileName().lastIndexOf('.');
                            if (pos == -1) {
                                streamItem.setFileName(streamItem.getFileName() + ext, true);
                            } else {
                                streamItem.setFileName(streamItem.getFileName().substring(0, pos) + ext, true);
                            }
                        }
                        // Video renditions keep a copied thread list in thread_pair, together with
                        // name, URL and tag, for merging into variants later. The rendition entry
                        // itself is then relabelled as audio.
                        if (!isEmpty(videoUrl)) {
                            List<ThreadInfo> block = new ArrayList<>(streamItem.getThreadInfos().size());
                            String tag = streamItem.getTag();
                            thread_pair.put(block, new Triple<>(mediaName, videoUrl, tag));
                            for (ThreadInfo threadInfo : streamItem.getThreadInfos()) {
                                block.add(threadInfo.copy().setSplitFileType(1));
                            }
                            if (!isMime(streamItem.getMimeType(), "audio/aac")) {
                                streamItem.setMimeType(useMp4(true) ? "audio/aac" : "audio/mp2t");
                                String name = streamItem.getFileName();
                                int pos = name.lastIndexOf('.');
                                if (pos != -1) {
                                    name = name.substring(0, pos);
                                }
                                streamItem.setFileName(name + (useMp4(true) ? ".aac" : ".ts"), true);
                            }
                            streamItem.setType(DownloadTask3.MediaType.AUDIO);
                        } else if (videoCount == 1 && thread_pair.size() > 0 && streamItem.getMediaType(true) == DownloadTask3.MediaType.VIDEO) {
                            if (!streamItem.isLocked()) {
                                if (useMp4(false) && !streamItem.isCombined()) {
                                    // 生成视频与音轨合并后的条目
                                    DownloadTask3 clip = streamItem.copy();
                                    clip.setVisible(true);
                                    clip.setSelected(true);
                                    clip.setEnabled(true);
                                    clip.setLocked(false);
                                    String urlA = streamItem.getUrl(false);
                                    // The counter makes each clip URL unique within this call. For
                                    // example, "a.m3u8" becomes "a.m3u8?1" and "a.m3u8?x=1"
                                    // becomes "a.m3u8?x=1&2". The clip is then stored under that
                                    // URL.
                                    clip.setUrl(urlA + (urlA.contains("?") ? "&" : "?") + (++urlIndex));
                                    clip.setQueuePosition(streamItem.getPosition(true));
                                    for (ThreadInfo threadInfo : clip.getThreadInfos()) {
                                        threadInfo.setSplitFileType(2);
                                    }
                                    Map.Entry<List<ThreadInfo>, Triple<String, String, String>> entry = thread_pair.entrySet().iterator().next();
                                    clip.setMimeType("video/mp4");
                                    clip.setName(entry.getValue().first);
                                    clip.setSuffix(null);
                                    if (entry.getKey().size() > 0) {
                                        ThreadInfo slice = entry.getKey().get(0);
                                        if (slice.getPosition() <= 0 && entry.getKey().size() > 1) {
                                            slice = entry.getKey().get(1);
                                        }
                                        // Speed is one slice's getPosition() times 1.1 times the slice
                                        // count. The second slice is used if the first is not
                                        // positive. For example, 200 * 1.1 * 10 = 2200.
                                        clip.setSpeed((long) (slice.getPosition() * 1.1 * entry.getKey().size()));
                                    }
                                    for (ThreadInfo threadInfo : entry.getKey()) {
                                        // Rendition threads are appended after the clip's own
                                        // threads, numbered from the current list size, so indexes
                                        // stay consecutive.
                                        clip.addThreadInfo(threadInfo.copy().O(clip.getThreadInfos().size()));
                                    }
                                    if (!TextUtils.isEmpty(clip.getFileName())) {
                                        int pos = clip.getFileName().lastIndexOf('.');
                                        if (pos == -1) {
                                            clip.setFileName(clip.getFileName() + ".mp4", true);
                                        } else {
                                            clip.setFileName(clip.getFileName().substring(0, pos) + ".mp4", true);
                                        }
                                    }
                                    // The rendition tag is joined to the variant tag with the
                                    // "`~>" separator.
                                    clip.setTag(clip.getTag() + "`~>" + entry.getValue().third);
                                    dragons.put(clip.getUrl(false), clip);
                                    if (resourceListener != null) {
                                        String b = "";
                                        try {
                                            b = getNameFromUrl(clip.getUrl(false));
                                        } catch (Throwable error) {
                                        }
                                        clip.setMessage(message);
                                        resourceListener.fetched(clip.getUrl(false), header, title, clip, b, 0, total.get(), null);
                                    }
                                }
                                // Locking keeps the second pass from merging this variant again.
                                streamItem.setLocked(true);
                            }
                            merged = true;
                        }
                        // A variant whose VIDEO attribute is "audio_only" is stored as an audio
                        // file. Its name extension follows the content type or MIME type.
                        if (exists_media_video) {
                            String name = streamItem.getFileName();
                            int pos = name.lastIndexOf('.');
                            if (pos != -1) {
                                name = name.substring(0, pos);
                            }
                            String fileName;
                            if (isMime(streamItem.getContentType(), "audio/aac")) {
                                streamItem.setMimeType("audio/aac");
                                fileName = name + ".aac";
                            } else if (isMime(streamItem.getMimeType(), "audio/aac")) {
                                fileName = name + ".aac";
                            } else {
                                streamItem.setMimeType(useMp4(true) ? "audio/aac" : "audio/mp2t");
                                fileName = name + (useMp4(true) ? ".aac" : ".ts");
                            }
                            streamItem.setFileName(fileName, true);
                            streamItem.setType(DownloadTask3.MediaType.AUDIO);
                        }
                        // Items that are not audio are deselected and disabled unless they are
                        // video, not already MP4 content, and not an image. Audio items and the
                        // remaining video items follow useMp4.
                        if (streamItem.getMediaType(true) != DownloadTask3.MediaType.AUDIO && (streamItem.getMediaType(false) != DownloadTask3.MediaType.VIDEO || isMime(streamItem.getContentType(), "video/mp4") || startsWithPrefix(streamItem.getContentType(), "image/"))) {
                            streamItem.setSelected(false);
                            streamItem.setEnabled(false);
                        } else {
                            streamItem.setSelected(useMp4(true));
                            streamItem.setEnabled(useMp4(false));
                        }
                        if (resourceListener != null) {
                            // Every URL a combined item depends on is reported, each segment
                            // resolved against the item URL.
                            if (streamItem.isCombined()) {
                                Set<String> set = new HashSet<>(streamItem.getThreadInfos().size() + 1);
                                set.add(streamItem.getUrl(true));
                                for (ThreadInfo threadInfo : streamItem.getThreadInfos()) {
                                    set.add(threadInfo.getUri());
                                    if (!TextUtils.isEmpty(threadInfo.getM3u8RawUrl())) {
                                        set.add(resolveUri(streamItem.getUrl(true), threadInfo.getM3u8RawUrl()));
                                    }
                                }
                                resourceListener.resourcesNotFetched(set, streamItem.isRequired());
                                set.clear();
                            } else if (videoCount <= 0 || streamItem.getMediaType(false) != DownloadTask3.MediaType.VIDEO || (videoCount == 1 && thread_pair.size() > 0)) {
                                String b = "";
                                try {
                                    b = getNameFromUrl(trackUrl);
                                } catch (Throwable error) {
                                }
                                streamItem.setMessage(message);
                                resourceListener.fetched(url, header, title, streamItem, b, 0, total.get(), null);
                            }
                        }
                        dragons.put(streamItem.getUrl(false), streamItem);
                        skipLine = true;
                    }
                    // The second pass runs when there are several video renditions, or when no
                    // variant was merged inline, for example because the renditions came after the
                    // variants. Each unlocked video variant gets one merged copy per stored
                    // rendition.
                    if (videoCount > 1 || !merged) {
                        if (thread_pair.size() > 0) {
                            // Each non-rendition item can gain one clip per rendition. For
                            // example, 5 items with 2 renditions give (5 - 2) * 2 = 6. A result of
                            // zero or less falls back to the default capacity.
                            int capacity = (dragons.size() - thread_pair.size()) * thread_pair.size();
                            Map<String, DownloadTask3> map;
                            if (capacity > 0) {
                                map = new HashMap<>(capacity);
                            } else {
                                map = new HashMap<>();
                            }
                            for (Map.Entry<String, DownloadTask3> entry : dragons.entrySet()) {
                                if (entry.getValue().getMediaType(false) == DownloadTask3.MediaType.VIDEO) {
                                    if (!entry.getValue().isLocked()) {
                                        if (useMp4(false) && !entry.getValue().isCombined() && thread_pair.size() > 0) {
                                            // 每条音轨与视频各生成一个合并条目
                                            String urlA = entry.getValue().getUrl(false);
                                            boolean isToken = urlA.contains("?");
                                            for (Map.Entry<List<ThreadInfo>, Triple<String, String, String>> entri : thread_pair.entrySet()) {
                                                DownloadTask3 clip = entry.getValue().copy();
                                                clip.setMimeType("video/mp4");
                                                if (!TextUtils.isEmpty(clip.getFileName())) {
                                                    int pos = clip.getFileName().lastIndexOf('.');
                                                    if (pos == -1) {
                                                        clip.setFileName(clip.getFileName() + ".mp4", true);
                                                    } else {
                                                        clip.setFileName(clip.getFileName().substring(0, pos) + ".mp4", true);
                                                    }
                                                }
                                                for (ThreadInfo threadInfo : clip.getThreadInfos()) {
                                                    threadInfo.setSplitFileType(2);
                                                }
                                                clip.setVisible(true);
                                                clip.setSelected(true);
                                                clip.setEnabled(true);
                                                clip.setLocked(false);
                                                clip.setQueuePosition(entry.getValue().getPosition(true));
                                                clip.setUrl(urlA + (isToken ? "&" : "?") + (++urlIndex));
                                                clip.setName(entri.getValue().first);
                                                // A suffix is kept only when more than one rendition
                                                // exists, so the copies have different names.
                                                clip.setSuffix(thread_pair.size() > 1 ? entri.getValue().second : null);
                                                if (entri.getKey().size() > 0) {
                                                    ThreadInfo slice = entri.getKey().get(0);
                                                    if (slice.getPosition() <= 0 && entri.getKey().size() > 1) {
                                                        slice = entri.getKey().get(1);
                                                    }
                                                    clip.setSpeed((long) (slice.getPosition() * 1.1 * entri.getKey().size()));
                                                }
                                                for (ThreadInfo threadInfo : entri.getKey()) {
                                                    clip.addThreadInfo(threadInfo.copy().O(clip.getThreadInfos().size()));
                                                }
                                                clip.setTag(clip.getTag() + "`~>" + entri.getValue().third);
                                                map.put(clip.getUrl(false), clip);
                                            }
                                        }
                                        entry.getValue().setLocked(true);
                                    }
                                    if (thread_pair.size() <= 1) {
                                        entry.getValue().setSuffix(null);
                                    }
                                } else if (entry.getValue().getMediaType(false) == DownloadTask3.MediaType.AUDIO && thread_pair.size() <= 1) {
                                    entry.getValue().setSuffix(null);
                                }
                                // The original item is kept beside its clips under its own URL.
                                map.put(entry.getValue().getUrl(false), entry.getValue());
                            }
                            return toList(map);
                        }
                    }
                    // Declared video renditions with none usable yield no result.
                    if (videoCount > 0 && thread_pair.size() == 0) {
                        return null;
                    }
                    return toList(dragons);
                } else if (hasStreamInf || !exists_extinf) {
                    return null;
                } else {
                    // 只有分段的单一播放列表
                    DownloadTask3 streamItem = parseStreamItem(isMedia, para_audio, url, mimeType, 0, lines, cookie, userAgent, referer, header, host, title, method, isAudio, cancelled, "", "", total, delegate, resultName, headers);
                    if (streamItem != null) {
                        if (isEmpty(streamItem.getMimeType()) || isM3u8Type(streamItem.getMimeType()) || matchesMime(streamItem.getMimeType(), "application/octet-stream")) {
                            streamItem.setMimeType(useMp4(true) ? "video/mp4" : "video/mp2t");
                            String ext = useMp4(true) ? ".mp4" : ".ts";
                            int pos = streamItem.getFileName().lastIndexOf('.');
                            if (pos == -1) {
                                streamItem.setFileName(streamItem.getFileName() + ext, true);
                            } else {
                                streamItem.setFileName(streamItem.getFileName().substring(0, pos) + ext, true);
                            }
                        }
                        if (streamItem.getMediaType(true) != DownloadTask3.MediaType.AUDIO && (streamItem.getMediaType(false) != DownloadTask3.MediaType.VIDEO || isMime(streamItem.getContentType(), "video/mp4") || startsWithPrefix(streamItem.getContentType(), "image/"))) {
                            streamItem.setSelected(false);
                            streamItem.setEnabled(false);
                        } else {
                            streamItem.setSelected(useMp4(true));
                            streamItem.setEnabled(useMp4(false));
                        }
                        dragons.put(streamItem.getUrl(false), streamItem);
                    }
                    return toList(dragons);
                }
            }
        } catch (Throwable error) {
            // A DownloadException reaches the caller. Every other failure falls through to the
            // null return.
            if (error instanceof DownloadException) {
                throw (DownloadException) error;
            }
        } finally {
            // The stream is closed on every path, and failures while closing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable error) {
                }
            }
        }
        return null;
    }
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

    public static int getIntValue(String hash) {
        if (TextUtils.isEmpty(hash))
            return 0;
        Integer i = intValues.get(hash);
        return i != null ? i : 0;
    }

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
                    ByteBuffer.wrap(ivBytes).putInt(12, i1 > 0 ? (i1 + iv2) : iv2);
                } else ivBytes = Base64.decode(iv1, Base64.NO_WRAP);
            } else ByteBuffer.wrap(ivBytes).putInt(12, iv2);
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

    /**
     * Sets up the HTTP clients getProxyFactory hands out: a direct one, and one through the proxy
     * of the settings when that is on. Run at app start (BrowserApp), before any request.
     */
    public static void initProxyFactories() {
        fallbackFactory = new ProxyConnectionFactory(java.net.Proxy.NO_PROXY);
        ProxyInfo proxy = getProxyInfo();
        primaryFactory = proxy != null && proxy.isEnabled() ? new ProxyConnectionFactory(proxy.toProxy()) : null;
        proxyReady.set(true);
    }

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
                ? TypedPayload.fromBytes(PayloadType.parse("application/x-www-form-urlencoded"), new byte[0])
                : TypedPayload.fromString(TextUtils.isEmpty(contentType) ? PayloadType.parse("application/x-www-form-urlencoded") : PayloadType.parse(contentType), body)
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
            StorageFile file = new StorageFile(info.getFolder(), info.getFileName());
            if (!file.exists()) return null;

            Uri path = file.getUri();
            String contentType = file.isDirectory()
                    ? "resource/folder"
                    : info.getType() == 9 ? "text/plain" : resolveMimeType(getContentType(context, path), info.getContentType());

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
                String pkg = getAppResolver(context).getPreferredPackage(info.getType(), contentType);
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
    public static List<String> persistedUris;
    public static Map<String, List<ScriptRule>> cookieCache;
    public static String cachedStorageRoot = null;
    public static String cachedStorageRootAlt = null;
    public static final Map<String, String> pathCache = new HashMap<>();
    public static final LruCache<String, DocumentNode> documentCache = new LruCache<>(Build.VERSION.SDK_INT >= 26 ? 50000 : 30000);
    public static final Map<String, String> unescapeCache = new HashMap<>();
    public static final Set<String> defaultFolderNames = new HashSet<>(Arrays.asList(".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));
    public static Long storageId = null;

    public static String getLanguage(Context context) {
        String language = getSettings(context).getLanguage();
        if (language == null) {
            language = "";
        } else if (language.equalsIgnoreCase("default")) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }
    public static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }
    /**
     * The first request of a download (Downloader, IDMDownloadListener, TorrentEngine, TorrentResolveTask):
     * a GET of url with the given range, cookie, authorization (or Basic user/password), user agent
     * (fallbackUserAgent when none), referer and extra headers, tried up to maxRetries times (attempts
     * counted in retryCount). A server that refuses the referer (403) is asked once more without it,
     * and refererDropped is set. finalUrl receives the address the request ended at when it moved.
     */
    public static HttpResponse2 openConnection(Object request, StringBuilder finalUrl, String url, boolean useProxy,
            String cookie, String authorization, String user, String password, String userAgent, String fallbackUserAgent,
            String referer, int maxRetries, String range, Map<String, String> headers, boolean useAltClient,
            AtomicBoolean refererDropped, AtomicInteger retryCount, AtomicReference<? super HttpCall> call,
            String headerLines) throws IOException {
        Map<String, String> extra = new LinkedHashMap<>();
        if (headers != null) extra.putAll(headers);
        String ua = !isBlank(userAgent) ? userAgent : fallbackUserAgent;
        if (!isBlank(ua)) extra.put("User-Agent", ua);
        String auth = authorization;
        if (isBlank(auth) && !isBlank(user)) {
            auth = "Basic " + Base64.encodeToString((user + ":" + (password == null ? "" : password)).getBytes(), Base64.NO_WRAP);
        }
        int timeout = getSettings(getAppContext()).getConnectTimeout();
        AtomicReference<BackgroundTask2> ref = new AtomicReference<>();
        IOException last = null;
        String ref0 = referer;
        for (int attempt = 0; attempt < Math.max(1, maxRetries); attempt++) {
            if (retryCount != null) retryCount.incrementAndGet();
            try {
                HttpResponse r = openDownloadStream(null, url, useAltClient, cookie, auth, "GET", null, headerLines, ref0,
                        timeout, range, true, ref, extra);
                if (call != null && ref.get() instanceof HttpCall) call.set((HttpCall) ref.get());
                if (r != null && r.getStatusCode() == 403 && !isBlank(ref0)) {
                    closeResponse(r);
                    ref0 = "";
                    if (refererDropped != null) refererDropped.set(true);
                    attempt--;
                    continue;
                }
                if (r != null && finalUrl != null && r.getUrl() != null && !r.getUrl().equals(url)) {
                    finalUrl.setLength(0);
                    finalUrl.append(r.getUrl());
                }
                return (HttpResponse2) r;
            } catch (IOException e) {
                last = e;
            }
        }
        if (last != null) throw last;
        throw new IOException("No response from " + url);
    }

    public static HttpResponse2 openConnection(Object request, StringBuilder finalUrl, String url, boolean useProxy,
            String cookie, String authorization, String user, String password, String userAgent, String fallbackUserAgent,
            String referer, int maxRetries, String range, Map<String, String> headers, boolean useAltClient,
            AtomicBoolean refererDropped, AtomicInteger retryCount, AtomicReference<? super HttpCall> call) throws IOException {
        return openConnection(request, finalUrl, url, useProxy, cookie, authorization, user, password, userAgent,
                fallbackUserAgent, referer, maxRetries, range, headers, useAltClient, refererDropped, retryCount, call, null);
    }

    /**
     * A subtitle's first bytes for its preview (SubtitlePreviewTask): a GET of url with the
     * referer, cookie and user agent (fallbackUserAgent when none), tried as many times as retries
     * holds, read up to maxBytes; null when the server gives no 2xx answer or nothing could be read.
     */
    public static byte[] fetchSubtitle(String url, String referer, String cookie, String userAgent, boolean useProxy,
            AtomicInteger retries, AtomicReference<? super HttpCall> call, int maxBytes, String fallbackUserAgent) {
        HttpResponse2 r = null;
        try {
            r = openConnection(null, null, url, useProxy, cookie, null, null, null, userAgent, fallbackUserAgent,
                    referer, retries.get(), null, null, false, null, new AtomicInteger(), call);
            if (r == null || r.getStatusCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = r.getStream()) {
                byte[] buf = new byte[4096];
                int n;
                while (out.size() < maxBytes && (n = in.read(buf, 0, Math.min(buf.length, maxBytes - out.size()))) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (r != null) closeResponse(r);
        }
    }

    public static HttpResponse openConnection(String url, final boolean useAltClient, String userAgent, final String referer, final AtomicReference<HttpCall> call) {
        try {
            // Create a new URL
            final URL v = new URL(url);
            // Add the headers for the given user agent
            final HttpRequest.HttpRequestBuilder b = new HttpRequest.HttpRequestBuilder().url(v);
            addHeaders(v, b, userAgent);

            // Let remote server know what type of contents do we wish to get
            b.header("Accept", "*/*");
            if (!TextUtils.isEmpty(referer)) {
                // Let remote server know from which host we are linked to this address
                b.header("Referer", referer);
                b.header("Origin", originOf(referer));
            }

            // Let remote server know that we wish to start downloading from specific byte of resource
            b.header("Range", "bytes=0-");

            String cookie = getCookies(url);
            if (!TextUtils.isEmpty(cookie)) {
                b.header("Cookie", cookie);
            }

            // Open connection
            if (call != null) {
                HttpCall h = getClient(useAltClient).newCall(b.build());
                call.set(h);
                return h.execute();
            } else
                return getClient(useAltClient).newCall(b.build()).execute();
        } catch (Throwable e) {
            return null;
        }
    }
    public static final AtomicInteger nextStorageKey = new AtomicInteger(1);

    public static synchronized String registerSafFile(StorageFile safFile, String path) {
        ensureInit();
        int key = nextStorageKey.getAndIncrement();
        storageFiles.put(key, safFile.withPath(path));
        String uri = encodeUri(safFile.getName(), true);
        return "saf:" + key + "." + firstNonEmpty(uri, "raw");
    }
    public static List<String> getPersistedUris(Context context, boolean forceUpdate) {
        try {
            if (persistedUris == null || forceUpdate) {
                try {
                    documentCache.evictAll();
                } catch (Throwable v) {
                }
                List<UriPermission> v = storageContext(context, getAppContext()).getContentResolver().getPersistedUriPermissions();
                if (persistedUris == null) persistedUris = new ArrayList<>();
                else persistedUris.clear();
                for (UriPermission p : v) {
                    String safOrPath = StorageFile.toPath(context, p.getUri());
                    if (!TextUtils.isEmpty(safOrPath)) persistedUris.add(safOrPath);
                }
                if (persistedUris.size() > 1)
                    Collections.sort(persistedUris, (a, b) -> compareNames(a, b));
            }
            return persistedUris;
        } catch (Throwable v) {
            return new ArrayList<>(0);
        }
    }
    public static boolean isValidChar(int c) {
        return checkChar(c, true);
    }
    public static String getExternalStoragePath(Context context, boolean primary) {
        List<String> mountPoints;
        try {
            if (primary) {
                if (cachedStorageRoot != null)
                    return cachedStorageRoot;
            }
            if (!primary) {
                if (cachedStorageRootAlt != null)
                    return cachedStorageRootAlt;
            }
            mountPoints = new ArrayList<>();
            for (String line : readFile("/proc/mounts").split("\r?\n")) {
                if (line.length() > 0) {
                    String[] v = line.split("\\s+");
                    if (v.length > 1)
                        mountPoints.add(v[1].replace("\\040", " ").replace("\\ ", " "));
                }
            }
            List<java.io.File> storagePaths = new ArrayList<>();
            try {
                List<java.io.File> f = new ArrayList<>();
                f.addAll(DbUtils2.asList(ContextCompat.getExternalFilesDirs(context, null)));
                for (java.io.File f1 : f) {
                    if (f1.getAbsolutePath().startsWith("/storage/emulated/")) {
                        if (!f1.exists() && new java.io.File("/storage/emulated/legacy").exists()) {
                            f1 = new java.io.File("/storage/emulated/legacy");
                        }
                    } else if (f1.getAbsolutePath().startsWith("/mnt/shell/emulated/")) {
                        if (!f1.exists() && new java.io.File("/mnt/shell/emulated/legacy").exists()) {
                            f1 = new java.io.File("/mnt/shell/emulated/legacy");
                        }
                    }
                    storagePaths.add(f1);
                }
                f.clear();
            } catch (Exception e) {
            }
            if (storagePaths.size() < 2) {
                String externalStorage = System.getenv("EXTERNAL_STORAGE");
                String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                if (!isEmpty(secondaryStorage) && secondaryStorage.contains(":"))
                    secondaryStorage = secondaryStorage.split(":")[0];
                if (!isEmpty(externalStorage) && externalStorage.contains(":"))
                    externalStorage = externalStorage.split(":")[0];
                if (!isEmpty(externalStorage))
                    externalStorage = resolveLink(externalStorage);
                if (!isEmpty(secondaryStorage))
                    secondaryStorage = resolveLink(secondaryStorage);
                if (!isEmpty(externalStorage) && !containsFile(storagePaths, externalStorage) && (containsPath(mountPoints, externalStorage) || (externalStorage.equals(
                        "/storage/emulated/legacy") && containsPath(mountPoints,
                        "/storage/emulated/0")) || (externalStorage.equals(
                        "/mnt/shell/emulated/legacy") && containsPath(mountPoints,
                        "/mnt/shell/emulated/0"))))
                    storagePaths.add(new File(externalStorage));
                if (!isEmpty(secondaryStorage) && !containsFile(storagePaths, secondaryStorage) && (containsPath(mountPoints, secondaryStorage) || (secondaryStorage.equals(
                        "/storage/emulated/legacy") && containsPath(mountPoints,
                        "/storage/emulated/0")) || (secondaryStorage.equals(
                        "/mnt/shell/emulated/legacy") && containsPath(mountPoints,
                        "/mnt/shell/emulated/0"))))
                    storagePaths.add(new File(secondaryStorage));
            }
            if (storagePaths.size() == 0) {
                if (new java.io.File("/storage/emulated/legacy").exists() && (containsPath(mountPoints,
                        "/storage/emulated") || containsPath(mountPoints,
                        "/storage/emulated/legacy"))) {
                    storagePaths.add(new File("/storage/emulated/legacy"));
                    String resolved = resolveLink("/storage/emulated/legacy");
                    // This seems to be an internal storage
                    if (resolved.equals("/storage/sdcard1")) {
                        // This device uses sdcard0 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    } else if (resolved.equals("/storage/sdcard0")) {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                    } else {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                        // This device uses sdcard0 for removable storage
                        else if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    }
                } else if (new java.io.File("/storage/emulated/0").exists() && (containsPath(mountPoints,
                        "/storage/emulated") || containsPath(mountPoints,
                        "/storage/emulated/0"))) {
                    storagePaths.add(new File("/storage/emulated/0"));
                    String resolved = resolveLink("/storage/emulated/0");
                    // This seems to be an internal storage
                    if (resolved.equals("/storage/sdcard1")) {
                        // This device uses sdcard0 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    } else if (resolved.equals("/storage/sdcard0")) {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                    } else {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                        // This device uses sdcard0 for removable storage
                        else if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    }
                } else {
                    if (containsPath(mountPoints, "/storage/sdcard1")) {
                        storagePaths.add(new File("/storage/sdcard1"));
                    }
                    if (containsPath(mountPoints, "/storage/sdcard0")) {
                        storagePaths.add(new File("/storage/sdcard0"));
                    }
                }
            } else if (storagePaths.size() == 1) {
                if (!storagePaths.get(0).getAbsolutePath().startsWith("/storage/sdcard")) {
                    if (isInternalStorage(storagePaths.get(0))) {
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        } else if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    } else if (containsPath(mountPoints, "/storage/sdcard0")) {
                        storagePaths.add(new File("/storage/sdcard0"));
                    } else if (containsPath(mountPoints, "/storage/sdcard1")) {
                        storagePaths.add(new File("/storage/sdcard1"));
                    }
                } else if (storagePaths.get(0).getAbsolutePath().equals("/storage/sdcard1")) {
                    if (containsPath(mountPoints, "/storage/sdcard0")) {
                        storagePaths.add(new File("/storage/sdcard0"));
                    }
                } else if (storagePaths.get(0).getAbsolutePath().equals("/storage/sdcard0")) {
                    if (containsPath(mountPoints, "/storage/sdcard1")) {
                        storagePaths.add(new File("/storage/sdcard1"));
                    }
                }
            }
            for (java.io.File f : storagePaths) {
                if (primary) {
                    if (isInternalStorage(f)) {
                        if (primary) {
                            cachedStorageRoot = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRoot;
                        } else {
                            cachedStorageRootAlt = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRootAlt;
                        }
                    }
                } else {
                    if (!isInternalStorage(f) && (primary || ((!f.getAbsolutePath().startsWith("/storage/") && !f.getAbsolutePath().startsWith("/Removable/")) || containsPath(mountPoints, f.getAbsolutePath())))) {
                        if (primary) {
                            cachedStorageRoot = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRoot;
                        } else {
                            cachedStorageRootAlt = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRootAlt;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (primary) {
            cachedStorageRoot = "";
            return cachedStorageRoot;
        } else {
            cachedStorageRootAlt = "";
            return cachedStorageRootAlt;
        }
    }

    public static LinkedHashMap<String, Integer> fetchVideoLinks(String url, AtomicReference<HttpCall> call, StringBuilder title) {
        String page = fetchPage(url, null, null, getSettings(getAppContext()).getUserAgent(), 30000, getRequestConfig(getAppContext()), call, false,
                null);
        if (!TextUtils.isEmpty(page)) {
            return parseVideoLinks(page.replace("&quot;", "\""), url, title);
        }
        return null;
    }

    public static LinkedHashMap<String, Integer> parseVideoLinks(String html, String pageUrl, StringBuilder title) {
        try {
            LinkedHashMap<String, Integer> links = new LinkedHashMap<>();
            Document document = Jsoup.parse(html);
            document.setBaseUri(pageUrl);
            if (title != null) {
                title.setLength(0);
                Elements titles = document.getElementsByAttributeValue("property", "og:title");
                if (titles != null && titles.size() > 0) {
                    String content = titles.attr("content");
                    if (!TextUtils.isEmpty(content)) {
                        int dash = content.indexOf("-");
                        title.append(sanitizeFileName(cleanTitle(stripAfter((dash != -1 ? content.substring(dash + 1) : content).trim(),
                                ".").trim(), pageUrl)));
                    }
                }
            }
            Elements videos = document.getElementsByAttributeValue("property", "og:video");
            if (videos != null && videos.size() > 0) {
                for (int i = 0; i < videos.size(); i++) {
                    String content = videos.get(i).attr("content");
                    if (!TextUtils.isEmpty(content)) {
                        links.put(resolveUri(pageUrl,
                                content.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/").replace("\\u0025", "%")
                                .replace("&amp;", "&")), 3);
                    }
                }
            } else {
                // Fall back to a single embedded preview with a DASH or HLS link
                try {
                    int start = html.indexOf("\"videoPreview\"");
                    if (start != -1 && html.indexOf("\"videoPreview\"", start + 15) == -1) {
                        String preview = html.substring(start, Math.min(start + 1000, html.length()));
                        Matcher matcher = Pattern.compile("\"dashUrl\": *\"(.*?)\"").matcher(preview);
                        String link;
                        if (matcher.find()) {
                            link = matcher.group(1);
                        } else {
                            Matcher hlsMatcher = Pattern.compile("\"hlsUrl\": *\"(.*?)\"").matcher(preview);
                            if (hlsMatcher.find()) {
                                link = hlsMatcher.group(1);
                            } else {
                                link = null;
                            }
                        }
                        if (!TextUtils.isEmpty(link)) {
                            links.put(resolveUri(pageUrl,
                                    link.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                    .replace("\\u0025", "%").replace("&amp;", "&")), 3);
                        }
                    }
                } catch (Throwable e) {
                }
                if (links.size() == 0) {
                    if (document.getElementsByTag("video").size() == 1) {
                        Elements sources = document.select("video source");
                        if (sources.size() > 0) {
                            for (int i = 0; i < sources.size(); i++) {
                                String src = sources.get(i).attr("src");
                                if (!TextUtils.isEmpty(src)) {
                                    links.put(resolveUri(pageUrl,
                                            src.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                            .replace("\\u0025", "%").replace("&amp;", "&")), 3);
                                }
                            }
                        }
                    }
                    if (links.size() == 0) {
                        Matcher matcher = Pattern.compile("\"outboundUrl\" *: *\"(https?:[^\"]*?)url=([^\"]*.imgur.com[^\"]*.gifv)[^\"]*?\"",
                                Pattern.CASE_INSENSITIVE).matcher(html);
                        if (matcher.find()) {
                            links.put(unescapeUrl(matcher.group(2).trim()).replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                    .replace("\\u0025", "%").replace("&amp;", "&").replace(".gifv", ".mp4"), 3);
                        }
                        if (links.size() == 0) {
                            // Last resort: the page's preview images
                            Elements images = document.getElementsByAttributeValue("property",
                                    "og:image");
                            if (images != null && images.size() > 0) {
                                for (int i = 0; i < images.size(); i++) {
                                    String content = images.get(i).attr("content");
                                    if (!TextUtils.isEmpty(content)) {
                                        links.put(resolveUri(pageUrl,
                                                content.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                                .replace("\\u0025", "%").replace("&amp;", "&")), 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return links.size() > 0 ? links : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isAccountEnabled(String host) {
        ServerAccount account = getServerAccount(host);
        return account != null && account.isEnabled();
    }

    public static boolean looksLikeDomain(String name) {
        if (!TextUtils.isEmpty(name) && name.contains(".")) {
            // A leading "co." or "com." needs at least one more dot after it
            if (name.startsWith("co.")) {
                return name.indexOf('.', 3) != -1;
            }
            if (name.startsWith("com.")) {
                return name.indexOf('.', 4) != -1;
            }
            return true;
        }
        return false;
    }

    public static String formatSpeed(Context context, int speed, boolean asMBits) {
        if (speed >= 100) {
            return context.getString(ResourceIds4.noLimit);
        }
        return formatSize(speedInUnits(speed, asMBits), 1, "KB", true) + "/s";
    }
    public static boolean isTextFile(String path) {
        path = path.toLowerCase();
        if (path.endsWith(".txt")) return true;
        if (path.endsWith(".dat")) return true;
        if (path.endsWith(".sh")) return true;
        if (path.endsWith(".c")) return true;
        if (path.endsWith(".h")) return true;
        if (path.endsWith(".cpp")) return true;
        if (path.endsWith(".js")) return true;
        if (path.endsWith(".mjs")) return true;
        if (path.endsWith(".bat")) return true;
        if (path.endsWith(".text")) return true;
        if (path.endsWith(".log")) return true;
        if (path.endsWith(".htm")) return true;
        if (path.endsWith(".html")) return true;
        if (path.endsWith(".xml")) return true;
        if (path.endsWith(".json")) return true;
        return false;
    }
    public static String getSignatureHashes(Context context, String pkg) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            // Set of public key hashes (to avoid duplicate)
            Set<String> hashes = new HashSet<>(signatures.length);
            for (Signature signature : signatures) {
                byte[] rawCert = signature.toByteArray();
                String algorithm = "SHA1", sig = null;
                InputStream certStream = new ByteArrayInputStream(rawCert);
                CertificateFactory certFactory = null;
                try {
                    certFactory = CertificateFactory.getInstance("X509");
                } catch (Exception e) {
                }
                X509Certificate x509Cert = null;
                try {
                    x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
                } catch (Exception e) {
                }    MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance(algorithm);
                    sig = encodeHex(md.digest(x509Cert.getEncoded()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(sig)) hashes.add(sig);
            }
            return TextUtils.join(", ", hashes);
        } catch (Throwable t) {
            try {
                return firstNonEmpty(t.getMessage(), t.getClass().getSimpleName() + "Something went wrong");
            } catch (Throwable tt) {
                return "Something went wrong";

            }
        }
    }
    public static boolean isIdmExtension(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".idm") || fileName.endsWith(".1dm");
    }

    // ---- the settings store: one PreferenceStore2 over the default
    // SharedPreferences for the process, reached under the names the callers use ----
    private static PreferenceStore2<Object, Object> settingsInstance;
    /** The application settingsInstance was made for (appContext may be set before it is). */
    private static Context settingsContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static Context appContext() {
        return appContext;
    }

    /** The CRC32 of a lower-cased file name (the names of a folder's downloads are compared by it). */
    public static int getNameCrc(String name) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update((name == null ? "" : name.toLowerCase()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    public static synchronized PreferenceStore2<Object, Object> getSettings(Context context) {
        Context app = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != null && app != appContext) {
            appContext = app;
        }
        if (settingsInstance == null || settingsContext != appContext) {
            // A new application (a fresh process state) gets its own store.
            settingsContext = appContext;
            settingsInstance = new PreferenceStore2<>(appContext);
        }
        return settingsInstance;
    }

    public static PreferenceStore2<Object, Object> getPrefs(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getPreferences(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> appPrefs(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getInstance(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> prefs(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> theme(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getThemeHelper(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getThemePrefs(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> themePrefs(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getPreferenceStore(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getAppPreferences(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getSiteSettings(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getBrowserSettings(Context context) {
        return getSettings(context);
    }

    /** The download defaults; the flag asks for the user's saved defaults rather than the stock ones. */
    public static PreferenceStore2<Object, Object> getSettingsOrDefault(Context context, boolean saved) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getDownloadDefaults(Context context, boolean saved) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getDownloadConfig(Context context, boolean saved) {
        return getSettings(context);
    }

    // ---- text, number and URL helpers the code above calls ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Blank: null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmptyUrl(String url) {
        return isBlank(url) || url.trim().equalsIgnoreCase("about:blank");
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i)) && !(i == 0 && s.charAt(i) == '-' && s.length() > 1)) {
                return false;
            }
        }
        return true;
    }

    public static String firstNonEmpty(String a, String b) {
        return !isEmpty(a) ? a : b;
    }

    public static boolean isSameIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.length() >= suffix.length()
                && s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean hasPrefix(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean containsText(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /** Whether any of the texts contains the needle, ignoring case. */
    public static boolean matchesAny(String needle, String... texts) {
        if (needle == null) {
            return false;
        }
        String n = needle.toLowerCase(Locale.ROOT);
        for (String t : texts) {
            if (t != null && t.toLowerCase(Locale.ROOT).contains(n)) {
                return true;
            }
        }
        return false;
    }

    public static String replaceRegex(String regex, String text, String replacement) {
        return text == null ? null : text.replaceAll(regex, replacement);
    }

    /** Strips the given characters from both ends of s. */
    public static String trimString(String s, String chars) {
        if (s == null) {
            return null;
        }
        int b = 0, e = s.length();
        while (b < e && chars.indexOf(s.charAt(b)) >= 0) b++;
        while (e > b && chars.indexOf(s.charAt(e - 1)) >= 0) e--;
        return s.substring(b, e);
    }

    public static String cleanPath(String path, String separator) {
        return trimString(path, separator);
    }

    /** The text before the first occurrence of marker (all of it when absent). */
    public static String stripAfter(String s, String marker) {
        if (s == null || marker == null) {
            return s;
        }
        int i = s.indexOf(marker);
        return i < 0 ? s : s.substring(0, i).trim();
    }

    public static String cleanText(CharSequence text) {
        return text == null ? "" : text.toString().trim();
    }

    public static int compareNames(String a, String b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a == null ? "" : a, b == null ? "" : b);
    }

    public static boolean checkChar(int c, boolean allowSpace) {
        return isValidChar(c) || (allowSpace && c == ' ');
    }

    public static long parseLong(String s, int defaultValue) {
        return parseLongOr(s, defaultValue);
    }

    public static long parseLongOr(String s, long defaultValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String s, long defaultValue) {
        return parseLongOr(s, defaultValue);
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Comma-separated integers; unparsable parts are skipped. */
    public static List<Integer> parseIntList(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String p : s.split(",")) {
            try {
                out.add(Integer.parseInt(p.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public static int hexValue(char c) {
        return Character.digit(c, 16);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String toHexString(List<Byte> bytes) {
        StringBuilder sb = new StringBuilder(bytes.size() * 2);
        for (Byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String encodeHex(byte[] bytes) {
        return toHexString(bytes).toUpperCase(Locale.ROOT);
    }

    public static byte[] subBytes(byte[] bytes, int from, int length) {
        byte[] out = new byte[length];
        System.arraycopy(bytes, from, out, 0, Math.max(0, Math.min(length, bytes.length - from)));
        return out;
    }

    public static <T> List<T> asList(T[] items) {
        List<T> out = new ArrayList<>();
        if (items != null) {
            for (T t : items) {
                if (t != null) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    public static <K, V> List<V> toList(Map<K, V> map) {
        return new ArrayList<>(map.values());
    }

    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static String readFile(String path) {
        try {
            return readFileText(path);
        } catch (Exception e) {
            return "";
        }
    }

    public static Object findValue(org.json.JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        if (json.has(key)) {
            return json.opt(key);
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            Object v = json.opt(keys.next());
            if (v instanceof org.json.JSONObject) {
                Object found = findValue((org.json.JSONObject) v, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- URLs ----

    public static java.net.URL toUrl(String url) {
        try {
            return new java.net.URL(url);
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    public static String hostOf(String url) {
        try {
            String h = Uri.parse(url).getHost();
            return h == null ? "" : h.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    public static String toHost(String url) {
        return hostOf(url);
    }

    /** The host of a URL without a leading "www.", or the host of a hosts-file line. */
    public static String extractHost(String url) {
        String h = hostOf(url);
        StringBuilder line = new StringBuilder();
        if (h.isEmpty() && ByteUtils.classify(url, line) == FilterType.HOSTS) return line.toString();
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    public static String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        String h = host.trim().toLowerCase(Locale.ROOT);
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    /** Whether host is domain or one of its subdomains. */
    public static boolean matchesHost(String host, String domain) {
        return isSameIgnoreCase(host, domain) || endsWithIgnoreCase(host, "." + domain);
    }

    public static boolean sameHost(String a, String b) {
        return normalizeHost(hostOf(a).isEmpty() ? a : hostOf(a)).equals(normalizeHost(hostOf(b).isEmpty() ? b : hostOf(b)));
    }

    /** scheme://host[:port] of a URL, for an Origin header. */
    public static String getOrigin(String url) {
        try {
            Uri u = Uri.parse(url);
            if (u.getScheme() == null || u.getHost() == null) {
                return url;
            }
            return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            return url;
        }
    }

    public static String originOf(String url) {
        return getOrigin(url);
    }

    public static String removeScheme(String url) {
        return url == null ? null : url.replaceFirst("(?i)^[a-z][a-z0-9+.-]*://", "");
    }

    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        int hash = u.indexOf('#');
        if (hash >= 0) {
            u = u.substring(0, hash);
        }
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /** A URL resolved against a base (relative links of a page or playlist). */
    public static String resolveUri(String base, String link) {
        try {
            return new java.net.URL(new java.net.URL(base), link).toString();
        } catch (Exception e) {
            return link;
        }
    }

    public static String unescapeUrl(String s) {
        return s == null ? null : s.replace("\\u0026", "&").replace("\\u003d", "=").replace("&amp;", "&").replace("\\/", "/");
    }

    /** The last path segment of a URL, decoded, without its query. */
    public static String getNameFromUrl(String url) {
        try {
            String path = Uri.parse(url).getLastPathSegment();
            return path == null ? "" : path;
        } catch (Exception e) {
            return "";
        }
    }

    /** The file name of a download: its callers pass the URL, the Content-Disposition header, the mime type and a default name (guessFileName). */
    public static String resolveFileName(String url, String contentDisposition, String mimeType, String defaultName) {
        return guessFileName(url, contentDisposition, mimeType, defaultName);
    }

    public static String sanitizeFileName(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String decodeFileName(String name) {
        try {
            return java.net.URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            return name;
        }
    }

    /** Percent-encodes text; with keepSlashes the '/' separators stay. */
    public static String encodeUri(String s, boolean keepSlashes) {
        return Uri.encode(s, keepSlashes ? "/" : null);
    }

    /** Whether a link points at the file itself (a known file extension in its path). */
    public static boolean isDirectUrl(String url, String title) {
        String n = getNameFromUrl(url);
        int dot = n.lastIndexOf('.');
        return dot > 0 && dot < n.length() - 1 && !n.substring(dot + 1).matches("(?i)html?|php|aspx?|jsp");
    }

    public static boolean isBlockedUrl(String url) {
        String h = hostOf(url);
        return !h.isEmpty() && BLOCKED_HOSTS.contains(normalizeHost(h));
    }

    public static final Set<String> BLOCKED_HOSTS = new HashSet<>();
    public static final String[] BLOCKED_PREFIXES = {"javascript:", "about:", "chrome:", "data:"};
    public static final Set<String> BROWSER_PACKAGES = new HashSet<>(Arrays.asList("com.android.chrome",
            "org.mozilla.firefox", "com.opera.browser", "com.microsoft.emmx", "com.brave.browser",
            "com.sec.android.app.sbrowser", "com.duckduckgo.mobile.android"));

    /** The mime type matches: equal ignoring case and parameters. */
    public static boolean isMime(String mime, String type) {
        if (mime == null || type == null) {
            return false;
        }
        int semi = mime.indexOf(';');
        return (semi >= 0 ? mime.substring(0, semi) : mime).trim().equalsIgnoreCase(type);
    }

    public static boolean matchesMime(String mime, String type) {
        return isMime(mime, type);
    }

    public static boolean isM3u8Type(String mime) {
        return mime != null && (mime.toLowerCase(Locale.ROOT).contains("mpegurl") || mime.toLowerCase(Locale.ROOT).contains(".m3u8"));
    }

    public static boolean isStreamType(String mime) {
        return mime != null && (mime.toLowerCase(Locale.ROOT).contains("dash+xml") || mime.toLowerCase(Locale.ROOT).contains(".mpd"));
    }

    public static boolean isVideoMedia(String line) {
        return line != null && Pattern.compile("TYPE *[:|=] *VIDEO", Pattern.CASE_INSENSITIVE).matcher(line).find();
    }

    public static boolean isAudioMedia(String line) {
        return line != null && Pattern.compile("TYPE *[:|=] *AUDIO", Pattern.CASE_INSENSITIVE).matcher(line).find();
    }

    /** The URI="..." attribute of a playlist tag line. */
    public static Pattern uriPattern(String line) {
        return Pattern.compile("URI *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    }

    public static boolean equalsLanguage(String a, String b) {
        return a != null && b != null && (a.equalsIgnoreCase(b) || a.toLowerCase(Locale.ROOT).startsWith(b.toLowerCase(Locale.ROOT)));
    }

    /** Whether media parts are saved as .mp4 (the "merge to mp4" setting) rather than .ts. */
    public static boolean useMp4(boolean video) {
        return appContext != null && getSettings(appContext).getBoolean(video ? "useMp4" : "useM4a", true);
    }

    public static boolean isErrorCode(String code) {
        return code != null && code.trim().startsWith("-");
    }

    /** A numeric status in a JSON API answer: the answer itself when it is a bare number, else its "e" member. */
    public static String parseStatus(String json) {
        if (json == null) {
            return "";
        }
        String t = json.trim();
        if (t.startsWith("[")) {
            t = t.substring(1, t.length() - (t.endsWith("]") ? 1 : 0)).trim();
        }
        if (t.matches("-?\\d+")) {
            return t;
        }
        try {
            return new org.json.JSONObject(t).optString("e", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** A base64url key (with '-', '_' and ',' of the URL form) as plain text. */
    public static String normalizeKey(String key) {
        return key == null ? null : key.replace("-", "+").replace("_", "/").replace(",", "").trim();
    }

    public static String unpackKey(String key) {
        return normalizeKey(key);
    }

    public static String normalizeCountry(String zoneId) {
        if (zoneId == null) {
            return "";
        }
        int slash = zoneId.lastIndexOf('/');
        return (slash >= 0 ? zoneId.substring(slash + 1) : zoneId).toLowerCase(Locale.ROOT);
    }

    public static Locale getAppLocale() {
        String lang = appContext == null ? "" : getSettings(appContext).getLanguage();
        return isEmpty(lang) ? Locale.getDefault() : Locale.forLanguageTag(lang);
    }

    /** The app's resources in the chosen language (a Locale) or of the given context. */
    public static android.content.res.Resources getLocalizedResources(Context context, Object localeOrContext) {
        Context c = context != null ? context : appContext;
        if (localeOrContext instanceof Locale) {
            android.content.res.Configuration conf = new android.content.res.Configuration(c.getResources().getConfiguration());
            conf.setLocale((Locale) localeOrContext);
            return c.createConfigurationContext(conf).getResources();
        }
        return c.getResources();
    }

    public static android.util.DisplayMetrics getDisplayMetrics(Context context) {
        return (context != null ? context : appContext).getResources().getDisplayMetrics();
    }

    public static boolean isInternalStorage(File f) {
        return f != null && android.os.Environment.getExternalStorageDirectory() != null
                && f.getAbsolutePath().startsWith(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** A path with symbolic links resolved (the path itself when that fails). */
    public static String resolveLink(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (Exception e) {
            return path;
        }
    }

    public static boolean containsPath(List<String> paths, String path) {
        if (paths == null || path == null) {
            return false;
        }
        for (String p : paths) {
            if (p != null && (p.equals(path) || resolveLink(p).equals(resolveLink(path)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsFile(List<File> files, String path) {
        if (files == null || path == null) {
            return false;
        }
        for (File f : files) {
            if (f != null && (f.getAbsolutePath().equals(path) || resolveLink(f.getAbsolutePath()).equals(resolveLink(path)))) {
                return true;
            }
        }
        return false;
    }

    /** An app-specific folder path (…/Android/data/pkg/files) cut back to its storage root. */
    public static String normalizePath(Context context, String path) {
        if (path == null) {
            return null;
        }
        int i = path.indexOf("/Android/data/");
        return i > 0 ? path.substring(0, i) : path;
    }

    public static String migrateFolderPath(Context context, String folder) {
        return normalizePath(context, folder);
    }

    public static File getLegacyDataFile(Context context) {
        return new File(context.getFilesDir(), "legacy");
    }

    public static Context storageContext(Context context, Context fallback) {
        return context != null ? context : fallback;
    }

    public static Uri folderUri(String path, Uri fallback) {
        return path != null ? Uri.fromFile(new File(path)) : fallback;
    }

    /** Whether some installed app can open the uri with this type. */
    public static boolean canOpenWith(Context context, Uri uri, String type) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, type);
        return !context.getPackageManager().queryIntentActivities(i, 0).isEmpty();
    }

    public static String getMimeFromUri(Context context, Uri uri) {
        String t = uri == null ? null : context.getContentResolver().getType(uri);
        if (t == null && uri != null) {
            String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            t = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase(Locale.ROOT));
        }
        return t;
    }

    public static String getContentType(Context context, Uri uri) {
        return getMimeFromUri(context, uri);
    }

    public static PreferenceStore2<Object, Object> getConfig(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getColorScheme(Context context) {
        return getSettings(context);
    }

    /** Opens the app's store page with a referrer. */
    public static void openUrlWithReferrer(Context context, String referrer) {
        openInBrowser(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName() + referrer);
    }

    /** The first installed browser that handles web links. */
    public static BrowserInfo findBrowser(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        android.content.pm.ResolveInfo ri = context.getPackageManager().resolveActivity(i, 0);
        BrowserInfo info = new BrowserInfo();
        if (ri != null && ri.activityInfo != null) {
            info.packageName = ri.activityInfo.packageName;
            CharSequence label = ri.loadLabel(context.getPackageManager());
            info.label = label == null ? "" : label.toString();
        }
        return info;
    }

    // ---- the file host API calls (JSON posted to the API URL) ----

    /** The account the API calls are made for. */
    public static String userHandle() {
        return "mega";
    }

    public static android.content.res.Resources resourcesFor(Context context, Object account) {
        return getLocalizedResources(context, getAppLocale());
    }

    /** The stored API session of an account; state "E" marks it expired. */
    public static class ApiSession {
        public final String account;

        public ApiSession(String account) {
            this.account = account;
        }

        public String getState() {
            return getSettings(getAppContext()).getMegaSession();
        }

        public void setState(String state) {
            getSettings(getAppContext()).setMegaSession(state);
        }

        public String getSessionId() {
            return getState();
        }
    }

    public static ApiSession sessionFor(String account) {
        return new ApiSession(account);
    }

    /** After a "login again" answer the stored session is dropped, so the next call goes without one. */
    public static void retryLogin(Context context, boolean dryRun, AtomicReference<BackgroundTask> task) {
        if (!dryRun) {
            sessionFor(userHandle()).setState("");
        }
    }

    private static <T extends HttpConnection> T postJson(T connection, JSONObject body) throws IOException {
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.send(new org.json.JSONArray().put(body).toString().getBytes("UTF-8"));
        return connection;
    }

    public static HttpConnection postApiRequest(String url, JSONObject body, boolean silent,
            AtomicReference<RequestHandle> requestRef) throws IOException {
        HttpConnection connection = new HttpConnection(url);
        if (requestRef != null) {
            requestRef.set(new RequestHandle(connection));
        }
        return postJson(connection, body);
    }

    public static ApiResponse postRequest(String url, JSONObject body, boolean dryRun,
            AtomicReference<BackgroundTask> task) throws IOException {
        return postJson(new ApiResponse(url), body);
    }

    /** The answer's text; gzip answers are unpacked when unzip is set. */
    public static String readResponseBody(HttpConnection connection, boolean unzip, boolean trim) throws IOException {
        InputStream in = connection.getInputStream();
        if (in == null) {
            return "";
        }
        if (unzip && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String s = out.toString("UTF-8");
            return trim ? s.trim() : s;
        } finally {
            in.close();
        }
    }

    public static String readResponse(ApiResponse response, boolean unzip, boolean trim) throws IOException {
        return readResponseBody(response, unzip, trim);
    }

    public static String extractResultCode(String body) {
        return parseStatus(body);
    }

    public static void releaseResponse(ApiResponse response) {
        closeQuietly(response);
    }

    // ---- the rest of the server settings loaders (loadSettings); each clears its target first,
    // so a missing key leaves it empty ----
    public static final Set<String> adSchemas = new HashSet<>();
    public static final Set<String> desktopUaDomains = new HashSet<>();
    public static final Map<String, String> domainUaMap = new HashMap<>();
    public static final Map<String, String> withoutReqHeaderMap = new HashMap<>();
    public static final Map<String, String> replacementMap = new HashMap<>();
    public static final Set<String> dbdList = new HashSet<>();
    public static final Set<String> skipMediaCap = new HashSet<>();
    public static final Set<String> skipResCap = new HashSet<>();
    public static final Set<String> skipLandscapePayback = new HashSet<>();
    public static final Set<String> skipLogcatLine = new HashSet<>();
    public static final Map<String, Boolean> aConcatFlags = new HashMap<>();

    private static void loadSet(JsonHelper holderBox, String json, Set<String> target) {
        try {
            target.clear();
            if (json == null) {
                return;
            }
            Set<String> set = holderBox.fromJson(json, new TypeToken<Set<String>>() {
            }.getType());
            if (set != null) {
                target.addAll(set);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private static void loadMap(JsonHelper holderBox, String json, Map<String, String> target) {
        try {
            target.clear();
            if (json == null) {
                return;
            }
            Map<String, String> map = holderBox.fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
            if (map != null) {
                target.putAll(map);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /** A set of numbers (host hashes) kept in intSetCache under its key. */
    private static void loadIntSet(JsonHelper holderBox, String json, String key) {
        Set<Integer> set = new HashSet<>();
        try {
            if (json != null) {
                Set<Integer> parsed = holderBox.fromJson(json, new TypeToken<Set<Integer>>() {
                }.getType());
                if (parsed != null) {
                    set.addAll(parsed);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        intSetCache.put(key, set);
    }

    public static void loadAdSchemas(JsonHelper holderBox, String json) {
        loadSet(holderBox, json, adSchemas);
    }

    public static void loadDesktopUa(JsonHelper holderBox, String json) {
        loadSet(holderBox, json, desktopUaDomains);
    }

    public static void loadDomainUa(JsonHelper holderBox, String json) {
        loadMap(holderBox, json, domainUaMap);
    }

    public static void loadWithoutReqHeader(JsonHelper holderBox, String json) {
        loadMap(holderBox, json, withoutReqHeaderMap);
    }

    public static void loadReplacement(JsonHelper holderBox, String json) {
        loadMap(holderBox, json, replacementMap);
    }

    public static void loadAdvdBlacklist(JsonHelper holderBox, String json) {
        loadIntSet(holderBox, json, "advd_blacklist");
    }

    public static void loadAdvdBlacklistNotld(JsonHelper holderBox, String json) {
        loadIntSet(holderBox, json, "advd_blacklist_notld");
    }

    public static void loadAdvdBlacklistDomainPattern(JsonHelper holderBox, String json) {
        loadIntSet(holderBox, json, "advd_blacklist_domain_pattern");
    }

    public static void loadDbdList(JsonHelper holderBox, String json) {
        loadSet(holderBox, json, dbdList);
    }

    public static void loadSkipMediaCap(JsonHelper holderBox, String json) {
        loadSet(holderBox, json, skipMediaCap);
    }

    public static void loadSkipResCap(JsonHelper holderBox, String json) {
        loadSet(holderBox, json, skipResCap);
    }

    public static void loadSkipLandscapePayback(JsonHelper holderBox, String json) {
        loadSet(holderBox, json, skipLandscapePayback);
    }

    public static void loadSkipLogcatLine(JsonHelper holderBox, String json) {
        loadSet(holderBox, json, skipLogcatLine);
    }

    /** Like loadVConcatCond, for audio: which containers may be joined by plain concatenation. */
    public static void loadAConcatCond(JsonHelper holderBox, String json) {
        try {
            aConcatFlags.clear();
            if (json == null) {
                return;
            }
            Map<String, Boolean> map = holderBox.fromJson(json, new TypeToken<Map<String, Boolean>>() {
            }.getType());
            if (map != null) {
                aConcatFlags.putAll(map);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /** The stock strings before the server sent any: none. */
    public static List<String> loadDefaultStrings() {
        return new ArrayList<>();
    }

    public static boolean isEmptyString(String str) {
        return isEmptyString(str, false);
    }

    public static int dpToPx(int dp) {
        return dpToPx(appContext, dp);
    }

    /** The settings of a URL's site: the user's own first, then the bundled ones (with parent domains). */
    public static WebsiteSettingsInfo getWebsiteSettings(String url) {
        getWebsiteSettings(false);
        WebsiteSettingsInfo info = websiteSettings == null ? null : websiteSettings.findSettings(url, true);
        return info != null ? info : bundledSettings.findSettings(url, true);
    }

    // ---- more helpers the code above calls ----

    /** The stored mime type when it says more than "octet-stream", else the one of the file's uri. */
    public static String resolveMimeType(String fromUri, String stored) {
        if (!isBlank(stored) && !stored.equalsIgnoreCase("application/octet-stream")) {
            return stored;
        }
        return !isBlank(fromUri) ? fromUri : "*/*";
    }

    /**
     * Percent-encodes text as UTF-8. plusForSpace writes spaces as '+' (form style) rather than
     * "%20"; strict encodes every reserved character, loose keeps the URL separators / : ? & = # @.
     */
    public static String encodeTextWith(String str, boolean plusForSpace, boolean strict) {
        if (str == null) {
            return null;
        }
        String out;
        if (strict) {
            try {
                out = java.net.URLEncoder.encode(str, "UTF-8").replace("*", "%2A").replace("%7E", "~");
            } catch (java.io.UnsupportedEncodingException e) {
                out = Uri.encode(str);
            }
            return plusForSpace ? out : out.replace("+", "%20");
        }
        out = Uri.encode(str, "/:?&=#@");
        return plusForSpace ? out.replace("%20", "+") : out;
    }

    /** The node key and counter of a folder item, decrypted with the folder's master key. */
    public static StringPair deriveKeyPair(Context context, String masterKey, String encryptedKey)
            throws ApiException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            return decryptKeys(context, masterKey, encryptedKey);
        } catch (DownloadException e) {
            throw new ApiException(e.getCode(), e.getMessage());
        }
    }

    /** A speed limit slider position (0-99) as kilobytes per second, or kilobits with asMBits. */
    public static long speedInUnits(int speed, boolean asMBits) {
        long kb = (speed + 1L) * 100L;
        return asMBits ? kb * 8L : kb;
    }

    /** Opens the file with the app chosen for its type (any app when none is chosen). */
    public static void saveResource(StorageFile storageFile, Context context, Uri uri, String mime, Object source, String pkg) {
        DownloadUtils.openFile(new DownloadFile(storageFile.file), context, uri, mime, (Callback<String>) source, pkg);
    }

    /** A stored "Authorization" value for a host ("k=v;k2=v2" entries), "" when none. */
    public static String readAuthValue(String host) {
        return appContext == null ? "" : getSettings(appContext).getString("auth_" + normalizeHost(host), "");
    }

    /** Opens a link in any browser; with chooser the user picks the app. */
    public static void openInFallback(Context context, String url, boolean chooser) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (chooser) {
                intent = Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    /** The saved login of a host (or of a parent domain whose login is for subdomains too). */
    public static ServerAccount getServerAccount(String host) {
        if (appContext == null || isBlank(host)) {
            return null;
        }
        Map<String, ServerAccount> accounts = DownloadDatabase.getInstance(appContext).getCredentialsByDomain();
        String h = normalizeHost(host);
        ServerAccount account = accounts.get(h);
        if (account != null) {
            return account;
        }
        for (ServerAccount a : accounts.values()) {
            if (a.isUse4SubDomain() && matchesHost(h, a.getDomain())) {
                return a;
            }
        }
        return null;
    }

    public static ProxyInfo getRequestConfig(Context context) {
        return getSettings(context).getProxy();
    }

    public static ProxyInfo getProxyInfo() {
        return appContext == null ? null : getSettings(appContext).getProxy();
    }

    public static String getFallbackValue(Context context) {
        return getUserAgent(context);
    }

    public static String getFallbackValue(Context context, String defaultValue) {
        return isEmpty(defaultValue) ? getUserAgent(context) : defaultValue;
    }

    /** The browser's cookies for a URL. */
    public static String getCookies(String url) {
        try {
            return android.webkit.CookieManager.getInstance().getCookie(url);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Long getCachedKey() {
        return cachedKey;
    }

    public static Context getAppContext(Context context, Long key) {
        return context != null ? context.getApplicationContext() : appContext;
    }

    /** Which app opens which files: the per-type choice kept in the settings. */
    public static PreferenceStore2<Object, Object> getAppResolver(Context context) {
        return getSettings(context);
    }

    /** Where the data usage limits are kept (the same store as DownloadUtils.getStore). */
    public static UsageStore getAppSettings(Context context) {
        return new UsageStore(getSettings(context));
    }

    /** Loads the storage roots the user granted before any folder is made (ensureInit). */
    public static void ensureRoot(Long key) {
        ensureInit();
    }

    public static synchronized void ensureInit() {
        if (persistedUris == null && appContext != null) {
            getPersistedUris(appContext, false);
        }
    }

    public static void deleteStorageFile(StorageFile file) {
        try {
            file.delete();
        } catch (Throwable ignored) {
        }
    }

    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        file.delete();
    }

    /** The cipher of HLS AES-128 segments. */
    public static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /** A page title without the site's name that pages append after " | " or " - ". */
    public static String cleanTitle(String title, String pageUrl) {
        if (title == null) {
            return "";
        }
        String t = title.trim();
        String site = extractHost(pageUrl);
        for (String sep : new String[]{" | ", " - ", " – "}) {
            int i = t.lastIndexOf(sep);
            if (i > 0 && !site.isEmpty() && t.substring(i + sep.length()).toLowerCase(Locale.ROOT).contains(site.split("\\.")[0])) {
                t = t.substring(0, i).trim();
            }
        }
        return t;
    }

    /** An intent showing a folder in a file manager. */
    public static Intent buildFolderIntent(Context context, Uri folder) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(folder, "resource/folder");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static ProxyConnectionFactory getClient(boolean useAltClient) {
        return getProxyFactory(useAltClient);
    }

    // ---- licence check inputs (the check stays in force; see AppLinkChecker) ----

    /** The salt of the licence response obfuscator. */
    public static final byte[] linkKey = {46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89};

    public static String getSaltSeed() {
        return appContext == null ? "" : appContext.getPackageName();
    }

    /** The device id of the licence obfuscator: the ANDROID_ID joined with the seed. */
    public static String createSalt(Context context, String seed) {
        return getAndroidId(context) + seed;
    }

    /** The licence public key handed to the licence checker. */
    public static String getPolicy() {
        return rsaPublicKey();
    }

    // ---- ad-block engine helpers ----

    /** The manual filter source's id. */
    public static final String sourceKey = "manual";

    /** The host of a URL (the text itself when it is a host), lower-cased and hashed as the hosts lists are. */
    public static int toHash(CharSequence urlOrHost) {
        String s = urlOrHost == null ? "" : urlOrHost.toString();
        String host = s.contains("://") ? hostOf(s) : s.toLowerCase(Locale.ROOT);
        return ByteUtils.stringToInt(host);
    }

    public static int hashRange(CharSequence text, int start, int end) {
        return ByteUtils.hashRange(text, start, end);
    }

    private static final Set<String> SECOND_LEVEL = new HashSet<>(Arrays.asList("co", "com", "org", "net", "gov", "ac", "edu", "or", "ne", "go"));

    /** The registrable domain of a host: example.com of ads.example.com, example.co.uk of a.example.co.uk; a URL's host; an IP address itself. */
    public static String getDomain(String host) {
        if (isEmpty(host)) {
            return "";
        }
        if (host.contains("://")) {
            return hostOf(host);
        }
        String h = host.toLowerCase(Locale.ROOT);
        String[] labels = h.split("\\.");
        if (labels.length <= 2 || h.matches("[\\d.]+") || h.contains(":")) {
            return h;
        }
        int n = labels.length;
        int keep = labels[n - 1].length() == 2 && SECOND_LEVEL.contains(labels[n - 2]) ? 3 : 2;
        StringBuilder sb = new StringBuilder();
        for (int i = n - keep; i < n; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(labels[i]);
        }
        return sb.toString();
    }

    /** The key cosmetic rules of a site are kept under: its registrable domain. */
    public static String getSiteKey(String domain) {
        return domain == null ? "" : domain.toLowerCase(Locale.ROOT);
    }

    public static String getStorageKey() {
        return "filters";
    }

    /** The context whose files folder holds the filter files. */
    public static Context getStorageContext(Context context, String key) {
        return context != null ? context.getApplicationContext() : appContext;
    }

    /** The ad-block settings (JSON in setting "abfs"); stock ones when unset. */
    public static FilterSettings getFilterSettings(Context context) {
        String json = getSettings(context).getString("abfs", "");
        FilterSettings settings = null;
        try {
            settings = isEmpty(json) ? null : JsonHelper.getInstance().fromJson(json, FilterSettings.class);
        } catch (Throwable ignored) {
        }
        return settings != null ? settings : new FilterSettings();
    }

    public static FilterSettings getFilterSettings(String storageKey) {
        return getFilterSettings(appContext);
    }

    public static boolean isFilterDbEnabled() {
        return getFilterSettings(appContext).isDbEnabled();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    // ---- HTTP request helpers ----

    public static void closeResponse(HttpResponse response) {
        closeQuietly(response);
    }

    public static boolean isSameUrl(String a, String b) {
        return a == null ? b == null : b != null && normalizeUrl(a).equals(normalizeUrl(b));
    }

    /** The base a redirect's Location is resolved against: the answer's URL, else the request's, else the asked one. */
    public static String getCookie(String responseUrl, HttpRequest request, String requested) {
        if (!isBlank(responseUrl)) {
            return responseUrl;
        }
        if (request != null && request.getUrl() != null) {
            return request.getUrl().toString();
        }
        return requested;
    }

    public static String resolveUrl(String base, String url) {
        return resolveUri(base, url);
    }

    /** A media link of a page: the answer's URL when it moved, resolved against the page's first URL. */
    public static String resolveUrl(String originalUrl, String responseUrl, String url) {
        String base = !isBlank(responseUrl) ? responseUrl : originalUrl;
        return isBlank(url) ? base : resolveUri(base, url);
    }

    /** Extra request headers given as "Name: value" lines (or "Name=value;" pairs). */
    public static void addExtraHeaders(URL url, HttpRequest.HttpRequestBuilder builder, String headers) {
        if (isBlank(headers)) {
            return;
        }
        for (String line : headers.split("\r?\n|;")) {
            int i = line.indexOf(':');
            if (i < 0) {
                i = line.indexOf('=');
            }
            if (i > 0) {
                String name = line.substring(0, i).trim();
                String value = line.substring(i + 1).trim();
                if (!name.isEmpty()) {
                    builder.header(name, value);
                }
            }
        }
    }

    /** The User-Agent (the settings' one when none is given) and the site's own extra headers. */
    public static void addHeaders(URL url, HttpRequest.HttpRequestBuilder builder, String userAgent) {
        String ua = !isBlank(userAgent) ? userAgent : appContext == null ? null : getUserAgent(appContext);
        if (!isBlank(ua)) {
            builder.header("User-Agent", ua);
        }
        String host = url == null ? null : url.getHost();
        if (host != null) {
            String extra = withReqHeaderMap.get(normalizeHost(host));
            addExtraHeaders(url, builder, extra);
        }
    }

    /** One request as openDownloadStream makes it (cb is the Authorization value, customHeaders the extra ones). */
    public static HttpResponse executeRequest(HttpResponse previous, StringBuilder sb, String url, boolean fallbackRequired,
            String cookies, String cb, String httpMethod, String contentType, String customHeaders, String referer,
            String rangeValue, int rangeScale, String username, int redirectLevel, boolean silent, AtomicBoolean closed,
            AtomicInteger retryNo, AtomicReference<BackgroundTask2> cmd, Map<String, String> responseHeaders) throws IOException {
        closeResponse(previous);
        if (closed != null && closed.get()) {
            return null;
        }
        if (retryNo != null) {
            retryNo.incrementAndGet();
        }
        return openDownloadStream(sb, url, fallbackRequired, cookies, cb, isBlank(httpMethod) ? "GET" : httpMethod,
                contentType, customHeaders, referer, 30000, rangeValue, silent, cmd, responseHeaders);
    }

    /** The text of a page (null when it cannot be had). */
    public static String fetchPage(String url, String cookies, String referer, String userAgent, int timeout,
            ProxyInfo proxy, AtomicReference<HttpCall> call, boolean silent, Map<String, String> headers) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new URL(url).openConnection(proxy == null ? java.net.Proxy.NO_PROXY : proxy.toProxy());
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            if (!isBlank(userAgent)) c.setRequestProperty("User-Agent", userAgent);
            if (!isBlank(cookies)) c.setRequestProperty("Cookie", cookies);
            if (!isBlank(referer)) c.setRequestProperty("Referer", referer);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            }
            if (c.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * The bytes at https://host/tokenPath (an auth token of a file host). found is set when the
     * host answered but asked for a login (401/403), so stored credentials are worth a try.
     */
    public static byte[] requestBytes(AtomicBoolean found, String host, String tokenPath, String userAgent, String referer,
            String cookie, String folder, String name, boolean useExtra, AtomicInteger retryCounter,
            AtomicReference<BackgroundTask2> taskRef, Map<String, String> headers) {
        java.net.HttpURLConnection c = null;
        try {
            String path = tokenPath == null ? "" : tokenPath;
            if (useExtra && !isBlank(folder)) path = path + (path.endsWith("/") ? "" : "/") + folder;
            if (useExtra && !isBlank(name)) path = path + (path.endsWith("/") ? "" : "/") + name;
            c = (java.net.HttpURLConnection) new URL("https://" + host + (path.startsWith("/") ? "" : "/") + path).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            if (!isBlank(userAgent)) c.setRequestProperty("User-Agent", userAgent);
            if (!isBlank(referer)) c.setRequestProperty("Referer", referer);
            if (!isBlank(cookie)) c.setRequestProperty("Cookie", cookie);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            }
            if (retryCounter != null) retryCounter.incrementAndGet();
            int code = c.getResponseCode();
            if (code == 401 || code == 403) {
                if (found != null) found.set(true);
                return null;
            }
            if (code / 100 != 2) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ---- HLS variant items of parseMediaList ----

    /**
     * Fetches a variant's media playlist (trackUrl) and puts its lines into key; the item carries
     * the playlist's file name, the second value is the playlist's URL after redirects ("" when
     * it did not move).
     */
    public static ResultPair<DownloadTask3, String> buildTrack(String url, String line, boolean received, int trackType,
            int level, long start, long end, long size, String trackUrl, StringBuilder key, String cookie, String userAgent,
            String referer, String header, String host, String title, boolean isAudio, AtomicInteger total,
            AtomicReference<BackgroundTask2> delegate, AtomicBoolean cancelled, boolean silent, String resultName,
            Map<String, String> headers) {
        String target = resolveUri(url, trackUrl);
        String page = fetchPage(target, cookie, referer, userAgent, 30000, getProxyInfo(), null, silent, headers);
        if (page == null || (cancelled != null && cancelled.get())) {
            return new ResultPair<>(null, "");
        }
        for (String l : page.split("\r?\n")) {
            if (!l.trim().isEmpty()) {
                key.append(l.trim()).append('\n');
            }
        }
        if (total != null) total.incrementAndGet();
        DownloadTask3 track = new DownloadTask3(target);
        track.fileName = getNameFromUrl(target);
        track.title = title;
        return new ResultPair<>(track, "");
    }

    /** The segment links of a media playlist's lines, resolved against the playlist's URL. */
    private static List<String> segmentsOf(String playlistUrl, String[] lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            String t = l.trim();
            if (!t.isEmpty() && !t.startsWith("#")) {
                out.add(resolveUri(playlistUrl, t));
            }
        }
        return out;
    }

    /** A download item of an HLS variant from its media playlist lines; null when it has no segments. */
    public static DownloadTask3 buildStreamItem(boolean isMedia, boolean audioOnly, String trackUrl, String resultUrl, int trackType,
            String[] blocks, String cookie, String userAgent, String referer, String header, String host, String title,
            String method, boolean isAudio, AtomicBoolean cancelled, String videoName, String audioName, AtomicInteger total,
            AtomicReference<BackgroundTask2> delegate, String resultName, Map<String, String> headers) {
        if (cancelled != null && cancelled.get()) {
            return null;
        }
        List<String> segments = segmentsOf(trackUrl, blocks);
        if (segments.isEmpty()) {
            return null;
        }
        DownloadTask3 item = new DownloadTask3(trackUrl);
        item.originalUrl = trackUrl;
        item.referer = referer == null ? "" : referer;
        item.title = title;
        item.headers = header;
        item.fileName = !isBlank(resultName) ? resultName : !isBlank(resultUrl) ? resultUrl : getNameFromUrl(trackUrl);
        item.subgroup = trackType == 2 ? (audioName == null ? "" : audioName) : (videoName == null ? "" : videoName);
        item.mediaType = trackType == 2 || isAudio || audioOnly ? DownloadTask3.MediaType.AUDIO : DownloadTask3.MediaType.VIDEO;
        item.threadCount = segments.size();
        // One part a segment, with the AES-128 key and IV in force for it and its byte range.
        String keyUri = null;
        String iv = null;
        double seconds = 0;
        long rangeLength = -1;
        long rangeOffset = 0;
        int sequence = 0;
        for (String l : blocks) {
            String t = l.trim();
            if (t.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                Matcher m = Pattern.compile("#EXT-X-MEDIA-SEQUENCE *: *([0-9]+)").matcher(t);
                sequence = m.find() ? parseIntOrDefault(m.group(1), 0) : sequence;
            } else if (t.startsWith("#EXT-X-KEY")) {
                Matcher m = Pattern.compile("URI *= *\"([^\"]*)\"").matcher(t);
                boolean none = Pattern.compile("METHOD *= *NONE").matcher(t).find();
                keyUri = !none && m.find() ? resolveUri(trackUrl, m.group(1)) : null;
                Matcher ivMatcher = Pattern.compile("IV *= *(0[xX][0-9a-fA-F]+)").matcher(t);
                iv = keyUri != null && ivMatcher.find() ? ivMatcher.group(1) : null;
            } else if (t.startsWith("#EXTINF")) {
                Matcher m = Pattern.compile("#EXTINF *: *([0-9.]+)").matcher(t);
                if (m.find()) {
                    seconds += parseDouble(m.group(1), 0.0);
                }
            } else if (t.startsWith("#EXT-X-BYTERANGE")) {
                Matcher m = Pattern.compile("#EXT-X-BYTERANGE *: *([0-9]+)(?:@([0-9]+))?").matcher(t);
                if (m.find()) {
                    rangeOffset = m.group(2) != null ? Long.parseLong(m.group(2)) : rangeOffset;
                    rangeLength = Long.parseLong(m.group(1));
                }
            } else if (!t.isEmpty() && !t.startsWith("#")) {
                // parts are numbered by their media sequence number (the default AES-128 IV)
                int index = sequence + item.getThreadInfos().size();
                ThreadInfo part = rangeLength >= 0
                        ? new ThreadInfo(index, "", rangeOffset, rangeLength, 0, rangeOffset + rangeLength - 1).setRanged(true)
                        : new ThreadInfo(index, "", 0, 0, 0, 0);
                part.setUrls(t, resolveUri(trackUrl, t));
                if (keyUri != null) {
                    part.setM3u8Key(keyUri);
                    part.setM3u8Iv(iv);
                }
                item.addThreadInfo(part);
                if (rangeLength >= 0) {
                    rangeOffset += rangeLength;
                    rangeLength = -1;
                }
            }
        }
        item.setDuration(seconds);
        // the bandwidth estimate (bytes a second) times this ratio gives the variant's size
        item.setSizeRatio(seconds);
        return item;
    }

    /** As buildStreamItem, with the variant's size estimated from its bandwidth. */
    public static DownloadTask3 buildMediaItem(boolean isMedia, boolean audioOnly, String trackUrl, String resultUrl, int trackType,
            String[] blocks, long filesize, String cookie, String userAgent, String referer, String header, String host, String title,
            String method, boolean isAudio, AtomicBoolean cancelled, String videoName, String audioName, AtomicInteger total,
            AtomicReference<BackgroundTask2> delegate, String resultName, Map<String, String> headers) {
        DownloadTask3 item = buildStreamItem(isMedia, audioOnly, trackUrl, resultUrl, trackType, blocks, cookie, userAgent, referer,
                header, host, title, method, isAudio, cancelled, videoName, audioName, total, delegate, resultName, headers);
        if (item != null) {
            item.totalSize = filesize;
        }
        return item;
    }

    /** The item of a media playlist given directly (no master playlist). */
    public static DownloadTask3 parseStreamItem(boolean isMedia, boolean audioOnly, String url, String mimeType, int trackType,
            String[] lines, String cookie, String userAgent, String referer, String header, String host, String title,
            String method, boolean isAudio, AtomicBoolean cancelled, String videoName, String audioName, AtomicInteger total,
            AtomicReference<BackgroundTask2> delegate, String resultName, Map<String, String> headers) {
        DownloadTask3 item = buildStreamItem(isMedia, audioOnly, url, null, trackType, lines, cookie, userAgent, referer,
                header, host, title, method, isAudio, cancelled, videoName, audioName, total, delegate, resultName, headers);
        if (item != null && !isBlank(mimeType)) {
            item.mimeType = mimeType;
        }
        return item;
    }

    // ---- messages to the user: a toast, shown on the main thread from any thread ----

    public static void toast(Context context, CharSequence text, int duration) {
        if (context == null || text == null || text.length() == 0) {
            return;
        }
        final Context c = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = () -> android.widget.Toast.makeText(c, text, duration).show();
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            show.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(show);
        }
    }

    public static void showToast(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        toast(context, text, duration);
    }

    public static void showToast(Context context, int textId) {
        toast(context, context.getString(textId), android.widget.Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_LONG);
    }

    public static void showInfo(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_LONG);
    }

    public static void showInfoToast(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_SHORT);
    }

    public static void showSuccess(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_SHORT);
    }

    public static void showSuccessToast(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_SHORT);
    }

    public static void showWarning(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_LONG);
    }

    public static void showError(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_LONG);
    }

    /** An error's message (its class name when it has none). */
    public static void showError(Context context, Throwable error) {
        toast(context, error == null ? null : firstNonEmpty(error.getMessage(), error.getClass().getSimpleName()),
                android.widget.Toast.LENGTH_LONG);
    }

    public static void showErrorToast(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_LONG);
    }

    public static void showToastError(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_LONG);
    }

    public static void showErrorMessage(Context context, CharSequence text) {
        toast(context, text, android.widget.Toast.LENGTH_LONG);
    }

    /** No app could take an intent (no viewer for a file, no browser...). */
    public static void showIntentError(Context context, Throwable error) {
        showError(context, error);
    }

    // ---- helpers the screens call ----

    public static Context getContext() {
        return appContext;
    }

    public static boolean isTorrentSupported() {
        return true;
    }

    /** Torrents are on unless the user switched them off (Settings, Torrent, Disable torrent). */
    public static boolean isTorrentEnabled() {
        return appContext == null || !getSettings(appContext).isDisabled();
    }

    public static boolean isAdblockEnabled() {
        return appContext != null && getSettings(appContext).isAdblockEnabled();
    }

    public static void closeCursor(android.database.Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void close(android.database.Cursor cursor) {
        closeCursor(cursor);
    }

    /** The trimmed text of a text field ("" when empty). */
    public static String getText(android.widget.TextView view) {
        CharSequence t = view == null ? null : view.getText();
        return t == null ? "" : t.toString().trim();
    }

    public static String getText(android.widget.TextView view, String defaultValue) {
        String t = getText(view);
        return t.isEmpty() ? defaultValue : t;
    }

    public static String textOf(android.widget.TextView view) {
        return getText(view);
    }

    public static String readText(android.widget.TextView view) {
        return getText(view);
    }

    public static String getTextValue(android.widget.TextView view) {
        return getText(view);
    }

    public static String asString(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    public static int getTextColor(Context context) {
        Integer c = getSettings(context).getTextColor();
        return c != null ? c : (isDarkTheme(context) ? 0xFFFFFFFF : 0xDE000000);
    }

    public static int getThemeTextColor(Context context) {
        return getTextColor(context);
    }

    public static int themeTextColor(Context context) {
        return getTextColor(context);
    }

    public static boolean isDarkTheme(Context context) {
        return getSettings(context).isDarkTheme();
    }

    public static boolean isSameText(CharSequence a, CharSequence b) {
        return TextUtils.equals(a == null ? "" : a.toString(), b == null ? "" : b.toString());
    }

    public static boolean isSameString(String a, CharSequence b) {
        return a == null ? b == null : b != null && a.equals(b.toString());
    }

    public static boolean isSameQuery(String a, String b) {
        return isSameText(a == null ? "" : a.trim(), b == null ? "" : b.trim());
    }

    public static boolean isSameName(String a, String b) {
        return isSameIgnoreCase(a, b);
    }

    public static boolean matchesText(String a, String b) {
        return isSameIgnoreCase(a == null ? null : a.trim(), b == null ? null : b.trim());
    }

    public static String orDefault(String value, CharSequence defaultValue) {
        return !isEmpty(value) ? value : defaultValue == null ? null : defaultValue.toString();
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return !isBlank(value) ? value : defaultValue;
    }

    public static String getFirstNonEmpty(String a, String b) {
        return firstNonEmpty(a, b);
    }

    public static String getFirstNonEmpty(StringBuilder out, String a, String b) {
        String v = firstNonEmpty(a, b);
        if (out != null) {
            out.setLength(0);
            out.append(v == null ? "" : v);
        }
        return v;
    }

    public static PreferenceStore2<Object, Object> getDownloadSettings(Context context) {
        return getSettings(context);
    }

    public static com.google.gson.Gson getGson() {
        return JsonHelper.getInstance().getGson();
    }

    public static JsonHelper getJson() {
        return JsonHelper.getInstance();
    }

    /** The label of the browser entry: the given text with the app's name when none is set. */
    public static String getBrowserLabel(String label) {
        return isBlank(label) ? (appContext == null ? "" : appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString()) : label;
    }

    public static String formatString(Context context, int id, String... args) {
        return context.getString(id, (Object[]) args);
    }

    /** A note in brackets shown in the accent colour: the text itself, coloured. */
    public static CharSequence formatNote(String text) {
        return colorText(text, appContext == null ? 0xFFFF9800 : getAccentColor(appContext));
    }

    public static CharSequence formatNote(Context context, int id, String... args) {
        return formatNote(formatString(context, id, args));
    }

    /** A note whose placeholders are filled with the texts of the given string resources. */
    public static CharSequence formatNoteExtended(Context context, int id, int... argIds) {
        String[] args = new String[argIds.length];
        for (int i = 0; i < argIds.length; i++) {
            args[i] = context.getString(argIds[i]);
        }
        return formatNote(context, id, args);
    }

    /** A warning word shown in red. */
    public static CharSequence toWarningText(String text) {
        return colorText(text, 0xFFF44336);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getSettings(context).getEditor();
    }


    public static void deleteFiles(String path) {
        deleteRecursive(new File(path));
    }

    public static void deleteFiles(List<String> paths) {
        for (String p : paths) {
            deleteFiles(p);
        }
    }

    public static boolean isYoutubeUrl(String url) {
        String h = extractHost(url);
        return h.equals("youtube.com") || h.endsWith(".youtube.com") || h.equals("youtu.be");
    }

    public static boolean isTikTok(String url) {
        String h = extractHost(url);
        return h.equals("tiktok.com") || h.endsWith(".tiktok.com");
    }

    public static boolean isReddit(String url) {
        String h = extractHost(url);
        return h.equals("reddit.com") || h.endsWith(".reddit.com") || h.equals("redd.it");
    }

    public static boolean isPinterest(String url) {
        String h = extractHost(url);
        return h.contains("pinterest.") || h.equals("pin.it");
    }

    /** Null, an empty text, collection, map or array, or a JSON null. */
    public static boolean isEmptyValue(Object value) {
        if (value == null || value == org.json.JSONObject.NULL) return true;
        if (value instanceof CharSequence) return ((CharSequence) value).length() == 0;
        if (value instanceof java.util.Collection) return ((java.util.Collection<?>) value).isEmpty();
        if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
        if (value instanceof org.json.JSONArray) return ((org.json.JSONArray) value).length() == 0;
        if (value instanceof org.json.JSONObject) return ((org.json.JSONObject) value).length() == 0;
        if (value.getClass().isArray()) return java.lang.reflect.Array.getLength(value) == 0;
        return false;
    }

    public static boolean hasValue(String value) {
        return !isBlank(value);
    }

    public static boolean isEmptyText(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isBlankString(String s) {
        return isBlank(s);
    }

    public static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    public static int toInt(String s) {
        return parseIntOrDefault(s, 0);
    }

    public static int toInt(String s, int defaultValue) {
        return parseIntOrDefault(s, defaultValue);
    }

    /** A number from a tag (Integer or text), else the default. */
    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) return ((Number) value).intValue();
        return value == null ? defaultValue : parseIntOrDefault(value.toString(), defaultValue);
    }

    public static int parseInt(CharSequence s, int defaultValue) {
        return s == null ? defaultValue : parseIntOrDefault(s.toString(), defaultValue);
    }

    public static int parseIntOr(Object value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static int parseIntSafe(String s) {
        return parseIntOrDefault(s, 0);
    }

    public static int parseId(String s) {
        return parseIntOrDefault(s, -1);
    }

    public static double parseDouble(CharSequence s, double defaultValue) {
        try {
            return Double.parseDouble(s.toString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static java.util.Calendar toCalendar(int year, int month, int day) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c;
    }

    public static java.util.Calendar toCalendarFromMillis(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static java.util.Date toDate(long millis) {
        return new java.util.Date(millis);
    }

    public static String stripStart(String s, String chars) {
        if (s == null) return null;
        int b = 0;
        while (b < s.length() && chars.indexOf(s.charAt(b)) >= 0) b++;
        return s.substring(b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    public static boolean startsWithAny(String s, String... prefixes) {
        for (String p : prefixes) {
            if (!isEmpty(p) && startsWith(s, p)) return true;
        }
        return false;
    }

    /** Sets a text field's text and hint colours (a null colour leaves them). */
    public static void setEditTextColor(android.widget.EditText editText, Integer color) {
        if (editText == null || color == null) return;
        editText.setTextColor(color);
        editText.setHintTextColor((color & 0x00FFFFFF) | 0x80000000);
    }

    public static boolean urlMatches(String url, String pattern) {
        if (url == null || pattern == null) return false;
        try {
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(url).find();
        } catch (Exception e) {
            return url.toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT));
        }
    }

    public static boolean isNetworkAllowed(Context context) {
        return !getSettings(context).isBusy(true);
    }

    public static boolean isWifiConnected(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiConnected() {
        return appContext != null && isWifiConnected(appContext);
    }

    public static boolean isOnline() {
        return appContext != null && getSettings(appContext).isInternetAvailable();
    }

    public static android.net.NetworkInfo getNetworkInfo(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Whether a colour is dark (its luminance under one half). */
    public static boolean isDark(Integer color) {
        if (color == null) return false;
        double l = (0.299 * android.graphics.Color.red(color) + 0.587 * android.graphics.Color.green(color)
                + 0.114 * android.graphics.Color.blue(color)) / 255;
        return l < 0.5;
    }

    /** A colour made lighter: each channel times factor, at least min of white added. */
    public static int lighten(int color, float factor, float min) {
        int a = android.graphics.Color.alpha(color);
        int r = Math.min(255, (int) Math.max(android.graphics.Color.red(color) * factor, 255 * min));
        int g = Math.min(255, (int) Math.max(android.graphics.Color.green(color) * factor, 255 * min));
        int b = Math.min(255, (int) Math.max(android.graphics.Color.blue(color) * factor, 255 * min));
        return android.graphics.Color.argb(a, r, g, b);
    }

    /** A colour made darker: each channel times factor. */
    public static int darken(int color, float factor, float min) {
        int a = android.graphics.Color.alpha(color);
        return android.graphics.Color.argb(a, (int) (android.graphics.Color.red(color) * factor),
                (int) (android.graphics.Color.green(color) * factor), (int) (android.graphics.Color.blue(color) * factor));
    }

    public static int darken(Integer color, float factor, float min) {
        return darken(color == null ? 0xFF000000 : color.intValue(), factor, min);
    }

    public static boolean hasEmulatedStorage() {
        return android.os.Environment.isExternalStorageEmulated();
    }

    /**
     * The root of the storage volume that holds the app's external cache (the primary one, or the
     * secondary one when secondary): DownloadTask4 appends "/Android/data/<package>/cache" to it.
     * Null when there is no such volume.
     */
    public static String getExternalCacheDir(Context context, boolean secondary) {
        File[] dirs = context.getExternalCacheDirs();
        int i = secondary ? 1 : 0;
        if (dirs == null || dirs.length <= i || dirs[i] == null) return null;
        String path = dirs[i].getAbsolutePath();
        int at = path.indexOf("/Android/data/");
        return at > 0 ? path.substring(0, at) : null;
    }

    public static String getHost(String url) {
        return hostOf(url);
    }

    /** A label with its first letter upper-cased and underscores as spaces. */
    public static String formatLabel(String s) {
        if (isEmpty(s)) return s;
        String t = s.replace('_', ' ').trim();
        return t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    public static String formatFileName(String name) {
        return sanitizeFileName(name);
    }

    public static String cleanFileName(String name) {
        return sanitizeFileName(name);
    }

    public static String normalizeName(String name) {
        return sanitizeFileName(name);
    }

    public static String formatName(String name) {
        return "\"" + (name == null ? "" : name) + "\"";
    }

    /** A file name from a URL: its last path segment without the query, made safe. */
    public static String toFileName(String url) {
        return sanitizeFileName(getNameFromUrl(url));
    }

    /** A long name shortened to 40 characters with an ellipsis in the middle. */
    public static String getShortName(String name) {
        if (name == null || name.length() <= 40) return name;
        return name.substring(0, 25) + "…" + name.substring(name.length() - 14);
    }

    /** "?,?,?" for size placeholders, as "column in (?,?,?)". */
    public static String buildInClause(String column, int size) {
        return CommonUtils.buildInClause(column, size);
    }

    public static void pause(Context context, long millis) {
        android.os.SystemClock.sleep(millis);
    }

    public static void moveFile(File from, File to) {
        if (from == null || to == null) return;
        if (to.getParentFile() != null) to.getParentFile().mkdirs();
        if (!from.renameTo(to)) {
            try {
                copyFile(from, to);
                from.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void moveFile(File from, String to) {
        moveFile(from, new File(to, from.getName()));
    }

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** Bytes as text: "1.5 MB"; with bits, in kb/Mb. */
    public static String formatBytes(boolean bits, long bytes) {
        return formatBytesPrecision(bits, bytes, 2);
    }

    public static String formatBytesPrecision(boolean bits, long bytes, int precision) {
        double v = bits ? bytes * 8.0 : bytes;
        String[] units = bits ? new String[]{"b", "kb", "Mb", "Gb", "Tb"} : new String[]{"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return i == 0 ? ((long) v) + " " + units[0] : String.format(Locale.ROOT, "%." + precision + "f %s", v, units[i]);
    }

    public static int toPixels(float dp) {
        return (int) (dp * getDisplayMetrics(appContext).density + 0.5f);
    }

    /** A speed limit slider's position (0-99, 100 = none) from a limit in KB/s. */
    public static int speedToProgress(int limit, boolean upload) {
        if (limit <= 0) return 100;
        return (int) Math.max(0, Math.min(99, limit / 100 - 1));
    }

    /** The limit in KB/s of a slider position (0 for "no limit"). */
    public static int progressToSpeedLimit(int progress, boolean upload) {
        return progress >= 100 ? 0 : (int) speedInUnits(progress, false);
    }

    /** The text on the clipboard ("" when there is none). */
    public static String getClipboardText(Context context) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(context);
                return t == null ? "" : t.toString();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static boolean copyText(Context context, CharSequence text) {
        return copyToClipboard(context, text);
    }

    /** Shares a text (and a file when path is set) with a chooser. */
    public static void shareFile(Context context, String title, String text, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(path == null ? "text/plain" : "*/*");
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        if (path != null) {
            intent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareText(Context context, String text, String title) {
        shareFile(context, title, text, null);
    }

    /** Opens a local file with the app for its type. */
    public static void openFile(Context context, String path) {
        File f = new File(path);
        String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(f.getName());
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f), type == null ? "text/plain" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    public static void openUrl(Context context, String url) {
        openInBrowser(context, url);
    }

    public static void openUrl(Context context, String url, boolean inApp, boolean newTask) {
        openInFallback(context, url, !inApp);
    }

    /** The user agent the settings choose (the system's when none is set). */
    public static String getDefaultUserAgent(Context context) {
        String ua = getSettings(context).getUserAgent();
        return isBlank(ua) ? System.getProperty("http.agent") : ua;
    }

    /** The storage root: the phone's shared storage, or the SD card's with secondary. */
    public static String getStorageRoot(Context context, boolean secondary) {
        return getExternalStoragePath(context, !secondary);
    }

    public static String getStoragePath(Context context, boolean secondary) {
        return getStorageRoot(context, secondary);
    }

    public static String getDefaultDownloadFolder() {
        return new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "IDM").getAbsolutePath();
    }

    public static String getDefaultFolder() {
        return getDefaultDownloadFolder();
    }

    public static String getDefaultPath() {
        return getDefaultDownloadFolder();
    }

    public static String getDefaultPath(Context context, boolean secondary) {
        return secondary ? getSettings(context).getSecondaryFolder(false) : getSettings(context).getDownloadFolder();
    }

    /** The name of the system service that is the app's context (the files owner). */
    public static String getContextServiceName() {
        return "app_context";
    }

    public static Object getSystemService(Context context, String name) {
        return "app_context".equals(name) ? context.getApplicationContext() : context.getSystemService(name);
    }

    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    /** Random free-looking port between from and to (the torrent listen port). */
    public static int randomPort(int from, int to) {
        return from + new java.util.Random().nextInt(Math.max(1, to - from));
    }

    /** Trackers one per line (or comma). */
    public static String[] parseTrackers(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String t : text.split("[\\r\\n,]+")) {
                if (!t.trim().isEmpty()) out.add(t.trim());
            }
        }
        return out.toArray(new String[0]);
    }

    public static void splitInto(Set<String> target, String text) {
        fillSplitSet(target, text);
    }

    public static String getExtension(String name, boolean withoutDot) {
        return getFileExtension(name, withoutDot);
    }

    /** The name ending with suffix: suffix is added when the name does not end with it yet. */
    public static String appendSuffix(String name, String suffix) {
        if (name == null) return null;
        return name.endsWith(suffix) ? name : name + suffix;
    }

    public static String formatMessage(String s) {
        return s == null ? "" : s.trim();
    }

    // ---- download folders: the download folder and its category folders ----

    /** The category folder names by category id (0 General, 1 Compressed ... 9 Subtitles). */
    public static final String[] CATEGORY_FOLDERS = {"General", "Compressed", "Documents", "Music", "Videos",
            "Photos", "Programs", "Others", "Torrents", "Subtitles"};

    public static String getCategoryFolderName(int category) {
        return category >= 0 && category < CATEGORY_FOLDERS.length ? CATEGORY_FOLDERS[category] : "Others";
    }

    /** The category of a file by its extension (and its folder when given): the ids above. */
    public static int getCategoryId(String suffix, String folder) {
        if (!isBlank(folder)) {
            for (int i = 0; i < CATEGORY_FOLDERS.length; i++) {
                if (folder.endsWith("/" + CATEGORY_FOLDERS[i])) {
                    return i;
                }
            }
        }
        String ext = suffix == null ? "" : suffix.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
        if (ext.matches("zip|rar|7z|tar|gz|bz2|xz|tgz|iso")) return 1;
        if (ext.matches("pdf|docx?|xlsx?|pptx?|txt|rtf|odt|ods|odp|epub|csv|html?")) return 2;
        if (ext.matches("mp3|m4a|aac|ogg|oga|opus|flac|wav|wma|amr")) return 3;
        if (ext.matches("mp4|mkv|webm|avi|mov|3gp|flv|wmv|m4v|ts|m3u8|mpd")) return 4;
        if (ext.matches("jpe?g|png|gif|webp|bmp|svg|heic")) return 5;
        if (ext.matches("apk|xapk|apks|exe|msi|deb|dmg")) return 6;
        if (ext.equals("torrent")) return 8;
        if (ext.matches("srt|vtt|ass|ssa|sub")) return 9;
        return 7;
    }

    /**
     * The folder a download of this category is saved in: the given folder (the settings'
     * download folder when blank or not a path), with the category's subfolder when the
     * "category folders" setting is on; create makes the folder.
     */
    public static String buildSavePath(Context context, String folder, int category, boolean create) {
        String base = folder;
        if (isBlank(base) || !base.startsWith("/")) {
            base = getSettings(context).getDownloadFolder();
        }
        String path = base;
        if (getSettings(context).getBoolean("categoryFolders", true) && category > 0
                && !base.endsWith("/" + getCategoryFolderName(category))) {
            path = new File(base, getCategoryFolderName(category)).getAbsolutePath();
        }
        if (create) {
            new File(path).mkdirs();
        }
        return path;
    }

    public static String resolveFolder(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static String getDownloadFolder(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static String getCategoryFolder(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static String resolveDownloadPath(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static String resolveFilePath(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static String resolvePath(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static String getSaveDirectory(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static String getFilePath(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    /** The folder .torrent files of downloads are kept in, and the file of one info hash. */
    public static String getTorrentFilePath(Context context, String infoHash) {
        File dir = new File(context.getFilesDir(), "torrents");
        dir.mkdirs();
        return new File(dir, infoHash + ".torrent").getAbsolutePath();
    }

    /** The folder exported settings and themes are written to. */
    public static String getExportDir() {
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "IDM/Export");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static final java.text.SimpleDateFormat DATE_FORMAT = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);

    /** A folder that exists (or can be made) and can be written. */
    public static boolean isUsable(String folder) {
        if (isBlank(folder)) return false;
        File f = new File(folder);
        return (f.isDirectory() || f.mkdirs()) && f.canWrite();
    }

    public static boolean samePath(String a, CharSequence b) {
        String x = a == null ? "" : trimString(a.trim(), "/");
        String y = b == null ? "" : trimString(b.toString().trim(), "/");
        return x.equals(y);
    }

    // ---- links in text ----

    private static final Pattern LINK_PATTERN = Pattern.compile(
            "((?:https?|ftp)://[^\\s\"'<>]+|magnet:\\?[^\\s\"'<>]+|www\\.[^\\s\"'<>]+)", Pattern.CASE_INSENSITIVE);

    /**
     * The links in a text, in order: http(s)/ftp links, magnet links, and www. links (with
     * http:// added when addScheme). Trailing punctuation of the sentence is left out.
     */
    public static ArrayList<String> extractUrls(String text, boolean magnets, boolean addScheme, boolean unique) {
        return extractUrls(text, magnets, addScheme, unique, null);
    }

    /** As above; keepOriginal is set when the whole text is one link as it stands. */
    public static ArrayList<String> extractUrls(String text, boolean magnets, boolean addScheme, boolean unique, AtomicBoolean keepOriginal) {
        ArrayList<String> out = new ArrayList<>();
        if (isBlank(text)) {
            return out;
        }
        Matcher m = LINK_PATTERN.matcher(text);
        Set<String> seen = new HashSet<>();
        while (m.find()) {
            String link = m.group(1);
            while (link.length() > 0 && ".,;:!?)]}'\"".indexOf(link.charAt(link.length() - 1)) >= 0) {
                link = link.substring(0, link.length() - 1);
            }
            if (link.toLowerCase(Locale.ROOT).startsWith("magnet:") && !magnets) {
                continue;
            }
            if (link.toLowerCase(Locale.ROOT).startsWith("www.")) {
                link = addScheme ? "http://" + link : link;
            }
            if (link.isEmpty() || (unique && !seen.add(link))) {
                continue;
            }
            out.add(link);
        }
        if (keepOriginal != null) {
            String t = text.trim();
            keepOriginal.set(out.size() == 1 && !t.contains(" ") && !t.contains("\n") && LINK_PATTERN.matcher(t).lookingAt());
        }
        return out;
    }

    /** Not a link a download can start from: blank, or no http(s)/ftp/magnet link in it. */
    public static boolean isInvalidUrl(String url) {
        return isBlank(url) || extractUrls(url, true, true, true).isEmpty();
    }

    public static boolean isHttpUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.ROOT).matches("^https?://.+");
    }

    public static boolean isTumblrUrl(String url) {
        String h = extractHost(url);
        return h.equals("tumblr.com") || h.endsWith(".tumblr.com");
    }

    public static boolean isTwitterUrl(String url) {
        String h = extractHost(url);
        return h.equals("twitter.com") || h.endsWith(".twitter.com") || h.equals("x.com") || h.endsWith(".x.com");
    }

    /** Which site-specific loader a link needs (NONE for a plain link). */
    public static LinkSource getLinkSource(String url) {
        if (isBlank(url)) return LinkSource.NONE;
        String h = extractHost(url);
        if (h.equals("mega.nz") || h.equals("mega.co.nz") || h.endsWith(".mega.nz") || h.endsWith(".mega.co.nz")) {
            String rest = removeScheme(url);
            rest = rest.substring(Math.max(0, rest.indexOf('/') + 1));
            if (rest.startsWith("folder/") || rest.startsWith("#F!")) return LinkSource.MEGA_FOLDER;
            if (rest.startsWith("file/") || rest.startsWith("#!")) return LinkSource.MEGA_FILE;
            return LinkSource.MEGA;
        }
        if (isTumblrUrl(url)) return LinkSource.TUMBLR;
        if (isTwitterUrl(url)) return LinkSource.TWITTER;
        if (isReddit(url)) return LinkSource.REDDIT;
        if (isPinterest(url)) return LinkSource.PINTEREST;
        if (isTikTok(url)) return LinkSource.TIKTOK;
        return LinkSource.NONE;
    }

    /** Whether the clipboard text holds this info hash (or a magnet link with it). */
    public static boolean hashMatches(String hash, String text) {
        return !isBlank(hash) && text != null && text.toLowerCase(Locale.ROOT).contains(hash.toLowerCase(Locale.ROOT));
    }

    public static boolean equalsAny(String value, String... candidates) {
        if (candidates == null) return false;
        for (String c : candidates) {
            if (TextUtils.equals(value, c)) return true;
        }
        return false;
    }

    public static boolean isEqual(CharSequence a, String b) {
        return TextUtils.equals(a == null ? null : a.toString(), b);
    }

    public static boolean textEquals(CharSequence a, CharSequence b) {
        return isSameText(a, b);
    }

    public static String removeTrailingChars(String s, String chars) {
        if (s == null) return null;
        int e = s.length();
        while (e > 0 && chars.indexOf(s.charAt(e - 1)) >= 0) e--;
        return s.substring(0, e);
    }

    public static String removeLeadingChars(String s, String chars) {
        return stripStart(s, chars);
    }

    public static String stripTrailing(String s, String chars) {
        return removeTrailingChars(s, chars);
    }

    public static String removeSuffix(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /** A page title fit as a file name. */
    public static String sanitizeTitle(CharSequence title) {
        return title == null ? "" : sanitizeFileName(title.toString().trim());
    }

    public static CharSequence summaryOrDefault(StringBuilder summary, String defaultText) {
        return summary == null || summary.length() == 0 ? defaultText : summary.toString();
    }

    /** Headers as "Name: value" lines. */
    public static String mapToHeaders(Map<String, String> headers) {
        StringBuilder sb = new StringBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        return sb.toString();
    }

    public static String toHeaders(Map<String, String> headers) {
        return mapToHeaders(headers);
    }

    /** The query parameters of a URL (name to values); sb receives the URL without its query. */
    public static Map<String, LinkedHashSet<String>> parseQueryParams(String url, StringBuilder sb) {
        Map<String, LinkedHashSet<String>> out = new LinkedHashMap<>();
        int q = url == null ? -1 : url.indexOf('?');
        if (sb != null) {
            sb.setLength(0);
            sb.append(q < 0 ? url : url.substring(0, q));
        }
        if (q >= 0) {
            for (StringPair p : parseQuery(url)) {
                String[] kv = {p.getKey(), p.getValue()};
                LinkedHashSet<String> values = out.get(kv[0]);
                if (values == null) {
                    values = new LinkedHashSet<>();
                    out.put(kv[0], values);
                }
                values.add(kv[1]);
            }
        }
        return out;
    }

    /** Whether any of the parameter maps has the same names and values as params. */
    public static boolean valuesMatch(java.util.Collection<Map<String, LinkedHashSet<String>>> maps, Map<String, LinkedHashSet<String>> params) {
        for (Map<String, LinkedHashSet<String>> m : maps) {
            if (m.equals(params)) return true;
        }
        return false;
    }

    /** A filter list file needs a refresh when it is missing or empty. */
    public static boolean needsRefresh(String path) {
        File f = isBlank(path) ? null : new File(path);
        return f == null || !f.exists() || f.length() == 0;
    }

    public static boolean matchesPermission(String resource, String permission) {
        return resource != null && resource.equals(permission);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final Map<String, Boolean> permissionCache = new HashMap<>();

    /** The summary colour of a preference: the accent colour in the custom theme, else grey. */
    public static int summaryColor(Integer accentColor, Integer primaryColor, int themeMode) {
        if (accentColor != null) return accentColor;
        return themeMode == 1 ? 0xB3FFFFFF : 0x8A000000;
    }

    public static int getSummaryColor(Integer baseColor, Integer accentColor, int mode) {
        return summaryColor(accentColor, baseColor, mode);
    }

    public static int enabledColor(Integer accentColor, Integer primaryColor, int themeMode) {
        if (primaryColor != null) return primaryColor;
        return themeMode == 1 ? 0xFFFFFFFF : 0xDE000000;
    }

    public static int titleColor(Integer accentColor, Integer primaryColor, int themeMode) {
        return enabledColor(accentColor, primaryColor, themeMode);
    }

    public static int adjustColor(int color, float factor, float min) {
        return factor >= 1f ? lighten(color, factor, min) : darken(color, factor, min);
    }

    public static int adjustColor(Integer color, float factor, float min) {
        return adjustColor(color == null ? 0xFF808080 : color.intValue(), factor, min);
    }

    public static String getFormattedString(Context context, int id, Object... args) {
        return context.getString(id, args);
    }

    /** A speed limit slider position as text ("No limit" at the end). */
    public static String formatSpeedLimit(Context context, int progress, boolean upload) {
        return formatSpeed(context, progress, false);
    }

    public static int toSpeed(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int sliderToSpeed(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int speedFromProgress(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int progressToValue(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int toSettingValue(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int toProgress(int limit, boolean upload) {
        return speedToProgress(limit, upload);
    }

    public static int speedLimitToProgress(int limit, boolean upload) {
        return speedToProgress(limit, upload);
    }

    public static int sliderProgressFor(int limit, boolean upload) {
        return speedToProgress(limit, upload);
    }

    public static long toMillis(java.util.Calendar calendar, boolean endOfDay) {
        java.util.Calendar c = (java.util.Calendar) calendar.clone();
        if (endOfDay) {
            c.set(java.util.Calendar.HOUR_OF_DAY, 23);
            c.set(java.util.Calendar.MINUTE, 59);
            c.set(java.util.Calendar.SECOND, 59);
            c.set(java.util.Calendar.MILLISECOND, 999);
        }
        return c.getTimeInMillis();
    }

    public static CharSequence toSpannable(CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }

    public static String shortenUrl(String url, int max) {
        if (url == null || url.length() <= max) return url;
        return url.substring(0, Math.max(0, max - 1)) + "…";
    }

    public static String shortenTitle(String title) {
        return shortenUrl(title, 60);
    }

    public static String toDisplayText(String s) {
        return s == null ? "" : s.trim();
    }

    public static String toDisplayName(String s) {
        return decodeFileName(s == null ? "" : s);
    }

    public static String sanitizeUrl(String url) {
        return url == null ? null : url.trim().replace(" ", "%20");
    }

    // ---- stores, flags and more helpers the callers use ----

    /** Where the app keeps a filter source's (or a stored list's) file, by its id. */
    public static class FileStore {
        private final File dir;

        FileStore(Context context, String folder) {
            this.dir = new File(context.getFilesDir(), folder);
        }

        public String getLocalPath(String uuid) {
            dir.mkdirs();
            return new File(dir, uuid + ".txt").getAbsolutePath();
        }

        /** The file of a source when it was saved (null when there is none yet). */
        public String findLocalPathByUuid(String uuid) {
            File f = new File(dir, uuid + ".txt");
            return f.exists() ? f.getAbsolutePath() : null;
        }
    }

    public static FileStore getFilterStorage(Context context) {
        return new FileStore(context != null ? context : appContext, "filters");
    }

    public static FileStore getFileStore(Context context) {
        return getFilterStorage(context);
    }

    public static FileStore getDaoProvider(Context context) {
        return getFilterStorage(context);
    }

    public static PreferenceStore2<Object, Object> getPrefStore(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getPrefsStore(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> settings(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getThemeColors(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getColors(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getThemeManager(Context context) {
        return getSettings(context);
    }

    /** The settings database: the settings store, with its entries. */
    public static PreferenceStore2<Object, Object> getDatabase(Context context) {
        return getSettings(context);
    }

    public static DownloadDatabase getTaskDb(Context context) {
        return DownloadDatabase.getInstance(context.getApplicationContext());
    }

    public static boolean startsWithPrefix(String s, String prefix) {
        return startsWith(s, prefix);
    }

    public static int parseInt(String s) {
        return parseIntOrDefault(s, 0);
    }

    /** The activity in front (set by the activities as they resume). */
    @SuppressLint("StaticFieldLeak")
    public static android.app.Activity currentActivity;

    public static boolean isNightMode(Context context) {
        return isDarkTheme(context);
    }

    // ---- stored credentials: one scheme, CommonUtils.encodeField/decodeField ----

    public static String encrypt(String value) {
        return CommonUtils.encodeField(value);
    }

    public static String encode(String value) {
        return CommonUtils.encodeField(value);
    }

    public static String encodeValue(String value) {
        return CommonUtils.encodeField(value);
    }

    public static String decrypt(String value) {
        return CommonUtils.decodeField(value);
    }

    public static String decodePass(String value) {
        return CommonUtils.decodeField(value);
    }

    public static String decodePassword(String value) {
        return CommonUtils.decodeField(value);
    }

    public static String decryptPassword(String value) {
        return CommonUtils.decodeField(value);
    }

    // ---- SQL "col in (?, ?, ...)" ----

    public static String makePlaceholders(String column, int n) {
        return buildInClause(column, n);
    }

    public static String inPlaceholders(String column, int n) {
        return buildInClause(column, n);
    }

    public static String createWhereIn(String column, int n) {
        return buildInClause(column, n);
    }

    // ---- log and error text "a: b" ----

    public static String formatError(String a, String b) {
        return isEmpty(a) ? b : isEmpty(b) ? a : a + ": " + b;
    }

    public static String formatLog(String a, String b) {
        return formatError(a, b);
    }

    public static String buildErrorMessage(String a, String b) {
        return formatError(a, b);
    }

    public static String formatText(String a, String b) {
        return formatError(a, b);
    }

    /** The text followed by the suffix shown in the given colour. */
    public static CharSequence formatText(String text, String suffix, int color) {
        return TextUtils.concat(text, colorText(suffix, color));
    }

    public static String formatText(Context context, int id, Object... args) {
        return context.getString(id, args);
    }

    public static void logError(String tag, String message) {
        android.util.Log.e(tag, message == null ? "" : message);
    }

    public static void logError(Object source, Throwable error) {
        android.util.Log.e(source == null ? "IDM" : source.getClass().getSimpleName(), String.valueOf(error), error);
    }

    public static int countOccurrences(String text, String part) {
        if (text == null || part == null) return 0;
        if (part.isEmpty()) return text.length();
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) n++;
        return n;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static final String uuid = java.util.UUID.randomUUID().toString();

    /** The folder built-in lists are saved under. */
    public static String getBasePath() {
        return appContext == null ? "" : new File(appContext.getFilesDir(), "lists").getAbsolutePath();
    }

    public static String buildPath(String base, String source) {
        return new File(base, buildName(base, source)).getAbsolutePath();
    }

    /** A file name for a source (its URL's last segment, else a hash of it). */
    public static String buildName(String base, String source) {
        String n = sanitizeFileName(getNameFromUrl(source));
        return isBlank(n) ? Integer.toHexString(source == null ? 0 : source.hashCode()) + ".txt" : n;
    }

    public static String getCpuType() {
        return android.os.Build.SUPPORTED_ABIS.length > 0 ? android.os.Build.SUPPORTED_ABIS[0] : "";
    }

    /** Little room left on the download folder's storage (under 50 MB). */
    public static boolean isStorageLow(Context context) {
        File f = new File(getSettings(context).getDownloadFolder());
        while (f != null && !f.exists()) f = f.getParentFile();
        return f != null && f.getUsableSpace() < 50L * 1024 * 1024;
    }

    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context);
    }

    public static int getSecondaryTextColor(Context context) {
        return (getTextColor(context) & 0x00FFFFFF) | 0x8A000000;
    }

    public static int getEmptyTextColor(Context context) {
        return getSecondaryTextColor(context);
    }

    public static int getIconColor(Context context) {
        Integer c = getSettings(context).getIconColor();
        return c != null ? c : getTextColor(context);
    }

    /** The warning colour as "#RRGGBB" (for HTML text). */
    public static String getWarningColor(Context context) {
        return "#FF9800";
    }

    /** A size as text; si uses 1000 steps. */
    public static String formatSize(boolean si, long bytes) {
        return formatSize(si, bytes, 2);
    }

    public static String formatSize(boolean si, long bytes, int decimals) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.ROOT, "%." + decimals + "f %s%sB", bytes / Math.pow(unit, exp), pre, si ? "" : "");
    }

    /** A text in the given size (sp). */
    public static CharSequence styleText(CharSequence text, int sizeSp) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        s.setSpan(new android.text.style.AbsoluteSizeSpan(sizeSp, true), 0, s.length(), 0);
        return s;
    }

    public static CharSequence styleText(CharSequence text) {
        return boldText(text, getAccentColor(appContext));
    }

    public static CharSequence styleLabel(String text) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
        return s;
    }

    public static CharSequence styleTitle(String text) {
        return text == null ? "" : text;
    }

    public static String speedLabel(Context context, int progress, boolean upload) {
        return formatSpeed(context, progress, false);
    }

    public static boolean isNotificationPermitted(Context context) {
        return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isNotificationAllowed(Context context) {
        return isNotificationPermitted(context);
    }

    public static boolean isSyncNotificationEnabled(Context context) {
        return isNotificationPermitted(context);
    }

    /** PendingIntent flags with FLAG_IMMUTABLE added where the system asks for it. */
    public static int pendingFlags(int flags) {
        return android.os.Build.VERSION.SDK_INT >= 23 ? flags | android.app.PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /** Log lines not worth keeping: the framework's chatter. */
    public static boolean isIgnoredLogLine(String line) {
        return line == null || line.trim().isEmpty() || line.contains("chromium") || line.contains("OpenGLRenderer");
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static boolean isSameHost(String a, String b) {
        return normalizeHost(a).equals(normalizeHost(b));
    }

    /** Whether the error code is one of the given codes. */
    public static boolean isErrorCodeIn(int code, int... codes) {
        for (int c : codes) {
            if (c == code) return true;
        }
        return false;
    }

    /** A file size the folder's storage can hold (FAT file systems stop at 4 GB). */
    public static boolean isSizeValid(String folder, long size) {
        return size < 4294967296L || supportsLargeFiles(appContext, folder);
    }

    /** Whether the folder's storage takes files of 4 GB and more (all but SD cards formatted FAT). */
    public static boolean supportsLargeFiles(Context context, String folder) {
        String sd = context == null ? "" : getSettings(context).getSecondaryFolder(false);
        return isBlank(sd) || folder == null || !folder.startsWith(sd);
    }

    /** A download in a folder the app may not write (another app's data folder). */
    public static boolean isRestricted(String folder, String name) {
        return folder != null && folder.contains("/Android/data/") && appContext != null
                && !folder.contains("/Android/data/" + appContext.getPackageName());
    }

    public static boolean usesExternalStorage() {
        return appContext != null && !getSettings(appContext).isDownloadOnPhoneStorage();
    }

    public static int toSpeedLimit(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int toSeekProgress(int limit, boolean upload) {
        return speedToProgress(limit, upload);
    }

    /** The key names sort by: lower case, with leading articles and punctuation left out. */
    public static String sortKey(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceFirst("^[^\\p{L}\\p{N}]+", "");
    }

    public static final Map<String, String> DEFAULT_HEADERS = new HashMap<>();

    public static void tintEditText(android.widget.EditText editText, Integer color) {
        setEditTextColor(editText, color);
    }

    public static void tintText(android.widget.EditText editText, Integer color) {
        setEditTextColor(editText, color);
    }

    // ---- change flags other screens check ----

    public static volatile boolean whitelistChanged, credentialsChanged, websiteLimitsApplied = true,
            serverAccountsApplied = true, domainLimitsApplied = true, domainLimitsChanged, refreshPending, passwordsDirty;

    public static void setWhitelistChanged(boolean v) {
        whitelistChanged = v;
    }

    public static void notifyCredentialsChanged(boolean v) {
        credentialsChanged = v;
    }

    /** v: the stored rows changed, so the cached ones are read again. */
    public static void setWebsiteLimitsApplied(boolean v) {
        websiteLimitsApplied = !v;
    }

    /** v: the stored rows changed, so the cached ones are read again. */
    public static void setServerAccountsApplied(boolean v) {
        serverAccountsApplied = !v;
    }

    /** v: the stored rows changed, so the cached ones are read again. */
    public static void setDomainLimitsApplied(boolean v) {
        domainLimitsApplied = !v;
    }

    public static void setDomainLimitsChanged(boolean v) {
        domainLimitsChanged = v;
    }

    public static void setRefreshPending(boolean v) {
        refreshPending = v;
    }

    public static void markPasswordsDirty(boolean v) {
        passwordsDirty = v;
    }

    /** A settings page changed something the running screens must re-read. */
    public static void markSettingsChanged(Context context, boolean changed) {
        getSettings(context).putBoolean("settingsChanged", changed);
    }

    public static void setServerCheckEnabled(Context context, boolean enabled) {
        getSettings(context).putBoolean("serverCheckEnabled", enabled);
    }

    // ---- per-site choices ----

    public static void setCameraPermission(String host, int value) {
        getSettings(appContext).putInt("camera@" + normalizeHost(host), value);
    }

    public static void setMicrophonePermission(String host, int value) {
        getSettings(appContext).putInt("microphone@" + normalizeHost(host), value);
    }

    public static void setLocationPermission(String host, int value) {
        getSettings(appContext).putInt("location@" + normalizeHost(host), value);
    }

    public static void saveSslChoice(String host, int value) {
        getSettings(appContext).putInt("ssl@" + normalizeHost(host), value);
    }

    /** The server's settings parameters as saved (empty when none). */
    public static ParamMap loadParams(Context context) {
        ParamMap map = new ParamMap();
        try {
            org.json.JSONObject o = new org.json.JSONObject(getSettings(context).getString("serverParams", "{}"));
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, o.optString(k));
            }
        } catch (JSONException ignored) {
        }
        return map;
    }

    public static ParamMap getParamMap(Context context) {
        return loadParams(context);
    }

    /** Applies the saved server parameters to the loaders (loadSettings). */
    public static void initDatabase(Context context) {
        getSettings(context);
        loadSettings(loadParams(context));
    }

    public static void resetCache(Context context) {
        intSetCache.clear();
        textCache.clear();
    }

    // ---- helpers of the settings loading (BrowserSettings) ----

    public static long parseLong(String s, long defaultValue) {
        return parseLongOr(s, defaultValue);
    }

    /** Clears the set and fills it with the text's comma/space/newline-separated words (lower case). */
    public static void fillFromString(Set<String> set, String text) {
        fillSplitSet(set, text);
    }

    public static void parseInto(Set<String> set, String text) {
        fillSplitSet(set, text);
    }

    public static void addValues(Set<String> set, String text) {
        fillSplitSet(set, text);
    }

    public static Set<String> splitToSet(String text) {
        Set<String> set = new LinkedHashSet<>();
        fillSplitSet(set, text);
        return set;
    }

    public static Set<String> toStringSet(String text) {
        return splitToSet(text);
    }

    /** Comma-separated numbers, or the defaults when there are none. */
    public static Integer[] toIntegerArray(String text, Integer[] defaults) {
        List<Integer> list = parseIntList(text);
        return list.isEmpty() ? defaults : list.toArray(new Integer[0]);
    }

    public static Integer[] parseIntegers(String text, Integer[] defaults) {
        return toIntegerArray(text, defaults);
    }

    public static Integer parseInteger(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static String removeStart(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    public static String stripPrefix(String s, String prefix) {
        return removeStart(s, prefix);
    }

    /** "true"/"1" is true, "false"/"0" false, anything else the default. */
    public static boolean parseOrDefault(String s, boolean defaultValue) {
        if (s == null) return defaultValue;
        String t = s.trim();
        if (t.equalsIgnoreCase("true") || t.equals("1")) return true;
        if (t.equalsIgnoreCase("false") || t.equals("0")) return false;
        return defaultValue;
    }

    public static boolean parseFlag(String s, boolean defaultValue) {
        return parseOrDefault(s, defaultValue);
    }

    /** A colour text ("#RRGGBB" or "#AARRGGBB"); null when it is not one. */
    public static Integer parseColor(String text) {
        try {
            return android.graphics.Color.parseColor(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** The download list's progress bar height setting (-1 the stock height) in pixels. */
    public static int toProgressHeight(int setting) {
        return setting < 0 ? -1 : (appContext == null ? setting : dpToPx(appContext, setting));
    }

    public static int getProgressHeight(int setting) {
        return toProgressHeight(setting);
    }

    public static int speedLimitValue(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    /** The default storage folder: the phone's shared storage, or the SD card's with secondary. */
    public static String defaultStoragePath(Context context, boolean internal) {
        String p = getExternalStoragePath(context, internal);
        return p == null ? "" : p;
    }

    private static volatile boolean torrentEnabled = true;

    public static void setTorrentEnabled(boolean enabled) {
        torrentEnabled = enabled;
    }

    public static void applyTorrentSupport(boolean enabled) {
        torrentEnabled = enabled;
    }

    /** Whether the settings were read (the screens wait for this). */
    public static volatile boolean settingsLoaded;

    public static void onSettingsLoaded(PreferenceStore2<?, ?> prefs) {
        settingsLoaded = true;
    }

    public static boolean canCheckPackages(Context context) {
        return true;
    }

    public static boolean checkPackage(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /** Whether data usage is counted per app by default (needs usage access, API 23+). */
    public static boolean defaultUsstdmtf() {
        return android.os.Build.VERSION.SDK_INT >= 23;
    }

    public static boolean getDefaultUsageState() {
        return defaultUsstdmtf();
    }

    public static boolean isConnected(Context context) {
        android.net.NetworkInfo ni = getNetworkInfo(context);
        return ni != null && ni.isConnected();
    }

    /** Whether an automatic run (filter list download, sync) is in progress. */
    public static class RunState {
        private final java.util.concurrent.atomic.AtomicBoolean active = new java.util.concurrent.atomic.AtomicBoolean();

        public boolean isActive() {
            return active.get();
        }

        public void setActive(boolean value) {
            active.set(value);
        }
    }

    public static final RunState runState = new RunState();

    public static RunState getState(Context context) {
        return runState;
    }

    /** A stored time in ms (older versions stored seconds). */
    public static long normalizeTime(long time) {
        return time > 0 && time < 100000000000L ? time * 1000L : time;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** An app's icon scaled to sizeDp. */
    public static android.graphics.drawable.Drawable loadAppIcon(Context context, android.content.pm.PackageManager pm,
            android.content.pm.ApplicationInfo ai, int sizeDp) {
        android.graphics.drawable.Drawable d = pm.getApplicationIcon(ai);
        int px = dpToPx(context, sizeDp);
        d.setBounds(0, 0, px, px);
        return d;
    }

    public static String getDefaultHomePage() {
        return "about:home";
    }

    /** The app's own pages (about:, file:///android_asset/). */
    public static boolean isInternalUrl(String url) {
        return url != null && (url.startsWith("about:") || url.startsWith("file:///android_asset/"));
    }

    /** Google Play switched off on the device. */
    public static boolean isGooglePlayDisabled(Context context) {
        try {
            return !context.getPackageManager().getApplicationInfo("com.android.vending", 0).enabled;
        } catch (Exception e) {
            return true;
        }
    }

    public static String toSafeString(CharSequence s) {
        return s == null ? "" : s.toString();
    }

    /** The stored session id in its kept form (base64). */
    public static String encodeSid(String sid) {
        return CommonUtils.encodeField(sid);
    }

    public static String decodeSid(String sid) {
        return CommonUtils.decodeField(sid);
    }

    public static String getStringOrDefault(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    // ---- more helpers the screens call ----

    public static String formatNumber(double value, boolean trimZeros) {
        String s = String.format(Locale.ROOT, "%.2f", value);
        return trimZeros ? s.replaceAll("\\.?0+$", "") : s;
    }

    /** An HTTP client over the given proxy (a direct one when it is off). */
    public static ProxyConnectionFactory createHttpClient(ProxyInfo proxy) {
        return new ProxyConnectionFactory(proxy == null ? java.net.Proxy.NO_PROXY : proxy.toProxy());
    }

    public static ProxyConnectionFactory createHttpClient(boolean useProxy) {
        return createHttpClient(useProxy ? getProxyInfo() : null);
    }

    /** A file name from a Content-Disposition header, else from the URL, with the mime type's extension when it has none. */
    public static String guessFileName(String url, String contentDisposition, String mimeType, String defaultName) {
        String name = null;
        if (contentDisposition != null) {
            Matcher m = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentDisposition);
            if (m.find()) {
                name = decodeFileName(m.group(1).trim().replace("+", "%2B"));
            }
        }
        if (isBlank(name)) {
            name = getNameFromUrl(url);
        }
        if (isBlank(name)) {
            name = isBlank(defaultName) ? "downloadfile" : defaultName;
        }
        if (name.indexOf('.') < 0 && !isBlank(mimeType)) {
            String ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.split(";")[0].trim());
            if (ext != null) {
                name = name + "." + ext;
            }
        }
        return sanitizeFileName(name);
    }

    /** A name with the category's default name when empty, and the given suffix (extension). */
    public static String buildFileName(Context context, String name, int category, String suffix) {
        String n = isBlank(name) ? "file" : name.trim();
        if (!isBlank(suffix) && !n.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
            n = n + (suffix.startsWith(".") ? suffix : "." + suffix);
        }
        return sanitizeFileName(n);
    }

    public static String getCategoryDirectory(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    /** Comma-separated numbers as an array (empty when none). */
    public static Integer[] parseIntArray(String text) {
        return parseIntList(text).toArray(new Integer[0]);
    }

    /** "Name: value" lines (or "Name=value;" pairs) as a map. */
    public static Map<String, String> parseHeaders(String headers) {
        Map<String, String> out = new LinkedHashMap<>();
        if (headers != null) {
            for (String line : headers.split("\r?\n")) {
                int i = line.indexOf(':');
                if (i > 0) {
                    out.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        }
        return out;
    }

    private static boolean sameField(long time, int field) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar t = java.util.Calendar.getInstance();
        t.setTimeInMillis(time);
        return now.get(java.util.Calendar.YEAR) == t.get(java.util.Calendar.YEAR)
                && (field == java.util.Calendar.YEAR || now.get(field) == t.get(field));
    }

    /** Whether a time lies in the current week (the history screen's "this week" group). */
    /** A filter rule as kept in the filter database (stored as its text); moved up from DownloadUtils for AdBlockResponse. */
    public static String decodeRule(String stored) {
        return stored == null ? null : stored.trim();
    }

    // Torrent helpers moved up from DownloadUtils (which extends this class) for TorrentEngine/TorrentTask.
    public static boolean isPaused(com.obmerix.jlibtorrent.TorrentStatus status) {
        return status.flags().and_(com.obmerix.jlibtorrent.TorrentFlags.PAUSED).nonZero();
    }

    public static void updateTorrentFlags(com.obmerix.jlibtorrent.TorrentHandle th, com.obmerix.jlibtorrent.swig.torrent_flags_t flagsToDisable, com.obmerix.jlibtorrent.swig.torrent_flags_t flagsToEnable) {
        // Flags are cleared before they are set, so a flag present in both arguments ends up
        // enabled.
        th.unsetFlags(flagsToDisable);
        th.setFlags(flagsToEnable);
    }

    /**
     * A null handle is never finished. Null arrays are read from the handle.
     */
    public static boolean isTorrentFinished(com.obmerix.jlibtorrent.TorrentHandle th, long[] fp, Priority[] fpp,
                                            boolean fl) {
        if (th == null) {
            return false;
        }
        try {
            if (fp == null) {
                fp = th.fileProgress();
            }
            if (fpp == null) {
                fpp = th.filePriorities();
            }
            final com.obmerix.jlibtorrent.FileStorage fs = th.torrentFile().files();
            // The per-file check runs only when progress and priority arrays have equal length.
            // Otherwise, or on any exception, the torrent status decides.
            if (fp.length == fpp.length) {
                for (int i = 0; i < fpp.length; i++) {
                    // Files set to IGNORE never hold up completion.
                    if (fpp[i] != Priority.IGNORE) {
                        if (fp[i] < fs.fileSize(i)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        } catch (Throwable e) {
        }
        // Unlike the per-file check, an exception from status() reaches the caller.
        com.obmerix.jlibtorrent.TorrentStatus st = th.status(fl);
        return st.isFinished();
    }

    public static boolean isPaused(long time) {
        return sameField(time, java.util.Calendar.WEEK_OF_YEAR);
    }

    /** Whether a time lies in the current month. */
    public static boolean isFinished(long time) {
        return sameField(time, java.util.Calendar.MONTH);
    }

    /** Whether a time lies in the current year. */
    public static boolean isFailed(long time) {
        return sameField(time, java.util.Calendar.YEAR);
    }

    /** Whether a time is today. */
    public static boolean isActive(long time) {
        return sameField(time, java.util.Calendar.DAY_OF_YEAR);
    }

    /** The category of a file by its name or mime type (the ids of getCategoryId). */
    public static int getTypeOf(String fileName, String mimeType) {
        String ext = getFileExtension(fileName == null ? "" : fileName, true);
        int c = getCategoryId(ext, null);
        if (c == 7 && mimeType != null) {
            String m = mimeType.toLowerCase(Locale.ROOT);
            if (m.startsWith("video/")) return 4;
            if (m.startsWith("audio/")) return 3;
            if (m.startsWith("image/")) return 5;
            if (m.startsWith("text/") || m.contains("pdf")) return 2;
        }
        return c;
    }

    public static int getMediaType(String fileName, String mimeType) {
        return getTypeOf(fileName, mimeType);
    }

    public static boolean isBlankUrl(String url, CharSequence[] blanks) {
        if (isBlank(url)) return true;
        for (CharSequence b : blanks) {
            if (url.trim().equalsIgnoreCase(b.toString())) return true;
        }
        return false;
    }

    /** Sites whose popups are always allowed (setting "popupWhitelist", one host per line). */
    public static boolean isWhitelisted(String url) {
        Set<String> set = splitToSet(appContext == null ? "" : getSettings(appContext).getString("popupWhitelist", ""));
        return set.contains(normalizeHost(hostOf(url)));
    }

    /** Intent actions about storage (a card mounted or removed). */
    public static boolean isStorageAction(String action) {
        return Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                || Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action);
    }

    /** Intent actions the app does nothing with. */
    public static boolean isIgnoredAction(String action) {
        return action == null || Intent.ACTION_MAIN.equals(action);
    }

    /** Settings that only the app itself writes. */
    public static boolean isReadOnlyKey(String key) {
        return key != null && (key.startsWith("srv_") || key.equals("licensed"));
    }

    /** Whether the persisted folder permissions were read again. */
    public static void setPersistedUri(Context context, boolean reload) {
        getPersistedUris(context, reload);
    }

    /** The ad-free/"ultimate" period: none. */
    public static long getUltimateDaysLeft() {
        return 0L;
    }

    public static String getOriginalId() {
        return appContext == null ? "" : getSettings(appContext).getString("originalId", "");
    }

    /** Re-reads the theme colours after a theme change. */
    public static void reloadTheme(Context context, boolean notify) {
        resetCache(context);
        markSettingsChanged(context, notify);
    }

    public static void notifyChanged(boolean v) {
        whitelistChanged = v;
    }

    public static void notifyWebsiteChanged(boolean v) {
        websiteLimitsApplied = !v;
    }

    public static void notifyDomainPartChanged(boolean v) {
        domainLimitsChanged = v;
    }

    public static String messageOrDefault(String message, String defaultMessage) {
        return isBlank(message) ? defaultMessage : message;
    }

    public static boolean matchesName(String a, String b) {
        return isSameIgnoreCase(a, b);
    }

    public static boolean isSameMime(String a, String b) {
        return a != null && b != null && isMime(a, b.split(";")[0].trim());
    }

    public static boolean isSameLink(String a, String b) {
        return isSameUrl(a, b);
    }

    public static boolean isSubPath(String path, String parent) {
        return isSameOrChildPath(path, parent);
    }

    public static boolean isEmptyKey(String key) {
        return isBlank(key);
    }

    public static boolean isEmptyInput(CharSequence text) {
        return isEmptyText(text);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The sound's title ("Silent" for none). */
    public static boolean isSilentRingtone(String uri) {
        return isBlank(uri);
    }

    public static String getRingtoneName(String uri) {
        if (isBlank(uri) || appContext == null) return "";
        android.media.Ringtone r = android.media.RingtoneManager.getRingtone(appContext, Uri.parse(uri));
        return r == null ? "" : r.getTitle(appContext);
    }

    public static boolean isGoogleImage(String url) {
        String h = extractHost(url);
        return h.endsWith("googleusercontent.com") || h.endsWith("gstatic.com");
    }

    public static String normalizeLink(String link) {
        return link == null ? null : removeTrailingChars(link.trim(), ".,;:!?)]}'\"");
    }

    /** The host a domain text names (the URL's host when it is a URL), lower case, without "www.". */
    public static String normalizeDomain(String domain) {
        return normalizeHost(hostOf(domain).isEmpty() ? domain : hostOf(domain));
    }

    /** The storage volumes' root paths (primary first). */
    public static List<String> getVolumePaths(Context context, boolean writableOnly) {
        List<String> out = new ArrayList<>();
        for (File f : context.getExternalFilesDirs(null)) {
            if (f != null) {
                String root = normalizePath(context, f.getAbsolutePath());
                if (!writableOnly || new File(root).canWrite()) out.add(root);
            }
        }
        return out;
    }

    public static boolean isOnPrimaryVolume(Context context, String path) {
        String root = getStorageRoot(context, false);
        return root != null && path != null && path.startsWith(root);
    }

    public static boolean isOnSecondaryVolume(Context context, String path) {
        String root = getStorageRoot(context, true);
        return root != null && path != null && path.startsWith(root);
    }

    public static boolean isInAppDir(Context context, String path) {
        return path != null && (path.startsWith(context.getFilesDir().getParent()) || path.contains("/Android/data/" + context.getPackageName()));
    }

    /** The file the torrent session state is kept in. */
    public static String getSessionStatePath(Context context) {
        File dir = new File(context.getFilesDir(), "torrents");
        dir.mkdirs();
        return new File(dir, "session.dat").getAbsolutePath();
    }

    public static byte[] getResumeData(StorageFile file) {
        try {
            return file.exists() ? readFileBytes(file) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void deleteResumeData(StorageFile file) {
        deleteStorageFile(file);
    }

    /** The speed slider positions the download settings use. */
    public static int progressToSpeed(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int progressFromSpeed(int limit, boolean upload) {
        return speedToProgress(limit, upload);
    }

    /** Whether the torrent upload limit can be set. */
    public static boolean isUploadLimitSupported() {
        return true;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static int getResumeColor(Context context) {
        return 0xFF4CAF50;
    }

    public static int getNoResumeColor(Context context) {
        return 0xFFF44336;
    }

    public static int getErrorColor(Context context) {
        return 0xFFF44336;
    }

    public static int getHeaderColor(Context context) {
        Integer c = getSettings(context).getHeaderColor();
        return c != null ? c : getAccentColor(context);
    }

    // ---- more helpers the screens call (2) ----

    public static PreferenceStore2<Object, Object> getDownloadPrefs(Context context, boolean saved) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getTorrentConfig(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getDownloadDb(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getEntryStore(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getDownloads(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getSettingsHelper(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getStorage(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getIconPrefs(Context context) {
        return getSettings(context);
    }

    /** A text colour blended toward the background by alpha (0-255). */
    public static int getEnabledColor(Integer textColor, Integer backgroundColor, int alpha) {
        int t = textColor == null ? 0xFF000000 : textColor;
        return (t & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    public static int getDisabledColor(Integer textColor, Integer backgroundColor, int alpha) {
        return getEnabledColor(textColor, backgroundColor, alpha / 2);
    }

    /** A colour of the given alpha (0-1) and channels. */
    public static Integer getAlphaTint(float alpha, int r, int g, int b) {
        return android.graphics.Color.argb((int) (alpha * 255), r, g, b);
    }

    /** Minutes since midnight as "HH:mm". */
    public static String formatTime(int minutes) {
        if (minutes < 0) return "--:--";
        return String.format(Locale.ROOT, "%02d:%02d", (minutes / 60) % 24, minutes % 60);
    }

    /** A minute of the day as the scheduler shows it (formatTime). */
    public static String formatMinutes(int minutes) {
        return formatTime(minutes);
    }

    public static ServerAccount findServerAccount(String urlOrHost) {
        String h = hostOf(urlOrHost);
        return getServerAccount(h.isEmpty() ? urlOrHost : h);
    }

    public static ServerAccount findAccount(String url) {
        return findServerAccount(url);
    }

    public static ServerAccount getAccount(String url) {
        return findServerAccount(url);
    }

    public static boolean existsInStorage(String path) {
        return !isBlank(path) && new File(path).exists();
    }

    public static int dpToPixelSize(float dp) {
        return toPixels(dp);
    }

    public static int dipToPixels(float dp) {
        return toPixels(dp);
    }

    public static int dp(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static void deleteFileFromDir(String dir, String name) {
        new File(dir, name).delete();
    }

    public static void deleteFileAt(String path) {
        if (path != null) new File(path).delete();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static int compareStrings(String a, String b) {
        return compareNames(a, b);
    }

    public static int compareKeys(String a, String b) {
        return compareNames(a, b);
    }

    public static String combineUrls(String base, String link) {
        return resolveUri(base, link);
    }

    public static String linkOf(String base, String link) {
        return resolveUri(base, link);
    }

    /** "#AARRGGBB". */
    public static String colorToString(int color) {
        return String.format("#%08X", color);
    }

    /** Removes the app's cache files. */
    public static void clearCache(Context context) {
        deleteRecursive(context.getCacheDir());
        context.getCacheDir().mkdirs();
    }

    public static String cleanHost(String host) {
        return normalizeHost(host == null ? null : removeScheme(host.trim()).split("/")[0]);
    }

    public static String cleanDomain(String domain) {
        return cleanHost(domain);
    }

    public static String parseHost(String url) {
        return cleanHost(url);
    }

    public static String getHostName(String url) {
        return hostOf(url);
    }

    public static boolean canDrawOverlays(Context context) {
        return android.os.Build.VERSION.SDK_INT < 23 || android.provider.Settings.canDrawOverlays(context);
    }

    public static boolean isLightColor(Integer color, boolean defaultValue) {
        return color == null ? defaultValue : !isDark(color);
    }

    public static boolean isLightColor(int color, boolean defaultValue) {
        return !isDark(color);
    }

    public static boolean isDarkColor(Integer color, boolean defaultValue) {
        return color == null ? defaultValue : isDark(color);
    }

    public static boolean isDarkColor(int color, boolean defaultValue) {
        return isDark(color);
    }

    public static boolean isEmptyObject(Object value) {
        return isEmptyValue(value) || (value instanceof CharSequence && value.toString().trim().isEmpty());
    }

    public static boolean isBlankText(CharSequence text) {
        return isEmptyText(text);
    }

    public static boolean isBlankText(CharSequence text, boolean trim) {
        return text == null || (trim ? text.toString().trim().isEmpty() : text.length() == 0);
    }

    /** A string resource with the given values in bold. */
    public static CharSequence getBoldString(Context context, int id, CharSequence... values) {
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = "<b>" + android.text.TextUtils.htmlEncode(String.valueOf(values[i])) + "</b>";
        }
        return android.text.Html.fromHtml(context.getString(id, args));
    }

    public static CharSequence getBoldString(Context context, int id, int... values) {
        CharSequence[] cs = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) cs[i] = context.getString(values[i]);
        return getBoldString(context, id, cs);
    }

    public static CharSequence getBoldStringNewLine(Context context, int id, CharSequence... values) {
        return TextUtils.concat("\n", getBoldString(context, id, values));
    }

    public static CharSequence getBoldStringNewLine(Context context, int id, int... values) {
        return TextUtils.concat("\n", getBoldString(context, id, values));
    }

    public static long formatTimestamp(long time) {
        return time;
    }

    public static String formatTimestamp(long time, boolean withTime) {
        return formatDate(time, withTime);
    }

    public static CharSequence combine(CharSequence a, CharSequence b) {
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return TextUtils.concat(a, " - ", b);
    }

    public static final AtomicInteger nextPosition = new AtomicInteger(1);
    public static final String manualKey = "manual_filters";
    public static final Map<String, String> defaultRequestOptions = new HashMap<>();
    public static final Pattern THEME_URL_PATTERN = Pattern.compile("^((https?|idmtheme)://)?(www\\.)?[^/]+/theme/id/(\\d+)", Pattern.CASE_INSENSITIVE);
    public static final int READ_TIMEOUT = 30000;
    public static final Set<String> IGNORED_EXTENSIONS = new HashSet<>(Arrays.asList("html", "htm", "php", "asp", "aspx", "jsp"));
    public static final Set<String> ALLOWED_EXTENSIONS = new HashSet<>(Arrays.asList(".txt", ".json", ".xml", ".csv", ".m3u", ".m3u8"));
    public static final String FILTER_SOURCE_ID = "UUID1";
    public static final java.text.SimpleDateFormat FILE_DATE_FORMAT = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);

    public static String wrapText(String text) {
        return text == null ? "" : text;
    }

    public static String withSuffix(String s, String suffix) {
        return s == null ? suffix : s.endsWith(suffix) ? s : s + suffix;
    }

    public static String trimChars(String s, String chars) {
        return trimString(s, chars);
    }

    public static String stripEnd(String s, String chars) {
        return removeTrailingChars(s, chars);
    }

    /** The colour of a stock theme by its index. */
    public static int toThemeColor(int index) {
        int[] colors = {0xFF3F51B5, 0xFF009688, 0xFFE91E63, 0xFF9C27B0, 0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFF795548, 0xFF607D8B, 0xFF212121};
        return colors[Math.max(0, index) % colors.length];
    }

    /** A speed slider position as KB/s (the rate a preference shows). */
    public static int toRate(int progress, boolean upload) {
        return progressToSpeedLimit(progress, upload);
    }

    public static int fromRate(int rate, boolean upload) {
        return speedToProgress(rate, upload);
    }

    public static String formatRate(Context context, int progress, boolean upload) {
        return formatSpeed(context, progress, false);
    }

    /** A 0-1000 progress as a percentage (0-100). */
    public static int toPercent(int progress, boolean clamp) {
        int p = progress / 10;
        return clamp ? Math.max(0, Math.min(100, p)) : p;
    }

    public static long toLong(String s, long defaultValue) {
        return parseLongOr(s, defaultValue);
    }

    public static CharSequence toHtml(String html) {
        return android.text.Html.fromHtml(html == null ? "" : html);
    }

    public static String toBytes(String data) {
        return data == null ? "" : data;
    }

    public static String titleOrUrl(String title, String url) {
        return isBlank(title) ? url : title;
    }

    public static void tintSearchText(android.widget.EditText editText, Integer color) {
        setEditTextColor(editText, color);
    }

    public static String textOrDefault(android.widget.TextView view, String defaultValue) {
        return getText(view, defaultValue);
    }

    public static String formatDecimal(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    public static String formatFileSize(boolean si, long bytes) {
        return formatSize(si, bytes);
    }

    public static String formatSizeDecimals(boolean si, long bytes, int decimals) {
        return formatSize(si, bytes, decimals);
    }

    public static CharSequence pickText(CharSequence a, CharSequence b) {
        return TextUtils.isEmpty(a) ? b : a;
    }

    public static CharSequence coalesce(CharSequence a, CharSequence b) {
        return pickText(a, b);
    }

    public static boolean isTextEqual(CharSequence a, CharSequence b) {
        return isSameText(a, b);
    }

    public static boolean equalsText(CharSequence a, String b) {
        return isSameText(a, b);
    }

    public static String cleanName(String name) {
        return sanitizeFileName(name);
    }

    public static String replaceExtension(String name, String ext) {
        if (name == null) return null;
        int d = name.lastIndexOf('.');
        String base = d > 0 ? name.substring(0, d) : name;
        return isBlank(ext) ? base : base + (ext.startsWith(".") ? ext : "." + ext);
    }

    public static String stripExtension(String name, boolean onlyKnown) {
        if (name == null) return null;
        int d = name.lastIndexOf('.');
        return d > 0 ? name.substring(0, d) : name;
    }

    public static String joinPath(String a, String b) {
        return new File(a, b).getPath();
    }

    public static String join(String a, String b) {
        return joinPath(a, b);
    }

    // ---- how many parts a download may open, by host (DownloadTask4.checkHost) ----

    /** The most parts a download is split into. */
    public static final int MAX_THREADS = 32;

    /**
     * Whether the user set a part limit for host (or, for a limit used for subdomains, for a
     * domain above it); the limit is then put in parts. The limits come from the database and are
     * read again after refreshPartLimits.
     */
    public static boolean matchKnownHost(String host, java.util.concurrent.atomic.AtomicInteger parts) {
        if (isEmpty(host)) return false;
        Map<String, DomainPartLimit> limits = domainPartLimits;
        if (limits == null || !domainLimitsApplied) {
            limits = DownloadTaskManager.getInstance().getDatabase().getDomainPartLimits();
            domainPartLimits = limits;
            domainLimitsApplied = true;
        }
        if (limits == null) return false;
        for (DomainPartLimit limit : limits.values()) {
            if (limit.isActive() && limit.getDomain() != null
                    && (host.equalsIgnoreCase(normalizeHost(limit.getDomain()))
                    || (limit.isUseForSubdomain() && endsWithIgnoreCase(host, "." + normalizeHost(limit.getDomain()))))) {
                parts.set(limit.getPartLimit());
                return true;
            }
        }
        return false;
    }

    private static final String[] CDN_HOSTS = {"googlevideo.com", "googleusercontent.com", "akamaized.net",
            "akamaihd.net", "cloudfront.net", "fastly.net", "fbcdn.net", "cdninstagram.com", "twimg.com",
            "dropboxusercontent.com", "edgecastcdn.net", "llnwd.net"};

    /** Whether host is on a content delivery network; such hosts take 4 parts (more if already set). */
    public static boolean matchCdnHost(String host, java.util.concurrent.atomic.AtomicInteger parts) {
        if (isEmpty(host)) return false;
        for (String cdn : CDN_HOSTS) {
            if (matchesHost(host, cdn)) {
                if (parts.get() < 4) parts.set(4);
                return true;
            }
        }
        return false;
    }

    /** Whether one of the hosts is Google's. */
    public static boolean containsGoogleHost(Set<String> hosts) {
        for (String host : hosts) {
            if (host != null && (host.equals("google.com") || host.contains(".google.") || host.startsWith("google.")
                    || matchesHost(host, "googlevideo.com") || matchesHost(host, "googleusercontent.com")
                    || matchesHost(host, "googleapis.com"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether host is this device or on the local network. */
    public static boolean isLocalHost(String host) {
        if (isEmpty(host)) return false;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.equals("localhost") || h.endsWith(".local") || h.equals("::1") || h.equals("[::1]")
                || h.startsWith("127.") || h.startsWith("10.") || h.startsWith("192.168.")) {
            return true;
        }
        if (h.startsWith("172.")) {
            String[] p = h.split("\\.");
            try {
                if (p.length != 4) return false;
                int second = Integer.parseInt(p[1]);
                return second >= 16 && second <= 31;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** The URL a part's host is judged by: its resolved URL, else its own. */
    public static String formatUrlHost(String resolvedUrl, String url) {
        return isEmpty(resolvedUrl) ? url : resolvedUrl;
    }

    /** A URL as shown in a message: with its %-escapes decoded. */
    public static String formatUrl(String url) {
        return url == null ? "" : Uri.decode(url);
    }

    // ---- ad-block filter change marks (FilterDatabase sets them when the user's filters change) ----
    public static volatile boolean filtersChanged;
    public static volatile long manualFiltersTimestamp;

    public static void setFiltersChanged(boolean v) {
        filtersChanged = v;
    }

    public static void setManualFiltersTimestamp(long t) {
        manualFiltersTimestamp = t;
    }

    /** Whether a download status code is a failure (the engine's failure codes). */
    public static boolean isErrorStatus(int status) {
        return (status >= 108 && status <= 130) || (status >= 154 && status <= 156);
    }

    /** The path of the entry called name inside the folder dir. */
    public static String resolveChild(DownloadFile dir, String name) {
        return joinPath(dir.getAbsolutePath(), name);
    }

    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    public static boolean hasExtension(String name) {
        return name != null && name.lastIndexOf('.') > 0;
    }

    public static boolean isValidUrl(String url) {
        return !isInvalidUrl(url);
    }

    public static boolean isUrlValid(String url) {
        return !isInvalidUrl(url);
    }

    public static boolean isHttpLink(String url) {
        return isHttpUrl(url);
    }

    public static boolean isTorrentLink(String url) {
        return url != null && (url.toLowerCase(Locale.ROOT).startsWith("magnet:") || getNameFromUrl(url).toLowerCase(Locale.ROOT).endsWith(".torrent"));
    }

    public static boolean isTwitterLink(String url) {
        return isTwitterUrl(url);
    }

    public static boolean isTwitter(String url) {
        return isTwitterUrl(url);
    }

    public static boolean isTumblrLink(String url) {
        return isTumblrUrl(url);
    }

    public static boolean isTumblr(String url) {
        return isTumblrUrl(url);
    }

    public static boolean isRedditLink(String url) {
        return isReddit(url);
    }

    public static boolean isPinterestLink(String url) {
        return isPinterest(url);
    }

    public static boolean isTikTokLink(String url) {
        return isTikTok(url);
    }

    public static boolean isGoogleAppImage(String url) {
        return isGoogleImage(url);
    }

    public static boolean isGoogleAppImageLink(String url) {
        return isGoogleImage(url);
    }

    public static LinkSource detectLinkSource(String url) {
        return getLinkSource(url);
    }

    public static boolean sameUrl(String a, String b) {
        return isSameUrl(a, b);
    }

    public static boolean sameDomain(String a, String b) {
        return getDomain(hostOf(a)).equals(getDomain(hostOf(b)));
    }

    public static boolean sameHash(String a, String b) {
        return isSameIgnoreCase(a, b);
    }

    public static boolean sameTorrent(String a, String b) {
        return isSameIgnoreCase(a, b);
    }

    public static boolean isSameUuid(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameId(int a, int b) {
        return a == b;
    }

    public static boolean isSameFile(String a, String b) {
        return a != null && b != null && resolveLink(a).equals(resolveLink(b));
    }

    public static boolean isSameDirectory(String a, String b) {
        return samePath(a, b);
    }

    public static boolean isSameValue(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isUnchanged(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static String getFileName(String path) {
        return path == null ? "" : new File(path).getName();
    }

    public static String extractDomain(String url) {
        return getDomain(hostOf(url).isEmpty() ? url : hostOf(url));
    }

    public static boolean isVpnActive() {
        return vpnActive;
    }

    public static volatile boolean locked, busy;

    public static void setLocked(boolean v) {
        locked = v;
    }

    public static void setBusy(boolean v) {
        busy = v;
    }

    public static void initApp(Context context) {
        getSettings(context);
    }

    public static Context prepareContext(Context context) {
        return getAppContext(context, null);
    }

    public static boolean isExitAction(String action) {
        return action != null && action.endsWith(".EXIT");
    }

    public static void closeApplication(Context context) {
        if (currentActivity != null) {
            currentActivity.finishAffinity();
        }
    }

    // ---- more helpers the screens call (3) ----

    /** The app's context, for code that has no screen at hand. */
    public static Context getDefaultResource() {
        return appContext;
    }

    /** The text colour of the context's theme. */
    public static int resolveColor(Context context) {
        return getTextColor(context);
    }

    public static Integer resolveColor(Integer color) {
        return color != null ? color : (appContext == null ? null : getTextColor(appContext));
    }

    /** The length of an answer's body (from Content-Range on a partial answer), -1 when unknown. */
    public static long getContentLength(HttpResponse response, boolean partial) {
        if (partial) {
            String range = response.getContentRange();
            if (range != null && range.contains("/")) {
                long total = parseLongOr(range.substring(range.lastIndexOf('/') + 1), -1L);
                if (total > 0) return total;
            }
        }
        return response.getContentLength();
    }

    public static long getLength(HttpResponse response, boolean partial) {
        return getContentLength(response, partial);
    }

    public static String formatStringRes(Context context, int id, Object... args) {
        return context.getString(id, args);
    }

    public static String formatResource(Context context, int id, String arg) {
        return context.getString(id, arg);
    }

    /** The view a snackbar anchors on: the dialog's view when shown, else the given one. */
    public static android.view.View findAnchorView(android.view.View preferred, android.view.View fallback) {
        return preferred != null && preferred.isShown() ? preferred : fallback;
    }

    public static android.view.View getAnchorForView(android.view.View preferred, android.view.View fallback) {
        return findAnchorView(preferred, fallback);
    }

    public static ArrayList<String> extractLinks(String text, boolean magnets, boolean addScheme, boolean unique) {
        return extractUrls(text, magnets, addScheme, unique);
    }

    /** Copies a file's bytes and its modified time. */
    public static void copyModified(StorageFile from, File to) {
        try {
            copyFile(new File(from.getAbsolutePath()), to);
            to.setLastModified(new File(from.getAbsolutePath()).lastModified());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String buildUserAgent(Context context, String userAgent) {
        return isBlank(userAgent) ? getDefaultUserAgent(context) : userAgent;
    }

    /** A key of a request: its URL (headers do not change the resource). */
    public static String buildUrlKey(String url, Map<String, List<String>> headers) {
        return url;
    }

    /** The host:port of a redirect, for the log. */
    public static String buildLogPath(StringBuilder redirect, String host, int port) {
        return (redirect == null || redirect.length() == 0 ? "" : redirect + " ") + host + (port > 0 ? ":" + port : "");
    }

    public static String buildLabel(String label, StringBuilder out) {
        if (out != null) {
            out.setLength(0);
            out.append(label == null ? "" : label);
        }
        return label == null ? "" : label;
    }

    /** The bytes of a .torrent file (gzip-packed files are unpacked). */
    public static byte[] toTorrentData(byte[] data) {
        if (data != null && data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            } catch (IOException e) {
                return data;
            }
        }
        return data;
    }

    public static byte[] toFile(byte[] data) {
        return toTorrentData(data);
    }

    /** Whether resuming works for this link: a server download, not a local or data link. */
    public static boolean supportsResume(String url, String location) {
        return isHttpUrl(url) || (url != null && url.toLowerCase(Locale.ROOT).startsWith("ftp://"));
    }

    /** A part count slider position for a size (0-1000 progress as parts). */
    public static int sizeToProgress(int value, boolean clamp) {
        return toPercent(value, clamp);
    }

    public static boolean shouldUseDarkOverflow(Context context) {
        return !isDarkTheme(context);
    }

    public static boolean shouldKeepSessionSettings(Context context) {
        return getSettings(context).getBoolean("keepSessionSettings", false);
    }

    public static boolean shouldDeleteOnCancel() {
        return appContext != null && getSettings(appContext).getBoolean("deleteOnCancel", true);
    }

    /** The hosts lists are downloaded again after the set number of days. */
    public static boolean shouldAutoDownload(Context context) {
        PreferenceStore2<Object, Object> s = getSettings(context);
        int days = s.getHostsRebuildDays();
        long last = s.getLong("abf_auto_download_last_run", 0L);
        return days > 0 && System.currentTimeMillis() - normalizeTime(last) >= days * 86400000L;
    }

    /** Shares a log file (text) with a chooser. */
    public static void shareLogFile(Context context, String title, String text, String path) {
        shareFile(context, title, text, path);
    }

    public static void shareLink(Context context, String title, String text, String path) {
        shareFile(context, title, text, path);
    }

    public static void shareLinks(Context context, String title, String text, List<String> links) {
        shareFile(context, title, TextUtils.join("\n", links), null);
    }

    public static void setThemeApplied(Context context, boolean applied) {
        getSettings(context).putBoolean("themeApplied", applied);
    }

    public static void setSyncing(Context context, boolean syncing) {
        getSettings(context).putBoolean("syncing", syncing);
    }

    public static void resetSync() {
        if (appContext != null) getSettings(appContext).putBoolean("syncing", false);
    }

    public static volatile boolean manualEnabled = true;

    public static void setManualEnabled(boolean enabled) {
        manualEnabled = enabled;
    }

    /** Tints an EditText's cursor and selection handles. */
    public static void setCursorTint(android.widget.EditText editText, int color) {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            android.graphics.drawable.Drawable d = editText.getTextCursorDrawable();
            if (d != null) {
                d = d.mutate();
                d.setTint(color);
                editText.setTextCursorDrawable(d);
            }
        }
        editText.setHighlightColor((color & 0x00FFFFFF) | 0x66000000);
    }

    public static void openExternalUrl(Context context, String url) {
        openInFallback(context, url, false);
    }

    public static void openLink(Context context, String url, boolean inApp) {
        openInFallback(context, url, !inApp);
    }

    public static void openLink(Context context, String url, String referrer) {
        openInFallback(context, url, false);
    }

    public static void openInApp(Context context, String url, String pkg) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!isBlank(pkg)) i.setPackage(pkg);
        try {
            context.startActivity(i);
        } catch (Throwable e) {
            openInFallback(context, url, false);
        }
    }

    public static void saveTask(String url, String title) {
        if (appContext != null) getSettings(appContext).putString("lastTask", url + "\n" + (title == null ? "" : title));
    }

    public static void saveLastTick(long t) {
        if (appContext != null) getSettings(appContext).putLong("lastTick", t);
    }

    public static void saveLastStartTime(long t) {
        if (appContext != null) getSettings(appContext).putLong("lastStartTime", t);
    }

    public static void saveLastOpen(long t) {
        if (appContext != null) getSettings(appContext).putLong("lastOpen", t);
    }

    public static void recordLaunchTime(long t) {
        saveLastStartTime(t);
    }

    public static void saveLastPath(String path) {
        if (appContext != null) getSettings(appContext).putString("lastPath", path);
    }

    public static void markStarted(Context context) {
        getSettings(context).putLong("lastStartTime", System.currentTimeMillis());
    }

    public static void markAppStarted(Context context) {
        markStarted(context);
    }

    public static Activity scanForActivity(Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivity(Context context) {
        return scanForActivity(context);
    }

    public static void requestFocus(android.view.View view) {
        if (view != null) view.requestFocus();
    }

    /** Runs the work once the view has its size. */
    public static void runWhenLaidOut(android.view.View view, Runnable r) {
        if (view.isLaidOut()) {
            r.run();
        } else {
            view.post(r);
        }
    }

    public static String replaceNewlines(String s, String with) {
        return s == null ? null : s.replaceAll("\r?\n", with);
    }

    public static String normalizeTitle(String t) {
        return t == null ? "" : t.replaceAll("\\s+", " ").trim();
    }

    public static String normalizeMimeType(String m) {
        return m == null ? null : m.split(";")[0].trim().toLowerCase(Locale.ROOT);
    }

    public static String normalizeHash(String h) {
        return h == null ? null : h.trim().toLowerCase(Locale.ROOT);
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** Comma-separated numbers (empty fields as 0); null for empty text. */
    public static long[] parseLongs(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] parts = text.split(",", -1);
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = parseLongOr(parts[i], 0L);
        }
        return out;
    }

    /** Comma-separated trackers of a settings text (new lines too). */
    public static String[] parseNewTrackers(String text) {
        return parseTrackers(text);
    }

    public static int parseTag(Object tag, int defaultValue) {
        return toInt(tag, defaultValue);
    }

    public static int getTagInt(Object tag, int defaultValue) {
        return toInt(tag, defaultValue);
    }

    public static int parseValue(CharSequence text, int defaultValue) {
        return parseInt(text, defaultValue);
    }

    public static String getUrlSuffix(String url) {
        String n = getNameFromUrl(url);
        int d = n.lastIndexOf('.');
        return d >= 0 ? n.substring(d) : "";
    }

    public static String getContentTypeFromName(String name) {
        String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(name == null ? "" : name);
        String t = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase(Locale.ROOT));
        return t == null ? "application/octet-stream" : t;
    }

    public static boolean contentTypeMatches(String a, String b) {
        return isSameMime(a, b);
    }

    public static boolean isBlockedMime(String mime) {
        return mime != null && (mime.startsWith("text/html") || mime.startsWith("application/xhtml"));
    }

    public static boolean isSupportedExtension(String ext) {
        return ext != null && ext.matches("(?i)\\.?[a-z0-9]{1,8}");
    }

    public static boolean isKnownExtension(String ext) {
        return ext != null && getCategoryId(ext, null) != 7;
    }

    public static boolean isListedExtension(String ext) {
        return isKnownExtension(ext);
    }

    public static boolean isEmptyPath(String p) {
        return isBlank(p);
    }

    public static boolean isInvalidPath(String p) {
        return isBlank(p) || !p.startsWith("/");
    }

    public static boolean isValidEntry(String s) {
        return !isBlank(s) && !s.trim().startsWith("#");
    }

    public static boolean isValidResult(String s) {
        return !isBlank(s) && !isErrorCode(s);
    }

    public static boolean isResumable(String acceptRanges) {
        return acceptRanges != null && acceptRanges.toLowerCase(Locale.ROOT).contains("bytes");
    }

    public static boolean isStreamUrl(String url) {
        String n = getNameFromUrl(url).toLowerCase(Locale.ROOT);
        return n.endsWith(".m3u8") || n.endsWith(".mpd");
    }

    public static boolean isSpecialUrl(String url) {
        return url != null && (url.startsWith("about:") || url.startsWith("data:") || url.startsWith("blob:") || url.startsWith("javascript:"));
    }

    public static boolean isProtectedUrl(String url) {
        return url != null && url.startsWith("https://");
    }

    public static boolean isThirdParty(String url, String pageUrl) {
        return !sameDomain(url, pageUrl);
    }

    public static boolean isMainFrameRequest(String url, String pageUrl) {
        return isSameUrl(url, pageUrl);
    }

    public static boolean isMediaAction(String action) {
        return action != null && (action.contains("MEDIA") || action.contains("media"));
    }

    public static boolean isAppRunningAction(String action) {
        return action != null && action.endsWith(".APP_RUNNING");
    }

    public static boolean isRestartRequired(Boolean changed) {
        return changed != null && changed;
    }

    public static boolean isCompactMode() {
        return appContext != null && getSettings(appContext).getBoolean("compactMode", false);
    }

    public static boolean isStorageRestricted() {
        return android.os.Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isStorageReady() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    public static boolean hasNetwork() {
        return isOnline();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isPhoneStorage(Context context, String path) {
        return isOnPrimaryVolume(context, path);
    }

    public static boolean isInStorage(String path) {
        return existsInStorage(path);
    }

    public static boolean isSchedulerEnabled(Context context) {
        return getSettings(context).getBoolean("schedulerEnabled", false);
    }

    public static boolean isPopupFixEnabled(Context context) {
        return getSettings(context).getBoolean("popupFix", false);
    }

    public static boolean isForceStartBlocked(Context context) {
        return isStorageLow(context);
    }

    public static boolean isBlankSetting() {
        return appContext == null || getSettings(appContext).getEntries().isEmpty();
    }

    public static boolean hashEnabled() {
        return appContext != null && getSettings(appContext).getBoolean("hashEnabled", false);
    }

    public static boolean isBatteryOptimized(Context context) {
        return !isBatteryOptimizationIgnored(context);
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isCustomThemeUri(Uri uri) {
        return isThemeUri(uri);
    }

    public static CharSequence highlight(CharSequence text) {
        return boldText(text, appContext == null ? 0xFFFF9800 : getAccentColor(appContext));
    }

    public static String getLocale(Context context) {
        return getLanguage(context);
    }

    public static int getSecondaryColor(Context context) {
        return getSecondaryTextColor(context);
    }

    public static int getYesColorActive(Context context) {
        return 0xFF4CAF50;
    }

    public static int getYesColorDefault(Context context) {
        return 0x8A4CAF50;
    }

    public static int getNoColorActive(Context context) {
        return 0xFFF44336;
    }

    public static int getNoColorDefault(Context context) {
        return 0x8AF44336;
    }

    public static String getTutorialUrl(Context context) {
        return getSettings(context).getString("tutorialUrl", "");
    }

    public static int getTrialDays() {
        return 0;
    }

    /** The grabber screen's window state, set as it opens: shown, and shown over the browser. */
    public static volatile boolean grabberWindowShown, grabberWindowOverBrowser;

    public static void configureWindow(boolean shown, boolean overBrowser) {
        grabberWindowShown = shown;
        grabberWindowOverBrowser = overBrowser;
    }

    private static final AtomicInteger lastGeneratedId = new AtomicInteger();

    /** A new id, unique while the app runs (each captured file takes one). */
    public static int generateId() {
        return lastGeneratedId.incrementAndGet();
    }

    public static void collectMediaFiles(File path, List<String> out) {
        collectFilePaths(path, out);
    }

    public static void collectScanPaths(File path, List<String> out) {
        collectFilePaths(path, out);
    }

    public static void listFiles(String path, List<String> out) {
        collectFilePaths(new File(path), out);
    }

    public static void clearHistory(Context context) {
        getSettings(context).remove("history");
    }

    public static void resetRunningState(Context context) {
        runState.setActive(false);
    }

    public static void reloadSettings(Context context) {
        loadSettings(loadParams(context));
    }

    public static void refreshScriptRules(boolean reload) {
        reloadScriptRules(reload);
    }

    public static void refreshWebsiteLimits(boolean v) {
        websiteLimitsApplied = !v;
    }

    public static void refreshPartLimits(boolean v) {
        domainLimitsApplied = !v;
    }

    public static String getSettingsName(String key) {
        return key;
    }

    public static String getDisplayTitle(String title, String url) {
        return titleOrUrl(title, url);
    }

    public static String getFolderFor(String path) {
        return path == null ? null : new File(path).getParent();
    }

    public static String resolveDir(String path) {
        return getFolderFor(path);
    }

    public static String getRootFolder(Context context, String path) {
        return isOnSecondaryVolume(context, path) ? getStorageRoot(context, true) : getStorageRoot(context, false);
    }

    public static String getFolderName(Context context, String path) {
        return path == null ? "" : new File(path).getName();
    }

    public static int getHostId(String host) {
        return toHash(host);
    }

    // ---- more helpers the screens call (4) ----

    private static double unitFactor(String unit) {
        if (unit == null) return 1;
        switch (unit.toUpperCase(Locale.ROOT)) {
            case "KB": return 1024;
            case "MB": return 1024 * 1024;
            case "GB": return 1024.0 * 1024 * 1024;
            case "MIN": return 60;
            case "H": return 3600;
            default: return 1;
        }
    }

    /** Whether a running time (s) lies within the bounds (0 = no bound) in their units (SEC/MIN). */
    public static boolean isTimeInRange(double min, String minUnit, double max, String maxUnit, double seconds) {
        double lo = min * unitFactor(minUnit), hi = max * unitFactor(maxUnit);
        return (min <= 0 || seconds >= lo) && (max <= 0 || seconds <= hi);
    }

    /** Whether a size (bytes) lies within the bounds (0 = no bound) in their units (KB/MB). */
    public static boolean isSizeInRange(double min, String minUnit, double max, String maxUnit, long size) {
        double lo = min * unitFactor(minUnit), hi = max * unitFactor(maxUnit);
        return (min <= 0 || size >= lo) && (max <= 0 || size <= hi);
    }

    private static int siteInt(String key, String host) {
        return appContext == null ? 0 : getSettings(appContext).getInt(key + "@" + normalizeHost(host), 0);
    }

    /** A site's camera/microphone/location/SSL choice (0 ask, 1 allow, 2 block). */
    public static int getCameraState(String host) {
        return siteInt("camera", host);
    }

    public static int getMicrophoneState(String host) {
        return siteInt("microphone", host);
    }

    public static int getLocationState(String host) {
        return siteInt("location", host);
    }

    public static int getSslAction(String host) {
        return siteInt("ssl", host);
    }

    public static ProxyConnectionFactory newClient(ProxyInfo proxy) {
        return createHttpClient(proxy);
    }

    public static ProxyConnectionFactory createCallFactory(ProxyInfo proxy) {
        return createHttpClient(proxy);
    }

    /** Two colours mixed: ratio (0-255) of the second. */
    public static int mixColor(Integer a, Integer b, int ratio) {
        int x = a == null ? 0xFF000000 : a, y = b == null ? 0xFFFFFFFF : b;
        float t = Math.max(0, Math.min(255, ratio)) / 255f;
        return android.graphics.Color.argb(
                (int) (android.graphics.Color.alpha(x) * (1 - t) + android.graphics.Color.alpha(y) * t),
                (int) (android.graphics.Color.red(x) * (1 - t) + android.graphics.Color.red(y) * t),
                (int) (android.graphics.Color.green(x) * (1 - t) + android.graphics.Color.green(y) * t),
                (int) (android.graphics.Color.blue(x) * (1 - t) + android.graphics.Color.blue(y) * t));
    }

    public static int mixAlpha(Integer color, Integer background, int alpha) {
        int c = color == null ? 0xFF000000 : color;
        return (c & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    public static int blendColors(Integer a, Integer b, Integer ratio) {
        return mixColor(a, b, ratio == null ? 128 : ratio);
    }

    public static int blendColor(Integer color, float factor, float min) {
        return adjustColor(color, factor, min);
    }

    public static int resolveTextColor(Integer accent, Integer primary, int mode) {
        return enabledColor(accent, primary, mode);
    }

    public static int accentColor(Context context) {
        return getAccentColor(context);
    }

    /** A Content-Type header: the type with its charset. */
    public static String buildContentType(String contentType, String encoding) {
        return isBlank(encoding) ? contentType : contentType + "; charset=" + encoding;
    }

    public static String baseName(String name) {
        return stripExtension(name, false);
    }

    public static String appendColon(String a, String b) {
        return formatError(a, b);
    }

    public static void addToSet(Set<String> set, String text) {
        fillSplitSet(set, text);
    }

    /** Values a settings import brought in, kept until the importer applies them. */
    public static volatile String importedString;
    public static volatile long importedLong;
    public static volatile boolean importedBoolean;

    public static void applyImportedString(String v) {
        importedString = v;
    }

    public static void applyImportedLong(long v) {
        importedLong = v;
    }

    public static void applyImportedBoolean(boolean v) {
        importedBoolean = v;
    }

    /** Header lines "Name: value" of a name and value (added to sb when given). */
    public static String buildHeaders(String name, String value) {
        return isBlank(name) ? "" : name + ": " + (value == null ? "" : value);
    }

    public static String buildHeaders(String headers, StringBuilder out) {
        if (out != null && !isBlank(headers)) {
            if (out.length() > 0) out.append('\n');
            out.append(headers);
        }
        return out == null ? headers : out.toString();
    }

    /** The name handed to the captured-links dialog: the first of the two that is set (as DownloadConnectListener's firstNonEmpty). */
    public static String buildFolderPath(String base, String name) {
        return firstNonEmpty(base, name);
    }

    public static String buildStatus(String a, String b) {
        return formatError(a, b);
    }

    public static boolean containsDash(String a, String b) {
        return (a != null && a.contains("-")) || (b != null && b.contains("-"));
    }

    public static boolean checkExists(String folder, String name) {
        return new File(folder, name).exists();
    }

    public static boolean fileNameMatches(String a, String b) {
        return isSameIgnoreCase(a, b);
    }

    public static WebsiteSettingsInfo findSettings(String url, boolean inherit) {
        getWebsiteSettings(false);
        return websiteSettings == null ? null : websiteSettings.findSettings(url, inherit);
    }

    public static int getFileType(String name, String mime) {
        return getTypeOf(name, mime);
    }

    public static String getDefaultLocation() {
        return appContext == null ? getDefaultDownloadFolder() : getSettings(appContext).getDownloadFolder();
    }

    public static PreferenceStore2<Object, Object> getDbUtils(Context context) {
        return getSettings(context);
    }

    public static String getCookieFor(String url) {
        return getCookies(url);
    }

    /** The answer's Content-Type (null when it sent none). */
    public static String getContentTypeHeader(HttpResponse response, boolean partial) {
        return response.getContentType();
    }

    /** The charset the answer names (UTF-8 when none). */
    public static String getResponseCharset(HttpResponse response, boolean partial) {
        String ct = response.getContentType();
        if (ct != null) {
            Matcher m = Pattern.compile("charset=\"?([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(ct);
            if (m.find()) return m.group(1);
        }
        return "UTF-8";
    }

    public static boolean isPartial(HttpResponse response, boolean rangeAsked) {
        return response.getCode() == 206 || (rangeAsked && response.getContentRange() != null);
    }

    public static List<String> getExtraVolumePaths(Context context, boolean writableOnly) {
        List<String> all = getVolumePaths(context, writableOnly);
        return all.size() > 1 ? all.subList(1, all.size()) : new ArrayList<String>();
    }

    public static List<String> getStorageDirs(Context context, Object unused) {
        return getVolumePaths(context, false);
    }

    public static ProxyInfo getProxyPreference(Context context, boolean forDownloads) {
        return getSettings(context).getProxy();
    }

    /** The suffix added to names of files saved again ("_1", "_2"...). */
    public static int getSaveSuffix(Context context) {
        return getErrorColor(context);
    }

    public static boolean isSubtitle(String name, String mime) {
        return getCategoryId(getFileExtension(name == null ? "" : name, true), null) == 9
                || (mime != null && (mime.contains("vtt") || mime.contains("subrip")));
    }

    public static boolean isUse4Subdomain(String host) {
        ServerAccount a = getServerAccount(host);
        return a != null && a.isUse4SubDomain();
    }

    public static boolean isSubdomainAccount(String host) {
        return isUse4Subdomain(host);
    }

    public static boolean isTsConversionAllowed(boolean video) {
        return appContext != null && getSettings(appContext).isTsConversionEnabled();
    }

    public static boolean isUpSpeedLimitEnabled() {
        return appContext != null && getSettings(appContext).getBoolean("upSpeedLimitEnabled", false);
    }

    public static boolean hasOwnUserAgent(String host) {
        return domainUaMap.containsKey(normalizeHost(host));
    }

    public static boolean hasCustomRequestedWith(String host) {
        return withReqHeaderMap.containsKey(normalizeHost(host));
    }

    public static boolean isRequestedWithDisabledUrl(String url) {
        return withoutReqHeaderMap.containsKey(normalizeHost(hostOf(url)));
    }

    public static String formatLocation(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static CharSequence formatBlockedMessage(Context context, int id, String host) {
        return context.getString(id, host);
    }

    public static CharSequence styleMessage(String text, int color) {
        return colorText(text, color);
    }

    public static Uri getDefaultRingtone() {
        return android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    public static byte[] readBytes(StorageFile file) {
        try {
            return readFileBytes(file);
        } catch (Throwable e) {
            return null;
        }
    }

    /** A picture from the web (null when it cannot be had). */
    public static Bitmap loadBitmap(String url) {
        try (InputStream in = new java.net.URL(url).openStream()) {
            return android.graphics.BitmapFactory.decodeStream(in);
        } catch (Throwable e) {
            return null;
        }
    }

    /** A settings message of the server (JSON object) as key to text. */
    public static Map<String, String> parseConfig(Context context, int version, String json) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                out.put(k, o.optString(k));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /** A failure that says the proxy was at fault when the proxy is in use. */
    public static Throwable createProxyError(Context context, ProxyInfo proxy, Throwable error, int code, String message, String proxyMessage) {
        if (proxy != null && proxy.isEnabled()) {
            return new DownloadException(code, formatError(proxyMessage, error == null ? null : error.getMessage()));
        }
        return new DownloadException(code, formatError(message, error == null ? null : error.getMessage()));
    }

    /** "Log in to the site" message with the site's name. */
    public static CharSequence getLoginMessage(Context context, int id, String site, String url) {
        return context.getString(id, site);
    }

    public static void replaceTypes(Set<String> set, String text) {
        fillSplitSet(set, text);
    }

    public static boolean isKnownPackage(String pkg, String a, String b, String c) {
        return pkg != null && (pkg.equals(a) || pkg.equals(b) || pkg.equals(c));
    }

    public static boolean isGoogleReadable(String mime) {
        return mime != null && (mime.startsWith("application/pdf") || mime.contains("document") || mime.contains("sheet") || mime.contains("presentation"));
    }

    public static boolean canPreview(String url, String mime, long size) {
        return mime != null && (mime.startsWith("image/") || mime.startsWith("video/") || mime.startsWith("audio/") || mime.startsWith("text/"));
    }

    public static String getFileNameFromUrl(String url) {
        return getNameFromUrl(url);
    }

    public static boolean isSamePath(Context context, String path) {
        return samePath(getSettings(context).getDownloadFolder(), path);
    }

    public static String getUrlFromContent(String text) {
        List<String> links = extractUrls(text, false, true, true);
        // a page's blob: link is read back by the page itself, so it stays whole
        return text != null && text.toLowerCase(Locale.ROOT).startsWith("blob:") ? text : links.isEmpty() ? null : links.get(0);
    }

    public static String getTorrentPath(Context context, String infoHash) {
        return getTorrentFilePath(context, infoHash);
    }

    public static String getDisposition(String url, String contentDisposition, String mime, String defaultName) {
        return guessFileName(url, contentDisposition, mime, defaultName);
    }

    // ---- the app's settings server (reached through the "server_url" setting; on this machine by default) ----

    public static String getServerUrl(Context context) {
        return getSettings(context).getString("server_url", "http://127.0.0.1:8080");
    }

    private static Map<String, String> fetchJsonMap(Context context, String path) {
        String page = fetchPage(getServerUrl(context) + path, null, null, getDefaultUserAgent(context), 30000, getProxyInfo(), null, true, null);
        return page == null ? new LinkedHashMap<String, String>() : parseConfig(context, 0, page);
    }

    /** The banner lists the server sends (empty when it cannot be reached). */
    public static Map<String, String> getSourceMap(Context context, int version) {
        return fetchJsonMap(context, "/banners?v=" + version);
    }

    /**
     * Fetches the server's settings parameters, stores and applies them; true when they announce
     * an app update (its URL), so downloaded update packages are kept.
     */
    public static boolean fetchRemoteSettings(Context context, int version, AtomicInteger counter) {
        Map<String, String> map = fetchJsonMap(context, "/settings?v=" + version);
        if (counter != null) {
            counter.incrementAndGet();
        }
        if (map.isEmpty()) {
            return false;
        }
        ParamMap params = new ParamMap(map);
        getSettings(context).saveParams(context, params);
        loadSettings(params);
        return !isBlank(map.get("update_url"));
    }

    // ---- more helpers (5) ----

    public static boolean isFlagEnabled(boolean audio) {
        return useMp4(!audio);
    }

    /** The extension of a mime type ("" when unknown). */
    public static String mimeToExtension(String mime) {
        if (mime == null) return "";
        String m = mime.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (m.equals("audio/mp4")) return "m4a";
        if (m.equals("video/mp2t")) return "ts";
        if (m.contains("mpegurl")) return "m3u8";
        String e = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(m);
        return e == null ? "" : e;
    }

    /** The category code of a media file (the getCategoryId ids). */
    public static int getMediaCode(String fileName, String mimeType) {
        return getTypeOf(fileName, mimeType);
    }

    public static int dpToPx(float dp) {
        return toPixels(dp);
    }

    /** A folder path that exists or can be made and written. */
    public static boolean isPathValid(Context context, String path) {
        return isUsable(path);
    }

    /** A free name in the folder: name, else name_1, name_2... */
    public static String uniqueName(String folder, String name) {
        File f = new File(folder, name);
        if (!f.exists()) return name;
        String base = stripExtension(name, false), ext = name.substring(base.length());
        for (int i = 1; ; i++) {
            String n = base + "_" + i + ext;
            if (!new File(folder, n).exists()) return n;
        }
    }

    /** The folder a finished download moves to: its category folder under to (unless cataloguing is off). */
    public static String resolveDestination(String saveDir, String to, boolean disableCataloguing) {
        if (disableCataloguing || isBlank(saveDir)) {
            return to;
        }
        String sub = new File(saveDir).getName();
        for (String c : CATEGORY_FOLDERS) {
            if (c.equals(sub)) return new File(to, sub).getAbsolutePath();
        }
        return to;
    }

    /** The names handed out for each folder in this run, so two downloads never get the same one. */
    public static final Map<String, Set<String>> reservedNames = new HashMap<>();

    /** Forgets the reserved names of a moved download's old folder. */
    public static void updateSavePaths(String oldDir, String oldName, boolean removed) {
        java.util.Set<String> set = reservedNames.get(oldDir);
        if (set != null && oldName != null) {
            set.remove(oldName.toLowerCase(Locale.ROOT));
        }
    }

    /** The referer for a download from a page: the page's origin. */
    public static String resolveReferer(String url) {
        return isHttpUrl(url) ? getOrigin(url) + "/" : null;
    }

    public static String resolveReferer(String url, String fallback) {
        String r = resolveReferer(url);
        return r != null ? r : fallback;
    }

    /** The URL after redirects: the redirect target, else the answer's URL, into out. */
    public static String resolveUrl(StringBuilder out, String responseUrl, String redirectUrl) {
        String u = !isBlank(redirectUrl) ? redirectUrl : responseUrl;
        if (out != null && u != null) {
            out.setLength(0);
            out.append(u);
        }
        return u;
    }

    /** The mime type of an answer: its Content-Type, else guessed from the URL's name. */
    public static String guessMimeType(String url, HttpResponse response, String contentTypeHeader) {
        String ct = contentTypeHeader != null ? contentTypeHeader : response == null ? null : response.getContentType();
        if (!isBlank(ct) && !ct.startsWith("application/octet-stream")) {
            return normalizeMimeType(ct);
        }
        return getContentTypeFromName(getNameFromUrl(url));
    }

    /** A colour for a theme swatch: the given one, else a shade by index (2 light, 3 dark). */
    public static int makeSwatch(Integer base, Integer background, int shade) {
        if (base != null) return base;
        int bg = background == null ? (shade == 3 ? 0xFF303030 : 0xFFFAFAFA) : background;
        return shade == 3 ? lighten(bg, 1.3f, 0.1f) : darken(bg, 0.9f, 0.1f);
    }

    /** A website setting was changed or removed: the stores reload on next use. */
    public static void notifyRecordChanged(WebsiteSettingsInfo info) {
        websiteLimitsApplied = false;
        if (websiteSettings != null && info != null) {
            websiteSettings.notifyRemoved(info);
        }
    }

    /** Tells the user where a file was saved. */
    public static void notifySaved(Context context, StorageFile file, String label) {
        showToast(context, formatError(label, file == null ? null : file.getAbsolutePath()));
    }

    /** Asks for the settings check to run with the next app start. */
    public static void scheduleCheck(Context context) {
        getSettings(context).putBoolean("checkPending", true);
    }

    public static void scheduleRefresh(Context context) {
        getSettings(context).putBoolean("refreshPending", true);
        refreshPending = true;
    }

    public static int toHash() {
        return toHash("");
    }

    /** A stored field (credentials, imported values) in its plain form: CommonUtils.decodeField. */
    public static String decode(String value) {
        return CommonUtils.decodeField(value);
    }

    // ---- overloads in the forms the callers use ----

    public static PreferenceStore2<Object, Object> getSettings(Context context, boolean saved) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getConfig(Context context, boolean saved) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getRequestConfig(Context context, boolean forDownloads) {
        return getSettings(context);
    }

    public static CharSequence boldText(CharSequence text) {
        return boldText(text, appContext == null ? 0xFF000000 : getTextColor(appContext));
    }

    public static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (!isEmpty(v)) return v;
        }
        return values.length > 0 ? values[values.length - 1] : null;
    }

    public static String formatDuration(double seconds, boolean withHours) {
        return formatDuration(seconds, withHours, false);
    }

    public static String formatSize(long bytes) {
        return formatSize(false, bytes);
    }

    public static String formatSize(double bytes) {
        return formatSize(false, (long) bytes);
    }

    public static int getIconColor() {
        return getIconColor(appContext);
    }

    public static int getTextColor() {
        return getTextColor(appContext);
    }

    public static int getTextColor(Integer accent, Integer primary, int mode) {
        return enabledColor(accent, primary, mode);
    }

    public static String getUserAgent(Context context, String userAgent) {
        return buildUserAgent(context, userAgent);
    }

    /** Whether a request of a page is blocked (by its host). */
    public static boolean isBlockedUrl(String url, String pageUrl, String type) {
        return isBlockedUrl(url);
    }

    public static boolean isDarkColor(Integer color) {
        return isDark(color);
    }

    public static boolean isDarkColor(int color) {
        return isDark(color);
    }

    public static boolean isRestricted() {
        return isStorageRestricted();
    }

    public static void loadSettings() {
        if (appContext != null) loadSettings(loadParams(appContext));
    }

    /** The stored settings of a website, or null when it has none (any more). */
    public static WebsiteSettingsInfo loadSettings(String domain) {
        return DownloadTaskManager.getInstance().getDatabase().getSiteSettings().get(domain);
    }

    public static boolean matchesAny(String needle, String a, String b) {
        return matchesAny(needle, new String[]{a, b});
    }

    /** A key with the separator trimmed from its ends. */
    public static String normalizeKey(String key, String separator) {
        return trimString(key == null ? "" : key.trim(), separator);
    }

    /** The domain a saved account is kept under (the download dialogs' "Save password"): the link's host. */
    public static String normalizePath(String url) {
        String h = hostOf(url);
        return h.isEmpty() ? url : h;
    }

    /** A URL without its fragment and trailing slashes; keepQuery=false also drops the query. */
    public static String normalizeUrl(String url, boolean keepQuery) {
        String u = normalizeUrl(url);
        if (!keepQuery && u != null) {
            int q = u.indexOf('?');
            if (q >= 0) u = u.substring(0, q);
        }
        return u;
    }

    public static long parseLong(String s) {
        return parseLongOr(s, 0L);
    }

    public static Map<String, LinkedHashSet<String>> parseQueryParams(String url) {
        return parseQueryParams(url, null);
    }

    public static Integer resolveColor(Integer color, Integer fallback) {
        return color != null ? color : fallback;
    }

    /** A folder resolved against a base folder: an absolute one stays, a relative one goes under the base. */
    public static String resolveDownloadPath(String folder, String base) {
        return isBlank(folder) ? base : folder.startsWith("/") ? folder : joinPath(base, folder);
    }

    public static String resolvePath(Context context, String folder) {
        return buildSavePath(context, folder, 0, false);
    }

    public static String getExtension(String name) {
        return getFileExtension(name == null ? "" : name, true);
    }

    public static String getDownloadPath(Context context) {
        return getSettings(context).getDownloadFolder();
    }

    // ---- a download's part files: <folder>/.<name>.parts/<thread id> ----

    public static StorageFile getPartsFolder(DownloadInfo info) {
        return new StorageFile(info.getSavePath(), "." + info.getFileName() + ".parts");
    }

    /** The file a thread of a download writes its part to. */
    public static StorageFile getThreadFile(DownloadInfo info, ThreadInfo thread) {
        return new StorageFile(getPartsFolder(info).getAbsolutePath(), String.valueOf(thread.getThreadId()));
    }

    public static StorageFile getTempFile(DownloadInfo info, ThreadInfo thread) {
        return getThreadFile(info, thread);
    }

    public static StorageFile getPartFile(DownloadInfo info, ThreadInfo thread) {
        return getThreadFile(info, thread);
    }

    // ---- more (6) ----

    public static String getSavePath(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    public static PreferenceStore2<Object, Object> getAdvancedSettings(Context context, boolean saved) {
        return getSettings(context);
    }

    /** The download's file name made safe for the file system. */
    public static String fixFileName(Context context, DownloadInfo info, boolean keepExtension) {
        return finalizeName(info.getFileName());
    }

    private static String finalizeName(String name) {
        String n = sanitizeFileName(name == null ? "" : name);
        n = removeTrailingChars(n, ". ");
        return n.isEmpty() ? "downloadfile" : n;
    }

    /** A name for the download no file of its folder (nor the given names) has: name, name_1, name_2... */
    public static String uniqueFileName(Context context, DownloadInfo info, boolean overwrite, Set<String> taken) {
        String name = finalizeName(info.getFileName());
        String folder = info.getSavePath();
        if (overwrite) {
            return name;
        }
        String base = stripExtension(name, false), ext = name.substring(base.length());
        String n = name;
        for (int i = 1; (folder != null && new File(folder, n).exists()) || (taken != null && taken.contains(n)); i++) {
            n = base + "_" + i + ext;
        }
        if (taken != null) {
            taken.add(n);
        }
        return n;
    }

    public static String uniqueFileName(Context context, DownloadInfo info, boolean overwrite) {
        return uniqueFileName(context, info, overwrite, null);
    }

    public static String uniqueName(Context context, DownloadInfo info, boolean overwrite, Set<String> taken) {
        return uniqueFileName(context, info, overwrite, taken);
    }

    /** The category's folder under the given folder, as getDownloadFolder gives it (the add dialog's torrent paths). */
    public static String makeUniqueName(Context context, String path, int category, boolean create) {
        return buildSavePath(context, path, category, create);
    }

    /** Saves a .torrent's bytes to the given file. */
    public static void saveTorrent(StorageFile file, String torrentPath) {
        try {
            copyFile(new File(torrentPath), new File(file.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyTorrent(StorageFile file, String torrentPath) {
        saveTorrent(file, torrentPath);
    }

    public static void moveTorrentFile(StorageFile file, String torrentPath) {
        moveFile(new File(file.getAbsolutePath()), new File(torrentPath));
    }

    /** The app's Telegram group link (a setting). */
    public static String getTelegramLink(Context context) {
        return getSettings(context).getString("idm_tg_link", "");
    }

    /** The size of an empty cache (the manual filter source keeps none). */
    public static long getEmptySize() {
        return 0L;
    }

    /** Whether a path was listed by the torrent's file scan (exists as a file). */
    public static boolean isListed(String path) {
        return path != null && new File(path).isFile();
    }

    /** Form text of a post body (the fields as "k=v&..."), also into out. */
    public static String buildPostText(String fields, StringBuilder out) {
        String t = fields == null ? "" : fields.trim();
        if (out != null) {
            out.setLength(0);
            out.append(t);
        }
        return t;
    }

    /** The mime type of an answer (its header, else by the URL's name). */
    public static String detectMime(String url, HttpResponse response, long size) {
        return guessMimeType(url, response, null);
    }

    public static String resolveTag(Object tag, String defaultValue) {
        return tag == null ? defaultValue : String.valueOf(tag);
    }

    public static String resolveTag(Object tag, int defaultValue) {
        return tag == null ? String.valueOf(defaultValue) : String.valueOf(tag);
    }

    /** Stores a website's settings record (a record left with nothing set is deleted), then reloads the in-memory store. */
    public static void saveSettings(WebsiteSettingsInfo info) {
        DownloadTaskManager.getInstance().getDatabase().saveWebsiteSettings(Collections.singletonList(info));
        getWebsiteSettings(true);
    }

    // ---- torrent downloads: the info hash of a magnet link or of the loaded torrent ----

    /** The btih hash of a magnet link (lower-case hex, a base32 one decoded), null when it has none. */
    public static String magnetHash(String magnet) {
        if (magnet == null) return null;
        Matcher m = Pattern.compile("xt=urn:btih:([0-9a-zA-Z]+)", Pattern.CASE_INSENSITIVE).matcher(magnet);
        if (!m.find()) return null;
        com.obmerix.jlibtorrent.swig.error_code ec = new com.obmerix.jlibtorrent.swig.error_code();
        String hex = com.obmerix.jlibtorrent.swig.add_torrent_params.parse_magnet_uri(magnet, ec).getInfo_hash().to_hex();
        return ec.value() == 0 ? hex : m.group(1).toLowerCase(Locale.ROOT);
    }

    /** Sets the download's hash from its torrent (or its magnet link) before the duplicate checks. */
    public static void resolveMagnet(DownloadInfo info) {
        com.aspsine.multithreaddownload.Torrent t = info.getTorrent();
        String hash = t == null ? null : t.getInfoHash();
        if (isBlank(hash) && t != null) hash = magnetHash(t.getMagnet());
        if (isBlank(hash)) hash = magnetHash(info.getUrl());
        if (!isBlank(hash)) info.setHash(hash.toLowerCase(Locale.ROOT));
    }

    public static void prepareMagnet(DownloadInfo info) {
        resolveMagnet(info);
    }

    public static void setupMagnet(DownloadInfo info) {
        resolveMagnet(info);
    }

    public static void saveInfo(DownloadInfo info) {
        resolveMagnet(info);
    }

    public static void markTorrentReady(DownloadInfo info) {
        resolveMagnet(info);
    }

    /** Sets the download's hash and its name (the magnet's dn=) from a magnet link. */
    public static void loadMagnet(String magnet, DownloadInfo info) {
        String hash = magnetHash(magnet);
        if (hash != null) info.setHash(hash);
        info.setFileName(com.obmerix.jlibtorrent.swig.add_torrent_params.parse_magnet_uri(magnet, new com.obmerix.jlibtorrent.swig.error_code()).getName());
    }

    public static void parseMagnetLink(String magnet, DownloadInfo info) {
        loadMagnet(magnet, info);
    }

    /** Removes a replaced download's files (with deleteFiles) and its part files. */
    public static void deleteOldDownload(Context context, DownloadInfo info, boolean deleteFiles) {
        if (deleteFiles && !isBlank(info.getFilePath())) {
            new File(info.getFilePath()).delete();
        }
        deleteTempFiles(context, getPartsFolder(info));
    }

    /** Deletes a download's temp files: through TempFilesDeletionService when its switch (usstdmtf) is on. */
    public static void deleteTempFiles(Context context, StorageFile folder) {
        if (getPrefs(context).isSeparateServiceForTempFiles()) {
            idm.internet.download.manager.DownloadHelper.startService(context, new Intent(context, idm.internet.download.manager.TempFilesDeletionService.class)
                    .setAction("idm.internet.download.manager.plus:ACTION_DELETE_TEMP_FILES")
                    .putStringArrayListExtra("extra_file_paths", new ArrayList<>(Collections.singletonList(folder.getAbsolutePath()))));
        } else {
            folder.deleteRecursively();
        }
    }

    public static void clearFiles(Context context, DownloadInfo info, boolean deleteFiles) {
        deleteOldDownload(context, info, deleteFiles);
    }

    /** Fills in what a new download lacks: its file name and hash. */
    public static void checkInfo(DownloadInfo info) {
        if (isBlank(info.getFileName()) && !isBlank(info.getUrl())) {
            info.setFileName(finalizeName(getNameFromUrl(info.getUrl())));
        }
        resolveMagnet(info);
    }

    // ---- more (7) ----

    /** A file name from a template: *name* the page/link name, *ext* its extension, *num* a number slot. */
    public static String buildTemplate(Context context, String template, String name, boolean keepNumber) {
        String base = stripExtension(name == null ? "" : name, false);
        String ext = name == null ? "" : name.substring(base.length()).replaceFirst("^\\.", "");
        String t = isBlank(template) ? "*name*.*ext*" : template;
        String out = t.replace("*name*", base).replace("*ext*", ext);
        if (!keepNumber) out = out.replace("*num*", "");
        return finalizeName(out.replaceAll("\\.$", ""));
    }

    /** A download's category from its type code (the list filter). */
    public static boolean isVideo(long category) {
        return category == 4;
    }

    public static boolean isAudio(long category) {
        return category == 3;
    }

    public static boolean isDocument(long category) {
        return category == 2;
    }

    public static boolean isArchive(long category) {
        return category == 1;
    }

    /** The download folder (or the SD card's) as a file. */
    public static File getDirInfo(Context context, boolean secondary) {
        return new File(secondary ? getSettings(context).getSecondaryFolder(false) : getSettings(context).getDownloadFolder());
    }

    /** The app's storage folders. */
    public static class StorageDirs {
        private final Context context;

        StorageDirs(Context context) {
            this.context = context;
        }

        public String getExternalDir() {
            File d = context.getExternalFilesDir(null);
            return (d != null ? d : context.getFilesDir()).getAbsolutePath();
        }
    }

    public static StorageDirs getStorageInfo(Context context) {
        return new StorageDirs(context);
    }

    public static CharSequence formatSaveAs(String label, String note, int color) {
        return TextUtils.concat(label, colorText(note, color));
    }

    public static CharSequence coloredText(String label, String note, int color) {
        return formatSaveAs(label, note, color);
    }

    /** The kind of a request by name and mime type (the getCategoryId ids). */
    public static int getRequestKind(String fileName, String mimeType) {
        return getTypeOf(fileName, mimeType);
    }

    /** A thread count from its slider position (1-32). */
    public static int progressToCount(int progress, boolean upload) {
        return Math.max(1, Math.min(32, progress + 1));
    }

    /** The MD5 of a download's file (null when cancelled or unreadable). */
    public static String hashFile(DownloadInfo info, AtomicBoolean cancelled) {
        try (InputStream in = new FileInputStream(info.getFilePath())) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancelled != null && cancelled.get()) return null;
                md.update(buf, 0, n);
            }
            return toHexString(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static String computeFileHash(DownloadInfo info, AtomicBoolean cancelled) {
        return hashFile(info, cancelled);
    }

    public static boolean checkDarkTheme(Context context) {
        return isDarkTheme(context);
    }

    /** Whether the dialogs take the dark theme (by the setting). */
    public static boolean getDialogTheme(Context context) {
        return isDarkTheme(context);
    }

    public static String resolveName(String url, String contentDisposition, String mime, String defaultName) {
        return guessFileName(url, contentDisposition, mime, defaultName);
    }

    /**
     * The settings are read again as they are stored (after an import or a change made elsewhere):
     * the store in memory, with its values set only for now, is dropped; with reload the new one
     * is made at once.
     */
    public static synchronized void resetSettings(Context context, boolean reload) {
        settingsInstance = null;
        if (reload) {
            getSettings(context);
        }
    }

    /** The folder a finished download is moved to (its category folder there unless cataloguing is off). */
    public static String getTargetPath(String saveDir, String finishLocation, boolean disableCataloguing) {
        return resolveDestination(saveDir, finishLocation, disableCataloguing);
    }

    public static void openDownloadFolder(Context context, String folder, boolean newTask, boolean chooser) {
        Intent intent = buildFolderIntent(context, Uri.fromFile(new File(folder)));
        try {
            context.startActivity(chooser ? Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    public static void openDownloadLocation(Context context, String folder) {
        openDownloadFolder(context, folder, true, false);
    }

    public static String getUserAgentString(Context context) {
        return getDefaultUserAgent(context);
    }

    public static String getLinkText(android.widget.TextView view) {
        return getText(view);
    }

    public static boolean isSameFolder(String path) {
        return appContext != null && samePath(getSettings(appContext).getDownloadFolder(), path);
    }

    public static String getTorrentCachePath(Context context, String infoHash) {
        return getTorrentFilePath(context, infoHash);
    }

    public static InputStream openStream(StorageFile file) {
        try {
            return new FileInputStream(file.getAbsolutePath());
        } catch (IOException e) {
            return null;
        }
    }

    public static String sanitizeUrlWithFallback(String url, String fallback) {
        return isBlank(url) ? fallback : sanitizeUrl(url);
    }

    public static boolean copyMd5ToClipboard(Context context, String md5) {
        return copyToClipboard(context, md5);
    }

    public static boolean checkStorageFile(String path) {
        return existsInStorage(path);
    }

    // ---- the download scheduler (kept in scheduler.json by saveScheduler) ----

    /** The saved scheduler (a disabled one when none was saved); reload reads the file again. */
    public static synchronized Scheduler getScheduler(Context context, boolean reload) {
        if (scheduler == null || reload) {
            try (InputStream in = context.openFileInput("scheduler.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                scheduler = jsonHelper.fromJson(out.toString("UTF-8"), Scheduler.class);
            } catch (Throwable e) {
                scheduler = null;
            }
            if (scheduler == null) {
                scheduler = new Scheduler();
            }
        }
        return scheduler;
    }

    public static Scheduler getSchedulerStatus(Context context) {
        return getScheduler(context, false);
    }

    /**
     * Sets (or cancels) the alarms that start and stop the queue: each day at the scheduler's
     * start and stop minutes, the service is started with the actions it handles for starting the
     * scheduled downloads and pausing all. With the alarm clock on, the start is an alarm clock.
     */
    public static void scheduleAlarm(Context context, Scheduler s, Class<?> activityClass, Class<?> serviceClass, boolean exact) {
        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        String[] actions = {idm.internet.download.manager.DownloadService.ACTION_START_SCHEDULED, idm.internet.download.manager.DownloadService.ACTION_PAUSE_ALL};
        int[] minutes = {s.getStart(), s.getStop()};
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent(context, serviceClass).setAction(actions[i]);
            android.app.PendingIntent pi = android.app.PendingIntent.getService(context, 100 + i, intent,
                    pendingFlags(android.app.PendingIntent.FLAG_UPDATE_CURRENT));
            am.cancel(pi);
            if (s.isEnabled() && minutes[i] >= 0) {
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.set(java.util.Calendar.HOUR_OF_DAY, minutes[i] / 60);
                c.set(java.util.Calendar.MINUTE, minutes[i] % 60);
                c.set(java.util.Calendar.SECOND, 0);
                c.set(java.util.Calendar.MILLISECOND, 0);
                if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                    c.add(java.util.Calendar.DAY_OF_YEAR, 1);
                }
                if (i == 0 && s.isAlarmClock()) {
                    // An alarm clock is shown to the user (a tap opens activityClass) and fires
                    // once; the service's scheduled run sets the next day's.
                    android.app.PendingIntent show = android.app.PendingIntent.getActivity(context, 5, new Intent(context, activityClass), pendingFlags(0));
                    am.setAlarmClock(new android.app.AlarmManager.AlarmClockInfo(c.getTimeInMillis(), show), pi);
                } else {
                    am.setRepeating(android.app.AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), android.app.AlarmManager.INTERVAL_DAY, pi);
                }
            }
        }
    }

    /** Exact alarms need the user's permission from Android 12 on. */
    public static boolean needsExactAlarmPermission(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 31) return false;
        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am != null && !am.canScheduleExactAlarms();
    }

    // ---- opening and sharing downloads ----

    /** Plays a media link in the app the user picks. */
    public static void streamMedia(Context context, String url, int category, String a, String b, String c, String d,
            Object headers, String e, String f, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), category == 3 ? "audio/*" : "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser ? Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent);
        } catch (Throwable t) {
            showError(context, t);
        }
    }

    public static void streamMedia(Context context, String url, int category, String a, String b, String c, String d,
            String e, String f, String g, boolean chooser) {
        streamMedia(context, url, category, a, b, c, d, (Object) null, f, g, chooser);
    }

    public static void streamUrl(Context context, String url, int category, String a, String b, String c, String d,
            String e, String f, String g, boolean chooser) {
        streamMedia(context, url, category, a, b, c, d, (Object) null, f, g, chooser);
    }

    public static void streamWith(Context context, String url, int category, String a, String b, String c, String d,
            String e, String f, String g, boolean chooser) {
        streamMedia(context, url, category, a, b, c, d, (Object) null, f, g, chooser);
    }

    public static void stream(Context context, String url, int category, String a, String b, String c, String d,
            Map<String, String> headers, String e, String f, boolean chooser) {
        streamMedia(context, url, category, a, b, c, d, (Object) headers, e, f, chooser);
    }

    /** Opens a finished download with the app for its type. */
    public static void openDownloadedFile(Context context, DownloadInfo info) throws Exception {
        startFileDownload(context, info);
    }

    /** Shares the files of downloads. */
    public static void shareDownloads(Context context, java.util.Collection<DownloadInfo> downloads) {
        DownloadUtils.shareFiles(context, downloads);
    }

    /** The download path of a .torrent fetched into the given name (its category folder). */
    public static String readTorrentName(Context context, String folder, int category, boolean create) {
        return buildSavePath(context, folder, category, create);
    }

    // ---- more (8): names and records of downloads ----

    /**
     * The name a download is stored under. unique is set by the add paths where the file or a
     * stored download already has the name ("add numbered file", "new download"): the first name
     * free in the folder, on disk and among the stored downloads ("name_1.ext", ...); unset, the
     * download keeps its own name.
     */
    public static String makeTask(Context context, DownloadInfo info, boolean unique) {
        if (!unique) return uniqueFileName(context, info, true);
        return uniqueFileName(context, info, false,
                DownloadDatabase.getInstance(context).getNamesFor(info.getSavePath(), info.getTag()));
    }

    public static String resolveTarget(Context context, DownloadInfo info, boolean overwrite) {
        return uniqueFileName(context, info, overwrite);
    }

    public static String getDisplayName(Context context, DownloadInfo info, boolean full) {
        String n = info.getFileName();
        return isBlank(n) ? getNameFromUrl(info.getUrl()) : full ? n : getShortName(n);
    }

    /** Makes the download's folder before it starts. */
    public static void prepareFile(Context context, DownloadInfo info, boolean create) {
        if (create && !isBlank(info.getSavePath())) {
            new File(info.getSavePath()).mkdirs();
        }
    }

    public static void prepareDownload(Context context, DownloadInfo info, boolean create) {
        prepareFile(context, info, create);
        checkInfo(info);
    }

    /** Saves the download record. */
    public static void saveDownload(Context context, DownloadInfo info, boolean quietly) {
        if (quietly) {
            info.saveQuietly();
        } else {
            info.save();
        }
    }

    public static void updateInfo(Context context, DownloadInfo info, boolean quietly) {
        saveDownload(context, info, quietly);
    }

    public static void refreshDownloadInfo(DownloadInfo info) {
        info.saveQuietly();
    }

    // ---- torrent file priorities ("0".."7" or names, comma-separated) ----

    public static Priority[] parsePriorities(String serializedPriorities) {
        if (TextUtils.isEmpty(serializedPriorities)) {
            return null;
        }
        String[] priorityString = serializedPriorities.split(",", -1);
        Priority[] priorities = new Priority[priorityString.length];
        for (int i = 0; i < priorities.length; i++) {
            // Priority.NORMAL is passed as the fallback for each entry.
            priorities[i] = parsePriority(toPriorityName(priorityString[i]), Priority.NORMAL);
        }
        return priorities;
    }

    /** A priority's stored form ("0".."7" or its name) as the name Priority.valueOf takes. */
    public static String toPriorityName(String s) {
        if (s == null) return "NORMAL";
        switch (s.trim()) {
            case "0": return "IGNORE";
            case "1": return "LOW";
            case "7": return "TOP_PRIORITY";
            default: return s.trim().matches("\\d+") ? "NORMAL" : s.trim().toUpperCase();
        }
    }

    public static Priority parsePriority(String name, Priority defaultValue) {
        try {
            return Priority.valueOf(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** A Content-Type with the answer's charset (the header's own when it names one). */
    public static String resolveContentType(String contentType, HttpResponse response, String charset) {
        String ct = !isBlank(contentType) ? contentType : response == null ? null : response.getContentType();
        if (ct == null) return null;
        return ct.toLowerCase(Locale.ROOT).contains("charset=") ? ct : buildContentType(ct, charset);
    }

    public static String readContentType(String url, HttpResponse response, boolean partial) {
        return guessMimeType(url, response, null);
    }

    public static PreferenceStore2<Object, Object> getRequestSettings(Context context, boolean saved) {
        return getSettings(context);
    }

    public static void applyTheme(Context context, boolean notify) {
        reloadTheme(context, notify);
    }

    /** Forgets a name handed out for a link (its download was dropped). */
    public static void removeFilenameFromCache(String url, String fileName) {
        for (Set<String> set : reservedNames.values()) {
            if (fileName != null) set.remove(fileName.toLowerCase(Locale.ROOT));
        }
    }

    /** The first answer there is (the popup's own when the page's is missing). */
    public static <T> T pickResponse(T first, T second) {
        return first != null ? first : second;
    }

    // ---- added by main-screen: the forms MainActivity calls ----

    /** The drawer's "more" button: the screen's overflow menu. */
    public static void showMoreOptions(Activity activity) {
        activity.openOptionsMenu();
    }

    // The code's hidden-string decoders: by the owner's rule the hidden strings stay encoded, and
    // these return the text they are given unchanged.
    public static String fromBase64(String text) {
        return text;
    }

    public static String applyLinkOffset(String text) {
        return text;
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    /** A file or a folder with its contents. */
    public static boolean deleteFile(String path) {
        return !isBlank(path) && deleteFile(new File(path));
    }

    public static boolean deleteFile(StorageFile file) {
        return file != null && file.deleteRecursively();
    }

    /** The store of the drawer's filter switches (getFilterValue(key, default)). */
    public static PreferenceStore2<Object, Object> getFilterStore(Context context) {
        return getSettings(context);
    }

    public static boolean canAddTorrent() {
        return isTorrentSupported();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        return isBatteryOptimizationIgnored(context);
    }

    /** Whether the device grants storage access per folder (scoped storage, Android 11 on). */
    public static boolean hasFolderPermission() {
        return Build.VERSION.SDK_INT >= 30;
    }

    /** The text cut to max characters, with an ellipsis when cut. */
    public static CharSequence ellipsize(CharSequence text, int max) {
        if (text == null || text.length() <= max) return text;
        return TextUtils.concat(text.subSequence(0, Math.max(0, max - 1)), "\u2026");
    }

    public static String formatPrice(String priceCode) {
        return priceCode == null ? "" : priceCode.trim();
    }

    /** The sale line under the title: the label and the price, cut to max characters. */
    public static CharSequence formatSaleText(String label, String price, int max) {
        return ellipsize(isBlank(price) ? label : label + " " + price, max);
    }

    /** The default download folder, created when missing. */
    public static String createFolderPath() {
        String path = getDefaultDownloadFolder();
        new File(path).mkdirs();
        return path;
    }

    /**
     * A shared text (ACTION_SEND) with a link and no data: the first link becomes the intent's data
     * and, when the text holds several, all of them its url_list.
     */
    public static void processIntent(Intent intent, android.os.Bundle extras, boolean silent, boolean unique) {
        if (intent.getData() != null) return;
        android.os.Bundle b = extras != null ? extras : intent.getExtras();
        CharSequence text = b == null ? null : b.getCharSequence(Intent.EXTRA_TEXT);
        if (text == null) return;
        ArrayList<String> links = extractUrls(text.toString(), true, true, unique);
        if (links.isEmpty()) return;
        intent.setData(Uri.parse(links.get(0)));
        if (links.size() > 1) intent.putStringArrayListExtra("url_list", links);
    }

    /** The companion VPN app's client. */
    public static VpnClient getVpnManager(Activity activity) {
        return VpnClient.get(activity);
    }

    public static void launchVpnApp(Activity activity) {
        VpnClient.get(activity).launch();
    }

    /** Asks the system for the VPN permission (VpnService.prepare), request code 156. */
    public static void requestVpnPermission(Activity activity) {
        Intent intent = android.net.VpnService.prepare(activity);
        if (intent != null) activity.startActivityForResult(intent, 156);
        else VpnClient.get(activity).reconnect(true, true);
    }

    /** Starts a failed download again from where it stopped. */
    public static void retryDownload(Activity activity, DownloadInfo info) {
        idm.internet.download.manager.DownloadService.startDownload(activity.getApplicationContext(), info, false);
    }

    /** Opens the app's store page with the referrer (and the user's referral code when set). */
    public static void openReferralPage(Context context, String referralCode, String referrer) {
        String ref = isBlank(referralCode) ? referrer : referrer + "%26ref%3D" + Uri.encode(referralCode);
        openInFallback(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&" + ref, false);
    }

    /** Shares a text through the system's share sheet (MainActivity's share-app action). */
    public static void shareText(Context context, String text, boolean newTask, boolean withTitle) {
        shareText(context, text, (String) null);
    }

    /**
     * The download folder under base for a category: categoryOrName is the category spinner's tag
     * (its number) or, when unset, the file name, whose type picks the category; savePath when
     * there is no base (MainModeToggleListener, SourceToggleListener).
     */
    public static String resolvePath(Context context, String base, String categoryOrName, String savePath) {
        if (isBlank(base)) return savePath;
        int category;
        try {
            category = Integer.parseInt(categoryOrName.trim());
        } catch (Exception e) {
            category = getCategoryId(getFileExtension(categoryOrName == null ? "" : categoryOrName, true), null);
        }
        return buildSavePath(context, base, category, false);
    }

    public static CharSequence formatHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static void openFile(Context context, DownloadInfo info) throws Exception {
        startFileDownload(context, info);
    }

    /** Shows a folder in a file manager. */
    public static void openFolder(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "resource/folder")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            showToast(context, path);
        }
    }

    /** A download reset or removed: its old files go when deleteFiles (as clearFiles). */
    public static void updateDownloadState(Context context, DownloadInfo info, boolean deleteFiles) {
        deleteOldDownload(context, info, deleteFiles);
    }

    public static ProxyInfo getProxySettings(Context context) {
        return getSettings(context).getProxySettings();
    }
}
