/*
 * Carries out an overwrite choice from the file-exists chooser in the background. It prepares the
 * download for its target file, and for option 2 renames the stored record with this download id.
 * It then cancels any running task with the same task id, inserts the record with its thread parts
 * and starts it through the download service. The post-execute step clears the captured URL, shows
 * a toast unless silent mode is on, and closes both the chooser and the main dialog.
 */
package acr.browser.lightning.activity;

import android.app.Activity;
import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class OverwriteFileTask extends DialogAsyncTask {

    final ExistingFileClickListener listener;
    final AppDialog dialog;

    public OverwriteFileTask(ExistingFileClickListener listener, Activity activity, AppDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        DownloadInfo downloadInfo = listener.prepareTask.buttonListener.downloadInfo;
        DbUtils2.prepareDownload(listener.prepareTask.buttonListener.activity.getApplicationContext(), downloadInfo, true);

        // Only option 2 changes the stored record before the insert. Option 1 goes straight to
        // cancel and insert.
        if (dialog.getSelectedIndex() == 2) {
            DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
            database.renameDownload(downloadInfo.getDownloadId(), downloadInfo.getFileName());
        }

        // A failed cancel is swallowed so that the insert and start still run when no task is
        // active.
        try {
            DownloadTaskManager.getInstance().cancel(downloadInfo.getTaskId());
        } catch (Throwable e) {

        }

        DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
        database.insertDownload(downloadInfo, listener.prepareTask.buttonListener.threadInfos);
        DownloadService.startDownload(listener.prepareTask.buttonListener.activity.getApplicationContext(), downloadInfo, false);

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        DownloadInfo downloadInfo = listener.prepareTask.buttonListener.downloadInfo;

        listener.prepareTask.buttonListener.activity.removeCapturedUrl(downloadInfo.getPageUrl(), listener.prepareTask.buttonListener.activity.mTabsManager.getCurrentTab());

        if (!DbUtils2.getSettings(listener.prepareTask.buttonListener.activity.getApplicationContext()).isSilent()) {
            Context context = listener.prepareTask.buttonListener.activity.getApplicationContext();
            DbUtils2.showToast(context,
                    listener.prepareTask.buttonListener.activity.getString(R.string.downloading_file, downloadInfo.getFileName()));
        }

        // Unlike in AddNumberedDownloadTask, this dialog always exists here, because the task is
        // created only from the chooser.
        dialog.dismiss();
        listener.prepareTask.buttonListener.mainDialog.dismiss();
    }
}
