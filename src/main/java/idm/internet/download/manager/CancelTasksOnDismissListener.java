/*
 * Cleans up when a dialog is dismissed. It cancels and clears whichever of three shared task
 * references are set, force-stops the shared executor and clears the activity's active dialog. If
 * the shared cancelled flag is set, it refreshes the list at once and the state again two seconds
 * later. The references and the flag are objects passed in by the creator, so clearing them here
 * is visible to any code holding the same objects.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import app.download.BackgroundTask2;
import app.download.FetchTask;
import app.download.TaskExecutor;
import app.download.TorrentResolveTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CancelTasksOnDismissListener extends DismissListener {

    private final MainActivity mainActivity;
    /**
     * These are raw AtomicReferences that are cast to the expected task type on dismiss, so a
     * value of another type throws ClassCastException inside the guarded block.
     */
    private final AtomicReference backgroundTaskRef;
    private final AtomicReference torrentResolveRef;
    private final AtomicReference fetchTaskRef;
    private final ExecutorService executor;
    private final AtomicBoolean cancelled;

    public CancelTasksOnDismissListener(MainActivity mainActivity,
            AtomicReference backgroundTaskRef,
            AtomicReference torrentResolveRef,
            AtomicReference fetchTaskRef,
            ExecutorService executor,
            AtomicBoolean cancelled) {
        this.mainActivity = mainActivity;
        this.backgroundTaskRef = backgroundTaskRef;
        this.torrentResolveRef = torrentResolveRef;
        this.fetchTaskRef = fetchTaskRef;
        this.executor = executor;
        this.cancelled = cancelled;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // One try covers all three cancels, so an exception from an earlier one skips the later
        // ones; the executor shutdown below is outside this block and still runs.
        try {
            if (backgroundTaskRef.get() != null) {
                ((BackgroundTask2) backgroundTaskRef.get()).cancel();
                // Each reference is set to null after its cancel, so a later dismiss does not
                // cancel the same task again.
                backgroundTaskRef.set(null);
            }
            if (torrentResolveRef.get() != null) {
                ((TorrentResolveTask) torrentResolveRef.get()).cancel();
                torrentResolveRef.set(null);
            }
            if (fetchTaskRef.get() != null) {
                ((FetchTask) fetchTaskRef.get()).cancel();
                fetchTaskRef.set(null);
            }
        } catch (Throwable ignored) {}
        try {
            // shutdownNow interrupts running work and drops queued tasks; its own try keeps a
            // failure here from stopping the active dialog from being cleared.
            executor.shutdownNow();
        } catch (Throwable ignored) {}
        MainActivity.setActiveDialog(mainActivity, null);
        // The refresh runs only when cancelled was set; the delayed refreshState call repeats the
        // update after 2000 ms.
        if (cancelled.get()) {
            mainActivity.new RefreshTask(false).execute();
            final MainActivity activity = mainActivity;
            TaskExecutor.getInstance().postDelayed(() -> MainActivity.refreshState(activity), 2000L);
        }
    }
}
