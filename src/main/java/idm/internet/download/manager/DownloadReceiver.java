/*
 * On the boot-completed broadcast, reads the "idm_pref_smart_download" preference (default false),
 * starts DownloadService through DownloadHelper when it is set, then kills its own process.
 */
package idm.internet.download.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class DownloadReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      if (intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
        boolean shouldStartBackgroundService =
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                        "idm_pref_smart_download", false);
        new StringBuilder().append("SmartDownload: ").append(shouldStartBackgroundService);
        if (shouldStartBackgroundService) {
          Intent downloadService = new Intent(context, DownloadService.class);
          DownloadHelper.startService(context, downloadService);
        }
        // The process is killed after every boot broadcast, whether or not the service was
        // started.
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
