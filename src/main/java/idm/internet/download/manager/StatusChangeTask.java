/*
 * Pauses or resumes one download off the main thread, then refreshes the list that shows it.
 * doInBackground hands the DownloadInfo to DownloadService, calling resume when flag is true and
 * pause otherwise. onPostExecute then has the fragment reload its downloads, so the reload comes
 * only after the service call has returned. The fields are set once in the constructor and only
 * read afterwards.
 */
package idm.internet.download.manager;

import app.download.DialogAsyncTask;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.MainActivity.DownloadListFragment;

/** Pauses (false) or resumes (true) one download of the list, then redraws the page. */
public class StatusChangeTask extends DialogAsyncTask {
    public final DownloadListFragment fragment;
    public final MainActivity activity;
    public final boolean flag;
    public final DownloadInfo info;

    public StatusChangeTask(DownloadListFragment fragment, MainActivity activity, boolean flag, DownloadInfo info) {
        super(activity);
        this.fragment = fragment;
        this.activity = activity;
        this.flag = flag;
        this.info = info;
    }

    @Override
    public Void doInBackground() {
        if (flag) DownloadService.resumeDownload(activity.getApplicationContext(), info);
        else DownloadService.pauseDownload(activity.getApplicationContext(), info);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        fragment.loadDownloads();
    }
}
