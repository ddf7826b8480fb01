package app.download;

import android.text.TextUtils;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Holds the browser settings, the per-site overrides and the setters that save them.
public class BrowserSettings {
    public long syncTimestamp;
    public int displayMode;
    public boolean syncEnabled;
    /**
     * Read as a pair of flags: 1 satisfies only isPolicyOneOrThree, 2 only isPolicyTwoOrThree, and
     * 3 both.
     */
    public int policy;
    public boolean popupsBlocked;
    public boolean incognito;
    public boolean trackingEnabled;
    public boolean mixedAllowed;
    public boolean legacyMode;
    public boolean injectAlways;
    public boolean autoRotate;
    public boolean keepScreenOn;
    public String jsCode;
    public String urlPattern;
    public String lastUrl;
    public PageInfo pageInfo;
    public String cookieDomain;
    public String pageTitle;
    public DownloadType downloadType;
    public boolean forceDesktop = false;
    public boolean requestDesktop = false;
    public boolean formsSaved = true;
    public boolean mediaAllowed = false;
    public boolean keepSession = true;
    public boolean scriptsAllowed = true;
    public boolean cookiesBlockedDefault = false;
    public boolean showTabs = true;
    public boolean compressionOn = false;
    public String currentUrl = "";
    public String baseUrl = "";
    public boolean hideUrls = false;
    /**
     * Both maps are replaced in content by setDomainLimits. Keys are the domain text exactly as
     * given.
     */
    public Map<String, Integer> domainLimitsA = new HashMap<>();
    public Map<String, Integer> domainLimitsB = new HashMap<>();
    public boolean swipeNav = false;
    public boolean spellCheck = false;
    public boolean cacheEnabled = false;
    public boolean clearOnExit = false;
    public boolean trackingBlocked = false;
    public boolean userScriptsEnabled = false;
    public boolean keepAlive = true;
    public boolean pinTabs = false;
    public boolean showDownloads = false;
    public boolean pinPasswordOff = false;
    public boolean safeSearch = false;
    public boolean dnt = false;
    public boolean ffmpegTsConvert = true;
    public boolean javascriptEnabled = true;
    public boolean popupsAllowedDefault = false;
    public boolean allowCookies = true;
    public int fontSize = 0;
    public boolean sameOrigin = false;
    public boolean dnsPrefetch = false;
    public boolean hardwareAccel = false;
    public boolean mediaAutoplayDefault = false;
    public boolean persistDesktopMode = false;
    public boolean autoFill = false;
    public boolean showLoginTab = false;
    public boolean bookmarksSync = false;
    public int sortOrder = 0;
    public int viewMode = 0;
    public int themeIndex = 0;
    public boolean autoSync = false;
    public boolean ftpEnabled = false;
    public boolean cacheImages = false;
    public boolean reportErrors = true;
    public boolean nightMode = false;
    public boolean backgroundPlay = false;
    public boolean restoreTabs = true;
    public boolean fullscreen = false;
    public boolean textReflow = false;
    public boolean showZoomControls = true;
    public int zoomLevel = 0;
    public boolean darkWebPages = false;
    public boolean loadImages = true;
    public boolean blockThirdPartyCookies = false;
    public boolean geolocationEnabled = true;
    public int userAgentIndex = -1;
    public boolean useCustomUserAgent = false;
    public String consumerKey = "YOUR_CONSUMER_KEY";
    public String packageName = "com.duckduckgo.mobile.android";
    public boolean showStatusBar = true;
    public boolean vibrateOnFinish = false;
    public boolean notifyOnFinish = true;
    public int bufferSize = 128;
    public boolean wifiOnly = false;
    public boolean jsBlockedDefault = false;
    public boolean legacyOn = true;
    public boolean resumeOnStart = false;
    public boolean autoResume = false;
    public boolean showNotification = true;
    public boolean locationBarBottom = false;
    public boolean confirmExit = true;
    public int connections = 1;
    public int textSize = 22;
    public int maxParallel = 10;
    public int maxDownloads = 3;
    public int retryDelayMillis = 2000;
    public int connectTimeoutMillis = 20000;
    public boolean autoStart = true;
    public int downloadLimit = -1;
    public boolean showSuggestions = true;
    /**
     * The default -1 is the same value getSiteMode treats as "no site override". The secondary
     * defaults below start at 0 instead.
     */
    public int siteMode = -1;
    public int siteTextSize = -1;
    public int siteZoom = -1;
    public int siteModeSecondary = 0;
    public int siteTextSizeSecondary = 0;
    public int siteZoomSecondary = 0;
    public boolean locationAllowedDefault = false;
    public boolean quickDownload = false;
    public boolean askBeforeDownload = false;
    public boolean showDownloadButton = true;
    public String blockedAdNetworks = "applovin,bidmachine";

    public boolean isShowStatusBar() {
        return showStatusBar;
    }

    /**
     * The field changes at once. The preference is written only when commit is true, so
     * commit=false affects only the current in-memory settings.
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

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Returns null when nothing is stored or when anything in reading or parsing throws. Callers
     * must handle null.
     */
    public RemoteConfig getRemoteConfig() {
        try {
            String json = DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wdusgo");
            if (!TextUtils.isEmpty(json)) {
                RemoteConfig config = JsonHelper.getInstance().fromJson(json, RemoteConfig.class);
                // The extra value comes from a separate preference and is attached after parsing.
                // It is not part of the stored JSON.
                config.setExtra(DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wdusgd"));
                return config;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // Per-site overrides: 1 forces on, 0 forces off, anything else falls back to the global default.
    public boolean isPopupsAllowed(String url, boolean isCookie) {
        // The per-site record is consulted only when this flag is true. Otherwise the global
        // default answers directly.
        if (isCookie) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(url);
            if (info != null) {
                if (info.ۦۗۤ() == 1) {
                    return true;
                } else if (info.ۦۗۤ() == 0) {
                    return false;
                }
            }
        }
        return popupsAllowedDefault;
    }

    /**
     * Same contract as getRemoteConfig, but it reads its own pair of keys. The two configs are
     * loaded independently.
     */
    public RemoteConfig getSecondaryRemoteConfig() {
        try {
            String json = DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wmdusgo");
            if (!TextUtils.isEmpty(json)) {
                RemoteConfig config = JsonHelper.getInstance().fromJson(json, RemoteConfig.class);
                config.setExtra(DownloadUtils.getPreferences(DownloadUtils.getAppContext()).getString("wmdusgd"));
                return config;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the boolean overrides, here -1 from the site record means "no override" and falls
     * through to the global value. Any other value, including 0, wins.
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
     * Once a site record exists, its value is returned as is, even -1. The global zoom is used
     * only when the check is skipped or no record is found.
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
     * Reports 0 while sync is disabled, whatever timestamp is stored.
     */
    public long getSyncTimestamp() {
        return syncEnabled ? syncTimestamp : 0L;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * As with getSiteZoom, an existing site record always decides the value. The globals apply
     * only without a record or when checkSite is false.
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

    public int getFontSize() {
        return fontSize;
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
     * Same tri-state rule as isPopupsAllowed: 1 forces on, 0 forces off, and anything else uses
     * mediaAutoplayDefault.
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

    public boolean isTrackingEnabled() {
        return trackingEnabled;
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
     * Persists the field after assigning it, so the stored value always equals the argument.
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

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isShowDownloads() {
        return showDownloads;
    }

    public boolean isSameSiteUrl() {
        if (DownloadUtils.isSystemPage(DownloadUtils.getAppContext(), currentUrl)) return false;
        if ((DownloadUtils.isEmpty(currentUrl) || DownloadUtils.isEmpty(baseUrl))) {
            return false;
        }
        boolean sameSite = false;
        if (currentUrl.equals(baseUrl)) {
            sameSite = true;
        } else {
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
     * 3 counts for both this check and isPolicyTwoOrThree.
     */
    public boolean isPolicyOneOrThree() {
        return policy == 1 || policy == 3;
    }

    /**
     * Same tri-state rule: an explicit 1 or 0 in the site record overrides locationAllowedDefault.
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
     * Same tri-state rule: an explicit 1 or 0 in the site record overrides cookiesBlockedDefault.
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
     * Rebuilds one of the two maps from text such as "a.com:2,b.net:5", giving {a.com=2, b.net=5}.
     * The map is emptied first, so null or empty input leaves it empty rather than keeping old
     * limits. The map is created if it is null, so it is never left null.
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
                                // Entries with no colon or more than one, such as "a.com" or
                                // "a:b:c", are skipped. So is "a.com:", because split drops the
                                // trailing empty part. Spaces are not trimmed, so " b.net:5"
                                // stores the key " b.net".
                                String[] domainLimitArr = domainLimit.split(":");
                                if (domainLimitArr.length == 2) {
                                    try {
                                        // An entry whose number fails to parse is dropped on its
                                        // own, and the rest still load. A repeated domain keeps
                                        // the last value, because put overwrites the earlier one.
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

    public boolean isClearOnExit() {
        return clearOnExit;
    }

    /**
     * All three conditions are needed. force only stands in for injectAlways; it never bypasses
     * userScriptsEnabled or the presence of scripts.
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

    /**
     * Same tri-state rule: an explicit 1 or 0 in the site record overrides jsBlockedDefault.
     */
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
        return isCookieAllowedFor ? state != 2 : state != 1;
    }

    public boolean isReaderMode() {
        return readerMode;
    }

    public boolean isVideoPopup() {
        return videoPopup;
    }

    /**
     * Returns this so calls can be chained. The new value feeds isSameSiteUrl directly.
     */
    public BrowserSettings setCurrentUrl(String url) {
        this.currentUrl = url;
        return this;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isAutoCloseTabs() {
        return autoCloseTabs;
    }

    /**
     * Without proxyEnabled and a non-empty host, no proxy is used for either purpose, whatever the
     * per-purpose flags say.
     */
    public boolean useProxy(boolean forDownloads) {
        boolean hasProxy = proxyEnabled && !TextUtils.isEmpty(proxyHost);
        if (!hasProxy) {
            return false;
        }
        return forDownloads ? proxyForDownloads : proxyForBrowsing;
    }

    public void setLegacyOn(boolean legacyOn, boolean commit) {
        this.legacyOn = legacyOn;
        if (commit) {
            DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putBoolean("etrbtd", legacyOn);
        }
    }

    /**
     * Not persisted here; only the in-memory value changes.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isResumeOnStart() {
        return resumeOnStart;
    }

    /**
     * With commit=false, the choice is lost when the settings are reloaded from preferences.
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

    /**
     * Not persisted here; only the in-memory value changes.
     */
    public void setMediaAllowed(boolean mediaAllowed) {
        this.mediaAllowed = mediaAllowed;
    }

    public boolean isLegacyOn() {
        return legacyOn;
    }

    /**
     * Same tri-state rule: an explicit 1 or 0 in the site record overrides adsBlockedDefault.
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
     * True only when baseUrl and mediaUrl are both non-empty and receiverOn is false.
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
     * Only an explicit 0 in the site record disables a site. No record, any other value, or
     * checkSite false all return true.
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
     * The types set is kept by reference, so later changes to the caller's set show up here. The
     * custom types are copied into the existing set instead.
     */
    public void setGrabberTypes(Set<String> types, Set<String> customTypes, boolean commit) {
        grabberTypes = types;
        grabberCustomTypes.clear();
        grabberCustomTypes.addAll(customTypes);
        if (commit) {
            int size = grabberTypes.size();
            String customValue = "";
            if (size == 0) {
                // An empty set is saved as "" rather than being left unchanged. This makes a
                // cleared selection persist.
                DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putString("grabber_types", "");
            } else {
                // Values are joined with commas in the set's iteration order, so the saved order
                // can differ between runs for unordered sets.
                DownloadUtils.getPreferences(DownloadUtils.getAppContext()).putString("grabber_types", TextUtils.join(",", grabberTypes));
            }
            AppPreferences preferences;
            if (grabberCustomTypes.size() == 0) {
                preferences = DownloadUtils.getPreferences(DownloadUtils.getAppContext());
            } else {
                preferences = DownloadUtils.getPreferences(DownloadUtils.getAppContext());
                customValue = TextUtils.join(",", grabberCustomTypes);
            }
            // Written in both branches, with "" when there are no custom types, so a stale custom
            // list never survives a commit.
            preferences.putString("grabber_custom_types", customValue);
        }
    }
}
