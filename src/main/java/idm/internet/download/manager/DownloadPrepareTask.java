/*
 * Prepares a download from the values entered in a dialog and then decides how it starts.
 * onPreExecute copies the widgets' state into info, and doInBackground checks the target folder.
 * For an enabled torrent, doInBackground looks up a stored download with the same torrent and
 * copies the new settings onto it; otherwise it records whether the URL is already downloading,
 * whether the file exists and whether the folder matches. Those results live in shared fields,
 * which onPostExecute reads to choose a prompt or a follow-up task, while onError writes failures
 * into errorView. The key fields user and password are filled in onPreExecute and only read by
 * doInBackground.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.BackgroundTask;
import app.download.AppDialog;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.TagLength;

import idm.clone.internet.download.manager.pro.R;

import java.io.FileNotFoundException;
import java.util.List;

public class DownloadPrepareTask extends DialogAsyncTask {

    public final DownloadClickListener2 clickListener;
    public final String filePath;
    public final MaterialBetterSpinner spinner;
    public final String referer;
    public final boolean ignoreExisting;
    /**
     * Raw list that doInBackground casts to List<ThreadInfo>, so any element of another type fails
     * with ClassCastException inside the key loop.
     */
    public final List threadInfos;
    public final FileNameView fileNameView;
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public final CheckBox thirdCheckBox;
    public final CheckBox fourthCheckBox;
    public final CheckBox fifthCheckBox;
    public final SeekBar threadBar;
    public final SeekBar limitBar;
    public final MaterialEditText nameEdit;
    public final MaterialEditText extensionEdit;
    public final SeekBar timeoutBar;
    public final CheckBox sixthCheckBox;
    public final MaterialEditText userEdit;
    public final MaterialEditText passwordEdit;
    public final TextView errorView;
    /**
     * These three flags are written only in the non-torrent branch of doInBackground, so for
     * torrents they stay false.
     */
    public boolean isDownloading = false;
    public boolean fileExists = false;
    public boolean sameFolder = false;
    public final MaterialDialog startDialog;
    public final MaterialDialog trackersDialog;
    public final CheckBox subfolderCheck;
    public final CheckBox overwriteCheck;
    public final CheckBox silentCheck;
    /**
     * Filled in by info.checkFileExists; onPostExecute later reads its file name for the prompt
     * text and asks it whether a stored download of the same length exists.
     */
    public TagLength tagLength = new TagLength();
    /**
     * Set only when info.isM3u8KeyReq(); they are then applied to every thread as the m3u8 key and
     * IV, and stay null otherwise.
     */
    public String user, password;
    public final DownloadInfo info;
    /**
     * Non-null only when an enabled torrent matches a stored download; that alone sends
     * onPostExecute into the trackers branch.
     */
    public DownloadInfo existingInfo;

    public DownloadPrepareTask(DownloadClickListener2 clickListener,
                                  Activity activity, boolean showProgress,
                                  DownloadInfo info, String filePath,
                                  MaterialBetterSpinner spinner, String referer,
                                  FileNameView fileNameView, CheckBox firstCheckBox,
                                  CheckBox secondCheckBox, CheckBox thirdCheckBox,
                                  CheckBox fourthCheckBox, CheckBox fifthCheckBox,
                                  SeekBar threadBar, SeekBar limitBar, MaterialEditText nameEdit,
                                  MaterialEditText extensionEdit, SeekBar timeoutBar,
                                  CheckBox sixthCheckBox, MaterialEditText userEdit,
                                  MaterialEditText passwordEdit, boolean ignoreExisting,
                                  List threadInfos, TextView errorView, AppDialog startDialog,
                                  AppDialog trackersDialog, CheckBox subfolderCheck,
                                  CheckBox overwriteCheck, CheckBox silentCheck) {
        super(activity, showProgress);
        this.clickListener = clickListener;
        this.info = info;
        this.filePath = filePath;
        this.spinner = spinner;
        this.referer = referer;
        this.fileNameView = fileNameView;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCheckBox = thirdCheckBox;
        this.fourthCheckBox = fourthCheckBox;
        this.fifthCheckBox = fifthCheckBox;
        this.threadBar = threadBar;
        this.limitBar = limitBar;
        this.nameEdit = nameEdit;
        this.extensionEdit = extensionEdit;
        this.timeoutBar = timeoutBar;
        this.sixthCheckBox = sixthCheckBox;
        this.userEdit = userEdit;
        this.passwordEdit = passwordEdit;
        this.ignoreExisting = ignoreExisting;
        this.threadInfos = threadInfos;
        this.errorView = errorView;
        // Both casts run at construction, so passing an AppDialog that is not a MaterialDialog
        // throws ClassCastException before the task ever executes.
        this.startDialog = (MaterialDialog) startDialog;
        this.trackersDialog = (MaterialDialog) trackersDialog;
        this.subfolderCheck = subfolderCheck;
        this.overwriteCheck = overwriteCheck;
        this.silentCheck = silentCheck;
    }

    @Override
    public Void doInBackground() throws Exception {
        StorageFile file = new StorageFile(filePath);
        file.refresh();
        // Existence is checked before write access, so a missing folder is reported as not found.
        // The literal text "permission denied" must keep matching the lowercase check in onError,
        // or the tap-to-grant tag 119 is never set.
        if (!file.exists()) {
            throw new FileNotFoundException(clickListener.downloader.getString(R.string.err_location_not_found));
        }
        if (!file.canWrite()) {
            throw new Exception("permission denied");
        }
        // The same two-part test appears in onPreExecute and onPostExecute; the three must agree,
        // or torrent settings get read without the matching lookup.
        if (info.isTorrent() && DbUtils2.isTorrentEnabled()) {
            // The stored download is found by a value taken from the torrent, not by URL.
            existingInfo = DownloadTaskManager.getInstance().getDatabase().findDownload(info.getTorrent().ۦۗۡ());
            if (existingInfo != null) {
                // Copies the choices just made in the dialog onto the stored download, replacing
                // what it was saved with.
                existingInfo.setWifiOnly(info.isWifiOnly());
                existingInfo.setRetry(info.isRetry());
                existingInfo.setMoveFile(info.isMoveFile());
                existingInfo.setProxy(info.isProxy());
                existingInfo.setSpeedLimit(info.getSpeedLimit());
                existingInfo.setTorrentUpLimit(info.getTorrentUpLimit());
                existingInfo.getTorrent().setSequential(info.getTorrent().isSequential());
            }
        } else {
            // With ignoreExisting set, the lookup is skipped entirely and isDownloading stays
            // false.
            isDownloading = !ignoreExisting && DownloadTaskManager.getInstance().isDownloading(info.getUrl());
            // The length is passed so the check can compare against the expected size; the details
            // go into tagLength.
            fileExists = info.checkFileExists(tagLength, info.getLength());
            sameFolder = DbUtils2.isSameFolder(info.getUrl());
        }
        // An empty or null key leaves the threads untouched, while an empty password is still
        // applied once a key is present.
        if (!TextUtils.isEmpty(user)) {
            // noinspection unchecked
            for (ThreadInfo threadInfo : (List<ThreadInfo>) threadInfos) {
                threadInfo.setM3u8Key(user).setM3u8Iv(password);
            }
        }
        return null;
    }

    @Override
    public void onError(Throwable e) {
        // The base handling runs first; the text below is then written on top.
        super.onError(e);
        // Order matters here: an empty message gets the generic text before any substring matching
        // is tried.
        if (DbUtils2.isEmpty(e.getMessage())) {
            errorView.setText(new StringBuilder()
                    .append(clickListener.downloader.getString(R.string.title_error))
                    .append(": ").append(clickListener.downloader.getString(R.string.some_error_occurred)));
            // An empty tag replaces any 119 left from an earlier failure, so a later tap does not
            // offer a grant for an unrelated error.
            errorView.setTag("");
        } else if (e.getMessage().toLowerCase().contains("permission denied")) {
            errorView.setText(new StringBuilder()
                    .append(clickListener.downloader.getString(R.string.title_error))
                    .append(": ").append(clickListener.downloader.getString(R.string.err_permission_denied))
                    .append(" (").append(clickListener.downloader.getString(R.string.tap_give_permission))
                    .append(")"));
            // the tag marks an error that a tap can resolve by granting the permission
            errorView.setTag(119);
        } else if (e.getMessage().toLowerCase().contains("read-only file system")
                || e.getMessage().toLowerCase().contains("read only file system")
                || e.getMessage().toLowerCase().contains("readonly file system")) {
            errorView.setText(new StringBuilder()
                    .append(clickListener.downloader.getString(R.string.title_error))
                    .append(": ").append(clickListener.downloader.getString(R.string.err_read_only)));
            errorView.setTag("");
        } else if (e instanceof FileNotFoundException) {
            errorView.setText(new StringBuilder()
                    .append(clickListener.downloader.getString(R.string.title_error))
                    .append(": ").append(clickListener.downloader.getString(R.string.err_location_not_found)));
            errorView.setTag("");
        } else {
            // The fallback shows the raw exception message after the error title.
            errorView.setText(clickListener.downloader.getString(R.string.title_error)
                    + ": " + e.getMessage());
            errorView.setTag("");
        }
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (existingInfo == null) {
            // A torrent with no stored match skips every file-exists check, because the flags were
            // never set for it.
            if (info.isTorrent() && DbUtils2.isTorrentEnabled()) {
                BackgroundTask task = new ConfigureAndStartTask(this, clickListener.downloader);
                task.execute();
                return;
            }
            // A running download takes precedence over an existing file; subfolder and overwrite
            // are passed as a single combined flag.
            if (isDownloading) {
                DownloadDialogs.showAlreadyDownloading(startDialog, info, threadInfos, sameFolder, subfolderCheck.isChecked()
                                && overwriteCheck.isChecked(),
                        silentCheck.isChecked(), true);
                return;
            }
            AppDialog.Builder builder;
            if (fileExists) {
                // The callback wraps startDownload; when the prompt is skipped it is called with a
                // null dialog, which is passed on to PromptStartTask.
                DialogCallback callback = (DialogCallback<Dialog>) dialog ->
                        startDownload(info, subfolderCheck, overwriteCheck,
                                silentCheck, threadInfos, trackersDialog, dialog);
                boolean exists = tagLength != null && tagLength.hasExistingDownload(null, info.getLength());
                // The prompt is skipped only when no stored download matches and the settings ask
                // to skip the file-exists dialog.
                if (!exists && DbUtils2.getSettings(clickListener.downloader.getApplicationContext()).skipFileExistsDialog()) {
                    callback.call(null);
                    return;
                }
                String[] options;
                // With a stored download there are five choices, including updating its link;
                // without one there are four. Cancel is always last, and the array is handed to
                // PromptChoiceClickListener so it can map the chosen index back to an option.
                if (exists) {
                    options = new String[]{clickListener.downloader.getString(R.string.add_numbered_file),
                            clickListener.downloader.getString(R.string.overwrite_file),
                            clickListener.downloader.getString(R.string.overwrite_file_remove_download),
                            clickListener.downloader.getString(R.string.update_existing_link),
                            clickListener.downloader.getString(R.string.action_cancel)};
                } else {
                    options = new String[]{clickListener.downloader.getString(R.string.add_numbered_file),
                            clickListener.downloader.getString(R.string.overwrite_file),
                            clickListener.downloader.getString(R.string.overwrite_file_remove_download),
                            clickListener.downloader.getString(R.string.action_cancel)};
                }
                // The dialog is not cancelable, so the user must choose; item 0 (a numbered file)
                // is preselected.
                builder = new AppDialog.Builder(clickListener.downloader)
                        .cancelable(false).title(clickListener.downloader.getString(R.string.file_exists))
                        .content(TextUtils.concat(clickListener.downloader.getString(R.string.file_name),
                                        ": ", DbUtils2.toDisplayName(tagLength.getFileName())))
                        .items(options)
                        .singleChoice(0, new DefaultItemLongClickListener(this))
                        .positiveText(clickListener.downloader.getString(R.string.action_ok))
                        .negativeText(clickListener.downloader.getString(R.string.action_rename))
                        .onNegative(new CancelClickListener(this))
                        .onPositive(new PromptChoiceClickListener(this, callback, options));
            } else if (tagLength != null && tagLength.hasExistingDownload(null, info.getLength())) {
                String[] options = new String[]{clickListener.downloader.getString(R.string.new_download),
                        clickListener.downloader.getString(R.string.update_existing_link),
                        clickListener.downloader.getString(R.string.action_cancel)};
                builder = new AppDialog.Builder(clickListener.downloader)
                        .cancelable(false).title(clickListener.downloader.getString(R.string.file_exists))
                        .content(TextUtils.concat(clickListener.downloader.getString(R.string.file_name),
                                        ": ", DbUtils2.toDisplayName(tagLength.getFileName())))
                        .items(options)
                        .singleChoice(0, new SilentItemLongClickListener(this))
                        .positiveText(clickListener.downloader.getString(R.string.action_ok))
                        .onPositive(new OptionClickListener(this));
            } else {
                // With nothing conflicting, the download goes straight to PrepareStartDownloadTask
                // and no dialog is shown.
                BackgroundTask task = new PrepareStartDownloadTask(this, clickListener.downloader);
                task.execute();
                return;
            }
            builder.show();
        } else {
            // The runnable is built once so that the auto-add setting and the Yes button take the
            // same path.
            Runnable runnable = () -> addTrackers(info, threadInfos, startDialog);
            if (DbUtils2.getSettings(clickListener.downloader.getApplicationContext()).autoAddTrackers()) {
                runnable.run();
                return;
            }
            AppDialog.Builder builder = new AppDialog.Builder(clickListener.downloader)
                    .canceledOnTouchOutside(false).title(clickListener.downloader.getString(R.string.torrent_exists))
                    .content(clickListener.downloader.getString(R.string.q_add_trackers))
                    .positiveText(clickListener.downloader.getString(R.string.action_yes))
                    .negativeText(clickListener.downloader.getString(R.string.action_no))
                    .onPositive((dialog, which) -> runnable.run())
                    .onNegative((dialog, which) -> new RestartDownloadTask(DownloadPrepareTask.this,
                            clickListener.downloader, info, trackersDialog).execute());
            builder.show();
        }
    }

    /**
     * The arguments pass straight into PromptStartTask; dialog may be null when the file-exists
     * prompt was skipped.
     */
    private void startDownload(DownloadInfo info, CheckBox subfolderCheck,
                               CheckBox overwriteCheck, CheckBox silentCheck,
                               List threadInfos, MaterialDialog trackersDialog, Dialog dialog){
        PromptStartTask task = new PromptStartTask(this,
                clickListener.downloader, info, subfolderCheck,
                overwriteCheck, silentCheck, threadInfos, dialog, trackersDialog);
        task.execute();
    }

    private void addTrackers(DownloadInfo info, List threadInfos,
                             MaterialDialog dialog){
        AddTrackersTask task = new AddTrackersTask(this,
                clickListener.downloader, info, threadInfos, dialog);
        task.execute();
    }

    /**
     * These static accessors expose the results of the background step to the helper tasks and
     * listeners that receive this task.
     */
    public static TagLength getTagLength(DownloadPrepareTask task) {
        return task.tagLength;
    }

    public static DownloadInfo getExistingInfo(DownloadPrepareTask task) {
        return task.existingInfo;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // These setters must finish before doInBackground, which reads the torrent state, URL and
        // length from info.
        info.setFolder(filePath);
        info.setType(DbUtils2.toInt(spinner.getTag(), 7));
        info.setUrl(referer);
        info.setFileName(DbUtils2.sanitizeFileName(fileNameView.getFileNameWithExtension()));
        info.setWifiOnly(firstCheckBox.isChecked());
        info.setRetry(secondCheckBox.isChecked());
        info.setAdvanceDownloadMethod(thirdCheckBox.isChecked());
        info.setMoveFile(fourthCheckBox.ۦۖۢ());
        info.setProxy(fifthCheckBox.isChecked());
        // Seek bar progress is zero-based, so a progress of 0 gives 1 thread and a progress of 7
        // gives 8.
        info.setThreadNum(threadBar.getProgress() + 1, true);
        info.setSpeedLimit(DbUtils2.progressToValue(limitBar.getProgress(), false));
        // The trimmed text of nameEdit and extensionEdit is stored as the credentials.
        info.setCredentials(nameEdit.getText().toString().trim(),
                extensionEdit.getText().toString().trim());
        if (info.isTorrent() && DbUtils2.isTorrentEnabled()) {
            // The torrent-only settings are read just when the torrent branch applies; otherwise
            // info keeps its previous values.
            info.setTorrentUpLimit(DbUtils2.progressToValue(timeoutBar.getProgress(), true));
            info.getTorrent().setSequential(sixthCheckBox.isChecked());
        }
        // When no key is required, user stays null and doInBackground skips the per-thread key
        // loop.
        if (info.isM3u8KeyReq()) {
            user = userEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
        }
    }

    /** The existing file the choice prompts are about (its name is the queue the download joins). */
    public static TagLength getSelectedFolder(DownloadPrepareTask task) {
        // Returns the same object as getTagLength.
        return task.tagLength;
    }

    /** The stored torrent the prepared one matched (getExistingInfo): what trackers are added to or restarted. */
    public static DownloadInfo getInfo(DownloadPrepareTask task) {
        // Returns the same object as getExistingInfo.
        return task.existingInfo;
    }
}
