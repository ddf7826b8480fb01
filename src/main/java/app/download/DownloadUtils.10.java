package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.webkit.CookieManager;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class DownloadUtils {
	public static int threadCount = 8;

	public static final Set<String> torrentTypes = new HashSet<>(Arrays.asList("torrent"));

	/**
	 * The separator may be ':', '|' or '='. The lazy group stops at the first closing quote, so ',
	 * language = "en"' captures "en".
	 */
	public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);

	/**
	 * This captures the chunk file name before "-chunk-0", which must be followed by one more
	 * character of any kind. For example, "/getChunkLink?chunkFile=abc-chunk-0.ts" gives "abc".
	 */
	public static Pattern chunkLinkPattern = Pattern.compile("/getChunkLink\\?chunkFile=([^/]+)-chunk-0.");

	public static final Map<String, String> stringCache = new HashMap<>();

	public static final Object lock = new Object();

	public static final Set<String> folderNames = new HashSet<>(Arrays.asList(".hidden", "General", "Compressed", "Documents",
			"Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));

	@SuppressLint("StaticFieldLeak")
	public static Context appContext;

	public static Map<String, ProxyConfig> proxies;

	public static final PairMap<String, StringPair> pairsPrimary = new PairMap<>();

	public static final PairMap<String, StringPair> pairsSecondary = new PairMap<>();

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

	/**
	 * The start is a random value in (-2^32, 0]. For example, Math.random() of 0.5 gives
	 * -2147483648.
	 */
	public static final AtomicLong nextId = new AtomicLong((long) -Math.floor(Math.random() * 4294967296.0));

	public static String cachedValue = null;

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
				return response.getBody().bytes();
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
					return response.getBody().bytes();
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
					return response.getBody().bytes();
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

	public static void loadHeaders(final JsonHelper2 jsonHelper, final String headersJson) {
		try {
			// The cache is cleared first, so null input or JSON that fails to parse leaves it
			// empty.
			stringCache.clear();

			if (headersJson == null) {
				return;
			}

			final Map<String, String> headers = jsonHelper.fromJson(headersJson,
					new JsonTypeToken<Map<String, String>>(){}.getType());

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

	public static PairMap<String, StringPair> pairs(boolean enabled) {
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

		DownloadCallback callback = (DownloadCallback<String>) (fileName, uid) ->
				handleFolderInfo(pathFile, context, uri, subPath, fileName, uid);

		callback.run(callback, getSettings(context).getDownloadPath(0, subPath));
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
				final InputStream stream = response.getBody().stream();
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
			DownloadUtils.openWebFallback(context,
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
			DownloadUtils.openWebFallback(context,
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
		if (info.ۦۛۖ() >= 3) {
			return new DownloadFile(info.ۦۗۦ() + "/.tmp",
					TextUtils.concat(info.ۦۛ۟(), ".",
							threadInfo.ۦۖۜ() == 2 ? "v" : threadInfo.ۦۖۜ() == 1 ? "a" : "",
							String.valueOf(threadInfo.ۦۖۦ()), ".dec.txt").toString());
		} else {
			return new DownloadFile(info.ۦۗۦ() + "/.tmp",
					TextUtils.concat(info.ۦۛ۟(), ".",
							threadInfo.ۦۖۜ() == 2 ? "v" : threadInfo.ۦۖۜ() == 1 ? "a" : "",
							String.valueOf(threadInfo.ۦۖۦ()), ".dec").toString());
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

	public static SimpleDateFormat getTimeFormat(final Context context) {
		return DateFormat.is24HourFormat(getLocalizedContext(context, getContext())) ? dateTimeFormat : dateTimeFormat12;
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
}
