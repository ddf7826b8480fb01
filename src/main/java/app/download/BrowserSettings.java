/*
 * Holds the application's settings as public mutable fields, with defaults set where they are
 * declared and replaced from stored preferences when an instance is built. The constructor runs
 * initDefaults, which calls load with the store returned by DbUtils2.getSettings. load reads each
 * key with a fallback, applies the night mode chosen by theme, and initDefaults then marks the
 * instance initialized. loadSettings(Context) is a second loader: it builds a ParamMap from
 * database entries and fills a partly different set of fields. Most setters assign a field and,
 * when their trailing boolean is true, write the same value under a preference key for a later
 * load to read back. Per-site queries look up a WebsiteSettingsInfo for the URL and use its value
 * when it is an explicit 1 or 0, otherwise a global field.
 */
package app.download;

import android.content.Context;
import com.aspsine.multithreaddownload.core.DownloadType;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import java.util.ArrayList;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import com.aspsine.multithreaddownload.StringPair;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import android.view.View;
import android.view.ViewParent;
import java.util.concurrent.atomic.AtomicBoolean;
import android.content.Intent;
import android.view.Gravity;
import java.util.Arrays;
import java.util.Collection;

/**
 * One instance carries download, browser, torrent, notification and theme settings together.
 * Several preferences are held twice under different field names, for example
 * bookmarkShowFoldersFirst and showFoldersFirst. Which copy is filled depends on the loader that
 * ran: load(Context, PreferenceStore2) or loadSettings(Context).
 */
public class BrowserSettings {

	/**
	 * Stored by name() under "suggestions_choice" or "suggestions_choice_inc", and read back with
	 * valueOf. On load, an empty stored name or a name that matches no constant becomes
	 * SUGGESTION_NONE, so an unknown value from an older store does not abort loading.
	 */
	public enum SuggestionEngine {
		SUGGESTION_GOOGLE, SUGGESTION_DUCK, SUGGESTION_BAIDU, SUGGESTION_YAHOO, SUGGESTION_YAHOO_JAPAN, SUGGESTION_AOL, SUGGESTION_BRAVE, SUGGESTION_NONE
	}

	public boolean lowPowerMode;
	public long lastUpdateTime;
	public long lastSyncTime;
	public boolean adsEnabled;

    /**
     * Starts at 20 and is changed by setThreadCount, which persists it under "gb_num_thread". load
     * reads that key into gbNumThread, not into this field, so after a fresh load this field still
     * holds 20 unless setThreadCount runs again.
     */
    public int threadCount = 20;
	public boolean sandboxEnabled;
	public boolean smoothScroll;
	public boolean smartSearchEnabled;
	public int startPage;
    /**
     * Plain in-memory value: setFontSize assigns it without writing a preference, and getFontSize
     * returns it.
     */
    public int fontSize = 0;
	public int maxConnections;
	public boolean keyboardSupport;

    public int maxRetries = 0;
	public boolean pendingUpdate;
	public boolean swipeSupport;
	public boolean bookmarkSync;
	public boolean diskCacheEnabled;
	public boolean fastScroll;
	public String homePage;
	public String suggestionUrl;
	public String extraUrls;
	public boolean safeBrowsing;
	public boolean readerMode;
	public String shortUrl;
	public boolean scrollMemory;
	public long cacheTimeout;
	public long lastSearchTime;
	public boolean batterySaver;
	public int tileHeight;
	public boolean blockThirdParty;
	public String downloadLocation;
	public String userName;
	public int viewportWidth;
    /**
     * Starts at -1 and changes only through setLastTabIndex, which does not persist it, so a new
     * instance begins again at -1.
     */
    public int lastTabIndex = -1;
	public int maxPages;
	public String proxyHost;
    public int historyLimit = 0;
	public boolean videoFullscreen;
	public boolean disablePopups;
	public boolean webRtcEnabled;
	public ProxyInfo proxyInfo;
	public int tileSpacing;
	public String proxyUser;
	public int fontScale;
	public boolean pendingSync;
	public String languageCode;
	public String extraInfo;
	public int paddingSize;
	public boolean pluginsEnabled;
	public int retries;
	public int minFontSize;
	public int maxFontSize;
	public boolean contentSecurity;
	public boolean smoothFonts;
	public int dialogTheme;
	public boolean tabRestore;
	public boolean debugMode;
	public boolean adBlock;
	public boolean scriptsEnabled;
	public int maxFileNameChars;
	public int readTimeout;

    /**
     * load and loadSettings both replace the 0 default by parsing "idm_pref_retry_count", whose
     * own default is the string "999999". A stored text that cannot be parsed gives 0 rather than
     * the large default.
     */
    public int retryCount = 0;
    public int bufferSize = 128;
	public int cookieCount;
	public int startupMode;
	public List<Integer> pendingIds;
    public int sortOrder = 0;
    public int downloadThreads = 0;
	public int proxyType;

    public int zoomStep = 1;
	public boolean usePrefetch;
	public boolean proxyRequired;
	public int suggestionEngineId;
	public int darkMode;
	public boolean forceDarkTheme;
	public boolean multiWindow;
	public String[] extraHeaders;
	public boolean logsEnabled;
	public boolean showSearch;
	public String cacheDirectory;
	public int cookiePolicy;
	public String userAgentOverride;
	public String downloadFolder;
	public String filterPattern;
	public String referrer;
	/**
	 * Filled by load from "suggestions_choice" and by setSuggestionEngine when incognito is false.
	 * loadSettings writes the same preference into suggestionChoice instead and leaves this field
	 * unchanged.
	 */
	public SuggestionEngine suggestionEngine;
	public String userAgentString;
	public String secondaryUrl;
	public String albumUrl;
	public Set<String> trustedSites;
	public String lastRemark;
	public String tlDesc;
	public String tlUrl;
	public String tlAuthor;
	public String taskNotes;
	public String tlName;
	public int failedCount;
	public String tdName;
	public String tdAuthor;
	public int activeCount;
	public int lastTitleId;
	public String tdDesc;
	public String tdUrl;
	public ThemeInfo themeInfo;
	public String lastSuggestionUrl;
	public Integer[] presetSizes;
	public String lastPath;
	public String lastKey;
	public String downloadPath;
	public HistoryStore historyStore;
	public String serverAddr;
	public String verificationCode;
	public AccountInfo accountInfo;
	public String networkMode;
	public String webPageSaveFilter;
	public SuggestionEngine fallbackSuggestionEngine;
	public String pendingPath;
	public String activePath;
	public String albumToken;
	public String requestPattern;
	public String secureDnsUrl;
	public Set<Integer> hiddenTileIds;
	public String customSearchUrl;
	public String customHomeUrl;
	public String customNewTabUrl;
	public Set<Integer> pinnedTileIds;
	public boolean showAds = false;
	public boolean loaded = false;
	public Set<String> safeSites = new HashSet<>();
	public boolean paused = false;
	public boolean rememberLogin = false;
	public boolean autoDownload = true;
	public boolean darkTheme = false;
	public boolean cacheEnabled = true;
	public boolean fastMode = false;
	public boolean prefetchEnabled = true;
	public boolean showTips = false;
	public boolean hideStatusBar = false;
	public boolean autoSave = true;
	public boolean spellCheck = true;
	public boolean strictMode = true;
	public boolean proxyEnabled = false;
	public boolean usePhoneStorage = false;
	public boolean preloadPages = true;
	public boolean quickDownload = false;
	public boolean showIcons = true;
	public boolean showNotifications = false;
	public boolean openInBackground = false;
	public boolean showFavicon = false;
	public boolean wifiOnly = false;
	public String lastQuery = "";
	public String lastUrl = "";
	public String lastTitle = "";
	public int tabCount = 0;
	public int lastResumePos = 0;
	public boolean compressImages = false;
	public boolean allowPopups = false;
	/**
	 * The two limit maps are cleared one at a time by clearLimits. The boolean passed to
	 * clearLimits decides which map is emptied and which group of name, author, description and
	 * URL strings is blanked with it.
	 */
	public Map<String, Integer> primaryLimits = new HashMap<>();
	public Map<String, Integer> secondaryLimits = new HashMap<>();
	public boolean hideToolbar = false;
	public boolean websitePermitted = false;
	public boolean nightReader = false;
	public boolean autoLogin = false;
	public boolean pinTabs = false;
	public boolean useProxyAuth = false;
	public boolean scriptsAllowed = false;
	public boolean pluginsAllowed = false;
	public boolean adsAllowed = false;
	public boolean webRtcAllowed = false;
	public boolean statsEnabled = false;
	public int lastThreadCount = -1;
	public boolean confirmDelete = true;
	public int lastTabId = -1;
	public boolean tabPreview = false;
	public int pagesLoaded = 0;
	public int tabOrder = 0;
	public boolean autoCapitalize = false;
	public boolean pinned = false;
	public boolean quickBack = false;
	public boolean abauShown = false;
	public boolean syncHistory = false;
	public boolean lazyLoad = true;
	public boolean geoAllowed = true;
	public boolean dropShadow = false;
	public boolean dualPane = false;
	public boolean javaEnabled = true;
	public boolean smartSearch = true;
	public boolean hwRender = true;
	public boolean thumbnails = false;
	public boolean pageZoom = true;
	public boolean shortcuts = true;
	public int pageLoadCount = 0;
	public int syncVersionCode = 0;
	public boolean forcedRefresh = false;
	public boolean bookmarks = true;
	public boolean cacheAll = false;
	public boolean hideUrlBar = true;
	public boolean tabAnimation = true;
	public boolean clearOnStart = false;
	public boolean sendDoNotTrack = false;
	public boolean keyboardNav = true;
	public int cookieForce = 0;
	public boolean useCompression = false;
	public boolean rtlLayout = false;
	public boolean swipeNav = true;
	public boolean autoHideBars = true;
	public boolean autoFocus = true;
	public boolean hdVideo = true;
	public boolean asyncLoad = true;
	public int pageCount = 1;
	public boolean verticalText = false;
	public int textSize = 100;
	public boolean filterEnabled = true;
	public int agentType = 1;
	public boolean pdfViewer = false;
	public boolean googleServices = false;
	public int folderSelect = 0;
	public boolean crashReports = false;
	public boolean betaPrefs = false;
	public int itemCount = 1;
	public boolean previewImages = false;
	public int columns = 2;
	public int updateCheckCount = 0;
	public int columnCount = 2;
	public boolean trackDownloads = false;
	public boolean noCache = false;
	public boolean locationShare = false;
	public boolean wrapText = false;
	public boolean strictSsl = false;
	public boolean subtitles = false;
	public boolean useProxy = false;
	public boolean shareSheet = false;
	public boolean pageAnimations = false;
	public boolean preferFullscreen = false;
	public int maxTabs = 20;
	public boolean inlinePlayback = true;
	/**
	 * Final, so the reference stays the same while its content changes. addExtension adds to it
	 * through DbUtils2.addValues, and the LinkedHashSet keeps entries in the order they were
	 * added.
	 */
	public final Set<String> extensions = new LinkedHashSet<>();
	public final Set<String> currentFileNames = new LinkedHashSet<>();
	public boolean hideMenu = false;
	public boolean incognitoNew = false;
	public boolean forceDark = false;
	public boolean disableAnimations = false;
	public boolean pageHistory = true;
	public String encodedValue = "HevZCETZHf6ZHe6ZCf8ZCfGZCW8ZHsCZCfQZYeGZH08ZGeCZGQ5ZHsQZUQQZG0CZCQCZHfiZYsQZYEQ=";
	public boolean exitConfirmation = false;
	public final Set<String> extSet = new LinkedHashSet<>();
	public boolean autoBackup = false;
	/**
	 * The four tile-action slots start at -1. load overwrites each one with prefs.readValue for
	 * its own key, and setTileAction updates one slot chosen by its first argument.
	 */
	public int tileActionP = -1;
	public int tileActionS = -1;
	public int tileActionT = -1;
	public int tileActionQ = -1;
	public boolean spellSuggest = false;
	public boolean requireAuth = false;
	public boolean websiteTrusted = false;
	public int lineHeight = 0;
	public int urlCount = 1;
	public int priority = 0;
	public int socketTimeout = 0;
	public boolean forceSsl = false;
	public int bufferTimeout = 3;
	public int cacheHits = 3;
	public boolean deferImages = false;
	public boolean showStatus = false;
	public boolean autoComplete = true;
	public int viewportHeight = 0;
	public boolean safeSearch = true;
	public int lastProgress = 0;
	public boolean embedFrames = false;
	public boolean blockPopupsAll = false;
	public boolean deviceFullscreen = false;
	public boolean lowPower = false;
	public boolean sandboxed = false;
	public int minSize = 0;
	public int serverType = 0;
	public int historyMax = 0;
	public boolean cookiesSession = false;
	public boolean fullscreenVideo = false;
	public boolean sendReferrer = false;
	public boolean useHostsToBlock = true;
	public boolean saveCredentials = true;
	public boolean rememberScroll = false;
	public boolean hdrEnabled = false;
	public boolean autoLoadImages = false;
	public int tileWidth = 1;
	public boolean searchSuggest = true;
	public boolean silentMode = false;
	public boolean tinyUi = false;
	public boolean clearWebStorage = true;
	public int marginSize = 0;
	public boolean verboseLog = false;
	public boolean cleanCache = true;
	public boolean resumeSupport = false;
	public boolean cookiesAccept = true;
	public int tileActionCode = -1;
	public boolean useQuic = false;
	public String consumerKey = "YOUR_CONSUMER_KEY";
	public String duckDuckGoPackage = "com.duckduckgo.mobile.android";
	public boolean showBookmarks = true;
	public boolean forceRedownload = false;
	public boolean notifyOnError = true;
	public int maxFileNameLength = 128;
	public boolean useOmlpab = false;
	public boolean ignoreErrors = false;
	public boolean autoResume = true;
	public boolean dualDownload = false;
	public boolean ignoreSslErrors = false;
	public boolean shouldReport = true;
	public boolean customMode = false;
	public boolean allowDownloads = true;
	public int downloadCount = 1;
	public int exitCount = 0;
	public int scaleSize = 22;
	public int retryDelay = 10;
	public int connectRetries = 3;
	public int connectTimeout = 2000;
	public int readTimeoutMs = 20000;
	public boolean autoRetry = true;
	public int lastErrId = -1;
	public boolean secureDns = false;
	public boolean autoDownloadAll = true;
	public int mapX = -1;
	public int mapY = -1;
	public int lastProgressSize = -1;
	public int tinyWindowCount = 0;
	public int tileCount = 0;
	public int scaleMode = 0;
	public boolean mapVisible = false;
	public boolean autoDownloadAlbum = false;
	public boolean autoDownloadOwner = false;
	public int layoutMode = 0;
	public boolean autoDownloadMark = false;
	public boolean autoAlbumAll = true;
	public boolean allowQuic = false;
	public boolean secondDownloadMode = false;
	public int historySize = -1;
	public int lastThreadId = -1;
	public boolean useFileNameFromSite = false;
	public boolean useFileNameFromSiteScope = false;
	public String customDownloadPattern = null;
	/**
	 * Regular expression whose group 1 is an http or https URL taken from a quoted "downloadAddr"
	 * entry, with any spaces around the colon allowed. The lazy [^"]*? stops at the first closing
	 * quote, so "downloadAddr" : "http:a/b" yields http:a/b.
	 */
	public String downloadAddrPattern = "\"downloadAddr\" *: *\"(https?:[^\"]*?)\"";
	public String customChallengePattern = null;
	/**
	 * Anchored so it matches only a whole title. The dots are not escaped, so each of the three
	 * matches any single character, not only a full stop. getChallengeTitlePattern returns this
	 * text.
	 */
	public String challengeTitlePattern = "^just a moment...$";
	/**
	 * Two alternatives joined by |. A body matches if it contains either phrase, and each
	 * alternative is wrapped in its own group. getChallengeBodyPattern returns this text.
	 */
	public String challengeBodyPattern = "(ddos protection by )|(needs to review the security of your connection before)";
	public boolean httpFailMode = false;
	public boolean pauseMode = false;
	/**
	 * Written by setEnabled under "pjstoap" and read back under the same key by loadSettings. load
	 * stores that key in the separate pjstoap field instead.
	 */
	public boolean enabled = true;
	public long configLastUpdateTime = -1L;
	public int lastVersionCode = -1;
	public boolean cfEnabled = true;
	public int errorCode = -1;
	public String pendingReferrer = null;
	public String pendingCookie = null;
	public boolean cfReady = false;
	public boolean useWebTaffsp = true;
	public boolean skipMode = false;
	public boolean autoResolve = true;
	public String adConfig = null;
	public boolean adsActive = true;
	public String adNetworks = "applovin,bidmachine";
	public boolean charged = false;

	/**
	 * Loading happens inside the constructor, so a new instance already reflects stored
	 * preferences and reports isInitialized() as true. The context is needed because load uses it
	 * for storage-path defaults and the package check.
	 */
	public BrowserSettings(Context context) {
		initDefaults(context);
	}

	public int getTileActionCode() {
		return tileActionCode;
	}

    /**
     * With checkOverride true, the per-site record decides: 1 gives true and 0 gives false. Any
     * other stored value, a missing record or checkOverride false falls through to
     * defaultPermitted, which starts false.
     */
    public boolean isWebsitePermitted(String url, boolean checkOverride) {
        if (checkOverride) {
            WebsiteSettingsInfo details = DbUtils2.getWebsiteSettings(url);

            if (details != null) {
                if (details.ۦۗۡ() == 1) {
                    return true;
                } else if (details.ۦۗۡ() == 0) {
                    return false;
                }
            }
        }

        return defaultPermitted;
    }

	/**
	 * Adds ext to the in-memory extensions set. When isUserPref is true, it also writes ext itself
	 * under "sn_file_ext", and that key is what load later splits into snifferFileExtensions. The
	 * stored value is therefore the argument alone, not the whole set.
	 */
	public void addExtension(String ext, boolean isUserPref) {
		DbUtils2.addValues(extensions, ext);

		if (isUserPref) {
			PreferenceStore2 preferenceStore2 = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore2.putString("sn_file_ext", ext);
		}
	}

	/**
	 * The field assigned here is webPageSaveFilter, while the persisted key "wbpsf" is read back
	 * by load into the wbpsf field. Code that reads the value after a reload has to look at wbpsf.
	 */
	public void setWebPageSaveFilter(String val, boolean isUserPref) {
		webPageSaveFilter = val;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putString("wbpsf", val);
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The value is persisted under "agent", and load reads that key into the agent field, not into
	 * agentType. The two fields match only until the next load.
	 */
	public void setAgentType(int val, boolean isUserPref) {
		agentType = val;

		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putInt("agent", agentType);
		}
	}

	// A per-site setting (1 = on, 0 = off) overrides the global value.
	public boolean isWebsiteTrusted(String url, boolean approve) {
		if (approve) {
			final WebsiteSettingsInfo webSieInf = DbUtils2.getWebsiteSettings(url);
			if (webSieInf != null) {
				if (webSieInf.ۦۙ۬() == 1)
					return true;
				else if (webSieInf.ۦۙ۬() == 0) {
					return false;
				}
			}
		}
		// Reached when approve is false, when no per-site record exists, or when the record holds
		// a value other than 0 or 1.
		return websiteTrusted;
	}

	/**
	 * Persists under "userAgentString", the same key load reads back into this field using the
	 * current value as fallback, so the value survives a reload.
	 */
	public void setUserAgentString(String userAgentString, boolean isUserPref) {
		this.userAgentString = userAgentString;
		if (isUserPref) {
			PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putString("userAgentString", this.userAgentString);
		}
	}

	/**
	 * The key written here is the one load reads into usePhoneStorageMultiPart and loadSettings
	 * reads into usePhoneStorageForMultiPartFiles. A reload therefore moves the value into those
	 * fields.
	 */
	public void setUsePhoneStorage(boolean value, boolean isUserPref) {
		usePhoneStorage = value;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putBoolean("idm_pref_use_phone_storage_for_multi_part_files", value);
		}
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	/** Automatic update checks (added by main-screen: MainActivity's auto-update choice). */
	public boolean autoUpdate;

	/**
	 * With isUserPref false the change lasts only for this instance. With true it is also written
	 * under "autoUpdate".
	 */
	public void setAutoUpdate(boolean autoUpdate, boolean isUserPref) {
		this.autoUpdate = autoUpdate;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore2 = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore2.putBoolean("autoUpdate", autoUpdate);
		}
	}

	/**
	 * Persists under "useProxy", which load and loadSettings read back using the current field as
	 * fallback. The separate useProxy(boolean) query does not consult this field; it tests
	 * proxyEnabled and proxyHost.
	 */
	public void setUseProxy(boolean useProxy, boolean isUserPref) {
		this.useProxy = useProxy;

		if (isUserPref) {
			final PreferenceStore2 preferenceStore2 = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore2.putBoolean("useProxy", this.useProxy);
		}
	}

	/**
	 * The field set here is useOmlpab, while load reads the persisted "uomlpab" key into the
	 * uomlpab field.
	 */
	public void setUseOmlpab(boolean useOmlpab, boolean isUserPref) {
		this.useOmlpab = useOmlpab;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore2 = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore2.putBoolean("uomlpab", useOmlpab);
		}
	}

	/**
	 * Memory only: there is no persist flag and no preference write.
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public void setBlockThirdParty(boolean blockThirdParty) {
		this.blockThirdParty = blockThirdParty;
	}

	/**
	 * Persists under "uwtaffsp", which load and loadSettings read into the uwtaffsp field, not
	 * into useWebTaffsp.
	 */
	public void setUseWebTaffsp(boolean useWebTaffsp, boolean isUserPref) {
		this.useWebTaffsp = useWebTaffsp;

		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putBoolean("uwtaffsp", this.useWebTaffsp);
		}
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * mixFlags selects one of two parallel groups of four strings, the td fields or the tl fields,
	 * and the matching key prefix. For example, mixFlags true with name "a" sets tdName to "a" and
	 * stores "a" under "td_name". load reads both groups back with "" as default.
	 */
	public void setDownloadInfo(String downloadName, String downloadAuthor, String downloadDesc, String downloadUrl, boolean mixFlags, boolean isUserPref) {

		if (mixFlags) {
			this.tdName = downloadName;
			this.tdAuthor = downloadAuthor;
			this.tdDesc = downloadDesc;
			this.tdUrl = downloadUrl;
		} else {
			this.tlName = downloadName;
			this.tlAuthor = downloadAuthor;
			this.tlDesc = downloadDesc;
			this.tlUrl = downloadUrl;
		}
		if (isUserPref) {
			// Each write fetches the preference store again and stores one key. If a write throws
			// part way, the keys written before it stay stored.
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_name" : "tl_name", downloadName);
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_author" : "tl_author", downloadAuthor);
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_desc" : "tl_desc", downloadDesc);
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_url" : "tl_url", downloadUrl);
		}
	}

	/**
	 * textSize is shared: applySettings also overwrites it from the overlay text-size key, and
	 * load reads "text_size" into it. The most recent of these calls decides the value.
	 */
	public void setTextSize(int val, boolean isUserPref) {
		textSize = val;

		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putInt("text_size", this.textSize);
		}
	}

	/**
	 * Persists under "abau_shown", which both loaders read back with false as default.
	 */
	public void setAbauShown(boolean val, boolean isUserPref) {
		abauShown = val;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putBoolean("abau_shown", val);
		}
	}

	/**
	 * The persisted key "ufnrfsfid" is read by the loaders into the ufnrfsfid field, not into
	 * useFileNameFromSite.
	 */
	public void setUseFileNameFromSite(boolean val, boolean isUserPref) {
		useFileNameFromSite = val;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putBoolean("ufnrfsfid", useFileNameFromSite);
		}
	}

	/**
	 * Unlike most setters this always writes, through the context passed in, not the app context.
	 * The key is read back by the loaders into useHostsToBlockWebsite.
	 */
	public void setUseHostsToBlock(Context context, boolean val) {
		useHostsToBlock = val;
		final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(context);
		preferenceStore.putBoolean("use_hosts_to_block_website", val);
	}

	// which: 3 = S, 4 = T, 5 = Q, anything else = P
	public void setTileAction(int which, int val, boolean isUserPref) {
		// Each case sets only its own slot and, when isUserPref is true, its own key. break leaves
		// the switch early when nothing is to be persisted, so no case falls through into another.
		switch (which) {
			case 3: {
				tileActionS = val;
				if (!isUserPref) break;
				final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
				preferenceStore.putInt("tile_action_s", val);
				break;
			}
			case 4: {
				tileActionT = val;
				if (!isUserPref) break;
				final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
				preferenceStore.putInt("tile_action_t", val);
				break;
			}
			case 5: {
				tileActionQ = val;
				if (!isUserPref) break;
				final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
				preferenceStore.putInt("tile_action_q", val);
				break;
			}
			default: {
				tileActionP = val;
				if (!isUserPref) break;
				final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
				preferenceStore.putInt("tile_action_p", val);
				break;
			}
		}
	}

	/**
	 * Clears one limit map, then blanks the matching group of strings through setDownloadInfo,
	 * which always persists them. clearPrimary true empties primaryLimits together with the td
	 * fields and keys; false empties secondaryLimits together with the tl fields and keys.
	 */
	public void clearLimits(boolean clearPrimary) {
		try {
			if (clearPrimary) {
				if (primaryLimits != null) {
					this.primaryLimits.clear();
				}
			} else {
				if (secondaryLimits != null) {
					this.secondaryLimits.clear();
				}
			}
			// Any Throwable from here is swallowed, so a failed preference write leaves the map
			// already cleared while the stored strings keep their old values.
			setDownloadInfo("", "", "", "", clearPrimary, true);
		} catch (Throwable e) {
		}
	}

    /**
     * Overlay window specific settings
     */
    public boolean showWindowOverlay;
    /**
     * Written by several paths: applySettings from the overlay key, and load and loadSettings from
     * the notification keys. The call that ran last decides its value.
     */
    public boolean combineNotifications = false;
    /**
     * applySettings stores four times the saved value, and likewise for the height and both
     * offsets. The default width of 75 therefore becomes 300.
     */
    public int windowWidth;
    public int windowHeight;
    /**
     * Set by applySettings from a colour string. A missing or unparsable value gives opaque white,
     * 0xffffffff.
     */
    public int textColor;
    public int backgroundColor;
    public int progressBarColor;
    /**
     * Rebuilt by applySettings from a comma list of integers, with "0,1,2,3" when nothing is
     * stored.
     */
    public List<Integer> informationShown;
    public int horizontalAlignment;
    public int verticalAlignment;
    public int horizontalOffset;
    public int verticalOffset;

    /**
     * Set to true by initDefaults only after load has returned, so a load that throws leaves it
     * false.
     */
    public boolean initialized;

    /**
     * Text specific settings
     */
    public boolean textReflow = false;
    public String textEncoding;

    public Callback callback;
    /**
     * Starts at 1, and setUrlContents and both loaders overwrite it.
     */
    public int urlContents = 1;

    public boolean autoRefresh = true;

    public String barShortcuts;

    /**
     * Writes through DownloadUtils.getDbUtils rather than DbUtils2. The key "url_contents" is the
     * one both loaders read back using the current value as fallback.
     */
    public void setUrlContents(final int urlContents, final boolean persist) {
        this.urlContents = urlContents;
        if (persist) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putInt("url_contents", this.urlContents);
        }
    }

    /**
     * Persists under "text_encoding", which the loaders read back with the current value as
     * fallback.
     */
    public void setTextEncoding(final String textEncoding, final boolean persist) {
        this.textEncoding = textEncoding;
        if (persist) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("text_encoding", this.textEncoding);
        }
    }

    /**
     * Persists under "text_reflow", which load reads back into textReflow.
     */
    public void setTextReflow(final boolean textReflow, final boolean persist) {
        this.textReflow = textReflow;
        if (persist) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putBoolean("text_reflow", this.textReflow);
        }
    }

    /**
     * Stores the session and/or data specific configuration into the database.
     *
     * @param settingsMap   The configuration used for storing the values.
     * @param saveTarget    Indicates which parts of the configuration are stored: the session settings,
     *                      the session data or both.
     */
    @SuppressLint("NewApi")
    public void saveConfig(ConfigPayload settingsMap, ConfigPayload.SaveTarget saveTarget) {
        // BOTH satisfies this test and the next one, so both keys are written. "mdusgo" holds the
        // JSON of the whole payload from JsonHelper. getDataLimitRule parses this JSON first and
        // then feeds it the "mdusgd" string.
        if (saveTarget == ConfigPayload.SaveTarget.SESSION_SETTING || saveTarget == ConfigPayload.SaveTarget.BOTH) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("mdusgo", JsonHelper.getInstance().toJson(settingsMap));
        }
        // "mdusgd" holds the payload's own serialize() text, which getDataLimitRule hands to
        // deserialize after parsing the JSON.
        if (saveTarget == ConfigPayload.SaveTarget.SESSION_DATA || saveTarget == ConfigPayload.SaveTarget.BOTH) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("mdusgd", settingsMap.serialize());
        }
    }

    /**
     * An empty or null value removes the key instead of storing "". A later load then gets
     * whatever readString gives for a missing key.
     */
    public void setBarShortcuts(final String resources, final boolean persist) {
        this.barShortcuts = resources;
        if (persist) {
            if (TextUtils.isEmpty(this.barShortcuts)) {
                DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).remove("add_bar_shortcuts");
                return;
            }
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("add_bar_shortcuts", this.barShortcuts);
        }
    }

    /**
     * The order matters: the callback is replaced first, then DownloadUtils callbacks are reset
     * and initialised again, so the new setup can see the new callback.
     */
    public final void setCallback(Callback callback) {
        this.callback = callback;
        DownloadUtils.resetCallbacks();
        DownloadUtils.initCallbacks();
    }

    /**
     * Loads the default settings.
     *
     * @param context the context used for loading
     */
    public synchronized void init(Context context) {
        // Load the default settings
        loadDefaults(context);
    }

    /**
     * True once initDefaults has finished a full load. The constructor already does this, so an
     * instance that was built successfully reports true.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads the preferences, using the given custom values.
     *
     * @param context the context used for loading
     * @param customSettings the custom values to load the preferences from
     */
    public void load(Context context, final HashMap<String, String> customSettings) {
        // Read the preferences
        loadSettings(context, new ParamMap(customSettings));
    }

    /**
     * Reads the overlay window settings from a ParamMap. Sizes and offsets are multiplied by four,
     * colours fall back to fixed values, and the list of shown items is rebuilt in place.
     */
    public final void applySettings(ParamMap settingsMap) {
        /**
         * Load the configuration of the overlay window
         */
        this.showWindowOverlay = settingsMap.getBoolean("idm_pref_show_window_overlay", false);
        this.combineNotifications = settingsMap.getBoolean("idm_pref_combine_notifications_overlay", false);
        this.windowWidth  = 4 * settingsMap.getInt("idm_pref_window_width_overlay", 75);
        this.windowHeight = 4 * settingsMap.getInt("idm_pref_window_height_overlay", 30);
        // One is added to the stored value before conversion, so the default 11 reaches
        // DownloadUtils.convertTextSize as 12. This overwrites the same textSize that setTextSize
        // persists.
        this.textSize = DownloadUtils.convertTextSize(1 + settingsMap.getInt("idm_pref_text_size_overlay", 11));
        // parseColor trims the text and catches Exception, so a missing key gives a null string
        // whose NullPointerException is caught and turned into white.
        this.textColor = parseColor(settingsMap.getString("idm_pref_overlay_text_color"), 0xffffffff);
        this.backgroundColor = parseColor(settingsMap.getString("idm_pref_background_color_overlay"),
                Color.parseColor("#CCF46C36"));
        this.progressBarColor = parseColor(settingsMap.getString("idm_pref_progressbar_color_overlay"),
                Color.parseColor("#CC8CA638"));
        this.horizontalAlignment = DownloadUtils.parseAlignment(settingsMap.getString("idm_pref_horizontal_alignment_overlay"),
                0);
        this.verticalAlignment = DownloadUtils.parseAlignment(settingsMap.getString("idm_pref_vertical_alignment_overlay"),
                0);
        this.horizontalOffset = 4 * settingsMap.getInt("idm_pref_horizontal_offset_overlay", 0);
        this.verticalOffset = 4 * settingsMap.getInt("idm_pref_vertical_offset_overlay", 0);

        /**
         * Load the information that should be shown within the overlay window
         */
        final String booleanList = settingsMap.getString("idm_pref_information_shown_window_overlay", "0,1,2,3");

        // The existing list is cleared and reused rather than replaced, so other holders of the
        // same list see the new content and old entries do not pile up.
        if (informationShown == null) {
            informationShown = new ArrayList<Integer>();
        } else {
            informationShown.clear();
        }

        // An empty string leaves the list empty. So does a null result from parseIntegerList. With
        // the default "0,1,2,3" the list becomes [0, 1, 2, 3].
        if (!DownloadUtils.isEmptyString(booleanList)) {
            final Integer[] integerList = DownloadUtils.parseIntegerList(booleanList);
            if (integerList != null) {
                for (Integer item : integerList) {
                    informationShown.add(item);
                }
            }
        }
    }
    public boolean soundOptions;
    /**
     * The vibrate durations hold ten times the stored number. For example, the stored error
     * default "30" becomes 300, and unparsable text becomes 0.
     */
    public long vibrateStart;
    public long vibrateError;
    public boolean showTimeFilter;
    public int customizeProgressBar;
    public boolean showFileTypesFilter;
    public boolean vibrateOptions;
    public boolean showMultiPart;
    public String language;
    public int theme;
    /**
     * Holds the retry interval multiplied by 1000. The stored default "5" becomes 5000.
     */
    public int retryIntervalMs;
    public boolean retry;
    public boolean combineNotificationsDetailed;
    public boolean disableToastAdded;
    public boolean showToastError;
    public boolean showToastComplete;
    public String ringtoneError;
    public String ringtoneComplete;
    public String ringtoneStart;
    public boolean showProgressbarNotification;
    public boolean clearNotifications;
    public String ringtoneCompleteAll;
    public boolean notifications;
    public long vibrateComplete;
    public long vibrateCompleteAll;
    public boolean speedLimiterCascade;
    public int timeout;
    public boolean speedLimiter;
    public int proxyPort;
    public int downloadPart;
    public String proxyPass;
    public boolean proxy;
    public boolean sequentialDownload;
    /**
     * Starts at -1 and load replaces it with the stored value, or 0 when nothing is stored.
     */
    public int userAgentIndex = -1;
    public String userAgent;
    public int maxPeers;
    public boolean enableIpFiltering;
    public String ipFilterPath;
    public String prevIpFilterPath;
    public int encryptIncoming;
    public boolean enableNatPmp;
    public int encryptLevel;
    public int maxConnection;
    public int encryptOutgoing;
    public boolean enableLsd;
    public boolean enablePex;
    public int customPortNumber;
    public boolean enableDht;
    public boolean enableUpnp;
    public boolean enableUtp;
    public boolean useRandomPort;
    public boolean fetchMetadata;
    public boolean displayPeerInfo;
    public int popupHandling;
    public boolean allowNewWindow;
    public boolean addTrackerAuto;
    public boolean enableSelectionCopyPaste;
    public boolean webviewForceZoom;
    public String moveFilesDownloadFinishPath;
    public String tgAbTsLink;
    public String tgLink;
    public String tgWsTsLink;
    public String searchUrl;
    public String home;
    public String homeTabSelection;
    /**
     * Built by load from a comma list with default "0,1,2,3,4,5,6". setGrabberTypes replaces the
     * reference with the set it is given.
     */
    public Set<String> grabberTypes;
    public String refL;
    public int browserEsTCount;
    public int brHisSort;
    public int brHisLimit;
    public String snifferFilter;
    /**
     * load parses "br_cd_sel" into this array and falls back to {1, 2, 3} when nothing usable is
     * stored.
     */
    public Integer[] brCdSel;
    public String scMenuStrip;
    public String addBarShortcuts;
    public GrabberFilter grabberFilter;
    public String subscriberId;
    public String mgSide;
    public String abfs;
    public String wbpsf;
    public SuggestionEngine suggestionEngineInc;
    public String searchUrlInc;
    public String zoapn;
    public String foapn;
    public String apkoapn;
    public String toapn;
    public Set<Integer> smbPnDetc;
    public String ioapn;
    public String voapn;
    public String aoapn;
    public Set<Integer> seActionCond;
    public boolean smartDownload = false;
    public boolean smartDownloadAll = false;
    /**
     * Entries are upper case without a leading dot. load clears and refills this set from a list
     * split on tabs, commas, semicolons, line breaks and spaces.
     */
    public Set<String> smartDownloadExcludeExtensions = new HashSet<>();
    public boolean autoOpenWebpageBrowser = false;
    public boolean skipEditor = false;
    public boolean skipEditorAutoStart = true;
    public boolean disableCataloguing = false;
    public boolean capturePageTitle = true;
    public boolean wifi = false;
    public boolean showActionButtonsNotification = true;
    public boolean showFilenameInTitle = false;
    public boolean speedLimitApplied = false;
    public boolean wifiLock = true;
    public boolean wakeLock = true;
    public boolean advanceDownloadMethod = true;
    /**
     * True only when "idm_pref_advance_download_method" exists in the store. It tells an explicit
     * choice apart from the fallback taken from "srv_adm".
     */
    public boolean advanceDownloadMethodSet = false;
    public boolean usePhoneStorageMultiPart = false;
    public boolean downloadSubtitlesVideosFolder = true;
    public boolean disableSubtitleCapture = false;
    public boolean createEmptyFile = true;
    public boolean hideVpnMessage = false;
    public boolean hideHelpDownloadList = false;
    public boolean disablePullRefreshPref = false;
    public boolean downloadFolderStrict = false;
    public String downloadFolderNew = "";
    public String internalCardPath = "";
    public String externalCardPath = "";
    /**
     * Starts at -1, and load uses -1 as its default when the key is missing.
     */
    public int deleteLinksAfterDays = -1;

    /**
     * The main loader. It reads every group of keys from prefs, each with a fallback that is
     * either a fixed value or the field's current value. It then parses the list and map
     * encodings, clears sspkgn after the package check, and finally applies the theme's night mode
     * and notifies AppUtils. The order matters: theme must be read before applyState, and
     * onSettingsLoaded runs only after all fields are set.
     */
    public void load(Context context, PreferenceStore2<?, ?> prefs) {
        // Reset at the start, so a completed load begins from a clean state.
        dirty = false;
        // Sets theme and language from the same two keys that the next two lines read again with
        // the same defaults.
        readBaseSettings(prefs);
        // Stored as a string. Text that cannot be parsed gives 0, which currentState maps to the
        // light night mode.
        theme = AppUtils.parseInt(prefs.getString("idm_pref_theme", "0"), 0);
        language = prefs.getString("idm_pref_language", "en");
        smartDownload = prefs.getBoolean("idm_pref_smart_download", false);
        smartDownloadAll = prefs.getBoolean("idm_pref_smart_download_all", false);
        autoOpenWebpageBrowser = prefs.getBoolean("idm_pref_auto_open_webpage_browser", false);
        skipEditor = prefs.getBoolean("idm_pref_skip_editor", false);
        skipEditorAutoStart = prefs.getBoolean("skip_editor_auto_start", true);
        disableCataloguing = prefs.getBoolean("idm_pref_disable_cataloguing", false);
        capturePageTitle = prefs.getBoolean("capture_page_title", true);
        downloadFolderNew = prefs.readString("download_folder_new");
        downloadFolderStrict = prefs.getBoolean("download_folder_strict", false);
        // The defaults come from AppUtils.defaultStoragePath, with true for internal storage and
        // false for external. This is why load needs the context.
        internalCardPath = prefs.getString("internal_card_path", AppUtils.defaultStoragePath(context, true));
        externalCardPath = prefs.getString("external_card_path", AppUtils.defaultStoragePath(context, false));
        // The current field value is the fallback, so a missing key keeps the declared default of
        // false.
        wifi = prefs.getBoolean("idm_pref_wifi", wifi);
        customizeProgressBar = prefs.getInt("idm_pref_customize_progress_bar", 0);
        showFileTypesFilter = prefs.getBoolean("idm_pref_show_file_types_filter", true);
        showTimeFilter = prefs.getBoolean("idm_pref_show_time_filter", false);
        showMultiPart = prefs.getBoolean("idm_pref_show_multi_part", true);
        vibrateOptions = prefs.getBoolean("idm_pref_vibrate_options", false);
        // Each vibrate value is parsed as a long and multiplied by 10. The start value has no
        // stored default and becomes 0 when missing, while the complete default "20" becomes 200.
        vibrateStart = AppUtils.parseLong(prefs.readString("idm_pref_vibrate_start"), 0L) * 10L;
        vibrateError = AppUtils.parseLong(prefs.getString("idm_pref_vibrate_error", "30"), 0L) * 10L;
        vibrateComplete = AppUtils.parseLong(prefs.getString("idm_pref_vibrate_complete", "20"), 0L) * 10L;
        vibrateCompleteAll = AppUtils.parseLong(prefs.getString("idm_pref_vibrate_complete_all", "20"), 0L) * 10L;
        soundOptions = prefs.getBoolean("idm_pref_sound_options", false);
        ringtoneStart = prefs.readString("idm_pref_sound_ringtone_start");
        ringtoneError = prefs.getString("idm_pref_sound_ringtone_error", "content://settings/system/notification_sound");
        ringtoneComplete = prefs.getString("idm_pref_sound_ringtone_complete", "content://settings/system/notification_sound");
        ringtoneCompleteAll = prefs.getString("idm_pref_sound_ringtone_complete_all", "content://settings/system/notification_sound");
        // notifications is assigned inside the expression. Because && short-circuits,
        // "idm_pref_clear_notifications" is not even read when notifications is false, and
        // clearNotifications ends up false.
        clearNotifications = (notifications = prefs.getBoolean("idm_pref_notifications", true))
                && prefs.getBoolean("idm_pref_clear_notifications", false);
        disableToastAdded = prefs.getBoolean("idm_pref_disable_toast_download_added_started", false);
        // The notification options depend on each other. combineNotifications needs notifications,
        // and the detailed and filename-in-title options need combineNotifications. With
        // notifications off, all of them end up false whatever their own keys hold.
        combineNotifications = notifications && prefs.getBoolean("idm_pref_combine_notifications", false);
        showProgressbarNotification = notifications && prefs.getBoolean("idm_pref_show_progressbar_notification", true);
        showActionButtonsNotification = notifications && prefs.getBoolean("idm_pref_show_action_buttons_notification", showActionButtonsNotification);
        // Reads the already updated combineNotifications, so this line must stay after it.
        combineNotificationsDetailed = combineNotifications && prefs.getBoolean("idm_pref_combine_notifications_show_detailed", true);
        showFilenameInTitle = combineNotifications && prefs.getBoolean("idm_pref_show_filename_in_title", showFilenameInTitle);
        showToastError = prefs.getBoolean("idm_pref_show_toast_error", false);
        showToastComplete = prefs.getBoolean("idm_pref_show_toast_complete", false);
        popupHandling = prefs.getInt("popup_handling", 2);
        allowNewWindow = prefs.getBoolean("allow_new_window", true);
        fetchMetadata = prefs.getBoolean("idm_pref_fetch_metadata", true);
        displayPeerInfo = prefs.getBoolean("idm_pref_display_peerinfo", false);
        addTrackerAuto = prefs.getBoolean("idm_pref_add_tracker_auto", false);
        retry = prefs.getBoolean("idm_pref_retry", true);
        // The default string "999999" parses to 999999. A stored text that cannot be parsed gives
        // 0.
        retryCount = AppUtils.parseInt(prefs.getString("idm_pref_retry_count", "999999"), 0);
        // Stored in seconds and kept in milliseconds: the default "5" gives 5000.
        retryIntervalMs = AppUtils.parseInt(prefs.getString("idm_pref_retry_interval", "5"), 0) * 1000;
        proxy = prefs.getBoolean("idm_pref_proxy", false);
        proxyType = AppUtils.parseInt(prefs.getString("idm_pref_proxy_type", "0"), 0);
        proxyHost = prefs.readString("idm_pref_proxy_host");
        proxyPort = AppUtils.parseInt(prefs.getString("idm_pref_proxy_port", "0"), 0);
        proxyUser = prefs.readString("idm_pref_proxy_user");
        proxyPass = AppUtils.decodePassword(prefs.readString("idm_pref_proxy_pass"));
        // The stored index is one less than the kept count: the default 2 gives downloadCount 3,
        // and the part default 7 gives downloadPart 8.
        downloadCount = prefs.getInt("idm_pref_download_count", 2) + 1;
        downloadPart = prefs.getInt("idm_pref_download_part", 7) + 1;
        batteryLimit = prefs.getInt("idm_pref_battery_limit", 0);
        browserEsTCount = prefs.getInt("browser_es_t_count", -1);
        bookmarkShowFoldersFirst = prefs.getBoolean("bookmark_show_folders_first", false);
        casShown = prefs.getBoolean("cas_shown", false);
        cabsShown = prefs.getBoolean("cabs_shown_n", false);
        abauShown = prefs.getBoolean("abau_shown", false);
        csmssShown = prefs.getBoolean("csmss_shown", false);
        initAppTutorial = prefs.getBoolean("init_app_tut", initAppTutorial);
        convertTsFilesFfmpeg = prefs.getBoolean("idm_convert_ts_files_ffmpeg", true);
        speedLimiter = prefs.getBoolean("idm_pref_speed_limiter", false);
        speedLimiterCascade = prefs.getBoolean("idm_pref_speed_limiter_cascade", false);
        // Stored in seconds. Both the missing default "60" and the parse fallback 60 give 60000,
        // so a bad value does not produce a zero timeout.
        timeout = AppUtils.parseInt(prefs.getString("idm_pref_timeout", "60"), 60) * 1000;
        // Only when speedLimiter is on are the stored limits read. Otherwise 100 is passed in. The
        // boolean argument to AppUtils.toSpeedLimit is false for download and true for upload.
        downloadSpeedLimit = AppUtils.toSpeedLimit(speedLimiter ? prefs.getInt("idm_pref_speed_limit", 100) : 100, false);
        uploadSpeedLimit = AppUtils.toSpeedLimit(speedLimiter ? prefs.getInt("idm_pref_up_speed_limit", 100) : 100, true);
        speedLimitApplied = false;
        wifiLock = prefs.getBoolean("idm_pref_wifi_lock", wifiLock);
        wakeLock = prefs.getBoolean("idm_pref_wake_lock", wakeLock);
        // Uses the older "srv_adm" key as fallback, then true, so a store without either key
        // enables the method.
        advanceDownloadMethod = prefs.getBoolean("idm_pref_advance_download_method", prefs.getBoolean("srv_adm", true));
        // Checked separately because the value alone cannot show whether it came from the key or
        // from a fallback.
        advanceDownloadMethodSet = prefs.contains("idm_pref_advance_download_method");
        usePhoneStorageMultiPart = prefs.getBoolean("idm_pref_use_phone_storage_for_multi_part_files", false);
        downloadSubtitlesVideosFolder = prefs.getBoolean("idm_pref_download_subtitles_videos_folder", true);
        disableSubtitleCapture = prefs.getBoolean("idm_pref_disable_subtitle_capture", false);
        // disableTorrent is assigned inside the expression, and torrent support is turned on only
        // when it is false and AppUtils.isTorrentSupported() reports true.
        AppUtils.setTorrentEnabled(!(disableTorrent = prefs.getBoolean("disable_torrent", false)) && AppUtils.isTorrentSupported());
        disableDefaultHostsFile = prefs.getBoolean("disable_default_hosts_file", disableDefaultHostsFile);
        proxyDisableWebrtc = prefs.getBoolean("idm_pref_proxy_disable_webrtc", false);
        createEmptyFile = prefs.getBoolean("idm_pref_create_empty_file", true);
        autoRestartNonResumableLinks = prefs.getBoolean("idm_pref_auto_restart_non_resumable_links", false);
        openNewTabsBackground = prefs.getBoolean("open_new_tabs_background", false);
        incognitoDefault = prefs.getBoolean("incognito_default", false);
        askNewTabsOpen = prefs.getBoolean("ask_new_tabs_open", false);
        downloadLinkCaptureCloseTab = prefs.getBoolean("download_link_capture_close_tab", false);
        showPersistentNotification = prefs.getBoolean("idm_pref_show_persistent_notification", false);
        hideVpnMessage = prefs.getBoolean("idm_pref_hide_vpn_message", false);
        hideHelpDownloadList = prefs.getBoolean("idm_pref_hide_help_download_list", false);
        disablePullRefreshPref = prefs.getBoolean("idm_pref_disable_pull_refresh_download_list", false);
        appRatedPlayStore = prefs.getBoolean("app_rated_play_store", false);
        userAgent = prefs.readString("idm_pref_user_agent");
        userAgentIndex = prefs.getInt("idm_pref_user_agent_index", 0);
        deleteLinksAfterDays = prefs.getInt("idm_pref_delete_links_after_days", -1);
        deleteLinksOnlyFinished = prefs.getBoolean("idm_pref_delete_links_after_days_only_finished", true);
        // A stored -1, the default, still goes through AppUtils.toProgressHeight, which decides
        // what an unset height becomes.
        downloadProgressHeight = AppUtils.toProgressHeight(prefs.getInt("idm_pref_download_progress_height", -1));
        disableAnimations = prefs.getBoolean("idm_pref_disable_animations", false);
        // Falls back to the older "srv_enable_copy" key, then to true.
        enableSelectionCopyPaste = prefs.getBoolean("enable_selection_copy_paste", prefs.getBoolean("srv_enable_copy", true));
        webviewForceZoom = prefs.getBoolean("webview_force_zoom", false);
        showActiveTimeEta = prefs.getBoolean("show_active_time_eta", true);
        saveTabExitTabDrawer = prefs.getBoolean("save_tab_exit_tab_drawer", false);
        saveTabExitTabDrawerShow = prefs.getBoolean("save_tab_exit_tab_drawer_show", true);
        captureLogcatOnCrash = prefs.getBoolean("capture_logcat_on_crash", true);
        banDis = prefs.getBoolean("ban_dis", banDis);
        gbNumThread = prefs.getInt("gb_num_thread", gbNumThread);
        // Fills the final sniffer sets from the stored text through AppUtils.fillFromString, so
        // their references stay the same.
        AppUtils.fillFromString(snifferFileExtensions, prefs.readString("sn_file_ext"));
        AppUtils.fillFromString(snifferContentTypes, prefs.readString("sn_content_type"));
        disableCustomSniffing = prefs.getBoolean("disable_custom_sniffing", disableCustomSniffing);
        homeTabSelection = prefs.readString("home_tab_selection");
        showMissingFilesTab = prefs.getBoolean("show_missing_files_tab", showMissingFilesTab);
        addBrowserLauncher = prefs.getInt("add_browser_launcher", addBrowserLauncher);
        cbFlash = prefs.getInt("cb_flash", cbFlash);
        disablePullRefreshDownloadList = prefs.getBoolean("disable_pull_refresh_download_list", disablePullRefreshDownloadList);
        playVideoLandscapeMode = prefs.getBoolean("play_video_landscape_mode", playVideoLandscapeMode);
        skipEditorDownloadClick = prefs.getBoolean("skip_editor_download_click", skipEditorDownloadClick);
        captureAudioVideo = prefs.getBoolean("capture_audio_video", captureAudioVideo);
        adBlockIdm = prefs.getBoolean("AdBlockIDM", adBlockIdm);
        cbImages = prefs.getBoolean("cb_images", cbImages);
        clearCacheExit = prefs.getBoolean("clear_cache_exit", clearCacheExit);
        allowCookies = prefs.getBoolean("allow_cookies", allowCookies);
        webviewDarkMode = prefs.getInt("webview_dark_mode", webviewDarkMode);
        fullscreen = prefs.getBoolean("fullscreen", fullscreen);
        fullScreenOption = prefs.getBoolean("fullScreenOption", fullScreenOption);
        home = prefs.getString("home", home);
        incognitoCookies = prefs.getBoolean("incognito_cookies", incognitoCookies);
        cbJavascript = prefs.getBoolean("cb_javascript", cbJavascript);
        overViewMode = prefs.getBoolean("overViewMode", overViewMode);
        restoreTabs = prefs.getBoolean("restore_tabs", restoreTabs);
        password = prefs.getBoolean("password", password);
        searchEngine = prefs.getString("search", searchEngine);
        searchUrl = prefs.getString("searchurl", searchUrl);
        textReflow = prefs.getBoolean("text_reflow", textReflow);
        textSize = prefs.getInt("text_size", textSize);
        wideViewPort = prefs.getBoolean("wideViewPort", wideViewPort);
        agent = prefs.getInt("agent", agent);
        userAgentString = prefs.getString("userAgentString", userAgentString);
        clearHistoryExit = prefs.getBoolean("clear_history_exit", clearHistoryExit);
        clearCookiesExit = prefs.getBoolean("clear_cookies_exit", clearCookiesExit);
        renderingMode = prefs.getInt("rendering_mode", renderingMode);
        thirdParty = prefs.getBoolean("third_party", thirdParty);
        colorMode = prefs.getInt("cb_colormode", colorMode);
        urlContents = prefs.getInt("url_contents", urlContents);
        // The fallback comes from defaultInvertColors, which returns false.
        invertColors = prefs.getBoolean("invertColors", defaultInvertColors());
        readingTextSize = prefs.getInt("readingTextSize", readingTextSize);
        readingTextColor = prefs.getInt("readingTextColor", readingTextColor);
        textEncoding = prefs.getString("text_encoding", textEncoding);
        drmProtectedVideoHandling = prefs.getInt("drm_protected_video_handling", drmProtectedVideoHandling);
        clearWebStorageExit = prefs.getBoolean("clear_webstorage_exit", clearWebStorageExit);
        doNotTrack = prefs.getBoolean("do_not_track", doNotTrack);
        removeIdentifyingHeaders = prefs.getBoolean("remove_identifying_headers", removeIdentifyingHeaders);
        saveData = prefs.getBoolean("save_data", saveData);
        issle = prefs.getBoolean("issle", issle);
        cbSwapDrawers = prefs.getBoolean("cb_swapdrawers", cbSwapDrawers);
        idmpSale = prefs.getBoolean("idmp_sale", false);
        idmpShowIconDiag = prefs.getBoolean("idmp_show_icon_diag", idmpShowIconDiag);
        safdKey = prefs.getString("safd_key", safdKey);
        refSaved = prefs.getBoolean("ref_saved", refSaved);
        refL = prefs.readString("ref_l");
        // The stored comma list is turned into a set of strings. When nothing is stored, all seven
        // codes 0 to 6 are selected.
        grabberTypes = AppUtils.toStringSet(prefs.getString("grabber_types", "0,1,2,3,4,5,6"));
        AppUtils.fillFromString(grabberCustomTypes, prefs.readString("grabber_custom_types"));
        brHisSort = prefs.getInt("br_his_sort", 0);
        brHisLimit = prefs.getInt("br_his_limit", 1000);
        tlName = prefs.getString("tl_name", "");
        tlAuthor = prefs.getString("tl_author", "");
        tlDesc = prefs.getString("tl_desc", "");
        tlUrl = prefs.getString("tl_url", "");
        tdName = prefs.getString("td_name", "");
        tdAuthor = prefs.getString("td_author", "");
        tdDesc = prefs.getString("td_desc", "");
        tdUrl = prefs.getString("td_url", "");
        showFullNameProgressBar = prefs.getBoolean("show_full_name_progress_bar", showFullNameProgressBar);
        // The tile actions use readValue instead of getInt, so missing keys get whatever readValue
        // returns rather than the -1 the fields started with.
        tileActionP = prefs.readValue("tile_action_p");
        tileActionS = prefs.readValue("tile_action_s");
        tileActionT = prefs.readValue("tile_action_t");
        tileActionQ = prefs.readValue("tile_action_q");
        fabDownloadBr = prefs.getBoolean("fab_download_br", fabDownloadBr);
        fabSwitchIdm = prefs.getBoolean("fab_switch_idm", fabSwitchIdm);
        skipEditorRowClick = prefs.getBoolean("skip_editor_row_click", skipEditorRowClick);
        // The array falls back to {1, 2, 3} when the stored text is missing or unusable.
        brCdSel = AppUtils.toIntegerArray(prefs.readString("br_cd_sel"), new Integer[]{1, 2, 3});
        rvImgSrch = prefs.getInt("rv_img_srch", rvImgSrch);
        backButtonPress = prefs.getInt("back_button_press", backButtonPress);
        backButtonLongPress = prefs.getInt("back_button_long_press", backButtonLongPress);
        idmPrefDvlc = prefs.getInt("idm_pref_dvlc", idmPrefDvlc);
        folderViewDefault = prefs.getBoolean("folder_view_default", folderViewDefault);
        folderPickerSortId = prefs.getInt("folder_picker_sort_id", folderPickerSortId);
        filePickerSortId = prefs.getInt("file_picker_sort_id", filePickerSortId);
        cbReqDesktopPersist = prefs.getBoolean("cb_req_desktop_persist", cbReqDesktopPersist);
        reqDesktopMode = prefs.getBoolean("req_desktop_mode", reqDesktopMode);
        nGorTb = prefs.getBoolean("n_g_o_r_tb", nGorTb);
        // The stored percentage is clamped to 0..100: 150 becomes 100 and -5 becomes 0. The same
        // applies to nGolP.
        nGorP = Math.min(Math.max(prefs.getInt("n_g_o_r_p", nGorP), 0), 100);
        nGolTb = prefs.getBoolean("n_g_o_l_tb", nGolTb);
        nGolP = Math.min(Math.max(prefs.getInt("n_g_o_l_p", nGolP), 0), 100);
        showTabClosed = prefs.getBoolean("show_tab_closed", showTabClosed);
        fabSwitchIdmLeftSide = prefs.getBoolean("fab_switch_idm_left_side", fabSwitchIdmLeftSide);
        showBrowserFab = prefs.getBoolean("idm_pref_show_browser_fab", showBrowserFab);
        swapFabsHome = prefs.getBoolean("idm_pref_swap_fabs_home", swapFabsHome);
        hsbblpa = prefs.getBoolean("hsbblpa", hsbblpa);
        dontSelUrlAbc = prefs.getBoolean("dont_sel_url_abc", dontSelUrlAbc);
        bmItemWidth = prefs.getInt("bm_item_width", bmItemWidth);
        esabi = prefs.getInt("esabi", esabi);
        handModeHeightPercentage = prefs.getInt("hand_mode_height_percentage", handModeHeightPercentage);
        subscriberId = prefs.getString("subscriber_id", subscriberId);
        dataUsageEntireDevice = prefs.getBoolean("data_usage_for_entire_device", dataUsageEntireDevice);
        switchOffWifiAllDownloadsFinish = prefs.getBoolean("switch_off_wifi_all_downloads_finish", switchOffWifiAllDownloadsFinish);
        switchOffWifiAllDownloadsFinishOnly = prefs.getBoolean("switch_off_wifi_all_downloads_finish_only", switchOffWifiAllDownloadsFinishOnly);
        useHostsToBlockWebsite = prefs.getBoolean("use_hosts_to_block_website", useHostsToBlockWebsite);
        cifUrls = prefs.getBoolean("cifurls", cifUrls);
        excludeBookmarkSearchSug = prefs.getBoolean("exclude_bookmark_search_sug", excludeBookmarkSearchSug);
        alwaysRetryDownload = prefs.getBoolean("always_retry_download", alwaysRetryDownload);
        scMenuStrip = prefs.readString("sc_menu_strip");
        addBarShortcuts = prefs.readString("add_bar_shortcuts");
        bottomAddressBar = prefs.getBoolean("bottom_address_bar", bottomAddressBar);
        idmPrefAdfa = prefs.getInt("idm_pref_adfa", idmPrefAdfa);
        // True when the key is absent, which lets idmPrefAdfa's default be told apart from a value
        // the user chose.
        adfaUnset = !prefs.contains("idm_pref_adfa");
        enableLrGesAbSwTabs = prefs.getBoolean("enable_lr_ges_ab_sw_tabs", enableLrGesAbSwTabs);
        enableSecureIncognitoMode = prefs.getBoolean("enable_secure_incognito_mode", enableSecureIncognitoMode);
        hideDnLockSc = prefs.getBoolean("hide_dn_lock_sc", hideDnLockSc);
        idmpAppVersion = prefs.getInt("idmp_app_version", idmpAppVersion);
        try {
            // The fallback is the GOOGLE constant's name. An empty stored string selects NONE, and
            // a name like "SUGGESTION_FOO" makes valueOf throw IllegalArgumentException, which the
            // catch also turns into NONE.
            String s = prefs.getString("suggestions_choice", SuggestionEngine.SUGGESTION_GOOGLE.name());
            suggestionEngine = !TextUtils.isEmpty(s) ? SuggestionEngine.valueOf(s) : SuggestionEngine.SUGGESTION_NONE;
        } catch (IllegalArgumentException e) {
            suggestionEngine = SuggestionEngine.SUGGESTION_NONE;
        }
        try {
            String s = prefs.getString("suggestions_choice_inc", SuggestionEngine.SUGGESTION_GOOGLE.name());
            suggestionEngineInc = !TextUtils.isEmpty(s) ? SuggestionEngine.valueOf(s) : SuggestionEngine.SUGGESTION_NONE;
        } catch (IllegalArgumentException e) {
            suggestionEngineInc = SuggestionEngine.SUGGESTION_NONE;
        }
        useProxy = prefs.getBoolean("useProxy", useProxy);
        checkForTor = prefs.getBoolean("checkForTor", checkForTor);
        checkForI2P = prefs.getBoolean("checkForI2P", checkForI2P);
        // extensions excluded from smart download, normalized to upper case
        try {
            // The set is cleared and reused rather than replaced. Only when it is null is a new
            // one made.
            Set<String> set = smartDownloadExcludeExtensions;
            if (set == null) {
                smartDownloadExcludeExtensions = new HashSet<>();
            } else {
                set.clear();
            }
            String s = prefs.readString("idm_pref_smart_download_exclude_extensions");
            if (!AppUtils.isEmpty(s)) {
                // Every single tab, comma, semicolon, CR, LF or space is a separator, so ".mp4,
                // zip;Rar" splits into ".mp4", "", "zip" and "Rar". The empty token from ", " is
                // dropped below.
                String[] ss = s.split("\\t|,|;|\\r|\\n|\\s");
                if (ss.length > 0) {
                    for (String s1 : ss) {
                        // Trims, removes one leading dot, trims again and upper-cases, so ".mp4"
                        // becomes "MP4". A Throwable anywhere stops the loop and leaves the set
                        // with only what was added so far.
                        String s2 = AppUtils.removeStart(s1.trim(), ".").trim().toUpperCase();
                        if (!AppUtils.isEmpty(s2)) {
                            smartDownloadExcludeExtensions.add(s2);
                        }
                    }
                }
            }
        } catch (Throwable e) {}
        sequentialDownload = prefs.getBoolean("sequential_download", true);
        seedFinishedTorrent = prefs.getBoolean("seed_finished_torrent", false);
        useRandomPort = prefs.getBoolean("use_random_port", true);
        customPortNumber = AppUtils.parseInt(prefs.getString("custom_port_number", "0"), 0);
        enableDht = prefs.getBoolean("enable_dht", true);
        enableLsd = prefs.getBoolean("enable_lsd", true);
        enablePex = prefs.getBoolean("enable_pex", true);
        enableUtp = prefs.getBoolean("enable_utp", true);
        enableUpnp = prefs.getBoolean("enable_upnp", true);
        enableNatPmp = prefs.getBoolean("enable_nat_pmp", true);
        encryptIncoming = AppUtils.parseInt(prefs.getString("encrypt_incoming_connection", "0"), 0);
        encryptOutgoing = AppUtils.parseInt(prefs.getString("encrypt_outgoing_connection", "0"), 0);
        encryptLevel = AppUtils.parseInt(prefs.getString("encrypt_level_connection", "0"), 0);
        // Read as text and parsed. A missing or unparsable value gives 500, and max_peers below
        // does the same.
        maxConnection = AppUtils.parseInt(prefs.readString("max_connection"), 500);
        maxPeers = AppUtils.parseInt(prefs.readString("max_peers"), 500);
        enableIpFiltering = prefs.getBoolean("enable_ip_filtering", false);
        ipFilterPath = prefs.readString("ip_filter_path");
        prevIpFilterPath = prefs.readString("prev_ip_filter_path");
        hostsAutoDownloadPeriod = AppUtils.parseInt(prefs.getString("hosts_auto_download_period", "0"), 0);
        tgLink = prefs.getString("idm_tg_link", "https://community.example/app");
        tgWsTsLink = prefs.getString("idm_tg_ws_ts_link", "https://community.example/app/119814");
        tgAbTsLink = prefs.getString("idm_tg_ab_ts_link", "https://community.example/app/276731");
        downloadProgressBottom = prefs.getBoolean("idm_pref_download_progress_bottom", false);
        moveFilesDownloadFinish = prefs.getBoolean("idm_pref_move_files_download_finish", false);
        moveFilesDownloadFinishNonTorrent = prefs.getBoolean("idm_pref_move_files_download_finish_non_torrent", true);
        moveFilesDownloadFinishTorrent = prefs.getBoolean("idm_pref_move_files_download_finish_torrent", true);
        moveFilesDownloadFinishPath = prefs.readString("idm_pref_move_files_download_finish_path");
        scheduleNewLinks = prefs.getBoolean("idm_pref_schedule_new_links", scheduleNewLinks);
        crcd = prefs.getBoolean("crcd", crcd);
        // Passes null when nothing is stored, and DbUtils2.parseTrackers decides what
        // defaultTrackers becomes in that case.
        setDefaultTrackers(prefs.getString("default_trackers", null));
        // custom theme colors are stored as comma separated name:color pairs
        try {
            // The value is "name:color" pairs separated by commas. "bg:#000000,x" yields one entry
            // for bg, while "x" and any part with two colons are skipped because their split
            // length is not 2.
            String s = prefs.readString("theme_custom_dark_colors");
            Map<String, Integer> map = customDarkColors;
            if (map == null) {
                customDarkColors = new HashMap<>();
            } else {
                map.clear();
            }
            if (!AppUtils.isEmpty(s)) {
                String[] ss = s.split(",");
                if (ss.length > 0) {
                    for (String s1 : ss) {
                        if (!AppUtils.isEmpty(s1)) {
                            // A colour that fails to parse is skipped on its own by the inner
                            // catch, so the other pairs are still added.
                            String[] ss1 = s1.split(":");
                            if (ss1.length == 2) {
                                try {
                                    customDarkColors.put(ss1[0], AppUtils.parseColor(ss1[1]));
                                } catch (Throwable e) {}
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {}
        try {
            String s = prefs.readString("theme_custom_light_colors");
            Map<String, Integer> map = customLightColors;
            if (map == null) {
                customLightColors = new HashMap<>();
            } else {
                map.clear();
            }
            if (!AppUtils.isEmpty(s)) {
                String[] ss = s.split(",");
                if (ss.length > 0) {
                    for (String s1 : ss) {
                        if (!AppUtils.isEmpty(s1)) {
                            String[] ss1 = s1.split(":");
                            if (ss1.length == 2) {
                                try {
                                    customLightColors.put(ss1[0], AppUtils.parseColor(ss1[1]));
                                } catch (Throwable e) {}
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {}
        snifferFilter = prefs.readString("sniffer_filter");
        grabberFilterJson = prefs.readString("grabber_filter");
        abfs = prefs.readString("abfs");
        stupm = prefs.getBoolean("stupm", stupm);
        sctnb = prefs.getBoolean("sctnb", sctnb);
        scrn = prefs.getBoolean("scrn", scrn);
        bsbm = prefs.getInt("bsbm", bsbm);
        htsm = prefs.getBoolean("htsm", htsm);
        hdssmsg = prefs.getBoolean("hdssmsg", hdssmsg);
        // A missing or unreadable value keeps the current yjaid through AppUtils.parseOrDefault.
        yjaid = AppUtils.parseOrDefault(prefs.readString("yjaid"), yjaid);
        sqOptu = prefs.getString("sqoptu", sqOptu);
        sgOptu = prefs.getString("sgoptu", sgOptu);
        mgSide = prefs.readString("mgside");
        ihpn = prefs.getString("ihpn", ihpn);
        wbsbe = prefs.getBoolean("wbsbe", wbsbe);
        sptcl = prefs.getBoolean("sptcl", sptcl);
        rtbldbab = prefs.getBoolean("rtbldbab", rtbldbab);
        tumnoc = prefs.getInt("tumnoc", tumnoc);
        uomlpab = prefs.getBoolean("uomlpab", uomlpab);
        ddmpd = prefs.getBoolean("ddmpd", ddmpd);
        etrbtd = prefs.getBoolean("etrbtd", etrbtd);
        wbpsf = prefs.getString("wbpsf", wbpsf);
        eodpus = prefs.getBoolean("eodpus", eodpus);
        hideBoMessage = prefs.getBoolean("idm_pref_hide_bo_message", hideBoMessage);
        sbscm = prefs.getBoolean("sbscm", sbscm);
        ddasetm = prefs.getBoolean("ddasetm", ddasetm);
        ufdfpd = prefs.getBoolean("ufdfpd", ufdfpd);
        searchInc = prefs.getInt("search_inc", searchInc);
        searchUrlInc = prefs.getString("searchurl_inc", searchUrlInc);
        rvImgSrchInc = prefs.getInt("rv_img_srch_inc", rvImgSrchInc);
        apsAdDepth = prefs.getInt("aps_ad_depth", apsAdDepth);
        apsBfAdDepth = prefs.getInt("aps_bf_ad_depth", apsBfAdDepth);
        apsFsAdDepth = prefs.getInt("aps_fs_ad_depth", apsFsAdDepth);
        apsFetchIntervalMs = prefs.getInt("aps_fetch_int_ms", apsFetchIntervalMs);
        apsRefreshIntervalMs = prefs.getInt("aps_refresh_int_ms", apsRefreshIntervalMs);
        pvOA = prefs.getBoolean("pv_o_a", pvOA);
        aOEApp = prefs.getInt("a_o_e_app", aOEApp);
        sdebdl = prefs.getBoolean("sdebdl", sdebdl);
        sdcwtn = prefs.getBoolean("sdcwtn", sdcwtn);
        // A null stored value is passed on, and parseIntegerSet returns null for it, so these sets
        // stay null until a value is saved.
        smbPnDetc = parseIntegerSet(prefs.getString("smbpndetc", null));
        seActionCond = parseIntegerSet(prefs.getString("seactioncond", null));
        voapn = prefs.readString("voapn");
        aoapn = prefs.readString("aoapn");
        ioapn = prefs.readString("ioapn");
        apkoapn = prefs.readString("apkoapn");
        toapn = prefs.readString("toapn");
        zoapn = prefs.readString("zoapn");
        foapn = prefs.readString("foapn");
        wbcmara = prefs.getInt("wbcmara", wbcmara);
        wbmpara = prefs.getInt("wbmpara", wbmpara);
        wbloara = prefs.getInt("wbloara", wbloara);
        wbcmaraig = prefs.getInt("wbcmaraig", wbcmaraig);
        wbmparaig = prefs.getInt("wbmparaig", wbmparaig);
        wbloaraig = prefs.getInt("wbloaraig", wbloaraig);
        dsidpniso = prefs.getBoolean("dsidpniso", dsidpniso);
        sdrwiic = prefs.getBoolean("sdrwiic", sdrwiic);
        ksowiu = prefs.getBoolean("ksowiu", ksowiu);
        bmhpct = prefs.getInt("bmhpct", bmhpct);
        sdusbps = prefs.getBoolean("sdusbps", sdusbps);
        dcmfnongr = prefs.getBoolean("dcmfnongr", dcmfnongr);
        sdedio = prefs.getBoolean("sdedio", sdedio);
        pdit1dmplus = prefs.getBoolean("pdit1dmplus", pdit1dmplus);
        adConsentChoice = prefs.getInt("ad_consent_choice", adConsentChoice);
        adConsentZone = prefs.getInt("ad_consent_zone", adConsentZone);
        ufnrfsfid = prefs.getBoolean("ufnrfsfid", ufnrfsfid);
        // When the key is missing, the fallback comes from AppUtils.defaultUsstdmtf() instead of
        // the field.
        usstdmtf = prefs.getBoolean("usstdmtf", AppUtils.defaultUsstdmtf());
        ptjeid = prefs.getString("ptjeid", ptjeid);
        tdumpat = prefs.getString("tdumpat", tdumpat);
        vpnprname = prefs.getString("vpnprname", vpnprname);
        ddosCtr = prefs.getString("ddosctr", ddosCtr);
        ddosCpr = prefs.getString("ddoscpr", ddosCpr);
        adibh = prefs.getBoolean("adibh", adibh);
        dstodb = prefs.getBoolean("dstodb", dstodb);
        pjstoap = prefs.getBoolean("pjstoap", pjstoap);
        abfAutoDownloadLastRun = prefs.getLong("abf_auto_download_last_run", abfAutoDownloadLastRun);
        abfuiui = prefs.getInt("abfuiui", abfuiui);
        abfums = prefs.getBoolean("abfums", abfums);
        dtamsi = prefs.getInt("dtamsi", dtamsi);
        fkfmobbab = prefs.getBoolean("fkfmobbab", fkfmobbab);
        uwtaffsp = prefs.getBoolean("uwtaffsp", uwtaffsp);
        arfsdfeasd = prefs.getBoolean("arfsdfeasd", arfsdfeasd);
        mtdfafd = prefs.getBoolean("mtdfafd", mtdfafd);
        // The name is kept only when packages can be checked and the package is not present. For a
        // stored name that is installed, or on a device where checking is not possible, sspkgn
        // becomes null.
        if (!TextUtils.isEmpty(sspkgn = prefs.getString("sspkgn", sspkgn))
                && (!AppUtils.canCheckPackages(context) || AppUtils.checkPackage(context, sspkgn))) {
            sspkgn = null;
        }
        bncce = prefs.getBoolean("bncce", bncce);
        dbfsns = prefs.getString("dbfsns", dbfsns);
        // Must come after theme has been read. It maps theme to an AppCompat night mode and
        // applies it to the whole process.
        applyState(currentState());
        // Runs last, so AppUtils sees every field already updated.
        AppUtils.onSettingsLoaded(prefs);
    }
    public boolean pendingInit;
    public long timestamp;
    public boolean cookieFilterOn;
    /**
     * canAutoDownload needs this list to be non-empty unless ignoreIds is set; null counts as
     * empty.
     */
    public List<Integer> allowedIds;
    /**
     * Both minEntries and maxEntries must be above 0 before canAutoDownload returns true.
     */
    public int minEntries;
    public int maxEntries;
    public boolean hideAds;
    public boolean ready;
    public boolean allowAutoplay;
    public boolean clearHistoryOnExit;
    public String grabberFilterJson;
    public String userAgentSuffix;
    public String zoOpenApp;
    public String foOpenApp;
    public String apkOpenApp;
    public String toOpenApp;
    public String ioOpenApp;
    public String voOpenApp;
    public String aoOpenApp;
    /**
     * When true, getDisplayBaseUrl returns baseUrl unchanged even for paid callers.
     */
    public boolean suffixOff = false;
    /**
     * Compared by isSameSiteUrl and isBlockedByDefault, and extended with "/1DMP" by
     * getDisplayBaseUrl.
     */
    public String baseUrl = "";
    public boolean sessionRestored = false;
    public boolean askNewTabs = false;
    public boolean ignoreIds = false;
    public boolean appRated = false;
    public boolean disableHostsFile = false;
    public boolean hostsChecked = false;
    public int sessionCount = 0;
    public boolean showBanner = true;
    public boolean showToolbar = true;
    public boolean saveTabsOnExit = true;
    public boolean pullRefreshDisabled = false;
    public boolean landscapeVideo = true;
    public boolean skipDownloadClick = false;
    public boolean cbImages = false;
    public boolean fullscreen = false;
    public boolean fullScreenOption = false;
    public boolean incognitoCookies = true;
    public boolean passwordSaved = true;
    public int searchMode = 1;
    public boolean wideViewPort = true;
    public int renderingMode = 0;
    public boolean invertColors = false;
    public int readingTextSize = 2;
    public boolean doNotTrack = false;
    public boolean saveData = false;
    public boolean sslErrors = false;
    public boolean adsHidden = false;
    public boolean refSaved = false;
    public boolean skipRowClick = false;
    public int toolbarPosition = 1;
    public int textZoom = 0;
    public int folderSortId = 3;
    public int fileSortId = 3;
    public boolean showTabClosed = false;
    public boolean gesturesEnabled = true;
    public int appVersion = 0;
    public boolean hidePrivate = false;
    public int thumbnailQuality = 128;
    public boolean dmpEnabled = false;
    public boolean hideBoMessage = false;
    public boolean sbscm = true;
    public int searchIncMode = 1;
    public int aoeApp = -1;
    public boolean sdebDownload = false;
    /**
     * The three plain values start at -1 and their "ig" counterparts at 0. setWbCmara, setWbMpara
     * and setWbLoara choose between each pair.
     */
    public int wbcmara = -1;
    public int wbmpara = -1;
    public int wbloara = -1;
    public int wbcmaraig = 0;
    public int wbmparaig = 0;
    public int wbloaraig = 0;
    public int sizeLimit = -1;
    public int zoomLevel = -1;
    public boolean flagSkip = false;
    public boolean adibh = false;
    /**
     * Zero or below counts as never run in shouldAutoDownload, so automatic download is due at
     * once.
     */
    public long autoDownloadLastRun = -1L;
    /**
     * shouldAutoDownload needs a value above 0, so -1 keeps automatic download off.
     */
    public int autoDownloadDays = -1;
    public boolean autoDownloadOn = true;
    public int pendingIndex = -1;
    public String pendingValue = null;
    public boolean fkfmobbab = false;
    public boolean restoreDone = false;
/**
 * Wraps the map and runs applyParams, which passes it to loadExtras. Only theme and language are
 * taken from it.
 */
public void loadParams(HashMap<String, String> params) {
        applyParams(new ParamMap(params));
    }
/**
 * Needs the filter flag and a policy of 1, 2 or 3. Policy 0 or 4 returns false even with the flag
 * on.
 */
public boolean isCookieFilterActive() {
        return cookieFilterOn && (cookiePolicy == 1 || cookiePolicy == 2 || cookiePolicy == 3);
    }
public void setClearHistoryOnExit(boolean clearHistoryOnExit) {
        this.clearHistoryOnExit = clearHistoryOnExit;
    }
/**
 * createNew selects the "ig" field and key. For example, createNew true with 5 sets wbmparaig to 5
 * and, when savePref is true, stores 5 under "wbmparaig".
 */
public void setWbMpara(boolean createNew, int val, boolean savePref) {
        if (createNew) {
            wbmparaig = val;
        } else {
            wbmpara = val;
        }
        if (savePref) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt(createNew ? "wbmparaig" : "wbmpara", val);
        }
    }
/**
 * The persisted key is read by the loaders into enableLrGesAbSwTabs, not into gesturesEnabled.
 */
public void setLrGesturesEnabled(boolean val, boolean save) {
        this.gesturesEnabled = val;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("enable_lr_ges_ab_sw_tabs", val);
        }
    }
/**
 * Persists under "webview_dark_mode", which the loaders read into webviewDarkMode.
 */
public void setDarkMode(int darkMode, boolean save) {
        this.darkMode = darkMode;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt("webview_dark_mode", darkMode);
        }
    }
/**
 * All conditions must hold: ready, positive minEntries and maxEntries, a network connection, and
 * either ignoreIds or a non-empty allowedIds. Anything thrown, such as by the connectivity check,
 * gives false.
 */
public boolean canAutoDownload(Context context) {
        try {
            if (ready
                    && minEntries > 0 && maxEntries > 0
                    && DbUtils2.isConnected(context)
                    && (ignoreIds
                    || (allowedIds == null ? false : allowedIds.size() > 0))
                    ) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }
public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
public void setUserAgentSuffix(String userAgentSuffix) {
        this.userAgentSuffix = userAgentSuffix;
    }
public void setAllowAutoplay(boolean allowAutoplay) {
        this.allowAutoplay = allowAutoplay;
    }
/**
 * Returns true only when ignoreFlag is false, autoDownloadDays is above 0, autoDownloadOn is set,
 * the DbUtils2 state is not active, and the last run is at least that many days ago or never
 * happened. For example, with 1 day and a run 25 hours ago, 90,000,000 ms have passed, which is at
 * least 86,400,000, so the result is true.
 */
public boolean shouldAutoDownload(boolean ignoreFlag) {
        if (!ignoreFlag
                && autoDownloadDays > 0 && autoDownloadOn
                && !DbUtils2.getState(DbUtils2.getAppContext()).isActive()
                && (autoDownloadLastRun <= 0 || (DbUtils2.currentTimeMillis() - DbUtils2.normalizeTime(autoDownloadLastRun)) >= TimeUnit.DAYS.toMillis(autoDownloadDays))) {
            return true;
        }
        return false;
    }
/**
 * Same scheme as setWbMpara for the lo pair: createNew selects wbloaraig and its key.
 */
public void setWbLoara(boolean createNew, int val, boolean savePref) {
        if (createNew) {
            wbloaraig = val;
        } else {
            wbloara = val;
        }
        if (savePref) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt(createNew ? "wbloaraig" : "wbloara", val);
        }
    }
/**
 * Same scheme as setWbMpara for the cm pair: createNew selects wbcmaraig and its key.
 */
public void setWbCmara(boolean createNew, int val, boolean savePref) {
        if (createNew) {
            wbcmaraig = val;
        } else {
            wbcmara = val;
        }
        if (savePref) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt(createNew ? "wbcmaraig" : "wbcmara", val);
        }
    }
/**
 * Persists under "do_not_track", which both loaders read back into doNotTrack.
 */
public void setDoNotTrack(boolean doNotTrack, boolean save) {
        this.doNotTrack = doNotTrack;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("do_not_track", doNotTrack);
        }
    }
public void setAdibh(boolean adibh, boolean save) {
        this.adibh = adibh;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("adibh", adibh);
        }
    }
/**
 * Always writes, through the given context. The loaders read this key into
 * disableDefaultHostsFile, not into disableHostsFile.
 */
public void setDisableHostsFile(Context context, boolean disableHostsFile) {
        this.disableHostsFile = disableHostsFile;

        DbUtils2.getPrefs(context).putBoolean("disable_default_hosts_file", disableHostsFile);
    }
/**
 * Persists under "ddmpd", which the loaders read into the ddmpd field.
 */
public void setDmpEnabled(boolean dmpEnabled, boolean save) {
        this.dmpEnabled = dmpEnabled;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("ddmpd", dmpEnabled);
        }
    }
public void setHostsChecked(boolean hostsChecked) {
        this.hostsChecked = hostsChecked;
    }
/**
 * load reads this key back into hideBoMessage, while loadSettings reads it into
 * idmPrefHideBoMessage.
 */
public void setHideBoMessage(boolean hideBoMessage, boolean save) {
        this.hideBoMessage = hideBoMessage;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("idm_pref_hide_bo_message", hideBoMessage);
        }
    }
public void setFullScreenOption(boolean fullScreenOption, boolean save) {
        this.fullScreenOption = fullScreenOption;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("fullScreenOption", this.fullScreenOption);
        }
    }
/**
 * The JSON form is cached next to the object so getGrabberFilter and the store agree. A null
 * filter gives null JSON and, when saving, removes the key instead of writing an empty value.
 */
public void setGrabberFilter(GrabberFilter filter, boolean saveData) {
        this.grabberFilter = filter;
        this.grabberFilterJson = filter == null ? null : JsonHelper.getInstance().toJson(filter);
        if (saveData) {
            if (filter == null) {
                DbUtils2.getPrefs(DbUtils2.getAppContext()).remove("grabber_filter");
            } else {
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("grabber_filter", grabberFilterJson);
            }
        }
    }
public void setHideAds(boolean hideAds) {
        this.hideAds = hideAds;
    }
public void setFkfmobbab(boolean value, boolean save) {
        this.fkfmobbab = value;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("fkfmobbab", fkfmobbab);
        }
    }
/**
 * file selects the file-picker field and key; otherwise the folder-picker pair is used.
 */
public void setPickerSortId(boolean file, int id, boolean save) {
        if (file) {
            this.fileSortId = id;
        } else {
            this.folderSortId = id;
        }
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt(file ? "file_picker_sort_id" : "folder_picker_sort_id", id);
        }
    }
public void setFullscreen(boolean fullscreen, boolean save) {
        this.fullscreen = fullscreen;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("fullscreen", fullscreen);
        }
    }
public void setInvertColors(boolean invertColors, boolean save) {
        this.invertColors = invertColors;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("invertColors", invertColors);
        }
    }
/**
 * Returns this so calls can be chained. Nothing is persisted.
 */
public BrowserSettings setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }
public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
/**
 * Persists under "a_o_e_app", which the loaders read into aOEApp.
 */
public void setAoeApp(int aoeApp, boolean savePref) {
        this.aoeApp = aoeApp;
        if (savePref) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt("a_o_e_app", aoeApp);
        }
    }
/**
 * The key is "issle", which the loaders read into the issle field.
 */
public void setSslErrors(boolean sslErrors, boolean save) {
        this.sslErrors = sslErrors;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("issle", sslErrors);
        }
    }
public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }
public void setIncognitoCookies(boolean value, boolean save) {
        this.incognitoCookies = value;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("incognito_cookies", incognitoCookies);
        }
    }
/**
 * Persists under "home", which the loaders read into the home field. getHomePage returns homePage,
 * so after a reload the two can differ.
 */
public void setHomePage(String homePage, boolean save) {
        this.homePage = homePage;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("home", homePage);
        }
    }
public void setReadingTextSize(int textSize, boolean save) {
        this.readingTextSize = textSize;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt("readingTextSize", textSize);
        }
    }
public void setRefSaved(boolean val, boolean save) {
        refSaved = val;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("ref_saved", val);
        }
    }
public void setOpenAppPackage(int fType, StringPair pair) {
        // both parts of the pair are stored joined by the "`~>" separator
        String data = "";
        // data stays empty when the pair is null or getKey() is empty. When getValue() is empty, only
        // getKey() is stored. For example, "a" and "b" become "a`~>b".
        if (pair != null && !TextUtils.isEmpty(pair.getKey())) {
            data = TextUtils.isEmpty(pair.getValue()) ? pair.getKey() : (pair.getKey() + "`~>" + pair.getValue());
        }

        // Codes 97, 98, 99, 5, 4, 96 and 3 each select one field and key, and a matched code
        // always persists. Any other code sets nothing, so the joined string is dropped.
        switch (fType) {
            case 97:
                zoOpenApp = data;
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("zoapn", zoOpenApp);
                break;
            case 98:
                toOpenApp = data;
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("toapn", toOpenApp);
                break;
            case 99:
                foOpenApp = data;
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("foapn", foOpenApp);
                break;
            case 5:
                ioOpenApp = data;
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("ioapn", ioOpenApp);
                break;

            case 4:
                voOpenApp = data;
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("voapn", voOpenApp);
                break;

            case 96:
                apkOpenApp = data;
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("apkoapn", apkOpenApp);
                break;

            case 3:
                aoOpenApp = data;
                DbUtils2.getPrefs(DbUtils2.getAppContext()).putString("aoapn", aoOpenApp);
                break;
        }
    }
/**
 * A failing write is swallowed after the field has already been set, so memory and the store can
 * differ.
 */
public void setAppRated(Context context, boolean appRated, boolean save) {
        this.appRated = appRated;
        if (save) {
            try {
                DbUtils2.getPrefs(context).putBoolean("app_rated_play_store", appRated);
            } catch (Throwable e) {
            }
        }
    }
/**
 * The key is read by the loaders into disablePullRefreshDownloadList, not into
 * pullRefreshDisabled.
 */
public void setPullRefreshDisabled(boolean pullRefreshDisabled, boolean save) {
        this.pullRefreshDisabled = pullRefreshDisabled;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("disable_pull_refresh_download_list", pullRefreshDisabled);
        }
    }
public void setPopupHandling(int popupHandling, boolean save) {
        this.popupHandling = popupHandling;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt("popup_handling", popupHandling);
        }
    }
/**
 * The key is "pjstoap". loadSettings reads it back into enabled, while load reads it into the
 * pjstoap field.
 */
public void setEnabled(boolean enabled, boolean save) {
        this.enabled = enabled;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("pjstoap", enabled);
        }
    }
public void setLandscapeVideo(boolean landscapeVideo, boolean save) {
        this.landscapeVideo = landscapeVideo;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("play_video_landscape_mode", landscapeVideo);
        }
    }
/**
 * incognito selects the field and the key, "search_inc" or "search".
 */
public void setSearchMode(int searchMode, boolean incognito, boolean save) {
        if (incognito) {
            searchIncMode = searchMode;
        } else {
            this.searchMode = searchMode;
        }
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt(incognito ? "search_inc" : "search", searchMode);
        }
    }
public void setAppVersion(int appVersion, boolean save) {
        this.appVersion = appVersion;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt("idmp_app_version", appVersion);
        }
    }
public void setPasswordSaved(boolean passwordSaved, boolean save) {
        this.passwordSaved = passwordSaved;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("password", passwordSaved);
        }
    }
public void setSaveData(boolean saveData, boolean save) {
        this.saveData = saveData;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("save_data", saveData);
        }
    }
/**
 * Writes the "_show" key of the tab-drawer pair. setSaveTabOnExit writes the other key.
 */
public void setSaveTabsOnExit(boolean saveTabsOnExit, boolean save) {
        this.saveTabsOnExit = saveTabsOnExit;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("save_tab_exit_tab_drawer_show", saveTabsOnExit);
        }
    }
public void setLastTabIndex(int lastTabIndex) {
        this.lastTabIndex = lastTabIndex;
    }
public void setRenderingMode(int renderingMode, boolean save) {
        this.renderingMode = renderingMode;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt("rendering_mode", renderingMode);
        }
    }
public void setSbscm(boolean sbscm, boolean save) {
        this.sbscm = sbscm;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("sbscm", sbscm);
        }
    }
public void setAskNewTabs(boolean askNewTabs, boolean save) {
        this.askNewTabs = askNewTabs;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("ask_new_tabs_open", askNewTabs);
        }
    }
/**
 * The key is "tumnoc", which the loaders read into the tumnoc field.
 */
public void setThumbnailQuality(int thumbnailQuality, boolean save) {
        this.thumbnailQuality = thumbnailQuality;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putInt("tumnoc", thumbnailQuality);
        }
    }
public void setSuffixOff(boolean suffixOff) {
        this.suffixOff = suffixOff;
    }
public void setSkipRowClick(boolean flag, boolean save) {
        skipRowClick = flag;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("skip_editor_row_click", skipRowClick);
        }
    }
public void setSdebDownload(boolean sdebDownload, boolean save) {
        this.sdebDownload = sdebDownload;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("sdebdl", this.sdebDownload);
        }
    }
public void setSkipDownloadClick(boolean skipDownloadClick, boolean save) {
        this.skipDownloadClick = skipDownloadClick;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("skip_editor_download_click", skipDownloadClick);
        }
    }
public void setShowTabClosed(boolean showTabClosed, boolean save) {
        this.showTabClosed = showTabClosed;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("show_tab_closed", showTabClosed);
        }
    }
public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }
public void setWideViewPort(boolean wideViewPort, boolean save) {
        this.wideViewPort = wideViewPort;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("wideViewPort", wideViewPort);
        }
    }
public void setToolbarPosition(int toolbarPosition) {
        this.toolbarPosition = toolbarPosition;
    }
public boolean isHidePrivate() {
        return hidePrivate;
    }
public boolean isRestoreDone() {
        return restoreDone;
    }
public boolean isSessionRestored() {
        return sessionRestored;
    }
public String getDefaultHomePage() {
        return DbUtils2.getDefaultHomePage();
    }
/**
 * Only paid callers with suffixOff false get the suffix. "a/b" becomes "a/b/1DMP", while "a/1DMP"
 * is returned unchanged so the suffix is never doubled.
 */
public String getDisplayBaseUrl(boolean paid) {
        if (paid && !suffixOff) {
            // A blank baseUrl is returned as it is instead of becoming a bare "/1DMP".
            if (DbUtils2.isBlank(baseUrl)) {
                return baseUrl;
            }
            if (baseUrl.endsWith("/1DMP")) {
                return baseUrl;
            } else {
                return baseUrl + "/1DMP";
            }
        }
        return baseUrl;
    }
/**
 * Looks up the app stored for fType, or defaultPackage when none is stored, and returns its label,
 * package name and icon. An empty package gives null. Any failure, for example a package that is
 * not installed, gives a triple with only the package name set.
 */
public Triple<String, String, Drawable> getAppInfo(Context context, int fType, String defaultPackage) {

        Triple<String, String, Drawable> triple = null;
        String pack = null;
        try {
            pack = getAppPackage(fType, defaultPackage);
            if (!TextUtils.isEmpty(pack)) {
                // Stored values can be "pkg`~>activity". Only the part before the separator is a
                // package name that PackageManager accepts.
                if (pack.contains("`~>"))
                    pack = pack.split(Pattern.quote("`~>"))[0];

                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(pack, 0);

                String name = DbUtils2.toSafeString(pm.getApplicationLabel(ai));
                // The size argument 26 is passed through to DbUtils2.loadAppIcon.
                Drawable ic = DbUtils2.loadAppIcon(context, pm, ai, 26);
                triple = new Triple<String, String, Drawable>(name, pack, ic);
            }
        } catch (Throwable e) {
            triple = new Triple<String, String, Drawable>(null, pack, null);
        }

        return triple;
    }

public void setCbImages(boolean cbImages, boolean save) {
        this.cbImages = cbImages;
        if (save) {
            DbUtils2.getPrefs(DbUtils2.getAppContext()).putBoolean("cb_images", cbImages);
        }
    }
public boolean isAdsHidden() {
        return adsHidden;
    }
public boolean isPendingInit() {
        return pendingInit;
    }
    // Colour mode: 2 reads lightColors, 3 reads darkColors
    public int colorMode;
    public boolean loadImages = false;
    public boolean blockAds;
    public boolean saveFormData;
    public boolean savePasswords;
    public boolean clearCacheOnExit = false;
    public String searchEngine;
    public boolean wideViewport;
    public boolean overviewMode;
    public boolean swipeNavigation;
    public boolean volumeKeyScroll;
    public String customCss;
    public String customScript;
    public int tabLimit;
    public int cacheSize;
    public int screenOrientation;
    public String proxyAddress;
    public boolean forceZoom;
    public boolean clearOnExit = false;
    public BrowserProfile profile;
    public int gestureMode;
    public int historyDays;
    public Integer[] colorPresets;

    public FilterSettings filterSettings;
    public String filterSettingsJson;
 // serialized form of filterSettings

    public Set<Integer> enabledTabs;
    /**
     * Null means no restriction: isTabVisible returns true for every id. An empty set hides all
     * tabs.
     */
    public Set<Integer> visibleTabs;

    public boolean fullScreen = false;

    // Stored upper-case
    public Set<String> blockedDomains = new HashSet<>();

    public boolean allowLocation = false;

    public boolean autoplayMedia = true;

    public boolean nightMode = false;

    // History & Session
    public boolean saveHistory = false;
    public boolean rememberTabs = true;
    public boolean restoreSession = true;

    public boolean incognitoByDefault = false;

    public boolean showTitleBar = true;
    public boolean pinchZoom = false;

    public boolean crashReport = false;

    public boolean vibrate = false;

    public String sessionTitle = "";
    public String sessionUrl = "";
    public String sessionNote = "";

    public boolean fullScreenLegacy = false;
    public boolean useDarkTheme = false;

    // Colour maps keyed by "color_<id>"
    public Map<String, Integer> darkColors = new HashMap<>();
    public Map<String, Integer> lightColors = new HashMap<>();

    public int launcherMode = 0;

    public boolean sendCrashReports = false;
    /**
     * The result of getPermissionOverride when no per-site 0 or 1 applies. It starts true.
     */
    public boolean allowWebsiteByDefault = true;
    public boolean cookiesAllowedDefault = false;

    public boolean showCookieWarning = false;
    public boolean keepTabsOpen = true;
    public boolean showSearchBar = false;
    public boolean popupsAllowedDefault = false;
    public boolean tabsOnTop = false;
    public boolean showAddressBar = false;

    public boolean offlineMode = false;
    public boolean showProgress = true;

    /**
     * Final and insertion-ordered, so joinSelectedTags lists tags in the order they were added.
     */
    public final Set<String> selectedTags = new LinkedHashSet<>();
    public boolean selectedTagsOnly = false;
    public boolean javascriptDefault = false;
    public int pageSpacing = 0;
    public boolean showTabBar = false;
    public int retryLimit = 0;
    public boolean showDownloadsTab = false;
    public boolean showRecentTabs = true;
    public boolean notifyOnComplete = true;
    public boolean highlightLinks = false;
    public boolean resumeEnabled = true;
    public boolean trustedDefault = false;
    public boolean desktopModeDefault = false;

    /**
     * With siteSpecific true, the site mode decides: 2 returns the site's own set, 1 the global
     * selectedTags, and 0 null. Any other mode, or no record, falls through to the global rule
     * below.
     */
    public Set<String> getAllowedTags(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۖۧ() == 2) {
                    return site.ۦۖۢ();
                } else if (site.ۦۖۧ() == 1) {
                    return selectedTags;
                } else if (site.ۦۖۧ() == 0) {
                    return null; // no tags
                }
            }
        }
        // No site rule: the selected tags, unless selectedTagsOnly is set
        return selectedTagsOnly ? null : selectedTags;
    }

    /**
     * Joined with single spaces in insertion order: {"a", "b"} gives "a b", and an empty set gives
     * "".
     */
    public String joinSelectedTags() {
        return TextUtils.join(" ", selectedTags);
    }

    public boolean isJavascriptEnabled(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۗۧ() == 1) {
                    return true;
                } else if (site.ۦۗۧ() == 0) {
                    return false;
                }
            }
        }
        return javascriptDefault;
    }

    /**
     * Exceptions from the checks below, such as a null url reaching toUpperCase, are caught and
     * reported as not blocked.
     */
    public boolean isDomainBlocked(String url) {
        try {
            // Internal URLs are never reported as blocked
            if (DbUtils2.isInternalUrl(url)) return false;
            if (blockedDomains == null || blockedDomains.size() == 0) return false;
            // The whole URL is upper-cased and must equal an entry exactly. A stored "A.B" matches
            // the url "a.b" but not "a.b/c".
            return blockedDomains.contains(url.toUpperCase());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Removes the three JSON and data pairs that getDataLimitRule, getRemoteConfig and
     * getSecondaryRemoteConfig read, so each of them returns null afterwards.
     */
    public void clearSavedKeys() {
        DbUtils2.getPrefs(DbUtils2.getAppContext())
            .remove("mdusgo");
        DbUtils2.getPrefs(DbUtils2.getAppContext())
            .remove("mdusgd");
        DbUtils2.getPrefs(DbUtils2.getAppContext())
            .remove("wdusgo");
        DbUtils2.getPrefs(DbUtils2.getAppContext())
            .remove("wdusgd");
        DbUtils2.getPrefs(DbUtils2.getAppContext())
            .remove("wmdusgo");
        DbUtils2.getPrefs(DbUtils2.getAppContext())
            .remove("wmdusgd");
    }

    public boolean isConfirmDelete() {
        return confirmDelete;
    }

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    /**
     * Persists under "br_his_limit", which the loaders read into brHisLimit.
     */
    public void setHistoryLimit(int i, boolean b) {
        historyLimit = i;
        if (b)
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putInt("br_his_limit", historyLimit);
    }

    public boolean isShowNotifications() {
        return showNotifications;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * With b true, a site value of 0 or 1 decides, and siteHasOverride, when not null, is set to
     * true. The flag is never reset to false here, so callers should pass one that starts false.
     */
    public boolean getPermissionOverride(String url, boolean b, AtomicBoolean siteHasOverride) {
        if (b) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                int overrideFlags = site.ۦۖۜ();
                if (overrideFlags == 0 || overrideFlags == 1) {
                    if (siteHasOverride != null) siteHasOverride.set(true);
                    return overrideFlags == 1;
                }
            }
        }
        // Reached when b is false, no record exists, or the site value is neither 0 nor 1.
        return allowWebsiteByDefault;
    }

    public boolean isClearOnExit() {
        return clearOnExit;
    }

    public boolean isShowCookieWarning() {
        return showCookieWarning;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Null means all tabs are visible; otherwise the id must be in the set.
     */
    public boolean isTabVisible(int tabId) {
        if (visibleTabs == null) return true;
        return visibleTabs.contains(tabId);
    }

    public int getLauncherMode() {
        return launcherMode;
    }

    public int getHistoryDays() {
        return historyDays;
    }

    public int getHistoryLimit() {
        return historyLimit;
    }

    public int getTabCount() {
        return tabCount;
    }

    /**
     * Passes null for the flag, so the caller learns only the answer, not whether a site rule
     * decided it.
     */
    public boolean isPermittedWebsite(String url, boolean b) {
        boolean permitted = getPermissionOverride(url, b, null);
        return permitted;
    }

    /**
     * A per-site 1 or 0 decides; otherwise the global default applies, which starts false.
     */
    public boolean isCookiesAllowed(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۖۚ() == 1) {
                    return true;
                } else if (site.ۦۖۚ() == 0) {
                    return false;
                }
            }
        }
        return cookiesAllowedDefault;
    }

    public boolean isPopupsAllowed(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۖۛ() == 1) {
                    return true;
                } else if (site.ۦۖۛ() == 0) {
                    return false;
                }
            }
        }
        return popupsAllowedDefault;
    }

    public int getDownloadThreads() {
        return downloadThreads;
    }

    /**
     * Falls back to sendCrashReports, which starts false.
     */
    public boolean isSendCrashReports(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۘۖ() == 1) {
                    return true;
                } else if (site.ۦۘۖ() == 0) {
                    return false;
                }
            }
        }
        return sendCrashReports;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public Integer[] getColorPresets() {
        return colorPresets;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    /**
     * Only a per-site value of 1 gives true. There is no global fallback, so a site value of 0, no
     * record, or siteSpecific false all give false.
     */
    public boolean isSafeBrowsing(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null && site.ۦۖۘ() == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isNotifyOnComplete() {
        return notifyOnComplete;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public int getPageSpacing() {
        return pageSpacing;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * A per-site 1 or 0 decides; otherwise trustedDefault, which starts false.
     */
    public boolean isTrusted(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۘۗ() == 1) {
                    return true;
                } else if (site.ۦۘۗ() == 0) {
                    return false;
                }
            }
        }
        return trustedDefault;
    }

    /**
     * Persists under "br_his_sort", which the loaders read into brHisSort.
     */
    public void setSortOrder(int i, boolean b) {
        sortOrder = i;
        if (b)
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putInt("br_his_sort", sortOrder);
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isShowAddressBar() {
        return showAddressBar;
    }

    public boolean isShowSearchBar() {
        return showSearchBar;
    }

    public boolean isTabsOnTop() {
        return tabsOnTop;
    }

    /**
     * Falls back to autoplayMedia, which starts true.
     */
    public boolean isAutoplayMedia(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۙۨ() == 1) {
                    return true;
                } else if (site.ۦۙۨ() == 0) {
                    return false;
                }
            }
        }
        return autoplayMedia;
    }

    public boolean isKeepTabsOpen() {
        return keepTabsOpen;
    }

    /**
     * A per-site 1 or 0 decides; otherwise desktopModeDefault, which starts false.
     */
    public boolean isDesktopMode(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۙۥ() == 1) {
                    return true;
                } else if (site.ۦۙۥ() == 0) {
                    return false;
                }
            }
        }
        return desktopModeDefault;
    }

    public boolean isShowTabBar() {
        return showTabBar;
    }

    /**
     * Persists under "add_browser_launcher", which the loaders read into addBrowserLauncher.
     */
    public void setLauncherMode(int i, boolean b) {
        launcherMode = i;
        if (b)
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putInt("add_browser_launcher", launcherMode);
    }

    public boolean isShowDownloadsTab() {
        return showDownloadsTab;
    }

    public boolean isShowRecentTabs() {
        return showRecentTabs;
    }

    /**
     * A per-site 1 or 0 decides; otherwise highlightLinks, which starts false.
     */
    public boolean isHighlightLinks(String url, boolean siteSpecific) {
        if (siteSpecific) {
            WebsiteSettingsInfo site = DbUtils2.getWebsiteSettings(url);
            if (site != null) {
                if (site.ۦۘۙ() == 1) {
                    return true;
                } else if (site.ۦۘۙ() == 0) {
                    return false;
                }
            }
        }
        return highlightLinks;
    }

    /**
     * Same split as saveConfig but under "wdusgo" and "wdusgd", the keys getRemoteConfig reads
     * back. BOTH writes the JSON of the payload and its serialize() text.
     */
    @SuppressLint("NewApi")
    public void saveSession(ConfigPayload session, ConfigPayload.SaveTarget mode) {
        if (mode == ConfigPayload.SaveTarget.SESSION_SETTING || mode == ConfigPayload.SaveTarget.BOTH) {
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putString("wdusgo", JsonHelper.getInstance().toJson(session));
        }
        if (mode == ConfigPayload.SaveTarget.SESSION_DATA || mode == ConfigPayload.SaveTarget.BOTH) {
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putString("wdusgd", session.serialize());
        }
    }

    /**
     * A null value is stored as "" rather than removed. The key "abfs" is read by the loaders into
     * the abfs string, not into filterSettings.
     */
    public void setFilterSettings(FilterSettings settings, boolean persist) {
        filterSettings = settings;
        filterSettingsJson = settings == null ? "" : JsonHelper.getInstance().toJson(settings);
        if (persist)
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putString("abfs", filterSettingsJson);
    }


    // ---- Colour resolvers: the mode's map entry, else the given default ----

    public Integer resolveColor3(Integer defaultColor) {
        // Looks up "color_3" in the map for colorMode, 2 light and 3 dark, and otherwise uses
        // defaultColor. Any colorMode other than 2 or 3 skips the lookup.
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_3");
            else if (mode == 3) raw = darkColors.get("color_3");
        } catch (Throwable t) { raw = null; }
        // A null map throws NullPointerException in the lookup above. The catch turns that into a
        // missing entry, so defaultColor is used.
        int color;
        if (raw != null) {
            color = raw;
        } else {
            // With neither an entry nor a default, null is returned without the alpha step below.
            if (defaultColor == null) return raw;
            color = defaultColor;
        }
        // Always returned fully opaque
        return color | 0xFF000000;
    }

    public Integer getColor3() {
        return resolveColor3(null);
    }

    /**
     * Same lookup as resolveColor3, but the value is returned as stored, without forcing the
     * alpha.
     */
    public Integer resolveColor4(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_4");
            else if (mode == 3) raw = darkColors.get("color_4");
        } catch (Throwable t) { raw = null; }
        // Only a present entry wins; otherwise defaultColor is returned, and that may be null.
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor4() {
        return resolveColor4(null);
    }

    /**
     * Same lookup for "color_8". Mode 2 reads lightColors, mode 3 darkColors, and any other mode
     * returns defaultColor.
     */
    public Integer resolveColor8(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_8");
            else if (mode == 3) raw = darkColors.get("color_8");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor8() {
        return resolveColor8(null);
    }

    public Integer resolveColor14(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_14");
            else if (mode == 3) raw = darkColors.get("color_14");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor14() {
        return resolveColor14(null);
    }

    public Integer resolveColor21(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_21");
            else if (mode == 3) raw = darkColors.get("color_21");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor21() {
        return resolveColor21(null);
    }

    public Integer resolveColor24(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_24");
            else if (mode == 3) raw = darkColors.get("color_24");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor24() {
        return resolveColor24(null);
    }

    /**
     * Resolver for "color_25" with no no-argument getter here, so callers pass their own default.
     */
    public Integer resolveColor25(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_25");
            else if (mode == 3) raw = darkColors.get("color_25");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer resolveColor26(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_26");
            else if (mode == 3) raw = darkColors.get("color_26");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor26() {
        return resolveColor26(null);
    }

    public Integer resolveColor28(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_28");
            else if (mode == 3) raw = darkColors.get("color_28");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor28() {
        return resolveColor28(null);
    }

    public Integer resolveColor30(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_30");
            else if (mode == 3) raw = darkColors.get("color_30");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor30() {
        return resolveColor30(null);
    }

    /**
     * Resolver for "color_33" with no no-argument getter here.
     */
    public Integer resolveColor33(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_33");
            else if (mode == 3) raw = darkColors.get("color_33");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer resolveColor35(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_35");
            else if (mode == 3) raw = darkColors.get("color_35");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor35() {
        return resolveColor35(null);
    }

    public Integer resolveColor38(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_38");
            else if (mode == 3) raw = darkColors.get("color_38");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor38() {
        return resolveColor38(null);
    }

    public Integer resolveColor40(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_40");
            else if (mode == 3) raw = darkColors.get("color_40");
        } catch (Throwable t) { raw = null; }
        if (raw != null) return raw;
        return defaultColor;
    }

    // color_40, falling back to color_3
    public Integer getColor40() {
        // The fallback comes from resolveColor3 and is therefore already fully opaque. For
        // example, a stored color_3 of 0x80123456 comes back as 0xFF123456 when color_40 is
        // missing.
        return resolveColor40(resolveColor3(null));
    }

    // color_40 inside a ThemedLayout; color_3 under the activity's content view
    public Integer resolveColorForParent(Context context, ViewParent parent) {
        // Without a color_40 entry, or without a parent, the answer is color_3 from the end of the
        // method.
        Integer color = resolveColor40(null);
        if (color != null && parent != null) {
            // Walks up the view hierarchy. The first ThemedLayout or content view found decides,
            // so a ThemedLayout nested inside the content view wins.
            for (; parent != null; parent = parent.getParent()) {
                if (parent instanceof ThemedLayout) {
                    return color;
                }
                if (parent instanceof View && ((View) parent).getId() == android.R.id.content) {
                    return getColor3();
                }
            }
            // Reaching the root without meeting either kind of parent keeps color_40.
            return color;
        }
        return getColor3();
    }

    /**
     * Delegates to the settings store's accent colour, with no fallback, so it may return null.
     */
    public Integer getAccentColor() {
        return resolveAccentColor(null);
    }

    /**
     * Returns the settings store's text colour, not the overlay textColor field that applySettings
     * fills.
     */
    public Integer getTextColor() {
        return resolveTextColor(null);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Null means every tab is enabled; otherwise the index must be in the set.
     */
    public boolean isTabEnabled(int tabIndex) {
        if (enabledTabs == null) return true;
        return enabledTabs.contains(tabIndex);
    }
    public int dialogTimeout;
    public boolean tabsEnabled = true;
    public String fontFamily;
    public boolean allowLocalFiles = false;
    public boolean fullPageCapture = false;
    public List<Integer> recentIds;
    public boolean javaScriptEnabled;
    public boolean cookiesEnabled = false;
    public int bookmarkCount;
    public boolean blockPopups;
    public int maxRedirects;
    public int scrollSpeed;
    public boolean autoPlay;
    public int fontWeight;
    public int lineSpacing;
    public String lightStyle;
    public String darkStyle;
    public boolean rememberPasswords;

    public boolean ignoreSsl = false;
    public boolean imagesOnly = false;

    public boolean dataSaver = false;
    public boolean pushEnabled = false;

    public boolean overscroll = false;
    public boolean confirmExit = true;
    public int maxDownloads = -1;
    public boolean incognito = false;
    public int lastSelectedTab = -1;

    public boolean casShown = false;
    public int flashBlockMode = 0;
    public boolean captureAudioVideo = true;

    public int textColorIndex = 0;
    /**
     * The fallback of isWebsitePermitted. It starts false.
     */
    public boolean defaultPermitted = false;
    public boolean customSniffingDisabled = false;

    /**
     * The four ngo values start enabled with a count of 0, and resetNgoFlags puts them back to
     * these values.
     */
    public boolean ngoPortraitEnabled = true;
    public int ngoPortraitCount = 0;
    public boolean ngoLandscapeEnabled = true;
    public int ngoLandscapeCount = 0;
    public boolean dontSelectUrl = false;
    public int errorBannerIndex = 0;
    public int handModeHeightPercentage = 0;
    public boolean dataUsageEntireDevice = false;

    public boolean htsmEnabled = false;

    public boolean endOfDownloadShown = false;
    public int bookmarkPercent = 0;

    public boolean dataStoredInDb = false;
    /**
     * Set by setTextLines. null stands for no text and gives a line count of 0.
     */
    public String[] textLines;

    public boolean trackingEnabled = true;

    public int getLayoutMode() {
        return layoutMode;
    }

          /**
           * Overload without the persist flag: only the field changes.
           */
          public void setInvertColors(boolean b) {  this.invertColors = b; }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public Integer getColor16() {
        return getColor16(null);
    }

    /**
     * Same pattern as the other colour getters: look up "color_16" in the map for colorMode and
     * return w when nothing is found. Exceptions from a null map are ignored.
     */
    public Integer getColor16(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_16");
            } else if (colorMode == 3) {
                result = darkColors.get("color_16");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor15() {
        return getColor15(null);
    }

    public Integer getColor15(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_15");
            } else if (colorMode == 3) {
                result = darkColors.get("color_15");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getBackgroundColor() {
        return getBackgroundColor(null);
    }

    /**
     * Reads the settings store's background colour and uses fallback only when that is null.
     */
    public Integer getBackgroundColor(Integer fallback) {
        Integer c = DbUtils2.getSettings(DbUtils2.getAppContext()).getBackgroundColor();
        return c != null ? c : fallback;
    }

    /**
     * Persists under "bmhpct", which the loaders read into the bmhpct field.
     */
    public void setBookmarkPercent(int i, boolean z) {
        bookmarkPercent = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("bmhpct", i);
        }
    }

    public Integer getColor31() {
        return getColor31(null);
    }

    public Integer getColor31(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_31");
            } else if (colorMode == 3) {
                result = darkColors.get("color_31");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Restores the four ngo fields to their declared defaults. With removePrefs true it also
     * deletes the four "n_g_o_*" keys, so the next load falls back to the field values.
     */
    public void resetNgoFlags(boolean removePrefs) {
        ngoPortraitEnabled = true;
        ngoPortraitCount = 0;
        ngoLandscapeEnabled = true;
        ngoLandscapeCount = 0;

        if (removePrefs) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_l_tb");
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_l_p");
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_r_tb");
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_r_p");
        }
    }

    public Integer getColor32() {
        return getColor32(null);
    }

    public Integer getColor32(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_32");
            } else if (colorMode == 3) {
                result = darkColors.get("color_32");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor34() {
        return getColor34(null);
    }

    /**
     * Same lookup for "color_7", returning w when no entry is found.
     */
    public Integer getColor7(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_7");
            } else if (colorMode == 3) {
                result = darkColors.get("color_7");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor11() {
        return getColor11(null);
    }

    public Integer getColor11(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_11");
            } else if (colorMode == 3) {
                result = darkColors.get("color_11");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor34(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_34");
            } else if (colorMode == 3) {
                result = darkColors.get("color_34");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Persists under "dont_sel_url_abc", which the loaders read into dontSelUrlAbc.
     */
    public void setDontSelectUrl(boolean b, boolean s) {
        dontSelectUrl = b;

        if (s) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("dont_sel_url_abc", b);
        }
    }

    public Integer getColor39() {
        return getColor39(null);
    }

    /**
     * Unlike most colour getters this keeps going when no entry is found. It asks
     * DbUtils2.defaultIfNull to choose between w and the theme's text colour.
     */
    public Integer getColor39(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_39");
            } else if (colorMode == 3) {
                result = darkColors.get("color_39");
            }
        } catch (Throwable e) {
        }

        if (result == null) {
            // getFallbackColor(null) is evaluated before the call even when w is not null, so the
            // app context and theme are read either way.
            result = DbUtils2.defaultIfNull(w, getFallbackColor(null));
        }

        return result;
    }

    public Integer getColor7() {
        return getColor7(null);
    }

    public void setNightMode(boolean b) {
        this.nightMode = b;
    }

    /**
     * Persists under "capture_audio_video", which both loaders read back into captureAudioVideo.
     */
    public void setCaptureAudioVideo(boolean b, boolean z) {
        captureAudioVideo = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("capture_audio_video", captureAudioVideo);
        }
    }

    public Integer getColor6() {
        return getColor6(null);
    }

    public Integer getColor5(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_5");
            } else if (colorMode == 3) {
                result = darkColors.get("color_5");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Same lookup for "color_6", returning w when no entry is found.
     */
    public Integer getColor6(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_6");
            } else if (colorMode == 3) {
                result = darkColors.get("color_6");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor5() {
        return getColor5(null);
    }

    /**
     * Persists under "eodpus", which the loaders read into the eodpus field.
     */
    public void setEndOfDownloadShown(boolean b, boolean save) {
        endOfDownloadShown = b;

        if (save) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("eodpus", b);
        }
    }

    /**
     * Persists under "gb_num_thread", which the loaders read into gbNumThread.
     */
    public void setThreadCount(int threadCount, boolean z) {
        this.threadCount = threadCount;

        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("gb_num_thread", threadCount);
        }
    }

    public Integer getColor27(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_27");
            } else if (colorMode == 3) {
                result = darkColors.get("color_27");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Lookup for "color_17" with no no-argument getter here.
     */
    public Integer getColor17(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_17");
            } else if (colorMode == 3) {
                result = darkColors.get("color_17");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor19() {
        return getColor19(null);
    }

    public Integer getColor19(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_19");
            } else if (colorMode == 3) {
                result = darkColors.get("color_19");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor18() {
        return getColor18(null);
    }

    public Integer getColor18(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_18");
            } else if (colorMode == 3) {
                result = darkColors.get("color_18");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor20() {
        return getColor20(null);
    }

    public Integer getColor20(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_20");
            } else if (colorMode == 3) {
                result = darkColors.get("color_20");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor13() {
        return getColor13(null);
    }

    public Integer getColor13(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_13");
            } else if (colorMode == 3) {
                result = darkColors.get("color_13");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor23() {
        return getColor23(null);
    }

    public Integer getColor23(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_23");
            } else if (colorMode == 3) {
                result = darkColors.get("color_23");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor10() {
        return getColor10(null);
    }

    public Integer getColor10(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_10");
            } else if (colorMode == 3) {
                result = darkColors.get("color_10");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor12() {
        return getColor12(null);
    }

    public Integer getColor12(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_12");
            } else if (colorMode == 3) {
                result = darkColors.get("color_12");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor29() {
        return getColor29(null);
    }

    public Integer getColor29(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_29");
            } else if (colorMode == 3) {
                result = darkColors.get("color_29");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Returns the regular expression text, not a compiled Pattern.
     */
    public String getChallengeBodyPattern() {
        return challengeBodyPattern;
    }

    public Integer getColor9() {
        return getColor9(null);
    }

    /**
     * Persists under "cb_flash", which the loaders read into cbFlash.
     */
    public void setFlashBlockMode(int i, boolean z) {
        flashBlockMode = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("cb_flash", i);
        }
    }

    /**
     * Null, which is what setTextLines stores for empty input, gives 0.
     */
    public int getTextLineCount() {
        return textLines == null ? 0 : textLines.length;
    }

    public Integer getColor9(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_9");
            } else if (colorMode == 3) {
                result = darkColors.get("color_9");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Removes the stored key so the next load falls back to the current readingTextColor. It
     * resets textColorIndex but not readingTextColor itself.
     */
    public void resetTextColor() {
        textColorIndex = 0;

        DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("readingTextColor");
    }

    public Integer getColor2() {
        return getColor2(null);
    }

    /**
     * Looks up "color_2" first. When it is missing, the result depends on color_1, so the two
     * entries work as a pair.
     */
    public Integer getColor2(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_2");
            } else if (colorMode == 3) {
                result = darkColors.get("color_2");
            }
        } catch (Throwable e) {
        }

        // A dark color_1 forces white so text stays readable on it. A light or missing color_1
        // gives w.
        if (result == null) {
            Integer bg = getColor1(null);

            if (bg != null && DbUtils2.isDark(bg)) {
                result = Color.WHITE;
            } else {
                result = w;
            }
        }

        return result;
    }

    public Integer getColor1() {
        return getColor1(null);
    }

    /**
     * Plain lookup for "color_1", returning w when no entry is found. getColor2 uses it with null.
     */
    public Integer getColor1(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_1");
            } else if (colorMode == 3) {
                result = darkColors.get("color_1");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Blank text gives defaultColor without parsing, and a text that Color.parseColor rejects also
     * gives defaultColor.
     */
    public final int parseColorOrDefault(String s, int defaultColor) {
        try {
            if (!DbUtils2.isBlank(s)) {
                return Color.parseColor(s);
            }
        } catch (Throwable e) {
        }

        return defaultColor;
    }

    /**
     * Parses JSON into a ConfigPayload with the Gson instance from TaskExecutor. Empty input or a
     * parse failure gives null. Unlike getDataLimitRule, it does not call deserialize.
     */
    public ConfigPayload parseDataLimitRule(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                return TaskExecutor.getGson().fromJson(json, ConfigPayload.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Persists under "esabi", which the loaders read into the esabi field.
     */
    public void setErrorBannerIndex(int i, boolean z) {
        errorBannerIndex = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("esabi", i);
        }
    }

    public String getChallengeTitlePattern() {
        return challengeTitlePattern;
    }

    /**
     * Persists under "disable_custom_sniffing", which the loaders read into disableCustomSniffing.
     */
    public void setDisableCustomSniffing(boolean b, boolean z) {
        customSniffingDisabled = b;

        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("disable_custom_sniffing", b);
        }
    }

    public void setCasShown(boolean b, boolean z) {
        casShown = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("cas_shown", b);
        }
    }

    /**
     * Persists under "hand_mode_height_percentage", which both loaders read back into this field.
     */
    public void setHandModeHeightPercentage(int i, boolean z) {
        handModeHeightPercentage = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("hand_mode_height_percentage", i);
        }
    }

    public void setDataUsageForEntireDevice(boolean b, boolean z) {
        dataUsageEntireDevice = b;

        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("data_usage_for_entire_device", b);
        }
    }

    /**
     * Persists under "htsm", which the loaders read into the htsm field.
     */
    public void setHtsm(boolean b, boolean z) {
        htsmEnabled = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("htsm", b);
        }
    }

    /**
     * Persists under "dstodb", which the loaders read into the dstodb field.
     */
    public void setDataStoredInDb(boolean b, boolean z) {
        dataStoredInDb = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("dstodb", dataStoredInDb);
        }
    }

    /**
     * Splits the text into lines, treating a tab as a line break too.
     */
    public final void setTextLines(String textLines) {
        if (TextUtils.isEmpty(textLines)) {
            this.textLines = null;
        } else {
            // The limit -1 keeps trailing empty strings: "a\r\nb\t" gives ["a", "b", ""], so
            // getTextLineCount reports 3.
            this.textLines = textLines.split("(\r?\n|\t)", -1);
        }
    }

    /**
     * true returns the light style and false the dark one.
     */
    public String getStyle(boolean z) {
        if (z) {
            return lightStyle;
        } else {
            return darkStyle;
        }
    }

    public Map<String, Integer> colorMap = new HashMap<String, Integer>();
    public Map<String, Integer> incognitoColorMap = new HashMap<String, Integer>();
    /**
     * Reads "color_22" from incognitoColorMap in mode 2 and from colorMap in mode 3. Any failure
     * returns defaultColor.
     */
    public Integer getColor(Integer defaultColor) {
        try {
            Integer color = null;
            if (colorMode == 2) color = incognitoColorMap.get("color_22");
            else if (colorMode == 3) color = colorMap.get("color_22");
            return color != null ? color : defaultColor;
        } catch (Throwable e) {
            return defaultColor;
        }
    }

    public Set<Integer> sectionCondition;
    /**
     * Duplicates in the array collapse into the set. The saved comma list follows HashSet order,
     * not array order.
     */
    public void setSectionCondition(Integer[] sectionCondition, boolean save) {
        this.sectionCondition = sectionCondition == null ? null : new HashSet<Integer>(Arrays.asList(sectionCondition));
        if (save) {
            // A null set is saved as "", and parseIntegerSet turns "" into an empty set. After a
            // reload the value is therefore empty, not null.
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString("seactioncond", this.sectionCondition == null ? "" : TextUtils.join(",", this.sectionCondition));
        }
    }

    public String defaultSearchUrl;
    /**
     * DbUtils.getStringOrDefault chooses between defaultSearchUrl and search.
     */
    public String getSearchUrlOrDefault(String search) {
    	return DbUtils.getStringOrDefault(defaultSearchUrl, search);
    }

    public Set<Integer> smbPendingCodes;
    /**
     * Same scheme as setSectionCondition under "smbpndetc": duplicates collapse, and null is saved
     * as "".
     */
    public void setSmbPendingCodes(Integer[] smbPendingCodes, boolean save) {
        this.smbPendingCodes = smbPendingCodes == null ? null : new HashSet<Integer>(Arrays.asList(smbPendingCodes));
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString("smbpndetc", this.smbPendingCodes == null ? "" : TextUtils.join(",", this.smbPendingCodes));
        }
    }

    // Parses a comma-separated list of integers; an empty string gives an empty set.
    public final Set<Integer> parseIntegerSet(String value) {
        // Null input gives null. Empty input gives an empty set. "1, 2,2" gives {1, 2}, because
        // each part is trimmed and duplicates collapse. If DbUtils.parseInteger throws on any
        // part, the catch makes the whole result null.
        if (value == null) {
            return null;
        }
        try {
            if (value.length() == 0) {
                return new HashSet<Integer>(0);
            }
            String[] parts = value.split(",");
            Set<Integer> set = new HashSet<Integer>(parts.length);
            for (String part : parts) {
                set.add(DbUtils.parseInteger(part.trim()));
            }
            return set;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Persists under "req_desktop_mode", which both loaders read back into reqDesktopMode.
     */
    public void setRequestDesktopMode(boolean requestDesktopMode, boolean save) {
        this.requestDesktopMode = requestDesktopMode;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("req_desktop_mode", requestDesktopMode);
        }
    }
    public void setCsmssShown(boolean csmssShown, boolean save) {
        this.csmssShown = csmssShown;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("csmss_shown", csmssShown);
        }
    }
    public int getMaxFontSize() {
        return maxFontSize;
    }
    public int getFontSize() {
        return fontSize;
    }
    public int getTextZoom() {
        return textZoom;
    }
    public int getMinFontSize() {
        return minFontSize;
    }
    public int getMaxTabs() {
        return maxTabs;
    }
    public String primaryUrl;

    public String getUrl(boolean incognito) {
        return incognito ? primaryUrl : secondaryUrl;
    }
    public String getDownloadFolder() {
        return downloadFolder;
    }
    /** The download folder on the SD card (made when create), as the settings store keeps it. */
    public String getSdCardDirectory(boolean create) {
        return DbUtils2.getSettings(DbUtils2.getAppContext()).getSdCardDirectory(create);
    }
    /** The default download folder (the secondary volume's when secondary), as the settings store keeps it. */
    public String getDefaultDirectory(boolean secondary) {
        return DbUtils2.getSettings(DbUtils2.getAppContext()).getDefaultDirectory(secondary);
    }
    public String getTempFolder() {
        return tempFolder;
    }
    public ProxyInfo getProxyInfo() {
        return proxyInfo;
    }
    /**
     * Persists under "remove_identifying_headers", which both loaders read back into this field.
     */
    public void setRemoveIdentifyingHeaders(boolean enableHeaders, boolean save) {
        this.removeIdentifyingHeaders = enableHeaders;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("remove_identifying_headers", removeIdentifyingHeaders);
        }
    }
    public String primaryLabel;
    public String secondaryLabel;
    public String getLabel(boolean secondTab) {
        return secondTab ? primaryLabel : secondaryLabel;
    }
    public String tempFolder;
    public String primaryTitle;
    public String secondaryTitle;
    public String getTitle(boolean secondTab) {
        return secondTab ? primaryTitle : secondaryTitle;
    }
    /**
     * incognito selects incognitoSearchUrl with "searchurl_inc", or searchUrl with "searchurl".
     */
    public void setSearchUrl(String searchUrl, boolean incognito, boolean save) {
        if (incognito) {
            this.incognitoSearchUrl = searchUrl;
        } else {
            this.searchUrl = searchUrl;
        }
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString(incognito ? "searchurl_inc" : "searchurl", searchUrl);
        }
    }
    public String incognitoSearchUrl;
    public int tabIndex = 0;
    public int getTabIndex() {
        return tabIndex;
    }

    public boolean folderResolved = false;
    public String rootPath = "";
    public String rootPathIncognito = "";

    public String getRootPath(boolean incognito) {
        if (incognito) {
            // With incognito true, the path is returned as it is when folderResolved is set, when
            // it is blank, or when it already ends in "/1DMP", so the suffix is added at most
            // once.
            if (folderResolved
                    || DbUtils.isBlank(this.rootPathIncognito)
                    || this.rootPathIncognito.endsWith("/1DMP")) {
                return this.rootPathIncognito;
            }
            // On devices using external storage, a root equal to the primary storage path gets
            // "/Download/1DMP". For example, "/storage/emulated/0" becomes
            // "/storage/emulated/0/Download/1DMP".
            if (DbUtils.usesExternalStorage()
                    && (this.rootPathIncognito.equals("/storage/emulated/0")
                    || this.rootPathIncognito.equals(DbUtils.getStoragePath(DbUtils.getAppContext(), true)))) {
                return this.rootPathIncognito + "/Download/1DMP";
            }
            return this.rootPathIncognito + "/1DMP";
        }
        return rootPathIncognito;
    }

    /**
     * incognito selects the source index. Indexes 1 to 5 give fixed reverse-image-search prefixes,
     * and any other value gives the default one. Each prefix ends with the query parameter that
     * the image address goes into.
     */
    public String getImageSearchUrl(boolean incognito) {
        int index = incognito ? incognitoSource : regularSource;
        switch (index) {
            case 1:
                return "https://www.bing.com/images/search?view=detailv2&iss=sbi&q=imgurl:";
            case 2:
                return "https://yandex.com/images/search?rpt=imageview&url=";
            case 3:
                return "https://saucenao.com/search.php?url=";
            case 4:
                return "https://pic.sogou.com/ris?flag=1&drag=0&query=";
            case 5:
                return "https://tineye.com/search/?url=";
            default:
                return "https://lens.google.com/uploadbyurl?url=";
        }
    }

    public String baseFolder;
    public String getBaseFolder() {
        return baseFolder;
    }
    /**
     * The single value "E" is stored as it is; anything else goes through DbUtils.encodeSid first.
     * The result is always persisted under "mgside" and sent as a broadcast limited to this app's
     * package. Broadcast failures are swallowed after the value is stored.
     */
    public void setMegaSid(String sid) {
        megaSid = "E".equals(sid) ? sid : DbUtils.encodeSid(sid);
        DbUtils.getPrefStore(DbUtils.getAppContext()).putString("mgside", megaSid);
        try {
            Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.plus:ACTION_SET_MEGA_SID");
            intent.putExtra("extra_data", megaSid);
            intent.setPackage(DbUtils.getAppContext().getPackageName());
            DbUtils.getAppContext().sendBroadcast(intent);
        } catch (Throwable e) {
        }
    }
    public String megaSid;
    /**
     * Reverses setMegaSid: "E" is returned as it is, and other values go through
     * DbUtils.decodeSid.
     */
    public String getDecodedSid() {
        return "E".equals(megaSid) ? megaSid : DbUtils.decodeSid(megaSid);
    }
    public boolean cabsShown = false;
    /**
     * The key is "cabs_shown_n". load reads it back into cabsShown, and loadSettings into
     * cabsShownN.
     */
    public void setCabsShown(boolean cabsShown, boolean save) {
        this.cabsShown = cabsShown;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("cabs_shown_n", cabsShown);
        }
    }
    /**
     * An empty value removes the key instead of storing "".
     */
    public void setScMenuStrip(String scMenuStrip, boolean save) {
        this.scMenuStrip = scMenuStrip;
        if (save) {
            if (TextUtils.isEmpty(scMenuStrip)) {
                DbUtils.getPrefStore(DbUtils.getAppContext()).remove("sc_menu_strip");
            } else {
                DbUtils.getPrefStore(DbUtils.getAppContext()).putString("sc_menu_strip", scMenuStrip);
            }
        }
    }
    /**
     * Parses the cached JSON only on first use. When the JSON is empty, the result stays null and
     * is parsed again on the next call.
     */
    public GrabberFilter getGrabberFilter() {
        if (grabberFilter == null) {
            grabberFilter = TextUtils.isEmpty(grabberFilterJson) ? null : JsonHelper.getInstance().fromJson(grabberFilterJson, GrabberFilter.class);
        }
        return grabberFilter;
    }

    public boolean incognitoFabShown = false;

    public boolean csmssShown = false;
    public SuggestionEngine incognitoSuggestionEngine;
    /**
     * The field is assigned before saving. A null engine with save true then throws
     * NullPointerException at name(), leaving the new null in memory but nothing stored.
     */
    public void setSuggestionEngine(SuggestionEngine engine, boolean incognito, boolean save) {
        if (incognito) {
            this.incognitoSuggestionEngine = engine;
        } else {
            this.suggestionEngine = engine;
        }
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString(incognito ? "suggestions_choice_inc" : "suggestions_choice", engine.name());
        }
    }

    public boolean notificationShown = false;

    public boolean showRating = false;

    public boolean showSpeedLimit = true;
    /**
     * Reads the raw stored value with a default of 100 each time it is called, not the converted
     * speedLimit held by the loaders.
     */
    public int getSpeedLimit(Context context) {
        return DbUtils.getPrefStore(context).getInt("idm_pref_speed_limit", 100);
    }

    public boolean hasStoragePermission = true;
    public boolean showTabHint = true;
    public boolean saveTabOnExit = false;
    public void setSaveTabOnExit(boolean saveTabOnExit, boolean save) {
        this.saveTabOnExit = saveTabOnExit;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("save_tab_exit_tab_drawer", saveTabOnExit);
        }
    }
    public String customTitle;
    public String getCustomTitle() {
        return customTitle;
    }
    public boolean showFabHint = true;
    public int getStartPage() {
        return startPage;
    }
    public int scrollCount = 0;
    public int getScrollCount() {
        return scrollCount;
    }
    public int selectedTabIndex = -1;
    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }
    public Set<String> blockedHosts;
    public Set<String> getBlockedHosts() {
        return blockedHosts;
    }

    /**
     * A per-site 1 or 0 decides; otherwise imagesEnabled, which starts true.
     */
    public boolean isImagesEnabledFor(String url, boolean allowSingleTime) {
        if (allowSingleTime) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۘۧ() == 1) {
                    return true;
                } else if (info.ۦۘۧ() == 0) {
                    return false;
                }
            }
        }
        return imagesEnabled;
    }

    /**
     * A per-site 1 or 0 decides; otherwise javascriptEnabled, which starts true.
     */
    public boolean isJavascriptAllowed(String url, boolean allowSingleTime) {
        if (allowSingleTime) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۘ۫() == 1) {
                    return true;
                } else if (info.ۦۘ۫() == 0) {
                    return false;
                }
            }
        }
        return javascriptEnabled;
    }

    /**
     * A per-site value of -1 means no override and falls through to the global zoomLevel. Any
     * other value, 0 included, is returned.
     */
    public int getZoomLevelFor(String uri, boolean save) {
        if (save) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(uri);
            if (info != null) {
                int zoomLevel = info.ۦۘۚ();
                if (zoomLevel != -1) {
                    return zoomLevel;
                }
            }
        }
        return zoomLevel;
    }

    /**
     * A per-site -1 falls through to connectionCount, which starts at 2.
     */
    public int getConnectionCount(String uri, boolean enableSiteSettings) {
        if (enableSiteSettings) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(uri);
            if (info != null) {
                int connectionCount = info.ۦۗۨ();
                if (connectionCount != -1) {
                    return connectionCount;
                }
            }
        }
        return this.connectionCount;
    }

    public int notificationId = -1;
    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Rebuilds what saveConfig wrote: the JSON under "mdusgo" is parsed, then the "mdusgd" text is
     * passed to deserialize. A missing JSON gives null, and any failure is printed and gives null.
     */
    public ConfigPayload getDataLimitRule() {
        try {
            String limitRuleJson = DbUtils.getPrefStore(DbUtils.getAppContext()).getString("mdusgo");
            if (!TextUtils.isEmpty(limitRuleJson)) {
                ConfigPayload rule = JsonHelper.getInstance().fromJson(limitRuleJson, ConfigPayload.class);
                // If fromJson returns null, the NullPointerException here is caught by the same
                // handler, which also gives null.
                rule.deserialize(DbUtils.getPrefStore(DbUtils.getAppContext()).getString("mdusgd"));
                return rule;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public String uniqueId = null;
    public String getUniqueId() {
        return uniqueId;
    }
    public String getLastNotification() {
        return lastNotification;
    }

    public String lastNotification = null;
    public boolean showLocalRoot = false;
    public boolean isShowLocalRoot() {
        return showLocalRoot;
    }
    public boolean showStartPage = true;
    public boolean isShowStartPage() {
        return showStartPage;
    }
    public boolean allowRotation = true;
    public int getScreenOrientation() {
        return screenOrientation;
    }
    /**
     * Persists under "clear_cache_exit", which the loaders read into clearCacheExit.
     */
    public void setClearCacheOnExit(boolean clearCacheOnExit, boolean save) {
        this.clearCacheOnExit = clearCacheOnExit;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("clear_cache_exit", clearCacheOnExit);
        }
    }

    public boolean showDownloadBar = true;
    public boolean isExitConfirmation() {
        return exitConfirmation;
    }
    /**
     * The second argument is the persist flag, despite its name.
     */
    public void setFabSwitchIdm(boolean b, boolean fab_switch_idm) {
        this.fabSwitchIdm = b;
        if (fab_switch_idm) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("fab_switch_idm", b);
        }
    }

    public void setFabDownloadBr(boolean b, boolean fab_download_br) {
        this.fabDownloadBr = b;
        if (fab_download_br) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("fab_download_br", b);
        }
    }

    public boolean fabSwitchIdmLeftSide = false;
    public void setFabSwitchIdmLeftSide(boolean b, boolean fab_switch_idm_left_side) {
        this.fabSwitchIdmLeftSide = b;
        if (fab_switch_idm_left_side) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("fab_switch_idm_left_side", b);
        }
    }

    /**
     * The width one floating button adds in getFabWidth.
     */
    public int fabSize;
    public boolean showAllFabs = false;

    // Width needed by the floating buttons: each shown button adds its size plus 8 of spacing.
    public int getFabWidth() {
        // A minFabWidth of 0 or less skips the calculation and is returned as it is.
        int width = minFabWidth;
        if (width > 0) {
            int size = 0;
            int count;
            // showAllFabs counts a single button.
            if (showAllFabs) {
                size = fabSize;
                count = 1;
            } else {
                List<Integer> codes = fabCodes;
                if (codes != null) {
                    // Code 0 counts one button. Any of codes 1, 2 or 3 together count one more, so
                    // the count is at most two.
                    if (codes.contains(0)) {
                        size = fabSize;
                        count = 1;
                    } else {
                        count = 0;
                    }
                    if (fabCodes.contains(1) || fabCodes.contains(2) || fabCodes.contains(3)) {
                        size += fabSize;
                        count++;
                    }
                } else {
                    count = 0;
                }
            }
            // Each counted button adds 8 of spacing, and minFabWidth is a lower bound. For
            // example, fabSize 48, minFabWidth 40 and codes [0, 2] give 96 + 16 = 112.
            width = Math.max(size + count * 8, minFabWidth);
        }
        return width;
    }

    /**
     * fabVerticalPosition 2 means centre, 1 bottom, and anything else top. fabSide 2 means
     * horizontal centre, 1 END, and anything else START. Position 1 with side 1 gives BOTTOM |
     * END.
     */
    public int getFabGravity() {
        int vertical;
        if (fabVerticalPosition == 2) {
            vertical = Gravity.CENTER_VERTICAL;
        } else if (fabVerticalPosition == 1) {
            vertical = Gravity.BOTTOM;
        } else {
            vertical = Gravity.TOP;
        }
        int side = fabSide;
        return side == 2 ? vertical | Gravity.CENTER_HORIZONTAL : vertical | (side == 1 ? Gravity.END : Gravity.START);
    }

    public int getFabOffsetX() {
        return fabOffsetX;
    }

    public int getFabOffsetY() {
        return fabOffsetY;
    }
    public boolean autoLoad;
    public boolean showHelp = true;
    public boolean showCopyUrl = true;
    public boolean javascriptEnabled = true;
    /**
     * Persists under "cb_javascript", which the loaders read into cbJavascript, not into
     * javascriptEnabled.
     */
    public void setJavascriptEnabled(boolean javascriptEnabled, boolean save) {
        this.javascriptEnabled = javascriptEnabled;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("cb_javascript", this.javascriptEnabled);
        }
    }
    public boolean imagesEnabled = true;
    public boolean restoreTabs = true;
    /**
     * Persists under "restore_tabs", which both loaders read back into restoreTabs.
     */
    public void setRestoreTabs(boolean restoreTabs, boolean save) {
        this.restoreTabs = restoreTabs;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("restore_tabs", this.restoreTabs);
        }
    }
    public boolean keepTabs = true;
    public String getHomePage() {
        return homePage;
    }
    public String startPageUrl;

    /**
     * A blank root gives "", not a path.
     */
    public String getDownloadDir() {
        if (DbUtils.isBlank(this.rootPath)) {
            return "";
        }
        // On external-storage devices, a root equal to the primary storage path maps to its
        // "/Download/1DMP" subfolder. Any other root is returned unchanged.
        if (DbUtils.usesExternalStorage()
                && (this.rootPath.equals("/storage/emulated/0")
                || this.rootPath.equals(DbUtils.getStoragePath(DbUtils.getAppContext(), true)))) {
            return this.rootPath + "/Download/1DMP";
        }
        return this.rootPath;
    }
    public int defaultZoom;
    public int getDefaultZoom() {
        return defaultZoom;
    }
    public int getPageCount() {
        return pageCount;
    }

    public String getUserAgent() {
        return userAgent;
    }
    public boolean showMissingFilesTab = false;

    public void setShowMissingFilesTab(boolean showMissingFilesTab, boolean save) {
        this.showMissingFilesTab = showMissingFilesTab;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("show_missing_files_tab", showMissingFilesTab);
        }
    }
    public boolean showRecent = false;
    public boolean isShowRecent() {
        return showRecent;
    }

    public final Set<String> recentUrls = new LinkedHashSet<>();
    public Set<String> getRecentUrls() {
        return recentUrls;
    }

    public int regularSource = 0;
    public int regularCount = 3;
    public int incognitoCount = 3;
    public int getCount(boolean incognito) {
        return incognito ? incognitoCount : regularCount;
    }
    public int getColorIndex(boolean incognito) {
        return incognito ? incognitoSource : regularSource;
    }
    public int incognitoSource = 0;
    public int maxSpeed = 100;
    public boolean showHardwareAccelerationHint = false;
    public boolean fullscreenHint = false;
    /**
     * The global fallback of getConnectionCount.
     */
    public int connectionCount = 2;
    public boolean allowCookies = false;
    public boolean removeIdentifyingHeaders = false;
    public int totalTabs = 0;
    public String deviceName;
    public String getDeviceName() {
        return deviceName;
    }
    public int zoomPercent = 0;
    public boolean inPrivateMode = false;
    public boolean requestDesktopMode = false;
    public boolean secureIncognito = false;
    public void setSecureIncognito(boolean secureIncognito, boolean save) {
        this.secureIncognito = secureIncognito;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("enable_secure_incognito_mode", secureIncognito);
        }
    }
    public boolean screenOn = true;
    public void setScreenOn(boolean screenOn, boolean save) {
        this.screenOn = screenOn;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("scrn", screenOn);
        }
    }
    public boolean zoomToFitScreen = false;

    public boolean clearSession = false;
    public String packageName = "com.duckduckgo.mobile.android";
    public String getPackageName() {
        return packageName;
    }
    public int getToolbarPosition() {
        return toolbarPosition;
    }
    public boolean wbsbeEnabled = true;
    public void setWbsbeEnabled(boolean wbsbeEnabled, boolean save) {
        this.wbsbeEnabled = wbsbeEnabled;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("wbsbe", wbsbeEnabled);
        }
    }
    public boolean rtbldbabEnabled = true;
    public void setRtbldbabEnabled(boolean rtbldbabEnabled, boolean save) {
        this.rtbldbabEnabled = rtbldbabEnabled;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("rtbldbab", rtbldbabEnabled);
        }
    }
    public int retryInterval;
    public boolean combineNotificationsShowDetailed;
    public boolean disableToastDownloadAddedStarted;
    public String idmTgAbTsLink;
    public String idmTgLink;
    public String idmTgWsTsLink;
    public String searchurl;
    public SuggestionEngine suggestionChoice;
    public String mgside;
    public SuggestionEngine suggestionChoiceInc;
    public String searchurlInc;
    public Set<Integer> smbpndetc;
    public Set<Integer> seactioncond;
    public Set<String> excludedExtensions = new HashSet<>();
    public boolean settingsApplied = false;
    public boolean usePhoneStorageForMultiPartFiles = false;
    public boolean idmPrefDisablePullRefreshDownloadList = false;

    /**
     * Second loader. It copies every stored database entry into a map, wraps the map in a
     * ParamMap, then reads largely the same keys as load into a partly different set of fields. It
     * ends by rebuilding proxyInfo. It does not apply the night mode and does not call
     * onSettingsLoaded.
     */
    public final void loadSettings(final Context context) {
        // Reset first, and no key below sets it again.
        enablePopups = false;

        // The HashMap is sized to the entry count. When two entries share a key, the later one
        // wins.
        Collection<DownloadEntry3> collPr = DbUtils2.getDatabase(context).getDownloadEntries();
        HashMap<String, String> map3 = new HashMap<>(collPr.size());
        for (DownloadEntry3 p : collPr) {
            try {
                // An entry that throws while being read is skipped, so one bad row does not stop
                // loading.
                map3.put(p.getKey(), p.getValue());
            } catch (Throwable er) {
            }
        }

        final ParamMap uw = new ParamMap(map3);
        // Theme and language are taken here, then read again below with fixed defaults.
        loadExtras(uw);

        theme = DbUtils2.parseInt(uw.getString("idm_pref_theme", "0"), 0);
        language = uw.getString("idm_pref_language", "en");
        smartDownload = uw.getBoolean("idm_pref_smart_download", false);
        smartDownloadAll = uw.getBoolean("idm_pref_smart_download_all", false);
        autoOpenWebpageBrowser = uw.getBoolean("idm_pref_auto_open_webpage_browser", false);
        skipEditor = uw.getBoolean("idm_pref_skip_editor", false);
        skipEditorAutoStart = uw.getBoolean("skip_editor_auto_start", true);
        disableCataloguing = uw.getBoolean("idm_pref_disable_cataloguing", false);
        capturePageTitle = uw.getBoolean("capture_page_title", true);
        downloadFolderNew = uw.getString("download_folder_new");
        downloadFolderStrict = uw.getBoolean("download_folder_strict", false);
        internalCardPath = uw.getString("internal_card_path", DbUtils2.getDefaultPath(context, true));
        externalCardPath = uw.getString("external_card_path", DbUtils2.getDefaultPath(context, false));
        wifiOnly = uw.getBoolean("idm_pref_wifi", wifiOnly);
        customizeProgressBar = uw.getInt("idm_pref_customize_progress_bar", 0);
        showFileTypesFilter = uw.getBoolean("idm_pref_show_file_types_filter", true);
        showTimeFilter = uw.getBoolean("idm_pref_show_time_filter", false);
        showMultiPart = uw.getBoolean("idm_pref_show_multi_part", true);
        vibrateOptions = uw.getBoolean("idm_pref_vibrate_options", false);
        
        // Same ×10 rule as load: the error default "30" gives 300, and unparsable text gives 0.
        vibrateStart = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_start"), 0);
        vibrateError = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_error", "30"), 0);
        vibrateComplete = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_complete", "20"), 0);
        vibrateCompleteAll = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_complete_all", "20"), 0);
        soundOptions = uw.getBoolean("idm_pref_sound_options", false);
        ringtoneStart = uw.getString("idm_pref_sound_ringtone_start");
        ringtoneError = uw.getString("idm_pref_sound_ringtone_error", "content://settings/system/notification_sound");
        ringtoneComplete = uw.getString("idm_pref_sound_ringtone_complete", "content://settings/system/notification_sound");
        ringtoneCompleteAll = uw.getString("idm_pref_sound_ringtone_complete_all", "content://settings/system/notification_sound");
        // notifications is assigned inside the expression, and the clear key is read only when it
        // is true.
        clearNotifications = (notifications = uw.getBoolean("idm_pref_notifications", true)) && uw.getBoolean("idm_pref_clear_notifications", false);
        disableToastDownloadAddedStarted = uw.getBoolean("idm_pref_disable_toast_download_added_started", false);
        combineNotifications = notifications && uw.getBoolean("idm_pref_combine_notifications", false);
        showProgressbarNotification = notifications && uw.getBoolean("idm_pref_show_progressbar_notification", true);
        // The action-buttons key is stored into prefetchEnabled here, gated by notifications and
        // falling back to the current prefetchEnabled.
        prefetchEnabled = notifications && uw.getBoolean("idm_pref_show_action_buttons_notification", prefetchEnabled);
        combineNotificationsShowDetailed = combineNotifications && uw.getBoolean("idm_pref_combine_notifications_show_detailed", true);
        showFilenameInTitle = combineNotifications && uw.getBoolean("idm_pref_show_filename_in_title", showFilenameInTitle);
        showToastError = uw.getBoolean("idm_pref_show_toast_error", false);
        showToastComplete = uw.getBoolean("idm_pref_show_toast_complete", false);
        popupHandling = uw.getInt("popup_handling", 2);
        allowNewWindow = uw.getBoolean("allow_new_window", true);
        fetchMetadata = uw.getBoolean("idm_pref_fetch_metadata", true);
        displayPeerInfo = uw.getBoolean("idm_pref_display_peerinfo", false);
        addTrackerAuto = uw.getBoolean("idm_pref_add_tracker_auto", false);
        retry = uw.getBoolean("idm_pref_retry", true);
        retryCount = DbUtils2.parseInt(uw.getString("idm_pref_retry_count", "999999"), 0);
        retryInterval = DbUtils2.parseInt(uw.getString("idm_pref_retry_interval", "5"), 0) * 1000;
        proxy = uw.getBoolean("idm_pref_proxy", false);
        proxyType = DbUtils2.parseInt(uw.getString("idm_pref_proxy_type", "0"), 0);
        proxyHost = uw.getString("idm_pref_proxy_host");
        proxyPort = DbUtils2.parseInt(uw.getString("idm_pref_proxy_port", "0"), 0);
        proxyUser = uw.getString("idm_pref_proxy_user");
        proxyPass = DbUtils2.decodePassword(uw.getString("idm_pref_proxy_pass"));
        // The stored index plus one: 2 gives 3 and 7 gives 8, matching load.
        downloadCount = 1 + uw.getInt("idm_pref_download_count", 2);
        downloadPart = 1 + uw.getInt("idm_pref_download_part", 7);
        batteryLimit = uw.getInt("idm_pref_battery_limit", 0);
        browserEsTCount = uw.getInt("browser_es_t_count",-1);
        showFoldersFirst = uw.getBoolean("bookmark_show_folders_first",false);
        casShown = uw.getBoolean("cas_shown",false);
        cabsShownN = uw.getBoolean("cabs_shown_n",false);
        abauShown = uw.getBoolean("abau_shown",false);
        csmssShown = uw.getBoolean("csmss_shown",false);


        // On a fresh install the tutorial flag is switched on and stored
        if (!uw.hasKey("idmp_app_version") && !uw.hasKey("init_app_tut")) {
            final boolean initAppTut = true;
            this.initAppTut = initAppTut;
            DbUtils2.getDatabase(context).setBoolean("init_app_tut", initAppTut);
        }
        else {
            // An existing install, one with either key present, reads the flag with false as
            // default.
            this.initAppTut = uw.getBoolean("init_app_tut", false);
        }
        convertTsFilesFfmpeg = uw.getBoolean("idm_convert_ts_files_ffmpeg", true);
        speedLimiter = uw.getBoolean("idm_pref_speed_limiter", false);
        speedLimiterCascade = uw.getBoolean("idm_pref_speed_limiter_cascade", false);
        timeout = DbUtils2.parseInt(uw.getString("idm_pref_timeout", "60"), 60) * 1000;
        // Same gating as load: the stored limits are used only when speedLimiter is on, otherwise
        // 100.
        speedLimit = DbUtils2.speedLimitValue(speedLimiter ? uw.getInt("idm_pref_speed_limit", 100) : 100, false );
        upSpeedLimit = DbUtils2.speedLimitValue(speedLimiter ? uw.getInt("idm_pref_up_speed_limit", 100) : 100, true );
        settingsApplied = false;
        wifiLock = uw.getBoolean("idm_pref_wifi_lock", wifiLock);
        wakeLock = uw.getBoolean("idm_pref_wake_lock", wakeLock);
        // Falls back to "srv_adm" and then to true, as in load.
        advanceDownloadMethod = uw.getBoolean("idm_pref_advance_download_method", uw.getBoolean("srv_adm", true));
        advanceDownloadMethodSet = uw.hasKey("idm_pref_advance_download_method");
        usePhoneStorageForMultiPartFiles = uw.getBoolean("idm_pref_use_phone_storage_for_multi_part_files", false);
        downloadSubtitlesVideosFolder = uw.getBoolean("idm_pref_download_subtitles_videos_folder", true);
        disableSubtitleCapture = uw.getBoolean("idm_pref_disable_subtitle_capture", false);
        disableTorrent = uw.getBoolean("disable_torrent", false);
        // Torrent support is turned on only when it is not disabled and DbUtils2 reports it
        // supported.
        DbUtils2.applyTorrentSupport(!disableTorrent && DbUtils2.isTorrentSupported());
        disableDefaultHostsFile = uw.getBoolean("disable_default_hosts_file", disableDefaultHostsFile);
        idmPrefProxyDisableWebrtc = uw.getBoolean("idm_pref_proxy_disable_webrtc", false);
        createEmptyFile = uw.getBoolean("idm_pref_create_empty_file", true);
        idmPrefAutoRestartNonResumableLinks = uw.getBoolean("idm_pref_auto_restart_non_resumable_links", false); 
        openNewTabsBackground = uw.getBoolean("open_new_tabs_background", false);
        incognitoDefault = uw.getBoolean("incognito_default", false);
        askNewTabsOpen = uw.getBoolean("ask_new_tabs_open", false);
        downloadLinkCaptureCloseTab = uw.getBoolean("download_link_capture_close_tab", false);
        idmPrefShowPersistentNotification = uw.getBoolean("idm_pref_show_persistent_notification", false);
        hideVpnMessage = uw.getBoolean("idm_pref_hide_vpn_message", false);
        hideHelpDownloadList = uw.getBoolean("idm_pref_hide_help_download_list", false);
        idmPrefDisablePullRefreshDownloadList = uw.getBoolean("idm_pref_disable_pull_refresh_download_list", false);
        appRatedPlayStore = uw.getBoolean("app_rated_play_store", false);
        userAgent = uw.getString("idm_pref_user_agent");
        userAgentIndex = uw.getInt("idm_pref_user_agent_index", 0);
        deleteLinksAfterDays = uw.getInt("idm_pref_delete_links_after_days", -1);
        deleteLinksAfterDaysOnlyFinished = uw.getBoolean("idm_pref_delete_links_after_days_only_finished", true);
        
        downloadProgressHeight = DbUtils2.getProgressHeight(uw.getInt("idm_pref_download_progress_height", -1));
        animationsDisabled = uw.getBoolean("idm_pref_disable_animations", false);
        enableSelectionCopyPaste = uw.getBoolean("enable_selection_copy_paste", uw.getBoolean("srv_enable_copy", true));
        webviewForceZoom = uw.getBoolean("webview_force_zoom", false);
        showActiveTimeEta = uw.getBoolean("show_active_time_eta", true);
        saveTabExitTabDrawer = uw.getBoolean("save_tab_exit_tab_drawer", false);
        saveTabExitTabDrawerShow = uw.getBoolean("save_tab_exit_tab_drawer_show", true);
        capturelogcatOnCrash = uw.getBoolean("capture_logcat_on_crash", true);

        banDis = uw.getBoolean("ban_dis", banDis);
        gbNumThread = uw.getInt("gb_num_thread", gbNumThread);
        DbUtils2.parseInto(snFileExt, uw.getString("sn_file_ext"));
        DbUtils2.parseInto(snContentType, uw.getString("sn_content_type"));
        disableCustomSniffing = uw.getBoolean("disable_custom_sniffing", disableCustomSniffing);

        homeTabSelection = uw.getString("home_tab_selection");
        showMissingFilesTab = uw.getBoolean("show_missing_files_tab", showMissingFilesTab);
        addBrowserLauncher = uw.getInt("add_browser_launcher", addBrowserLauncher);
        cbFlash = uw.getInt("cb_flash", cbFlash);
        disablePullRefreshDownloadList = uw.getBoolean("disable_pull_refresh_download_list", disablePullRefreshDownloadList);
        playVideoLandscapeMode = uw.getBoolean("play_video_landscape_mode", playVideoLandscapeMode);
        skipEditorDownloadClick = uw.getBoolean("skip_editor_download_click", skipEditorDownloadClick);
        captureAudioVideo = uw.getBoolean("capture_audio_video", captureAudioVideo);
        adBlockIdm = uw.getBoolean("AdBlockIDM", adBlockIdm);
        cbImages = uw.getBoolean("cb_images", cbImages);
        clearCacheExit = uw.getBoolean("clear_cache_exit", clearCacheExit);
        allowCookies = uw.getBoolean("allow_cookies", allowCookies);
        webviewDarkMode = uw.getInt("webview_dark_mode", webviewDarkMode);
        fullscreen = uw.getBoolean("fullscreen", fullscreen);
        fullScreenOption = uw.getBoolean("fullScreenOption",fullScreenOption);
        home = uw.getString("home",home);
        incognitoCookies = uw.getBoolean("incognito_cookies",incognitoCookies);
        cbJavascript = uw.getBoolean("cb_javascript",cbJavascript);
        overViewMode = uw.getBoolean("overViewMode",overViewMode);
        restoreTabs = uw.getBoolean("restore_tabs",restoreTabs);

        password = uw.getBoolean("password", password);
        search = uw.getInt("search", search);
        searchurl = uw.getString("searchurl", searchurl);
        textReflow = uw.getBoolean("text_reflow", textReflow);
        textSize = uw.getInt("text_size", textSize);
        wideViewPort = uw.getBoolean("wideViewPort", wideViewPort);
        agent = uw.getInt("agent",agent);
        userAgentString = uw.getString("userAgentString",userAgentString);


        clearHistoryExit = uw.getBoolean("clear_history_exit",clearHistoryExit);
        clearCookiesExit = uw.getBoolean("clear_cookies_exit", clearCookiesExit);
        renderingMode = uw.getInt("rendering_mode",renderingMode);

        thirdParty = uw.getBoolean("third_party",thirdParty);
        // Read as a boolean here, while load reads the same key as an int into colorMode.
        cbColormode = uw.getBoolean("cb_colormode",cbColormode);
        urlContents = uw.getInt("url_contents",urlContents);

        // The fallback comes from isInvertColorsDefault, which returns false.
        invertColors = uw.getBoolean("invertColors", isInvertColorsDefault());
        readingTextSize = uw.getInt("readingTextSize",readingTextSize);
        readingTextColor = uw.getInt("readingTextColor",readingTextColor);
        textEncoding = uw.getString("text_encoding", textEncoding);

        drmProtectedVideoHandling = uw.getInt("drm_protected_video_handling",drmProtectedVideoHandling);
        clearWebStorageExit = uw.getBoolean("clear_webstorage_exit", clearWebStorageExit);
        doNotTrack = uw.getBoolean("do_not_track", doNotTrack);
        removeIdentifyingHeaders = uw.getBoolean("remove_identifying_headers", removeIdentifyingHeaders);
        saveData = uw.getBoolean("save_data", saveData);
        issle = uw.getBoolean("issle", issle);
        cbSwapDrawers = uw.getBoolean("cb_swapdrawers", cbSwapDrawers);

        idmpSale = uw.getBoolean("idmp_sale", false);
        idmpShowIconDiag = uw.getBoolean("idmp_show_icon_diag", idmpShowIconDiag);
        safdKey = uw.getString("safd_key", safdKey);

        refSaved = uw.getBoolean("ref_saved", refSaved);
        refL = uw.getString("ref_l");

        // Default "0,1,2,3,4,5,6" selects all seven codes, as in load.
        grabberTypes = DbUtils2.splitToSet(uw.getString("grabber_types", "0,1,2,3,4,5,6"));
        DbUtils2.parseInto(grabberCustomTypes, uw.getString("grabber_custom_types"));
        brHisSort = uw.getInt("br_his_sort", 0);
        brHisLimit = uw.getInt("br_his_limit", 1000);
        tlName = uw.getString("tl_name", "");
        tlAuthor = uw.getString("tl_author", "");
        tlDesc = uw.getString("tl_desc", "");
        tlUrl = uw.getString("tl_url", "");
        tdName = uw.getString("td_name", "");
        tdAuthor = uw.getString("td_author", "");
        tdDesc = uw.getString("td_desc", "");
        tdUrl = uw.getString("td_url", "");
        showFullNameProgressBar = uw.getBoolean("show_full_name_progress_bar", showFullNameProgressBar);
        tileActionP = uw.getTileAction("tile_action_p");
        tileActionS = uw.getTileAction("tile_action_s");
        tileActionT = uw.getTileAction("tile_action_t");
        tileActionQ = uw.getTileAction("tile_action_q");
        fabDownloadBr = uw.getBoolean("fab_download_br", fabDownloadBr);
        fabSwitchIdm = uw.getBoolean("fab_switch_idm", fabSwitchIdm);
        skipEditorRowClick = uw.getBoolean("skip_editor_row_click", skipEditorRowClick);
        brCdSel = DbUtils2.parseIntegers(uw.getString("br_cd_sel"), new Integer[]{1, 2, 3});
        rvImgSrch = uw.getInt("rv_img_srch", rvImgSrch);
        backButtonPress = uw.getInt("back_button_press", backButtonPress);
        backButtonLongPress = uw.getInt("back_button_long_press", backButtonLongPress);

        idmPrefDvlc = uw.getInt("idm_pref_dvlc", idmPrefDvlc);
        folderViewDefault = uw.getBoolean("folder_view_default", folderViewDefault);
        folderPickerSortId = uw.getInt("folder_picker_sort_id", folderPickerSortId);
        filePickerSortId = uw.getInt("file_picker_sort_id", filePickerSortId); 
        cbReqDesktopPersist = uw.getBoolean("cb_req_desktop_persist", cbReqDesktopPersist);
        reqDesktopMode = uw.getBoolean("req_desktop_mode", reqDesktopMode);

        nGORTb = uw.getBoolean("n_g_o_r_tb", nGORTb);
        // Clamped to 0..100 like in load: 120 becomes 100.
        nGORP = Math.min(Math.max(uw.getInt("n_g_o_r_p", nGORP), 0), 100);
        nGOLTb = uw.getBoolean("n_g_o_l_tb", nGOLTb);
        nGOLP = Math.min(Math.max(uw.getInt("n_g_o_l_p", nGOLP), 0), 100);
        showTabClosed = uw.getBoolean("show_tab_closed", showTabClosed);
        fabSwitchIdmLeftSide = uw.getBoolean("fab_switch_idm_left_side", fabSwitchIdmLeftSide);
        idmPrefShowBrowserFab = uw.getBoolean("idm_pref_show_browser_fab", idmPrefShowBrowserFab);
        idmPrefSwapFabsHome = uw.getBoolean("idm_pref_swap_fabs_home", idmPrefSwapFabsHome);
        hsbblpa = uw.getBoolean("hsbblpa", hsbblpa);
        dontSelUrlAbc = uw.getBoolean("dont_sel_url_abc", dontSelUrlAbc);

        bmItemWidth = uw.getInt("bm_item_width", bmItemWidth);
        esabi = uw.getInt("esabi", esabi);
        handModeHeightPercentage = uw.getInt("hand_mode_height_percentage", handModeHeightPercentage);
        subscriberId = uw.getString("subscriber_id", subscriberId);
        dataUsageForEntireDevice = uw.getBoolean("data_usage_for_entire_device", dataUsageForEntireDevice);
        switchOffWifiAllDownloadsFinish = uw.getBoolean("switch_off_wifi_all_downloads_finish", switchOffWifiAllDownloadsFinish);
        switchOffWifiAllDownloadsFinishOnly = uw.getBoolean("switch_off_wifi_all_downloads_finish_only", switchOffWifiAllDownloadsFinishOnly);
        useHostsToBlockWebsite = uw.getBoolean("use_hosts_to_block_website", useHostsToBlockWebsite);
        cifurls = uw.getBoolean("cifurls", cifurls);
        excludeBookmarkSearchSug = uw.getBoolean("exclude_bookmark_search_sug", excludeBookmarkSearchSug);
        alwaysRetryDownload = uw.getBoolean("always_retry_download", alwaysRetryDownload);
        scMenuStrip = uw.getString("sc_menu_strip");
        addBarShortcuts = uw.getString("add_bar_shortcuts");
        bottomAddressBar = uw.getBoolean("bottom_address_bar", bottomAddressBar);
        adfaValue = uw.getInt("idm_pref_adfa", adfaValue);
        // True when the key is absent.
        adfaUnset = uw.hasKey("idm_pref_adfa") == false;
        enableLrGesAbSwTabs = uw.getBoolean("enable_lr_ges_ab_sw_tabs", enableLrGesAbSwTabs);
        enableSecureIncognitoMode = uw.getBoolean("enable_secure_incognito_mode", enableSecureIncognitoMode);
        hideDnLockSc = uw.getBoolean("hide_dn_lock_sc", hideDnLockSc);
        idmpAppVersion = uw.getInt("idmp_app_version", idmpAppVersion);

        try {
            // An empty stored name gives NONE, and an unknown name makes valueOf throw and is
            // caught as NONE.
            String choiceStr = uw.getString("suggestions_choice", SuggestionEngine.SUGGESTION_GOOGLE.name());
            suggestionChoice = !TextUtils.isEmpty(choiceStr) ? SuggestionEngine.valueOf(choiceStr) : SuggestionEngine.SUGGESTION_NONE;
        } catch (IllegalArgumentException e) {
            suggestionChoice = SuggestionEngine.SUGGESTION_NONE;
        }

        try {
            String choiceStr = uw.getString("suggestions_choice_inc", SuggestionEngine.SUGGESTION_GOOGLE.name());
            suggestionChoiceInc = !TextUtils.isEmpty(choiceStr) ? SuggestionEngine.valueOf(choiceStr) : SuggestionEngine.SUGGESTION_NONE;
        } catch (IllegalArgumentException e) {
            suggestionChoiceInc = SuggestionEngine.SUGGESTION_NONE;
        }

        useProxy = uw.getBoolean("useProxy", useProxy);
        checkForTor = uw.getBoolean("checkForTor", checkForTor);
        checkForI2P = uw.getBoolean("checkForI2P", checkForI2P);

        // Extensions are stored upper-case without a leading dot
        try {
            if (excludedExtensions == null) {
                excludedExtensions = new HashSet<>();
            } else {
                excludedExtensions.clear();
            }
            String exStr = uw.getString("idm_pref_smart_download_exclude_extensions");
            if (!DbUtils2.isEmpty(exStr)) {
                // Splits on each single separator character, so consecutive separators give empty
                // tokens, which are skipped below.
                String[] exParts = exStr.split("\\t|,|;|\\r|\\n|\\s");
                if (exParts != null && exParts.length > 0) {
                    for (String s : exParts) {
                        // ".zip" becomes "ZIP". Only one leading dot is removed.
                        String ss = DbUtils2.stripPrefix(s.trim(), ".").trim().toUpperCase();
                        if (!DbUtils2.isEmpty(ss)) {
                            excludedExtensions.add(ss);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        sequentialDownload = uw.getBoolean("sequential_download", true);
        seedFinishedTorrent = uw.getBoolean("seed_finished_torrent", false);
        useRandomPort = uw.getBoolean("use_random_port", true);
        customPortNumber = DbUtils2.parseInt(uw.getString("custom_port_number", "0"), 0);
        enableDht = uw.getBoolean("enable_dht", true);
        enableLsd = uw.getBoolean("enable_lsd", true);
        enablePex = uw.getBoolean("enable_pex", true);
        enableUtp = uw.getBoolean("enable_utp", true);
        enableUpnp = uw.getBoolean("enable_upnp", true);
        enableNatPmp = uw.getBoolean("enable_nat_pmp", true);
        encryptIncoming = DbUtils2.parseInt(uw.getString("encrypt_incoming_connection", "0"), 0);
        encryptOutgoing = DbUtils2.parseInt(uw.getString("encrypt_outgoing_connection", "0"), 0);
        encryptLevel = DbUtils2.parseInt(uw.getString("encrypt_level_connection", "0"), 0);
        maxConnection = DbUtils2.parseInt(uw.getString("max_connection"), 500);
        maxPeers = DbUtils2.parseInt(uw.getString("max_peers"), 500);
        enableIpFiltering = uw.getBoolean("enable_ip_filtering", false);
        ipFilterPath = uw.getString("ip_filter_path");
        prevIpFilterPath = uw.getString("prev_ip_filter_path");

        hostsAutoDownloadPeriod = DbUtils2.parseInt(uw.getString("hosts_auto_download_period", "0"), 0);
        idmTgLink = uw.getString("idm_tg_link", "https://t.me/example_channel");
        idmTgWsTsLink = uw.getString("idm_tg_ws_ts_link", "https://t.me/example_channel/119814");
        idmTgAbTsLink = uw.getString("idm_tg_ab_ts_link", "https://t.me/example_channel/276731");

        idmPrefDownloadProgressBottom = uw.getBoolean("idm_pref_download_progress_bottom", false);
        idmPrefMoveFilesDownloadFinish = uw.getBoolean("idm_pref_move_files_download_finish", false);
        idmPrefMoveFilesDownloadFinishNonTorrent = uw.getBoolean("idm_pref_move_files_download_finish_non_torrent", true);
        moveFilesDownloadFinishTorrent = uw.getBoolean("idm_pref_move_files_download_finish_torrent", true);
        moveFilesDownloadFinishPath = uw.getString("idm_pref_move_files_download_finish_path");

        idmPrefScheduleNewLinks = uw.getBoolean("idm_pref_schedule_new_links", idmPrefScheduleNewLinks);

        crcd = uw.getBoolean("crcd", crcd);

        // Null is passed when nothing is stored, leaving the outcome to DbUtils2.parseTrackers.
        setDefaultTrackers(uw.getString("default_trackers", null));

        // Custom colors are stored as "name:color" pairs separated by commas
        try {
            // Same "name:color" format as in load, filled into themeCustomDarkColors instead of
            // customDarkColors.
            final String str = uw.getString("theme_custom_dark_colors");
            if (themeCustomDarkColors == null) {
                themeCustomDarkColors = new HashMap<>();
            } else {
                themeCustomDarkColors.clear();
            }
            if (!DbUtils2.isEmpty(str)) {
                final String[] array = str.split(",");
                if (array.length > 0) {
                    for (String pair : array) {
                        if (!DbUtils2.isEmpty(pair)) {
                            // A part with no colon or with more than one gives a split length
                            // other than 2 and is skipped.
                            String[] pp = pair.split(":");
                            if (pp.length == 2) {
                                try {
                                    themeCustomDarkColors.put(pp[0], DbUtils2.parseColor(pp[1]));
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        try {
            final String str = uw.getString("theme_custom_light_colors");
            if (themeCustomLightColors == null) {
                themeCustomLightColors = new HashMap<>();
            } else {
                themeCustomLightColors.clear();
            }
            if (!DbUtils2.isEmpty(str)) {
                final String[] array = str.split(",");
                if (array.length > 0) {
                    for (String pair : array) {
                        if (!DbUtils2.isEmpty(pair)) {
                            String[] pp = pair.split(":");
                            if (pp.length == 2) {
                                try {
                                    themeCustomLightColors.put(pp[0], DbUtils2.parseColor(pp[1]));
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        snifferFilter = uw.getString("sniffer_filter");
        grabberFilterJson = uw.getString("grabber_filter");

        abfs = uw.getString("abfs");

        stupm = uw.getBoolean("stupm", stupm);
        sctnb = uw.getBoolean("sctnb", sctnb);
        scrn = uw.getBoolean("scrn", scrn);
        bsbm = uw.getInt("bsbm", bsbm);
        htsm = uw.getBoolean("htsm", htsm);
        hdssmsg = uw.getBoolean("hdssmsg", hdssmsg);
        // A missing or unreadable value keeps the current yjaid.
        yjaid = DbUtils2.parseFlag(uw.getString("yjaid"), yjaid);
        sqoptu = uw.getString("sqoptu", sqoptu);
        sgoptu = uw.getString("sgoptu", sgoptu);
        mgside = uw.getString("mgside");
        ihpn = uw.getString("ihpn", ihpn);
        wbsbe = uw.getBoolean("wbsbe", wbsbe);
        sptcl = uw.getBoolean("sptcl", sptcl);
        rtbldbab = uw.getBoolean("rtbldbab", rtbldbab);
        tumnoc = uw.getInt("tumnoc", tumnoc);
        uomlpab = uw.getBoolean("uomlpab", uomlpab);
        ddmpd = uw.getBoolean("ddmpd", ddmpd);
        etrbtd = uw.getBoolean("etrbtd", etrbtd);
        wbpsf = uw.getString("wbpsf", wbpsf);
        eodpus = uw.getBoolean("eodpus", eodpus);
        idmPrefHideBoMessage = uw.getBoolean("idm_pref_hide_bo_message", idmPrefHideBoMessage);
        sbscm = uw.getBoolean("sbscm", sbscm);
        ddasetm = uw.getBoolean("ddasetm", ddasetm);
        ufdfpd = uw.getBoolean("ufdfpd", ufdfpd);
        searchInc = uw.getInt("search_inc", searchInc);
        searchurlInc = uw.getString("searchurl_inc", searchurlInc);
        rvImgSrchInc = uw.getInt("rv_img_srch_inc", rvImgSrchInc);
        apsAdDepth = uw.getInt("aps_ad_depth", apsAdDepth);
        apsBfAdDepth = uw.getInt("aps_bf_ad_depth", apsBfAdDepth);
        apsFsAdDepth = uw.getInt("aps_fs_ad_depth", apsFsAdDepth);
        apsFetchIntMs = uw.getInt("aps_fetch_int_ms", apsFetchIntMs);
        apsRefreshIntMs = uw.getInt("aps_refresh_int_ms", apsRefreshIntMs);
        pvOA = uw.getBoolean("pv_o_a", pvOA);
        aOEApp = uw.getInt("a_o_e_app", aOEApp);
        sdebdl = uw.getBoolean("sdebdl", sdebdl);
        sdcwtn = uw.getBoolean("sdcwtn", sdcwtn);
        // parseIntSet builds a LinkedHashSet from DbUtils2.parseIntList, while load uses
        // parseIntegerSet for the same keys. How null input behaves therefore depends on the
        // loader.
        smbpndetc = parseIntSet(uw.getString("smbpndetc", null));
        seactioncond = parseIntSet(uw.getString("seactioncond", null));
        voapn = uw.getString("voapn");
        aoapn = uw.getString("aoapn");
        ioapn = uw.getString("ioapn");
        apkoapn = uw.getString("apkoapn");
        toapn = uw.getString("toapn");
        zoapn = uw.getString("zoapn");
        foapn = uw.getString("foapn");

        wbcmara = uw.getInt("wbcmara", wbcmara);
        wbmpara = uw.getInt("wbmpara", wbmpara);
        wbloara = uw.getInt("wbloara", wbloara);
        wbcmaraig = uw.getInt("wbcmaraig", wbcmaraig);
        wbmparaig = uw.getInt("wbmparaig", wbmparaig);
        wbloaraig = uw.getInt("wbloaraig", wbloaraig);

        dsidpniso = uw.getBoolean("dsidpniso", dsidpniso);
        sdrwiic = uw.getBoolean("sdrwiic", sdrwiic);
        ksowiu = uw.getBoolean("ksowiu", ksowiu);
        bmhpct = uw.getInt("bmhpct", bmhpct);
        sdusbps = uw.getBoolean("sdusbps", sdusbps);
        dcmfnongr = uw.getBoolean("dcmfnongr", dcmfnongr);
        sdedio = uw.getBoolean("sdedio", sdedio);
        pdit1dmplus = uw.getBoolean("pdit1dmplus", pdit1dmplus);
        adConsentChoice = uw.getInt("ad_consent_choice", adConsentChoice);
        adConsentZone = uw.getInt("ad_consent_zone", adConsentZone);
        ufnrfsfid = uw.getBoolean("ufnrfsfid", ufnrfsfid);
        // When the key is missing, the fallback comes from DbUtils2.getDefaultUsageState().
        usstdmtf = uw.getBoolean("usstdmtf", DbUtils2.getDefaultUsageState());
        ptjeid = uw.getString("ptjeid", ptjeid);
        tdumpat = uw.getString("tdumpat", tdumpat);
        vpnprname = uw.getString("vpnprname", vpnprname);
        ddosctr = uw.getString("ddosctr", ddosctr);
        ddoscpr = uw.getString("ddoscpr", ddoscpr);
        adibh = uw.getBoolean("adibh", adibh);
        dstodb = uw.getBoolean("dstodb", dstodb);
        // This loader is where "pjstoap" reaches enabled, matching what setEnabled stores.
        enabled = uw.getBoolean("pjstoap", enabled);
        abfAutoDownloadLastRun = uw.getLong("abf_auto_download_last_run", abfAutoDownloadLastRun);

        abfuiui = uw.getInt("abfuiui", abfuiui);
        abfums = uw.getBoolean("abfums", abfums);
        dtamsi = uw.getInt("dtamsi", dtamsi);
        fkfmobbab = uw.getBoolean("fkfmobbab", fkfmobbab);
        uwtaffsp = uw.getBoolean("uwtaffsp", uwtaffsp);
        arfsdfeasd = uw.getBoolean("arfsdfeasd", arfsdfeasd);
        mtdfafd = uw.getBoolean("mtdfafd", mtdfafd);

        // The stored package name is only kept while the check passes and the package is not installed
        ssPkgn = uw.getString("sspkgn", ssPkgn);
        if (!TextUtils.isEmpty(ssPkgn)
                && (!DbUtils2.isGooglePlayDisabled(context) || DbUtils2.isPackageInstalled(context, ssPkgn))) {
            // For example, a stored name that is installed is dropped here, and one that is absent
            // survives only when the check is possible.
            ssPkgn = null;
        }

        bncce = uw.getBoolean("bncce", bncce);
        dbfsns = uw.getString("dbfsns", dbfsns);

        // Built last from the proxy fields read above, together with proxyEnabled, which this
        // loader does not set.
        proxyInfo = this.createProxyInfo();
    }
    public long syncTimestamp;
    public int displayMode;
    public boolean syncEnabled;
    public int policy;
    public boolean popupsBlocked = false;
    public boolean mixedAllowed;
    public boolean legacyMode;
    public boolean injectAlways;
    public boolean autoRotate;
    public boolean keepScreenOn;
    public String jsCode;
    public String urlPattern;
    public PageInfo pageInfo;
    public String cookieDomain;
    public String pageTitle;
    public DownloadType downloadType;
    public boolean forceDesktop = false;
    public boolean requestDesktop = false;
    public boolean formsSaved = true;
    public boolean mediaAllowed = false;
    public boolean keepSession = true;
    public boolean cookiesBlockedDefault = false;
    public boolean showTabs = true;
    public boolean compressionOn = false;
    public String currentUrl = "";
    public boolean hideUrls = false;
    /**
     * Filled by setDomainLimits from "domain:number" pairs; the boolean argument selects map A or
     * B.
     */
    public Map<String, Integer> domainLimitsA = new HashMap<>();
    public Map<String, Integer> domainLimitsB = new HashMap<>();
    public boolean trackingBlocked = false;
    public boolean userScriptsEnabled = false;
    public boolean keepAlive = true;
    public boolean showDownloads = false;
    public boolean pinPasswordOff = false;
    public boolean dnt = false;
    public boolean ffmpegTsConvert = true;
    public boolean sameOrigin = false;
    public boolean dnsPrefetch = false;
    public boolean hardwareAccel = false;
    public boolean mediaAutoplayDefault = false;
    public boolean persistDesktopMode = false;
    public boolean autoFill = false;
    public boolean showLoginTab = false;
    public boolean bookmarksSync = false;
    public int viewMode = 0;
    public int themeIndex = 0;
    public boolean autoSync = false;
    public boolean ftpEnabled = false;
    public boolean cacheImages = false;
    public boolean reportErrors = true;
    public boolean backgroundPlay = false;
    public boolean showZoomControls = true;
    public boolean darkWebPages = false;
    public boolean blockThirdPartyCookies = false;
    public boolean geolocationEnabled = true;
    public boolean useCustomUserAgent = false;
    public boolean showStatusBar = true;
    public boolean vibrateOnFinish = false;
    public boolean notifyOnFinish = true;
    public boolean jsBlockedDefault = false;
    public boolean legacyOn = true;
    public boolean resumeOnStart = false;
    public boolean showNotification = true;
    public boolean locationBarBottom = false;
    public int connections = 1;
    public int maxParallel = 10;
    public int retryDelayMillis = 2000;
    public int connectTimeoutMillis = 20000;
    public boolean autoStart = true;
    public int downloadLimit = -1;
    public boolean showSuggestions = true;
    public int siteMode = -1;
    public int siteTextSize = -1;
    public int siteZoom = -1;
    public int siteModeSecondary = 0;
    public int siteTextSizeSecondary = 0;
    public int siteZoomSecondary = 0;
    public boolean locationAllowedDefault = false;
    public boolean askBeforeDownload = false;
    public boolean showDownloadButton = true;
    public String blockedAdNetworks = "applovin,bidmachine";

    public boolean isShowStatusBar() {
        return showStatusBar;
    }

    /**
     * Persists under "idm_convert_ts_files_ffmpeg", which load reads into convertTsFilesFfmpeg.
     */
    public void setFfmpegTsConvert(boolean convert, boolean commit) {
        this.ffmpegTsConvert = convert;
        if (commit) {
            DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putBoolean("idm_convert_ts_files_ffmpeg", convert);
        }
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    /**
     * Counterpart of saveSession: parses the JSON under "wdusgo", then deserializes the "wdusgd"
     * text into it. Missing JSON or any failure gives null.
     */
    public ConfigPayload getRemoteConfig() {
        try {
            String json = DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wdusgo");
            if (!TextUtils.isEmpty(json)) {
                ConfigPayload config = JsonHelper.getInstance().fromJson(json, ConfigPayload.class);
                // The data string is applied after parsing, so the object from the JSON receives
                // it. A null JSON result is caught as a failure.
                config.deserialize(DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wdusgd"));
                return config;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getRemoteConfig for the "wmdusgo" and "wmdusgd" pair.
     */
    public ConfigPayload getSecondaryRemoteConfig() {
        try {
            String json = DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wmdusgo");
            if (!TextUtils.isEmpty(json)) {
                ConfigPayload config = JsonHelper.getInstance().fromJson(json, ConfigPayload.class);
                config.deserialize(DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wmdusgd"));
                return config;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A per-site value of -1 means unset and falls back to the secondary or primary global value.
     * Other values, 0 included, are returned.
     */
    public int getSiteMode(boolean secondary, String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                int value = info.ۦۖ۟(secondary);
                if (value != -1) {
                    return value;
                }
            }
        }
        return secondary ? siteModeSecondary : siteMode;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Unlike getSiteMode, any per-site record's value is returned, -1 included. The global value
     * is used only when no record exists or checkSite is false.
     */
    public int getSiteZoom(boolean secondary, String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                return info.ۦۘۤ(secondary);
            }
        }
        return secondary ? siteZoomSecondary : siteZoom;
    }

    /**
     * Returns 0 while syncing is disabled, whatever syncTimestamp holds.
     */
    public long getSyncTimestamp() {
        return syncEnabled ? syncTimestamp : 0L;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * Like getSiteZoom, any existing per-site record's value is returned as it is.
     */
    public int getSiteTextSize(boolean secondary, String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                return info.ۦۘۥ(secondary);
            }
        }
        return secondary ? siteTextSizeSecondary : siteTextSize;
    }

    public boolean isDnt() {
        return dnt;
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    public boolean isSafeSearch() {
        return safeSearch;
    }

    /**
     * A per-site 1 or 0 decides; otherwise mediaAutoplayDefault, which starts false.
     */
    public boolean isMediaAutoplay(String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۘ۟() == 1) {
                    return true;
                } else if (info.ۦۘ۟() == 0) {
                    return false;
                }
            }
        }
        return mediaAutoplayDefault;
    }

    public boolean isHardwareAccel() {
        return hardwareAccel;
    }

    public boolean isFfmpegTsConvert() {
        return ffmpegTsConvert;
    }

    public boolean isGeolocationEnabled() {
        return geolocationEnabled;
    }

    public boolean isShowSuggestions() {
        return showSuggestions;
    }

    public boolean isSpellCheck() {
        return spellCheck;
    }

    public boolean isJavascriptEnabled() {
        return javascriptEnabled;
    }

    public boolean isPinPassword() {
        return pinPasswordOff;
    }

    public boolean isAutoFill() {
        return autoFill;
    }

    /**
     * Persists under "allow_cookies", which both loaders read back into allowCookies.
     */
    public void setAllowCookies(boolean allow, boolean commit) {
        this.allowCookies = allow;
        if (commit) {
            DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putBoolean("allow_cookies", allowCookies);
        }
    }

    public boolean isBackgroundPlay() {
        return backgroundPlay;
    }

    public boolean isHideUrls() {
        return hideUrls;
    }

    public boolean isReportErrors() {
        return reportErrors;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isShowDownloads() {
        return showDownloads;
    }

    /**
     * System pages and empty values return false. Otherwise the URL must equal baseUrl or lie
     * under it.
     */
    public boolean isSameSiteUrl() {
        if (DownloadUtils.isSystemPage(DownloadUtils.getAppContext(), currentUrl)) return false;
        if ((DownloadUtils.isEmpty(currentUrl) || DownloadUtils.isEmpty(baseUrl))) {
            return false;
        }
        boolean sameSite = false;
        if (currentUrl.equals(baseUrl)) {
            sameSite = true;
        } else {
            // The "/" is added so a prefix match stops at a path boundary. With base "a.b/x",
            // "a.b/x/y" matches but "a.b/xy" does not.
            sameSite = currentUrl.startsWith(baseUrl + "/");
        }
        return sameSite;
    }

    public boolean isForceDesktop() {
        return forceDesktop;
    }

    public boolean isAskBeforeDownload() {
        return askBeforeDownload;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public boolean isSameOrigin() {
        return sameOrigin;
    }

    public boolean isSwipeNav() {
        return swipeNav;
    }

    public boolean isFormsSaved() {
        return formsSaved;
    }

    public boolean isPersistDesktopMode() {
        return persistDesktopMode;
    }

    /**
     * Policy 3 satisfies both this and isPolicyTwoOrThree.
     */
    public boolean isPolicyOneOrThree() {
        return policy == 1 || policy == 3;
    }

    /**
     * A per-site 1 or 0 decides; otherwise locationAllowedDefault, which starts false.
     */
    public boolean isLocationAllowed(String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۙ۫() == 1) {
                    return true;
                } else if (info.ۦۙ۫() == 0) {
                    return false;
                }
            }
        }
        return locationAllowedDefault;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public boolean isPinTabs() {
        return pinTabs;
    }

    /**
     * A per-site 1 or 0 decides; otherwise cookiesBlockedDefault, which starts false.
     */
    public boolean isCookiesBlocked(String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۗ۫() == 1) {
                    return true;
                } else if (info.ۦۗ۫() == 0) {
                    return false;
                }
            }
        }
        return cookiesBlockedDefault;
    }

    public boolean isMixedAllowed() {
        return mixedAllowed;
    }

    public boolean isPopupsBlocked() {
        return popupsBlocked;
    }

    public boolean isPolicyTwoOrThree() {
        return policy == 2 || policy == 3;
    }

    public boolean isShowTabs() {
        return showTabs;
    }

    public boolean isRequestDesktop() {
        return requestDesktop;
    }

    /**
     * isA selects map A or B. The map is cleared or created, then refilled from "domain:number"
     * pairs. "a:1,b,c:x" gives {a=1}: "b" has no colon, and "c:x" is dropped if
     * DownloadUtils.parseInt throws on it.
     */
    public void setDomainLimits(boolean isA, String domainLimits) {
        try {
            if (isA) {
                if (domainLimitsA != null) {
                    domainLimitsA.clear();
                } else {
                    domainLimitsA = new HashMap<>();
                }
                if (!DownloadUtils.isEmpty(domainLimits)) {
                    String[] domainLimitsArr = domainLimits.split(",");
                    if (domainLimitsArr.length > 0) {
                        for (String domainLimit : domainLimitsArr) {
                            if (!DownloadUtils.isEmpty(domainLimit)) {
                                String[] domainLimitArr = domainLimit.split(":");
                                // Only a pair with exactly one colon is used.
                                if (domainLimitArr.length == 2) {
                                    try {
                                        // A failing number drops only this pair, and the other
                                        // pairs are still added.
                                        domainLimitsA.put(domainLimitArr[0], DownloadUtils.parseInt(domainLimitArr[1]));
                                    } catch (Throwable e) {
                                        //ignore
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (domainLimitsB != null) {
                    domainLimitsB.clear();
                } else {
                    domainLimitsB = new HashMap<>();
                }
                if (!DownloadUtils.isEmpty(domainLimits)) {
                    String[] domainLimitsArr = domainLimits.split(",");
                    if (domainLimitsArr.length > 0) {
                        for (String domainLimit : domainLimitsArr) {
                            if (!DownloadUtils.isEmpty(domainLimit)) {
                                String[] domainLimitArr = domainLimit.split(":");
                                if (domainLimitArr.length == 2) {
                                    try {
                                        domainLimitsB.put(domainLimitArr[0], DownloadUtils.parseInt(domainLimitArr[1]));
                                    } catch (Throwable e) {
                                        //ignore
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    public boolean isQuickDownload() {
        return quickDownload;
    }

    public boolean isScriptsAllowed() {
        return scriptsAllowed;
    }

    public boolean isIncognito() {
        return incognito;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public boolean isCompressionOn() {
        return compressionOn;
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public boolean isKeepSession() {
        return keepSession;
    }

    public boolean isBookmarksSync() {
        return bookmarksSync;
    }

    /**
     * Needs force or injectAlways, stored scripts, and userScriptsEnabled. hasUserScripts is
     * evaluated before userScriptsEnabled, so the preference store is read even when scripts are
     * disabled.
     */
    public boolean shouldInjectScripts(boolean force) {
        return (force || injectAlways) && hasUserScripts() && userScriptsEnabled;
    }

    public boolean isMediaAllowed() {
        return mediaAllowed;
    }

    public boolean isDnsPrefetch() {
        return dnsPrefetch;
    }

    public boolean isTrackingBlocked() {
        return trackingBlocked;
    }

    public boolean isLocationBarBottom() {
        return locationBarBottom;
    }

    public boolean isJsBlocked(String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۗ۬() == 1) {
                    return true;
                } else if (info.ۦۗ۬() == 0) {
                    return false;
                }
            }
        }
        return jsBlockedDefault;
    }

    public boolean isTextWrap() {
        return textWrap;
    }

    // state 3 disables it; state 2 disables only the first variant, state 1 only the second.
    public boolean isRetryEnabled(boolean isCookieAllowedFor) {
        if (state == 3) {
            return false;
        }
        // For example, state 2 with true gives false and with false gives true. State 0 gives true
        // for both.
        return isCookieAllowedFor ? state != 2 : state != 1;
    }

    public boolean isReaderMode() {
        return readerMode;
    }

    public boolean isVideoPopup() {
        return videoPopup;
    }

    public BrowserSettings setCurrentUrl(String url) {
        this.currentUrl = url;
        return this;
    }

    public boolean isAutoCloseTabs() {
        return autoCloseTabs;
    }

    /**
     * Needs proxyEnabled and a non-empty host. The purpose then selects proxyForDownloads or
     * proxyForBrowsing.
     */
    public boolean useProxy(boolean forDownloads) {
        boolean hasProxy = proxyEnabled && !TextUtils.isEmpty(proxyHost);
        if (!hasProxy) {
            return false;
        }
        return forDownloads ? proxyForDownloads : proxyForBrowsing;
    }

    /**
     * Persists under "etrbtd", which the loaders read into the etrbtd field.
     */
    public void setLegacyOn(boolean legacyOn, boolean commit) {
        this.legacyOn = legacyOn;
        if (commit) {
            DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putBoolean("etrbtd", legacyOn);
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isResumeOnStart() {
        return resumeOnStart;
    }

    /**
     * Persists under "cb_req_desktop_persist", which the loaders read into cbReqDesktopPersist.
     */
    public void setPersistDesktopMode(boolean persist, boolean commit) {
        this.persistDesktopMode = persist;
        if (commit) {
            DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putBoolean("cb_req_desktop_persist", persist);
        }
    }

    public boolean isDetectMedia() {
        return detectMedia;
    }

    public void setBlockList(String[] blockList) {
        this.blockList = blockList;
    }

    public boolean isRestoreTabs() {
        return restoreTabs;
    }

    public boolean isFloatingButton() {
        return floatingButton;
    }

    public void setMediaAllowed(boolean mediaAllowed) {
        this.mediaAllowed = mediaAllowed;
    }

    public boolean isLegacyOn() {
        return legacyOn;
    }

    /**
     * A per-site 1 or 0 decides; otherwise adsBlockedDefault.
     */
    public boolean isAdsBlocked(String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۗۚ() == 1) {
                    return true;
                } else if (info.ۦۗۚ() == 0) {
                    return false;
                }
            }
        }
        return adsBlockedDefault;
    }

    /**
     * True only when both baseUrl and mediaUrl are non-empty and receiverOn is false.
     */
    public boolean isBlockedByDefault() {
        return !DownloadUtils.isEmpty(baseUrl) && !DownloadUtils.isEmpty(mediaUrl) && !receiverOn;
    }

    public boolean isAskFolder() {
        return askFolder;
    }

    public boolean isDataSaver() {
        return dataSaver;
    }

    /**
     * Only an explicit per-site 0 disables a site. Any other value, no record, or checkSite false
     * gives true.
     */
    public boolean isSiteEnabled(String url, boolean checkSite) {
        if (checkSite) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null && info.ۦۗۥ() == 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isOpenInBackground() {
        return openInBackground;
    }

    public boolean isCloseOnDownload() {
        return closeOnDownload;
    }

    /**
     * Stores the argument as given, and load later splits that text into snifferContentTypes.
     */
    public void setSnContentType(String snctType, boolean commit) {
        DownloadUtils.setValue(snContentType, snctType);
        if (commit) {
            DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putString("sn_content_type", snctType);
        }
    }

    public boolean isMergeAudio() {
        return mergeAudio;
    }

    public boolean isSniffAll() {
        return sniffAll;
    }

    public boolean isSkipDuplicates() {
        return skipDuplicates;
    }

    /**
     * grabberTypes takes the caller's set itself, not a copy, while the custom types are copied
     * into the final set. A null customTypes throws at addAll after grabberTypes has already been
     * replaced.
     */
    public void setGrabberTypes(Set<String> types, Set<String> customTypes, boolean commit) {
        grabberTypes = types;
        grabberCustomTypes.clear();
        grabberCustomTypes.addAll(customTypes);
        if (commit) {
            int size = grabberTypes.size();
            String customValue = "";
            // An empty set is stored as "" rather than removed, which load parses back as no
            // selected types.
            if (size == 0) {
                DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putString("grabber_types", "");
            } else {
                DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putString("grabber_types", TextUtils.join(",", grabberTypes));
            }
            PreferenceStore2<Object, Object> preferences;
            // Both branches fetch the same store. Only the value differs: "" for no custom types,
            // or their comma join.
            if (grabberCustomTypes.size() == 0) {
                preferences = DownloadUtils.getPreferences(DownloadUtils.getAppContext());
            } else {
                preferences = DownloadUtils.getPreferences(DownloadUtils.getAppContext());
                customValue = TextUtils.join(",", grabberCustomTypes);
            }
            preferences.putString("grabber_custom_types", customValue);
        }
    }

    public Set<Integer> blockedIds;

    // A leading '!' on an entry marks it as blocked rather than allowed.
    public final
    Set<String> allowedExtensions = new LinkedHashSet<>();
    public final
    Set<String> allowedMimeTypes = new LinkedHashSet<>();
    public boolean blockByDefault = false;
    public boolean imagesBlocked = false;

    /**
     * Decides whether a file passes the per-site and global extension and MIME lists. A '!'-entry
     * match sets blocked to true and returns false, a plain match returns true, and no match
     * returns false with blocked untouched. blocked must not be null whenever a '!' entry can
     * match.
     */
    public boolean matchesPolicy(String url, boolean webSiteConfig, String name, String strMimeType, AtomicBoolean blocked) {
        // A local copy, so a per-site mode of 1 can turn block-by-default off for this call
        // without changing the field.
        boolean blockByDefault = this.blockByDefault;
        if (webSiteConfig) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettingsInfo(url);
            if (info != null) {
                // Mode 2 uses the site's own lists before the global ones. The extension is
                // checked before the MIME type, and each '!' entry before its plain one.
                if (info.ۦۖۧ() == 2) {
                    Set extensions = info.ۦۖۢ();
                    if (null != extensions && !TextUtils.isEmpty(name)) {
                        // extension after the last dot
                        int i = name.lastIndexOf('.');
                        if (i != -1) {
                            // Lower-cased after the last dot, so "clip.MP4" checks "!mp4" and then
                            // "mp4". A name with no dot, or one ending in a dot, skips the
                            // extension check.
                            String ext = name.substring(i + 1).toLowerCase();
                            if (ext.length() > 0) {
                                if (extensions.contains("!" + ext)) {
                                    blocked.set(true);
                                    return false;
                                }
                                if (extensions.contains(ext)) {
                                    return true;
                                }
                            }
                        }
                    }
                    // MIME types are lower-cased before lookup, so stored entries have to be lower
                    // case to match.
                    Set mimetypes = info.ۦۖ۬();
                    if (!TextUtils.isEmpty(strMimeType) && null != mimetypes) {
                        if (mimetypes.contains("!" + strMimeType.toLowerCase())) {
                            blocked.set(true);
                            return false;
                        }
                        if (mimetypes.contains(strMimeType.toLowerCase())) {
                            return true;
                        }
                    }
                } else if (info.ۦۖۧ() == 1) {
                    // Mode 1 lets the global lists below decide even when blockByDefault is set.
                    blockByDefault = false;
                } else if (info.ۦۖۧ() == 0) {
                    // Mode 0 rejects without touching blocked.
                    return false;
                }
            }
        }
        // Block-by-default rejects anything that no site mode-2 rule matched earlier.
        if (blockByDefault)
            return false;

        // The global extension lists use the same '!'-first order, and then the MIME lists follow.
        if (!TextUtils.isEmpty(name)) {
            // extension after the last dot
            int i = name.lastIndexOf('.');
            if (i != -1) {
                String ext = name.substring(i + 1).toLowerCase();
                if (ext.length() > 0) {
                    if (allowedExtensions.contains("!" + ext)) {
                        blocked.set(true);
                        return false;
                    }
                    if (allowedExtensions.contains(ext)) {
                        return true;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(strMimeType)) {
            if (allowedMimeTypes.contains("!" + strMimeType.toLowerCase())) {
                blocked.set(true);
                return false;
            }
            if (allowedMimeTypes.contains(strMimeType.toLowerCase())) {
                return true;
            }
        }
        // Nothing matched, so the file is refused and blocked is left as it was.
        return false;
    }


    public boolean isImagesBlocked() {
        return imagesBlocked;
    }

    public boolean pendingPageCount = false;

    public boolean clearWebStorageOnExit = false;

    /**
     * Writes through DownloadUtils.getSettings. Both loaders read this key into
     * clearWebStorageExit, not into clearWebStorageOnExit.
     */
    public void setClearWebStorageOnExit(boolean clearWebStorageOnExit, boolean save) {
        // set the instance variable to be the given boolean
        this.clearWebStorageOnExit = clearWebStorageOnExit;

        if (save) {
            DownloadUtils.getSettings(DownloadUtils.getAppContext()).putBoolean("clear_webstorage_exit", clearWebStorageOnExit);
        }
    }

    // ---- settings fields read by load() and set by the setters (declared from their uses) ----
    public boolean dirty;
    public int batteryLimit;
    public boolean bookmarkShowFoldersFirst;
    public boolean initAppTutorial;
    public boolean convertTsFilesFfmpeg;
    public boolean disableTorrent;
    public boolean disableDefaultHostsFile;
    public boolean proxyDisableWebrtc;
    public boolean autoRestartNonResumableLinks;
    public boolean openNewTabsBackground;
    public boolean incognitoDefault;
    public boolean askNewTabsOpen;
    public boolean downloadLinkCaptureCloseTab;
    public boolean showPersistentNotification;
    public boolean appRatedPlayStore;
    public boolean deleteLinksOnlyFinished;
    public boolean showActiveTimeEta;
    public boolean saveTabExitTabDrawer;
    public boolean saveTabExitTabDrawerShow;
    public boolean captureLogcatOnCrash;
    public boolean banDis;
    public int gbNumThread;
    public boolean disableCustomSniffing;
    public int addBrowserLauncher;
    public int cbFlash;
    public boolean disablePullRefreshDownloadList;
    public boolean playVideoLandscapeMode;
    public boolean skipEditorDownloadClick;
    public boolean adBlockIdm;
    public boolean clearCacheExit;
    public int webviewDarkMode;
    public boolean cbJavascript;
    public boolean overViewMode;
    public boolean password;
    public int agent;
    public boolean clearHistoryExit;
    public boolean clearCookiesExit;
    public boolean thirdParty;
    public int readingTextColor;
    public int drmProtectedVideoHandling;
    public boolean clearWebStorageExit;
    public boolean issle;
    public boolean cbSwapDrawers;
    public boolean idmpSale;
    public boolean idmpShowIconDiag;
    public String safdKey;
    public boolean showFullNameProgressBar;
    public boolean fabDownloadBr;
    public boolean fabSwitchIdm;
    public boolean skipEditorRowClick;
    public int rvImgSrch;
    public int backButtonPress;
    public int backButtonLongPress;
    public int idmPrefDvlc;
    public boolean folderViewDefault;
    public int folderPickerSortId;
    public int filePickerSortId;
    public boolean cbReqDesktopPersist;
    public boolean reqDesktopMode;
    public boolean nGorTb;
    public boolean nGolTb;
    public boolean showBrowserFab;
    public boolean swapFabsHome;
    public boolean hsbblpa;
    public boolean dontSelUrlAbc;
    public int bmItemWidth;
    public int esabi;
    public boolean switchOffWifiAllDownloadsFinish;
    public boolean switchOffWifiAllDownloadsFinishOnly;
    public boolean useHostsToBlockWebsite;
    public boolean cifUrls;
    public boolean excludeBookmarkSearchSug;
    public boolean alwaysRetryDownload;
    public boolean bottomAddressBar;
    public int idmPrefAdfa;
    public boolean enableLrGesAbSwTabs;
    public boolean enableSecureIncognitoMode;
    public boolean hideDnLockSc;
    public int idmpAppVersion;
    public boolean checkForTor;
    public boolean checkForI2P;
    public boolean seedFinishedTorrent;
    public boolean downloadProgressBottom;
    public boolean moveFilesDownloadFinish;
    public boolean moveFilesDownloadFinishNonTorrent;
    public boolean moveFilesDownloadFinishTorrent;
    public boolean scheduleNewLinks;
    public boolean crcd;
    public boolean stupm;
    public boolean sctnb;
    public boolean scrn;
    public int bsbm;
    public boolean htsm;
    public boolean hdssmsg;
    public String sqOptu;
    public String sgOptu;
    public String ihpn;
    public boolean wbsbe;
    public boolean sptcl;
    public boolean rtbldbab;
    public int tumnoc;
    public boolean uomlpab;
    public boolean ddmpd;
    public boolean etrbtd;
    public boolean eodpus;
    public boolean ddasetm;
    public boolean ufdfpd;
    public int searchInc;
    public int rvImgSrchInc;
    public int apsAdDepth;
    public int apsBfAdDepth;
    public int apsFsAdDepth;
    public int apsFetchIntervalMs;
    public int apsRefreshIntervalMs;
    public boolean pvOA;
    public int aOEApp;
    public boolean sdebdl;
    public boolean sdcwtn;
    public boolean dsidpniso;
    public boolean sdrwiic;
    public boolean ksowiu;
    public int bmhpct;
    public boolean sdusbps;
    public boolean dcmfnongr;
    public boolean sdedio;
    public boolean pdit1dmplus;
    public int adConsentChoice;
    public int adConsentZone;
    public boolean ufnrfsfid;
    public boolean usstdmtf;
    public String ptjeid;
    public String tdumpat;
    public String vpnprname;
    public String ddosCtr;
    public String ddosCpr;
    public boolean dstodb;
    public boolean pjstoap;
    public long abfAutoDownloadLastRun;
    public int abfuiui;
    public boolean abfums;
    public int dtamsi;
    public boolean uwtaffsp;
    public boolean arfsdfeasd;
    public boolean mtdfafd;
    public String sspkgn;
    public boolean bncce;
    public String dbfsns;
    public boolean enablePopups;
    public boolean showFoldersFirst;
    public boolean cabsShownN;
    public boolean idmPrefProxyDisableWebrtc;
    public boolean idmPrefAutoRestartNonResumableLinks;
    public boolean idmPrefShowPersistentNotification;
    public boolean deleteLinksAfterDaysOnlyFinished;
    public boolean animationsDisabled;
    public boolean capturelogcatOnCrash;
    public int search;
    public boolean cbColormode;
    public boolean nGORTb;
    public boolean nGOLTb;
    public boolean idmPrefShowBrowserFab;
    public boolean idmPrefSwapFabsHome;
    public boolean dataUsageForEntireDevice;
    public boolean cifurls;
    public int adfaValue;
    public boolean idmPrefDownloadProgressBottom;
    public boolean idmPrefMoveFilesDownloadFinish;
    public boolean idmPrefMoveFilesDownloadFinishNonTorrent;
    public boolean idmPrefScheduleNewLinks;
    public String sqoptu;
    public String sgoptu;
    public boolean idmPrefHideBoMessage;
    public int apsFetchIntMs;
    public int apsRefreshIntMs;
    public String ddosctr;
    public String ddoscpr;
    public String ssPkgn;
    /**
     * load fills these from AppUtils.toSpeedLimit. loadSettings fills speedLimit and upSpeedLimit
     * instead.
     */
    public int downloadSpeedLimit;
    public int uploadSpeedLimit;
    public int downloadProgressHeight;
    public final Set<String> snifferFileExtensions = new LinkedHashSet<>();
    public final Set<String> snifferContentTypes = new LinkedHashSet<>();
    public final Set<String> grabberCustomTypes = new LinkedHashSet<>();
    /**
     * Clamped to 0..100 by load, while loadSettings clamps nGORP and nGOLP.
     */
    public int nGorP;
    public int nGolP;
    /**
     * True when "idm_pref_adfa" is missing from the store.
     */
    public boolean adfaUnset;
    public int hostsAutoDownloadPeriod;
    public Map<String, Integer> customDarkColors = new HashMap<>();
    public Map<String, Integer> customLightColors = new HashMap<>();
    public boolean yjaid;
    /**
     * Lower bound for getFabWidth. A value of 0 or less makes getFabWidth return it unchanged.
     */
    public int minFabWidth;
    /**
     * Codes 0 and 1 to 3 each decide whether a button is counted in getFabWidth.
     */
    public List<Integer> fabCodes = new java.util.ArrayList<>();
    public int fabVerticalPosition;
    public int fabSide;
    public int fabOffsetX;
    public int fabOffsetY;
    public int speedLimit;
    public int upSpeedLimit;
    public final Set<String> snFileExt = new LinkedHashSet<>();
    public final Set<String> snContentType = new LinkedHashSet<>();
    public int nGORP;
    public int nGOLP;
    public Map<String, Integer> themeCustomDarkColors;
    public Map<String, Integer> themeCustomLightColors;
    public boolean textWrap;
    /**
     * Read by isRetryEnabled, where 3 disables both variants and 2 or 1 disables one.
     */
    public int state;
    public boolean videoPopup;
    public boolean autoCloseTabs;
    public boolean proxyForDownloads;
    public boolean proxyForBrowsing;
    public boolean detectMedia;
    public boolean floatingButton;
    public boolean adsBlockedDefault;
    public String mediaUrl;
    public boolean receiverOn;
    public boolean askFolder;
    public boolean closeOnDownload;
    public boolean mergeAudio;
    public boolean sniffAll;
    public boolean skipDuplicates;

    // ---- loading: from the settings store ----

    /** Loads every setting from the app's settings store. */
    public void initDefaults(Context context) {
        // Uses the store from DbUtils2.getSettings, so stored preferences override the declared
        // defaults.
        load(context, DbUtils2.getSettings(context));
        // Set only after load returns, so isInitialized stays false if loading throws.
        initialized = true;
    }

    public void loadDefaults(Context context) {
        // Same as initDefaults: a full reload from the store followed by initialized = true.
        initDefaults(context);
    }

    public void loadSettings(Context context, ParamMap params) {
        // The context is not used; only theme and language reach the fields, through applyParams
        // and loadExtras.
        applyParams(params);
    }

    /** The settings every later read may override: theme and language. */
    public void readBaseSettings(PreferenceStore2<?, ?> prefs) {
        // An unparsable theme gives 0, and a missing language gives "en".
        theme = DbUtils2.parseInt(prefs.getString("idm_pref_theme", "0"), 0);
        language = prefs.getString("idm_pref_language", "en");
    }

    /** Applies settings given as a map (imported or sent by the server) to the fields they name. */
    public void applyParams(ParamMap params) {
        loadExtras(params);
    }

    /** The theme and language of a parameter map. */
    public void loadExtras(ParamMap params) {
        // Only keys present in the map change a field. An unparsable theme keeps the current
        // theme, because it is passed as the fallback.
        if (params.hasKey("idm_pref_theme")) {
            theme = DbUtils2.parseInt(params.getString("idm_pref_theme"), theme);
        }
        if (params.hasKey("idm_pref_language")) {
            language = params.getString("idm_pref_language");
        }
    }

    /** The night mode the theme setting asks for (1 dark, 2 the system's, else light). */
    public int currentState() {
        // Theme 0, or any value other than 1 and 2, maps to MODE_NIGHT_NO.
        return theme == 1 ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                : theme == 2 ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
    }

    public void applyState(int nightMode) {
        // AppCompatDelegate.setDefaultNightMode applies to the whole process, so activities
        // created afterwards use the new mode.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    public boolean defaultInvertColors() {
        // Fixed false; the invertColors fallback in both loaders comes from here.
        return false;
    }

    public boolean isInvertColorsDefault() {
        return defaultInvertColors();
    }

    /** Whether the user saved any user scripts. */
    public boolean hasUserScripts() {
        // Reads the "user_scripts" preference on each call; any non-empty text counts as having
        // scripts.
        return !DbUtils2.isEmpty(DbUtils2.getSettings(DbUtils2.getAppContext()).getString("user_scripts", ""));
    }

    /** The colour used when no colour is set: the theme's text colour. */
    public Integer getFallbackColor(Integer preferred) {
        // A preferred colour wins, so getColor39 with a non-null w reaches the theme lookup only
        // as an unused argument.
        if (preferred != null) {
            return preferred;
        }
        Context c = DbUtils2.getAppContext();
        // Without an app context the result is null, and callers then get no colour.
        return c == null ? null : DbUtils2.getTextColor(c);
    }

    public Integer resolveAccentColor(Integer fallback) {
        // The settings store's accent colour wins, and fallback is used only when that is null.
        Integer c = DbUtils2.getSettings(DbUtils2.getAppContext()).getAccentColor();
        return c != null ? c : fallback;
    }

    public Integer resolveTextColor(Integer fallback) {
        Integer c = DbUtils2.getSettings(DbUtils2.getAppContext()).getTextColor();
        return c != null ? c : fallback;
    }

    /** The app chosen to open files of a type ("pkg" or "pkg`~>activity"), else the default. */
    public String getAppPackage(int fileType, String defaultPackage) {
        // The key is "app_package_" plus the type number, for example "app_package_4". An empty
        // stored value also falls back to defaultPackage.
        String p = DbUtils2.getSettings(DbUtils2.getAppContext()).getString("app_package_" + fileType, null);
        return DbUtils2.isEmpty(p) ? defaultPackage : p;
    }

    public String[] defaultTrackers;

    /** Trackers added to each torrent, one per line. */
    public void setDefaultTrackers(String trackers) {
        // Replaces the tracker array each time with whatever DbUtils2.parseTrackers returns for
        // the text.
        defaultTrackers = DbUtils2.parseTrackers(trackers);
    }

    /** Comma-separated numbers as a set. */
    public Set<Integer> parseIntSet(String text) {
        // The LinkedHashSet keeps the parse order and drops duplicates: "3,1,3" gives {3, 1}.
        return new java.util.LinkedHashSet<>(DbUtils2.parseIntList(text));
    }

    /** A colour text ("#AARRGGBB"), else the default. */
    public int parseColor(String text, int defaultColor) {
        try {
            // Trims before parsing, so " #FF000000 " works. Null text throws NullPointerException,
            // which the Exception catch turns into the default.
            return android.graphics.Color.parseColor(text.trim());
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /** The proxy the loaded fields describe. */
    public ProxyInfo createProxyInfo() {
        // proxyType 2 gives SOCKS4, 3 gives SOCKS5, and 0, 1 or any other value gives HTTP.
        ProxyInfo.Type type = proxyType == 2 ? ProxyInfo.Type.SOCKS4 : proxyType == 3 ? ProxyInfo.Type.SOCKS5 : ProxyInfo.Type.HTTP;
        // The proxy carries proxyEnabled as its on/off state together with the host, port, user
        // and decoded password read by the loaders.
        return new ProxyInfo(proxyEnabled, type, proxyHost, proxyPort, proxyUser, proxyPass);
    }

    public String[] blockList;
    /**
     * Set by loadSettings, which switches it on and stores it on a fresh install; load fills
     * initAppTutorial instead.
     */
    public boolean initAppTut;
}
