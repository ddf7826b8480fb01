/*
 * Shuts the app down when its dialog is dismissed. It finishes this activity and those below it
 * with the same affinity, tells the download service that the main app stopped if the service is
 * enabled, and then kills the current process.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;
import android.content.Intent;

public class ExitOnDismissListener extends DismissListener {

    private final MainActivity mainActivity;

    public ExitOnDismissListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        try {
            // Each step has its own try, so a failure while finishing activities does not stop the
            // service notice or the process kill.
            mainActivity.finishAffinity();
        } catch (Throwable ignored) {
        }
        try {
            // Tell the download service that the main app is going away.
            if (NotificationHelper.isServiceEnabled(mainActivity.getApplicationContext())) {
                // Uses the application context, which outlives the activity being finished just
                // above.
                Intent serviceStop = new Intent(mainActivity.getApplicationContext(), DownloadService.class);
                serviceStop.setAction("idm.internet.download.manager.plus:action_main_app_stopped");
                NotificationHelper.sendServiceIntent(mainActivity.getApplicationContext(), serviceStop);
            }
        } catch (Throwable ignored) {
        }
        // Runs last and unconditionally; nothing after it executes, so the service intent must be
        // sent before this line.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
