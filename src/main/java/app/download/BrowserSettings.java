package app.download;

import android.content.Context;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowserSettings {

	public enum SuggestionEngine {
		SUGGESTION_GOOGLE, SUGGESTION_DUCK, SUGGESTION_BAIDU, SUGGESTION_YAHOO, SUGGESTION_YAHOO_JAPAN, SUGGESTION_AOL, SUGGESTION_BRAVE, SUGGESTION_NONE
	}

	public boolean lowPowerMode;
	public long lastUpdateTime;
	public long lastSyncTime;
	public boolean adsEnabled;
	public int threadCount;
	public boolean sandboxEnabled;
	public boolean smoothScroll;
	public boolean smartSearchEnabled;
	public String startPage;
	public int fontSize;
	public int maxConnections;
	public boolean keyboardSupport;
	public int maxRetries;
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
	public int lastTabIndex;
	public int maxPages;
	public String proxyHost;
	public int historyLimit;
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
	public int retryCount;
	public int bufferSize;
	public int cookieCount;
	public int startupMode;
	public List<Integer> pendingIds;
	public int sortOrder;
	public int downloadThreads;
	public int proxyType;
	public int zoomStep;
	public boolean usePrefetch;
	public boolean proxyRequired;
	public int suggestionEngineId;
	public boolean darkMode;
	public boolean forceDarkTheme;
	public boolean multiWindow;
	public String[] extraHeaders;
	public boolean logsEnabled;
	public boolean showSearch;
	public String cacheDirectory;
	public String cookiePolicy;
	public String userAgentOverride;
	public String downloadFolder;
	public String filterPattern;
	public String referrer;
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
	/**
	 * The defaults from here down apply until initDefaults or a setter replaces them.
	 */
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
	 * clearLimits checks these maps for null before clearing, so code that reassigns them may set
	 * them to null.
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
	 * These sets are final, so the reference never changes and callers that hold it see later
	 * additions. LinkedHashSet iterates in insertion order and keeps one copy of each equal
	 * string.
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
	public String downloadAddrPattern = "\"downloadAddr\" *: *\"(https?:[^\"]*?)\"";
	public String customChallengePattern = null;
	/**
	 * Anchored to the whole title. The three dots are regex wildcards, so any three characters
	 * after "moment" match.
	 */
	public String challengeTitlePattern = "^just a moment...$";
	/**
	 * Matches if either phrase appears anywhere in the body. The trailing space in "ddos
	 * protection by " is part of the pattern.
	 */
	public String challengeBodyPattern = "(ddos protection by )|(needs to review the security of your connection before)";
	public boolean httpFailMode = false;
	public boolean pauseMode = false;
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
	 * Field initializers in the declarations run before this body, so initDefaults can overwrite
	 * any of those defaults. Fields declared without an initializer start at 0, false or null.
	 */
	public BrowserSettings(Context context) {
		initDefaults(context);
	}

	public int getTileActionCode() {
		return tileActionCode;
	}

	// A per-site setting (1 = on, 0 = off) overrides the global value.
	public boolean isWebsitePermitted(String url, boolean approve) {
		// With approve false, the per-site lookup is skipped and the global flag is returned. A
		// missing row or any stored value other than 0 or 1 also falls through to the global flag.
		if (approve) {
			final WebsiteSettingsInfo webSieInf = DbUtils2.getWebsiteSettings(url);
			if (webSieInf != null) {
				if (webSieInf.ۦۘۢ() == 1)
					return true;
				else if (webSieInf.ۦۘۢ() == 0) {
					return false;
				}
			}
		}
		return websitePermitted;
	}

	/**
	 * Only the single ext passed in is written under "sn_file_ext", not the whole extensions set,
	 * so the stored value reflects the last call with isUserPref true.
	 */
	public void addExtension(String ext, boolean isUserPref) {
		DbUtils2.addValues(extensions, ext);

		if (isUserPref) {
			PreferenceStore2 preferenceStore2 = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore2.putString("sn_file_ext", ext);
		}
	}

	/**
	 * The pattern of the setters below: with isUserPref false only the field changes; with true
	 * the value is also written to preferences under the key shown.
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
	 * agentType is written after the assignment, so the stored value equals val.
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
		// Same rule as isWebsitePermitted. With approve false, or with no row or a value other
		// than 0 or 1, websiteTrusted decides.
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
		return websiteTrusted;
	}

	public void setUserAgentString(String userAgentString, boolean isUserPref) {
		this.userAgentString = userAgentString;
		if (isUserPref) {
			PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putString("userAgentString", this.userAgentString);
		}
	}

	/**
	 * This key name is what earlier stored values are read back by, so renaming it drops the saved
	 * choice.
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

	/**
	 * Persists the field after assignment, so the stored and in-memory values always match.
	 */
	public void setUseProxy(boolean useProxy, boolean isUserPref) {
		this.useProxy = useProxy;

		if (isUserPref) {
			final PreferenceStore2 preferenceStore2 = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore2.putBoolean("useProxy", this.useProxy);
		}
	}

	/**
	 * The parameter, not the field, is written; both hold the same value at that point.
	 */
	public void setUseOmlpab(boolean useOmlpab, boolean isUserPref) {
		this.useOmlpab = useOmlpab;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore2 = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore2.putBoolean("uomlpab", useOmlpab);
		}
	}

	/**
	 * Only the field changes here. Nothing is written to preferences, so the value lasts only as
	 * long as this object.
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * In-memory only, like setCacheEnabled.
	 */
	public void setBlockThirdParty(boolean blockThirdParty) {
		this.blockThirdParty = blockThirdParty;
	}

	public void setUseWebTaffsp(boolean useWebTaffsp, boolean isUserPref) {
		this.useWebTaffsp = useWebTaffsp;

		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putBoolean("uwtaffsp", this.useWebTaffsp);
		}
	}

	/**
	 * In-memory only, unlike setTextSize, which can also persist.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * mixFlags picks which set of four fields and preference keys is used: true for td_*, false
	 * for tl_*. The other set is left untouched.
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
			// Each key's prefix is chosen the same way as the fields above, so stored keys and
			// in-memory fields always refer to the same set.
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_name" : "tl_name", downloadName);
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_author" : "tl_author", downloadAuthor);
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_desc" : "tl_desc", downloadDesc);
			DbUtils2.getPreferences(DbUtils2.getAppContext()).putString(mixFlags ? "td_url" : "tl_url", downloadUrl);
		}
	}

	/**
	 * textSize starts at 100 until initDefaults or this setter changes it.
	 */
	public void setTextSize(int val, boolean isUserPref) {
		textSize = val;

		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putInt("text_size", this.textSize);
		}
	}

	/**
	 * The value is persisted under "abau_shown" only when isUserPref is true.
	 */
	public void setAbauShown(boolean val, boolean isUserPref) {
		abauShown = val;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putBoolean("abau_shown", val);
		}
	}

	/**
	 * When isUserPref is true, the new value is stored under "ufnrfsfid".
	 */
	public void setUseFileNameFromSite(boolean val, boolean isUserPref) {
		useFileNameFromSite = val;
		if (isUserPref) {
			final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
			preferenceStore.putBoolean("ufnrfsfid", useFileNameFromSite);
		}
	}

	/**
	 * Unlike the other setters, this one always persists, and it uses the caller's context rather
	 * than the application context.
	 */
	public void setUseHostsToBlock(Context context, boolean val) {
		useHostsToBlock = val;
		final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(context);
		preferenceStore.putBoolean("use_hosts_to_block_website", val);
	}

	// which: 3 = S, 4 = T, 5 = Q, anything else = P
	public void setTileAction(int which, int val, boolean isUserPref) {
		// The in-memory field is updated for every value of which. The break before putInt skips
		// only the preference write when isUserPref is false.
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
			// Every unlisted value, including 0, 1, 2 and negatives, writes tileActionP.
			default: {
				tileActionP = val;
				if (!isUserPref) break;
				final PreferenceStore2 preferenceStore = DbUtils2.getPreferences(DbUtils2.getAppContext());
				preferenceStore.putInt("tile_action_p", val);
				break;
			}
		}
	}

	public void clearLimits(boolean clearPrimary) {
		// Any Throwable is swallowed, so callers never see a failure. If clear() throws,
		// setDownloadInfo is never reached and the download info keeps its old values.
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
			// clearPrimary is passed as mixFlags, which links primary to td_* and secondary to
			// tl_*. isUserPref is true here, so the empty strings are also written to preferences.
			setDownloadInfo("", "", "", "", clearPrimary, true);
		} catch (Throwable e) {
		}
	}
}
