/*
 * Shows the details of one torrent download in a five-page tabbed pager and keeps them current
 * while the screen is open. onCreate reads the download uuid from the launching intent, styles the
 * tabs, builds an intent filter and starts TorrentSetupTask, which loads the DownloadInfo from the
 * database and then creates the pages, the menu, the broadcast receiver and the refresh timer.
 * Each timer tick runs pollDownloadState, which binds to the download service when it is running
 * and pulls fresh info through loadDownloadInfo. Service broadcasts update the same shared
 * downloadInfo object, and updates reach the visible page through postRefreshFragment, which also
 * recomputes the resume and pause menu items. Menu actions either send commands to the service or
 * open dialogs, and onDestroy releases the binding, the receiver and the torrent data.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.Refresh1DMSettingsEvent;
import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.google.android.material.tabs.TabLayout;

import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.DbUtils;
import app.download.DownloadDatabase;
import app.download.DownloadFragment;
import app.download.DownloadService2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import download.RepeatingTimer;
import app.download.Sentiment;
import download.StatusFragment;
import app.download.StorageFile;
import download.TabPagerAdapter;
import app.download.TaskExecutor;
import app.download.TorrentFilesFragment;
import app.download.TorrentInfoFragment;
import app.download.TorrentTrackersFragment;
import app.download.PeersFragment;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Most fields are public and are touched from the main thread, the receiver, the timer callback
 * and background tasks; removed and destroying are volatile so writes from one of those threads
 * are seen by the others.
 */
public class TorrentDetails extends MyAppCompatActivity {

    public TabLayout tabs;
    public Toolbar toolbar;
    /**
     * Created once by startRefreshTimer after setup. It is paused in onPause and
     * unbindDownloadService and resumed in onResume; it stays null until setup finishes, which is
     * why every user checks it.
     */
    public RepeatingTimer refreshTimer;
    public ViewPager viewPager;
    public MaterialProgressBar progressWheel;
    /**
     * Null until bindDownloadService first runs, and set back to null after unbinding so the next
     * bind creates a fresh connection.
     */
    public DownloadServiceConnection serviceConnection;
    /**
     * Filled by TorrentSetupTask and afterwards only merged into through updateFrom or setters, so
     * the fragments, the receiver and polling all work on this one instance.
     */
    public DownloadInfo downloadInfo;
    /**
     * Assigned by inflateMenu; updateMenu checks both for null because it can be posted before the
     * menu exists.
     */
    public MenuItem resumeItem, pauseItem;
    public TabPagerAdapter pagerAdapter;
    /**
     * Binder proxy to the download service, set in onServiceConnected and cleared in
     * onServiceDisconnected; while it is null, pollDownloadState tries to bind whenever the
     * service is running.
     */
    public DownloadService2 service;
    public String uuid;
    /**
     * Set when a broadcast reports state 107 for this download and by the remove dialog's
     * background work.
     */
    public volatile boolean removed = false;
    /**
     * Set first thing in onDestroy so the running-state query below answers RESULT_CANCELED while
     * the activity is going away.
     */
    public volatile boolean destroying = false;
    /**
     * Stays false until setup inflates the menu, so a menu created before the download info exists
     * is left empty by onCreateOptionsMenu.
     */
    public boolean menuInflated = false;
    /**
     * When true, finish and finishAffinity post a Refresh1DMSettingsEvent before closing.
     */
    public boolean refreshSettingsOnFinish = false;
    public IntentFilter intentFilter;
    /**
     * Each branch either returns early or falls through to the single finish() at the end; only
     * the removed-state branches, a service stop with close_app and an exit_app_ui request reach
     * it.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Intents with a null or empty action are ignored.
                if (DbUtils.isEmpty(action)) {
                    return;
                }
                // Reports the outcome of a recheck or re-announce; when no message is sent, a
                // generic success or "not running" text is chosen from the success flag.
                if (action.compareTo("idm.internet.download.manager.plus:action_torrent_announce_recheck_status") == 0) {
                    String msg = intent.getStringExtra("message");
                    boolean success = intent.getBooleanExtra("success", false);
                    if (DbUtils.isEmpty(msg)) {
                        if (success) {
                            msg = getString(R.string.success_action);
                        }
                        else {
                            msg = getString(R.string.torrent_not_running);
                        }
                    }
                    if (success) {
                        DbUtils.showSuccess(context, msg);
                    }
                    else {
                        DbUtils.showError(context, msg);
                    }
                    return;
                }
                if (action.compareTo("idm.internet.download.manager.plus:action_download_broad_cast") == 0) {
                    DownloadInfo info = intent.getParcelableExtra("extra_download_info");
                    // Broadcasts about other downloads are ignored by comparing uuids with
                    // DbUtils.isSameUuid.
                    if (info == null || !DbUtils.isSameUuid(getDownloadInfo().getUuid(), info.getUuid())) {
                        return;
                    }
                    // Only state code 107 closes the screen; any other state returns here without
                    // touching downloadInfo.
                    if (info.getStateCode() != 107) {
                        return;
                    }
                    removed = true;
                }
                else if (action.compareTo("idm.internet.download.manager.plus:action_download_broad_cast_multi") == 0) {
                    ArrayList<DownloadInfo> list = intent.getParcelableArrayListExtra("extra_download_info_list");
                    if (list == null || list.size() == 0) {
                        return;
                    }
                    // The batch is scanned for the first entry whose uuid matches this download;
                    // if none matches nothing happens.
                    String currentUuid = getDownloadInfo().getUuid();
                    DownloadInfo info = null;
                    for (DownloadInfo inf : list) {
                        String uuid = inf.getUuid();
                        if (DbUtils.isSameUuid(currentUuid, uuid)) {
                            info = inf;
                            break;
                        }
                    }
                    list.clear();
                    if (info == null) {
                        return;
                    }
                    if (info.getStateCode() != 107) {
                        return;
                    }
                    removed = true;
                }
                else if (action.compareTo("idm.internet.download.manager.plus:action_download_state_broad_cast_minimal") == 0) {
                    // The state map is keyed by a state-code key; only the first value of the
                    // matching pair is stored as the new state code before refreshing.
                    HashMap<Integer, IntegerPair> map = DownloadHelper.getStateMap(intent);
                    if (map == null) {
                        return;
                    }
                    IntegerPair pair = map.get(getDownloadInfo().getStateCodeKey());
                    if (pair == null) {
                        return;
                    }
                    getDownloadInfo().setStateCode(pair.getFirst());
                    postRefreshFragment();
                    return;
                }
                else if (action.compareTo("idm.internet.download.manager.plus:action_download_finished_minimal") == 0) {
                    try {
                        // When bound, fresh info from the service is preferred; a null or invalid
                        // result, or any exception, drops through to the copy carried in the
                        // intent.
                        if (service != null) {
                            DownloadInfo info = loadDownloadInfo();
                            if (info != null && info.isValid()) {
                                getDownloadInfo().updateFrom(info, false);
                                postRefreshFragment();
                                return;
                            }
                        }
                    }
                    catch (Throwable ignored) {}
                    DownloadInfo info = intent.getParcelableExtra("extra_download_info");
                    if (info == null) {
                        return;
                    }
                    // The uuid comparison here ignores case.
                    if (!info.getUuid().equalsIgnoreCase(getDownloadInfo().getUuid())) {
                        return;
                    }
                    // This path merges with the flag true and then detaches the torrent data
                    // listener, unlike the service path above, which merges with false.
                    getDownloadInfo().updateFrom(info, true);
                    getDownloadInfo().getTorrentData().setListener(null);
                    postRefreshFragment();
                    return;
                }
                else if (action.compareTo("idm.internet.download.manager.plus:action_download_finished") == 0) {
                    DownloadInfo info = intent.getParcelableExtra("extra_download_info");
                    if (info == null) {
                        return;
                    }
                    if (!info.getUuid().equalsIgnoreCase(getDownloadInfo().getUuid())) {
                        return;
                    }
                    getDownloadInfo().updateFrom(info, false);
                    postRefreshFragment();
                    return;
                }
                else if (action.compareTo("idm.internet.download.manager.plus:action_check_app_running_state") == 0) {
                    // Answers an ordered broadcast through its result code: RESULT_OK while the
                    // activity is live, RESULT_CANCELED once onDestroy has begun.
                    if (!destroying) {
                        setResultCode(Activity.RESULT_OK);
                    }
                    else {
                        setResultCode(Activity.RESULT_CANCELED);
                    }
                    return;
                }
                else if (DbUtils.isExitAction(action)) {
                    // Closing the application is handed to TaskExecutor instead of being done
                    // inside onReceive.
                    TaskExecutor.getInstance().execute(() -> {
                        DbUtils.closeApplication(context);
                    });
                    return;
                }
                else if (action.compareTo("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND") == 0) {
                    // Reports the shared foreground flag back to the sender of the ordered
                    // broadcast.
                    if (DownloadHelper.appInForeground.get()) {
                        setResultCode(Activity.RESULT_OK);
                    }
                    else {
                        setResultCode(Activity.RESULT_CANCELED);
                    }
                    return;
                }
                else if (action.compareTo("idm.internet.download.manager.plus:action_service_stopped") == 0) {
                    boolean closeApp = intent.getBooleanExtra("close_app", false);
                    // A service stop only closes this screen when close_app is true.
                    if (!closeApp) {
                        return;
                    }
                }
                else if (action.compareTo("idm.internet.download.manager.plus:action_exit_app_ui") == 0) {
                    boolean force = intent.getBooleanExtra("extra_force", false);
                    // Without the force extra, an exit request is ignored while the app is in the
                    // foreground.
                    if (!force && DownloadHelper.appInForeground.get())
                        return;
                }
                else {
                    // Any action not matched above returns without closing the screen.
                    return;
                }
                finish();
            }
            catch (Throwable ignored) {}
        }
    };

    @Override
    public void finish() {
        // The settings refresh event is posted before the activity closes, so listeners hear about
        // it even when the screen closes normally.
        if (refreshSettingsOnFinish) {
            DownloadHelper.postEvent(this, new Refresh1DMSettingsEvent());
        }
        super.finish();
    }

    @Override
    public void finishAffinity() {
        if (refreshSettingsOnFinish) {
            DownloadHelper.postEvent(this, new Refresh1DMSettingsEvent());
        }
        super.finishAffinity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code used when the save-torrent action launches FolderPicker; the
        // "result" extra holds the chosen folder path.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("result");
            if (!DbUtils.isEmpty(path)) {
                try {
                    // The copy is named after the download, for example folder "/sdcard/Download"
                    // and name "demo" give "/sdcard/Download/demo.torrent".
                    File target = new File(path, downloadInfo.getName() + ".torrent");
                    File torrentFile = new File(downloadInfo.getTorrentData().getPath());
                    StorageFile file = new StorageFile(torrentFile);
                    // A false return from copyTo and a thrown exception both show an error; only
                    // the exception path uses the exception's message.
                    if (file.copyTo(target)) {
                        DbUtils.showSuccess(getApplicationContext(), getString(R.string.torrent_saved_at_location, "\"" + target.getAbsolutePath() + "\""));
                    }
                    else {
                        DbUtils.showError(getApplicationContext(), getString(R.string.err_torrent_not_saved, "\"" + target.getAbsolutePath() + "\""));
                    }
                }
                catch (Exception e) {
                    DbUtils.showError(getApplicationContext(), e.getMessage());
                }
            }
        }
    }

    /**
     * Works in two modes. When settings are not disabled and the download is a torrent, pause is
     * always hidden and resume is shown only when the total size is above zero and metadata is not
     * yet loaded. Otherwise the two items follow isRunning, so exactly one of them is visible.
     * Items are only changed when their visibility actually differs.
     */
    private void updateMenu() {
        try {
            if (!DbUtils.getSettings(getApplicationContext()).isDisabled() && downloadInfo.isTorrent()) {
                // Example: a torrent with total size 0 hides resume even when its metadata is
                // missing.
                if (downloadInfo.getTotalSize() > 0 && !downloadInfo.getTorrentData().isMetadataLoaded()) {
                    if (resumeItem != null && !resumeItem.isVisible()) {
                        resumeItem.setVisible(true);
                    }
                }
                else {
                    if (resumeItem != null && resumeItem.isVisible()) {
                        resumeItem.setVisible(false);
                    }
                }
                if (pauseItem != null && pauseItem.isVisible()) {
                    pauseItem.setVisible(false);
                }
            }
            else {
                if (downloadInfo.isRunning()) {
                    if (resumeItem != null && resumeItem.isVisible()) {
                        resumeItem.setVisible(false);
                    }
                    if (pauseItem != null && !pauseItem.isVisible()) {
                        pauseItem.setVisible(true);
                    }
                }
                else {
                    if (resumeItem != null && !resumeItem.isVisible()) {
                        resumeItem.setVisible(true);
                    }
                    if (pauseItem != null && pauseItem.isVisible()) {
                        pauseItem.setVisible(false);
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Timer callback. UI work goes through postRefreshFragment or postUpdateMenu so it runs on the
     * view's thread. A stopped download that stays stopped only refreshes the menu, which avoids
     * redrawing the page on every tick.
     */
    private void pollDownloadState() {
        // While unbound, the download is treated as stopped, and binding is attempted only if the
        // service is already running; otherwise the tick does nothing.
        if (service == null) {
            if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                if (!downloadInfo.isStopped()) {
                    downloadInfo.markStopped();
                    postRefreshFragment();
                }
                else {
                    postUpdateMenu();
                }
                bindDownloadService();
            }
            return;
        }
        try {
            DownloadInfo info = loadDownloadInfo();
            // A null or invalid result from a bound service means the service no longer tracks
            // this download, so it is marked stopped once.
            if (info != null && info.isValid()) {
                downloadInfo.updateFrom(info, false);
            }
            else {
                if (downloadInfo.isStopped()) {
                    postUpdateMenu();
                    return;
                }
                else {
                    downloadInfo.markStopped();
                }
            }
            postRefreshFragment();
        }
        catch (RemoteException e) {
            if (!downloadInfo.isStopped()) {
                downloadInfo.markStopped();
                postRefreshFragment();
            }
            else {
                postUpdateMenu();
            }
            if (e instanceof DeadObjectException) {
                if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                    bindDownloadService();
                }
            }
        } catch (Throwable e) {
            if (!downloadInfo.isStopped()) {
                downloadInfo.markStopped();
                postRefreshFragment();
            }
            else {
                postUpdateMenu();
            }
        }
    }

    /**
     * Called by the tracker editing dialog on confirm. The running state is taken from the service
     * when bound and from the cached info when that call fails or no service is bound.
     */
    private void applyTrackerEdit() {
        boolean running = downloadInfo.isRunning();
        try {
            if (service != null) {
                running = service.isRunning(downloadInfo.getUuid());
            }
        }
        catch (Throwable ignored) {}
        // When the download is not running, the trackers page at index 3 is updated right away,
        // because refreshFragment only updates the page currently shown.
        if (!running) {
            try {
                Fragment fragment = pagerAdapter.getItem(3);
                if (fragment instanceof DownloadFragment) {
                    DownloadFragment f = (DownloadFragment) fragment;
                    f.updateInfo(downloadInfo);
                }
            }
            catch (Throwable ignored) {}
        }
        // The edited info is saved through the task manager and then sent to the service, and the
        // visible page is refreshed.
        DownloadTaskManager.getComponent().getTaskManager().saveDownload(downloadInfo);
        DbUtils.showSuccess(getApplicationContext(), getString(R.string.success_action));
        DownloadService.updateDownload(getApplicationContext(), downloadInfo, false);
        postRefreshFragment();
    }

    /**
     * Only the page currently shown is updated; other pages catch up when their tab is selected,
     * since onTabSelected posts a refresh.
     */
    private void refreshFragment() {
        try {
            updateMenu();
            Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment instanceof DownloadFragment) {
                DownloadFragment f = (DownloadFragment) fragment;
                f.updateInfo(downloadInfo);
            }
        }
        catch (Throwable ignored) {}
    }

    private void deleteInfoFile() {
        if (downloadInfo != null) {
            // Removes the info file that loadDownloadInfo can read back as a fallback.
            DbUtils.deleteFile(new File(downloadInfo.getInfoPath()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuInflated = false;
        destroying = false;
        DbUtils.currentActivity = this;
        // A count of zero means no other client is active, so this screen starts the download
        // service and initialises the app itself.
        if (DownloadHelper.activeClients.get() <= 0) {
            DownloadHelper.startService(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class));
            DbUtils.initApp(getApplicationContext());
        }
        setContentView(R.layout.activity_torrent_details);
        progressWheel = findViewById(R.id.progressWheel);
        uuid = getIntent() != null ? getIntent().getStringExtra("extra_download_info_uuid") : null;
        viewPager = findViewById(R.id.container);
        toolbar = findViewById(R.id.toolbar);
        tabs = findViewById(R.id.tabs);
        // The views are looked up before this check so that finish() runs with the fields already
        // assigned; an empty uuid closes the screen before any setup work starts.
        if (TextUtils.isEmpty(uuid)) {
            DbUtils.showError(getApplicationContext(), getString(R.string.some_error_occurred));
            finish();
            return;
        }
        String title = getIntent() != null ? getIntent().getStringExtra("extra_title") : null;
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }

        Integer backgroundColor = DbUtils.getSettings(getApplicationContext()).getBackgroundColor();
        Integer indicatorColor = DbUtils.getSettings(getApplicationContext()).getIndicatorColor();
        Integer selectedTextColor = DbUtils.getSettings(getApplicationContext()).getSelectedTextColor();
        Integer unselectedTextColor = DbUtils.getSettings(getApplicationContext()).getUnselectedTextColor();
        if (backgroundColor != null) {
            tabs.setBackgroundColor(backgroundColor);
        }
        // Text colours are only changed when at least one is configured. With only an unselected
        // colour, selected tabs use white; with only a selected colour, unselected tabs use the
        // tabNotSelected resource colour.
        if (selectedTextColor != null || unselectedTextColor != null) {
            if (selectedTextColor == null) {
                tabs.setTabTextColors(unselectedTextColor, getResources().getColor(R.color.white));
            }
            else {
                tabs.setTabTextColors(unselectedTextColor != null ? unselectedTextColor : getResources().getColor(R.color.tabNotSelected), selectedTextColor);
            }
        }
        if (indicatorColor != null) {
            tabs.setSelectedTabIndicatorColor(indicatorColor);
        }
        // Six download actions are always handled; the app-level actions below are only added when
        // no other client is active, so this screen answers state queries and exit requests only
        // in that case.
        intentFilter = new IntentFilter("idm.internet.download.manager.plus:action_torrent_announce_recheck_status");
        intentFilter.addAction("idm.internet.download.manager.plus:action_download_finished");
        intentFilter.addAction("idm.internet.download.manager.plus:action_download_broad_cast");
        intentFilter.addAction("idm.internet.download.manager.plus:action_download_broad_cast_multi");
        intentFilter.addAction("idm.internet.download.manager.plus:action_download_finished_minimal");
        intentFilter.addAction("idm.internet.download.manager.plus:action_download_state_broad_cast_minimal");
        if (DownloadHelper.activeClients.get() <= 0) {
            intentFilter.addAction("idm.internet.download.manager.plus:action_check_app_running_state");
            intentFilter.addAction("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND");
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction("idm.internet.download.manager.plus:action_service_stopped");
            intentFilter.addAction("idm.internet.download.manager.plus:action_exit_app_ui");
        }
        try {
            setSupportActionBar(toolbar);
        } catch(Exception ignored){}
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch(Exception ignored){}
        });
        // Loading the info and building the pages happen in TorrentSetupTask; nothing that needs
        // downloadInfo runs before its onPostExecute.
        new TorrentSetupTask().execute();
    }

    public final void startRefreshTimer() {
        // Guarded so repeated setup never creates a second timer; the timer drives
        // pollDownloadState.
        if (refreshTimer != null) {
            return;
        }
        refreshTimer = new RepeatingTimer(this::pollDownloadState, 0, 1000);
    }

    /**
     * Page positions are fixed at 0 to 4; applyTrackerEdit relies on index 3 being the trackers
     * page.
     */
    public final void initPages() {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new TorrentInfoFragment(), 0, getString(R.string.details).toUpperCase());
        pagerAdapter.addFragment(new StatusFragment(), 1, getString(R.string.status).toUpperCase());
        pagerAdapter.addFragment(new TorrentFilesFragment(), 2, getString(R.string.files).toUpperCase());
        pagerAdapter.addFragment(new TorrentTrackersFragment(), 3, getString(R.string.trackers).toUpperCase());
        pagerAdapter.addFragment(new PeersFragment(), 4, getString(R.string.peers).toUpperCase());
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Synchronized because it is called from the timer callback, the receiver and the service
     * connection. It returns null when unbound or after a dead binder, and callers treat null as
     * stopped. A DeadObjectException triggers a rebind when the service is still running.
     */
    public final synchronized DownloadInfo loadDownloadInfo() throws RemoteException {
        if (service != null) {
            try {
                return service.getInfo(downloadInfo.getUuid());
            }
            catch (DeadObjectException deadObjectException) {
                if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                    bindDownloadService();
                }
                return null;
            } catch (RemoteException e) {
                // Fall back to the cached info or the info file saved on disk
                if (service != null) {
                    // start is true when at least one file index is selected; only then is the
                    // service's cached info tried, and the same flag is passed to canRecover.
                    boolean start = downloadInfo.getTorrentData().getFileIndexes() != null && downloadInfo.getTorrentData().getFileIndexes().length > 0;
                    if (start) {
                        try {
                            return service.getCachedInfo(downloadInfo.getUuid());
                        }
                        catch (Throwable ignored) {}
                    }
                    // If the service says the download cannot be recovered, the original
                    // RemoteException is thrown again to the caller.
                    if (service == null || !service.canRecover(downloadInfo.getUuid(), downloadInfo.getSavePath(), start)) {
                        throw e;
                    }
                    FileReader reader = null;
                    try {
                        // Recovery reads the JSON info file at getInfoPath; any read or parse
                        // failure rethrows the original remote error rather than the parse error.
                        reader = new FileReader(downloadInfo.getInfoPath());
                        DownloadInfo info = DbUtils.getGson().fromJson(reader, DownloadInfo.class);
                        return info;
                    }
                    catch (Throwable ignored) {
                        throw e;
                    }
                    finally {
                        DbUtils.closeQuietly(reader);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items keeps an empty menu until setup has inflated it through
        // inflateMenu.
        if (menuInflated) {
            inflateMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_torrent_resume) {
            // Each command is refused while the download is busy; the wait message shows the
            // deleting text only for state 113 and the pausing text for every other busy state.
            if (!downloadInfo.isBusy()) {
                DownloadService.resumeDownload(getApplicationContext(), downloadInfo, false);
                return true;
            }
            else {
                int pauseWait = R.string.torrent_is_deleting_please_wait;
                if (downloadInfo.getStateCode() != 113) {
                    pauseWait = R.string.torrent_is_pausing_please_wait;
                }
                DbUtils.showError(this, getString(pauseWait));
                return true;
            }
        }
        else if (id == R.id.action_torrent_pause) {
            if (!downloadInfo.isBusy()) {
                DownloadService.pauseDownload(getApplicationContext(), downloadInfo);
                return true;
            }
            else {
                int pauseWait = R.string.torrent_is_deleting_please_wait;
                if (downloadInfo.getStateCode() != 113) {
                    pauseWait = R.string.torrent_is_pausing_please_wait;
                }
                DbUtils.showError(this, getString(pauseWait));
                return true;
            }
        }
        else if (id == R.id.action_torrent_recheck) {
            if (!downloadInfo.isBusy()) {
                // Recheck and re-announce are sent as torrent actions through the service; their
                // outcome comes back through the recheck-status broadcast handled in the receiver.
                DownloadService.sendTorrentAction(getApplicationContext(), downloadInfo, "idm.internet.download.manager.plus:action_torrent_force_recheck");
                return true;
            }
            else {
                int pauseWait = R.string.torrent_is_deleting_please_wait;
                if (downloadInfo.getStateCode() != 113) {
                    pauseWait = R.string.torrent_is_pausing_please_wait;
                }
                DbUtils.showError(this, getString(pauseWait));
                return true;
            }
        }
        else if (id == R.id.action_torrent_reannounce) {
            if (!downloadInfo.isBusy()) {
                DownloadService.sendTorrentAction(getApplicationContext(), downloadInfo, "idm.internet.download.manager.plus:action_torrent_force_announce");
                return true;
            }
            else {
                int pauseWait = R.string.torrent_is_deleting_please_wait;
                if (downloadInfo.getStateCode() != 113) {
                    pauseWait = R.string.torrent_is_pausing_please_wait;
                }
                DbUtils.showError(this, getString(pauseWait));
                return true;
            }
        }
        else if (id == R.id.action_torrent_copy_hash) {
            // Fails when the info hash is empty or the clipboard copy returns false; the empty
            // check comes first, so nothing is copied in that case.
            if (DbUtils.isEmpty(downloadInfo.getInfoHash()) || !DbUtils.copyToClipboard(getApplicationContext(), downloadInfo.getInfoHash())) {
                DbUtils.showError(getApplicationContext(), getString(R.string.copy_hash_clipboard_failure));
                return true;
            }
            DbUtils.showSuccess(getApplicationContext(), getString(R.string.copy_hash_clipboard_success));
            return true;
        }
        else if (id == R.id.action_torrent_copy_magnet) {
            @StringRes int errorResId = R.string.magnet_link_not_copied;
            try {
                // The magnet URI is built from the torrent file first. If it is empty, or reading
                // the file throws, the stored magnet link is used only when it starts with
                // "magnet:?" in any case; otherwise an error is shown.
                TorrentInfo torrentInfo = new TorrentInfo(new File(downloadInfo.getTorrentData().getPath()));
                String uri = torrentInfo.makeMagnetUri();
                if (DbUtils.isEmpty(uri)) {
                    if (!downloadInfo.getMagnetLink().toLowerCase().startsWith("magnet:?")) {
                        DbUtils.showError(getApplicationContext(), getString(R.string.magnet_link_not_copied));
                        return true;
                    }
                    uri = downloadInfo.getMagnetLink();
                }
                copyMagnetLink(uri);
                return true;
            }
            catch (Exception ignored) {
                if (downloadInfo.getMagnetLink().toLowerCase().startsWith("magnet:?")) {
                    copyMagnetLink(downloadInfo.getMagnetLink());
                    return true;
                }
            }
            DbUtils.showError(getApplicationContext(), getString(errorResId));
            return true;
        }
        else if (id == R.id.action_torrent_save_torrent) {
            @StringRes int errorResId = R.string.torrent_file_invalid;
            try {
                // The torrent file is validated before the folder picker opens; the copy itself
                // happens in onActivityResult under request code 123.
                TorrentInfo torrentInfo = new TorrentInfo(new File(downloadInfo.getTorrentData().getPath()));
                if (!torrentInfo.isValid()) {
                    DbUtils.showError(getApplicationContext(), getString(R.string.torrent_file_invalid));
                    return true;
                }
                startActivityForResult(new Intent(this, FolderPicker.class), 123);
                return true;
            }
            catch (Exception ignored){}
            DbUtils.showError(getApplicationContext(), getString(errorResId));
            return true;
        }
        else if (id == R.id.action_torrent_speed_limit) {
            if (!downloadInfo.isBusy()) {
                // The shared settings dialog layout is reused: the upload row is shown and the
                // four checkbox options are hidden.
                View root = getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);
                TextView speedText = root.findViewById(R.id.speedText);
                SeekBar slider = root.findViewById(R.id.sliderSpeed);
                LinearLayout upLimitLL = root.findViewById(R.id.upLimitLL);
                TextView upSpeedText = root.findViewById(R.id.upSpeedText);
                SeekBar upSlider = root.findViewById(R.id.sliderUpSpeed);
                upLimitLL.setVisibility(View.VISIBLE);
                root.findViewById(R.id.cbWifi).setVisibility(View.GONE);
                root.findViewById(R.id.cbRetry).setVisibility(View.GONE);
                root.findViewById(R.id.cbProxy).setVisibility(View.GONE);
                root.findViewById(R.id.cbDisableFileMove).setVisibility(View.GONE);
                try {
                    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The top slider position means no limit and shows the "max" label
                            // instead of a formatted speed.
                            if (progress == seekBar.getMax()) {
                                speedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                speedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + DbUtils.formatSpeed(TorrentDetails.this, progress, false) + "</b>")));
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                } catch (Throwable ignored) {
                }
                try {
                    upSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (progress == seekBar.getMax()) {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + DbUtils.formatSpeed(TorrentDetails.this, progress, true) + "</b>")));
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                }
                catch (Throwable ignored){}
                // Listeners are attached before setProgress, so a starting value set here can
                // update the labels. Stored limits are mapped to slider positions with
                // toSeekProgress, and OK maps them back with toSpeedLimit.
                slider.setProgress(DbUtils.toSeekProgress(downloadInfo.getDownloadLimit(), false));
                upSlider.setProgress(DbUtils.toSeekProgress(downloadInfo.getUploadLimit(), true));
                MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(this)
                        .title(getString(R.string.speed_limit_torrent) + "!").negativeText(getString(R.string.action_cancel)).positiveText(getString(R.string.action_ok))
                        .customView(root, true)
                        .onPositive(new MaterialDialog.ButtonClickListener() {
                            @Override
                            public void onClick(MaterialDialog dialog, Sentiment action) {
                                // On OK both limits are stored on the shared info, saved through
                                // the task manager, pushed to the service, and the page is
                                // refreshed.
                                getDownloadInfo().setDownloadLimit(DbUtils.toSpeedLimit(slider.getProgress(), false));
                                getDownloadInfo().setUploadLimit(DbUtils.toSpeedLimit(upSlider.getProgress(), true));
                                DownloadTaskManager.getComponent().getTaskManager().saveDownload(getDownloadInfo());
                                DbUtils.showSuccess(getApplicationContext(), getString(R.string.success_action));
                                DownloadService.updateDownload(getApplicationContext(), getDownloadInfo(), false);
                                postRefreshFragment();
                            }
                        }).dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                // The page is also refreshed on dismiss, so cancelling still
                                // redraws the current values.
                                postRefreshFragment();
                            }
                        });
                builder.show();
                return true;
            }
            else {
                int pauseWait = R.string.torrent_is_deleting_please_wait;
                if (downloadInfo.getStateCode() != 113) {
                    pauseWait = R.string.torrent_is_pausing_please_wait;
                }
                DbUtils.showError(this, getString(pauseWait));
                return true;
            }
        }
        else if (id == R.id.action_torrent_edit_trackers) {
            if (!downloadInfo.isBusy()) {
                // Confirming the tracker dialog runs applyTrackerEdit; dismissing it refreshes the
                // page.
                DownloadDialogs.showEditTrackers(getActivity(), downloadInfo, () -> applyTrackerEdit(), new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        postRefreshFragment();
                    }
                });
                return true;
            }
            else {
                int pauseWait = R.string.torrent_is_deleting_please_wait;
                if (downloadInfo.getStateCode() != 113) {
                    pauseWait = R.string.torrent_is_pausing_please_wait;
                }
                DbUtils.showError(this, getString(pauseWait));
                return true;
            }
        }
        else if (id == R.id.action_torrent_remove) {
            if (!downloadInfo.isBusy()) {
                MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(this).title(getString(R.string.confirm))
                        .items(new String[]{getString(R.string.delete_file_from_storage)}).itemsCallbackMultiChoice(null, new MaterialDialog.ChoiceCallback() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                return false;
                            }
                        }).content(getString(R.string.delete_download, getString(R.string.my_app_name))).positiveText(getString(R.string.action_delete))
                        .negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.ButtonClickListener() {
                            @Override
                            public void onClick(MaterialDialog dialog, Sentiment action) {
                                new BackgroundTask3<Void>(dialog) {
                                    @Override
                                    public Void doInBackground() {
                                        // With the service running, deletion goes through the
                                        // service; otherwise the stored download is deleted
                                        // directly and its task removed from the task manager.
                                        if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                                            DownloadService.deleteDownload(TorrentDetails.this.getActivity(), getDownloadInfo(), dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
                                        } else {
                                            DbUtils.deleteOldDownload(TorrentDetails.this.getActivity(), getDownloadInfo(), dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
                                            DownloadTaskManager.getComponent().getTaskManager().removeTasks(Arrays.asList(getDownloadInfo().getUuid()));
                                        }
                                        removed = true;
                                        // Waits 500 ms in the background before onSuccess2 closes
                                        // the screen.
                                        SystemClock.sleep(500);
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess2(Void result) {
                                        TorrentDetails.this.finish();
                                    }
                                }.execute();
                            }
                        });
                builder.show();
                return true;
            }
            else {
                int pauseWait = R.string.torrent_is_deleting_please_wait;
                if (downloadInfo.getStateCode() != 113) {
                    pauseWait = R.string.torrent_is_pausing_please_wait;
                }
                DbUtils.showError(this, getString(pauseWait));
                return true;
            }
        }
        // Unhandled ids are still reported as consumed.
        return true;
    }

    @Override
    public void onDestroy() {
        // Set before anything else so running-state queries answer RESULT_CANCELED during
        // teardown.
        destroying = true;
        DbUtils.currentActivity = null;
        super.onDestroy();
        try {
            // Unbinding pauses the timer first so no poll runs against a released binding; the
            // receiver and the torrent data are released after that.
            unbindDownloadService();
            unregisterReceiver(receiver);
            if (downloadInfo != null) {
                downloadInfo.getTorrentData().close();
            }
        }
        catch (Throwable ignored) {}
        // With no other client active, the service is told the main app stopped, the info file is
        // deleted on this thread and DownloadHelper is shut down; otherwise only the info file is
        // deleted, on TaskExecutor.
        if (DownloadHelper.activeClients.get() <= 0) {
            try {
                if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                    DownloadHelper.startService(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.plus:action_main_app_stopped"));
                }
            }
            catch (Exception ignored) {}
            if (downloadInfo != null) {
                DbUtils.deleteFile(new File(downloadInfo.getInfoPath()));
            }
            DownloadHelper.shutdown();
        }
        else {
            TaskExecutor.getInstance().execute(this::deleteInfoFile);
        }
    }

    @Override
    public void onPause() {
        // refreshTimer is null until setup finishes, so pausing before then is skipped.
        if (refreshTimer != null) {
            refreshTimer.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes polling when the activity comes back; before setup the timer does not exist yet.
        if (refreshTimer != null) {
            refreshTimer.resume();
        }
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * Shows success or failure depending on the clipboard copy's result.
     */
    public final void copyMagnetLink(String link) {
        if (DbUtils.copyToClipboard(getApplicationContext(), link)) {
            DbUtils.showSuccess(getApplicationContext(), getString(R.string.magnet_link_copied));
        }
        else {
            DbUtils.showError(getApplicationContext(), getString(R.string.magnet_link_not_copied));
        }
    }

    public void inflateMenu(Menu menu) {
        // Marks the menu as inflated so later calls to onCreateOptionsMenu inflate it again.
        menuInflated = true;
        getMenuInflater().inflate(R.menu.menu_torrent_details, menu);
        resumeItem = menu.findItem(R.id.action_torrent_resume);
        pauseItem = menu.findItem(R.id.action_torrent_pause);
        // The resume and pause items are tinted with the accent colour only when one is
        // configured.
        Integer accent = DbUtils.getSettings(getApplicationContext()).getAccentColor();
        if (accent != null) {
            DownloadHelper.tintMenuItem(resumeItem, accent);
            DownloadHelper.tintMenuItem(pauseItem, accent);
        }
        // Posted so visibility is computed after the items are attached.
        postUpdateMenu();
    }

    public final void postRefreshFragment() {
        // viewPager is null until onCreate finds it, so early calls are dropped; posting runs
        // refreshFragment on the view's thread.
        if (viewPager == null) {
            return;
        }
        viewPager.post(this::refreshFragment);
    }

    public void postUpdateMenu() {
        if (viewPager == null) {
            return;
        }
        viewPager.post(this::updateMenu);
    }

    public final void unbindDownloadService() {
        try {
            // The timer is paused here and only resumed again by onResume or setup.
            if (refreshTimer != null) {
                refreshTimer.pause();
            }
        }
        catch (Throwable ignored) {}
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
        catch (Throwable ignored){}
    }

    public void setRefreshSettingsOnFinish(boolean refreshSettingsOnFinish) {
        this.refreshSettingsOnFinish = refreshSettingsOnFinish;
    }

    public final void bindDownloadService() {
        try {
            // An existing connection object is reused, so repeated binds from polling share one
            // connection.
            if (serviceConnection == null) {
                serviceConnection = new DownloadServiceConnection();
            }
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), DownloadService.class.getName());
            // Flags 0 mean the service is not created by this bind, which is why callers first
            // check that it is already running.
            bindService(intent, serviceConnection, 0);
        }
        catch (Throwable e) {
            DbUtils.showError(getApplicationContext(), e.getMessage());
        }
    }

    public class DownloadServiceConnection implements ServiceConnection {
        /**
         * Converts the binder to the service interface and loads the info at once, so the page
         * updates without waiting for the next tick. An unexpected failure closes the screen only
         * when the service is still running.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                TorrentDetails.this.service = null;
                TorrentDetails.this.service = DownloadService2.Stub.asInterface(service);
                try {
                    DownloadInfo info = loadDownloadInfo();
                    if (info != null && info.isValid()) {
                        getDownloadInfo().updateFrom(info, false);
                        postRefreshFragment();
                    }
                }
                catch (RemoteException e) {}
            }
            catch (Throwable e) {
                DbUtils.logError(e.getMessage(), e.getClass().getName());
                if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                    DbUtils.showError(getApplicationContext(), getString(R.string.some_error_occurred));
                    finish();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing service makes the next pollDownloadState tick rebind once the service is
            // running again.
            Log.e("AddServiceConnection", "onServiceDisconnected");
            service = null;
        }
    }

    /**
     * Shows the progress wheel while the download info loads, then builds the screen. A load
     * failure leaves downloadInfo null, which onPostExecute rejects.
     */
    public class TorrentSetupTask extends BackgroundTask<Void> {

        public TorrentSetupTask() {}

        @Override
        public void onPreExecute() {
            progressWheel.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {
            try {
                downloadInfo = DownloadDatabase.getInstance(getApplicationContext()).findInfo(uuid);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Does nothing if the activity was destroyed while loading.
            if (destroyed()) {
                return;
            }
            progressWheel.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
            // A missing or invalid record closes the screen with an error.
            if (downloadInfo == null || !downloadInfo.isValid()) {
                DbUtils.showError(getApplicationContext(), getString(R.string.some_error_occurred));
                finish();
                return;
            }
            // First run only: the adapter, the tabs, the menu, the receiver and the timer are set
            // up once; a later run only refreshes the page.
            if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
                initPages();
                viewPager.setAdapter(pagerAdapter);
                tabs.setupWithViewPager(viewPager);
                // Setting the offscreen limit to the page count keeps all five pages alive, so
                // applyTrackerEdit can reach the trackers page when it is not shown.
                viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
                inflateMenu(toolbar.getMenu());
                // The receiver is registered only after downloadInfo is valid, because its
                // branches read getDownloadInfo().
                registerReceiver(receiver, intentFilter);
                startRefreshTimer();
                // The timer is resumed explicitly after it is created.
                refreshTimer.resume();
                if (!DbUtils.isEmpty(getDownloadInfo().getName())) {
                    toolbar.setTitle(getDownloadInfo().getName());
                }
                tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Selecting a tab moves the pager and refreshes the newly shown page,
                        // which refreshFragment would otherwise skip.
                        viewPager.setCurrentItem(tab.getPosition());
                        postRefreshFragment();
                    }
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }
            else {
                postRefreshFragment();
            }
        }

    }


}
