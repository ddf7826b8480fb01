/*
 * Applies the update_existing_link choice. In the background it writes the form's downloadInfo
 * onto the stored download that matched, addressed by that entry's id, and then starts that id
 * through DownloadService. Afterwards it shows a toast unless silent downloads are set, closes
 * both dialogs and deletes the browser tab when close-tab-on-download is on.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class IDMDownloadListener$11$2$7 extends DialogAsyncTask
{
    final IDMDownloadListener$11$2 task;
    final DownloadInfo downloadInfo;
    final AppDialog dialog110;
    final AppDialog mainDialog;
    
    /**
     * dialog110 is the single-choice dialog whose OK started this task, and mainDialog is the
     * parent's main dialog; onPostExecute dismisses both.
     */
    public IDMDownloadListener$11$2$7(final IDMDownloadListener$11$2 task, final Activity activity, final DownloadInfo downloadInfo, final AppDialog dialog110, final AppDialog mainDialog) {
        super(activity);
        this.task = task;
        this.downloadInfo = downloadInfo;
        this.dialog110 = dialog110;
        this.mainDialog = mainDialog;
    }
    
    @Override
    public Void doInBackground() {
        // The id comes from the parent's existingDownload, which its checkExists call filled in.
        // The update runs before startDownload, so the service is started on the already updated
        // record.
        DownloadTaskManager.getInstance().getManager().update(this.task.existingDownload.getId(), this.downloadInfo, null);
        DownloadService.startDownload(this.task.outer.listener.mLightningView.getAppActivity(), this.task.existingDownload.getId());
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        if (!DbUtils2.getSettings(this.task.outer.listener.mLightningView.getAppActivity()).isSilentDownload()) {
            DbUtils2.showToast(this.task.outer.listener.mLightningView.getAppActivity(), this.task.outer.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, new Object[] { this.downloadInfo.getFileName() }));
        }
        this.dialog110.dismiss();
        this.mainDialog.dismiss();
        if (DbUtils2.getSettings(this.task.outer.listener.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
            this.task.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.task.outer.listener.mLightningView);
        }
    }
}
