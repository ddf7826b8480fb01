/*
 * Routes the choice made in a file-conflict list dialog to one action, reaching the shared
 * download info, the main dialog and the browser tab through the PrepareDownloadTask it was built
 * with. Index 0 hands the dialog to the auto-rename callback. Indexes 1 and 2 start an
 * OverwriteOptionTask. Index 3 starts a RemoveOptionTask only when more than four options were
 * offered, and any other choice closes both dialogs.
 */
package acr.browser.lightning.view;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DialogCallback;
import app.download.MaterialDialog;
import app.download.Sentiment;

class OptionClickListener implements MaterialDialog.ButtonClickListener {
    final PrepareDownloadTask existingListener;
    final DialogCallback autoRenameCallback;
    /**
     * Only its length is read here; it decides whether index 3 means remove or falls through to
     * cancel.
     */
    final String[] options;

    public OptionClickListener(PrepareDownloadTask existingListener, DialogCallback autoRenameCallback, String[] options) {
        this.existingListener = existingListener;
        this.autoRenameCallback = autoRenameCallback;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment
            sentiment) {
        BackgroundTask task = null;
        if (dialog.getSelectedIndex() == 0) {
            //add numbered file
            autoRenameCallback.call(dialog);
        } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
            task = new OverwriteOptionTask(this, existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), dialog);
            task.execute();
        } else if (options.length > 4 && dialog.getSelectedIndex() == 3) {
            task = new RemoveOptionTask(this, existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), dialog);
            task.execute();
        } else {
            dialog.dismiss();
            existingListener.clickListener.mainDialog.dismiss();
            if (DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
                existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(existingListener.clickListener.downloadListener.mLightningView);
            }
        }
    }
}
