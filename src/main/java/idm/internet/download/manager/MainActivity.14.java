package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.utils.Utils;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import app.download.DialogAsyncTask;
import app.download.HelpTarget;
import app.download.TransitionQueue;
import app.download.StorageInfo;
import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MenuHelper.OnMenuActionListener {
    public final DownloadReceiver2 downloadReceiver = new DownloadReceiver2();
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> integerPairs = new ConcurrentHashMap<>();

    @Inject
    public ProxyUtils proxyUtils;

    public int pendingCount = 0;
    public Toolbar toolbar;
    public ViewGroup drawerContainer;
    public int selectedIndex = -1;
    public volatile int sortOrder = R.id.date_desc;
    public RecyclerView navigationList;
    public EFloatingActionButton floatingButton;
    public FloatingActionsMenu actionsMenu;
    public FloatingActionButton addLinkButton;
    public ETextView navItem;
    public DownloadPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public NavigationAdapter navigationAdapter;
    public androidx.appcompat.app.a drawerToggle;
    public TextView titleView;
    public TextView subtitleView;
    public String currentTitle;
    public DrawerLayout drawerLayout;
    public boolean resumed = false;
    public ExecutorService executor;
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public TextPair titlePair;
    public final AtomicBoolean pendingStart = new AtomicBoolean(false);
    public StorageFile storageFile = null;
    public boolean showHelpPending = false;
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public static class TextPair {
        public CharSequence first;
        public CharSequence second;

        public TextPair(CharSequence first) {
            this.first = first;
        }

        public TextPair(CharSequence first, CharSequence second) {
            this.first = first;
            this.second = second;
        }

        public CharSequence getFirst() {
            return first;
        }

        public CharSequence getSecond() {
            return second;
        }
    }

    /**
     * Runs the torrent and magnet check on a background task, then always hands off to
     * onDownloadChecked through onPostExecute. This happens whether the check sets success,
     * returns early or throws. Success is only set true for a magnet link or an existing .torrent
     * file.
     */
    public void startDownload(final DownloadInfo info, final List<ThreadInfo> threadInfos, AtomicBoolean success, final boolean isLocal, final String downloadDir, String referer, final boolean showOptions, final boolean doDownload, final boolean deleteLocal) {
        // Runs once the background check is done
        final AtomicBoolean magnetUrl = new AtomicBoolean(false);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.onDownloadChecked(info, threadInfos, downloadDir, doDownload, showOptions, referer, magnetUrl, isLocal, deleteLocal, success);
            }
        };
        // Task to do in background
        DialogAsyncTask task = new DialogAsyncTask(this) {
            @Override
            public Void doInBackground() {
                try {
                    String path = info.ۦۛۡ();
                    // The check only happens when the path is non-empty, info.ۦۢۗ() is false and
                    // torrent support is enabled. In every other case success is left as the
                    // caller passed it.
                    if (!DbUtils2.isEmpty(path) && !info.ۦۢۗ() && DbUtils2.isTorrentEnabled()) {
                        // An existing .torrent file, or else a magnet link
                        StorageFile file = new StorageFile(path);
                        // A path that is not an existing regular file is tried as a URI. A plain
                        // relative name has no scheme, so it falls into the early return.
                        if (!file.exists() || !file.isFile()) {
                            Uri uri = Uri.parse(path);
                            // The scheme is compared without case, so "MAGNET:?xt=..." and
                            // "magnet:?xt=..." are treated alike.
                            if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
                                magnetUrl.set(true);
                                Torrent torrent = new Torrent();
                                info.ۦۨۡ(torrent);
                                // setupMagnet is called after the Torrent is attached, so it
                                // receives info with the torrent already set.
                                DbUtils2.setupMagnet(info);
                                torrent.ۦۚۥ(DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getTorrentConfig());
                                info.ۦۤۖ(DbUtils2.getDownloadFolder(MainActivity.this.getApplicationContext(), DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir(), 8, false));
                            } else {
                                // Not a magnet link, return
                                return null;
                            }
                        } else if (file.getName().toLowerCase().endsWith(".torrent")) {
                            Torrent torrent = new Torrent();
                            torrent.ۦۚۥ(DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getTorrentConfig());
                            info.ۦۤۖ(DbUtils2.getDownloadFolder(MainActivity.this.getApplicationContext(), DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir(), 8, false));
                            info.ۦۨۡ(torrent);
                        } else {
                            return null;
                        }
                        success.set(true);
                    }
                } catch (Throwable err) {}
                return null;
            }

            @Override
            public void onPostExecute(Void obj) {
                super.onPostExecute(obj);
                r.run();
            }
        };
        // Execute the task
        task.execute();
    }

    public final void updateTitleViews(TextPair titlePair) {
        titleView.setText(titlePair.getFirst());
        setTextWithVisibility(subtitleView, titlePair.getSecond());
    }

    public final void updateUploadButton(boolean noFiles) {
        try {
            // Kept as 1 or 0. The floating button shows only when the setting is on and the
            // current page is not the one that hides the actions.
            final int isFloatingButton = DbUtils2.getSettings(getApplicationContext()).isFloatingButtonEnabled() && !noFiles ? 1 : 0;
            setVisibility(floatingButton, isFloatingButton != 0 ? View.VISIBLE : View.GONE);
            final boolean left = DbUtils2.getSettings(getApplicationContext()).isMenuOnStart();
            // 0x50 is Gravity.BOTTOM. The menu sits at the bottom on the chosen side, and the
            // floating button goes to the opposite bottom corner.
            int gravity = (left ? Gravity.START : Gravity.END) | 0x50;
            if (isFloatingButton != 0) {
                FrameLayout.LayoutParams params;
                int newGravity = (left ? Gravity.END : Gravity.START) | 0x50;
                // Layout params are only reapplied when the current gravity has a bit outside the
                // target. A gravity whose bits all lie within the target is left as it is.
                if (((params = (FrameLayout.LayoutParams) floatingButton.getLayoutParams()).gravity | newGravity) != newGravity) {
                    params.gravity = newGravity;
                    floatingButton.setLayoutParams(params);
                }
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) actionsMenu.getLayoutParams();
            if ((params.gravity | gravity) != gravity) {
                params.gravity = gravity;
                // The menu is told its side only when its gravity actually changes, together with
                // the new params.
                actionsMenu.ۦۗۥ(left);
                actionsMenu.setLayoutParams(params);
            }
        } catch (Throwable err) {}
    }

    /* Manually trigger a refresh of ui elements */
    public final void refreshUi() {
        // An exception here skips the remaining refresh steps, but the pending start below is
        // still checked.
        try {
            drawerToggle.ۦۖۡ(true);
            getSupportActionBar().ۦۗ۬(false);
            updateTitle();
            refreshViews(true, false);
            pagerAdapter.refresh(selectedIndex, pendingCount, sortOrder, currentTitle, true);
            updateActionsVisibility(viewPager.getCurrentItem());
        } catch (Exception err) {}
        try {
            if (pendingStart.get()) {
                // The flag is cleared before queuing, so one pending start is submitted once. The
                // single-thread executor runs these one after another.
                pendingStart.set(false);
                singleExecutor.execute(this::processPendingStart);
            }
        } catch (Exception err) {}
    }

    public final boolean wasResumed() {
        return resumed;
    }

    /* Update title */
    public final void updateTitle() {
        // Falls back to the app name when there is no title pair or its first text is empty.
        updateTitleViews(titlePair != null && !DbUtils2.isEmptyText(titlePair.getFirst()) ? titlePair : createTitle(getString(R.string.my_app_name)));
    }

    public final void setupDrawer() {
        Resources resources = getResources();
        int availableWidth = resources.getDisplayMetrics().widthPixels;
        // Always leaves 56dp of screen uncovered beside the drawer. On a 360dp-wide phone: space
        // is 304dp and width is min(252dp, 300dp) = 252dp, so 252dp is used. A tablet narrower
        // than 376dp gets the reduced space instead of 320dp.
        int space = availableWidth - Utils.dpToPx(56.0f);
        int width = MainActivity.this.isTablet() ? Utils.dpToPx(320.0f) : (int) Math.min(availableWidth * 0.7f, Utils.dpToPx(300.0f));
        ViewGroup.MarginLayoutParams params;
        if (space > width) {
            params = (DrawerLayout.LayoutParams) drawerContainer.getLayoutParams();
            params.width = width;
            drawerContainer.setLayoutParams(params);
        } else {
            params = (DrawerLayout.LayoutParams) drawerContainer.getLayoutParams();
            params.width = space;
            drawerContainer.setLayoutParams(params);
        }
        drawerContainer.requestLayout();
        Integer color = DbUtils2.getSettings(getApplicationContext()).getDrawerColor();
        if (color != null) {
            drawerContainer.setBackgroundColor(color);
        }
        navigationList.setLayoutManager(new LinearLayoutManager(this));
        // Get preferred navigation filter
        String defFilter = !navigationAdapter.hasItem("idm_pref_show_file_types_filter") && navigationAdapter.hasItem("idm_pref_show_time_filter") &&
                navigationAdapter.hasItem("nav_all_time_selection") ? "nav_all_time_selection" : "nav_all_selection";
        navigationAdapter.setSelection(defFilter);
        navigationList.setAdapter(navigationAdapter);

        final Transition transition = new AutoTransition();
        // One AutoTransition instance is shared by every click on the nav item.
        navItem.setOnClickListener((v) -> onNavItemClick(transition, v));
        findViewById(R.id.nav_upgrade).setOnClickListener((v) -> onUpgradeClick(v));
        findViewById(R.id.settings).setOnClickListener((v) -> onSettingsClick(v));
    }


    public final HelpTarget applyTheme(HelpTarget target) {
        if (isDarkTheme()) {
            target.setCircleColor(R.color.white);
            target.setTitleColor(R.color.black);
            target.setDescriptionColor(R.color.black);
        }

        return target;
    }

    /* Show or hide ui element */
    public final void updateActionsVisibility(int position) {
        boolean noFiles = false;
        try {
            // Get the key of the current page
            String current = pagerAdapter.getPageKey(position);
            if (!TextUtils.isEmpty(current)) {
                // Page key "10" hides both the actions menu and the floating button. A missing or
                // empty key leaves the menu as it is.
                int visibility = current.equals("10") ? View.GONE : View.VISIBLE;
                noFiles = visibility == View.GONE;
                // Update actions menu visibility
                if (actionsMenu.getVisibility() != visibility) {
                    actionsMenu.setVisibility(visibility);
                }
            }
        } catch (Throwable err) {}
        // Runs even when the key lookup throws, with noFiles false in that case.
        updateUploadButton(noFiles);
    }

    /* Show help, if requested */
    public final void maybeShowHelp(boolean handler) {
        // Help waits until the toolbar has its browser action, unless the caller forces it. The
        // flag is cleared before posting, so help is queued once, and post defers it until the
        // toolbar is laid out.
        if (showHelpPending && (handler || toolbar.findViewById(R.id.action_open_browser) != null)) {
            showHelpPending = false;
            toolbar.post(this::showHelp);
        }
    }

    /* Show help for the first time after setting up ui */
    public final void showHelp() {
        try {
            // The help state is written before the queue is built and again after it. The second
            // write happens even when no targets exist or building fails.
            DbUtils2.getSettings(getApplicationContext()).updateHelpState(false, false);
            // Add all the pieces of help in the order you want them to appear
            List<HelpTarget> list = new ArrayList<>(3);
            View view = toolbar.findViewById(R.id.action_open_browser);
            if (view != null) {
                String messageBody = getString(R.string.browser_help_note, getString(R.string.app_name_browser));
                list.add(applyTheme(HelpTarget.forView(view, messageBody)));
            }
            view = toolbar.findViewById(R.id.action_add_torrent);
            if (view != null) {
                list.add(applyTheme(HelpTarget.forView(view, getString(R.string.torrent_help_note))));
            }
            if (addLinkButton != null) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_plus_dark);
                list.add(applyTheme(HelpTarget.forView(addLinkButton, getString(R.string.add_link_help_note)).setIcon(drawable)));
            }
            // Start and show all the help in a queue
            if (list.size() > 0) {
                new TransitionQueue(this).setTargets(list).setContinueOnCancel(true).setCancelable(true).setCallback(new TransitionQueue.Callback() {
                    @Override
                    public void onSequenceFinish() {
                        // The finish callback is ignored once the activity is destroyed.
                        if (!MainActivity.this.destroyed()) {
                            MainActivity.onHelpShown(MainActivity.this);
                        }
                    }

                    @Override
                    public void onSequenceStep(HelpTarget target, boolean targetClicked) {
                    }

                    @Override
                    public void onSequenceCancel(HelpTarget target) {}
                }).start();
            }
        } catch (Throwable err) {
        }
        // Update flag
        DbUtils2.getSettings(getApplicationContext()).updateHelpState(false, true);
    }

    public final void showScopedDialog(boolean doCopy) {
        String downloadDir = DbUtils2.getSettings(getApplicationContext()).getDownloadDir();
        AppDialog.Builder builder = new AppDialog.Builder(this);
        // The dialog cannot be cancelled, so only yes or no closes it. Both handlers get the
        // download folder read when the dialog was built, not at click time.
        builder.cancelable(false).content(MainActivity.this.getBoldStringNewLineSupport(R.string.note_android_scoped_storage_changes_part, new CharSequence[]{getString(R.string.my_app_name), downloadDir}))
                .positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no))
                .onPositive((dialog, action) -> MainActivity.this.onScopedStorageConfirmed(downloadDir, doCopy, dialog, action))
                .onNegative((dialog, action) -> MainActivity.this.onScopedStorageDeclined(doCopy, dialog, action))
                .show();
    }

    /* Show download location, internal and external storage info */
    public final void loadStorageInfo() {
        new DialogAsyncTask(this, true) {
            private final List<StorageInfo> storages = new ArrayList<>();
            public String errorMessage;

            @Override
            public Void doInBackground() {
                try {
                    Map<String, String> info = new HashMap<>();
                    // Each line of /proc/mounts is "device mountpoint fstype ...". Spaces inside a
                    // mount point are written as \040. The map is keyed by mount point, so a later
                    // line for the same point replaces an earlier one.
                    List<String> lines = Arrays.asList(DbUtils2.readFile("/proc/mounts").split("\r?\n"));

                    for (String line : lines) {
                        if (line.length() > 0) {
                            String[] words = line.split("\\s+");
                            if (words.length > 1) {
                                info.put(words[1].replace("\\040", " ").replace("\\ ", " "), words.length > 2 ? words[2].trim() : "");
                            }
                        }
                    }

                    String sdcard = DbUtils2.getStoragePath(MainActivity.this.getApplicationContext(), true);
                    String sdcard2 = DbUtils2.getStoragePath(MainActivity.this.getApplicationContext(), false);
                    String downloadLocation = DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir();

                    if (!DbUtils2.isEmpty(downloadLocation)) {
                        StorageInfo storageInfo = new StorageInfo(downloadLocation, MainActivity.this.getString(R.string.title_download_location)).withMounts(info);
                        // Outside phone storage and sd card, use the free space of the folder itself
                        if (!DbUtils2.startsWithAny(DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir(), sdcard, sdcard2)) {
                            StorageFile file = new StorageFile(downloadLocation);
                            long free = file.getFreeSpace(this);
                            // The folder value replaces the mount's only when it is smaller than
                            // both the mount's free and total space.
                            if (free < storageInfo.getFreeSpace() && free < storageInfo.getTotalSpace()) {
                                storageInfo.setFreeSpace(free);
                                // Percent of total that is free: 16 GB free of 64 GB gives 25.
                                int used = (int) ((free * 100L) / storageInfo.getTotalSpace());
                                storageInfo.setFreePercent(used);
                            }
                        }
                        storages.add(storageInfo);
                    }
                    if (!DbUtils2.isEmpty(sdcard)) {
                        StorageInfo storageInfo = new StorageInfo(sdcard, MainActivity.this.getString(R.string.phone_storage)).withMounts(info);
                        storages.add(storageInfo);
                    }
                    if (!DbUtils2.isEmpty(sdcard2)) {
                        StorageInfo storageInfo = new StorageInfo(sdcard2, MainActivity.this.getString(R.string.external_sd_card)).withMounts(info);
                        storages.add(storageInfo);
                    }
                    StorageInfo storageInfo;
                    // The second SD partition is listed only when mounted. /data, /system and
                    // /cache are always listed, after the download location, phone storage and SD
                    // card.
                    if (DbUtils2.containsPath(info.keySet(), "/data/sdext2")) {
                        storageInfo = new StorageInfo("/data/sdext2", MainActivity.this.getString(R.string.sd_card_2nd_partition)).withMounts(info);
                        storages.add(storageInfo);
                    }
                    storageInfo = new StorageInfo("/data", MainActivity.this.getString(R.string.internal)).withMounts(info);
                    storages.add(storageInfo);
                    storageInfo = new StorageInfo("/system", MainActivity.this.getString(R.string.system)).withMounts(info);
                    storages.add(storageInfo);
                    storageInfo = new StorageInfo("/cache", MainActivity.this.getString(R.string.cache_1)).withMounts(info);
                    storages.add(storageInfo);
                    info.clear();
                } catch (Throwable err) {
                    // Any failure stops building the list. Its message is shown as a toast instead
                    // of the dialog.
                    errorMessage = err.getMessage();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void obj) {
                super.onPostExecute(obj);

                if (!DbUtils2.isEmpty(errorMessage)) {
                    DbUtils2.showToast(MainActivity.this.getApplicationContext(), errorMessage);
                } else {
                    Integer bgColor = DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDialogBackgroundColor();
                    if (bgColor == null) {
                        // With no custom dialog color, the background follows the theme.
                        bgColor = MainActivity.this.getResources().getColor(MainActivity.this.isDarkTheme() ? R.color.back_dark : R.color.cccccc);
                    }
                    AppDialog.Builder builder = new AppDialog.Builder(MainActivity.this);
                    builder.title(MainActivity.this.getString(R.string.storage_info)).backgroundColor(bgColor).adapter(new StorageAdapter(storages), new AppDialog.ListCallback() {
                        @Override
                        public void onSelection(AppDialog dialog, View sender, int index, CharSequence text) {
                        }
                    }).positiveText(MainActivity.this.getString(R.string.close)).show();
                }
            }
        }.execute();
    }
}
