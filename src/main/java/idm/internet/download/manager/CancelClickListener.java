/*
 * Closes the dialog it is attached to and moves focus back to the prompt's file name field.
 */
package idm.internet.download.manager;

import app.download.ListDialog;
import app.download.Sentiment;

public class CancelClickListener implements ListDialog.ButtonClickListener {

    public final DownloadPrepareTask prompt;

    public CancelClickListener(DownloadPrepareTask prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(ListDialog dialog, Sentiment sentiment) {
        dialog.dismiss();
        // Focus is requested after the dismiss, so the prompt's name field is ready for editing
        // again.
        prompt.fileNameView.requestFocusName();
    }
}
