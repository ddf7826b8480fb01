/*
 * Builds the download manager's settings screen: a header list whose rows open nested preference
 * pages for general, automation, notification, retry, proxy, torrent, advanced and overlay
 * options, plus an empty browser page. The activity wraps the platform preference layout in a
 * toolbar layout, applies DbUtils2 theme colors, and wraps the header click listener so the ninth
 * row starts the browser's settings activity. Pages read and write values through DbUtils2 and
 * announce changes by posting events or calling DownloadHelper. The torrent page fills stringPair,
 * which onDestroy hands to DownloadService, and dialogs register an activityResultListener that
 * receives later activity results.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.activity.AppCompatPreferenceActivity;
import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.IPreferenceBinder;
import acr.browser.lightning.utils.ProxyChangeEvent;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.utils.RecreateDownloadListEvent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.aspsine.multithreaddownload.StringPair;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.TaskHost;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.Sentiment;
import app.download.ExtSettingsFragment;
import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.StorageFile;
import app.download.SelectableItem2;
import app.download.PreferenceStore2;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class IDMSettingsActivity extends AppCompatPreferenceActivity implements app.download.ActivityResultHost {
    /** Gets the next activity result (the tile dialog's picked icon) when one is waiting. */
    private app.download.ActivityResultListener activityResultListener;

    /**
     * Holds a single listener, so a second call replaces the first. onActivityResult offers each
     * result to it and drops it only once it returns true, so a listener that declines a result
     * stays registered for the next one.
     */
    @Override
    public void setActivityResultListener(app.download.ActivityResultListener listener) {
        activityResultListener = listener;
    }

    /**
     * Fully qualified class names of the page fragments; these are the strings PreferenceActivity
     * receives to open a page, and the same names are the ones isValidFragment accepts.
     */
    public static final String GENERAL_FRAGMENT = GeneralPreferenceFragment.class.getName();
    public static final String AUTOMATION_FRAGMENT = AutomationPreferenceFragment.class.getName();
    public static final String NOTIFICATION_FRAGMENT = NotificationPreferenceFragment.class.getName();
    public static final String RETRY_FRAGMENT = RetryPreferenceFragment.class.getName();
    public static final String PROXY_FRAGMENT = ProxyPreferenceFragment.class.getName();
    public static final String TORRENT_FRAGMENT = TorrentPreferenceFragment.class.getName();
    public static final String ADVANCE_FRAGMENT = AdvancePreferenceFragment.class.getName();
    public static final String OVERLAY_FRAGMENT = OverlayPreferenceFragment.class.getName();
    /** The names other screens open these pages by: the torrent page (from the peers list) and the tile settings (the general page, which holds the tile rows). */
    public static final String SETTINGS_FRAGMENT = TORRENT_FRAGMENT;
    public static final String TILE_SETTINGS_FRAGMENT = GENERAL_FRAGMENT;
    /**
     * Copy of the header rows built in onBuildHeaders; handleItemClick and restoreSelection use
     * only its size, to bound the remembered row position.
     */
    public final ArrayList<PreferenceActivity.Header> headers = new ArrayList<>();
    public Toolbar toolbar;
    /**
     * Pending IP filter change: TorrentPreferenceFragment marks it active and stores a filter path
     * through getStringPair, and onDestroy passes the path on to DownloadService when the pair
     * reports pending.
     */
    public final StringPair stringPair = new StringPair();
    /**
     * The first title reported through onTitleChanged, treated as the top-level title; the search
     * action is shown only while it matches settingsTitle, and the toolbar text combines the
     * current title with it.
     */
    public CharSequence firstTitle;
    public CharSequence settingsTitle;

    /**
     * Masks the screen-size bits out of the configuration; since XLARGE is the largest size class,
     * the comparison holds only on extra-large screens, and onIsMultiPane uses it to choose the
     * two-pane layout.
     */
    public static boolean isLargeScreen(final Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Static accessor the torrent page uses to reach the activity's pending IP filter pair; the
     * activity argument must be non-null, as its field is read directly.
     */
    public static StringPair getStringPair(final IDMSettingsActivity activity) {
        return activity.stringPair;
    }

    /**
     * PreferenceActivity calls this before it creates a fragment named in a header or intent, and
     * refuses any name for which it returns false. Every page class here is listed, including
     * BrowserPreferenceFragment, which has no name constant; a new page class has to be added to
     * this chain or it cannot be opened.
     */
    @Override
    public boolean isValidFragment(final String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                AutomationPreferenceFragment.class.getName().equals(fragmentName) ||
                NotificationPreferenceFragment.class.getName().equals(fragmentName) ||
                RetryPreferenceFragment.class.getName().equals(fragmentName) ||
                ProxyPreferenceFragment.class.getName().equals(fragmentName) ||
                TorrentPreferenceFragment.class.getName().equals(fragmentName) ||
                OverlayPreferenceFragment.class.getName().equals(fragmentName) ||
                AdvancePreferenceFragment.class.getName().equals(fragmentName) ||
                BrowserPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Rechecks the remembered header row only when the stored position is still inside the header
     * list, so a negative or stale index leaves the list selection unchanged.
     */
    private void restoreSelection(final AtomicInteger index, final ListView listView) {
        if (index.get() >= 0 && index.get() < headers.size())
            listView.setItemChecked(index.get(), true);
    }

    /**
     * Replaces the platform's header click handling. The ninth row is sent to SettingsActivity and
     * the remembered position is left alone; every other row updates the remembered position and
     * then runs the original listener, which shows that row's page. Any error is printed and shown
     * to the user through DbUtils2.showError instead of escaping from the click.
     */
    private void handleItemClick(final AtomicInteger index, final ListView listView, final AdapterView.OnItemClickListener listener, final AdapterView<?> parent, final View view, final int position, final long id) {
        try {
            // The ninth header opens the browser's SettingsActivity instead of a fragment
            if (position == 8) {
                startActivity(new Intent(this, SettingsActivity.class));
                try {
                    // In two-pane mode the ninth row opens an activity rather than a page in the
                    // right pane, so after 1.5 seconds the row last opened through the original
                    // listener is checked again. Example: the user last opened row 3 (index 2),
                    // taps row 9, and row 3 is checked again.
                    if (isMultiPane() && index.get() >= 0 && index.get() < headers.size())
                        listView.postDelayed(() -> restoreSelection(index, listView), 1500L);
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            } else {
                // The position is stored before delegating, so a later tap on the ninth row brings
                // the selection back to this row.
                index.set(position);
                listener.onItemClick(parent, view, position, id);
            }
        } catch (Throwable error) {
            error.printStackTrace();
            DbUtils2.showError(this, error.getMessage());
        }
    }

    /**
     * Loads the header rows from R.xml.pref_headers into the list PreferenceActivity supplies,
     * keeps a copy in headers, then tries to recolor the view with id android.R.id.title. Both
     * later steps swallow any error, so neither can stop the header list that was already loaded.
     */
    @Override
    public void onBuildHeaders(final List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
        try {
            // Cleared first because the platform can build the headers again, for example after
            // invalidateHeaders; without it the copy would hold the rows twice and the bound
            // checks would accept positions past the real list.
            headers.clear();
            headers.addAll(target);
        } catch (Throwable ignored) {
        }
        try {
            Integer color_text = DbUtils2.getInstance(getApplicationContext()).getTextColor();
            if (color_text != null) {
                // Skipped when no theme text color is set or no title view exists; a missing field
                // or refused access throws and is ignored, leaving the default color.
                View title = findViewById(android.R.id.title);
                if (title != null) {
                    // Applies the theme's text color through the title view's private field
                    Field mTextColor = title.getClass().getDeclaredField("mTextColor");
                    mTextColor.setAccessible(true);
                    mTextColor.setInt(title, color_text);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first child of the content frame is taken to be the platform's preference layout and
        // must be a LinearLayout, or the cast fails.
        final ViewGroup content_frame = findViewById(android.R.id.content);
        final LinearLayout main_Layout = (LinearLayout) content_frame.getChildAt(0);
        @SuppressLint("InflateParams") final LinearLayout parent = (LinearLayout) View.inflate(this, R.layout.toolbar_settings_idm, null);
        // removeAllViews detaches the original layout held in main_Layout; adding it to parent
        // before this would throw, because a view can have only one parent. The toolbar layout
        // then becomes the frame's only child.
        content_frame.removeAllViews();
        parent.addView(main_Layout);
        content_frame.addView(parent);
        // The settings string becomes both the initial toolbar title and settingsTitle, the value
        // onCreateOptionsMenu and onTitleChanged compare against to decide whether search is
        // shown.
        final String received = getString(R.string.settings);
        settingsTitle = received;
        toolbar = parent.findViewById(R.id.toolbar);
        toolbar.setTitle(received);
        setSupportActionBar(toolbar);
        getSupportActionBar().ۦۖ۟(true);
        try {
            // A theme background color, when set, paints both the window and the header list; a
            // null color keeps the layout's own backgrounds.
            final Integer color = DbUtils2.getInstance(getApplicationContext()).getBackgroundColor();
            if (color != null) {
                getWindow().getDecorView().setBackgroundColor(color);
                getListView().setBackgroundColor(color);
            }
        } catch (Throwable ignored) {
        }
        try {
            Integer title_color = DbUtils2.getInstance(getApplicationContext()).getPrimaryColor();
            Integer status_Color = DbUtils2.getInstance(getApplicationContext()).getStatusBarColor();
            final Integer navigationBarColor = DbUtils2.getInstance(getApplicationContext()).getNavigationBarColor();
            Window window = getWindow();
            if (navigationBarColor != null)
                window.setNavigationBarColor(navigationBarColor);
            // The status bar takes the theme status color when it is set and non-zero, otherwise
            // the primary color; example: status 0 with a primary color set gives the primary
            // color. The translucent-status flag is cleared and the draw-system-bar-backgrounds
            // flag added because Android ignores setStatusBarColor without them. With no usable
            // status color and a null primary color the flags are left alone.
            if ((status_Color != null && status_Color != 0) || title_color != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor((status_Color != null && status_Color != 0) ? status_Color : title_color);
            }
        } catch (Throwable ignored) {
        }
        try {
            // Wraps the click listener PreferenceActivity installed on the header list so
            // handleItemClick can intercept rows; when the list or its listener is missing, clicks
            // keep their default behaviour. The shared index starts at 0, so tapping the ninth row
            // before any other row later rechecks the first row.
            final ListView listView = findViewById(android.R.id.list);
            if (listView != null) {
                final AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
                if (listener != null) {
                    // AtomicInteger serves as a mutable box the click lambda can update, since a
                    // captured local must be effectively final.
                    final AtomicInteger index = new AtomicInteger(0);
                    listView.setOnItemClickListener((parent1, view, position, id) -> handleItemClick(index, listView, listener, parent1, view, position, id));
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Rebuilds the menu each time: inflates the search action, tints it when a search color is
     * set, and shows it only while the top-level title is the settings string. If firstTitle is
     * still null, equals returns false and the action is hidden. An error while tinting skips the
     * visibility update.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final Integer color = DbUtils2.getInstance(getApplicationContext()).getSearchColor();
        final MenuItem search_item = menu.findItem(R.id.action_search);
        if (search_item != null)
            try {
                if (color != null)
                    DownloadHelper.tintMenuItem(menu.findItem(R.id.action_search), color, true);
                if (settingsTitle.equals(firstTitle))
                    search_item.setVisible(true);
                else
                    search_item.setVisible(false);
            } catch (Throwable ignored) {
            }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // An IP filter change made on the torrent page (the pair holds the new filter path,
            // "" when filtering was switched off) is handed to the download service.
            if (stringPair.isPending())
                DownloadService.startPendingDownloads(getApplicationContext(), stringPair.getSecond());
        } catch (Throwable ignore) {
        }
        // Download resources are released only when no download is active and no stop has been
        // requested, so this call is skipped while a transfer is running or a stop is under way.
        try {
            if (DownloadHelper.activeDownloads.get() <= 0 && !DownloadHelper.stopRequested)
                DownloadHelper.releaseResources(getApplicationContext());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Offers the result to the registered listener first and clears the listener only when it
     * reports the result handled; the request-140 check below runs regardless, so both can act on
     * the same result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        app.download.ActivityResultListener listener = activityResultListener;
        if (listener != null && listener.onActivityResult(requestCode, resultCode, data)) {
            activityResultListener = null;
        }
        // The folder picked for Move files when download finishes (DownloadDialogs.showFolderChooser):
        // finished downloads are moved there from now on.
        if (requestCode == 140 && resultCode == RESULT_OK && data != null && !TextUtils.isEmpty(data.getStringExtra("result"))) {
            // Both the path and the on switch are written, so getMoveFilesSummary shows the new
            // folder instead of the disabled label; an empty or missing result leaves these
            // settings unchanged.
            DbUtils2.getSettings(this).putString("idm_pref_move_files_download_finish_path", data.getStringExtra("result"));
            DbUtils2.getSettings(this).putBoolean("idm_pref_move_files_download_finish", true);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Two-pane layout only on extra-large screens; on smaller screens the header list and each
        // page are shown one at a time.
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow behaves like the back button, the search action opens
        // DownloadDialogs.showSearch, and any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_search) {
            DownloadDialogs.showSearch(this, true, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTitleChanged(final CharSequence title, final int color) {
        // The first title reported is kept as the top-level title. Search stays visible while the
        // title is empty or equals the settings string, and the toolbar text is DbUtils2.combine
        // of the new title and that first title. Errors after the superclass call are ignored.
        super.onTitleChanged(title, color);
        try {
            if (firstTitle == null)
                firstTitle = title;
            if (toolbar != null) {
                try {
                    MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
                    if (item != null)
                        item.setVisible(TextUtils.isEmpty(title) || settingsTitle.equals(title));
                } catch (Throwable ignored) {
                }
                toolbar.setTitle(DbUtils2.combine(title, firstTitle));
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * General page: tile action rows, progress bar display style, language and theme, smart
     * download options, a reset for notification opt-outs and a multi-choice of progress
     * conditions. All listeners are attached in onCreate right after R.xml.pref_general_n is
     * inflated.
     */
    public static class GeneralPreferenceFragment extends ExtSettingsFragment {
        public static final int REQUEST_CODE = 12;

        public GeneralPreferenceFragment() {
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general_n);

            // The four tile rows map to tile action slots 2, 3, 4 and 5 in that order; each row
            // uses the same slot number for its summary, its selector and its refresh callback, so
            // a change to one has to be made to all three.
            final Preference primary = findPreference("idm_pref_primary_tile");
            final Preference secondary = findPreference("idm_pref_secondary_tile");
            final Preference tertiary = findPreference("idm_pref_tertiary_tile");
            final Preference quaternary = findPreference("idm_pref_quaternary_tile");

            primary.setTitle(getString(R.string.select_x_tile_action, getString(R.string.primary)));
            secondary.setTitle(getString(R.string.select_x_tile_action, getString(R.string.secondary)));
            tertiary.setTitle(getString(R.string.select_x_tile_action, getString(R.string.third)));
            quaternary.setTitle(getString(R.string.select_x_tile_action, getString(R.string.fourth)));

            // Each summary describes the action stored for that slot; "N/A" is passed to
            // getTileSummary as the fallback text.
            primary.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(2), "N/A"));
            secondary.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(3), "N/A"));
            tertiary.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(4), "N/A"));
            quaternary.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(5), "N/A"));

            // A click opens DownloadDialogs.showTileSelector for the row's slot, with a callback
            // that rereads that slot and updates only that row's summary.
            primary.setOnPreferenceClickListener(p -> onPrimaryTileSecondClicked(primary, p));
            secondary.setOnPreferenceClickListener(p -> onSecondaryTileClicked(secondary, p));
            tertiary.setOnPreferenceClickListener(p -> onTertiaryTileClicked(tertiary, p));
            quaternary.setOnPreferenceClickListener(p -> onQuaternaryTileClicked(quaternary, p));
            quaternary.setOnPreferenceClickListener(p -> onQuaternaryTileClicked(quaternary, p));

            // The progress bar style list is filled in code: five labels paired by position with
            // the values "0" to "4", so a stored "3" shows the fourth label, the
            // display_progress_x text with the dynamic note. Labels and values must keep the same
            // length and order.
            final ListPreference mListPreference = (EListPreference) findPreference("idm_pref_customize_progress_bar");
            // The first label has "%%" replaced with "%" because getString without format
            // arguments returns the doubled sign unchanged.
            mListPreference.setEntries(new CharSequence[]{
                    getString(R.string.display_progress_2).replace("%%", "%"),
                    TextUtils.concat(getString(R.string.display_progress_1), " (", DbUtils2.toWarningText(getString(R.string.dynamic)), ")"),
                    TextUtils.concat(getString(R.string.display_progress_1), " (", DbUtils2.toWarningText(getString(R.string.fixed)), ")"),
                    TextUtils.concat(getString(R.string.display_progress_x, "% + MB / MB"), " (", DbUtils2.toWarningText(getString(R.string.dynamic)), ")"),
                    TextUtils.concat(getString(R.string.display_progress_x, "% + MB / MB"), " (", DbUtils2.toWarningText(getString(R.string.fixed)), ")"),
            });
            mListPreference.setEntryValues(new String[]{
                    "0",
                    "1",
                    "2",
                    "3",
                    "4",
            });
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_show_persistent_notification"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_disable_animations"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("sdusbps"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(mListPreference);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_dvlc"), "0");
            {
                // The language summary is looked up from the stored value, and an unknown value
                // (index -1) clears it. The language read from DbUtils2 at this point is captured
                // for onLanguageChanged, which writes and applies settings only when the new
                // choice differs from it.
                final ListPreference mLanguagePreference = (ListPreference) findPreference("idm_pref_language");
                final int index = mLanguagePreference.findIndexOfValue(mLanguagePreference.getValue());
                final String current = DbUtils2.getInstance(getActivity().getApplicationContext()).getLanguage();
                mLanguagePreference.setSummary(index >= 0 ? mLanguagePreference.getEntries()[index] : null);
                mLanguagePreference.setOnPreferenceChangeListener((preference, newValue) -> onLanguageChanged(current, preference, newValue));
            }
            {
                // Same pattern for the theme, except the captured value is the stored theme index,
                // which onThemeChanged compares with the index of the new value.
                final ListPreference mThemePreference = (ListPreference) findPreference("idm_pref_theme");
                final int new_index = mThemePreference.findIndexOfValue(mThemePreference.getValue());
                final int current_index = DbUtils2.getInstance(getActivity().getApplicationContext()).getThemeIndex();
                mThemePreference.setSummary(new_index >= 0 ? mThemePreference.getEntries()[new_index] : null);
                mThemePreference.setOnPreferenceChangeListener((preference, value) -> onThemeChanged(current_index, preference, value));
            }
            // Excluded extensions
            {
                // The exclusion list applies only when smart download is on and smart download for
                // all files is off; the state is set here and recomputed by both switches' change
                // listeners. Example: smart on and all on gives a disabled list.
                final ESwitchPreference mSmartPreference = (ESwitchPreference) findPreference("idm_pref_smart_download");
                final Preference mExcludePreference = findPreference("idm_pref_smart_download_exclude_extensions");
                final ESwitchPreference mSmartAllPreference = (ESwitchPreference) findPreference("idm_pref_smart_download_all");
                mExcludePreference.setEnabled(mSmartPreference.isSwitchChecked() && !mSmartAllPreference.isSwitchChecked());
                mSmartAllPreference.setOnPreferenceChangeListener((preference, newValue) -> updateExcludeEnabled(mExcludePreference, mSmartPreference, mSmartAllPreference, preference, newValue));
                mSmartPreference.setOnPreferenceChangeListener((preference, newValue) -> onSmartDownloadChanged(mExcludePreference, mSmartPreference, mSmartAllPreference, preference, newValue));
            }
            final Preference resetAll = findPreference("reset_all_notification_opt_outs");
            resetAll.setOnPreferenceClickListener(this::resetAllNotificationOptOuts);

            {
                // Three choices whose positions 0, 1 and 2 are the indices saved through
                // saveProgressItems and turned back into labels by setSelectedSummary.
                final Preference actionColorTypePreference = findPreference("seactioncond");
                final CharSequence[] items = {
                        DbUtils2.appendSuffix(getString(R.string.download_exists), "!"),
                        getString(R.string.note_download_link_exists_but_file_doesnt_exist),
                        DbUtils2.appendSuffix(getString(R.string.file_exists), "!")
                };
                setSelectedSummary(actionColorTypePreference, items, DbUtils2.getInstance(getActivity()).getSelectedProgressItems());
                actionColorTypePreference.setOnPreferenceClickListener(preference -> showMultiChoiceDialog(actionColorTypePreference, items, preference));
            }
            // Changing progress bar height, full-name display or the bottom progress option posts
            // RecreateDownloadListEvent so the download list is rebuilt; each listener returns
            // true so the framework keeps the new value.
            findPreference("idm_pref_download_progress_height").setOnPreferenceChangeListener((preference, value) -> onRecreateListChanged(preference, value));
            findPreference("show_full_name_progress_bar").setOnPreferenceChangeListener((preference, value) -> onFullNameChanged(preference, value));
            findPreference("idm_pref_download_progress_bottom").setOnPreferenceChangeListener((preference, value) -> onTileChanged(preference, value));
        }

        // ==================== LISTENERS ====================

        private boolean onPrimaryTileSecondClicked(final Preference secondary, final Preference preference) {
            // Opens the tile selector for slot 2 and hands it a callback that refreshes the
            // summary of the row given as the first argument.
            DownloadDialogs.showTileSelector((IDMSettingsActivity) getActivity(), 2, () -> updatePrimaryTileSummary(secondary));
            return true;
        }

        private void updatePrimaryTileSummary(final Preference preference) {
            preference.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(2), "N/A"));
        }

        private boolean onSecondaryTileClicked(final Preference secondary, final Preference preference) {
            DownloadDialogs.showTileSelector((IDMSettingsActivity) getActivity(), 3, () -> updateSecondaryTileSummary(secondary));
            return true;
        }

        private void updateSecondaryTileSummary(final Preference preference) {
            preference.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(3), "N/A"));
        }

        private boolean onTertiaryTileClicked(final Preference tertiary, final Preference preference) {
            DownloadDialogs.showTileSelector((IDMSettingsActivity) getActivity(), 4, () -> updateTertiaryTileSummary(tertiary));
            return true;
        }

        private void updateTertiaryTileSummary(final Preference preference) {
            preference.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(4), "N/A"));
        }

        private boolean onQuaternaryTileClicked(final Preference quaternary, final Preference preference) {
            DownloadDialogs.showTileSelector((IDMSettingsActivity) getActivity(), 5, () -> updateQuaternaryTileSummary(quaternary));
            return true;
        }

        private void updateQuaternaryTileSummary(final Preference preference) {
            preference.setSummary(DownloadDialogs.getTileSummary(getActivity(), DbUtils2.getInstance(getActivity()).getTileAction(5), "N/A"));
        }

        /**
         * Accepts a null value without acting. Otherwise it updates the summary and saves the new
         * index, then branches: indices 2 and 3 start ColorSelection, with "show" true only when
         * the theme changed, "dark" true for index 3 and the label as "name"; any other index that
         * differs from the one captured at page creation is written to the preference key, marked
         * as changed and applied through DownloadHelper. Example: captured 0 and new index 1
         * writes and applies; new index 3 only starts ColorSelection.
         */
        private boolean onThemeChanged(final int current_index, final Preference preference, final Object newValue) {
            if (newValue == null)
                return true;
            final String new_theme = newValue.toString();
            final ListPreference listPreference = (ListPreference) preference;
            final int new_index = listPreference.findIndexOfValue(new_theme);
            preference.setSummary(new_index >= 0 ? listPreference.getEntries()[new_index] : null);
            DbUtils2.getInstance(getActivity().getApplicationContext()).saveThemeIndex(new_index);
            if (new_index == 2 || new_index == 3)
                startActivity(new Intent(getActivity().getApplicationContext(), ColorSelection.class)
                        .putExtra("show", current_index != new_index)
                        .putExtra("dark", new_index == 3)
                        .putExtra("name", preference.getSummary())
                );
            else if (current_index != new_index) {
                DbUtils2.getSettings(preference.getContext()).putString(preference.getKey(), new_theme);
                DbUtils2.markSettingsChanged(preference.getContext(), true);
                DownloadHelper.applyDownloadSettings(getActivity().getApplicationContext());
            }
            return true;
        }

        /**
         * Updates the summary from the new value, and only when it differs from the language
         * captured at page creation writes it, marks settings changed and applies them; returning
         * true lets the list preference keep the value too.
         */
        private boolean onLanguageChanged(final String current, final Preference preference, final Object newValue) {
            if (newValue == null)
                return true;
            final String new_lang = newValue.toString();
            final ListPreference listPreference = (ListPreference) preference;
            final int index = listPreference.findIndexOfValue(new_lang);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            if (!new_lang.equals(current)) {
                DbUtils2.getSettings(preference.getContext()).putString(preference.getKey(), new_lang);
                DbUtils2.markSettingsChanged(preference.getContext(), true);
                DownloadHelper.applyDownloadSettings(getActivity().getApplicationContext());
            }
            return true;
        }

        /**
         * Switching smart download on calls DownloadHelper.onSmartDownloadAllEnabled; in either
         * direction the exclusion row's enabled state is recomputed from the two switches.
         * Returning false tells the Preference framework not to apply newValue itself.
         */
        private boolean onSmartDownloadChanged(final Preference mExcludePreference, final ESwitchPreference mSmartPreference, final ESwitchPreference mSmartAllPreference, final Preference preference, final Object newValue) {
            if (newValue instanceof Boolean && (Boolean) newValue)
                DownloadHelper.onSmartDownloadAllEnabled(getActivity());
            mExcludePreference.setEnabled(mSmartPreference.isSwitchChecked() && !mSmartAllPreference.isSwitchChecked());
            return false;
        }

        /**
         * Static form of the same rule, used by the smart-download-for-all switch: the exclusion
         * row is enabled only for smart on and all off. It also returns false.
         */
        public static boolean updateExcludeEnabled(final Preference mExcludePreference, final ESwitchPreference mSmartPreference, final ESwitchPreference mSmartAllPreference, final Preference preference, final Object newValue) {
            mExcludePreference.setEnabled(mSmartPreference.isSwitchChecked() && !mSmartAllPreference.isSwitchChecked());
            return false;
        }

        /**
         * Gathers every stored key that starts with "noo_" before editing, then removes them
         * through one editor applied asynchronously, rather than changing preferences while
         * iterating the map getAll returned. A success message appears even when nothing matched;
         * any error is shown instead. Returns true to mark the click handled.
         */
        private boolean resetAllNotificationOptOuts(final Preference preference) {
            try {
                final Set<String> keys = new HashSet<>();
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                for (String key : sharedPreferences.getAll().keySet()) {
                    if (key.startsWith("noo_"))
                        keys.add(key);
                }
                if (keys.size() > 0) {
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    for (final String key : keys)
                        editor.remove(key);
                    editor.apply();
                    keys.clear();
                }
                DbUtils2.showSuccess(getActivity(), getString(R.string.success_action));
            } catch (Throwable error) {
                DbUtils2.showError(getActivity(), error.getMessage());
            }
            return true;
        }

        private boolean onTileChanged(final Preference preference, final Object newValue) {
            DownloadHelper.postEvent(getActivity(), new RecreateDownloadListEvent());
            return true;
        }

        private boolean onFullNameChanged(final Preference preference, final Object newValue) {
            DownloadHelper.postEvent(getActivity(), new RecreateDownloadListEvent());
            return true;
        }

        private boolean onRecreateListChanged(final Preference preference, final Object newValue) {
            DownloadHelper.postEvent(getActivity(), new RecreateDownloadListEvent());
            return true;
        }

        public static boolean onChoiceChanged(final AppDialog dialog, final Integer[] which, final CharSequence[] text) {
            return false;
        }

        /**
         * Saves the indices checked in the dialog, then rebuilds the summary from the stored
         * selection rather than from the dialog, so the row shows what was actually saved.
         */
        private void onMultiChoiceSaved(final Preference preference, final CharSequence[] items, final AppDialog md, final Sentiment sentiment) {
            final Integer[] which = md.getSelectedIndices();
            DbUtils2.getInstance(getActivity()).saveProgressItems(which, true);
            setSelectedSummary(preference, items, DbUtils2.getInstance(getActivity()).getSelectedProgressItems());
        }

        /**
         * With no stored selection all three choices start checked, matching setSelectedSummary,
         * which lists every item for a null selection. Only the positive button saves; cancelling
         * leaves the stored selection as it was.
         */
        private boolean showMultiChoiceDialog(final Preference preference, final CharSequence[] items, final Preference preference1) {
            final Set<Integer> selected = DbUtils2.getInstance(getActivity()).getSelectedProgressItems();
            final Integer[] which = selected == null ? new Integer[]{0, 1, 2} : selected.toArray(new Integer[0]);
            new AppDialog.Builder(getActivity())
                    .title(preference.getTitle())
                    .items(items)
                    .itemsCallbackMultiChoice(which, (md, selections, selectedItems) -> onChoiceChanged(md, selections, selectedItems))
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onPositive((md, sentiment) -> onMultiChoiceSaved(preference, items, md, sentiment))
                    .show();
            return true;
        }

        /**
         * Builds the summary from stored indices: null lists all items, an empty set shows "N/A",
         * and otherwise labels of valid indices are joined with ", " in the set's iteration order,
         * skipping out-of-range ones. Example: three items and {0, 7} gives only the first label;
         * {7} alone gives "N/A".
         */
        public static void setSelectedSummary(final Preference preference, final CharSequence[] items, final Set<Integer> selected_indices) {
            if (selected_indices == null)
                preference.setSummary(TextUtils.join(", ", items));
            else if (selected_indices.size() == 0)
                preference.setSummary("N/A");
            else {
                final StringBuilder builder = new StringBuilder();
                for (final Integer index : selected_indices) {
                    if (index >= 0 && index < items.length) {
                        if (builder.length() > 0)
                            builder.append(", ");
                        builder.append(items[index]);
                    }
                }
                if (builder.length() == 0)
                    preference.setSummary("N/A");
                else
                    preference.setSummary(builder);
            }
        }
    }


    /**
     * Automation page: binds summaries for its rows, confirms turning off the delete-only-finished
     * option, and keeps the move-files row summary in step with the folder the activity stores.
     */
    public static class AutomationPreferenceFragment extends ExtSettingsFragment {

        public AutomationPreferenceFragment() {
        }

        /**
         * Dialog callbacks that set the switch off or on.
         */
        public static void uncheckSwitch(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(false);
        }

        public static void checkSwitch(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(true);
        }

        /**
         * When the clicked switch reads off, a non-cancellable confirmation asks first; yes leaves
         * it off, no turns it back on. Returns true to mark the click handled while the dialog is
         * shown; when the switch reads on no confirmation is needed and false is returned.
         */
        private boolean onDeleteOnlyFinishedClicked(final Preference preference) {
            if (preference instanceof ESwitchPreference) {
                final ESwitchPreference mLogPreference = (ESwitchPreference) preference;
                if (!mLogPreference.isSwitchChecked()) {
                    new AppDialog.Builder(getActivity()).title(R.string.confirm)
                            .cancelable(false)
                            .content(R.string.q_confirm)
                            .positiveText(R.string.action_yes).negativeText(R.string.action_no)
                            .onPositive((md, sentiment) -> uncheckSwitch(mLogPreference, md, sentiment))
                            .onNegative((md, sentiment) -> checkSwitch(mLogPreference, md, sentiment))
                            .show();
                    return true;
                }
            }
            return false;
        }

        private boolean onMoveFilesClicked(final Preference preference, final Preference click_preference) {
            // The picked folder comes back to the activity; onResume shows it in the summary.
            DownloadDialogs.showFolderChooser((IDMSettingsActivity) getActivity(), () -> updateMoveFilesSummary(preference));
            return true;
        }

        /**
         * Shared by the folder chooser callback and onResume, so the row reflects the stored path
         * however the page comes back into view.
         */
        private void updateMoveFilesSummary(final Preference preference) {
            preference.setSummary(getMoveFilesSummary(getActivity()));
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_automation);
            findPreference("idm_pref_delete_links_after_days_only_finished").setOnPreferenceClickListener(this::onDeleteOnlyFinishedClicked);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_delete_links_after_days"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_adfa"), "1");
            {
                final Preference mPathPreference = findPreference("idm_pref_move_files_download_finish");
                mPathPreference.setOnPreferenceClickListener(preference -> onMoveFilesClicked(mPathPreference, preference));
                mPathPreference.setSummary(getMoveFilesSummary(getActivity()));
            }
            // From Android 10 (API 29) on, the two Wi-Fi switch-off titles get a warning suffix
            // built from feature_not_supported_android_x with "10+"; this code leaves the rows in
            // the list and does not disable them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final Preference finishPreference = findPreference("switch_off_wifi_all_downloads_finish");
                final Preference finishOnlyMobilePreference = findPreference("switch_off_wifi_all_downloads_finish_only");
                finishPreference.setTitle(TextUtils.concat(getString(R.string.switch_off_wifi_on_all_downloads_finish), " (", DbUtils2.toWarningText(getString(R.string.feature_not_supported_android_x, "10+")), ")"));
                finishOnlyMobilePreference.setTitle(TextUtils.concat(getString(R.string.switch_off_wifi_on_all_downloads_finish_only), " (", DbUtils2.toWarningText(getString(R.string.feature_not_supported_android_x, "10+")), ")"));
            }
        }

        @Override
        public void onResume() {
            // Refreshes the move-files summary on every return to the page, picking up a folder
            // the activity stored from the picker result (request 140) while this page was paused.
            super.onResume();
            updateMoveFilesSummary(findPreference("idm_pref_move_files_download_finish"));
        }

        /**
         * Returns the disabled label when no path is stored, the feature switch is off, or both
         * the torrent and non-torrent switches are off (each defaults to on). Otherwise it shows
         * the path followed by a cataloguing note: the move-specific disable flag wins and
         * defaults to the general disable flag. Example: move flag absent and general flag true
         * makes isEnabled false, giving the cataloguing-disabled note.
         */
        public static CharSequence getMoveFilesSummary(final Context context) {
            final String path = DbUtils2.getSettings(context).getString("idm_pref_move_files_download_finish_path");
            if (TextUtils.isEmpty(path) || !DbUtils2.getSettings(context).getBoolean("idm_pref_move_files_download_finish") ||
                    (!DbUtils2.getSettings(context).getBoolean("idm_pref_move_files_download_finish_non_torrent", true) &&
                            !DbUtils2.getSettings(context).getBoolean("idm_pref_move_files_download_finish_torrent", true)))
                return context.getString(R.string.state_disabled);
            final boolean isEnabled = !DbUtils2.getSettings(context).getBoolean("idm_pref_move_file_disable_cataloguing", DbUtils2.getSettings(context).getBoolean("idm_pref_disable_cataloguing"));
            return TextUtils.concat(DbUtils2.formatString(context, R.string.files_will_moved_to_location_x, path), "\n\n", context.getString(isEnabled ? R.string.cataloging_is_enabled_new_location : R.string.cataloging_is_disabled_new_location));
        }
    }


    /**
     * Notification page: confirms before notifications are turned off, formats the exit-click
     * title and binds summaries for the remaining rows.
     */
    public static class NotificationPreferenceFragment extends ExtSettingsFragment {

        public NotificationPreferenceFragment() {
        }

        public static void uncheckSwitch(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(false);
        }

        public static void checkSwitch(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(true);
        }

        /**
         * When the notifications switch reads off on click, a non-cancellable warning asks first:
         * Disable keeps it off, Cancel turns it back on. Returns true while the dialog handles the
         * click, false otherwise.
         */
        private boolean confirmDisableNotifications(final Preference preference) {
            if (preference instanceof ESwitchPreference) {
                final ESwitchPreference mLogPreference = (ESwitchPreference) preference;
                if (!mLogPreference.isSwitchChecked()) {
                    new AppDialog.Builder(getActivity()).title(getString(R.string.title_warning) + "!")
                            .cancelable(false)
                            .content(getString(R.string.warn_disable_notification))
                            .positiveText(getString(R.string.disable)).negativeText(getString(R.string.action_cancel))
                            .onPositive((md, sentiment) -> uncheckSwitch(mLogPreference, md, sentiment))
                            .onNegative((md, sentiment) -> checkSwitch(mLogPreference, md, sentiment))
                            .show();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            findPreference("idm_pref_notifications").setOnPreferenceClickListener(this::confirmDisableNotifications);
            {
                final Preference preference = findPreference("idm_pref_close_app_on_exit_click");
                // The title names the notification's exit action by inserting the exit label into
                // close_app_on_exit_click_in_notification.
                preference.setTitle(DbUtils2.formatString(preference.getContext(), R.string.close_app_on_exit_click_in_notification, getString(R.string.exit)));
            }
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_notifications"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("hide_dn_lock_sc"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_show_progressbar_notification"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_show_action_buttons_notification"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_vibrate_options"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_options"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_start"), "");
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_error"), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_complete"), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_complete_all"), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }
    }


    /**
     * Page built from an empty preference resource; isValidFragment lists it, so a header or
     * intent naming it opens a blank page.
     */
    public static class BrowserPreferenceFragment extends ExtSettingsFragment {

        public BrowserPreferenceFragment() {
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_empty);
        }
    }


    public static class RetryPreferenceFragment extends ExtSettingsFragment {

        public RetryPreferenceFragment() {
        }

        public static void checkSwitch(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(true);
        }

        public static void uncheckSwitch(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(false);
        }

        /**
         * Registered as a change listener: when the always-retry switch reads on, a
         * non-cancellable confirmation asks first; yes keeps it on, no turns it off. Returns true
         * while the dialog is up and false when the switch reads off.
         */
        private boolean confirmEnableRetry(final Preference preference, final Object newValue) {
            if (preference instanceof ESwitchPreference) {
                final ESwitchPreference mLogPreference = (ESwitchPreference) preference;
                if (mLogPreference.isSwitchChecked()) {
                    new AppDialog.Builder(getActivity()).title(R.string.confirm)
                            .cancelable(false)
                            .content(R.string.q_confirm_enable_option)
                            .positiveText(R.string.action_yes).negativeText(R.string.action_no)
                            .onPositive((md, sentiment) -> checkSwitch(mLogPreference, md, sentiment))
                            .onNegative((md, sentiment) -> uncheckSwitch(mLogPreference, md, sentiment))
                            .show();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_retry);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_retry_count"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_retry_interval"));
            ((ESwitchPreference) findPreference("always_retry_download")).setOnPreferenceChangeListener(this::confirmEnableRetry);
        }
    }


    public static class ProxyPreferenceFragment extends ExtSettingsFragment {

        /**
         * Filled by BrowserApp's component in onCreate; it stays null if injection throws, which
         * is why the proxy toggle checks it before resetting.
         */
        @Inject
        public ProxyUtils proxyUtils;

        public ProxyPreferenceFragment() {
        }

        /**
         * Stores the WebRTC switch's current checked state through DbUtils2, read from the switch
         * rather than newValue, and returns true so the switch keeps the new value.
         */
        public static boolean onWebRtcChanged(final ESwitchPreference toggleWebRtc, final Preference preference, final Object object) {
            DbUtils2.getInstance(preference.getContext()).setWebRtcDisabled(toggleWebRtc.isSwitchChecked());
            return true;
        }

        /**
         * Applies presets when the provider list changes. Provider index 1 sets the type to index
         * 3 (SOCKS5) with port 9050, and index 2 sets it to index 1 (HTTP/HTTPS) with port 4444;
         * both use host localhost and empty username and password, persisted directly, mirrored in
         * the summaries, and with the fields enabled. Any other provider index only updates the
         * provider summary. Errors are ignored and the change is always accepted.
         */
        public static boolean onProxyTypeChanged(final EListPreference providerPreference, final EListPreference typePreference, final EEditTextPreference hostPreference, final EEditTextPreference portPreference, final EEditTextPreference usernamePreference, final EEditTextPreference passwordPreference, final Preference preference, final Object newValue) {
            try {
                final int index = providerPreference.findIndexOfValue(newValue.toString());
                final String port = (index == 1) ? "9050" : "4444";
                if (index == 1 || index == 2) {
                    typePreference.setValueIndex(index == 1 ? 3 : 1);
                    hostPreference.persistString("localhost");
                    portPreference.persistString(port);
                    usernamePreference.persistString("");
                    passwordPreference.persistString("");
                    typePreference.setSummary((index == 1) ? "SOCKS5" : "HTTP/HTTPS");
                    hostPreference.setSummary("localhost");
                    portPreference.setSummary(port);
                    usernamePreference.setSummary("");
                    passwordPreference.setSummary("");
                    hostPreference.setEnabled(true);
                    portPreference.setEnabled(true);
                    usernamePreference.setEnabled(true);
                    passwordPreference.setEnabled(true);
                }
                providerPreference.setSummary((index >= 0) ? providerPreference.getEntries()[index] : null);
            } catch (Throwable ignore) {
            }
            return true;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                BrowserApp.getAppComponent().inject(this);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            addPreferencesFromResource(R.xml.pref_proxy);
            final EListPreference typePreference = (EListPreference) findPreference("idm_pref_proxy_type");
            final EEditTextPreference hostPreference = (EEditTextPreference) findPreference("idm_pref_proxy_host");
            final EEditTextPreference portPreference = (EEditTextPreference) findPreference("idm_pref_proxy_port");
            final EEditTextPreference usernamePreference = (EEditTextPreference) findPreference("idm_pref_proxy_user");
            final EEditTextPreference passwordPreference = (EEditTextPreference) findPreference("idm_pref_proxy_pass");
            final EListPreference providerPreference = (EListPreference) findPreference("idm_pref_proxy_provider");
            // Type values "0" to "3" pair by position with these labels; onProxyTypeChanged relies
            // on index 1 being HTTP/HTTPS and index 3 being SOCKS5, so any reordering here must be
            // matched there.
            final CharSequence[] entries = new CharSequence[]{"NONE", "HTTP/HTTPS", TextUtils.concat("SOCKS4 (", DbUtils2.toWarningText(getString(R.string.probably_will_not_work)), ")"), "SOCKS5"};
            final String[] entryValues = new String[]{"0", "1", "2", "3"};
            typePreference.setEntries(entries);
            typePreference.setEntryValues(entryValues);

            IPreferenceBinder.bindPreferenceSummaryToValue(providerPreference);
            IPreferenceBinder.bindPreferenceSummaryToValue(typePreference);
            IPreferenceBinder.bindPreferenceSummaryToValue(hostPreference);
            IPreferenceBinder.bindPreferenceSummaryToValue(portPreference);
            IPreferenceBinder.bindPreferenceSummaryToValue(usernamePreference);
            IPreferenceBinder.bindPreferenceSummaryToValue(passwordPreference);

            final ESwitchPreference toggle = (ESwitchPreference) findPreference("idm_pref_proxy");
            // On click the proxy on/off state is saved, the injected proxy helper is told to
            // initialize again, and ProxyChangeEvent is posted so other parts of the app pick up
            // the change. Returns false, marking the click as not handled by this listener.
            toggle.setOnPreferenceClickListener(preference -> {
                DbUtils2.getInstance(preference.getContext()).setProxyEnabled(toggle.isSwitchChecked(), true);
                if (proxyUtils != null)
                    proxyUtils.resetInitialization();
                DownloadHelper.postEvent(getActivity(), new ProxyChangeEvent());
                return false;
            });

            providerPreference.setOnPreferenceChangeListener((preference, newValue) -> onProxyTypeChanged(providerPreference, typePreference, hostPreference, portPreference, usernamePreference, passwordPreference, preference, newValue));
            final ESwitchPreference toggleWebRtc = (ESwitchPreference) findPreference("idm_pref_proxy_disable_webrtc");
            toggleWebRtc.setOnPreferenceChangeListener((preference, newValue) -> onWebRtcChanged(toggleWebRtc, preference, newValue));
        }
    }


    public static class TorrentPreferenceFragment extends ExtSettingsFragment {
        /**
         * Request code for the IP filter file picker; it is also sent to FolderPicker as the
         * "type" extra, and onActivityResult matches on it.
         */
        private static final int REQUEST_CODE = 115;

        public TorrentPreferenceFragment() {
        }

        /**
         * Clears the stored trackers, then splits the edited text on line breaks, tabs and any
         * whitespace run, trims each part, drops empties and removes duplicates while keeping
         * first-seen order. The result is stored joined by newlines and passed to setTrackers; no
         * usable entry removes the key. Example: "a a\n\tb" becomes "a\nb", two trackers. The
         * summary then shows the tracker count.
         */
        public static void saveTrackers(final Preference preference, final MaterialEditText trackers, final AppDialog dialog, final Sentiment sentiment) {
            DbUtils2.getInstance(preference.getContext()).setTrackers((String) null);
            final String trim = (trackers.getText() == null) ? "" : trackers.getText().toString();
            if (!TextUtils.isEmpty(trim)) {
                final String[] parts = trim.split("(\r?\n|\t)|\\s+", -1);
                final Set<String> destination = new LinkedHashSet<>(parts.length);
                for (int i = 0; i < parts.length; i++) {
                    final String url = parts[i].trim();
                    if (url.length() > 0)
                        destination.add(url);
                }
                if (destination.size() > 0) {
                    DbUtils2.getSettings(preference.getContext()).putString(preference.getKey(), TextUtils.join("\n", destination));
                    DbUtils2.getInstance(preference.getContext()).setTrackers(destination.toArray(new String[0]));
                    destination.clear();
                } else
                    DbUtils2.getSettings(preference.getContext()).remove(preference.getKey());
            } else
                DbUtils2.getSettings(preference.getContext()).remove(preference.getKey());
            preference.setSummary(DbUtils2.formatString(preference.getContext(), R.string.x_trackers, String.valueOf(DbUtils2.getInstance(preference.getContext()).getTrackerCount())));
        }

        /**
         * Opens an editor prefilled with the stored tracker text; OK saves through saveTrackers,
         * and touching outside the dialog does not close it.
         */
        private boolean onTrackersClicked(final Preference preference) {
            final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_tracker, null, false);
            final MaterialEditText box = layout.findViewById(R.id.tracker_box);
            box.setText(DbUtils2.getSettings(preference.getContext()).getString(preference.getKey()));
            new AppDialog.Builder(getActivity()).canceledOnTouchOutside(false)
                    .title(getString(R.string.edit_trackers) + "(" + getString(R.string.one_per_line) + ")")
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.action_ok))
                    .customView(layout, true)
                    .onPositive((dialog, sentiment) -> saveTrackers(preference, box, dialog, sentiment))
                    .show();
            return true;
        }

        /**
         * Records an IP filter change for the activity: the pair is marked active with the stored
         * filter path when the switch reads on, or an empty path when it reads off, and onDestroy
         * later passes it to DownloadService. Returns false, leaving the click unhandled here.
         */
        private boolean onIpFilterClicked(final Preference preference) {
            try {
                final IDMSettingsActivity activity = (IDMSettingsActivity) getActivity();
                getStringPair(activity).setActive(true);
                getStringPair(activity).setFilterPath((((ESwitchPreference) preference).isSwitchChecked()) ? DbUtils2.getSettings(preference.getContext()).getString("ip_filter_path", "") : "");
            } catch (Throwable error) {
                DbUtils2.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return false;
        }

        /**
         * Launches FolderPicker at the default folder; its result returns to this fragment's
         * onActivityResult under REQUEST_CODE. A launch error is shown to the user.
         */
        private boolean onIpFilterPathClicked(final Preference preference) {
            try {
                startActivityForResult(new Intent(getActivity().getApplicationContext(), FolderPicker.class).putExtra("type", REQUEST_CODE).putExtra("path", DbUtils2.getDefaultFolder()), REQUEST_CODE);
            } catch (Throwable error) {
                DbUtils2.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return true;
        }

        /**
         * Enables or disables every other top-level row to match the disable switch and sets its
         * summary to the yes or no label. The state is read from the switch rather than from
         * newValue; returning true accepts the change.
         */
        private boolean onDisableTorrentChanged(final PreferenceScreen preferenceScreen, final ESwitchPreference mDisablePreference, final Preference preference, final Object newValue) {
            try {
                int count = preferenceScreen.getPreferenceCount();
                for (int i = 0; i < count; i++) {
                    final Preference child = preferenceScreen.getPreference(i);
                    if (!child.getKey().equals(mDisablePreference.getKey()))
                        child.setEnabled(!mDisablePreference.isSwitchChecked());
                }
            } catch (Throwable error) {
                DbUtils2.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            mDisablePreference.setSummary(mDisablePreference.isSwitchChecked() ? getActivity().getString(R.string.action_yes) : getActivity().getString(R.string.action_no));
            return true;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_torrent);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_torrent_user_agent"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("use_random_port"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_add_tracker_auto"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_dht"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_lsd"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_pex"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_utp"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_upnp"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_nat_pmp"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("sequential_download"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("custom_port_number"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("encrypt_incoming_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("encrypt_outgoing_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("encrypt_level_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("max_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("max_peers"));
            {
                final Preference default_trackers = findPreference("default_trackers");
                final Preference ip_filtering_enable = findPreference("enable_ip_filtering");
                final Preference ip_filter_path = findPreference("ip_filter_path");

                IPreferenceBinder.bindPreferenceSummaryToValue(ip_filter_path);
                IPreferenceBinder.bindPreferenceSummaryToValue(ip_filtering_enable);

                default_trackers.setSummary(DbUtils2.formatString(default_trackers.getContext(), R.string.x_trackers, String.valueOf(DbUtils2.getInstance(default_trackers.getContext()).getTrackerCount())));

                default_trackers.setOnPreferenceClickListener(this::onTrackersClicked);
                ip_filter_path.setOnPreferenceClickListener(this::onIpFilterPathClicked);
                ip_filtering_enable.setOnPreferenceClickListener(this::onIpFilterClicked);
            }
            {
                // Initial pass of the same rule as onDisableTorrentChanged, run once when the page
                // is built so the rows already match a stored disabled state; errors here are
                // ignored rather than shown.
                final ESwitchPreference mDisablePreference = (ESwitchPreference) findPreference("disable_torrent");
                final PreferenceScreen preferenceScreen = getPreferenceScreen();
                try {
                    int count = preferenceScreen.getPreferenceCount();
                    for (int i = 0; i < count; i++) {
                        final Preference child = preferenceScreen.getPreference(i);
                        if (!child.getKey().equals(mDisablePreference.getKey()))
                            child.setEnabled(!mDisablePreference.isSwitchChecked());
                    }
                } catch (Throwable ignore) {
                }
                mDisablePreference.setSummary(mDisablePreference.isSwitchChecked() ? getActivity().getString(R.string.action_yes) : getActivity().getString(R.string.action_no));
                mDisablePreference.setOnPreferenceChangeListener((preference, newValue) -> onDisableTorrentChanged(preferenceScreen, mDisablePreference, preference, newValue));
            }
        }

        /**
         * Stores the chosen path, shows it as the row summary and marks the activity's pending
         * pair with it, so leaving settings hands the new filter to DownloadService.
         */
        private void applyIpFilterPath(final String path) {
            DbUtils2.getSettings(getActivity().getApplicationContext()).putString("ip_filter_path", path);
            findPreference("ip_filter_path").setSummary(path);
            final IDMSettingsActivity activity = (IDMSettingsActivity) getActivity();
            getStringPair(activity).setActive(true);
            getStringPair(activity).setFilterPath(path);
        }

        /**
         * Handles only the picker's OK result for REQUEST_CODE with a non-empty path. A content:
         * URI is resolved to a file path and copied into the app's files directory in the
         * background, and the copy's path is applied in onPostExecute; any other path is applied
         * at once.
         */
        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                final String path = data.getStringExtra("result");
                if (!DbUtils2.isNullOrEmpty(path)) {
                    final DialogCallback<String> callback = s -> applyIpFilterPath(s);
                    if (path.startsWith("content:")) {
                        // Content URIs are copied into app storage before use
                        final DialogAsyncTask task = new DialogAsyncTask(getActivity()) {
                            public String result;

                            @Override
                            public Void doInBackground() throws IOException {
                                // Resolves the URI, names the copy "ip_filter_file." followed by
                                // DbUtils2.combine of the source file name without its extension
                                // and "dat", then copies the file to that name.
                                final String actualPath = StorageFile.getPathFromUri(TorrentPreferenceFragment.this.getActivity(), Uri.parse(path));
                                result = new File(TorrentPreferenceFragment.this.getActivity().getFilesDir(), "ip_filter_file." + DbUtils2.combine(DbUtils2.stripExtension(new File(actualPath).getName(), true), "dat")).getAbsolutePath();
                                DbUtils2.copyFileByPath(actualPath, result);
                                return null;
                            }

                            @Override
                            public void onPostExecute(final Void v) {
                                super.onPostExecute(v);
                                // Runs after the background copy and passes the copied file's path
                                // to applyIpFilterPath.
                                callback.onResult(result);
                            }
                        };
                        task.execute();
                    } else
                        callback.onResult(path);
                }
            }
        }
    }


    /**
     * Advanced page: titles and switch states for conversion and download options, a user agent
     * chooser, switches that enable or disable two URL handler components, tab selection and hosts
     * file management.
     */
    public static class AdvancePreferenceFragment extends ExtSettingsFragment {

        public AdvancePreferenceFragment() {
        }

        /**
         * Empty callback handed to DownloadDialogs.confirmAction.
         */
        public static void doNothing() {
        }

        /**
         * The switch means disabled: when it reads on, the browser launcher component is disabled,
         * otherwise enabled, without killing the app. The switch is then reset from the
         * component's actual state, also after an error, which is shown. Returns true to mark the
         * click handled.
         */
        private boolean onUrlHandlerBrowserClicked(final ESwitchPreference mUrlHandlerDownloaderPreference, final PackageManager manager, final ComponentName componentName, final Preference preference) {
            try {
                if (mUrlHandlerDownloaderPreference.isSwitchChecked())
                    manager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                else
                    manager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                mUrlHandlerDownloaderPreference.setSwitchChecked(manager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            } catch (Throwable error) {
                try {
                    mUrlHandlerDownloaderPreference.setSwitchChecked(manager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                } catch (Throwable ignored) {
                }
                DbUtils2.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return true;
        }

        /**
         * Same rule for the downloader URL handler component: switch on disables it, and the
         * switch is reset from the package manager afterwards or after a failure, with the error
         * shown.
         */
        private boolean onUrlHandlerDownloaderClicked(final ESwitchPreference mUrlHandlerDownloaderPreference, final PackageManager manager, final ComponentName componentName, final Preference preference) {
            try {
                if (mUrlHandlerDownloaderPreference.isSwitchChecked())
                    manager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                else
                    manager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                mUrlHandlerDownloaderPreference.setSwitchChecked(manager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            } catch (Throwable error) {
                try {
                    mUrlHandlerDownloaderPreference.setSwitchChecked(manager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                } catch (Throwable ignored) {
                }
                DbUtils2.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return true;
        }

        private boolean onSelectTabsClicked(final Preference preference) {
            // Opens the tab reorder dialog with a ReorderCallback bound to this page.
            DownloadDialogs.showReorder(getActivity(), new ReorderCallback(this));
            return true;
        }

        private boolean onSelectDefaultAppClicked(final Preference preference) {
            DownloadDialogs.confirmAction((IDMSettingsActivity) getActivity(), () -> doNothing());
            return false;
        }

        /**
         * Shows the four user agent choices with the current index preselected. autoDismiss is
         * turned off, and onUserAgentChoice closes the chooser itself for the first three rows and
         * opens a custom input for the fourth. UserAgentDismissListener receives the shared index,
         * the row and the settings store.
         */
        private boolean showUserAgentDialog(final AtomicInteger mUserAgentIndexPreference, final StringBuilder mUserAgentPreference, final PreferenceStore2 settings, final Preference preference, final Preference preference1) {
            new AppDialog.Builder(getActivity())
                    .autoDismiss(false)
                    .title(getString(R.string.title_user_agent))
                    .items(new String[]{getString(R.string.agent_default), getString(R.string.agent_desktop), getString(R.string.agent_mobile), getString(R.string.agent_custom)})
                    .singleChoice()
                    .itemsSingleChoice(mUserAgentIndexPreference.get(), (dialog, view, which, text) -> onUserAgentChoice(mUserAgentPreference, mUserAgentIndexPreference, settings, dialog, view, which, text))
                    .onDismiss(new UserAgentDismissListener(this, mUserAgentIndexPreference, preference, settings))
                    .show();
            return false;
        }

        private boolean onManageHostsClicked(final Preference preference) {
            startActivity(new Intent(getActivity(), AdblockerSourceManagementActivity.class));
            return false;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advanced);
            {
                final Preference defaultAppOpenFileTypes = findPreference("idm_pref_select_default_app_open_file_types");
                // Formats the title with an empty argument and collapses every whitespace run to
                // one space, so the gap left where the argument was becomes a single space.
                defaultAppOpenFileTypes.setTitle(getString(R.string.select_default_app_to_open_x_files, "").replaceAll("\\s+", " "));
                defaultAppOpenFileTypes.setOnPreferenceClickListener(this::onSelectDefaultAppClicked);
            }
            {
                Preference mMp4OnlyVideoConversionFailPreference = findPreference("idm_convert_ts_files_ffmpeg_error");
                Preference mMp4OnlyVideoConversionPreference = findPreference("idm_convert_ts_files_ffmpeg");
                mMp4OnlyVideoConversionFailPreference.setTitle(DbUtils2.formatString(getActivity(), R.string.merge_files_as_x_audio_video_conversion_fail, ".ts"));
                mMp4OnlyVideoConversionPreference.setTitle(TextUtils.concat(getString(R.string.convert_ts_files), " (", getString(R.string.note_file_conversion_subtitle_out_of_sync), ")"));
            }
            {
                final ESwitchPreference preference = (ESwitchPreference) findPreference("usstdmtf");
                // This row may be absent from the resource, so it is configured only when found;
                // its checked state is set from DbUtils2 rather than left to the stored
                // preference.
                if (preference != null) {
                    preference.setTitle(DbUtils2.formatString(getActivity(), R.string.use_separate_service_to_delete_m3u8_temp_files_by_using_x, getString(R.string.remove_left_over_part_files)));
                    preference.setSwitchChecked(DbUtils2.getInstance(preference.getContext()).isSeparateServiceForTempFiles());
                }
            }
            {
                final ESwitchPreference preference = (ESwitchPreference) findPreference("idm_pref_advance_download_method");
                // The summary joins the full description, trimmed and given a trailing period
                // through appendSuffix, with the short description after ". "; the checked state
                // is read from DbUtils2.
                preference.setSummary(TextUtils.concat(DbUtils2.appendSuffix(getString(R.string.advance_download_method_desc_full).trim(), ".").trim(), ". ", getString(R.string.advance_download_method_desc)));
                preference.setSwitchChecked(DbUtils2.getInstance(preference.getContext()).isAdvancedDownloadMethod());
            }

            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_timeout"));

            final PreferenceStore2 settings = DbUtils2.getSettings(getActivity().getApplicationContext());
            final Preference mUserAgentPreference = findPreference("idm_pref_user_agent");
            final String user_agent = settings.getString("idm_pref_user_agent", "");
            // Mutable holder for the trimmed custom user agent, shared by the chooser and the
            // custom input dialog so an edit made in one is seen by the other.
            final StringBuilder mUserAgentPreference_builder = DbUtils2.isNullOrEmpty(user_agent) ? new StringBuilder() : new StringBuilder(user_agent.trim());
            // AtomicInteger is a mutable box for the chosen index that the dialog lambdas can
            // update, since captured locals must be effectively final.
            final AtomicInteger mUserAgentIndexPreference = new AtomicInteger(settings.getInt("idm_pref_user_agent_index", 0));
            // The stored index picks the summary: 1 desktop, 2 mobile, and 3 custom only when a
            // custom string is stored. Anything else, including 3 with an empty string, shows the
            // default label and resets the in-memory index to 0, which the chooser then
            // preselects; the stored index is not rewritten here.
            if (mUserAgentIndexPreference.get() == 1)
                mUserAgentPreference.setSummary(getString(R.string.agent_desktop));
            else if (mUserAgentIndexPreference.get() == 2)
                mUserAgentPreference.setSummary(getString(R.string.agent_mobile));
            else if (mUserAgentIndexPreference.get() == 3 && !DbUtils2.isNullOrEmpty(mUserAgentPreference_builder.toString())) {
                mUserAgentPreference.setSummary(getString(R.string.agent_custom));
            } else {
                mUserAgentPreference.setSummary(getString(R.string.agent_default));
                mUserAgentIndexPreference.set(0);
            }
            mUserAgentPreference.setOnPreferenceClickListener(preference -> showUserAgentDialog(mUserAgentIndexPreference, mUserAgentPreference_builder, settings, mUserAgentPreference, preference));
            try {
                // Errors while attaching the hosts-file listener are ignored, so a missing row
                // does not stop the rest of the page from being set up.
                findPreference("idm_pref_manage_hosts_file").setOnPreferenceClickListener(this::onManageHostsClicked);
            } catch (Throwable ignore) {
            }
            {
                final ESwitchPreference mUrlHandlerDownloaderPreference = (ESwitchPreference) findPreference("idm_pref_disable_url_handler_downloader");
                // The initial checked state comes from DownloadHelper.resolveComponentState for
                // the downloader URL handler component, given the switch's current state; the
                // package manager and component name are kept for the click listener.
                mUrlHandlerDownloaderPreference.setChecked(DownloadHelper.resolveComponentState(getActivity().getApplicationContext(), "idm.internet.download.manager.UrlHandlerDownloader", mUrlHandlerDownloaderPreference.isSwitchChecked()));
                final PackageManager manager = getActivity().getApplicationContext().getPackageManager();
                final ComponentName componentName = new ComponentName(getActivity().getPackageName(), "idm.internet.download.manager.UrlHandlerDownloader");
                mUrlHandlerDownloaderPreference.setOnPreferenceClickListener(preference -> onUrlHandlerDownloaderClicked(mUrlHandlerDownloaderPreference, manager, componentName, preference));

                try {
                    // The browser launcher switch is set up the same way; any failure here is
                    // ignored and leaves that row without a listener.
                    final ComponentName componentName1 = new ComponentName(getActivity().getPackageName(), "acr.browser.lightning.activity.BrowserLauncher");
                    final ESwitchPreference mUrlHandlerBrowserPreference = (ESwitchPreference) findPreference("idm_pref_disable_url_handler_browser");
                    mUrlHandlerBrowserPreference.setChecked(DownloadHelper.resolveComponentState(getActivity().getApplicationContext(), "acr.browser.lightning.activity.BrowserLauncher", mUrlHandlerBrowserPreference.isSwitchChecked()));
                    mUrlHandlerBrowserPreference.setOnPreferenceClickListener(preference -> onUrlHandlerBrowserClicked(mUrlHandlerBrowserPreference, manager, componentName1, preference));
                } catch (Throwable ignore) {
                }
            }

            {
                final Preference mSelectTabsPreference = (EPreference) findPreference("idm_pref_select_tabs");
                // The summary lists the names of the selected tabs, comma separated, under the
                // select_tabs_desc text with an HTML line break; with no tab selected the resource
                // summary is kept.
                final List<SelectableItem2> tabs = DownloadHelper.getTabs(getActivity());
                final StringBuilder builder = new StringBuilder();
                for (final SelectableItem2 item : tabs) {
                    if (item.isSelected()) {
                        if (builder.length() > 0)
                            builder.append(", ");
                        builder.append(item.getName(getActivity()));
                    }
                }
                if (builder.length() > 0)
                    mSelectTabsPreference.setSummary(Html.fromHtml(getString(R.string.select_tabs_desc) + "<br />" + builder.toString()));
                mSelectTabsPreference.setOnPreferenceClickListener(this::onSelectTabsClicked);
            }
        }

        /**
         * Applies only non-blank input: the index becomes 3, the shared builder is replaced by the
         * trimmed text, and the text is stored under idm_pref_user_agent. Blank or missing input
         * leaves index, builder and storage unchanged.
         */
        public static void onUserAgentConfirmed(final AtomicInteger mUserAgentIndexPreference, final StringBuilder mUserAgentPreference, final PreferenceStore2 settings, final AppDialog md, final Sentiment sentiment) {
            if (md.getInputField() != null && !DbUtils2.isBlankText(md.getInputField().getText(), true)) {
                mUserAgentIndexPreference.set(3);
                mUserAgentPreference.setLength(0);
                mUserAgentPreference.append(md.getInputField().getText().toString().trim());
                settings.putString("idm_pref_user_agent", mUserAgentPreference.toString());
            }
        }

        private boolean onUserAgentChoice(final StringBuilder mUserAgentPreference, final AtomicInteger mUserAgentIndexPreference, final PreferenceStore2 settings, final AppDialog dialog, final View view, final int which, final CharSequence text) {
            // Choosing the fourth row (index 3) opens a second dialog prefilled with the current
            // custom string, with empty input allowed; OK goes through onUserAgentConfirmed, and
            // CustomAgentDismissListener receives the chooser dialog. Any other row just closes
            // the chooser.
            if (which == 3)
                new AppDialog.Builder(getActivity()).title(getString(R.string.agent_custom))
                        .input(getString(R.string.title_user_agent), mUserAgentPreference.toString(), true, (md, input) -> onCustomAgentTextChanged(md, input))
                        .inputAllowEmpty(true)
                        .positiveText(getString(R.string.action_ok))
                        .onPositive((md, sentiment) -> onUserAgentConfirmed(mUserAgentIndexPreference, mUserAgentPreference, settings, md, sentiment))
                        .onDismiss(new CustomAgentDismissListener(this, mUserAgentPreference, mUserAgentIndexPreference, dialog))
                        .show();
            else
                dialog.dismiss();
            return true;
        }

        public static void onCustomAgentTextChanged(final AppDialog md, final CharSequence input) {
        }
    }


    /**
     * Overlay page: size and offset defaults derived from the screen size, a permission check for
     * the floating window, a choice of the fields it shows and a button that applies changes.
     */
    public static class OverlayPreferenceFragment extends ExtSettingsFragment {
        /**
         * Request code passed when opening the overlay permission screen or its app details
         * fallback.
         */
        public final int windowRequestCode = 1;

        public OverlayPreferenceFragment() {
        }

        public static void uncheckSwitch(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(false);
        }

        /**
         * Turns the switch on, then opens the system overlay permission screen; if that cannot be
         * started, the app's details screen is opened instead, and an error from that is shown.
         */
        private void grantOverlayPermission(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(true);
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), windowRequestCode);
            } catch (Throwable error) {
                try {
                    openOverlaySettings(windowRequestCode);
                } catch (Exception e) {
                    DbUtils2.showError(getActivity().getApplicationContext(), e.getMessage());
                }
            }
        }

        public static void uncheckSwitchOverlay(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(false);
        }

        /**
         * Field selection is enabled only while the window is shown and notifications are not
         * combined; the state is read from both switches, and returning false tells the framework
         * not to apply newValue itself.
         */
        public static boolean onCombineNotificationsChanged(final EPreference infoShowPref, final ESwitchPreference showPref, final ESwitchPreference combinePref, final Preference preference, final Object newValue) {
            infoShowPref.setEnabled(showPref.isSwitchChecked() && !combinePref.isSwitchChecked());
            return false;
        }

        /**
         * Same steps as grantOverlayPermission, used by the permission prompt shown when the page
         * is created.
         */
        private void grantOverlayPermissionAgain(final ESwitchPreference mLogPreference, final AppDialog md, final Sentiment sentiment) {
            mLogPreference.setSwitchChecked(true);
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), windowRequestCode);
            } catch (Throwable error) {
                try {
                    openOverlaySettings(windowRequestCode);
                } catch (Exception e) {
                    DbUtils2.showError(getActivity().getApplicationContext(), e.getMessage());
                }
            }
        }

        public static boolean onShowWindowChanged(final EPreference infoShowPref, final ESwitchPreference showPref, final ESwitchPreference combinePref, final Preference preference, final Object newValue) {
            infoShowPref.setEnabled(showPref.isSwitchChecked() && !combinePref.isSwitchChecked());
            return false;
        }

        public static boolean onChoiceChanged(final AppDialog dialog, final Integer[] which, final CharSequence[] text) {
            return false;
        }

        /**
         * Preselects the indices parsed from the stored comma list, whose default is all four
         * fields; OverlayChoiceClickListener receives the row and the labels for the Save button.
         */
        private boolean onInfoShownClicked(final EPreference informationShownWindow, final String[] items, final Preference preference) {
            final Integer[] which = DbUtils2.parseIntArray(informationShownWindow.getPersistedString("0,1,2,3"));
            new AppDialog.Builder(getActivity())
                    .title(getString(R.string.information_shown_window_overlay) + "!")
                    .cancelable(false)
                    .items(items)
                    .itemsCallbackMultiChoice(which, (md, selections, selectedItems) -> onChoiceChanged(md, selections, selectedItems))
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onPositive(new OverlayChoiceClickListener(this, informationShownWindow, items))
                    .show();
            return true;
        }

        /**
         * When the switch reads on but overlays cannot be drawn, a non-cancellable dialog explains
         * the permission: OK turns the switch on and opens settings, Cancel turns it off. Returns
         * true while the dialog handles the click, false otherwise.
         */
        private boolean onShowWindowClicked(final ESwitchPreference showWindow, final Preference preference) {
            if (showWindow.isSwitchChecked() && !DbUtils2.canDrawOverlays(getActivity().getApplicationContext())) {
                new AppDialog.Builder(getActivity()).title(getString(R.string.overlay_permission_required_title) + "!")
                        .cancelable(false)
                        .content(Html.fromHtml(getString(R.string.overlay_permission_required_desc, "<b>" + getString(R.string.my_app_name) + "</b>", "<b>" + getString(R.string.action_ok).toUpperCase() + "</b>")))
                        .positiveText(getString(R.string.action_ok)).negativeText(getString(R.string.action_cancel))
                        .onPositive((md, sentiment) -> grantOverlayPermission(showWindow, md, sentiment))
                        .onNegative((md, sentiment) -> uncheckSwitch(showWindow, md, sentiment))
                        .show();
                return true;
            }
            return false;
        }

        private boolean onApplyChangesClicked(final Preference preference) {
            // Changes are applied only when DownloadHelper.isOverlayAllowed is true, by running
            // OverlayLoadTask with the hosting activity cast to TaskHost, so the activity must
            // implement that interface.
            if (DownloadHelper.isOverlayAllowed(getActivity()))
                new OverlayLoadTask(this, (TaskHost) getActivity()).execute();
            return false;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_overlay);
            {
                final DisplayMetrics displayMetrics = DbUtils2.getDisplayMetrics(getActivity().getApplicationContext());

                final SeekPreference mOverlayWidthPreference = (SeekPreference) findPreference("idm_pref_window_width_overlay");
                final SeekPreference mOverlayHeightPreference = (SeekPreference) findPreference("idm_pref_window_height_overlay");
                final SeekPreference mOverlayHPreference = (SeekPreference) findPreference("idm_pref_horizontal_offset_overlay");
                final SeekPreference mOverlayVPreference = (SeekPreference) findPreference("idm_pref_vertical_offset_overlay");

                // Default width and horizontal offset are a quarter of the screen width, height
                // and vertical offset a quarter of its height, by integer division. Example: 1080
                // by 2400 pixels gives 270 and 600.
                mOverlayWidthPreference.setDefaultValue(displayMetrics.widthPixels / 4);
                mOverlayHeightPreference.setDefaultValue(displayMetrics.heightPixels / 4);
                mOverlayHPreference.setDefaultValue(displayMetrics.widthPixels / 4);
                mOverlayVPreference.setDefaultValue(displayMetrics.heightPixels / 4);
            }
            {
                final ESwitchPreference showPref = (ESwitchPreference) findPreference("idm_pref_show_window_overlay");
                final ESwitchPreference combinePref = (ESwitchPreference) findPreference("idm_pref_combine_notifications_overlay");
                final EPreference infoShowPref = (EPreference) findPreference("idm_pref_information_shown_window_overlay");
                infoShowPref.setEnabled(showPref.isSwitchChecked() && !combinePref.isSwitchChecked());
                combinePref.setOnPreferenceChangeListener((preference, newValue) -> onCombineNotificationsChanged(infoShowPref, showPref, combinePref, preference, newValue));
                showPref.setOnPreferenceChangeListener((preference, newValue) -> onShowWindowChanged(infoShowPref, showPref, combinePref, preference, newValue));
                // If the window switch is already on without overlay permission, the permission
                // dialog appears as soon as the page is created.
                if (showPref.isSwitchChecked() && !DbUtils2.canDrawOverlays(getActivity().getApplicationContext()))
                    new AppDialog.Builder(getActivity()).title(getString(R.string.overlay_permission_required_title) + "!")
                            .cancelable(false)
                            .content(Html.fromHtml(getString(R.string.overlay_permission_required_desc, "<b>" + getString(R.string.my_app_name) + "</b>", "<b>" + getString(R.string.action_ok).toUpperCase() + "</b>")))
                            .positiveText(getString(R.string.action_ok)).negativeText(getString(R.string.action_cancel))
                            .onPositive((md, sentiment) -> grantOverlayPermissionAgain(showPref, md, sentiment))
                            .onNegative((md, sentiment) -> uncheckSwitchOverlay(showPref, md, sentiment))
                            .show();
                showPref.setOnPreferenceClickListener(preference -> onShowWindowClicked(showPref, preference));
                IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_horizontal_alignment_overlay"));
                IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_vertical_alignment_overlay"));
                final String[] items = new String[]{getString(R.string.file_name), getString(R.string.progress), getString(R.string.speed), getString(R.string.eta)};
                final Integer[] which = DbUtils2.parseIntArray(infoShowPref.getPersistedString("0,1,2,3"));
                final StringBuilder informationShownWindowBuilder = new StringBuilder();
                // The summary lists the stored field indices in ascending order, mapped to the
                // four labels; example: stored "2,0" becomes labels 0 and 2, file name then speed.
                // Stored indices must lie in 0 to 3, since each is used directly as an array
                // index; a null or empty parse leaves the summary empty.
                if (which != null && which.length != 0) {
                    Arrays.sort(which);
                    for (final int i : which) {
                        if (informationShownWindowBuilder.length() > 0)
                            informationShownWindowBuilder.append(", ");
                        informationShownWindowBuilder.append(items[i]);
                    }
                }
                infoShowPref.setSummary(informationShownWindowBuilder.toString());
                infoShowPref.setOnPreferenceClickListener(preference -> onInfoShownClicked(infoShowPref, items, preference));
            }
            findPreference("idm_pref_overlay_apply_changes").setOnPreferenceClickListener(this::onApplyChangesClicked);
        }

        public final void openOverlaySettings(final int code) {
            // Opens the app's own details page in system settings, addressed by a package: URI, as
            // the fallback route to the overlay permission.
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, code);
        }
    }

}
