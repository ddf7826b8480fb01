/*
 * Maps a ChoiceDialog selection for a DownloadStartTask to a background task. Index 0 starts
 * StartDownloadTask and index 1 starts MoveToFolderTask. Any other index closes the choice and
 * parent dialogs without saving, and the pressed button's sentiment is not consulted.
 */
package idm.internet.download.manager;

import app.download.ChoiceDialog;
import app.download.Sentiment;

public class SaveChoiceClickListener implements ChoiceDialog.ButtonClickListener {
    public final DownloadStartTask startTask;

    public SaveChoiceClickListener(DownloadStartTask downloadStartTask) {
        this.startTask = downloadStartTask;
    }

    @Override
    public void onClick(ChoiceDialog materialDialog, Sentiment sentiment) {
        if (materialDialog.getSelectedIndex() == 0) {
            new StartDownloadTask(this, this.startTask.clickListener.downloader, materialDialog).execute();
        } else if (materialDialog.getSelectedIndex() == 1) {
            new MoveToFolderTask(this, this.startTask.clickListener.downloader, materialDialog).execute();
        } else {
            materialDialog.dismiss();
            this.startTask.parentDialog.dismiss();
        }
    }
}
