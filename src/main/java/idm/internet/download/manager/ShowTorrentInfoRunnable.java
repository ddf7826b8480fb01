/*
 * Posted to the handler when a torrent fetch succeeds, this copies the fetched data into the
 * dialog's DownloadInfo and updates its views. It marks the download as fetched, resumable and
 * range-supported. It stores the save path and selected files, and empties the thread list. When
 * the torrent info is valid, it shows the file and size summary and the files and info buttons.
 * Otherwise it hides those buttons and shows the length held in the info. All state comes from the
 * callback's fields.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.view.View;

import app.download.DownloadUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.TorrentInfo;

import idm.clone.internet.download.manager.pro.R;

public class ShowTorrentInfoRunnable implements Runnable {
    public final String savePath;
    public final String[] selectedFiles;
    public final String torrentName;
    public final long size;
    public final TorrentInfo torrentInfo;
    public final String fileName;
    public final TorrentFetchCallback callback;

    public ShowTorrentInfoRunnable(TorrentFetchCallback callback,
                                   String savePath,
                                   String[] selectedFiles,
                                   String torrentName,
                                   long size,
                                   TorrentInfo torrentInfo,
                                   String fileName) {
        this.callback = callback;
        this.savePath = savePath;
        this.selectedFiles = selectedFiles;
        this.torrentName = torrentName;
        this.size = size;
        this.torrentInfo = torrentInfo;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try {
            // Skips everything when the dialog is gone, so a late result cannot touch a closed
            // dialog.
            if (callback.dialog != null && callback.dialog.isShowing()) {
                callback.info.setAutoStart(true, false);
                callback.nameEdit.setEnabled(true);
                callback.urlEdit.setEnabled(true);
                // The save path is stored as the URL and also shown in the name field.
                callback.info.setUrl(savePath);
                callback.nameEdit.setTextProgrammatically(savePath);
                // The selected files array is what goes into the info's trackers.
                callback.info.setTrackers(selectedFiles);
                // A torrent name that is already set is kept; the fetched name only fills a blank
                // one.
                if (DownloadUtils.isBlank(callback.info.getTorrent().getName())) {
                    callback.info.getTorrent().setName(torrentName);
                }
                callback.info.setFetched(true);
                callback.info.setResumable(true);
                // A size of zero or less leaves the existing length in place.
                if (size > 0) {
                    callback.info.setLength(size);
                }
                callback.info.setRangeSupported(true);
                // Because the list is emptied here, the updateDownloadView call below always
                // receives null as its thread.
                callback.threads.clear();
                if (torrentInfo != null && torrentInfo.isValid()) {
                    callback.filesButton.setVisibility(View.VISIBLE);
                    callback.infoButton.setVisibility(View.VISIBLE);
                    // Both sides of each pair use the same value, so a torrent with 3 files shows
                    // "3/3", and its total size is shown as the same formatted value twice.
                    callback.sizeView.setText(Html.fromHtml(callback.downloader.getString(R.string.files) + ": <b>" + torrentInfo.numFiles() + "/" + torrentInfo.numFiles() + "</b><br />" + callback.downloader.getString(R.string.size_1) + ": <b>" + DownloadUtils.formatSize(false, torrentInfo.totalSize(), 1) + "/" + DownloadUtils.formatSize(false, torrentInfo.totalSize(), 1) + "</b>"));
                    callback.info.getTorrent().setTorrentInfo(torrentInfo);
                    callback.info.getTorrent().setTrackerEntries(torrentInfo.trackers());
                } else {
                    callback.filesButton.setVisibility(View.GONE);
                    callback.infoButton.setVisibility(View.GONE);
                    // Example: a length of 2048 shows the formatted size followed by the n_bytes
                    // string built from "2048". A length of zero or less shows the unknown string
                    // instead.
                    if (callback.info.getLength() > 0) {
                        callback.sizeView.setText(callback.downloader.getString(R.string.size_1) + ": " + DownloadUtils.formatFileSize(false, callback.info.getLength()) + " (" + callback.downloader.getString(R.string.n_bytes, "" + callback.info.getLength()) + ")");
                    } else {
                        callback.sizeView.setText(callback.downloader.getString(R.string.size_1) + ": " + callback.downloader.getString(R.string.unknown));
                    }
                }
                callback.progressBar.setVisibility(View.GONE);
                callback.errorView.setText("");
                callback.errorView.setTag("");
                callback.errorView.setVisibility(View.GONE);
                // The file name view is disabled before the fetched name is set, so it shows the
                // name without being editable.
                callback.fileNameView.setEnabled(false);
                callback.fileNameView.setFileName(fileName);
                Downloader.updateDownloadView(callback.downloader,
                        callback.actionView, callback.optionsView, callback.info,
                        ((callback.threads != null) && (callback.threads.size() > 0)) ? (ThreadInfo) callback.threads.get(0) : null);
                // Positive is labelled start and negative add; any exception above is swallowed,
                // leaving the dialog as far as it got.
                callback.dialog.setPositiveText(callback.downloader.getString(R.string.start))
                        .setNegativeText(callback.downloader.getString(R.string.add));
            }
        } catch (Throwable e) {
            // ignore
        }
    }

}
