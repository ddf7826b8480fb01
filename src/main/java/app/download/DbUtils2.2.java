package app.download;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

// Static helpers of the download manager: Mega link checks, settings upgrades,
// file name and file copy helpers, clipboard use and string matching.
public class DbUtils2 {
    public static Scheduler scheduler;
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
    public static final WebsiteSettingsStore websiteSettings = new WebsiteSettingsStore(true);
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
    public static final Pattern FOLDER_PATTERN = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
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
                if (info.ۦۙۛ()) {
                    WebsiteSettingsInfo parentInfo = websiteSettings.findSettings(info.ۦۗۢ(), true);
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
}
