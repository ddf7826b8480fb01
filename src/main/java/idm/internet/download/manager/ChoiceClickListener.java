/*
 * Maps the selected row of a ChoiceDialog to an action for a DownloadStartTask. The action is a
 * confirm through the callback, one of the background tasks, or closing the dialogs. items is read
 * only for its length.
 */
package idm.internet.download.manager;

import app.download.DialogCallback;
import app.download.ChoiceDialog;
import app.download.Sentiment;

public class ChoiceClickListener implements ChoiceDialog.ButtonClickListener {
    public final DialogCallback callback;
    public final String[] items;
    public final DownloadStartTask startTask;

    public ChoiceClickListener(DownloadStartTask downloadStartTask, DialogCallback dialogCallback, String[] strArr) {
        this.startTask = downloadStartTask;
        this.callback = dialogCallback;
        this.items = strArr;
    }

    @Override
    public void onClick(ChoiceDialog materialDialog, Sentiment sentiment) {
        // Example: with five items, index 3 starts ApplyFolderTask. With four items, index 3 falls
        // to the dismiss branch, as does any index above 3.
        if (materialDialog.getSelectedIndex() == 0) {
            this.callback.onConfirm(materialDialog);
        } else if (materialDialog.getSelectedIndex() == 1 || materialDialog.getSelectedIndex() == 2) {
            // StartNewDownloadTask reads the selection again itself, so indexes 1 and 2 share this
            // branch.
            new StartNewDownloadTask(this, this.startTask.clickListener.downloader, materialDialog).execute();
        } else if (this.items.length <= 4 || materialDialog.getSelectedIndex() != 3) {
            // Index 3 is only handled when more than four choices are offered
            materialDialog.dismiss();
            this.startTask.parentDialog.dismiss();
        } else {
            new ApplyFolderTask(this, this.startTask.clickListener.downloader, materialDialog).execute();
        }
    }
}
