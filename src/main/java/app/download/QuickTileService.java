/*
 * Drives a Quick Settings tile whose behaviour is chosen by the subclass through getActionId:
 * onClick runs the matching download, browser, exit or settings action, and refreshTile redraws
 * the tile's label, icon, subtitle and state. Tile appearance comes from a TileInfo loaded through
 * DownloadHelper.loadTileInfo with the subclass's info key and slot, then applied on the main
 * thread; it is reloaded only when missing or when forced by the tile-update broadcast. Download
 * activity is read from DownloadService over an AIDL binding made only while that service is
 * running, and each connect or disconnect triggers another refresh.
 */
package app.download;

import acr.browser.lightning.activity.BrowserLauncherInternal;
import acr.browser.lightning.activity.IncognitoBrowserNewTabLauncherInternal;
import acr.browser.lightning.activity.NormalBrowserNewTabLauncherInternal;
import acr.browser.lightning.app.BrowserApp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.Downloader;
import idm.internet.download.manager.IDMSettingsActivity;
import idm.internet.download.manager.IDMTileServiceQuaternary;
import idm.internet.download.manager.IDMTileServiceSecondary;
import idm.internet.download.manager.IDMTileServiceTertiary;
import idm.internet.download.manager.MainActivity;

public abstract class QuickTileService extends TileService {
    /**
     * Created once and reused by bindDownloadService, and set back to null after unbinding so the
     * next bind creates a fresh one.
     */
    public TileServiceConnection connection;
    /**
     * Remote interface set in onServiceConnected and cleared in onServiceDisconnected; null means
     * no live binding, which isDownloadActive treats as not active.
     */
    public DownloadService2 downloadService;
    /**
     * Cached tile appearance; applyTileState dereferences it, so it must be loaded by loadTile
     * before the first apply.
     */
    public TileInfo tileInfo;
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the tile-update action is handled, and it forces a reload of tileInfo rather
            // than reusing the cached copy.
            if (intent != null && "idm.internet.download.manager.plus:action_tile_update".equals(intent.getAction())) {
                refreshTile(true);
            }
        }
    };

    /**
     * Selects both what onClick does and how applyTileState draws the tile; the same numbers are
     * used in both switches.
     */
    public abstract int getActionId();

    /**
     * Builds the label from the saved TileInfo label combined with a per-action string through
     * DbUtils2.orDefault, takes the icon from TileInfo, and sets the state. State 1 is
     * Tile.STATE_INACTIVE and 2 is Tile.STATE_ACTIVE. Any failure is only printed, so the tile is
     * simply left as it was.
     */
    private void applyTileState(int action) {
        try {
            Tile tile = getQsTile();
            // Tile.setSubtitle exists only from API 29, so older devices get no subtitle; the
            // subclass label is the fallback value passed here.
            if (Build.VERSION.SDK_INT >= 29) {
                tile.setSubtitle(DbUtils2.orDefault(tileInfo.getSubtitle(), getLabel()));
            }
            switch (action) {
                case 1:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.start_all)));
                    tile.setIcon(tileInfo.toIcon(this));
                    // The start-all tile shows as active only while isDownloadActive reports a
                    // running download service.
                    tile.setState(!isDownloadActive() ? 1 : 2);
                    break;
                case 2:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.start_scheduled)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(!isDownloadActive() ? 1 : 2);
                    break;
                case 3:
                    // Drawing this tile has a side effect: if smart download is on but the
                    // download service is not running, the service is started so the setting takes
                    // effect.
                    boolean smartDownloadEnabled = DbUtils2.getPrefs(QuickTileService.this).getBoolean("idm_pref_smart_download", false);
                    if (smartDownloadEnabled && !DownloadHelper.isServiceRunning(this)) {
                        DownloadHelper.startServiceCompat(this, new Intent(this, DownloadService.class));
                    }
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.smart_download)));
                    tile.setIcon(tileInfo.toIcon(this));
                    // Unlike actions 1 and 2, this state mirrors the stored preference, not the
                    // binding.
                    tile.setState(!smartDownloadEnabled ? 1 : 2);
                    break;
                case 4:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.download_from_clipboard)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(1);
                    break;
                case 5:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.my_app_name)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(1);
                    break;
                // Both browser actions and the new-tab action share the browser label; the
                // incognito group below works the same way.
                case 6:
                case 7:
                case 13:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.browser)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(1);
                    break;
                case 8:
                case 9:
                case 14:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.incognito)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(1);
                    break;
                case 10:
                case 11:
                // One label per exit kind: 11 exits the app, 12 exits the service, and 10, which
                // onClick implements as both broadcasts, exits both.
                case 12: {
                    int resId;
                    if (action == 11)
                        resId = R.string.exit_app;
                    else if (action == 12)
                        resId = R.string.exit_service;
                    else
                        resId = R.string.exit_app_and_service;
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(resId)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(1);
                    break;
                }
                case 15:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.read_webpage_aloud)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(1);
                    break;
                default:
                    tile.setLabel(DbUtils2.orDefault(tileInfo.getLabel(), getString(R.string.my_app_name)));
                    tile.setIcon(tileInfo.toIcon(this));
                    tile.setState(1);
                    break;
            }
            // Nothing set above becomes visible until updateTile is called.
            tile.updateTile();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags 0 means no BIND_AUTO_CREATE, so binding never starts DownloadService by itself and
     * only connects to an instance that is already running.
     */
    public final void bindDownloadService() {
        try {
            if (this.connection == null) {
                this.connection = new TileServiceConnection();
            }
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), DownloadService.class.getName());
            bindService(intent, this.connection, 0);
        } catch (Throwable ignore) {
        }
    }

    /**
     * True only when a binding exists and the remote service reports itself running; a dead or
     * failing binder counts as inactive.
     */
    public final boolean isDownloadActive() {
        try {
            DownloadService2 serviceAIDL = this.downloadService;
            boolean result = false;
            if (serviceAIDL != null && serviceAIDL.isServiceRunning()) {
                result = true;
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the background task from refreshTile, because loading TileInfo goes through
     * DownloadHelper; the label and icon update is then posted to the main thread.
     */
    private void loadTile(final int action, final Runnable updateIconAndLabelRunnable) {
        this.tileInfo = DownloadHelper.loadTileInfo(QuickTileService.this, getInfoKey(), getSlot(), action, null);
        TaskExecutor.getInstance().runOnMainThread(updateIconAndLabelRunnable);
    }

    @Override
    public void onClick() {
        try {
            int action = getActionId();
            Intent intent;
            Context context = getApplicationContext();
            boolean enabled;

            // Actions 1 to 3 control downloads, 4 to 9 and 13 to 15 open activities and collapse
            // the shade, 10 to 12 send exit broadcasts, and any other number opens this tile's
            // settings page.
            switch (action) {
                case 1: {
                    DownloadService.startAll(context);
                    break;
                }
                case 2: {
                    DownloadService.startScheduled(context);
                    break;
                }
                case 3: {
                    // Toggles the stored smart-download flag and passes the new value to
                    // DownloadService so the preference and the service stay in step.
                    enabled = !DbUtils2.getPrefs(this).getBoolean("idm_pref_smart_download", false);
                    DbUtils2.getPrefs(this).putBoolean("idm_pref_smart_download", enabled);
                    DownloadService.setSmartDownload(context, enabled);
                    break;
                }
                case 4: {
                    intent = new Intent(context, Downloader.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_url_list_from_clipboard", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                case 5: {
                    intent = new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAndCollapse(intent);
                    break;
                }
                case 6: {
                    intent = new Intent(this, BrowserLauncherInternal.class)
                            .putExtra("extra_data", "MainActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                case 7: {
                    intent = new Intent(this, BrowserLauncherInternal.class)
                            .putExtra("extra_data", "MainActivity")
                            .putExtra("extra_url_list_from_clipboard", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                case 8: {
                    intent = new Intent(this, BrowserLauncherInternal.class)
                            .putExtra("extra_data", "IncognitoActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                case 9: {
                    intent = new Intent(this, BrowserLauncherInternal.class)
                            .putExtra("extra_data", "IncognitoActivity")
                            .putExtra("extra_url_list_from_clipboard", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                // With no break here, action 10 sends the exit-service broadcast and then falls
                // into case 11 to send the service-stopped broadcast as well.
                case 10: {
                    sendExitServiceBroadcast();
                }
                case 11: {
                    sendServiceStoppedBroadcast();
                    break;
                }
                case 12: {
                    sendExitServiceBroadcast();
                    break;
                }
                case 13: {
                    intent = new Intent(this, NormalBrowserNewTabLauncherInternal.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                case 14: {
                    intent = new Intent(this, IncognitoBrowserNewTabLauncherInternal.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                case 15: {
                    intent = new Intent(context, Downloader.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_read_aloud_url_from_clipboard", true);
                    startActivityAndCollapse(intent);
                    break;
                }
                // Tells the settings screen which tile to configure: subclasses map to tile
                // numbers 5, 4 and 3, and every other subclass gets 2.
                default: {
                    Bundle bundle = new Bundle();
                    AppSettingInfo appSettingInfo = new AppSettingInfo();
                    // Checked in this order, so the first matching subclass type decides the
                    // number.
                    if (this instanceof IDMTileServiceQuaternary) {
                        appSettingInfo.setTileNumber(5);
                    } else if (this instanceof IDMTileServiceTertiary) {
                        appSettingInfo.setTileNumber(4);
                    } else if (this instanceof IDMTileServiceSecondary) {
                        appSettingInfo.setTileNumber(3);
                    } else {
                        appSettingInfo.setTileNumber(2);
                    }
                    bundle.putParcelable("ext_app_setting", appSettingInfo);
                    intent = new Intent(this, IDMSettingsActivity.class)
                            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, IDMSettingsActivity.TILE_SETTINGS_FRAGMENT)
                            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, bundle)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAndCollapse(intent);
                    break;
                }
            }
            // Redraws from the cached TileInfo so the new state, for example a toggled
            // smart-download flag, shows at once.
            refreshTile(false);
        } catch (Throwable e) {
            DbUtils2.showMessage(this, e.getMessage());
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // App-wide initialisation runs first because this service can be created without any
        // activity having started the app.
        BrowserApp.initApp(getApplication(),getApplicationContext());
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("idm.internet.download.manager.plus:action_tile_update");
            registerReceiver(this.updateReceiver, intentFilter);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        try {
            // A tile set to action 16 disables its own component, so that tile is no longer
            // offered.
            if(getActionId() == 16)
                DownloadHelper.setComponentEnabled(this,QuickTileService.this.getClass() , false);
        }catch (Throwable ignore){
            ignore.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Unbinding comes before super.onDestroy so the service connection is not left behind
        // after this service is gone.
        unbindDownloadService();
        try {
            // Failures are ignored here, which covers the case where registration in onCreate
            // failed.
            unregisterReceiver(this.updateReceiver);
        } catch (Throwable ignore) {
        }
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        // Called whenever the tile becomes visible; it uses the cached TileInfo when there is one,
        // so no reload happens.
        refreshTile(false);
    }

    @Override
    public void onTileAdded() {
        refreshTile(false);
    }

    /**
     * Used for actions 10 and 12; the receiving side is outside this class.
     */
    public final void sendExitServiceBroadcast() {
        sendBroadcast(new Intent("idm.internet.download.manager.plus:action_exit_service_tile"));
    }

    /**
     * The close_app extra is set to true on this broadcast, used for actions 10 and 11.
     */
    public final void sendServiceStoppedBroadcast() {
        sendBroadcast(new Intent("idm.internet.download.manager.plus:action_service_stopped").putExtra("close_app", true));
    }

    /**
     * Safe to call repeatedly: it only unbinds when a connection exists and then clears it.
     */
    public final void unbindDownloadService() {
        try {
            if (this.connection != null) {
                unbindService(this.connection);
                this.connection = null;
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Binds to DownloadService first if it is running, so the next connect callback can redraw
     * with the real download state. When tileInfo is missing or isForce is true, TileInfo is
     * loaded in the background and applied on the main thread; otherwise the tile is redrawn
     * straight away on the calling thread. For example, the update broadcast passes true and
     * always reloads, while onStartListening passes false and reloads only on first use.
     */
    public void refreshTile(boolean isForce) {
        try {
            final int action = getActionId();
            // Binding is skipped when the service is not running, so idle tiles do not hold a
            // connection.
            if (DownloadHelper.isServiceRunning(this)) {
                bindDownloadService();
            }
            // The action id is read once and captured here, so the background load and the later
            // apply use the same value.
            final Runnable updateIconAndLabel = new Runnable() {
                @Override
                public void run() {
                    applyTileState(action);
                }
            };
            if (this.tileInfo == null || isForce) {
                TaskExecutor.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        loadTile(action, updateIconAndLabel);
                    }
                });
            } else {
                updateIconAndLabel.run();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Key passed to DownloadHelper.loadTileInfo, together with getSlot, to find this tile's saved
     * appearance.
     */
    public abstract String getInfoKey();

    /**
     * Used as the subtitle fallback on API 29 and later.
     */
    public abstract CharSequence getLabel();

    public abstract int getSlot();

    /**
     * Stores the remote interface on connect and clears it on disconnect, refreshing the tile each
     * time so its state follows the service.
     */
    public class TileServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Converts the raw binder into the AIDL interface that isDownloadActive queries.
                downloadService = DownloadService2.Stub.asInterface(service);
                refreshTile(false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("AddServiceConnection", "onServiceDisconnected");
            // Clearing the reference makes isDownloadActive report false until the service binds
            // again.
            downloadService = null;
            refreshTile(false);
        }
    }
}
