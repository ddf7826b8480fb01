/*
 * Shows the download dialog for a download whose details arrive as intent extras, and serves as
 * the activity and task host that those dialogs and background tasks call back into. onCreate
 * picks the dialog theme, then registers a broadcast receiver and notifies the download service
 * only when NotificationHelper.runningCount is zero or less, and finally hands its intent to
 * handleIntent. The receiver answers ordered-broadcast queries through result codes and resets
 * running state on storage events. onDestroy marks the activity destroyed, unregisters the
 * receiver and, under the same running-count condition, sends the service a stopped action.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.ActivityHost;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.ParamMap;
import app.download.TaskExecutor;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloaderForSkipEditor extends Activity implements TaskHost, ActivityHost {
    /**
     * Volatile because the receiver and background tasks read it through isEditorDestroyed and
     * isActivityDestroyed. onCreate sets it to false and onDestroy sets it to true.
     */
    public volatile boolean destroyed=false;
    /**
     * Hosted dialogs set this through setDisableBackPress. While it is true, onBackPressed ignores
     * the back key.
     */
    public final AtomicBoolean disableBackPress = new AtomicBoolean(false);
    /**
     * Null until the first isDarkTheme call, after which the value stays fixed for the life of
     * this activity instance.
     */
    public Boolean darkThemeCache;
    /**
     * Registered in onCreate with two filters and unregistered in onDestroy.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Any failure inside the handler is swallowed so that a bad broadcast cannot crash the
            // activity.
            try {
                String action = intent.getAction();
                if(DbUtils2.isBlank(action)) {
                    return;
                }
                // setResultCode only reaches the sender of an ordered broadcast. The sender sees
                // RESULT_OK while this activity is alive and RESULT_CANCELED once onDestroy has
                // run.
                if(action.compareTo("idm.internet.download.manager.plus:action_check_app_running_state") == 0) {
                    if(isEditorDestroyed(DownloaderForSkipEditor.this)) {
                        setResultCode(Activity.RESULT_CANCELED);
                    }else {
                        setResultCode(Activity.RESULT_OK);
                    }
                }else if(DbUtils2.isStorageAction(action)) {
                    // onReceive runs on the main thread, so the running-state reset is moved onto
                    // TaskExecutor.
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            resetState(context);
                        }
                    });
                }else if(action.compareTo("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND") == 0) {
                    setResultCode(NotificationHelper.appInForeground.get() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                }
            }catch (Throwable ignore){

            }
        }

        private void resetState(Context context) {
            DbUtils2.resetRunningState(context);
        }
    };

    public static boolean isEditorDestroyed(DownloaderForSkipEditor editor) {
        return editor.destroyed;
    }

    /**
     * A null intent or a missing download info both throw into the catch below. The thread info
     * list may be null and is passed on as it is.
     */
    public final void handleIntent(Intent intent) {
        try {
            if(intent == null) {
                throw new Exception(getString(R.string.some_error_occurred));
            }
            DownloadInfo info = intent.getParcelableExtra("extra_download_info");
            ArrayList threadInfo = intent.getParcelableArrayListExtra("extra_thread_infos");
            if(info == null) {
                throw new Exception(getString(R.string.some_error_occurred));
            }
            DownloadDialogs.showDownloadDialog(this, intent.getBooleanExtra("extra_download_link_exists", false), info, threadInfo, intent.getBooleanExtra("extra_file_exists", false), intent.getBooleanExtra("extra_download_file", false));
        }catch (final Throwable ex) {
            // When shouldRetry(true) reports true, the method waits 200 ms through pause before it
            // shows the error.
            if(DbUtils2.getInstance(getApplicationContext()).shouldRetry(true)) {
                DbUtils2.pause(getApplicationContext(), 200L);
            }
            DbUtils2.showError(this, ex.getMessage());
            // The activity finishes after an error, so it never stays open without a dialog.
            finish();
        }
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getAnchorView() {
        return this.findViewById(android.R.id.content);
    }

    @Override
    public View getDecorView() {
        return getWindow().getDecorView();
    }

    @Override
    public View getElevatedAnchorView() {
        // This host has no elevated anchor view.
        return null;
    }

    @Override
    public Fragment getFragment() {
        // This host is a plain activity, so it has no fragment.
        return null;
    }

    @Override
    public boolean isActivityDestroyed() {
        return destroyed;
    }

    @Override
    public boolean isDarkTheme() {
        if(darkThemeCache==null) {
            darkThemeCache = DbUtils2.getInstance(this).isDarkTheme();
        }
        return darkThemeCache;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 122 is handled, and resultCode and data are ignored. The task reloads
        // the ParamMap, pushes its storage value into NotificationHelper and saves the map back.
        // Any failure is dropped.
        if(requestCode==122) {
            // refresh the stored parameters in the background
            new BackgroundTask3<Void>(this){

                @Override
                public Void doInBackground() {
                    try{
                        ParamMap params = DbUtils2.getParamMap(DownloaderForSkipEditor.this.getApplicationContext());
                        NotificationHelper.updateStorage(DownloaderForSkipEditor.this.getApplicationContext(), params.getStorage());
                        DbUtils2.getInstance(DownloaderForSkipEditor.this.getApplicationContext()).saveParams(DownloaderForSkipEditor.this.getApplicationContext(), params);
                    }catch (Throwable ex) {

                    }
                    return null;
                }

                @Override
                public void onSuccess2(Void aVoid) {

                }
            }.execute();
        }
    }

    @Override
    public void onBackPressed() {
        if(disableBackPress.get()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NotificationHelper.initChannels();
        BrowserApp.initApp(this.getApplication(), this.getApplicationContext());
        // The theme must be set before super.onCreate so that the window is built with the dark
        // dialog style.
        if(isDarkTheme()) {
            setTheme(R.style.DialogDark);
        }
        super.onCreate(savedInstanceState);
        destroyed = false;
        // A running count of zero or less means nothing else is counted as running. Only then does
        // this activity register receivers, start the service and mark the app as started.
        if(NotificationHelper.runningCount.get()<=0) {
            IntentFilter filter = new IntentFilter("idm.internet.download.manager.plus:action_check_app_running_state");
            filter.addAction("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND");
            filter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            registerReceiver(stateReceiver, filter);
            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry file-scheme data URIs, and a filter without a data scheme
            // would not match them.
            mediaFilter.addDataScheme("file");
            registerReceiver(stateReceiver, mediaFilter);
            if(NotificationHelper.isServiceEnabled(getApplicationContext())) {
                NotificationHelper.startServiceIntent(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.plus:action_main_app_started"));
            }
            DbUtils2.markAppStarted(getApplicationContext());
        }
        setTitle("");
        DbUtils2.saveLastStartTime(System.currentTimeMillis());
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy so that callbacks racing with teardown already
        // see it as destroyed.
        destroyed = true;
        super.onDestroy();
        // When onCreate skipped registration, unregisterReceiver throws and the exception is
        // absorbed here.
        try{
            unregisterReceiver(stateReceiver);
        }catch (Throwable ignore){}
        // This mirrors the onCreate condition, and it is also skipped once
        // NotificationHelper.mainAppStopped is set.
        if(NotificationHelper.runningCount.get()<=0 && !NotificationHelper.mainAppStopped) {
            try{
                if(NotificationHelper.isServiceEnabled(getApplicationContext())) {
                    NotificationHelper.startServiceIntent(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.plus:action_main_app_stopped"));
                }
            }catch (Exception ignore){

            }
        }
    }

    @Override
    public void setDisableBackPress(boolean disable) {
        disableBackPress.set(disable);
    }

}
