/*
 * Merges tracker URLs from a newly requested download into an existing torrent download instead of
 * adding a second entry. As background work it builds a list from the existing trackers, adds new
 * non-marker candidates and writes the list back only if something was added. It then removes any
 * task under the new download's tag, saves the existing record and broadcasts it. Afterwards it
 * may show a toast naming the existing file, closes the main dialog and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppDialog;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;

class IDMDownloadListener$11$2$1
extends DialogAsyncTask {
    /**
     * Holds existingTorrentDownloadInfo, the record that receives the trackers, and reaches the
     * listener through outer.
     */
    final IDMDownloadListener$11$2 this$2;
    final DownloadInfo val$downloadInfo;
    final AppDialog val$mainDialog;

    public IDMDownloadListener$11$2$1(IDMDownloadListener$11$2 outer, Activity activity, DownloadInfo downloadInfo, AppDialog materialDialog) {
        super(activity);
        this.this$2 = outer;
        this.val$downloadInfo = downloadInfo;
        this.val$mainDialog = materialDialog;
    }

    @Override
    public Void doInBackground() {
        String tracker;
        boolean added = false;
        // The existing trackers go in first, so their order is kept and the contains check below
        // can spot duplicates; that check is case-sensitive.
        ArrayList<String> trackerList = new ArrayList<String>();
        if (this.this$2.existingTorrentDownloadInfo.getTorrent().getTrackerUrls() != null) {
            Collections.addAll(trackerList, this.this$2.existingTorrentDownloadInfo.getTorrent().getTrackerUrls());
        }
        String[] torrentTrackers = null;
        if (this.val$downloadInfo.isTorrent()) {
            torrentTrackers = this.val$downloadInfo.getTorrent().getTrackerUrls();
        }
        // Candidates come from the new download's torrent trackers when isTorrent() is true and that
        // array is non-empty, otherwise from getTrackers(). Either source may be null.
        String[] candidates = torrentTrackers == null || torrentTrackers.length == 0 ? this.val$downloadInfo.getTrackers() : torrentTrackers;
        boolean addedSoFar = false;
        if (candidates != null) {
            int count = candidates.length;
            int index = 0;
            // addedSoFar carries the flag between passes, and the break copies it into added so
            // the result holds when the loop ends. Example: existing [a, b] and candidates [b,
            // ADD, c, ""] give [a, b, c] with added true.
            do {
                added = addedSoFar;
                if (index >= count) break;
                tracker = candidates[index];
                added = addedSoFar;
                // Skip blank entries, REMOVE/ADD markers and trackers already present
                if (!(DbUtils2.isEmpty(tracker) || tracker.equalsIgnoreCase("REMOVE") || tracker.equalsIgnoreCase("ADD") || trackerList.contains(tracker))) {
                    trackerList.add(tracker);
                    added = true;
                }
                ++index;
                addedSoFar = added;
            } while (true);
        }
        // When nothing new was found, the torrent keeps its original tracker array untouched.
        if (added) {
            this.this$2.existingTorrentDownloadInfo.getTorrent().setTrackerUrls((String[])trackerList.toArray(new String[0]));
        }
        try {
            // The task removed is the new download's tag, not the existing one; failures are
            // ignored so the save still runs.
            DownloadTaskManager.getInstance().removeTask(this.val$downloadInfo.getTag());
        }
        catch (Throwable throwable) {}
        // Only the existing record is saved, so the new download itself is never stored here.
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.this$2.existingTorrentDownloadInfo);
        this.this$2.outer.listener.sendBroadCast(this.this$2.existingTorrentDownloadInfo);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.outer.listener.mLightningView.getAppActivity(), this.this$2.outer.listener.mLightningView.getAppActivity().getString(R.string.trackers_added_x, this.this$2.existingTorrentDownloadInfo.getFileName()));
        }
        // This task holds only the main dialog, so no other dialog is dismissed.
        this.val$mainDialog.dismiss();
        if (DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.outer.listener.mLightningView);
        }
    }
}
