package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.AppCloseEvent;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.MethodAnnotation;
import util.StyledDialog;
import util.DbUtils;
import app.download.SettingsMigrationHelper;

import idm.clone.internet.download.manager.pro.R;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * Main downloads screen: tabs of download lists, a navigation drawer, a floating action menu for
 * adding downloads, and a once-per-second progress poll.
 */
public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, FileLoader.FilesLoadedListener {

    @Inject
    public ProxyUtils proxyUtils;

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public Toolbar toolbar;
    public TextView titleView;
    public TextView subTitleView;
    public EFloatingActionButton switchBrowserButton;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public FloatingActionsMenu fabMenu;
    public DrawerHelper drawerHelper;
    public MaterialEditText searchInput;
    public MaterialProgressBar progressWheel;
    public View overlayView;
    public FloatingActionButton addLinkButton;
    public ViewGroup navigationDrawer;
    public DownloadPagerAdapter pagerAdapter;
    public ETextView viewAllLink;
    public ExecutorService executor;
    public RecyclerView navigationList;
    public TextView writeAccessNote;
    public NavigationAdapter navigationAdapter;
    public final DownloadReceiver2 downloadReceiver = new DownloadReceiver2();
    /**
     * Concurrent and atomic types are used because the timer callback works on this state off the
     * main thread.
     */
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> progressMap = new ConcurrentHashMap<>();
    /**
     * Default order. The stored setting, if any, replaces it in onCreate.
     */
    public volatile int sortOrder = R.id.date_desc;
    public final AtomicBoolean loading = new AtomicBoolean(false);
    public boolean permissionRequested = false;
    public boolean hasFolderAccess = false;
    public final AtomicInteger pendingRequests = new AtomicInteger(0);
    public final AtomicBoolean reloadRequested = new AtomicBoolean(false);
    public volatile boolean finishing = false;
    public boolean hasStoragePermission = false;
    public final CleanupHelper cleanupHelper = new CleanupHelper(null);
    /**
     * Backs the single polling task scheduled in onCreate.
     */
    public final Timer timer = new Timer();
    public boolean autoDownloadStarted = false;
    public final AtomicBoolean appClosing = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean importRunning = new AtomicBoolean(false);

    @MethodAnnotation
    public void onAppClose(AppCloseEvent e) {
        // Only records the close. Any other code that checks appClosing reacts to it.
        appClosing.set(true);
    }

    @Override
    public void onBackLongPressed() {
        DbUtils dbUtils = DbUtils.getInstance(getApplicationContext());
        // Opens only when the setting allows it. The result comes back under request code 120.
        if (dbUtils.shouldOpenDownloads()) {
            Intent intent = new Intent(getApplicationContext(), DownloadHelper.getDownloadsClass(getApplicationContext(), true)).putExtra("reordered", true);
            intent.putExtra("extra_called_from_within_app", true);
            intent.addFlags(131072);
            startActivityForResult(intent, 120);
        }
    }

    @Override
    public void onBackPressed() {
        // Each press handles only the first state that applies: the open drawer, then the expanded
        // FAB menu, then the toggle check. Only the last case closes the app.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fabMenu.isExpanded()) {
            fabMenu.ۦۖۘ();
        } else if (!drawerToggle.ۦۖ۬()) {
            navigateBack();
        } else {
            finishApp(false);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Incremented on every creation, including the close_app path.
        DownloadHelper.launchCount.incrementAndGet();
        Intent intent = getIntent();
        // A launch intent carrying close_app=true skips all UI setup and takes the shutdown branch
        // below. A null intent counts as a normal launch.
        if (intent == null || !intent.getBooleanExtra("close_app", false)) {
            initStartup();
            this.finishing = false;
            try {
                BrowserApp.getAppComponent().inject(this);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            setContentView(R.layout.activity_main_idm);
            View view = this.findViewById(R.id.toolbar);
            this.toolbar = (Toolbar) view;
            View view2 = this.findViewById(R.id.titleView);
            this.titleView = (TextView) view2;
            View view3 = this.findViewById(R.id.subTitleView);
            this.subTitleView = (TextView) view3;
            DbUtils dbUtils = DbUtils.getInstance(getApplicationContext());
            Integer titleColor = dbUtils.getTitleColor(null);
            // A null color means no custom color is set, so the layout colors stay.
            if (titleColor != null) {
                this.titleView.setTextColor(titleColor);
                this.subTitleView.setTextColor(titleColor);
            }
            View view4 = this.findViewById(R.id.nav_view_all);
            this.viewAllLink = (ETextView) view4;
            View view5 = this.findViewById(R.id.navigation_drawer);
            this.navigationDrawer = (ViewGroup) view5;
            View view6 = this.findViewById(R.id.folder_write_access_note);
            this.writeAccessNote = (TextView) view6;
            View view7 = this.findViewById(R.id.navigation_list);
            this.navigationList = (RecyclerView) view7;
            boolean grantedStorage = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
            this.hasStoragePermission = grantedStorage;
            try {
                boolean hasFolderAccess = DbUtils.checkFolderAccess(this);
                this.hasFolderAccess = hasFolderAccess;
                // The permission request happens only without folder access, so
                // permissionRequested and hasFolderAccess are never both true. That makes the
                // toolbar listener choice below unambiguous.
                if (!hasFolderAccess) {
                    boolean requestStoragePermission = DbUtils.requestStoragePermission(this, 30234, this.pendingRequests);
                    this.permissionRequested = requestStoragePermission;
                }
            } catch (Throwable th) {
            }
            this.sortOrder = DownloadHelper.resolveSortOrder(getApplicationContext(), this.sortOrder);
            NavigationAdapter navigationAdapter = new NavigationAdapter(this, this);
            this.navigationAdapter = navigationAdapter;
            int color = getResources().getColor(R.color.white);
            TextView textView = this.writeAccessNote;
            textView.setTextColor(color);
            TextView textView2 = this.writeAccessNote;
            textView2.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onWriteAccessNoteClick(view);
                }
            });
            View view18 = this.findViewById(R.id.drawer_layout);
            this.drawerLayout = (DrawerLayout) view18;
            String myAppName = getString(R.string.my_app_name);
            DrawerHelper drawerHelper = this.createDrawerHelper(myAppName);
            this.drawerHelper = drawerHelper;
            this.initDrawer(drawerHelper);
            View view19 = this.findViewById(R.id.multiple_actions);
            this.fabMenu = (FloatingActionsMenu) view19;
            this.setSupportActionBar(this.toolbar);
            // Runs every 1000 ms from the first moment, on the Timer's own background thread,
            // never the main thread. Ticks never overlap because a java.util.Timer runs its tasks
            // one after another. Each tick does exactly one of three things: poll progress over
            // the service connection, start the service when it runs without a connection, or
            // consume a pending reload request.
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (MainActivity.getServiceConnection(MainActivity.this) != null) {
                            try {
                                MainActivity activity = MainActivity.this;
                                MainActivity.updateProgress(activity, MainActivity.getServiceConnection(activity).fetchProgress());
                            } catch (DeadObjectException e) {
                                MainActivity.clearServiceConnection(MainActivity.this, null);
                            } catch (RemoteException e) {
                            }
                            return;
                        }
                        if (DownloadHelper.isServiceRunning(MainActivity.this.getApplicationContext())) {
                            MainActivity.startDownloadService(MainActivity.this);
                        } else if (MainActivity.getReloadFlag(MainActivity.this).get()) {
                            // The flag is cleared before reloading, so a request raised during
                            // this reload survives for a later tick instead of being lost.
                            MainActivity.getReloadFlag(MainActivity.this).set(false);
                            MainActivity.reloadDownloads(MainActivity.this);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }, 0L, 1000L);
            this.initServices();
            // The permission handler takes precedence. With neither flag set, the toolbar keeps no
            // click listener.
            if (this.permissionRequested) {
                Toolbar toolbar2 = this.toolbar;
                toolbar2.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        onToolbarPermissionClick(view);
                    }
                });
            } else if (this.hasFolderAccess) {
                Toolbar toolbar3 = this.toolbar;
                toolbar3.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        onToolbarFolderClick(view);
                    }
                });
            }

            // The receiver listens for the app's own download and service actions together with
            // system connectivity and storage-media events.
            IntentFilter filter = new IntentFilter("idm.internet.download.manager.plus:action_download_broad_cast");
            filter.addAction("idm.internet.download.manager.plus:action_download_broad_cast_multi");
            filter.addAction("idm.internet.download.manager.plus:action_download_state_broad_cast");
            filter.addAction("idm.internet.download.manager.plus:action_download_state_broad_cast_minimal");
            filter.addAction("idm.internet.download.manager.plus:action_check_app_running_state");
            filter.addAction("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND");
            filter.addAction("idm.internet.download.manager.plus:action_service_started");
            filter.addAction("idm.internet.download.manager.plus:action_service_stopped");
            filter.addAction("idm.internet.download.manager.plus:action_exit_app_ui");

            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("idm.internet.download.manager.plus:ACTION_DOWNLOAD_ROW_INSERTED");
            filter.addAction("idm.internet.download.manager.plus:ACTION_TRACKER_REPLACED");
            filter.addAction("android.intent.action.MEDIA_MOUNTED");
            filter.addAction("android.intent.action.MEDIA_REMOVED");
            filter.addAction("android.intent.action.MEDIA_EJECT");
            filter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
            filter.addAction("android.intent.action.MEDIA_UNMOUNTED");

            this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    try {
                        if (ۦۖ۬()) {
                            MenuItem item = findMenuItem(MainActivity.this, R.id.action_add_torrent);
                            setTorrentVisible(MainActivity.this, item, DbUtils.isBlankSetting());
                        }
                    } catch (Throwable th) {
                    }
                    MainActivity.getCleanupHelper(MainActivity.this).cleanup();
                    // A refresh left pending while the drawer was open runs once, on close. Its
                    // pending mark is cleared first, so a second close does not repeat it.
                    if (MainActivity.getRefreshTask(MainActivity.this) != null && MainActivity.getRefreshTask(MainActivity.this).isPending()) {
                        MainActivity.getRefreshTask(MainActivity.this).setPending(false);
                        new RefreshTask(true, false).execute();
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Cleanup runs on both opening and closing the drawer.
                    MainActivity.getCleanupHelper(MainActivity.this).cleanup();
                }
            };
            this.drawerLayout.addDrawerListener(this.drawerToggle);
            // Syncs the toggle icon with the drawer's current state after the listener is
            // attached.
            this.drawerToggle.syncState();
            // The toggle's own navigation listener is captured before it is replaced, so the
            // wrapper can still hand clicks on to it.
            View.OnClickListener savedClickListener = this.drawerToggle.getToolbarNavigationClickListener();
            this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onNavigationClick(savedClickListener, view);
                }
            });
            View progressWheelView = this.findViewById(R.id.progressWheel);
            this.progressWheel = (MaterialProgressBar) progressWheelView;
            View switchBrowserButtonView = this.findViewById(R.id.fab_switch_browser);
            this.switchBrowserButton = (EFloatingActionButton) switchBrowserButtonView;
            View overlayView = this.findViewById(R.id.overlay);
            this.overlayView = overlayView;
            DbUtils dbUtils2 = DbUtils.getInstance(getApplicationContext());
            Integer overlayColor = dbUtils2.getOverlayColor();
            if (overlayColor != null) {
                this.overlayView.setBackgroundColor(overlayColor.intValue());
            }
            View action_add_link = this.findViewById(R.id.action_add_link);
            this.addLinkButton = (FloatingActionButton) action_add_link;
            View action_add_clipboard = this.findViewById(R.id.action_add_clipboard);
            FloatingActionButton floatingActionButton = (FloatingActionButton) action_add_clipboard;
            View action_add_file = this.findViewById(R.id.action_add_file);
            FloatingActionButton floatingActionButton2 = (FloatingActionButton) action_add_file;
            FloatingActionsMenu floatingActionsMenu = this.fabMenu;
            floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                // The overlay is visible exactly while the FAB menu is expanded.
                @Override
                public void onMenuExpanded() {
                    MainActivity.getOverlayView(MainActivity.this).setVisibility(View.VISIBLE);
                }

                @Override
                public void onMenuCollapsed() {
                    MainActivity.getOverlayView(MainActivity.this).setVisibility(View.GONE);
                }
            });
            this.overlayView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onOverlayClick(view);
                }
            });
            this.switchBrowserButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onSwitchBrowserClick(view);
                }
            });
            this.switchBrowserButton.setOnLongClickListener(new View.OnLongClickListener() {
                public final boolean onLongClick(View view) {
                    return onSwitchBrowserLongClick(view);
                }
            });
            FloatingActionButton addLinkButton = this.addLinkButton;
            addLinkButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onAddLinkClick(view);
                }
            });
            FloatingActionButton floatingActionButton3 = floatingActionButton;
            floatingActionButton3.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onAddClipboardClick(view);
                }
            });
            FloatingActionButton floatingActionButton4 = floatingActionButton2;
            floatingActionButton4.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onAddFileClick(view);
                }
            });
            View viewPagerView = this.findViewById(R.id.view_pager);
            this.viewPager = (ViewPager) viewPagerView;
            View tabsView = this.findViewById(R.id.tabs);
            this.tabLayout = (TabLayout) tabsView;
            DbUtils dbUtils3 = DbUtils.getInstance(getApplicationContext());
            Integer tabBgColor = dbUtils3.getTabBackgroundColor();
            DbUtils dbUtils4 = DbUtils.getInstance(getApplicationContext());
            Integer tabIndicatorColor = dbUtils4.getTabIndicatorColor();
            DbUtils dbUtils5 = DbUtils.getInstance(getApplicationContext());
            Integer tabSelectedColor = dbUtils5.getTabSelectedColor();
            DbUtils dbUtils6 = DbUtils.getInstance(getApplicationContext());
            Integer tabTextColor = dbUtils6.getTabTextColor();
            if (tabBgColor != null) {
                this.tabLayout.setBackgroundColor(tabBgColor);
            }
            if (tabSelectedColor != null || tabTextColor != null) {
                // The outer test guarantees tabTextColor is non-null here, so unboxing it is safe.
                // The selected color falls back to white. In the other branch the unselected color
                // falls back to the tabNotSelected resource. When both settings are null, the
                // layout's colors are left as they are.
                if (tabSelectedColor == null) {
                    int defaultSelectedColor = getResources().getColor(R.color.white);
                    this.tabLayout.setTabTextColors(tabTextColor, defaultSelectedColor);
                } else {
                    TabLayout tabLayout = this.tabLayout;
                    Integer notSelected = tabTextColor;
                    int notSelectedColor3 = notSelected == null ? getResources().getColor(R.color.tabNotSelected) : notSelected;
                    tabLayout.setTabTextColors(notSelectedColor3, tabSelectedColor);
                }
            }
            if (tabIndicatorColor != null) {
                this.tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
            }
            DownloadPagerAdapter pagerAdapter = new DownloadPagerAdapter(this.getSupportFragmentManager());
            this.pagerAdapter = pagerAdapter;
            // The adapter must be set before setupWithViewPager, which builds the tabs from the
            // pager's adapter.
            this.viewPager.setAdapter(this.pagerAdapter);
            this.tabLayout.setupWithViewPager(this.viewPager);
            TabLayout tabLayout2 = this.tabLayout;
            tabLayout2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // If the search item cannot be found or collapsed, the page switch still goes
                    // ahead.
                    try {
                        MenuItem item = findMenuItem(MainActivity.this, R.id.action_search);
                        item.collapseActionView();
                    } catch (Exception e) {
                    }
                    resetSearch(MainActivity.this);
                    MainActivity.setCurrentPage(MainActivity.this, tab.getPosition());
                    // Search state is reset and cleanup runs before the pager moves to the new
                    // page.
                    MainActivity.getCleanupHelper(MainActivity.this).cleanup();
                    MainActivity.getViewPager(MainActivity.this).setCurrentItem(tab.getPosition());
                    MainActivity.getPagerAdapter(MainActivity.this).refresh();
                    // The reload runs only when no load is in progress and the selected page's
                    // fragment exists with tag "8". Failures here never block the tab switch.
                    try {
                        if (!MainActivity.getLoadingState(MainActivity.this).get()) {
                            DownloadListFragment listFragment = MainActivity.getPagerAdapter(MainActivity.this).getFragment(tab.getPosition());
                            if (listFragment != null) {
                                String tag = MainActivity.getPagerAdapter(MainActivity.this).getFragmentTag(tab.getPosition());
                                if (tag.equals("8")) {
                                    listFragment.setActive(true);
                                    MainActivity.reloadDownloads(MainActivity.this);
                                }
                            }

                        }
                    } catch (Throwable th) {
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
            // Registered after the pager and adapter exist, so incoming broadcasts find the lists
            // set up.
            this.registerReceiver(downloadReceiver, filter);
            this.initTabs();
            SettingsMigrationHelper helper = DbUtils.getSettingsHelper(getApplicationContext());
            String languageFix = helper.getString("idm_pref_language");
            boolean isBlank = DbUtils.isBlank(languageFix);
            // A blank language preference shows a non-cancelable language dialog. The
            // auto-download and the initial reload below are then skipped for this start.
            if (isBlank) {
                new StyledDialog.Builder(this).setCancelable(false).title(this.getString(R.string.language)).
                        items(this.getResources().getStringArray(R.array.languages))
                        .itemsCallback(0, (dialog, itemView, which, text) -> onLanguageItemSelected(dialog, itemView, which, text))
                        .positiveText(this.getString(R.string.select))
                        .onPositive((dialog, which) -> applyLanguage(helper, dialog, which)).show();
            } else {
                if (this.hasStoragePermission) {
                    DbUtils dbUtils7 = DbUtils.getInstance(getApplicationContext());
                    String startUrl = dbUtils7.getStartUrl();
                    if (!TextUtils.isEmpty(startUrl)) {
                        DbUtils dbUtils8 = DbUtils.getInstance(getApplicationContext());
                        boolean autoStart = dbUtils8.isAutoStart();
                        // The auto-start setting only marks the download as started here.
                        // startAutoDownload is called only when the setting is off. The flag feeds
                        // the dialog decision below.
                        if (autoStart) {
                            this.autoDownloadStarted = true;
                        } else {
                            this.startAutoDownload();
                        }
                    }
                }

                ReloadTask reloadTask = new ReloadTask(true);
                ReloadTask setQuiet = reloadTask.setQuiet(true);

                DbUtils dbUtils9 = DbUtils.getInstance(getApplicationContext());
                boolean dbAutoStart = dbUtils9.isAutoStart();
                // Worked through: with auto-start off, showDlg is true and no dialog is shown.
                // With auto-start on and the branch above taken, it is also true and no dialog is
                // shown. With auto-start on but no storage permission or an empty start URL, it is
                // false, so the dialog is shown.
                boolean showDlg = !dbAutoStart || autoDownloadStarted;

                setQuiet.setShowDialog(!showDlg).execute();
            }
            String urlFix2 = DbUtils.getInstance(getApplicationContext()).getStartUrl();

            // Runs whether or not the language dialog was shown, but only with a non-blank start
            // URL.
            if (!DbUtils.isBlank(urlFix2)) handleIntent(getIntent());
            try {
                new AppLinkChecker(getApplicationContext(), checked -> onFolderChecked(checked));
            } catch (Throwable th2) {
                Activity currentActivity = DbUtils.currentActivity;
                new StyledDialog.Builder(currentActivity == null ? this : currentActivity).
                        setCanceledOnTouchOutside(false).setCancelable(false).title(getString(R.string.title_error) + "!")
                        .content(getString(R.string.some_error_occurred_try_again)).positiveText(getString(R.string.action_ok))
                        .onPositive((dialog, which) -> onErrorDialogButton(dialog, which))
                        .setDismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                // Records that the error dialog was shown, once it is dismissed.
                                MainActivity.setDialogShown(MainActivity.this, true);
                            }
                        }).show();
                return;
            }

            // Reached only when every step above succeeded.
            registerBus();
        } else {
            // Finishes this screen and then all downloads. The return leaves onCreate before any
            // view, receiver or bus registration.
            this.finish();
            DownloadHelper.finishAllDownloads();
            return;
        }
    }

}
