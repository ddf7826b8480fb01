package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges trackers into the torrent of downloadStartTask's info, then cancels and restarts that
 * download with the updated record.
 */
public class AddTrackersTask extends DialogAsyncTask {
    public final DownloadStartTask downloadStartTask;
    public final MaterialDialog dialog;
    public final List trackerList;
    public final DownloadInfo info;

    public AddTrackersTask(DownloadStartTask downloadStartTask, Activity activity, DownloadInfo info, List trackerList, MaterialDialog dialog) {
        super(activity);
        this.downloadStartTask = downloadStartTask;
        this.info = info;
        this.trackerList = trackerList;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // Trackers from info are used only for a direct link. If there are none, the defaults of
        // info are used.
        String[] trackers = null;
        List<String> list = new ArrayList<>();

        if (DownloadStartTask.getInfo(downloadStartTask).getTorrentInfo().getTrackers() != null)
            Collections.addAll(list, DownloadStartTask.getInfo(downloadStartTask).getTorrentInfo().getTrackers());

        if (info.isDirectLink())
            trackers = info.getTorrentInfo().getTrackers();

        if (trackers == null || trackers.length == 0)
            trackers = info.getDefaultTrackers();

        boolean added = false;

        if (trackers != null) {
            for (String tracker : trackers) {
                // Blank entries, "REMOVE", "ADD" (in any case) and exact duplicates are skipped.
                // contains is case-sensitive. Example: existing [a], incoming [a, "", add, b]
                // gives [a, b].
                if (!DbUtils2.isBlank(tracker) && !tracker.equalsIgnoreCase("REMOVE") && !tracker.equalsIgnoreCase("ADD") && !list.contains(tracker)) {
                    list.add(tracker);
                    added = true;
                }
            }
        }

        // The array is written back only when something new was added.
        if (added)
            DownloadStartTask.getInfo(downloadStartTask).getTorrentInfo().setTrackers(list.toArray(new String[0]));

        try {
            DownloadTaskManager.getInstance().cancelTask(info.getId());
        } catch (Throwable throwable) {

        }

        // The update and the restart use downloadStartTask's info, while the cancel above used
        // info's id.
        DownloadTaskManager.getInstance().getDatabase().update(DownloadStartTask.getInfo(downloadStartTask),trackerList);
        DownloadService.startDownload(downloadStartTask.clickListener.activity.getApplicationContext(), DownloadStartTask.getInfo(downloadStartTask), false);

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Context applicationContext = downloadStartTask.clickListener.activity.getApplicationContext();
        // The count shown is the total after the merge, not just the newly added trackers.
        DbUtils2.showMessage(applicationContext, downloadStartTask.clickListener.activity.getString(R.string.trackers_added_x, DownloadStartTask.getInfo(downloadStartTask).getTorrentInfo().getTrackerCount()));
        dialog.dismiss();
    }




}
