/*
 * Handles a button press on a choice dialog by acting on the selected index; the sentiment is
 * ignored. Index 0 runs the auto-rename callback. Indexes 1 and 2 run one background task, and
 * index 3 runs another only when there are more than four options. Any other index dismisses both
 * dialogs and may close the tab.
 */
package acr.browser.lightning.view;

import app.download.DialogCallback;
import app.download.Sentiment;
import app.download.BackgroundTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;

class IDMDownloadListener$11$2$5
implements MaterialDialog.ButtonClickListener {
    final IDMDownloadListener$11$2 this$2;
    final DialogCallback val$autoRenameRunnable;
    final String[] val$options;

    public IDMDownloadListener$11$2$5(IDMDownloadListener$11$2 outer, DialogCallback dialogCallback, String[] options) {
        this.this$2 = outer;
        this.val$autoRenameRunnable = dialogCallback;
        this.val$options = options;
    }

    @Override
    public void onClick(MaterialDialog materialDialog, Sentiment sentiment) {
        if (materialDialog.getSelectedIndex() == 0) {
            this.val$autoRenameRunnable.call(materialDialog);
        } else {
            BackgroundTask backgroundTask;
            // Example: with four options, index 3 fails the length check and lands in the dismiss
            // branch, as does any index of 4 or more.
            if (materialDialog.getSelectedIndex() != 1 && materialDialog.getSelectedIndex() != 2) {
                if (this.val$options.length <= 4 || materialDialog.getSelectedIndex() != 3) {
                    materialDialog.dismiss();
                    this.this$2.mainDialog.dismiss();
                    if (DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                        this.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.outer.listener.mLightningView);
                    }
                    // Returning here skips backgroundTask.execute(), which would otherwise run on
                    // an unassigned variable.
                    return;
                }
                backgroundTask = new IDMDownloadListener$11$2$5$2(this, this.this$2.outer.listener.mLightningView.getAppActivity(), materialDialog);
            } else {
                backgroundTask = new IDMDownloadListener$11$2$5$1(this, this.this$2.outer.listener.mLightningView.getAppActivity(), materialDialog);
            }
            // The chosen task receives the choice dialog, so dismissing it is left to that task.
            backgroundTask.execute();
        }
    }
}
