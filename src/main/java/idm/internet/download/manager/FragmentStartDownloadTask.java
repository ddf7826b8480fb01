/*
 * Starts one download from the download list off the UI thread. When replace is set, the download
 * is marked to start on its own and saved through DbUtils2.updateInfo. Its task is then taken out
 * of DownloadTaskManager before DownloadService.startDownload is called with the fragment's
 * activity. The success callback is empty.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.MainActivity.DownloadListFragment;
import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.TaskHost;

public class FragmentStartDownloadTask extends BackgroundTask3<Void> {
    private final DownloadListFragment fragment;
    private final boolean replace;
    private final DownloadInfo download;

    public FragmentStartDownloadTask(DownloadListFragment fragment,
                      TaskHost taskHost,
                      boolean replace,
                      DownloadInfo download) {
        super(taskHost);
        this.fragment = fragment;
        this.replace = replace;
        this.download = download;
    }

    @Override
    public void onSuccess2(Void result) {

    }

    @Override
    public Void doInBackground() {
        if (replace) {
            download.setAutoStart(true, replace);
            DbUtils2.updateInfo(fragment.getActivity(), download, true);
            // Any error from the removal is swallowed, so the start below still goes ahead.
            try {
                DownloadTaskManager.getInstance().removeTask(download.getTag());
            } catch (Throwable e) {
                //ignore
            }
        }
        // This is reached with or without replace.
        DownloadService.startDownload(fragment.getActivity(), download, false);
        return null;
    }
}
