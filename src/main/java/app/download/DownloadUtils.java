package app.download;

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

public class DownloadUtils {

        public static DownloadHandler downloadHandler;
        public static SettingsStore prefsStore;
        public static List<String> hostList;
        public static Map<String, List<SiteEntry>> siteEntries;

        public static final TorrentMap<Set<Integer>> notifiedIds = new TorrentMap<Set<Integer>>();

        public static final Map<String, Map<String, String>> replacementRules = new HashMap<String, Map<String, String>>();

        public static final Object lock = new Object();
        public static final PairCache<String, StringPair> pairCache = new PairCache<String, StringPair>();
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
                if (settings.ۦۙۢ() && !DownloadUtils.hasPrefix(settings.ۦۗۢ(), "data:")) {
                        DownloadDatabase.getInstance(DownloadUtils.getAppContext()).saveInfo(settings);
                        if (prefsStore != null)
                                prefsStore.notifyAdded(settings);
                } else {
                        if (prefsStore != null)
                                prefsStore.notifyRemoved(settings);
                        // A positive id deletes by row id. Zero or below falls back to deleting by
                        // the string key.
                        if (settings.ۦۗۖ() > 0)
                                DownloadDatabase.getInstance(DownloadUtils.getAppContext()).deleteById(settings.ۦۗۖ());
                        else
                                DownloadDatabase.getInstance(DownloadUtils.getAppContext()).deleteByUrl(settings.ۦۗۢ());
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
                clearCache(downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ(), globalClear);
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
                                        if ("id".equalsIgnoreCase(pair.ۦۖۨ()) && !TextUtils.isEmpty(pair.ۦۖ۬())) {
                                                link = String.format(Locale.ROOT, "https://drive.google.com/uc?export=download&id=%s", pair.ۦۖ۬());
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
                                        response = DownloadUtils.openConnection(null, new StringBuilder(), link, triedRange, referer, null, null, null, currentUrl, null, null, 60000, "bytes=0-", DownloadUtils.threadCount, false, null, null, refReference);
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
                                                                response = DownloadUtils.openConnection(null, new StringBuilder(), link + "&confirm=" + confirmParam, triedRange, response.getLocation(referer), null, null, null, currentUrl, null, null, 60000, "bytes=0-", DownloadUtils.threadCount, false, null, null, refReference);
                                                                if (response.isSuccessful()) {
                                                                        if (!DownloadUtils.normalizeContentType(response.getHeader("Content-Type")).contains("text/html")) {
                                                                                String dataBody1 = response.getBody();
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
                                                        String dataBody = response.getBody();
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

}
