package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;

import androidx.collection.LruCache;
import com.aspsine.multithreaddownload.StringPair;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.bdecode_node;
import com.obmerix.jlibtorrent.swig.byte_vector;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.libtorrent;
import com.obmerix.jlibtorrent.swig.posix_wrapper;
import com.obmerix.jlibtorrent.swig.torrent_info;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

// Static state and helpers for URL, host and file-name handling, HLS playlist parsing, storage paths,
// torrent parsing and HTTP checks.
public class DownloadUtils {

    public static String uuid1Key = "UUID1";
    public static String faqUrl = "https://www.downloader-app.example/idmp/faq?id=41";
    public static final Set<String> STATIC_EXTENSIONS = new HashSet<>(Arrays.asList(".webp", ".css", ".js", ".mjs", ".png", ".jpg", ".ico", ".jpeg", ".gif", ".bmp", ".ttif", ".tif", ".psd", ".svg", ".ttf", ".otf", ".woff", ".woff2", ".eot"));
    public static final Map<String, String> DOMAIN_CACHE = new HashMap<>();
    public static final Pattern THEME_URL_PATTERN = Pattern.compile("^((https?|idmtheme)" + "://)?(www\\.)?downloader-app.example/theme/id/([\\d]+)", Pattern.CASE_INSENSITIVE);
    public static final LruCache<String, DocumentNode> DOCUMENT_CACHE = new LruCache<>(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 50000 : 30000);
    public static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static BrowserSettings browserSettings;
    public static String cachedValue = null;
    public static boolean debugFlag = false;

    public static BrowserSession browserSession;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public static final AtomicBoolean ACTIVE_FLAG = new AtomicBoolean(true);
    public static DisplayMetrics displayMetrics = null;
    public static final AtomicInteger COUNTER = new AtomicInteger(0);
    public static Pattern mediaSequencePattern = Pattern.compile("^#EXT-X-MEDIA-SEQUENCE *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern subtitlesTypePattern = Pattern.compile(",? *TYPE *[:|=] *SUBTITLES", Pattern.CASE_INSENSITIVE);
    public static Pattern resolutionPattern = Pattern.compile(",? *RESOLUTION *[:|=] *([0-9]+ *x *[0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern averageBandwidthPattern = Pattern.compile(",? *AVERAGE-BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern bandwidthPattern = Pattern.compile(",? *BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern quotedUriPattern = Pattern.compile(",? *URI *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern uriPattern = Pattern.compile(",? *URI *[:|=] *\"?(.+?)(\"|,|$)", Pattern.CASE_INSENSITIVE);
    public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern byteRangePattern = Pattern.compile("EXT-X-BYTERANGE *[:|=] *([0-9]+)([:|@]([0-9]+))?", Pattern.CASE_INSENSITIVE);
    public static Pattern extInfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
    public static final TorrentMap<Set<Integer>> torrentIndex = new TorrentMap<>();
    public static final Map<String, String> HOST_NAMES = new HashMap<>();
    public static final SharedRegistry sharedRegistry = new SharedRegistry();
    public static final Object LOCK = new Object();
    public static final PairCache<String, StringPair> pairMapA = new PairCache<>();
    public static final PairCache<String, StringPair> pairMapB = new PairCache<>();
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    public static final Pattern MPD_FORMAT_PATTERN = Pattern.compile("\\(format=mpd-time-csf(.*?)\\)", Pattern.CASE_INSENSITIVE);

    public static void installPosixWrapper() {
        try {
            if (!isPosixAvailable()) {
                return;
            }
            posix_wrapper wrapper = new PosixWrapperImpl();
            // The native side keeps the wrapper, so the Java side must not free it.
            wrapper.swigReleaseOwnership();
            libtorrent.set_posix_wrapper(wrapper);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static CharSequence limitSequence(CharSequence charSequence, int count) {
        return clipSequence(charSequence, 0, count);
    }

    public static boolean isDiscontinuityTag(String value) {
        return value.equals("#EXT-X-DISCONTINUITY") || value.endsWith("#EXT-X-DISCONTINUITY,") || value.endsWith("#EXT-X-DISCONTINUITY:") || value.endsWith("#EXT-X-DISCONTINUITY=") || value.endsWith("#EXT-X-DISCONTINUITY|");
    }

    public static String bytesToHex(List<Byte> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        char hexChars[] = new char[list.size() * 2];

        for (int i = 0; i < list.size(); i++) {
            hexChars[i * 2] = HEX_DIGITS[(list.get(i) & 0xF0) >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[list.get(i) & 0x0F];
        }

        return new String(hexChars);
    }

    public static void addTorrentIndex(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        TorrentMap<Set<Integer>> map = torrentIndex;
        Set<Integer> set = map.lookup(key);
        if (set == null) {
            set = new HashSet<>();
            map.put(key, set);
        }
        set.add(toIndex(value));
    }

    public static boolean isOptionEnabled(int limit) {
        return hasFlag(limit, true);
    }

    public static List<String> getExternalSdPaths() {
        List<String> paths = new LinkedList<>();
        String storagePath = getStoragePath(appContext, true);
        if (isSdcardRoot(storagePath)) {
            paths.add("/storage/sdcard1");
            paths.add("/storage/extsdcard");
            paths.add("/storage/sdcard0/external_sdcard");
            paths.add("/mnt/extsdcard");
            paths.add("/mnt/sdcard/external_sd");
            paths.add("/mnt/external_sd");
            paths.add("/mnt/media_rw/sdcard1");
            paths.add("/removable/microsd");
            paths.add("/mnt/emmc");
            paths.add("/storage/external_SD");
            paths.add("/storage/ext_sd");
            paths.add("/storage/removable/sdcard1");
            paths.add("/data/sdext");
            paths.add("/data/sdext2");
            paths.add("/data/sdext3");
            paths.add("/data/sdext4");
        } else {
            if (!storagePath.equals("/storage/sdcard1")) {
                paths.add("/storage/sdcard1");
                paths.add("/mnt/media_rw/sdcard1");
            }
            if (!storagePath.equals("/storage/extsdcard")) {
                paths.add("/storage/extsdcard");
            }
            if (!storagePath.equals("/storage/sdcard0/external_sdcard")) {
                paths.add("/storage/sdcard0/external_sdcard");
            }
            if (!storagePath.equals("/mnt/extsdcard")) {
                paths.add("/mnt/extsdcard");
            }
            if (!storagePath.equals("/mnt/sdcard/external_sd")) {
                paths.add("/mnt/sdcard/external_sd");
            }
            if (!storagePath.equals("/mnt/external_sd")) {
                paths.add("/mnt/external_sd");
            }
            if (!storagePath.equals("/removable/microsd")) {
                paths.add("/removable/microsd");
            }
            if (!storagePath.equals("/mnt/emmc")) {
                paths.add("/mnt/emmc");
            }
            if (!storagePath.equals("/storage/external_SD")) {
                paths.add("/storage/external_SD");
            }
            if (!storagePath.equals("/storage/ext_sd")) {
                paths.add("/storage/ext_sd");
            }
            if (!storagePath.equals("/storage/removable/sdcard1")) {
                paths.add("/storage/removable/sdcard1");
            }
            if (!storagePath.equals("/data/sdext")) {
                paths.add("/data/sdext");
            }
            if (!storagePath.equals("/data/sdext2")) {
                paths.add("/data/sdext2");
            }
            if (!storagePath.equals("/data/sdext3")) {
                paths.add("/data/sdext3");
            }
            if (!storagePath.equals("/data/sdext4")) {
                paths.add("/data/sdext4");
            }
        }
        return Collections.unmodifiableList(paths);
    }

    public static boolean isDarkTheme(Context context) {
        Activity activity = getActivity(context);
        if (activity instanceof ThemeAware) {
            return ((ThemeAware) activity).isDarkTheme();
        }
        return getSettings(context).isDarkMode();
    }

    public static String toColonHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder(bArr.length * 2);
        for (int i = 0; i < bArr.length; i++) {
            String hex = Integer.toHexString(bArr[i]);
            int length = hex.length();
            if (length == 1) {
                hex = "0" + hex;
            }
            if (length > 2) {
                hex = hex.substring(length - 2, length);
            }
            sb.append(hex.toUpperCase());
            if (i < bArr.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public static torrent_info parseTorrent(byte[] bArr) {
        byte_vector byteVector = Vectors.bytes2byte_vector(bArr);
        bdecode_node bdecodeNode = new bdecode_node();
        error_code errorCode = new error_code();
        if (bdecode_node.bdecode(byteVector, bdecodeNode, errorCode) != 0) {
            throw new IllegalArgumentException("Can't decode data: " + errorCode.message());
        }
        errorCode.clear();
        torrent_info torrent = new torrent_info(bdecodeNode, errorCode);
        byteVector.clear();
        if (errorCode.value() != 0) {
            throw new IllegalArgumentException("Can't decode data: " + errorCode.message());
        }
        return torrent;
    }

    public static CharSequence boldText(CharSequence charSequence) {
        try {
            if (TextUtils.isEmpty(charSequence)) {
                return charSequence;
            }
            SpannableString spannableString = new SpannableString(charSequence);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
            return spannableString;
        } catch (Throwable unused) {
            return charSequence;
        }
    }

    public static boolean hasPosixSupport(Context context) {
        try {
            return checkRuntimeSupport(context);
        } catch (Throwable unused) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable unused) {
            return false;
        }
    }

    public static void clearCaches(boolean firstType, boolean secondType) {
        if (firstType) {
            pairMapA.clear();
        }
        if (secondType) {
            pairMapB.clear();
        }
    }

    public static boolean matchesHostEntry(String str, String mapKey) {
        try {
            Map<String, String> map = HOST_NAMES;
            if (map.size() <= 0) {
                return false;
            }
            String uriWithoutScheme = stripSchemeAndWww(str);
            String compactUri = normalizeInput(mapKey);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (matchesEntry(uriWithoutScheme, mapKey, compactUri, entry.getKey(), entry.getValue())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    public static void clearTorrentIndex() {
        torrentIndex.clear();
    }

    public static boolean hasKnownExtension(String path) {
        int lastDot = path == null ? -1 : path.lastIndexOf('.');
        if (lastDot != -1) {
            String ext = path.substring(lastDot + 1).trim().toLowerCase();
            return isKnownExtension(ext);
        }
        return false;
    }

    public static String buildFileName(String value, String url) {
        try {
            if (!TextUtils.isEmpty(value)) {
                try {
                    String cleaned = url.replaceFirst("^(?i)(http://|https://)?(www[\\d]*\\.)?", "");
                    if (value.replaceFirst("^(?i)(http://|https://)?(www[\\d]*\\.)?", "").trim().equalsIgnoreCase(cleaned)) {
                        return "";
                    }
                } catch (Exception unused) {
                }
                try {
                    if (!TextUtils.isEmpty(url)) {
                        String host = normalizeHost(url);
                        if (!TextUtils.isEmpty(host)) {
                            value = value.replaceAll("^(?i)(http://|https://)?(www[\\d]*\\.)?" + Pattern.quote(host), "").trim();
                            value = replaceSeparators(value, "-").trim();
                        }
                    }
                } catch (Exception unused) {
                }
                StringBuilder sb = new StringBuilder();
                String invalidChars = "|\\?*\":/'!“”‘’";
                if (value.length() > 5 && value.substring(0, 5).toLowerCase().equals("watch")) {
                    value = capitalize(value.substring(5).trim());
                }
                for (int i = 0; i < value.length(); i++) {
                    boolean isInvalid = false;
                    int j = 0;
                    while (true) {
                        if (j >= invalidChars.length()) {
                            break;
                        }
                        if (value.charAt(i) == invalidChars.charAt(j)) {
                            isInvalid = true;
                            break;
                        }
                        j++;
                    }
                    if (!isInvalid) {
                        sb.append(value.charAt(i));
                    }
                }
                return trimEdgeDots(replaceSeparators(sb.toString().replaceAll("\\s+", " ").trim(), ".").trim());
            }
            return "";
        } catch (Throwable unused2) {
            return "";
        }
    }

    public static String trimExtension(String path) {
        if (path == null) {
            return path;
        }
        int lastDot = path.lastIndexOf('.');
        if (lastDot != -1) {
            path = path.substring(0, lastDot).trim() + "." + path.substring(lastDot + 1).trim();
        }
        return path;
    }

    public static boolean isBatteryOptimized(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable unused) {
            return true;
        }
    }

    public static String stripScheme(String value) {
        if (value != null) {
            try {
                value = value.replaceFirst("^(?i)(http://|https://)?(www\\.)?", "");
            } catch (Throwable unused) {
            }
            return value;
        }
        return "";
    }

    public static String stripSchemeAndWww(String value) {
        if (value != null) {
            try {
                value = value.replaceFirst("^(?i)(http://|https://)?(www\\.)?", "");
            } catch (Throwable unused) {
            }
            return value;
        }
        return "";
    }

    public static String unwrapBrackets(String input) {
        String value = input;
        try {
            if (value.startsWith("[") || value.startsWith("{")) {
                value = value.substring(1, value.length() - 1).trim();
            }
        } catch (Throwable unused) {
        }
        return value;
    }

    public static String sanitizeName(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            String invalidChars = "|\\?*\":/'!“”‘’";
            for (int i = 0; i < value.length(); i++) {
                boolean isInvalid = false;
                int j = 0;
                while (true) {
                    if (j >= invalidChars.length()) {
                        break;
                    }
                    if (value.charAt(i) == invalidChars.charAt(j)) {
                        isInvalid = true;
                        break;
                    }
                    j++;
                }
                if (!isInvalid) {
                    sb.append(value.charAt(i));
                }
            }
            return trimEdgeDots(replaceSeparators(sb.toString().replaceAll("\\s+", " ").trim(), ".").trim());
        } catch (Throwable th) {
            return "";
        }
    }

    public static String getDomainName(Object obj) {
        if (obj == null) {
            return null;
        }
        String str = sanitizeName(Patterns.WEB_URL.matcher(obj.toString().trim()).replaceAll(""));
        String host = stripWwwPrefix(str);
        int dot = host.lastIndexOf('.');
        if (dot != -1 && isDocumentExtension(host.substring(dot + 1).trim().toLowerCase())) {
            host = host.substring(0, dot);
        }
        return host;
    }

    public static String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return fileName;
        }
        StringBuilder sb = new StringBuilder();
        String cleaned = fileName;
        try {
            // Drops characters outside the Basic Multilingual Plane.
            cleaned = fileName.replaceAll("[^\\u0000-\\uFFFF]", "");
            for (int i = 0; i < cleaned.length(); i++) {
                char c = cleaned.charAt(i);
                if (isInvalidChar(c)) {
                    sb.append('_');
                } else {
                    sb.append(c);
                }
            }
            return sb.toString().replaceAll("__+", "_").trim();
        } catch (Throwable th) {
            return cleaned;
        }
    }

    public static Map<String, String> fetchCheckInfo(Context context, int versionCode) {
        HttpResponse response = null;
        try {
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(new URL("https://www.downloader-app.example/idm_check"));
            builder.setHeader("Accept-Encoding", "gzip, deflate");
            builder.setHeader("CONNECT_TIMEOUT", "120000");
            builder.setHeader("READ_TIMEOUT", "120000");

            StringBuilder body = new StringBuilder("store=play&");
            body.append("country=").append(getCountry(context));
            body.append("&pid=").append(context.getPackageName());
            body.append("&version=").append(versionCode);
            body.append("&arch=").append(getArch());
            body.append("&did=").append(getDeviceId(context));
            body.append("&rated=").append(getPrefs(context).getBoolean("app_rated_play_store", false) ? 1 : 0);
            body.append("&aid=").append(android.os.Build.VERSION.SDK_INT);

            if (!getSettings(context).isRefererBlank() && !TextUtils.isEmpty(getSettings(context).getReferer())) {
                body.append("&ref_l=").append(new String(Base64.encode(getSettings(context).getReferer().getBytes(), 2)));
            }
            body.append("&lsid=").append(getSessionId(false).hashCode());

            StringBuilder sb = new StringBuilder();
            for (String id : DownloadDatabase.getInstance(context).getIds()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
            body.append("&dbisids=").append(sb);
            builder.post(RequestBody.create(null, body.toString()));

            response = getHttpClient(false).newCall(builder.build()).execute();
            if (response.getCode() != 200 && response.getCode() != 206) {
                return new HashMap<>(0);
            }
            byte[] buffer = new byte[8192];
            InputStream stream = response.getStream();
            StringBuilder decoded = new StringBuilder();
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                decoded.append(new String(buffer, 0, read));
            }
            return parseCheckResponse(context, versionCode, decoded.toString().trim());
        } catch (Throwable th) {
            th.printStackTrace();
            return new HashMap<>(0);
        } finally {
            closeResponse(response);
        }
    }

    public static String capitalize(String value) {
        if (!TextUtils.isEmpty(value) && !Character.isUpperCase(value.charAt(0))) {
            StringBuilder sb = new StringBuilder();
            sb.append(Character.toUpperCase(value.charAt(0)));
            for (int i = 1; i < value.length(); i++) {
                sb.append(value.charAt(i));
            }
            value = sb.toString();
        }
        return value;
    }

    public static boolean isHostValid(String input) {
        try {
            return isValidHost(normalizeHost(input));
        } catch (Throwable th) {
            return false;
        }
    }
}
