/*
 * Writes one decryption key and IV to the selected downloads that need a key. onPreExecute reads
 * both fields on the UI thread before doInBackground runs. doInBackground gathers the links of
 * downloads with isM3u8KeyReq() true and passes them with the values to updateDecryptionKeys.
 * onPostExecute shows a success toast, refreshes the list and dismisses the dialog passed in from
 * DecryptionKeyDialogTask.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.MainActivity.DownloadListFragment;
import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DecryptionKeyUpdateTask extends DialogAsyncTask {
    private final DecryptionKeyDialogTask task;
    private final MaterialEditText keyField;
    private final MaterialEditText ivField;
    private final Collection selected;
    private final MaterialDialog dialog;
    /**
     * key and iv are captured in onPreExecute, so doInBackground works only from these strings and
     * never touches the views.
     */
    private String key;
    private String iv;

    public DecryptionKeyUpdateTask(DecryptionKeyDialogTask task,
                            Activity activity,
                            MaterialEditText keyField,
                            MaterialEditText ivField,
                            Collection selected,
                            MaterialDialog dialog) {
        super(activity);
        this.task = task;
        this.keyField = keyField;
        this.ivField = ivField;
        this.selected = selected;
        this.dialog = dialog;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The views are read here, on the UI thread, rather than in doInBackground.
        key = MainActivity.getKeyText(keyField);
        iv = MainActivity.getIvText(ivField);
    }

    @Override
    public Void doInBackground() {
        // The set removes duplicate links, so each link is updated once. Downloads whose isM3u8KeyReq() is
        // false are left out.
        Set<String> set = new HashSet<>(selected.size());
        boolean select;
        Iterator iterator = selected.iterator();
        while (iterator.hasNext()) {
            DownloadInfo download = (DownloadInfo) iterator.next();
            select = download.isM3u8KeyReq();
            if (select) {
                String link = download.getTag();
                set.add(link);
            }
        }
        // If no selected download needs a key, an empty set is passed to updateDecryptionKeys.
        DownloadDatabase downloadDatabase = DownloadDatabase.getInstance(task.fragment.getActivity());
        downloadDatabase.updateDecryptionKeys(set, key, iv);
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        // The order is toast, list refresh, base-class post-execute, then dismissal of the key
        // dialog.
        DbUtils2.showToast(task.fragment.getActivity(), task.fragment.getString(R.string.success_action));
        DownloadListFragment.refreshList(task.fragment, false, true);
        super.onPostExecute(unused);
        dialog.dismiss();
    }
}
