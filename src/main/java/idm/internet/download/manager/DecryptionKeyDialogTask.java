/*
 * Loads the stored decryption key and IV for the selected downloads off the UI thread, then shows
 * a dialog with two fields to edit them. doInBackground prefills only for a single selection and
 * passes the key/IV pair, or null, to onSuccess2, which builds the dialog. Update hands the
 * fields, the same collection and the open dialog to DecryptionKeyUpdateTask, which reads the
 * fields and writes the values. Cancel refreshes the list and dismisses.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.MainActivity.DownloadListFragment;
import android.view.View;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.BackgroundTask3;
import app.download.DownloadDatabase;
import app.download.IndexedRecord;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.Collection;

public class DecryptionKeyDialogTask extends BackgroundTask3<IndexedRecord<String, String>> {
    /**
     * Package-visible because DecryptionKeyUpdateTask reaches through task.fragment for its
     * activity and strings.
     */
    final DownloadListFragment fragment;
    private final Collection downloads;

    public DecryptionKeyDialogTask(DownloadListFragment fragment,
                            TaskHost taskHost,
                            Collection downloads) {
        super(taskHost);
        this.fragment = fragment;
        this.downloads = downloads;
    }

    @Override
    public void onSuccess2(IndexedRecord<String, String> result) {
        View view = fragment.getLayoutInflater().inflate(R.layout.dialog_update_decryption_key, null);
        MaterialEditText keyField = view.findViewById(R.id.decryption_key);
        MaterialEditText ivField = view.findViewById(R.id.decryption_iv);
        // A null result leaves both fields empty, so the user types fresh values. This happens
        // with several selections or when no thread record exists.
        if (result != null) {
            keyField.setText(result.getFirst());
            ivField.setText(result.getSecond());
        }
        // Neither the back key nor a tap outside closes the dialog, so it ends only through its
        // two buttons.
        new MaterialDialog.MaterialDialogBuilder(fragment.getActivity())
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(R.string.update_decryption_key)
                .customView(view, false)
                .positiveText(fragment.getString(R.string.update))
                .negativeText(fragment.getString(R.string.action_cancel))
                .onPositive((dialog, sentiment) -> startUpdate(keyField, ivField, downloads, dialog, sentiment))
                .onNegative((dialog, sentiment) -> onCancelClick(dialog, sentiment))
                .show();
    }

    @Override
    public IndexedRecord<String, String> doInBackground() {
        // Only a single selection has one key to show; with two or more selected, null is returned
        // and the dialog opens blank. The element is cast to DownloadInfo, so the collection must
        // hold DownloadInfo objects.
        if (downloads.size() == 1) {
            DownloadDatabase downloadDatabase = DownloadDatabase.getInstance(fragment.getActivity());
            // Key and IV are read from thread record 0 for the download's tag.
            ThreadInfo info = downloadDatabase.getThreadInfo(((DownloadInfo) downloads.iterator().next()).getTag(), 0);
            if (info != null) {
                return new IndexedRecord<>(info.getM3u8Key(), info.getM3u8Iv());
            }
        }
        return null;
    }

    private void onCancelClick(MaterialDialog dialog, Sentiment sentiment) {
        DownloadListFragment.refreshList(fragment, false, true);
        dialog.dismiss();
    }

    /**
     * The dialog is not dismissed here; DecryptionKeyUpdateTask dismisses it in onPostExecute once
     * the write has run, so it stays on screen meanwhile.
     */
    private void startUpdate(MaterialEditText keyField, MaterialEditText ivField, Collection downloads, MaterialDialog dialog, Sentiment sentiment) {
        DecryptionKeyUpdateTask task = new DecryptionKeyUpdateTask(this, fragment.getActivity(), keyField, ivField, downloads, dialog);
        task.execute();
    }
}
