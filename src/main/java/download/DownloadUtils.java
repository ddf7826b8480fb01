package download;

import app.download.AesCipher;
import app.download.CacheEntry;
import app.download.DomainPartLimit;
import app.download.HolderBox;
import app.download.LockedMap;
import app.download.ProxyConnectionFactory;
import app.download.ProxyInfo;
import app.download.ResultCallback;
import app.download.ServerAccount;
import app.download.StorageFile;
import app.download.TypeCapture;
import app.download.WebsiteLimit;

import app.download.TorrentMap;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import androidx.collection.LruCache;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.util.Scheduler;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import com.aspsine.multithreaddownload.DownloadInfo;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Shared static state and constants for the download code. The HashMap, HashSet and LinkedHashMap
 * fields are not synchronized themselves, so any access from more than one thread needs outside
 * locking.
 */
public class DownloadUtils {
	public static Scheduler scheduler;
	public static Map<String, EntryInfo> entryInfos;
	public static Map<String, QueueInfo> queueInfos;
	public static AppRegistry appRegistry;
	public static Activity currentActivity;
	public static Map<String, SourceInfo> sourceInfos;
	public static DownloadListener downloadListener;
	public static ProgressListener progressListener;
	@SuppressLint("StaticFieldLeak")
	public static Context appContext;
	public static final Map<String, Boolean> flags = new HashMap<>();
	public static ConfigStore configStore;
	public static List<String> entriesList;
	public static List<String> extraEntriesList;
	public static ConfigStore altConfigStore;
	public static Map<String, List<LinkItem>> linkItemsByKey;

	public static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
	public static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

	public static final AtomicBoolean initialized = new AtomicBoolean(false);
	public static final AtomicBoolean running = new AtomicBoolean(false);
	public static final Set<String> TOP_LEVEL_DOMAINS = new HashSet<>(
			Arrays.asList("com", "net", "co", "org", "xyz", "io", "info"));
	public static int maxThreads = 32;
	public static int defaultThreads = 8;
	public static char[] hexDigits = "0123456789abcdef".toCharArray();

	public static String toHexString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}

		char[] hexChars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			//noinspection WrapperTypeMayBePrimitive
			Byte currentByte = bytes[i];
			// Masking with 0xFF turns the signed byte into 0..255 before it indexes the table. For
			// example, byte -1 becomes 255, which gives "ff", while byte 10 gives "0a".
			int value = currentByte & 0xFF;
			// The high nibble is written first, so each byte yields exactly two lowercase
			// characters and the result is twice the input length.
			hexChars[i * 2] = HEX_LOWER[value >>> 4];
			hexChars[i * 2 + 1] = HEX_LOWER[value & 0x0F];
		}

		return new String(hexChars);
	}

	public static boolean hasNoneMethod(final String line) {
		// Only plain spaces are stripped, so "METHOD = NONE" matches but tabs still break it. The
		// test is case-sensitive, and a null line throws.
		String noSpacesLine = line.replace(" ", "");
		// Both METHOD and MEATHOD spellings are accepted, the same as in HLS_AES_METHOD_PATTERN.
		return noSpacesLine.contains("METHOD=NONE")
				|| noSpacesLine.contains("METHOD:NONE")
				|| noSpacesLine.contains("METHOD|NONE")
				|| noSpacesLine.contains("MEATHOD=NONE")
				|| noSpacesLine.contains("MEATHOD:NONE")
				|| noSpacesLine.contains("MEATHOD|NONE");
	}

	// Scrolls the view into sight with some margin above and below; edit fields also get focus.
	public static void scrollIntoView(View view) {
		if (view == null) {
			return;
		}
		try {
			// The rectangle is in the view's own coordinates and reaches 20dp above its top and
			// 60dp below its bottom. Passing false lets the scroll animate instead of jumping.
			view.requestRectangleOnScreen(new Rect(0, -dpToPx(20.0F), view.getWidth(), view.getHeight() + dpToPx(60.0F)),
					false);
			if (view instanceof EditText) {
				view.requestFocus();
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Returns true as soon as one token matches. No tokens, null input or any exception from
	 * normalizing all give false.
	 */
	public static boolean containsAnyToken(String text, String... tokens) {
		try {
			String normalized = normalizeLine(text);
			for (String token : tokens) {
				if (containsToken(normalized, token)) {
					return true;
				}
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * Extensions here are stored lowercase without a dot. HashSet lookups are case-sensitive, so
	 * keys must be lowercased and stripped of the dot first.
	 */
	public static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>(
			Arrays.asList("appk", "idmbak", "1dmbak", "xz", "cab", "7z", "ace",
					"alz", "at3", "bke", "arc", "arj", "big", "bkf", "bzip2", "bld", "clipflair", "deb",
					"ddz", "dpe", "ecab", "ess", "gho", "gzip", "ipg", "lbr", "lqr", "lha", "lzip", "lzo", "lzma", "lzx",
					"mbw", "mpq", "nth", "osz", "pak", "par", "paf", "pyk", "pk3", "pk4", "rar", "rag", "rags", "rpm",
					"skb", "szs", "tar", "tgz", "tb", "tib", "uha", "uue", "viv", "vol", "vsa", "wax", "zoo", "zip", "obb")
	);
	public static final Set<String> DOCUMENT_EXTENSIONS = new HashSet<>(
			Arrays.asList("idm", "ccf", "csv", "cwk", "dbk", "doc", "docm", "docx", "dot",
					"dotx", "epub", "ezw", "fdx", "ftm", "ftx", "gdoc", "hwp", "hwpml",
					"mbp", "md", "mcw", "mobi", "nbp", "neis", "odm", "odt", "ott", "omm", "pap",
					"pdax", "pdf", "quox", "radix-64", "rtf", "rpt", "sdw", "stw", "sxw", "tex",
					"troff", "txt", "uof", "uoml", "wpd", "wps", "wpt", "wrd", "wrf", "wri",
					"xml", "xps", "bcsv", "gsheet", "gnumeric", "ods", "ots", "qpw", "sdc", "slk",
					"stc", "sxc", "wk1", "wk3", "wk4", "wks", "wq1", "xlk", "xls", "xlsb",
					"xlsm", "xlsx", "xlr", "xlt", "xltm", "xlw")
	);
	public static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(
			Arrays.asList("aac", "aax", "aiff", "amr", "ape", "awb", "dct", "dss", "dvf", "flac",
					"gsm", "iklax", "ivs", "m4a", "m4b", "m4p", "mmf", "mp3", "mpc",
					"msv", "ogg", "oga", "mogg", "opus", "ra", "tta", "vox", "wav", "wma")
	);
	public static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(
			Arrays.asList("divx", "webm", "mkv", "flv", "vob", "ogv", "drc", "gifv",
					"avi", "mov", "qt", "wmv", "yuv", "rm", "rmvb", "asf", "amv",
					"mp4", "mpg", "mp2", "mpeg", "mpe", "mpv", "m2v", "m4v", "svi",
					"3gp", "3g2", "mxf", "roq", "nsv", "f4v", "f4p", "f4a", "f4b", "rv", "wmx", "wvx")
	);
	public static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(
			Arrays.asList("ase", "art", "blp", "bmp", "bti", "cd5", "cit", "cpt", "cr2",
					"cut", "dds", "dib", "djvu", "exif", "gif", "gpl", "grf", "icns", "ico",
					"iff", "jng", "jpeg", "jfif", "jp2", "jps", "lbm", "max", "miff", "msp", "nitf",
					"otb", "pbm", "pc1", "pc2", "pc3", "pcf", "pcx", "pdn", "pgm", "pi1",
					"pi2", "pi3", "pict", "pct", "png", "pnm", "pns", "ppm", "psb", "psd",
					"pdd", "psp", "pxm", "pxr", "qfx", "rle", "sct", "sgi", "rgb", "int", "tga",
					"tiff", "vtf", "xbm", "xcf", "xpm", "zif", "jpg", "webp", "svg")
	);
	public static final Set<String> EXECUTABLE_EXTENSIONS = new HashSet<>(
			Arrays.asList("ahk", "au3", "bat", "bas", "cljs", "cmd", "coffee",
					"duino", "egg", "erb", "hta", "ibi", "ici", "ijs", "ipynb",
					"itcl", "js", "mjs", "jsfl", "lua", "mrc", "ncf", "nuc", "nud",
					"nut", "ps1", "ps1xml", "psc1", "psd1", "psm1", "py", "pyc",
					"pyo", "rb", "rdp", "scpt", "scptd", "sdl", "sh", "syjs", "sypy", "tcl",
					"vbs", "xpl", "ebuild", "8bf", "aout", "apk", "apks", "apkm", "xapk",
					"app", "bac", "bpl", "class", "coff", "com", "dcu", "dol", "ear", "elf",
					"exe", "msi", "ipa", "jar", "xpi", "bundle", "nlm", "s1es", "so",
					"vap", "war", "xbe", "xap", "xcoff", "xex")
	);
	public static final Set<String> TORRENT_EXTENSIONS = new HashSet<>(Arrays.asList("torrent"));
	public static final Set<String> SUBTITLE_EXTENSIONS = new HashSet<>(
			Arrays.asList("srt", "vtt", "sub", "ttml", "sbv", "ssa", "ass")
	);
	public static final Set<String> DISK_IMAGE_EXTENSIONS = new HashSet<>(
			Arrays.asList("iso", "img", "bin", "dmg")
	);
	/**
	 * Unlike the type sets above, these entries include the leading dot, so lookups must keep it.
	 */
	public static final Set<String> WEB_PAGE_EXTENSIONS = new HashSet<>(
			Arrays.asList(".php", ".php4", ".php3", ".html", ".htm",
					".jsp", ".jspx", ".asp", ".aspx", ".axd",
					".asx", ".asmx", ".ashx", ".xhtml",
					".jhtml", ".wss", ".do", ".action", ".js", ".mjs",
					".pl", ".phtml", ".py", ".rb", ".rhtml",
					".shtml", ".cgi", ".ihtml", ".stm")
	);
	public static final Set<String> DOWNLOAD_MANAGER_PACKAGES = new HashSet<>(
			Arrays.asList(
					"idm.internet.download.manager",
					"idm.internet.download.manager.adm.lite",
					"idm.internet.download.manager.plus",
					"com.rubycell.apps.internet.download.manager",
					"com.dv.adm",
					"idm.full.free",
					"com.mdm",
					"com.dv.adm.old",
					"com.okythoos.android.turbodownloaderbeta",
					"com.okythoos.android.tdmpro",
					"com.tt.android.dm.view",
					"com.dlc.fastdownloadmanager",
					"lc.insta.save.instadownload",
					"org.zloy.android.downloader",
					"com.snowwhiteapps.downloader",
					"com.video.downloader.all")
	);
	public static String uuidValue = "UUID1";
	public static String faqUrl = "https://www.vendor.example/idmp/faq?id=41";
	public static String deviceId = null;
	public static String cachedToken = null;

	public static String getAndroidIdKey() {
		return "android_id";
	}

	/**
	 * Entries include the leading dot, as in WEB_PAGE_EXTENSIONS.
	 */
	public static final Set<String> STATIC_ASSET_EXTENSIONS = new HashSet<>(
			Arrays.asList(".webp", //image format
					".css", ".js", ".mjs", //web resource
					".png", ".jpg", ".ico", ".jpeg", ".gif", ".bmp", ".ttif", ".tif", ".psd", ".svg", //image resource
					".ttf", ".otf", ".woff", ".woff2", ".eot") //font format
	);
	public static final Set<String> googleUrlPrefixes = new HashSet<>(
			Arrays.asList(
					"https://apis.google.com/",
					"http://apis.google.com/",
					"https://www.apis.google.com/",
					"http://www.apis.google.com/",
					"https://accounts.google.com/",
					"http://accounts.google.com/",
					"https://www.accounts.google.com/",
					"http://www.accounts.google.com/",
					"https://facebook.com/impression.php",
					"http://facebook.com/impression.php",
					"https://www.facebook.com/impression.php",
					"http://www.facebook.com/impression.php",
					"https://google-analytics.com/",
					"http://google-analytics.com/",
					"https://www.google-analytics.com/",
					"http://www.google-analytics.com/",
					"https://googleapis.com/",
					"http://googleapis.com/",
					"https://www.googleapis.com/",
					"http://www.googleapis.com/",
					"https://google.co",
					"http://google.co",
					"https://www.google.co",
					"http://www.google.co",
					"apis.google.com/",
					"accounts.google.com/",
					"facebook.com/impression.php",
					"google-analytics.com/",
					"googleapis.com/",
					"google.co",
					"www.apis.google.com/",
					"www.accounts.google.com/",
					"www.facebook.com/impression.php",
					"www.google-analytics.com/",
					"www.googleapis.com/",
					"www.google.co")
	);
	public static final Map<String, String> urlCache = new HashMap<>();
	public static final Pattern THEME_URL_PATTERN = Pattern.compile("^((https?|idmtheme)://)?(www\\.)?vendor.example/theme/id/([\\d]+)", Pattern.CASE_INSENSITIVE);

	// Placeholder; the real 20-byte key is supplied separately.
	public static byte[] keyBytes = new byte[20];

	public static final Pattern URL_SCHEME_PATTERN = Pattern.compile("(?i)((?:http|https)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

	public static AtomicInteger idCounter = new AtomicInteger();
	public static String cachedString = null;
	public static boolean enabled = false;
	public static List<String> defaultStrings = createStringList();
	/**
	 * LruCache is used without a size override here, so each entry counts as 1. That caps the
	 * cache at 50000 entries on API 26 and above and 30000 below.
	 */
	public static final LruCache<String, CacheEntry> entryCache = new LruCache<>(Build.VERSION.SDK_INT >= 26 ? 50000 : 30000);
	public static boolean active = false;
	public static AtomicBoolean optionalFlag = null;
	public static final AtomicBoolean firstRunPending = new AtomicBoolean(true);
	public static final AtomicBoolean firstStartPending = new AtomicBoolean(true);
	public static DisplayMetrics displayMetrics = null;
	public static final AtomicInteger activeCount = new AtomicInteger(0);

	/**
	 * In these patterns "[:|=]" is a character class, so ':', '|' and '=' are all accepted as
	 * separators, with optional spaces around them.
	 */
	public static Pattern HLS_MEDIA_SEQUENCE_PATTERN = Pattern.compile("^#EXT-X-MEDIA-SEQUENCE *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_SUBTITLES_PATTERN = Pattern.compile(",? *TYPE *[:|=] *SUBTITLES", Pattern.CASE_INSENSITIVE);
	/**
	 * Spaces around the 'x' are allowed, so "1280 x 720" is captured as a whole.
	 */
	public static Pattern HLS_RESOLUTION_PATTERN = Pattern.compile(",? *RESOLUTION *[:|=] *([0-9]+ *x *[0-9]+)", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_AVERAGE_BANDWIDTH_PATTERN = Pattern.compile(",? *AVERAGE-BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * This pattern is unanchored, so it also matches the tail of "AVERAGE-BANDWIDTH". find()
	 * returns whichever occurrence comes first in the line.
	 */
	public static Pattern HLS_BANDWIDTH_PATTERN = Pattern.compile(",? *BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_URI_QUOTED_PATTERN = Pattern.compile(",? *URI *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Unlike HLS_URI_QUOTED_PATTERN, quotes are optional here. The lazy value stops at a quote, a
	 * comma or the end of the line.
	 */
	public static Pattern HLS_URI_PATTERN = Pattern.compile(",? *URI *[:|=] *\"?(.+?)(\"|,|$)", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_BYTERANGE_PATTERN = Pattern.compile(",? *BYTERANGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_IV_PATTERN = Pattern.compile(",? *IV *[:|=] *0x(.*)", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_LANGUAGE_PATTERN = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_NAME_PATTERN = Pattern.compile(",? *NAME *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	public static Pattern HLS_AES_METHOD_PATTERN = Pattern.compile(",? *MEA?THOD *[:|=] *AES-128", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the length and group 3 the optional offset. "EXT-X-BYTERANGE:1000@200" gives 1000
	 * and 200.
	 */
	public static Pattern HLS_EXT_BYTERANGE_PATTERN = Pattern.compile("EXT-X-BYTERANGE *[:|=] *([0-9]+)([:|@]([0-9]+))?", Pattern.CASE_INSENSITIVE);

	public static Pattern HLS_AUDIO_PATTERN = Pattern.compile(",? *AUDIO *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Unlike most patterns here, this one is case-sensitive.
	 */
	public static Pattern HLS_VIDEO_PATTERN = Pattern.compile(",? *VIDEO *[:|=] *\"(.+?)\"");

	/**
	 * Line breaks are allowed inside the body, and up to two '=' may appear only at the very end.
	 * An empty string does not match.
	 */
	public static Pattern BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/\\r\\n]+={0,2}$");

	/**
	 * Case-sensitive. The duration group also accepts any run of digits and dots, such as "10.0".
	 */
	public static Pattern HLS_EXTINF_PATTERN = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
	/**
	 * Group 1 is the name before the first chunk suffix. "[^/]+" keeps it within one path segment.
	 */
	public static Pattern CHUNK_LINK_PATTERN = Pattern.compile("/getChunkLink\\?chunkFile=([^/]+)-chunk-0.");
	public static Pattern CHUNK_HTML_PATTERN = Pattern.compile("/[A-Za-z0-9]+\\.html\\?ch=([^/]+)-chunk-0.");

	public static Pattern HLS_EVENT_PLAYLIST_PATTERN = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *EVENT");
	public static Pattern HLS_LIVE_PLAYLIST_PATTERN = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *LIVE");

	/**
	 * The greedy group keeps every underscore except the last, so "name_1_23" gives "name_1".
	 */
	public static Pattern TRAILING_NUMBER_PATTERN = Pattern.compile("(.*)_\\d+$");
	/**
	 * Matches pieces such as "seg12.", "_segment-3_" or "-SEG7-", and requires a trailing '_', '.'
	 * or '-'.
	 */
	public static Pattern SEGMENT_NAME_PATTERN = Pattern.compile("[_-]?seg(ment)?[_-]?[0-9]+[_.-]", Pattern.CASE_INSENSITIVE);

	public static final TorrentMap<Set<Integer>> torrentIndexes = new TorrentMap<>();

	public static final Map<String, String> hostAliases = new HashMap<>();

	public static final Map<String, String> mimeTypes = new HashMap<>();

	public static final Map<String, String> valueOverrides = new HashMap<>();
	public static final Map<String, Map<String, String>> nestedValues = new HashMap<>();
	public static final Map<String, Integer> orderedCounts = new LinkedHashMap<>();
	public static final Map<String, Integer> orderedPositions = new LinkedHashMap<>();
	public static final Map<String, Integer> intValues = new HashMap<>();
	public static final Map<String, String> textValues = new HashMap<>();
	public static final Map<String, String> labelValues = new HashMap<>();
	public static final Set<String> knownKeys = new HashSet<>();
	public static final Set<String> pendingKeys = new HashSet<>();
	public static final Set<String> handledKeys = new HashSet<>();
	public static final Map<String, Integer> retryCounts = new HashMap<>();
	public static final Map<String, Integer> errorCounts = new HashMap<>();
	public static final Map<String, Integer> attemptCounts = new HashMap<>();
	public static final Map<String, Integer> progressValues = new HashMap<>();
	public static final Map<String, StringPair> stringPairs = new HashMap<>();
	public static final Map<String, String> mappedNames = new HashMap<>();
	public static final Map<String, String> mappedPaths = new HashMap<>();
	public static final Map<String, String> mappedUrls = new HashMap<>();
	public static final Map<String, String> mappedTypes = new HashMap<>();
	public static final FlagHolder defaultFlags = new FlagHolder(true);
	public static final Map<String, Boolean> enabledStates = new HashMap<>();
	public static final Map<String, Boolean> visibleStates = new HashMap<>();
	public static final RequestTracker requestTracker = new RequestTracker();
	public static final Random random = new Random();
	public static final Map<String, Boolean> checkedStates = new HashMap<>();
	public static final Object queueLock = new Object();
	public static final Object listLock = new Object();
	public static final Object cacheLock = new Object();
	public static final Object fileLock = new Object();
	public static final Object stateLock = new Object();
	public static final String[] MAGNET_PREFIXES = {"magnet/?", "https://magnet/?", "http://magnet/?", "https://magnet:?",
			"http://magnet:?"};
	/**
	 * Names are compared case-sensitively as stored.
	 */
	public static final Set<String> DEFAULT_FOLDER_NAMES = new HashSet<>(Arrays.asList(".hidden", "General",
			"Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));
	public static final PairCache<String, StringPair> pairCache = new PairCache<>();
	public static final PairCache<String, StringPair> secondaryPairCache = new PairCache<>();
	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances must not be used from several
	 * threads at once. They also fix the default locale at class load.
	 */
	public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	public static final SimpleDateFormat TIME_24H_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat TIME_12H_FORMAT = new SimpleDateFormat("hh:mm a");
	public static final SimpleDateFormat TIME_SECONDS_24H_FORMAT = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat TIME_SECONDS_12H_FORMAT = new SimpleDateFormat("hh:mm:ss a");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy");
	public static final SimpleDateFormat DATE_TIME_24H_FORMAT = new SimpleDateFormat("MMM dd, yyyy HH:mm");
	public static final SimpleDateFormat DATE_TIME_12H_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
	public static final SimpleDateFormat DATE_TIME_SECONDS_24H_FORMAT = new SimpleDateFormat("MMM dd, yyyy HH:mm ss");
	public static final SimpleDateFormat DATE_TIME_SECONDS_12H_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm ss a");
	public static final AtomicLong lastTimestamp = new AtomicLong(0L);
	public static Boolean cachedFlag = null;
	public static Long cachedTime = null;
	public static Long cachedSize = null;
	public static String cachedName = null;
	public static String cachedPath = null;
	public static Boolean cachedState = null;
	/**
	 * Legacy file links look like "#!id!key": group 1 is the part between the bangs and group 2 is
	 * the rest.
	 */
	public static final Pattern LEGACY_FILE_LINK_PATTERN = Pattern.compile("^#!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
	public static final Pattern FILE_LINK_PATTERN = Pattern.compile("^file/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Try this and SUBFOLDER_LINK_PATTERN before FOLDER_LINK_PATTERN. Its greedy
	 * "^folder/(.*)#(.*)$" also matches these longer forms and would swallow "/file/..." into
	 * group 2.
	 */
	public static final Pattern FOLDER_FILE_LINK_PATTERN = Pattern.compile("^folder/(.*)#(.*)/file/(.*)$", Pattern.CASE_INSENSITIVE);
	public static final Pattern LEGACY_FOLDER_LINK_PATTERN = Pattern.compile("^#F!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
	public static final Pattern FOLDER_LINK_PATTERN = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
	public static final Pattern SUBFOLDER_LINK_PATTERN = Pattern.compile("^folder/(.*)#(.*)/folder/(.*)$", Pattern.CASE_INSENSITIVE);
	/**
	 * 4.294967296E09 is 2^32, so the counter starts somewhere in (-2^32, 0]. For example, a random
	 * value of 0.5 gives -2147483648.
	 */
	public static final AtomicLong sequenceId = new AtomicLong((long) -Math.floor(Math.random() * 4.294967296E09));
	public static String cachedId = null;
	public static Boolean cachedAvailability = null;
	/**
	 * The path must contain digit, non-digit, digit right after "public:", as in
	 * "/dev/block/vold/public:8,1".
	 */
	public static final Pattern VOLD_PUBLIC_PATTERN = Pattern.compile("^/dev/block/vold/public:[0-9][^0-9][0-9].*");
	/**
	 * Group 1 is whatever follows "format=mpd-time-csf" up to the first ')'.
	 */
	public static final Pattern MPD_TIME_FORMAT_PATTERN = Pattern.compile("\\(format=mpd-time-csf(.*?)\\)", Pattern.CASE_INSENSITIVE);
	public static final SparseArray<ResultCallback> resultCallbacks = new SparseArray<>();
	public static final AtomicInteger nextRequestCode = new AtomicInteger(1);
	public static final Map<String, String> extraValues = new HashMap<>();


    public final static Pattern   urlPattern    = Pattern.compile ("(?i)((?:http|https)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    public static final Set<String> torrentExtensions = new HashSet<> (Arrays.asList("torrent"));

    public static final Set<String> subtitleExtensions = new HashSet<> (Arrays.asList("srt", "vtt", "sub", "ttml", "sbv", "ssa", "ass"));

    public static ProxyConnectionFactory       defaultConnectionFactory;

    public static ProxyConnectionFactory       proxyConnectionFactory;

    public static Map<String, DomainPartLimit> domainPartLimits;

    public static Map<String, WebsiteLimit>    websiteLimits;

    public static Map<String, ServerAccount>   serverAccounts;

    public static AesCipher                    aesCipher;

    public static final AtomicBoolean initDone = new AtomicBoolean(false);

    public static Activity activity;

    public static String tempPath = null;

    public static String baseDir = null;

    public static final AtomicBoolean firstRun = new AtomicBoolean(true);

    public static final Map<String, Integer> suffixLimits = new LinkedHashMap<> ();

    public static final Map<String, Integer> patternLimits = new HashMap<> ();

    public static final LockedMap<String, StringPair> primaryPairs = new LockedMap<> ();

    public static final LockedMap<String, StringPair> secondaryPairs = new LockedMap<> ();

    public final  static SparseArray<StorageFile> storageFiles = new SparseArray<> ();

    public static AtomicInteger taskCount = new AtomicInteger();


    public static void loadFlags(HolderBox provider, String key) {
        Map<String, Boolean> flags2;
        try {
            flags2 = DownloadUtils.flags;
            flags2.clear ();
            flags2.put ("com.apple.streaming.transportStreamTimestamp", false);
            if (key == null) {
                return;
            }
            Map<String, Boolean> extraFlags = (Map<String, Boolean>) provider.fromJson(key, new TypeCapture<Map<String, Boolean>> () {
            }.getType ());
            if (extraFlags != null) {
                flags2.putAll (extraFlags);
            }
        } catch (Throwable exception) {
            exception.printStackTrace ();
        }
    }


    public static String formatBytes(double bytes, boolean siUnits) {
        return formatBytesFull(bytes, false, siUnits);
    }


    public static String stripPath(String url) {
        String truncated;
        try {
            if (isEmptyString(url)) {
                return url;
            }
            int slashIndex = url.indexOf('/', 8);
            if (slashIndex != -1) {
                truncated = url.substring(0, slashIndex);
            } else {
                truncated = url;
            }

        } catch (Exception e) {
            return url;
        }
        return truncated;
    }



    public static boolean isUnderPrimaryStorage(Context context, String fileUrl) {
        boolean result;
        try {
            if (TextUtils.isEmpty(fileUrl)) {
                return false;
            }
            String primaryStorage = removeSuffix(getStoragePath(context, true), "/");
            if (!isEmptyString(primaryStorage)) {
                result = false | fileUrl.equals(primaryStorage) | fileUrl.startsWith(primaryStorage + "/");
            } else {
                result = false;
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }


    public static boolean hasOverlap(Collection<Map<String, LinkedHashSet<String>>> patternCollection, Map<String, LinkedHashSet<String>> patternMap) {
        try {
            if ((patternMap == null || patternMap.size() == 0) && isEmptyCollection(patternCollection)) {
                return true;
            }
            if (patternCollection != null && patternCollection.size() != 0 && patternMap != null && patternMap.size() != 0) {
                for (Map<String, LinkedHashSet<String>> innerMap : patternCollection) {
                    if (innerMap == null || innerMap.size() == 0) {
                        continue;
                    }
                    // Every key of patternMap must be present in innerMap and share at least one value.
                    boolean allMatched = true;
                    for (Map.Entry<String, LinkedHashSet<String>> outerEntry : patternMap.entrySet ()) {
                        boolean matched = false;
                        if (innerMap.containsKey (outerEntry.getKey ())) {
                            for (String outerString : outerEntry.getValue ()) {
                                LinkedHashSet<String> nestedSet = innerMap.get (outerEntry.getKey ());
                                if (nestedSet != null && nestedSet.contains (outerString)) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (!matched) {
                            allMatched = false;
                            break;
                        }
                    }
                    if (allMatched) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }


    public static boolean checkUsage(long objectWithLength, AtomicLong size, AtomicLong freeSpace) throws RemoteException {
        return checkUsageOf(1, null, objectWithLength, size, freeSpace);
    }




    public static boolean isInAnyRoot(List<File> roots, String fileUrl) {
        try {
            for (File root : roots) {
                if (!fileUrl.startsWith("/storage/emulated") && !fileUrl.startsWith("/mnt/shell/emulated")) {
                    if (fileUrl.startsWith(root.getAbsolutePath())) {
                        return true;
                    }
                    continue;
                }
                if (root.getAbsolutePath().startsWith("/storage/emulated") || root.getAbsolutePath().startsWith("/mnt/shell/emulated")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }


    public static int parseIntOr(String input, int defaultVal){
        try{
            return input.startsWith("0x") ? Integer.valueOf (input.substring(2), 16) : Integer.valueOf (input);
        }
        catch (Exception e){
            return defaultVal;
        }
    }


    public static SparseArray getStorageFiles() {
        return storageFiles;
    }


    public static void putPair(String key, String first, String second, boolean primary) {
        StringPair existingPair;

        if (primary) {
            existingPair = primaryPairs.get(key);
        } else {
            existingPair = secondaryPairs.get(key);
        }
        if (existingPair != null) {
            existingPair.ۦۖۡ(first);
            existingPair.ۦۖۦ(second);
        } else {
            if (primary) {
                primaryPairs.put(key, new StringPair(first, second));
            } else {
                secondaryPairs.put(key, new StringPair(first, second));
            }
        }
    }


    public static byte[] hexToBytes(String s) {

        if (s == null) {
            return null;
        }

        if (s.length() < 2) {
            return null;
        } else {
            int len = s.length() / 2;
            byte[] buf = new byte[len];
            for (int i = 0; i < len; i++) {
                buf[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
            return buf;
        }
    }

    public static String reverseSubstitute(String plainText) {
        char[] charArray = plainText.toCharArray();
        String[] plain = {
                " ","A","B","C","D","E","F","G","H","I","J","K","0","1","2","3","8","9",
                "L","M","N","O","P","Q","R","S","T","U","4","5","6","7","V","W","X",
                "Y","Z","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o",
                "p","q","r","s","t","u","v","w","x","y","z"
        };
        String[] dancing = {
                " ","6","9","2","0","8","1","4","3","5","7","O","W","F","B","S","V",
                "A","M","G","H","U","X","C","Y","L","E","Q","I","R","Z","P","N","K",
                "J","T","D","c","l","i","w","h","r","v","g","b","e","s","j","a","u",
                "z","x","t","n","q","d","o","y","p","m","k","f"
        };
        for (int i = 0; i < plainText.length(); i++) {
            for (int ii = 0; ii < plain.length; ii++){
                if(charArray[i] == dancing[ii].charAt(0)){
                    charArray[i] = plain[ii].charAt(0);
                    break;
                }
            }
        }
        return new String (charArray);
    }


    public static String forwardSubstitute(String plainText) {
        char[] charArray = plainText.toCharArray();
        String[] plain = {
                " ","A","B","C","D","E","F","G","H","I","J","K","0","1","2","3","8","9",
                "L","M","N","O","P","Q","R","S","T","U","4","5","6","7","V","W","X",
                "Y","Z","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o",
                "p","q","r","s","t","u","v","w","x","y","z"
        };
        String[] dancing = {
                " ","6","9","2","0","8","1","4","3","5","7","O","W","F","B","S","V",
                "A","M","G","H","U","X","C","Y","L","E","Q","I","R","Z","P","N","K",
                "J","T","D","c","l","i","w","h","r","v","g","b","e","s","j","a","u",
                "z","x","t","n","q","d","o","y","p","m","k","f"
        };
        for (int i = 0; i < plainText.length(); i++) {
            for (int ii = 0; ii < dancing.length; ii++){
                if(charArray[i] == plain[ii].charAt(0)){
                    charArray[i] = dancing[ii].charAt(0);
                    break;
                }
            }
        }
        return new String (charArray);
    }


    public static StringBuilder appendHex(StringBuilder stringBuilder, byte b, boolean uppercase) {
        char[] charArray;
        if (uppercase) {
            charArray = HEX_UPPER;
        } else {
            charArray = HEX_LOWER;
        }
        stringBuilder.append(charArray[(b >> 4) & 0xf]);
        stringBuilder.append(charArray[b & 0xf]);
        return stringBuilder;
    }


    public static boolean isAscii(final String string) {
        return string.matches ("[\u0000-\u0080]+");
    }


    public static boolean  matchPatternLimit(String url, AtomicInteger limit) {
        Map<String, Integer> patternLimits2 = patternLimits;
        if (patternLimits2.size () > 0) {
            try {
                if (TextUtils.isEmpty (url)) {
                    return false;
                }
                Iterator<Map.Entry<String, Integer>> it = patternLimits2.entrySet ().iterator ();
                while (true) {
                    if (!it.hasNext ()) {
                        break;
                    }
                    Map.Entry<String, Integer> entry = it.next ();
                    Pattern p = Pattern.compile (entry.getKey ());
                    Matcher m = p.matcher (url);
                    if (m.find ()) {
                        limit.set (entry.getValue ());
                        return true;
                    }
                }
            } catch (Throwable th) {
            }
        }
        return false;
    }


    public static boolean matchSuffixLimit(String url, AtomicInteger limit) {
        Map<String, Integer> suffixLimits2 = suffixLimits;
        if (suffixLimits2.size () > 0) {
            try {
                if (TextUtils.isEmpty (url)) {
                    return false;
                }
                int posN = url.lastIndexOf ('.');
                if (posN != -1) {
                    url = url.substring (0, posN);
                    if (url.endsWith (".co")) {
                        url = url.substring (0, url.length () - 3);
                    }
                }
                Integer suffLim = suffixLimits2.get (url);
                if (suffLim != null) {
                    limit.set (suffLim);
                    return true;
                }
                do {
                    posN = url.indexOf ('.');
                    if (posN == -1) {
                        return false;
                    }
                    url = url.substring (posN + 1);
                    suffLim = suffixLimits.get (url);
                } while (suffLim == null);
                limit.set (suffLim);
                return true;
            } catch (Throwable th) {
            }
        }
        return false;
    }



    public static void initSsl() {
        ProxyConnectionFactory defaultConnectionFactory2 = defaultConnectionFactory;
        if (defaultConnectionFactory2 == null) {
            try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    final StrictHostnameVerifier verifier = new StrictHostnameVerifier ();
                    // Null trust managers select the platform's default certificate validation.
                    sslContext.init(null, null, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> verifyHost(verifier, hostname, session));
            }
            catch(Exception th) {
            }
            defaultConnectionFactory = new ProxyConnectionFactory (null);
        }
        final ProxyInfo proxyInfo = getProxyInfo ();
        proxyConnectionFactory = proxyInfo != null && proxyInfo.isEnabled()  ? new ProxyConnectionFactory(new Proxy(proxyInfo.getType(), InetSocketAddress.createUnresolved(proxyInfo.getHost(), proxyInfo.getPort()))) : null;
    }



    public static boolean isUnderSecondaryStorage(Context context, String fileUrl) {
        boolean result;
        try {
            if (TextUtils.isEmpty(fileUrl)) {
                return false;
            }
            String secondaryStorage = removeSuffix(getStoragePath(context, false), "/");
            if (!isEmptyString(secondaryStorage)) {
                result = false | fileUrl.equals(secondaryStorage) | fileUrl.startsWith(secondaryStorage + "/");
            } else {
                result = false;
            }

        } catch (Exception e) {
            return false;
        }

        return result;
    }


    public static boolean canHandleIntent(Context context, String title, Intent intent) {
        try {
            return (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)).size () > 0;
        } catch (Exception e) {
            return false;
        }
    }


    public static String formatFileSizeDefault(boolean hasSuffix, long bytes, int sigPlaces) {
        return formatFileSizeFull(hasSuffix, bytes, sigPlaces, null, false);
    }


    @SuppressLint ({"NewApi"})
    public static boolean hasOverlayAppOp(Context ctx) {
        boolean result;
        try {
            final AppOpsManager manager = (AppOpsManager) ctx.getSystemService (Context.APP_OPS_SERVICE);
            if (((Integer) AppOpsManager.class.getMethod ("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke (manager, new Object[]{24, Binder.getCallingUid (), ctx.getPackageName ()})).intValue () == 0) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } catch (Throwable e) {
            return false;
        }
    }


    public static String formatFileSize(long size, int decimals, String forcedUnit, boolean spaced) {
        if (size <= 0){
            return spaced ? decimals == 1 ? "0.0 B" : "0.00 B" : decimals == 1 ? "0.0B" : "0.00B";
        }
        if (forcedUnit != null) {
            if (forcedUnit.compareToIgnoreCase("KB") == 0) {
                size *= 1024L;
            } else if (forcedUnit.compareToIgnoreCase("MB") == 0) {
                size *= 1024L;
                size *= 1024L;
            } else if (forcedUnit.compareToIgnoreCase("GB") == 0) {
                size *= 1024L;
                size *= 1024L;
                size *= 1024L;
            } else if (forcedUnit.compareToIgnoreCase("TB") == 0) {
                size *= 1024L;
                size *= 1024L;
                size *= 1024L;
                size *= 1024L;
            }
        }

        if (size < 1024) {
            return new StringBuilder().append(size).append(spaced ? decimals == 1 ? ".0 B" : ".00 B" : decimals == 1 ? ".0B" : ".00B").toString();
        }

        if (decimals < 2 && size >= (1024L * 1024L * 1024L)) {
            decimals = 2;
        }

        double size2 = (double) size;
        double log = Math.log(size2);
        double d = 1024L;
        int i = (int) (log / Math.log(d));
        String suffix = String.valueOf("KMGTPE".charAt(i - 1));

        return spaced ? String.format(Locale.ROOT, "%." + decimals + "f %sB", new Object[]{Double.valueOf(size2 / Math.pow(d, (double) i)), suffix}) : String.format(Locale.ROOT, "%." + decimals + "f%sB", new Object[]{Double.valueOf(size2 / Math.pow(d, (double) i)), suffix});
    }
    @SuppressLint ({"NewApi"})
    public static boolean canDrawOverlays(Context context) {

        try {
            return Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            return hasOverlayAppOp(context);
        } catch (Throwable th) {
            return false;
        }
    }


    public static boolean canHandleView(Context context, Uri uri, String mimeType) {
        try {
            return (context.getPackageManager().queryIntentActivities(new Intent ("android.intent.action.VIEW").setDataAndType(uri, mimeType), PackageManager.MATCH_DEFAULT_ONLY)).size () > 0;
        } catch (Exception e) {
            return false;
        }
    }


    public static String md5Of(DownloadInfo info, AtomicBoolean running) {
        try {
            return new StorageFile(info.getFolder(), info.getFileName()).digest("MD5", running);
        } catch (Exception e) {
            return "N/A";
        }
    }


    public static void initialize(Context context, int cores) {

        try {
            initSsl();
            refreshCache();
            reloadFileList(true);
            reloadSettings(true);
            restoreTask (getLastTimestamp(), cores);
            taskCount.set(DownloadTaskManager.getInstance().getSettings().getMaxCount());
            applyStoredState(readStoredState(context));
        }
        finally {
            initDone.set(true);
        }
    }


    public static String md5Hex(String text, String alternative) {
        String hexString;
        try {
            byte[] bytes = text.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes, 0, bytes.length);
            byte[] bytes2 = messageDigest.digest();
            StringBuilder hex = new StringBuilder(32);
            for (byte b : bytes2) {
                hex.append(hexDigits[(b >> 4) & 15]);
                hex.append(hexDigits[b & 15]);
            }
            hexString = hex.toString();
        } catch (Throwable th) {
            hexString = null;
        }
        return isEmptyString(hexString) ? alternative : hexString;
    }


    public static boolean isFileReady(StorageFile sf, String filePath) {
        try {
            File file = new File (filePath);
            if (file.exists ()) {
                return true;
            }
            return sf.verifyFile (file);
        }
        catch (Throwable th) {
            return false;
        }
    }


    public static int calculateInSampleSize(BitmapFactory.Options options, int i, int i2) {
        int i3 = options.outHeight;
        int i4 = options.outWidth;
        int i5 = 1;
        if (i3 > i2 || i4 > i) {
            int i6 = i3 / 2;
            int i7 = i4 / 2;
            while (i6 / i5 > i2 && i7 / i5 > i) {
                i5 *= 2;
            }
        }
        return i5;
    }


    public static String sha256Of(DownloadInfo fileUrl, AtomicBoolean isAlive) {
        try {
            return new StorageFile(fileUrl.getFolder(), fileUrl.getFileName()).digest("SHA-256", isAlive);
        } catch (Exception e) {
            return "N/A";
        }
    }


    public static CharSequence concatColored(CharSequence charSequence, CharSequence appendableText, String hexColor) {
        try {
            if (TextUtils.isEmpty(charSequence)) {
                return appendableText;
            }
            if (TextUtils.isEmpty(appendableText)) {
                return charSequence;
            }
            SpannableString appendableStr = new SpannableString(appendableText);
            appendableStr.setSpan(new StyleSpan(Typeface.BOLD), 0, appendableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            appendableStr.setSpan(new ForegroundColorSpan(Color.parseColor(hexColor)), 0, appendableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder most = new SpannableStringBuilder(charSequence);
            most.append(appendableStr);
            return most;
        } catch (Throwable th) {
            return charSequence;
        }
    }

    /**
     * Declared without an initializer, so it stays null until some code assigns it. Nothing in
     * this class reads or writes it.
     */
    public static Map<String, List<Cookie>> cookiesByHost;

    /**
     * The reference is final but the map itself is public and mutable. getCountryCode fills it
     * only while it is empty, so if any other code puts an entry here before the first call, none
     * of the built-in entries are ever added; if the map is cleared later, the next call fills it
     * again. HashMap is not synchronized, and this class does nothing to coordinate a first fill
     * on one thread with lookups on another.
     */
    public static final Map<String, String> COUNTRY_BY_ZONE = new HashMap<>();


    /**
     * Maps a time-zone id such as "Asia/Tokyo" to a lower-case two-letter country code ("jp") and
     * hands the result to normalizeCountry. The match is case-insensitive and exact on the whole
     * id, with no fallback from a city to its region. Each call pays for one size check and one
     * hash lookup once the table is filled.
     */
    public static String getCountryCode(String zoneId) {
        // The zone-to-country table is filled on the first call
        if (COUNTRY_BY_ZONE.size() == 0) {
            // Keys are lower-case "region/city" ids and values are lower-case two-letter country
            // codes. put replaces any earlier value for the same key, so a key added twice keeps
            // only the code from its last line. Several cities share a country code, and a few
            // zones map to a country other than the one their region prefix suggests, for example
            // "africa/ceuta" maps to "es".
            COUNTRY_BY_ZONE.put("africa/abidjan", "ci");
            COUNTRY_BY_ZONE.put("africa/accra", "gh");
            COUNTRY_BY_ZONE.put("africa/addis_ababa", "et");
            COUNTRY_BY_ZONE.put("africa/algiers", "dz");
            COUNTRY_BY_ZONE.put("africa/asmara", "er");
            // Two spellings of the same place sit side by side, such as "africa/asmara" and
            // "africa/asmera". Each is a separate key, so either spelling resolves, and both give
            // the same code.
            COUNTRY_BY_ZONE.put("africa/asmera", "er");
            COUNTRY_BY_ZONE.put("africa/bamako", "ml");
            COUNTRY_BY_ZONE.put("africa/bangui", "cf");
            COUNTRY_BY_ZONE.put("africa/banjul", "gm");
            COUNTRY_BY_ZONE.put("africa/bissau", "gw");
            COUNTRY_BY_ZONE.put("africa/blantyre", "mw");
            COUNTRY_BY_ZONE.put("africa/brazzaville", "cg");
            COUNTRY_BY_ZONE.put("africa/bujumbura", "bi");
            COUNTRY_BY_ZONE.put("africa/cairo", "eg");
            COUNTRY_BY_ZONE.put("africa/casablanca", "ma");
            COUNTRY_BY_ZONE.put("africa/ceuta", "es");
            COUNTRY_BY_ZONE.put("africa/conakry", "gn");
            COUNTRY_BY_ZONE.put("africa/dakar", "sn");
            COUNTRY_BY_ZONE.put("africa/dar_es_salaam", "tz");
            COUNTRY_BY_ZONE.put("africa/djibouti", "dj");
            COUNTRY_BY_ZONE.put("africa/douala", "cm");
            COUNTRY_BY_ZONE.put("africa/el_aaiun", "eh");
            COUNTRY_BY_ZONE.put("africa/freetown", "sl");
            COUNTRY_BY_ZONE.put("africa/gaborone", "bw");
            COUNTRY_BY_ZONE.put("africa/harare", "zw");
            COUNTRY_BY_ZONE.put("africa/johannesburg", "za");
            COUNTRY_BY_ZONE.put("africa/juba", "ss");
            COUNTRY_BY_ZONE.put("africa/kampala", "ug");
            COUNTRY_BY_ZONE.put("africa/khartoum", "sd");
            COUNTRY_BY_ZONE.put("africa/kigali", "rw");
            COUNTRY_BY_ZONE.put("africa/kinshasa", "cd");
            COUNTRY_BY_ZONE.put("africa/lagos", "ng");
            COUNTRY_BY_ZONE.put("africa/libreville", "ga");
            COUNTRY_BY_ZONE.put("africa/lome", "tg");
            COUNTRY_BY_ZONE.put("africa/luanda", "ao");
            COUNTRY_BY_ZONE.put("africa/lubumbashi", "cd");
            COUNTRY_BY_ZONE.put("africa/lusaka", "zm");
            COUNTRY_BY_ZONE.put("africa/malabo", "gq");
            COUNTRY_BY_ZONE.put("africa/maputo", "mz");
            COUNTRY_BY_ZONE.put("africa/maseru", "ls");
            COUNTRY_BY_ZONE.put("africa/mbabane", "sz");
            COUNTRY_BY_ZONE.put("africa/mogadishu", "so");
            COUNTRY_BY_ZONE.put("africa/monrovia", "lr");
            COUNTRY_BY_ZONE.put("africa/nairobi", "ke");
            COUNTRY_BY_ZONE.put("africa/ndjamena", "td");
            COUNTRY_BY_ZONE.put("africa/niamey", "ne");
            COUNTRY_BY_ZONE.put("africa/nouakchott", "mr");
            COUNTRY_BY_ZONE.put("africa/ouagadougou", "bf");
            COUNTRY_BY_ZONE.put("africa/porto-novo", "bj");
            COUNTRY_BY_ZONE.put("africa/sao_tome", "st");
            COUNTRY_BY_ZONE.put("africa/timbuktu", "ml");
            COUNTRY_BY_ZONE.put("africa/tripoli", "ly");
            COUNTRY_BY_ZONE.put("africa/tunis", "tn");
            COUNTRY_BY_ZONE.put("africa/windhoek", "na");

            // Some keys in this group have three levels, like "america/argentina/cordoba" and
            // "america/indiana/knox". Their shorter two-level forms, like "america/cordoba", are
            // separate keys, so both the long and the short form resolve. For example,
            // "america/argentina/cordoba" and "america/cordoba" both map to "ar".
            COUNTRY_BY_ZONE.put("america/adak", "us");
            COUNTRY_BY_ZONE.put("america/anchorage", "us");
            COUNTRY_BY_ZONE.put("america/anguilla", "ai");
            COUNTRY_BY_ZONE.put("america/antigua", "ag");
            COUNTRY_BY_ZONE.put("america/araguaina", "br");
            COUNTRY_BY_ZONE.put("america/argentina/buenos_aires", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/catamarca", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/comodrivadavia", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/cordoba", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/jujuy", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/la_rioja", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/mendoza", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/rio_gallegos", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/salta", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/san_juan", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/san_luis", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/tucuman", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/ushuaia", "ar");
            COUNTRY_BY_ZONE.put("america/aruba", "aw");
            COUNTRY_BY_ZONE.put("america/asuncion", "py");
            COUNTRY_BY_ZONE.put("america/atikokan", "ca");
            COUNTRY_BY_ZONE.put("america/atka", "us");
            COUNTRY_BY_ZONE.put("america/bahia", "br");
            COUNTRY_BY_ZONE.put("america/bahia_banderas", "mx");
            COUNTRY_BY_ZONE.put("america/barbados", "bb");
            COUNTRY_BY_ZONE.put("america/belem", "br");
            COUNTRY_BY_ZONE.put("america/belize", "bz");
            COUNTRY_BY_ZONE.put("america/blanc-sablon", "ca");
            COUNTRY_BY_ZONE.put("america/boa_vista", "br");
            COUNTRY_BY_ZONE.put("america/bogota", "co");
            COUNTRY_BY_ZONE.put("america/boise", "us");
            COUNTRY_BY_ZONE.put("america/buenos_aires", "ar");
            COUNTRY_BY_ZONE.put("america/cambridge_bay", "ca");
            COUNTRY_BY_ZONE.put("america/campo_grande", "br");
            COUNTRY_BY_ZONE.put("america/cancun", "mx");
            COUNTRY_BY_ZONE.put("america/caracas", "ve");
            COUNTRY_BY_ZONE.put("america/catamarca", "ar");
            COUNTRY_BY_ZONE.put("america/cayenne", "gf");
            COUNTRY_BY_ZONE.put("america/cayman", "ky");
            COUNTRY_BY_ZONE.put("america/chicago", "us");
            COUNTRY_BY_ZONE.put("america/chihuahua", "mx");
            COUNTRY_BY_ZONE.put("america/coral_harbour", "ca");
            COUNTRY_BY_ZONE.put("america/cordoba", "ar");
            COUNTRY_BY_ZONE.put("america/costa_rica", "cr");
            COUNTRY_BY_ZONE.put("america/creston", "ca");
            COUNTRY_BY_ZONE.put("america/cuiaba", "br");
            COUNTRY_BY_ZONE.put("america/curacao", "cw");
            COUNTRY_BY_ZONE.put("america/danmarkshavn", "gl");
            COUNTRY_BY_ZONE.put("america/dawson", "ca");
            COUNTRY_BY_ZONE.put("america/dawson_creek", "ca");
            COUNTRY_BY_ZONE.put("america/denver", "us");
            COUNTRY_BY_ZONE.put("america/detroit", "us");
            COUNTRY_BY_ZONE.put("america/dominica", "dm");
            COUNTRY_BY_ZONE.put("america/edmonton", "ca");
            COUNTRY_BY_ZONE.put("america/eirunepe", "br");
            COUNTRY_BY_ZONE.put("america/el_salvador", "sv");
            COUNTRY_BY_ZONE.put("america/ensenada", "mx");
            COUNTRY_BY_ZONE.put("america/fort_nelson", "ca");
            COUNTRY_BY_ZONE.put("america/fort_wayne", "us");
            COUNTRY_BY_ZONE.put("america/fortaleza", "br");
            COUNTRY_BY_ZONE.put("america/glace_bay", "ca");
            COUNTRY_BY_ZONE.put("america/godthab", "gl");
            COUNTRY_BY_ZONE.put("america/goose_bay", "ca");
            COUNTRY_BY_ZONE.put("america/grand_turk", "tc");
            COUNTRY_BY_ZONE.put("america/grenada", "gd");
            COUNTRY_BY_ZONE.put("america/guadeloupe", "gp");
            COUNTRY_BY_ZONE.put("america/guatemala", "gt");
            COUNTRY_BY_ZONE.put("america/guayaquil", "ec");
            COUNTRY_BY_ZONE.put("america/guyana", "gy");
            COUNTRY_BY_ZONE.put("america/halifax", "ca");
            COUNTRY_BY_ZONE.put("america/havana", "cu");
            COUNTRY_BY_ZONE.put("america/hermosillo", "mx");
            // All eight "america/indiana/..." keys and the two-level "america/indianapolis" map to
            // "us". An unlisted Indiana city still finds no entry, because the lookup never falls
            // back to a prefix.
            COUNTRY_BY_ZONE.put("america/indiana/indianapolis", "us");
            COUNTRY_BY_ZONE.put("america/indiana/knox", "us");
            COUNTRY_BY_ZONE.put("america/indiana/marengo", "us");
            COUNTRY_BY_ZONE.put("america/indiana/petersburg", "us");
            COUNTRY_BY_ZONE.put("america/indiana/tell_city", "us");
            COUNTRY_BY_ZONE.put("america/indiana/vevay", "us");
            COUNTRY_BY_ZONE.put("america/indiana/vincennes", "us");
            COUNTRY_BY_ZONE.put("america/indiana/winamac", "us");
            COUNTRY_BY_ZONE.put("america/indianapolis", "us");
            COUNTRY_BY_ZONE.put("america/inuvik", "ca");
            COUNTRY_BY_ZONE.put("america/iqaluit", "ca");
            COUNTRY_BY_ZONE.put("america/jamaica", "jm");
            COUNTRY_BY_ZONE.put("america/jujuy", "ar");
            COUNTRY_BY_ZONE.put("america/juneau", "us");
            COUNTRY_BY_ZONE.put("america/kentucky/louisville", "us");
            COUNTRY_BY_ZONE.put("america/kentucky/monticello", "us");
            COUNTRY_BY_ZONE.put("america/knox_in", "us");
            COUNTRY_BY_ZONE.put("america/kralendijk", "bq");
            COUNTRY_BY_ZONE.put("america/la_paz", "bo");
            COUNTRY_BY_ZONE.put("america/lima", "pe");
            COUNTRY_BY_ZONE.put("america/los_angeles", "us");
            COUNTRY_BY_ZONE.put("america/louisville", "us");
            COUNTRY_BY_ZONE.put("america/lower_princes", "sx");
            COUNTRY_BY_ZONE.put("america/maceio", "br");
            COUNTRY_BY_ZONE.put("america/managua", "ni");
            COUNTRY_BY_ZONE.put("america/manaus", "br");
            COUNTRY_BY_ZONE.put("america/marigot", "mf");
            COUNTRY_BY_ZONE.put("america/martinique", "mq");
            COUNTRY_BY_ZONE.put("america/matamoros", "mx");
            COUNTRY_BY_ZONE.put("america/mazatlan", "mx");
            COUNTRY_BY_ZONE.put("america/mendoza", "ar");
            COUNTRY_BY_ZONE.put("america/menominee", "us");
            COUNTRY_BY_ZONE.put("america/merida", "mx");
            COUNTRY_BY_ZONE.put("america/metlakatla", "us");
            COUNTRY_BY_ZONE.put("america/mexico_city", "mx");
            COUNTRY_BY_ZONE.put("america/miquelon", "pm");
            COUNTRY_BY_ZONE.put("america/moncton", "ca");
            COUNTRY_BY_ZONE.put("america/monterrey", "mx");
            COUNTRY_BY_ZONE.put("america/montevideo", "uy");
            COUNTRY_BY_ZONE.put("america/montreal", "ca");
            COUNTRY_BY_ZONE.put("america/montserrat", "ms");
            COUNTRY_BY_ZONE.put("america/nassau", "bs");
            COUNTRY_BY_ZONE.put("america/new_york", "us");
            COUNTRY_BY_ZONE.put("america/nipigon", "ca");
            COUNTRY_BY_ZONE.put("america/nome", "us");
            COUNTRY_BY_ZONE.put("america/noronha", "br");
            COUNTRY_BY_ZONE.put("america/north_dakota/beulah", "us");
            COUNTRY_BY_ZONE.put("america/north_dakota/center", "us");
            COUNTRY_BY_ZONE.put("america/north_dakota/new_salem", "us");
            COUNTRY_BY_ZONE.put("america/nuuk", "gl");
            COUNTRY_BY_ZONE.put("america/ojinaga", "mx");
            COUNTRY_BY_ZONE.put("america/panama", "pa");
            COUNTRY_BY_ZONE.put("america/pangnirtung", "ca");
            COUNTRY_BY_ZONE.put("america/paramaribo", "sr");
            COUNTRY_BY_ZONE.put("america/phoenix", "us");
            COUNTRY_BY_ZONE.put("america/port-au-prince", "ht");
            COUNTRY_BY_ZONE.put("america/port_of_spain", "tt");
            COUNTRY_BY_ZONE.put("america/porto_acre", "br");
            COUNTRY_BY_ZONE.put("america/porto_velho", "br");
            COUNTRY_BY_ZONE.put("america/puerto_rico", "pr");
            COUNTRY_BY_ZONE.put("america/punta_arenas", "cl");
            COUNTRY_BY_ZONE.put("america/rainy_river", "ca");
            COUNTRY_BY_ZONE.put("america/rankin_inlet", "ca");
            COUNTRY_BY_ZONE.put("america/recife", "br");
            COUNTRY_BY_ZONE.put("america/regina", "ca");
            COUNTRY_BY_ZONE.put("america/resolute", "ca");
            COUNTRY_BY_ZONE.put("america/rio_branco", "br");
            COUNTRY_BY_ZONE.put("america/rosario", "ar");
            COUNTRY_BY_ZONE.put("america/santa_isabel", "mx");
            COUNTRY_BY_ZONE.put("america/santarem", "br");
            COUNTRY_BY_ZONE.put("america/santiago", "cl");
            COUNTRY_BY_ZONE.put("america/santo_domingo", "do");
            COUNTRY_BY_ZONE.put("america/sao_paulo", "br");
            COUNTRY_BY_ZONE.put("america/scoresbysund", "gl");
            COUNTRY_BY_ZONE.put("america/shiprock", "us");
            COUNTRY_BY_ZONE.put("america/sitka", "us");
            COUNTRY_BY_ZONE.put("america/st_barthelemy", "bl");
            COUNTRY_BY_ZONE.put("america/st_johns", "ca");
            COUNTRY_BY_ZONE.put("america/st_kitts", "kn");
            COUNTRY_BY_ZONE.put("america/st_lucia", "lc");
            COUNTRY_BY_ZONE.put("america/st_thomas", "vi");
            COUNTRY_BY_ZONE.put("america/st_vincent", "vc");
            COUNTRY_BY_ZONE.put("america/swift_current", "ca");
            COUNTRY_BY_ZONE.put("america/tegucigalpa", "hn");
            COUNTRY_BY_ZONE.put("america/thule", "gl");
            COUNTRY_BY_ZONE.put("america/thunder_bay", "ca");
            COUNTRY_BY_ZONE.put("america/tijuana", "mx");
            COUNTRY_BY_ZONE.put("america/toronto", "ca");
            COUNTRY_BY_ZONE.put("america/tortola", "vg");
            COUNTRY_BY_ZONE.put("america/vancouver", "ca");
            COUNTRY_BY_ZONE.put("america/virgin", "vi");
            COUNTRY_BY_ZONE.put("america/whitehorse", "ca");
            COUNTRY_BY_ZONE.put("america/winnipeg", "ca");
            COUNTRY_BY_ZONE.put("america/yakutat", "us");
            COUNTRY_BY_ZONE.put("america/yellowknife", "ca");

            // Most Antarctic stations map to "aq", but "antarctica/macquarie" maps to "au". A
            // region prefix is therefore no guide to the code; each key has to be checked on its
            // own.
            COUNTRY_BY_ZONE.put("antarctica/casey", "aq");
            COUNTRY_BY_ZONE.put("antarctica/davis", "aq");
            COUNTRY_BY_ZONE.put("antarctica/dumontdurville", "aq");
            COUNTRY_BY_ZONE.put("antarctica/macquarie", "au");
            COUNTRY_BY_ZONE.put("antarctica/mawson", "aq");
            COUNTRY_BY_ZONE.put("antarctica/mcmurdo", "aq");
            COUNTRY_BY_ZONE.put("antarctica/palmer", "aq");
            COUNTRY_BY_ZONE.put("antarctica/rothera", "aq");
            COUNTRY_BY_ZONE.put("antarctica/south_pole", "aq");
            COUNTRY_BY_ZONE.put("antarctica/syowa", "aq");
            COUNTRY_BY_ZONE.put("antarctica/troll", "aq");
            COUNTRY_BY_ZONE.put("antarctica/vostok", "aq");

            COUNTRY_BY_ZONE.put("arctic/longyearbyen", "sj");

            COUNTRY_BY_ZONE.put("asia/aden", "ye");
            COUNTRY_BY_ZONE.put("asia/almaty", "kz");
            COUNTRY_BY_ZONE.put("asia/amman", "jo");
            COUNTRY_BY_ZONE.put("asia/anadyr", "ru");
            COUNTRY_BY_ZONE.put("asia/aqtau", "kz");
            COUNTRY_BY_ZONE.put("asia/aqtobe", "kz");
            COUNTRY_BY_ZONE.put("asia/ashgabat", "tm");
            COUNTRY_BY_ZONE.put("asia/ashkhabad", "tm");
            COUNTRY_BY_ZONE.put("asia/atyrau", "kz");
            COUNTRY_BY_ZONE.put("asia/baghdad", "iq");
            COUNTRY_BY_ZONE.put("asia/bahrain", "bh");
            COUNTRY_BY_ZONE.put("asia/baku", "az");
            COUNTRY_BY_ZONE.put("asia/bangkok", "th");
            COUNTRY_BY_ZONE.put("asia/barnaul", "ru");
            COUNTRY_BY_ZONE.put("asia/beirut", "lb");
            COUNTRY_BY_ZONE.put("asia/bishkek", "kg");
            COUNTRY_BY_ZONE.put("asia/brunei", "bn");
            // "asia/calcutta" and "asia/kolkata" are both keys with "in", so input using either
            // name gives the same result. Other such pairs in this group include "asia/saigon" and
            // "asia/ho_chi_minh", "asia/rangoon" and "asia/yangon", and "asia/katmandu" and
            // "asia/kathmandu".
            COUNTRY_BY_ZONE.put("asia/calcutta", "in");
            COUNTRY_BY_ZONE.put("asia/chita", "ru");
            COUNTRY_BY_ZONE.put("asia/choibalsan", "mn");
            COUNTRY_BY_ZONE.put("asia/chongqing", "cn");
            COUNTRY_BY_ZONE.put("asia/chungking", "cn");
            COUNTRY_BY_ZONE.put("asia/colombo", "lk");
            COUNTRY_BY_ZONE.put("asia/dacca", "bd");
            COUNTRY_BY_ZONE.put("asia/damascus", "sy");
            COUNTRY_BY_ZONE.put("asia/dhaka", "bd");
            COUNTRY_BY_ZONE.put("asia/dili", "tl");
            COUNTRY_BY_ZONE.put("asia/dubai", "ae");
            COUNTRY_BY_ZONE.put("asia/dushanbe", "tj");
            COUNTRY_BY_ZONE.put("asia/famagusta", "cy");
            COUNTRY_BY_ZONE.put("asia/gaza", "ps");
            COUNTRY_BY_ZONE.put("asia/harbin", "cn");
            COUNTRY_BY_ZONE.put("asia/hebron", "ps");
            COUNTRY_BY_ZONE.put("asia/ho_chi_minh", "vn");
            COUNTRY_BY_ZONE.put("asia/hong_kong", "hk");
            COUNTRY_BY_ZONE.put("asia/hovd", "mn");
            COUNTRY_BY_ZONE.put("asia/irkutsk", "ru");
            // "asia/istanbul" and "europe/istanbul" are distinct keys that both give "tr".
            // Likewise "asia/nicosia" and "europe/nicosia" both give "cy".
            COUNTRY_BY_ZONE.put("asia/istanbul", "tr");
            COUNTRY_BY_ZONE.put("asia/jakarta", "id");
            COUNTRY_BY_ZONE.put("asia/jayapura", "id");
            COUNTRY_BY_ZONE.put("asia/jerusalem", "il");
            COUNTRY_BY_ZONE.put("asia/kabul", "af");
            COUNTRY_BY_ZONE.put("asia/kamchatka", "ru");
            COUNTRY_BY_ZONE.put("asia/karachi", "pk");
            COUNTRY_BY_ZONE.put("asia/kashgar", "cn");
            COUNTRY_BY_ZONE.put("asia/kathmandu", "np");
            COUNTRY_BY_ZONE.put("asia/katmandu", "np");
            COUNTRY_BY_ZONE.put("asia/khandyga", "ru");
            COUNTRY_BY_ZONE.put("asia/kolkata", "in");
            COUNTRY_BY_ZONE.put("asia/krasnoyarsk", "ru");
            COUNTRY_BY_ZONE.put("asia/kuala_lumpur", "my");
            COUNTRY_BY_ZONE.put("asia/kuching", "my");
            COUNTRY_BY_ZONE.put("asia/kuwait", "kw");
            COUNTRY_BY_ZONE.put("asia/macao", "mo");
            COUNTRY_BY_ZONE.put("asia/macau", "mo");
            COUNTRY_BY_ZONE.put("asia/magadan", "ru");
            COUNTRY_BY_ZONE.put("asia/makassar", "id");
            COUNTRY_BY_ZONE.put("asia/manila", "ph");
            COUNTRY_BY_ZONE.put("asia/muscat", "om");
            COUNTRY_BY_ZONE.put("asia/nicosia", "cy");
            COUNTRY_BY_ZONE.put("asia/novokuznetsk", "ru");
            COUNTRY_BY_ZONE.put("asia/novosibirsk", "ru");
            COUNTRY_BY_ZONE.put("asia/omsk", "ru");
            COUNTRY_BY_ZONE.put("asia/oral", "kz");
            COUNTRY_BY_ZONE.put("asia/phnom_penh", "kh");
            COUNTRY_BY_ZONE.put("asia/pontianak", "id");
            COUNTRY_BY_ZONE.put("asia/pyongyang", "kp");
            COUNTRY_BY_ZONE.put("asia/qatar", "qa");
            COUNTRY_BY_ZONE.put("asia/qostanay", "kz");
            COUNTRY_BY_ZONE.put("asia/qyzylorda", "kz");
            COUNTRY_BY_ZONE.put("asia/rangoon", "mm");
            COUNTRY_BY_ZONE.put("asia/riyadh", "sa");
            COUNTRY_BY_ZONE.put("asia/saigon", "vn");
            COUNTRY_BY_ZONE.put("asia/sakhalin", "ru");
            COUNTRY_BY_ZONE.put("asia/samarkand", "uz");
            COUNTRY_BY_ZONE.put("asia/seoul", "kr");
            COUNTRY_BY_ZONE.put("asia/shanghai", "cn");
            COUNTRY_BY_ZONE.put("asia/singapore", "sg");
            COUNTRY_BY_ZONE.put("asia/srednekolymsk", "ru");
            COUNTRY_BY_ZONE.put("asia/taipei", "tw");
            COUNTRY_BY_ZONE.put("asia/tashkent", "uz");
            COUNTRY_BY_ZONE.put("asia/tbilisi", "ge");
            COUNTRY_BY_ZONE.put("asia/tehran", "ir");
            COUNTRY_BY_ZONE.put("asia/tel_aviv", "il");
            COUNTRY_BY_ZONE.put("asia/thimbu", "bt");
            COUNTRY_BY_ZONE.put("asia/thimphu", "bt");
            COUNTRY_BY_ZONE.put("asia/tokyo", "jp");
            COUNTRY_BY_ZONE.put("asia/tomsk", "ru");
            COUNTRY_BY_ZONE.put("asia/ujung_pandang", "id");
            COUNTRY_BY_ZONE.put("asia/ulaanbaatar", "mn");
            COUNTRY_BY_ZONE.put("asia/ulan_bator", "mn");
            COUNTRY_BY_ZONE.put("asia/urumqi", "cn");
            COUNTRY_BY_ZONE.put("asia/ust-nera", "ru");
            COUNTRY_BY_ZONE.put("asia/vientiane", "la");
            COUNTRY_BY_ZONE.put("asia/vladivostok", "ru");
            COUNTRY_BY_ZONE.put("asia/yakutsk", "ru");
            COUNTRY_BY_ZONE.put("asia/yangon", "mm");
            COUNTRY_BY_ZONE.put("asia/yekaterinburg", "ru");
            COUNTRY_BY_ZONE.put("asia/yerevan", "am");

            COUNTRY_BY_ZONE.put("atlantic/azores", "pt");
            COUNTRY_BY_ZONE.put("atlantic/bermuda", "bm");
            COUNTRY_BY_ZONE.put("atlantic/canary", "es");
            COUNTRY_BY_ZONE.put("atlantic/cape_verde", "cv");
            COUNTRY_BY_ZONE.put("atlantic/faeroe", "fo");
            COUNTRY_BY_ZONE.put("atlantic/faroe", "fo");
            COUNTRY_BY_ZONE.put("atlantic/jan_mayen", "sj");
            COUNTRY_BY_ZONE.put("atlantic/madeira", "pt");
            COUNTRY_BY_ZONE.put("atlantic/reykjavik", "is");
            COUNTRY_BY_ZONE.put("atlantic/south_georgia", "gs");
            COUNTRY_BY_ZONE.put("atlantic/st_helena", "sh");
            COUNTRY_BY_ZONE.put("atlantic/stanley", "fk");

            // Besides city names, this group holds short and regional keys such as
            // "australia/act", "australia/nsw" and "australia/lhi". Each is matched only as
            // written, and every entry here maps to "au".
            COUNTRY_BY_ZONE.put("australia/act", "au");
            COUNTRY_BY_ZONE.put("australia/adelaide", "au");
            COUNTRY_BY_ZONE.put("australia/brisbane", "au");
            COUNTRY_BY_ZONE.put("australia/broken_hill", "au");
            COUNTRY_BY_ZONE.put("australia/canberra", "au");
            COUNTRY_BY_ZONE.put("australia/currie", "au");
            COUNTRY_BY_ZONE.put("australia/darwin", "au");
            COUNTRY_BY_ZONE.put("australia/eucla", "au");
            COUNTRY_BY_ZONE.put("australia/hobart", "au");
            COUNTRY_BY_ZONE.put("australia/lhi", "au");
            COUNTRY_BY_ZONE.put("australia/lindeman", "au");
            COUNTRY_BY_ZONE.put("australia/lord_howe", "au");
            COUNTRY_BY_ZONE.put("australia/melbourne", "au");
            COUNTRY_BY_ZONE.put("australia/north", "au");
            COUNTRY_BY_ZONE.put("australia/nsw", "au");
            COUNTRY_BY_ZONE.put("australia/perth", "au");
            COUNTRY_BY_ZONE.put("australia/queensland", "au");
            COUNTRY_BY_ZONE.put("australia/south", "au");
            COUNTRY_BY_ZONE.put("australia/sydney", "au");
            COUNTRY_BY_ZONE.put("australia/tasmania", "au");
            COUNTRY_BY_ZONE.put("australia/victoria", "au");
            COUNTRY_BY_ZONE.put("australia/west", "au");
            COUNTRY_BY_ZONE.put("australia/yancowinna", "au");

            // This group and the "canada/", "chile/", "mexico/" and "us/" groups below use a
            // country as the first part of the key rather than a continent or ocean. Inputs like
            // "Canada/Eastern" or "US/Pacific" therefore resolve through their own entries, not
            // through a city key.
            COUNTRY_BY_ZONE.put("brazil/acre", "br");
            COUNTRY_BY_ZONE.put("brazil/denoronha", "br");
            COUNTRY_BY_ZONE.put("brazil/east", "br");
            COUNTRY_BY_ZONE.put("brazil/west", "br");

            COUNTRY_BY_ZONE.put("canada/atlantic", "ca");
            COUNTRY_BY_ZONE.put("canada/central", "ca");
            COUNTRY_BY_ZONE.put("canada/eastern", "ca");
            COUNTRY_BY_ZONE.put("canada/mountain", "ca");
            COUNTRY_BY_ZONE.put("canada/newfoundland", "ca");
            COUNTRY_BY_ZONE.put("canada/pacific", "ca");
            COUNTRY_BY_ZONE.put("canada/saskatchewan", "ca");
            COUNTRY_BY_ZONE.put("canada/yukon", "ca");

            COUNTRY_BY_ZONE.put("chile/continental", "cl");
            COUNTRY_BY_ZONE.put("chile/easterisland", "cl");

            COUNTRY_BY_ZONE.put("europe/amsterdam", "nl");
            COUNTRY_BY_ZONE.put("europe/andorra", "ad");
            COUNTRY_BY_ZONE.put("europe/astrakhan", "ru");
            COUNTRY_BY_ZONE.put("europe/athens", "gr");
            COUNTRY_BY_ZONE.put("europe/belfast", "gb");
            COUNTRY_BY_ZONE.put("europe/belgrade", "rs");
            COUNTRY_BY_ZONE.put("europe/berlin", "de");
            COUNTRY_BY_ZONE.put("europe/bratislava", "sk");
            COUNTRY_BY_ZONE.put("europe/brussels", "be");
            COUNTRY_BY_ZONE.put("europe/bucharest", "ro");
            COUNTRY_BY_ZONE.put("europe/budapest", "hu");
            COUNTRY_BY_ZONE.put("europe/busingen", "de");
            COUNTRY_BY_ZONE.put("europe/chisinau", "md");
            COUNTRY_BY_ZONE.put("europe/copenhagen", "dk");
            COUNTRY_BY_ZONE.put("europe/dublin", "ie");
            COUNTRY_BY_ZONE.put("europe/gibraltar", "gi");
            COUNTRY_BY_ZONE.put("europe/guernsey", "gg");
            COUNTRY_BY_ZONE.put("europe/helsinki", "fi");
            COUNTRY_BY_ZONE.put("europe/isle_of_man", "im");
            COUNTRY_BY_ZONE.put("europe/istanbul", "tr");
            COUNTRY_BY_ZONE.put("europe/jersey", "je");
            COUNTRY_BY_ZONE.put("europe/kaliningrad", "ru");
            COUNTRY_BY_ZONE.put("europe/kiev", "ua");
            COUNTRY_BY_ZONE.put("europe/kirov", "ru");
            COUNTRY_BY_ZONE.put("europe/kyiv", "ua");
            COUNTRY_BY_ZONE.put("europe/lisbon", "pt");
            COUNTRY_BY_ZONE.put("europe/ljubljana", "si");
            COUNTRY_BY_ZONE.put("europe/london", "gb");
            COUNTRY_BY_ZONE.put("europe/luxembourg", "lu");
            COUNTRY_BY_ZONE.put("europe/madrid", "es");
            COUNTRY_BY_ZONE.put("europe/malta", "mt");
            COUNTRY_BY_ZONE.put("europe/mariehamn", "ax");
            COUNTRY_BY_ZONE.put("europe/minsk", "by");
            COUNTRY_BY_ZONE.put("europe/monaco", "mc");
            COUNTRY_BY_ZONE.put("europe/moscow", "ru");
            COUNTRY_BY_ZONE.put("europe/nicosia", "cy");
            COUNTRY_BY_ZONE.put("europe/oslo", "no");
            COUNTRY_BY_ZONE.put("europe/paris", "fr");
            COUNTRY_BY_ZONE.put("europe/podgorica", "me");
            COUNTRY_BY_ZONE.put("europe/prague", "cz");
            COUNTRY_BY_ZONE.put("europe/riga", "lv");
            COUNTRY_BY_ZONE.put("europe/rome", "it");
            COUNTRY_BY_ZONE.put("europe/samara", "ru");
            COUNTRY_BY_ZONE.put("europe/san_marino", "sm");
            COUNTRY_BY_ZONE.put("europe/sarajevo", "ba");
            COUNTRY_BY_ZONE.put("europe/saratov", "ru");
            COUNTRY_BY_ZONE.put("europe/simferopol", "ru");
            COUNTRY_BY_ZONE.put("europe/skopje", "mk");
            COUNTRY_BY_ZONE.put("europe/sofia", "bg");
            COUNTRY_BY_ZONE.put("europe/stockholm", "se");
            COUNTRY_BY_ZONE.put("europe/tallinn", "ee");
            COUNTRY_BY_ZONE.put("europe/tirane", "al");
            COUNTRY_BY_ZONE.put("europe/tiraspol", "md");
            COUNTRY_BY_ZONE.put("europe/ulyanovsk", "ru");
            COUNTRY_BY_ZONE.put("europe/uzhgorod", "ua");
            COUNTRY_BY_ZONE.put("europe/vaduz", "li");
            COUNTRY_BY_ZONE.put("europe/vatican", "va");
            COUNTRY_BY_ZONE.put("europe/vienna", "at");
            COUNTRY_BY_ZONE.put("europe/vilnius", "lt");
            COUNTRY_BY_ZONE.put("europe/volgograd", "ru");
            COUNTRY_BY_ZONE.put("europe/warsaw", "pl");
            COUNTRY_BY_ZONE.put("europe/zagreb", "hr");
            COUNTRY_BY_ZONE.put("europe/zaporozhye", "ua");
            COUNTRY_BY_ZONE.put("europe/zurich", "ch");

            COUNTRY_BY_ZONE.put("indian/antananarivo", "mg");
            COUNTRY_BY_ZONE.put("indian/chagos", "io");
            COUNTRY_BY_ZONE.put("indian/christmas", "cx");
            COUNTRY_BY_ZONE.put("indian/cocos", "cc");
            COUNTRY_BY_ZONE.put("indian/comoro", "km");
            COUNTRY_BY_ZONE.put("indian/kerguelen", "tf");
            COUNTRY_BY_ZONE.put("indian/mahe", "sc");
            COUNTRY_BY_ZONE.put("indian/maldives", "mv");
            COUNTRY_BY_ZONE.put("indian/mauritius", "mu");
            COUNTRY_BY_ZONE.put("indian/mayotte", "yt");
            COUNTRY_BY_ZONE.put("indian/reunion", "re");

            COUNTRY_BY_ZONE.put("mexico/bajanorte", "mx");
            COUNTRY_BY_ZONE.put("mexico/bajasur", "mx");
            COUNTRY_BY_ZONE.put("mexico/general", "mx");

            COUNTRY_BY_ZONE.put("pacific/apia", "ws");
            COUNTRY_BY_ZONE.put("pacific/auckland", "nz");
            COUNTRY_BY_ZONE.put("pacific/bougainville", "pg");
            COUNTRY_BY_ZONE.put("pacific/chatham", "nz");
            COUNTRY_BY_ZONE.put("pacific/chuuk", "fm");
            // "pacific/easter" and "chile/easterisland" are separate keys that both give "cl". The
            // same holds for "pacific/galapagos", which gives "ec" even though it sits in the
            // Pacific group.
            COUNTRY_BY_ZONE.put("pacific/easter", "cl");
            COUNTRY_BY_ZONE.put("pacific/efate", "vu");
            COUNTRY_BY_ZONE.put("pacific/enderbury", "ki");
            COUNTRY_BY_ZONE.put("pacific/fakaofo", "tk");
            COUNTRY_BY_ZONE.put("pacific/fiji", "fj");
            COUNTRY_BY_ZONE.put("pacific/funafuti", "tv");
            COUNTRY_BY_ZONE.put("pacific/galapagos", "ec");
            COUNTRY_BY_ZONE.put("pacific/gambier", "pf");
            COUNTRY_BY_ZONE.put("pacific/guadalcanal", "sb");
            COUNTRY_BY_ZONE.put("pacific/guam", "gu");
            COUNTRY_BY_ZONE.put("pacific/honolulu", "us");
            COUNTRY_BY_ZONE.put("pacific/johnston", "um");
            // "pacific/enderbury", "pacific/kanton", "pacific/kiritimati" and "pacific/tarawa" all
            // give "ki". "pacific/chuuk", "pacific/truk", "pacific/pohnpei", "pacific/ponape",
            // "pacific/kosrae" and "pacific/yap" all give "fm".
            COUNTRY_BY_ZONE.put("pacific/kanton", "ki");
            COUNTRY_BY_ZONE.put("pacific/kiritimati", "ki");
            COUNTRY_BY_ZONE.put("pacific/kosrae", "fm");
            COUNTRY_BY_ZONE.put("pacific/kwajalein", "mh");
            COUNTRY_BY_ZONE.put("pacific/majuro", "mh");
            COUNTRY_BY_ZONE.put("pacific/marquesas", "pf");
            COUNTRY_BY_ZONE.put("pacific/midway", "um");
            COUNTRY_BY_ZONE.put("pacific/nauru", "nr");
            COUNTRY_BY_ZONE.put("pacific/niue", "nu");
            COUNTRY_BY_ZONE.put("pacific/norfolk", "nf");
            COUNTRY_BY_ZONE.put("pacific/noumea", "nc");
            COUNTRY_BY_ZONE.put("pacific/pago_pago", "as");
            COUNTRY_BY_ZONE.put("pacific/palau", "pw");
            COUNTRY_BY_ZONE.put("pacific/pitcairn", "pn");
            COUNTRY_BY_ZONE.put("pacific/pohnpei", "fm");
            COUNTRY_BY_ZONE.put("pacific/ponape", "fm");
            COUNTRY_BY_ZONE.put("pacific/port_moresby", "pg");
            COUNTRY_BY_ZONE.put("pacific/rarotonga", "ck");
            COUNTRY_BY_ZONE.put("pacific/saipan", "mp");
            COUNTRY_BY_ZONE.put("pacific/samoa", "as");
            COUNTRY_BY_ZONE.put("pacific/tahiti", "pf");
            COUNTRY_BY_ZONE.put("pacific/tarawa", "ki");
            COUNTRY_BY_ZONE.put("pacific/tongatapu", "to");
            COUNTRY_BY_ZONE.put("pacific/truk", "fm");
            COUNTRY_BY_ZONE.put("pacific/wake", "um");
            COUNTRY_BY_ZONE.put("pacific/wallis", "wf");
            COUNTRY_BY_ZONE.put("pacific/yap", "fm");

            // Every key in this group gives "us" except "us/samoa", so a lookup cannot assume that
            // the code matches the "us/" prefix.
            COUNTRY_BY_ZONE.put("us/alaska", "us");
            COUNTRY_BY_ZONE.put("us/aleutian", "us");
            COUNTRY_BY_ZONE.put("us/arizona", "us");
            COUNTRY_BY_ZONE.put("us/central", "us");
            COUNTRY_BY_ZONE.put("us/east-indiana", "us");
            COUNTRY_BY_ZONE.put("us/eastern", "us");
            COUNTRY_BY_ZONE.put("us/hawaii", "us");
            COUNTRY_BY_ZONE.put("us/indiana-starke", "us");
            COUNTRY_BY_ZONE.put("us/michigan", "us");
            COUNTRY_BY_ZONE.put("us/mountain", "us");
            COUNTRY_BY_ZONE.put("us/pacific", "us");
            COUNTRY_BY_ZONE.put("us/samoa", "as");
        }
        // The key is lower-cased before the lookup because every key in the table is lower case,
        // so "Europe/Berlin" becomes "europe/berlin" and yields "de". Only the case is changed:
        // leading or trailing spaces, a different separator or a partial id such as
        // "argentina/salta" without its "america/" prefix find no entry. An id that is not in the
        // table, including zones with no country such as "UTC", gives a null lookup, and that null
        // is passed to normalizeCountry unchanged. A null zoneId throws NullPointerException at
        // toLowerCase, after the table has been filled.
        return normalizeCountry(COUNTRY_BY_ZONE.get(zoneId.toLowerCase()));
    }


    /**
     * Filled lazily by getExtensionForMimeType rather than in a static initializer. Because the
     * field is public and mutable, an entry added from elsewhere before the first lookup leaves
     * the map non-empty, and the built-in table below is then never loaded.
     */
    public static final Map<String, String> MIME_TO_EXTENSION = new HashMap<>();


    /**
     * Returns the extension with its leading dot, for example "video/mp4" gives ".mp4". Returns ""
     * for an input that isNullOrEmpty rejects and for any type not in the table, so callers can
     * append the result without a null check. The table is loaded on the first call even when that
     * call passes null, because the fill comes before the input check.
     */
    public static String getExtensionForMimeType(String mimeType) {


        // fill the mime to extension map on first use
        if (MIME_TO_EXTENSION.size() == 0) {
            // This block runs only while the map is empty, so it loads once per process unless the
            // map is cleared. Keys are exact strings. If a key is put twice, HashMap.put keeps the
            // later value, so appending a duplicate here silently overrides the earlier entry.
            MIME_TO_EXTENSION.put("text/vtt", ".vtt");
            MIME_TO_EXTENSION.put("text/srt", ".srt");
            MIME_TO_EXTENSION.put("application/ttml+xml", ".ttml");
            MIME_TO_EXTENSION.put("application/x-subrip", ".srt");
            MIME_TO_EXTENSION.put("image/vnd.dvb.subtitle", ".sub");
            MIME_TO_EXTENSION.put("text/vnd.dvb.subtitle", ".sub");
            MIME_TO_EXTENSION.put("application/x-subtitle", ".srt");
            // Several distinct subtitle formats (SAMI, TMPlayer, MPL2, DKS, QTtext, LRC) are all
            // given ".srt" here. Only the file name changes; this method does not convert any
            // content.
            MIME_TO_EXTENSION.put("application/x-subtitle-sami", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-tmplayer", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-mpl2", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-dks", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-qttext", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-lrc", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-vtt", ".vtt");
            MIME_TO_EXTENSION.put("application/x-ssa", ".ssa");
            MIME_TO_EXTENSION.put("application/x-ass", ".ass");

            MIME_TO_EXTENSION.put("video/x-matroska", ".mkv");
            MIME_TO_EXTENSION.put("text/h323", ".323");

            MIME_TO_EXTENSION.put("video/3gpp2", ".3gp2");
            MIME_TO_EXTENSION.put("video/3gpp", ".3gpp");
            MIME_TO_EXTENSION.put("application/x-7z-compressed", ".7z");
            MIME_TO_EXTENSION.put("audio/audible", ".aa");
            MIME_TO_EXTENSION.put("audio/aac", ".aac");
            // ".ts" is reached from four keys: these two, plus "video/vnd.dlna.mpeg-tts" and
            // "application/octet-stream-ts" further down. Removing one of them leaves the others
            // working.
            MIME_TO_EXTENSION.put("audio/mp2t", ".ts");
            MIME_TO_EXTENSION.put("video/mp2t", ".ts");
            MIME_TO_EXTENSION.put("audio/vnd.audible.aax", ".aax");
            MIME_TO_EXTENSION.put("audio/ac3", ".ac3");
            MIME_TO_EXTENSION.put("application/msaccess.addin", ".accda");
            MIME_TO_EXTENSION.put("application/msaccess", ".accdb");
            MIME_TO_EXTENSION.put("application/msaccess.cab", ".accdc");
            MIME_TO_EXTENSION.put("application/msaccess.runtime", ".accdr");
            MIME_TO_EXTENSION.put("application/msaccess.webapplication", ".accdw");
            MIME_TO_EXTENSION.put("application/msaccess.ftemplate", ".accft");
            MIME_TO_EXTENSION.put("application/internet-property-stream", ".acx");
            MIME_TO_EXTENSION.put("application/x-bridge-url", ".adobebridge");
            MIME_TO_EXTENSION.put("audio/vnd.dlna.adts", ".adt");
            MIME_TO_EXTENSION.put("audio/aiff", ".aif");
            MIME_TO_EXTENSION.put("application/vnd.adobe.air-application-installer-package+zip", ".air");
            MIME_TO_EXTENSION.put("application/mpeg", ".amc");
            MIME_TO_EXTENSION.put("application/annodex", ".anx");
            MIME_TO_EXTENSION.put("application/vnd.android.package-archive", ".apk");
            MIME_TO_EXTENSION.put("application/xapk-package-archive", ".xapk");
            MIME_TO_EXTENSION.put("application/vnd.apkm", ".apkm");
            MIME_TO_EXTENSION.put("application/x-ms-application", ".application");
            MIME_TO_EXTENSION.put("image/x-jg", ".art");


            MIME_TO_EXTENSION.put("video/x-ms-asf", ".asf");
            MIME_TO_EXTENSION.put("text/plain", ".txt");
            MIME_TO_EXTENSION.put("application/atom+xml", ".atom");
            MIME_TO_EXTENSION.put("audio/basic", ".au");
            MIME_TO_EXTENSION.put("video/x-msvideo", ".avi");
            MIME_TO_EXTENSION.put("audio/annodex", ".axa");
            MIME_TO_EXTENSION.put("application/olescript", ".axs");
            MIME_TO_EXTENSION.put("video/annodex", ".axv");
            MIME_TO_EXTENSION.put("application/x-bcpio", ".bcpio");
            MIME_TO_EXTENSION.put("image/bmp", ".bmp");
            MIME_TO_EXTENSION.put("audio/x-caf", ".caf");
            MIME_TO_EXTENSION.put("application/vnd.ms-office.calx", ".calx");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.seccat", ".cat");
            MIME_TO_EXTENSION.put("application/x-cdf", ".cdf");

            MIME_TO_EXTENSION.put("application/x-java-applet", ".class");
            MIME_TO_EXTENSION.put("application/x-msclip", ".clp");
            MIME_TO_EXTENSION.put("image/x-cmx", ".cmx");
            MIME_TO_EXTENSION.put("image/cis-cod", ".cod");
            MIME_TO_EXTENSION.put("text/x-ms-contact", ".contact");
            MIME_TO_EXTENSION.put("application/x-cpio", ".cpio");
            MIME_TO_EXTENSION.put("application/x-mscardfile", ".crd");
            MIME_TO_EXTENSION.put("application/pkix-crl", ".crl");
            MIME_TO_EXTENSION.put("application/x-x509-ca-cert", ".crt");
            MIME_TO_EXTENSION.put("application/x-csh", ".csh");
            MIME_TO_EXTENSION.put("text/css", ".css");
            MIME_TO_EXTENSION.put("text/csv", ".csv");




            MIME_TO_EXTENSION.put("text/xml", ".xml");
            MIME_TO_EXTENSION.put("video/divx", ".divx");
            MIME_TO_EXTENSION.put("application/x-msdownload", ".dll");
            MIME_TO_EXTENSION.put("text/dlm", ".dlm");
            MIME_TO_EXTENSION.put("application/msword", ".doc");
            MIME_TO_EXTENSION.put("application/vnd.ms-word.document.macroEnabled.12", ".docm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
            MIME_TO_EXTENSION.put("application/vnd.ms-word.template.macroEnabled.12", ".dotm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", ".dotx");
            MIME_TO_EXTENSION.put("video/x-dv", ".dv");
            MIME_TO_EXTENSION.put("application/x-dvi", ".dvi");
            MIME_TO_EXTENSION.put("drawing/x-dwf", ".dwf");
            MIME_TO_EXTENSION.put("application/x-director", ".dxr");
            MIME_TO_EXTENSION.put("application/vnd.ms-fontobject", ".eot");
            MIME_TO_EXTENSION.put("application/etl", ".etl");
            MIME_TO_EXTENSION.put("text/x-setext", ".etx");
            MIME_TO_EXTENSION.put("application/envoy", ".evy");
            MIME_TO_EXTENSION.put("application/vnd.fdf", ".fdf");
            MIME_TO_EXTENSION.put("application/fractals", ".fif");
            MIME_TO_EXTENSION.put("audio/flac", ".flac");
            MIME_TO_EXTENSION.put("video/x-flv", ".flv");
            MIME_TO_EXTENSION.put("application/fsharp-script", ".fsx");
            MIME_TO_EXTENSION.put("image/gif", ".gif");
            MIME_TO_EXTENSION.put("application/gpx+xml", ".gpx");
            MIME_TO_EXTENSION.put("text/x-ms-group", ".group");
            MIME_TO_EXTENSION.put("audio/x-gsm", ".gsm");
            MIME_TO_EXTENSION.put("application/x-gtar", ".gtar");
            MIME_TO_EXTENSION.put("application/x-gzip", ".gz");
            MIME_TO_EXTENSION.put("application/x-hdf", ".hdf");
            MIME_TO_EXTENSION.put("text/x-hdml", ".hdml");
            MIME_TO_EXTENSION.put("application/x-oleobject", ".hhc");
            MIME_TO_EXTENSION.put("application/winhlp", ".hlp");
            MIME_TO_EXTENSION.put("application/mac-binhex40", ".hqx");
            MIME_TO_EXTENSION.put("application/hta", ".hta");
            MIME_TO_EXTENSION.put("text/x-component", ".htc");
            MIME_TO_EXTENSION.put("text/html", ".html");
            MIME_TO_EXTENSION.put("text/webviewhtml", ".htt");
            MIME_TO_EXTENSION.put("image/x-icon", ".ico");
            MIME_TO_EXTENSION.put("image/ief", ".ief");
            MIME_TO_EXTENSION.put("application/x-iphone", ".iii");
            MIME_TO_EXTENSION.put("application/x-internet-signup", ".ins");
            MIME_TO_EXTENSION.put("application/x-itunes-ipa", ".ipa");
            MIME_TO_EXTENSION.put("application/x-itunes-ipg", ".ipg");
            MIME_TO_EXTENSION.put("application/x-itunes-ipsw", ".ipsw");
            MIME_TO_EXTENSION.put("text/x-ms-iqy", ".iqy");
            MIME_TO_EXTENSION.put("application/x-itunes-ite", ".ite");
            MIME_TO_EXTENSION.put("application/x-itunes-itlp", ".itlp");
            MIME_TO_EXTENSION.put("application/x-itunes-itms", ".itms");
            MIME_TO_EXTENSION.put("application/x-itunes-itpc", ".itpc");
            MIME_TO_EXTENSION.put("video/x-ivf", ".ivf");
            MIME_TO_EXTENSION.put("application/java-archive", ".jar");
            MIME_TO_EXTENSION.put("application/liquidmotion", ".jck");
            MIME_TO_EXTENSION.put("image/pjpeg", ".jfif");
            MIME_TO_EXTENSION.put("application/x-java-jnlp-file", ".jnlp");
            MIME_TO_EXTENSION.put("image/jpeg", ".jpg");
            MIME_TO_EXTENSION.put("application/javascript", ".js");
            MIME_TO_EXTENSION.put("text/javascript", ".js");
            MIME_TO_EXTENSION.put("application/json", ".json");
            MIME_TO_EXTENSION.put("text/jscript", ".jsx");
            MIME_TO_EXTENSION.put("application/x-latex", ".latex");
            MIME_TO_EXTENSION.put("application/windows-library+xml", ".library-ms");
            MIME_TO_EXTENSION.put("application/x-ms-reader", ".lit");
            MIME_TO_EXTENSION.put("video/x-la-asf", ".lsf");
            // Eight different spellings all map to ".m3u8", so a playlist is named the same way
            // whichever of them a server sends. Any new alias must be added as its own key,
            // because there is no prefix or pattern matching.
            MIME_TO_EXTENSION.put("application/mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("application/x-mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("audio/mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("video/x-mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("audio/x-mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("application/vnd.apple.mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("application/octet-stream-m3u8", ".m3u8");
            MIME_TO_EXTENSION.put("application/vnd.apple.mpegurl.audio", ".m3u8");

            // Five manifest type spellings all map to ".mpd", following the same many-to-one
            // pattern as the ".m3u8" group.
            MIME_TO_EXTENSION.put("application/dash+xml", ".mpd");
            MIME_TO_EXTENSION.put("video/vnd.mpeg.dash.mpd", ".mpd");
            MIME_TO_EXTENSION.put("audio/vnd.mpeg.dash.mpd", ".mpd");
            MIME_TO_EXTENSION.put("video/vnd.3gpp.mpd", ".mpd");
            MIME_TO_EXTENSION.put("audio/vnd.3gpp.mpd", ".mpd");


            MIME_TO_EXTENSION.put("audio/m4a", ".m4a");
            MIME_TO_EXTENSION.put("audio/x-m4a", ".m4a");
            MIME_TO_EXTENSION.put("audio/m4b", ".m4b");
            MIME_TO_EXTENSION.put("audio/m4p", ".m4p");
            MIME_TO_EXTENSION.put("audio/x-m4r", ".m4r");
            MIME_TO_EXTENSION.put("video/x-m4v", ".m4v");
            MIME_TO_EXTENSION.put("video/m4v", ".m4v");
            MIME_TO_EXTENSION.put("application/x-troff-man", ".man");
            MIME_TO_EXTENSION.put("application/x-ms-manifest", ".manifest");
            MIME_TO_EXTENSION.put("application/x-msaccess", ".mdb");
            MIME_TO_EXTENSION.put("application/x-troff-me", ".me");
            MIME_TO_EXTENSION.put("message/rfc822", ".mht");
            MIME_TO_EXTENSION.put("audio/mid", ".midi");
            MIME_TO_EXTENSION.put("application/x-smaf", ".mmf");
            MIME_TO_EXTENSION.put("application/x-msmoney", ".mny");
            MIME_TO_EXTENSION.put("video/quicktime", ".mov");
            MIME_TO_EXTENSION.put("video/x-sgi-movie", ".movie");
            MIME_TO_EXTENSION.put("audio/mpeg", ".mp3");
            MIME_TO_EXTENSION.put("video/mp4", ".mp4");
            MIME_TO_EXTENSION.put("video/mpeg", ".mpeg");
            MIME_TO_EXTENSION.put("application/vnd.ms-mediapackage", ".mpf");
            MIME_TO_EXTENSION.put("application/vnd.ms-project", ".mpp");
            MIME_TO_EXTENSION.put("application/x-troff-ms", ".ms");
            MIME_TO_EXTENSION.put("application/x-msmediaview", ".mvb");
            MIME_TO_EXTENSION.put("application/x-miva-compiled", ".mvc");
            MIME_TO_EXTENSION.put("application/x-mmxp", ".mxp");
            MIME_TO_EXTENSION.put("application/x-netcdf", ".nc");
            MIME_TO_EXTENSION.put("application/oda", ".oda");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.database", ".odb");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.chart", ".odc");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.formula", ".odf");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.graphics", ".odg");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.image", ".odi");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text-master", ".odm");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.presentation", ".odp");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.spreadsheet", ".ods");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text", ".odt");
            MIME_TO_EXTENSION.put("audio/ogg", ".ogg");
            MIME_TO_EXTENSION.put("video/ogg", ".ogv");
            MIME_TO_EXTENSION.put("application/ogg", ".ogx");
            MIME_TO_EXTENSION.put("application/onenote", ".one");
            MIME_TO_EXTENSION.put("application/opensearchdescription+xml", ".osdx");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.graphics-template", ".otg");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text-web", ".oth");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.presentation-template", ".otp");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.spreadsheet-template", ".ots");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text-template", ".ott");
            MIME_TO_EXTENSION.put("application/vnd.openofficeorg.extension", ".oxt");
            MIME_TO_EXTENSION.put("application/pkcs10", ".p10");
            MIME_TO_EXTENSION.put("application/x-pkcs7-certificates", ".p7b");
            MIME_TO_EXTENSION.put("application/pkcs7-mime", ".p7m");
            MIME_TO_EXTENSION.put("application/x-pkcs7-certreqresp", ".p7r");
            MIME_TO_EXTENSION.put("application/pkcs7-signature", ".p7s");
            MIME_TO_EXTENSION.put("image/x-portable-bitmap", ".pbm");
            MIME_TO_EXTENSION.put("application/x-podcast", ".pcast");
            MIME_TO_EXTENSION.put("application/pdf", ".pdf");
            MIME_TO_EXTENSION.put("application/x-pkcs12", ".pfx");
            MIME_TO_EXTENSION.put("image/x-portable-graymap", ".pgm");
            MIME_TO_EXTENSION.put("image/pict", ".pict");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.pko", ".pko");
            MIME_TO_EXTENSION.put("audio/scpls", ".pls");
            MIME_TO_EXTENSION.put("application/x-perfmon", ".pma");
            MIME_TO_EXTENSION.put("image/png", ".png");
            MIME_TO_EXTENSION.put("image/x-portable-anymap", ".pnm");
            MIME_TO_EXTENSION.put("image/x-macpaint", ".pnt");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.template.macroEnabled.12", ".potm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.template", ".potx");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.addin.macroEnabled.12", ".ppam");
            MIME_TO_EXTENSION.put("image/x-portable-pixmap", ".ppm");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", ".ppsm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", ".ppsx");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint", ".ppt");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", ".pptm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");
            MIME_TO_EXTENSION.put("application/pics-rules", ".prf");
            MIME_TO_EXTENSION.put("application/postscript", ".ps");
            // Keys are case-sensitive. This one only matches the exact capitalization
            // "application/PowerShell"; "application/powershell" returns "".
            MIME_TO_EXTENSION.put("application/PowerShell", ".psc1");
            MIME_TO_EXTENSION.put("application/x-mspublisher", ".pub");
            MIME_TO_EXTENSION.put("text/x-html-insertion", ".qht");
            MIME_TO_EXTENSION.put("image/x-quicktime", ".qti");
            MIME_TO_EXTENSION.put("application/x-quicktimeplayer", ".qtl");
            MIME_TO_EXTENSION.put("audio/x-pn-realaudio", ".ram");
            MIME_TO_EXTENSION.put("application/x-rar-compressed", ".rar");
            MIME_TO_EXTENSION.put("image/x-cmu-raster", ".ras");
            MIME_TO_EXTENSION.put("application/rat-file", ".rat");
            MIME_TO_EXTENSION.put("image/vnd.rn-realflash", ".rf");
            MIME_TO_EXTENSION.put("image/x-rgb", ".rgb");
            MIME_TO_EXTENSION.put("application/vnd.rn-realmedia", ".rm");
            MIME_TO_EXTENSION.put("application/vnd.rn-rn_music_package", ".rmp");
            MIME_TO_EXTENSION.put("application/x-troff", ".roff");
            MIME_TO_EXTENSION.put("audio/x-pn-realaudio-plugin", ".rpm");
            MIME_TO_EXTENSION.put("text/x-ms-rqy", ".rqy");
            MIME_TO_EXTENSION.put("application/rtf", ".rtf");
            MIME_TO_EXTENSION.put("text/richtext", ".rtx");
            MIME_TO_EXTENSION.put("application/x-safari-safariextz", ".safariextz");
            MIME_TO_EXTENSION.put("application/x-msschedule", ".scd");
            MIME_TO_EXTENSION.put("text/scriptlet", ".sct");
            MIME_TO_EXTENSION.put("audio/x-sd2", ".sd2");
            MIME_TO_EXTENSION.put("application/sdp", ".sdp");
            MIME_TO_EXTENSION.put("application/windows-search-connector+xml", ".searchconnector-ms");
            MIME_TO_EXTENSION.put("application/set-payment-initiation", ".setpay");
            MIME_TO_EXTENSION.put("application/set-registration-initiation", ".setreg");
            MIME_TO_EXTENSION.put("application/x-sgimb", ".sgimb");
            MIME_TO_EXTENSION.put("text/sgml", ".sgml");
            MIME_TO_EXTENSION.put("application/x-sh", ".sh");
            MIME_TO_EXTENSION.put("application/x-shar", ".shar");
            MIME_TO_EXTENSION.put("application/x-stuffit", ".sit");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.slide.macroEnabled.12", ".sldm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.slide", ".sldx");
            MIME_TO_EXTENSION.put("application/x-ms-license", ".slupkg-ms");
            MIME_TO_EXTENSION.put("audio/x-smd", ".smd");
            MIME_TO_EXTENSION.put("application/futuresplash", ".spl");
            MIME_TO_EXTENSION.put("application/x-wais-source", ".src");
            MIME_TO_EXTENSION.put("application/streamingmedia", ".ssm");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.certstore", ".sst");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.stl", ".stl");
            MIME_TO_EXTENSION.put("application/x-sv4cpio", ".sv4cpio");
            MIME_TO_EXTENSION.put("application/x-sv4crc", ".sv4crc");
            MIME_TO_EXTENSION.put("image/svg+xml", ".svg");
            MIME_TO_EXTENSION.put("application/x-shockwave-flash", ".swf");
            MIME_TO_EXTENSION.put("application/step", ".step");
            MIME_TO_EXTENSION.put("application/x-tar", ".tar");
            MIME_TO_EXTENSION.put("application/x-tcl", ".tcl");
            MIME_TO_EXTENSION.put("application/x-tex", ".tex");
            MIME_TO_EXTENSION.put("application/x-texinfo", ".texi");
            MIME_TO_EXTENSION.put("application/x-compressed", ".tgz");
            MIME_TO_EXTENSION.put("application/vnd.ms-officetheme", ".thmx");
            MIME_TO_EXTENSION.put("image/tiff", ".tiff");
            MIME_TO_EXTENSION.put("application/x-msterminal", ".trm");
            MIME_TO_EXTENSION.put("video/vnd.dlna.mpeg-tts", ".ts");
            // Matched as a literal string like every other key. Nothing here strips the "-ts"
            // suffix or falls back to a generic "application/octet-stream" entry, and the table
            // has no such entry.
            MIME_TO_EXTENSION.put("application/octet-stream-ts", ".ts");

            MIME_TO_EXTENSION.put("text/tab-separated-values", ".tsv");
            MIME_TO_EXTENSION.put("application/font-sfnt", ".ttf");
            MIME_TO_EXTENSION.put("text/iuls", ".uls");
            MIME_TO_EXTENSION.put("application/x-ustar", ".ustar");
            MIME_TO_EXTENSION.put("text/vbscript", ".vbs");
            MIME_TO_EXTENSION.put("text/x-vcard", ".vcf");
            MIME_TO_EXTENSION.put("application/vnd.ms-visio.viewer", ".vdx");
            MIME_TO_EXTENSION.put("application/vnd.visio", ".vsd");
            MIME_TO_EXTENSION.put("application/ms-vsi", ".vsi");
            MIME_TO_EXTENSION.put("application/vsix", ".vsix");
            MIME_TO_EXTENSION.put("application/x-ms-vsto", ".vsto");
            MIME_TO_EXTENSION.put("audio/wav", ".wav");
            MIME_TO_EXTENSION.put("audio/x-ms-wax", ".wax");
            MIME_TO_EXTENSION.put("image/vnd.wap.wbmp", ".wbmp");
            MIME_TO_EXTENSION.put("image/vnd.ms-photo", ".wdp");
            MIME_TO_EXTENSION.put("application/x-safari-webarchive", ".webarchive");
            MIME_TO_EXTENSION.put("video/webm", ".webm");
            MIME_TO_EXTENSION.put("audio/webm", ".webm");
            MIME_TO_EXTENSION.put("image/webp", ".webp");
            MIME_TO_EXTENSION.put("application/vnd.ms-works", ".wks");
            MIME_TO_EXTENSION.put("application/wlmoviemaker", ".wlmp");
            MIME_TO_EXTENSION.put("application/x-wlpg-detect", ".wlpginstall");
            MIME_TO_EXTENSION.put("application/x-wlpg3-detect", ".wlpginstall3");
            MIME_TO_EXTENSION.put("video/x-ms-wm", ".wm");
            MIME_TO_EXTENSION.put("audio/x-ms-wma", ".wma");
            MIME_TO_EXTENSION.put("application/x-ms-wmd", ".wmd");
            MIME_TO_EXTENSION.put("application/x-msmetafile", ".wmf");
            MIME_TO_EXTENSION.put("text/vnd.wap.wml", ".wml");
            MIME_TO_EXTENSION.put("application/vnd.wap.wmlc", ".wmlc");
            MIME_TO_EXTENSION.put("text/vnd.wap.wmlscript", ".wmls");
            MIME_TO_EXTENSION.put("application/vnd.wap.wmlscriptc", ".wmlsc");
            MIME_TO_EXTENSION.put("video/x-ms-wmp", ".wmp");
            MIME_TO_EXTENSION.put("video/x-ms-wmv", ".wmv");
            MIME_TO_EXTENSION.put("video/x-ms-wmx", ".wmx");
            MIME_TO_EXTENSION.put("application/x-ms-wmz", ".wmz");
            MIME_TO_EXTENSION.put("application/font-woff", ".woff");


            MIME_TO_EXTENSION.put("application/vnd.ms-wpl", ".wpl");
            MIME_TO_EXTENSION.put("application/x-mswrite", ".wri");
            MIME_TO_EXTENSION.put("x-world/x-vrml", ".wrl");
            MIME_TO_EXTENSION.put("video/x-ms-wvx", ".wvx");
            MIME_TO_EXTENSION.put("application/directx", ".x");
            MIME_TO_EXTENSION.put("application/xaml+xml", ".xaml");
            MIME_TO_EXTENSION.put("application/x-silverlight-app", ".xap");
            MIME_TO_EXTENSION.put("application/x-ms-xbap", ".xbap");
            MIME_TO_EXTENSION.put("image/x-xbitmap", ".xbm");
            MIME_TO_EXTENSION.put("application/xhtml+xml", ".xhtml");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel", ".xls");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.addin.macroEnabled.12", ".xlam");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", ".xlsb");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.sheet.macroEnabled.12", ".xlsm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.template.macroEnabled.12", ".xltm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", ".xltx");
            MIME_TO_EXTENSION.put("image/x-xpixmap", ".xpm");
            MIME_TO_EXTENSION.put("application/vnd.ms-xpsdocument", ".xps");
            MIME_TO_EXTENSION.put("application/xspf+xml", ".xspf");
            MIME_TO_EXTENSION.put("image/x-xwindowdump", ".xwd");
            MIME_TO_EXTENSION.put("application/x-compress", ".z");
            MIME_TO_EXTENSION.put("application/zip", ".zip");

            MIME_TO_EXTENSION.put("application/x-bittorrent", ".torrent");

            // These aliases reuse the extensions of the canonical entries above. For example,
            // "audio/aacp" and "audio/aac" both give ".aac", and "audio/mp3", "audio/mpeg3",
            // "audio/x-mpeg" and "audio/mpeg" all give ".mp3".
            MIME_TO_EXTENSION.put("audio/aacp", ".aac");
            MIME_TO_EXTENSION.put("audio/mp4", ".m4a");
            MIME_TO_EXTENSION.put("audio/mp4a-latm", ".m4a");
            MIME_TO_EXTENSION.put("audio/mp3", ".mp3");
            MIME_TO_EXTENSION.put("audio/mpeg3", ".mp3");
            MIME_TO_EXTENSION.put("audio/x-mpeg", ".mp3");

            MIME_TO_EXTENSION.put("audio/vnd.rn-realaudio", ".ra");


            // More video aliases. The ".flv" extension alone is reached from seven different keys
            // across the table.
            MIME_TO_EXTENSION.put("video/x-ms-video", ".avi");
            MIME_TO_EXTENSION.put("video/vnd.divx", ".divx");
            MIME_TO_EXTENSION.put("video/f4v", ".f4v");
            MIME_TO_EXTENSION.put("video/x-f4v", ".f4v");
            MIME_TO_EXTENSION.put("video/flv", ".flv");
            MIME_TO_EXTENSION.put("video/flash", ".flv");
            MIME_TO_EXTENSION.put("application/flash-video", ".flv");
            MIME_TO_EXTENSION.put("video/x-ms-flv", ".flv");
            MIME_TO_EXTENSION.put("video/x-flash-video", ".flv");
            MIME_TO_EXTENSION.put("video/vnd.objectvideo", ".mp4");


            MIME_TO_EXTENSION.put("video/nsv", ".nsv"); // Nullsoft Streaming Video
            MIME_TO_EXTENSION.put("video/vnd.rn-realvideo", ".rv"); // RealVideo
            MIME_TO_EXTENSION.put("video/x-ms-wma", ".wma");
        }

        // This check comes after the fill, so even a rejected input leaves the table loaded for
        // later calls.
        if (isNullOrEmpty(mimeType)) {
            return "";
        }

        // The lookup is an exact match with no trimming, lower-casing or parameter stripping. For
        // example, "video/mp4" gives ".mp4", but "Video/MP4" or "video/mp4; codecs=avc1" fall
        // through to "". Callers must pass the bare, correctly cased type.
        if (MIME_TO_EXTENSION.containsKey(mimeType)) {
            return MIME_TO_EXTENSION.get(mimeType);
        }

        // Unknown types give "" rather than null. A file named from the result then simply has no
        // extension.
        return "";
    }


    /**
     * Returns a StorageFile built from the two values of info, or null. The result is null when
     * either value fails isNullOrEmpty, and also when anything in the try block throws, including
     * the NullPointerException raised when info itself is null. Every caller must handle a null
     * result.
     */
    public static StorageFile createStorageFile(Context context, DownloadInfo info) {
        try {
            // Both values must pass isNullOrEmpty before construction. Each getter is called
            // twice, once for the check and once for the constructor, so the values used are
            // whatever the second calls return.
            if(!DownloadUtils.isNullOrEmpty(info.getFolder()) && !DownloadUtils.isNullOrEmpty(info.getFileName())) {
                // Argument order follows the StorageFile constructor: info.getFolder() first, then
                // info.getFileName(). Swapping them would still compile, since both pass the same check.
                return new StorageFile(info.getFolder(), info.getFileName());
            }
        }
        catch (Exception ex) {
            // ignored: fall through and return null
        }
        // Reached both on a failed check and after a swallowed exception. The two cases look the
        // same to the caller, and the exception is neither logged nor rethrown.
        return null;
    }
}
