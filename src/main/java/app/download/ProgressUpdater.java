/*
 * Captures a download dialog's widgets together with one progress snapshot (progress value,
 * DownloadInfo, DownloadError and timestamp). It defers a call to
 * DownloadConnectionListener.updateProgress until run, so the snapshot can be handed to whatever
 * thread or queue runs it. All fields are final and are passed to updateProgress unchanged.
 */
package app.download;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.DownloadConnectionListener;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class ProgressUpdater implements Runnable {

    /**
     * Raw List, passed through as is; its element type is not checked here.
     */
    public final List views;
    public final DownloadConnectionListener listener;
    public final MaterialDialog dialog;

    public final long timestamp;
    public final AppCompatButton negativeButton;
    public final TextView statusView;

    public final DownloadInfo info;
    public final MaterialEditText nameEditText;
    public final View secondaryView;
    public final MaterialEditText pathEditText;
    public final MaterialProgressBar progressBar;
    public final View primaryView;

    /**
     * Fixed at construction, so each new progress value needs a new instance.
     */
    public final int progress;
    public final AppCompatButton positiveButton;

    public final DownloadError error;

    public ProgressUpdater(DownloadConnectionListener listener, MaterialDialog dialog, MaterialEditText nameEditText,
                    MaterialEditText pathEditText, MaterialProgressBar progressBar, int progress,
                    DownloadInfo info, TextView statusView, DownloadError error, long timestamp,
                    AppCompatButton positiveButton, AppCompatButton negativeButton, View primaryView, View secondaryView,
                    List views) {

        this.listener = listener;
        this.dialog = dialog;
        this.nameEditText = nameEditText;
        this.pathEditText = pathEditText;
        this.progressBar = progressBar;
        this.progress = progress;
        this.info = info;
        this.statusView = statusView;
        this.error = error;
        this.timestamp = timestamp;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.views = views;
    }

    @Override
    public final void run() {
        // The arguments follow updateProgress's parameter order, which differs from the field
        // declaration order. The MaterialEditText, AppCompatButton and View pairs are positional,
        // so swapping a pair still compiles but updates the wrong widget.
        DownloadConnectionListener.updateProgress(listener, dialog, nameEditText, pathEditText, progressBar,
                progress, info, statusView, error, timestamp, positiveButton, negativeButton, primaryView,
                secondaryView,
                views);
    }
}
