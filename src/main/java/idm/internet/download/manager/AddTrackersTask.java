package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import common.AppComponent;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges trackers from info, or its defaults, into the torrent of prepareTask's info, then saves
 * that info and starts it through DownloadService.
 */
public class AddTrackersTask extends DialogAsyncTask {
    public final DownloadPrepareTask prepareTask;
    public final DownloadInfo info;
    public final List list;
    public final MaterialDialog dialog;

    public AddTrackersTask(DownloadPrepareTask task, Activity downloader, DownloadInfo info, List list, MaterialDialog dialog) {
        super(downloader);
        this.prepareTask = task;
        this.info = info;
        this.list = list;
        this.dialog = dialog;
    }


    @Override
    public Void doInBackground() {
        // Starts from the existing trackers so their order is kept and new ones are appended.
        List<String> newList = new ArrayList<>();
        if (DownloadPrepareTask.getInfo(prepareTask).getTorrent().getTrackers() != null) {
            Collections.addAll(newList, DownloadPrepareTask.getInfo(prepareTask).getTorrent().getTrackers());
        }
        boolean found = false;
        // Uses info's torrent trackers. If info is not a torrent or has none, the defaults are
        // used.
        String[] trackers = this.info.isTorrent() ? this.info.getTorrent().getTrackers() : null;
        if (trackers == null || trackers.length == 0) {
            trackers = this.info.getDefaultTrackers();
        }
        if (trackers != null) {
            for (String tracker : trackers) {
                if (!DbUtils2.isBlank(tracker) && !tracker.equalsIgnoreCase("REMOVE") && !tracker.equalsIgnoreCase("ADD")) {
                    if (!newList.contains(tracker)) {
                        newList.add(tracker);
                        found = true;
                    }
                }
            }
        }
        // The list is replaced only when something new was added, for example [a, b] plus [b, c]
        // gives [a, b, c].
        if (found) {
            DownloadPrepareTask.getInfo(prepareTask).getTorrent().setTrackers(newList.toArray(new String[0]));
        }
        try {
            AppComponent.getInstance().removeUrl(this.info.getUrl());
        } catch (Throwable e) {
        }
        // Saved and started whether or not anything was added. The URL removed above is
        // this.info's, while prepareTask's info is saved.
        AppComponent.getInstance().getDownloadDatabase().saveDownload(DownloadPrepareTask.getInfo(prepareTask), this.list);
        DownloadService.start(prepareTask.clickListener.downloader.getApplicationContext(), DownloadPrepareTask.getInfo(prepareTask), false);
        return null;
    }

    @Override
    public void onPostExecute(Void object) {
        super.onPostExecute(object);
        if (!DbUtils2.getPreferences(prepareTask.clickListener.downloader.getApplicationContext()).isSilentMode()) {
            DbUtils2.showToast(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.clickListener.downloader.getString(R.string.trackers_added_x, DownloadPrepareTask.getInfo(prepareTask).getDisplayName()));
        }
        dialog.dismiss();
    }
}
