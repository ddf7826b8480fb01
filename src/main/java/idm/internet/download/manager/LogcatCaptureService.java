/*
 * Captures the device log into a crash file in the app's cache directory, from an IntentService
 * that runs its work on a worker thread. onCreate initializes the browser app. onHandleIntent then
 * shows a foreground notification where allowed, runs the static captureLogcat for the capture
 * action, and in all cases leaves foreground and kills its own process.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.download.DbUtils2;
import app.download.DownloadManager;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

public class LogcatCaptureService extends IntentService
{
    public LogcatCaptureService()
    {
        super("LogcatCaptureService");
    }

    // Dumps the current logcat output, prefixed with a timestamp, into idm_crash.log in the cache directory.
    public static void captureLogcat()
    {
        Process processLogcat = null;
        BufferedReader reader = null;
        OutputStream os = null;
        String logline;
        try
        {
            // Blocks the calling thread for one second before the log is read.
            SystemClock.sleep(1000);
            StorageFile file = new StorageFile(DbUtils2.getAppContext().getCacheDir(), "idm_crash.log");
            file.ensureExists();
            // The -d flag makes logcat dump the current buffer and exit, so readLine below reaches
            // end of stream instead of waiting for new lines.
            processLogcat = Runtime.getRuntime().exec("logcat -d");
            reader = new BufferedReader(new InputStreamReader(processLogcat.getInputStream()));
            os = file.openOutputStream();
            os.write(("Time: ").getBytes("UTF-8"));
            os.write(DownloadHelper.formatTimestamp(DbUtils2.getAppContext(), Calendar.getInstance()).toString().getBytes("UTF-8"));
            os.write("\n".getBytes("UTF-8"));
            while ((logline = reader.readLine()) != null)
            {
                // Lines for which isIgnoredLogLine returns true are dropped; every kept line is
                // written as UTF-8 followed by a newline.
                if (DbUtils2.isIgnoredLogLine(logline))
                    continue;
                os.write(logline.getBytes("UTF-8"));
                os.write("\n".getBytes("UTF-8"));
            }
            os.flush();
        } catch (Throwable err)
        {
            // Any failure, including an Error, is only printed, and whatever was written before it
            // stays in the file.
            err.printStackTrace();
        } finally
        {
            // Each cleanup step checks for or tolerates the null left when an earlier step in the
            // try block failed, so partial setups are still released.
            DbUtils2.closeQuietly(os);
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (Throwable ignored)
                {
                }
            }
            if (processLogcat != null)
                processLogcat.destroy();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        BrowserApp.initApp(getApplication(), getApplicationContext());
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // Records whether startForeground was called, so stopForeground runs only in that case.
        boolean foregroundRunning = false;
        try
        {
            foregroundRunning = showForegroundNotification(getString(R.string.capture_app_log));
            if (intent != null)
            {
                String action = intent.getAction();
                // Any other action, or a null intent, does nothing beyond the notification and the
                // process exit below.
                if ("android.1dm.action.CAPTURE_LOGCAT".equals(action))
                    captureLogcat();
            }
        } catch (Throwable err)
        {
            err.printStackTrace();
        } finally
        {
            if (foregroundRunning)
                stopForeground(true);
            // Terminate this process once the work is done.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public final boolean showForegroundNotification(CharSequence text)
    {
        // Below Android O, or without notification permission, nothing is shown and false is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !DbUtils2.isNotificationPermitted(getApplicationContext()))
            return false;
        final DownloadManager.DownloadRecord builder = new DownloadManager.DownloadRecord(getApplicationContext(), DownloadHelper.getChannelId(this));
        builder.setContentText(text).setSmallIcon(R.drawable.idm_notification_white);
        // -1 is the ARGB int with all bits set, which is opaque white.
        builder.setColor(-1);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(getString(R.string.my_app_name));
        builder.setOngoing(true);
        Notification notification = builder.build();
        // Android requires a nonzero id for a foreground notification.
        startForeground(6, notification);
        return true;
    }
}
