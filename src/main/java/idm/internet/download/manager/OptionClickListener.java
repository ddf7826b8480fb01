/*
 * Picks a background task from the dialog's action index when a button is clicked. Index 0 runs
 * StartOptionTask and index 1 runs QueueOptionTask, each given this listener, the prompt's
 * downloader activity and the dialog.
 */
package idm.internet.download.manager;

import app.download.BackgroundTask;
import app.download.ListDialog;
import app.download.Sentiment;

public class OptionClickListener implements ListDialog.ButtonClickListener {

    public final DownloadPrepareTask prompt;

    public OptionClickListener(DownloadPrepareTask prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(ListDialog dialog, Sentiment sentiment) {
        BackgroundTask backgroundTask;
        // Any other index, such as 2, runs no task and closes both the option dialog and the
        // prompt's start dialog right away.
        if (dialog.getActionIndex() == 0)
            backgroundTask = new StartOptionTask(this, prompt.clickListener.downloader, dialog);
        else if (dialog.getActionIndex() == 1)
            backgroundTask = new QueueOptionTask(this, prompt.clickListener.downloader, dialog);
        else {
            dialog.dismiss();
            prompt.startDialog.dismiss();
            return;
        }
        // Only the two task branches reach this line, because the else branch returns before it.
        backgroundTask.execute();
    }
}
