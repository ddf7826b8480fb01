package app.download;

import android.content.Context;
import android.text.TextUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BrowserSettings {
    public boolean soundOptions;
    public long vibrateStart;
    public long vibrateError;
    public boolean showTimeFilter;
    public int customizeProgressBar;
    public boolean showFileTypesFilter;
    public boolean vibrateOptions;
    public boolean showMultiPart;
    public String language;
    public int theme;
    public int retryInterval;
    public boolean retry;
    public int retryCount;
    public boolean combineNotificationsShowDetailed;
    public boolean disableToastDownloadAddedStarted;
    public boolean combineNotifications;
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
    public String proxyUser;
    public String proxyHost;
    public int proxyPort;
    public int downloadCount;
    public int downloadPart;
    public String proxyPass;
    public int proxyType;
    public boolean proxy;
    public boolean sequentialDownload;
    public ProxyInfo callback;
    public int userAgentIndex;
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
    public String idmTgAbTsLink;
    public String idmTgLink;
    public String idmTgWsTsLink;
    public String searchurl;
    public String home;
    public SuggestionEngine suggestionChoice;
    public String userAgentString;
    public String homeTabSelection;
    public Set<String> grabberTypes;
    public String refL;
    public String tdDesc;
    public String tdUrl;
    public String tdAuthor;
    public String textEncoding;
    public String tdName;
    public int browserEsTCount;
    public String tlName;
    public String tlAuthor;
    public int brHisSort;
    public int brHisLimit;
    public String tlDesc;
    public String tlUrl;
    public String snifferFilter;
    public Integer[] brCdSel;
    public String scMenuStrip;
    public String addBarShortcuts;
    public String grabberFilter;
    public String subscriberId;
    public String mgside;
    public String abfs;
    public String wbpsf;
    public SuggestionEngine suggestionChoiceInc;
    public String searchurlInc;
    public String zoapn;
    public String foapn;
    public String apkoapn;
    public String toapn;
    public Set<Integer> smbpndetc;
    public String ioapn;
    public String voapn;
    public String aoapn;
    public Set<Integer> seactioncond;
    public boolean smartDownload = false;
    public boolean smartDownloadAll = false;
    public Set<String> excludedExtensions = new HashSet<>();
    public boolean autoOpenWebpageBrowser = false;
    public boolean skipEditor = false;
    public boolean skipEditorAutoStart = true;
    public boolean disableCataloguing = false;
    public boolean capturePageTitle = true;
    public boolean wifiOnly = false;
    public boolean prefetchEnabled = true;
    public boolean showFilenameInTitle = false;
    public boolean settingsApplied = false;
    public boolean wifiLock = true;
    public boolean wakeLock = true;
    public boolean advanceDownloadMethod = true;
    public boolean advanceDownloadMethodSet = false;
    public boolean usePhoneStorageForMultiPartFiles = false;
    public boolean downloadSubtitlesVideosFolder = true;
    public boolean disableSubtitleCapture = false;
    public boolean createEmptyFile = true;
    public boolean hideVpnMessage = false;
    public boolean hideHelpDownloadList = false;
    public boolean idmPrefDisablePullRefreshDownloadList = false;
    public boolean downloadFolderStrict = false;
    public String downloadFolderNew = "";
    public String internalCardPath = "";
    public String externalCardPath = "";

    /**
     * Reads every stored entry and refreshes the fields from it. It can run more than once.
     * Collections are cleared or rebuilt, and fields used as their own defaults keep their
     * previous value when a key is absent. It also stores the tutorial flag on a fresh install and
     * applies torrent support.
     */
    public final void loadSettings(final Context context) {
        // Cleared on every load before anything else is read.
        enablePopups = false;

        Collection<DownloadEntry3> collPr = DbUtils2.getDatabase(context).getDownloadEntries();
        HashMap<String, String> map3 = new HashMap<>(collPr.size());
        // An entry whose key or value cannot be read is skipped, and the rest still load. With
        // duplicate keys, the last entry read wins.
        for (DownloadEntry3 p : collPr) {
            try {
                map3.put(p.getKey(), p.getValue());
            } catch (Throwable er) {
            }
        }

        final ParamMap uw = new ParamMap(map3);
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
        // The default path is computed on every load, even when the key is stored, because Java
        // evaluates the argument before the call.
        internalCardPath = uw.getString("internal_card_path", DbUtils2.getDefaultPath(context, true));
        externalCardPath = uw.getString("external_card_path", DbUtils2.getDefaultPath(context, false));
        // A field passed as its own default keeps its value from the previous load when the key is
        // absent, or its initializer on the first load.
        wifiOnly = uw.getBoolean("idm_pref_wifi", wifiOnly);
        customizeProgressBar = uw.getInt("idm_pref_customize_progress_bar", 0);
        showFileTypesFilter = uw.getBoolean("idm_pref_show_file_types_filter", true);
        showTimeFilter = uw.getBoolean("idm_pref_show_time_filter", false);
        showMultiPart = uw.getBoolean("idm_pref_show_multi_part", true);
        vibrateOptions = uw.getBoolean("idm_pref_vibrate_options", false);
        
        // The stored number is multiplied by ten: the error default "30" gives 300. A missing or
        // unparsable value gives 0.
        vibrateStart = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_start"), 0);
        vibrateError = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_error", "30"), 0);
        vibrateComplete = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_complete", "20"), 0);
        vibrateCompleteAll = 10 * DbUtils2.parseLong(uw.getString("idm_pref_vibrate_complete_all", "20"), 0);
        soundOptions = uw.getBoolean("idm_pref_sound_options", false);
        ringtoneStart = uw.getString("idm_pref_sound_ringtone_start");
        ringtoneError = uw.getString("idm_pref_sound_ringtone_error", "content://settings/system/notification_sound");
        ringtoneComplete = uw.getString("idm_pref_sound_ringtone_complete", "content://settings/system/notification_sound");
        ringtoneCompleteAll = uw.getString("idm_pref_sound_ringtone_complete_all", "content://settings/system/notification_sound");
        // Assigns notifications as well as clearNotifications, and the lines that follow read
        // notifications, so this must stay ahead of them. With notifications off, the clear key is
        // never read and the result is false.
        clearNotifications = (notifications = uw.getBoolean("idm_pref_notifications", true)) && uw.getBoolean("idm_pref_clear_notifications", false);
        disableToastDownloadAddedStarted = uw.getBoolean("idm_pref_disable_toast_download_added_started", false);
        // These are forced false while notifications is off, whatever their own keys hold. The two
        // that read combineNotifications must stay after this line.
        combineNotifications = notifications && uw.getBoolean("idm_pref_combine_notifications", false);
        showProgressbarNotification = notifications && uw.getBoolean("idm_pref_show_progressbar_notification", true);
        // The field is its own default, so a load that forces it false also makes false the
        // default for the next load when the key is absent.
        prefetchEnabled = notifications && uw.getBoolean("idm_pref_show_action_buttons_notification", prefetchEnabled);
        combineNotificationsShowDetailed = combineNotifications && uw.getBoolean("idm_pref_combine_notifications_show_detailed", true);
        // As with prefetchEnabled, once this is forced false it stays false on later loads while
        // the key is absent, even after combining is turned back on.
        showFilenameInTitle = combineNotifications && uw.getBoolean("idm_pref_show_filename_in_title", showFilenameInTitle);
        showToastError = uw.getBoolean("idm_pref_show_toast_error", false);
        showToastComplete = uw.getBoolean("idm_pref_show_toast_complete", false);
        popupHandling = uw.getInt("popup_handling", 2);
        allowNewWindow = uw.getBoolean("allow_new_window", true);
        fetchMetadata = uw.getBoolean("idm_pref_fetch_metadata", true);
        displayPeerInfo = uw.getBoolean("idm_pref_display_peerinfo", false);
        addTrackerAuto = uw.getBoolean("idm_pref_add_tracker_auto", false);
        retry = uw.getBoolean("idm_pref_retry", true);
        // An absent key gives 999999, and an unparsable value gives 0.
        retryCount = DbUtils2.parseInt(uw.getString("idm_pref_retry_count", "999999"), 0);
        // Stored in seconds, kept in milliseconds: the default "5" gives 5000. An unparsable value
        // gives 0, not 5000.
        retryInterval = DbUtils2.parseInt(uw.getString("idm_pref_retry_interval", "5"), 0) * 1000;
        proxy = uw.getBoolean("idm_pref_proxy", false);
        proxyType = DbUtils2.parseInt(uw.getString("idm_pref_proxy_type", "0"), 0);
        proxyHost = uw.getString("idm_pref_proxy_host");
        proxyPort = DbUtils2.parseInt(uw.getString("idm_pref_proxy_port", "0"), 0);
        proxyUser = uw.getString("idm_pref_proxy_user");
        // Stored encoded and decoded here, so the field holds the decoded form.
        proxyPass = DbUtils2.decodePassword(uw.getString("idm_pref_proxy_pass"));
        // The stored value is one less than the count kept: the default 2 gives 3, and the part
        // default 7 below gives 8.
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
            // Storing the key makes every later load take the else branch, even before
            // idmp_app_version is saved.
            DbUtils2.getDatabase(context).setBoolean("init_app_tut", initAppTut);
        }
        else {
            this.initAppTut = uw.getBoolean("init_app_tut", false);
        }
        convertTsFilesFfmpeg = uw.getBoolean("idm_convert_ts_files_ffmpeg", true);
        speedLimiter = uw.getBoolean("idm_pref_speed_limiter", false);
        speedLimiterCascade = uw.getBoolean("idm_pref_speed_limiter_cascade", false);
        // Unlike retryInterval, an unparsable value falls back to 60 and gives 60000.
        timeout = DbUtils2.parseInt(uw.getString("idm_pref_timeout", "60"), 60) * 1000;
        // With the limiter off, the stored limits are ignored and 100 is passed in both
        // directions. The last argument marks the upload limit.
        speedLimit = DbUtils2.speedLimitValue(speedLimiter ? uw.getInt("idm_pref_speed_limit", 100) : 100, false );
        upSpeedLimit = DbUtils2.speedLimitValue(speedLimiter ? uw.getInt("idm_pref_up_speed_limit", 100) : 100, true );
        // Cleared on every load, whatever value it held before.
        settingsApplied = false;
        wifiLock = uw.getBoolean("idm_pref_wifi_lock", wifiLock);
        wakeLock = uw.getBoolean("idm_pref_wake_lock", wakeLock);
        // A stored user value wins. Without one, the srv_adm value is used, and true when that is
        // absent too.
        advanceDownloadMethod = uw.getBoolean("idm_pref_advance_download_method", uw.getBoolean("srv_adm", true));
        // Records whether the value above came from the user key rather than the srv_adm fallback,
        // which the value alone cannot show.
        advanceDownloadMethodSet = uw.hasKey("idm_pref_advance_download_method");
        usePhoneStorageForMultiPartFiles = uw.getBoolean("idm_pref_use_phone_storage_for_multi_part_files", false);
        downloadSubtitlesVideosFolder = uw.getBoolean("idm_pref_download_subtitles_videos_folder", true);
        disableSubtitleCapture = uw.getBoolean("idm_pref_disable_subtitle_capture", false);
        disableTorrent = uw.getBoolean("disable_torrent", false);
        // Applied as a side effect of loading: torrent support is on only when the user has not
        // disabled it and the support check passes.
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
        // Same fallback pattern: the user key first, then srv_enable_copy, then true.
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
        cbColormode = uw.getBoolean("cb_colormode",cbColormode);
        urlContents = uw.getInt("url_contents",urlContents);

        // The default is computed rather than fixed, so an absent key can give different results
        // across loads.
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

        // An absent key gives seven entries, the strings "0" through "6".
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
        // Falls back to 1, 2 and 3 when the stored string gives nothing usable.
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
        // Clamped to 0..100: a stored 150 becomes 100 and -5 becomes 0.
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
        // True when the key is absent, in which case adfaValue keeps its earlier value.
        adfaUnset = uw.hasKey("idm_pref_adfa") == false;
        enableLrGesAbSwTabs = uw.getBoolean("enable_lr_ges_ab_sw_tabs", enableLrGesAbSwTabs);
        enableSecureIncognitoMode = uw.getBoolean("enable_secure_incognito_mode", enableSecureIncognitoMode);
        hideDnLockSc = uw.getBoolean("hide_dn_lock_sc", hideDnLockSc);
        idmpAppVersion = uw.getInt("idmp_app_version", idmpAppVersion);

        try {
            // An empty stored name means no suggestions. A name that matches no constant exactly,
            // case included, makes valueOf throw and also ends as none. The emptiness check keeps
            // null away from valueOf.
            String choiceStr = uw.getString("suggestions_choice", SuggestionEngine.SUGGESTION_GOOGLE.name());
            suggestionChoice = !TextUtils.isEmpty(choiceStr) ? SuggestionEngine.valueOf(choiceStr) : SuggestionEngine.SUGGESTION_NONE;
        } catch (IllegalArgumentException e) {
            suggestionChoice = SuggestionEngine.SUGGESTION_NONE;
        }

        try {
            // Same rules as the choice above, kept as a separate setting.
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
            // Cleared first so extensions removed from the stored string do not linger from the
            // previous load. If parsing throws midway, the set keeps only the entries added so
            // far.
            if (excludedExtensions == null) {
                excludedExtensions = new HashSet<>();
            } else {
                excludedExtensions.clear();
            }
            String exStr = uw.getString("idm_pref_smart_download_exclude_extensions");
            if (!DbUtils2.isEmpty(exStr)) {
                // Any tab, comma, semicolon, line break or space separates entries: ".mp4,
                // mkv;avi" gives MP4, MKV and AVI. Runs of separators leave empty pieces, which
                // the check below drops.
                String[] exParts = exStr.split("\\t|,|;|\\r|\\n|\\s");
                if (exParts != null && exParts.length > 0) {
                    for (String s : exParts) {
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
        // There is no default string here, so an absent key relies on the parse fallback of 500,
        // as does maxPeers below.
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

        setDefaultTrackers(uw.getString("default_trackers", null));

        // Custom colors are stored as "name:color" pairs separated by commas
        try {
            final String str = uw.getString("theme_custom_dark_colors");
            // Cleared on each load, so names removed from the stored string are dropped.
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
                            // A pair needs exactly one colon. "accent:#ff0000" is kept, while a
                            // bare name or a value holding a further colon is skipped. A color
                            // that fails to parse skips only its own pair. A repeated name
                            // replaces the earlier one.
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
            // Same format and rules as the dark colors above.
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
        grabberFilter = uw.getString("grabber_filter");

        abfs = uw.getString("abfs");

        stupm = uw.getBoolean("stupm", stupm);
        sctnb = uw.getBoolean("sctnb", sctnb);
        scrn = uw.getBoolean("scrn", scrn);
        bsbm = uw.getInt("bsbm", bsbm);
        htsm = uw.getBoolean("htsm", htsm);
        hdssmsg = uw.getBoolean("hdssmsg", hdssmsg);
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
        // When unset, the default comes from DbUtils2 rather than the previous field value.
        usstdmtf = uw.getBoolean("usstdmtf", DbUtils2.getDefaultUsageState());
        ptjeid = uw.getString("ptjeid", ptjeid);
        tdumpat = uw.getString("tdumpat", tdumpat);
        vpnprname = uw.getString("vpnprname", vpnprname);
        ddosctr = uw.getString("ddosctr", ddosctr);
        ddoscpr = uw.getString("ddoscpr", ddoscpr);
        adibh = uw.getBoolean("adibh", adibh);
        dstodb = uw.getBoolean("dstodb", dstodb);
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
            // Cleared only in memory. Nothing is written back, so the stored name is read and
            // checked again on every load.
            ssPkgn = null;
        }

        bncce = uw.getBoolean("bncce", bncce);
        dbfsns = uw.getString("dbfsns", dbfsns);

        // Kept last so that any field it reads already holds this load's value.
        callback = this.createProxyInfo();
    }
}
