/*
 * A background service that deletes lists of file paths sent with its delete action. Each start
 * request promotes it to a foreground notification once, where allowed. A matching request's
 * deletion runs on a thread pool, and its Future is recorded in pendingTasks. After each batch,
 * and after any request with nothing to do, stopIfIdle stops the service once no recorded task is
 * still running. Destruction cancels pending callbacks, stops the pool and kills the whole
 * process.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import app.download.Notifications;
import app.download.DbUtils2;
import app.download.StorageFile;
import app.download.FilterQueue;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class TempFilesDeletionService extends Service {
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Holds the Futures of submitted deletions so stopIfIdle can tell whether work is still
     * running.
     */
    public final FilterQueue<Future<?>> pendingTasks = new FilterQueue<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile because it is read from worker threads via onDestroy timing; it records whether
     * startForeground actually succeeded, so stopForeground is only called then.
     */
    public volatile boolean foreground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //initialize the application
        BrowserApp.initApp(getApplication(), getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
            executor.shutdownNow();
            if (foreground) {
                stopForeground(true);
            }
        } catch (Throwable ignored) {
        }
        // The process is ended after cleanup, so nothing else in it keeps running once the service
        // is destroyed.
        Process.killProcess(Process.myPid());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            if (!foreground) {
                foreground = startForegroundNotification();
            }
            if (intent != null) {
                final String action = intent.getAction();
                if (!TextUtils.isEmpty(action) && action.equals("idm.internet.download.manager.plus:ACTION_DELETE_TEMP_FILES")) {
                    final ArrayList<String> paths = intent.getStringArrayListExtra("extra_file_paths");
                    // Only a request with a non-empty list returns early; anything else falls
                    // through to stopIfIdle, which stops the service if no deletion is in
                    // progress.
                    if (paths != null && paths.size() > 0) {
                        pendingTasks.add(executor.submit(() -> deleteFiles(intent, paths)));
                        return START_NOT_STICKY;
                    }
                }
            }
            stopIfIdle();
        } catch (Throwable e) {
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    private void deleteFiles(Intent intent, ArrayList<String> paths) {
        // Fast deletion is the default when the extra is absent.
        if (intent.getBooleanExtra("extra_fast_file_delete", true)) {
            for (String path : paths) {
                // Each path has its own try, so one failing file does not stop the rest of the
                // batch.
                try {
                    new StorageFile(path).deleteFast();
                } catch (Throwable ignored) {
                }
            }
        } else {
            for (String path : paths) {
                try {
                    new StorageFile(path).delete();
                } catch (Throwable ignored) {
                }
            }
        }
        paths.clear();
        try {
            // The check is posted to the main thread after 3 seconds, by which time this task's
            // Future is normally done. Any batch still running keeps the service alive. If posting
            // fails, the service stops directly.
            handler.postDelayed(this::stopIfIdle, 3_000);
        } catch (Throwable e) {
            stopSelf();
        }
    }

    public void stopIfIdle() {
        // Starts as idle; isStopped reports true as soon as an unfinished task is seen, so the
        // traversal can end early.
        final AtomicBoolean value = new AtomicBoolean(true);
        pendingTasks.forEach(new FilterQueue.Visitor<Future<?>>() {
            @Override
            public boolean isStopped() {
                return !value.get();
            }

            @Override
            public void visit(Future<?> task) {
                if (!task.isDone()) {
                    value.set(false);
                }
            }
        });
        if (value.get()) {
            stopSelf();
        }
    }

    public final boolean startForegroundNotification() {
        // Foreground is only attempted from Android O upward and when notifications are permitted;
        // a false result lets the next start command try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                DbUtils2.isNotificationAllowed(getApplicationContext())) {
            final Notifications.Builder builder = new Notifications.Builder(getApplicationContext(), DownloadHelper.channelId(this));
            builder.setTitle(getString(R.string.deleting)).setIcon(R.drawable.idm_notification_white);
            builder.setPriority(-1);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentInfo(getString(R.string.my_app_name));
            builder.setOngoing(true);
            startForeground(4, builder.build());
            return true;
        }
        return false;
    }
}
