package app.download;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.SparseArray;
import com.aspsine.multithreaddownload.StringPair;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class DbUtils2 {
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
    /**
     * Checked against a lower-cased copy of the input, so every entry here must stay lower case.
     */
    public static final String[] MAGNET_PREFIXES = {
        "magnet/?", "https://magnet/?", "http://magnet/?", "https://magnet:?", "http://magnet:?"
    };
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

    public static String cleanUrl(String url) {
        return cleanUrl(url, false);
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
    public static void loadIntegerMap(HolderBox holderBox, final String json) {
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
    public static void loadStringPairMap(HolderBox holderBox, final String json) {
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
    public static void loadStringMap(HolderBox holderBox, final String json) {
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
    public static void loadDefaultStrings(HolderBox holderBox, final String json)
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
                scriptRules = DatabaseHelper.getInstance(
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
}
