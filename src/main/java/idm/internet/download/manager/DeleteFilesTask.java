/*
 * Calls DownloadService.deleteFiles for the listener's download off the UI thread, then refreshes
 * the download list and reports any failure. Any Throwable from the delete is caught and kept as
 * text, so onPostExecute still refreshes the list whether or not the delete succeeded.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.MainActivity.DownloadListFragment;
import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;

public class DeleteFilesTask extends DialogAsyncTask {
    private final DeleteFilesClickListener clickListener;
    private String errorMessage;

    public DeleteFilesTask(DeleteFilesClickListener clickListener, Activity activity) {
        super(activity);
        this.clickListener = clickListener;
    }

    @Override
    public Void doInBackground() {
        try {
            DownloadService.deleteFiles(clickListener.viewHolder.adapter.fragment.getActivity(), clickListener.download, false, false);
        } catch (Throwable e) {
            // A bare exception such as an IOException with no message is reported by its toString,
            // which starts with the class name, so the error text is never blank.
            errorMessage = DbUtils2.isEmptyString(e.getMessage()) ? e.toString() : e.getMessage();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        DownloadListFragment.refreshList(clickListener.viewHolder.adapter.fragment, false, true);
        super.onPostExecute(unused);
        // errorMessage stays unset when deleteFiles returns normally, so no error is shown then;
        // otherwise the error appears after the list refresh.
        if (!DbUtils2.isEmptyString(errorMessage)) {
            DbUtils2.showError(clickListener.viewHolder.adapter.fragment.getActivity(), errorMessage);
        }
    }
}
