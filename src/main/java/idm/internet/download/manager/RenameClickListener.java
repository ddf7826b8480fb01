/*
 * Closes the ChoiceDialog, then calls requestFocusName on the start task's fileNameView, whichever
 * button or sentiment was pressed.
 */
package idm.internet.download.manager;

import app.download.ChoiceDialog;
import app.download.Sentiment;

public class RenameClickListener implements ChoiceDialog.ButtonClickListener {
    public final DownloadStartTask startTask;

    public RenameClickListener(DownloadStartTask downloadStartTask) {
        this.startTask = downloadStartTask;
    }

    @Override
    public void onClick(ChoiceDialog materialDialog, Sentiment sentiment) {
        materialDialog.dismiss();
        this.startTask.fileNameView.requestFocusName();
    }
}
