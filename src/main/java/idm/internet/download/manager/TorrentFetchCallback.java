/*
 * Subclass of the library's torrent fetch callback that holds the add dialog, its views, the
 * DownloadInfo, the thread list and a Handler. When a fetch reports back, it marks the URI as not
 * secure. It then posts either a success runnable or an error runnable to the handler, and those
 * runnables read and update these fields. The fields are final and shared with both runnables.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.download.MaterialDialog;
import app.download.TorrentFetchCallback.Result;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class TorrentFetchCallback extends app.download.TorrentFetchCallback {
    public final Handler handler;
    public final DownloadInfo info;
    /**
     * Raw list; the success runnable clears it, and both runnables pass its first element, if any,
     * to updateDownloadView.
     */
    public final List threads;
    public final MaterialDialog dialog;
    public final View actionView;
    public final View optionsView;
    public final MaterialEditText nameEdit;
    public final MaterialEditText urlEdit;
    public final Downloader downloader;
    public final AppCompatButton filesButton;
    public final AppCompatButton infoButton;
    public final TextView errorView;
    public final MaterialProgressBar progressBar;
    public final FileNameView fileNameView;
    public final TextView sizeView;

    /**
     * The constructor's parameter order differs from the field order, so callers must match this
     * signature rather than the field list.
     */
    public TorrentFetchCallback(Downloader downloader,
                                DownloadInfo info,
                                Handler handler,
                                MaterialDialog dialog,
                                MaterialEditText nameEdit,
                                MaterialEditText urlEdit,
                                List threads,
                                AppCompatButton filesButton,
                                AppCompatButton infoButton,
                                TextView sizeView,
                                MaterialProgressBar progressBar,
                                TextView errorView,
                                FileNameView fileNameView,
                                View actionView,
                                View optionsView) {
        this.downloader = downloader;
        this.info = info;
        this.handler = handler;
        this.dialog = dialog;
        this.nameEdit = nameEdit;
        this.urlEdit = urlEdit;
        this.threads = threads;
        this.filesButton = filesButton;
        this.infoButton = infoButton;
        this.sizeView = sizeView;
        this.progressBar = progressBar;
        this.errorView = errorView;
        this.fileNameView = fileNameView;
        this.actionView = actionView;
        this.optionsView = optionsView;
    }

    @Override
    public void onTorrentFetched(
        String savePath,
        String torrentName,
        TorrentInfo torrentInfo,
        String fileName,
        long size,
        String[] selectedFiles,
        Result result,
        String message) {
        // This is set before the branch, so it applies to both success and failure.
        info.setSecureUri(false);
        // dialog views are updated on the handler's thread
        if (result == Result.SUCCESS) {
            handler.post(new ShowTorrentInfoRunnable(this, savePath, selectedFiles, torrentName, size, torrentInfo, fileName));
        } else {
            handler.post(new ShowErrorRunnable(this, torrentName, message));
        }
    }
}
