package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import com.aspsine.multithreaddownload.StringPair;
import com.obmerix.jlibtorrent.Priority;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class DownloadUtils {
  public static final Map<String, String> mimeTypes = new HashMap<>();
  public static DisplayMetrics displayMetrics = null;

  public static final AtomicInteger idCounter = new AtomicInteger(0);

  /**
   * Matches an optional comma, then LANGUAGE, then ':', '=' or a literal '|'. The reluctant group
   * stops at the first closing quote, so group 1 is the quoted value.
   */
  public static Pattern languagePattern =
      Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
  /**
   * Case-sensitive. Group 1 is the duration: "#EXTINF:10.5," gives "10.5".
   */
  public static Pattern extinfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");

  public static Map<String, TaskState> taskStates;
  public static Map<String, List<Cookie>> cookieRules;

  public static final Object lock = new Object();

  /**
   * These are the folder names that getCategoryFolder can produce.
   */
  public static final Set<String> folderNames =
      new HashSet<>(
          Arrays.asList(
              ".hidden",
              "General",
              "Compressed",
              "Documents",
              "Music",
              "Videos",
              "Photos",
              "Programs",
              "Torrents",
              "Subtitles",
              "Others"));

  public static final CacheMap<String, StringPair> stringPairs = new CacheMap<>();
  public static Long cachedLong = null;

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

  public static Cookie findCookie(String url) {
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
          List<Cookie> list = cookieRules.get(key);
          if (list != null && list.size() > 0) {
            // The path and host part always come from the full request host, whichever parent key
            // matched.
            String urlPath = getUrlPath(url);
            String urlHost = getHostPart(host);
            for (Cookie cookie : list) {
              if (TextUtils.isEmpty(cookie.getHost())) {
                return cookie;
              }
              if (matchRule(urlPath, host, urlHost, cookie.getPath(), cookie.getHost())) {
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
    Cookie cookie = findCookie(url);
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
                formatSpeed(false, downloaded, format), " / ", c.getString(StringRes.UNKNOWN))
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
                formatSpeed(false, Math.min(downloaded, size), format),
                "/",
                formatSpeed(false, size, format))
            .toString();
      } else {
        if (downloaded > size) {
          return TextUtils.concat("100% | ", formatSpeed(false, size, format)).toString();
        }
        return TextUtils.concat(
                String.valueOf((downloaded * 100) / size),
                "% | ",
                formatSpeed(false, size, format))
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
              formatSpeed(false, size, 1),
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

  public static Map<String, TaskState> getTaskStates() {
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

  public static Map<String, TaskState> loadTaskStates(boolean force) {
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

          taskStates.putAll(AppComponent.get().getStore().getTaskStates());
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
        return ringtone.isPlaying() ? getRingtoneId(context, uri) : -1;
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
}
