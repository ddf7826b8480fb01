/*
 * Adapts the add-dialog callback to the downloader. A show request is forwarded to the
 * downloader's internal dialog method, and a dismissal finishes the downloader; cancel and finish
 * do nothing.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.AddDialogCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadDialogAdapter implements AddDialogCallback {
    public final DownloadConnectListener connectListener;
    public final AtomicBoolean finishOnDismiss;
    
    public DownloadDialogAdapter(DownloadConnectListener connectListener,
                                 AtomicBoolean finishOnDismiss) {
        this.connectListener = connectListener;
        this.finishOnDismiss = finishOnDismiss;
    }
    
    @Override
    public void showAddDialog(DownloadInfo download, List<ThreadInfo> threads, String fileName, boolean showConnect) {
        // A new false AtomicBoolean is made on each call, so that flag is never shared between
        // dialogs, while finishOnDismiss is the shared instance passed in.
        connectListener.downloader.showDownloadDialogInternal(download, threads, new AtomicBoolean(false), false, fileName, true, finishOnDismiss, showConnect);
    }

    /**
     * Empty, so a cancel does not finish the downloader; only onDismiss does.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
        connectListener.downloader.finish();
    }

    @Override
    public void onFinish(boolean showAdd) {
    }
}
