/*
 * Carries out the "update existing link" choice. In the background it replaces the stored download
 * identified by existingDownload's id with the new DownloadInfo and thread parts, then resumes
 * that id through the download service. It resumes rather than starts, and it relies on the
 * existingDownload that DownloadPrepareTask passed to isSameFile. The post-execute step clears the
 * captured URL, shows a toast unless silent mode is on, and closes both dialogs.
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

class UpdateLinkTask extends DialogAsyncTask {

    final ExistingFileClickListener listener;
    final AppDialog dialog;

    public UpdateLinkTask(ExistingFileClickListener listener, Activity activity, AppDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
        // The old entry's download id is reused, so the replaced record keeps its identity instead
        // of a new record being added.
        database.replaceDownload(listener.prepareTask.existingDownload.getDownloadId(), listener.prepareTask.buttonListener.downloadInfo,
                listener.prepareTask.buttonListener.threadInfos);
        // This runs after the replace, so the resume works on the updated record and its new
        // thread parts.
        DownloadService.resumeDownload(listener.prepareTask.buttonListener.activity.getApplicationContext(), listener.prepareTask.existingDownload.getDownloadId());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        DownloadInfo downloadInfo = listener.prepareTask.buttonListener.downloadInfo;

        listener.prepareTask.buttonListener.activity.removeCapturedUrl(downloadInfo.getPageUrl(), listener.prepareTask.buttonListener.activity.mTabsManager.getCurrentTab());

        if (!DbUtils2.getSettings(listener.prepareTask.buttonListener.activity.getApplicationContext()).isSilent()) {
            Context context = listener.prepareTask.buttonListener.activity.getApplicationContext();
            // The toast shows the file name from the new DownloadInfo, not the existing record's
            // name.
            DbUtils2.showToast(context,
                    listener.prepareTask.buttonListener.activity.getString(R.string.downloading_file, downloadInfo.getFileName()));
        }

        // Both the chooser and the main download dialog close once the work is done.
        dialog.dismiss();
        listener.prepareTask.buttonListener.mainDialog.dismiss();
    }
}
