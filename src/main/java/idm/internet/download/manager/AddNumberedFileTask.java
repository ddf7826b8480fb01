package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;

import app.download.DialogAsyncTask;
import app.download.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The file of a new download already exists: the download gets the first free numbered name
 * ("name (1).ext", "name (2).ext", ...) in its folder and is started under it.
 */
public class AddNumberedFileTask extends DialogAsyncTask {
    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    public final Dialog dialog;
    public final MaterialDialog parentDialog;

    public AddNumberedFileTask(PrepareDownloadTask prepare, Activity activity, DownloadInfo info, boolean skipExisting,
                               CheckBox clipboardDownload, AtomicBoolean avoidOpeningFile, CheckBox noWifi,
                               List threadInfos, Dialog dialog, MaterialDialog parentDialog) {
        super(activity);
        this.prepare = prepare;
        this.info = info;
        this.dialog = dialog;
        this.parentDialog = parentDialog;
    }

    /** The first "base (n).ext" not yet taken in folder. */
    public static String numberedName(String folder, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + ext;
            if (!new File(folder, candidate).exists()) return candidate;
        }
    }

    @Override
    public Void doInBackground() {
        info.setFileName(numberedName(info.ۦۗۦ(), info.ۦۘۖ()));
        DownloadService.startDownload(prepare.listener.activity.getApplicationContext(), info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (dialog != null) dialog.dismiss();
        AddPreparedDownloadTask.finishAdd(prepare);
    }
}
