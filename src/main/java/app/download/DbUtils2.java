package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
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
    public static void loadWithReqHeader(HolderBox holderBox, String str) {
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

    public static void loadNoUaDownload(HolderBox holderBox, String str) {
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
    public static void loadCapRes(HolderBox holderBox, String str) {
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

    public static void loadB64Whitelist(HolderBox holderBox, String str) {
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
     * z forces a reload. The existing store is reset and refilled instead of being replaced, so
     * callers holding it see the new contents.
     */
    public static Map<Long, WebsiteSettingsInfo> getWebsiteSettings(boolean z) {
        if (websiteSettings == null || z) {
            synchronized (settingsLock) {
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
    public static void loadVConcatCond(HolderBox holderBox, String str) {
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
    public static void loadWebsiteSettings(HolderBox holderBox, String str) {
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
                    WebsiteSettingsInfo websiteSettingsInfo = ((WebsiteSettingsInfo) entry.getValue()).ۦۚۗ((String) entry.getKey());
                    i++;
                    websiteSettingsInfo.ۦۛۡ(i).ۦۛۖ(false);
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
        StorageFile storageFile = new StorageFile(downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ());
        if (!storageFile.exists()) {
            throw new Exception(context.getString(ResourceIds4.fileUnavailableMsg, "\"" + downloadInfo.ۦۘۖ() + "\""));
        }
        Uri uri = storageFile.getUri();
        String mimeFromUri = storageFile.isFolder() ? "resource/folder" : downloadInfo.ۦۛ۬() == 9 ? "text/plain" : resolveMimeType(getMimeFromUri(context, uri), downloadInfo.ۦۗۨ());
        String str = mimeFromUri;
        Callback<String> callback = (Callback<String>) (first, second) -> saveResource(storageFile, context, uri, str, first, second);
        callback.call(callback, getPrefs(context).getMode(downloadInfo.ۦۛ۬(), mimeFromUri));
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
}
