/*
 * Merges the trackers of a newly requested torrent into an existing torrent download and restarts
 * that existing download. The work step builds a combined tracker list and writes it back only if
 * something was added. It then removes the task under the new info's task id, saves the existing
 * info and starts it with false. The completion step shows a trackers-added toast, closes the main
 * dialog and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TrackersDownloadTask extends DialogAsyncTask {
    final PrepareDownloadTask existingListener;
    final MaterialDialog mainDialog;
    final DownloadInfo downloadInfo;

    public TrackersDownloadTask(PrepareDownloadTask existingListener, Activity a, DownloadInfo downloadInfo, MaterialDialog mainDialog) {
        super(a);
        this.existingListener = existingListener;
        this.downloadInfo = downloadInfo;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() {
        // Starts from the existing torrent's trackers in their stored order; a null array leaves
        // the list empty.
        List<String> torrTrackers = new ArrayList<>();
        if (existingListener.existingTorrentDownloadInfo.getTorrent().getTrackerUrls() != null) {
            Collections.addAll(torrTrackers, existingListener.existingTorrentDownloadInfo.getTorrent().getTrackerUrls());
        }
        String[] np = null;
        // New trackers come from the new info's torrent when it is a torrent; a null or empty
        // result falls back to getDefaultTrackers, which may itself be null.
        if (downloadInfo.isTorrent()) {
            np = this.downloadInfo.getTorrent().getTrackerUrls();
        }
        if (np == null || np.length == 0) {
            np = this.downloadInfo.getDefaultTrackers();
        }
        boolean updatedTrackers = false;
        if (np != null) {
            for (String st : np) {
                // Blank entries and the words REMOVE and ADD in any letter case are skipped, and
                // an entry is added only if the list lacks it by exact, case-sensitive match.
                // Example: existing a, b with new b, ADD, c and a blank gives a, b, c, with
                // updatedTrackers true.
                if (!DbUtils2.isBlank(st) && !st.equalsIgnoreCase("REMOVE") && !st.equalsIgnoreCase("ADD") && !torrTrackers.contains(st)) {
                    torrTrackers.add(st);
                    updatedTrackers = true;
                }
            }
        }
        // If every new tracker was already present, the torrent's array is left untouched.
        if (updatedTrackers) {
            existingListener.existingTorrentDownloadInfo.getTorrent().setTrackerUrls(torrTrackers.toArray(new String[0]));
        }

        try {
            // The task removed is the new info's, while the save and start below use the existing
            // info.
            DownloadTaskManager.getInstance().removeTask(downloadInfo.getTaskId());
        } catch (Throwable ignored) {
        }

        DownloadTaskManager.getInstance().getDao().save(existingListener.existingTorrentDownloadInfo);

        DownloadService.startDownload(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.existingTorrentDownloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.trackers_added_x, existingListener.existingTorrentDownloadInfo.getFileName()));
        }
        mainDialog.dismiss();
        if (DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(existingListener.clickListener.downloadListener.mLightningView);
        }
    }
}
