/*
 * Acts on the option chosen in the file-exists chooser built by DownloadPrepareTask, mapping the
 * selected index to a numbered file, an overwrite, a link update or a cancel. Any error is shown
 * through DbUtils2.showError.
 */
package acr.browser.lightning.activity;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogCallback;
import app.download.Sentiment;

class ExistingFileClickListener implements AppDialog.ButtonClickListener {


    final DownloadPrepareTask prepareTask;
    final DialogCallback autoRenameRunnable;
    final String[] options;

    public ExistingFileClickListener(DownloadPrepareTask prepareTask, DialogCallback autoRenameRunnable, String[] options) {
        this.prepareTask = prepareTask;
        this.autoRenameRunnable = autoRenameRunnable;
        this.options = options;
    }

    @Override
    public void onClick(final AppDialog dialog, Sentiment which) {
        try {
            if (dialog.getSelectedIndex() == 0) {
                autoRenameRunnable.call(dialog);
            } else if (dialog.getSelectedIndex() == 2 || dialog.getSelectedIndex() == 1) { // Overwrite
                new OverwriteFileTask(this, prepareTask.buttonListener.activity, dialog).execute();
            } else if (options.length > 4 && dialog.getSelectedIndex() == 3) { // Update link
                new UpdateLinkTask(this, prepareTask.buttonListener.activity, dialog).execute();
            } else {
                // Cancel closes both the chooser and the main download dialog.
                dialog.dismiss();
                prepareTask.buttonListener.mainDialog.dismiss();
            }
        } catch (Throwable e) {
            DbUtils2.showError(prepareTask.buttonListener.activity, e.getMessage());
        }
    }

}
