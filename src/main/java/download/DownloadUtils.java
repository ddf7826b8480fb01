package download;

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
	public static FlagHolder flags;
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
}
