/*
 * Handles the Yes button of the single-row delete confirmation by running a LoadLimitsTask that
 * deletes the limits stored for the row's domain and then reloads the list.
 */
package idm.internet.download.manager;

import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.Sentiment;

public class DeleteConfirmListener implements MaterialDialog.ButtonClickListener {
    public final RowMenuListener outer;

    public DeleteConfirmListener(RowMenuListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment which) {
        // The catch only covers creating and starting the task; a failure inside the deletion is
        // reported by LoadLimitsTask itself.
        try {
            outer.outer.outer.activity.new LoadLimitsTask(() -> {
                DownloadTaskManager.getComponent().getDatabase().deleteByDomain(outer.outer.item.getDomain());
            }).execute();
        } catch (Exception e) {
            DbUtils2.showError(outer.outer.outer.activity.getApplicationContext(), e.getMessage());
        }
    }
}
