package app.download;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import androidx.core.content.ContextCompat;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {
	@SuppressLint("StaticFieldLeak")
	public static Context appContext;
	public static DownloadManager downloadManager;

	public static final Set<String> TORRENT_EXTENSIONS = new HashSet<String>(Arrays.asList("torrent"));
	public static final Set<String> SUBTITLE_EXTENSIONS = new HashSet<String>(Arrays.asList("srt", "vtt", "sub", "ttml", "sbv", "ssa", "ass"));
	public static final Set<String> DISK_IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList("iso", "img", "bin", "dmg"));

	public static List<String> storageDirectories;
	public static List<String> mountPoints = loadMountPoints();

	/**
	 * Greedy, so only the last "_digits" is removed: "a_1_2" gives "a_1".
	 */
	public static Pattern numberedNamePattern = Pattern.compile("(.*)_\\d+$");
	public static final TorrentMap<Set<Integer>> pendingFileCrcs = new TorrentMap<>();

	public static final Map<String, String> stringMap = new HashMap<>();

	public static final Object LOCK = new Object();

	public static final LockedMap<String, StringPair> stringPairCache = new LockedMap<>();

	public static Long cachedLongValue = null;
	public static Boolean adBlockMismatch = null;

	/**
	 * Requires a digit, a non-digit and a digit right after "public:", e.g. "public:8,97".
	 */
	public static final Pattern VOLD_PUBLIC_PATTERN = Pattern.compile("^/dev/block/vold/public:[0-9][^0-9][0-9].*");

	/**
	 * Synchronized so that checking a name and reserving it happen as one step for all callers of
	 * this class. Every non-empty result is passed to reserveFileName before it is returned. An
	 * empty fullFileName is returned as is, with nothing reserved.
	 */
	public static synchronized String resolveUniqueFileName(Context context, DownloadInfo downloadInfo, boolean allowReuse, Set<Integer> knownCrcs) {
		String name = "", extension = "";
		final String fullFileName = downloadInfo.ۦۘۖ();
		if (isEmpty(fullFileName)) {
			return fullFileName;
		}
		// Collisions are found by comparing CRCs of names, not the names, so two different names
		// with equal CRCs count as taken.
		final int fullFileNameCrc = getNameCrc(fullFileName);
		try {
			Set<Integer> fileCrcs = knownCrcs;
			if (fileCrcs == null) {
				fileCrcs = DownloadTaskManager.getInstance().getFileNameCrcs(downloadInfo.ۦۗۦ(), downloadInfo.ۦۛ۟());
			}
			final Set<Integer> pendingCrcs = pendingFileCrcs.get(downloadInfo.ۦۗۦ());
			if (pendingCrcs != null) {
				fileCrcs.addAll(pendingCrcs);
			}
			if (knownCrcs == null) {
				// With no knownCrcs, the file on disk is checked as well. With knownCrcs, only the
				// collected CRCs decide.
				if (!fileCrcs.contains(fullFileNameCrc) && !new File(downloadInfo.ۦۗۦ(), fullFileName).exists()) {
					reserveFileName(downloadInfo.ۦۗۦ(), fullFileName);
					return fullFileName;
				}
			} else {
				if (!fileCrcs.contains(fullFileNameCrc) && !knownCrcs.contains(fullFileNameCrc)) {
					reserveFileName(downloadInfo.ۦۗۦ(), fullFileName);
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
				final boolean fileExists = new StorageFile(downloadInfo.ۦۗۦ(), fullFileName).exists();
				if (fileExists) {
					fileCrcs.add(getNameCrc(fullFileName));
				}
				final String namePrefix = name + "_";
				final File basePath = new File(downloadInfo.ۦۗۦ());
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
					reserveFileName(downloadInfo.ۦۗۦ(), newFullFileName);
					return newFullFileName;
				} else if (useTimestamp) {
					final String newName = TextUtils.concat(name, "_", String.valueOf(System.currentTimeMillis()), extension).toString();
					reserveFileName(downloadInfo.ۦۗۦ(), newName);
					return newName;
				} else {
					// Tries "_1" to "_9999". If all are taken, control falls through to the "_1"
					// result below.
					for (int i = 1; i < 10000; ++i) {
						final String newName = TextUtils.concat(name, "_", String.valueOf(i), extension).toString();
						final int newFullFileNameCrc = getNameCrc(newName);
						if (!fileCrcs.contains(newFullFileNameCrc)) {
							reserveFileName(downloadInfo.ۦۗۦ(), newName);
							return newName;
						}
					}
				}
			} else {
				reserveFileName(downloadInfo.ۦۗۦ(), fullFileName);
				return fullFileName;
			}
		} catch (final Exception e) {
		}
		// Reached after an exception or an exhausted loop. Gives "<name>_1<ext>" when a base name
		// was found, otherwise the original name, and reserves either one.
		if (!isEmpty(name)) {
			final String newFullFileName = name + "_1" + extension;
			reserveFileName(downloadInfo.ۦۗۦ(), newFullFileName);
			return newFullFileName;
		} else {
			reserveFileName(downloadInfo.ۦۗۦ(), fullFileName);
			return fullFileName;
		}
	}

	/**
	 * Wraps the two strings in a new DownloadInfo so the same resolution and reservation apply,
	 * with allowReuse false and no known CRCs.
	 */
	public static synchronized String getUniqueFileNameForPath(final String fullPathName, final String fileName) {
		final DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.ۦۤۖ(fullPathName);
		downloadInfo.ۦۥۨ(fileName);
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
							final List<StringPair> urlParams = parseQueryParams(resolvedUrl);
							final List<StringPair> baseParams = parseQueryParams(resolvedBaseUrl);
							final List<StringPair> mergedQueryParams = new ArrayList<>(urlParams.size() + baseParams.size());
							mergedQueryParams.addAll(urlParams);
							// Base parameters are added only when the url does not already have the same key
							find:
							for (final StringPair basePair : baseParams) {
								for (final StringPair urlPair : urlParams) {
									if (urlPair.ۦۖۨ().equals(basePair.ۦۖۨ())) {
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
								fullUrl.append(pair.ۦۖۨ());
								fullUrl.append("=");
								fullUrl.append(pair.ۦۖ۬());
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

}
