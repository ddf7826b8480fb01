/*
 * Runs the chosen service call off the UI thread as a DialogAsyncTask and then reloads the
 * fragment's list, so the page shows the state that call left.
 */
package idm.internet.download.manager;

import app.download.DialogAsyncTask;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.MainActivity.DownloadListFragment;

/** Starts one download of the list again: from the beginning (true) or from where it stopped (false), then redraws the page. */
public class ItemActionTask extends DialogAsyncTask {
    public final DownloadListFragment fragment;
    public final MainActivity activity;
    public final boolean flag;
    public final DownloadInfo info;

    public ItemActionTask(DownloadListFragment fragment, MainActivity activity, boolean flag, DownloadInfo info) {
        super(activity);
        this.fragment = fragment;
        this.activity = activity;
        this.flag = flag;
        this.info = info;
    }

    @Override
    public Void doInBackground() {
        // true calls restartDownload with true; false calls startDownload with false. Both get the
        // application context.
        if (flag) DownloadService.restartDownload(activity.getApplicationContext(), info, true);
        else DownloadService.startDownload(activity.getApplicationContext(), info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs after super.onPostExecute, so the base class finishes its own post-execute work
        // before the list is reloaded.
        fragment.loadDownloads();
    }
}
