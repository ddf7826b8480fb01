/*
 * Handles the Yes button of the delete confirmation by starting a background delete. The row's
 * item and adapter position are captured when the confirmation is opened, and the delete task
 * reads them later.
 */
package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.Sentiment;
import app.download.SelectionItem;

public class ConfirmDeleteClickListener implements AppDialog.ButtonClickListener {
    public final RowMenuItemClickListener menuListener;
    public final SelectionItem item;
    public final int position;

    public ConfirmDeleteClickListener(RowMenuItemClickListener menuListener,
                                      SelectionItem item, int position) {
        this.menuListener = menuListener;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(AppDialog dialog,
                        Sentiment which) {
        // The management activity is both the reference route and the activity that hosts the
        // task's dialog.
        new DeleteHostTask(this, menuListener.moreListener
                .adapter.management).execute();
    }
}
