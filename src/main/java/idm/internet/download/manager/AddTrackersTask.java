/*
 * Runs as a dialog-backed background task that merges tracker URLs into a pending torrent and then
 * hands that download to the download service. Each constructor fills exactly one of prepareTask
 * and prepare, and target() and activity() test prepareTask for null, so every later step reads
 * the pending info and the activity from the same source. After the background step finishes,
 * onPostExecute shows a toast unless silent mode is on and closes the dialog it was given.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppComponent;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges trackers from info, or its defaults, into the torrent of the pending download's info
 * (held by a DownloadPrepareTask or a PrepareDownloadTask), then saves that info and starts it
 * through DownloadService.
 */
public class AddTrackersTask extends DialogAsyncTask {
    public final DownloadPrepareTask prepareTask;
    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    /**
     * Passed unchanged to saveDownload together with the pending info.
     */
    public final List list;
    public final MaterialDialog dialog;

    /**
     * Used when the pending download belongs to a DownloadPrepareTask; prepare stays null, so
     * target() and activity() read from this task.
     */
    public AddTrackersTask(DownloadPrepareTask task, Activity downloader, DownloadInfo info, List list, MaterialDialog dialog) {
        super(downloader);
        this.prepareTask = task;
        this.prepare = null;
        this.info = info;
        this.list = list;
        this.dialog = dialog;
    }

    /**
     * Used when the pending download belongs to a PrepareDownloadTask; prepareTask stays null, so
     * target() and activity() fall through to prepare.
     */
    public AddTrackersTask(PrepareDownloadTask baseDownloadTask, Activity activity, DownloadInfo info, List list, MaterialDialog dialog) {
        super(activity);
        this.prepareTask = null;
        this.prepare = baseDownloadTask;
        this.info = info;
        this.list = list;
        this.dialog = dialog;
    }

    /**
     * The pending download the trackers are merged into.
     */
    public final DownloadInfo target() {
        return prepareTask != null ? DownloadPrepareTask.getInfo(prepareTask) : PrepareDownloadTask.getInfo(prepare);
    }

    /**
     * Supplies the application context for the service start and the toast, using the same null
     * test as target().
     */
    public final Activity activity() {
        return prepareTask != null ? prepareTask.clickListener.downloader : prepare.listener.activity;
    }

    @Override
    public Void doInBackground() {
        // Starts from the pending torrent's current trackers, so they keep their order and any new
        // ones go after them.
        List<String> newList = new ArrayList<>();
        if (target().getTorrent().getUrls() != null) {
            Collections.addAll(newList, target().getTorrent().getUrls());
        }
        boolean found = false;
        // Trackers come from this.info's torrent when it is one, and a missing or empty list falls
        // back to getDefaultTrackers().
        String[] trackers = this.info.isTorrent() ? this.info.getTorrent().getUrls() : null;
        if (trackers == null || trackers.length == 0) {
            trackers = this.info.getDefaultTrackers();
        }
        if (trackers != null) {
            for (String tracker : trackers) {
                // Blank entries and the words REMOVE and ADD in any letter case are skipped, and
                // contains() drops exact duplicates; with existing [a] and incoming [a, b, add],
                // only b is appended.
                if (!DbUtils2.isBlank(tracker) && !tracker.equalsIgnoreCase("REMOVE") && !tracker.equalsIgnoreCase("ADD")) {
                    if (!newList.contains(tracker)) {
                        newList.add(tracker);
                        found = true;
                    }
                }
            }
        }
        // found is set only when at least one tracker was appended, so an unchanged list leaves
        // the torrent's URL array as it was.
        if (found) {
            target().getTorrent().setUrls(newList.toArray(new String[0]));
        }
        try {
            // A failure to drop the URL is ignored, so the save and the start still happen.
            AppComponent.getInstance().removeUrl(this.info.getUrl());
        } catch (Throwable e) {
        }
        // Saved and started whether or not anything was added. The URL removed above is
        // this.info's, while the pending info is saved.
        AppComponent.getInstance().getDownloadDatabase().saveDownload(target(), this.list);
        // The last argument is false here, while RestartDownloadTask passes true.
        DownloadService.start(activity().getApplicationContext(), target(), false);
        return null;
    }

    @Override
    public void onPostExecute(Void object) {
        // The toast names the pending download's display name, not this.info's.
        super.onPostExecute(object);
        Context applicationContext = activity().getApplicationContext();
        if (!DbUtils2.getPreferences(applicationContext).isSilentMode()) {
            DbUtils2.showToast(applicationContext, activity().getString(R.string.trackers_added_x, target().getDisplayName()));
        }
        dialog.dismiss();
    }
}
