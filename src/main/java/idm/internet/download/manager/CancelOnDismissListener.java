/*
 * Cancels running work and cleans up when the dialog it listens to is dismissed. Up to three tasks
 * (background, torrent-resolve and fetch) are held in atomic references shared with whoever
 * creates the listener, so a task stored there after construction is still cancelled at dismiss
 * time. After cancelling, it stops the executor, clears the downloader's pending task and, only if
 * the shared flag is set, finishes the downloader.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import app.download.BackgroundTask2;
import app.download.FetchTask;
import app.download.TorrentResolveTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CancelOnDismissListener extends DismissListener {
    public final Downloader downloader;
    /**
     * The references are raw, so each value is cast to its task type when it is cancelled.
     */
    public final AtomicReference torrentRef;
    public final AtomicReference backgroundRef;
    public final AtomicReference fetchRef;
    public final ExecutorService executor;
    public final AtomicBoolean finishOnDismiss;

    public CancelOnDismissListener(Downloader downloader,
                                   AtomicReference backgroundRef,
                                   AtomicReference torrentRef,
                                   AtomicReference fetchRef,
                                   ExecutorService executor,
                                   AtomicBoolean finishOnDismiss) {
        this.downloader = downloader;
        this.backgroundRef = backgroundRef;
        this.torrentRef = torrentRef;
        this.fetchRef = fetchRef;
        this.executor = executor;
        this.finishOnDismiss = finishOnDismiss;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // All three cancels share one try, so an exception from one skips the ones after it. Each
        // reference is cleared after its cancel so that a later dismiss finds nothing left to
        // cancel.
        try {
            if (backgroundRef.get() != null) {
                ((BackgroundTask2) backgroundRef.get()).cancel();
                backgroundRef.set(null);
            }
            if (torrentRef.get() != null) {
                ((TorrentResolveTask) torrentRef.get()).cancel();
                torrentRef.set(null);
            }
            if (fetchRef.get() != null) {
                ((FetchTask) fetchRef.get()).cancel();
                fetchRef.set(null);
            }
        } catch (Throwable e) {
            // ignore
        }
        try {
            // This has its own try so that a failure here still lets the pending task be cleared
            // and the finish check run.
            executor.shutdownNow();
        } catch (Throwable e) {
            // ignore
        }
        Downloader.setPendingTask(downloader, null);

        // The flag is read only now, so holders of the shared flag can change the outcome until
        // the moment of dismissal.
        if (finishOnDismiss.get()) {
            downloader.finish();
        }
    }

}
