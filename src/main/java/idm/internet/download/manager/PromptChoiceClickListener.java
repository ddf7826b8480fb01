/*
 * Acts on the button chosen in the add-download list dialog. Action 0 hands the dialog to the
 * callback, and actions 1 and 2 run a task that adds and starts the download. Action 3 queues it
 * when names has more than four entries. Any other action closes both the list dialog and the
 * prompt's start dialog.
 */
package idm.internet.download.manager;

import app.download.BackgroundTask;
import app.download.DialogCallback;
import app.download.ListDialog;
import app.download.Sentiment;

public class PromptChoiceClickListener implements ListDialog.ButtonClickListener {

    public final String[] names;
    public final DialogCallback callback;
    public final DownloadPrepareTask prompt;

    public PromptChoiceClickListener(DownloadPrepareTask prompt, DialogCallback callback, String[] names) {
        this.prompt = prompt;
        this.callback = callback;
        this.names = names;
    }

    @Override
    public void onClick(ListDialog dialog, Sentiment sentiment) {
        if (dialog.getActionIndex() == 0)
            callback.onSelect(dialog);
        else {
            BackgroundTask backgroundTask;
            // For example, with five names action 3 makes an AddAndQueueTask, but with four names
            // it falls to the branch that only closes the dialogs.
            if (dialog.getActionIndex() == 1 || dialog.getActionIndex() == 2)
                backgroundTask = new AddAndStartTask(this, prompt.clickListener.downloader, dialog);
            // The queue choice is only offered when more than four choices are shown
            else if (names.length > 4 && dialog.getActionIndex() == 3)
                backgroundTask = new AddAndQueueTask(this, prompt.clickListener.downloader, dialog);
            else {
                dialog.dismiss();
                prompt.startDialog.dismiss();
                return;
            }
            backgroundTask.execute();
        }
    }
}
