/*
 * Handles uncaught exceptions for a thread. A TimeoutException on the finalizer watchdog thread or
 * a NullPointerException on the alerts-loop thread is only printed and then swallowed. Any other
 * exception is printed, may start a logcat capture service, and is then passed to the wrapped
 * handler.
 */
package app.download;

import android.content.Intent;

import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.LogcatCaptureService;

import java.util.concurrent.TimeoutException;

public class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLogHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Known harmless crashes on these threads are only printed, not forwarded
        if (AppUtils.stringEquals(t.getName(), "FinalizerWatchdogDaemon") && e instanceof TimeoutException || (AppUtils.stringEquals(t.getName(), "SessionManager-alertsLoop") && e instanceof NullPointerException)) {
            e.printStackTrace();
        } else {
            e.printStackTrace();

            // The capture starts in any non-release build, and in release builds only when the
            // logcat setting is enabled.
            if (!AppUtils.isReleaseBuild() || AppUtils.getSettings(AppUtils.getContext()).isLogcatEnabled())
                DownloadHelper.startService(AppUtils.getContext(),
                        new Intent(AppUtils.getContext(), LogcatCaptureService.class)
                                .setAction("android.1dm.action.CAPTURE_LOGCAT"));

            // Forwarding comes last, so the capture request is sent before the default handler
            // usually ends the process.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
