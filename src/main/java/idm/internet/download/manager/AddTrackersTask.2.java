package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges a download's trackers into the pending download held by prepare, then swaps the stored
 * task for that pending download.
 */
public class AddTrackersTask extends DialogAsyncTask {

    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    public final List list;
    public final MaterialDialog dialog;

    public AddTrackersTask(PrepareDownloadTask baseDownloadTask, Activity activity, DownloadInfo info, List list, MaterialDialog dialog) {
        super(activity);
        this.prepare = baseDownloadTask;
        this.info = info;
        this.list = list;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // Starts from the pending request's own trackers, so existing entries keep their order and
        // new ones are appended after them.
        List list = new ArrayList();
        if (PrepareDownloadTask.getInfo(prepare).getRequest().getTrackers() != null)
            Collections.addAll(list, PrepareDownloadTask.getInfo(prepare).getRequest().getTrackers());
        String[] trackers1 = info.hasTrackers() ? info.getRequest().getTrackers() : null;
        // An absent or empty tracker array falls back to the defaults; if those are null too,
        // nothing is merged.
        if (trackers1 == null || trackers1.length == 0)
            trackers1 = info.getDefaultTrackers();
        boolean update = false;
        if (trackers1 != null) {
            // merge new trackers, skipping blanks, the REMOVE/ADD markers and duplicates
            for (String t : trackers1) {
                if (!DbUtils2.isBlank(t)) {
                    if (!t.equalsIgnoreCase("REMOVE") && !t.equalsIgnoreCase("ADD") && !list.contains(t)) {
                        list.add(t);
                        update = true;
                    }
                }
            }
        }
        if (update) PrepareDownloadTask.getInfo(prepare).getRequest().setTrackers((String[]) list.toArray(new String[]{}));
        try {
            // Removal errors are swallowed so the insert below always runs.
            DownloadTaskManager.getInstance().removeTask(info.getId());
        } catch (Throwable e) {
        }
        DownloadTaskManager.getInstance().getDatabase().insert(PrepareDownloadTask.getInfo(prepare), this.list);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Context applicationContext = prepare.owner.activity.getApplicationContext();
        DbUtils2.showToast(applicationContext, prepare.owner.activity.getString(R.string.trackers_added_x, PrepareDownloadTask.getInfo(prepare).getName()));
        dialog.dismiss();
    }
}
