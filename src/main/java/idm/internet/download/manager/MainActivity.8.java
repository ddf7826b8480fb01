package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.download.DbUtils2;
import app.download.DownloadEntry;
import app.download.DownloadEntry3;
import app.download.MenuActionViewHelper;
import app.download.ParamMap;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MegaFolderDialog.FilesLoadedListener {

    public final DownloadReceiver2 downloadReceiver = new DownloadReceiver2();
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public int lastPosition = -1;
    public DrawerLayout drawerLayout;
    public FloatingActionsMenu actionsMenu;
    public NavigationAdapter navigationAdapter;

    public volatile int sortMenuId = R.id.date_desc;
    public ExecutorService executor;
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public volatile boolean destroyed = false;
    public final CleanupHelper cleanupHelper = new CleanupHelper(null);

    public final Map<Integer, MenuItem> menuItems = new HashMap<>();

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (menu != null) {
            // Clearing first keeps a repeated call from adding a second copy of every inflated
            // item.
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.main_menu_idm, menu);

        try {
            // The lookup map is rebuilt on every inflation so it never holds items from an earlier
            // menu; only one level of submenus is indexed.
            menuItems.clear();
            MenuItem item;
            for (int i = 0; i < menu.size(); i++) {
                item = menu.getItem(i);
                menuItems.put(item.getItemId(), item);
                if (item.hasSubMenu()) {
                    final Menu subMenu = item.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        final MenuItem subItem = subMenu.getItem(j);
                        menuItems.put(subItem.getItemId(), subItem);
                    }
                }
            }
        } catch (Throwable t) {
        }

        MenuItem setting = findMenuItem(R.id.action_clear_data);

        if (setting != null) {
            setting.setTitle(getBoldString(R.string.clear_idm_data, getString(R.string.my_app_name)));
        }

        setting = findMenuItem(R.id.action_copy_url_and_file_name);

        if (setting != null) {
            setting.setTitle(TextUtils.concat(getString(R.string.copy_download_link), " + ", getString(R.string.file_name)));
        }

        final Integer iconColor = DbUtils2.getInstance(getApplicationContext()).getIconColor();

        if (iconColor != null) {
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_search), iconColor);
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_sort), iconColor);
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_open_browser), iconColor);
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_add_torrent), iconColor);
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_resume), iconColor);
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_remove), iconColor);
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_up), iconColor);
            idm.internet.download.manager.AppUtils.tintMenuItem(findMenuItem(R.id.action_down), iconColor);
        }

        updateMenuItems();
        setMenuItemEnabled(findMenuItem(R.id.action_update_app), isUpdateNeeded());
        setMenuItemEnabled(
                findMenuItem(R.id.action_disable_battery_optimization),
                DbUtils2.isBatteryOptimizationIgnored(getApplicationContext())
        );

        // Restores the check mark on the current sort choice, which starts as date descending.
        setting = findMenuItem(sortMenuId);

        if (setting != null) {
            setting.setChecked(true);
        }

        // Runs after the general menu update so torrent support, when absent, always wins and the
        // item stays disabled.
        if (!DbUtils2.isTorrentSupported()) {
            setMenuItemEnabled(findMenuItem(R.id.action_add_torrent), false);
        }

        final MenuItem searchMenuItem = findMenuItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuActionViewHelper.getActionView(searchMenuItem);
        final EditText searchEditText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        final ImageView searchCloseButton = searchView.findViewById(com.google.android.material.R.id.search_close_btn);

        final Integer textColor = DbUtils2.getInstance(getApplicationContext()).getTextColor();

        if (textColor != null) {
            DbUtils2.setEditTextColor(searchEditText, textColor);
        }

        try {
            final Integer color = DbUtils2.resolveColor(iconColor, null);

            if (color != null) {
                if (searchCloseButton != null) {
                    searchCloseButton.setColorFilter(color);
                }

                if (searchEditText != null) {
                    searchEditText.setTextColor(color);
                    // hint uses the text color at half opacity
                    searchEditText.setHintTextColor(color & 0x80FFFFFF);
                }
            }
        } catch (Throwable t) {
        }

        if (searchCloseButton != null) {
            searchCloseButton.setImageResource(R.drawable.ic_action_browser);
            searchCloseButton.setOnClickListener(v -> onSearchIconClick(searchMenuItem, v));
        }

        if (searchEditText != null) {
            searchEditText.setHint(R.string.hint_search);

            if (iconColor == null) {
                // When iconColor is set, the block above already derived the hint color from it,
                // so this fallback only halves the alpha of the field's own text color.
                searchEditText.setHintTextColor(searchEditText.getCurrentTextColor() & 0x80FFFFFF);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries are stored lowercased, and a blank query is stored as an empty string so
                // filtering treats it as no query.
                setSearchQuery(MainActivity.this, DbUtils2.isBlank(newText) ? "" : newText.toLowerCase());
                getCurrentFragment(MainActivity.this)
                        .filterItems(getSortOrder(MainActivity.this),
                                getFilterStatus(MainActivity.this),
                                getFilterType(MainActivity.this),
                                getFilterFolder(MainActivity.this),
                                true
                        );
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                setSearchQuery(MainActivity.this, DbUtils2.isBlank(query) ? "" : query.toLowerCase());
                getCurrentFragment(MainActivity.this).
                        filterItems(getSortOrder(MainActivity.this),
                                getFilterStatus(MainActivity.this),
                                getFilterType(MainActivity.this),
                                getFilterFolder(MainActivity.this),
                                true
                        );
                return true;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While search is expanded, the actions that change or reorder the list are
                // disabled and the list is refreshed with an empty query.
                setSearchQuery(MainActivity.this, "");
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_add_torrent), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_open_browser), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_sort), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_remove), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_resume), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_up), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_down), false);
                getCurrentFragment(MainActivity.this).refreshItems(
                        getSortOrder(MainActivity.this),
                        getFilterStatus(MainActivity.this),
                        getFilterType(MainActivity.this),
                        getFilterFolder(MainActivity.this),
                        true
                );
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the query and restores the full list.
                setSearchQuery(MainActivity.this, "");
                resetList(MainActivity.this);
                return true;
            }
        });

        setActionsVisible(true, false);
        setHomeEnabled(true);

        return true;
    }

    @Override
    public void onDestroy() {
        // Set before anything is torn down so background work checking this flag stops touching
        // the activity.
        destroyed = true;
        idm.internet.download.manager.AppUtils.activeCount.decrementAndGet();

        try {
            // Unregistering a receiver that was never registered throws, so the failure is
            // swallowed to let the rest of the teardown run.
            unregisterReceiver(downloadReceiver);
        } catch (Throwable t) {
        }

        unregisterBus();

        super.onDestroy();

        try {
            downloadInfos.clear();
        } catch (Throwable t) {
        }

        try {
            menuItems.clear();
        } catch (Throwable t) {
        }

        cleanupHelper.cleanup();
        stopBackgroundTasks();
        HashMap<String, String> items = null;

        try {
            // Settings are written out only when the navigation adapter still holds unsaved
            // changes; the same key/value map is then sent to the service.
            if (navigationAdapter != null && navigationAdapter.hasPendingChanges()) {
                navigationAdapter.setSaving(false);
                final Collection<DownloadEntry3> entries = DbUtils2.getEntryStore(getApplicationContext()).getEntries();
                final HashMap<String, String> map = new HashMap<>(entries.size());
                for (final DownloadEntry3 entry : entries) {
                    try {
                        // One entry failing to give its key or value is skipped rather than losing
                        // the whole map.
                        map.put(entry.getKey(), entry.getValue());
                    } catch (Throwable t) {
                    }
                }
                items = map;
                DbUtils2.getInstance(getApplicationContext()).saveSettings(getApplicationContext(), new ParamMap(map));
            }
            // The service is told the main screen has stopped; the "items" extra is present only
            // when settings were saved above.
            if (idm.internet.download.manager.AppUtils.shouldStartService(getApplicationContext())) {
                final Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                intent.setAction("idm.internet.download.manager.plus:action_main_app_stopped");
                if (items != null) {
                    intent.putExtra("items", items);
                }
                idm.internet.download.manager.AppUtils.sendToService(getApplicationContext(), intent);
            }
        } catch (Throwable t) {
        }

        try {
            // Shutdown lets queued tasks finish but accepts no new ones, so it comes after the
            // cleanup and save steps that may still submit work.
            backgroundExecutor.shutdown();
            singleExecutor.shutdown();
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onFinish(boolean save) {
        // The list is reloaded only when the dialog reports that it saved something.
        if (save) {
            new ReloadTask(false, false).execute();
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onFilesLoaded(List<DownloadEntry> entries) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed on key-down so the default handler does not also open the
        // options menu; the drawer toggle happens on key-up.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                // The floating menu is collapsed first so it is never left expanded behind an
                // opened or closed drawer.
                if (actionsMenu.isExpanded()) {
                    actionsMenu.collapse();
                }
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            } catch (Exception e) {
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // An explicit close request ends this screen and the app without handling any other
            // extras.
            if (intent.getBooleanExtra("close_app", false)) {
                finish();
                idm.internet.download.manager.AppUtils.exitApp();
                return;
            }

            // A reorder request reloads the list and returns, skipping the startup action below;
            // the slide animation is used only when animations are enabled.
            if (intent.getBooleanExtra("reordered", false)) {
                try {
                    if (!DbUtils2.getInstance(getApplicationContext()).isAnimationDisabled()) {
                        animating.set(true);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                } catch (Throwable t) {
                }

                new ReloadTask(false).execute();
                return;
            }
        }

        // The intent is handled only when a startup action is configured.
        if (!DbUtils2.isBlank(DbUtils2.getInstance(getApplicationContext()).getStartupAction())) {
            handleIntent(intent);
        }
    }
}
