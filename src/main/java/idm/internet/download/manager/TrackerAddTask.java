/*
 * Adds trackers to an existing download's torrent in the background. It collects the torrent's
 * current tracker URLs and appends each new entry taken from info: info's torrent URLs, or
 * getTrackers() when those are missing or empty. The merged array is stored through ۦۙۚ only when
 * something was added. It then stops the running task under info's tag, writes the record with the
 * given list and starts the download again. onPostExecute shows a toast when notifications are off
 * and dismisses the dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppComponent;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;

import app.download.n11;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackerAddTask extends DialogAsyncTask {

    public final DownloadStartTask startTask;
    public final DownloadInfo info;
    public final List trackers;
    public final n11 dialog;

    public TrackerAddTask(DownloadStartTask startTask, final Activity context, final DownloadInfo info, final List trackers, final n11 dialog) {
        super(context);
        this.startTask = startTask;
        this.info = info;
        this.trackers = trackers;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        boolean b = false;
        final String[] trackers = null;
        final List<String> list = new ArrayList<>();
        // getTorrent() must be non-null here. A null getUrls() just leaves the starting list
        // empty.
        if (DownloadStartTask.getInfo(startTask).getTorrent().getUrls() != null) {
            Collections.addAll(list, DownloadStartTask.getInfo(startTask).getTorrent().getUrls());
        }
        String[] array;
        // When isTorrent() is false the array stays null, so getTrackers() supplies the trackers.
        if (this.info.isTorrent()) {
            array = this.info.getTorrent().getUrls();
        }
        else {
            array = trackers;
        }
        if (array == null || array.length == 0) {
            array = this.info.getTrackers();
        }
        // Merge the new trackers into the existing torrent's list
        addTrackers: {
            if (array != null) {
                for (int length = array.length, i = 0; i < length; ++i) {
                    final String s = array[i];
                    // Skips blank entries, the words REMOVE and ADD in any case, and URLs already
                    // listed. contains is case-sensitive, so a URL that differs only in case is
                    // added again.
                    if (!DbUtils2.isBlank(s) && !s.equalsIgnoreCase("REMOVE") && !s.equalsIgnoreCase("ADD") && !list.contains(s)) {
                        list.add(s);
                        b = true;
                    }
                }
                // When no entry was new, the torrent's list is left as it is.
                if (b) {
                    DownloadStartTask.getInfo(startTask).getTorrent().ۦۙۚ((String[]) list.toArray(new String[0]));
                    break addTrackers;
                }
            }
            b = false;
        }
        try {
            AppComponent.get().deleteTask(this.info.getTag());
        } catch (Throwable t) {
        }
        // The record saved is the start task's info, not info, together with the list passed to
        // the constructor.
        AppComponent.get().getDatabase().update(DownloadStartTask.getInfo(startTask), this.trackers);
        // The download is restarted with the updated record.
        DownloadService.start(startTask.clickListener.downloader.getApplicationContext(), DownloadStartTask.getInfo(startTask), false);
        return null;
    }

    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        if (!DbUtils2.getSettings(startTask.clickListener.downloader.getApplicationContext()).isNotificationEnabled()) {
            DbUtils2.showToast(startTask.clickListener.downloader.getApplicationContext(), startTask.clickListener.downloader.getString(R.string.trackers_added_x, DownloadStartTask.getInfo(startTask).getFileName()));
        }
        this.dialog.dismiss();
    }
}
