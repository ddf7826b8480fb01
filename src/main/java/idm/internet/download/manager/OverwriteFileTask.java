package idm.internet.download.manager;

import android.app.Activity;
import android.widget.CheckBox;

import app.download.DialogAsyncTask;
import app.download.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The file of a new download already exists and the user chose to overwrite it: the old file is
 * deleted (choice 2 also drops the old download from the list) and the download is started.
 */
public class OverwriteFileTask extends DialogAsyncTask {
    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    public final MaterialDialog dialog;
    public final MaterialDialog parentDialog;
    private final boolean removeOldDownload;

    public OverwriteFileTask(PrepareDownloadTask prepare, Activity activity, DownloadInfo info, boolean skipExisting,
                             MaterialDialog dialog, CheckBox clipboardDownload, AtomicBoolean avoidOpeningFile,
                             CheckBox noWifi, List threadInfos, MaterialDialog parentDialog) {
        super(activity);
        this.prepare = prepare;
        this.info = info;
        this.dialog = dialog;
        this.parentDialog = parentDialog;
        this.removeOldDownload = dialog.getSelectedIndex() == 2;
    }

    @Override
    public Void doInBackground() {
        File old = new File(info.ۦۗۦ(), info.ۦۘۖ());
        if (old.exists()) old.delete();
        if (removeOldDownload) {
            MainActivity activity = prepare.listener.activity;
            for (DownloadInfo other : activity.pendingDownloads.values()) {
                if (other != info && info.ۦۘۖ().equals(other.ۦۘۖ()) && info.ۦۗۦ().equals(other.ۦۗۦ())) {
                    DownloadService.deleteFiles(activity.getApplicationContext(), new java.util.ArrayList<>(java.util.Collections.singletonList(other.ۦۛ۟())));
                }
            }
        }
        DownloadService.startDownload(prepare.listener.activity.getApplicationContext(), info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        dialog.dismiss();
        AddPreparedDownloadTask.finishAdd(prepare);
    }
}
