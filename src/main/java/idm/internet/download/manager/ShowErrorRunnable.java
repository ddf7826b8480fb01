/*
 * Posted to the handler when a torrent fetch fails, this puts the still-open dialog into an error
 * state. It re-enables the name and URL fields, fills in the torrent name if none is set, hides
 * the progress bar and torrent buttons, and shows the error message. It then refreshes the action
 * views and relabels the dialog buttons. Every view and all state are reached through the
 * callback's fields.
 */
package idm.internet.download.manager;

import android.view.View;

import app.download.DownloadUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.clone.internet.download.manager.pro.R;

public class ShowErrorRunnable implements Runnable {
    public final String torrentName;
    public final String message;
    public final TorrentFetchCallback callback;

    public ShowErrorRunnable(TorrentFetchCallback callback,
                             String torrentName,
                             String message) {
        this.callback = callback;
        this.torrentName = torrentName;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // The dialog may have been closed between the fetch finishing and this running; in
            // that case nothing is touched.
            if (callback.dialog != null && callback.dialog.isShowing()) {
                callback.nameEdit.setEnabled(true);
                callback.urlEdit.setEnabled(true);
                // A name that is already set is kept, and the fetched name only fills a blank one.
                if (DownloadUtils.isBlank(callback.info.getTorrent().getName())) {
                    callback.info.getTorrent().setName(torrentName);
                }
                callback.progressBar.setVisibility(View.GONE);
                callback.errorView.setText(callback.downloader.getString(R.string.title_error) + ": " + message);
                callback.errorView.setTag("");
                callback.filesButton.setVisibility(View.GONE);
                callback.infoButton.setVisibility(View.GONE);
                callback.errorView.setVisibility(View.VISIBLE);
                // The first thread is passed when the list is non-null and non-empty; otherwise
                // null is passed.
                Downloader.updateDownloadView(callback.downloader,
                        callback.actionView, callback.optionsView, callback.info,
                        ((callback.threads != null) && (callback.threads.size() > 0)) ? (ThreadInfo) callback.threads.get(0) : null);
                // Positive is labelled connect and negative is labelled add. Any exception during
                // these updates is swallowed, which can leave the dialog partly updated.
                callback.dialog.setPositiveText(callback.downloader.getString(R.string.connect))
                        .setNegativeText(callback.downloader.getString(R.string.add));
            }
        } catch (Throwable e) {
            // ignore
        }
    }

}
