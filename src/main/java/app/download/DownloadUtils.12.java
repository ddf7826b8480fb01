package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DownloadUtils {
    /**
     * Entries have no leading dot, unlike the "." + ext lookups in knownExtensions.
     */
    public static final Set<String> torrentExtensions = new HashSet<>(Arrays.asList("torrent"));
    /**
     * Captures the digits in forms like ", BANDWIDTH=128000" or "bandwidth : 5". The class [:|=]
     * also accepts a literal '|'.
     */
    public static Pattern BANDWIDTH_PATTERN = Pattern.compile(",? *BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static boolean forceDefaultName = false;

    /**
     * Picks a download file name. An explicit fileName wins unless it equals the URL or is a
     * placeholder. Otherwise the Content-Disposition header is used, then "title" or "filename"
     * URL parameters, then the last URL path segment, and finally "download". It never throws:
     * every parsing step swallows its own failures.
     */
    public static String resolveFileName(String url, String contentDisposition, String defaultMimeType, String fileName) {
        String requestedName = (isSameUrl(url, fileName) || isPlaceholder(fileName)) ? null : fileName;
        String name = (isEmpty(requestedName)) ? "" : requestedName.trim();
        String dispositionName = "";
        String mime = defaultMimeType;
        // true when the name was taken from the Content-Disposition header
        boolean fromDisposition = false;

        try {
            if (!isEmpty(contentDisposition)) {
                try {
                    // "filename*" is looked up first so the charset-tagged form wins when both are
                    // present.
                    int fi = contentDisposition.toLowerCase().indexOf("filename*");
                    if (fi == -1) fi = contentDisposition.toLowerCase().indexOf("filename");

                    if (fi != -1) {
                        fi = contentDisposition.indexOf("=", fi);
                        if (fi != -1) {
                            String charset = null;
                            // Everything after the first '=' is kept, then any later
                            // filename/filename* parameter is removed. For
                            // `filename*=UTF-8''a%20b.txt; filename="ab.txt"` this leaves
                            // `UTF-8''a%20b.txt;`, which is then split at "''" below.
                            dispositionName = contentDisposition.substring(fi + 1).trim().replaceAll("(?i)filename\\*? *= *(.*?)(;|$)", "").trim();
                            int i = dispositionName.indexOf("''");
                            if (i != -1) {
                                charset = dispositionName.substring(0, i).trim();
                                dispositionName = dispositionName.substring(i + 2).trim();
                                // An unknown or illegal charset name makes forName throw. Clearing
                                // it makes the decode below use the single-argument overload,
                                // which uses the platform default charset.
                                try {
                                    Charset.forName(charset);
                                } catch (Throwable e) {
                                    charset = null;
                                }
                            }

                            try {
                                // A malformed % escape makes decode throw; the raw text is kept
                                // then. Note that '+' decodes to a space.
                                dispositionName = (!TextUtils.isEmpty(charset)) ? URLDecoder.decode(dispositionName, charset).trim() :
                                        URLDecoder.decode(dispositionName).trim();
                            } catch (Throwable ignored) {
                            }

                            // For a quoted value, only the text between the first pair of quotes
                            // is kept.
                            if (dispositionName.startsWith("\"")) {
                                i = dispositionName.indexOf("\"", 1);
                                if (i != -1) {
                                    dispositionName = dispositionName.substring(1, i).trim();
                                }
                            }
                            dispositionName = truncateAtAny(dispositionName.replace("\"", "").trim(), ",;").trim();
                            // Replacing '/' keeps the header name a single path component.
                            dispositionName = dispositionName.replace("/", "-");
                            dispositionName = sanitizeFileName(dispositionName);

                            // Only a non-empty cleaned header name counts. The flag makes the
                            // URL-decode step further down skip this name, so it is never decoded
                            // twice. For example, "50%25.txt" becomes "50%.txt" once; a second
                            // decode would fail on the lone '%'.
                            fromDisposition = !isEmpty(dispositionName);
                        }
                    }
                } catch (Throwable e) {
                    fromDisposition = false;
                }

                if (!isEmpty(dispositionName)) {
                    if (!isEmpty(requestedName)) {
                        // keep the requested name, taking the extension from the header name when it has none
                        if (!isValidFileName(name)) {
                            int i = dispositionName.lastIndexOf('.');
                            // Requiring i > 0 means a name that only starts with a dot, such as
                            // ".hidden", gives no extension.
                            if (i > 0) {
                                name = stripTrailing(name, ".") + dispositionName.substring(i);
                            }
                        }
                    } else {
                        String paramName = null;
                        try {
                            if (!isTorrentName(dispositionName)) {
                                StringBuilder message = new StringBuilder();
                                Map<String, LinkedHashSet<String>> params = parseDispositionParams(url, message);
                                if (isEmpty(defaultMimeType) && params.containsKey("mime") && params.get("mime").size() > 0) {
                                    mime = params.get("mime").iterator().next().trim();
                                }
                                try {
                                    if (params.containsKey("filename") && params.get("filename").size() > 0) {
                                        String tmp = params.get("filename").iterator().next().trim().replace("/", "-");
                                        if (!isEmpty(tmp)) {
                                            // A URL "filename" parameter replaces the header name
                                            // only when the MIME type yields an extension;
                                            // otherwise the header name stays.
                                            String ext = mimeToExtension(mime);
                                            if (!isEmpty(ext)) {
                                                if (!tmp.toLowerCase().endsWith(ext)) {
                                                    tmp = stripTrailing(tmp, ".") + ext;
                                                }
                                                paramName = tmp;
                                            }
                                        }
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        name = (paramName != null) ? paramName : dispositionName;
                    }
                } else {
                    try {
                        StringBuilder message = new StringBuilder();
                        Map<String, LinkedHashSet<String>> params = parseDispositionParams(url, message);
                        if (isEmpty(defaultMimeType) && params.containsKey("mime") && params.get("mime").size() > 0) {
                            mime = params.get("mime").iterator().next().trim();
                        }
                        try {
                            // "title" is preferred over "filename". With a requested name, only
                            // the extension is added, not the name replaced.
                            if (params.containsKey("title") && params.get("title").size() > 0) {
                                if (isEmpty(requestedName)) name = params.get("title").iterator().next().trim().replace("/", "-");
                                if (!isEmpty(name)) {
                                    String ext = mimeToExtension(mime);
                                    if (!isEmpty(ext) && !name.toLowerCase().endsWith(ext)) {
                                        name = stripTrailing(name, ".") + ext;
                                    }
                                }
                            } else if (params.containsKey("filename") && params.get("filename").size() > 0) {
                                if (isEmpty(requestedName)) name = params.get("filename").iterator().next().trim().replace("/", "-");
                                if (!isEmpty(name)) {
                                    String ext = mimeToExtension(mime);
                                    if (!isEmpty(ext) && !name.toLowerCase().endsWith(ext)) {
                                        name = stripTrailing(name, ".") + ext;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (isEmpty(name)) {
                            url = stripTrailing(url, "/");
                            int i = url.lastIndexOf('/');
                            if (i != -1) name = url.substring(i + 1).trim();
                            if (!isValidFileName(name)) {
                                String tmp;
                                // The segment before '?' is taken even if it is not valid. The
                                // segment before '#' below is taken only when it is valid.
                                i = url.indexOf('?');
                                if (i != -1) {
                                    url = url.substring(0, i);
                                    url = stripTrailing(url, "/");
                                    i = url.lastIndexOf('/');
                                    if (i != -1) {
                                        tmp = url.substring(i + 1).trim();
                                        name = tmp;
                                    }
                                } else {
                                    i = url.indexOf('#');
                                    if (i != -1) {
                                        String path = stripTrailing(url.substring(0, i), "/");
                                        i = path.lastIndexOf('/');
                                        if (i != -1) {
                                            tmp = path.substring(i + 1).trim();
                                            if (isValidFileName(tmp)) {
                                                name = tmp;
                                            }
                                        }
                                    }
                                }
                                // Handles path parameters: "file.pdf;jsessionid=1" becomes
                                // "file.pdf" if that is valid.
                                i = name.indexOf(";");
                                if (i != -1 && !isValidFileName(name)) {
                                    tmp = name.substring(0, i).trim();
                                    if (isValidFileName(tmp)) {
                                        name = tmp;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // No Content-Disposition header: same URL-parameter and path-segment fallback as
                // the branch above.
                try {
                    StringBuilder message = new StringBuilder();
                    Map<String, LinkedHashSet<String>> params = parseDispositionParams(url, message);
                    if (isEmpty(defaultMimeType) && params.containsKey("mime") && params.get("mime").size() > 0) {
                        mime = params.get("mime").iterator().next().trim();
                    }
                    try {
                        if (params.containsKey("title") && params.get("title").size() > 0) {
                            if (isEmpty(requestedName)) name = params.get("title").iterator().next().trim().replace("/", "-");
                            if (!isEmpty(name)) {
                                String ext = mimeToExtension(mime);
                                if (!isEmpty(ext) && !name.toLowerCase().endsWith(ext)) {
                                    name = stripTrailing(name, ".") + ext;
                                }
                            }
                        } else if (params.containsKey("filename") && params.get("filename").size() > 0) {
                            if (isEmpty(requestedName)) name = params.get("filename").iterator().next().trim().replace("/", "-");
                            if (!isEmpty(name)) {
                                String ext = mimeToExtension(mime);
                                if (!isEmpty(ext) && !name.toLowerCase().endsWith(ext)) {
                                    name = stripTrailing(name, ".") + ext;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (isEmpty(name)) {
                        url = stripTrailing(url, "/");
                        int i = url.lastIndexOf('/');
                        if (i != -1) name = url.substring(i + 1).trim();
                        if (!isValidFileName(name)) {
                            String tmp;
                            i = url.indexOf('?');
                            if (i != -1) {
                                url = url.substring(0, i);
                                url = stripTrailing(url, "/");
                                i = url.lastIndexOf('/');
                                if (i != -1) {
                                    tmp = url.substring(i + 1).trim();
                                    name = tmp;
                                }
                            } else {
                                i = url.indexOf('#');
                                if (i != -1) {
                                    String path = stripTrailing(url.substring(0, i), "/");
                                    i = path.lastIndexOf('/');
                                    if (i != -1) {
                                        tmp = path.substring(i + 1).trim();
                                        if (isValidFileName(tmp)) {
                                            name = tmp;
                                        }
                                    }
                                }
                            }
                            i = name.indexOf(";");
                            if (i != -1 && !isValidFileName(name)) {
                                tmp = name.substring(0, i).trim();
                                if (isValidFileName(tmp)) {
                                    name = tmp;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        // Names that came from the URL are still percent-encoded and are decoded here. A decode
        // failure keeps the name as it was.
        if (!fromDisposition) {
            try {
                name = sanitizeFileName(URLDecoder.decode(name).trim());
            } catch (Exception ignored) {
            }
        }

        // Leading dots are dropped only when another dot remains. For example, ".report.pdf"
        // becomes "report.pdf", while ".profile" is kept.
        if (TextUtils.isEmpty(requestedName) && name.startsWith(".")) {
            String tmp = stripLeading(name, ".").trim();
            if (tmp.contains(".")) {
                name = tmp;
            }
        }

        // By this point url may have lost its trailing '/' and its query string in the fallback
        // block. This comparison and the recursive calls below see that shortened form.
        if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(getUrlBaseName(url))) name = "download";

        if (!name.contains(".")) {
            String ext = mimeToExtension(mime);
            if (!isEmpty(ext)) {
                name = name + ext;
                return finalizeFileName(name);
            } else if (!TextUtils.isEmpty(requestedName)) {
                // The recursion passes a null requested name, so it can never reach this branch or
                // the other recursive calls, which all need requestedName. This bounds the
                // recursion to one level. Note that url may already be shortened here by the
                // fallback code above.
                String tmp = resolveFileName(url, contentDisposition, mime, null);
                int i = tmp.lastIndexOf('.');
                if (i != -1) {
                    name = name + tmp.substring(i);
                    return finalizeFileName(name);
                }
            }
        } else if (!fromDisposition) {
            try {
                String ext = name.substring(name.lastIndexOf('.') + 1).trim().toLowerCase();
                if (!TextUtils.isEmpty(requestedName) && !isUnknownExtensionCheck(ext)) {
                    int i = requestedName.lastIndexOf('.');
                    if (i != -1 && requestedName.substring(i + 1).equalsIgnoreCase(ext)) {
                        String tmp = resolveFileName(url, contentDisposition, mime, null);
                        i = tmp.lastIndexOf('.');
                        if (i != -1) {
                            // Only trailing dots are stripped, so the extension is appended, not
                            // replaced. "clip.bin" with a derived ".mp4" gives "clip.bin.mp4".
                            return finalizeFileName(stripTrailing(name, ".") + tmp.substring(i));
                        }
                    }
                }
                // A media extension not in knownExtensions always returns here. The extension is
                // swapped only for audio/ or video/ MIME types.
                if (isMediaExtension(ext) && !knownExtensions.contains("." + ext)) {
                    if (!isEmpty(mime) && (mime.toLowerCase().startsWith("video/") ||
                            mime.toLowerCase().startsWith("audio/"))) {
                        String mimeExt = mimeToExtension(mime);
                        if (!isEmpty(mimeExt)) {
                            name = name.substring(0, name.lastIndexOf('.'));
                            if (!name.toLowerCase().endsWith(mimeExt)) {
                                name = stripTrailing(name, ".") + mimeExt;
                            }
                        }
                    }
                    return finalizeFileName(name);
                }
                if (!isEmpty(mime)) {
                    String mimeExt = mimeToExtension(mime);
                    if (!isEmpty(mimeExt)) {
                        String baseName = name.substring(0, name.lastIndexOf('.'));
                        String oldExt = name.substring(name.lastIndexOf('.'));
                        if (!oldExt.equalsIgnoreCase(mimeExt)) {
                            // A known extension is replaced by the MIME one; an unknown one stays
                            // and the MIME extension is appended after it.
                            if (knownExtensions.contains(oldExt.toLowerCase())) {
                                name = stripTrailing(baseName, ".") + mimeExt;
                            } else {
                                name = stripTrailing(name, ".") + mimeExt;
                            }
                        }
                        return finalizeFileName(name);
                    }
                }
                if (!TextUtils.isEmpty(requestedName) && !isUnknownExtensionCheck(ext)) {
                    String tmp = resolveFileName(url, contentDisposition, mime, null);
                    int i = tmp.lastIndexOf('.');
                    if (i != -1) {
                        return finalizeFileName(stripTrailing(name, ".") + tmp.substring(i));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return finalizeFileName(name);
    }

    public static String getDefaultStorageDirectory() {
        // Relies on appContext having been assigned before this is called.
        return resolveStorageDirectory(appContext, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Returns MediaPlayer's duration in milliseconds, or -1 when it is not available. prepare() is
     * synchronous and blocks until the source is read.
     */
    public static int getMediaDuration(Context context, Uri uri) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepare();
        int duration = mediaPlayer.getDuration();
        mediaPlayer.release();
        return duration;
    }

    public static void openUrl(Context context, String url, boolean useBrowser) {
        try {
            // NEW_TASK is needed when context is not an Activity, for example appContext.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (useBrowser) {
                BrowserInfo browserInfo = findBrowser(context);
                if (browserInfo != null && !isEmpty(browserInfo.packageName)) {
                    // Without a class name, only the package is pinned and the system picks that
                    // app's matching activity.
                    if (isEmpty(browserInfo.className)) {
                        intent.setPackage(browserInfo.packageName);
                    } else {
                        intent.setClassName(browserInfo.packageName, browserInfo.className);
                    }
                }
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // A missing handler or a parse failure is reported as a toast instead of being thrown.
            showToastMessage(context, e.getMessage());
        }
    }

    /**
     * Maps a failure to a DownloadError. Proxy-specific codes are used only when the callback has
     * a proxy host. The throwable's own message is checked before its cause's. Any exception
     * during matching falls back to defCode and defMsg.
     */
    public static DownloadError toDownloadError(Context context, Callback callback, Throwable throwable, int defCode,
                                                String defMsg, String proxyMsg) {
        try {
            if (callback == null || isEmpty(callback.getProxyHost()) || isEmpty(throwable.getMessage()))  {
                if (!isEmpty(throwable.getMessage()) && throwable.getMessage().toLowerCase().contains("Too many follow-up requests:".toLowerCase())) {
                    // With no proxy, a redirect-loop message maps to code 110.
                    return new DownloadError(110, context.getString(StringRes.STRING_TOO_MANY_FOLLOW_UP),
                            throwable);
                } else if (throwable.getCause() != null && !isEmpty(throwable.getCause().getMessage()) && throwable.getCause().getMessage()
                        .toLowerCase().contains("Too many follow-up requests:".toLowerCase())) {
                    return new DownloadError(110, context.getString(StringRes.STRING_TOO_MANY_FOLLOW_UP),
                            throwable);
                } else {
                    return new DownloadError(defCode, defMsg, throwable);
                }
            }

            if (!isEmpty(throwable.getMessage())) {
                // Through a proxy, the same follow-up-request text is reported as a proxy
                // authentication failure (126).
                if (throwable.getMessage().toLowerCase().contains("Too many follow-up requests:".toLowerCase()) ||
                        throwable.getMessage().toLowerCase().contains("authenticate with proxy".toLowerCase())) {
                    return new DownloadError(126, context.getString(StringRes.STRING_PROXY_AUTH),
                            throwable);
                }
                if (throwable.getMessage().contains(callback.getProxyHost())) {
                    return new DownloadError(124, proxyMsg, throwable);
                }
            }
            if (throwable.getCause() != null && !isEmpty(throwable.getCause().getMessage())) {
                if (throwable.getCause().getMessage().toLowerCase().contains("Too many follow-up requests:".toLowerCase()) ||
                        throwable.getCause().getMessage().toLowerCase().contains("authenticate with proxy".toLowerCase())) {
                    return new DownloadError(126, context.getString(StringRes.STRING_PROXY_AUTH),
                            throwable);
                }
                if (throwable.getCause().getMessage().contains(callback.getProxyHost())) {
                    // Here the cause, not the wrapper, becomes the error's throwable.
                    return new DownloadError(124, proxyMsg, throwable.getCause());
                }
            }
        } catch (Throwable ignore) {
        }
        return new DownloadError(defCode, defMsg, throwable);
    }

    /**
     * Holds a Context for static helpers; the annotation silences the lint warning about Context
     * in static fields.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * Group 1 is greedy: "folder/a#b#c" gives "a#b" and "c".
     */
    public static final Pattern FOLDER_PATTERN = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);

    public static class BrowserInfo {
        public String packageName = "";
        public String className = "";
    }
}
