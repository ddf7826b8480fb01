/*
 * Copies the user's download settings into the shared DownloadInfo, checks the target, and picks
 * the next step. onPreExecute reads the widgets and the AES key and IV. doInBackground creates the
 * location, applies the key to the thread parts and sets flags for an unwritable or missing
 * location, a duplicate URL or an existing file. onPostExecute takes the first true flag and shows
 * an error, an update confirmation, a conflict chooser or a new-versus-update chooser. If no flag
 * is true it starts StartDownloadTask. The flags are set in doInBackground and read in
 * onPostExecute, so that order must hold.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.TagLength;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;

import java.util.List;

class DownloadPrepareTask extends DialogAsyncTask {

    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
    private boolean urlExists = false;
    private boolean fileExists = false;
    private boolean fileExistsInStorage = false;
    final DownloadButtonListener buttonListener;
    final String location;
    final AppDialog dialog;
    final DownloadInfo tabDownloadInfo;
    /**
     * This is passed to isSameFile. Its file name is shown in the chooser dialogs and its download
     * id is used by UpdateLinkTask.
     */
    TagLength existingDownload = new TagLength();
    /**
     * This is set only for encrypted downloads in onPreExecute. Otherwise it stays null and the
     * thread-part loop is skipped.
     */
    private String aesKey;
    private String aesIv;

    public DownloadPrepareTask(DownloadButtonListener buttonListener, Activity activity, boolean progress, String location, AppDialog dialog, DownloadInfo tabDownloadInfo) {
        super(activity, progress);
        this.buttonListener = buttonListener;
        this.location = location;
        this.dialog = dialog;
        this.tabDownloadInfo = tabDownloadInfo;
    }

    @Override
    public Void doInBackground() {
        StorageFile file = new StorageFile(location);
        // Creation is tried first, and the checks below then report whether it worked. An
        // unwritable location takes precedence over a missing one, and the URL and file checks run
        // only when both pass.
        file.createIfMissing();

        // TextUtils.isEmpty is true for both null and empty strings, so a blank key leaves the
        // thread parts untouched. A blank IV with a non-blank key is still applied.
        if (!TextUtils.isEmpty(aesKey)) {
            for (ThreadInfo threadInfo : (List<ThreadInfo>) buttonListener.threadInfos) {
                threadInfo.setAesKey(aesKey).setAesIv(aesIv);
            }
        }

        if (!file.canWrite()) {
            locationNotWritable = true;
        } else if (!file.exists()) {
            locationNotExists = true;
        } else {
            // Entries that already exist skip the URL lookup, so urlExists stays false for them.
            urlExists = !buttonListener.existing && DownloadTaskManager.getInstance().hasUrl(buttonListener.downloadInfo.getUrl());
            DownloadInfo downloadInfo = buttonListener.downloadInfo;
            // The current downloaded byte count is part of the comparison, so a partly downloaded
            // entry is matched at that progress.
            fileExists = downloadInfo.isSameFile(existingDownload, downloadInfo.getDownloadedBytes());
            fileExistsInStorage = DbUtils2.existsInStorage(buttonListener.downloadInfo.getFilePath());
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The builder stays null only on branches that return before show() at the end.
        AppDialog.Builder builder = null;
        if (locationNotWritable) {
            builder = new AppDialog.Builder(buttonListener.activity)
                    .title(buttonListener.activity.getString(R.string.title_error) + "!")
                    .content(buttonListener.activity.getString(R.string.write_access_denied_use_other_location))
                    .positiveText(buttonListener.activity.getString(R.string.action_ok));
        } else if (locationNotExists) {
            builder = new AppDialog.Builder(buttonListener.activity)
                    .title(buttonListener.activity.getString(R.string.title_error) + "!")
                    .content(buttonListener.activity.getString(R.string.err_location_not_found))
                    .positiveText(buttonListener.activity.getString(R.string.action_ok));
        } else if (urlExists) {
            // A duplicate URL wins over a file conflict, because fileExists is not checked on this
            // branch. The callback clears the captured URL from the current tab and broadcasts the
            // download info.
            DownloadDialogs.showUpdateConfirmation(dialog, buttonListener.downloadInfo, buttonListener.threadInfos, fileExistsInStorage, false, () -> {
                DownloadInfo captured = buttonListener.downloadInfo;
                buttonListener.activity.removeCapturedUrl(captured.getPageUrl(), buttonListener.activity.mTabsManager.getCurrentTab());
                buttonListener.activity.sendBroadCast(captured);
            });
            // The confirmation dialog is shown by DownloadDialogs, so there is no builder to show
            // here.
            return;
        } else if (fileExists) {
            // This is the same object as buttonListener.downloadInfo, not a copy, so the renaming
            // in AddNumberedDownloadTask changes the shared instance.
            DownloadInfo downloadClone = buttonListener.downloadInfo;
            List threads = buttonListener.threadInfos;
            AppDialog mainDialog = buttonListener.mainDialog;
            // Passed null by auto-rename, or the conflict dialog by option 0. AddNumberedDownloadTask
            // resolves a new file name before inserting.
            DialogCallback autoRenameRunnable = (DialogCallback<Dialog>) dialog -> new AddNumberedDownloadTask(this, buttonListener.activity, downloadClone, threads, dialog, mainDialog).execute();

            // When the existing record matches the tab's download info at the current byte count,
            // the chooser gains the option to update the existing link, at index 3.
            boolean fromPlaylist = existingDownload != null && existingDownload.matches(tabDownloadInfo, buttonListener.downloadInfo.getDownloadedBytes());

            // Auto-rename applies only outside the fromPlaylist case. Calling with null means
            // AddNumberedDownloadTask has no conflict dialog to dismiss.
            if (!fromPlaylist && (DbUtils2.getSettings(buttonListener.activity.getApplicationContext()).isAutoRename())) {
                autoRenameRunnable.call(null);
                return;
            } else {
                // The order here is relied on by ExistingFileClickListener. Index 0 adds a
                // numbered file, and 1 and 2 overwrite. Index 3 updates the link only in the
                // five-item list. For example, in the four-item list index 3 is Cancel and falls
                // through to dismiss.
                String[] options = fromPlaylist ?
                        new String[]{buttonListener.activity.getString(R.string.add_numbered_file),
                                buttonListener.activity.getString(R.string.overwrite_file),
                                buttonListener.activity.getString(R.string.overwrite_file_remove_download),
                                buttonListener.activity.getString(R.string.update_existing_link),
                                buttonListener.activity.getString(R.string.action_cancel)}
                        :
                        new String[]{buttonListener.activity.getString(R.string.add_numbered_file),
                                buttonListener.activity.getString(R.string.overwrite_file),
                                buttonListener.activity.getString(R.string.overwrite_file_remove_download),
                                buttonListener.activity.getString(R.string.action_cancel)};
                FileNameView view = buttonListener.fileNameLayout;
                builder = new AppDialog.Builder(buttonListener.activity)
                        .cancelable(false)
                        .title(buttonListener.activity.getString(R.string.file_exists))
                        .content(TextUtils.concat(buttonListener.activity.getString(R.string.file_name), ": ", DbUtils2.formatFileName(existingDownload.getFileName())))
                        .items(options)
                        .itemsCallbackSingleChoice(0, (materialDialog, itemView, which, text) -> false)
                        .positiveText(buttonListener.activity.getString(R.string.action_ok))
                        .negativeText(buttonListener.activity.getString(R.string.action_rename))
                        .onNegative((materialDialog, which) -> {
                            // Rename closes only the conflict dialog and focuses the name field in
                            // the still-open main dialog, so the user can edit the name and press
                            // the button again.
                            materialDialog.dismiss();
                            view.requestFocusName();
                        })
                        .onPositive(new ExistingFileClickListener(this, autoRenameRunnable, options));
            }
        } else {
            // There is no file conflict, but the existing record matches the tab's download.
            // NewDownloadListener then decides between a new download and updating the link.
            if (existingDownload != null && existingDownload.matches(tabDownloadInfo, buttonListener.downloadInfo.getDownloadedBytes())) {
                String[] options = new String[]{buttonListener.activity.getString(R.string.new_download),
                        buttonListener.activity.getString(R.string.update_existing_link),
                        buttonListener.activity.getString(R.string.action_cancel)
                };
                builder = new AppDialog.Builder(buttonListener.activity)
                        .cancelable(false)
                        .title(buttonListener.activity.getString(R.string.file_exists))
                        .content(TextUtils.concat(buttonListener.activity.getString(R.string.file_name), ": ", DbUtils2.formatFileName(existingDownload.getFileName())))
                        .items(options)
                        .itemsCallbackSingleChoice(0, (materialDialog, itemView, which, text) -> false)
                        .positiveText(buttonListener.activity.getString(R.string.action_ok))
                        .onPositive(new NewDownloadListener(this));
            } else {
                // Nothing conflicts, so the download starts without any chooser.
                new StartDownloadTask(this, buttonListener.activity).execute();
                return;
            }
        }

        // This is reached only for the two error dialogs and the two choosers. Every other branch
        // returns earlier.
        builder.show();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // The link text always becomes the page URL. The download URL is replaced only when
        // isSameUrl reports a difference.
        String url = DbUtils2.readText(buttonListener.link);

        if (!DbUtils2.isSameUrl(url, buttonListener.downloadInfo.getUrl())) {
            buttonListener.downloadInfo.setUrl(url);
        }
        buttonListener.downloadInfo.setPageUrl(url);
        // This applies only when the link is editable and a location is already stored. Without
        // resume support, progress resets to 0. With support and no bytes counted, downloaded
        // bytes are counted from the thread parts (0 when there are none).
        if (buttonListener.link.isEnabled() && !TextUtils.isEmpty(buttonListener.downloadInfo.getLocation())) {
            boolean isPartialSupport = DbUtils2.supportsResume(buttonListener.downloadInfo.getUrl(), buttonListener.downloadInfo.getLocation());
            if (!isPartialSupport) {
                buttonListener.downloadInfo.setDownloadedBytes(0);
            } else {
                if (buttonListener.downloadInfo.getDownloadedBytes() == 0) {
                    buttonListener.downloadInfo.setDownloadedBytes(buttonListener.downloadInfo.getDownloadedBytes(buttonListener.threadInfos));
                }
            }
        }
        // The name is taken from the name view with its extension and cleaned before it is stored.
        buttonListener.downloadInfo.setFileName(DbUtils2.cleanFileName(buttonListener.fileNameLayout.getFileNameWithExtension()));
        buttonListener.downloadInfo.setLocation(location);
        buttonListener.downloadInfo.setWifiOnly(buttonListener.wifi.isChecked());
        buttonListener.downloadInfo.setRetry(buttonListener.retry.isChecked());
        buttonListener.downloadInfo.setAdvanced(buttonListener.cbAdvanceDownload.isChecked());
        buttonListener.downloadInfo.setDisableFileMove(buttonListener.cbDisableFileMove.isOptionChecked());
        buttonListener.downloadInfo.setProxy(buttonListener.proxy.isChecked());
        // The seek bar is zero-based. Progress 0 gives 1 thread and progress 7 gives 8.
        buttonListener.downloadInfo.setThreadNum(buttonListener.threadNum.getProgress() + 1, true);
        buttonListener.downloadInfo.setSpeed(DbUtils2.speedFromProgress(buttonListener.speed.getProgress(), false));


        // The key and IV are read and trimmed only for encrypted downloads. doInBackground then
        // applies them to every thread part.
        if (buttonListener.downloadInfo.isEncrypted()) {
            aesKey = buttonListener.decryptionKey.getText().toString().trim();
            aesIv = buttonListener.decryptionIv.getText().toString().trim();
        }
    }
}
