/*
 * Connects the add-download dialog callback to the main activity, which it reaches through a
 * connection listener. Cancel and dismiss do nothing. Finishing can start a refresh task. A
 * request to show the dialog is passed to showAddDownloadDialog with a new AtomicBoolean set to
 * false and fixed flags.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.AddDialogCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddDownloadDialogListener implements AddDialogCallback {

    /**
     * Both onFinish and showAddDialog read mainActivity through this listener, so it must not be
     * null.
     */
    private final DownloadConnectionListener connectionListener;

    public AddDownloadDialogListener(DownloadConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void onCancel() {
        // no-op
    }

    @Override
    public void onDismiss() {
        // no-op
    }

    @Override
    public void onFinish(boolean updateScheduler) {
        // Only a true flag starts a RefreshTask; with false the list is left as it is.
        if (updateScheduler) {
            connectionListener.mainActivity.new RefreshTask(false, false).execute();
        }
    }

    @Override
    public void showAddDialog(DownloadInfo downloadInfo,
                              List<ThreadInfo> threadList,
                              String name,
                              boolean resumeFlag) {
        // Each call creates its own AtomicBoolean(false), so no flag object is shared between
        // dialogs; resumeFlag is passed through as the last argument.
        connectionListener.mainActivity.showAddDownloadDialog(downloadInfo, threadList, new AtomicBoolean(false), false, null, name, false, true, resumeFlag);
    }
}
