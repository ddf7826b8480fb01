/*
 * Lets the user pick files from a MEGA folder link and then either add them to the list or
 * download them. loadFiles runs LoadFilesTask, which fetches the entries through
 * DbUtils2.loadMegaFolder, passes the raw list to the FilesLoadedListener, and flattens it with
 * groupByFolder into folder headers, each followed by its files. showFiles skips the fetch when
 * the entries are already at hand. showDialog puts the grouped list in a FileListAdapter inside a
 * MaterialDialog, whose buttons submit the selected entries through that adapter. While the dialog
 * is showing, the activity's result listener routes results to handleActivityResult, and
 * dismissing the dialog clears that listener.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.download.ActivityResultHost;
import app.download.AddDialogCallback;
import app.download.BackgroundTask2;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadEntry;
import app.download.DownloadException;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.Sentiment;

import com.rengwuxian.materialedittext.HeaderFooterRecyclerView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class MegaFolderDialog {

    public final Activity activity;
    public final FilesLoadedListener callback;
    public final String url;
    public final boolean recursive;
    /**
     * Optional. When it is set, load errors go to it and the task's own error toast is turned off.
     */
    public ErrorListener errorListener;

    public MegaFolderDialog(Activity activity, String url, boolean recursive, FilesLoadedListener callback) {
        this.activity = activity;
        this.url = url;
        this.recursive = recursive;
        this.callback = callback;
    }

    private void cancelDialog(MaterialDialog dialog, Sentiment sentiment) {
        dialog.dismiss();
        callback.onFinish(false);
    }

    /**
     * Handler for the neutral (Add) button. With nothing selected it shows an error and leaves the
     * picker open. Otherwise it submits with the download flag false and closes the picker only
     * when submit succeeds, so a failed submit keeps the selection on screen.
     */
    private void addFiles(FileListAdapter adapter, MaterialDialog dialog, Sentiment sentiment) {
        List<DownloadEntry> files = adapter.getSelectedItems();
        if (files.size() == 0) {
            new MaterialDialog.MaterialDialogBuilder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(activity.getString(R.string.select_files))
                    .okText(activity.getString(R.string.action_ok))
                    .show();
        } else {
            boolean success = adapter.submit(files, false, recursive, callback);
            if (success) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Same flow as addFiles, but it submits with the download flag true and uses its own message
     * for an empty selection.
     */
    private void downloadFiles(FileListAdapter adapter, MaterialDialog dialog, Sentiment sentiment) {
        List<DownloadEntry> files = adapter.getSelectedItems();
        if (files.size() == 0) {
            new MaterialDialog.MaterialDialogBuilder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(activity.getString(R.string.select_files_to_download))
                    .okText(activity.getString(R.string.action_ok))
                    .show();
        } else {
            boolean success = adapter.submit(files, true, recursive, callback);
            if (success) {
                dialog.dismiss();
            }
        }
    }

    private void openLogin(MaterialDialog dialog, View view) {
        DownloadHelper.openUrl(activity, "https://mega.nz/login/aff=YOUR_AFFILIATE_ID");
    }

    /**
     * Runs when the dialog is cancelled rather than closed by a button, and reports false to the
     * callback just as Cancel does.
     */
    private void onCancelled(DialogInterface dl) {
        callback.onFinish(false);
    }

    /**
     * Request code 123 takes the "result" extra. When that extra is non-empty, it is written into
     * the adapter's location field, which is then enabled with the cursor placed at the end, and
     * it is saved as the last URL. Code 123 returns true whatever the result code; any other code
     * returns false.
     */
    public static boolean handleActivityResult(FileListAdapter adapter, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    String url = data.getStringExtra("result");
                    if (!TextUtils.isEmpty(url)) {
                        MaterialEditText nameInput = adapter.getLocationEdit();
                        if (nameInput != null) {
                            nameInput.setEnabled(true);
                            nameInput.setText(url);
                            nameInput.setSelection(nameInput.length());
                        }
                        DownloadTaskManager.getInstance().getSettings().setLastUrl(url);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Runs from onShow. Only hosts that implement ActivityResultHost get a listener, and that
     * listener is bound to this dialog's adapter.
     */
    private void registerResultListener(FileListAdapter adapter, DialogInterface dl) {
        if(activity instanceof ActivityResultHost) {
            ((ActivityResultHost)activity).setActivityResultListener((rq, rs, data) -> handleActivityResult(adapter, rq, rs, data));
        }
    }

    public final boolean isDarkTheme() {
        return DbUtils2.isDarkTheme(activity);
    }

    public void loadFiles() {
        LoadFilesTask task = new LoadFilesTask(activity, true);
        task.setEnableErrorToast(errorListener == null).execute();
    }

    /**
     * A non-empty list is shown without a network fetch; a null or empty list falls back to
     * loadFiles. The count is taken before grouping, so the folder headers are not included in it.
     */
    public void showFiles(List<DownloadEntry> files) {
        if (files != null && files.size() != 0) {
            AtomicLong totalSize = new AtomicLong(0);
            int count = files.size();
            showDialog(groupByFolder(files, totalSize), count, totalSize.get(), false);
        } else {
            loadFiles();
        }
    }

    /**
     * files must already be grouped by groupByFolder, while count and totalSize cover the files
     * alone. A null or empty list shows a no-link toast instead of the dialog.
     */
    public final void showDialog(final List<DownloadEntry> files, int count, long totalSize, final boolean cancelable) {
        if (files != null && files.size() != 0) {
            final FileListAdapter adapter = new FileListAdapter(activity, files, count, totalSize, isDarkTheme());

            View view = activity.getLayoutInflater().inflate(R.layout.dialog_mega_folder_downloader, null);
            HeaderFooterRecyclerView rv = view.findViewById(R.id.download_list);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            rv.setItemAnimator(null);
            rv.setAdapter(adapter.getAdapter());

            // With autoDismiss(false), closing is left to the handlers: Cancel always dismisses,
            // and Add and Download dismiss only after a successful submit. Touch-outside dismissal
            // follows the cancelable argument, which is true after a fresh load and false from
            // showFiles.
            new MaterialDialog.MaterialDialogBuilder(activity)
                    .cancelable(false)
                    .cancelableOnTouchOutside(cancelable)
                    .autoDismiss(false)
                    .customView(view, false)
                    .titleRes(R.string.mega_folder_download)
                    .iconButton(isDarkTheme() ? R.drawable.ic_action_login_dark : R.drawable.ic_action_login_light, this::openLogin)
                    .positiveText(R.string.action_download)
                    .negativeText(R.string.action_cancel)
                    .neutralText(R.string.add)
                    .onNegative(this::cancelDialog)
                    .onNeutral((d, s) -> addFiles(adapter, d, s))
                    .onPositive((d, s) -> downloadFiles(adapter, d, s))
                    .onShow((dl) -> registerResultListener(adapter, dl))
                    .onDismiss(new DismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialog) {
                            // Clears the result listener so that results arriving after the dialog
                            // closes no longer reach its adapter.
                            if(activity instanceof ActivityResultHost) {
                                ((ActivityResultHost) activity).setActivityResultListener(null);
                            }
                        }
                    })
                    .onCancel(this::onCancelled)
                    .show();
        } else {
            DbUtils2.showToast(activity, activity.getString(R.string.no_link_found));
        }
    }

    /**
     * Every file is marked selected, given a file name taken from its link and a formatted display
     * path, and its size is added to totalSize. A header from DownloadEntry.createFolder goes
     * before the first file of each new folder name. Files of the same folder must be adjacent: a
     * file whose folder already has a header is placed after the most recent header. A null or
     * empty input is returned as it is.
     */
    public final List<DownloadEntry> groupByFolder(List<DownloadEntry> files, AtomicLong totalSize) {
        if(files == null || files.size() <= 0) return files;

        DownloadEntry parent = null;
        int count = 0;
        List<DownloadEntry> newFiles = new ArrayList<>(files.size() * 2);
        Set<String> folders = new HashSet<>(files.size());

        for (DownloadEntry file : files) {
            file.setSelected(true);

            String folderName = file.getFolderName();
            totalSize.addAndGet(file.getSize());

            // count always equals newFiles.size(), so the previous header's child count becomes
            // the index where the new header starts.
            if(!folders.contains(folderName)) {
                folders.add(folderName);

                if(parent != null) {
                    parent.setChildCount(count);
                }

                parent = DownloadEntry.createFolder(folderName);
                newFiles.add(parent);
                count++;
            }

            file.setFileName(DbUtils2.getFileName(file.getLink(), null));
            file.setDisplayPath(DownloadHelper.formatPath(file.getPath(), isDarkTheme()));
            newFiles.add(file);
            count++;
        }

        if(parent != null) {
            parent.setChildCount(count);
        }

        // a folder's child count holds the index just past its last entry in newFiles
        for (int i = 0; i < newFiles.size(); i++) {
            DownloadEntry entry = newFiles.get(i);

            // Example: A and B in folder X, then C in folder Y, give [X, A, B, Y, C], with child
            // count 3 for X and 5 for Y. X sums the sizes at indexes 1 and 2, and Y sums index 4.
            // Each walk steps i back by one so that the outer i++ lands on the next header.
            if(entry.isFolder()) {
                while (true) {
                    i++;
                    if (i >= entry.getChildCount() || i >= newFiles.size()) {
                        break;
                    }
                    DownloadEntry nxt = newFiles.get(i);
                    entry.setSize(entry.getSize() + nxt.getSize());
                }
                i--;
            }
        }

        folders.clear();
        return newFiles;
    }

    private class LoadFilesTask extends DialogAsyncTask {

        /**
         * Receives the running background task from loadMegaFolder so that onCleanup can cancel
         * it.
         */
        public AtomicReference<BackgroundTask2> taskRef;
        public List<DownloadEntry> files;
        public final AtomicLong totalSize = new AtomicLong(0);
        public int count;

        public LoadFilesTask(Activity context, boolean cancelable) {
            super(context, cancelable);
        }

        @Override
        public Void doInBackground() throws DownloadException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
            taskRef = new AtomicReference<>();
            files = DbUtils2.loadMegaFolder(activity, url, recursive, taskRef);
            // Counts only the fetched files; a null result gives 0.
            count = files != null ? files.size() : 0;

            // The listener gets the ungrouped list, before groupByFolder marks these same entries
            // selected and rewrites their names and display paths.
            callback.onFilesLoaded(files);
            files = groupByFolder(files, totalSize);
            return null;
        }

        @Override
        public void onCleanup() {
            // Failures from cancel are ignored so that the base cleanup still runs.
            try {
                if(taskRef != null && taskRef.get() != null) {
                    taskRef.get().cancel();
                }
            } catch (Throwable e) {}
            super.onCleanup();
        }

        @Override
        public void onError(Throwable err) {
            super.onError(err);
            if(errorListener != null) {
                errorListener.onError(err);
            }
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // true here lets a touch outside dismiss the dialog after a fresh load.
            showDialog(files, count, totalSize.get(), true);
        }
    }

    public interface ErrorListener {
        void onError(Throwable err);
    }

    /**
     * Also carries AddDialogCallback's onFinish, which gets false on cancel; the callback is also
     * passed to the adapter's submit.
     */
    public interface FilesLoadedListener extends AddDialogCallback {
        void onFilesLoaded(List<DownloadEntry> files);
    }

    /**
     * Returns this for chaining. It must be set before loadFiles, which reads it to decide on the
     * error toast.
     */
    public MegaFolderDialog setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }
}
