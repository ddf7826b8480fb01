package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class DownloadUtils {
    /**
     * Holds one Context for the whole process. The preference setters below read it through
     * getAppContext.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Indexed by a 4-bit value from 0 to 15.
     */
    public static final char HEX_UPPER[] = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static final char HEX_LOWER[] = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static int bufferSize = 32;
    public static char[] LOWER_HEX_CHARS = "0123456789abcdef".toCharArray();

    public static final Set<String> SUBTITLE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "srt", "vtt", "sub", "ttml", "sbv", "ssa", "ass"
    ));

    /**
     * Built once, when the class is loaded.
     */
    public static List<String> pathList = buildPathList();

    public static final AtomicBoolean interceptEnabled = new AtomicBoolean(true);
    public static final AtomicBoolean sniffEnabled = new AtomicBoolean(true);

    public static final AtomicInteger nextId = new AtomicInteger(0);

    /**
     * Captures the quoted value after VIDEO. The separator may be ':', '|' or '=' with optional
     * spaces, so ,VIDEO="720p" captures 720p.
     */
    public static Pattern VIDEO_PATTERN = Pattern.compile(",? *VIDEO *[:|=] *\"(.+?)\"");
    /**
     * Captures the duration number, so "#EXTINF:10.5," gives "10.5".
     */
    public static Pattern EXTINF_PATTERN = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");

    public static final Map<String, String> customHosts = new HashMap<>();

    public static final PairMap<String, StringPair> urlPairs = new PairMap<>();

    public static Boolean abmFlag = null;
    public static Long abmLastUpdate = null;
    public static Long appLastUpdate = null;
    public static Map<String, List<Cookie>> cookieMap;
    public static String dbFrl = null;
    public static String cpJce = null;

    public static void updateAuthenticator() {
        try {
            final DownloadManager downloadManager = DownloadUtils.getDownloadManager(DownloadUtils.getAppContext());
            if (downloadManager.getProxySettings() == null ||
                    !downloadManager.getProxySettings().isEnabled() ||
                    DownloadUtils.isEmpty(downloadManager.getProxySettings().getUsername())) {
                Authenticator.setDefault(null);
            } else {
                // This replaces the process-wide default Authenticator, so call it again after the
                // proxy settings change. Credentials are given only when the requesting host
                // (ignoring case) and port equal the proxy's. Any other challenge gets null.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        try {
                            // Proxy settings are read again on every challenge, so host, port and
                            // password changes apply without re-registering. The enabled and
                            // username checks happen only here at registration.
                            if (!DownloadUtils.isEmpty(getRequestingHost()) &&
                                    getRequestingHost().equalsIgnoreCase(downloadManager.getProxySettings().getHost()) &&
                                    downloadManager.getProxySettings().getPort() == getRequestingPort()) {
                                // An empty password is sent as an empty char array.
                                return new PasswordAuthentication(downloadManager.getProxySettings().getUsername(),
                                        DownloadUtils.isEmpty(downloadManager.getProxySettings().getPassword()) ? new char[] {} : downloadManager.getProxySettings().getPassword().toCharArray());
                            }
                        }
                        catch (Throwable ignored) {}

                        return null;
                    }
                });
            }
        } catch (Throwable ignored) {}
    }

    public static boolean isGoogleDomain(String... urls) {
        if (urls == null || urls.length == 0) {
            return false;
        }

        for (String url : urls) {
            final String domain = DownloadUtils.extractHost(url);

            // Each name matches exactly or as a subdomain. The leading dot keeps
            // "notgoogleapis.com" from matching. One matching URL among the arguments is enough.
            if (!TextUtils.isEmpty(domain) && (domain.equals("googleusercontent.com") ||
                    domain.endsWith(".googleusercontent.com") ||
                    domain.equals("drive.google.com") ||
                    domain.endsWith(".drive.google.com") ||
                    domain.equals("googleapis.com") ||
                    domain.endsWith(".googleapis.com") ||
                    domain.equals("docs.google.com") ||
                    domain.endsWith(".docs.google.com"))) {
                return true;
            }
        }

        return false;
    }

    public static CharSequence applyTextSize(CharSequence text, int sp) {
        try {
            if (TextUtils.isEmpty(text)) {
                return text;
            }

            final SpannableString span = new SpannableString(text);
            // The size is converted from sp to pixels by toTextPixels and covers the whole text.
            // Empty text or any failure returns the input unchanged.
            span.setSpan(new AbsoluteSizeSpan((int) toTextPixels(sp)), 0, span.length(), 0);
            return span;
        } catch (Throwable ignored) {}

        return text;
    }

    public static boolean isGooGlLink(String url) {
        final String domain = DownloadUtils.extractDomain(url);
        return !TextUtils.isEmpty(domain) && domain.equals("images.app.goo.gl");
    }

    public static void setAbmFlag(boolean value) {
        abmFlag = value;

        // The field is updated first, and apply writes to disk in the background. Unlike
        // setAppLastUpdate, failures here are not caught.
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().
                putBoolean("abmfe", value).
                apply();
    }

    public static void setAbmLastUpdate(long millis) {
        abmLastUpdate = millis;

        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().
                putLong("abmflut", millis).
                apply();
    }

    /**
     * This is a plain membership test, and the order of comparisons doesn't matter. Values inside
     * the range that aren't listed, such as 111 or 130, return false.
     */
    public static boolean isKnownStatusCode(int code) {
        return code == 117 || code == 110 || code == 109 || code == 108 || code == 115 || code == 114 || code == 118
                || code == 119 || code == 146 || code == 120 || code == 147 || code == 121 || code == 122 || code == 123
                || code == 124 || code == 126 || code == 125 || code == 127 || code == 128 || code == 129 || code == 132
                || code == 138 || code == 142 || code == 140 || code == 141 || code == 154 || code == 145 || code == 155
                || code == 156 || code == 148 || code == 162 || code == 163 || code == 157 || code == 161 || code == 164
                || code == 165 || code == 166 || code == 167 || code == 168 || code == 171 || code == 169 || code == 172;
    }

    public static void applyMagnetInfo(DownloadInfo info) {
        try {
            if (!info.ۦۢۗ()) {
                return;
            }

            // A parse error leaves info untouched. Otherwise the parsed name and hex info-hash are
            // written to it. Failures of any kind are swallowed.
            error_code error = new error_code();
            add_torrent_params retVal = add_torrent_params.parse_magnet_uri(info.ۦۛۡ(), error);

            if (error.value() != 0) {
                return;
            }

            info.ۦۥۨ(retVal.getName());
            info.ۦۚۘ().ۦۙ۟(retVal.getInfo_hash().to_hex());
        } catch (Throwable ignored) {}
    }

    public static void handleSendIntent(Intent intent, String defaultSearchUrl, boolean multiple, boolean magnet) {
        try {
            // Only intents that have an action and carry no data are handled. On every early
            // return or caught failure the data stays unset.
            if (intent == null || (intent.getData() != null || DownloadUtils.isEmpty(intent.getAction()))) {
                return;
            }

            Uri uri = null;

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND) || intent.getAction().equalsIgnoreCase(Intent.ACTION_SENDTO)) {
                if (!intent.hasExtra(Intent.EXTRA_TEXT)) {
                    return;
                }

                String text = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (DownloadUtils.isEmpty(text)) {
                    return;
                }

                text = text.replace("\r", "").trim();

                // The magnet handling below applies only while interception is enabled.
                magnet = magnet && DownloadUtils.isInterceptEnabled();

                if (text.contains(" ") || text.contains("\n") || text.contains("\t")) {
                    text = DownloadUtils.cleanText(text);

                    int index = text.toLowerCase().indexOf("magnet:?");
                    String link;

                    if (DownloadUtils.isInterceptEnabled() && index != -1) {
                        // The magnet link ends at the first whitespace after it
                        int length = text.length();
                        // For "see magnet:?xt=abc now", index is 4 and the first space after it is
                        // at 18, so the link is substring(4, 18), "magnet:?xt=abc". With no
                        // whitespace after it, the link runs to the end of the text.
                        int afterSpace = text.indexOf(" ", index);
                        int afterLf = text.indexOf("\n", index);
                        int afterTab = text.indexOf("\t", index);

                        if (afterSpace != -1) {
                            length = (afterSpace < length) ? afterSpace : length;
                        }

                        if (afterLf != -1) {
                            length = (afterLf < length) ? afterLf : length;
                        }

                        if (afterTab != -1) {
                            length = (afterTab < length) ? afterTab : length;
                        }

                        link = text.substring(index, length);
                    } else {
                        LinkMatcher matcher = new LinkMatcher(text);

                        if (multiple) {
                            List<StringPair> titleList = new ArrayList<>();

                            while (matcher.find()) {
                                // Links whose scheme isNonHttpScheme accepts are left out, so they
                                // don't count towards the single-link case.
                                if (DownloadUtils.isNonHttpScheme(Uri.parse(matcher.group(1)).getScheme())) {
                                    continue;
                                }

                                titleList.add(new StringPair(matcher.group(1)));
                            }

                            // Zero or several usable links are handed back as a list extra with no
                            // data set. Exactly one is used as the link.
                            if (titleList.size() != 1) {
                                intent.putExtra("extra_url_title_list", (ArrayList<StringPair>) titleList);
                                return;
                            }
                            else {
                                link = titleList.get(0).ۦۖۨ();
                            }
                        } else if (!matcher.find()) {
                            return;
                        }
                        else {
                            link = matcher.group(1);
                        }
                    }

                    uri = Uri.parse(link);
                } else {
                    if (!DownloadUtils.isMagnetUri(text)) {
                        uri = Uri.parse(text);
                    } else {
                        final String link;

                        // Text accepted by isMagnetUri becomes the info-hash part of a new magnet
                        // link. A search URL is built instead only when magnet handling is off and
                        // a default search URL exists. "%s" is appended to the search base as the
                        // slot for the text.
                        if (magnet || TextUtils.isEmpty(defaultSearchUrl)) {
                            link = ("magnet:?xt=urn:btih:" + text);
                        } else {
                            link = DownloadUtils.buildSearchUrl(text, true, defaultSearchUrl + "%s");
                        }

                        uri = Uri.parse(link);
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_WEB_SEARCH)) {
                String query = intent.getStringExtra(SearchManager.QUERY);

                if (query != null) {
                    query = DownloadUtils.cleanText(query.trim());
                }

                if (TextUtils.isEmpty(query)) {
                    return;
                }

                // Queries that already start as a web or magnet link are used unchanged.
                if (query.toLowerCase().startsWith("http://") || query.toLowerCase().startsWith("https://") || query.toLowerCase().startsWith("magnet:?")) {
                    uri = Uri.parse(query);
                } else {
                    if (TextUtils.isEmpty(defaultSearchUrl)) {
                        return;
                    }

                    final String link = DownloadUtils.buildSearchUrl(query, true, defaultSearchUrl + "%s");

                    // A search link that isn't http or https is dropped, and the intent keeps no
                    // data.
                    if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
                        return;
                    }

                    uri = Uri.parse(link);
                }
            } else {
                return;
            }

            intent.setData(uri);
        } catch (Throwable ignored) {}
    }

    public static void applyMagnetToInfo(String magnet, DownloadInfo info) {
        try {
            error_code error = new error_code();
            // Same parse and update as applyMagnetInfo, but from a given magnet string.
            add_torrent_params retVal = add_torrent_params.parse_magnet_uri(magnet, error);

            if (error.value() != 0) {
                return;
            }

            info.ۦۥۨ(retVal.getName());
            info.ۦۚۘ().ۦۙ۟(retVal.getInfo_hash().to_hex());
        } catch (Throwable ignored) {}
    }

    public static void setBlotab(boolean video, int value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().
                    putInt(video ? "blotabig" : "blotab", value).
                    apply();
        } catch (Throwable ignored) {}
    }

    public static void restoreDownloadFile(Context context) {
        try {
            final String json = getDownloadManager(context).getStoredUrl(false);
            if (DownloadUtils.isEmpty(json)) {
                return;
            }

            // Round-trips the stored JSON through DownloadFile so it is saved again in that
            // class's toJson form. Empty or unparsable JSON leaves the stored value as it was.
            getDownloadManager(context).saveStoredUrl(new DownloadFile(json).toJson());
        } catch (Throwable ignored) {}
    }

    public static void setFileLastModified(DownloadFile file, long timestamp) {
        try {
            if (file.exists()) {
                file.getFile().setLastModified(timestamp);
            }
        } catch (Throwable ignored) {}
    }

    public static void tintCursor(EditText editText, int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final Drawable drawable = editText.getTextCursorDrawable();
                // On Q and above, a null drawable falls through to the reflective path. Any
                // failure there is swallowed and leaves the cursor as it was.
                if (drawable != null) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            // Older platforms keep the cursor drawable in private fields, so tint it through reflection
            final Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);

            final int drawableResId = field.getInt(editText);
            // A zero resource id means no cursor drawable is set, so there is nothing to tint.
            if (drawableResId == 0) {
                return;
            }

            final Field fieldEditor = TextView.class.getDeclaredField("mEditor");
            fieldEditor.setAccessible(true);

            final Object editor = fieldEditor.get(editText);
            final Field fieldCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fieldCursorDrawable.setAccessible(true);

            // Two separate drawables are loaded and tinted, one for each slot of the array stored
            // in the editor.
            final Drawable[] drawables = {
                    ContextCompat.getDrawable(editText.getContext(), drawableResId),
                    ContextCompat.getDrawable(editText.getContext(), drawableResId)
            };

            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fieldCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {}
    }

    /**
     * This is the only setter here that uses commit, so the value is written on the calling thread
     * before it returns. The field is set even when saveToPrefs is false.
     */
    @SuppressLint("ApplySharedPref")
    public static void setCpJce(String e, boolean saveToPrefs) {
        cpJce = e;

        if (saveToPrefs) {
            PreferenceManager.getDefaultSharedPreferences(DownloadUtils.getAppContext()).edit().
                    putString("cpjce", e).
                    commit();
        }
    }

    public static boolean isSameUrl(String previousUrl, String url) {
        if (TextUtils.isEmpty(previousUrl) || TextUtils.isEmpty(url)) {
            return false;
        }

        previousUrl = previousUrl.trim().toLowerCase().replaceFirst("^(http://|https://)?(www\\.)?", "");
        previousUrl = DownloadUtils.stripSuffix(previousUrl, "/");

        url = url.trim().toLowerCase().replaceFirst("^(http://|https://)?(www\\.)?", "");
        url = DownloadUtils.stripSuffix(url, "/");

        if (previousUrl.equals(url)) {
            return true;
        }

        return false;
    }

    public static void setFileNameFromUrl(DownloadInfo info) {
        String fileName = "";

        try {
            fileName = DownloadUtils.getFileNameFromUrl(info.ۦۛۡ());
        } catch (Throwable ignored) {}

        // The current file name is kept when none can be derived from the URL.
        if (!DownloadUtils.isEmpty(fileName)) {
            info.ۦۢۢ(fileName);
        }
    }

    public static void registerSafCallback() {
        if (FFmpegKitConfig.ۦۖۙ()) {
            return;
        }

        FFmpegKitConfig.ۦۖۜ(new FFmpegKitConfig.c() {
            @Override
            public int ۦۖۨ(final int fileDescriptor) {
                try {
                    // The entry is removed before the file is opened, so each SAF id can be opened
                    // at most once. An unknown id or a failed open returns -1.
                    int arrayPosition = getSafFiles().indexOfKey(fileDescriptor);

                    if (arrayPosition >= 0) {
                        final DownloadFile resolvedUri = (DownloadFile) getSafFiles().valueAt(arrayPosition);
                        getSafFiles().removeAt(arrayPosition);

                        final int fd = resolvedUri.openDescriptor(resolvedUri.getContext());
                        if (fd == -1) {
                            throw new Exception("Unable to open file");
                        }

                        return fd;
                    }  else {
                        Log.e(FFmpegKitConfig.ۦۖۛ(), String.format("SAF id %d not found", fileDescriptor));
                    }
                } catch (Throwable t) {
                    Log.e(FFmpegKitConfig.ۦۖۛ(), String.format("Failed to open SAF id: %d. %s", fileDescriptor, t.getMessage()));
                }

                return -1;
            }

            @Override
            public int ۦۖ۫(final int safId) {
                try {
                    // adoptFd takes ownership of the raw descriptor, so closing the wrapper closes
                    // it. The result is 1 even when closing fails.
                    final ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(safId);
                    pfd.close();
                } catch (Throwable ignored) {}

                return 1;
            }
        });
    }

    public static boolean isLikelyMedia(String url, String mimeType, boolean lenient, boolean strict, long contentLength) {
        try {
            if (DownloadUtils.isEmpty(url) && DownloadUtils.isEmpty(mimeType)) {
                return false;
            }

            // An exact MIME match is decided before any other rule and returns strict itself. With
            // strict false, a full match counts as not media.
            final boolean matched = DownloadUtils.isMimeMatch(url, mimeType);
            if (matched) {
                return strict;
            }

            if (lenient && mimeType.startsWith("image/")) {
                return true;
            }

            // Known lengths from 1 to 10239 bytes are rejected as too small. Zero or a negative
            // length means unknown and falls through.
            if (contentLength > 0 && contentLength < 10240) {
                return false;
            }

            if (mimeType.contains("audio/") || mimeType.contains("video/")) {
                return true;
            }else if (DownloadUtils.isEmpty(url)) {
                return false;
            }

            // The extension is everything after the last dot, including any query or fragment, and
            // must be at least two characters long. "clip.mp4" yields "mp4", while "clip.mp4?x=1"
            // yields "mp4?x=1" and matches no list.
            final int dot = url.lastIndexOf('.');
            if (dot >= 0 && dot < (url.length() - 2)) {
                String extension = url.substring(dot + 1).toLowerCase();

                if (!VIDEO_EXTENSIONS.contains(extension) && !AUDIO_EXTENSIONS.contains(extension)) {
                    if (lenient) {
                        return IMAGE_EXTENSIONS.contains(extension);
                    }
                }
                else {
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        return false;
    }

    public static void setSniffEnabled(boolean enabled) {
        sniffEnabled.set(enabled);
    }

    public static boolean isLikelyMediaFile(String url, String mimeType, long contentLength) {
        // Images don't count here, and an exact MIME match counts as media.
        return DownloadUtils.isLikelyMedia(url, mimeType, false, true, contentLength);
    }

    public static void setDbFrl(String v) {
        dbFrl = v;

        PreferenceManager.getDefaultSharedPreferences(DownloadUtils.getAppContext()).edit().
                putString("dbfrl", v).
                apply();
    }

    public static void setAppContext(Context appContext) {
        DownloadUtils.appContext = appContext;
    }

    public static void setAppLastUpdate(long millis) {
        try {
            appLastUpdate = millis;

            PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().
                    putLong("applot", millis).
                    apply();
        } catch (Throwable ignored) {}
    }

    public static boolean isInterceptEnabled() {
        return interceptEnabled.get();
    }

    public static boolean isDashMimeType(String type) {
        if (DownloadUtils.isEmpty(type)) {
            return false;
        }

        return type.equalsIgnoreCase("application/dash+xml") ||
                type.equalsIgnoreCase("video/vnd.mpeg.dash.mpd") ||
                type.equalsIgnoreCase("audio/vnd.mpeg.dash.mpd") ||
                type.equalsIgnoreCase("video/vnd.3gpp.mpd") ||
                type.equalsIgnoreCase("audio/vnd.3gpp.mpd");
    }

    public static void shareUrl(Activity context, String url, String title, boolean preferBrowser) {
        try {
            Intent sharingIntent;

            if (preferBrowser) {
                // preferBrowser opens the URL in a browsable VIEW instead of sending it as plain
                // text.
                sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                sharingIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            else {
                sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
            }

            if (!TextUtils.isEmpty(title)) {
                sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            }

            context.startActivity(Intent.createChooser(sharingIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            DownloadUtils.showError(context, e.getMessage());
        }
    }

    public static boolean isMimeMatch(String url, String mimeType) {
        // Only level 9 from matchLevel counts as a match.
        return (DownloadUtils.matchLevel(url, mimeType) == 9);
    }

    public static boolean isServerCheckDue(Context activity) {
        int lastCheckDay = 0;

        try {
            lastCheckDay = DownloadUtils.getServerInfo(activity).getInt("server_check_day");
        } catch (Throwable ignored) {}

        // A missing or unreadable value counts as day 0, so a check is due. Otherwise a check is
        // due only once today's day of year is past the stored one.
        return lastCheckDay < Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isDeviceIdChanged(Context activity) {
        final DownloadManager downloadManager = DownloadUtils.getDownloadManager(activity);

        if (downloadManager.isAndroidIdEnabled()) {
            try {
                final String androidId = downloadManager.getStoredAndroidId();

                if (!TextUtils.isEmpty(androidId)) {
                    final String deviceId = DownloadUtils.getAndroidId(activity);

                    if (!TextUtils.isEmpty(deviceId)) {
                        // The stored id is unscrambled, Base64-decoded and compared ignoring case.
                        // A disabled setting, a missing id or a decode failure reports no change.
                        return !(deviceId.equalsIgnoreCase(new String(Base64.decode(DownloadUtils.unscramble(androidId), Base64.NO_WRAP))));
                    }
                }
            }
            catch (Throwable ignored) {}
        }

        return false;
    }

    public static boolean isCustomHost(String url) {
        try {
            String host = DownloadUtils.extractHost(url);

            if (TextUtils.isEmpty(host)) {
                return false;
            }
            else if (customHosts.size() == 0) {
                return (host.startsWith("sport5.co.") || host.contains(".sport5.co."));
            }

            final String normalizedUrl = DownloadUtils.normalizeUrl(url);

            final String rootDomain = DownloadUtils.extractRootDomain(host);

            // The first matching entry is enough. Exceptions report false.
            for (Map.Entry<String, String> customHost : customHosts.entrySet()) {
                if (DownloadUtils.matchesHostEntry(normalizedUrl, host, rootDomain, customHost.getKey(), customHost.getValue())) {
                    return true;
                }
            }

            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void shareImage(Activity context, DownloadFile fileName, String packageName) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // Falls back to image/jpeg when no type is found for the path.
            sharingIntent.setType(DownloadUtils.getMimeType(DownloadUtils.getFilePath(context, fileName.getUri()), "image/jpeg"));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileName.getUri());

            Intent finalIntent;

            // With a package, the intent goes straight to that app without a chooser. Read and
            // write URI grants let the receiver open the shared content URI.
            if (!TextUtils.isEmpty(packageName)) {
                sharingIntent.setPackage(packageName);
                finalIntent = sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            else {
                finalIntent = Intent.createChooser(sharingIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            context.startActivity(finalIntent);
        } catch (Throwable e) {
            DownloadUtils.showError(context, e.getMessage());
        }
    }
}
