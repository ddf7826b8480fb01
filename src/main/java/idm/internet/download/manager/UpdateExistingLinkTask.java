package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The file of a new download is one the list already has: instead of a second download, the
 * existing one gets the new link (and referrer), so it can be resumed from there.
 */
public class UpdateExistingLinkTask extends DialogAsyncTask {
    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    public final Dialog dialog;
    public final MaterialDialog parentDialog;
    private boolean updated;

    public UpdateExistingLinkTask(PrepareDownloadTask prepare, Activity activity, DownloadInfo info, List threadInfos,
                                  Dialog dialog, MaterialDialog parentDialog) {
        super(activity);
        this.prepare = prepare;
        this.info = info;
        this.dialog = dialog;
        this.parentDialog = parentDialog;
    }

    @Override
    public Void doInBackground() {
        MainActivity activity = prepare.listener.activity;
        List<DownloadInfo> changed = new ArrayList<>();
        for (DownloadInfo other : activity.pendingDownloads.values()) {
            if (other != info && info.ۦۘۖ().equals(other.ۦۘۖ()) && info.ۦۗۦ().equals(other.ۦۗۦ())) {
                other.setUrl(info.ۦۛۡ());
                other.setReferrer(info.ۦۙ۠());
                changed.add(other);
            }
        }
        if (!changed.isEmpty()) {
            DownloadTaskManager.getInstance().getDatabase().updateDownloads(changed);
            updated = true;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        MainActivity activity = prepare.listener.activity;
        if (updated) DbUtils2.showToast(activity.getApplicationContext(), activity.getString(R.string.update_existing_link));
        if (dialog != null) dialog.dismiss();
        if (parentDialog != null) parentDialog.dismiss();
        MainActivity.reloadDownloads(activity);
    }
}
