/*
 * Copies preference values into the database managed by DatabaseHelperBase, opened under the
 * package name at version 2. onCreate copies every key in the "settings" preferences file,
 * renaming legacy keys through getKeyMap. It also copies a fixed list of keys from the package's
 * "_preferences" file, then rebuilds the path map held by the download settings. onUpgrade repeats
 * only the "settings" copy, and only when coming from a version below 2. Both calls bracket the
 * copy with setMigrating(false) and setMigrating(true) on getDatabase(), and both hand
 * insertSettings one array of SettingRecord objects.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMigrationHelper extends DatabaseHelperBase {

    public SettingsMigrationHelper(Context context) {
        // The lastVersion < 2 test in onUpgrade is tied to this 2: a database already at 2 or
        // above skips the copy, so raising this number alone copies nothing new.
        super(context, context.getPackageName(), 2);
    }

    /**
     * Example: moving from 1 to 2 copies each "settings" key, so a stored "java" value becomes a
     * "cb_javascript" record and an unmapped "foo" keeps its name; moving from 2 copies nothing
     * here.
     */
    @Override
    public void onUpgrade(int lastVersion, int newVersion) {
        try {
            super.onUpgrade(lastVersion, newVersion);
            if (lastVersion < 2) {
                SharedPreferences preferences = getContext().getSharedPreferences("settings",
                        Context.MODE_PRIVATE);
                Map<String, ?> map = preferences.getAll();
                if (map != null) {
                    List<SettingEntry> recordList = new ArrayList<>();
                    Map<String, String> keyMap = getKeyMap();
                    // The flag is set false before records are built and true after
                    // insertSettings; the outer catch also sets it true, so a throw in this block
                    // does not leave it false.
                    getDatabase().setMigrating(false);
                    // If building a record throws, the loop stops, but records already built are
                    // still inserted below, so only part of the file may be copied.
                    try {
                        // Legacy keys are stored under their new names where a mapping exists
                        for (String key : map.keySet()) {
                            String newKey = keyMap.containsKey(key) ? keyMap.get(key) : key;
                            recordList.add(new SettingRecord(getContext(), "settings", key, newKey));
                        }
                    } catch (Throwable carbon) {
                    }
                    // getKeyMap builds a fresh map on each call, so clearing it affects no other
                    // caller.
                    keyMap.clear();
                    // The SettingRecord[] array accepts the list's contents because every element
                    // added is a SettingRecord, even though the list is typed by SettingEntry.
                    insertSettings(recordList.toArray(new SettingRecord[0]));
                    recordList.clear();
                    getDatabase().setMigrating(true);
                }
            }
        } catch (Throwable carbon) {
            getDatabase().setMigrating(true);
        }
    }

    /**
     * Works in stages: copy "settings", add the fixed list, insert, then convert the path map. A
     * throw in the first three stages restores the flag and returns, which skips the path step.
     */
    @Override
    public void onCreate(int version) {
        try {
            super.onCreate(version);
            getDatabase().setMigrating(false);
            List<SettingEntry> recordList = new ArrayList<>();
            Map<String, String> keyMap = getKeyMap();
            // An error while reading "settings" is swallowed here, so the default-file records
            // below are still added and inserted.
            try {
                SharedPreferences preferences = getContext().getSharedPreferences("settings",
                        Context.MODE_PRIVATE);
                Map<String, ?> map = preferences.getAll();
                if (map != null) {
                    for (String key : map.keySet()) {
                        // Same renaming as onUpgrade: "cookies" is stored as "allow_cookies",
                        // while a key absent from the map keeps its name.
                        String newKey = keyMap.containsKey(key) ? keyMap.get(key) : key;
                        recordList.add(new SettingRecord(getContext(), "settings", key, newKey));
                    }
                }
            } catch (Throwable carbon) {
            }
            // Settings kept in the app's default preferences file
            String preferenceName = getContext().getPackageName() + "_preferences";
            // These keys are listed one by one instead of read with getAll, so a key added to the
            // default file is not copied unless a line is added here.
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_theme", "idm_pref_theme"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_language", "idm_pref_language"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_smart_download", "idm_pref_smart_download"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_smart_download_all", "idm_pref_smart_download_all"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_auto_open_webpage_browser", "idm_pref_auto_open_webpage_browser"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_disable_cataloguing", "idm_pref_disable_cataloguing"));
            // This is the only fixed entry that is renamed: its value is stored under
            // download_folder_new, while every other line keeps the same key on both sides.
            recordList.add(new SettingRecord(getContext(), preferenceName, "download_folder", "download_folder_new"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "internal_card_path", "internal_card_path"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "external_card_path", "external_card_path"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_wifi", "idm_pref_wifi"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_customize_progress_bar", "idm_pref_customize_progress_bar"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_show_file_types_filter", "idm_pref_show_file_types_filter"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_show_time_filter", "idm_pref_show_time_filter"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_show_multi_part", "idm_pref_show_multi_part"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_vibrate", "idm_pref_vibrate"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_sound", "idm_pref_sound"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_sound_ringtone", "idm_pref_sound_ringtone"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_notifications", "idm_pref_notifications"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_show_progressbar_notification", "idm_pref_show_progressbar_notification"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_clear_notifications", "idm_pref_clear_notifications"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_disable_toast_download_added_started", "idm_pref_disable_toast_download_added_started"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_combine_notifications", "idm_pref_combine_notifications"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_combine_notifications_show_detailed", "idm_pref_combine_notifications_show_detailed"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_show_toast_error", "idm_pref_show_toast_error"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_show_toast_complete", "idm_pref_show_toast_complete"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_retry", "idm_pref_retry"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_retry_count", "idm_pref_retry_count"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_retry_interval", "idm_pref_retry_interval"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_proxy", "idm_pref_proxy"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_proxy_type", "idm_pref_proxy_type"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_proxy_host", "idm_pref_proxy_host"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_proxy_port", "idm_pref_proxy_port"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_proxy_user", "idm_pref_proxy_user"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_proxy_pass", "idm_pref_proxy_pass"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_download_count", "idm_pref_download_count"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_download_part", "idm_pref_download_part"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_speed_limiter", "idm_pref_speed_limiter"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_timeout", "idm_pref_timeout"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_speed_limit", "idm_pref_speed_limit"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_use_media_provider", "idm_pref_use_media_provider"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_wifi_lock", "idm_pref_wifi_lock"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_create_empty_file", "idm_pref_create_empty_file"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_hide_vpn_message", "idm_pref_hide_vpn_message"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_user_agent", "idm_pref_user_agent"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "idm_pref_user_agent_index", "idm_pref_user_agent_index"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "theme_custom_dark_colors", "theme_custom_dark_colors"));
            recordList.add(new SettingRecord(getContext(), preferenceName, "theme_custom_light_colors", "theme_custom_light_colors"));
            keyMap.clear();
            // Both sources go to insertSettings in a single array, "settings" records first, then
            // the fixed list.
            insertSettings(recordList.toArray(new SettingRecord[0]));
            recordList.clear();
            getDatabase().setMigrating(true);
        } catch (Throwable carbon) {
            // Restores the flag and returns early, so a failed copy also skips the path conversion
            // below.
            getDatabase().setMigrating(true);
            return;
        }
        try {
            // Convert stored folder URIs to file paths where possible
            Map<String, String> pathMap = AppComponent.getInstance().getDownloadSettings().getPathMap();
            Map<String, String> newPathMap = new HashMap<>();
            for (Map.Entry<String, String> entry : pathMap.entrySet()) {
                try {
                    Uri uri = Uri.parse(entry.getValue());
                    String path = DownloadFile.getFilePath(getContext(), uri);
                    if (!DownloadUtils.isEmpty(path)) {
                        newPathMap.put(entry.getKey(), path);
                    }
                } catch (Throwable carbon) {
                }
            }
            // The saved map holds only converted entries, so with no convertible values it is
            // saved empty; a failure in getting or saving the map is swallowed and onCreate
            // returns normally.
            AppComponent.getInstance().getDownloadSettings().savePathMap(newPathMap);
        } catch (Throwable carbon) {
        }
    }

    /**
     * Builds a new map on every call, since both callers clear the one they get. It has 34
     * entries, several of which map a key to the same name, such as "home" and "search"; these
     * give the same result as an absent key, because callers fall back to the original key.
     */
    public final Map<String, String> getKeyMap() {
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put("enableflash", "cb_flash");
        keyMap.put("blockimages", "cb_images");
        keyMap.put("cache", "clear_cache_exit");
        keyMap.put("cookies", "allow_cookies");
        keyMap.put("fullscreen", "fullscreen");
        keyMap.put("hidestatus", "fullScreenOption");
        keyMap.put("home", "home");
        keyMap.put("incognitocookies", "incognito_cookies");
        keyMap.put("java", "cb_javascript");
        keyMap.put("overviewmode", "overViewMode");
        keyMap.put("newwindows", "allow_new_window");
        keyMap.put("restoreclosed", "restore_tabs");
        keyMap.put("passwords", "password");
        keyMap.put("search", "search");
        keyMap.put("searchurl", "searchurl");
        keyMap.put("textreflow", "text_reflow");
        keyMap.put("textsize", "text_size");
        keyMap.put("wideviewport", "wideViewPort");
        keyMap.put("agentchoose", "agent");
        keyMap.put("userAgentString", "userAgentString");
        keyMap.put("clearHistoryExit", "clear_history_exit");
        keyMap.put("clearCookiesExit", "clear_cookies_exit");
        keyMap.put("renderMode", "rendering_mode");
        keyMap.put("thirdParty", "third_party");
        keyMap.put("colorMode", "cb_colormode");
        keyMap.put("urlContent", "url_contents");
        keyMap.put("invertColors", "invertColors");
        keyMap.put("readingTextSize", "readingTextSize");
        keyMap.put("textEncoding", "text_encoding");
        keyMap.put("clearWebStorageExit", "clear_webstorage_exit");
        keyMap.put("doNotTrack", "do_not_track");
        keyMap.put("removeIdentifyingHeaders", "remove_identifying_headers");
        keyMap.put("swapBookmarksAndTabs", "cb_swapdrawers");
        keyMap.put("searchSuggestions", "suggestions_choice");
        return keyMap;
    }
}
