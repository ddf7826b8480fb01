package app.download;

import android.content.Context;
import android.text.TextUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mutable holder for settings, filled by load from a SettingsStore. Field initializers are the
 * values in effect before the first load. Where load passes a field as its own default, they are
 * also what a missing key leaves in place.
 */
public class BrowserSettings {
    public boolean soundOptions;
    /**
     * Holds 10 times the stored value, like vibrateError, vibrateComplete and vibrateCompleteAll.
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
     * The stored value times 1000.
     */
    public int retryIntervalMs;
    public boolean retry;
    public int retryCount;
    public boolean combineNotificationsDetailed;
    public boolean disableToastAdded;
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
    /**
     * The stored value times 1000; 60000 when missing or unparseable.
     */
    public int timeout;
    public boolean speedLimiter;
    public String proxyUser;
    public String proxyHost;
    public int proxyPort;
    /**
     * One more than the stored value; downloadPart follows the same rule.
     */
    public int downloadCount;
    public int downloadPart;
    public String proxyPass;
    public int proxyType;
    public boolean proxy;
    public boolean sequentialDownload;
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
    public String tgAbTsLink;
    public String tgLink;
    public String tgWsTsLink;
    public String searchUrl;
    public String home;
    public SuggestionEngine suggestionEngine;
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
     * Not null after load; it is cleared and refilled in place with upper-case extensions without
     * the dot.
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
     * Reset to -1 by load when the key is absent.
     */
    public int deleteLinksAfterDays = -1;

    /**
     * Loads every setting from prefs into the public fields. Many reads pass the field's current
     * value as their default, so a missing key keeps the initializer value, or whatever a previous
     * load left. The sets and maps parsed in this method are cleared and refilled rather than
     * replaced, so load can run again on the same object.
     */
    public void load(Context context, SettingsStore prefs) {
        dirty = false;
        // Runs first, so any read below that assigns the same field overrides it.
        readBaseSettings(prefs);
        // Stored as a string and parsed, with 0 as the fallback.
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
        // The fallback path is computed on every load, even when the key exists, since Java
        // evaluates arguments before the call. The next line does the same with false.
        internalCardPath = prefs.getString("internal_card_path", AppUtils.defaultStoragePath(context, true));
        externalCardPath = prefs.getString("external_card_path", AppUtils.defaultStoragePath(context, false));
        wifi = prefs.getBoolean("idm_pref_wifi", wifi);
        customizeProgressBar = prefs.getInt("idm_pref_customize_progress_bar", 0);
        showFileTypesFilter = prefs.getBoolean("idm_pref_show_file_types_filter", true);
        showTimeFilter = prefs.getBoolean("idm_pref_show_time_filter", false);
        showMultiPart = prefs.getBoolean("idm_pref_show_multi_part", true);
        vibrateOptions = prefs.getBoolean("idm_pref_vibrate_options", false);
        // The four vibrate values are stored as strings and multiplied by 10, so the default "30"
        // becomes 300 and "20" becomes 200. Start has no stored default, so an absent value relies
        // on the 0 fallback passed to parseLong.
        vibrateStart = AppUtils.parseLong(prefs.readString("idm_pref_vibrate_start"), 0L) * 10L;
        vibrateError = AppUtils.parseLong(prefs.getString("idm_pref_vibrate_error", "30"), 0L) * 10L;
        vibrateComplete = AppUtils.parseLong(prefs.getString("idm_pref_vibrate_complete", "20"), 0L) * 10L;
        vibrateCompleteAll = AppUtils.parseLong(prefs.getString("idm_pref_vibrate_complete_all", "20"), 0L) * 10L;
        soundOptions = prefs.getBoolean("idm_pref_sound_options", false);
        ringtoneStart = prefs.readString("idm_pref_sound_ringtone_start");
        // Error, complete and complete-all default to the system notification sound setting URI.
        // Start has no default.
        ringtoneError = prefs.getString("idm_pref_sound_ringtone_error", "content://settings/system/notification_sound");
        ringtoneComplete = prefs.getString("idm_pref_sound_ringtone_complete", "content://settings/system/notification_sound");
        ringtoneCompleteAll = prefs.getString("idm_pref_sound_ringtone_complete_all", "content://settings/system/notification_sound");
        // notifications is assigned inside this condition, and the clear key is read only when
        // notifications are on. With notifications off, clearNotifications is false whatever is
        // stored.
        clearNotifications = (notifications = prefs.getBoolean("idm_pref_notifications", true))
                && prefs.getBoolean("idm_pref_clear_notifications", false);
        disableToastAdded = prefs.getBoolean("idm_pref_disable_toast_download_added_started", false);
        // The notification flags below depend on notifications, so they must stay after the
        // assignment above. Each is forced false when notifications are off.
        combineNotifications = notifications && prefs.getBoolean("idm_pref_combine_notifications", false);
        showProgressbarNotification = notifications && prefs.getBoolean("idm_pref_show_progressbar_notification", true);
        // A missing key falls back to the field's current value, which is initialized to true.
        showActionButtonsNotification = notifications && prefs.getBoolean("idm_pref_show_action_buttons_notification", showActionButtonsNotification);
        // Depends on combineNotifications from the line above, so it is false whenever
        // notifications or combining are off. The next line follows the same rule.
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
        retryCount = AppUtils.parseInt(prefs.getString("idm_pref_retry_count", "999999"), 0);
        // Stored value times 1000: the default "5" gives 5000. An unparseable value falls back to
        // 0 before scaling, giving 0.
        retryIntervalMs = AppUtils.parseInt(prefs.getString("idm_pref_retry_interval", "5"), 0) * 1000;
        proxy = prefs.getBoolean("idm_pref_proxy", false);
        proxyType = AppUtils.parseInt(prefs.getString("idm_pref_proxy_type", "0"), 0);
        proxyHost = prefs.readString("idm_pref_proxy_host");
        proxyPort = AppUtils.parseInt(prefs.getString("idm_pref_proxy_port", "0"), 0);
        proxyUser = prefs.readString("idm_pref_proxy_user");
        proxyPass = AppUtils.decodePassword(prefs.readString("idm_pref_proxy_pass"));
        // Stored one below the value used: the default 2 gives 3, and on the next line the default
        // 7 gives 8.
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
        // Times 1000, with 60 as both the default and the parse fallback, so bad input still gives
        // 60000.
        timeout = AppUtils.parseInt(prefs.getString("idm_pref_timeout", "60"), 60) * 1000;
        // With the limiter off, 100 is passed instead of the stored limit. The second argument is
        // false for the download limit and true for the upload limit.
        downloadSpeedLimit = AppUtils.toSpeedLimit(speedLimiter ? prefs.getInt("idm_pref_speed_limit", 100) : 100, false);
        uploadSpeedLimit = AppUtils.toSpeedLimit(speedLimiter ? prefs.getInt("idm_pref_up_speed_limit", 100) : 100, true);
        speedLimitApplied = false;
        wifiLock = prefs.getBoolean("idm_pref_wifi_lock", wifiLock);
        wakeLock = prefs.getBoolean("idm_pref_wake_lock", wakeLock);
        // Falls back to the srv_adm key, then to true. advanceDownloadMethodSet on the next line
        // separates an explicit choice from that fallback.
        advanceDownloadMethod = prefs.getBoolean("idm_pref_advance_download_method", prefs.getBoolean("srv_adm", true));
        advanceDownloadMethodSet = prefs.contains("idm_pref_advance_download_method");
        usePhoneStorageMultiPart = prefs.getBoolean("idm_pref_use_phone_storage_for_multi_part_files", false);
        downloadSubtitlesVideosFolder = prefs.getBoolean("idm_pref_download_subtitles_videos_folder", true);
        disableSubtitleCapture = prefs.getBoolean("idm_pref_disable_subtitle_capture", false);
        // disableTorrent is assigned inside the call. Torrent support is enabled only when it is
        // false and isTorrentSupported() returns true; that second check is skipped when disabled.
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
        downloadProgressHeight = AppUtils.toProgressHeight(prefs.getInt("idm_pref_download_progress_height", -1));
        disableAnimations = prefs.getBoolean("idm_pref_disable_animations", false);
        // Falls back to the srv_enable_copy key, then to true.
        enableSelectionCopyPaste = prefs.getBoolean("enable_selection_copy_paste", prefs.getBoolean("srv_enable_copy", true));
        webviewForceZoom = prefs.getBoolean("webview_force_zoom", false);
        showActiveTimeEta = prefs.getBoolean("show_active_time_eta", true);
        saveTabExitTabDrawer = prefs.getBoolean("save_tab_exit_tab_drawer", false);
        saveTabExitTabDrawerShow = prefs.getBoolean("save_tab_exit_tab_drawer_show", true);
        captureLogcatOnCrash = prefs.getBoolean("capture_logcat_on_crash", true);
        banDis = prefs.getBoolean("ban_dis", banDis);
        gbNumThread = prefs.getInt("gb_num_thread", gbNumThread);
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
        searchEngine = prefs.getInt("search", searchEngine);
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
        colorMode = prefs.getBoolean("cb_colormode", colorMode);
        urlContents = prefs.getInt("url_contents", urlContents);
        // The default comes from defaultInvertColors(), not from the field's current value.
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
        // The default "0,1,2,3,4,5,6" yields seven entries.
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
        tileActionP = prefs.readValue("tile_action_p");
        tileActionS = prefs.readValue("tile_action_s");
        tileActionT = prefs.readValue("tile_action_t");
        tileActionQ = prefs.readValue("tile_action_q");
        fabDownloadBr = prefs.getBoolean("fab_download_br", fabDownloadBr);
        fabSwitchIdm = prefs.getBoolean("fab_switch_idm", fabSwitchIdm);
        skipEditorRowClick = prefs.getBoolean("skip_editor_row_click", skipEditorRowClick);
        // Falls back to {1, 2, 3}.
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
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0. The same applies to nGolP below.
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
        // True when the key is absent; in that case idmPrefAdfa above kept its prior value.
        adfaUnset = !prefs.contains("idm_pref_adfa");
        enableLrGesAbSwTabs = prefs.getBoolean("enable_lr_ges_ab_sw_tabs", enableLrGesAbSwTabs);
        enableSecureIncognitoMode = prefs.getBoolean("enable_secure_incognito_mode", enableSecureIncognitoMode);
        hideDnLockSc = prefs.getBoolean("hide_dn_lock_sc", hideDnLockSc);
        idmpAppVersion = prefs.getInt("idmp_app_version", idmpAppVersion);
        try {
            // A missing key gives SUGGESTION_GOOGLE, and an empty or null value gives
            // SUGGESTION_NONE. valueOf needs the exact constant name, including case, so any other
            // text throws IllegalArgumentException and also ends as SUGGESTION_NONE.
            String s = prefs.getString("suggestions_choice", SuggestionEngine.SUGGESTION_GOOGLE.name());
            suggestionEngine = !TextUtils.isEmpty(s) ? SuggestionEngine.valueOf(s) : SuggestionEngine.SUGGESTION_NONE;
        } catch (IllegalArgumentException e) {
            suggestionEngine = SuggestionEngine.SUGGESTION_NONE;
        }
        try {
            // Same rules as suggestionEngine above, read from its own key.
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
            // Cleared in place rather than replaced, so any holder of this set sees the new
            // contents. A null field gets a fresh set. An exception ends parsing early and keeps
            // the entries added so far.
            Set<String> set = smartDownloadExcludeExtensions;
            if (set == null) {
                smartDownloadExcludeExtensions = new HashSet<>();
            } else {
                set.clear();
            }
            String s = prefs.readString("idm_pref_smart_download_exclude_extensions");
            if (!AppUtils.isEmpty(s)) {
                // Splits on tab, comma, semicolon, CR, LF or any whitespace. Consecutive
                // separators give empty tokens, which the emptiness check below drops.
                String[] ss = s.split("\\t|,|;|\\r|\\n|\\s");
                if (ss.length > 0) {
                    for (String s1 : ss) {
                        // A leading dot is removed and the rest is upper-cased. For example,
                        // ".mp4, Mp3;zip" gives MP4, MP3 and ZIP. The set drops duplicates such as
                        // "mp4" and ".MP4".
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
        // Passes null when the key is absent.
        setDefaultTrackers(prefs.getString("default_trackers", null));
        // custom theme colors are stored as comma separated name:color pairs
        try {
            // Stored as name:color pairs separated by commas. An entry that does not split into
            // exactly two parts on ':' is skipped, and so is one whose color fails to parse. For
            // example, "a:1:2,b" adds nothing. String.split drops trailing empty parts, so "a:"
            // yields one part and is skipped too.
            String s = prefs.readString("theme_custom_dark_colors");
            // Cleared in place like the extension set; a null map is replaced with a new one.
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
            // Same format and rules as the dark colors above, into customLightColors.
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
        grabberFilter = prefs.readString("grabber_filter");
        abfs = prefs.readString("abfs");
        stupm = prefs.getBoolean("stupm", stupm);
        sctnb = prefs.getBoolean("sctnb", sctnb);
        scrn = prefs.getBoolean("scrn", scrn);
        bsbm = prefs.getInt("bsbm", bsbm);
        htsm = prefs.getBoolean("htsm", htsm);
        hdssmsg = prefs.getBoolean("hdssmsg", hdssmsg);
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
        // Both sets get null passed to the parser when their key is absent.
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
        // The default comes from AppUtils.defaultUsstdmtf(), not from the field's current value.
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
        // sspkgn is read here and then set to null when it is non-empty and either package checks
        // are unavailable or checkPackage returns true. It keeps its value only when empty, or
        // when a check is possible and returns false.
        if (!TextUtils.isEmpty(sspkgn = prefs.getString("sspkgn", sspkgn))
                && (!AppUtils.canCheckPackages(context) || AppUtils.checkPackage(context, sspkgn))) {
            sspkgn = null;
        }
        bncce = prefs.getBoolean("bncce", bncce);
        dbfsns = prefs.getString("dbfsns", dbfsns);
        // These two run last so they see every field already loaded above; a read moved after them
        // would not be reflected.
        applyState(currentState());
        AppUtils.onSettingsLoaded(prefs);
    }
}
