/*
 * Collects the add-download dialog's widget values into downloadInfo on the UI thread in
 * onPreExecute. In the background it checks that the target folder exists and is writable, then
 * looks up state. For a torrent it finds a stored download with the same torrent key and copies
 * the current options onto it; otherwise it records whether the url is active, whether the file
 * exists and whether the url is resumable. Failures go to onError, which writes a status line and
 * tag; success goes to next(), which chooses from those results the follow-up task or dialog. The
 * public result fields are written in one phase and read in a later one.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.StorageFile;
import app.download.TagLength;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrepareDownloadTask extends DialogAsyncTask {
    public final DownloadConfirmListener listener;
    public final DownloadInfo downloadInfo;
    public final String filePath;
    public final MaterialBetterSpinner categorySpinner;
    public final String desc;
    public final FileNameView fileNameView;
    public final CheckBox isAlarm;
    public final CheckBox isRingtone;
    public final CheckBox isNotification;
    public final CheckBox isExtract;
    public final CheckBox removeExistingDownload;
    public final SeekBar connectionsSeekBar;
    public final SeekBar speedSeekBar1;
    public final MaterialEditText username;
    public final MaterialEditText pwd;
    public final SeekBar speedSeekBar2;
    public final CheckBox removeIncompleteFile;
    public final MaterialEditText extraOneEditText;
    public final MaterialEditText extraTwoEditText;
    public final boolean forceNew;
    public final List<ThreadInfo> threadInfos;
    public final TextView statusView;
    public final MaterialDialog progressDialog;
    public final MaterialDialog parentDialog;
    public final CheckBox clipboardDownload;
    public final AtomicBoolean avoidOpeningFile;
    public final CheckBox noWifiIfDownloadInMobileNetwork;
    public final CheckBox openFileWhenComplete;
    public final boolean skipExisting;
    /**
     * Stays false when forceNew is set or for torrents; set only in the non-torrent branch of
     * doInBackground.
     */
    public boolean isActive = false;
    public boolean fileExists = false;
    public boolean resumable = false;
    /**
     * Non-null only when a supported torrent matched a stored download. It decides next()'s outer
     * branch: tracker addition instead of a new add.
     */
    public DownloadInfo existingInfo;
    /**
     * Set, together with extraTwo, only in onPreExecute when isM3u8KeyReq() holds; otherwise it
     * stays null.
     */
    public String extraOne;
    public String extraTwo;
    /**
     * Passed to checkFileExists in doInBackground, then read in next() through matchesExisting and
     * getFileName, and wrapped by getHelper.
     */
    public TagLength tagLength = new TagLength();


    public PrepareDownloadTask(DownloadConfirmListener downloadConfirmListener, Activity activity, boolean showProgress, DownloadInfo info, String path, MaterialBetterSpinner category, String fileDesc, FileNameView fileName, CheckBox isAlarmCheckBox, CheckBox isRingtoneCheckBox, CheckBox isNotificationCheckBox, CheckBox isExtractCheckBox, CheckBox removeExistingDownload, SeekBar connectionsSeekBar, final SeekBar speedSeekBar1, MaterialEditText username, MaterialEditText pwd, final SeekBar speedSeekBar2, CheckBox removeIncompleteFile, MaterialEditText extraOneEditText, MaterialEditText extraTwoEditText, boolean forceNew, List<ThreadInfo> threadInfos, TextView statusView, MaterialDialog progressDialog, MaterialDialog parentDialog, CheckBox clipboardDownloadTicked, AtomicBoolean avoidOpeningFile, CheckBox noWifiIfDownloadInMobileNetwork, CheckBox openFileWhenComplete, boolean skipExisting) {
        super(activity, showProgress);
        this.listener = downloadConfirmListener;
        this.downloadInfo = info;
        this.filePath = path;
        this.categorySpinner = category;
        this.desc = fileDesc;
        this.fileNameView = fileName;
        this.isAlarm = isAlarmCheckBox;
        this.isRingtone = isRingtoneCheckBox;
        this.isNotification = isNotificationCheckBox;
        this.isExtract = isExtractCheckBox;
        this.removeExistingDownload = removeExistingDownload;
        this.connectionsSeekBar = connectionsSeekBar;
        this.speedSeekBar1 = speedSeekBar1;
        this.username = username;
        this.pwd = pwd;
        this.speedSeekBar2 = speedSeekBar2;
        this.removeIncompleteFile = removeIncompleteFile;
        this.extraOneEditText = extraOneEditText;
        this.extraTwoEditText = extraTwoEditText;
        this.forceNew = forceNew;
        this.threadInfos = threadInfos;
        this.statusView = statusView;
        this.progressDialog = progressDialog;
        this.parentDialog = parentDialog;
        this.clipboardDownload = clipboardDownloadTicked;
        this.avoidOpeningFile = avoidOpeningFile;
        this.noWifiIfDownloadInMobileNetwork = noWifiIfDownloadInMobileNetwork;
        this.openFileWhenComplete = openFileWhenComplete;
        this.skipExisting = skipExisting;
    }

    @Override
    public Void doInBackground() throws Exception {
        // The folder is checked before any lookup: a missing folder is reported as not found
        // before write access is asked about. The "permission denied" text thrown here is what
        // onError matches to offer the permission prompt.
        StorageFile sf = new StorageFile(filePath);
        sf.refresh();
        if (!sf.exists())
            throw new FileNotFoundException(listener.activity.getString(R.string.err_location_not_found));
        //storage permission
        if (!sf.canWrite())
            throw new Exception("permission denied");
        if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            existingInfo = DownloadTaskManager.getInstance().getDatabase().findTorrentDownload(downloadInfo.getTorrent().ۦۗۡ());
            if (existingInfo != null) {
                // Only these options are copied from the freshly built info onto the stored
                // torrent, so this dialog's choices apply to it. Folder, file name, thread count
                // and credentials are not copied.
                existingInfo.setWifiOnly(downloadInfo.isWifiOnly());
                existingInfo.setRetry(downloadInfo.isRetry());
                existingInfo.setMoveFile(downloadInfo.isMoveFile());
                existingInfo.setProxy(downloadInfo.isProxy());
                existingInfo.setSpeedLimit(downloadInfo.getSpeedLimit());
                existingInfo.setTorrentUpLimit(downloadInfo.getTorrentUpLimit());
                existingInfo.getTorrent().setSequential(downloadInfo.getTorrent().isSequential());
            }
        } else {
            // With forceNew set, the active-download lookup is skipped and next() never shows the
            // active-download dialog.
            isActive = forceNew ? false : DownloadTaskManager.getInstance().isDownloadActive(downloadInfo.getUrl());
            fileExists = downloadInfo.checkFileExists(tagLength, downloadInfo.getLength());
            // Read in next() only when passed to the active-download dialog.
            resumable = DbUtils2.isResumable(downloadInfo.getUrl());
        }
        // extraOne is filled only in onPreExecute when isM3u8KeyReq() holds. When it is empty or unset the
        // thread infos are left untouched; otherwise every ThreadInfo gets both values.
        if (!TextUtils.isEmpty(extraOne))
            for (ThreadInfo ti : threadInfos)
                ti.setM3u8Key(extraOne).setM3u8Iv(extraTwo);
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The url is taken from desc, not from the listener.
        downloadInfo.setFolder(filePath);
        downloadInfo.setType(DbUtils2.toInt(categorySpinner.getTag(), 7));
        downloadInfo.setUrl(desc);
        downloadInfo.setFileName(DbUtils2.cleanFileName(fileNameView.getFileNameWithExtension()));
        // The checkboxes feed options by what the code sets, not by their names: isAlarm sets
        // wifi-only, isRingtone retry, isNotification the advance download method, isExtract
        // move-file, removeExistingDownload proxy, and later removeIncompleteFile sequential.
        downloadInfo.setWifiOnly(isAlarm.isChecked());
        downloadInfo.setRetry(isRingtone.isChecked());
        downloadInfo.setAdvanceDownloadMethod(isNotification.isChecked());
        downloadInfo.setMoveFile(isExtract.ۦۖۢ());
        downloadInfo.setProxy(removeExistingDownload.isChecked());
        // The seek bar is zero-based, so progress 0 gives 1 thread and progress 7 gives 8. The
        // true flag is passed through to setThreadNum.
        downloadInfo.setThreadNum(connectionsSeekBar.getProgress() + 1, true);
        // The false flag here and the true flag for the upload limit select which conversion
        // progressToSpeedLimit applies to the same kind of seek bar value.
        downloadInfo.setSpeedLimit(DbUtils2.progressToSpeedLimit(speedSeekBar1.getProgress(), false));
        downloadInfo.setCredentials(username.getText().toString().trim(), pwd.getText().toString().trim());
        // The second speed limit and the incomplete-file option apply only when isTorrent() holds and
        // torrents are supported, matching the branch in doInBackground.
        if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            downloadInfo.setTorrentUpLimit(DbUtils2.progressToSpeedLimit(speedSeekBar2.getProgress(), true));
            downloadInfo.getTorrent().setSequential(removeIncompleteFile.isChecked());
        }
        if (downloadInfo.isM3u8KeyReq()) {
            extraOne = extraOneEditText.getText().toString().trim();
            extraTwo = extraTwoEditText.getText().toString().trim();
        }
    }


    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // A blank message gets the generic "some error occurred" text, since there is nothing to
        // match on.
        if (DbUtils2.isBlank(e.getMessage())) {
            statusView.setText(listener.activity.getString(R.string.title_error) + ": " + listener.activity.getString(R.string.some_error_occurred));
            statusView.setTag("");
        } else if (!e.getMessage().toLowerCase().contains("permission denied")) {
            // Three spellings of the read-only wording are matched; any of them shows
            // err_read_only instead of the raw message.
            if (!e.getMessage().toLowerCase().contains("read-only file system") && !e.getMessage().toLowerCase().contains("read only file system") && !e.getMessage().toLowerCase().contains("readonly file system"))
                if (!(e instanceof FileNotFoundException))
                    statusView.setText(listener.activity.getString(R.string.title_error) + ": " + e.getMessage());
                else
                    statusView.setText(listener.activity.getString(R.string.title_error) + ": " + listener.activity.getString(R.string.err_location_not_found));
            else
                statusView.setText(listener.activity.getString(R.string.title_error) + ": " + listener.activity.getString(R.string.err_read_only));
            // An empty tag marks every non-permission error; 119 marks only the permission case
            // below.
            statusView.setTag("");
        } else {
            // The message from doInBackground's canWrite check lands here. The text adds a tap
            // hint, and tag 119 lets a tap handler tell this case apart from the others.
            statusView.setText(new StringBuilder().append(listener.activity.getString(R.string.title_error)).append(": ").append(listener.activity.getString(R.string.err_permission_denied)).append(" (").append(listener.activity.getString(R.string.tap_give_permission)).append(")"));
            statusView.setTag(119);
        }
        // Made visible after every branch, so each failure shows some status text.
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        next();
    }

    /** The Add button's next step; the Start button's is MainStartTask's. */
    protected void next() {
        // existingInfo is set only for a supported torrent, so every non-torrent download takes
        // this branch.
        if (existingInfo == null) {
            if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
                // A supported torrent with no stored match skips the active and existing-file
                // checks entirely.
                new AddTorrentTask(this, listener.activity, false).execute();
            } else
                if (isActive) {
                    // The open-file flag passed is true only when both clipboardDownload and
                    // openFileWhenComplete are checked. The active check takes priority over
                    // fileExists.
                    DownloadDialogs.showActiveDownloadDialog(progressDialog, downloadInfo, threadInfos, resumable, clipboardDownload.isChecked() && openFileWhenComplete.isChecked(), noWifiIfDownloadInMobileNetwork.isChecked(), false);
                } else if (fileExists) {
                    // The same callback serves the "add numbered file" choice and automatic
                    // renaming; the dialog argument is null in the automatic case.
                    DialogCallback<Dialog> replace = dialog -> replaceDownload(downloadInfo, skipExisting, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, parentDialog, dialog);
                    // tag is 1 when existing files are not skipped and the stored record's length
                    // matches this download's length. For example, with skipExisting false and a
                    // match, the list below gains "update existing link".
                    int tag = !skipExisting && tagLength != null && tagLength.matchesExisting(null, downloadInfo.getLength()) ? 1 : 0;
                    final MaterialDialog.Builder builder;
                    // The choice dialog is forced when tag is 1, even with auto-rename on. With
                    // auto-rename on and tag 0, the file is renamed without asking.
                    if (tag == 1 || !DbUtils2.getSettings(listener.activity.getApplicationContext()).autoRenameExistingFiles()) {


                        // With tag 1 the list has 5 entries and index 3 is "update existing link";
                        // with tag 0 it has 4 entries and index 3 is cancel. handleFileChoice
                        // tells these apart by items.length.
                        String[] items = tag == 1 ? new String[]{listener.activity.getString(R.string.add_numbered_file), listener.activity.getString(R.string.overwrite_file), listener.activity.getString(R.string.overwrite_file_remove_download), listener.activity.getString(R.string.update_existing_link), listener.activity.getString(R.string.action_cancel)} : new String[]{listener.activity.getString(R.string.add_numbered_file), listener.activity.getString(R.string.overwrite_file), listener.activity.getString(R.string.overwrite_file_remove_download), listener.activity.getString(R.string.action_cancel)};
                        // The first entry starts selected, and the dialog cannot be cancelled.
                        // Rename closes it and moves focus to the name field, leaving the add
                        // dialog open for editing.
                        builder = new MaterialDialog.Builder(listener.activity).cancelable(false).title(listener.activity.getString(R.string.file_exists)).content(TextUtils.concat(listener.activity.getString(R.string.file_name), ": ", DbUtils2.toDisplayText(tagLength.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> false).positiveText(listener.activity.getString(R.string.action_ok)).negativeText(listener.activity.getString(R.string.action_rename)).onNegative((dialog, which) -> {
                            dialog.dismiss();
                            fileNameView.requestFocusName();
                        }).onPositive((dialog, which) -> handleFileChoice(replace, downloadInfo, skipExisting, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, parentDialog, items, dialog, which));
                        builder.show();
                    }
                else
                    replace.call(null);
            } else {
                // Reached when the url is not active and no file exists. Without a length match
                // the download goes straight to RedownloadTask.
                int tag = !skipExisting && tagLength != null && tagLength.matchesExisting(null, downloadInfo.getLength()) ? 1 : 0;
                if (tag == 1) {


                    String[] items = new String[]{listener.activity.getString(R.string.new_download), listener.activity.getString(R.string.update_existing_link), listener.activity.getString(R.string.action_cancel)};
                    // The three choices here are handled by DownloadChoiceListener, which receives
                    // this task.
                    new MaterialDialog.Builder(listener.activity).cancelable(false).title(listener.activity.getString(R.string.file_exists)).content(TextUtils.concat(listener.activity.getString(R.string.file_name), ": ", DbUtils2.toDisplayText(tagLength.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> false).positiveText(listener.activity.getString(R.string.action_ok)).onPositive(new DownloadChoiceListener(this)).show();
                } else
                    new RedownloadTask(this, listener.activity).execute();
            }
        } else {

            // A stored torrent matched. Its trackers are added through AddTrackersTask, either
            // right away when autoAddTrackers is on or after the user answers yes; no closes the
            // add dialog.
            Runnable addMagnetTrackers = () -> new AddTrackersTask(this, listener.activity, downloadInfo, threadInfos, progressDialog).execute();
            final MaterialDialog.Builder alertBuilder;
            if (DbUtils2.getSettings(listener.activity.getApplicationContext()).autoAddTrackers()) {
                addMagnetTrackers.run();
            } else {
                alertBuilder = new MaterialDialog.Builder(listener.activity).canceledOnTouchOutside(false).title(listener.activity.getString(R.string.torrent_exists)).content(listener.activity.getString(R.string.q_add_trackers)).positiveText(listener.activity.getString(R.string.action_yes)).negativeText(listener.activity.getString(R.string.action_no)).onPositive((dialog, which) -> {
                    addMagnetTrackers.run();
                }).onNegative((dialog, which) -> {
                    parentDialog.dismiss();
                });
                alertBuilder.show();
            }
        }
    }

    private void replaceDownload(DownloadInfo downloadInfo, boolean skipExisting, CheckBox clipboardDownload, AtomicBoolean avoidOpeningFile, CheckBox noWifiIfDownloadInMobileNetwork, List<ThreadInfo> threadInfos, MaterialDialog parentDialog, Dialog dialog) {
        new ReplaceDownloadTask(this, listener.activity, downloadInfo, skipExisting, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, dialog, parentDialog).execute();
    }

    private void handleFileChoice(DialogCallback<Dialog> replace, DownloadInfo downloadInfo, boolean skipExisting, CheckBox clipboardDownload, AtomicBoolean avoidOpeningFile, CheckBox noWifiIfDownloadInMobileNetwork, List<ThreadInfo> threadInfos, MaterialDialog parentDialog, String[] items, MaterialDialog dialog, Sentiment sentiment) {
        // Example with the 4-entry list: index 0 renames, 1 and 2 overwrite, and index 3 is
        // cancel, which falls to the final else because items.length is not above 4.
        if (dialog.getSelectedIndex() == 0) //add numbered file
            replace.call(dialog);
        else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) { //overwrite file
            // Indexes 1 and 2 both go to MoveDownloadTask. The dialog is passed along with the
            // selection.
            new MoveDownloadTask(this, listener.activity, downloadInfo, skipExisting, dialog, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, parentDialog).execute();
        } else
            if (items.length > 4 && dialog.getSelectedIndex() == 3)
                new ReinsertDownloadTask(this, listener.activity, downloadInfo, threadInfos, dialog, parentDialog).execute();
            else {
                // Cancelling closes both the choice dialog and the add dialog, so nothing is
                // added.
                dialog.dismiss();
                parentDialog.dismiss();
            }
    }

    /** The stored torrent the prepared one matched: what its trackers are added to. */
    public static DownloadInfo getInfo(PrepareDownloadTask task) {
        // Null when the task matched no stored torrent or doInBackground has not run.
        return task.existingInfo;
    }

    /** The stored download the prepared one matched, for "update existing link". */
    public static class NameHelper {
        private final TagLength record;

        public NameHelper(TagLength record) {
            this.record = record;
        }

        /** The matched record (its tag), as DownloadStartTask.getRecord gives it. */
        public String getNewName() {
            // Returns the record's id.
            return record.getId();
        }
    }

    public static NameHelper getHelper(PrepareDownloadTask task) {
        // Wraps the same TagLength instance the task passed to checkFileExists, so the helper
        // reflects its state at call time. Each call creates a new wrapper.
        return new NameHelper(task.tagLength);
    }
}
