/*
 * Saves the dialog's input off the main thread, in add mode when the listener has no item and in
 * edit mode otherwise. Add mode inserts each new URL and gathers the resulting items. Edit mode
 * changes the existing item's URL and writes it back. Failures are stored in error. onPostExecute
 * then shows either the error or a success toast, and closes the dialog only on success.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.AppDialog;
import app.download.DbUtils;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.SelectionItem;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SaveHostTask extends DialogAsyncTask {

    /**
     * A raw Set of the split input lines; each entry is cast to String when read.
     */
    public final Set urls;
    public final SaveHostClickListener listener;
    public final String url;
    public final AppDialog dialog;
    public Throwable error = null;
    /**
     * Filled in doInBackground and handed to the adapter in onPostExecute, whether the save
     * succeeded or failed.
     */
    public List<SelectionItem> newItems = new ArrayList<>();

    public SaveHostTask(SaveHostClickListener listener,
                        Activity testActivity,
                        Set urls,
                        final String url, final AppDialog dialog) {
        super(testActivity);
        this.listener = listener;
        this.urls = urls;
        this.url = url;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        try {
            // Add mode: every URL not yet in the list is stored and becomes a checked item with
            // its row id and a fetched title. The items reach the adapter in onPostExecute.
            if (listener.item == null) {
                for (Object v : this.urls) {
                    String s = (String) v;
                    // Skips URLs already in the list and also empty lines, because containsUrl
                    // treats an empty URL as present.
                    if (!listener.management.adapter.containsUrl(s)) {
                        SelectionItem item = new SelectionItem(-1, s, true);
                        item.setTitle(DownloadDatabase.getInstance(listener.management.getApplicationContext()).fetchTitle(s));
                        item.setId(DownloadDatabase.getInstance(listener.management.getApplicationContext()).insertHostSource(s));
                        newItems.add(item);
                    }
                }
            } else {
                // Edit mode stores the whole trimmed input as the new URL.
                String oldUrl = listener.item.getUrl();
                listener.item.setUrl(url);
                try {
                    DownloadDatabase.getInstance(listener.management.getApplicationContext())
                            .updateHostSources(listener.item);
                } catch (Throwable t) {
                    // Puts back the previous URL so the in-memory item matches the stored row
                    // after a failed update.
                    listener.item.setUrl(oldUrl);
                    error = t;
                }
            }
        } catch (Throwable t) {
            error = t;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (error != null) {
            if (listener.item == null) {
                // Items inserted before the failure are still shown, so the list keeps up with the
                // rows already stored; the dialog stays open.
                listener.management.adapter.addAll(newItems);
            }
            DbUtils.showError(listener.management.getApplicationContext(), error.getMessage());
        } else {
            if (listener.item == null) {
                listener.management.adapter.addAll(newItems);
            } else {
                // Edit mode only refreshes the row, because the item object was changed in place.
                listener.management.adapter.notifyItemChanged(listener.position);
            }
            DbUtils.showToast(listener.management.getApplicationContext(),
                    listener.management.getString(R.string.success_action));
            dialog.dismiss();
        }
    }
}
