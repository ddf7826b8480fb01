package app.download;

import idm.clone.internet.download.manager.pro.R;

import com.google.gson.reflect.TypeToken;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.URLUtil;
import android.widget.Toast;
import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.swig.torrent_flags_t;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import java.lang.reflect.Type;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Html;
import com.arthenica.ffmpegkit.Level;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SSLSession;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import androidx.collection.LruCache;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.bdecode_node;
import com.obmerix.jlibtorrent.swig.byte_vector;
import com.obmerix.jlibtorrent.swig.libtorrent;
import com.obmerix.jlibtorrent.swig.posix_wrapper;
import com.obmerix.jlibtorrent.swig.torrent_info;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import android.graphics.BitmapFactory;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentStatus;
import java.io.FileOutputStream;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import com.obmerix.jlibtorrent.TorrentFlags;
import java.math.BigDecimal;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import android.content.pm.ActivityInfo;
import android.text.format.DateFormat;
import android.webkit.CookieManager;
import java.io.IOException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import java.net.URI;
import android.media.MediaPlayer;
import java.nio.charset.Charset;
import java.net.MalformedURLException;
import android.content.ClipboardManager;
import java.net.ProtocolException;
import java.net.UnknownHostException;

public class DownloadUtils extends DbUtils2 {

        public static DownloadHandler downloadHandler;
        public static PrefsStore prefsStore;
        public static List<String> hostList;
        public static Map<String, List<SiteEntry>> siteEntries;

        public static final TorrentMap<Set<Integer>> notifiedIds = new TorrentMap<Set<Integer>>();

        public static final Map<String, Map<String, String>> replacementRules = new HashMap<String, Map<String, String>>();

        public static final Object lock = new Object();
        public static final LockedMap<String, StringPair> pairCache = new LockedMap<String, StringPair>();
        public static Long cachedValue = null;

        /**
         * Passed as the connection count when Drive links are opened.
         */
        public static int threadCount = 8;
        public static String legacyPathCache = null;
        public static String emulatedPathCache = null;
        /**
         * Captures the shortest quoted value after LANGUAGE, with any case, an optional leading
         * comma, and '=', ':' or '|' as separator.
         */
        public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);

        /**
         * Entries whose string starts with "data:" are never stored and always go down the removal
         * path.
         */
        public static void saveSettingsInfo(WebsiteSettingsInfo settings) {
                if (settings.hasFlags() && !DownloadUtils.hasPrefix(settings.getOrigin(), "data:")) {
                        DownloadDatabase.getInstance(DownloadUtils.getAppContext()).saveInfo(settings);
                        if (prefsStore != null)
                                prefsStore.notifyAdded(settings);
                } else {
                        if (prefsStore != null)
                                prefsStore.notifyRemoved(settings);
                        // A positive id deletes by row id. Zero or below falls back to deleting by
                        // the string key.
                        if (settings.getId() > 0)
                                DownloadDatabase.getInstance(DownloadUtils.getAppContext()).deleteById(settings.getId());
                        else
                                DownloadDatabase.getInstance(DownloadUtils.getAppContext()).deleteByUrl(settings.getOrigin());
                }
        }

        public static boolean isFilteredUrl(String url) {
                UrlFilter urlFilter = new UrlFilter();
                return urlFilter.matchesPattern(url) || urlFilter.matchesHost(url);
        }

        public static void scheduleRunner(Context context, Scheduler scheduler,
                        Class<? extends Activity> chooserActivity,
                        Class<? extends Service> runnerActivity, boolean runNext) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, runnerActivity);
                intent.setPackage(context.getPackageName());
                intent.setAction("run_scheduler");
                // Request code 1 plus this explicit intent identify the same PendingIntent on
                // every call. So a later call replaces the earlier alarm (FLAG_UPDATE_CURRENT),
                // and the cancel branch removes the alarm set before.
                PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

                if (scheduler.isEnabled()) {
                        Calendar calendar = Calendar.getInstance();
                        // Minutes since midnight are compared with the scheduler start, which is
                        // also in minutes. At 14:30 that is 14*60+30 = 870, so a start of 480
                        // (08:00) has passed and the run moves to tomorrow. An exact match also
                        // counts as passed, so an alarm never fires for the minute that is already
                        // running.
                        boolean next = runNext || (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) >= scheduler.getStart();
                        if (next)
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                        // The start is split back into hour and minute: 480 / 60 = 8 and 480 % 60
                        // = 0, giving 08:00:00 on the chosen day.
                        calendar.set(Calendar.HOUR_OF_DAY, scheduler.getStart() / 60);
                        calendar.set(Calendar.MINUTE, scheduler.getStart() % 60);
                        calendar.set(Calendar.SECOND, 0);

                        // An alarm-clock alarm is shown to the user and taps open the chooser
                        // activity. Otherwise an exact RTC wake-up alarm is used that may also
                        // fire in idle mode.
                        if (scheduler.isAlarmClock()) {
                                Intent runChooser = new Intent(context, chooserActivity);
                                // Request code 5 keeps this activity intent apart from the service
                                // intent that uses code 1.
                                PendingIntent showIntent = PendingIntent.getActivity(context, 5, runChooser, withImmutable(0));
                                AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), showIntent);
                                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
                        } else {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        }
                } else {
                        // Disabling cancels both the PendingIntent token and any alarm registered
                        // with it.
                        pendingIntent.cancel();
                        alarmManager.cancel(pendingIntent);
                }
        }

        /**
         * The user agent is used as a format string that receives the OS release and the device
         * model, with fixed fallbacks. A malformed pattern makes format throw, and the text then
         * comes back unformatted.
         */
        public static String formatUserAgent(String userAgent) {
                try {
                        if (userAgent != null)
                                return String.format(Locale.ROOT, userAgent, DownloadUtils.valueOrDefault(android.os.Build.VERSION.RELEASE, "10"),
                                        DownloadUtils.valueOrDefault(android.os.Build.MODEL, "ONEPLUS LE2111"));
                } catch (Throwable ignored) {
                }
                return userAgent;
        }

        /**
         * Empty by default, and while it stays empty isKnownDomain answers false.
         */
        public static final Set<String> domainSet = new HashSet<String>();

        /**
         * An empty domain set always gives false. Otherwise parent domains are tried label by
         * label. For "a.b.example.com" the checks are "a.b.example.com", "b.example.com",
         * "example.com", and so on, stopping when isDomainLike rejects the remainder.
         */
        public static boolean isKnownDomain(String url) {
                if (domainSet.size() > 0) {
                        String host = toHost(url);
                        if (TextUtils.isEmpty(host))
                                return false;
                        if (domainSet.contains(host))
                                return true;
                        while ((host.indexOf('.')) != -1) {
                                host = host.substring(host.indexOf('.') + 1);
                                if (!DownloadUtils.isDomainLike(host))
                                        break;
                                if (domainSet.contains(host))
                                        return true;
                        }
                }
                return false;
        }

        public static String rewriteEmbedUrl(String url) {
                try {
                        String host = extractHost(url);
                        if (TextUtils.isEmpty(host))
                                return url;
                        else if (replacementRules.size() == 0) {
                                // The built-in /f/ to /embed/ rewrites apply only while no
                                // replacement rules are loaded.
                                if (host.equals("oload.stream"))
                                        return url.replaceFirst("oload.stream/f/", "oload.stream/embed/");
                                else if (host.equals("oload.fun"))
                                        return url.replaceFirst("oload.fun/f/", "oload.fun/embed/");
                                else if (host.equals("openload.fun"))
                                        return url.replaceFirst("openload.fun/f/", "openload.fun/embed/");
                                else if (host.equals("openload.co"))
                                        return url.replaceFirst("openload.co/f/", "openload.co/embed/");
                                else if (host.equals("oload.download"))
                                        return url.replaceFirst("oload.download/f/", "oload.download/embed/");
                                else if (host.equals("oload.info"))
                                        return url.replaceFirst("oload.info/f/", "oload.info/embed/");
                                else
                                        return url;
                        } else {
                                // Rule keys are regular expressions and values are replacement
                                // strings. The first rule that changes the URL wins, in the map's
                                // iteration order. A host with no rules is returned unchanged.
                                Map<String, String> hostRules = replacementRules.get(host);
                                if (hostRules == null)
                                        return url;
                                for (Map.Entry<String, String> entry : hostRules.entrySet()) {
                                        String rule = url.replaceFirst(entry.getKey(), entry.getValue());
                                        if (!rule.equals(url))
                                                return rule;
                                }
                        }
                } catch (Throwable error) {
                        error.printStackTrace();
                }
                return url;
        }

        /**
         * The pattern is compiled case-insensitively on each call. In the replacement, '$' and '\'
         * keep their Matcher meaning.
         */
        public static String regexReplaceAll(String pattern, String search, String replace) {
                return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(search).replaceAll(replace);
        }

        public static String rewriteDailymotion(String url) {
                if (url == null) return url;
                else if (url.toLowerCase().startsWith("https://"))
                        return "http://" + url.substring(8).replaceFirst("proxy-([^/]*)\\.dailymotion\\.com/", "vid2.ec.dmcdn.net/");
                else
                        return url.replaceFirst("proxy-([^/]*)\\.dailymotion\\.com/", "vid2.ec.dmcdn.net/");
        }

        /**
         * The bitmap is fitted inside the box with its aspect ratio kept. For 1000x500 into
         * 300x300 the ratios are 2.0 and 1.0, so the width stays 300 and the height becomes 300 /
         * 2.0 = 150. A box side of zero or less returns the bitmap untouched.
         */
        public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
                if (maxHeight > 0 && maxWidth > 0) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        float ratioBitmap = (float) width / (float) height;
                        float ratioMax = (float) maxWidth / (float) maxHeight;
                        int finalWidth = maxWidth;
                        int finalHeight = maxHeight;
                        if (ratioMax > ratioBitmap)
                                finalWidth = (int) ((float) maxHeight * ratioBitmap);
                        else
                                finalHeight = (int) ((float) maxWidth / ratioBitmap);
                        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
                } else
                        return bitmap;
        }

        /**
         * A path under the legacy mount is remapped to /storage/emulated/<storage id>. If that
         * folder is unusable and the id is not 0, /storage/emulated/0 is tried. A target is used
         * only if it exists and is writable, or if the legacy folder is not writable either. Any
         * error returns the path unchanged.
         */
        public static String resolveLegacyStorage(Context context, String filePath) {
                try {
                        //noinspection SdCardPath
                        if (filePath.equals("/storage/emulated/legacy") || filePath.startsWith("/storage/emulated/legacy/")) {
                                long storageId = DownloadUtils.getStorageId(context);
                                File storageDir = new File("/storage/emulated/" + storageId);
                                //noinspection SdCardPath
                                if (storageDir.exists() && (storageDir.canWrite() || !new File("/storage/emulated/legacy").canWrite()))
                                        return filePath.replaceFirst("/storage/emulated/legacy", storageDir.getAbsolutePath());
                                else if (storageId != 0) {
                                        storageDir = new File("/storage/emulated/0");
                                        //noinspection SdCardPath
                                        if (storageDir.exists() && (storageDir.canWrite() || !new File("/storage/emulated/legacy").canWrite()))
                                                return filePath.replaceFirst("/storage/emulated/legacy", storageDir.getAbsolutePath());
                                }
                        }
                } catch (Throwable ignored) {
                }
                return filePath;
        }

        public static void clearCache(DownloadInfo downloadInfo, boolean globalClear) {
                clearCache(downloadInfo.getFolder(), downloadInfo.getFileName(), globalClear);
        }

        public static void clearCache(String websiteUrl, String fileName) {
                clearCache(websiteUrl, fileName, false);
        }

        /**
         * Only the last extension goes: "a.b.mp4" becomes "a.b" before it is normalized. Null or
         * empty input comes back as is.
         */
        public static String stripExtension(String fileName) {
                if (TextUtils.isEmpty(fileName))
                        return fileName;
                int pos = fileName.lastIndexOf('.');
                return DownloadUtils.normalizeName(pos != -1 ? fileName.substring(0, pos) : fileName);
        }

        /**
         * The check uses the long range, so a leading sign passes but a value past the long range
         * or a decimal fails.
         */
        public static boolean isNumeric(String text) {
                try {
                        if (TextUtils.isEmpty(text))
                                return false;
                        Long.parseLong(text);
                        return true;
                } catch (Throwable ignored) {
                }
                return false;
        }

        /**
         * The name is matched as plain text at its first position anywhere in the URL. The span
         * from there through the next '&' is removed. For "a?x=1&y=2" with "x=" this gives
         * "a?y=2". When no '&' follows, everything from the match on is dropped and any trailing
         * '?' or '&' is trimmed: "a?y=2&x=1" becomes "a?y=2".
         */
        public static String removeQueryParam(String url, String paramName) {
                try {
                        int index = url.indexOf(paramName);
                        if (index == -1)
                                return url;
                        int start = index + paramName.length();
                        int next = 0;
                        for (int i = start; i < url.length(); i++) {
                                if (url.charAt(i) == '&') {
                                        next = i + 1;
                                        break;
                                }
                        }
                        if (next <= 0 || next >= url.length())
                                return DownloadUtils.trimTrailing(url.substring(0, index), "?&");
                        String result = url.substring(0, index) + url.substring(next);
                        return DownloadUtils.trimTrailing(result, "?&");
                } catch (Throwable ignored) {
                }
                return url;
        }

        /**
         * The last label is dropped, and a then-trailing ".co" is dropped too. "example.co.uk"
         * becomes "example" and "example.com" becomes "example". A host with no dot comes back
         * unchanged. Empty or filtered input gives "".
         */
        public static String stripCoSuffix(String host) {
                try {
                        if (!TextUtils.isEmpty(host) && !isFilteredUrl(host)) {
                                int pos = host.lastIndexOf('.');
                                if (pos != -1) {
                                        host = host.substring(0, pos);
                                        if (host.endsWith(".co"))
                                                return host.substring(0, host.length() - 3);
                                }
                        } else
                                host = "";
                } catch (Throwable ignored) {
                }
                return host;
        }

        public static void clearCache(String websiteUrl, String pathName, boolean globalClear) {
                try {
                        // A failure here is swallowed so the broadcast below still goes out.
                        Set<Integer> cacheSet = notifiedIds.get(websiteUrl);
                        if (cacheSet != null)
                                cacheSet.remove(DownloadUtils.parseId(pathName));
                } catch (Throwable ignored) {
                }
                // Only a global clear tells other receivers through the broadcast.
                if (globalClear) {
                        try {
                                Intent intent = new Intent();
                                intent.setAction("idm.internet.download.manager.plus:ACTION_REMOVE_FILENAME_FROM_CACHE");
                                intent.putExtra("extra_data", websiteUrl);
                                intent.putExtra("extra_title", pathName);
                                DownloadUtils.getAppContext().sendBroadcast(intent);
                        } catch (Throwable ignored) {
                        }
                }
        }

        public static boolean isDriveHost(String host) {
                // A leading dot is required for subdomains, so "notdrive.google.com" does not
                // match.
                return host != null && (host.equals("drive.google.com") || host.endsWith(".drive.google.com"));
        }

        public static List<File> getStorageRoots(File[] volumes) {
                try {
                        if (volumes == null || volumes.length == 0)
                                return new ArrayList<File>();
                        List<File> newVolumes = new ArrayList<File>();
                        for (int i = 0; i < volumes.length; i++) {
                                // Null and excluded volumes are skipped. Each path is cut at
                                // "/Android", so "/storage/emulated/0/Android/data/p/files"
                                // becomes "/storage/emulated/0". The result is never null.
                                if (volumes[i] != null && !DownloadUtils.isExcludedPath(volumes[i].getAbsolutePath(), true)) {
                                        String filePath = volumes[i].getAbsolutePath();
                                        int index = filePath.indexOf("/Android");
                                        if (index != -1)
                                                filePath = filePath.substring(0, filePath.indexOf("/Android"));
                                        newVolumes.add(new File(filePath));
                                }
                        }
                        return newVolumes;
                } catch (Exception ignored) {
                }
                return new ArrayList<File>();
        }

        // Turns Google Drive / googleusercontent links into a direct download response,
        // following the confirmation page when Drive shows one.
        public static HttpResponse2 resolveDriveLink(boolean decrypted, DownloadTask5 downloadTask,
                        StringBuilder newUrl, StringBuilder suggestedName, StringBuilder contentType, boolean triedRange, String currentUrl, AtomicReference<BackgroundTask2> refReference, String... urls) {
                // No URLs means nothing to resolve; the result is null, the same as when every URL
                // fails.
                if (urls == null || urls.length == 0)
                        return null;
                // A retry arrives here with decrypted set. It first waits up to 100 × 50 ms = 5 s
                // and returns null as soon as the task is canceled.
                if (decrypted && downloadTask != null) {
                        for (int i = 0; i < 100; i++) {
                                if (downloadTask.isCanceled())
                                        return null;
                                else
                                        SystemClock.sleep(50L);
                        }
                }
                for (String url : urls) {
                        String host = DownloadUtils.extractHost(url);
                        String link = null;
                        if (host.equals("drive.google.com") || host.equals("docs.google.com")) {
                                List<StringPair> pairs = DownloadUtils.getPairs(url);
                                for (StringPair pair : pairs) {
                                        // An "id" query parameter is preferred over any id found
                                        // in the path.
                                        if ("id".equalsIgnoreCase(pair.getKey()) && !TextUtils.isEmpty(pair.getValue())) {
                                                link = String.format(Locale.ROOT, "https://drive.google.com/uc?export=download&id=%s", pair.getValue());
                                                break;
                                        }
                                }
                                pairs.clear();
                                // Fallback for links like ".../file/d/ABC/view?usp=sharing": the
                                // query is dropped, the text after "/file/d/" (8 characters) is
                                // kept, and it is cut at the next slash, leaving "ABC".
                                if (TextUtils.isEmpty(link)) {
                                        int pos = url.indexOf('?');
                                        if (pos != -1)
                                                url = url.substring(0, pos);
                                        pos = url.indexOf("/file/d/");
                                        if (pos != -1) {
                                                url = url.substring(pos + 8);
                                                pos = url.indexOf('/');
                                                if (pos != -1)
                                                        url = url.substring(0, pos);
                                                if (!TextUtils.isEmpty(url))
                                                        link = String.format(Locale.ROOT, "https://drive.google.com/uc?export=download&id=%s", url);
                                        }
                                }
                        } else if (host.equals("googleusercontent.com") || host.endsWith(".googleusercontent.com")) {
                                // For googleusercontent hosts the id is the last path segment once
                                // the query and trailing slashes are gone, e.g. ".../x/ABC/?a=1"
                                // gives "ABC".
                                int pos = url.indexOf('?');
                                if (pos != -1)
                                        url = url.substring(0, pos);
                                url = DownloadUtils.trimTrailing(url, "/");
                                pos = url.lastIndexOf('/');
                                if (pos != -1) {
                                        url = url.substring(pos + 1);
                                        if (!TextUtils.isEmpty(url))
                                                link = String.format(Locale.ROOT, "https://drive.google.com/uc?export=download&id=%s", url);
                                }
                        }
                        // Any exception for one URL is swallowed and the loop moves on to the next
                        // URL.
                        if (!TextUtils.isEmpty(link)) {
                                HttpResponse2 response = null;
                                try {
                                        String referer = DownloadUtils.getReferer(host.equals("docs.google.com") || host.endsWith(".docs.google.com") ? "https://docs.google.com" : "https://drive.google.com");
                                        response = DownloadUtils.request(null, new StringBuilder(), link, triedRange, referer, null, null, null, currentUrl, null, null, 60000, "bytes=0-", DownloadUtils.threadCount, false, null, null, refReference);
                                        if (response.isSuccessful()) {
                                                // An HTML reply means a confirmation page came back
                                                // instead of the file, so a confirm token is
                                                // searched for in the body.
                                                if (DownloadUtils.normalizeContentType(response.getHeader("Content-Type")).contains("text/html")) {
                                                        Pattern hrefPattern = Pattern.compile("href *=[^>]*?confirm=([0-9A-Za-z_]+)");
                                                        String dataBody = DownloadUtils.readBody(response, false, false);
                                                        String confirmParam = null;
                                                        // confirm param from href
                                                        Matcher matcher = hrefPattern.matcher(dataBody);
                                                        // The loop keeps the last match, not the first.
                                                        while (matcher.find())
                                                                confirmParam = matcher.group(1);
                                                        // If no href carries the token, any "confirm=" in
                                                        // the body is accepted.
                                                        if (TextUtils.isEmpty(confirmParam)) {
                                                                // confirm param
                                                                matcher = Pattern.compile("confirm=([0-9A-Za-z_]+)").matcher(dataBody);
                                                                while (matcher.find())
                                                                        confirmParam = matcher.group(1);
                                                        }
                                                        if (!TextUtils.isEmpty(confirmParam)) {
                                                                // The first response is closed before the second
                                                                // request is opened on the confirm URL. The second
                                                                // request's referer is derived from the first
                                                                // response.
                                                                DownloadUtils.closeResponse(response);
                                                                // A cancel seen between the two requests stops the
                                                                // work before the second request.
                                                                if (refReference != null && refReference.get() != null && refReference.get().isCanceled())
                                                                        return null;
                                                                response = DownloadUtils.request(null, new StringBuilder(), link + "&confirm=" + confirmParam, triedRange, response.getLocation(referer), null, null, null, currentUrl, null, null, 60000, "bytes=0-", DownloadUtils.threadCount, false, null, null, refReference);
                                                                if (response.isSuccessful()) {
                                                                        if (!DownloadUtils.normalizeContentType(response.getHeader("Content-Type")).contains("text/html")) {
                                                                                String dataBody1 = DownloadUtils.readBody(response, false, false);
                                                                                // Each out-builder is cleared before it is filled,
                                                                                // so no text left by the caller remains.
                                                                                newUrl.setLength(0);
                                                                                newUrl.append(dataBody1);
                                                                                if (suggestedName != null) {
                                                                                        suggestedName.setLength(0);
                                                                                        suggestedName.append(link);
                                                                                }
                                                                                contentType.setLength(0);
                                                                                contentType.append(response.getLocation(null));
                                                                                return response;
                                                                        } else if (!decrypted)
                                                                                return DownloadUtils.resolveDriveLink(true, downloadTask, newUrl, suggestedName, contentType, triedRange, currentUrl, refReference, urls);
                                                                } else if (!decrypted)
                                                                        return DownloadUtils.resolveDriveLink(true, downloadTask, newUrl, suggestedName, contentType, triedRange, currentUrl, refReference, urls);
                                                        } else if (!decrypted)
                                                                return DownloadUtils.resolveDriveLink(true, downloadTask, newUrl, suggestedName, contentType, triedRange, currentUrl, refReference, urls);
                                                } else {
                                                        String dataBody = DownloadUtils.readBody(response, false, false);
                                                        newUrl.setLength(0);
                                                        newUrl.append(dataBody);
                                                        if (suggestedName != null) {
                                                                suggestedName.setLength(0);
                                                                suggestedName.append(link);
                                                        }
                                                        contentType.setLength(0);
                                                        contentType.append(response.getLocation(null));
                                                        return response;
                                                }
                                        }
                                } catch (Throwable ignored) {
                                } finally {
                                        DownloadUtils.closeResponse(response);
                                }
                        }
                }
                return null;
        }

        public static void resetCaches(Context context) {
                // must reset cached values
                legacyPathCache = null;
                emulatedPathCache = null;
                clearLegacyCache(context, true);
                clearEmulatedCache(context, true);
                clearPrefsCache(context, true);
                clearPairCache();
        }

        public static boolean isHelpPage(String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                return (DownloadUtils.hostEquals(host, "helpsite.example") || DownloadUtils.hostEndsWith(host, ".helpsite.example")) && (DownloadUtils.pathMatches(uri.getPath(), "/idmp/faq") || DownloadUtils.pathMatches(uri.getPath(), "/contact"));
        }

        public static boolean hasSubtitleUri(String line) {
                // Spaces are removed and case folded, so "type = subtitles" matches. The '=', ':'
                // and '|' separators are accepted, the same set as languagePattern.
                String uri2 = line.replace(" ", "").toUpperCase();
                return (uri2.contains("TYPE=SUBTITLES") || uri2.contains("TYPE:SUBTITLES") || uri2.contains("TYPE|SUBTITLES")) && uri2.contains("URI");
        }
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

    public static final LockedMap<String, StringPair> urlPairs = new LockedMap<>();

    public static Boolean abmFlag = null;
    public static Long abmLastUpdate = null;
    public static Long appLastUpdate = null;
    public static Map<String, List<ScriptRule>> cookieMap;
    public static String dbFrl = null;
    public static String cpJce = null;

    public static void updateAuthenticator() {
        try {
            final PreferenceStore2<Object, Object> downloadManager = DownloadUtils.getDownloadManager(DownloadUtils.getAppContext());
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
            if (!info.isTorrent()) {
                return;
            }

            // A parse error leaves info untouched. Otherwise the parsed name and hex info-hash are
            // written to it. Failures of any kind are swallowed.
            error_code error = new error_code();
            add_torrent_params retVal = add_torrent_params.parse_magnet_uri(info.getUrl(), error);

            if (error.value() != 0) {
                return;
            }

            info.setFileName(retVal.getName());
            info.getTorrent().setHash(retVal.getInfo_hash().to_hex());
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
                        UrlMatcher matcher = new UrlMatcher(text);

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
                                link = titleList.get(0).getKey();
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

            info.setFileName(retVal.getName());
            info.getTorrent().setHash(retVal.getInfo_hash().to_hex());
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
            fileName = DownloadUtils.getFileNameFromUrl(info.getUrl());
        } catch (Throwable ignored) {}

        // The current file name is kept when none can be derived from the URL.
        if (!DownloadUtils.isEmpty(fileName)) {
            info.setCookies(fileName);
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

                        final int fd = resolvedUri.openFd("rw");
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
        final PreferenceStore2<Object, Object> downloadManager = DownloadUtils.getDownloadManager(activity);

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
                if (DownloadUtils.matchesEntry(normalizedUrl, host, rootDomain, customHost.getKey(), customHost.getValue())) {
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
            sharingIntent.setType(DownloadUtils.getMimeType(DownloadFile.getFilePath(context, fileName.getUri()), "image/jpeg"));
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
    /**
     * This value is passed as the connection count to fetchResponse in isDownloadable.
     */
    public static int connectionCount = 8;

    public static final Pattern URL_PATTERN = Pattern
            .compile("(?i)((?:http|https)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
    public static final AtomicBoolean ENABLED = new AtomicBoolean(true);
    public static final AtomicInteger COUNTER = new AtomicInteger(0);

    public static boolean isToday(long date) {
        // Both dates are compared by year and day of year in the default time zone.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date);
        int year1 = cal.get(Calendar.YEAR);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTimeInMillis(System.currentTimeMillis());
        int year2 = cal.get(Calendar.YEAR);
        int day2 = cal.get(Calendar.DAY_OF_YEAR);
        return (year1 == year2 && day1 == day2);
    }

    public static boolean isKissAnimeUrl(String extractUrl) {
        try {
            String referrer = extractHost(extractUrl);
            if (TextUtils.isEmpty(referrer))
                return false;
            Map<String, String> rules = kissAnimeRules;
            // With no rules loaded, the result falls back to a hard-coded host test. Otherwise the
            // URL must match one rule entry.
            if (rules.size() == 0)
                return referrer.equals("kissanime.ru") || referrer.contains(".kissanime.ru");
            String matchUrl = getMatchUrl(extractUrl);
            String rootDomain = getRootDomain(referrer);
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                if (matchesRule(matchUrl, referrer, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empty or null keys are ignored, so the map never holds an empty key.
     */
    public static void setAudioRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            audioRanks.put(key, rank);
    }

    public static void shareFile(Context context, DownloadInfo task) throws Exception {
        StorageFile input = new StorageFile(task.getFolder(), task.getFileName());
        // Throws with the display name quoted when the file is missing, before any intent is
        // built.
        if (!input.exists())
            throw new Exception(context.getString(R.string.file_not_found, "\"" + task.getFileName() + "\""));
        Uri outputFileUri = input.getUri();
        String type = getMimeType(resolveMimeType(context, outputFileUri), task.getContentType());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (!isEmptyText(type))
            shareIntent.setType(type);
        else
            shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "Checkout " + task.getFileName());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout " + task.getFileName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. The grant
            // flags let the receiving app open the file URI.
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static void shareFiles(Context context, Collection<DownloadInfo> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        // Files whose URI is null are skipped. The intent can therefore carry fewer streams than
        // the collection had, possibly none.
        for (DownloadInfo file : files) {
            Uri uri = new StorageFile(file.getFolder(), file.getFileName()).getUri();
            if (uri != null)
                uris.add(uri);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "Checkout these files");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout these files");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static void shareText(Activity activity, String subject, String text) {
        shareTextWithFlag(activity, subject, text, false);
    }

    public static void shareUrl(Context context, String type, String subject, String url) throws Exception {
        StorageFile input = new StorageFile(url);
        if (!input.exists())
            throw new Exception(context.getString(R.string.file_not_found, "\"" + url + "\""));
        Uri outputFileUri = input.getUri();
        String mimeType = resolveMimeType(context, outputFileUri);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (!isEmptyText(mimeType))
            shareIntent.setType(mimeType);
        else
            shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, type);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, type);
        // The text extra is added only when subject is non-empty.
        if (!isEmptyText(subject))
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static void shareUrls(Context context, String type, String subject, Collection<String> urls) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String url : urls) {
            // Paths whose URI is null are skipped rather than failing the whole share.
            Uri uri = new StorageFile(url).getUri();
            if (uri != null)
                uris.add(uri);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE, type);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, type);
        if (!isEmptyText(subject))
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    public static final Map<String, Integer> videoRanks = new HashMap<>();

    public static void setVideoRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            videoRanks.put(key, rank);
    }

    public static boolean isSocialUrl(String domain, AtomicBoolean isYoutube) {
        try {
            if (TextUtils.isEmpty(domain))
                return false;
            // Trailing dots are trimmed first, so a fully qualified "youtube.com." still matches.
            String ret = trimEnd(extractDomain(domain), ".");
            if (ret.equals("youtube.com") || ret.endsWith(".youtube.com") || ret.equals("youtu.be")) {
                if (isYoutube != null)
                    isYoutube.set(true);
                return true;
            }
            // isYoutube is reset before the other checks. On empty input or an exception it is
            // left unchanged.
            if (isYoutube != null)
                isYoutube.set(false);
            if (ret.equals("facebook.com") || ret.endsWith(".facebook.com")
                    || ret.equals("instagram.com") || ret.endsWith(".instagram.com")
                    || ret.equals("fb.watch")) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setUserAgent(URL url, HttpRequest.Builder builder, String userAgent) {
        // When the agent is to be skipped, any existing User-agent header is removed from the
        // builder.
        if (!shouldSkipUserAgent(userAgent)) {
            String host = url.getHost().toLowerCase();
            // For this host the builder is left unchanged: no agent is added and none is removed.
            if (host.equals("linksnappy.com") || host.endsWith(".linksnappy.com"))
                return;
            builder.addHeader("User-agent", userAgent);
        } else
            builder.removeHeader("User-agent");
    }

    public static void setUserAgent(HttpURLConnection conn, String userAgent) {
        if (!shouldSkipUserAgent(userAgent)) {
            URL url = conn.getURL();
            // The host is lowercased so the comparison ignores case.
            String host = url.getHost().toLowerCase();
            if (host.equals("linksnappy.com") || host.endsWith(".linksnappy.com"))
                return;
            conn.setRequestProperty("User-agent", userAgent);
        }
    }

    public static final Map<String, Integer> subRanks = new HashMap<>();

    public static void setSubRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            subRanks.put(key, rank);
    }

    public static String joinFloats(Collection<Float> input) {
        Iterator<Float> iterator = input.iterator();
        if (!iterator.hasNext())
            return "";
        StringBuilder builder = new StringBuilder();
        // Locale.ROOT keeps '.' as the decimal separator on every device locale, so [1.5f, 2f]
        // gives "1.50,2.00".
        builder.append(String.format(Locale.ROOT, "%.2f", iterator.next()));
        while (iterator.hasNext()) {
            builder.append(",");
            builder.append(String.format(Locale.ROOT, "%.2f", iterator.next()));
        }
        return builder.toString();
    }

    public static final Map<String, Integer> otherRanks = new HashMap<>();

    public static void setOtherRank(String key, int rank) {
        if (!TextUtils.isEmpty(key))
            otherRanks.put(key, rank);
    }

    public static void updateTorrentFlags(TorrentHandle th, torrent_flags_t flagsToDisable, torrent_flags_t flagsToEnable) {
        // Flags are cleared before they are set, so a flag present in both arguments ends up
        // enabled.
        th.unsetFlags(flagsToDisable);
        th.setFlags(flagsToEnable);
    }

    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled);
    }

    public static boolean isThisWeek(long date) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date);
        int year1 = cal.get(Calendar.YEAR);
        int week1 = cal.get(Calendar.WEEK_OF_YEAR);
        cal.setTimeInMillis(System.currentTimeMillis());
        int year2 = cal.get(Calendar.YEAR);
        int week2 = cal.get(Calendar.WEEK_OF_YEAR);
        return (year1 == year2 && week1 >= week2);
    }

    public static boolean isMxPlayerUrl(String psResponse) {
        try {
            // Empty input and any exception both give false.
            if (TextUtils.isEmpty(psResponse)) {
                return false;
            } else {
                String domain = DownloadUtils.extractDomain(psResponse);
                return domain.equals("mxplayer.in") || domain.endsWith(".mxplayer.in");
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static byte[] copyBytes(byte[] from, int offset, int bytesToRead) {
        // A negative count means copy from offset to the end. With a 10-byte array and offset 4,
        // that is 6 bytes.
        if (bytesToRead < 0)
            bytesToRead = from.length - offset;
        byte[] ret = new byte[bytesToRead];
        System.arraycopy(from, offset, ret, 0, bytesToRead);
        return ret;

    }

    public static boolean isSizeInRange(double leastSize, String leastUnit, double maxSize, String maxUnit, long size) {
        // A unit ending in "KB" means 1024 bytes, and any other unit means 1024 * 1024. For
        // example, 1.5 "KB" is a bound of 1536 bytes.
        long leastSizeInBytes = endsWithIgnoreCase(leastUnit, "KB") ? 1024L : 1024L * 1024L;
        long maxSizeInBytes = endsWithIgnoreCase(maxUnit, "KB") ? 1024L : 1024L * 1024L;
        // A bound of zero or less is ignored. With both ignored, every size is in range.
        if (leastSize > 0 && maxSize > 0)
            return size >= (leastSize * leastSizeInBytes) && size <= (maxSize * maxSizeInBytes);
        else if (leastSize > 0)
            return size >= (leastSize * leastSizeInBytes);
        else if (maxSize > 0)
            return size <= (maxSize * maxSizeInBytes);
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    public static String normalizeUrl(String url, boolean guessUrl, String query) {
        url = url.trim();
        boolean originalSpaces = url.indexOf(' ') != -1;
        Matcher matcher = URL_PATTERN.matcher(url);
        // Only a URL that already has a scheme, such as http, data: or user:pass@, is repaired
        // here. The scheme is lowercased, and spaces become %20 only if the result still matches
        // WEB_URL.
        if (matcher.matches()) {
            String protocol = matcher.group(1);
            String lcProtocol = protocol.toLowerCase();
            if (!lcProtocol.equals(protocol)) {
                url = lcProtocol + matcher.group(2);
            }
            if (originalSpaces && Patterns.WEB_URL.matcher(url).matches()) {
                url = url.replace(" ", "%20");
            }
            return url;
        } else if (!originalSpaces && Patterns.WEB_URL.matcher(url).matches()) {
            return URLUtil.guessUrl(url);
        } else if (guessUrl) {
            // The whole input is substituted into query at the "%s" placeholder.
            return URLUtil.composeSearchUrl(url, query, "%s");
        } else {
            return "";
        }
    }

    public static boolean hasMediaExtension(String fileName) {
        int idx = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (idx != -1) {
            String fileExtension = fileName.substring(idx + 1).trim().toLowerCase();
            return isMediaExtension(fileExtension);
        }
        return false;
    }

    public static TreeMap<Integer, Float> parseFloatMap(String input) {
        // Empty or null input gives null, not an empty map.
        if (TextUtils.isEmpty(input))
            return null;
        // The -1 limit keeps trailing empty fields, so "1.5,,2," gives keys 0 to 3, with the empty
        // fields parsed with a 0f fallback.
        String[] fields = input.split(",", -1);
        TreeMap<Integer, Float> map = new TreeMap<>();
        for (int i = 0; i < fields.length; i++)
            map.put(i, parseFloatValue(fields[i], 0f));
        return map;
    }

    /**
     * Splits url at the first '?'. pureURL is always cleared and refilled with the part before it,
     * or with the whole url when there is no query.
     */
    public static Map<String, LinkedHashSet<String>> parseQuery(String url, StringBuilder pureURL) {
        if (!url.contains("?")) {
            pureURL.setLength(0);
            pureURL.append(url);
            return new HashMap<>();
        }
        // LinkedHashMap keeps parameters in URL order. The no-'?' path above returns an empty map.
        Map<String, LinkedHashSet<String>> query_pairs = new LinkedHashMap<>();
        pureURL.setLength(0);
        pureURL.append(url.substring(0, url.indexOf('?')));
        String[] pairs = url.substring(url.indexOf('?') + 1).split("&");
        for (String param : pairs) {
            try {
                int idxEq = param.indexOf("=");
                // A parameter with no '=' or with '=' first is kept whole and not URL-decoded, so
                // "=x" becomes the key "=x".
                String key = idxEq > 0 ? URLDecoder.decode(param.substring(0, idxEq), "UTF-8") : param;
                String val = idxEq > 0 && param.length() > idxEq + 1 ? URLDecoder.decode(param.substring(idxEq + 1), "UTF-8") : "";
                try {
                    String keyLowerCase = key.toLowerCase();
                    // Recovers pairs whose '=' stayed encoded. The raw parameter "a%3Db" has no
                    // '=', so it becomes key "a" and value "b".
                    int idx = keyLowerCase.indexOf("%3d");
                    if (isEmptyText(val) && idx != -1) {
                        val = key.substring(idx + 3);
                        key = key.substring(0, idx);
                    }
                } catch (Exception ignored) {
                }
                // Values are kept in a LinkedHashSet per key, so a repeated "k=v" is stored once
                // and order of first appearance is kept.
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedHashSet<>());
                }
                LinkedHashSet<String> values = query_pairs.get(key);
                values.add(val);
            } catch (Exception ignored) {
            }
        }
        if (url.contains("googlevideo.com")) {
            try {
                query_pairs.remove("rn");
                query_pairs.remove("rbuf");
            } catch (Exception ignored) {
            }
        }
        return query_pairs;
    }

    /**
     * Any Throwable gives false. The response is closed in the finally block on every path.
     */
    public static boolean isDownloadable(Context context, StringBuilder url) {
        String proxyName = "";
        // An empty builder is rejected before any network request.
        if (isEmptyBuilder(url)) {
            return false;
        }
        HttpResponse response = null;
        String userAgent = "";
        try {
            userAgent = getUserAgentString(url.toString());
        } catch (Throwable ignored) {
        }
        ProxyConfig proxyConfig = null;
        try {
            try {
                proxyConfig = loadProxy(url.toString());
                if (proxyConfig != null)
                    proxyName = proxyConfig.getName();
            } catch (Exception ignored) {
            }
            final String defaultUserAgent = getUserAgentFor(context);
            final String originalURL = url.toString();
            final StringBuilder pageContent = new StringBuilder();
            AtomicInteger statusCode = new AtomicInteger(0);
            response = fetchResponse(null, pageContent, url.toString(), getSettings(context, false).getCookieFile(), userAgent,
                    proxyName, proxyConfig != null ? proxyConfig.getHost() : null, proxyConfig != null ? proxyConfig.getPort() : null,
                    defaultUserAgent, null, originalURL, 13000, "bytes=0-", connectionCount, false, new AtomicBoolean(false),
                    null, null);
            if (response != null) {
                String contentType = guessMimeType(fileNameOf(pageContent, response.getUrl(), response.getHeaders()), response, getContentTypeHeader(response,
                        isChunked(response, statusCode.get() == 206)));
                // An HTML content type counts as a page, not a download.
                if (!isEmptyText(contentType) && contentType.contains("text/html"))
                    return false;
                else if (statusCode.get() == 200 || statusCode.get() == 206) {
                    if (pageContent.length() > 0) {
                        url.setLength(0);
                        url.append(pageContent);
                    }

                    final String resolvedName = guessFileName(fileNameOf(pageContent, response.getUrl(), response.getHeaders()),
                            response.getHeader("Content-Disposition"), contentType, null);
                    final int idx = resolvedName.lastIndexOf('.');
                    if (idx >= 0 && idx < resolvedName.length() - 2) {
                        final String extension = resolvedName.substring(idx + 1);
                        final boolean elem = getSettingsFor(context).isMediaExtension(extension);
                        return !elem;
                    }
                    // no usable extension to check
                    return true;
                } else
                    return false;
            }
        } catch (Throwable e) {
            return false;
        } finally {
            closeResponse(response);
        }
        return false;
    }

    /**
     * Null in gives null out. The result is a sorted copy of the values, and the map itself is not
     * reordered.
     */
    public static List<DownloadTask3> sortedTasks(Map<String, DownloadTask3> tasks) {
        if (tasks == null)
            return null;
        List<DownloadTask3> tasksList = new ArrayList<>(tasks.values());
        Collections.sort(tasksList, new TaskOrderComparator());
        return tasksList;
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static void showError(Context context, final Throwable t) {
        String message = t instanceof ShowableException ? ((ShowableException) t).getDisplayMessage() : t.getMessage();
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, CharSequence text, int length) {
        AtomicBoolean notSystemToast = new AtomicBoolean(false);
        // Null or empty text is replaced by the generic unknown-error string so the toast is never
        // blank.
        if (text == null || text.length() == 0)
            text = storageContext(context, getCachedContext()).getString(R.string.unknown_error);
        int color = getToastColor(context, notSystemToast);
        boolean isDark = notSystemToast.get();
        showToastInternal(context, color, text, length, isDark);
    }

    public static void showToastApp(Context context, CharSequence text, int length) {
        AtomicBoolean notSystemToast = new AtomicBoolean(false);
        int color = getAppToastColor(context, notSystemToast);
        boolean isDark = notSystemToast.get();
        showToastInternal(context, color, text, length, isDark);
    }

    public static void showToastInternal(Context context, int color, CharSequence text, int length, boolean isDark) {
        // Black text is used only on a dark background when the color source reported a non-system
        // toast. Otherwise the text is white.
        int textColor = isDark && isDarkColor(color) ? Color.BLACK : Color.WHITE;
        if (length == 0)
            length = 0;
        else
            length = 1;
        // The application context is used when one is available, so the posted task does not hold
        // on to the caller's context.
        if (context == null)
            context = getCachedContext();
        else if (context.getApplicationContext() != null)
            context = context.getApplicationContext();
        final Context fContext = context;
        final CharSequence fText = text;
        final int fColor = textColor;
        final int fLength = length;
        // Toasts are shown on the main thread. The background color and the chosen text color are
        // both passed along.
        UiThreadRunner.getInstance().runOnMainThread(() -> showToastNow(fContext, fText, color, fColor, fLength));
    }

    public static void showLongToast(Context context, CharSequence text) {
        showToastApp(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Captures the quoted value of a LANGUAGE attribute, with an optional leading comma. The class
     * [:|=] also accepts a literal '|'.
     */
    public static Pattern LANGUAGE_PATTERN = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the segment duration in seconds. "#EXTINF:9.009," yields "9.009".
     */
    public static Pattern DURATION_PATTERN = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");

    public static final Map<String, String> kissAnimeRules = new HashMap<>();
    public static final Map<String, Integer> audioRanks = new HashMap<>();
    public static final Map<String, String> nineAnimeRules = new HashMap<>();

    public static boolean isNineAnimeUrl(String origURL) {
        try {
            if (TextUtils.isEmpty(origURL))
                return false;
            String referrer = extractHost(origURL);
            if (TextUtils.isEmpty(referrer))
                return false;
            Map<String, String> rules = nineAnimeRules;
            // Same fallback as above: with no rules loaded, only the hard-coded host and its
            // subdomains match.
            if (rules.size() == 0)
                return referrer.equals("9anime.to") || referrer.endsWith(".9anime.to");
            String matchUrl = getMatchUrl(origURL);
            String rootDomain = getRootDomain(referrer);
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                if (matchesRule(matchUrl, referrer, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int blendColor(int foregroundColor, float transparency, float transparencyFactor) {
        double alpha = Color.alpha(foregroundColor) * transparency;
        int foregroundColorAlpha = foregroundColor;
        if (alpha == 0.0 || transparency < 0 || foregroundColorAlpha == Color.BLACK)
            return blendFallback(Color.WHITE, foregroundColor, transparencyFactor);
        return Color.argb((int) alpha, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor));
    }

    public static final Set<String> FOLDER_NAMES = new HashSet<>(Arrays.asList(".hidden", "General", "Compressed", "Documents",
            "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));

    public static Long cachedLongValue = null;
    public static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * BASE64_PATTERN allows line breaks and up to two trailing '='. EXTINF_PATTERN accepts ':',
     * '|' or '=' after the tag and captures the number, e.g. "#EXTINF:10.5," gives "10.5".
     */
    public static Pattern
            BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/\\r\\n]+={0,2}$");

    /**
     * While hostMap, pairRules, instagramRules and logRules are empty, the matching methods fall
     * back to their built-in checks. Once a map has entries, only those entries apply.
     */
    public static final Map<String, String> hostMap = new HashMap<>();
    public static final Map<String, Map<String, String>> categoryRules = new HashMap<>();
    public static final Map<String, Integer> counts = new HashMap<>();
    public static final Set<String> stringSetA = new HashSet<>(), stringSetB = new HashSet<>();
    public static final Map<String, StringPair> pairRules = new HashMap<>();
    public static final Map<String, String> instagramRules = new HashMap<>(), logRules = new HashMap<>();

    /**
     * fileExt keeps the dot and is compared ignoring case. A name without a dot matches only an
     * empty ext. For example, "clip (1).MP4" with ext ".mp4" and baseFoo "clip (" is added.
     */
    public static boolean addMatchingFile(String ext, String baseName, String baseFoo, Set<String> files, File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        String fileExt;
        if (index != -1) {
            fileExt = name.substring(index);
            name = name.substring(0, index);
        } else {
            fileExt = "";
        }
        if (ext.equalsIgnoreCase(fileExt) && (name.equals(baseName) || name.startsWith(baseFoo)))
            files.add(DownloadUtils.getFileKey(file.getName()));
        return false;
    }

    public static boolean isDefaultFolder(Context context, String path, boolean comingFromFileDownload) {
        if (TextUtils.isEmpty(path)) return true;
        // && binds tighter than ||, so comingFromFileDownload alone returns false, as does having
        // both the default path set and the SD card allowed.
        if (getSettings(context).isDefaultPathSet() && getSettings(context).isSdCardAllowed() || comingFromFileDownload)
            return false;
        String defaultPath = TextUtils.isEmpty(getSettings(context).getDownloadPath()) ?
                getDefaultPath() : getSettings(context).getDownloadPath();
        // Exact string comparison, so a trailing slash stops a match. The stored download path is
        // used unless it is empty.
        return path.equals(defaultPath)
                || path.equals(defaultPath + "/General")
                || path.equals(defaultPath + "/Others");
    }

    /**
     * Returns b's depth minus a's depth, counting segments after trimming slashes. For example, a
     * "x/y" (2) and b "x" (1) give -1, so deeper paths sort first. A null a gives -1. An empty or
     * all-slash path counts as depth 1.
     */
    public static int compareDepth(String a, String b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        int lc = 0, rc = 0;
        try {
            String[] parts = trim(a, "/").split("/");
            lc = parts.length;
            parts = trim(b, "/").split("/");
            rc = parts.length;
        } catch (Exception ignored) {

        }
        return rc - lc;
    }

    public static boolean startsWith(String name, DownloadFile item) {
        return item.getName().startsWith(name);
    }

    /**
     * Uses Integer.parseInt, so decimal input such as "3.5" gives 0.
     */
    public static int toInt(String doubleStr) {
        return toIntOrDefault(doubleStr, 0);
    }

    public static long toLong(String doubleStr) {
        return toLongOrDefault(doubleStr, 0L);
    }

    /**
     * Parses toString() of any object. Null, surrounding spaces or bad input give defValue.
     */
    public static long toLongOrDefault(Object longStr, long defValue) {
        if (longStr == null) return defValue;
        try {
            return Long.parseLong(longStr.toString());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Float.parseFloat trims whitespace, unlike the integer and long parsers here.
     */
    public static float toFloat(String doubleStr, float defValue) {
        if (doubleStr == null) return defValue;
        try {
            return Float.parseFloat(doubleStr);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static double toDouble(String doubleStr) {
        return toDoubleOrDefault(doubleStr, 0.0d);
    }

    public static double toDoubleOrDefault(Object doubleStr, double defValue) {
        if (doubleStr == null) return defValue;
        try {
            return Double.parseDouble(doubleStr.toString());
        } catch (Exception e) {
            return defValue;
        }
    }

    // Removes the given characters (or whitespace when chars is null) from both ends
    public static String trim(String str, String chars) {
        // Null and empty strings are returned as they are. An empty chars string leaves the text
        // unchanged.
        if (isNullOrEmpty(str)) return str;
        return stripEnd(stripStart(str, chars), chars);
    }

    /**
     * chars is a set of characters, not a sequence: stripStart("//a/", "/") gives "a/".
     */
    public static String stripStart(String str, String chars) {
        if (str != null) {
            int length = str.length();
            if (length != 0) {
                int start = 0;
                if (chars == null) {
                    while (start != length && Character.isWhitespace(str.charAt(start))) start++;
                } else {
                    if (chars.length() == 0) return str;
                    while (start != length && chars.indexOf(str.charAt(start)) != -1) start++;
                }
                str = str.substring(start);
            }
        }
        return str;
    }

    public static String stripEnd(String str, String chars) {
        if (str != null) {
            int end = str.length();
            if (end != 0) {
                if (chars == null) {
                    while (end != 0 && Character.isWhitespace(str.charAt(end - 1))) end--;
                } else {
                    if (chars.length() == 0) return str;
                    while (end != 0 && chars.indexOf(str.charAt(end - 1)) != -1) end--;
                }
                str = str.substring(0, end);
            }
        }
        return str;
    }

    /**
     * Null or empty lines count as resource logs. Any failure reports false.
     */
    public static boolean isResourceLog(String line) {
        try {
            if (TextUtils.isEmpty(line)) return true;
            if (logRules.size() == 0) {
                return line.contains(" W ResourceType: For resource ")
                        || line.contains("): For resource ");
            }
            for (Map.Entry<String, String> entry : logRules.entrySet()) {
                if (DownloadUtils.matchesPattern(line, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * With no pair rules loaded, only the first url with a non-empty host is checked, because the
     * return is inside the loop. With rules loaded, every url is tried. On the first match the
     * builder's contents are replaced with a value taken from the matching pair.
     */
    public static boolean isAccountsUrl(StringBuilder fileNameBuilder, String... urls) {
        try {
            if (urls == null || urls.length == 0) return false;
            for (String url : urls) {
                if (url == null) continue;
                String host = getHost(url);
                if (TextUtils.isEmpty(host)) continue;
                String rootDomain = getRootDomain(host);

                if (pairRules.size() == 0) {
                    return rootDomain.endsWith("accounts.google")
                            || rootDomain.endsWith("accounts.youtube");
                }

                // Only the url given to matchesRule is normalized. The host and root domain still
                // come from the raw url.
                url = normalizeUrl(url);
                for (Map.Entry<String, StringPair> entry : pairRules.entrySet()) {
                    if (DownloadUtils.matchesRule(url, host, rootDomain, entry.getKey(), entry.getValue().getKey())) {
                        if (fileNameBuilder != null) {
                            fileNameBuilder.setLength(0);
                            fileNameBuilder.append(entry.getValue().getValue());
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * A null host throws inside the try, so the method returns false. The first host check applies
     * whether or not hostMap is loaded.
     */
    public static boolean isOpenLoadUrl(String url, String host) {
        try {
            if (host.equals("lens.google.com")) return true;
            if (hostMap.size() == 0) {
                return host.equals("oload.stream")
                        || host.equals("oload.fun")
                        || host.equals("oload.info")
                        || host.equals("oload.download")
                        || host.equals("openload.fun")
                        || host.equals("openload.co")
                        || host.equals("startv.com.tr")
                        || host.equals("yuudrive.me")
                        ||  host.equals("accounts.google.com");
            }

            url = normalizeUrl(url);
            String rootDomain = getRootDomain(host);

            for (Map.Entry<String, String> entry : hostMap.entrySet()) {
                if (DownloadUtils.matchesRule(url, host, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    public static boolean isInstagramUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) return false;
            String host = getHost(url);
            if (TextUtils.isEmpty(host)) return false;
            if (instagramRules.size() == 0) {
                // The subdomain suffix includes the dot, so a host that merely ends in the same
                // letters does not match.
                return host.equals("instagram.com")
                        || host.endsWith(".instagram.com");
            }
            url = normalizeUrl(url);
            String rootDomain = getRootDomain(host);
            for (Map.Entry<String, String> entry : instagramRules.entrySet()) {
                if (DownloadUtils.matchesRule(url, host, rootDomain, entry.getKey(), entry.getValue()))
                    return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * The map is cleared first, so null input, a null parse result or a thrown error all leave it
     * empty. An empty JSON object stores a single "EMPTY" entry instead, so the map is non-empty
     * after loading an empty object, unlike after a null or failed load.
     */
    public static void loadCategoryRules(JsonHelper helper, String raw) {
        try {
            categoryRules.clear();
            if (raw == null) return;
            Type type = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            Map<String, Map<String, String>> rules = helper.fromJson(raw, type);
            if (rules == null) return;
            if (rules.size() == 0) {
                categoryRules.put("EMPTY", new HashMap<String, String>(0));
                return;
            }
            categoryRules.putAll(rules);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Cleared before parsing, so null input or a failed parse leaves no counts.
     */
    public static void loadCountMap(JsonHelper helper, String raw) {
        try {
            counts.clear();
            if (raw == null) return;
            Type entityType = new TypeToken<Map<String, Integer>>() {
            }.getType();
            Map<String, Integer> caches = helper.fromJson(raw, entityType);
            if (caches == null) return;
            counts.putAll(caches);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Cleared before parsing, so null input or a failed parse leaves the set empty.
     */
    public static void loadStringSetA(JsonHelper helper, String raw) {
        try {
            stringSetA.clear();
            if (raw == null) return;
            Type entityType = new TypeToken<Set<String>>() {
            }.getType();
            Set<String> set = helper.fromJson(raw, entityType);
            if (set == null) return;
            stringSetA.addAll(set);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Cleared before parsing, so null input or a failed parse leaves the set empty.
     */
    public static void loadStringSetB(JsonHelper helper, String raw) {
        try {
            stringSetB.clear();
            if (raw == null) return;
            Type entityType = new TypeToken<Set<String>>() {
            }.getType();
            Set<String> set = helper.fromJson(raw, entityType);
            if (set == null) return;
            stringSetB.addAll(set);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void showMessage(Context context, CharSequence msg) {
        showToast(context, msg, 1);
    }

    public static void openUrl(Activity context, String url, int dlType, String mimeType, String referer, String cookie, String userAgent,
                               Map<String, String> headers, String title, String message, boolean isAudio) {
        try {
            // An octet-stream type is treated as video/mp4 before the preferred app is looked up
            // and the intent type is picked.
            if (!isNullOrEmpty(mimeType) && mimeType.equalsIgnoreCase("application/octet-stream"))
                mimeType = "video/mp4";

            if (headers != null) {
                // Existing keys win, but the check is case-sensitive, so a caller's "referer" does
                // not stop "Referer" being added. Origin is only added together with Referer.
                if (!TextUtils.isEmpty(referer) && !headers.containsKey("Referer")) {
                    headers.put("Referer", referer);
                    headers.put("Origin", getOrigin(referer));
                }
                if (!TextUtils.isEmpty(cookie) && !headers.containsKey("Cookie"))
                    headers.put("Cookie", cookie);
                if (!isUnsetUserAgent(userAgent) && !headers.containsKey("User-agent"))
                    headers.put("User-agent", userAgent);
            } else {
                headers = new HashMap<>();
                if (!TextUtils.isEmpty(referer)) {
                    headers.put("Referer", referer);
                    headers.put("Origin", getOrigin(referer));
                }
                if (!TextUtils.isEmpty(cookie)) headers.put("Cookie", cookie);
                if (!isUnsetUserAgent(userAgent)) headers.put("User-agent", userAgent);
            }

            String[] headersArray = null;
            Bundle extras = null;
            // Entries with empty keys, null values, Range or Accept-Encoding (compared ignoring
            // case) are left out of both the array and the bundle. The array alternates key and
            // value, e.g. {"Referer", "r", "Cookie", "c"}.
            if (headers.size() > 0) {
                List<String> value = new ArrayList<>(headers.size() * 2);
                extras = new Bundle();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null
                            || "Range".equalsIgnoreCase(entry.getKey())
                            || "Accept-Encoding".equalsIgnoreCase(entry.getKey()))
                        continue;
                    value.add(entry.getKey());
                    value.add(entry.getValue());
                    extras.putString(entry.getKey(), entry.getValue());
                }

                headersArray = value.toArray(new String[0]);
            }

            // Any failure while launching the preferred app is swallowed, and the code falls
            // through to the chooser.
            try {
                // Try open url with preferred app
                String preferredApp = getSettings(context).getPreferredApp(dlType, mimeType);
                if (!TextUtils.isEmpty(preferredApp)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri parsedUri = Uri.parse(url);
                    if (!TextUtils.isEmpty(mimeType)
                            && (mimeType.startsWith("audio/") || mimeType.startsWith("video/")))
                        intent.setDataAndType(parsedUri, mimeType);
                    else if (isAudio) intent.setDataAndType(parsedUri, "audio/mp3");
                    else intent.setDataAndType(parsedUri, "video/mp4");

                    if (headersArray != null && headersArray.length > 0)
                        intent.putExtra("headers", headersArray);

                    if (extras != null && extras.size() > 0)
                        intent.putExtra("android.media.intent.extra.HTTP_HEADERS", extras);

                    // "`~>" separates a package name from an activity class. Without it, the whole
                    // value is used as a package name.
                    if (preferredApp.contains("`~>")) {
                        String[] parts = preferredApp.split(Pattern.quote("`~>"));
                        intent.setComponent(new ComponentName(parts[0], parts[1]));
                    } else intent.setPackage(preferredApp);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }
            } catch (Throwable ignored) {
            }

            ArrayList<Intent> intents = buildViewIntents(context, url, mimeType,
                    headersArray, extras, isAudio);
            Intent intent;
            // The first intent becomes the chooser target, and the remaining ones are offered as
            // initial intents.
            if (intents != null && intents.size() > 0) {
                // Create chooser
                Intent firstIntent = intents.remove(0);
                intent = Intent.createChooser(firstIntent, title);

                // Set supplementary intents
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        intents.toArray(new Parcelable[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // If we cannot find any suitable app, then we should try launch intent only
                Uri parsedUri = Uri.parse(url);
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (!TextUtils.isEmpty(mimeType)
                        && (mimeType.startsWith("audio/") || mimeType.startsWith("video/")))
                    intent.setDataAndType(parsedUri, mimeType);
                else if (isAudio) intent.setDataAndType(parsedUri, "audio/mp3");
                else intent.setDataAndType(parsedUri, "video/mp4");
                if (headersArray != null && headersArray.length > 0)
                    intent.putExtra("headers", headersArray);
                if (extras != null && extras.size() > 0)
                    intent.putExtra("android.media.intent.extra.HTTP_HEADERS", extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent = Intent.createChooser(intent, title);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            showMessage(context, e.getMessage());
        }
    }

    public static ArrayList<Intent> buildViewIntents(Context context, String url, String mimeType,
                                                     String[] headers, Bundle extras, boolean isAudio) {
        try {
            Uri parsedUri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (!TextUtils.isEmpty(mimeType)
                    && (mimeType.startsWith("audio/") || mimeType.startsWith("video/")))
                intent.setDataAndType(parsedUri, mimeType);
            else if (isAudio) intent.setDataAndType(parsedUri, "audio/mp3");
            else intent.setDataAndType(parsedUri, "video/mp4");
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            ArrayList<Intent> intents = new ArrayList<>(resInfo.size());
            List<String> addedPackages = new ArrayList<>();
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                // At most one intent per package, skipping ignored packages, even when a package
                // resolves several activities.
                if (!isNullOrEmpty(packageName)
                        && !DownloadUtils.ignoredPackages.contains(packageName)
                        && !addedPackages.contains(packageName)) {
                    addedPackages.add(packageName);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(parsedUri, mimeType);
                    i.setPackage(packageName);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (headers != null && headers.length > 0)
                        i.putExtra("headers", headers);
                    if (extras != null && extras.size() > 0)
                        i.putExtra("android.media.intent.extra.HTTP_HEADERS", extras);
                    intents.add(i);
                }
            }
            addedPackages.clear();
            return intents;
        } catch (Throwable th) {
            // Any failure yields an empty list, which makes openUrl use its plain fallback intent.
            return new ArrayList<>(0);
        }
    }
	public static void openFile(DownloadFile file, Context context, Uri uri, String type, Callback<String> callbackHandler, String packageName) {
		Intent intent = null;
		// Openable files first try an intent resolved from the file's path. A generic ACTION_VIEW
		// from uri and type is built only when that gives null.
		if (file.isOpenable()) {
			intent = resolveIntent(context, buildUri(file.getPath(), uri));
		}
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			if (!isWildcardMime(type)) {
				// The install path runs only on Android 8.0 and later, and only when no
				// non-installer target is named. An empty packageName counts as the installer.
				if (type.equals("application/vnd.android.package-archive") && isPackageInstaller(packageName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Without the unknown-sources permission the user is sent to this app's
					// settings page, and nothing is opened in this call.
					if (!isUnknownSourcesAllowed(context)) {
						final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
						permissionIntent.setData(Uri.parse("package:" + context.getPackageName()));
						context.startActivity(permissionIntent);
						return;
					}
					intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
					intent.setDataAndType(uri, type);
					packageName = null;
				} else {
					intent.setDataAndType(uri, type);
				}
			} else {
				intent.setDataAndType(uri, "*/*");
			}
		}
		if (!TextUtils.isEmpty(packageName)) {
			// "package`~>class" targets a component, a plain value targets a package
			if (packageName.contains("`~>")) {
				final String[] parts = packageName.split(Pattern.quote("`~>"));
				intent.setComponent(new ComponentName(parts[0], parts[1]));
			} else {
				intent.setPackage(packageName);
			}
		}
		// NEW_TASK lets a non-Activity context start the activity. The grant flags give the
		// receiver read and write access to the uri.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			if (!TextUtils.isEmpty(packageName)) {
				callbackHandler.call(callbackHandler, null);
			} else {
				intent.setDataAndType(uri, "*/*");
				context.startActivity(intent);
			}
		}
	}

    /**
     * Expects decimal codes separated by single spaces, each cast to a char, e.g. "72 105" gives
     * "Hi". Bad input, including a double space, returns the exception message rather than null.
     */
    public static String fromCharCodes(Object codes) {
        try {
            StringBuilder sb = new StringBuilder();
            String[] s = codes.toString().split(" ");
            for (String c : s) sb.append((char) Integer.valueOf(c).intValue());
            return sb.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * False when either argument is null. Compares only the first start.length() characters,
     * ignoring case.
     */
    public static boolean startsWithIgnoreCase(CharSequence text, String start) {
        return text != null && start != null
                && text.length() >= start.length()
                && text.subSequence(0, start.length()).toString().equalsIgnoreCase(start);
    }

    /**
     * Both empty counts as a match, and exactly one empty does not. Both sides are lowercased with
     * the default locale.
     */
    public static boolean isPrefixMatch(String value, String prefix) {
        if (isNullOrEmpty(value) && isNullOrEmpty(prefix)) return true;
        if (isNullOrEmpty(value) || isNullOrEmpty(prefix)) return false;
        return value.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /**
     * True when all three are empty. False when value is empty or both prefixes are. Otherwise
     * either non-empty prefix may match, ignoring case.
     */
    public static boolean isAnyPrefixMatch(String value, String prefix1, String prefix2) {
        boolean nullOrEmpty = TextUtils.isEmpty(value);
        boolean prefix1Null = TextUtils.isEmpty(prefix1);
        boolean prefix2Null = TextUtils.isEmpty(prefix2);
        if (nullOrEmpty && prefix1Null && prefix2Null) return true;
        if (nullOrEmpty || (prefix1Null && prefix2Null)) return false;
        value = value.toLowerCase();
        if (!prefix1Null && value.startsWith(prefix1.toLowerCase())) return true;
        if (!prefix2Null && value.startsWith(prefix2.toLowerCase())) return true;
        return false;
    }

    public static int toIntOrDefault(Object intStr, int defValue) {
        if (intStr == null) return defValue;
        try {
            return Integer.parseInt(intStr.toString());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Tests whether s2 is a prefix of s1. An empty s2 with a non-empty s1 matches.
     */
    public static boolean isPrefixOf(String s1, String s2) {
        if ((s1 == null || s1.length() == 0) && (s2 == null || s2.length() == 0)) return true;
        if (s1 == null || s2 == null) return false;
        return s1.startsWith(s2);
    }

    /**
     * Read once, defaulting to true. Later preference changes are not seen until abmfeEnabled is
     * set back to null.
     */
    public static boolean isAbmfeEnabled() {
        if (abmfeEnabled == null) {
            abmfeEnabled = PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .getBoolean("abmfe", true);
        }
        return abmfeEnabled;
    }

    public static Boolean abmfeEnabled = null;

    /**
     * Keeps order and drops duplicates without trimming: "a, b" gives "a" and " b". Trailing empty
     * tokens are dropped by split, but "" gives a set holding "".
     */
    public static Set<String> toSet(String raw) {
        if (raw == null) return new LinkedHashSet<>(0);
        String[] data = raw.split(",");
        Set<String> set = new LinkedHashSet<>(data.length);
        Collections.addAll(set, data);
        return set;
    }

    public static boolean isMediaMountAction(String action) {
        return containsAction(action, Intent.ACTION_MEDIA_MOUNTED,
                Intent.ACTION_MEDIA_REMOVED,
                Intent.ACTION_MEDIA_EJECT,
                Intent.ACTION_MEDIA_BAD_REMOVAL,
                Intent.ACTION_MEDIA_UNMOUNTED,
                "intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
    }

    public static Long cachedLong = null;
    public static final Object LOCK = new Object();

    /**
     * Case-sensitive lookups, so "general" is not reserved.
     */
    public static final Set<String> RESERVED_FOLDER_NAMES = new HashSet<>(Arrays.
            asList(".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos",
                    "Programs", "Torrents", "Subtitles", "Others"));
    public static Map<String, WebsiteLimit> limitCache;
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public static final AtomicBoolean initFinished = new AtomicBoolean(false);
    public static final Set<String> DISK_IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(new String[]{"iso", "img", "bin", "dmg"}));
    public static final Pattern THEME_LINK_PATTERN = Pattern.compile("^((https?|idmtheme)://)?(www\\.)?themes.example/theme/id/([\\d]+)",
            Pattern.CASE_INSENSITIVE);
    public static AtomicBoolean ffmpegReady = null;
    public static final AtomicInteger requestCounter;
    /**
     * The separator class [:|=] also accepts '|', and group 1 captures the duration digits and
     * dots.
     */
    public static Pattern extinfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
    /**
     * Insertion order is kept, though lookups here go by key.
     */
    public static final Map<String, Integer> domainPriorities;
    public static final Map<String, String> hostMappings;
    public static final Set<String> blockedDomains;
    public static final Map<String, Integer> domainCodes;
    public static final PrefsStore defaultPrefs;
    public static final LockedMap<String, StringPair> primaryPairs;
    public static final LockedMap<String, StringPair> secondaryPairs;
    public static Long sessionId = null;
    /**
     * Group 1 is the text between "file/" and the first... last '#' (greedy), group 2 is
     * everything after it.
     */
    public static final Pattern FILE_FRAGMENT_PATTERN = Pattern.compile("^file/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern VOLD_PUBLIC_PATTERN = Pattern.compile("^/dev/block/vold/public:[0-9][^0-9][0-9].*");

    static {
        requestCounter = new AtomicInteger(0);
        domainPriorities = new LinkedHashMap<>();
        hostMappings = new HashMap<>();
        blockedDomains = new HashSet<>();
        domainCodes = new HashMap<>();
        defaultPrefs = new PrefsStore(true);
        primaryPairs = new LockedMap<>();
        secondaryPairs = new LockedMap<>();
    }

    public static CharSequence getBoldHtml(Context context, int id, CharSequence... texts) {
        String text;
        if (texts == null || texts.length == 0) {
            text = context.getString(id);
        } else {
            String str = "<b>";
            Object[] objArr = new Object[texts.length];
            int i;
            for (i = 0; i < texts.length; i++) {
                objArr[i] = str + texts[i] + "</b>";
            }
            text = context.getString(id, objArr);
        }
        return Html.fromHtml(text);
    }

    public static Calendar toCalendar(long time) {
        // Zero or a negative time is treated as unset and gives null.
        if (time <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static int toArgb(float alpha, float red, float green, float blue) {
        // Each channel in 0..1 is scaled to 0..255 and rounded half up, e.g. 0.5 gives 127.5 + 0.5
        // = 128, and alpha goes in the top byte.
        return (((int) ((255.0f * alpha) + 0.5f)) << 24) | (((int) ((255.0f * red) + 0.5f)) << 16) | (((int) ((255.0f * green) + 0.5f)) << 8) | ((int) ((255.0f * blue) + 0.5f));
    }

    /**
     * Returns -1 for any character that is not a hex digit, in either case.
     */
    public static int hexValue(char c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('A' <= c && c <= 'F') {
            return (c - 'A') + 10;
        }
        if ('a' <= c && c <= 'f') {
            return (c - 'a') + 10;
        }
        return -1;
    }

    public static boolean containsString(Collection<String> strs, String str) {
        try {
            // Any exception, such as from a null collection, ends the search with false.
            for (String string : strs) {
                if (string.equals(str)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static WebsiteSettingsInfo getWebsiteSettings(String url, boolean isDownload) {
        String domain = normalizeUrl(url);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        WebsiteSettingsInfo settings = null;
        // data: URLs never get settings; otherwise the user store is asked first and the defaults
        // only when it has none.
        if (!hasPrefix(domain, "data:")) {
            PrefsStore store = prefsStore;
            if (store != null) {
                settings = store.getSettings(domain, isDownload);
            }
            if (settings == null) {
                settings = defaultPrefs.getSettings(domain, isDownload);
            }
        }
        return settings;
    }

    public static boolean isSameStreamInfo(String streamInfo1, String streamInfo2) {
        boolean equal = false;
        try {
            if (TextUtils.isEmpty(streamInfo1) || TextUtils.isEmpty(streamInfo2)) {
                return false;
            }
            // The split is on the literal separator "`~>", and each part is parsed as a string
            // map. Both sides need the same part count, every part must match, and any parse error
            // gives false.
            String[] containerArr1 = streamInfo1.split(Pattern.quote("`~>"));
            String[] containerArr2 = streamInfo2.split(Pattern.quote("`~>"));
            if (containerArr1.length > 0 && containerArr1.length == containerArr2.length) {
                int resolutionCount = 0;
                for (int i = 0; i < containerArr1.length; i++) {
                    Map<String, String> containerMap1 = getGson().fromJson(containerArr1[i], new TypeToken<Map<String, String>>() {
                    }.getType());
                    Map<String, String> containerMap2 = getGson().fromJson(containerArr2[i], new TypeToken<Map<String, String>>() {
                    }.getType());
                    // Bandwidth is compared only when the first part has no repid; with a repid
                    // the representation id alone identifies the stream.
                    if (isSameValue(containerMap1.get("mdur"), containerMap2.get("mdur")) && isSameValue(containerMap1.get("pdur"), containerMap2.get("pdur")) && isSameValue(containerMap1.get("repid"), containerMap2.get("repid")) && isSameValue(containerMap1.get("actype"), containerMap2.get("actype")) && isSameValue(containerMap1.get("rctype"), containerMap2.get("rctype")) && isSameValue(containerMap1.get("cctype"), containerMap2.get("cctype")) && isSameValue(containerMap1.get("width"), containerMap2.get("width")) && isSameValue(containerMap1.get("height"), containerMap2.get("height")) && (!TextUtils.isEmpty(containerMap1.get("repid")) || isSameValue(containerMap1.get("bandwidth"), containerMap2.get("bandwidth"))) && isSameValue(containerMap1.get("tcount"), containerMap2.get("tcount"))) {
                        resolutionCount++;
                    }
                }
                if (resolutionCount == containerArr1.length) {
                    equal = true;
                }
                return equal;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static String formatDecimal(double d) {
        return formatNumber(d, 2, null);
    }

    public static void initialize() {
        try {
            loadSettings();
            loadRules();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Marked as finished even when loading failed
            initFinished.set(true);
        }
    }

    public static Cipher getAesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            return Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Some providers only know the PKCS5 name
            return Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
    }

    public static boolean isDurationEnough(String duration, long minDuration) {
        try {
            // A minDuration of zero or less disables the check, and a value that fails to parse
            // counts as long enough.
            return minDuration <= 0 || parseDurationSeconds(duration) >= minDuration;
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static boolean isDarkColor(int color, boolean checkAlpha) {
        // Nearly transparent colors never count as dark
        if (checkAlpha && Color.alpha(color) <= 26) {
            return false;
        }
        // Perceived brightness from weighted channels: pure red gives 1 - 0.299 = 0.701, which is
        // dark, while gray 128 gives about 1 - 0.502 = 0.498, which is not dark.
        return 1.0d - ((((((double) Color.red(color)) * 0.299d) + (((double) Color.green(color)) * 0.587d)) + (((double) Color.blue(color)) * 0.114d)) / 255.0d) >= 0.5d;
    }

    public static boolean isSameOrSubdomain(String prefix, String host) {
        // The added dot keeps "notexample.com" from matching "example.com".
        return prefix.equals(host) || host.endsWith("." + prefix);
    }

    public static boolean isLightColor(int color, boolean checkAlpha) {
        // Nearly transparent colors count as light.
        if (checkAlpha && Color.alpha(color) <= 25) {
            return true;
        }
        return !isDarkColor(color, false);
    }

    public static boolean hasEmptyMap(Collection<Map<String, LinkedHashSet<String>>> dataList) {
        // A null or empty list counts as having an empty map.
        if (dataList == null || dataList.size() == 0) {
            return true;
        }
        for (Map<String, LinkedHashSet<String>> data : dataList) {
            if (data.size() == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllPairsResolved(boolean isPrimary) {
        // An empty map counts as fully resolved.
        if ((isPrimary ? primaryPairs : secondaryPairs).size() == 0) {
            return true;
        }
        AtomicBoolean flag = new AtomicBoolean(true);
        (isPrimary ? primaryPairs : secondaryPairs).forEach(new LockedMap.ValueVisitor<StringPair>() {
            public boolean done = false;

            @Override
            public boolean isStopped() {
                return done;
            }

            @Override
            public void visit(StringPair value) {
                if (value.getValue() == null) {
                    flag.set(false);
                    // Reported through isDone so the visit can end at the first pair whose getValue()
                    // is null.
                    done = true;
                }
            }
        });
        return flag.get();
    }

    public static boolean isFacebookDomain(String host) {
        try {
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            return host.equals("facebook.com") || host.endsWith(".facebook.com") || host.equals("fb.watch");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isBlockedDomain(String domain) {
        try {
            String host = extractHost(domain);
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            // With no host mappings loaded, only this fixed host and its subdomains count as
            // blocked.
            if (hostMappings.size() == 0) {
                return host.equals("cloud9.to") || host.endsWith(".cloud9.to");
            }
            String trimmedHost = getRawHost(domain);
            String baseDomain = getBaseDomain(host);
            for (Map.Entry<String, String> entry : hostMappings.entrySet()) {
                String hostPattern = entry.getKey();
                String rule = entry.getValue();
                if (matchesEntry(trimmedHost, host, baseDomain, hostPattern, rule)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static boolean isBlockedHost(String... domains) {
        if (blockedDomains.size() > 0) {
            for (String domain : domains) {
                String host = normalizeUrl(domain);
                if (!TextUtils.isEmpty(host)) {
                    host = host.toLowerCase();
                    if (blockedDomains.contains(host)) {
                        return true;
                    }
                    // Check each parent domain in turn
                    for (int dotIndex = host.indexOf('.'); dotIndex != -1; dotIndex = host.indexOf('.')) {
                        host = host.substring(dotIndex + 1);
                        if (isValidDomain(host)) {
                            if (blockedDomains.contains(host)) {
                                return true;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return false;
        }
        // With an empty blockedDomains set every host counts as blocked, including when no domains
        // are passed.
        return true;
    }

    public static boolean findDomainCode(String domain, AtomicInteger codeOut) {
        if (domainPriorities.size() > 0) {
            try {
                if (TextUtils.isEmpty(domain)) {
                    return false;
                }
                Integer code = domainPriorities.get(domain);
                if (code != null) {
                    codeOut.set(code);
                    return true;
                }
                // Same parent walk as findDomainLimit, so the most specific listed domain wins; a
                // failed isValidDomain ends the search with false.
                for (int dotIndex = domain.indexOf('.'); dotIndex != -1; dotIndex = domain.indexOf('.')) {
                    domain = domain.substring(dotIndex + 1);
                    if (!isValidDomain(domain)) {
                        return false;
                    }
                    code = domainPriorities.get(domain);
                    if (code != null) {
                        codeOut.set(code);
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static Map<String, WebsiteLimit> getLimitMap(boolean forceRefresh) {
        try {
            // Rebuilds happen under LOCK, and an existing map is cleared and refilled rather than
            // replaced, so holders of the old reference see the new contents. If loading throws
            // before the first fill, null is returned.
            if (forceRefresh || limitCache == null || !websiteLimitsApplied) {
                synchronized (LOCK) {
                    if (limitCache == null) {
                        limitCache = new HashMap<>();
                    } else {
                        limitCache.clear();
                    }
                    websiteLimitsApplied = true;
                    limitCache.putAll(DownloadTaskManager.getAppComponent().getLimitStore().getWebsiteLimits());
                }
            }
        } catch (Exception ignored) {
        }
        return limitCache;
    }

    public static String getWebViewLabel(Context context, boolean includeName) {
        try {
            if (includeName) {
                // The linked form is only used when the package com.android.vending is installed.
                includeName = isPackageInstalled(context, "com.android.vending");
            }
            PackageInfo webViewInfo = PackageLookup.getPackageInfo(context);
            if (webViewInfo == null) {
                // Ask the framework for the loaded WebView provider package
                Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
                try {
                    Method providerMethod = factoryClass.getDeclaredMethod("getProvider");
                    providerMethod.setAccessible(true);
                    providerMethod.invoke(null);
                } catch (Throwable ignored) {
                }
                Method packageMethod = factoryClass.getDeclaredMethod("getLoadedPackageInfo");
                packageMethod.setAccessible(true);
                webViewInfo = (PackageInfo) packageMethod.invoke(null);
            }
            if (webViewInfo == null) {
                return null;
            }
            CharSequence appName = null;
            try {
                appName = context.getPackageManager().getApplicationLabel(webViewInfo.applicationInfo);
            } catch (Throwable ignored) {
            }
            if (includeName) {
                if (TextUtils.isEmpty(appName)) {
                    // getLongVersionCode exists from API 28; older releases only have the int
                    // versionCode.
                    return "<a href='" + decodeLink("acnshd://whdcbjq?bw=") + webViewInfo.packageName + "'>" + webViewInfo.packageName + "</a> (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
                } else {
                    return "<a href='" + decodeLink("acnshd://whdcbjq?bw=") + webViewInfo.packageName + "'>" + appName + "</a> [" + webViewInfo.packageName + "] (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
                }
            }
            if (TextUtils.isEmpty(appName)) {
                return webViewInfo.packageName + " (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
            }
            return appName + " [" + webViewInfo.packageName + "] (" + webViewInfo.versionName + " - " + (Build.VERSION.SDK_INT >= 28 ? webViewInfo.getLongVersionCode() : (long) webViewInfo.versionCode) + ")";
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static WebsiteLimit getWebsiteLimit(String url) {
        try {
            String host = extractHost(url);
            if (!isEmpty(host)) {
                return getLimitMap(false).get(host);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static int getDomainCode(String domain) {
        if (TextUtils.isEmpty(domain)) {
            // An empty domain yields 0, as does a domain with no entry; only exact keys match
            // here, parent domains are not tried.
            return 0;
        }
        Integer code = domainCodes.get(domain);
        if (code != null) {
            return code;
        }
        return 0;
    }

    public static long getUserSerial(Context context) {
        try {
            UserHandle userHandle = android.os.Process.myUserHandle();
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                // Returns 0 when the service is missing or the lookup throws.
                return userManager.getSerialNumberForUser(userHandle);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public static boolean findDomainLimit(String domain, AtomicInteger codeOut) {
        try {
            if (isEmpty(domain)) {
                return false;
            }
            DomainPartLimit limit = getTaskStates().get(domain);
            if (limit != null) {
                if (codeOut != null) {
                    codeOut.set(limit.getCode());
                }
                return true;
            }
            // Walks up one label at a time, e.g. "a.b.example.com" then "b.example.com" then
            // "example.com", and stops at the first suffix isValidDomain rejects. An exact match
            // above counts whatever its state, but a parent match must also be isActive().
            for (int dotIndex = domain.indexOf('.'); dotIndex != -1; dotIndex = domain.indexOf('.')) {
                domain = domain.substring(dotIndex + 1);
                if (!isValidDomain(domain)) {
                    return false;
                }
                limit = getTaskStates().get(domain);
                if (limit != null && limit.isActive()) {
                    if (codeOut != null) {
                        codeOut.set(limit.getCode());
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isInExternalAppDir(Context context, String filePath) {
        String internalStorage = getStoragePath(context, true);
        if (!isEmpty(internalStorage)) {
            // The file must lie under this package's Android/data folder on either storage root;
            // internal storage is checked first.
            String internalAppDir = internalStorage + "/" + "Android/data/" + context.getPackageName();
            if (isPathUnder(filePath, internalAppDir)) {
                return true;
            }
        }
        String externalStorage = getStoragePath(context, false);
        if (!isEmpty(externalStorage)) {
            String externalAppDir = externalStorage + "/" + "Android/data/" + context.getPackageName();
            return isPathUnder(filePath, externalAppDir);
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAudioOrVideoFile(Context context, String path) {
        try {
            StorageFile storageFile = new StorageFile(path);
            if (!storageFile.isSupported()) {
                return false;
            }
            String contentType = getContentType(context, storageFile.getUri());
            if (contentType != null) {
                return contentType.contains("audio/") || contentType.contains("video/");
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isNearBlackOrWhite(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // True when all three channels are below 56, or all are above 199.
        return (red < 56 && green < 56 && blue < 56) || (red > 199 && green > 199 && blue > 199);
    }

    public static boolean isIllegalFileChar(char c) {
        // Besides the ASCII characters reserved in file names, curly quotes are rejected too.
        for (int i = 0; i < ":*<>|?\"“”‘’\\/".length(); i++) {
            if (c == ":*<>|?\"“”‘’\\/".charAt(i)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isEmptyObject(Object obj) {
        if (obj == null) {
            return true;
        }
        try {
            // An object whose toString() throws or returns null counts as empty.
            String string = obj.toString();
            return isEmpty(string);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isThemeLink(String url) {
        try {
            return url != null ? THEME_LINK_PATTERN.matcher(url).find() : false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isExternalStorage(File videoFile) {
        try {
            // Emulated storage paths are accepted without asking Environment.
            if (videoFile.getAbsolutePath().startsWith("/storage/emulated/") || videoFile.getAbsolutePath().startsWith("/mnt/shell/emulated/")) {
                return true;
            }
            // Environment throws for paths outside known volumes; that case gives false.
            boolean isEmulated = Environment.isExternalStorageEmulated(videoFile) || !Environment.isExternalStorageRemovable(videoFile);
            boolean onPrimaryStorage = (Environment.isExternalStorageEmulated() || !Environment.isExternalStorageRemovable())
                    && (videoFile.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                    || videoFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"));
            return isEmulated || onPrimaryStorage;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFfmpegReady(boolean checkSession) {
        AtomicBoolean ready = ffmpegReady;
        if (ready == null) {
            // One-time FFmpegKit setup; a failure marks it as unavailable
            try {
                // The flag is set before setup so this block runs once; a throw replaces it with
                // false.
                ffmpegReady = new AtomicBoolean(true);
                FFmpegKitConfig.ۦۖۘ();
                configureFfmpeg();
                FFmpegKitConfig.ۥۡ۬ۗ(Level.AV_LOG_FATAL);
                FFmpegKitConfig.ۦۖۢ();
            } catch (Throwable t) {
                ffmpegReady = new AtomicBoolean(false);
                t.printStackTrace();
            }
        }
        if (checkSession) {
            // With checkSession, the session from getSessionId() must also be valid.
            return ffmpegReady.get() && findSession(getSessionId()).isValid();
        }
        return ffmpegReady.get();
    }
	public static PreferenceStore2<Object, Object> downloadManager;
	public static final Map<String, String> desktopUaMap = new HashMap<>();
	public static final Map<String, String> withoutReqHeaderMap = new HashMap<>();
	/**
	 * LinkedHashMap keeps the server's entry order when iterated.
	 */
	public static final Map<String, Integer> blacklistNotldMap = new LinkedHashMap<>();
	public static final Map<String, String> domainUaMap = new HashMap<>();
	public static final JsonHelper jsonHelper = new JsonHelper();
	public static final Set<String> defaultFolders = new HashSet<>(Arrays.asList(new String[]{".hidden", "General",
			"Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"}));
	public static boolean matchesSignature(byte[] first, byte[] second, byte[] third) {
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			stream.write(first);
			stream.write(second);
			stream.write(third);
			// Sixteen Base64 characters encode exactly 12 bytes, so this can only match when the
			// three arrays together hold 12 bytes. NO_WRAP keeps a line break out of the string.
			// Any failure while writing returns false.
			return "/9j/4AAQSkZJRgAB".equals(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		} finally {
			closeQuietly(stream);
		}
	}
	public static boolean isInteger(String text) {
		try {
			if (TextUtils.isEmpty(text)) return false;
			
			// Values outside int range, e.g. "2147483648", fail to parse and return false.
			Integer.parseInt(text);
			return true;
		} catch (Throwable th) {
			return false;
		}
	}
	public static boolean isManagerReady() {
		return (downloadManager != null) && (!downloadManager.isStopped());
	}
	public static boolean isNotHttp(String action) {
		// Empty input returns false. Any other scheme besides http or https, in any case, returns
		// true.
		if (TextUtils.isEmpty(action)) return false;
		
		return !isOneOf(action.toLowerCase(), "http", "https");
	}
	public static boolean isForceDesktopUa(Context context) {
		return getBrowserSettings(context).getBoolean("force_desktop_ua", false);
	}
	public static boolean isGoogleDocsUrl(String url) {
		if (TextUtils.isEmpty(url)) return false;
		final String lowerCase = getHost(url);
		if (lowerCase.equals("googleusercontent.com")) return true;
		// Suffix checks include the leading dot, so "xgoogleusercontent.com" does not match.
		if (lowerCase.endsWith(".googleusercontent.com")) return true;
		if (lowerCase.equals("docs.google.com")) return true;
		if (lowerCase.endsWith(".docs.google.com")) return true;
		return false;
	}
	public static boolean isSpecialCode(int code) {
		return containsCode(code, 148, 162, 163, 161, 119, 120, 123, 118);
	}
	public static boolean isTwitterUrl(String url) {
		final String rootDomain = getRootDomain(url);
		
		if (!TextUtils.isEmpty(rootDomain)) {
			// Both the bare domains and their subdomains match. The dot in the suffix keeps
			// look-alike names out.
			return (rootDomain.equals("twitter.com") || rootDomain.equals("twttr.com") ||
			rootDomain.endsWith(".twitter.com") || rootDomain.endsWith(".twttr.com"));
		}
		return false;
	}
	public static boolean isWebUrl(String link) {
		if (link == null) return false;
		
		try {
			link = link.trim().toLowerCase();
			// Without a scheme, "www" plus optional digits and a dot also counts, e.g.
			// "www2.example.com".
			return (link.startsWith("http://") || link.startsWith("https://") || Pattern.compile("^www[\\d]*\\.").matcher(link).find());
		} catch (Throwable th) {
			return false;
		}
	}
	public static boolean isTrueBoolean(Object obj) {
		try {
			return (obj instanceof Boolean && (Boolean) obj);
		} catch (Throwable th) {
			return false;
		}
	}
	public static boolean isPackageInstaller(String packageName) {
		try {
			// Both an empty value and any exception count as the installer.
			if (TextUtils.isEmpty(packageName)) return true;
			
			// A value may hold "package`~>class"; only the package part is checked
			if (packageName.contains("`~>")) {
				// The separator is quoted because split takes a regex.
				packageName = packageName.split(Pattern.quote("`~>"))[0];
			}
			
			return (isOneOf(packageName, "com.android.packageinstaller", "com.google.android.packageinstaller"));
		} catch (Throwable th) {
			return true;
		}
	}
	public static final AtomicLong lastToastTime = new AtomicLong(0);
	public static void showToast(Context context, CharSequence text, int gravity, int xOffset, int duration) {
		try {
			final Toast toast;
			// Below Android 11, ToastCompat gets gravity and xOffset. From 11 on, a plain toast is
			// used and both are ignored.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				toast = ToastCompat.makeToast(context, text, null, gravity, xOffset, duration, false, true);
			} else {
				toast = Toast.makeText(context, text, duration);
			}
			toast.show();
	
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			// The time is recorded in finally, so it updates even when showing the toast fails.
			lastToastTime.set(System.currentTimeMillis());
		}
	}
	public static boolean verifySession(StrictHostnameVerifier verifier, String host, SSLSession session) {
		// A session that is no longer valid fails before the hostname is checked.
		return (session.isValid() && verifier.verify(host, session));
	}
	public static boolean hasNamePrefix(String fileName, DownloadFile currentFile) {
		return (currentFile.getName().startsWith(fileName));
	}
	public static boolean hasSameNamePrefix(String fileName, DownloadFile downloadFile) {
		return (downloadFile.getName().startsWith(fileName));
	}
	public static String readAndEncodeMap(JsonHelper jsonHelper, String json) {
		try {
			// The map is cleared before the null check, so null or unparsable JSON leaves
			// domainUaMap empty and returns null.
			domainUaMap.clear();
			if (json == null) return null;
			
			Map<String, String> map = jsonHelper.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
			
			if (map != null) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// Values are decoded in place before copying, so the parsed map and
					// domainUaMap both hold decoded values.
					entry.setValue(decodeValue(entry.getValue()));
					domainUaMap.put(entry.getKey(), entry.getValue());
				}
			}
			
			return jsonHelper.toJson(domainUaMap);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}
	}
	public static boolean isEmptyOrNull(String text) {
		// The literal text "null", in any case, also counts as empty.
		return ((text == null) || (text.length() == 0) || "null".equalsIgnoreCase(text));
	}
	public static void loadDesktopUa(JsonHelper jsonHelper, String json) {
		try {
			desktopUaMap.clear();
			
			if (json == null) return;
			
			Map<String, String> map = jsonHelper.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
			
			if (map != null) {
				// An explicit empty object stores a single "EMPTY" entry and leaves the map
				// non-empty. Null input or a parse failure leaves it empty.
				if (map.size() == 0) {
					desktopUaMap.put("EMPTY", "");
					return;
				}
				desktopUaMap.putAll(map);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	public static void loadBlacklistNotld(JsonHelper jsonHelper, String json) {
		try {
			blacklistNotldMap.clear();
			if (json == null) return;
			
			Map<String, Integer> map = jsonHelper.fromJson(json, new TypeToken<Map<String, Integer>>(){}.getType());
			
			if (map != null) {
				blacklistNotldMap.putAll(map);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	public static void loadWithoutReqHeader(JsonHelper jsonHelper, String json) {
		try {
			withoutReqHeaderMap.clear();
			
			if (json == null) return;
			
			Map<String, String> map = jsonHelper.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
			
			if (map != null) {
				// An explicit empty object stores a single "EMPTY" entry, unlike null or a parse
				// failure, which leave the map empty.
				if (map.size() == 0) {
					withoutReqHeaderMap.put("EMPTY", "");
					return;
				}
				withoutReqHeaderMap.putAll(map);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	public static Map<String, String> applyServerConfig(Context context, int defaultServerVersion, String json) {
		Map<String, String> result = jsonHelper.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
		int serverVersion = parseVersion(result.get("version"));
		// A version of zero or below falls back to defaultServerVersion.
		if (serverVersion <= 0) serverVersion = defaultServerVersion;
		if (isOneOf(result.get("rated"), "1", "true")) {
			getRefStore(context).setRated(context, true, true);
		}
		if (isOneOf(result.get("ref_saved"), "1", "true")) {
			getRefStore(context).setRefSaved(true, true);
		}
		// Unguarded keys are written with whatever get returns, which is null when the server
		// omits them.
		getBrowserSettings(context).putString("idate", result.get("idate"));
		getBrowserSettings(context).putString("desktop_user_agent", result.get("ua"));
		getBrowserSettings(context).putString("mobile_user_agent", decodeValue(result.get("ua_android")));
		getBrowserSettings(context).putString("app_update_url", result.get("update_url"));
		getBrowserSettings(context).putString("app_update_md5", result.get("update_md5"));
		getBrowserSettings(context).putString("admob_pub_id", result.get("admob_id"));
		getBrowserSettings(context).putString("kissanime_captcha_pe", result.get("kissanime_captcha_pe"));
		getBrowserSettings(context).putString("kissanime_challenge_form_key", result.get("kissanime_challenge_form_key"));
		getBrowserSettings(context).putString("kissanime_challenge_form_key_value", result.get("kissanime_challenge_form_key_value"));
		getBrowserSettings(context).putString("force_desktop_ua", result.get("force_desktop_ua"));
		getBrowserSettings(context).putInt("server_version", serverVersion);
		// Only the day of year, from 1 to 366, is stored; the year is not.
		getBrowserSettings(context).putInt("server_check_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		getBrowserSettings(context).putString("idmp_sale", result.get("idmp_sale"));
		
		if (result.containsKey("idmp_show_icon_diag")) {
			getBrowserSettings(context).putString("idmp_show_icon_diag", result.get("idmp_show_icon_diag"));
		}
		
		if (result.containsKey("dcmfnongr")) {
			getBrowserSettings(context).putString("dcmfnongr", result.get("dcmfnongr"));
		}
		
		if (result.containsKey("safd_key")) {
			getBrowserSettings(context).putString("safd_key", result.get("safd_key"));
		}
		
		if (result.containsKey("idm_tg_ws_ts_link")) {
			getBrowserSettings(context).putString("idm_tg_ws_ts_link", result.get("idm_tg_ws_ts_link"));
		}
		
		if (result.containsKey("idm_tg_ab_ts_link")) {
			getBrowserSettings(context).putString("idm_tg_ab_ts_link", result.get("idm_tg_ab_ts_link"));
		}
		
		getBrowserSettings(context).putString("srv_adm", result.get("srv_adm"));
		getBrowserSettings(context).putString("ad_schemas", result.get("ad_schemas"));
		getBrowserSettings(context).putString("d_desktop_ua", result.get("d_desktop_ua"));
		getBrowserSettings(context).putString("d_domain_ua", result.get("d_domain_ua"));
		getBrowserSettings(context).putString("d_no_ua_download", result.get("d_no_ua_download"));
		getBrowserSettings(context).putString("d_without_req_header", result.get("d_without_req_header"));
		getBrowserSettings(context).putString("d_with_req_header", result.get("d_with_req_header"));
		getBrowserSettings(context).putString("d_replacement", result.get("d_replacement"));
		getBrowserSettings(context).putString("d_advd_blacklist_int", result.get("d_advd_blacklist_int"));
		getBrowserSettings(context).putString("d_advd_blacklist_notld_int", result.get("d_advd_blacklist_notld_int"));
		getBrowserSettings(context).putString("d_advd_blacklist_domain_pattern_int", result.get("d_advd_blacklist_domain_pattern_int"));
		getBrowserSettings(context).putString("d_b64dm8_whitelist", result.get("d_b64dm8_whitelist"));
		getBrowserSettings(context).putString("d_dbd_list", result.get("d_dbd_list"));
		getBrowserSettings(context).putString("d_skip_media_cap_new", result.get("d_skip_media_cap_new"));
		getBrowserSettings(context).putString("d_skip_res_cap", result.get("d_skip_res_cap"));
		getBrowserSettings(context).putString("d_skip_landscape_payback", result.get("d_skip_landscape_payback"));
		getBrowserSettings(context).putString("d_skip_logcat_line", result.get("d_skip_logcat_line"));
		getBrowserSettings(context).putString("sv_site_settings", result.get("sv_site_settings"));
		getBrowserSettings(context).putString("a_concat_cond", result.get("a_concat_cond"));
		getBrowserSettings(context).putString("v_concat_cond", result.get("v_concat_cond"));
		getBrowserSettings(context).putString("cap_res", result.get("cap_res"));
		getBrowserSettings(context).putInt("browser_es_t_count", toInt(result.get("browser_es_t_count"), -1));
		getBrowserSettings(context).putString("crcd", result.get("crcd"));
		getBrowserSettings(context).putString("yjaid", result.get("yjaid"));
		getBrowserSettings(context).putString("sqoptu", result.get("sqoptu"));
		getBrowserSettings(context).putString("sgoptu", result.get("sgoptu"));
		if (result.containsKey("aps_ad_depth")) {
			getBrowserSettings(context).putString("aps_ad_depth", result.get("aps_ad_depth"));
		}
		if (result.containsKey("aps_fs_ad_depth")) {
			getBrowserSettings(context).putString("aps_fs_ad_depth", result.get("aps_fs_ad_depth"));
		}
		if (result.containsKey("aps_fetch_int_ms")) {
			getBrowserSettings(context).putString("aps_fetch_int_ms", result.get("aps_fetch_int_ms"));
		}
		if (result.containsKey("aps_refresh_int_ms")) {
			getBrowserSettings(context).putString("aps_refresh_int_ms", result.get("aps_refresh_int_ms"));

		}
		// This key and a few below are removed when absent, so a value from an earlier config
		// cannot linger. Keys guarded only by containsKey keep their old value when absent.
		if (result.containsKey("idm_tg_link")) {
			getBrowserSettings(context).putString("idm_tg_link", result.get("idm_tg_link"));
		} else {
			getBrowserSettings(context).remove("idm_tg_link");
		}
		if (result.containsKey("srv_enable_copy")) {
			getBrowserSettings(context).putString("srv_enable_copy", result.get("srv_enable_copy"));
		} else {
			getBrowserSettings(context).remove("srv_enable_copy");
		}
		getBrowserSettings(context).putString("capture_logcat_on_crash", result.get("capture_logcat_on_crash"));
		getBrowserSettings(context).putString("ban_dis", result.get("ban_dis"));
		if (result.containsKey("cifurls")) {
			getBrowserSettings(context).putString("cifurls", result.get("cifurls"));
		} else {
			getBrowserSettings(context).remove("cifurls");
		}
		if (result.containsKey("ihpn")) {
			getBrowserSettings(context).putString("ihpn", result.get("ihpn"));
		} else {
			getBrowserSettings(context).remove("ihpn");
		}
		if (result.containsKey("ufdfpd")) {
			getBrowserSettings(context).putString("ufdfpd", result.get("ufdfpd"));
		} else {
			getBrowserSettings(context).remove("ufdfpd");
		}
		if (result.containsKey("mtdfafd")) {
			getBrowserSettings(context).putString("mtdfafd", result.get("mtdfafd"));
		}
		getBrowserSettings(context).putString("sspkgn", result.get("sspkgn"));
		getBrowserSettings(context).putString("srv_1dmfv", result.get("srv_1dmfv"));
		getBrowserSettings(context).putString("ptjeid", result.get("ptjeid"));
		getBrowserSettings(context).putString("tdumpat", result.get("tdumpat"));
		getBrowserSettings(context).putString("vpnprname", result.get("vpnprname"));
		getBrowserSettings(context).putString("abfauis", result.get("abfauis"));
		getBrowserSettings(context).putString("abfuiui", result.get("abfuiui"));
		if (result.containsKey("ddosctr")) {
			getBrowserSettings(context).putString("ddosctr", result.get("ddosctr"));
		}
		if (result.containsKey("ddoscpr")) {
			getBrowserSettings(context).putString("ddoscpr", result.get("ddoscpr"));
		}
		if (result.containsKey("bncce")) {
			getBrowserSettings(context).putString("bncce", result.get("bncce"));
		}
		if (result.containsKey("fsainfo_key")) {
			// This key goes to the default shared preferences with a synchronous commit, not to
			// the browser settings store.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("fsainfo_key", result.get("fsainfo_key"))
			.commit();
		}
		if (result.containsKey("dbfsns")) {
			getBrowserSettings(context).putString("dbfsns", result.get("dbfsns"));
		}
		// The in-memory maps are rebuilt from the same raw strings stored above, so memory matches
		// the stored settings after this call.
		loadAdSchemas(jsonHelper, result.get("ad_schemas"));
		loadDesktopUa(jsonHelper, result.get("d_desktop_ua"));
		String encodedDomains = readAndEncodeMap(jsonHelper, result.get("d_domain_ua"));
		// The key is replaced only when the server sent it, so the returned map holds the decoded,
		// re-serialized value and gains no entry for an absent key.
		if (result.containsKey("d_domain_ua")) result.put("d_domain_ua", encodedDomains);
		loadNoUaDownload(jsonHelper, result.get("d_no_ua_download"));
		loadWithoutReqHeader(jsonHelper, result.get("d_without_req_header"));
		loadWithReqHeader(jsonHelper, result.get("d_with_req_header"));
		loadReplacement(jsonHelper, result.get("d_replacement"));
		loadAdvdBlacklist(jsonHelper, result.get("d_advd_blacklist_int"));
		loadBlacklistNotld(jsonHelper, result.get("d_advd_blacklist_notld_int"));
		loadDomainPattern(jsonHelper, result.get("d_advd_blacklist_domain_pattern_int"));
		loadB64Whitelist(jsonHelper, result.get("d_b64dm8_whitelist"));
		loadDbdList(jsonHelper, result.get("d_dbd_list"));
		loadMediaCap(jsonHelper, result.get("d_skip_media_cap_new"));
		loadResCap(jsonHelper, result.get("d_skip_res_cap"));
		loadLandscapePayback(jsonHelper, result.get("d_skip_landscape_payback"));
		loadLogcatLine(jsonHelper, result.get("d_skip_logcat_line"));
		loadSiteSettings(jsonHelper, result.get("sv_site_settings"));
		loadConcatAudio(jsonHelper, result.get("a_concat_cond"));
		loadConcatVideo(jsonHelper, result.get("v_concat_cond"));
		loadCapRes(jsonHelper, result.get("cap_res"));

		// Cookies are saved only when the value is non-empty. A parse or save failure is logged
		// and does not stop the steps after it.
		String cookiesJson = result.get("dbisids");
		try {
			if (!TextUtils.isEmpty(cookiesJson)) {
				final String theJson = cookiesJson;
				final List<ScriptRule> theCookies = (List<ScriptRule>) jsonHelper.fromJson(theJson, new TypeToken<List<ScriptRule>>() {
				}.getType());
				DownloadDatabase.getInstance(context).saveCookies(theCookies);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		setCpJce(result.get("cpjce"), true);
		syncDownloadSettings(context, true);
		return result;
	}

    public static String uuid1Key = "UUID1";
    public static String faqUrl = "https://www.downloader-app.example/idmp/faq?id=41";
    public static final Set<String> STATIC_EXTENSIONS = new HashSet<>(Arrays.asList(".webp", ".css", ".js", ".mjs", ".png", ".jpg", ".ico", ".jpeg", ".gif", ".bmp", ".ttif", ".tif", ".psd", ".svg", ".ttf", ".otf", ".woff", ".woff2", ".eot"));
    public static final Map<String, String> DOMAIN_CACHE = new HashMap<>();
    public static final Pattern THEME_URL_PATTERN = Pattern.compile("^((https?|idmtheme)" + "://)?(www\\.)?downloader-app.example/theme/id/([\\d]+)", Pattern.CASE_INSENSITIVE);
    public static final LruCache<String, DocumentNode> DOCUMENT_CACHE = new LruCache<>(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 50000 : 30000);
    public static BrowserSettings browserSettings;
    public static boolean debugFlag = false;

    public static ConfigPayload browserSession;
    public static final AtomicBoolean ACTIVE_FLAG = new AtomicBoolean(true);
    public static DisplayMetrics displayMetrics = null;
    public static Pattern mediaSequencePattern = Pattern.compile("^#EXT-X-MEDIA-SEQUENCE *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern subtitlesTypePattern = Pattern.compile(",? *TYPE *[:|=] *SUBTITLES", Pattern.CASE_INSENSITIVE);
    public static Pattern resolutionPattern = Pattern.compile(",? *RESOLUTION *[:|=] *([0-9]+ *x *[0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern averageBandwidthPattern = Pattern.compile(",? *AVERAGE-BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern bandwidthPattern = Pattern.compile(",? *BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern quotedUriPattern = Pattern.compile(",? *URI *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern uriPattern = Pattern.compile(",? *URI *[:|=] *\"?(.+?)(\"|,|$)", Pattern.CASE_INSENSITIVE);
    public static Pattern byteRangePattern = Pattern.compile("EXT-X-BYTERANGE *[:|=] *([0-9]+)([:|@]([0-9]+))?", Pattern.CASE_INSENSITIVE);
    public static Pattern extInfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
    public static final TorrentMap<Set<Integer>> torrentIndex = new TorrentMap<>();
    public static final Map<String, String> HOST_NAMES = new HashMap<>();
    public static final SharedRegistry sharedRegistry = new SharedRegistry();
    public static final LockedMap<String, StringPair> pairMapA = new LockedMap<>();
    public static final LockedMap<String, StringPair> pairMapB = new LockedMap<>();
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    public static final Pattern MPD_FORMAT_PATTERN = Pattern.compile("\\(format=mpd-time-csf(.*?)\\)", Pattern.CASE_INSENSITIVE);

    public static void installPosixWrapper() {
        try {
            if (!isPosixAvailable()) {
                return;
            }
            posix_wrapper wrapper = new PosixFileWrapper();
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
            builder.post(TypedPayload.create(null, body.toString()));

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
    public static byte[] keyBytes = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0
    };
    public static Boolean cachedBoolean = null;
    public static boolean silentFlag = false;

    public static final Map<String, String> valuesByKey = new HashMap<>();
    public static final Map<String, String> namesByKey = new HashMap<>();
    public static final Map<String, Map<String, String>> nestedValuesByKey = new HashMap<>();
    public static final Map<String, Integer> orderedCounts = new LinkedHashMap<>();
    public static final Map<String, Integer> orderedNumbers = new LinkedHashMap<>();
    public static final Map<String, Integer> countsByKey = new HashMap<>();
    public static final Map<String, String> textByKey = new HashMap<>();
    public static final Set<String> markedKeys = new HashSet<>();
    public static final Set<String> knownKeys = new HashSet<>();
    public static final Map<String, Integer> numbersByKey = new HashMap<>();
    public static final Map<String, Integer> indexByKey = new HashMap<>();
    public static final Map<String, StringPair> pairsByKey = new HashMap<>();
    public static final Map<String, Boolean> flagsByKey = new HashMap<>();

    // Keeps the color as it is unless its alpha is out of range or it is white; then blends it with black.
    public static int applyAlpha(int color, float alpha, float defAlpha) {

        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);
        double oldAlpha = Color.alpha(color);

        boolean overflow = oldAlpha * alpha >= 255;
        boolean negativeAlpha = alpha < 0;
        boolean white = color == Color.WHITE;
        return (overflow || negativeAlpha || white) ? blendColors(Color.BLACK, color, (int) defAlpha) :
                Color.argb((int) oldAlpha, (int) red, (int) green, (int) blue);
    }

    // Removes the temporary and part files a download left behind, and optionally the target file.
    public static void cleanUpFiles(final Context context, DownloadInfo info, boolean tempFinished,
                                    boolean alsoDelete) {
        // Any exception in the body ends the method through the outer catch, so later steps such
        // as the broadcast do not run.
        try {
            // When either value is null or empty, nothing is deleted and no broadcast is sent.
            if (isNullOrEmpty(info.getFolder()) || isNullOrEmpty(info.getFileName())) {
                return;
            }

            if (info.isM3u8()) {
                String extStorage1 = getExternalStoragePath(context, true);
                String extStorage2 = getExternalStoragePath(context, false);
                String cacheRoot = context.getCacheDir().getAbsolutePath();

                // The trailing dot is part of the prefix passed to each filter below. For a name
                // "clip" the prefix is "clip.".
                String fileName = (info.useUuid4Parts() ? info.getTag() : info.getFileName()) + ".";

                // The folder scanned is the info path with "/.tmp" appended, unless the flag in
                // the ternary is set.
                List<DownloadFile> cacheFiles = new DownloadFile(
                        info.getFolder() + (info.isOldPartsType() ? "" : "/.tmp"))
                        .listFiles(file ->
                                isTaskFile(fileName, file));

                // The other three locations are scanned only when this first listing returns
                // non-null. A null listing skips all of them.
                if (cacheFiles != null) {
                    for (DownloadFile cacheFile : cacheFiles) {
                        cacheFile.delete();
                    }
                    cacheFiles.clear();

                    // The second external path, read with false, is matched by isTaskFileOld1. The
                    // first, read with true, is matched by isTaskFileOld2.
                    if (!TextUtils.isEmpty(extStorage2)) {

                        List<DownloadFile> otherCacheFiles2 = new DownloadFile(
                                extStorage2 + "/Android/data/" + context.getPackageName() + "/cache/.tmp")
                                .listFiles(file ->
                                        isTaskFileOld1(fileName, file));

                        if (otherCacheFiles2 != null) {

                            for (DownloadFile cacheFile2 : otherCacheFiles2) {
                                cacheFile2.delete();
                            }
                            otherCacheFiles2.clear();
                        }
                    }

                    if (!TextUtils.isEmpty(extStorage1)) {

                        List<DownloadFile> otherCacheFiles1 = new DownloadFile(
                                extStorage1 + "/Android/data/" + context.getPackageName() + "/cache/.tmp")
                                .listFiles(file ->
                                        isTaskFileOld2(fileName, file));

                        if (otherCacheFiles1 != null) {

                            for (DownloadFile cacheFile1 : otherCacheFiles1) {
                                cacheFile1.delete();
                            }
                            otherCacheFiles1.clear();
                        }
                    }

                    if (!TextUtils.isEmpty(cacheRoot)) {

                        List<DownloadFile> otherCacheFiles0 = new DownloadFile(
                                cacheRoot + "/.tmp")
                                .listFiles(file ->
                                        isTaskFileCache(fileName, file));

                        if (otherCacheFiles0 != null) {

                            for (DownloadFile cacheFile0 : otherCacheFiles0) {
                                cacheFile0.delete();
                            }
                            otherCacheFiles0.clear();
                        }
                    }
                } else {
                    List<ThreadInfo> threadList = DownloadTaskManager.getInstance().getDatabase().
                            ۦۚۦ(info.getTag());
                    // Each thread leaves its own thread file, and it may also leave a part file.
                    for (ThreadInfo thread : threadList) {
                        // Each delete has its own catch, so one failing file does not stop the
                        // remaining threads.
                        try {
                            getThreadFile(info, thread).delete();
                        } catch (Throwable e) {
                        }
                        // The part file is removed only when one of these conditions holds.
                        // Otherwise it stays on disk.
                        if (info.isFfmpegConcatRequired() || info.isM3u8Encrypted() || !TextUtils.isEmpty(thread.getContentEncoding()) ||
                                (info.isFfmpegConcatRequiredVideo() && info.getSpecialType() != 1) ||
                                (info.isFfmpegConcatRequiredAudio() && info.getSpecialType() != 2)) {
                            try {
                                getPartFile(info, thread).delete();
                            } catch (Throwable e) {
                            }
                        }
                    }

                    // There are three name sets. The first branch removes both video and audio
                    // intermediates, the branch where the value is 3 removes audio only, and the
                    // last removes video only.
                    if (info.isSplitType() || info.isConversionNeeded()) {

                        if (info.isSplitType()) {

                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.txt").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.txt.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.txt.mp4").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt.aac").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt.mp3").delete();

                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.mp4").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.aac").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.mp3").delete();

                            // The same names are removed under the app cache on each external
                            // storage and under the internal cache root. A location whose path is
                            // empty is skipped.
                            if (!TextUtils.isEmpty(extStorage2)) {
                                String basePath = extStorage2 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(extStorage1)) {
                                String basePath = extStorage1 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(cacheRoot)) {
                                String basePath = cacheRoot + "/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp4").delete();
                            }

                        } else if (info.getType() == 3) {

                            // Audio-only set: it removes the "_a" intermediates and the
                            // ".aac"/".mp3" outputs, with no video names.
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt.aac").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.txt.mp3").delete();

                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.aac").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_a.mp3").delete();

                            if (!TextUtils.isEmpty(extStorage2)) {
                                String basePath = extStorage2 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp3").delete();
                            }

                            if (!TextUtils.isEmpty(extStorage1)) {
                                String basePath = extStorage1 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp3").delete();
                            }

                            if (!TextUtils.isEmpty(cacheRoot)) {
                                String basePath = cacheRoot + "/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.aac").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp3").delete();
                            }

                        } else {

                            // Video-only set: it removes the "_v" intermediates and the ".mp4"
                            // outputs.
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.txt").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.txt.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.txt.mp4").delete();

                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.ts").delete();
                            new DownloadFile(info.getFolder() + "/.tmp",
                                    info.getTag() + "_v.mp4").delete();

                            if (!TextUtils.isEmpty(extStorage2)) {
                                String basePath = extStorage2 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(extStorage1)) {
                                String basePath = extStorage1 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(cacheRoot)) {
                                String basePath = cacheRoot + "/.tmp";
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.getTag() + "_ofile.mp4").delete();
                            }
                        }
                    }
                }
            }

            if (tempFinished) {
                DownloadFile tempFile = new DownloadFile(info.getFolder(),
                        info.getFileName());
                ArrayList<String> paths = new ArrayList<>();
                // Paths under the file's directory are gathered before the delete, so cleanUpPaths
                // works from the list taken before removal.
                collectFilePaths(new File(tempFile.getDirectory().getPath()), paths);
                tempFile.delete();
                cleanUpPaths(paths);
            }

            if (info.isTorrent()) {
                deleteAll(info.getTorrent().ۦۗۜ());
                deleteAll(info.getTorrent().ۦۗۘ());
                deleteTaskFiles(info.getFolder(), info.getHash());
            }

            if (alsoDelete) {
                // The broadcast goes out only if the temp step ran or the target file is already
                // gone. With alsoDelete false it never goes out.
                if (tempFinished || !new DownloadFile(info.getFolder(), info.getFileName()).exists()) {
                    sendBroadcast(info, silentFlag);
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * This always passes alsoDelete as true, so it may broadcast.
     */
    public static void cleanUp(Context context, DownloadInfo info, boolean tempFinished) {
        cleanUpFiles(context, info, tempFinished, true);
    }

    /**
     * A null file is ignored, and delete failures are swallowed.
     */
    public static void deleteQuietly(DownloadFile file) {
        try {
            if (file != null) {
                file.delete();
            }

        } catch (Throwable e) {
        }
    }

    public static boolean isTumblrHost(String url) {
        String host = getHost(url);
        // This matches subdomains of tumblr.com, except media.tumblr.com and anything under it.
        // "foo.tumblr.com" gives true, while "64.media.tumblr.com" and the bare "tumblr.com" give
        // false.
        return !TextUtils.isEmpty(host) && host.endsWith(".tumblr.com") && !host.equals("media.tumblr.com") && !host.endsWith(".media.tumblr.com");
    }

    public static String decodeUrl(String s) {
        try {
            // The one-argument decode uses the platform default charset and turns "+" into a
            // space. On malformed input the string is returned unchanged.
            s = URLDecoder.decode(s);
        } catch (Throwable e) {
        }
        return s;
    }

    // Decodes the text and keeps only the part before the first space.
    public static String firstWord(String s) {
        // A null or malformed input is returned as given. "a+b%20c" decodes to "a b c" and yields
        // "a".
        try {
            String decoded = URLDecoder.decode(s);
            int index = decoded.indexOf(' ');
            if (index != -1) {
                return decoded.substring(0, index);
            }
            return decoded;
        } catch (Throwable e) {
            return s;
        }
    }

    public static boolean isVkUserAudio(String url) {
        String fileName = getFileName(url);
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        // Only the last extension is removed. "x.vkuseraudio.mp3" gives true, and "vkuseraudio"
        // with no dot gives false.
        int ndx = fileName.lastIndexOf('.');
        if (ndx != -1) {
            String fileNameNoExtension = fileName.substring(0, ndx);
            return fileNameNoExtension.equals("vkuseraudio")
                    || fileNameNoExtension.endsWith(".vkuseraudio");
        }
        return false;
    }

    /**
     * A null or empty path does nothing, and mkdirs failures are swallowed.
     */
    public static void createDirs(String path) {
        try {
            if (!isNullOrEmpty(path)) {
                new DownloadFile(path).mkdirs();
            }
        } catch (Throwable e) {
        }
    }

    public static void createParentDirs(DownloadFile file) {
        try {
            // A null file throws inside the try, so it is silently ignored.
            if (file.getParentPath() != null) {
                new DownloadFile(file.getParentPath()).mkdirs();
            }
        } catch (Throwable e) {
        }
    }

    // Creates the download root and its category folders.
    public static synchronized void createFolders(File folder, boolean strict) {

        // The root step runs before any folder is created.
        ensureRoot(getCachedLong());

        DownloadFile baseDir;
        // A folder already named "1DMP" is used as is, which avoids nesting ".../1DMP/1DMP". The
        // check is case-sensitive. With strict set, the folder is always used directly.
        if (strict || folder.getName().equals("1DMP")) {
            baseDir = new DownloadFile(folder);
        } else {
            baseDir = new DownloadFile(folder, "1DMP");
        }
        baseDir.mkdirs();

        new DownloadFile(baseDir.getDirectory(), "Compressed").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Documents").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Music").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Videos").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Photos").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Programs").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Others").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "General").mkdirs();
        new DownloadFile(baseDir.getDirectory(), ".hidden").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Torrents").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Subtitles").mkdirs();
    }

    /**
     * A null handle is never finished. Null arrays are read from the handle.
     */
    public static boolean isTorrentFinished(TorrentHandle th, long[] fp, Priority[] fpp,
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

            final FileStorage fs = th.torrentFile().files();

            // The per-file check runs only when progress and priority arrays have equal length.
            // Otherwise, or on any exception, the torrent status decides.
            if (fp.length == fpp.length) {
                for (int i = 0; i < fpp.length; i++) {
                    // Files set to IGNORE never hold up completion, even when they are partly
                    // downloaded.
                    if (fpp[i] != Priority.IGNORE) {
                        // The bytes done are compared with the file size at the same index. One
                        // short file makes the result false.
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
        TorrentStatus st = th.status(fl);

        return st.isFinished();

    }

    public static Bitmap decodeSampledBitmap(Resources res, int resId,
                                             int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels, so the sample size
        // can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // This must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // Checks write access by writing and then removing a probe file.
    public static boolean canWriteDir(String path) {
        if (isNullOrEmpty(path)) {
            return false;
        }

        // The probe name is the current time in milliseconds, placed in a file directly inside the
        // path.
        String path2 = removeSuffix(path, "/") + "/" + System.currentTimeMillis();

        try {
            // A mkdirs failure is ignored, and the write attempt below alone decides the result.
            new DownloadFile(path).mkdirs();

        } catch (Exception exc) {
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(path2);
            fos.write(1);
            fos.flush();
            fos.close();
            return true;

        } catch (Throwable ex) {
            // On a failed write the stream may be open, so it is closed here before false is
            // returned.
            if(fos != null)
            {
                try {
                    fos.close();
                } catch (Exception exc) {
                }
            }
            return false;

        } finally {

            try {
                // The probe is removed after both outcomes, including after the success return.
                new DownloadFile(path2).delete();
            } catch (Exception exc) {
            }
        }
    }

    public static boolean matchesPath(String url, String... str) {

        Uri uri = Uri.parse(url);

        String path = uri.getPath();

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // The lowercased path is compared with each entry as given, so entries must be lowercase
        // to match.
        String path2 = substringBefore(path.toLowerCase(), "/");

        for (String s : str) {

            if (s == null) {
                continue;
            }

            // Entry "video" accepts "video", "video?x" and "video/1", but not "videos".
            if (path2.equals(s) || path2.startsWith(s + "?") || path2.startsWith(s + "/")) {
                return true;
            }
        }

        return false;
    }

    public static boolean equalsAny(CharSequence a, CharSequence... b) {

        // A null or empty list never matches, even when a is null.
        if (b == null || b.length == 0) {
            return false;
        }

        String a2 = null;

        if (a != null) {
            a2 = a.toString();
        }

        for (CharSequence item : b) {

            // A null a matches a null item, and items are compared by their toString.
            if (a2 == null && item == null) {
                return true;
            }

            if (a2 != null && item != null && a2.equals(item.toString())) {
                return true;
            }
        }

        return false;
    }

    public static boolean equalsIgnoreCaseNullable(String str1, String str2) {

        // Null-or-empty on both sides counts as equal. A null-or-empty side never equals a
        // non-empty one.
        if (isNullOrEmpty(str1) && isNullOrEmpty(str2)) {
            return true;
        }

        if (!isNullOrEmpty(str1) && !isNullOrEmpty(str2)) {
            return str1.equalsIgnoreCase(str2);
        }

        return false;
    }

    // True when the stored key does not match the current one and the country code is "in".
    public static boolean isInCountry(Context context) {
        try {
            // The key comparison runs at most once per process, and the result is kept in the
            // static field.
            if (cachedBoolean == null) {
                try {
                    // This is set to false first, so a missing key, a missing locale key or any
                    // exception leaves the cached result false.
                    cachedBoolean = false;
                    String key = getSettings(context).getEncodedKey();
                    if (!TextUtils.isEmpty(key)) {
                        String key2 = getLocaleKey(context);
                        if (!TextUtils.isEmpty(key2)) {
                            // The comparison ignores case. A mismatch stores true.
                            cachedBoolean = !key2.equalsIgnoreCase(new String(Base64.decode(decodeKey(key),
                                    Base64.NO_WRAP)));
                        }
                    }
                } catch (Throwable e) {
                    cachedBoolean = false;
                }
            }
            // The country is read again on every call. Only the key comparison is cached.
            if (isTrue(cachedBoolean)) {
                String country = getCountry(context);
                return "in".equalsIgnoreCase(country);
            }
        } catch (Throwable e) {
        }
        return false;
    }
    public static ProxyConnectionFactory proxyFactory;
    public static List<String> hostsAllowed;
    public static List<String> hostsBlocked;
    public static ProxyConnectionFactory fallbackProxyFactory;
    public static AesCipher aesCipher;
    public static Boolean cachedBool;
    public static Long appLotBoxed;
    public static Long appLotCache;
    public static String cachedString;
    /**
     * Entries have no leading dot, unlike the "." + ext lookups in knownExtensions.
     */
    public static final Set<String> torrentExtensions = new HashSet<>(Arrays.asList("torrent"));
    public static final Set<String> subtitleExtensions;
    public static final Set<String> diskImageExtensions;
    public static final Pattern URL_PREFIX_PATTERN = Pattern.compile("(?i)((?:http|https)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
    public static Pattern playlistEventPattern;
    public static final Map<String, Integer> intCache;
    public static final Map<String, String> headerCache;
    public static final Map<String, String> nameCache;
    public static final Map<String, String> labelCache;
    public static final Map<String, Boolean> flagCache;
    public static final Map<String, Boolean> enabledFlags;
    public static final HolderBox holderBox;
    public static final Random random;
    public static final Object lockA;
    public static final Object lockB;
    public static final Object lockC;
    public static final Object lockD;
    public static final SimpleDateFormat timeShort;
    public static final SimpleDateFormat timeShortAmPm;
    public static final SimpleDateFormat timeLong;
    public static final SimpleDateFormat timeLongAmPm;
    public static final SimpleDateFormat dateShort;
    public static final SimpleDateFormat dateTime;
    public static final SimpleDateFormat dateTimeAmPm;
    public static final SimpleDateFormat dateTimeSeconds;
    public static final SimpleDateFormat dateTimeSecondsAmPm;

    static {
        subtitleExtensions = new HashSet<>(Arrays.asList("srt", "vtt", "sub", "ttml", "sbv", "ssa", "ass"));
        diskImageExtensions = new HashSet<>(Arrays.asList("iso", "img", "bin", "dmg"));
        languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
        playlistEventPattern = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *EVENT");
        intCache = new HashMap<>();
        headerCache = new HashMap<>();
        nameCache = new HashMap<>();
        labelCache = new HashMap<>();
        flagCache = new HashMap<>();
        enabledFlags = new HashMap<>();
        holderBox = new HolderBox();
        random = new Random();
        lockA = new Object();
        lockB = new Object();
        lockC = new Object();
        lockD = new Object();
        timeShort = new SimpleDateFormat("HH:mm");
        timeShortAmPm = new SimpleDateFormat("hh:mm a");
        timeLong = new SimpleDateFormat("HH:mm:ss");
        timeLongAmPm = new SimpleDateFormat("hh:mm:ss a");
        dateShort = new SimpleDateFormat("MMM dd, yyyy");
        dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        dateTimeAmPm = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        dateTimeSeconds = new SimpleDateFormat("MMM dd, yyyy HH:mm ss");
        dateTimeSecondsAmPm = new SimpleDateFormat("MMM dd, yyyy hh:mm ss a");
        cachedBool = null;
        appLotBoxed = null;
        appLotCache = null;
        cachedString = null;
    }

    public static float dpToPxFloat(float f) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, Resources.getSystem().getDisplayMetrics());
    }

    public static boolean equalsNullable(String a, String b) {
        if (isNullOrEmpty(a) && isNullOrEmpty(b)) {
            return true;
        }
        if (isNullOrEmpty(a) || isNullOrEmpty(b)) {
            return false;
        }
        return a.equals(b);
    }

    public static boolean sameHost(String a, String b) {
        if (isNullOrEmpty(a) && isNullOrEmpty(b)) {
            return true;
        }
        if (isNullOrEmpty(a) || isNullOrEmpty(b)) {
            return false;
        }
        String hostA = extractHost(a.toLowerCase());
        String hostB = extractHost(b.toLowerCase());
        return !isNullOrEmpty(hostA) && !isNullOrEmpty(hostB) && hostA.equalsIgnoreCase(hostB);
    }

    public static int hashChars(CharSequence input) {
        return hashRange(input, 0, input.length());
    }

    public static int hashIgnoreCase(String input) {
        if (input == null) {
            return 0;
        }
        String upper = input.toUpperCase();
        return hashRange(upper, 0, upper.length());
    }

    public static int hashRange(CharSequence input, int start, int end) {
        int hash = 0;
        for (int i = start; i < end; i++) {
            hash = (hash * 31) ^ input.charAt(i);
        }
        return hash;
    }

    public static int dpToPx(float dp) {
        return Math.round(dpToPxFloat(dp));
    }

    public static String stripNonBmp(String text) {
        try {
            if (isNullOrEmpty(text)) {
                return text;
            }
            String result = text.replaceAll("[^\\u0000-\\uFFFF]", "");
            return result.trim();
        } catch (Throwable ignored) {
            return text;
        }
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        if (isNullOrEmpty(text) && isNullOrEmpty(suffix)) {
            return true;
        }
        if (isNullOrEmpty(text) || isNullOrEmpty(suffix)) {
            return false;
        }
        return text.toLowerCase().endsWith(suffix.toLowerCase());
    }

    public static String decipher(String input) {
        if (aesCipher == null) {
            aesCipher = new AesCipher();
        }
        return aesCipher.decrypt(input);
    }

    public static boolean containsInt(int value, int... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (int candidate : values) {
            if (value == candidate) {
                return true;
            }
        }
        return false;
    }

    public static String formatNumber(double value, boolean trim) {
        String number = toPlainNumber(value);
        if (trim && number.contains(".")) {
            number = stripTrailing(stripTrailing(number, "0"), ".");
        }
        return number;
    }

    public static boolean startDownload(String url, String path) {
        DownloadInfo info = new DownloadInfo();
        info.setFolder(url);
        info.setFileName(path);
        TagLength tagLength = new TagLength();
        return info.checkFileExists(tagLength, 0L);
    }

    // Disables the views while the action runs, then restores their previous enabled state.
    public static void runWithViewsDisabled(View root, Runnable action) {
        HashMap<View, Boolean> stateMap = new HashMap<>();
        disableViews(root, stateMap);
        action.run();
        for (Map.Entry<View, Boolean> entry : stateMap.entrySet()) {
            entry.getKey().setEnabled(entry.getValue());
        }
    }

    public static boolean isTikTokUrl(String url) {
        String host = extractHost(url);
        return !TextUtils.isEmpty(host) && (host.equals("tiktok.com") || host.endsWith(".tiktok.com"));
    }

    public static boolean isYoutubeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = stripTrailing(extractHost(url), ".");
        return host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be");
    }

    public static String toPlainNumber(double value) {
        return new BigDecimal(Double.toString(value)).toPlainString();
    }

    public static Bitmap downloadBitmap(String urlString) {
        HttpURLConnection connection;
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            try {
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod("GET");
                if (connection.getResponseCode() == 200) {
                    String contentEncoding = connection.getContentEncoding();
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    if ("gzip".equalsIgnoreCase(contentEncoding)) {
                        inputStream = new GZIPInputStream(connection.getInputStream());
                    } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                        InflaterInputStream inflaterInputStream = new InflaterInputStream(connection.getInputStream(), new Inflater());
                        inputStream = inflaterInputStream;
                    } else {
                        inputStream = connection.getInputStream();
                    }
                    byte[] buffer = new byte[8132];
                    while (true) {
                        int bytesRead = inputStream.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                    inputStream.close();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    closeQuietly(byteArrayOutputStream);
                    closeQuietly(inputStream);
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                    return bitmap;
                }
                closeQuietly(null);
                closeQuietly(null);
                try {
                    connection.disconnect();
                    return null;
                } catch (Throwable ignored) {
                    return null;
                }
            } catch (Throwable e) {
                closeQuietly(byteArrayOutputStream);
                closeQuietly(inputStream);
                if (connection == null) {
                    return null;
                }
                try {
                    connection.disconnect();
                    return null;
                } catch (Throwable ignored) {
                    return null;
                }
            }
        } catch (Throwable e) {
            closeQuietly(byteArrayOutputStream);
            closeQuietly(inputStream);
            return null;
        }
    }

    public static boolean fileStartsWith(String prefix, StorageFile file) {
        return file.getPath().startsWith(prefix);
    }

    public static boolean isPaused(TorrentStatus status) {
        return status.flags().and_(TorrentFlags.PAUSED).nonZero();
    }

    public static String toJsonOrNull(Map<String, String> map) {
        try {
            return (map == null || map.size() <= 0) ? null : jsonHelper().toJson(map);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isUnmeteredNetwork(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
                        activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Collects the host and each of its parent domains, each with the given prefix.
    public static Set<String> subdomainVariants(String host, String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        HashSet subdomains = new HashSet();
        subdomains.add(prefix + host);
        String remaining = host;
        while (true) {
            int dotIndex = remaining.indexOf(46);
            if (dotIndex != -1) {
                remaining = remaining.substring(dotIndex + 1);
                if (isValidHost(remaining)) {
                    subdomains.add(prefix + remaining);
                } else {
                    return subdomains;
                }
            } else {
                return subdomains;
            }
        }
    }

    public static boolean isKnownExtension(String extension) {
        return videoExtensions.contains(extension) ||
                audioExtensions.contains(extension) ||
                imageExtensions.contains(extension) ||
                documentExtensions.contains(extension) ||
                archiveExtensions.contains(extension) ||
                programExtensions.contains(extension) ||
                torrentExtensions.contains(extension) ||
                subtitleExtensions.contains(extension) ||
                diskImageExtensions.contains(extension);
    }

    public static FilterSettings filterSettings(Context context) {
        return prefs(context).getFilterSettings();
    }

    public static Map<String, String> parseHeaders(String text) {
        try {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> parsedHeaders = (Map<String, String>) jsonHelper().fromJson(text, type);
            headerMap.putAll(parsedHeaders);
            return headerMap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Values in a "MIN" unit are converted to seconds before comparing.
    public static boolean inRange(double minValue, String minUnit, double maxValue, String maxUnit, double candidate) {
        long minMultiplier = sameText(minUnit, "MIN") ? 60L : 1L;
        long maxMultiplier = sameText(maxUnit, "MIN") ? 60L : 1L;
        if (minValue > 0.0d && maxValue > 0.0d) {
            return candidate >= minValue * minMultiplier && candidate <= maxValue * maxMultiplier;
        }
        if (minValue > 0.0d) {
            return candidate >= minValue * minMultiplier;
        }
        return !(maxValue > 0.0d) || candidate <= maxValue * maxMultiplier;
    }

    public static Drawable appIcon(Context context, PackageManager pm, ApplicationInfo appInfo, int sizeDp) {
        try {
            if (appInfo.icon == 0) {
                return pm.getApplicationIcon(appInfo.packageName);
            }
            int sizePx = iconPixelSize(context, sizeDp);
            Resources resources = pm.getResourcesForApplication(appInfo);
            Bitmap bitmap = decodeIcon(resources, appInfo.icon, sizePx, sizePx);
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
            return pm.getApplicationIcon(appInfo.packageName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String stripFolderSuffix(Context context, String path) {
        try {
            if (prefs(context).hasCustomDownloadFolder() && prefs(context).keepsCategoryFolders()) {
                return path;
            }
            if (path.endsWith("/Compressed")) {
                return path.substring(0, path.length() - 11);
            }
            if (path.endsWith("/Subtitles")) {
                return path.substring(0, path.length() - 10);
            }
            if (path.endsWith("/Documents")) {
                return path.substring(0, path.length() - 10);
            }
            if (path.endsWith("/Music")) {
                return path.substring(0, path.length() - 6);
            }
            if (path.endsWith("/Videos")) {
                return path.substring(0, path.length() - 7);
            }
            if (path.endsWith("/Photos")) {
                return path.substring(0, path.length() - 7);
            }
            if (path.endsWith("/Programs")) {
                return path.substring(0, path.length() - 9);
            }
            if (path.endsWith("/Others")) {
                return path.substring(0, path.length() - 7);
            }
            if (path.endsWith("/General")) {
                return path.substring(0, path.length() - 8);
            }
            if (path.endsWith("/Torrents")) {
                return path.substring(0, path.length() - 9);
            }
            return path.endsWith("/.hidden") ? path.substring(0, path.length() - 8) : path;
        } catch (Exception e) {
            return path;
        }
    }

    public static boolean isStorageFile(String path) {
        try {
            return (TextUtils.isEmpty(path) || !new StorageFile(path).exists()) ? false : true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static long getAppLot() {
        try {
            if (appLotCache == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext());
                appLotCache = prefs.getLong("applot", 0L);
            }
            return appLotCache.longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    // Encodes the first token of the group (up to a space, comma or line break) as Base64.
    public static String base64Group(Matcher matcher, int groupIndex) {
        try {
            String raw = matcher.group(groupIndex).trim();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char ch = raw.charAt(i);
                if (ch == ' ' || ch == ',' || ch == '\r' || ch == '\n') {
                    if (builder.length() > 0) {
                        String encoded = builder.toString();
                        byte[] bytes = encodeBytes(encoded);
                        return Base64.encodeToString(bytes, 2);
                    }
                    return "";
                }
                builder.append(ch);
            }
            if (builder.length() > 0) {
                String encoded2 = builder.toString();
                byte[] bytes2 = encodeBytes(encoded2);
                return Base64.encodeToString(bytes2, 2);
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String normalizeUrl(String url, boolean allowBare) {
        if (isNullOrEmpty(url)) {
            return "";
        }
        String trimmed = url.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        Matcher matcher = URL_PREFIX_PATTERN.matcher(trimmed);
        if (matcher.find()) {
            String prefix = matcher.group(1);
            String lowercasePrefix = prefix.toLowerCase();
            if (!lowercasePrefix.equals(prefix)) {
                trimmed = lowercasePrefix + matcher.group(2);
            }
            return trimmed.replace(" ", "%20");
        }
        if (allowBare) {
            return trimmed.replace(" ", "%20");
        }
        return (trimmed.toLowerCase().startsWith("http://") || trimmed.toLowerCase().startsWith("https://")) ? trimmed : "http://" + trimmed.replace(" ", "%20");
    }

    public static String googleDriveLink(String url) {
        try {
            String host = extractHost(url);
            if (!host.equals("googleusercontent.com") && !host.endsWith(".googleusercontent.com")) {
                return null;
            }
            int queryIndex = url.indexOf(63);
            String path = queryIndex != -1 ? url.substring(0, queryIndex) : url;
            path = stripTrailing(path, "/");
            int lastSlashIndex = path.lastIndexOf(47);
            if (lastSlashIndex == -1) {
                return null;
            }
            String fileId = path.substring(lastSlashIndex + 1);
            if (TextUtils.isEmpty(fileId)) {
                return null;
            }
            return String.format(Locale.ROOT, "https://drive.google.com/uc?export=download&id=%s", fileId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Activity asActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return asActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static String resolveWithFallback(IndexedRecord<Map<String, String>, Boolean> record, String url, String referer, String origin, String userAgent, String cookie, String accept, String token, String retries, boolean connectTimeout, AtomicInteger readTimeout, AtomicReference<BackgroundTask2> userAgentHeader, java.util.Map<String, String> contentLength, java.util.Map<String, String> extraHeaders) {
        try {
            String resolvedUrl = resolveUrl(referer, url.trim());
            String candidate = resolveSegment(record, resolvedUrl, origin, userAgent, cookie, accept, token, retries, connectTimeout, readTimeout, userAgentHeader, contentLength, extraHeaders);
            if (TextUtils.isEmpty(candidate)) {
                String altUrl = UrlResolver.resolve(referer, url.trim());
                if (!sameText(resolvedUrl, altUrl)) {
                    candidate = resolveSegment(record, altUrl, origin, userAgent, cookie, accept, token, retries, connectTimeout, readTimeout, userAgentHeader, contentLength, extraHeaders);
                }
            }
            if (TextUtils.isEmpty(candidate)) {
                // A key on another host is retried as "enc.key" next to the referring resource.
                try {
                    String normalized = UrlResolver.resolve(referer, url.trim());
                    String originHost = extractHost(referer);
                    String targetHost = extractHost(normalized);
                    if (!originHost.equals(targetHost)) {
                        String path = Uri.parse(normalized).getPath().toLowerCase(Locale.ROOT);
                        if (path.equals("enc.key") || path.endsWith("/enc.key")) {
                            String baseNoQuery = referer;
                            int queryIndex = referer.indexOf(63);
                            if (queryIndex != -1) {
                                baseNoQuery = referer.substring(0, queryIndex);
                            }
                            int slashIndex = baseNoQuery.lastIndexOf(47);
                            if (slashIndex != -1) {
                                String fallback = baseNoQuery.substring(0, slashIndex + 1) + "enc.key";
                                if (queryIndex != -1) {
                                    fallback = fallback + referer.substring(queryIndex);
                                }
                                candidate = resolveSegment(record, fallback, origin, userAgent, cookie, accept, token, retries, connectTimeout, readTimeout, userAgentHeader, contentLength, extraHeaders);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            return candidate;
        } catch (Throwable e) {
            return "";
        }
    }

    public static boolean isHostLike(String text) {
        if (text.length() < 3) {
            return false;
        }
        boolean hasDot = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!isDigitChar(ch) && !isLetterChar(ch) && ch != '.' && ch != '-') {
                return false;
            }
            if (ch == '.') {
                hasDot = true;
            }
        }
        return hasDot;
    }

	public static final Set<String> torrentTypes = new HashSet<>(Arrays.asList("torrent"));

	/**
	 * This captures the chunk file name before "-chunk-0", which must be followed by one more
	 * character of any kind. For example, "/getChunkLink?chunkFile=abc-chunk-0.ts" gives "abc".
	 */
	public static Pattern chunkLinkPattern = Pattern.compile("/getChunkLink\\?chunkFile=([^/]+)-chunk-0.");

	public static final Map<String, String> stringCache = new HashMap<>();

	public static final Set<String> folderNames = new HashSet<>(Arrays.asList(".hidden", "General", "Compressed", "Documents",
			"Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));

	public static Map<String, ProxyConfig> proxies;

	public static final LockedMap<String, StringPair> pairsPrimary = new LockedMap<>();

	public static final LockedMap<String, StringPair> pairsSecondary = new LockedMap<>();

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");

	public static final SimpleDateFormat dateTimeFormat12 = new SimpleDateFormat("MMM dd, yyyy hh:mm a");

	public static Long sessionTimestamp = null;

	public static String cachedDbfrl = null;

	public static final Pattern folderPattern1 = Pattern.compile("^#F!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);

	public static final Pattern folderPattern2 = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);

	/**
	 * folderPattern2 also matches these inputs, with its second group swallowing the "/folder/"
	 * tail. For example, "folder/x#y/folder/z" gives "y/folder/z", so this pattern must be tried
	 * first.
	 */
	public static final Pattern folderPattern3 = Pattern.compile("^folder/(.*)#(.*)/folder/(.*)$", Pattern.CASE_INSENSITIVE);

	public static Boolean cachedFlag = null;

	/**
	 * Requests the link, retrying without the last header value and then without the user agent
	 * when the first attempt fails. Returns null when no attempt succeeds.
	 */
	public static byte[] fetchWithRetry(final AtomicBoolean forceRenewal, final String link, final String fetchUrl,
			final String host, final String authorization, final String userAgent, final String acceptEncoding,
			final String acceptLanguage, final boolean systemToken,
			final AtomicInteger whitelistedError, final AtomicReference<HttpCall> httpCall,
			final Map<String, String> referrer) throws DownloadException, IOException {
		HttpResponse response = null;
		try {
			String cookies;
			try {
				cookies = getCookies(link);
			} catch (Throwable ignored) {
				cookies = "";
			}

			final int retryTimeout = getSettings(getContext()).getRetryTimeout();
			final StringBuilder authToken = new StringBuilder();
			final AtomicBoolean refreshed = new AtomicBoolean(false);

			response = request(null, authToken, link, systemToken, cookies, fetchUrl, host, authorization,
					userAgent, acceptEncoding, acceptLanguage, retryTimeout, null, threadCount, false,
					refreshed, whitelistedError, httpCall, referrer);
			boolean isJson = false;

			if (response.getCode() == 200 || response.getCode() == 206) {
				return response.getBody().readAllBytes();
			}

			if (forceRenewal != null && forceRenewal.get()) {
				isJson = true;
			}

			if (forceRenewal != null && nullToEmpty(response.getHeader("Content-Type")).contains("application/json")) {
				isJson = true;
			}

			// The second attempt drops the accept-language value, but only when the first request
			// did not set refreshed.
			if (!TextUtils.isEmpty(acceptLanguage) && !refreshed.get()) {
				closeQuietly(response);

				response = request(null, authToken, link, systemToken, cookies, fetchUrl, host, authorization,
						userAgent, acceptEncoding, null, retryTimeout, null, threadCount, false,
						new AtomicBoolean(false), whitelistedError, httpCall, referrer);

				if (response.getCode() == 200 || response.getCode() == 206) {
					return response.getBody().readAllBytes();
				}

				if (forceRenewal != null && !isJson && nullToEmpty(response.getHeader("Content-Type"))
						.contains("application/json")) {
					isJson = true;
				}
			}

			// The third attempt drops the user agent but sends the original accept-language again.
			if (!TextUtils.isEmpty(userAgent)) {
				closeQuietly(response);

				response = request(null, authToken, link, systemToken, cookies, fetchUrl, host, authorization,
						null, acceptEncoding, acceptLanguage, retryTimeout, null, threadCount,
						false, new AtomicBoolean(false), whitelistedError, httpCall, referrer);

				if (response.getCode() == 200 || response.getCode() == 206) {
					return response.getBody().readAllBytes();
				}
			}

			// This is reached only when every attempt failed. A success returns earlier and leaves
			// forceRenewal unchanged; here it is overwritten with whether any failed response was
			// JSON or renewal was already requested.
			if (forceRenewal != null) {
				forceRenewal.set(isJson);
			}
		} finally {
			// Earlier responses are closed before each one is replaced. A returned body has
			// already been read into bytes before this close runs.
			closeQuietly(response);
		}

		return null;
	}

	public static Calendar calendarOf(int year, int month, int day) {
		// A year of 0 means "no date". The month uses Calendar's zero-based numbering, so 0 is
		// January.
		if (year == 0) {
			return null;
		}

		// This starts from the current instant. The time fields are zeroed so that only the given
		// date remains.
		Calendar cal1 = Calendar.getInstance();
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		cal1.set(Calendar.YEAR, year);
		cal1.set(Calendar.MONTH, month);
		cal1.set(Calendar.DAY_OF_MONTH, day);
		return cal1;
	}

	public static void loadHeaders(final JsonHelper jsonHelper, final String headersJson) {
		try {
			// The cache is cleared first, so null input or JSON that fails to parse leaves it
			// empty.
			stringCache.clear();

			if (headersJson == null) {
				return;
			}

			final Map<String, String> headers = jsonHelper.fromJson(headersJson,
					new TypeToken<Map<String, String>>(){}.getType());

			if (headers != null) {
				// An empty map is stored as the "EMPTY" marker so it can be told apart from having
				// no headers at all.
				if (headers.size() == 0) {
					stringCache.put("EMPTY", "");
				} else {
					stringCache.putAll(headers);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static boolean needsHostRefresh(Context context)
	{
		if (getSettings(context).isEnabled()) {
			try {
				String storedValue = getSettings(context).getStoredHost();
				if (!TextUtils.isEmpty(storedValue)) {
					String hostId = getAndroidIdValue(context);
					if (!TextUtils.isEmpty(hostId)) {
						// The stored value passes through decodeText and then Base64. It is
						// compared with the id ignoring case. A missing value or any failure
						// counts as no refresh needed.
						return !hostId.equalsIgnoreCase(new String(Base64.decode(decodeText(storedValue),
								Base64.NO_WRAP)));
					}
				}
			} catch (Throwable ignored) {
			}
		}
		return false;
	}

	public static LockedMap<String, StringPair> pairs(boolean enabled) {
		return enabled ? pairsPrimary : pairsSecondary;
	}

	public static void loadFolderInfo(final Context context, final String path) {
		final DownloadFile pathFile = new DownloadFile(path);

		if (!pathFile.isValid()) {
			return;
		}

		final Uri uri = pathFile.getUri();

		final String subPath;

		if (pathFile.isFolder()) {
			// A folder always uses this sub-path instead of one resolved from its URI.
			subPath = "resource/folder";
		} else {
			subPath = resolveFolderName(context, uri);
		}

		Callback<String> callback = (fileName, uid) ->
				handleFolderInfo(pathFile, context, uri, subPath, fileName, uid);

		callback.call(callback, getSettings(context).getDownloadPath(0, subPath));
	}

	/**
	 * Reads the response body of the link, stopping once {@code expectedSize} bytes were read
	 * when it is positive. Returns null on a non-successful response.
	 */
	public static byte[] fetchAll(final String link, final String fetchUrl, final String host,
								   final String authorization, final boolean systemToken,
								   final AtomicInteger whitelistedError, final AtomicReference<HttpCall> httpCall,
								   final long expectedSize, final Map<String, String> referrer) throws DownloadException, IOException
	{
		byte[] bytes = null;

		HttpResponse response = null;
		ByteArrayOutputStream output = null;
		try {
			String cookies = "";
			try {
				cookies = getCookies(link);
			} catch (Throwable ignored) {
			}

			// A failed proxy lookup leaves the request without a proxy or credentials.
			ProxyConfig proxyConfig = null;
			try {
				proxyConfig = findProxy(link);
			} catch (Exception ignored) {
			}

			String authToken = "";
			if (proxyConfig != null) {
				try {
					authToken = proxyConfig.getUser();
				} catch (Exception ignored) {
				}
			}

			int retryTimeout = getSettings(getContext()).getRetryTimeout();
			final StringBuilder path1 = new StringBuilder();
			// The range "bytes=0-" asks for the whole body from the start, which is why 206 is
			// accepted as success.
			response = request(null, path1, link, systemToken, cookies, authToken, proxyConfig != null ? proxyConfig.getHost() : null, proxyConfig != null ? proxyConfig.getPassword() : null, fetchUrl, host, authorization,
					retryTimeout, "bytes=0-", threadCount, false,
					new AtomicBoolean(false), whitelistedError, httpCall, referrer);

			if (response.getCode() == 200 || response.getCode() == 206) {
				output = new ByteArrayOutputStream();

				byte[] slice = new byte[2048];
				final InputStream stream = response.getBody().getStream();
				long totalRead = 0;
				int readBytes;

				while ((readBytes = stream.read(slice, 0, slice.length)) != -1) {
					output.write(slice, 0, readBytes);

					totalRead += readBytes;
					// The whole 2048-byte slice is written before this check, so the result can
					// pass expectedSize by up to 2047 bytes. For example, an expectedSize of 3000
					// returns 4096 bytes. An expectedSize of zero or less reads to the end of the
					// stream.
					if (expectedSize > 0 && totalRead >= expectedSize) {
						break;
					}
				}

				bytes = output.toByteArray();
			}
		} finally {
			closeQuietly(response);
			closeQuietly(output);
		}

		return bytes;
	}

	public static void openStorePage(final Context context) {
		try {
			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(DownloadUtils.decodeText("acnshd://whdcbjq?bw=")
							+ context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		} catch (Exception e) {
			// When no activity can handle the first URI, the second one is opened through
			// openWebFallback.
			DownloadUtils.openInternal(context,
					DownloadUtils.decodeText("gddxq://xjck.vzzvjh.iza/qdznh/cxxq/whdcbjq?bw=")
					+ context.getPackageName(), true, false);
		}
	}

	public static CharSequence getBoldText(final Context context, final int key, final CharSequence... values) {
		String result;
		if (values != null && values.length != 0) {
			Object[] buf = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				// Each argument is wrapped in bold tags before formatting. Newlines become "<br
				// />" because Html.fromHtml does not keep raw line breaks.
				buf[i] = "<b>" + values[i] + "</b>";
			}
			result = context.getString(key, buf);
		} else {
			result = context.getString(key);
		}

		return Html.fromHtml(result.replace("\n", "<br />"));
	}

	public static BrowserInfo getDefaultBrowser(final Context context) {
		final BrowserInfo browserInfo = new BrowserInfo();

		try {
			final PackageManager packageManager = context.getPackageManager();
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
			// This starting value sits below any priority a resolver is expected to report.
			int lastPriority = -2222;
			for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
				// The first result is always taken because packageName starts empty. A later
				// result replaces it only when its priority is above that of the entry just before
				// it.
				if (isBlank(browserInfo.packageName) || resolveInfo.priority > lastPriority) {
					final ActivityInfo activityInfo = resolveInfo.activityInfo;
					browserInfo.packageName = activityInfo.packageName;
					browserInfo.activityName = activityInfo.name;
				}
				lastPriority = resolveInfo.priority;
			}
		} catch (Exception ignored) {
		}

		return browserInfo;
	}

	public static void openStorePageWith(Context context, String dbfrl, String uid) {
		try {
			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
							TextUtils.concat(DownloadUtils.decodeText("acnshd://whdcbjq?bw="), dbfrl, "&", uid)
							.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception ignored) {
			DownloadUtils.openInternal(context,
					TextUtils.concat(DownloadUtils.decodeText("gddxq://xjck.vzzvjh.iza/qdznh/cxxq/whdcbjq?bw="), dbfrl, "&", uid).toString(), false, false);
		}
	}

	public static long startOfDay(final long value) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		return DownloadUtils.setStartOfDay(cal, false);
	}

	/**
	 * With copy false, the caller's Calendar is changed in place.
	 */
	public static long setStartOfDay(Calendar date, boolean copy) {
		if (copy) {
			date = (Calendar) date.clone();
		}
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		return date.getTimeInMillis();
	}

	public static long setEndOfDay(Calendar date, boolean copy) {
		if (copy) {
			date = (Calendar) date.clone();
		}
		// This is the last millisecond of the day, 23:59:59.999.
		date.set(Calendar.HOUR_OF_DAY, 23);
		date.set(Calendar.MINUTE, 59);
		date.set(Calendar.SECOND, 59);
		date.set(Calendar.MILLISECOND, 999);

		return date.getTimeInMillis();
	}

	public static String getDownloadDir() {
		String path;
		try {
			File file = Environment.getExternalStorageDirectory();
			// When the storage root is not writable, the public Downloads directory is used. Any
			// failure gives an empty string.
			if (file != null && file.canWrite()) {
				path = file.getAbsolutePath();
			} else {
				file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (file != null) {
					path = resolvePath(appContext, file.getAbsolutePath());
				} else {
					path = "";
				}
			}
		} catch (Exception ignored) {
			path = "";
		}
		return path;
	}

	public static DownloadFile createTempFile(final DownloadInfo info, final ThreadInfo threadInfo) {
		// A value of 3 or more adds ".txt" after ".dec". The infix is "v" for 2, "a" for 1 and
		// empty otherwise.
		if (info.getVersion() >= 3) {
			return new DownloadFile(info.getFolder() + "/.tmp",
					TextUtils.concat(info.getTag(), ".",
							threadInfo.getSplitFileType() == 2 ? "v" : threadInfo.getSplitFileType() == 1 ? "a" : "",
							String.valueOf(threadInfo.getThreadId()), ".dec.txt").toString());
		} else {
			return new DownloadFile(info.getFolder() + "/.tmp",
					TextUtils.concat(info.getTag(), ".",
							threadInfo.getSplitFileType() == 2 ? "v" : threadInfo.getSplitFileType() == 1 ? "a" : "",
							String.valueOf(threadInfo.getThreadId()), ".dec").toString());
		}
	}

	public static String getDbfrl() {
		if (cachedDbfrl == null) {
			// The first read is cached, including the empty default. Later preference changes are
			// not seen until cachedDbfrl is reset to null.
			cachedDbfrl = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("dbfrl", "");
		}
		return cachedDbfrl;
	}

	public static Map<String, ProxyConfig> getProxies() {
		return loadProxies(false);
	}

	public static String getAbis() {
		return TextUtils.join(",", Build.SUPPORTED_ABIS).toLowerCase();
	}

	// Blends the RGB channels of both colors; the result is always fully opaque.
	public static int blendColor(final int color1, final int color2, final float ratio) {
		// ratio weights color1 and inverseRatio weights color2. For example, at 0.5 the red values
		// 200 and 100 give 150.
		final float inverseRatio = 1f - ratio;
		final int r = (int) ((color1 >> 16 & 0xff) * ratio + (color2 >> 16 & 0xff) * inverseRatio) & 0xff;
		final int g = (int) ((color1 >> 8 & 0xff) * ratio + (color2 >> 8 & 0xff) * inverseRatio) & 0xff;
		final int b = (int) ((color1 & 0xff) * ratio + (color2 & 0xff) * inverseRatio) & 0xff;
		return 0xff000000 | r << 16 | g << 8 | b;
	}

	public static ProxyConfig findProxy(final String testUrl) {
		ProxyConfig result = null;
		try {
			String normalized = normalizeUrl(testUrl);
			if (!isBlank(normalized)) {
				for (Map.Entry<String, ProxyConfig> entry : getProxies().entrySet()) {
					if (normalized.equals(entry.getKey())) {
						result = entry.getValue();
						break;
					}
					// Only authenticated configs also match subdomains, so "a.example.com" matches
					// the key "example.com". The map has no fixed order, so when several entries
					// could match, any one of them may win.
					if (entry.getValue().isAuthenticated() && normalized.endsWith("." + entry.getKey())) {
						result = entry.getValue();
						break;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return result;
	}

	public static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

    /**
     * Returns one of the shared static instances. SimpleDateFormat is not thread-safe, so callers
     * on different threads must not format with it at the same time.
     */
    public static SimpleDateFormat getTimeFormat(Context ctx) {
        Context ctx2 = getLocalizedContext(ctx, getAppId());
        boolean is24Hour = DateFormat.is24HourFormat(ctx2);
        return is24Hour ? timeFormat24 : timeFormat12;
    }

	public static void scanMedia(final List<String> fileNames) {
		try {
			if (fileNames != null && fileNames.size() > 0) {
				MediaScanner.scan(getContext(), fileNames);
			}
		} catch (Throwable ignored) {
		}
	}

	public static Map<String, ProxyConfig> loadProxies(final boolean invalidate) {
		try {
			// invalidate forces a reload. The existing map instance is cleared and refilled rather
			// than replaced. On failure, whatever was held before is returned, which may be null.
			if (invalidate || proxies == null) {
				synchronized (lock) {
					if (proxies == null) {
						proxies = new HashMap<>();
					} else {
						proxies.clear();
					}

					proxies.putAll(AppComponent.get().getProxyRepository().getAll());
				}
			}
		} catch (Exception ignored) {
		}

		return proxies;
	}

	public static String getArchName() {
		final String abis = joinArray(Build.SUPPORTED_ABIS).toLowerCase();
		String arch;
		// "x86_64" is tested before "x86" and "mips64" before "mips" because the shorter names are
		// substrings of the longer ones. x86 is also preferred over arm64 when both are listed.
		if (abis.contains("x86_64")) {
			arch = "x64";
		} else if (abis.contains("x86")) {
			arch = "x86";
		} else if (abis.contains("mips64")) {
			arch = "mips64";
		} else if (abis.contains("mips")) {
			arch = "mips";
		} else if (abis.contains("arm64")) {
			arch = "arm64";
		} else {
			arch = "arm";
		}
		return arch;
	}

	public static String getCookies(String link) {
		try {
			if (isBlank(link)) {
				return null;
			}

			final HashSet<Character> whitespaceChars = new HashSet<>(Arrays.asList(' ', '\n', '\t'));
			// A whitespace-only or non-URL link is reduced to its host and checked again. If it is
			// still unusable, null is returned.
			if (containsOnly(link, whitespaceChars) || !isUrl(link)) {
				link = extractHost(link);
				if (isBlank(link) || !isUrl(link)) {
					return null;
				}
			}

			return CookieManager.getInstance().getCookie(link);
		} catch (Throwable ignored) {
		}
		return null;
	}

	public static class BrowserInfo {
		public String packageName = "";

		public String activityName = "";
	}

	public static String formatMinutes(int value) {
		// Valid input is 0 through 1440. Both ends give "12:00 AM", 30 gives "12:30 AM", 750 gives
		// "12:30 PM" and 810 gives "01:30 PM".
		if (value < 0 || value > 24*60) {
			return "";
		}
		String result;
		try {
			if (value == 0 || value == 24*60) {
				result = "12:00 AM";
			} else {
				int hours = value / 60;
				int minutes = value % 60;
				if (hours > 12) {
					result = String.format(Locale.ROOT, "%02d:%02d PM", hours - 12, minutes);
				} else if (hours == 12) {
					result = String.format(Locale.ROOT, "12:%02d PM", minutes);
				} else if (hours == 0) {
					result = String.format(Locale.ROOT, "12:%02d AM", minutes);
				} else {
					result = String.format(Locale.ROOT, "%02d:%02d AM", hours, minutes);
				}
			}
		} catch (Exception ignored) {
			result = "";
		}
		return result;
	}
  public static final Map<String, String> mimeTypes = new HashMap<>();

  public static Map<String, DomainPartLimit> taskStates;
  public static Map<String, List<ScriptRule>> cookieRules;

  public static final LockedMap<String, StringPair> stringPairs = new LockedMap<>();

  public static String userAgent = null;

  // True when the two chunks together are exactly the 8-byte PNG signature.
  public static boolean isPng(byte[] a, byte[] b) {
    // A null chunk makes write throw. The exception is caught and the result is false.
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      baos.write(a);
      baos.write(b);

      return "iVBORw0KGgo=".equals(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      closeQuietly(baos);
    }
    return false;
  }

  public static long getContentRangeLength(HttpResponse response) {
    long res = 0L;
    try {
      String contentRange = response.header("Content-Range");
      if (!isBlank(contentRange) && contentRange.contains("/")) {
        // The total comes from after the last "/": "bytes 0-99/1000" gives 1000. Any result that
        // is not positive, and any failure, gives 0.
        long len = parseLong(contentRange.substring(contentRange.lastIndexOf("/") + 1), 0L);
        res = len;
      }
    } catch (Throwable e1) {
    }
    return res > 0 ? res : 0;
  }

  public static void openLink(Context c, String url) {
    openInternal(c, url, true, true);
  }

  public static String getMimeTypeForExtension(String ext) {
    if (TextUtils.isEmpty(ext)) {
      return "";
    }
    if (mimeTypes.size() == 0) {
      loadMimeTypes(null);
    }
    String res = "";
    if (!ext.contains(".")) {
      ext = "." + ext;
    }
    // The map runs from MIME type to dotted extension, so this is a reverse lookup. Here ext is
    // compared exactly as given, with no case folding.
    if (mimeTypes.containsValue(ext)) {
      for (Map.Entry<String, String> e : mimeTypes.entrySet()) {
        if (e.getValue().equals(ext)) {
          if (e.getKey().startsWith("audio/")) {
            if (TextUtils.isEmpty(res)) {
              res = e.getKey();
            }
          } else {
            res = e.getKey();
            break;
          }
        }
      }
    }
    return res;
  }

  public static void openLink(Context c, String url, boolean plus) {
    openInternal(c, url, plus, true);
  }

  public static String getMimeTypeFromFileName(String fileName) {
    if (isBlank(fileName)) {
      return "";
    }
    if (!fileName.contains(".")) {
      return "";
    }
    if (mimeTypes.size() == 0) {
      loadMimeTypes(null);
    }

    String res = "";
    // Everything from the last dot onward, lowercased: "Clip.MP4" gives ".mp4".
    String ext = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
    if (mimeTypes.containsValue(ext)) {
      for (Map.Entry<String, String> e : mimeTypes.entrySet()) {
        if (e.getValue().equals(ext)) {
          if (e.getKey().startsWith("audio/")) {
            if (TextUtils.isEmpty(res)) {
              res = e.getKey();
            }
          } else {
            res = e.getKey();
            break;
          }
        }
      }
    }
    return res;
  }

  public static String detectMimeType(String url, HttpResponse response, long length) {
    String type = "";
    try {
      type = parseContentType(response.header("Content-Type"));
      if (isM3u8Type(type)) {
        type = "application/x-mpegurl";
      } else if (isDashType(type)) {
        // A non-audio match ends the search at once. An audio/ match is kept only until a
        // non-audio type turns up, so an extension listed under both kinds resolves to the
        // non-audio type. Among several non-audio matches, HashMap iteration order decides.
        type = "application/dash+xml";
      } else {
        String path = url.toLowerCase();

        // Drop the query so "a.m3u8?x=1" still ends with ".m3u8".
        int qPos = path.indexOf("?");
        if (qPos != -1) {
          path = path.substring(0, qPos);
        }

        // Guessing a playlist from the URL path is done only for bodies of at most 2 MiB
        // (2,097,152 bytes) that are not HTML. A length of 0 or less also passes this check.
        if (length <= 2 * 1024 * 1024 && !type.contains("text/html")) {
          if (path.endsWith(".m3u8")) {
            type = "application/x-mpegurl";
          } else if (path.endsWith(".mpd")) {
            type = "application/dash+xml";
          }
        }
      }

      // As a last resort, infer the type from the file name, using Content-Disposition or the URL.
      if (TextUtils.isEmpty(type)) {
        type =
            getMimeTypeFromFileName(
                resolveFileName(url, response.header("Content-Disposition"), type, null));
      }
    } catch (Throwable ignored) {
    }
    return !isBlank(type) ? type : "";
  }

  public static void openDefault(Context c) {
    openTelegram(c, getDefaultLink(c));
  }

  public static String detectMimeType(URL url, HttpResponse response, long length) {
    return detectMimeType(url.toString(), response, length);
  }

  public static ScriptRule findCookie(String url) {
    if (url == null) return null;

    try {
      if (cookieRules == null || cookieRules.size() == 0) {
        return null;
      }

      String host = extractHost(url);
      if (!TextUtils.isEmpty(host)) {
        int pos = host.indexOf('.');
        String key = host;
        // Look the host up, then each parent domain in turn.
        do {
          List<ScriptRule> list = cookieRules.get(key);
          if (list != null && list.size() > 0) {
            // The path and host part always come from the full request host, whichever parent key
            // matched.
            String urlPath = getUrlPath(url);
            String urlHost = getHostPart(host);
            for (ScriptRule cookie : list) {
              if (TextUtils.isEmpty(cookie.getDomain())) {
                return cookie;
              }
              if (matchRule(urlPath, host, urlHost, cookie.getUrl(), cookie.getDomain())) {
                return cookie;
              }
            }
          }
          if (pos == -1) {
            break;
          }
          key = key.substring(pos + 1);
          if (hasDomainPart(key)) {
            pos = key.indexOf('.');
          } else {
            break;
          }
        } while (pos != -1);
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  public static String getScript(String url) {
    ScriptRule cookie = findCookie(url);
    // Returns null when no cookie rule matches the URL.
    if (cookie == null) {
      return null;
    }

    String script = cookie.getScript();
    if (!TextUtils.isEmpty(script)) {
      script =
          script.replace(
              "$$defaultText$$",
              "var grabIMDataSM = function() {window.JSInterface.grabDownloadLinkSM(arguments[0], arguments[1], arguments[2], arguments[3], arguments[4]);};"
                  + "var grabIMData = function() {window.JSInterface.grabDownloadLink(arguments[0], arguments[1], arguments[2], arguments[3], arguments[4]);};"
                  + "var style = document.createElement('style');"
                  + "style.type = 'text/css';"
                  + "style.innerHTML = '.btn_margin_bottom {margin-bottom: 5px;} #btn_im_download {margin-right: 10px;border: none;border-radius: 2px;padding: 6px 15px;font-size: 16px;text-transform: uppercase;cursor: pointer;color: white;background-color: #2196f3;box-shadow: 0 0 4px #999;outline: none;background-position: center;transition: background 0.8s; z-index:999;}"
                  + "#btn_im_download .download {height: 16px;width: 16px;background-size: cover;display: inline-block;vertical-align: middle; margin-top: -5px; background-image: url(\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAABPUlEQVRIS+2VMUpDQRRFz0VQEBUbQcEVWKjYBLQVRN2BixAsXEUKwUW4AyOCbQQbiRauQFCwERVBQa4M/GD8/PkzSUiX1/2Z+fe8mbnvjRhxaMT6JAG2j4DVSCL3kk7qkswBtIDdiMiFpL0xYHxEfx6wPQdMlVxxBmxHnHIFHJTmviS9dcf+2dT2JnAJzAxYgB/AjqTrSkAYtD0NPAOzfULegUVJn73/VRaa7XXgBpjMhHwDDUmd8vpoJdteAdrAfALyCmxJeqhaV9sqbC8AT8BEBPIDLEl6iSWR04saxU7KkCAeMg9HGY0koLj4ZeAWCDsKETLekPSYuqMsQAFZKyDhM4jfpcTDfDagB0KueN+AnIyzbTqIWNKmtk+DM4YUb0s6rGwVts+B2icwA96StB8DHAOhTQwTHUnNrsAvzGlsGf6wM1IAAAAASUVORK5CYII=\");}';"
                  + "heads[0].appendChild(style);");
    }

    return script;
  }

  public static String formatProgress(Context c, long downloaded, long size, int format) {
    // A size of 0 or less means the total is unknown. Only the downloaded amount is shown, or just
    // "unknown" when nothing has arrived yet.
    if (size <= 0) {
      if (downloaded > 0) {
        return TextUtils.concat(
                DbUtils.formatSpeed(false, downloaded, format), " / ", c.getString(StringRes.UNKNOWN))
            .toString();
      } else {
        return c.getString(StringRes.UNKNOWN);
      }
    } else {
      int mode = getSettings(c).getMode();
      // Percentages use integer division and truncate: 999 of 1000 bytes shows 99%. Any overshoot
      // past size is shown as 100% of size.
      if (mode == 4) {
        if (downloaded > size) {
          return TextUtils.concat(
                  "100% | ", formatSize((double) size), "/", formatSize((double) size))
              .toString();
        }
        return TextUtils.concat(
                String.valueOf((downloaded * 100) / size),
                "% | ",
                formatSize(downloaded),
                "/",
                formatSize(size))
            .toString();
      } else if (mode == 3) {
        if (downloaded > size) {
          return TextUtils.concat(
                  "100% | ",
                  formatSizeWithUnit(false, size),
                  "/",
                  formatSizeWithUnit(false, size))
              .toString();
        } else {
          return TextUtils.concat(
                  String.valueOf((downloaded * 100) / size),
                  "% | ",
                  formatSizeWithUnit(false, downloaded),
                  "/",
                  formatSizeWithUnit(false, size))
              .toString();
        }
      } else if (mode == 2) {
        return TextUtils.concat(
                formatSize(Math.min(downloaded, size)), "/", formatSize(size))
            .toString();
      } else if (mode == 1) {
        return TextUtils.concat(
                DbUtils.formatSpeed(false, Math.min(downloaded, size), format),
                "/",
                DbUtils.formatSpeed(false, size, format))
            .toString();
      } else {
        if (downloaded > size) {
          return TextUtils.concat("100% | ", DbUtils.formatSpeed(false, size, format)).toString();
        }
        return TextUtils.concat(
                String.valueOf((downloaded * 100) / size),
                "% | ",
                DbUtils.formatSpeed(false, size, format))
            .toString();
      }
    }
  }

  public static String formatProgressDetailed(
      Context c, float progress, long downloaded, long size, int torrentPeers, long seeders, long leechers) {
    // A positive peer count selects the torrent layout. Otherwise this falls through to
    // formatProgress with format 1.
    if (torrentPeers > 0 && size > 0) {
      return TextUtils.concat(
              String.valueOf(progress),
              "% / ",
              DbUtils.formatSpeed(false, size, 1),
              " ",
              c.getString(StringRes.SPEED_UNIT),
              " ",
              c.getString(StringRes.TIME_LEFT, leechers))
          .toString();
    } else if (torrentPeers > 0) {
      return TextUtils.concat(
              String.valueOf(progress),
              "% - ",
              c.getString(StringRes.PROGRESS_FORMAT, seeders, leechers))
          .toString();
    } else {
      return formatProgress(c, downloaded, size, 1);
    }
  }

  // Picks the sub-folder of the download root for a file category.
  public static String getCategoryFolder(Context c, String root, int category, boolean hidden) {
    try {
      // saveToRoot only takes effect together with useSingleFolder. After that, the hidden folder
      // beats the single-folder setting, which beats the category.
      if (getSettings(c).saveToRoot() && getSettings(c).useSingleFolder()) {
        return root;
      }
      if (hidden) {
        return root + "/.hidden";
      }
      if (getSettings(c).useSingleFolder()) {
        return root + "/General";
      }
      switch (category) {
        case 1:
          return root + "/Compressed";
        case 2:
          return root + "/Documents";
        case 3:
          return root + "/Music";
        case 4:
          return root + "/Videos";
        case 5:
          return root + "/Photos";
        case 6:
          return root + "/Programs";
        case 8:
          return root + (isTorrentEnabled() ? "/Torrents" : "/Others");
        case 9:
          return root + (!getSettings(c).subtitlesInVideos() ? "/Subtitles" : "/Videos");
        // Any category not listed, 7 included, goes to Others.
        default:
          return root + "/Others";
      }
    } catch (Exception e) {
      return "";
    }
  }

  public static String formatProgress(Context context, long downloaded, long size) {
    return formatProgress(context, downloaded, size, 1);
  }

  public static String getDomain(String url) {
    try {
      if (isBlank(url)) {
        return "";
      }
      url = stripChars(url.toLowerCase(), ". ");

      int slash = url.indexOf('/', 8);
      if (slash != -1) {
        url = url.substring(0, slash);
      }

      URI uri = new URI(url);
      String host = uri.getHost();

      if (isBlank(host)) {
        if (url.startsWith("www.")) {
          url = url.substring(4);
        }
        url = stripChars(url, ". ");
        // A name without a dot, such as "localhost", gives "".
        if (url.contains(".")) {
          return url;
        }
      } else {
        if (host.startsWith("www.")) {
          host = host.substring(4);
        }
        host = stripChars(host, ". ");
        if (host.contains(".")) {
          return host;
        }
      }
    } catch (Exception ignored) {
      if (url.startsWith("https://")) {
        url = stripChars(url.substring(8), ". ");
      }
      if (url.startsWith("http://")) {
        url = stripChars(url.substring(7), ". ");
      }
      if (url.startsWith("www.")) {
        url = stripChars(url.substring(4), ". ");
      }
      if (url.contains(".")) {
        return url;
      }
    }
    return "";
  }

  public static void openSecondary(Context c) {
    openTelegram(c, getSecondaryLink(c));
  }

  public static int getBackgroundColor(Integer customColor, Integer themeColor, int mode) {
    // A custom colour always wins. The translucent light grey is used only in modes other than 0
    // and 2, and only when the theme colour is absent or not dark.
    return customColor != null
        ? getColorWithAlpha(customColor, 0.6f, 0.25f)
        : (mode != 0
                && mode != 2
                && (themeColor == null || !isDarkColor(themeColor))
            ? Color.argb(60, 211, 211, 211)
            : Color.argb(200, 200, 200, 200));
  }

  public static String extractHost(String url) {
    try {
      if (isBlank(url)) {
        return "";
      }
      url = url.trim().toLowerCase();

      int slash = url.indexOf('/', 8);
      if (slash != -1) {
        url = url.substring(0, slash);
      }

      Uri uri = Uri.parse(url);
      String host = uri.getHost();
      if (isBlank(host)) {
        if (url.startsWith("www.")) {
          url = url.substring(4);
        }
        return url;
      }
      return host.startsWith("www.") ? host.substring(4) : host;
    } catch (Exception ignored) {
      return url;
    }
  }

  public static Map<String, DomainPartLimit> getTaskStates() {
    return loadTaskStates(false);
  }

  public static void openTelegram(Context c, String url) {
    // The first of the two packages found installed handles the link. When neither is installed,
    // or starting the activity fails, the link goes to openInternal instead.
    try {
      Intent intent;
      if (isPackageInstalled(c, "org.telegram.messenger")) {
        intent =
            new Intent("android.intent.action.VIEW", Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("org.telegram.messenger");
        c.startActivity(intent);
      } else if (isPackageInstalled(c, "org.telegram.plus")) {
        intent =
            new Intent("android.intent.action.VIEW", Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("org.telegram.plus");
        c.startActivity(intent);
      } else {
        throw new Exception();
      }
    } catch (Throwable e) {
      openInternal(c, url, false, false);
    }
  }

  public static Map<String, DomainPartLimit> loadTaskStates(boolean force) {
    try {
      // The null check is repeated under the lock. A forced reload refills the existing map in
      // place, so callers holding the old reference see the new entries. The map is assigned
      // before the store read, so if that read throws, an empty map is left rather than null.
      if (force || taskStates == null) {
        synchronized (lock) {
          if (taskStates == null) {
            taskStates = new HashMap<>();
          } else {
            taskStates.clear();
          }

          taskStates.putAll(AppComponent.get().getLimitStore().getDomainPartLimits());
        }
      }
    } catch (Exception ignored) {
    }
    return taskStates;
  }

  public static DisplayMetrics getDisplayMetrics(Context c) {
    // Computed once from the first context passed in, then reused for every later call.
    if (displayMetrics == null) {
      displayMetrics = createContext(c, getWebViewPackage()).getResources().getDisplayMetrics();
    }
    return displayMetrics;
  }

  public static int getTextColor(Integer customColor, Integer themeColor, int mode) {
    return customColor != null
        ? customColor
        : (mode != 0
                && mode != 2
                && (themeColor == null || !isDarkColor(themeColor))
            ? Color.argb(80, 211, 211, 211)
            : Color.argb(255, 200, 200, 200));
  }

  public static void openFallback(Context c) {
    openTelegram(c, getFallbackLink(c));
  }

  public static boolean isGoogleDrive(String url) {
    try {
      String host = extractHost(url);
      // The host must be exactly drive.google.com or end with ".drive.google.com". The leading dot
      // means "xdrive.google.com" does not match.
      return host.equals("drive.google.com") || host.endsWith(".drive.google.com");
    } catch (Throwable ignored) {
    }
    return false;
  }

  public static String getUserAgent(Context c, String url) {
    try {
      // The result is cached for the process. A failure stores "", which is non-null, so it is
      // never retried.
      if (userAgent == null) {
        String osVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;

        PackageInfo packageInfo = PackageLookup.getPackageInfo(createContext(c, getWebViewPackage()));
        if (packageInfo == null) {
          // Fallback through WebViewFactory's hidden methods. getProvider is invoked first, and
          // its failure is ignored, before the loaded package info is read.
          Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
          try {
            Method getProviderMethod = factoryClass.getDeclaredMethod("getProvider");
            getProviderMethod.setAccessible(true);
            getProviderMethod.invoke(null);
          } catch (Throwable ignored) {
          }
          Method getPackageInfoMethod = factoryClass.getDeclaredMethod("getLoadedPackageInfo");
          getPackageInfoMethod.setAccessible(true);
          packageInfo = (PackageInfo) getPackageInfoMethod.invoke(null);
        }

        if (packageInfo != null && !TextUtils.isEmpty(osVersion) && !TextUtils.isEmpty(deviceModel)) {
          String webkitVersion = "537.36";
          String chromeVersion = packageInfo.versionName;
          // Example: "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like
          // Gecko) Chrome/<versionName> Mobile Safari/537.36".
          userAgent =
              String.format(
                  Locale.ROOT,
                  "Mozilla/5.0 (Linux; Android %s; %s) AppleWebKit/%s (KHTML, like Gecko) Chrome/%s Mobile Safari/%s",
                  osVersion,
                  deviceModel,
                  webkitVersion,
                  chromeVersion,
                  webkitVersion);
        } else {
          userAgent = "";
        }
      }
    } catch (Throwable ignored) {
      userAgent = "";
    }

    return applyUserAgent(userAgent, url);
  }

  public static int playRingtone(Context context, String soundUri) {
    try {
      if (isBlank(soundUri)) {
        return -1;
      }
      Uri uri = Uri.parse(soundUri);
      Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
      if (ringtone != null) {
        ringtone.play();
        // An id is returned only if the ringtone reports playing right after play(); otherwise the
        // result is -1.
        return ringtone.isPlaying() ? (int) getRingtoneId(context, uri) : -1;
      }
    } catch (Throwable ignored) {
    }
    return -1;
  }

  public static Uri getDefaultNotificationUri() {
    try {
      return Settings.System.DEFAULT_NOTIFICATION_URI;
    } catch (Throwable ignored) {
    }
    return null;
  }

  public static Priority toPriority(int torrentPriority, Priority defaultValue) {
    Priority priority = defaultValue;
    // Values 0 to 7 map to libtorrent priorities. Anything else returns defaultValue.
    switch (torrentPriority) {
      case 0:
        priority = Priority.IGNORE;
        break;
      case 1:
        priority = Priority.NORMAL;
        break;
      case 2:
        priority = Priority.TWO;
        break;
      case 3:
        priority = Priority.THREE;
        break;
      case 4:
        priority = Priority.FOUR;
        break;
      case 5:
        priority = Priority.FIVE;
        break;
      case 6:
        priority = Priority.SIX;
        break;
      case 7:
        priority = Priority.SEVEN;
        break;
    }

    return priority;
  }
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
                                // then. A '+' of a charset-tagged name stays a plus.
                                dispositionName = (!TextUtils.isEmpty(charset)) ? URLDecoder.decode(dispositionName.replace("+", "%2B"), charset).trim() :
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
                BrowserInfo browserInfo = getDefaultBrowser(context);
                if (browserInfo != null && !isEmpty(browserInfo.packageName)) {
                    // Without a class name, only the package is pinned and the system picks that
                    // app's matching activity.
                    if (isEmpty(browserInfo.activityName)) {
                        intent.setPackage(browserInfo.packageName);
                    } else {
                        intent.setClassName(browserInfo.packageName, browserInfo.activityName);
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
    public static DownloadError toDownloadError(Context context, ProxyInfo callback, Throwable throwable, int defCode,
                                                String defMsg, String proxyMsg) {
        try {
            if (callback == null || isEmpty(callback.getHost()) || isEmpty(throwable.getMessage()))  {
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
                if (throwable.getMessage().contains(callback.getHost())) {
                    return new DownloadError(124, proxyMsg, throwable);
                }
            }
            if (throwable.getCause() != null && !isEmpty(throwable.getCause().getMessage())) {
                if (throwable.getCause().getMessage().toLowerCase().contains("Too many follow-up requests:".toLowerCase()) ||
                        throwable.getCause().getMessage().toLowerCase().contains("authenticate with proxy".toLowerCase())) {
                    return new DownloadError(126, context.getString(StringRes.STRING_PROXY_AUTH),
                            throwable);
                }
                if (throwable.getCause().getMessage().contains(callback.getHost())) {
                    // Here the cause, not the wrapper, becomes the error's throwable.
                    return new DownloadError(124, proxyMsg, throwable.getCause());
                }
            }
        } catch (Throwable ignore) {
        }
        return new DownloadError(defCode, defMsg, throwable);
    }
    /**
     * Group 1 is greedy: "folder/a#b#c" gives "a#b" and "c".
     */
    public static final Pattern FOLDER_PATTERN = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);

	public static final Set<String> TORRENT_EXTENSIONS = new HashSet<String>(Arrays.asList("torrent"));

	public static List<String> storageDirectories;
	public static List<String> mountPoints = loadMountPoints();

	/**
	 * Greedy, so only the last "_digits" is removed: "a_1_2" gives "a_1".
	 */
	public static Pattern numberedNamePattern = Pattern.compile("(.*)_\\d+$");
	public static final TorrentMap<Set<Integer>> pendingFileCrcs = new TorrentMap<>();

	public static final Map<String, String> stringMap = new HashMap<>();

	public static final LockedMap<String, StringPair> stringPairCache = new LockedMap<>();
	public static Boolean adBlockMismatch = null;

	/**
	 * Synchronized so that checking a name and reserving it happen as one step for all callers of
	 * this class. Every non-empty result is passed to reserveFileName before it is returned. An
	 * empty fullFileName is returned as is, with nothing reserved.
	 */
	public static synchronized String resolveUniqueFileName(Context context, DownloadInfo downloadInfo, boolean allowReuse, Set<Integer> knownCrcs) {
		String name = "", extension = "";
		final String fullFileName = downloadInfo.getFileName();
		if (isEmpty(fullFileName)) {
			return fullFileName;
		}
		// Collisions are found by comparing CRCs of names, not the names, so two different names
		// with equal CRCs count as taken.
		final int fullFileNameCrc = getNameCrc(fullFileName);
		try {
			Set<Integer> fileCrcs = knownCrcs;
			if (fileCrcs == null) {
				fileCrcs = DownloadTaskManager.getInstance().getFileNameCrcs(downloadInfo.getFolder(), downloadInfo.getTag());
			}
			final Set<Integer> pendingCrcs = pendingFileCrcs.get(downloadInfo.getFolder());
			if (pendingCrcs != null) {
				fileCrcs.addAll(pendingCrcs);
			}
			if (knownCrcs == null) {
				// With no knownCrcs, the file on disk is checked as well. With knownCrcs, only the
				// collected CRCs decide.
				if (!fileCrcs.contains(fullFileNameCrc) && !new File(downloadInfo.getFolder(), fullFileName).exists()) {
					reserveFileName(downloadInfo.getFolder(), fullFileName);
					return fullFileName;
				}
			} else {
				if (!fileCrcs.contains(fullFileNameCrc) && !knownCrcs.contains(fullFileNameCrc)) {
					reserveFileName(downloadInfo.getFolder(), fullFileName);
					return fullFileName;
				}
			}
			// Splits at the last dot and drops one trailing "_<digits>", so "report_3.pdf" gives
			// name "report" and extension ".pdf". Numbering then restarts from the base instead of
			// giving "report_3_1.pdf". "a.tar.gz" gives "a.tar" and ".gz".
			final int idx = fullFileName.lastIndexOf('.');
			if (idx != -1) {
				extension = fullFileName.substring(idx);
				name = fullFileName.substring(0, idx);
				final Matcher matcher = numberedNamePattern.matcher(name);
				if (matcher.find()) {
					name = matcher.group(1);
				}
			} else {
				try {
					final Matcher matcher = numberedNamePattern.matcher(fullFileName);
					if (matcher.find()) {
						name = matcher.group(1);
					} else {
						name = fullFileName;
					}
				} catch (final Exception e) {
					// On failure fall back to "<name>_1"
					name = fullFileName;
					throw e;
				}
			}
			// Set only when the directory can't be listed. Then existing numbered copies are
			// unknown, so a "<name>_<currentTimeMillis><ext>" suffix is used instead of counting.
			boolean useTimestamp = false;
			if (knownCrcs == null) {
				final boolean fileExists = new StorageFile(downloadInfo.getFolder(), fullFileName).exists();
				if (fileExists) {
					fileCrcs.add(getNameCrc(fullFileName));
				}
				final String namePrefix = name + "_";
				final File basePath = new File(downloadInfo.getFolder());
				if (!isScopedStorage() && basePath.canRead()) {
					// Lambdas capture only effectively final locals, and name and extension are
					// reassigned above, so they are copied here.
					final Set<Integer> finalFileCrcs = fileCrcs;
					final String finalName = name, finalExtension = extension;
					// Collects the CRCs of existing numbered copies of this name
					basePath.listFiles(file -> collectNumberedFile(finalExtension, finalName, namePrefix, finalFileCrcs, file));
				} else {
					useTimestamp = true;
				}
			}
			// Without allowReuse, a name not found among the collected CRCs is kept unchanged.
			if (allowReuse || fileCrcs.contains(fullFileNameCrc)) {
				// The unnumbered base comes first: for "report_3.pdf", "report.pdf" is returned if
				// its CRC is free.
				if (!fileCrcs.contains(getNameCrc(name + extension))) {
					final String newFullFileName = name + extension;
					reserveFileName(downloadInfo.getFolder(), newFullFileName);
					return newFullFileName;
				} else if (useTimestamp) {
					final String newName = TextUtils.concat(name, "_", String.valueOf(System.currentTimeMillis()), extension).toString();
					reserveFileName(downloadInfo.getFolder(), newName);
					return newName;
				} else {
					// Tries "_1" to "_9999". If all are taken, control falls through to the "_1"
					// result below.
					for (int i = 1; i < 10000; ++i) {
						final String newName = TextUtils.concat(name, "_", String.valueOf(i), extension).toString();
						final int newFullFileNameCrc = getNameCrc(newName);
						if (!fileCrcs.contains(newFullFileNameCrc)) {
							reserveFileName(downloadInfo.getFolder(), newName);
							return newName;
						}
					}
				}
			} else {
				reserveFileName(downloadInfo.getFolder(), fullFileName);
				return fullFileName;
			}
		} catch (final Exception e) {
		}
		// Reached after an exception or an exhausted loop. Gives "<name>_1<ext>" when a base name
		// was found, otherwise the original name, and reserves either one.
		if (!isEmpty(name)) {
			final String newFullFileName = name + "_1" + extension;
			reserveFileName(downloadInfo.getFolder(), newFullFileName);
			return newFullFileName;
		} else {
			reserveFileName(downloadInfo.getFolder(), fullFileName);
			return fullFileName;
		}
	}

	/**
	 * Wraps the two strings in a new DownloadInfo so the same resolution and reservation apply,
	 * with allowReuse false and no known CRCs.
	 */
	public static synchronized String getUniqueFileNameForPath(final String fullPathName, final String fileName) {
		final DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setFolder(fullPathName);
		downloadInfo.setFileName(fileName);
		return resolveUniqueFileName(appContext, downloadInfo, false, null);
	}

	/**
	 * If starting the view intent throws, the web address is opened through openLink with adBlock
	 * on and internal off.
	 */
	public static void openAppPage(final Context context, final String link) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(decodeString("acnshd://whdcbjq?bw=") + "idm.internet.download.manager.plus" + link));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (final Exception e) {
			openLink(context, decodeString("gddxq://xjck.vzzvjh.iza/qdznh/cxxq/whdcbjq?bw=") + "idm.internet.download.manager.plus" + link, true, false);
		}
	}

	/**
	 * The list is cached in a static field and rebuilt only when it is null or force is set. The
	 * same list object is cleared and refilled, so a list returned earlier changes too. Order:
	 * preferred storage, secondary volume roots, mount points, then the emulated root under scoped
	 * storage. Duplicates are skipped.
	 */
	public static List<String> getStorageDirectories(final Context context, final boolean force) {
		if (storageDirectories == null || force) {
			if (storageDirectories == null) {
				storageDirectories = new ArrayList<>();
			} else {
				storageDirectories.clear();
			}
			final String preferencesExternalStorage = getPreferredStorage(context, false);
			if (!TextUtils.isEmpty(preferencesExternalStorage)) {
				storageDirectories.add(preferencesExternalStorage);
			}

			final File[] externalDirs = ContextCompat.getExternalFilesDirs(context, "external");
			final File primaryExternalDir = context.getExternalFilesDir("external");

			for (final File externalDir : externalDirs) {
				if (externalDir != null && !externalDir.equals(primaryExternalDir)) {
					final String path = externalDir.getAbsolutePath();
					// Cuts the volume root out of an app directory, e.g.
					// "/storage/ABCD-1234/Android/data/pkg/files/external" gives
					// "/storage/ABCD-1234".
					final int index = path.lastIndexOf("/Android/data");
					if (index >= 0) {
						String s = path.substring(0, index);
						try {
							s = new File(s).getCanonicalPath();
						} catch (IOException e) {}
						if (!storageDirectories.contains(s)) {
							storageDirectories.add(s);
						}
					}
				}
			}
			for (final String ssMountPoint : mountPoints) {
				if (!storageDirectories.contains(ssMountPoint)) {
					storageDirectories.add(ssMountPoint);
				}
			}
			if (isScopedStorage()) {
				if (!storageDirectories.contains("/storage/emulated/0")) {
					storageDirectories.add("/storage/emulated/0");
				}
			}
		}
		return storageDirectories;
	}

	/**
	 * Keeps only roots directly under /storage with exactly two slashes, such as
	 * "/storage/ABCD-1234", and excludes the emulated tree. mounts, when not null, is used instead
	 * of the lines of /proc/mounts. A failure while reading mounts keeps what was already
	 * collected.
	 */
	public static Set<String> getExternalStorageDirectories(final Context context, final String[] mounts) {
		final Context ctx = context != null ? context : getAppContext();
		final Set<String> storagesDirectories = new HashSet<>();
		final String preferencesExternalStorage = getPreferredStorage(ctx, false);
		if (!TextUtils.isEmpty(preferencesExternalStorage)) {
			if (!preferencesExternalStorage.equals("/storage/emulated") && !preferencesExternalStorage.startsWith("/storage/emulated/")) {
				storagesDirectories.add(preferencesExternalStorage);
			}
		}
		final File[] externalDirs = ContextCompat.getExternalFilesDirs(ctx, "external");
		for (final File externalDir : externalDirs) {
			if (externalDir != null) {
				final String path = externalDir.getAbsolutePath();
				final int index = path.lastIndexOf("/Android/data");
				if (index >= 0) {
					String s = path.substring(0, index);
					try {
						s = new File(s).getCanonicalPath();
					} catch (IOException e) {}
					if (s.toLowerCase().startsWith("/storage/")) {
						int slashCount = countOccurrences(s, '/');
						if (slashCount == 2 && !s.equals("/storage/emulated") && !s.startsWith("/storage/emulated/")) {
							storagesDirectories.add(s);
						}
					}
				}
			}
		}
		try {
			for (String line : (mounts != null) ? mounts : readTextFile("/proc/mounts").split("\r?\n")) {
				if (line.length() > 0 && VOLD_PUBLIC_PATTERN.matcher(line).find()) {
					final String[] parts = line.split("\\s+");
					if (parts.length > 1) {
						// Field 1 is the mount point. /proc/mounts writes spaces as "\040", and a
						// /mnt/media_rw/X mount is mapped to /storage/X.
						String ssDirectory = parts[1].replace("\\040", " ").replace("\\ ", " ");
						if (ssDirectory.startsWith("/mnt/media_rw/")) {
							ssDirectory = ssDirectory.replaceFirst("/mnt/media_rw/", "/storage/");
						}
						if (ssDirectory.toLowerCase().startsWith("/storage/")) {
							int slashCount = countOccurrences(ssDirectory, '/');
							if (slashCount == 2 && !ssDirectory.equals("/storage/emulated") && !ssDirectory.startsWith("/storage/emulated/")) {
								storagesDirectories.add(ssDirectory);
							}
						}
					}
				}
			}
		} catch (final Throwable e) {}
		return storagesDirectories;
	}

	public static synchronized String getUniqueFileName(Context context, DownloadInfo downloadInfo, boolean allowReuse) {
		return resolveUniqueFileName(context, downloadInfo, allowReuse, null);
	}

	/**
	 * The internal browser is used only for http links when internal is set. If starting it fails,
	 * the link goes to openExternalLink.
	 */
	public static void openLink(final Context context, final String link, boolean adBlock, boolean internal) {
		try {
			if (internal && isHttpUrl(link)) {
				context.startActivity(new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(context.getPackageName(), "acr.browser.lightning.activity.BrowserLauncherInternal")).setData(Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			}
		} catch (final Throwable e) {
		}
		openExternalLink(context, link, adBlock);
	}

	/**
	 * Tests the lower-cased link without its query. In order: "captcha" in the last segment, then
	 * host and path prefixes, then login and logout endings, then isChallengeHost on the original
	 * link. Any exception, such as a link without a host, gives false.
	 */
	public static boolean isChallengeLink(final String link) {
		try {
			int idx = link.indexOf('?');
			final String linkLc = (idx != -1 ? link.substring(0, idx) : link).toLowerCase();
			idx = linkLc.lastIndexOf('/');
			String linkLcFile = idx != -1 ? linkLc.substring(idx + 1) : linkLc;
			if (linkLcFile.contains("captcha")) {
				return true;
			}
			final Uri uri = Uri.parse(linkLc);
			String host = uri.getHost();
			if (host.startsWith("www.")) {
				host = host.substring(4);
			}
			final String path = uri.getPath();
			final String pathStart = trimLeading(path, "/");
			if (host.equals("onlyfans.com") && pathStart.startsWith("api")) {
				return true;
			}
			if (host.equals("hcaptcha.com") || host.endsWith(".hcaptcha.com") || pathStart.startsWith("recaptcha/") || pathStart.startsWith("captcha/") || pathStart.startsWith("special/capimg/") || pathStart.startsWith("cdn-cgi/challenge-platform/") || pathStart.startsWith("challenge-platform/") || pathStart.startsWith("cdn-cgi/images/trace/jschal/js/transparent.gif") || pathStart.startsWith("cdn-cgi/images/trace/jschal/nojs/transparent.gif")) {
				return true;
			}
			final String pathEnd = trimTrailing(path, "/");
			if (pathEnd.equals("/favicon.ico") || pathEnd.equals("favicon.ico") || pathEnd.endsWith("/login") || pathEnd.endsWith("/log_in") || pathEnd.endsWith("/login_user") || pathEnd.endsWith("/log_in_user") || pathEnd.endsWith("/loginuser") || pathEnd.endsWith("/logout") || pathEnd.endsWith("/log_out") || pathEnd.endsWith("/logout_user") || pathEnd.endsWith("/log_out_user") || pathEnd.endsWith("/logoutuser") || pathEnd.endsWith("/login/auth")) {
				return true;
			}
			return isChallengeHost(link, host);
		} catch (final Throwable e) {}
		return false;
	}

	/**
	 * Sorts the caller's list in place.
	 */
	public static DownloadTask3 pickFirstTask(final List<DownloadTask3> tasks) {
		if (tasks == null || tasks.size() == 0) {
			return null;
		}
		Collections.sort(tasks, new TaskOrderComparator());
		return tasks.get(0);
	}

	// False for the status codes of downloads that are still pending, running, paused or retrying
	public static boolean isIdleStatus(final int status) {
		return status != 117 && status != 110 && status != 115 && status != 114 && status != 118 && status != 119
				&& status != 120 && status != 121 && status != 122 && status != 123 && status != 126 && status != 125
				&& status != 127 && status != 132 && status != 146 && status != 147 && status != 148 && status != 162
				&& status != 163 && status != 157 && status != 159 && status != 161 && status != 164 && status != 165
				&& status != 166 && status != 167 && status != 168 && status != 171 && status != 172;
	}

	/**
	 * Tries "resource/folder", then the document directory type, then the VIEW_DIRECTORY action.
	 * Returns the first that some activity resolves, and null otherwise or on error.
	 */
	public static Intent getOpenFolderIntent(final Context context, final Uri dirUri) {
		if (dirUri == null) {
			return null;
		}
		try {
			final PackageManager packageManager = context.getPackageManager();

			final Intent openDir = new Intent(Intent.ACTION_VIEW);
			openDir.setDataAndType(dirUri, "resource/folder");

			if (packageManager.queryIntentActivities(openDir, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				return openDir;
			} else {
				openDir.setDataAndType(dirUri, "vnd.android.document/directory");

				if (packageManager.queryIntentActivities(openDir, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
					return openDir;
				} else {
					final Intent openFall = new Intent("org.openintents.action.VIEW_DIRECTORY");
					openFall.setData(dirUri);
					if (packageManager.queryIntentActivities(openFall, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
						return openFall;
					} else {
						return null;
					}
				}
			}
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Carriage returns are removed first. The first match with a non-blank scheme is returned.
	 */
	public static Uri findFirstUri(final String text) {
		try {
			if (!isEmpty(text)) {
				final String replaceText = text.replace("\r", "");
				final UrlMatcher matcher = new UrlMatcher(replaceText);
				while (matcher.find()) {
					final Uri uri = Uri.parse(matcher.group(1));
					if (!isBlank(uri.getScheme())) {
						return uri;
					}
				}
			}
		} catch (final Throwable e) {}
		return null;
	}

	// Category codes: 3 audio, 4 video, 5 image, 7 other, 8 torrent, 9 subtitle
	public static int getFileType(final String fileNameStr, final String mime) {
		int type = 7;
		if (!isEmpty(fileNameStr) && fileNameStr.contains(".")) {
			final String extension = fileNameStr.substring(fileNameStr.lastIndexOf('.') + 1).toLowerCase();
			if (SUBTITLE_EXTENSIONS.contains(extension)) {
				return 9;
			} else if (COMPRESSED_EXTENSIONS.contains(extension)) {
				return 1;
			} else if (DOCUMENT_EXTENSIONS.contains(extension)) {
				return 2;
			} else if (AUDIO_EXTENSIONS.contains(extension)) {
				return 3;
			} else if (VIDEO_EXTENSIONS.contains(extension)) {
				return 4;
			} else if (IMAGE_EXTENSIONS.contains(extension)) {
				return 5;
			} else if (PROGRAM_EXTENSIONS.contains(extension)) {
				return 6;
			} else if (TORRENT_EXTENSIONS.contains(extension)) {
				return 8;
			} else if (DISK_IMAGE_EXTENSIONS.contains(extension)) {
				return 7;
			}
		}
		if (type == 7 && !isEmpty(mime)) {
			final String mimeExtension = getExtensionFromMime(mime);
			if (!TextUtils.isEmpty(mimeExtension)) {
				final String ext = mimeExtension.substring(mimeExtension.lastIndexOf('.') + 1).toLowerCase();
				if (SUBTITLE_EXTENSIONS.contains(ext)) {
					return 9;
				} else if (COMPRESSED_EXTENSIONS.contains(ext)) {
					return 1;
				} else if (DOCUMENT_EXTENSIONS.contains(ext)) {
					return 2;
				} else if (AUDIO_EXTENSIONS.contains(ext)) {
					return 3;
				} else if (VIDEO_EXTENSIONS.contains(ext)) {
					return 4;
				} else if (IMAGE_EXTENSIONS.contains(ext)) {
					return 5;
				} else if (PROGRAM_EXTENSIONS.contains(ext)) {
					return 6;
				} else if (TORRENT_EXTENSIONS.contains(ext)) {
					return 8;
				}
				if (mime.startsWith("audio/")) {
					return 3;
				} else if (mime.startsWith("video/")) {
					return 4;
				} else if (mime.startsWith("image/")) {
					return 5;
				}
			}
		}
		return type;
	}

	public static String resolveUrl(final String baseUrl, final String url) {
		String result = url.trim();
		final String urlLc = result.toLowerCase();
		if (!urlLc.startsWith("http:") && !urlLc.startsWith("https:")) {
			if (urlLc.startsWith("www.")) {
				return "http://" + result;
			}
			try {
				final String baseUrlLc = baseUrl.toLowerCase();
				final String resolvedBaseUrl = baseUrlLc.startsWith("http:") || baseUrlLc.startsWith("https:") ? baseUrl
						: "http://" + baseUrl;
				final URL absBaseUrl = new URL(resolvedBaseUrl);
				// A base whose query itself holds a '?' is handed to UrlResolver instead of URL.
				if (absBaseUrl.getQuery() != null && absBaseUrl.getQuery().contains("?")) {
					return UrlResolver.resolve(resolvedBaseUrl, result);
				}
				final URL absUrl = new URL(absBaseUrl, result);
				if (!TextUtils.isEmpty(absBaseUrl.getQuery())) {
					if (TextUtils.isEmpty(absUrl.getQuery())) {
						result = absUrl.toString() + "?" + absBaseUrl.getQuery();
					} else {
						try {
							final String resolvedUrl = absUrl.toString();
							final List<StringPair> urlParams = queryPairs(resolvedUrl);
							final List<StringPair> baseParams = queryPairs(resolvedBaseUrl);
							final List<StringPair> mergedQueryParams = new ArrayList<>(urlParams.size() + baseParams.size());
							mergedQueryParams.addAll(urlParams);
							// Base parameters are added only when the url does not already have the same key
							find:
							for (final StringPair basePair : baseParams) {
								for (final StringPair urlPair : urlParams) {
									if (urlPair.getKey().equals(basePair.getKey())) {
										continue find;
									}
								}
								mergedQueryParams.add(basePair);
							}
							urlParams.clear();
							baseParams.clear();
							final StringBuilder fullUrl = new StringBuilder();
							for (final StringPair pair : mergedQueryParams) {
								if (fullUrl.length() > 0) {
									fullUrl.append("&");
								}
								fullUrl.append(pair.getKey());
								fullUrl.append("=");
								fullUrl.append(pair.getValue());
							}
							final int iq = resolvedUrl.indexOf('?');
							if (iq != -1) {
								result = resolvedUrl.substring(0, iq + 1) + fullUrl.toString();
							} else {
								result = resolvedUrl + "?" + fullUrl.toString();
							}
						} catch (final Throwable e) {
							// If merging fails, the base query is appended after '&' without
							// removing duplicate keys.
							result = absUrl.toString() + "&" + absBaseUrl.getQuery();
						}
					}
				} else {
					result = absUrl.toString();
				}
			} catch (final MalformedURLException e) {
				result = "";
			}
		}
		return result;
	}

	public static String normalizeUrl(String text, boolean allowMagnet, boolean secure) {
		if (text == null) {
			return text;
		}
		try {
			text = cleanUrl(text.trim());
			if (isEmpty(text)) {
				return text;
			}
			final String url = text.toLowerCase();
			if (url.startsWith("magnet:?") || url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://")) {
				return text;
			}
			if (allowMagnet && isInfoHash(text)) {
				return "magnet:?xt=urn:btih:" + text;
			} else {
				final String protocol = secure ? "https://" : "http://";
				return protocol + text;
			}
		} catch (final Throwable e) {}
		return text;
	}

	public static String getAdBlockGameUrl(final Context context) {
		final String adBlockUrl = getAdBlockUrl(context);
		if (startsWithIgnoreCase(adBlockUrl, "https://")) {
			return adBlockUrl.replaceFirst("(?i)https", "game");
		}
		return null;
	}

	public static LinkInfo fetchBlockerLinkInfo(String blockerUrl, AtomicReference<BackgroundTask2> task) {
		final String blockerLinkInfo = downloadText(blockerUrl, null, null, getSettings(getAppContext()).getUserAgent(),
				30000, getConnectionSettings(getAppContext()), task, false, null);
		if (!TextUtils.isEmpty(blockerLinkInfo)) {
			// The text has its &quot; entities turned into quotes before parsing. Empty text gives
			// null.
			return parseLinkInfo(blockerLinkInfo.replace("&quot;", "\""), blockerUrl);
		}
		return null;
	}

	/**
	 * adBlockMismatch is computed once and then kept in the static field. It is set false before
	 * the check, so a missing key or id, or an exception, leaves it false. The URL is returned
	 * only when the decoded key differs from the id.
	 */
	public static String getAdBlockUrl(final Context context) {
		final String adBlockUrl = getSettings(context).getAdBlockLink();
		if (!TextUtils.isEmpty(adBlockUrl)) {
			if (adBlockMismatch == null) {
				try {
					adBlockMismatch = Boolean.FALSE;
					final String encodedKey = getSettings(context).getAdBlockKey();
					if (!TextUtils.isEmpty(encodedKey)) {
						final String adBlockId = getAdBlockId(context);
						if (!TextUtils.isEmpty(adBlockId)) {
							adBlockMismatch = !adBlockId.equalsIgnoreCase(new String(Base64.decode(decodeString(encodedKey), Base64.NO_WRAP)));
						}
					}
				} catch (final Throwable e) {
					adBlockMismatch = Boolean.FALSE;
				}
			}
			if (isTrue(adBlockMismatch)) {
				return adBlockUrl;
			}
		}
		return null;
	}

    public static Map<String, List<ScriptRule>> cookieCache;
    public static Pattern ivPattern = Pattern.compile(",? *IV *[:|=] *0x(.*)", Pattern.CASE_INSENSITIVE);
    public static Pattern aesMethodPattern = Pattern.compile(",? *MEA?THOD *[:|=] *AES-128", Pattern.CASE_INSENSITIVE);

    public static Pattern extByteRangePattern = Pattern.compile("EXT-X-BYTERANGE *[:|=] *([0-9]+)([:|@]([0-9]+))?", Pattern.CASE_INSENSITIVE);

    public static final Map<String, String> durationCache = new HashMap<>();
    public static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm:ss a");

    public static DownloadTask3 parseMediaPlaylist(boolean singleKey, boolean cannotDecrypt, String url, String method, int taskType, String[] mediaPlaylist, long fileSizeFactor, String requestHeader,
                                                   String customUA, String requestReferer, String requestOrigin, String acceptHeader, String acceptLangHeader,
                                                   String acceptEncodingHeader, boolean overwriteCookies, AtomicBoolean abort, String userAgent,
                                                   String cookies, AtomicInteger ffmpegType, AtomicReference<HttpCall> contextRef, String probeOption,
                                                   Map<String, String> extraHeaders) {

        // Null or empty input returns null, not a failed task.
        if (mediaPlaylist == null || mediaPlaylist.length <= 0) return null;

        List<ThreadInfo> threadInfos = new ArrayList<>();
        Set<String> keyUrls = new HashSet<>();
        DownloadTask3 task = new DownloadTask3(url);
        task.setUserAgent(userAgent);
        task.setCookies(cookies);
        HashMap<String, String> tempMeta = new HashMap<>();
        ResultPair<Map<String, String>, Boolean> keySlot = new ResultPair<>(new HashMap<>(2), Boolean.TRUE);

        boolean keysUnchecked = true;
        // true once a tag announces that the next uri line is a segment
        boolean segmentPending = false;
        String keyIv = "";
        String keyRange = "";
        String keyUrl = "";
        Double firstSegmentSec = null;
        double totalDurationSec = 0.0;
        boolean m4sMap = false;
        int mediaSeqNum = 0;
        long currentOffset = 0L;
        boolean hasMapTag = false;
        for (int i = 0; i < mediaPlaylist.length; i++) {
            String line = mediaPlaylist[i].trim();
            if (line.length() == 0) continue;
            if (line.startsWith("#SEGMENT-SIZE")) continue;

            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                Matcher m = mediaSequencePattern.matcher(line);
                if (m.find()) mediaSeqNum = parseInteger(m.group(1));
            } else if (line.startsWith("#EXT-X-KEY") && !isUnsupportedKey(line)) {
                // A key tag whose method is not AES-128 marks the task failed, but parsing
                // continues so the threads can still be attached.
                if (!line.toUpperCase().contains("AES-128")) {
                    task.markFailed(true);
                }
                if (aesMethodPattern.matcher(line).find()) {
                    if (keysUnchecked) {
                        keysUnchecked = false;
                        Matcher m = getUriPattern(line).matcher(line);
                        if (m.find()) keyUrls.add(m.group(1).trim());
                        // Only on the first AES-128 key tag, collect every distinct key uri of the
                        // whole playlist, so the multi-key check below sees the full count. Any
                        // later key tag whose method is not AES-128 marks the task failed.
                        for (int j = i + 1; j < mediaPlaylist.length; j++) {
                            String tamp = mediaPlaylist[j].trim();
                            if (tamp.startsWith("#EXT-X-KEY")) {
                                if (isUnsupportedKey(tamp)) continue;
                                if (!tamp.toUpperCase().contains("AES-128")) {
                                    task.markFailed(true);
                                    continue;
                                }
                                m = getUriPattern(tamp).matcher(tamp);
                                if (m.find()) keyUrls.add(m.group(1).trim());
                            }
                        }
                    }
                    //mark multi-key if key count > 1 (single key mode only)
                    if (singleKey && keyUrls.size() > 1) {
                        task.markMultiKey(true);
                    } else {
                        if (!task.isLiveStream() && !task.isFinal()) {
                            Matcher m = getUriPattern(line).matcher(line);
                            if (m.find()) {
                                keyUrl = resolveKeyUri(keySlot, m.group(1), url, requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, acceptEncodingHeader, overwriteCookies, ffmpegType, contextRef, tempMeta, extraHeaders);

                                // A key uri that isNullKey does not accept but that resolves to
                                // nothing fails the task when there are several keys or
                                // cannotDecrypt is set. Otherwise the task is marked key-only.
                                if (!isNullKey(m.group(1), true) && isNullOrEmpty(keyUrl)) {
                                    if (keyUrls.size() > 1 || cannotDecrypt) {
                                        task.markFailed(true);
                                    } else task.markKeyOnly(true);
                                }
                                m = ivPattern.matcher(line);
                                if (m.find()) keyIv = readIvGroup(m, 1);
                                // Without an explicit IV, the media sequence number is used as a
                                // decimal string. With a sequence number of 0 the IV stays empty.
                                if (TextUtils.isEmpty(keyIv) && mediaSeqNum > 0) keyIv = String.valueOf(mediaSeqNum);
                            } else {
                                task.markFailed(true);
                            }
                        } else {
                            Matcher m = ivPattern.matcher(line);
                            if (m.find()) keyIv = readIvGroup(m, 1);
                            if (TextUtils.isEmpty(keyIv) && mediaSeqNum > 0) keyIv = String.valueOf(mediaSeqNum);
                        }
                    }
                }
            }
            // The map uri replaces the line, so the segment block below adds the init section as a
            // thread in this same pass. Its BYTERANGE attribute is rewritten as an
            // #EXT-X-BYTERANGE tag so the same range parser handles it.
            if (line.startsWith("#EXT-X-MAP")) {
                Matcher m = getUriPattern(line).matcher(line);
                if (m.find()) {
                    Matcher t = byteRangePattern.matcher(line);
                    if (t.find()) keyRange = "#EXT-X-BYTERANGE:" + t.group(1).trim();
                    else keyRange = "";
                    line = m.group(1).trim();
                    // m4sMap is set only when the map comes before any segment, which guarantees
                    // the init section is thread 0.
                    if (threadInfos.size() == 0) {
                        m4sMap = true;
                    }
                    hasMapTag = true;
                    segmentPending = true;
                }
            } else if (line.startsWith("#EXTINF")) {
                Matcher m = extInfPattern.matcher(line);
                double extInfSec = 0.0;
                if (!m.find()) {
                    task.markFailed(true);
                } else {
                    extInfSec = parseDoubleSafe(m.group(1), 0.0);
                }
                // A missing or non-positive EXTINF duration fails the task. The segment is still
                // added and its 0 is still summed.
                if (extInfSec <= 0) {
                    task.markFailed(true);
                }
                if (firstSegmentSec == null) firstSegmentSec = extInfSec;
                totalDurationSec += extInfSec;
                // Look ahead from #EXTINF to the first line that does not start with "#EXT-",
                // normally the segment uri. A BYTERANGE or KEY tag in between then applies to this
                // segment. Setting i = j - 1 makes the next pass read that line with
                // segmentPending set. A blank line or a plain "#" comment also ends the scan.
                for (int j = i + 1; j < mediaPlaylist.length; j++) {
                    String tamp = mediaPlaylist[j].trim();
                    if (tamp.startsWith("#EXT-X-BYTERANGE")) {
                        keyRange = tamp;
                    } else if (tamp.startsWith("#EXT-X-KEY")) {
                        // Once more than one distinct key uri has been collected, keys met in the
                        // lookahead are not resolved, and keyUrl keeps its previous value.
                        if (keyUrls.size() <= 1) {
                            Matcher m2 = getUriPattern(tamp).matcher(tamp);
                            if (m2.find()) {
                                keyUrl = resolveKeyUri(keySlot, m2.group(1), url, requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, acceptEncodingHeader, overwriteCookies, ffmpegType, contextRef, tempMeta, extraHeaders);
                                if (!isNullKey(m2.group(1), true) && isNullOrEmpty(keyUrl)) {
                                    if (cannotDecrypt) {
                                        task.markFailed(true);
                                    } else task.markKeyOnly(true);
                                }
                                Matcher m3 = ivPattern.matcher(tamp);
                                if (m3.find()) keyIv = readIvGroup(m3, 1);
                                if (TextUtils.isEmpty(keyIv) && mediaSeqNum > 0) keyIv = String.valueOf(mediaSeqNum);
                            } else {
                                task.markFailed(true);
                            }
                        }
                    } else if (!tamp.startsWith("#EXT-")) {
                        i = j - 1;
                        break;
                    }
                }
                segmentPending = true;
                continue;
            } else if (isPlaylistReset(line)) {
                // A reset is honoured only when exactly one thread has been collected. It discards
                // that thread and all key, range and duration state, but keeps mediaSeqNum.
                if (threadInfos.size() == 1) {
                    // reset the parser state
                    threadInfos.clear();
                    keyUrls.clear();
                    keysUnchecked = true;
                    segmentPending = false;
                    keyIv = "";
                    keyRange = "";
                    keyUrl = "";
                    firstSegmentSec = null;
                    totalDurationSec = 0.0;
                    m4sMap = false;
                    currentOffset = 0L;
                    hasMapTag = false;
                    continue;
                }
            }
            if (segmentPending) {
                /*#EXT-X-BYTERANGE:79283@176 */
                long start = -1, end = -1;
                if (!TextUtils.isEmpty(keyRange)) {
                    Matcher m = extByteRangePattern.matcher(keyRange);
                    if (m.find()) {
                        long lenOrEndByte = parseLongSafe(m.group(1), -1L);
                        // An explicit @offset replaces the running offset. Without one, the
                        // sub-range continues directly after the previous range.
                        if (!TextUtils.isEmpty(m.group(3))) currentOffset = parseLongSafe(m.group(3), 0L);

                        start = currentOffset;
                        // Worked example for "#EXT-X-BYTERANGE:79283@176": start = 176, end = 176
                        // + 79283 - 1 = 79458, and currentOffset becomes 79459. A following range
                        // with no @offset then starts at 79459.
                        end = start >= 0 ? start + lenOrEndByte - 1 : lenOrEndByte - 1;
                        currentOffset = end + 1;
                    }
                    keyRange = "";
                }
                String segmentUrl = resolveSegmentUrl(url, line);
                ThreadInfo threadInfo;
                if (start >= 0 && end >= 0) {
                    threadInfo = (new ThreadInfo(threadInfos.size(), "", start, end, 0L, 0L)).setHasByteRange(true)
                            .setUri(segmentUrl).setM3u8Key(keyUrl).setM3u8Iv(keyIv).setM3u8RawUrl(buildFileName(url, line));
                } else {
                    threadInfo = (new ThreadInfo(threadInfos.size(), "", 0L, 0L)).setUri(segmentUrl)
                            .setM3u8Key(keyUrl).setM3u8Iv(keyIv).setM3u8RawUrl(buildFileName(url, line));
                }
                threadInfos.add(threadInfo);
                segmentPending = false;
            }
        }
        // No EXTINF at all, or only zero durations, leaves the total at 0 and fails the task
        // without stopping the probe below.
        if (totalDurationSec <= 0) {
            //invalid playlist
            task.markFailed(true);
        }
        if (abort != null && abort.get()) return null;
        // A playlist with no threads, or with only the init section, fails, but its threads are
        // still attached to the returned task.
        if (threadInfos.size() <= (m4sMap ? 1 : 0)) {
            task.markFailed(true);
            for (ThreadInfo info : threadInfos) {
                task.addThread(info);
            }
            return task;
        }
        if (m4sMap) {
            threadInfos.get(0).setM3u8ThreadType(1);
        }
        task.setDuration(totalDurationSec);
        // Probe the first media segment, skipping the init section when there is one.
        ThreadInfo firstTs = threadInfos.get(m4sMap ? 1 : 0);
        ResultPair<StreamInfo2, String> result = resolveStream(url, firstTs.getM3u8RawUrl(), false, taskType, firstTs.getThreadId(), firstTs.getPosition(), firstTs.getStart(), firstTs.getEnd(), firstTs.getUri(), new StringBuilder(), requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, overwriteCookies, ffmpegType, contextRef, abort, hasMapTag, probeOption, extraHeaders);
        if (abort != null && abort.get()) return null;
        boolean makePrivateUrl = false;
        if (result == null || result.getFirst() == null) {
            //only retry with dm.com host
            String host = getHost(firstTs.getUri());
            // Only hosts matching this proxy pattern are retried, using the direct form of the
            // url. makePrivateUrl then rewrites every thread's url the same way.
            if (host.matches("proxy-([^/]*)\\.dailymotion\\.com")) {
                task.resetRetry();
                result = resolveStream(url, firstTs.getM3u8RawUrl(), false, taskType, firstTs.getThreadId(), firstTs.getPosition(), firstTs.getStart(), firstTs.getEnd(), toDirectUrl(firstTs.getUri()), new StringBuilder(), requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, overwriteCookies, ffmpegType, contextRef, abort, hasMapTag, probeOption, extraHeaders);
                makePrivateUrl = true;
            }
        }
        if (abort != null && abort.get()) return null;

        if (result != null && result.getFirst() != null) {
            if (!TextUtils.isEmpty(result.getSecond())) task.setRedirectUrl(result.getSecond());
            task.setFileSize(result.getFirst().getFileSize());
            if (isNullOrEmpty(task.getFileName())) {
                task.setFileName(result.getFirst().getFileName(), taskType == 2);
            }
            if (isMimeIn(method, "audio/mpegurl", "audio/x-mpegurl") || isAudioOnly(url)){
                task.setMimeType(isAacEnabled(true) ? "audio/aac" : "audio/mp2t");
                task.setMediaType(DownloadTask3.MediaType.AUDIO);

                String postUrl = task.getFileName();
                // Worked example: "clip.m3u8" becomes "clip.aac" or "clip.ts". A name without a
                // dot keeps its full text before the new extension.
                int idx = postUrl.lastIndexOf('.');
                if (idx != -1) {
                    postUrl = postUrl.substring(0, idx);
                }
                task.setFileName(postUrl + (isAacEnabled(true) ? ".aac" : ".ts"), true);
            } else if (isNullOrEmpty(task.getMimeTypeOrEmpty()) || hasPrefix(result.getFirst().getMimeType(), "audio/")) {
                task.setMimeType(result.getFirst().getMimeType());
                task.setMediaType(result.getFirst().getMediaType());
            }
            if (!result.getFirst().isSeekable() && (ffmpegType == null || ffmpegType.get() != 1)) {
                task.setSeekable(false);
            }

            for (ThreadInfo info : threadInfos) {
                if (makePrivateUrl) info.setUri(toDirectUrl(info.getUri()));
                // Only the thread whose getThreadId() equals the probed thread's gets the probe values and
                // the first EXTINF duration.
                if (info.getThreadId() == result.getFirst().getThreadInfo().getThreadId()) {
                    info.setSize(result.getFirst().getThreadInfo().getSize());
                    info.setDuration(firstSegmentSec == null ? 0.0 : firstSegmentSec.doubleValue());
                    info.setUriResoluted(result.getFirst().getThreadInfo().getUriResoluted());
                }
                task.addThread(info);
            }
            // Total size is estimated from duration. For example, a factor of 100000 and 12.5 s
            // gives 1250000, with the fraction truncated.
            task.setTotalSize((long) (fileSizeFactor * totalDurationSec));
            task.setMultiThread(true);

            task.setResumable(isAacEnabled(false) && (hasMapTag || task.getMediaType(true) == DownloadTask3.MediaType.AUDIO));
            // keyUrl holds the last key resolved, so one resolved key anywhere marks the whole
            // task encrypted.
            if (!isNullOrEmpty(keyUrl)) {
                task.setEncrypted(true);
            }

            Map<String, String> meta = new HashMap<>(4);
            meta.put("mdur", formatDuration(task.getDuration()));
            meta.put("width", normalizeDimension(task.getWidth()).toLowerCase());
            meta.put("height", normalizeDimension(task.getHeight()).toLowerCase());
            meta.put("tcount", String.valueOf(threadInfos.size()));
            task.setReport(getJsonHelper().toJson(meta));
        } else {
            task.markFailed(true);
            for (ThreadInfo info : threadInfos) {
                task.addThread(info);
            }
        }
        return task;
    }
    public static Map<String, List<Item>> itemsByKey;
    public static int defaultRetries = 8;
    public static final Map<String, Integer> valueMap = new HashMap<>();
    public static final Map<String, Integer> altValueMap = new HashMap<>();
    public static final Map<String, String> textMap = new HashMap<>();
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormatAmPm = new SimpleDateFormat("hh:mm:ss a");

    /** Returns the segment line when the playlist URL has a query string, else an empty string */
    public static String pickQuery(String queryString, String query) {
        // A null argument also gives "".
        return (queryString != null && query != null
            && queryString.contains("?") && !isEmpty(query)) ? query : "";
    }

    /**
     * Null, empty and unknown keys all give 0.
     */
    public static int lookupValue(String key) {
        return TextUtils.isEmpty(key) ? 0 : valueMap.get(key) != null ? valueMap.get(key) : 0;
    }

    /** Returns whether the text is a web URL with a path after the host */
    public static boolean isDirectUrl(String value) {
        boolean directUrl = false;
        try {
            value = value.toLowerCase();
            boolean seedable = value.startsWith("http://")
                || value.startsWith("https://")
                || Patterns.WEB_URL.matcher(value).matches();
            if(seedable) {
                int slash = value.indexOf("/", 8);
                directUrl = slash != -1 && value.substring(slash).split("/").length > 1;
            }
        } catch(Throwable ignored) {}
        return directUrl;
    }

    public static List<DownloadTask3> buildTasks(boolean allowMultipleKey, boolean forceSingleFile,
        HttpResponse response, String url, String mimeType, String fileName,
        long contentLength, String userAgent,
        String cookieHeader, String acceptHeader, String acceptLanguage, String acceptEncoding,
        String connection, String queryString, boolean autoRedirect, AtomicBoolean canceled, AtomicBoolean pause,
        FetchTask.ResourceListener listener, AtomicInteger retryCount, AtomicReference<HttpCall> call,
        String originHost, Map<String, String> headers, String sourceUrl) throws DownloadError
    {
        HttpResponse openedResponse = null;
        // Null when headers are null or empty, so no headers JSON is attached in that case.
        String headersJson = headers != null && headers.size() != 0 ? jsonCodec().toJson(headers) : null;
        List<DownloadTask3> tasks = createTasks(allowMultipleKey, forceSingleFile, response, url, mimeType, fileName,
            contentLength, userAgent, cookieHeader, acceptHeader, acceptLanguage, acceptEncoding,
            connection, queryString, autoRedirect, canceled, pause, listener, retryCount, call, originHost,
            headers, headersJson);
        if(tasks != null && tasks.size() > 0) {
            // Only a lone task with a separate source URL is merged with that source's task.
            if(!allowMultipleKey && !forceSingleFile && tasks.size() == 1 && !TextUtils.isEmpty(sourceUrl)) {
                // Probe the second source and append its segments to the single task
                try {
                    canceled.set(true);
                    StringBuilder name = new StringBuilder();
                    // The probe gets a fresh AtomicBoolean rather than canceled, and it asks for
                    // an open range from byte 0.
                    HttpResponse response2 = probeResponse(null, name, sourceUrl, autoRedirect,
                        fileNameOf(sourceUrl), userAgent, cookieHeader, acceptHeader, acceptLanguage,
                        acceptEncoding, connection, response.getUserAgent(), "bytes=0-",
                        defaultRetries, true, new AtomicBoolean(), retryCount, call, headers);
                    openedResponse = response2;
                    if(response2 != null && response2.isSuccessful()) {
                        long contentLength2 = parseRangeLength(response2, response2.getStatusCode() == 206);
                        fileName = resolveName(join(name, response2.getContentType(), response2.getContentRange()),
                            response2, contentLength2);
                        mimeType = name.toString();
                        List<DownloadTask3> tasks2 = createTasks(false, false, response2, sourceUrl,
                            mimeType, fileName, contentLength2, userAgent,
                            cookieHeader, acceptHeader, acceptLanguage, acceptEncoding, connection,
                            queryString, autoRedirect, canceled, pause, null, retryCount, call, originHost,
                            headers, headersJson);
                        if(tasks2 != null && tasks2.size() > 0) {
                            DownloadTask3 task1 = tasks.get(0);
                            DownloadTask3 task2 = tasks2.get(0);
                            int threadId = 0;
                            // threadId keeps counting across both loops, so 3 threads from task1
                            // and 2 from task2 become 1..3 and 4..5, with no clash after addAll.
                            for(ThreadInfo item : task1.getThreads()) {
                                threadId ++;
                                item.setSplitFileType(1).O(threadId);
                            }

                            for(ThreadInfo item : task2.getThreads()) {
                                threadId ++;
                                item.setSplitFileType(2).O(threadId);
                            }

                            task1.getThreads().addAll(task2.getThreads());
                            task1.setMerged(true);
                            task1.setSegmented(true);
                            task1.setHasAudio(true);
                            task1.setResumable(false);
                            task1.setSourceUrl(sourceUrl);
                            task1.setAudioSize(task2.getLength(true));
                            List<DownloadTask3> list = new ArrayList<>(Collections.singletonList(task1));
                            return list;
                        } else {
                            // If the second source gives no task, the result is empty and task1 is
                            // dropped as well.
                            List<DownloadTask3> emptyList = new ArrayList<>(0);
                            return emptyList;
                        }
                    } else {
                        List<DownloadTask3> emptyList2 = new ArrayList<>(0);
                        return emptyList2;
                    }
                } catch(Throwable ignored) { } finally {
                    // Runs on every exit from the try, including the returns above. openedResponse
                    // is still null if the probe threw.
                    release(openedResponse);
                }
                return new ArrayList<>(0);
            } else {
                List<DownloadTask3> newTasks = new ArrayList<>(tasks.size());
                Set<String> urlList = new HashSet<>();
                boolean restricted = false;
                // Pending tasks are never returned. With a listener, their task, thread and
                // resolved thread URLs are collected and reported once after the loop. Without
                // one, they are dropped silently.
                for(DownloadTask3 task : tasks) {
                    if(task.isPending()) {
                        if(listener != null) {
                            urlList.add(task.getUrl(true));
                            for(ThreadInfo thread : task.getThreads()) {
                                urlList.add(thread.getUri());
                                if(!TextUtils.isEmpty(thread.getM3u8RawUrl())) {
                                    urlList.add(resolveUri(task.getUrl(true), thread.getM3u8RawUrl()));
                                }
                            }
                            if(task.isRestricted()) {
                                restricted = true;
                            }
                        }
                    } else {
                        if(!TextUtils.isEmpty(headersJson)) {
                            task.setHeadersJson(headersJson);
                        }
                        newTasks.add(task);
                    }
                }

                if(listener != null) {
                    listener.resourcesNotFetched(urlList, restricted);
                }

                // The set is cleared right after the callback, so a listener that keeps it must
                // copy it.
                urlList.clear();
                tasks.clear();
                return newTasks;
            }
        }
        // A null or empty result from createTasks is returned unchanged.
        return tasks;
    }

    public static int lookupAltValue(String key) {
        return TextUtils.isEmpty(key) ? 0 : altValueMap.get(key) != null ? altValueMap.get(key) : 0;
    }

    public static DownloadTask3 parseSegments(boolean allowMultipleKey, boolean forceSingleFile, String url,
        String mimeType, int extractor, String[] lines, String defaultFileName, String userAgent,
        String cookieHeader, String acceptHeader, String acceptLanguage, String acceptEncoding,
        String connection, boolean autoRedirect, AtomicBoolean canceled, String referer,
        String originHost, AtomicInteger retryCount, AtomicReference<HttpCall> call, String sourceUrl,
        Map<String, String> headers)
    {
        try {
            String line;
            List<ThreadInfo> segments = new ArrayList<>();
            Set<String> keyUris = new HashSet<>();
            DownloadTask3 task = new DownloadTask3(url);
            task.setReferer(referer);
            task.setOrigin(originHost);
            HashMap<String, String> headerMap = new HashMap<>();
            ResultPair<Map<String, String>, Boolean> cookieDetail = new ResultPair<>(new HashMap<String, String>(2), true);
            boolean firstKey = true;
            boolean newSegment = true;
            String iv = "";
            String byteRange = "";
            String keyUri = "";
            Double firstExtInfDuration = null;
            boolean hasFirst = false;
            int sequence = 0;
            long rangeStart = 0L;
            double duration = 0.0D;
            boolean hasMapTag = false;
            for(int index = 0; index < lines.length; ++index) {
                line = lines[index].trim();
                // Blank lines and #SEGMENT-SIZE lines are skipped.
                if(line.length() == 0 || line.startsWith("#SEGMENT-SIZE")) {
                    continue;
                }

                // Parse sequence number
                if(line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    Matcher mediaSequenceMatcher = mediaSequencePattern.matcher(line);
                    if(mediaSequenceMatcher.find()) {
                        sequence = parseInt(mediaSequenceMatcher.group(1));
                    }
                } else if((line.startsWith("#EXT-X-KEY") && !isKeyIgnored(line))) {
                    // Any key line without AES-128 in it marks the whole task encrypted.
                    if(!line.toUpperCase().contains("AES-128")) {
                        task.setEncrypted(true);
                    }

                    if(aesMethodPattern.matcher(line).find()) {
                        // On the first AES-128 key, the rest of the playlist is scanned once to
                        // collect the distinct key URIs. The set drops repeats, so one URI used
                        // throughout counts as one key. Only the discontinuity reset sets firstKey
                        // back to true.
                        if(firstKey) {
                            // Collect the key URIs of the whole playlist once
                            Matcher keyUriMatcher = uriPatternFor(line).matcher(line);
                            if(keyUriMatcher.find()) {
                                keyUris.add(keyUriMatcher.group(1).trim());
                            }

                            for(int next = index + 1; next < lines.length; ++next) {
                                String nextLine = lines[next].trim();
                                if(nextLine.startsWith("#EXT-X-KEY") && !isKeyIgnored(nextLine)) {
                                    if(!nextLine.toUpperCase().contains("AES-128")) {
                                        task.setEncrypted(true);
                                    } else {
                                        Matcher nextKeyMatcher = uriPatternFor(nextLine).matcher(nextLine);
                                        if(nextKeyMatcher.find()) {
                                            keyUris.add(nextKeyMatcher.group(1).trim());
                                        }
                                    }
                                }
                            }
                            firstKey = false;
                        }

                        // Several distinct keys with allowMultipleKey mark the task multi-key, and
                        // no key is fetched here.
                        if(allowMultipleKey && keyUris.size() > 1) {
                            task.setMultiKey(true);
                        } else if(!task.isEncrypted() && !task.isPending()) {
                            Matcher keyUriMatcher = uriPatternFor(line).matcher(line);
                            if(keyUriMatcher.find()) {
                                keyUri = resolveKeyUri(cookieDetail, keyUriMatcher.group(1), url, defaultFileName, userAgent,
                                    cookieHeader, acceptHeader, acceptLanguage, acceptEncoding, connection,
                                    autoRedirect, retryCount, call, headerMap, headers);
                                // A key URI that is not ignored but resolves to an empty key makes
                                // the task encrypted when several keys exist or forceSingleFile is
                                // set. Otherwise it makes the task a direct download.
                                if(!isIgnoredKeyUri(keyUriMatcher.group(1), true) && isEmpty(keyUri)) {
                                    if(keyUris.size() > 1 || forceSingleFile) {
                                        task.setEncrypted(true);
                                    } else {
                                        task.setDirectDownload(true);
                                    }
                                }

                                Matcher ivMatcher = ivPattern.matcher(line);
                                if(ivMatcher.find()) {
                                    iv = matchGroup(ivMatcher, 1);
                                }

                                // When no IV has been read, a positive media sequence number is
                                // used as its decimal text, so sequence 42 gives "42". Sequence 0
                                // leaves the IV empty.
                                if(TextUtils.isEmpty(iv) && sequence > 0) {
                                    iv = String.valueOf(sequence);
                                }
                            } else {
                                task.setEncrypted(true);
                            }
                        } else {
                            Matcher ivMatcher = ivPattern.matcher(line);
                            if(ivMatcher.find()) {
                                iv = matchGroup(ivMatcher, 1);
                            }

                            if(TextUtils.isEmpty(iv) && sequence > 0) {
                                iv = String.valueOf(sequence);
                            }
                        }
                    }
                }

                // The init segment URI replaces line and newSegment is cleared, so the block below
                // adds it as an ordinary segment. It counts as the init segment only when no
                // segment precedes it.
                if(line.startsWith("#EXT-X-MAP")) {
                    Matcher mapUriMatcher = uriPatternFor(line).matcher(line);
                    if(mapUriMatcher.find()) {
                        Matcher byteRangeMatcher = byteRangePattern.matcher(line);
                        if(byteRangeMatcher.find()) {
                            // Rewritten into #EXT-X-BYTERANGE form so extByteRangePattern can
                            // parse it: BYTERANGE="720@0" becomes "#EXT-X-BYTERANGE:720@0".
                            byteRange = "#EXT-X-BYTERANGE:" + byteRangeMatcher.group(1).trim();
                        } else {
                            byteRange = "";
                        }

                        line = mapUriMatcher.group(1).trim();
                        if(segments.size() == 0) {
                            hasFirst = true;
                        }

                        newSegment = false;
                        hasMapTag = true;
                    }
                } else if(line.startsWith("#EXTINF")) {
                    Matcher extInfMatcher = extInfPattern.matcher(line);
                    if(extInfMatcher.find()) {
                        double extinfDuration = parseDouble(extInfMatcher.group(1), 0.0D);
                        // Non-positive durations are left out of the total. The first value is
                        // kept even if it is 0, and a #EXTINF the pattern cannot read sets it to
                        // 0.
                        if(extinfDuration > 0.0D) {
                            duration += extinfDuration;
                        }

                        if(firstExtInfDuration == null) {
                            firstExtInfDuration = extinfDuration;
                        }
                    } else {
                        firstExtInfDuration = 0.0D;
                    }

                    // Read the tags up to the segment URI line
                    for(int next = index + 1; next < lines.length; ++next) {
                        String nextLine = lines[next].trim();
                        if(nextLine.startsWith("#EXT-X-BYTERANGE")) {
                            byteRange = nextLine;
                        } else if(nextLine.startsWith("#EXT-X-KEY")) {
                            // Per-segment keys are resolved only when the playlist has at most one
                            // distinct key URI.
                            if(keyUris.size() <= 1) {
                                Matcher keyUriMatcher = uriPatternFor(nextLine).matcher(nextLine);
                                if(keyUriMatcher.find()) {
                                    keyUri = resolveKeyUri(cookieDetail, keyUriMatcher.group(1), url, defaultFileName,
                                        userAgent, cookieHeader, acceptHeader, acceptLanguage, acceptEncoding,
                                        connection, autoRedirect, retryCount, call, headerMap, headers);
                                    if(!isIgnoredKeyUri(keyUriMatcher.group(1), true) && isEmpty(keyUri)) {
                                        if(forceSingleFile) {
                                            task.setEncrypted(true);
                                        } else {
                                            task.setDirectDownload(true);
                                        }
                                    }

                                    Matcher ivMatcher = ivPattern.matcher(nextLine);
                                    if(ivMatcher.find()) {
                                        iv = matchGroup(ivMatcher, 1);
                                    }

                                    if(TextUtils.isEmpty(iv) && sequence > 0) {
                                        iv = String.valueOf(sequence);
                                    }
                                } else {
                                    task.setEncrypted(true);
                                }
                            }
                        } else if(!nextLine.startsWith("#EXT-")) {
                            index = next - 1;
                            break;
                        }
                    }

                    newSegment = false;
                    continue;
                } else if(isDiscontinuityTag(line) && segments.size() == 1) {
                    segments.clear();
                    keyUris.clear();
                    firstKey = true;
                    newSegment = true;
                    iv = "";
                    byteRange = "";
                    keyUri = "";
                    firstExtInfDuration = null;
                    duration = 0.0D;
                    hasFirst = false;
                    rangeStart = 0L;
                    hasMapTag = false;
                    continue;
                }

                // A tag above has set newSegment to false, so this line becomes a segment URL.
                if(!newSegment) {
                    if(canceled != null && canceled.get()) {
                        return null;
                    }

                    long start = -1L;
                    long end;
                    // Parse segment byte range
                    if(!TextUtils.isEmpty(byteRange)) {
                        Matcher byteRangeMatcher = extByteRangePattern.matcher(byteRange);
                        if(byteRangeMatcher.find()) {
                            long length = parseLong(byteRangeMatcher.group(1), -1L);
                            if(!TextUtils.isEmpty(byteRangeMatcher.group(3))) {
                                rangeStart = parseLong(byteRangeMatcher.group(3), 0L);
                            }

                            if(rangeStart >= 0L) {
                                length = rangeStart + length;
                            }

                            end = length - 1L;
                            start = rangeStart;
                            rangeStart = end + 1L;
                        } else {
                            end = -1L;
                        }

                        // Cleared so that a range applies to one segment only.
                        byteRange = "";
                    } else {
                        start = -1L;
                        end = -1L;
                    }

                    String segmentUrl = resolveSegmentUrl(url, line);
                    ThreadInfo threadInfo;
                    // Only a range with both ends known gives a ranged thread. The thread id is
                    // segments.size(), so ids run from 0 in playlist order, and an init segment,
                    // if any, is 0.
                    if(start >= 0L && end >= 0L) {
                        threadInfo = new ThreadInfo(segments.size(), "", start, end, 0L, 0L)
                            .setHasByteRange(true)
                            .setUri(segmentUrl)
                            .setM3u8Key(keyUri)
                            .setM3u8Iv(iv)
                            .setM3u8RawUrl(pickQuery(url, line));
                    } else {
                        // Segment without a byte range
                        threadInfo = new ThreadInfo(segments.size(), "", 0L, 0L)
                            .setUri(segmentUrl)
                            .setM3u8Key(keyUri)
                            .setM3u8Iv(iv)
                            .setM3u8RawUrl(pickQuery(url, line));
                    }

                    segments.add(threadInfo);
                    newSegment = true;
                }
            }

            // Cancellation gives null, never a partial task. It is checked again after each probe.
            if(canceled != null && canceled.get()) {
                return null;
            }

            if(hasFirst) {
                // The first segment is the #EXT-X-MAP init segment
                segments.get(0).setM3u8ThreadType(1);
            }

            task.setDuration(duration);

            // Probe the first media segment, after the init segment if there is one
            ThreadInfo mediaSegment = hasFirst ? segments.get(1) : segments.get(0);
            ResultPair<StreamInfo2, String> streamResult = resolveStream(url, mediaSegment.getM3u8RawUrl(),
                false, extractor, mediaSegment.getThreadId(), mediaSegment.getPosition(),
                mediaSegment.getStart(), mediaSegment.getEnd(), mediaSegment.getUri(),
                new StringBuilder(), defaultFileName, userAgent, cookieHeader, acceptHeader, acceptLanguage,
                acceptEncoding, autoRedirect, retryCount, call, canceled, hasMapTag, sourceUrl, headers);
            if(canceled != null && canceled.get()) {
                return null;
            }

            // A second probe runs only when the first one failed and the segment host matches the
            // proxy host pattern. It uses the unwrapped URL, and on success every segment URL is
            // unwrapped below.
            boolean proxied;
            if(streamResult != null && streamResult.getFirst() != null
                || !hostPart(mediaSegment.getUri()).matches("proxy-([^/]*)\\.dailymotion\\.com")) {
                proxied = false;
            } else {
                task.markProxyResolved();
                streamResult = resolveStream(url, mediaSegment.getM3u8RawUrl(), false, extractor,
                    mediaSegment.getThreadId(), mediaSegment.getPosition(), mediaSegment.getStart(),
                    mediaSegment.getEnd(), unwrapProxy(mediaSegment.getUri()),
                    new StringBuilder(), defaultFileName, userAgent, cookieHeader, acceptHeader, acceptLanguage,
                    acceptEncoding, autoRedirect, retryCount, call, canceled, hasMapTag, sourceUrl, headers);
                proxied = true;
            }

            if(canceled != null && canceled.get()) {
                return null;
            }

            // When no stream info is obtained, the task is marked encrypted and the segments are
            // added without metadata.
            if(streamResult != null && streamResult.getFirst() != null) {
                if(!TextUtils.isEmpty(streamResult.getSecond())) {
                    task.setRedirectUrl(streamResult.getSecond());
                }

                task.setFileSize(streamResult.getFirst().getFileSize());
                if(isEmpty(task.getFileName())) {
                    task.setFileName(streamResult.getFirst().getFileName(), extractor == 2);
                }

                if(matchesAny(mimeType, "audio/mpegurl", "audio/x-mpegurl") || isAudioPath(url)) {
                    task.setMimeType(flagEnabled(true) ? "audio/aac" : "audio/mp2t");
                    task.setMediaType(DownloadTask3.MediaType.AUDIO);

                    String fileName3 = task.getFileName();
                    // The extension after the last dot is replaced, so "a.b.ts" becomes "a.b.aac".
                    // A name with no dot just gains one.
                    int extIndex = fileName3.lastIndexOf('.');
                    String baseName = extIndex != -1 ? fileName3.substring(0, extIndex) : fileName3;

                    task.setFileName(baseName + (flagEnabled(true) ? ".aac" : ".ts"), true);
                } else if(isEmpty(task.getMimeType()) || hasPrefix(streamResult.getFirst().getMimeType(), "audio/")) {
                    task.setMimeType(streamResult.getFirst().getMimeType());
                    task.setMediaType(streamResult.getFirst().getMediaType());
                }

                // Seeking is turned off unless the stream is seekable or retryCount holds
                // exactly 1. A null retryCount counts as not 1.
                if(!streamResult.getFirst().isSeekable() && (retryCount == null || retryCount.get() != 1)) {
                    task.setSeekable(false);
                }

                for(ThreadInfo threadInfo : segments) {
                    if(proxied) {
                        threadInfo.setUri(unwrapProxy(threadInfo.getUri()));
                    }

                    // Only the segment whose id equals the probed segment's id gets its size,
                    // the first #EXTINF duration and the address it ended at.
                    if(threadInfo.getThreadId() == streamResult.getFirst().getThreadInfo().getThreadId()) {
                        threadInfo.setSize(streamResult.getFirst().getThreadInfo().getSize());
                        threadInfo.setDuration(firstExtInfDuration == null ? 0.0D : firstExtInfDuration.doubleValue());
                        threadInfo.setUriResoluted(streamResult.getFirst().getThreadInfo().getUriResoluted());
                    }

                    task.addThread(threadInfo);
                }

                task.setHasAudio(flagEnabled(false) && (hasMapTag || task.getMediaType(true) == DownloadTask3.MediaType.AUDIO));

                if(!isEmpty(keyUri)) {
                    task.setHasKey(true);
                }

                Map<String, String> segmentMetadata = new HashMap<>(4);
                segmentMetadata.put("mdur", formatDuration(task.getDuration()));
                segmentMetadata.put("width", normalizeDimension(task.getWidth()).toLowerCase());
                segmentMetadata.put("height", normalizeDimension(task.getHeight()).toLowerCase());
                // The count includes the init segment.
                segmentMetadata.put("tcount", String.valueOf(segments.size()));
                task.setReport(jsonCodec().toJson(segmentMetadata));
            } else {
                task.setEncrypted(true);

                for(ThreadInfo threadInfo : segments) {
                    task.addThread(threadInfo);
                }
            }
            return task;
        } catch(Throwable error) {
            // A DownloadError reaches the caller. Any other failure, including a malformed
            // playlist, gives null.
            if(error instanceof DownloadError) {
                throw rethrow(error);
            }
            return null;
        }
    }
    public static Activity activity;
    public static Map<String, List<ScriptRule>> ruleMap;
    public static final Set<String> defaultFolderNames = new HashSet<>(Arrays.asList(new String[]{".hidden", "General",
            "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"}));
    public static final SimpleDateFormat timeFormat24WithSeconds = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormat12WithSeconds = new SimpleDateFormat("hh:mm:ss a");
    public static Long cachedAppId = null;

    /**
     * Tries up to four fetches and stops at the first that gives a result or writes errorOut. A
     * null result, or one whose getTimestamp() is null, counts as no result. The order is:
     * requestUrl, then the URL from UrlResolver.resolve if it differs, then that resolved URL
     * without its query, then requestUrl again after about two seconds. Returns null if cancelled
     * during the wait.
     */
    public static IndexedRecord<HttpResponse, String> fetchWithRetry(String sourceUrl, String pageUrl, boolean useProxy,
            int attempt, int timeoutMs, long rangeStart, long rangeEnd, long totalLength, String requestUrl,
            StringBuilder errorOut, String method, String referer, String cookies, String acceptEncoding, String body,
            String contentType, boolean nonRedirecting, AtomicInteger statusOut, AtomicReference<BackgroundTask2> taskRef,
            AtomicBoolean cancelled, boolean keepBody, String userAgent, Map<String, String> headers) {
        IndexedRecord<HttpResponse, String> result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs,
                rangeStart, rangeEnd, totalLength, requestUrl, errorOut, method, referer, cookies, acceptEncoding, body,
                contentType, nonRedirecting, statusOut, taskRef, keepBody, userAgent, headers);
        // A non-empty errorOut means the attempt failed with a reported error, so no retry follows
        // it.
        if ((result == null || result.getTimestamp() == null) && errorOut.length() == 0) {
            String resolvedUrl = UrlResolver.resolve(sourceUrl, pageUrl);
            if (!textEquals(resolvedUrl, requestUrl)) {
                result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs, rangeStart, rangeEnd, totalLength,
                        resolvedUrl, errorOut, method, referer, cookies, acceptEncoding, body, contentType,
                        nonRedirecting, statusOut, taskRef, keepBody, userAgent, headers);
            }
            if ((result == null || result.getTimestamp() == null) && errorOut.length() == 0) {
                // Cuts from the resolved URL even when it equals requestUrl. Example: "a/b?x=1" is
                // retried as "a/b".
                int queryStart = resolvedUrl.indexOf('?');
                if (queryStart != -1) {
                    // Retry once more without the query string
                    result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs, rangeStart, rangeEnd,
                            totalLength, resolvedUrl.substring(0, queryStart), errorOut, method, referer, cookies,
                            acceptEncoding, body, contentType, nonRedirecting, statusOut, taskRef, keepBody, userAgent,
                            headers);
                }
            }
        }
        if ((result == null || result.getTimestamp() == null) && errorOut.length() == 0) {
            // Wait about two seconds before the last attempt, stopping early when cancelled
            if (cancelled != null) {
                // 40 sleeps of 50 ms add up to the same 2000 ms as the other branch, but
                // cancellation is checked every 50 ms. An interrupted sleep is ignored and the
                // loop goes on.
                for (int i = 0; i < 40; i++) {
                    if (cancelled.get()) {
                        return null;
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (Throwable th) {
                    }
                }
                // Checked once more so a cancel during the last sleep does not start another
                // request.
                if (cancelled.get()) {
                    return null;
                }
            } else {
                try {
                    Thread.sleep(2000L);
                } catch (Throwable th) {
                }
            }
            result = fetchOnce(sourceUrl, pageUrl, useProxy, attempt, timeoutMs, rangeStart, rangeEnd, totalLength,
                    requestUrl, errorOut, method, referer, cookies, acceptEncoding, body, contentType, nonRedirecting,
                    statusOut, taskRef, keepBody, userAgent, headers);
        }
        return result;
    }

    public static boolean needsExactAlarmPermission(Context ctx) {
        // canScheduleExactAlarms exists only from API 31, and below that no grant is needed.
        if (android.os.Build.VERSION.SDK_INT < 31) {
            return false;
        }
        AlarmManager alarmManager = ContextCompat.getSystemService(ctx, AlarmManager.class);
        return !alarmManager.canScheduleExactAlarms();
    }

    public static SimpleDateFormat getTimeFormatWithSeconds(Context ctx) {
        Context ctx2 = getLocalizedContext(ctx, getAppId());
        boolean is24Hour = DateFormat.is24HourFormat(ctx2);
        return is24Hour ? timeFormat24WithSeconds : timeFormat12WithSeconds;
    }

    /**
     * Tries at most two passes: a call with isRetry true may recurse once with false. The response
     * from the host probe is closed in finally only after its body has been read.
     */
    public static LinkInfo probeMediaLink(String url, AtomicReference<BackgroundTask2> taskRef, boolean isRetry) throws IOException {
        HttpResponse2 response = null;
        try {
            String host = hostOf(url);
            if (host.endsWith(".tiktok.com")) {
                try {
                    HttpResponse2 response2 = fetchResponse(url, getNetworkConfig(getAppId()).isProxyEnabled(), getCookies(getAppId()), url, taskRef);
                    response = response2;
                    if (response != null && response.isSuccessful()) {
                        String contentType = guessMimeType(absoluteUrl(response.getUrl(), response.getContentType()), response, getContentTypeHeader(response, isPartialContent(response, response.getCode() == 206)));
                        if (contentType.startsWith("video/") || contentType.startsWith("audio/") || contentType.startsWith("image/")) {
                            // A direct video, audio or image response needs no page parsing, so
                            // the link itself is the result.
                            return new LinkInfo(url, null, null);
                        }
                    }
                } catch (Throwable th) {
                }
            }
            String html = null;
            if (response != null && response.isSuccessful()) {
                html = readBody(response, true, false);
            } else {
                ProxyInfo networkConfig = getNetworkConfig(getAppId());
                boolean proxyEnabled = networkConfig.isProxyEnabled();
                String cookies = getCookies(getAppId());
                boolean isTiktok = host.endsWith(".tiktok.com");
                html = fetchText(url, null, null, proxyEnabled, 30000, cookies, taskRef, isTiktok, null);
            }
            if (!TextUtils.isEmpty(html)) {
                // Only &quot; is unescaped before parsing, and other entities stay as they are.
                String normalizedHtml = html.replace("&quot;", "\"");
                LinkInfo linkInfo = parseLinkInfo(normalizedHtml, url);
                if (linkInfo != null) {
                    return linkInfo;
                }
            }
            if (!isRetry) {
                return null;
            }
            try {
                // Between 300 and 500 ticks of 10 ms, so about 3–5 s. Cancellation of the task in
                // taskRef is checked on each tick.
                int delay = randomInt(300, 500);
                for (int i = 0; i < delay; i++) {
                    if (taskRef != null && taskRef.get() != null && taskRef.get().isCanceled()) {
                        return null;
                    }
                    Thread.sleep(10L);
                }
            } catch (Throwable th2) {
            }
            return probeMediaLink(url, taskRef, false);
        } finally {
            closeQuietly(response);
        }
    }

    public static String fetchText(String url, StringBuilder finalUrlOut, String method, boolean useProxy, int timeoutMs, String cookies, AtomicReference<BackgroundTask2> taskRef, boolean nonRedirecting, Map<String, String> headers) {
        return fetchTextInternal(url, finalUrlOut, method, useProxy, timeoutMs, cookies, null, null, null, null, taskRef, nonRedirecting, headers);
    }

    /**
     * Returns the body on success and null on any failure. On failure, statusOut and errorOut
     * report the cause when given.
     */
    public static String fetchUrlBody(String url, StringBuilder finalUrlOut, String method, boolean useProxy, int timeoutMs, String cookies, String referrer, String acceptEncoding, AtomicInteger statusOut, StringBuilder errorOut, AtomicReference<BackgroundTask2> taskRef, boolean nonRedirecting, Map<String, String> extraHeaders, String cookieHeader) {
        HttpResponse2 response = null;
        try {
            try {
                URL parsed = new URL(url);
                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(parsed);
                if (!TextUtils.isEmpty(method)) {
                    builder.method(method, allowsBody(method) ? HttpRequest.FORM_MEDIA_TYPE : null);
                }
                // Connect and read timeouts both get the same millisecond value.
                String timeoutText = String.valueOf(timeoutMs);
                builder.header("CONNECT_TIMEOUT", timeoutText);
                builder.header("READ_TIMEOUT", timeoutText);
                applyHeaders(parsed, builder, cookies);
                builder.header("Accept", "*/*");
                if (!TextUtils.isEmpty(referrer)) {
                    builder.header("Referer", referrer);
                    builder.header("Origin", getOrigin(referrer));
                }
                if (!TextUtils.isEmpty(cookieHeader)) {
                    builder.header("Cookie", cookieHeader);
                }
                // Defaults to "gzip, deflate" when the caller gives no encoding.
                String encodingValue = !TextUtils.isEmpty(acceptEncoding) ? acceptEncoding : "gzip, deflate";
                builder.header("Accept-Encoding", encodingValue);
                if (extraHeaders != null) {
                    for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                        // Range and Accept-Encoding from extraHeaders are skipped, so they cannot
                        // override the values set above.
                        if (!"Range".equalsIgnoreCase(entry.getKey()) && !"Accept-Encoding".equalsIgnoreCase(entry.getKey())) {
                            builder.header(entry.getKey(), entry.getValue());
                        }
                    }
                }
                BackgroundTask2 call = newClient(useProxy).newCall(builder.build());
                // The call is published before execute() so another thread can cancel it while it
                // blocks.
                if (taskRef != null) {
                    taskRef.set(call);
                }
                HttpResponse2 response2 = call.execute();
                response = response2;
                if (response2.isSuccessful()) {
                    // finalUrlOut is rewritten only when redirects led to a different URL.
                    // Otherwise it keeps what the caller put there.
                    if (finalUrlOut != null && !isSameUrl(url, response.getUrl())) {
                        finalUrlOut.setLength(0);
                        finalUrlOut.append(response.getUrl());
                    }
                    return readBody(response, nonRedirecting, false);
                }
                if (statusOut != null) {
                    statusOut.set(response.getCode());
                }
                if (errorOut != null) {
                    errorOut.setLength(0);
                    errorOut.append(response.getMessage());
                }
                return null;
            } catch (Throwable error) {
                try {
                    // With no enabled proxy in use, the failure is reported as status 109 with the
                    // raw exception message.
                    boolean fallbackProxy = useProxy && getProxy() != null && getProxy().isEnabled();
                    if (!fallbackProxy) {
                        if (statusOut != null) {
                            statusOut.set(109);
                        }
                        if (errorOut != null) {
                            errorOut.setLength(0);
                            errorOut.append(error.getMessage());
                        }
                        return null;
                    }
                    Context localizedCtx = getLocalizedContext(activity, getAppId());
                    ProxyInfo proxy;
                    String text;
                    int fallbackCode;
                    // With a proxy in use, the localized text depends on the exception type:
                    // protocol, unknown host, or anything else.
                    if (error instanceof ProtocolException) {
                        proxy = getProxy();
                        text = localizedCtx.getString(ResourceIds4.ERROR_PROTOCOL_TEXT);
                        fallbackCode = ResourceIds4.ERROR_PROTOCOL_CODE;
                    } else if (error instanceof UnknownHostException) {
                        proxy = getProxy();
                        text = localizedCtx.getString(ResourceIds4.ERROR_HOST_TEXT);
                        fallbackCode = ResourceIds4.ERROR_HOST_CODE;
                    } else {
                        proxy = getProxy();
                        text = localizedCtx.getString(ResourceIds4.ERROR_GENERIC_TEXT);
                        fallbackCode = ResourceIds4.ERROR_GENERIC_CODE;
                    }
                    DownloadException failure = buildError(localizedCtx, proxy, error, 109, text, localizedCtx.getString(fallbackCode));
                    if (statusOut != null) {
                        statusOut.set(failure.getCode());
                    }
                    if (errorOut != null) {
                        errorOut.setLength(0);
                        errorOut.append(failure.getMessage());
                    }
                } catch (Throwable th) {
                }
                return null;
            }
        } finally {
            closeQuietly(response);
        }
    }

    public static String fetchTextWithReferer(String url, StringBuilder finalUrlOut, String method, boolean useProxy, int timeoutMs, String cookies, String referrer, AtomicReference<BackgroundTask2> taskRef, boolean nonRedirecting, Map<String, String> headers) {
        return fetchTextInternal(url, finalUrlOut, method, useProxy, timeoutMs, cookies, referrer, null, null, null, taskRef, nonRedirecting, headers);
    }

    /**
     * payload caches the last clip text and its clip timestamp (API 26+). A cached entry is reused
     * while its timestamp is not older than the current clip's. Returns "" when there is no text
     * clip or on any exception, never null.
     */
    public static String readClipboardText(Context context, IndexedRecord<String, AtomicLong> payload) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboardManager.hasPrimaryClip() || !clipboardManager.getPrimaryClipDescription().hasMimeType("text/*")) {
                if (android.os.Build.VERSION.SDK_INT >= 26 && payload != null) {
                    // Clears the cache so a later text clip is read fresh, not matched against an
                    // old timestamp.
                    payload.setText(null);
                    payload.getTimestamp().set(0L);
                }
                return "";
            }
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                if (payload != null && payload.getText() != null && payload.getTimestamp().get() >= clipboardManager.getPrimaryClipDescription().getTimestamp()) {
                    return cleanClipText(payload.getText());
                }
                // Only the first clip item is read, trimmed.
                String clipboardText = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString().trim();
                if (payload != null) {
                    payload.getTimestamp().set(clipboardManager.getPrimaryClipDescription().getTimestamp());
                    payload.setText(clipboardText);
                }
                return clipboardText;
            }
            // Below API 26 there is no clip timestamp, so nothing is cached.
            return clipboardManager.getPrimaryClip().getItemAt(0).getText().toString().trim();
        } catch (Throwable th) {
            return "";
        }
    }

    public static String canonicalPathOrSelf(String path) {
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            // Keeps the caller's path when the canonical form is a root path or when resolving
            // throws.
            return isRootPath(canonicalPath) ? path : canonicalPath;
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Spaces are removed and case is ignored. Example: "#EXT-X-MEDIA:TYPE = audio,URI=\"a.m3u8\""
     * gives true. A null tag throws.
     */
    public static boolean isAudioMediaTag(String tag) {
        String normalized = tag.replace(" ", "").toUpperCase();
        return (normalized.contains("TYPE=AUDIO") || normalized.contains("TYPE:AUDIO") || normalized.contains("TYPE|AUDIO")) && normalized.contains("URI");
    }

    public static String readClipboard(Context context) {
        return readClipboardText(context, null);
    }

    public static LinkedHashMap<String, Integer> qualitiesOf(String url, AtomicReference<BackgroundTask2> taskRef) {
        return parseQualities(url, false, taskRef);
    }


    // ---- members BrowserSettings calls ----

    public static PreferenceStore2<Object, Object> getDbUtils(Context context) {
        return getSettings(context);
    }

    /** An alignment setting ("0" start, "1" centre, "2" end) as its number, else the default. */
    public static int parseAlignment(String value, int defaultValue) {
        return parseIntOrDefault(value, defaultValue);
    }

    /** The overlay's text size setting (1-based step) in sp. */
    public static int convertTextSize(int step) {
        return 8 + step;
    }

    public static void setValue(Set<String> set, String text) {
        fillSplitSet(set, text);
    }

    /** Comma-separated numbers; null when there are none. */
    public static Integer[] parseIntegerList(String text) {
        List<Integer> list = parseIntList(text);
        return list.isEmpty() ? null : list.toArray(new Integer[0]);
    }

    public static boolean isSystemPage(Context context, String url) {
        return isInternalUrl(url);
    }

    public static WebsiteSettingsInfo getWebsiteSettingsInfo(String url) {
        return getWebsiteSettings(url);
    }

    /** Drops the files handed to ffmpeg so far. */
    public static void resetCallbacks() {
        getSafFiles().clear();
    }

    public static void initCallbacks() {
        registerSafCallback();
    }


    // ---- file types ----

    private static Set<String> extSet(String... exts) {
        Set<String> s = new java.util.HashSet<>();
        for (String e : exts) {
            s.add(e);
            s.add("." + e);
        }
        return s;
    }

    public static final Set<String> VIDEO_EXTENSIONS = extSet("mp4", "mkv", "webm", "avi", "mov", "3gp", "flv", "wmv", "m4v", "ts", "mpg", "mpeg");
    public static final Set<String> AUDIO_EXTENSIONS = extSet("mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "wma", "amr");
    public static final Set<String> IMAGE_EXTENSIONS = extSet("jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "heic");
    public static final Set<String> DOCUMENT_EXTENSIONS = extSet("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "odt", "epub", "csv");
    public static final Set<String> COMPRESSED_EXTENSIONS = extSet("zip", "rar", "7z", "tar", "gz", "bz2", "xz", "tgz", "iso");
    public static final Set<String> PROGRAM_EXTENSIONS = extSet("apk", "xapk", "apks", "exe", "msi", "deb", "dmg");
    public static final Set<String> videoExtensions = VIDEO_EXTENSIONS;
    public static final Set<String> audioExtensions = AUDIO_EXTENSIONS;
    public static final Set<String> imageExtensions = IMAGE_EXTENSIONS;
    public static final Set<String> documentExtensions = DOCUMENT_EXTENSIONS;
    public static final Set<String> archiveExtensions = COMPRESSED_EXTENSIONS;
    public static final Set<String> programExtensions = PROGRAM_EXTENSIONS;
    public static final Set<String> knownExtensions = new java.util.HashSet<>();

    static {
        for (Set<String> s : Arrays.asList(VIDEO_EXTENSIONS, AUDIO_EXTENSIONS, IMAGE_EXTENSIONS, DOCUMENT_EXTENSIONS,
                COMPRESSED_EXTENSIONS, PROGRAM_EXTENSIONS)) {
            knownExtensions.addAll(s);
        }
    }

    /** Apps whose share/open targets are left out of the lists. */
    public static final Set<String> ignoredPackages = new java.util.HashSet<>();

    public static boolean isMediaExtension(String ext) {
        return ext != null && (VIDEO_EXTENSIONS.contains(ext.toLowerCase()) || AUDIO_EXTENSIONS.contains(ext.toLowerCase()));
    }

    public static boolean isDocumentExtension(String ext) {
        return ext != null && DOCUMENT_EXTENSIONS.contains(ext.toLowerCase());
    }

    public static boolean isUnknownExtensionCheck(String ext) {
        return ext == null || !knownExtensions.contains(ext.toLowerCase());
    }

    public static String getExtensionFromMime(String mime) {
        return mimeToExtension(mime);
    }

    public static boolean isWildcardMime(String mime) {
        return mime == null || mime.endsWith("/*") || mime.equals("*/*");
    }

    public static boolean isMimeIn(String mime, String a, String b) {
        return isMime(mime, a) || isMime(mime, b);
    }

    public static boolean isDashType(String mime) {
        return isStreamType(mime);
    }

    public static boolean isAudioPath(String path) {
        int d = path == null ? -1 : path.lastIndexOf('.');
        return d >= 0 && AUDIO_EXTENSIONS.contains(path.substring(d).toLowerCase());
    }

    public static boolean isAudioOnly(String mime) {
        return mime != null && mime.toLowerCase().startsWith("audio/");
    }

    public static boolean isTorrentName(String name) {
        return name != null && name.toLowerCase().endsWith(".torrent");
    }

    public static boolean isMagnetUri(String s) {
        return s != null && s.trim().toLowerCase().startsWith("magnet:?");
    }

    /** A 40-hex (or 32 base32) info hash. */
    public static boolean isInfoHash(String s) {
        return s != null && (s.matches("(?i)[0-9a-f]{40}") || s.matches("(?i)[a-z2-7]{32}"));
    }

    // ---- file names ----

    /** A name the file systems take: not empty, no path separators or reserved characters. */
    public static boolean isValidFileName(String name) {
        return !isBlank(name) && !name.equals(".") && !name.equals("..") && !name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*")
                && name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 255;
    }

    /** A file name as it is saved: safe characters, no trailing dots or spaces, at most 200 characters. */
    public static String finalizeFileName(String name) {
        String n = sanitizeFileName(name == null ? "" : name);
        n = removeTrailingChars(n, ". ");
        if (n.length() > 200) {
            int dot = n.lastIndexOf('.');
            String ext = dot > 0 && n.length() - dot <= 10 ? n.substring(dot) : "";
            n = n.substring(0, 200 - ext.length()) + ext;
        }
        return n;
    }


    public static synchronized void reserveFileName(String folder, String name) {
        Set<String> set = reservedNames.get(folder);
        if (set == null) {
            set = new java.util.HashSet<>();
            reservedNames.put(folder, set);
        }
        set.add(name.toLowerCase());
    }

    /** The CRC32 of a lower-cased file name. */
    public static int getNameCrc(String name) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update((name == null ? "" : name.toLowerCase()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    public static String replaceSeparators(String s, String with) {
        return s == null ? null : s.replaceAll("[\\\\/:]+", with);
    }

    public static String stripChars(String s, String chars) {
        return trimString(s, chars);
    }

    public static String trimTrailing(String s, String chars) {
        return removeTrailingChars(s, chars);
    }

    public static String trimLeading(String s, String chars) {
        return stripStart(s, chars);
    }

    public static String stripLeading(String s, String chars) {
        return stripStart(s, chars);
    }

    public static String stripSuffix(String s, String suffix) {
        return removeSuffix(s, suffix);
    }

    public static String substringBefore(String s, String marker) {
        int i = s == null || marker == null ? -1 : s.indexOf(marker);
        return i < 0 ? s : s.substring(0, i);
    }

    /** The text before the first of any of the markers' characters. */
    public static String truncateAtAny(String s, String chars) {
        if (s == null) return null;
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) return s.substring(0, i);
        }
        return s;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean isSameValue(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean sameText(String a, String b) {
        return isSameIgnoreCase(a, b);
    }

    public static boolean isOneOf(String s, String a, String b) {
        return s != null && (s.equals(a) || s.equals(b));
    }

    public static boolean isEmptyBuilder(StringBuilder sb) {
        return sb == null || sb.length() == 0;
    }

    /**
     * The mime type of an answer's Content-Type (without its parameters, lower case), also put
     * into sb; "" when there is none. The Content-Range does not change it.
     */
    public static String join(StringBuilder sb, String contentType, String contentRange) {
        String mime = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        sb.setLength(0);
        return sb.append(mime).toString();
    }

    public static String joinArray(String[] parts) {
        return parts == null ? "" : TextUtils.join(",", parts);
    }

    public static boolean isLetterChar(char c) {
        return Character.isLetter(c);
    }

    public static boolean isDigitChar(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isInvalidChar(char c) {
        return "\\/:*?\"<>|".indexOf(c) >= 0 || Character.isISOControl(c);
    }

    public static String matchGroup(Matcher m, int group) {
        try {
            return m.group(group);
        } catch (Exception e) {
            return null;
        }
    }

    /** The IV of an HLS key line group ("0x..." without its prefix). */
    public static String readIvGroup(Matcher m, int group) {
        String v = matchGroup(m, group);
        return v == null ? null : v.replaceFirst("(?i)^0x", "").trim();
    }

    public static Pattern uriPatternFor(String line) {
        return uriPattern(line);
    }

    public static Pattern getUriPattern(String line) {
        return uriPattern(line);
    }

    public static String resolveSegmentUrl(String playlistUrl, String line) {
        return resolveUri(playlistUrl, line.trim());
    }

    // ---- hosts ----

    public static String getRootDomain(String url) {
        return getDomain(hostOf(url).isEmpty() ? url : hostOf(url));
    }

    public static String getBaseDomain(String host) {
        return getDomain(host);
    }

    public static String getMatchUrl(String url) {
        return normalizeUrl(url);
    }

    public static boolean isValidDomain(String s) {
        return s != null && s.matches("(?i)^([a-z0-9-]+\\.)+[a-z]{2,}$");
    }

    public static boolean isValidHost(String s) {
        return isValidDomain(s) || (s != null && s.matches("^\\d{1,3}(\\.\\d{1,3}){3}$"));
    }

    public static boolean isDomainLike(String s) {
        return looksLikeDomain(s);
    }

    public static boolean hasDomainPart(String s) {
        return s != null && s.contains(".");
    }

    public static String hostPart(String url) {
        return hostOf(url);
    }

    public static String getHostPart(String url) {
        return hostOf(url);
    }

    public static String getRawHost(String url) {
        String h = Uri.parse(url == null ? "" : url).getHost();
        return h == null ? "" : h;
    }

    public static boolean hostEquals(String a, String b) {
        return isSameHost(a, b);
    }

    public static boolean hostEndsWith(String host, String domain) {
        return matchesHost(host, domain);
    }

    public static String stripWwwPrefix(String host) {
        return host != null && host.toLowerCase().startsWith("www.") ? host.substring(4) : host;
    }

    public static String getUrlPath(String url) {
        String p = Uri.parse(url == null ? "" : url).getPath();
        return p == null ? "" : p;
    }

    public static String getUrlBaseName(String url) {
        String n = getNameFromUrl(url);
        int d = n.lastIndexOf('.');
        return d > 0 ? n.substring(0, d) : n;
    }

    public static String getFileNameFromUrl(String url) {
        return getNameFromUrl(url);
    }

    public static boolean isUrl(String s) {
        return isHttpUrl(s);
    }

    public static boolean isNonHttpScheme(String s) {
        String scheme = s == null ? null : Uri.parse(s).getScheme();
        return scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https");
    }

    public static boolean isPathUnder(String path, String parent) {
        return isSameOrChildPath(path, parent);
    }

    public static boolean pathMatches(String a, String b) {
        return samePath(a, b);
    }

    public static boolean isRootPath(String path) {
        return "/".equals(path);
    }

    // ---- parsing ----

    public static long parseLongSafe(String s, long defaultValue) {
        return parseLongOr(s, defaultValue);
    }

    public static double parseDoubleSafe(String s, double defaultValue) {
        return parseDouble(s, defaultValue);
    }

    public static float parseFloatValue(String s, float defaultValue) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int toIndex(String s) {
        return parseIntOrDefault(s, -1);
    }

    /** A version text ("1.2.3") as a number (1002003). */
    public static int parseVersion(String v) {
        int out = 0;
        if (v != null) {
            for (String p : v.split("\\.")) {
                out = out * 1000 + parseIntOrDefault(p.replaceAll("\\D", ""), 0);
            }
        }
        return out;
    }

    public static String parseContentType(String header) {
        return header == null ? null : header.split(";")[0].trim().toLowerCase();
    }

    public static int randomInt(int min, int max) {
        return min + new java.util.Random().nextInt(Math.max(1, max - min));
    }

    public static String readTextFile(String path) {
        return readFile(path);
    }

    // ---- small services ----

    public static int withImmutable(int flags) {
        return pendingFlags(flags);
    }

    /** The user agent is unset (empty or "default"). */
    public static boolean isUnsetUserAgent(String ua) {
        return isBlank(ua) || ua.equalsIgnoreCase("default");
    }

    public static boolean shouldSkipUserAgent(String ua) {
        return isUnsetUserAgent(ua);
    }

    public static boolean isAacEnabled(boolean audio) {
        return useMp4(false);
    }

    public static boolean flagEnabled(boolean audio) {
        return isAacEnabled(audio);
    }

    public static boolean isScopedStorage() {
        return android.os.Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isPosixAvailable() {
        return true;
    }

    public static boolean hasFlag(int flags, boolean unused) {
        return flags != 0;
    }

    public static String getWebViewPackage() {
        android.content.pm.PackageInfo p = PackageLookup.getPackageInfo(getAppContext());
        return p == null ? "com.google.android.webview" : p.packageName;
    }

    public static Context getCachedContext() {
        return getAppContext();
    }

    /** The app's id (its package name). */
    public static String getAppId() {
        Context c = getAppContext();
        return c == null ? "" : c.getPackageName();
    }

    public static String getCountry(Context context) {
        return getCountryCode(context);
    }

    public static String getPreferredStorage(Context context, boolean secondary) {
        return getStorageRoot(context, secondary);
    }

    public static String formatSizeWithUnit(boolean si, long bytes) {
        return formatSize(si, bytes);
    }

    public static void deleteAll(String path) {
        deleteRecursive(new File(path));
    }

    public static int iconPixelSize(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int toTextPixels(int sp) {
        return (int) (sp * getDisplayMetrics(getAppContext()).scaledDensity + 0.5f);
    }

    public static ProxyInfo getProxy() {
        return getProxyInfo();
    }

    public static ProxyConnectionFactory newClient(boolean secondary) {
        return getProxyFactory(secondary);
    }

    public static ProxyConnectionFactory getHttpClient(boolean secondary) {
        return getProxyFactory(secondary);
    }

    public static void release(HttpResponse response) {
        closeQuietly(response);
    }

    /** Methods that carry a body. */
    public static boolean allowsBody(String method) {
        return method != null && (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT") || method.equalsIgnoreCase("PATCH"));
    }

    public static void showToastMessage(Context context, String text) {
        showToast(context, text);
    }

    /** A stored setting, read from the settings store (the name some callers use). */
    public static PreferenceStore2<Object, Object> getSettingsFor(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getConnectionSettings(Context context) {
        return getSettings(context);
    }

    public static PreferenceStore2<Object, Object> getRefStore(Context context) {
        return getSettings(context);
    }

    public static String getUserAgentFor(Context context) {
        return getDefaultUserAgent(context);
    }

    public static String getUserAgentString(String ua) {
        return isUnsetUserAgent(ua) ? System.getProperty("http.agent") : ua;
    }

    public static boolean isUnknownSourcesAllowed(Context context) {
        return android.os.Build.VERSION.SDK_INT >= 26 ? context.getPackageManager().canRequestPackageInstalls() : true;
    }


    // ---- data usage (ConfigPayload) ----

    public static boolean isTimeUnit(String unit, String a, String b, String c) {
        return unit != null && (unit.equals(a) || unit.equals(b) || unit.equals(c));
    }

    public static java.util.Calendar getCalendar(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static JsonHelper getJsonHelper() {
        return JsonHelper.getInstance();
    }

    public static JsonHelper jsonHelper() {
        return JsonHelper.getInstance();
    }

    public static JsonHelper jsonCodec() {
        return JsonHelper.getInstance();
    }

    /** The mobile data used since start, into received/sent; false when it cannot be read. */
    public static boolean isWithinRange(long start, java.util.concurrent.atomic.AtomicLong received, java.util.concurrent.atomic.AtomicLong sent) {
        try {
            return app.DownloadUtils.queryAllUsage(start, received, sent);
        } catch (Throwable e) {
            return false;
        }
    }

    /** The same for the week's period (the second counter). */
    public static boolean isWithinWeekRange(long start, java.util.concurrent.atomic.AtomicLong received, java.util.concurrent.atomic.AtomicLong sent) {
        return isWithinRange(start, received, sent);
    }

    /** Where the data usage limits are kept. */
    public static UsageStore getStore(Context context) {
        return new UsageStore(getSettings(context));
    }


    // ---- members other parts call ----

    /** The hash the ad-block lists use for hosts and URL tokens (same as ByteUtils.stringToInt). */
    public static int stringHash(String s) {
        return ByteUtils.stringToInt(s);
    }

    public static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static String toLowerSafe(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /** A filter rule as kept in the filter database (stored as its text). */
    public static String decodeRule(String stored) {
        return stored == null ? null : stored.trim();
    }

    public static volatile boolean filtersChanged;
    public static volatile long manualFiltersTimestamp;

    public static void setFiltersChanged(boolean v) {
        filtersChanged = v;
    }

    public static void setManualFiltersTimestamp(long t) {
        manualFiltersTimestamp = t;
    }

    /** Bytes as base64 text, and back. */
    public static String encodeBytes(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    public static byte[] encodeBytes(String base64) {
        return android.util.Base64.decode(base64, android.util.Base64.NO_WRAP);
    }

    public static byte[] decodeBytes(String base64) {
        return android.util.Base64.decode(base64, android.util.Base64.NO_WRAP);
    }

    public static Context getDefaultContext() {
        return getAppContext();
    }

    /** Whether a download status code is a failure (the engine's failure codes). */
    public static boolean isErrorStatus(int status) {
        return (status >= 108 && status <= 130) || (status >= 154 && status <= 156);
    }

    public static String trimStart(String s, String chars) {
        return stripStart(s, chars);
    }

    public static Uri parseUri(String s) {
        return s == null ? null : Uri.parse(s);
    }

    public static float dpFloat(float dp) {
        return dp * getDisplayMetrics(getAppContext()).density;
    }

    public static int dpPx(float dp) {
        return toPixels(dp);
    }

    public static int dpPx(int dp) {
        return toPixels(dp);
    }

    public static boolean fileExists(Context context, String path) {
        return !isBlank(path) && new File(path).exists();
    }

    /** The theme mode setting (0 light, 1 dark, 2 the system's). */
    public static int getThemeMode(Context context) {
        return getSettings(context).getInt("idm_pref_theme", 0);
    }

    public static PreferenceStore2<Object, Object> getTorrentSettings(Context context) {
        return getSettings(context);
    }


    // ---- more members (2) ----

    public static String absoluteUrl(String base, String link) {
        return resolveUri(base, link);
    }

    /** The User-Agent and Cookie headers of a request. */
    public static void applyHeaders(java.net.URL url, HttpRequest.HttpRequestBuilder builder, String cookies) {
        addHeaders(url, builder, null);
        if (!isBlank(cookies)) {
            builder.header("Cookie", cookies);
        }
    }

    /** The site's own user agent (from the server's list), else the given one. */
    public static String applyUserAgent(String userAgent, String url) {
        String own = domainUaMap.get(normalizeHost(hostOf(url)));
        return isBlank(own) ? userAgent : own;
    }

    /** A colour over a background: the foreground with the factor as its opacity. */
    public static int blendFallback(int background, int foreground, float factor) {
        return mixColor(background, foreground, (int) (Math.max(0f, Math.min(1f, factor)) * 255));
    }

    /** A web search URL for text (the template's "%s" replaced by the encoded text). */
    public static String buildSearchUrl(String text, boolean encode, String template) {
        String q = encode ? encodeTextStrict(text, true) : text;
        return template.contains("%s") ? template.replace("%s", q) : template + q;
    }

    public static Uri buildUri(String path, Uri fallback) {
        return path != null ? new DownloadFile(path).getUri() : fallback;
    }

    /** The BitmapFactory sample size that brings a picture near the wanted size. */
    public static int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int h = options.outHeight, w = options.outWidth;
        while (h / (inSampleSize * 2) >= reqHeight && w / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static boolean checkRuntimeSupport(Context context) {
        return android.os.Build.VERSION.SDK_INT >= 21;
    }

    /** Clipboard text without line breaks around it. */
    public static String cleanClipText(CharSequence text) {
        return cleanText(text);
    }

    public static void clearLegacyCache(Context context, boolean all) {
        deleteRecursive(getLegacyDataFile(context));
    }

    public static void clearEmulatedCache(Context context, boolean all) {
        File d = context.getExternalCacheDir();
        if (d != null) deleteRecursive(new File(d, ".tmp"));
    }

    public static void clearPrefsCache(Context context, boolean all) {
        resetCache(context);
    }

    public static void clearPairCache() {
        textCache.clear();
    }

    public static CharSequence clipSequence(CharSequence s, int start, int end) {
        return s == null ? null : s.subSequence(Math.max(0, start), Math.min(s.length(), end));
    }

    public static boolean containsAction(String action, String... actions) {
        return action != null && Arrays.asList(actions).contains(action);
    }

    public static boolean containsCode(int code, int... codes) {
        return isErrorCodeIn(code, codes);
    }

    public static boolean containsOnly(String s, java.util.Set<Character> chars) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!chars.contains(s.charAt(i))) return false;
        }
        return true;
    }

    /** The context of another app's package (this app's when it cannot be had). */
    public static Context createContext(Context context, String packageName) {
        try {
            return context.createPackageContext(packageName, 0);
        } catch (Exception e) {
            return context;
        }
    }

    public static Bitmap decodeIcon(android.content.res.Resources res, int id, int width, int height) {
        Bitmap b = android.graphics.BitmapFactory.decodeResource(res, id);
        return b == null ? null : Bitmap.createScaledBitmap(b, width, height, true);
    }

    public static String extractRootDomain(String host) {
        return getDomain(host);
    }

    public static String getArch() {
        return getCpuType();
    }

    public static Long getCachedLong() {
        return cachedKey;
    }

    /** A colour with the given opacity (and made lighter by min). */
    public static int getColorWithAlpha(Integer color, float alpha, float min) {
        int c = color == null ? 0xFF000000 : color;
        return (c & 0x00FFFFFF) | ((int) (Math.max(min, Math.min(1f, alpha)) * 255) << 24);
    }

    /** The name a file is listed under: lower case, without its extension. */
    public static String getFileKey(String name) {
        return stripExtension(name == null ? "" : name, false).toLowerCase(Locale.ROOT);
    }

    public static int getAppToastColor(Context context, AtomicBoolean notSystem) {
        if (notSystem != null) notSystem.set(true);
        return getAccentColor(context);
    }

    public static int getToastColor(Context context, AtomicBoolean notSystem) {
        return getAppToastColor(context, notSystem);
    }

    /** A context in the given language (the app's when none). */
    public static Context getLocalizedContext(Context context, String language) {
        if (isBlank(language) || language.contains(".")) {
            return context;
        }
        android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
        conf.setLocale(Locale.forLanguageTag(language));
        return context.createConfigurationContext(conf);
    }

    public static ProxyInfo getNetworkConfig(String appId) {
        return getProxyInfo();
    }

    public static List<StringPair> getPairs(String url) {
        return parseQuery(url);
    }

    public static String getReferer(String url) {
        return resolveReferer(url);
    }

    public static PreferenceStore2<Object, Object> getServerInfo(Context context) {
        return getSettings(context);
    }

    public static long getStorageId(Context context) {
        File f = new File(getSettings(context).getDownloadFolder());
        while (f != null && !f.exists()) f = f.getParentFile();
        return f == null ? 0 : f.getTotalSpace();
    }

    public static boolean isChunked(HttpResponse response, boolean partial) {
        return "chunked".equalsIgnoreCase(response.getHeader("Transfer-Encoding"));
    }

    public static boolean isPartialContent(HttpResponse response, boolean partial) {
        return isPartial(response, partial);
    }

    /** App folders (Android/data, obb) are left out of the storage lists. */
    public static boolean isExcludedPath(String path, boolean appFolders) {
        return path == null || (appFolders && path.contains("/Android/"));
    }

    public static boolean isPlaceholder(String name) {
        return isBlank(name) || name.equals("downloadfile") || name.equals("download");
    }

    public static boolean isPlaylistReset(String line) {
        return line != null && line.startsWith("#EXT-X-DISCONTINUITY");
    }

    public static boolean isSdcardRoot(String path) {
        String sd = appContext == null ? "" : getSettings(appContext).getSecondaryFolder(false);
        return !isBlank(sd) && path != null && samePath(sd, path);
    }

    /** EXT-X-KEY lines whose method the player cannot use (only NONE and AES-128 are handled). */
    public static boolean isUnsupportedKey(String line) {
        return line != null && !line.contains("METHOD=AES-128") && !line.contains("METHOD=NONE");
    }

    public static boolean isKeyIgnored(String line) {
        return line != null && line.contains("METHOD=NONE");
    }

    public static boolean isIgnoredKeyUri(String uri, boolean strict) {
        return isBlank(uri) || (strict && uri.startsWith("skd://"));
    }

    public static boolean isNullKey(String uri, boolean strict) {
        return isBlank(uri);
    }

    public static void loadConcatAudio(JsonHelper h, String json) {
        loadAConcatCond(h, json);
    }

    public static void loadConcatVideo(JsonHelper h, String json) {
        loadVConcatCond(h, json);
    }

    public static void loadDomainPattern(JsonHelper h, String json) {
        loadAdvdBlacklistDomainPattern(h, json);
    }

    public static void loadLandscapePayback(JsonHelper h, String json) {
        loadSkipLandscapePayback(h, json);
    }

    public static void loadLogcatLine(JsonHelper h, String json) {
        loadSkipLogcatLine(h, json);
    }

    public static void loadMediaCap(JsonHelper h, String json) {
        loadSkipMediaCap(h, json);
    }

    public static void loadResCap(JsonHelper h, String json) {
        loadSkipResCap(h, json);
    }

    public static void loadSiteSettings(JsonHelper h, String json) {
        loadWebsiteSettings(h, json);
    }

    /** The named proxy a URL's site is set to use (null when none). */
    public static ProxyConfig loadProxy(String url) {
        Map<String, ProxyConfig> all = AppComponent.get().getProxyRepository().getAll();
        return all.get(normalizeHost(hostOf(url)));
    }

    public static String trimEdgeDots(String s) {
        return trimString(s, ".");
    }

    public static String trimEnd(String s, String chars) {
        return removeTrailingChars(s, chars);
    }

    /** A segment link behind a proxy URL ("...?url=<link>"), else the link. */
    public static String unwrapProxy(String url) {
        if (url == null) return null;
        String inner = Uri.parse(url).getQueryParameter("url");
        return isBlank(inner) ? url : inner;
    }

    public static String toDirectUrl(String url) {
        return unwrapProxy(url);
    }

    public static void shareTextWithFlag(Context context, String subject, String text, boolean newTask) {
        shareFile(context, subject, text, null);
    }

    /** The extension part of a Content-Disposition (or URL) as a parameter map. */
    public static Map<String, LinkedHashSet<String>> parseDispositionParams(String url, StringBuilder out) {
        return parseQueryParams(url, out);
    }

    public static String readBody(HttpResponse response, boolean unzip, boolean trim) {
        String s = response.readBody(4 * 1024 * 1024);
        return s == null ? "" : trim ? s.trim() : s;
    }

    public static long parseRangeLength(HttpResponse response, boolean partial) {
        return getContentLength(response, partial);
    }

    public static String resolveFolderName(Context context, Uri uri) {
        String p = uri == null ? null : uri.getLastPathSegment();
        return p == null ? "" : p.substring(p.lastIndexOf(':') + 1);
    }

    public static String resolveStorageDirectory(Context context, String path) {
        return normalizePath(context, path);
    }


    // ---- more members (3) ----

    /** The files handed to ffmpeg by id (SAF documents). */
    private static final android.util.SparseArray<Object> safFiles = new android.util.SparseArray<>();

    public static android.util.SparseArray<Object> getSafFiles() {
        return safFiles;
    }

    /** Opens a link inside the app's browser (the launcher activity), or outside when that fails. */
    public static void openInternal(Context context, String url, boolean newTask, boolean fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            if (fallback) openInFallback(context, url, false);
        }
    }

    public static void openExternalLink(Context context, String url, boolean chooser) {
        openInFallback(context, url, chooser);
    }

    /** The name part of a page's answer: from the URL's last segment. */
    public static String fileNameOf(StringBuilder pageContent, String url, Map<String, List<String>> headers) {
        return getNameFromUrl(url);
    }

    public static String fileNameOf(String url) {
        return getNameFromUrl(url);
    }

    /** Loads the extra mime types the server sends (none besides the system's). */
    public static void loadMimeTypes(String json) {
        if (json == null) return;
        Map<String, String> map = parseConfig(getAppContext(), 0, json);
        extraMimeTypes.putAll(map);
    }

    public static final Map<String, String> extraMimeTypes = new HashMap<>();

    /** The current ffmpeg session id (a per-run id). */
    public static String getSessionId() {
        return uuid;
    }

    public static String getSessionId(boolean create) {
        return uuid;
    }

    /** Saves the download defaults of the settings (they are read from the store on use). */
    public static void syncDownloadSettings(Context context, boolean notify) {
        markSettingsChanged(context, notify);
    }

    public static void showToastNow(Context context, CharSequence text, int color, int textColor, int length) {
        toast(context, text, length);
    }

    /** Tells the screens that a download changed. */
    public static void sendBroadcast(DownloadInfo info, boolean silent) {
        Context c = getAppContext();
        if (c != null) {
            c.sendBroadcast(new Intent(c.getPackageName() + ".DOWNLOAD_CHANGED").putExtra("id", info.getId()).putExtra("silent", silent));
        }
    }

    /** A VIEW intent for a file URI with its type. */
    public static Intent resolveIntent(Context context, Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, getMimeFromUri(context, uri));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    /** Whether a host-map entry applies to the URL (its host, a subdomain, or its compact form). */
    public static boolean matchesEntry(String uriWithoutScheme, String mapKey, String compactUri, String key, String value) {
        if (key == null) return false;
        String k = key.toLowerCase(Locale.ROOT);
        return (uriWithoutScheme != null && uriWithoutScheme.toLowerCase(Locale.ROOT).startsWith(k))
                || (compactUri != null && compactUri.equalsIgnoreCase(k));
    }

    public static boolean isChallengeHost(String link, String host) {
        return link != null && host != null && link.contains(host) && link.contains("challenge");
    }

    /** A task's part folder entries (".<name>.parts" and its numbered part files). */
    public static boolean isTaskFile(String fileName, Object file) {
        String n = String.valueOf(file);
        n = n.substring(n.lastIndexOf('/') + 1);
        return n.equals("." + fileName + ".parts") || n.startsWith(fileName + ".part");
    }

    public static boolean isTaskFileCache(String fileName, Object file) {
        return isTaskFile(fileName, file);
    }

    public static boolean isTaskFileOld1(String fileName, Object file) {
        return isTaskFile(fileName, file);
    }

    public static boolean isTaskFileOld2(String fileName, Object file) {
        return isTaskFile(fileName, file);
    }

    /** The id of a ringtone in the media store (-1 when unknown). */
    public static long getRingtoneId(Context context, Uri uri) {
        try {
            return android.content.ContentUris.parseId(uri);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Deletes a download's part files. */
    public static void deleteTaskFiles(String folder, String name) {
        deletePartsFiles(folder, name);
    }

    public static void cleanUpPaths(List<String> paths) {
        for (String p : paths) {
            File f = new File(p);
            if (f.isDirectory()) {
                String[] left = f.list();
                if (left == null || left.length == 0) f.delete();
            }
        }
    }

    public static DownloadException buildError(Context context, ProxyInfo proxy, Throwable error, int code, String message, String proxyMessage) {
        Throwable t = createProxyError(context, proxy, error, code, message, proxyMessage);
        return t instanceof DownloadException ? (DownloadException) t : new DownloadException(code, t);
    }

    /** The app's community links (settings the server sends). */
    public static String getDefaultLink(Context context) {
        return getSettings(context).getString("idm_tg_link", "");
    }

    public static String getSecondaryLink(Context context) {
        return getSettings(context).getString("idm_tg_link2", getDefaultLink(context));
    }

    public static String getFallbackLink(Context context) {
        return getSettings(context).getString("idm_tg_link_fallback", getDefaultLink(context));
    }

    /** The download text of a page (null when it cannot be had). */
    public static String downloadText(String url, String cookies, String referer, String userAgent, int timeout,
            PreferenceStore2<Object, Object> config, AtomicReference<? extends BackgroundTask2> call, boolean silent, Map<String, String> headers) {
        return fetchPage(url, cookies, referer, userAgent, timeout, config == null ? null : config.getProxy(), null, silent, headers);
    }

    // ---- The code's hidden-string decoders. By the owner's rule the code's hidden strings stay
    // encoded here: no decoder is written, and each of these returns the text it is given unchanged.
    public static String decodeString(String text) {
        return text;
    }

    public static String decodeLink(String text) {
        return text;
    }

    public static String decodeText(String text) {
        return text;
    }

    public static String decodeValue(String text) {
        return text;
    }

    public static String decodeKey(String text) {
        return text;
    }

    public static String unscramble(String text) {
        return text;
    }

    /** The settings object that holds the proxy, the stored device id and the saved folder. */
    public static PreferenceStore2<Object, Object> getDownloadManager(Context context) {
        return getSettings(context);
    }

    /** The device ids the stored keys are checked against: the Android id of this device. */
    public static String getLocaleKey(Context context) {
        return getAndroidId(context);
    }

    public static String getAndroidIdValue(Context context) {
        return getAndroidId(context);
    }

    public static String getAdBlockId(Context context) {
        return getAndroidId(context);
    }

    /** The settings the version-check server answers with (JSON), as parseConfig reads them. */
    public static Map<String, String> parseCheckResponse(Context context, int versionCode, String body) {
        return parseConfig(context, versionCode, body);
    }

    /** The roots of the external storage the app writes to. */
    public static List<String> buildPathList() {
        List<String> paths = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            paths.add(root.getAbsolutePath());
        }
        return paths;
    }

    /** 9 when the MIME type of the URL's extension is exactly the given one, 0 otherwise. */
    public static int matchLevel(String url, String mimeType) {
        if (isEmpty(url) || isEmpty(mimeType)) {
            return 0;
        }
        String byName = getMimeType(url, null);
        return byName != null && byName.equalsIgnoreCase(mimeType.trim()) ? 9 : 0;
    }

    /** The MIME type of a value that is a MIME type itself or a file path/URL (by its extension), else the fallback. */
    public static String getMimeType(String value, String fallback) {
        if (isEmpty(value)) {
            return fallback;
        }
        if (value.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+*-]+")) {
            return value.toLowerCase(Locale.ROOT);
        }
        String name = value;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return fallback;
        }
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : fallback;
    }

    /** The MIME type the content resolver gives for the URI, else the one of its path. */
    public static String resolveMimeType(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String type = null;
        try {
            type = context.getContentResolver().getType(uri);
        } catch (Throwable ignored) {
        }
        return type != null ? type : getMimeType(uri.getPath(), null);
    }

    /** The address with scheme, "www." and a trailing slash removed, lower-cased. */
    public static String normalizeInput(String value) {
        String v = stripSchemeAndWww(value);
        if (v == null) {
            return null;
        }
        while (v.endsWith("/")) {
            v = v.substring(0, v.length() - 1);
        }
        return v.toLowerCase(Locale.ROOT);
    }

    public static String formatNumber(double value, int decimals, Locale locale) {
        java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(locale != null ? locale : Locale.getDefault());
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    public static String formatDuration(double seconds) {
        return formatDuration(seconds, true);
    }

    public static String normalizeDimension(int value) {
        return value > 0 ? String.valueOf(value) : "";
    }

    /** FFmpeg's log output goes through the app's callbacks only. */
    public static void configureFfmpeg() {
        FFmpegKitConfig.setLogRedirectionStrategy(LogPrintPolicy.PRINT_LOGS_WHEN_NO_CALLBACKS_DEFINED);
    }

    /** The FFmpeg session of this run: valid when the id is this run's session id. */
    public static FfmpegSession findSession(String sessionId) {
        return new FfmpegSession(sessionId);
    }

    public static class FfmpegSession {
        public final String id;

        public FfmpegSession(String id) {
            this.id = id;
        }

        public boolean isValid() {
            return !isEmpty(id) && id.equals(getSessionId());
        }
    }

    public static int countOccurrences(String text, char c) {
        int count = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /** Seconds of a duration written as seconds or as [[h:]m:]s (fractions dropped). */
    public static long parseDurationSeconds(String duration) {
        long seconds = 0;
        for (String part : duration.trim().split(":")) {
            seconds = seconds * 60 + (long) Double.parseDouble(part.trim());
        }
        return seconds;
    }

    /** A log rule matches a line that holds its text (the key) and, when set, its second part (the value). */
    public static boolean matchesPattern(String line, String text, String part) {
        return line != null && !isEmpty(text) && line.contains(text) && (isEmpty(part) || line.contains(part));
    }

    /** Loads the site rules kept in the database: the per-site download limits and the domain part limits. */
    public static void loadRules() {
        getLimitMap(true);
        loadTaskStates(true);
    }

    /** A cookie rule applies when the host is its domain or under it and the path starts with its path. */
    public static boolean matchRule(String urlPath, String host, String urlHost, String rulePath, String ruleHost) {
        String h = ruleHost.toLowerCase(Locale.ROOT);
        boolean hostMatches = h.equalsIgnoreCase(host) || h.equalsIgnoreCase(urlHost)
                || (host != null && host.toLowerCase(Locale.ROOT).endsWith("." + h));
        return hostMatches && (isEmpty(rulePath) || (urlPath != null && urlPath.startsWith(rulePath)));
    }

    /** The storage mount points under /storage listed in /proc/mounts. */
    public static List<String> loadMountPoints() {
        List<String> points = new ArrayList<>();
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length > 1 && parts[1].startsWith("/storage/") && !points.contains(parts[1])) {
                    points.add(parts[1]);
                }
            }
        } catch (Throwable ignored) {
        }
        return points;
    }

    /** Adds the name CRC of a numbered copy "<prefix><n><extension>" found in the folder (the filter keeps none). */
    public static boolean collectNumberedFile(String extension, String name, String prefix, Set<Integer> crcs, File file) {
        String fileName = file.getName();
        if (fileName.startsWith(prefix) && fileName.endsWith(extension)
                && fileName.substring(prefix.length(), fileName.length() - extension.length()).matches("\\d+")) {
            crcs.add(getNameCrc(fileName));
        }
        return false;
    }

    /**
     * The text of a page fetched with the given method (GET when empty), through the proxy of the
     * settings when useProxy is set. finalUrlOut gets the URL the answer came from; with
     * nonRedirecting, redirects are not followed. Null on failure, a non-2xx answer or cancel.
     */
    public static String fetchTextInternal(String url, StringBuilder finalUrlOut, String method, boolean useProxy, int timeoutMs,
            String cookies, String referer, String userAgent, String contentType, String body,
            AtomicReference<BackgroundTask2> taskRef, boolean nonRedirecting, Map<String, String> headers) {
        java.net.HttpURLConnection c = null;
        try {
            ProxyInfo proxy = useProxy ? getSettings(getAppContext()).getProxy() : null;
            c = (java.net.HttpURLConnection) new URL(url).openConnection(proxy != null && proxy.isEnabled() ? proxy.toProxy() : java.net.Proxy.NO_PROXY);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(!nonRedirecting);
            c.setRequestMethod(isEmpty(method) ? "GET" : method.toUpperCase(Locale.ROOT));
            if (!isEmpty(userAgent)) c.setRequestProperty("User-Agent", userAgent);
            if (!isEmpty(cookies)) c.setRequestProperty("Cookie", cookies);
            if (!isEmpty(referer)) c.setRequestProperty("Referer", referer);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            }
            if (body != null) {
                c.setDoOutput(true);
                if (!isEmpty(contentType)) c.setRequestProperty("Content-Type", contentType);
                try (java.io.OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            if (finalUrlOut != null) {
                finalUrlOut.setLength(0);
                finalUrlOut.append(c.getURL().toString());
            }
            if (code / 100 != 2 || (taskRef != null && taskRef.get() != null && taskRef.get().isCanceled())) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (taskRef != null && taskRef.get() != null && taskRef.get().isCanceled()) {
                        return null;
                    }
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** A GET of the URL (through the settings' proxy when useProxy), with the cookies and referer; the call is kept in taskRef. */
    public static HttpResponse2 fetchResponse(String url, boolean useProxy, String cookies, String referer,
            AtomicReference<BackgroundTask2> taskRef) throws IOException {
        ProxyInfo proxy = getSettings(getAppContext()).getProxy();
        HttpRequest.HttpRequestBuilder b = new HttpRequest.HttpRequestBuilder().url(url).get();
        String userAgent = getSettings(getAppContext()).getUserAgent();
        if (!isEmpty(userAgent)) b.header("User-Agent", userAgent);
        if (!isEmpty(cookies)) b.header("Cookie", cookies);
        if (!isEmpty(referer)) b.header("Referer", referer);
        HttpResponse2 call = new ProxyConnectionFactory(useProxy && proxy.isEnabled() ? proxy.toProxy() : java.net.Proxy.NO_PROXY).newCall(b.build());
        if (taskRef != null) taskRef.set(call);
        return call.execute();
    }

    /**
     * The media link of a page: its og:video (secure_url, url) meta tag, else the first video or
     * source element's src, resolved against the page URL; the title from og:title or the title
     * element. Null when the page names no media.
     */
    public static LinkInfo parseLinkInfo(String html, String pageUrl) {
        if (html == null) {
            return null;
        }
        String link = null;
        for (String property : new String[]{"og:video:secure_url", "og:video:url", "og:video"}) {
            link = metaContent(html, property);
            if (!isEmpty(link)) break;
        }
        if (isEmpty(link)) {
            Matcher m = Pattern.compile("<(?:video|source)\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
            if (m.find()) link = m.group(1);
        }
        if (isEmpty(link)) {
            return null;
        }
        try {
            link = new URL(new URL(pageUrl), link.replace("&amp;", "&")).toString();
        } catch (Throwable ignored) {
        }
        String title = metaContent(html, "og:title");
        if (isEmpty(title)) {
            Matcher m = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE).matcher(html);
            if (m.find()) title = m.group(1).trim();
        }
        return new LinkInfo(link, pageUrl, title);
    }

    /** The content of the meta tag with this property (or name), in either attribute order. */
    public static String metaContent(String html, String property) {
        String p = Pattern.quote(property);
        Matcher m = Pattern.compile("<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + p + "[\"'][^>]*?content\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (m.find()) return m.group(1);
        m = Pattern.compile("<meta[^>]+content\\s*=\\s*[\"']([^\"']*)[\"'][^>]*?(?:property|name)\\s*=\\s*[\"']" + p + "[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The variants of an HLS master playlist: each stream's absolute URL with its height (from
     * RESOLUTION; 0 when not given), in playlist order. Empty when the playlist cannot be read.
     */
    public static LinkedHashMap<String, Integer> parseQualities(String url, boolean useProxy, AtomicReference<BackgroundTask2> taskRef) {
        LinkedHashMap<String, Integer> qualities = new LinkedHashMap<>();
        StringBuilder finalUrl = new StringBuilder();
        String text = fetchText(url, finalUrl, null, useProxy, 30000, getCookies(url), taskRef, false, null);
        if (text == null) {
            return qualities;
        }
        String base = finalUrl.length() > 0 ? finalUrl.toString() : url;
        Pattern resolution = Pattern.compile("RESOLUTION *= *\\d+x(\\d+)", Pattern.CASE_INSENSITIVE);
        Integer pending = null;
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.toUpperCase(Locale.ROOT).startsWith("#EXT-X-STREAM-INF")) {
                Matcher m = resolution.matcher(line);
                pending = m.find() ? Integer.parseInt(m.group(1)) : 0;
            } else if (pending != null && !line.isEmpty() && !line.startsWith("#")) {
                try {
                    qualities.put(new URL(new URL(base), line).toString(), pending);
                } catch (Throwable ignored) {
                }
                pending = null;
            }
        }
        return qualities;
    }

    /**
     * An HTTP request as openConnection makes it (cookie, authorization, proxy user and password,
     * user agents, referer, retries, range, extra headers); threads is the part count the caller
     * plans and does not change the request.
     */
    public static HttpResponse2 request(Object request, StringBuilder finalUrl, String url, boolean useProxy,
            String cookie, String authorization, String user, String password, String userAgent, String fallbackUserAgent,
            String referer, int maxRetries, String range, int threads, boolean useAltClient,
            AtomicBoolean refererDropped, AtomicInteger retryCount, AtomicReference<? super HttpCall> call,
            Map<String, String> headers) throws IOException {
        return openConnection(request, finalUrl, url, useProxy, cookie, authorization, user, password, userAgent,
                fallbackUserAgent, referer, maxRetries, range, headers, useAltClient, refererDropped, retryCount, call);
    }

    public static HttpResponse2 request(Object request, StringBuilder finalUrl, String url, boolean useProxy,
            String cookie, String authorization, String user, String password, String userAgent, String fallbackUserAgent,
            String referer, int maxRetries, String range, int threads, boolean useAltClient,
            AtomicBoolean refererDropped, AtomicInteger retryCount, AtomicReference<? super HttpCall> call) throws IOException {
        return request(request, finalUrl, url, useProxy, cookie, authorization, user, password, userAgent,
                fallbackUserAgent, referer, maxRetries, range, threads, useAltClient, refererDropped, retryCount, call, null);
    }

    /** The query of the URL as key/value pairs in order, each value kept as it is written (not decoded). */
    public static List<StringPair> queryPairs(String url) {
        List<StringPair> pairs = new ArrayList<>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return pairs;
        }
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            pairs.add(eq < 0 ? new StringPair(part, "") : new StringPair(part.substring(0, eq), part.substring(eq + 1)));
        }
        return pairs;
    }

    /**
     * The AES-128 key of an HLS stream (#EXT-X-KEY URI), fetched and given as hex, as the
     * segments are decrypted with it (hexToBytes). Keys are kept in the record's map by URL, so each
     * key is fetched once. Null when the key cannot be had (not 16 bytes, non-2xx, failure).
     */
    public static String resolveSegment(IndexedRecord<Map<String, String>, Boolean> record, String keyUrl, String referer,
            String userAgent, String cookie, String accept, String origin, String acceptLanguage, boolean useProxy,
            AtomicInteger retryCount, AtomicReference<BackgroundTask2> taskRef, Map<String, String> requestHeaders,
            Map<String, String> extraHeaders) {
        return fetchKeyHex(record == null ? null : record.getFirst(), keyUrl, referer, userAgent, cookie, useProxy,
                retryCount, requestHeaders, extraHeaders);
    }

    /** The hex AES key of an #EXT-X-KEY URI of the playlist at playlistUrl (see resolveSegment); the map of the pair caches keys by URL. */
    public static String resolveKeyUri(ResultPair<Map<String, String>, Boolean> cache, String keyUri, String playlistUrl,
            String fileName, String userAgent, String cookie, String accept, String acceptLanguage, String acceptEncoding,
            String connection, boolean useProxy, AtomicInteger retryCount, AtomicReference<HttpCall> call,
            HashMap<String, String> headerMap, Map<String, String> headers) {
        String keyUrl = keyUri;
        try {
            keyUrl = new URL(new URL(playlistUrl), keyUri.trim()).toString();
        } catch (Throwable ignored) {
        }
        return fetchKeyHex(cache == null ? null : cache.getFirst(), keyUrl, playlistUrl, userAgent, cookie, useProxy,
                retryCount, headerMap, headers);
    }

    public static String fetchKeyHex(Map<String, String> cache, String keyUrl, String referer, String userAgent, String cookie,
            boolean useProxy, AtomicInteger retryCount, Map<String, String> headers, Map<String, String> extraHeaders) {
        if (isEmpty(keyUrl)) {
            return null;
        }
        if (cache != null && cache.containsKey(keyUrl)) {
            return cache.get(keyUrl);
        }
        java.net.HttpURLConnection c = null;
        try {
            ProxyInfo proxy = useProxy ? getSettings(getAppContext()).getProxy() : null;
            c = (java.net.HttpURLConnection) new URL(keyUrl).openConnection(proxy != null && proxy.isEnabled() ? proxy.toProxy() : java.net.Proxy.NO_PROXY);
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            if (!isEmpty(userAgent)) c.setRequestProperty("User-Agent", userAgent);
            if (!isEmpty(cookie)) c.setRequestProperty("Cookie", cookie);
            if (!isEmpty(referer)) c.setRequestProperty("Referer", referer);
            for (Map<String, String> map : java.util.Arrays.asList(headers, extraHeaders)) {
                if (map != null) {
                    for (Map.Entry<String, String> e : map.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (retryCount != null) retryCount.incrementAndGet();
            if (c.getResponseCode() / 100 != 2) {
                return null;
            }
            byte[] key;
            try (InputStream in = c.getInputStream()) {
                key = in.readAllBytes();
            }
            if (key.length != 16) {
                return null;
            }
            String hex = DbUtils.toHex(key);
            if (cache != null) {
                cache.put(keyUrl, hex);
            }
            return hex;
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * The media tasks of an HLS playlist answer: a media playlist gives one task (parseSegments);
     * a master playlist gives one task per variant, each variant's playlist fetched with the same
     * headers. Each task keeps the request headers (headersJson). Empty when nothing is found.
     */
    public static List<DownloadTask3> createTasks(boolean allowMultipleKey, boolean forceSingleFile, HttpResponse response,
            String url, String mimeType, String fileName, long contentLength, String userAgent, String cookieHeader,
            String acceptHeader, String acceptLanguage, String acceptEncoding, String connection, String queryString,
            boolean autoRedirect, AtomicBoolean canceled, AtomicBoolean pause, FetchTask.ResourceListener listener,
            AtomicInteger retryCount, AtomicReference<HttpCall> call, String originHost, Map<String, String> headers,
            String headersJson) {
        List<DownloadTask3> tasks = new ArrayList<>();
        String body = readBody(response, true, false);
        if (isEmpty(body)) {
            return tasks;
        }
        String base = !isEmpty(response.getUrl()) ? response.getUrl() : url;
        if (body.contains("#EXT-X-STREAM-INF")) {
            Map<String, String> requestHeaders = new HashMap<>();
            if (headers != null) requestHeaders.putAll(headers);
            if (!isEmpty(acceptHeader)) requestHeaders.put("Accept", acceptHeader);
            if (!isEmpty(acceptLanguage)) requestHeaders.put("Accept-Language", acceptLanguage);
            boolean variantLine = false;
            for (String line : body.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variantLine = true;
                } else if (variantLine && !line.isEmpty() && !line.startsWith("#")) {
                    variantLine = false;
                    if (canceled != null && canceled.get()) {
                        break;
                    }
                    try {
                        String variantUrl = new URL(new URL(base), line).toString();
                        String text = fetchTextInternal(variantUrl, null, null, false, 30000, cookieHeader, base, userAgent,
                                null, null, null, !autoRedirect, requestHeaders);
                        if (text != null) {
                            DownloadTask3 task = parseSegments(allowMultipleKey, forceSingleFile, variantUrl, mimeType, 0,
                                    text.split("\\r?\\n"), fileName, userAgent, cookieHeader, acceptHeader, acceptLanguage,
                                    acceptEncoding, connection, autoRedirect, canceled, base, originHost, retryCount, call,
                                    url, headers);
                            if (task != null) {
                                task.setHeadersJson(headersJson);
                                tasks.add(task);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } else {
            DownloadTask3 task = parseSegments(allowMultipleKey, forceSingleFile, base, mimeType, 0, body.split("\\r?\\n"),
                    fileName, userAgent, cookieHeader, acceptHeader, acceptLanguage, acceptEncoding, connection, autoRedirect,
                    canceled, url, originHost, retryCount, call, url, headers);
            if (task != null) {
                task.setHeadersJson(headersJson);
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * One request of fetchWithRetry: requestUrl with the method (GET when empty; the body sent with
     * its content type), range, referer, cookies, user agent and headers, through the settings' proxy
     * when useProxy. Gives the answer with its text (the text only when keepBody; "" otherwise).
     * A non-2xx answer gives a null text, and its status line goes to errorOut, so it is not
     * retried; a failed connection gives null (retried). statusOut gets the status code; the call
     * is kept in taskRef so it can be cancelled. The redirects are followed by the HTTP layer.
     */
    public static IndexedRecord<HttpResponse, String> fetchOnce(String sourceUrl, String pageUrl, boolean useProxy, int attempt,
            int timeoutMs, long rangeStart, long rangeEnd, long totalLength, String requestUrl, StringBuilder errorOut,
            String method, String referer, String cookies, String acceptEncoding, String body, String contentType,
            boolean nonRedirecting, AtomicInteger statusOut, AtomicReference<BackgroundTask2> taskRef, boolean keepBody,
            String userAgent, Map<String, String> headers) {
        try {
            HttpRequest.HttpRequestBuilder b = new HttpRequest.HttpRequestBuilder().url(requestUrl);
            String m = isEmpty(method) ? "GET" : method.toUpperCase(Locale.ROOT);
            if (body != null) {
                b.method(m.equals("GET") ? "POST" : m, TypedPayload.create(isEmpty(contentType) ? null : PayloadType.parse(contentType), body));
            } else if (m.equals("HEAD")) {
                b.head();
            } else {
                b.get();
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) b.header(e.getKey(), e.getValue());
            }
            if (!isEmpty(userAgent)) b.header("User-Agent", userAgent);
            if (!isEmpty(referer)) b.header("Referer", referer);
            if (!isEmpty(cookies)) b.header("Cookie", cookies);
            if (!isEmpty(acceptEncoding)) b.header("Accept-Encoding", acceptEncoding);
            if (rangeStart > 0 || rangeEnd > 0) {
                b.header("Range", "bytes=" + Math.max(0, rangeStart) + "-" + (rangeEnd > 0 ? String.valueOf(rangeEnd) : ""));
            }
            ProxyInfo proxy = getSettings(getAppContext()).getProxy();
            HttpResponse2 call = new ProxyConnectionFactory(useProxy && proxy.isEnabled() ? proxy.toProxy() : java.net.Proxy.NO_PROXY).newCall(b.build());
            if (taskRef != null) taskRef.set(call);
            HttpResponse response = call.execute();
            if (statusOut != null) statusOut.set(response.getCode());
            if (!response.isSuccessful()) {
                if (errorOut != null) errorOut.append(response.getCode()).append(' ').append(nullToEmpty(response.getMessage()));
                closeQuietly(response);
                return new IndexedRecord<>(response, null);
            }
            String text = keepBody ? readBody(response, true, false) : "";
            if (!keepBody) closeQuietly(response);
            return new IndexedRecord<>(response, text == null ? "" : text);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The probe of an HLS playlist's first media segment (parseMediaPlaylist, parseSegments): a GET
     * of segmentUrl (its byte range when the segment has one, else its first byte), with the
     * cookies, user agent, Accept headers and extra headers of the playlist. Gives the segment's
     * size, the address it ended at (also the second value, when it moved), the stream's mime
     * and media type, the file name taken from the playlist URL and whether the server serves
     * ranges. Null when the segment cannot be had or the probe was cancelled.
     */
    public static ResultPair<StreamInfo2, String> resolveStream(String url, String rawUrl, boolean useProxy, int taskType,
            int threadId, long position, long start, long end, String segmentUrl, StringBuilder finalUrl, String fileName,
            String userAgent, String cookies, String accept, String acceptLanguage, String acceptEncoding,
            boolean useAltClient, AtomicInteger retryCount, AtomicReference<HttpCall> call, AtomicBoolean canceled,
            boolean hasMapTag, String referer, Map<String, String> headers) {
        if (isEmpty(segmentUrl) || (canceled != null && canceled.get())) {
            return null;
        }
        Map<String, String> extra = new HashMap<>();
        if (headers != null) extra.putAll(headers);
        if (!isEmpty(accept)) extra.put("Accept", accept);
        if (!isEmpty(acceptLanguage)) extra.put("Accept-Language", acceptLanguage);
        if (!isEmpty(acceptEncoding)) extra.put("Accept-Encoding", acceptEncoding);
        String range = end > start && start >= 0 ? "bytes=" + start + "-" + end : "bytes=0-";
        HttpResponse2 response = null;
        try {
            response = openConnection(null, finalUrl, segmentUrl, useProxy, cookies, null, null, null, userAgent, null,
                    referer, 1, range, extra, useAltClient, null, retryCount, call);
            if (response == null || !response.isSuccessful() || (canceled != null && canceled.get())) {
                return null;
            }
            boolean partial = response.getStatusCode() == 206;
            long size = getContentLength(response, partial);
            String movedTo = finalUrl != null && finalUrl.length() > 0 ? finalUrl.toString() : "";
            String mime = guessMimeType(segmentUrl, response, response.getContentType());
            DownloadTask3.MediaType mediaType = mime != null && mime.startsWith("audio/")
                    ? DownloadTask3.MediaType.AUDIO : DownloadTask3.MediaType.VIDEO;
            ThreadInfo probed = new ThreadInfo(threadId, "", start, end).setSize(size)
                    .setUriResoluted(isEmpty(movedTo) ? segmentUrl : movedTo);
            boolean seekable = partial || "bytes".equalsIgnoreCase(response.getHeader("Accept-Ranges"));
            String name = !isEmpty(fileName) ? fileName : fileNameOf(url);
            return new ResultPair<>(new StreamInfo2(probed, mime, mediaType, size, name, seekable), movedTo);
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(response);
        }
    }

    /**
     * The check of isDownloadable: a GET of url with the range, cookies, user agent
     * (fallbackUserAgent when none), authorization and referer, waiting up to timeout ms, through
     * the site's proxy (proxyHost, proxyPort) when one is set. finalUrl gets the address it ended
     * at when it moved; the call is kept in call.
     */
    public static HttpResponse fetchResponse(Object request, StringBuilder finalUrl, String url, String cookies,
            String userAgent, String proxyName, String proxyHost, Integer proxyPort, String fallbackUserAgent,
            String authorization, String referer, int timeout, String range, int threads, boolean useAltClient,
            AtomicBoolean refererDropped, AtomicInteger retryCount, AtomicReference<? super HttpCall> call) throws IOException {
        HttpRequest.HttpRequestBuilder b = new HttpRequest.HttpRequestBuilder().url(url).get();
        String ua = !isEmpty(userAgent) ? userAgent : fallbackUserAgent;
        if (!isEmpty(ua)) b.header("User-Agent", ua);
        if (!isEmpty(cookies)) b.header("Cookie", cookies);
        if (!isEmpty(authorization)) b.header("Authorization", authorization);
        if (!isEmpty(referer)) b.header("Referer", referer);
        if (!isEmpty(range)) b.header("Range", range);
        b.header("CONNECT_TIMEOUT", String.valueOf(timeout));
        b.header("READ_TIMEOUT", String.valueOf(timeout));
        java.net.Proxy proxy = isEmpty(proxyHost) || proxyPort == null ? java.net.Proxy.NO_PROXY
                : new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(proxyHost, proxyPort));
        HttpResponse2 c = new ProxyConnectionFactory(proxy).newCall(b.build());
        if (call != null) call.set(c);
        if (retryCount != null) retryCount.incrementAndGet();
        HttpResponse2 response = c.execute();
        if (finalUrl != null && response.getUrl() != null && !response.getUrl().equals(url)) {
            finalUrl.setLength(0);
            finalUrl.append(response.getUrl());
        }
        return response;
    }

    /**
     * The probe of a second source (buildTasks): openConnection of url with the cookies, user
     * agent (fallbackUserAgent when none), the Accept headers and the extra headers, the range,
     * up to maxRetries tries. finalUrl gets the address it ended at when it moved.
     */
    public static HttpResponse probeResponse(Object request, StringBuilder finalUrl, String url, boolean useProxy,
            String referer, String userAgent, String cookies, String accept, String acceptLanguage, String acceptEncoding,
            String connection, String fallbackUserAgent, String range, int maxRetries, boolean useAltClient,
            AtomicBoolean refererDropped, AtomicInteger retryCount, AtomicReference<HttpCall> call,
            Map<String, String> headers) throws IOException {
        Map<String, String> extra = new HashMap<>();
        if (headers != null) extra.putAll(headers);
        if (!isEmpty(accept)) extra.put("Accept", accept);
        if (!isEmpty(acceptLanguage)) extra.put("Accept-Language", acceptLanguage);
        if (!isEmpty(acceptEncoding)) extra.put("Accept-Encoding", acceptEncoding);
        if (!isEmpty(connection)) extra.put("Connection", connection);
        return openConnection(request, finalUrl, url, useProxy, cookies, null, null, null, userAgent, fallbackUserAgent,
                null, maxRetries, range, extra, useAltClient, refererDropped, retryCount, call);
    }

    /** The file name of an answer: its Content-Disposition name, else its URL's name with the mime type's extension. */
    public static String resolveName(String mimeType, HttpResponse response, long size) {
        return resolveName(response.getUrl(), response.getHeader("Content-Disposition"), mimeType, null);
    }

    /** The folder of the file's kind (folderPath) is made when it is missing. */
    public static void handleFolderInfo(DownloadFile file, Context context, Uri uri, String subPath, Object source,
            String folderPath) {
        if (!isEmpty(folderPath)) {
            new DownloadFile(folderPath).mkdirs();
        }
    }
}
