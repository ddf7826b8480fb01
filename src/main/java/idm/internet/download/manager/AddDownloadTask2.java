/*
 * Adds a prepared download to the download manager's store and gives the user feedback afterwards.
 * doInBackground writes the record and replaces any earlier entry for the same folder and file
 * name. It can also add a store entry for the URL's directory and start the download service.
 * onSuccess2 then runs the optional onAdded callback, may show a toast, and closes the originating
 * dialog through dialogHost. The constructor flags pick which of these optional steps happen.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.TaskHost;

import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class AddDownloadTask2 extends BackgroundTask3<Void> {

    private final MaterialDialog dialog;
    private final boolean showToast;
    private final boolean resumeOnAdd;
    private final List extraList;
    private final boolean startService;
    private final TaskHost dialogHost;
    private final Activity activity;
    private final DownloadInfo info;
    private final boolean insertTask;
    private final Runnable onAdded;

    public AddDownloadTask2(TaskHost host, DownloadInfo info,
                            boolean insertTask,
                            boolean resumeOnAdd,
                            List extraList,
                            boolean startService, Runnable onAdded,
                            boolean showToast,
                            Activity activity,
                            MaterialDialog dialog,
                            TaskHost dialogHost) {
        super(host);

        this.info = info;
        this.insertTask = insertTask;
        this.resumeOnAdd = resumeOnAdd;
        this.extraList = extraList;
        this.startService = startService;
        this.onAdded = onAdded;
        this.showToast = showToast;
        this.activity = activity;
        this.dialog = dialog;
        this.dialogHost = dialogHost;
    }

    @Override
    public Void doInBackground() {
        // Auto-start is turned off before the record is saved, so the stored copy does not start
        // by itself. Starting is left to the startService step below.
        info.setAutoStart(false, false);
        DbUtils2.saveDownload(DbUtils2.getAppContext(), info, true);

        // Any stored entry with the same folder and file name is removed first, so adding the same
        // target twice does not leave two entries.
        DownloadTaskManager.getInstance().getStore()
                .removeExisting(info.getFolder(), info.getFileName());
        // Deleting the previous task by tag may fail, for example when none exists. The failure is
        // swallowed so the add still goes ahead.
        try {
            DownloadTaskManager.getInstance().deleteDownload(info.getTag());
        } catch (Throwable e) {
        }
        try {
            // The extra store entry is added only when insertTask is set. It uses the directory
            // resolved from the URL together with the credentials. Any failure here is ignored,
            // and addTask below still runs.
            if (insertTask) {
                DownloadTaskManager.getInstance().getStore().addDownload(0L, DbUtils2.resolveDir(info.getUrl()), info.getUserName(), info.getPassword(), resumeOnAdd);
            }
        } catch (Throwable e) {
        }
        DownloadTaskManager.getInstance().getStore().addTask(info, extraList);

        // When startService is true, the service is started with the same info. The toast then
        // says "downloading" instead of "added".
        if (startService) {
            DownloadService.start(DbUtils2.getAppContext(), info, false);
        }

        return null;
    }

    @Override
    public void onSuccess2(Void result) {
        if (onAdded != null) {
            onAdded.run();
        }
        // The toast needs both the showToast flag and a settings value that is not silent.
        if (showToast && !DbUtils2.getSettings(DbUtils2.getAppContext()).isSilent()) {
            DbUtils2.showToast(DbUtils2.getAppContext(), activity.getString(startService ? R.string.downloading_file
                    : R.string.added_file, info.getFileName()));
        }
        // The dialog is closed last, after the callback and the toast, whichever branches ran.
        DownloadDialogs.closeDialog(dialog, dialogHost);
    }
}
