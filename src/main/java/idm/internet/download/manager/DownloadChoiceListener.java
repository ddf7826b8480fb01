/*
 * Routes a choice dialog's selection: index 0 starts a RetryDownloadTask and index 1 starts a
 * RenameDownloadTask, and each is handed the same dialog.
 */
package idm.internet.download.manager;

import app.download.MaterialDialog;
import app.download.Sentiment;

public class DownloadChoiceListener implements MaterialDialog.ButtonClickListener {
    public final PrepareDownloadTask prepare;

    public DownloadChoiceListener(PrepareDownloadTask basePrepareDownload) {
        this.prepare = basePrepareDownload;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment which) {
        if (dialog.getSelectedIndex() == 0)
            new RetryDownloadTask(this, prepare.listener.activity, dialog).execute();
        else if (dialog.getSelectedIndex() == 1)
            new RenameDownloadTask(this, prepare.listener.activity, dialog).execute();
        else {
            // Any other index, including one out of range, only closes the dialogs; the two tasks
            // close both dialogs themselves when they finish.
            dialog.dismiss();
            prepare.parentDialog.dismiss();
        }
    }
}
