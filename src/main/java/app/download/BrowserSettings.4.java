package app.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.StringPair;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Holds the browser and download settings in memory. Setters that take a save flag also write the
 * new value to preferences when the flag is true; plain setters change only the field.
 */
public class BrowserSettings {
    public boolean pendingInit;
    public long timestamp;
    public String userAgent;
    public int cookiePolicy;
    public boolean cookieFilterOn;
    public List<Integer> allowedIds;
    public int minEntries;
    public int maxEntries;
    public int popupHandling;
    public boolean hideAds;
    public boolean ready;
    public boolean allowAutoplay;
    public boolean clearHistoryOnExit;
    public String homePage;
    public String grabberFilterJson;
    public GrabberFilter grabberFilter;
    public String userAgentSuffix;
    public String zoOpenApp;
    public String foOpenApp;
    public String apkOpenApp;
    public String toOpenApp;
    public String ioOpenApp;
    public String voOpenApp;
    public String aoOpenApp;
    public boolean suffixOff = false;
    public String baseUrl = "";
    public boolean loaded = false;
    public boolean sessionRestored = false;
    public boolean askNewTabs = false;
    public boolean ignoreIds = false;
    public boolean appRated = false;
    public boolean disableHostsFile = false;
    public boolean hostsChecked = false;
    public int lastTabIndex = -1;
    public int sessionCount = 0;
    public boolean showBanner = true;
    public boolean showToolbar = true;
    public boolean saveTabsOnExit = true;
    public boolean pullRefreshDisabled = false;
    public boolean landscapeVideo = true;
    public boolean skipDownloadClick = false;
    public boolean cbImages = false;
    public int darkMode = 0;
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
    public boolean enabled = true;
    public long autoDownloadLastRun = -1L;
    public int autoDownloadDays = -1;
    public boolean autoDownloadOn = true;
    public int pendingIndex = -1;
    public String pendingValue = null;
    public boolean fkfmobbab = false;
    public boolean restoreDone = false;
/**
 * Wraps the raw map in a ParamMap before applying it.
 */
public void loadParams(HashMap<String, String> params) {
        applyParams(new ParamMap(params));
    }
/**
 * The filter counts as active only when the flag is on and the policy is 1, 2 or 3. Any other
 * policy value, including 0 or a negative one, leaves it inactive.
 */
public boolean isCookieFilterActive() {
        return cookieFilterOn && (cookiePolicy == 1 || cookiePolicy == 2 || cookiePolicy == 3);
    }
public void setClearHistoryOnExit(boolean clearHistoryOnExit) {
        this.clearHistoryOnExit = clearHistoryOnExit;
    }
/**
 * createNew selects the "ig" field and its matching preference key. The same value goes to memory
 * and, when savePref is set, to the key named after that field.
 */
public void setWbMpara(boolean createNew, int val, boolean savePref) {
        if (createNew) {
            wbmparaig = val;
        } else {
            wbmpara = val;
        }
        if (savePref) {
            Utils.getPrefs(Utils.getAppContext()).putInt(createNew ? "wbmparaig" : "wbmpara", val);
        }
    }
public void setLrGesturesEnabled(boolean val, boolean save) {
        this.gesturesEnabled = val;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("enable_lr_ges_ab_sw_tabs", val);
        }
    }
public void setDarkMode(int darkMode, boolean save) {
        this.darkMode = darkMode;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt("webview_dark_mode", darkMode);
        }
    }
/**
 * True only when ready, both entry bounds are positive, the device is connected, and either ids
 * are ignored or at least one allowed id exists. Any Throwable thrown while checking gives false
 * rather than propagating.
 */
public boolean canAutoDownload(Context context) {
        try {
            if (ready
                    && minEntries > 0 && maxEntries > 0
                    && Utils.isConnected(context)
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
 * Returns false whenever ignoreFlag is true. Otherwise all of these must hold: autoDownloadDays
 * above zero, autoDownloadOn set, the state from Utils not active, and either no recorded run or
 * at least autoDownloadDays full days since the last run. For example, with autoDownloadDays = 3
 * the gap must reach 259,200,000 ms.
 */
public boolean shouldAutoDownload(boolean ignoreFlag) {
        if (!ignoreFlag
                && autoDownloadDays > 0 && autoDownloadOn
                && !Utils.getState(Utils.getAppContext()).isActive()
                && (autoDownloadLastRun <= 0 || (Utils.currentTimeMillis() - Utils.normalizeTime(autoDownloadLastRun)) >= TimeUnit.DAYS.toMillis(autoDownloadDays))) {
            return true;
        }
        return false;
    }
/**
 * Follows the same field and key pairing as setWbMpara, with the "ig" variant chosen by createNew.
 */
public void setWbLoara(boolean createNew, int val, boolean savePref) {
        if (createNew) {
            wbloaraig = val;
        } else {
            wbloara = val;
        }
        if (savePref) {
            Utils.getPrefs(Utils.getAppContext()).putInt(createNew ? "wbloaraig" : "wbloara", val);
        }
    }
/**
 * Follows the same field and key pairing as setWbMpara, with the "ig" variant chosen by createNew.
 */
public void setWbCmara(boolean createNew, int val, boolean savePref) {
        if (createNew) {
            wbcmaraig = val;
        } else {
            wbcmara = val;
        }
        if (savePref) {
            Utils.getPrefs(Utils.getAppContext()).putInt(createNew ? "wbcmaraig" : "wbcmara", val);
        }
    }
public void setDoNotTrack(boolean doNotTrack, boolean save) {
        this.doNotTrack = doNotTrack;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("do_not_track", doNotTrack);
        }
    }
public void setAdibh(boolean adibh, boolean save) {
        this.adibh = adibh;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("adibh", adibh);
        }
    }
/**
 * Always persists, using the given context rather than the application context.
 */
public void setDisableHostsFile(Context context, boolean disableHostsFile) {
        this.disableHostsFile = disableHostsFile;

        Utils.getPrefs(context).putBoolean("disable_default_hosts_file", disableHostsFile);
    }
public void setDmpEnabled(boolean dmpEnabled, boolean save) {
        this.dmpEnabled = dmpEnabled;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("ddmpd", dmpEnabled);
        }
    }
public void setHostsChecked(boolean hostsChecked) {
        this.hostsChecked = hostsChecked;
    }
public void setHideBoMessage(boolean hideBoMessage, boolean save) {
        this.hideBoMessage = hideBoMessage;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("idm_pref_hide_bo_message", hideBoMessage);
        }
    }
public void setFullScreenOption(boolean fullScreenOption, boolean save) {
        this.fullScreenOption = fullScreenOption;
        // Writes the field just assigned, which is the same value as the parameter.
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("fullScreenOption", this.fullScreenOption);
        }
    }
/**
 * grabberFilterJson always mirrors grabberFilter: both become null together. When saving a null
 * filter, the preference key is removed instead of being written with a null value.
 */
public void setGrabberFilter(GrabberFilter filter, boolean saveData) {
        this.grabberFilter = filter;
        // Serialized only when the filter is non-null, so the JSON string is never built from a
        // null filter.
        this.grabberFilterJson = filter == null ? null : JsonUtil.getInstance().toJson(filter);
        if (saveData) {
            if (filter == null) {
                Utils.getPrefs(Utils.getAppContext()).remove("grabber_filter");
            } else {
                Utils.getPrefs(Utils.getAppContext()).putString("grabber_filter", grabberFilterJson);
            }
        }
    }
public void setHideAds(boolean hideAds) {
        this.hideAds = hideAds;
    }
public void setFkfmobbab(boolean value, boolean save) {
        this.fkfmobbab = value;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("fkfmobbab", fkfmobbab);
        }
    }
/**
 * The file flag chooses both the field and the preference key, so file and folder sort orders are
 * kept separately.
 */
public void setPickerSortId(boolean file, int id, boolean save) {
        if (file) {
            this.fileSortId = id;
        } else {
            this.folderSortId = id;
        }
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt(file ? "file_picker_sort_id" : "folder_picker_sort_id", id);
        }
    }
public void setFullscreen(boolean fullscreen, boolean save) {
        this.fullscreen = fullscreen;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("fullscreen", fullscreen);
        }
    }
public void setInvertColors(boolean invertColors, boolean save) {
        this.invertColors = invertColors;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("invertColors", invertColors);
        }
    }
/**
 * Returns this so calls can be chained.
 */
public BrowserSettings setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }
public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
public void setAoeApp(int aoeApp, boolean savePref) {
        this.aoeApp = aoeApp;
        if (savePref) {
            Utils.getPrefs(Utils.getAppContext()).putInt("a_o_e_app", aoeApp);
        }
    }
public void setSslErrors(boolean sslErrors, boolean save) {
        this.sslErrors = sslErrors;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("issle", sslErrors);
        }
    }
public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }
public void setIncognitoCookies(boolean value, boolean save) {
        this.incognitoCookies = value;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("incognito_cookies", incognitoCookies);
        }
    }
public void setHomePage(String homePage, boolean save) {
        this.homePage = homePage;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putString("home", homePage);
        }
    }
public void setReadingTextSize(int textSize, boolean save) {
        this.readingTextSize = textSize;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt("readingTextSize", textSize);
        }
    }
public void setRefSaved(boolean val, boolean save) {
        refSaved = val;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("ref_saved", val);
        }
    }
/**
 * Always persists, with no save flag. For an fType not listed in the switch, no field changes and
 * nothing is written.
 */
public void setOpenAppPackage(int fType, StringPair pair) {
        // both parts of the pair are stored joined by the "`~>" separator
        String data = "";
        // data stays empty when the pair is null or ۦۖۨ() is empty. When ۦۖ۬() is empty, only
        // ۦۖۨ() is stored. For example, "a" and "b" become "a`~>b".
        if (pair != null && !TextUtils.isEmpty(pair.ۦۖۨ())) {
            data = TextUtils.isEmpty(pair.ۦۖ۬()) ? pair.ۦۖۨ() : (pair.ۦۖۨ() + "`~>" + pair.ۦۖ۬());
        }

        switch (fType) {
            case 97:
                zoOpenApp = data;
                Utils.getPrefs(Utils.getAppContext()).putString("zoapn", zoOpenApp);
                break;
            case 98:
                toOpenApp = data;
                Utils.getPrefs(Utils.getAppContext()).putString("toapn", toOpenApp);
                break;
            case 99:
                foOpenApp = data;
                Utils.getPrefs(Utils.getAppContext()).putString("foapn", foOpenApp);
                break;
            case 5:
                ioOpenApp = data;
                Utils.getPrefs(Utils.getAppContext()).putString("ioapn", ioOpenApp);
                break;

            case 4:
                voOpenApp = data;
                Utils.getPrefs(Utils.getAppContext()).putString("voapn", voOpenApp);
                break;

            case 96:
                apkOpenApp = data;
                Utils.getPrefs(Utils.getAppContext()).putString("apkoapn", apkOpenApp);
                break;

            case 3:
                aoOpenApp = data;
                Utils.getPrefs(Utils.getAppContext()).putString("aoapn", aoOpenApp);
                break;
        }
    }
/**
 * Any failure while writing the preference is swallowed. The in-memory field is already set by
 * then.
 */
public void setAppRated(Context context, boolean appRated, boolean save) {
        this.appRated = appRated;
        if (save) {
            try {
                Utils.getPrefs(context).putBoolean("app_rated_play_store", appRated);
            } catch (Throwable e) {
            }
        }
    }
public void setPullRefreshDisabled(boolean pullRefreshDisabled, boolean save) {
        this.pullRefreshDisabled = pullRefreshDisabled;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("disable_pull_refresh_download_list", pullRefreshDisabled);
        }
    }
public void setPopupHandling(int popupHandling, boolean save) {
        this.popupHandling = popupHandling;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt("popup_handling", popupHandling);
        }
    }
public void setEnabled(boolean enabled, boolean save) {
        this.enabled = enabled;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("pjstoap", enabled);
        }
    }
public void setLandscapeVideo(boolean landscapeVideo, boolean save) {
        this.landscapeVideo = landscapeVideo;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("play_video_landscape_mode", landscapeVideo);
        }
    }
/**
 * The incognito flag chooses both the field and the key, so incognito and normal search modes are
 * kept separately.
 */
public void setSearchMode(int searchMode, boolean incognito, boolean save) {
        if (incognito) {
            searchIncMode = searchMode;
        } else {
            this.searchMode = searchMode;
        }
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt(incognito ? "search_inc" : "search", searchMode);
        }
    }
public void setAppVersion(int appVersion, boolean save) {
        this.appVersion = appVersion;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt("idmp_app_version", appVersion);
        }
    }
public void setPasswordSaved(boolean passwordSaved, boolean save) {
        this.passwordSaved = passwordSaved;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("password", passwordSaved);
        }
    }
public void setSaveData(boolean saveData, boolean save) {
        this.saveData = saveData;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("save_data", saveData);
        }
    }
public void setSaveTabsOnExit(boolean saveTabsOnExit, boolean save) {
        this.saveTabsOnExit = saveTabsOnExit;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("save_tab_exit_tab_drawer_show", saveTabsOnExit);
        }
    }
public void setLastTabIndex(int lastTabIndex) {
        this.lastTabIndex = lastTabIndex;
    }
public void setRenderingMode(int renderingMode, boolean save) {
        this.renderingMode = renderingMode;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt("rendering_mode", renderingMode);
        }
    }
public void setSbscm(boolean sbscm, boolean save) {
        this.sbscm = sbscm;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("sbscm", sbscm);
        }
    }
public void setAskNewTabs(boolean askNewTabs, boolean save) {
        this.askNewTabs = askNewTabs;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("ask_new_tabs_open", askNewTabs);
        }
    }
public void setThumbnailQuality(int thumbnailQuality, boolean save) {
        this.thumbnailQuality = thumbnailQuality;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putInt("tumnoc", thumbnailQuality);
        }
    }
public void setSuffixOff(boolean suffixOff) {
        this.suffixOff = suffixOff;
    }
public void setSkipRowClick(boolean flag, boolean save) {
        skipRowClick = flag;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("skip_editor_row_click", skipRowClick);
        }
    }
public void setSdebDownload(boolean sdebDownload, boolean save) {
        this.sdebDownload = sdebDownload;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("sdebdl", this.sdebDownload);
        }
    }
public void setSkipDownloadClick(boolean skipDownloadClick, boolean save) {
        this.skipDownloadClick = skipDownloadClick;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("skip_editor_download_click", skipDownloadClick);
        }
    }
public void setShowTabClosed(boolean showTabClosed, boolean save) {
        this.showTabClosed = showTabClosed;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("show_tab_closed", showTabClosed);
        }
    }
public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }
public void setWideViewPort(boolean wideViewPort, boolean save) {
        this.wideViewPort = wideViewPort;
        if (save) {
            Utils.getPrefs(Utils.getAppContext()).putBoolean("wideViewPort", wideViewPort);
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
        return Utils.getDefaultHomePage();
    }
/**
 * The "/1DMP" suffix is added only when paid and suffixOff is off. A blank baseUrl is returned
 * unchanged. Calling this on an already suffixed URL does not add the suffix twice: "abc" gives
 * "abc/1DMP" both times.
 */
public String getDisplayBaseUrl(boolean paid) {
        if (paid && !suffixOff) {
            if (Utils.isBlank(baseUrl)) {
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
 * Returns null when getAppPackage gives an empty or null value. On any failure, such as a package
 * that is not installed, it returns a triple with a null label and icon. That triple keeps pack,
 * which is still null if getAppPackage itself threw.
 */
public Triple<String, String, Drawable> getAppInfo(Context context, int fType, String defaultPackage) {

        Triple<String, String, Drawable> triple = null;
        String pack = null;
        try {
            pack = getAppPackage(fType, defaultPackage);
            if (!TextUtils.isEmpty(pack)) {
                // Only the part before the "`~>" separator is a package name. Pattern.quote makes
                // split treat the separator literally rather than as a regex.
                if (pack.contains("`~>"))
                    pack = pack.split(Pattern.quote("`~>"))[0];

                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(pack, 0);

                String name = Utils.toSafeString(pm.getApplicationLabel(ai));
                Drawable ic = Utils.loadAppIcon(context, pm, ai, 26);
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
            Utils.getPrefs(Utils.getAppContext()).putBoolean("cb_images", cbImages);
        }
    }
public boolean isAdsHidden() {
        return adsHidden;
    }
public boolean isPendingInit() {
        return pendingInit;
    }
}
