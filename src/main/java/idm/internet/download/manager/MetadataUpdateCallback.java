/*
 * Receives the result of a torrent metadata fetch and applies it to an open add-download dialog.
 * onTorrentFetched marks the download as not using a secure URI. It then posts either
 * onMetadataReady or onMetadataError to the UI thread, together with the views and state captured
 * at construction. The ready path fills DownloadInfo from the result, empties the shared threads
 * list, shows file and size details and offers start and add buttons. The error path re-enables
 * input, shows the error text and offers connect and add. The static update lets other code
 * trigger the error path directly.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.TorrentFetchCallback;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MetadataUpdateCallback extends TorrentFetchCallback {

    private final MainActivity mainActivity;
    private final MaterialDialog dialog;
    private final MaterialEditText nameEdit;
    private final MaterialEditText pathEdit;
    private final MaterialProgressBar progressBar;
    private final TextView sizeView;
    private final AppCompatButton filesButton;
    private final TextView statusView;
    private final AppCompatButton trackersButton;
    private final FileNameView fileNameView;
    private final View firstView;
    private final View secondView;
    private final DownloadInfo downloadInfo;
    /**
     * A shared, mutable raw list; both handlers read element 0 as a ThreadInfo when it is present,
     * so it must hold only ThreadInfo objects.
     */
    private final List threads;
    /**
     * Used only as the second argument to setAutoStart on success; DownloadInfo's own resumable
     * flag is set to true regardless.
     */
    private final boolean resumable;

    public MetadataUpdateCallback(MainActivity mainActivity,
                                  DownloadInfo downloadInfo,
                                  MaterialDialog dialog,
                                  boolean resumable,
                                  MaterialEditText nameEdit,
                                  MaterialEditText pathEdit,
                                  List threads,
                                  AppCompatButton filesButton,
                                  AppCompatButton trackersButton,
                                  TextView sizeView,
                                  MaterialProgressBar progressBar,
                                  TextView statusView,
                                  FileNameView fileNameView,
                                  View firstView,
                                  View secondView) {
        this.mainActivity = mainActivity;
        this.downloadInfo = downloadInfo;
        this.dialog = dialog;
        this.resumable = resumable;
        this.nameEdit = nameEdit;
        this.pathEdit = pathEdit;
        this.threads = threads;
        this.filesButton = filesButton;
        this.trackersButton = trackersButton;
        this.sizeView = sizeView;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.fileNameView = fileNameView;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    /**
     * Runs on the UI thread and does nothing if the dialog is null or no longer showing, so a
     * result that arrives after the dialog closed is dropped; fileNameText receives the saveDir
     * from onTorrentFetched.
     */
    private void onMetadataReady(MaterialDialog dialog,
                                 DownloadInfo downloadInfo,
                                 boolean resumable,
                                 MaterialEditText nameEdit,
                                 MaterialEditText pathEdit,
                                 String fileName,
                                 String[] selectedFiles,
                                 String torrentName,
                                 long size,
                                 List threads,
                                 TorrentInfo ti,
                                 AppCompatButton filesButton,
                                 AppCompatButton trackersButton,
                                 TextView sizeView,
                                 MaterialProgressBar progressBar,
                                 TextView statusView,
                                 FileNameView fileNameView,
                                 String fileNameText,
                                 View firstView,
                                 View secondView) {
        // Any exception ends the update at that step and is swallowed, so later view changes are
        // skipped.
        try {
            if (dialog == null || !dialog.isShowing()) return;
            downloadInfo.setAutoStart(true, resumable);
            nameEdit.setEnabled(true);
            pathEdit.setEnabled(true);
            // fileName is stored both as the download URL and as the name field text.
            downloadInfo.setUrl(fileName);
            nameEdit.setTextProgrammatically(fileName);
            downloadInfo.setTrackers(selectedFiles);
            // The torrent name is applied with setHash only when DbUtils2.isNullOrEmpty is true
            // for ۦۗۡ(), so an existing value is kept.
            if (DbUtils2.isNullOrEmpty(downloadInfo.getTorrent().ۦۗۡ())) {
                downloadInfo.getTorrent().setHash(torrentName);
            }
            // These three flags mark the download as fetched, resumable and range-capable,
            // whatever resumable was passed in.
            downloadInfo.setFetched(true);
            downloadInfo.setResumable(true);
            // A size of zero or less leaves the stored length unchanged; for example, size -1
            // keeps the old length, which the else branch below then displays.
            if (size > 0) {
                downloadInfo.setLength(size);
            }
            downloadInfo.setRangeSupported(true);
            threads.clear();
            // A null or invalid TorrentInfo takes the plain-size branch, which hides the files and
            // trackers buttons.
            if (ti != null && ti.isValid()) {
                filesButton.setVisibility(View.VISIBLE);
                trackersButton.setVisibility(View.VISIBLE);
                // The numerator and denominator use the same values, so 3 files totalling S read
                // as 3/3 files and S/S size.
                sizeView.setText(Html.fromHtml(mainActivity.getString(R.string.files) + ": <b>" + ti.numFiles() + "/"
                        + ti.numFiles() + "</b><br />"
                        + mainActivity.getString(R.string.size_1) + ": <b>" + DbUtils2.formatSize(false, ti.totalSize(), 1)
                        + "/" + DbUtils2.formatSize(false, ti.totalSize(), 1) + "</b>"));
                downloadInfo.getTorrent().ۦۙۢ(ti);
                downloadInfo.getTorrent().ۦۚۜ(ti.trackers());
            } else {
                filesButton.setVisibility(View.GONE);
                trackersButton.setVisibility(View.GONE);
                // A length above zero shows the formatted size plus the exact byte count: 1048576
                // gives formatBytes(1048576), then the n_bytes string filled with 1048576;
                // otherwise it shows the unknown string.
                sizeView.setText(downloadInfo.getLength() > 0 ? (mainActivity.getString(R.string.size_1) + ": "
                        + DbUtils2.formatBytes(false, downloadInfo.getLength()) + " ("
                        + mainActivity.getString(R.string.n_bytes, "" + downloadInfo.getLength()) + ")")
                        : mainActivity.getString(R.string.size_1) + ": " + mainActivity.getString(R.string.unknown));
            }
            // Hides the progress bar, then clears the status text and tag and hides the status
            // view, so no earlier message or tag remains.
            progressBar.setVisibility(View.GONE);
            statusView.setText("");
            statusView.setTag("");
            statusView.setVisibility(View.GONE);
            fileNameView.setEnabled(false);
            fileNameView.setFileName(fileNameText);
            // threads was emptied above, so this passes null unless the list was refilled in
            // between.
            MainActivity.updateDownloadViews(mainActivity, firstView, secondView, downloadInfo,
                    threads.size() > 0 ? (ThreadInfo) threads.get(0) : null);
            // Once metadata is known, the buttons switch to start and add.
            dialog.setPositiveButton(mainActivity.getString(R.string.start))
                    .setNegativeButton(mainActivity.getString(R.string.add));
        } catch (Throwable ignored) {}
    }

    /**
     * On the error path, DownloadInfo's fetched, length and range fields are left untouched: only
     * the hash is set, and only when missing. threads may be null here, and the handler guards
     * against that.
     */
    private void onMetadataError(MaterialDialog dialog,
                                 MaterialEditText nameEdit,
                                 MaterialEditText pathEdit,
                                 DownloadInfo downloadInfo,
                                 String torrentName,
                                 MaterialProgressBar progressBar,
                                 TextView statusView,
                                 String status,
                                 AppCompatButton filesButton,
                                 AppCompatButton trackersButton,
                                 View firstView,
                                 View secondView,
                                 List threads) {
        try {
            if (dialog == null || !dialog.isShowing()) return;
            nameEdit.setEnabled(true);
            pathEdit.setEnabled(true);
            if (DbUtils2.isNullOrEmpty(downloadInfo.getTorrent().ۦۗۡ())) {
                downloadInfo.getTorrent().setHash(torrentName);
            }
            progressBar.setVisibility(View.GONE);
            // The error text is the title_error string, a colon and the status; for a status of
            // timeout, the view shows that prefix followed by timeout.
            statusView.setText(mainActivity.getString(R.string.title_error) + ": " + status);
            statusView.setTag("");
            filesButton.setVisibility(View.GONE);
            trackersButton.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            MainActivity.updateDownloadViews(mainActivity, firstView, secondView, downloadInfo,
                    (threads != null && threads.size() > 0) ? (ThreadInfo) threads.get(0) : null);
            // The positive button reads connect instead of start, because no metadata was
            // obtained.
            dialog.setPositiveButton(mainActivity.getString(R.string.connect))
                    .setNegativeButton(mainActivity.getString(R.string.add));
        } catch (Throwable ignored) {}
    }

    @Override
    public void onTorrentFetched(String fileName,
                                 String torrentName,
                                 TorrentInfo ti,
                                 String saveDir,
                                 long size,
                                 String[] selectedFiles,
                                 Result result,
                                 String status) {
        // This runs before the result check, so it applies to both success and failure, and it
        // runs on the calling thread rather than in the posted UI work.
        downloadInfo.setSecureUri(false);
        // Any result other than SUCCESS goes to the error path.
        if (result == Result.SUCCESS) {
            // Work is posted with runOnUiThread because it touches views; it is skipped when it
            // runs if the dialog has closed by then.
            mainActivity.runOnUiThread(() -> onMetadataReady(
                    dialog,
                    downloadInfo,
                    resumable,
                    nameEdit,
                    pathEdit,
                    fileName,
                    selectedFiles,
                    torrentName,
                    size,
                    threads,
                    ti,
                    filesButton,
                    trackersButton,
                    sizeView,
                    progressBar,
                    statusView,
                    fileNameView,
                    saveDir,
                    firstView,
                    secondView));
        } else {
            mainActivity.runOnUiThread(() -> onMetadataError(
                    dialog,
                    nameEdit,
                    pathEdit,
                    downloadInfo,
                    torrentName,
                    progressBar,
                    statusView,
                    status,
                    filesButton,
                    trackersButton,
                    firstView,
                    secondView,
                    threads));
        }
    }

    /** Lets DialogUpdateTask show a failed metadata fetch in the dialog (onMetadataError). */
    public static void update(MetadataUpdateCallback callback, MaterialDialog dialog, MaterialEditText nameEdit,
                              MaterialEditText pathEdit, DownloadInfo downloadInfo, String torrentName,
                              MaterialProgressBar progressBar, TextView statusView, String status,
                              AppCompatButton filesButton, AppCompatButton trackersButton, View firstView,
                              View secondView, List threads) {
        // Calls the private error handler on the current thread, so callers must already be on the
        // UI thread; only mainActivity comes from callback, and every view and the DownloadInfo
        // come from the arguments.
        callback.onMetadataError(dialog, nameEdit, pathEdit, downloadInfo, torrentName, progressBar, statusView, status,
                filesButton, trackersButton, firstView, secondView, threads);
    }
}
