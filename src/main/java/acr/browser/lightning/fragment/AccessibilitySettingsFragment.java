/*
 * Builds the browser's accessibility and address-bar settings screen. It inflates the preference
 * XML and fills each summary from the stored values read through DbUtils2.getPreferences. It also
 * hooks this fragment in as the click and change listener. onPreferenceChange writes each new
 * value back and refreshes its summary. onPreferenceClick either opens the address-bar shortcut
 * dialog or starts the menu strip settings activity, whose result refreshes the strip summary. The
 * shortcut dialog first loads icon bitmaps into iconCache on a background task, then saves the
 * chosen items and copies edited icons from icons/.tmp into icons; onDestroy clears the cache and
 * deletes that temporary folder.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.activity.BrowserLauncher;
import acr.browser.lightning.activity.IncognitoActivityLauncher;
import acr.browser.lightning.activity.MainActivityLauncher;
import acr.browser.lightning.activity.ShortcutMenuStripSettingsActivity;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.dialog.ReorderableSelectableDialog;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadEntry2;
import app.download.MaterialDialog;
import app.download.Snackbar2;
import app.download.StorageFile;
import app.download.Task;
import app.download.TaskExecutor;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.EEditTextPreference;
import idm.internet.download.manager.EListPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * A single instance serves as both the click and the change listener for its preferences, and it
 * routes each callback by comparing the preference key with the constants and literal keys below.
 */
public class AccessibilitySettingsFragment extends LightningPreferenceFragment
                                implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Request code passed to startActivityForResult for the menu strip screen; onActivityResult
     * compares against it to know when to refresh the strip summary.
     */
    private static final int REQUEST_MENU_STRIP_SETTINGS = 1;

    /**
     * Preference keys, used both in findPreference lookups and as switch cases in
     * onPreferenceChange and onPreferenceClick, so the lookup and the dispatch must use the same
     * strings.
     */
    private static final String BACK_BUTTON_PRESS = "back_button_press";
    private static final String BACK_BUTTON_LONG_PRESS = "back_button_long_press";
    private static final String SETTINGS_SHORTCUTS_ADDRESS_BAR = "shortcuts_address_bar";
    private static final String SETTINGS_BOTTOM_ADDRESS_BAR = "bottom_address_bar";
    private static final String SETTINGS_ENABLE_LEFT_RIGHT_GESTURE_ADDRESS_BAR_TO_SWITCH_TABS = "enable_lr_ges_ab_sw_tabs";
    private static final String SETTINGS_EXTRA_SPACE_ADDRESS_BAR_ICONS = "esabi";
    private static final String SETTINGS_HAND_MODE_HEIGHT_PERCENTAGE = "hand_mode_height_percentage";
    private static final String SETTINGS_SHORTCUT_MENU_STRIP = "shortcut_menu_strip";

    /**
     * Icon bitmaps keyed by each item's icon key. A background task in openAddressBarShortcutSetup
     * fills it, and the shortcut dialog reads it once the load completes. It is cleared after a
     * save and in onDestroy, so the next dialog reloads every icon from disk.
     */
    private final Map<String, Bitmap> iconCache = new HashMap<>();

    private Preference shortcutsAddressBar;
    private Preference shortcutMenuStrip;
    private EListPreference backButtonPress;
    private EListPreference backButtonLongPress;
    private EEditTextPreference extraSpaceAddressBarIcons;
    private EEditTextPreference handModeHeightPreference;
    private EEditTextPreference browserMenuHeightPreference;

    /**
     * Used only when asking ShortcutMenuStrip for the list of items that can be chosen as
     * address-bar shortcuts.
     */
    @Inject BookmarkManager mBookmarkManager;

    @Override
    public String getTAG() {
        // Returns the fully qualified class name as this fragment's tag.
        return AccessibilitySettingsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before initPrefs, because every findPreference call there
        // expects the preference to exist and is dereferenced without a null check.
        addPreferencesFromResource(R.xml.preference_accessibility);

        initPrefs();
    }
    @Override
    public void onDestroy() {
        try {
            // Dropping the cached bitmaps lets them be collected together with the fragment.
            iconCache.clear();
        } catch (Throwable ignore) {}
        // Deletes the temporary icon folder on the shared executor so the file work stays off the
        // main thread. Icons edited in the dialog but never saved are discarded here.
        TaskExecutor.getInstance().execute(() -> {
            try {
                // Any failure, including a missing folder, is printed and ignored, so destruction
                // still continues.
                DbUtils2.deleteFile(new StorageFile(((Context)(DbUtils2.getSystemService(getActivity(), DbUtils2.getContextServiceName()))).getFilesDir(), "icons/.tmp"));
            } catch (Throwable error) {
                error.printStackTrace();
            }
        });
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: whatever the user did on the strip screen, the summary
        // is read again from the current strip state.
        if (requestCode == REQUEST_MENU_STRIP_SETTINGS) {
            setMenuStripSummary();
        }
    }

    private void initPrefs() {
        // These switches need only a change listener; onPreferenceChange stores each Boolean value
        // under its own preference setter.
        findPreference(SETTINGS_BOTTOM_ADDRESS_BAR).setOnPreferenceChangeListener(this);
        findPreference("rtbldbab").setOnPreferenceChangeListener(this);
        findPreference("fkfmobbab").setOnPreferenceChangeListener(this);
        findPreference(SETTINGS_ENABLE_LEFT_RIGHT_GESTURE_ADDRESS_BAR_TO_SWITCH_TABS).setOnPreferenceChangeListener(this);
        findPreference("uomlpab").setOnPreferenceChangeListener(this);


        // Kept in fields because the listeners and the async save callbacks update these summaries
        // later.
        shortcutMenuStrip = findPreference(SETTINGS_SHORTCUT_MENU_STRIP);
        shortcutsAddressBar = findPreference(SETTINGS_SHORTCUTS_ADDRESS_BAR);
        // The casts require the XML to declare these keys with the matching E-prefixed preference
        // classes; otherwise a ClassCastException is thrown during onCreate.
        extraSpaceAddressBarIcons = (EEditTextPreference) findPreference(SETTINGS_EXTRA_SPACE_ADDRESS_BAR_ICONS);
        handModeHeightPreference = (EEditTextPreference) findPreference(SETTINGS_HAND_MODE_HEIGHT_PERCENTAGE);
        browserMenuHeightPreference = (EEditTextPreference) findPreference("bmhpct");
        backButtonPress = (EListPreference) findPreference(BACK_BUTTON_PRESS);
        backButtonLongPress = (EListPreference) findPreference(BACK_BUTTON_LONG_PRESS);


        final Preference addBrowserAddToHomescreenShortcut = findPreference("create_browser_shortcut");
        addBrowserAddToHomescreenShortcut.setSummary(getString(R.string.create_browser_shortcut_desc, getString(R.string.app_name_browser)));
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the pin request.
        addBrowserAddToHomescreenShortcut.setOnPreferenceClickListener(preference -> {
            try {
                // Because && short-circuits, the pin request is made only when the device supports
                // home screen shortcuts and the shortcut is not already added. The success toast
                // shows only when requestPinShortcut returns true.
                if (DownloadHelper.supportsHomescreenShortcut(getActivity()) && !DownloadHelper.isHomescreenShortcutAdded(getActivity())
                        && ShortcutManagerCompat.requestPinShortcut(getActivity(), new ShortcutInfoCompat.Builder(getActivity(), "browser")
                        .setShortLabel(getString(R.string.app_name_browser)).setIcon(IconCompat.createWithResource(getActivity(), R.mipmap.ic_launcher))
                        .setIntent(new Intent(getActivity(), BrowserLauncher.class).setAction(Intent.ACTION_MAIN)).build(), null)) {
                    DbUtils2.showToast(getActivity(), getString(R.string.message_added_to_homescreen));
                }
            } catch (Throwable error) {
                DbUtils2.showErrorToast(getActivity(), error.getMessage());
            }
            return false;
        });


        final Preference addBrowserLauncher = findPreference("add_browser_launcher");
        addBrowserLauncher.setTitle(getString(R.string.add_browser_launcher_desc, getString(R.string.app_name_browser)));
        // AtomicInteger works as a mutable holder captured by the lambdas below, so reopening the
        // dialog preselects the choice saved last time, not the value read at startup.
        final AtomicInteger currentLauncherChoice = new AtomicInteger(DbUtils2.getPreferences(getActivity()).getLauncherChoice());
        setLauncherSummary(addBrowserLauncher, currentLauncherChoice.get());
        addBrowserLauncher.setOnPreferenceClickListener(preference -> {
            try {
                // The item order fixes the indexes that the save handler relies on: 0 is no
                // launcher, 1 the normal browser launcher, 2 the incognito launcher.
                new MaterialDialog.MaterialDialogBuilder(getActivity())
                .cancelable(false)
                .title(addBrowserLauncher.getTitle())
                        .items(getString(R.string.no),
                                getString(R.string.normal_browser),
                                getString(R.string.incognito_browser))
                        .itemsCallbackSingleChoice(currentLauncherChoice.get(), (dialog, itemView, which, text) -> true)
                        .positiveText(R.string.action_save)
                        .negativeText(R.string.action_cancel)
                        .onNegative((dialog, which) -> {
                            dialog.dismiss();
                        })
                        .onPositive(((dialog, which) -> {
                            // With no item selected, a snackbar asks for a choice and the dialog
                            // stays open; the dialog is not cancelable, so only Save or Cancel
                            // closes it.
                            if (dialog.getSelectedIndex() < 0) {
                                Snackbar2.make(dialog.getContentView(), getString(R.string.select_an_option), -1).show();
                            } else {
                                try {
                                    // The flag becomes true if either setComponentEnabled call
                                    // returns true. For example, choice 2 enables the incognito
                                    // launcher and disables the main one, and a true result from
                                    // either call shows the restart toast.
                                    boolean isRestartNeeded = false;
                                    if (dialog.getSelectedIndex() == 2) {
                                        isRestartNeeded = DownloadHelper.setComponentEnabled(getActivity(), IncognitoActivityLauncher.class, true);
                                        if (DownloadHelper.setComponentEnabled(getActivity(), MainActivityLauncher.class, false)) {
                                            isRestartNeeded = true;
                                        }
                                    } else if (dialog.getSelectedIndex() == 1) {
                                        isRestartNeeded = DownloadHelper.setComponentEnabled(getActivity(), IncognitoActivityLauncher.class, false);
                                        if (DownloadHelper.setComponentEnabled(getActivity(), MainActivityLauncher.class, true)) {
                                            isRestartNeeded = true;
                                        }
                                    } else {
                                        isRestartNeeded = DownloadHelper.setComponentEnabled(getActivity(), IncognitoActivityLauncher.class, false);
                                        if (DownloadHelper.setComponentEnabled(getActivity(), MainActivityLauncher.class, false)) {
                                            isRestartNeeded = true;
                                        }
                                    }
                                    // The choice is stored only after both component calls have
                                    // returned without throwing. If one throws, the stored choice
                                    // and the summary stay as they were, but the dialog is still
                                    // dismissed below.
                                    currentLauncherChoice.set(dialog.getSelectedIndex());

                                    DbUtils2.getPreferences(getActivity()).setLauncherChoice(currentLauncherChoice.get(), true);
                                    setLauncherSummary(addBrowserLauncher, currentLauncherChoice.get());
                                    if (isRestartNeeded) {
                                        DbUtils2.showToast(getActivity(), getString(R.string.request_app_restart));
                                    }
                                } catch (Throwable error) {
                                    DbUtils2.showErrorToast(getActivity(), error.getMessage());
                                }
                                dialog.dismiss();
                            }
                        }))
                        .show();

            } catch (Throwable error) {
                DbUtils2.showErrorToast(getActivity(), error.getMessage());
            }
                 return false;
        });

        // The explanatory note is appended to the title in parentheses instead of taking the
        // summary, because the summary lists the chosen shortcuts.
        shortcutsAddressBar.setTitle(TextUtils.concat(getString(R.string.shortcuts_address_bar), " (", getString(R.string.note_shortcuts_address_bar), ")"));

        setMenuStripSummary();


        // getAddressBarShortcuts puts the saved shortcuts first in stored order, so the summary
        // lists them in that order. For example, selected items A then B give "A, B".
        List<DownloadEntry2> shortcuts = getAddressBarShortcuts(ShortcutMenuStrip.getItemsForSelectionToolbar(getActivity(), mBookmarkManager));
        StringBuilder shortcutsSummary = new StringBuilder();
        for (DownloadEntry2 item : shortcuts) {
            if (item.isSelected()) {
                if (shortcutsSummary.length() > 0) {
                    shortcutsSummary.append(", ");
                }
                shortcutsSummary.append(item.getName(getActivity()));
            }
        }
        // An empty builder is passed along with the disabled text as the fallback.
        shortcutsAddressBar.setSummary(DbUtils2.summaryOrDefault(shortcutsSummary, getString(R.string.state_disabled)));


        // The stored spacing is shown with a dp unit, for example 8 shows "8 dp".
        extraSpaceAddressBarIcons.setSummary(DbUtils2.getPreferences(getActivity()).getExtraSpaceIcons() + " dp");

        // The hint tells the user the minimum percentage; nothing in this fragment enforces it.
        handModeHeightPreference.setDialogHint(getString(R.string.minimum_x, 40) + "%");
        // A stored height of zero or less shows the default text with 60%; any positive value is
        // shown as a percentage.
        if (DbUtils2.getPreferences(getActivity()).getHandModeHeight() > 0) {
            handModeHeightPreference.setSummary(DbUtils2.getPreferences(getActivity()).getHandModeHeight() + "%");
        } else {
            handModeHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (60%)"));
        }

        // Same rule for the browser menu height, with 100% shown as the default.
        if (DbUtils2.getPreferences(getActivity()).getBrowserMenuHeight() > 0) {
            browserMenuHeightPreference.setSummary(DbUtils2.getPreferences(getActivity()).getBrowserMenuHeight() + "%");
        } else {
            browserMenuHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (100%)"));
        }


        // Listeners are attached after the initial summaries are set, so filling in the summaries
        // does not trigger change handling.
        shortcutMenuStrip.setOnPreferenceClickListener(this);
        shortcutsAddressBar.setOnPreferenceClickListener(this);
        extraSpaceAddressBarIcons.setOnPreferenceChangeListener(this);
        handModeHeightPreference.setOnPreferenceChangeListener(this);
        browserMenuHeightPreference.setOnPreferenceChangeListener(this);
        backButtonPress.setOnPreferenceChangeListener(this);
        backButtonLongPress.setOnPreferenceChangeListener(this);

        // Both summaries come from the stored integer options, which match the values
        // onPreferenceChange parses and saves.
        setBackButtonPressSummary(DbUtils2.getPreferences(getActivity()).getBackButtonPress());
        setBackButtonLongPressSummary(DbUtils2.getPreferences(getActivity()).getBackButtonLongPress());

    }

    /**
     * The strip counts as enabled only when it has a menu and is also switched on; in every other
     * state the summary reads disabled.
     */
    private void setMenuStripSummary() {
        int summary = R.string.state_disabled;
        if (Utils.getShortcutMenuStrip().hasMenu() && Utils.getShortcutMenuStrip().isEnabled()) {
            summary = R.string.state_enabled;
        }
        shortcutMenuStrip.setSummary(getString(summary));
    }

    /**
     * Maps the stored choice to its label: 2 is incognito, 1 is normal, and any other value,
     * including 0 or an unexpected number, shows "no".
     */
    private void setLauncherSummary(Preference preference, int choice) {
        preference.setSummary(getString(choice == 2 ? R.string.incognito_browser : choice == 1 ? R.string.normal_browser : R.string.no));
    }

    /**
     * Marks each item in source that matches a saved shortcut, copies the saved orderId onto it,
     * and moves it to the front. It mutates and returns the same list. For example, with source
     * [X, Y, Z] and saved Z(order 1) and X(order 2), indexes become [2, 0], X and Z are removed,
     * then [Z, X] is prepended, giving [Z, X, Y].
     */
    private List<DownloadEntry2> getAddressBarShortcuts(List<DownloadEntry2> source) {
        List<DownloadEntry2> ase = DownloadHelper.getAllShortcutItems();
        List<Integer> indexes = new ArrayList<>(ase.size());
        for (DownloadEntry2 item : ase) {
            // The inner loop stops at the first match, so each saved shortcut selects at most one
            // source item.
            for (int i = 0;i < source.size(); i++) {
                DownloadEntry2 itm = source.get(i);
                // Items match when they have the same type and either both URLs are empty or
                // DbUtils2.isSameUrl treats the URLs as the same. A typed item with no URL
                // therefore matches another item of the same type with no URL.
                if (item.getType() == itm.getType() && ((TextUtils.isEmpty(item.getUrl()) && TextUtils.isEmpty(itm.getUrl())) || DbUtils2.isSameUrl(item.getUrl(), itm.getUrl()))) {
                    indexes.add(i);
                    itm.setOrderId(item.getOrderId());
                    itm.setSelected(true);
                    break;
                }
            }
        }
        // remove from the highest index down so the remaining indexes stay valid
        Collections.sort(indexes, (left, right) -> Integer.compare(right, left));
        // The loop fills this list in descending index order; the sort below restores the saved
        // order.
        List<DownloadEntry2> list = new ArrayList<>(indexes.size());
        for (int index : indexes) {
            list.add(source.get(index));
            source.remove(index);
        }
        // saved shortcuts go to the front in their stored order
        if (list.size() > 0) {
            // Ascending orderId, so the smallest stored order comes first.
            Collections.sort(list, (left, right) -> Long.compare(left.getOrderId(), right.getOrderId()));
            source.addAll(0, list);
        }
        return source;
    }

    private void openAddressBarShortcutSetup() {
        // Both paths sit under the app's files directory, taken from the Context returned by
        // DbUtils2.getSystemService. The temporary folder is the one the dialog is given below.
        final String iconsDir = new File(((Context)(DbUtils2.getSystemService(getActivity(), DbUtils2.getContextServiceName()))).getFilesDir(), "icons").getAbsolutePath();
        final String iconsTempDir = new File(((Context)(DbUtils2.getSystemService(getActivity(), DbUtils2.getContextServiceName()))).getFilesDir(), "icons/.tmp").getAbsolutePath();
        // The download counter entry is always the first dialog item and is kept out of the
        // reordering in getAddressBarShortcuts.
        final DownloadEntry2 downloadCounterInfo = ShortcutMenuStrip.getDownloadCounterInfo();
        final List<DownloadEntry2> items = ShortcutMenuStrip.getItemsForSelectionToolbar(getActivity(), mBookmarkManager);
        // Builds and shows the dialog; it runs only after the icon cache is ready, either directly
        // or from a background task's completion callback.
        final Runnable showDialog = () -> {
            List<DownloadEntry2> dialogItems = new ArrayList<>();
            dialogItems.add(downloadCounterInfo);
            dialogItems.addAll(getAddressBarShortcuts(items));
            // A key missing from the cache gives a null bitmap, which the save step treats as an
            // icon to delete.
            for (DownloadEntry2 item : dialogItems) {
                item.setIconBitmap(iconCache.get(item.getIconKey()));
            }
            // IconType.EDITABLE together with the "icons/.tmp" folder matches the temporary
            // directory the save step copies icons from.
            new ReorderableSelectableDialog<>(getActivity(), dialogItems, DbUtils2.getDialogTheme(getActivity()), true, true, true,
                    ReorderableSelectableDialog.IconType.EDITABLE, "icons/.tmp",
                    getString(R.string.select_reorder_shortcut_items), new ReorderableSelectableDialog.Callback<DownloadEntry2>() {
                @Override
                public void onCancel() {}

                @Override
                public void onSave(List<DownloadEntry2> selected) {
                    final StringBuilder summary = new StringBuilder();
                    final Task saveTask = () -> {
                        List<DownloadEntry2> shortcuts = new ArrayList<>(selected.size());
                        for (DownloadEntry2 item : selected) {
                            // Only selected items whose type is not 54 are saved and named in the
                            // summary, but every item, selected or not, has its icon files
                            // reconciled below.
                            if (item.isSelected() && item.getType() != 54) {
                                shortcuts.add(item);
                                if (summary.length() > 0) {
                                    summary.append(", ");
                                }
                                summary.append(item.getName(AccessibilitySettingsFragment.this.getActivity()));
                            }
                            try {
                                // No bitmap means the icon was removed, so the stored png is
                                // deleted and the temporary copy step is skipped.
                                if (item.getIconBitmap() == null) {
                                    DbUtils2.deleteFileFromDir(iconsDir, item.getIconKey() + ".png");
                                    continue;
                                }
                                // an edited icon is kept in the temporary folder until saved
                                File tempIcon = new File(iconsTempDir, item.getIconKey() + ".png");
                                if (tempIcon.exists()) {
                                    DbUtils2.copyFile(tempIcon, new File(iconsDir, item.getIconKey() + ".png"));
                                    DbUtils2.deleteFileFromDir(iconsTempDir, item.getIconKey() + ".png");
                                }
                            } catch (Throwable ignore) {}
                        }
                        // Marks the toolbar shortcuts for refresh and persists the list. Clearing
                        // the cache afterwards makes the next dialog reload icons, including the
                        // newly copied ones, from disk.
                        Utils.setRefreshToolbarShortcuts(null, true);
                        DownloadHelper.saveAddressBarShortcuts(shortcuts);
                        iconCache.clear();
                    };
                    // An activity that is a TaskHost runs the save through BackgroundTask3; any
                    // other activity uses DialogAsyncTask. Both run the same saveTask and then
                    // update the summary.
                    if (AccessibilitySettingsFragment.this.getActivity() instanceof TaskHost) {
                        new BackgroundTask3<Void>((TaskHost) AccessibilitySettingsFragment.this.getActivity()) {
                            @Override
                            public Void doInBackground() {
                                saveTask.run();
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void v) {
                                // The summary is set only after the save has finished, so it
                                // matches the stored list; an empty result shows the disabled
                                // text.
                                shortcutsAddressBar.setSummary(DbUtils2.summaryOrDefault(summary,
                                        AccessibilitySettingsFragment.this.getString(R.string.state_disabled)));
                            }
                        }.execute();
                    } else {
                        new DialogAsyncTask(AccessibilitySettingsFragment.this.getActivity()) {
                            @Override
                            public Void doInBackground() {
                                saveTask.run();
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void v) {
                                super.onPostExecute(v);
                                shortcutsAddressBar.setSummary(DbUtils2.summaryOrDefault(summary,
                                        AccessibilitySettingsFragment.this.getString(R.string.state_disabled)));
                            }
                        }.execute();
                    }
                }
            }).show(1);
        };
        // Icons are read from disk only when the cache is empty, which is the first open and after
        // any save or destroy; otherwise the dialog opens at once.
        if (iconCache.size() == 0) {
            final Task loadIcons = () -> {
                File iconsFolder = new File(((Context)(DbUtils2.getSystemService(getActivity(), DbUtils2.getContextServiceName()))).getFilesDir(), "icons");
                try {
                    // The counter icon and each item icon are loaded in their own try blocks, from
                    // iconKey plus ".png", so one unreadable file does not stop the rest.
                    String iconKey = downloadCounterInfo.getIconKey();
                    iconCache.put(iconKey, ShortcutMenuStrip.tryGetBitmap(new File(iconsFolder, iconKey + ".png").getAbsolutePath()));
                } catch (Throwable ignore) {}
                for (DownloadEntry2 item : items) {
                    try {
                        String iconKey = item.getIconKey();
                        iconCache.put(iconKey, ShortcutMenuStrip.tryGetBitmap(new File(iconsFolder, iconKey + ".png").getAbsolutePath()));
                    } catch (Throwable ignore) {}
                }
            };
            // Same two task paths as the save; the dialog is shown from the completion callback,
            // after every icon has been attempted.
            if (getActivity() instanceof TaskHost) {
                new BackgroundTask3<Void>((TaskHost) getActivity()) {
                    @Override
                    public Void doInBackground() {
                        loadIcons.run();
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void v) {
                        showDialog.run();
                    }
                }.execute();
            } else {
                new DialogAsyncTask(getActivity()) {
                    @Override
                    public Void doInBackground() {
                        loadIcons.run();
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void v) {
                        super.onPostExecute(v);
                        showDialog.run();
                    }
                }.execute();
            }
        } else {
            showDialog.run();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // A null value is accepted without storing anything.
        if (o == null) {
            return true;
        }
        // Each handled key stores its value and returns true so the preference keeps the change.
        // Any other key returns false, and Android then rejects the new value.
        switch (preference.getKey()) {
            case BACK_BUTTON_PRESS:
                // List preference values arrive as strings and are parsed with Integer.parseInt,
                // which throws on text that is not a number.
                int option = Integer.parseInt(o.toString());
                DbUtils2.getPreferences(getActivity()).setBackButtonPress(option);
                setBackButtonPressSummary(option);
                return true;
            case BACK_BUTTON_LONG_PRESS:
                int option2 = Integer.parseInt(o.toString());
                DbUtils2.getPreferences(getActivity()).setBackButtonLongPress(option2);
                setBackButtonLongPressSummary(option2);
                return true;
            case SETTINGS_BOTTOM_ADDRESS_BAR:
                DbUtils2.getPreferences(getActivity()).setBottomAddressBar((Boolean) o, false);
                return true;
            case SETTINGS_ENABLE_LEFT_RIGHT_GESTURE_ADDRESS_BAR_TO_SWITCH_TABS:
                DbUtils2.getPreferences(getActivity()).setLeftRightGestureTabSwitch((Boolean) o, false);
                return true;
            case SETTINGS_HAND_MODE_HEIGHT_PERCENTAGE:
                // The summary is read back from the stored preferences, not from the entered text.
                // For example, "75" shows "75%", while 0 shows the default text with 60%.
                DbUtils2.getPreferences(getActivity()).setHandModeHeight(DbUtils2.parseIntSafe(o.toString()), false);
                if (DbUtils2.getPreferences(getActivity()).getHandModeHeight() > 0) {
                    handModeHeightPreference.setSummary(DbUtils2.getPreferences(getActivity()).getHandModeHeight() + "%");
                } else {
                    handModeHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (60%)"));
                }
                return true;
            case "bmhpct":
                // Same handling as the hand mode height, with 100% as the default.
                DbUtils2.getPreferences(getActivity()).setBrowserMenuHeight(DbUtils2.parseIntSafe(o.toString()), false);
                if (DbUtils2.getPreferences(getActivity()).getBrowserMenuHeight() > 0) {
                    browserMenuHeightPreference.setSummary(DbUtils2.getPreferences(getActivity()).getBrowserMenuHeight() + "%");
                } else {
                    browserMenuHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (100%)"));
                }
                return true;
            case SETTINGS_EXTRA_SPACE_ADDRESS_BAR_ICONS:
                // Nothing happens when the value is unchanged. For example, stored 4 and entered 4
                // is a no-op, while entering 8 marks the toolbar shortcuts for refresh, stores 8
                // and shows "8 dp".
                int extraSpace = DbUtils2.parseIntSafe(o.toString());
                if (extraSpace != DbUtils2.getPreferences(getActivity()).getExtraSpaceIcons()) {
                    Utils.setRefreshToolbarShortcuts(null, true);
                    DbUtils2.getPreferences(getActivity()).setExtraSpaceIcons(extraSpace, false);
                    extraSpaceAddressBarIcons.setSummary(DbUtils2.getPreferences(getActivity()).getExtraSpaceIcons() + " dp");
                }
                return true;
            case "rtbldbab":
                DbUtils2.getPreferences(getActivity()).setRtlAddressBar((Boolean) o, false);
                return true;
            case "fkfmobbab":
                DbUtils2.getPreferences(getActivity()).setFkfmobbab((Boolean) o, false);
                return true;
            case "uomlpab":
                DbUtils2.getPreferences(getActivity()).setUomlpab((Boolean) o, false);
                return true;
            default: return false;
        }

    }

    /**
     * Option 0 and any value outside 1 to 4 fall to the default branch and show "do nothing".
     */
    private void setBackButtonPressSummary(int option) {
        Preference pref;
        switch (option) {
            default:
                pref = backButtonPress;
                pref.setSummary(getString(R.string.do_nothing));
                break;
            case 1:
                pref = backButtonPress;
                pref.setSummary(getString(R.string.back_button_behaviour_desc));
                break;
            case 2:
                pref = backButtonPress;
                pref.setSummary(getString(R.string.close_all_tabs_exit));
                break;
            case 3:
                pref = backButtonPress;
                pref.setSummary(getString(R.string.remember_tabs_exit_browser));
                break;
            case 4:
                pref = backButtonPress;
                pref.setSummary(getString(R.string.return_to_idm));
                break;
        }
    }

    /**
     * Option 0 and any value outside 1 to 9 fall to the default branch and show the default label.
     */
    private void setBackButtonLongPressSummary(int option) {
        Preference pref;
        switch (option) {
            default:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.agent_default));
                break;
            case 1:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.close_tab));
                break;
            case 2:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.close_other_tabs));
                break;
            case 3:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.close_all_tabs));
                break;
            case 4:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.close_all_tabs_exit));
                break;
            case 5:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.remember_tabs_exit_browser));
                break;
            case 6:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.show_url_stack));
                break;
            case 7:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.return_to_idm));
                break;
            case 8:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.reload_all_tabs));
                break;
            case 9:
                pref = backButtonLongPress;
                pref.setSummary(getString(R.string.load_all_lazy_tabs));
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case SETTINGS_SHORTCUTS_ADDRESS_BAR:
                openAddressBarShortcutSetup();
                break;
            case SETTINGS_SHORTCUT_MENU_STRIP:
                // The result comes back through onActivityResult under
                // REQUEST_MENU_STRIP_SETTINGS, which refreshes the strip summary.
                startActivityForResult(new Intent(getActivity(), ShortcutMenuStripSettingsActivity.class), REQUEST_MENU_STRIP_SETTINGS);
                break;
        }
        return false;
    }
}
