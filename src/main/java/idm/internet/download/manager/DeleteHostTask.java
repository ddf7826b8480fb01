/*
 * Deletes one hosts source from the database off the main thread, then updates the list once the
 * task completes. doInBackground stores any failure in error instead of throwing, and
 * onPostExecute reads it. On failure it shows the message and leaves the list as it is. On success
 * it shows a toast, removes the row at the position captured when the delete was confirmed, and
 * shows or hides the empty-state view.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.view.View;

import app.download.DbUtils;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;

import idm.clone.internet.download.manager.pro.R;

public class DeleteHostTask extends DialogAsyncTask {
    public final ConfirmDeleteClickListener listener;
    /**
     * Set only by doInBackground and read in onPostExecute; null there means the delete succeeded.
     */
    public Throwable error = null;

    public DeleteHostTask(ConfirmDeleteClickListener listener,
                          Activity testActivity) {
        super(testActivity);
        this.listener = listener;
    }

    @Override
    public Void doInBackground() {
        try {
            DownloadDatabase.getInstance(listener.menuListener.moreListener
                            .adapter.management.getApplicationContext())
                    .deleteHostSource(listener.item);
        } catch (Throwable t) {
            error = t;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (error != null) {
            DbUtils.showError(listener.menuListener.moreListener.adapter.management.getApplicationContext(), error.getMessage());
        } else {
            DbUtils.showToast(listener.menuListener.moreListener.adapter.management.getApplicationContext(),
                    listener.menuListener.moreListener.adapter.management.getString(R.string.success_action));
            // The removal and the notify call use the same stored index, so the list and the view
            // change together.
            listener.menuListener.moreListener.adapter.items.remove(listener.position);
            listener.menuListener.moreListener.adapter.management.adapter.notifyItemRemoved(listener.position);
            // Once the last row is gone, the empty-state view replaces the list.
            if (listener.menuListener.moreListener.adapter.management.adapter.getItemCount() == 0) {
                listener.menuListener.moreListener.adapter.management
                        .noRecordsView.setVisibility(View.VISIBLE);
            } else {
                listener.menuListener.moreListener.adapter.management
                        .noRecordsView.setVisibility(View.GONE);
            }
        }
    }
}
