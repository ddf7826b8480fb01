package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Settings holder. Per-site lookups use DbUtils2.getWebsiteSettings only when the siteSpecific
 * flag is set; a site value of 1 or 0 overrides the global field, and any other value or a missing
 * site falls back to it.
 */
public class BrowserSettings {

    public String homePage;
    // Colour mode: 2 reads lightColors, 3 reads darkColors
    public int colorMode;
    public int textZoom;
    public boolean loadImages;
    public int fontSize;
    public boolean blockAds;
    public boolean doNotTrack;
    public boolean saveFormData;
    public boolean savePasswords;
    public boolean clearCacheOnExit;
    public String userAgent;
    public String searchEngine;
    public String downloadPath;
    public boolean wideViewport;
    public boolean overviewMode;
    public String language;
    public boolean textReflow;
    public long lastUpdateTime;
    public long lastSyncTime;
    public boolean swipeNavigation;
    public int toolbarPosition;
    public boolean volumeKeyScroll;
    public String customCss;
    public String customScript;
    public int tabLimit;
    public int cacheSize;
    public int screenOrientation;
    public String proxyAddress;
    public int proxyPort;
    public boolean useProxy;
    public boolean forceZoom;
    public boolean clearOnExit;
    public BrowserProfile profile;
    public int gestureMode;
    public String startPage;
    public int historyDays;
    public int sortOrder;
    public int historyLimit;
    public Integer[] colorPresets;

    public FilterSettings filterSettings;
    /**
     * Kept in step with filterSettings by setFilterSettings; empty string when filterSettings is
     * null.
     */
    public String filterSettingsJson; // serialized form of filterSettings

    public Set<Integer> enabledTabs;
    public Set<Integer> visibleTabs;

    public boolean fullScreen = false;

    // Stored upper-case
    public Set<String> blockedDomains = new HashSet<>();

    public boolean allowLocation = false;

    public boolean showToolbar = true;

    public boolean autoplayMedia = true;

    public boolean nightMode = false;

    // History & Session
    public boolean saveHistory = false;
    public boolean rememberTabs = true;
    public boolean restoreSession = true;
    public boolean showBookmarks = true;

    public boolean incognitoByDefault = false;
    public boolean tabPreview = false;

    public boolean showTitleBar = true;
    public boolean hideStatusBar = false;
    public boolean pinchZoom = false;

    public boolean crashReport = false;

    public boolean safeSearch = false;

    public boolean vibrate = false;

    public String sessionTitle = "";
    public String sessionUrl = "";
    public String sessionNote = "";

    public int retryCount = 0;
    public int retryDelay = 0;

    public boolean fullScreenLegacy = false;
    public boolean useDarkTheme = false;

    // Colour maps keyed by "color_<id>"
    public Map<String, Integer> darkColors = new HashMap<>();
    public Map<String, Integer> lightColors = new HashMap<>();

    public boolean autoDownload = false;
    public int downloadThreads = 0;

    public int launcherMode = 0;

    public boolean sendCrashReports = false;
    public boolean allowWebsiteByDefault = true;
    public boolean confirmDelete = true;
    public boolean cookiesAllowedDefault = false;

    public boolean showCookieWarning = false;
    public boolean keepTabsOpen = true;
    public boolean showSearchBar = false;
    public boolean showNotifications = false;
    public boolean popupsAllowedDefault = false;
    public boolean tabsOnTop = false;
    public boolean showAddressBar = false;

    public boolean offlineMode = false;
    public boolean showProgress = true;

    /**
     * Final and insertion-ordered, so joinSelectedTags lists tags in the order they were added,
     * and callers holding the set see later changes.
     */
    public final Set<String> selectedTags = new LinkedHashSet<>();
    public boolean selectedTagsOnly = false;
    public boolean javascriptDefault = false;

    public int columnCount = 1;
    public int pageSpacing = 0;
    public boolean showTabBar = false;
    public int retryLimit = 0;
    public boolean showDownloadsTab = false;
    public boolean showRecentTabs = true;
    public boolean notifyOnComplete = true;
    public boolean highlightLinks = false;
    public boolean resumeEnabled = true;
    public boolean trustedDefault = false;
    public int tabCount = 0;
    public boolean desktopModeDefault = false;

    /**
     * A null result means no tags. Site value 2 returns the site's own set, 1 returns selectedTags
     * even when selectedTagsOnly is set, and 0 returns null. The returned selectedTags is the
     * field itself, so changing it changes these settings.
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
     * An empty set yields an empty string.
     */
    public String joinSelectedTags() {
        return TextUtils.join(" ", selectedTags);
    }

    /**
     * Site value 1 forces on and 0 forces off; anything else, or siteSpecific false, uses
     * javascriptDefault.
     */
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
     * Matches the whole upper-cased URL against blockedDomains, so entries must be stored
     * upper-case and in the same full form.
     */
    public boolean isDomainBlocked(String url) {
        try {
            // Internal URLs are never reported as blocked
            if (DbUtils2.isInternalUrl(url)) return false;
            if (blockedDomains == null || blockedDomains.size() == 0) return false;
            return blockedDomains.contains(url.toUpperCase());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Clears six preference keys. wdusgo and wdusgd are the two keys saveSession writes, so this
     * also discards a saved session.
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
     * The field is always updated. The value is written to "br_his_limit" only when b is true;
     * otherwise it lasts only as long as this object.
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
     * Only site values 0 and 1 count as an override. The flag is only ever set to true here, never
     * cleared, so the caller must pass it in false. A null flag is allowed.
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
     * A null set means every tab is visible, while an empty set means none is.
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
     * Same decision as getPermissionOverride without reporting whether the site overrode it.
     */
    public boolean isPermittedWebsite(String url, boolean b) {
        boolean permitted = getPermissionOverride(url, b, null);
        return permitted;
    }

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
     * Unlike the other per-site checks there is no global default. Only site value 1 gives true,
     * so siteSpecific false always gives false.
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
     * Persisted to "br_his_sort" only when b is true.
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
     * Persisted to "add_browser_launcher" only when b is true.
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

    @SuppressLint("NewApi")
    public void saveSession(BrowserSession session, BrowserSession.SaveMode mode) {
        if (mode == BrowserSession.SaveMode.SESSION_SETTING || mode == BrowserSession.SaveMode.BOTH) {
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putString("wdusgo", JsonHelper.getInstance().toJson(session));
        }
        if (mode == BrowserSession.SaveMode.SESSION_DATA || mode == BrowserSession.SaveMode.BOTH) {
            DbUtils2.getPrefs(DbUtils2.getAppContext())
                    .putString("wdusgd", session.toDataString());
        }
    }

    /**
     * The JSON is rebuilt before persisting, so the stored "abfs" value always matches
     * filterSettings. Passing null stores an empty string.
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
        // colorMode values other than 2 or 3 read no map and go straight to the default. A null
        // map throws inside the try and also falls to the default.
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_3");
            else if (mode == 3) raw = darkColors.get("color_3");
        } catch (Throwable t) { raw = null; }
        int color;
        if (raw != null) {
            color = raw;
        } else {
            // Null only when the map has no entry and no default was given; no alpha is added in
            // that case.
            if (defaultColor == null) return raw;
            color = defaultColor;
        }
        // Always returned fully opaque
        return color | 0xFF000000;
    }

    public Integer getColor3() {
        return resolveColor3(null);
    }

    public Integer resolveColor4(Integer defaultColor) {
        Integer raw = null;
        try {
            int mode = colorMode;
            if (mode == 2) raw = lightColors.get("color_4");
            else if (mode == 3) raw = darkColors.get("color_4");
        } catch (Throwable t) { raw = null; }
        // Unlike resolveColor3, the stored value is returned as is, alpha included.
        if (raw != null) return raw;
        return defaultColor;
    }

    public Integer getColor4() {
        return resolveColor4(null);
    }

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
        // The fallback passes through resolveColor3, so it is forced opaque, while a stored
        // color_40 keeps its own alpha.
        return resolveColor40(resolveColor3(null));
    }

    // color_40 inside a ThemedLayout; color_3 under the activity's content view
    public Integer resolveColorForParent(Context context, ViewParent parent) {
        // Without a color_40 entry, or with no parent, the walk is skipped and color_3 is used.
        Integer color = resolveColor40(null);
        if (color != null && parent != null) {
            // The nearest match wins. A ThemedLayout below the content view gives color_40, but
            // reaching the content view first gives color_3.
            for (; parent != null; parent = parent.getParent()) {
                if (parent instanceof ThemedLayout) {
                    return color;
                }
                if (parent instanceof View && ((View) parent).getId() == android.R.id.content) {
                    return getColor3();
                }
            }
            // The top of the hierarchy was reached with neither a ThemedLayout nor the content
            // view, for example a detached view, so color_40 is kept.
            return color;
        }
        return getColor3();
    }

    public Integer getAccentColor() {
        return resolveAccentColor(null);
    }

    public Integer getTextColor() {
        return resolveTextColor(null);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * A null set enables every tab, while an empty set enables none.
     */
    public boolean isTabEnabled(int tabIndex) {
        if (enabledTabs == null) return true;
        return enabledTabs.contains(tabIndex);
    }
}
