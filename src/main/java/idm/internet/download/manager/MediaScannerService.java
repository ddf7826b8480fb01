/*
 * Scans media files below a folder path sent with a specific intent action. Each start with a
 * non-empty "path" extra submits a ScanTask to a cached thread pool and records its Future in
 * futureQueue. After each scan, stopIfIdle is posted to the main-thread handler with a 3-second
 * delay, and the service stops only once every recorded Future is done. On Android O and later it
 * may also run in the foreground with an ongoing notification.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import app.download.DbUtils2;
import app.download.DownloadManager;
import app.download.FilterQueue;
import app.download.MediaScanner;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaScannerService extends Service {
  public volatile boolean isForeground = false;
  public final ExecutorService executor = Executors.newCachedThreadPool();
  public final FilterQueue<Future<?>> futureQueue = new FilterQueue<>();
  public final Handler handler = new Handler(Looper.getMainLooper());

  public static Handler getHandler(MediaScannerService service) {
    return service.handler;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    BrowserApp.initApp(getApplication(), getApplicationContext());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      // Delayed stopIfIdle calls still waiting are dropped before the pool is interrupted, so none
      // of them runs after destruction.
      getHandler(MediaScannerService.this).removeCallbacksAndMessages(null);
      executor.shutdownNow();
      if (isForeground) {
        stopForeground(true);
      }
    } catch (Throwable e) {
    }
    // Ends the whole process after cleanup, which also ends any scan thread that ignored the
    // interruption.
    Process.killProcess(Process.myPid());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // A false result leaves isForeground unset, so the next start command tries again while
      // NotificationHelper still reports no channel.
      if (!isForeground && !NotificationHelper.isChannelCreated(this)) {
        isForeground = startForegroundIfNeeded();
      }
      // Stays true unless a scan was queued, so a null intent, another action or an empty path
      // leads straight to the idle check and possibly to stopSelf.
      boolean stopIfIdle = true;
      if (intent != null) {
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals("idm.internet.download.manager.plus:action_media_scanner")) {
          String path = intent.getStringExtra("path");
          if (!TextUtils.isEmpty(path)) {
            Future<?> future = executor.submit(new ScanTask(path));
            futureQueue.add(future);
            stopIfIdle = false;
          }
        }
      }
      if (stopIfIdle) {
        stopIfIdle();
      }
    } catch (Throwable e) {
      stopIfIdle();
    }
    return START_NOT_STICKY;
  }

  /**
   * Returns true only on O or newer with the sync-notification setting on, after posting an
   * ongoing notification under id 3 on the helper's channel; otherwise it starts nothing and
   * returns false.
   */
  public final boolean startForegroundIfNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      DbUtils2.isSyncNotificationEnabled(getApplicationContext())) {
      DownloadManager.DownloadRecordBuilder builder =
      new DownloadManager.DownloadRecordBuilder(getApplicationContext(),
        NotificationHelper.getChannelId(MediaScannerService.this));
      builder.setContentTitle(getString(R.string.syncing))
        .setSmallIcon(R.drawable.idm_notification_white);
      // low priority
      builder.setPriority(-1);
      builder.setWhen(System.currentTimeMillis());
      builder.setContentText(getString(R.string.my_app_name));
      builder.setOngoing(true);
      Notification notification = builder.build();
      startForeground(3, notification);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Calls stopSelf only if every Future visited is done; an empty queue counts as idle.
   */
  public void stopIfIdle() {
    final AtomicBoolean idle = new AtomicBoolean(true);
    futureQueue.process(new FilterQueue.Visitor<Future<?>>() {
      @Override
      public boolean shouldStop() {
        // Lets the walk end once one unfinished Future is found, since the answer can no longer
        // change.
        return !idle.get();
      }

      @Override
      public void visit(Future<?> item) {
        if (!item.isDone()) {
          idle.set(false);
        }
      }
    });
    if (idle.get()) {
      stopSelf();
    }
  }

  public class ScanTask implements Runnable {
    public final String path;

    public ScanTask(String path) {
      this.path = path;
    }

    @Override
    public void run() {
      try {
        List<String> files = new ArrayList<>();
        DbUtils2.collectMediaFiles(new File(path), files);
        if (files.size() > 0) {
          MediaScanner.scanFiles(getApplicationContext(), files);
        }
      } catch (Throwable e) {
      }
      // Runs even when the scan failed, so every task ends with an idle check 3000 ms later; if
      // posting throws, the service stops at once.
      try {
        getHandler(MediaScannerService.this).postDelayed(MediaScannerService.this::stopIfIdle, 3000L);
      } catch (Throwable e1) {
        stopSelf();
      }
    }
  }
}
