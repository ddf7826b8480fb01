/*
 * Holds the settings and contents of a shortcut menu strip: colours, position, gravity, thickness,
 * and label and scroll flags that round-trip through JSON, plus a runtime list of menu items. A
 * static table maps each integer action code to a light drawable, a dark drawable and a name
 * string. Every item builder reads from that table, and loadMenuItems drops stored items whose
 * action is missing from it. The selection builders list each pickable action plus one entry per
 * JavaScript bookmark, sorted by display name. loadMenuItems refills the live list from the
 * download database, while two refresh flags are set and read per activity kind.
 */
package acr.browser.lightning.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.IncognitoActivity;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.database.BookmarkManager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.core.DownloadType;

import app.download.DownloadDatabase;
import app.download.Triple;
import app.download.DbUtils2;
import app.download.DownloadEntry2;
import app.download.TaskExecutor;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances come from newInstance, either blank with field defaults or parsed from JSON. The item
 * list and the loading and refresh flags carry no serialization annotations and start empty or
 * false in every new instance.
 */
public class ShortcutMenuStrip {

    /**
     * Keyed by Action code. In each Triple, first is the light drawable, second the dark drawable
     * and third the name string, as the setIconLight, setIconDark and setNameRes calls below read
     * them. As a LinkedHashMap it keeps insertion order, though both selection builders re-sort by
     * name. DOWNLOAD_COUNTER is never put here, and DARK_MODE is put only when the feature check
     * passes.
     */
    private static final Map<Integer, Triple<Integer, Integer, Integer>> mIconMap = new LinkedHashMap<>();

    static {
        mIconMap.size();
        // Uses the same three resources that addMenuStripSettingIfEmpty passes directly, so the
        // fallback item and a stored MENU_STRIP_SETTING item get identical icons and name.
        mIconMap.put(Action.MENU_STRIP_SETTING, new Triple<>
                (R.drawable.ic_action_strip_settings_light,
                        R.drawable.ic_action_strip_settings_dark,
                        R.string.shortcut_menu_strip_setting));
        // If the feature check throws, the exception is swallowed and DARK_MODE is left out. The
        // rest of the table still builds, but stored DARK_MODE items are then dropped by
        // loadMenuItems.
        try {
            if (DownloadHelper.isFeatureEnabled("FORCE_DARK")) {
                mIconMap.put(Action.DARK_MODE, new Triple<>
                        (R.drawable.ic_action_dark_mode_light,
                                R.drawable.ic_action_dark_mode_dark,
                                R.string.toggle_dark_mode_browser));
            }
        } catch (Throwable e) {
        }
        mIconMap.put(Action.NEW_TAB, new Triple<>
                (R.drawable.ic_action_plus_light,
                        R.drawable.ic_action_plus_dark,
                        R.string.action_new_tab));
        mIconMap.put(Action.SWITCH_TAB, new Triple<>
                (R.drawable.ic_action_incognito_light,
                        R.drawable.ic_action_incognito,
                        R.string.switch_incognito_normal));
        mIconMap.put(Action.RETURN_IDM, new Triple<>
                (R.drawable.idm_notification,
                        R.drawable.idm_notification_white,
                        R.string.return_to_idm));

        mIconMap.put(Action.CLOSE_CURRENT_TAB, new Triple<>
                (R.drawable.ic_action_close_tab_current_light,
                        R.drawable.ic_action_close_tab_current_dark,
                        R.string.close_tab));
        mIconMap.put(Action.CLOSE_ALL_TABS, new Triple<>
                (R.drawable.ic_action_close_tab_all_light,
                        R.drawable.ic_action_close_tab_all_dark,
                        R.string.close_all_tabs));
        mIconMap.put(Action.CLOSE_OTHER_TABS, new Triple<>
                (R.drawable.ic_action_close_tab_other_light,
                        R.drawable.ic_action_close_tab_other_dark,
                        R.string.close_other_tabs));
        mIconMap.put(Action.EXIT_BROWSER, new Triple<>
                (R.drawable.ic_action_exit_browser_light,
                        R.drawable.ic_action_exit_browser_dark,
                        R.string.exit_browser));
        mIconMap.put(Action.REMEMBER_TABS_EXIT_BROWSER, new Triple<>
                (R.drawable.ic_action_remember_exit_browser_light,
                        R.drawable.ic_action_remember_exit_browser_dark,
                        R.string.remember_tabs_exit_browser));
        mIconMap.put(Action.EXIT_APP, new Triple<>
                (R.drawable.ic_action_exit_light,
                        R.drawable.ic_action_exit_dark,
                        R.string.exit_app));
        mIconMap.put(Action.REMEMBER_TABS_EXIT_APP, new Triple<>
                (R.drawable.ic_action_remember_exit_light,
                        R.drawable.ic_action_remember_exit_dark,
                        R.string.remember_tabs_exit_app));

        mIconMap.put(Action.SCAN_QR_CODE, new Triple<>
                (R.drawable.ic_action_scan_qr_light,
                        R.drawable.ic_action_scan_qr_dark,
                        R.string.scan_qr_code));
        mIconMap.put(Action.LOGIN_USING_EXTERNAL_BROWSER, new Triple<>
                (R.drawable.ic_action_login_light,
                        R.drawable.ic_action_login_dark,
                        R.string.login_external_browser));
        mIconMap.put(Action.CLONE_TAB, new Triple<>
                (R.drawable.ic_action_clone_light,
                        R.drawable.ic_action_clone_dark,
                        R.string.clone_tab));
        mIconMap.put(Action.GRABBER, new Triple<>
                (R.drawable.ic_action_grabber_light,
                        R.drawable.ic_action_grabber_dark,
                        R.string.grabber));
        mIconMap.put(Action.HISTORY, new Triple<>
                (R.drawable.ic_history_light,
                        R.drawable.ic_history_dark,
                        R.string.action_history));
        mIconMap.put(Action.OPEN_URLS_FROM_CLIPBOARD, new Triple<>
                (R.drawable.ic_action_clipboard_light,
                        R.drawable.ic_action_clipboard_dark,
                        R.string.open_tab_from_clipboard));

        mIconMap.put(Action.CLEAR_BROWSING_DATA, new Triple<>
                (R.drawable.ic_action_delete_light,
                        R.drawable.ic_action_delete_dark,
                        R.string.clear_browsing_data));
        mIconMap.put(Action.VIEW_PAGE_SOURCE, new Triple<>
                (R.drawable.ic_action_page_source_light,
                        R.drawable.ic_action_page_source_dark,
                        R.string.view_page_source));
        mIconMap.put(Action.VIEW_PAGE_SOURCE_WITH, new Triple<>
                (R.drawable.ic_action_page_source_ext_light,
                        R.drawable.ic_action_page_source_ext_dark,
                        R.string.view_page_source_with));
        mIconMap.put(Action.PRINT_PAGE, new Triple<>
                (R.drawable.ic_action_print_light,
                        R.drawable.ic_action_print_dark,
                        R.string.print_page));
        mIconMap.put(Action.SAVE_PAGE, new Triple<>
                (R.drawable.ic_action_save_page_light,
                        R.drawable.ic_action_save_page_dark,
                        R.string.save_page));
        mIconMap.put(Action.SAVED_PAGES, new Triple<>
                (R.drawable.ic_action_archive_light,
                        R.drawable.ic_action_archive_dark,
                        R.string.saved_pages));
        mIconMap.put(Action.FIND_IN_PAGE, new Triple<>
                (R.drawable.ic_action_find_text_light,
                        R.drawable.ic_action_find_text_dark,
                        R.string.action_find));
        mIconMap.put(Action.COPY_LINK, new Triple<>
                (R.drawable.ic_action_copy_light,
                        R.drawable.ic_action_copy_dark,
                        R.string.dialog_copy_link));
        mIconMap.put(Action.ADD_HOME_SCREEN, new Triple<>
                (R.drawable.ic_action_add_home_light,
                        R.drawable.ic_action_add_home_dark,
                        R.string.add_home_screen));
        mIconMap.put(Action.BOOKMARKS, new Triple<>
                (R.drawable.ic_action_filled_star_light,
                        R.drawable.ic_action_filled_star_dark,
                        R.string.action_bookmarks));
        mIconMap.put(Action.SHARE_LINK, new Triple<>
                (R.drawable.ic_action_share_light,
                        R.drawable.ic_action_share_dark,
                        R.string.share_link));
        // Shares both drawables with SHARE_LINK, so in the selection lists only the name string
        // tells the two apart.
        mIconMap.put(Action.SHARE_LINK_TO_BROWSER, new Triple<>
                (R.drawable.ic_action_share_light,
                        R.drawable.ic_action_share_dark,
                        R.string.share_link_to_broswer));
        mIconMap.put(Action.READER_MODE, new Triple<>
                (R.drawable.ic_action_reader_mode_light,
                        R.drawable.ic_action_reader_mode_dark,
                        R.string.reading_mode));
        mIconMap.put(Action.HOSTS_MANAGEMENT, new Triple<>
                (R.drawable.ic_action_hosts_management_light,
                        R.drawable.ic_action_hosts_management_dark,
                        R.string.hosts_and_filters));
        mIconMap.put(Action.SITE_SETTINGS, new Triple<>
                (R.drawable.ic_action_site_settings_light,
                        R.drawable.ic_action_site_settings_dark,
                        R.string.site_settings_list));
        mIconMap.put(Action.SITE_SETTINGS_WEBSITE, new Triple<>
                (R.drawable.ic_action_add_site_settings_light,
                        R.drawable.ic_action_add_site_settings_dark,
                        R.string.site_settings));
        mIconMap.put(Action.SETTINGS, new Triple<>
                (R.drawable.ic_action_settings_small_light,
                        R.drawable.ic_action_settings_small_dark,
                        R.string.browser_settings));
        mIconMap.put(Action.SETTINGS_SEARCH, new Triple<>
                (R.drawable.ic_action_settings_search_light,
                        R.drawable.ic_action_settings_search_dark,
                        R.string.settings_search));
        mIconMap.put(Action.ADD_BOOKMARK, new Triple<>
                (R.drawable.ic_action_add_bookmark_light,
                        R.drawable.ic_action_add_bookmark_dark,
                        R.string.action_add_bookmark));
        mIconMap.put(Action.ADD_BOOKMARK_ALL_TABS, new Triple<>
                (R.drawable.ic_action_add_bookmark_all_light,
                        R.drawable.ic_action_add_bookmark_all_dark,
                        R.string.bookmark_all_tabs));
        mIconMap.put(Action.USER_AGENT, new Triple<>
                (R.drawable.ic_action_user_agent_light,
                        R.drawable.ic_action_user_agent_dark,
                        R.string.title_user_agent));
        mIconMap.put(Action.SEARCH_ENGINE, new Triple<>
                (R.drawable.ic_action_search_engine_light,
                        R.drawable.ic_action_search_engine_dark,
                        R.string.title_search_engine));
        mIconMap.put(Action.TEXT_SIZE, new Triple<>
                (R.drawable.ic_action_text_size_light,
                        R.drawable.ic_action_text_size_dark,
                        R.string.title_text_size));
        mIconMap.put(Action.POPUP_HANDLING, new Triple<>
                (R.drawable.ic_action_popup_blocker_light,
                        R.drawable.ic_action_popup_blocker_dark,
                        R.string.popup_handling));
        mIconMap.put(Action.DRM_PROTECTED_PLAY, new Triple<>
                (R.drawable.ic_action_drm_light,
                        R.drawable.ic_action_drm_dark,
                        R.string.drm_protected_video_handling));
        mIconMap.put(Action.GO_BACK, new Triple<>
                (R.drawable.ic_action_arrow_back_light,
                        R.drawable.ic_action_arrow_back_dark,
                        R.string.go_back));
        mIconMap.put(Action.GO_FORWARD, new Triple<>
                (R.drawable.ic_action_arrow_forward_light,
                        R.drawable.ic_action_arrow_forward_dark,
                        R.string.go_forward));
        mIconMap.put(Action.REFRESH_PAGE, new Triple<>
                (R.drawable.ic_action_refresh_light,
                        R.drawable.ic_action_refresh_dark,
                        R.string.refresh_page));
        mIconMap.put(Action.HOME_PAGE, new Triple<>
                (R.drawable.ic_action_home_light,
                        R.drawable.ic_action_home_dark,
                        R.string.home));
        mIconMap.put(Action.HAND_MODE, new Triple<>
                (R.drawable.ic_action_hand_light,
                        R.drawable.ic_action_hand_dark,
                        R.string.title_hand_mode));
        mIconMap.put(Action.OPEN_URL_EDITOR, new Triple<>
                (R.drawable.ic_action_link_light,
                        R.drawable.ic_action_link_dark,
                        R.string.open_page_url_download_editor));
        mIconMap.put(Action.HIDE_STATUS_BAR, new Triple<>
                (R.drawable.ic_action_hide_status_bar_light,
                        R.drawable.ic_action_hide_status_bar_dark,
                        R.string.fullScreenOption));
        mIconMap.put(Action.FULLSCREEN, new Triple<>
                (R.drawable.ic_action_fullscreen_light,
                        R.drawable.ic_action_fullscreen_dark,
                        R.string.fullscreen));
        mIconMap.put(Action.READ_ALOUD, new Triple<>
                (R.drawable.ic_action_speak_light,
                        R.drawable.ic_action_speak_dark,
                        R.string.read_webpage_aloud));
        // Registered so that stored bookmarklet items pass the table lookup in loadMenuItems. Both
        // selection builders skip this generic entry and instead add one entry per JavaScript
        // bookmark.
        mIconMap.put(Action.BOOKMARKLET, new Triple<>
                (R.drawable.ic_action_bookmarklet_light,
                        R.drawable.ic_action_bookmarklet_dark,
                        R.string.bookmarklet));
        mIconMap.put(Action.IDM_SETTINGS, new Triple<>
                (R.drawable.ic_action_idm_settings_light,
                        R.drawable.ic_action_idm_settings_dark,
                        R.string.idm_settings));
        mIconMap.put(Action.TOGGLE_DESKTOP_MODE, new Triple<>
                (R.drawable.ic_action_desktop_light,
                        R.drawable.ic_action_desktop_dark,
                        R.string.toggle_desktop_mode));
        mIconMap.put(Action.SWITCH_TO_PREVIOUS_TAB, new Triple<>
                (R.drawable.ic_action_switch_previous_tab_light,
                        R.drawable.ic_action_switch_previous_tab_dark,
                        R.string.switch_to_previous_tab));
        mIconMap.put(Action.SWITCH_TO_NEXT_TAB, new Triple<>
                (R.drawable.ic_action_switch_next_tab_light,
                        R.drawable.ic_action_switch_next_tab_dark,
                        R.string.switch_to_next_tab));
        mIconMap.put(Action.URL_BACK_STACK, new Triple<>
                (R.drawable.ic_action_url_back_stack_light,
                        R.drawable.ic_action_url_back_stack_dark,
                        R.string.url_back_stack));
        mIconMap.put(Action.URL_FORWARD_STACK, new Triple<>
                (R.drawable.ic_action_url_forward_stack_light,
                        R.drawable.ic_action_url_forward_stack_dark,
                        R.string.url_forward_stack));
        mIconMap.put(Action.URL_FULL_STACK, new Triple<>
                (R.drawable.ic_action_url_full_stack_light,
                        R.drawable.ic_action_url_full_stack_dark,
                        R.string.url_stack));
        mIconMap.put(Action.OPEN_TAB_DRAWER, new Triple<>
                (R.drawable.ic_action_tab_light,
                        R.drawable.ic_action_tab_dark,
                        R.string.tabs));

        mIconMap.put(Action.VIEW_PAGE_RESOURCES, new Triple<>
                (R.drawable.ic_action_view_page_resources_light,
                        R.drawable.ic_action_view_page_resources_dark,
                        R.string.view_page_resources));

        mIconMap.put(Action.RELOAD_ALL_TABS, new Triple<>
                (R.drawable.ic_action_refresh_all_light,
                        R.drawable.ic_action_refresh_all_dark,
                        R.string.reload_all_tabs));

        mIconMap.put(Action.LOAD_ALL_LAZY_TABS, new Triple<>
                (R.drawable.ic_action_refresh_lazy_light,
                        R.drawable.ic_action_refresh_lazy_dark,
                        R.string.load_all_lazy_tabs));
        // The selection builders and loadMenuItems give this action the incognito string as its
        // title, and getMenuItemsCopy can leave it out.
        mIconMap.put(Action.INCOGNITO_SAVE_OPEN_TABS, new Triple<>
                (R.drawable.ic_action_regular_save_light,
                        R.drawable.ic_action_regular_save_dark,
                        R.string.save_open_tabs_restore_next_launch));
        mIconMap.put(Action.OPEN_DOWNLOAD_FOLDER, new Triple<>
                (R.drawable.ic_action_browse_folder_light,
                        R.drawable.ic_action_browse_folder_dark,
                        R.string.open_download_folder));
        mIconMap.put(Action.OPEN_LAST_CLOSED_TAB, new Triple<>
                (R.drawable.ic_action_undo_closed_tab_light,
                        R.drawable.ic_action_undo_closed_tab_dark,
                        R.string.open_last_closed_tab));

        mIconMap.put(Action.DOWNLOAD_FROM_CLIPBOARD, new Triple<>
                (R.drawable.ic_action_download_clipboard_light,
                        R.drawable.ic_action_download_clipboard_dark,
                        R.string.download_link_from_clipboard));
        mIconMap.put(Action.OPEN_IN_APP, new Triple<>
                (R.drawable.ic_action_open_in_app_light,
                        R.drawable.ic_action_open_in_app_dark,
                        R.string.open_in_app));

        mIconMap.put(Action.BATCH_DOWNLOAD, new Triple<>
                (R.drawable.ic_action_batch_download_light,
                        R.drawable.ic_action_batch_download_dark,
                        R.string.batch_download));

        mIconMap.put(Action.VIEW_ALL_PAGE_SOURCES_WITH, new Triple<>
                (R.drawable.ic_action_page_source_all_ext_light,
                        R.drawable.ic_action_page_source_all_ext_dark,
                        R.string.view_all_page_sources_with));
        // getWebpageShortcut reads this entry and unboxes its fields without a null check, so
        // removing it makes that method throw. The selection builders skip it.
        mIconMap.put(Action.WEBPAGE_SHORTCUT, new Triple<>
                (R.drawable.ic_action_web_light,
                        R.drawable.ic_action_web_dark, R.string.webpage_shortcut));
    }

    /**
     * Returns the table's own entry, or null for a code with no entry, such as DOWNLOAD_COUNTER,
     * or DARK_MODE when it was not registered.
     */
    public static Triple<Integer, Integer, Integer> getDefaultIconAndNameByAction(int action) {
        return mIconMap.get(action);
    }

    /**
     * DOWNLOAD_COUNTER has no table entry, so its icons and name are set here directly. The entry
     * is built with its counter shown and already selected, and each call returns a new object.
     */
    public static DownloadEntry2 getDownloadCounterInfo() {
        DownloadEntry2 entry = new DownloadEntry2();
        entry.setAction(ShortcutMenuStrip.Action.DOWNLOAD_COUNTER);
        entry.setIconLight(R.drawable.ic_download_light);
        entry.setIconDark(R.drawable.ic_download_dark);
        entry.setNameRes(R.string.download_button);
        entry.setShowCounter(true);
        entry.setSelected(true);
        return entry;
    }

    /**
     * Builds the pickable list in two steps: one entry per table action except WEBPAGE_SHORTCUT
     * and the generic BOOKMARKLET, then one BOOKMARKLET per JavaScript bookmark carrying its uuid
     * and title. Everything is then sorted by localized name. getItemsForSelectionToolbar repeats
     * this logic for DownloadEntry2, so a change to one belongs in both.
     */
    public static List<DownloadType> getItemsForSelection(Context context,
                                                          BookmarkManager bookmarkManager) {
        // Sized to the table as a capacity hint; bookmarklet entries added below can grow the list
        // past it.
        List<DownloadType> items = new ArrayList<>(mIconMap.size());
        for (Map.Entry<Integer, Triple<Integer, Integer, Integer>> map : mIconMap.entrySet()) {
            // WEBPAGE_SHORTCUT has its own builder in getWebpageShortcut, and bookmarklets are
            // listed per bookmark further down, so neither generic entry is offered here.
            if (map.getKey() == ShortcutMenuStrip.Action.WEBPAGE_SHORTCUT ||
                    map.getKey() == ShortcutMenuStrip.Action.BOOKMARKLET) {
                continue;
            }
            DownloadType item = new DownloadType().
                    setAction(map.getKey()).
                    setIconLight(map.getValue().first).
                    setIconDark(map.getValue().second).
                    setNameRes(map.getValue().third);
            // Matches the title loadMenuItems sets on stored items with the same action, so picker
            // and strip show the same label.
            if (item.getAction() == ShortcutMenuStrip.Action.INCOGNITO_SAVE_OPEN_TABS) {
                item.setTitle(context.getString(R.string.incognito));
            }
            items.add(item);
        }

        // With a null manager, only table actions are listed and no bookmarklet entries are added.
        if (bookmarkManager != null) {
            List<BookMarkItem> bookmarks =
                    bookmarkManager.getAllJavascriptBookmarks(context, true);
            // Each bookmark yields its own BOOKMARKLET entry. The uuid links a picked entry back
            // to its bookmark, which loadMenuItems later looks up by that uuid to refresh the
            // title.
            for (BookMarkItem bookmark : bookmarks) {
                items.add(new DownloadType().setAction(ShortcutMenuStrip.Action.BOOKMARKLET).
                        setUuid(bookmark.getUuid()).
                        setIconLight(R.drawable.ic_action_bookmarklet_light).
                        setIconDark(R.drawable.ic_action_bookmarklet_dark).
                        setNameRes(R.string.bookmarklet).setTitle(bookmark.getTitle()));
            }
        }
        // Compares the strings from getName(context) with DbUtils2.compareStrings, so the result
        // depends on the context's locale and the table's insertion order is lost.
        Collections.sort(items, (o1, o2) -> DbUtils2.compareStrings(o1.getName(context).toString(),
                o2.getName(context).toString()));
        return items;
    }

    /**
     * Same skip rules, incognito title, per-bookmark entries and name sort as
     * getItemsForSelection, but it produces DownloadEntry2 objects.
     */
    public static List<DownloadEntry2> getItemsForSelectionToolbar(Context context,
                                                                   BookmarkManager bookmarkManager) {
        List<DownloadEntry2> items = new ArrayList<>(mIconMap.size());
        for (Map.Entry<Integer, Triple<Integer, Integer, Integer>> map : mIconMap.entrySet()) {
            if (map.getKey() == ShortcutMenuStrip.Action.WEBPAGE_SHORTCUT ||
                    map.getKey() == ShortcutMenuStrip.Action.BOOKMARKLET) {
                continue;
            }
            DownloadEntry2 item = new DownloadEntry2();
            item.setAction(map.getKey()).
                    setIconLight(map.getValue().first).
                    setIconDark(map.getValue().second).
                    setNameRes(map.getValue().third);
            if (item.getAction() == ShortcutMenuStrip.Action.INCOGNITO_SAVE_OPEN_TABS) {
                item.setTitle(context.getString(R.string.incognito));
            }
            items.add(item);
        }

        // A null manager again means no bookmarklet entries.
        if (bookmarkManager != null) {
            List<BookMarkItem> bookmarks =
                    bookmarkManager.getAllJavascriptBookmarks(context, true);
            for (BookMarkItem bookmark : bookmarks) {
                DownloadEntry2 item = new DownloadEntry2();
                item.setAction(ShortcutMenuStrip.Action.BOOKMARKLET).
                        setUuid(bookmark.getUuid()).
                        setIconLight(R.drawable.ic_action_bookmarklet_light).
                        setIconDark(R.drawable.ic_action_bookmarklet_dark).
                        setNameRes(R.string.bookmarklet).setTitle(bookmark.getTitle());
                items.add(item);
            }
        }
        Collections.sort(items, (o1, o2) -> DbUtils2.compareStrings(o1.getName(context).toString(),
                o2.getName(context).toString()));
        return items;
    }

    /**
     * Builds a fresh DownloadType for WEBPAGE_SHORTCUT. The three table integers fill the icon and
     * name slots, and the remaining constructor arguments are fixed at null, an empty string or
     * false.
     */
    public static DownloadType getWebpageShortcut() {
        Triple<Integer, Integer, Integer> menuInfo = mIconMap.get(Action.WEBPAGE_SHORTCUT);
        return new DownloadType(Action.WEBPAGE_SHORTCUT, null,
                "", false,
                menuInfo.first,
                menuInfo.second,
                menuInfo.third, null, null, false);
    }

    /**
     * Returns a strip with field defaults: LEFT position, TOP gravity, thickness 40, every flag
     * false, null colours and an empty item list.
     */
    public static ShortcutMenuStrip newInstance() {
        return new ShortcutMenuStrip();
    }

    /**
     * Null or empty data yields the default strip. Otherwise the text goes to TaskExecutor's
     * fromJson, where the single-letter keys on the fields below are the stored names. Changing a
     * key therefore makes stored data for that field stop loading.
     */
    public static ShortcutMenuStrip newInstance(String data) {
        if (TextUtils.isEmpty(data)) {
            return new ShortcutMenuStrip();
        }
        return TaskExecutor.getInstance().fromJson(data, ShortcutMenuStrip.class);
    }

    /**
     * Returns null for a null or empty path, when BitmapFactory cannot decode the file, and when
     * decoding throws. Any Throwable is caught, so one bad icon file does not stop the caller.
     */
    public static Bitmap tryGetBitmap(String filePath) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                return BitmapFactory.decodeFile(filePath);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Stored under JSON key a. The three colour fields are kept as the stored strings; this class
     * neither parses nor checks them.
     */
    @Expose
    @SerializedName("a")
    private String backGroundColor;

    @Expose
    @SerializedName("b")
    private String iconColor;

    @Expose
    @SerializedName("c")
    private String textColor;

    /**
     * Expected to be LEFT, TOP, RIGHT or BOTTOM, though setPosition does not check the range.
     * isHorizontal treats only TOP and BOTTOM as horizontal, so the default LEFT gives a vertical
     * strip.
     */
    @Expose
    @SerializedName("d")
    private int position = LEFT;

    @Expose
    @SerializedName("e")
    private int gravity = TOP;

    /**
     * Stored as an unconverted number with a default of 40. getThicknessPixel converts it with
     * DbUtils2.toPixels, and getThicknessResolved replaces it with a resource minimum when it is
     * zero or negative.
     */
    @Expose
    @SerializedName("f")
    private int thickness = 40;

    @Expose
    @SerializedName("g")
    private boolean enabled = false;

    @Expose
    @SerializedName("h")
    private boolean enableLabel = false;

    /**
     * Zero unless set or loaded. getMinItemHeightOrWidthPixel converts it with the same
     * DbUtils2.toPixels call used for thickness.
     */
    @Expose
    @SerializedName("i")
    private int minItemHeightOrWidth;

    @Expose
    @SerializedName("j")
    private boolean hideOnScroll = false;

    /**
     * True only while loadMenuItems runs; its finally block resets the flag even when loading
     * throws.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * The live item list returned by getMenuItems. loadMenuItems and replace both clear it before
     * refilling, so a reader during either call sees a partial list; isLoading reports only the
     * loadMenuItems case.
     */
    private final List<DownloadType> menuItems = new ArrayList<>();

    /**
     * Separate flags for normal and incognito activities, written by setRefresh and read by
     * isRefresh.
     */
    private final AtomicBoolean refreshNormal = new AtomicBoolean(false);
    private final AtomicBoolean refreshIncognito = new AtomicBoolean(false);

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;

    public static final int CENTER = 4;
    public static final int FILL = 5;
    public static final int FIT = 6;


    /**
     * Guarantees at least one item. An empty list gets the MENU_STRIP_SETTING entry, built with
     * the same resources as its table entry; a non-empty list is left unchanged.
     */
    public void addMenuStripSettingIfEmpty() {
        if (menuItems.size() == 0) {
            menuItems.add(new DownloadType(Action.MENU_STRIP_SETTING, null,
                    "", false,
                    R.drawable.ic_action_strip_settings_light,
                    R.drawable.ic_action_strip_settings_dark,
                    R.string.shortcut_menu_strip_setting, null, null, false));
        }
    }

    public String getBackGroundColor() {
        return backGroundColor;
    }

    public int getGravity() {
        return gravity;
    }

    public String getIconColor() {
        return iconColor;
    }

    /**
     * Returns the live list itself, so changes made by the caller change the strip.
     */
    public List<DownloadType> getMenuItems() {
        return menuItems;
    }

    /**
     * Copies each item through item.copy(). When showIncognito is false, items with action
     * INCOGNITO_SAVE_OPEN_TABS are left out. Example: items NEW_TAB, INCOGNITO_SAVE_OPEN_TABS,
     * HISTORY with showIncognito false give copies of NEW_TAB and HISTORY, in that order.
     */
    public List<DownloadType> getMenuItemsCopy(boolean showIncognito) {
        List<DownloadType> copies = new ArrayList<>(menuItems.size());
        if (showIncognito) {
            for (DownloadType item : menuItems) {
                copies.add(item.copy());
            }
            return copies;
        }
        for (DownloadType item : menuItems) {
            if (item.getAction() != Action.INCOGNITO_SAVE_OPEN_TABS)
                copies.add(item.copy());
        }
        return copies;
    }

    public int getMinItemHeightOrWidth() {
        return minItemHeightOrWidth;
    }

    public int getMinItemHeightOrWidthPixel() {
        return DbUtils2.toPixels(minItemHeightOrWidth);
    }

    public int getPosition() {
        return position;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getThickness() {
        return thickness;
    }

    /**
     * Converts the stored value directly with no resource fallback, so a thickness of zero stays
     * zero here, unlike in getThicknessResolved.
     */
    public int getThicknessPixel() {
        return DbUtils2.toPixels(thickness);
    }

    /**
     * Uses the stored thickness when it is positive; otherwise it reads one of two resource
     * integers, chosen by enableLabel, and converts that instead. Example: thickness 40 gives
     * toPixels(40); thickness 0 with labels on gives toPixels of menustrip_label_min_width.
     */
    public int getThicknessResolved(Resources resources) {
        return DbUtils2.toPixels(thickness > 0 ? (float) thickness :
                resources.getInteger(this.enableLabel ?
                        R.integer.menustrip_label_min_width :
                        R.integer.menustrip_no_label_min_width));
    }

    public boolean hasMenu() {
        // True as soon as any item is present, including the fallback entry from
        // addMenuStripSettingIfEmpty.
        return menuItems.size() > 0;
    }

    public boolean isEnableLabel() {
        return enableLabel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHideOnScroll() {
        return hideOnScroll;
    }

    /**
     * Only TOP and BOTTOM count as horizontal; LEFT, RIGHT and any out-of-range value count as
     * vertical.
     */
    public boolean isHorizontal() {
        return position == ShortcutMenuStrip.TOP ||
                position == ShortcutMenuStrip.BOTTOM;
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Incognito activities read refreshIncognito and every other activity reads refreshNormal. A
     * null activity fails the instanceof test and reads refreshNormal.
     */
    public boolean isRefresh(BrowserActivity activity) {
        if (activity instanceof IncognitoActivity) {
            return refreshIncognito.get();
        }
        return refreshNormal.get();
    }

    /**
     * Rebuilds the live list from the items stored in DownloadDatabase, keeping their stored
     * order. bookmarkManager must be non-null whenever the database returns items, because here it
     * is used without the null check the selection builders make. Each surviving item gets its
     * resources from the table, an icon bitmap from the app's icons folder and, for bookmarklets,
     * the current bookmark title.
     */
    public void loadMenuItems(Context context, BookmarkManager bookmarkManager) {
        try {
            loading.set(true);
            // Cleared before the query, so if the database returns null the strip ends up with no
            // items.
            menuItems.clear();
            List<DownloadType> items = DownloadDatabase.
                    getInstance(context).getAllMenuItems();
            if (items != null) {
                List<BookMarkItem> bmItems = bookmarkManager.getAllJavascriptBookmarks(context, false);
                // Indexes the JavaScript bookmarks by uuid. Bookmarks with an empty uuid are
                // skipped, and when two share a uuid the later one wins.
                Map<String, BookMarkItem> bmMap = new HashMap<>(bmItems.size());
                for (BookMarkItem item : bmItems) {
                    if (!TextUtils.isEmpty(item.getUuid())) {
                        bmMap.put(item.getUuid(), item);
                    }
                }
                // Each icon file is looked up in the icons folder under the app's files directory,
                // named by the item's icon key plus .png.
                File iconDir = new File(context.getFilesDir(), "icons");
                // The bookmark list is no longer needed once bmMap is built; clearing it empties
                // the list object the manager returned.
                bmItems.clear();
                for (DownloadType item : items) {
                    try {
                        Triple<Integer, Integer, Integer> info = mIconMap.get(item.getAction());
                        // items with an unknown action are dropped
                        if (info == null) {
                            continue;
                        }
                        // A bookmarklet whose uuid is found takes the bookmark's current title.
                        // One whose bookmark is gone, or whose uuid is empty, keeps its stored
                        // title. Example: a stored item with uuid u1, whose bookmark u1 is now
                        // titled Dark, gets the title Dark.
                        if (item.getAction() == Action.BOOKMARKLET) {
                            if (!TextUtils.isEmpty(item.getUuid())) {
                                BookMarkItem bmItem = bmMap.get(item.getUuid());
                                if (bmItem != null) {
                                    item.setTitle(bmItem.getTitle());
                                }
                            }
                        }
                        // Name and icon resources always come from the current table and overwrite
                        // whatever was stored, so editing a table entry also changes items that
                        // are already stored.
                        item.setNameRes(info.third);
                        // A missing or unreadable file leaves the bitmap null through
                        // tryGetBitmap; the light and dark drawables are set either way.
                        File imageFile = new File(iconDir, item.getIconKey() + ".png");
                        item.setIconBitmap(tryGetBitmap(imageFile.getAbsolutePath()));
                        item.setIconLight(info.first);
                        item.setIconDark(info.second);

                        if (item.getAction() == Action.INCOGNITO_SAVE_OPEN_TABS) {
                            item.setTitle(context.getString(R.string.incognito));
                        }
                    } catch (Throwable e) {
                        // An exception while filling one item is printed and the item is still
                        // added below, possibly with only some fields set. The unknown-action
                        // continue is the only path that keeps a stored item out.
                        e.printStackTrace();
                    }
                    menuItems.add(item);
                }
                bmMap.clear();
            }
        } finally {
            // Runs whether or not loading threw, so isLoading cannot stay stuck at true.
            loading.set(false);
        }
    }

    /**
     * Makes the live list hold exactly the given items, in their order. The argument must be a
     * different list from getMenuItems(), since the clear runs first and would otherwise empty
     * both.
     */
    public void replace(List<DownloadType> downloads) {
        menuItems.clear();
        menuItems.addAll(downloads);
    }

    public void setBackGroundColor(String backGroundColor) {
        this.backGroundColor = backGroundColor;
    }

    public void setEnableLabel(boolean enableLabel) {
        this.enableLabel = enableLabel;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHideOnScroll(boolean hideOnScroll) {
        this.hideOnScroll = hideOnScroll;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public void setMinItemHeightOrWidth(int minItemHeightOrWidth) {
        this.minItemHeightOrWidth = minItemHeightOrWidth;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * With a null activity, both flags get the value; otherwise only the flag for that activity
     * kind changes. Returns this so calls can be chained.
     */
    public ShortcutMenuStrip setRefresh(BrowserActivity activity, boolean value) {
        AtomicBoolean ref;
        if (activity == null) {
            // without an activity both flags are updated
            refreshNormal.set(value);
            ref = refreshIncognito;
        } else {
            if (activity instanceof IncognitoActivity) {
                ref = refreshIncognito;
            } else {
                ref = refreshNormal;
            }
        }
        ref.set(value);
        return this;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    /**
     * Integer codes that key the icon table and are stored with each menu item in the database, so
     * an existing number must keep its meaning. The numbers are unique, but the table inserts them
     * in its own order, for example CLOSE_CURRENT_TAB (7) before CLOSE_ALL_TABS (6).
     */
    public static class Action {
        public static final int MENU_STRIP_SETTING = 1;
        public static final int DARK_MODE = 2;
        public static final int NEW_TAB = 3;
        public static final int SWITCH_TAB = 4;
        public static final int RETURN_IDM = 5;
        public static final int CLOSE_ALL_TABS = 6;
        public static final int CLOSE_CURRENT_TAB = 7;
        public static final int CLOSE_OTHER_TABS = 8;
        public static final int EXIT_BROWSER = 9;
        public static final int REMEMBER_TABS_EXIT_BROWSER = 10;
        public static final int SCAN_QR_CODE = 11;
        public static final int LOGIN_USING_EXTERNAL_BROWSER = 12;
        public static final int CLONE_TAB = 13;
        public static final int GRABBER = 14;
        public static final int HISTORY = 15;
        public static final int OPEN_URLS_FROM_CLIPBOARD = 16;
        public static final int CLEAR_BROWSING_DATA = 17;
        public static final int VIEW_PAGE_SOURCE = 18;
        public static final int VIEW_PAGE_SOURCE_WITH = 19;
        public static final int PRINT_PAGE = 20;
        public static final int SAVE_PAGE = 21;
        public static final int SAVED_PAGES = 22;
        public static final int FIND_IN_PAGE = 23;
        public static final int COPY_LINK = 24;
        public static final int ADD_HOME_SCREEN = 25;
        public static final int BOOKMARKS = 26;
        public static final int SHARE_LINK = 27;
        public static final int READER_MODE = 28;
        public static final int HOSTS_MANAGEMENT = 29;
        public static final int SITE_SETTINGS = 30;
        public static final int SITE_SETTINGS_WEBSITE = 31;
        public static final int SETTINGS = 32;
        public static final int SETTINGS_SEARCH = 33;
        public static final int ADD_BOOKMARK = 34;
        public static final int USER_AGENT = 35;
        public static final int SEARCH_ENGINE = 36;
        public static final int TEXT_SIZE = 37;
        public static final int POPUP_HANDLING = 38;
        public static final int DRM_PROTECTED_PLAY = 39;
        public static final int GO_BACK = 40;
        public static final int GO_FORWARD = 41;
        public static final int REFRESH_PAGE = 42;
        public static final int HOME_PAGE = 43;
        public static final int HAND_MODE = 44;
        public static final int OPEN_URL_EDITOR = 45;
        public static final int HIDE_STATUS_BAR = 46;
        public static final int FULLSCREEN = 47;
        public static final int READ_ALOUD = 48;
        public static final int BOOKMARKLET = 49;
        public static final int IDM_SETTINGS = 50;
        public static final int EXIT_APP = 51;
        public static final int REMEMBER_TABS_EXIT_APP = 52;
        public static final int TOGGLE_DESKTOP_MODE = 53;
        /**
         * Has no icon table entry: getDownloadCounterInfo builds its item directly, and
         * loadMenuItems drops stored items with this code.
         */
        public static final int DOWNLOAD_COUNTER = 54;
        public static final int SWITCH_TO_PREVIOUS_TAB = 55;
        public static final int SWITCH_TO_NEXT_TAB = 56;
        public static final int URL_BACK_STACK = 57;
        public static final int URL_FORWARD_STACK = 58;
        public static final int URL_FULL_STACK = 59;
        public static final int OPEN_TAB_DRAWER = 60;
        public static final int VIEW_PAGE_RESOURCES = 61;
        public static final int RELOAD_ALL_TABS = 62;
        public static final int LOAD_ALL_LAZY_TABS = 63;
        public static final int INCOGNITO_SAVE_OPEN_TABS = 64;
        public static final int OPEN_DOWNLOAD_FOLDER = 65;
        public static final int OPEN_LAST_CLOSED_TAB = 66;
        public static final int DOWNLOAD_FROM_CLIPBOARD = 67;
        public static final int OPEN_IN_APP = 68;
        public static final int BATCH_DOWNLOAD = 69;
        public static final int VIEW_ALL_PAGE_SOURCES_WITH = 70;
        public static final int SHARE_LINK_TO_BROWSER = 71;
        public static final int ADD_BOOKMARK_ALL_TABS = 72;
        public static final int WEBPAGE_SHORTCUT = 73;
    }
}
