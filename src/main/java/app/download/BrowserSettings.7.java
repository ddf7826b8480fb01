package app.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Holds saved browsing options, search and suggestion settings, and the floating-button layout.
public class BrowserSettings {

    public Map<String, Integer> colorMap = new HashMap<String, Integer>();
    public Map<String, Integer> incognitoColorMap = new HashMap<String, Integer>();
    public String userAgent;
    public int textZoom;
    public int fontSize;
    public Integer getColor(Integer defaultColor) {
        try {
            Integer color = null;
            // colorMode 2 reads the incognito map and 3 reads the regular map. Any other mode, or
            // a missing key, gives defaultColor.
            if (colorMode == 2) color = incognitoColorMap.get("color_22");
            else if (colorMode == 3) color = colorMap.get("color_22");
            return color != null ? color : defaultColor;
        } catch (Throwable e) {
            return defaultColor;
        }
    }

    public Set<Integer> sectionCondition;
    /**
     * When save is true, the change is written to the preference store as well as the field.
     */
    public void setSectionCondition(Integer[] sectionCondition, boolean save) {
        // The array becomes an unordered set, so duplicates and order are lost.
        this.sectionCondition = sectionCondition == null ? null : new HashSet<Integer>(Arrays.asList(sectionCondition));
        if (save) {
            // A null set is stored as "", which parseIntegerSet reads back as an empty set, not
            // null.
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString("seactioncond", this.sectionCondition == null ? "" : TextUtils.join(",", this.sectionCondition));
        }
    }

    public String defaultSearchUrl;
    public String getSearchUrlOrDefault(String search) {
    	return DbUtils.getStringOrDefault(defaultSearchUrl, search);
    }

    public Set<Integer> smbPendingCodes;
    public void setSmbPendingCodes(Integer[] smbPendingCodes, boolean save) {
        this.smbPendingCodes = smbPendingCodes == null ? null : new HashSet<Integer>(Arrays.asList(smbPendingCodes));
        if (save) {
            // Same storage rule as the section condition: null is saved as "", which reloads as an
            // empty set.
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString("smbpndetc", this.smbPendingCodes == null ? "" : TextUtils.join(",", this.smbPendingCodes));
        }
    }

    // Parses a comma-separated list of integers; an empty string gives an empty set.
    public final Set<Integer> parseIntegerSet(String value) {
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
    public String secondaryUrl;

    public String getUrl(boolean incognito) {
        return incognito ? primaryUrl : secondaryUrl;
    }
    public String getDownloadFolder() {
        return downloadFolder;
    }
    public String getTempFolder() {
        return tempFolder;
    }
    public ProxyInfo getProxyInfo() {
        return proxyInfo;
    }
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
    public void setSearchUrl(String searchUrl, boolean incognito, boolean save) {
        if (incognito) {
            this.incognitoSearchUrl = searchUrl;
        } else {
            this.searchUrl = searchUrl;
        }
        if (save) {
            // Regular and incognito URLs are kept under separate keys.
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString(incognito ? "searchurl_inc" : "searchurl", searchUrl);
        }
    }
    public String searchUrl;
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
            // These checks stop the suffix from being added twice. A path already ending in
            // "/1DMP", a blank path, or a resolved folder is returned unchanged.
            if (folderResolved
                    || DbUtils.isBlank(this.rootPathIncognito)
                    || this.rootPathIncognito.endsWith("/1DMP")) {
                return this.rootPathIncognito;
            }
            // A bare storage root gets the download subfolder. For example, "/storage/emulated/0"
            // becomes "/storage/emulated/0/Download/1DMP", while "/sdcard/x" becomes
            // "/sdcard/x/1DMP".
            if (DbUtils.usesExternalStorage()
                    && (this.rootPathIncognito.equals("/storage/emulated/0")
                    || this.rootPathIncognito.equals(DbUtils.getStoragePath(DbUtils.getAppContext(), true)))) {
                return this.rootPathIncognito + "/Download/1DMP";
            }
            return this.rootPathIncognito + "/1DMP";
        }
        return rootPathIncognito;
    }

    public String getImageSearchUrl(boolean incognito) {
        int index = incognito ? incognitoSource : regularSource;
        // Only sources 1 to 5 have their own prefix; 0 and any other value fall to the default.
        // Each prefix expects the image URL appended directly.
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
    public void setMegaSid(String sid) {
        // The literal "E" is stored and broadcast as is. Every other value is encoded first, and
        // getDecodedSid reverses this with the same exception.
        megaSid = "E".equals(sid) ? sid : DbUtils.encodeSid(sid);
        // This always persists, with no save flag, and it happens before the broadcast, so a
        // failed send still leaves the new value stored.
        DbUtils.getPrefStore(DbUtils.getAppContext()).putString("mgside", megaSid);
        // Broadcast failures are swallowed so that setting the value never throws.
        try {
            Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.plus:ACTION_SET_MEGA_SID");
            intent.putExtra("extra_data", megaSid);
            DbUtils.getAppContext().sendBroadcast(intent);
        } catch (Throwable e) {
        }
    }
    public String megaSid;
    public String getDecodedSid() {
        return "E".equals(megaSid) ? megaSid : DbUtils.decodeSid(megaSid);
    }
    public boolean cabsShown = false;
    public void setCabsShown(boolean cabsShown, boolean save) {
        this.cabsShown = cabsShown;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("cabs_shown_n", cabsShown);
        }
    }

    public String scMenuStrip;
    public void setScMenuStrip(String scMenuStrip, boolean save) {
        this.scMenuStrip = scMenuStrip;
        if (save) {
            // An empty value removes the key instead of storing "".
            if (TextUtils.isEmpty(scMenuStrip)) {
                DbUtils.getPrefStore(DbUtils.getAppContext()).remove("sc_menu_strip");
            } else {
                DbUtils.getPrefStore(DbUtils.getAppContext()).putString("sc_menu_strip", scMenuStrip);
            }
        }
    }

    public String grabberFilterJson;
    public GrabberFilter grabberFilter;
    /**
     * Parsed once and cached. Later changes to grabberFilterJson are not seen while a cached
     * filter exists. An empty JSON string leaves it null, and the check repeats on every call.
     */
    public GrabberFilter getGrabberFilter() {
        if (grabberFilter == null) {
            grabberFilter = TextUtils.isEmpty(grabberFilterJson) ? null : JsonHelper.getInstance().fromJson(grabberFilterJson, GrabberFilter.class);
        }
        return grabberFilter;
    }

    public boolean incognitoFabShown = false;

    public boolean csmssShown = false;

    public enum SuggestionEngine {
        SUGGESTION_GOOGLE, SUGGESTION_DUCK, SUGGESTION_BAIDU, SUGGESTION_YAHOO, SUGGESTION_YAHOO_JAPAN,
        SUGGESTION_AOL, SUGGESTION_BRAVE, SUGGESTION_NONE
    }

    public SuggestionEngine suggestionEngine;
    public SuggestionEngine incognitoSuggestionEngine;
    public void setSuggestionEngine(SuggestionEngine engine, boolean incognito, boolean save) {
        if (incognito) {
            this.incognitoSuggestionEngine = engine;
        } else {
            this.suggestionEngine = engine;
        }
        if (save) {
            // The enum name is stored, not its ordinal, so renaming a constant makes saved values
            // unreadable. engine must be non-null when save is true.
            DbUtils.getPrefStore(DbUtils.getAppContext()).putString(incognito ? "suggestions_choice_inc" : "suggestions_choice", engine.name());
        }
    }

    public boolean notificationShown = false;

    public boolean showRating = false;
    public boolean hideToolbar = false;

    public boolean showSpeedLimit = true;
    /**
     * This reads the stored preference on every call and defaults to 100. It does not use
     * maxSpeed.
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
    public boolean showSearchBar = true;
    public int startPage = 0;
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
    public int colorMode;
    public Set<String> blockedHosts;
    public Set<String> getBlockedHosts() {
        return blockedHosts;
    }

    public boolean isImagesEnabledFor(String url, boolean allowSingleTime) {
        if (allowSingleTime) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(url);
            if (info != null) {
                // A per-site value of 1 forces images on and 0 forces them off; any other value, a
                // missing site entry, or allowSingleTime being false falls back to the global
                // imagesEnabled flag.
                if (info.ۦۘۧ() == 1) {
                    return true;
                } else if (info.ۦۘۧ() == 0) {
                    return false;
                }
            }
        }
        return imagesEnabled;
    }

    public boolean isJavascriptAllowed(String url, boolean allowSingleTime) {
        if (allowSingleTime) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(url);
            if (info != null) {
                // Same rule as for images: 1 allows, 0 blocks, anything else defers to
                // javascriptEnabled.
                if (info.ۦۘ۫() == 1) {
                    return true;
                } else if (info.ۦۘ۫() == 0) {
                    return false;
                }
            }
        }
        return javascriptEnabled;
    }

    public boolean isCookiesAllowed(String url, boolean allowSingleTime) {
        if (allowSingleTime) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(url);
            if (info != null) {
                // Same rule again: 1 allows, 0 blocks, anything else defers to cookiesEnabled.
                if (info.ۦۘ۬() == 1) {
                    return true;
                } else if (info.ۦۘ۬() == 0) {
                    return false;
                }
            }
        }
        return cookiesEnabled;
    }

    public int getZoomLevelFor(String uri, boolean save) {
        if (save) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(uri);
            if (info != null) {
                int zoomLevel = info.ۦۘۚ();
                // -1 marks "no per-site zoom". Only then, or when save is false, is the global
                // zoomLevel used.
                if (zoomLevel != -1) {
                    return zoomLevel;
                }
            }
        }
        return zoomLevel;
    }

    public int getConnectionCount(String uri, boolean enableSiteSettings) {
        if (enableSiteSettings) {
            WebsiteSettingsInfo info = DbUtils.getWebsiteSettings(uri);
            if (info != null) {
                int connectionCount = info.ۦۗۨ();
                // -1 marks "no per-site count", so the global connectionCount (default 2) applies.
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
     * Each call builds a new rule from storage. A missing value or any parse failure returns null.
     */
    public DataLimitRule getDataLimitRule() {
        try {
            String limitRuleJson = DbUtils.getPrefStore(DbUtils.getAppContext()).getString("mdusgo");
            if (!TextUtils.isEmpty(limitRuleJson)) {
                DataLimitRule rule = JsonHelper.getInstance().fromJson(limitRuleJson, DataLimitRule.class);
                // The usage date is kept under its own key and attached after parsing.
                rule.setUsageDate(DbUtils.getPrefStore(DbUtils.getAppContext()).getString("mdusgd"));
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
    public int screenOrientation;
    public int getScreenOrientation() {
        return screenOrientation;
    }
    public boolean showNotifications = false;
    public void setClearCacheOnExit(boolean clearCacheOnExit, boolean save) {
        this.clearCacheOnExit = clearCacheOnExit;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("clear_cache_exit", clearCacheOnExit);
        }
    }
    public boolean clearCacheOnExit = false;

    public boolean showDownloadBar = true;
    public boolean isExitConfirmation() {
        return exitConfirmation;
    }

    public boolean exitConfirmation = false;
    /**
     * The second parameter is the save flag, whatever its name.
     */
    public void setFabSwitchIdm(boolean b, boolean fab_switch_idm) {
        this.fabSwitchIdm = b;
        if (fab_switch_idm) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("fab_switch_idm", b);
        }
    }

    /**
     * The second parameter is the save flag.
     */
    public void setFabDownloadBr(boolean b, boolean fab_download_br) {
        this.fabDownloadBr = b;
        if (fab_download_br) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("fab_download_br", b);
        }
    }

    public boolean fabSwitchIdmLeftSide = false;
    /**
     * The second parameter is the save flag.
     */
    public void setFabSwitchIdmLeftSide(boolean b, boolean fab_switch_idm_left_side) {
        this.fabSwitchIdmLeftSide = b;
        if (fab_switch_idm_left_side) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("fab_switch_idm_left_side", b);
        }
    }

    public int fabSize;
    public boolean showAllFabs = false;

    // Width needed by the floating buttons: each shown button adds its size plus 8 of spacing.
    public int getFabWidth() {
        int width = minFabWidth;
        if (width > 0) {
            int size = 0;
            int count;
            if (showAllFabs) {
                size = fabSize;
                count = 1;
            } else {
                List<Integer> codes = fabCodes;
                if (codes != null) {
                    if (codes.contains(0)) {
                        size = fabSize;
                        count = 1;
                    } else {
                        count = 0;
                    }
                    // Codes 1, 2 and 3 share one button slot, so any mix of them adds fabSize only
                    // once.
                    if (fabCodes.contains(1) || fabCodes.contains(2) || fabCodes.contains(3)) {
                        size += fabSize;
                        count++;
                    }
                } else {
                    count = 0;
                }
            }
            // The result is never below minFabWidth. For example, with fabSize 56 and fabCodes [0,
            // 2], the width is 56+56+2*8 = 128; with showAllFabs it is 56+8 = 64.
            width = Math.max(size + count * 8, minFabWidth);
        }
        return width;
    }

    /**
     * fabVerticalPosition 2 means centre, 1 means bottom, and any other value means top. fabSide 2
     * centres horizontally, 1 uses END, and any other value uses START. START and END follow the
     * layout direction, so they swap in right-to-left layouts.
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

    public int maxTabs;
    public boolean autoLoad;
    public boolean showHelp = true;
    public boolean showCopyUrl = true;
    public boolean pinchZoom;
    public boolean loadImages = false;
    public boolean javascriptEnabled = true;
    public void setJavascriptEnabled(boolean javascriptEnabled, boolean save) {
        this.javascriptEnabled = javascriptEnabled;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("cb_javascript", this.javascriptEnabled);
        }
    }
    public boolean imagesEnabled = true;
    public boolean restoreTabs = true;
    public void setRestoreTabs(boolean restoreTabs, boolean save) {
        this.restoreTabs = restoreTabs;
        if (save) {
            DbUtils.getPrefStore(DbUtils.getAppContext()).putBoolean("restore_tabs", this.restoreTabs);
        }
    }
    public boolean keepTabs = true;

    public int minFontSize;
    public int maxFontSize;

    public ProxyInfo proxyInfo;

    public int zoomLevel;
    public String homePage;
    public String getHomePage() {
        return homePage;
    }
    public String startPageUrl;

    /**
     * Blank rootPath yields "", not null. Only a storage root gets "/Download/1DMP" appended; any
     * other path is returned as is, with no "/1DMP" added.
     */
    public String getDownloadDir() {
        if (DbUtils.isBlank(this.rootPath)) {
            return "";
        }
        if (DbUtils.usesExternalStorage()
                && (this.rootPath.equals("/storage/emulated/0")
                || this.rootPath.equals(DbUtils.getStoragePath(DbUtils.getAppContext(), true)))) {
            return this.rootPath + "/Download/1DMP";
        }
        return this.rootPath;
    }

    public String downloadFolder;
    public int defaultZoom;
    public int getDefaultZoom() {
        return defaultZoom;
    }
    public int pageCount = 0;
    public int getPageCount() {
        return pageCount;
    }

    public String getUserAgent() {
        return userAgent;
    }
    public boolean showMissingFilesTab = false;
    public int historyLimit = 20;
    public int getHistoryLimit() {
        return historyLimit;
    }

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

    /**
     * The set keeps insertion order and ignores repeated URLs. The live set is returned, so
     * changes made by callers apply here directly.
     */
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

    public int zoomStep = 1;
    public boolean autoHideBars = false;
    public int maxSpeed = 100;
    public boolean showHardwareAccelerationHint = false;

    public int layoutMode = 1;
    public boolean fullscreenHint = false;
    public int connectionCount = 2;
    public boolean allowCookies = false;
    public boolean removeIdentifyingHeaders = false;
    public boolean cookiesEnabled = false;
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
    public int toolbarPosition = 0;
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
}
