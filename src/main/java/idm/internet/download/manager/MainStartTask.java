/*
 * Chooses what the main screen's add dialog does next, after the inherited checks have set
 * existingInfo, isActive, fileExists and tagLength. next() tests these in a fixed order: stored
 * torrent, supported torrent, active download, existing file, known link. The first match returns
 * before the later ones run. Each outcome builds a separate task, and each task gets this object,
 * the shared widgets and threadInfos, and the parent dialog. The cancel choices close the choice
 * dialog and the parent dialog directly.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;
import app.download.DialogCallback;
import app.download.MaterialDialog;
import app.download.TagLength;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Start button of the main screen's add dialog: the same checks as PrepareDownloadTask (the
 * Add button), then the step that stores and starts the download. A new link is stored and
 * started (AddDownloadFromStartTask with UpdateDownloadTask); a file that exists is numbered,
 * overwritten (DeleteAndRestartTask) or its stored download gets the new link and is resumed
 * (StartDownloadListTask); a link that is known starts a new download (StartAndAddTask) or resumes
 * the stored one (ContinueDownloadTask); a torrent that is stored is restarted (StartRestartTask)
 * when no trackers are added.
 */
public class MainStartTask extends PrepareDownloadTask {

    /**
     * Every argument goes to the superclass unchanged; this subclass only replaces next().
     */
    public MainStartTask(DownloadConfirmListener downloadConfirmListener, Activity activity, boolean showProgress, DownloadInfo info, String path, MaterialBetterSpinner category, String fileDesc, FileNameView fileName, CheckBox isAlarmCheckBox, CheckBox isRingtoneCheckBox, CheckBox isNotificationCheckBox, CheckBox isExtractCheckBox, CheckBox removeExistingDownload, SeekBar connectionsSeekBar, SeekBar speedSeekBar1, MaterialEditText username, MaterialEditText pwd, SeekBar speedSeekBar2, CheckBox removeIncompleteFile, MaterialEditText extraOneEditText, MaterialEditText extraTwoEditText, boolean forceNew, List<ThreadInfo> threadInfos, TextView statusView, MaterialDialog progressDialog, MaterialDialog parentDialog, CheckBox clipboardDownloadTicked, AtomicBoolean avoidOpeningFile, CheckBox noWifiIfDownloadInMobileNetwork, CheckBox openFileWhenComplete, boolean skipExisting) {
        super(downloadConfirmListener, activity, showProgress, info, path, category, fileDesc, fileName, isAlarmCheckBox, isRingtoneCheckBox, isNotificationCheckBox, isExtractCheckBox, removeExistingDownload, connectionsSeekBar, speedSeekBar1, username, pwd, speedSeekBar2, removeIncompleteFile, extraOneEditText, extraTwoEditText, forceNew, threadInfos, statusView, progressDialog, parentDialog, clipboardDownloadTicked, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, openFileWhenComplete, skipExisting);
    }

    /** The stored download of the same file or link that the check found (its tag is getId()). */
    public static TagLength getRecord(MainStartTask task) {
        return task.tagLength;
    }

    @Override
    protected void next() {
        // The screen activity supplies the strings, the settings context and the owner for every
        // dialog built below.
        MainActivity activity = listener.activity;
        if (existingInfo != null) {
            // A stored torrent: its trackers are added, or it is started again.
            Runnable addMagnetTrackers = () -> new AddTrackersTask(this, activity, downloadInfo, threadInfos, progressDialog).execute();
            // With the automatic-tracker setting on, the question is skipped and trackers are
            // added at once.
            if (DbUtils2.getSettings(activity.getApplicationContext()).autoAddTrackers()) {
                addMagnetTrackers.run();
            } else {
                // Touching outside cannot close this question. Yes adds the trackers, and No
                // restarts the stored torrent instead.
                new MaterialDialog.Builder(activity).canceledOnTouchOutside(false).title(activity.getString(R.string.torrent_exists)).content(activity.getString(R.string.q_add_trackers)).positiveText(activity.getString(R.string.action_yes)).negativeText(activity.getString(R.string.action_no)).onPositive((dialog, which) -> addMagnetTrackers.run()).onNegative((dialog, which) -> new StartRestartTask(this, activity, downloadInfo, parentDialog).execute()).show();
            }
            // Returning here keeps the torrent, active and file checks from also running for a
            // stored torrent.
            return;
        }
        // A torrent link goes to AddTorrentTask only when torrents are supported. Otherwise it
        // continues through the ordinary file and link checks below.
        if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            new AddTorrentTask(this, activity, true).execute();
            return;
        }
        if (isActive) {
            // The open-when-complete flag is passed as true only when both the clipboard box and
            // the open-file box are ticked.
            DownloadDialogs.showActiveDownloadDialog(progressDialog, downloadInfo, threadInfos, resumable, clipboardDownload.isChecked() && openFileWhenComplete.isChecked(), noWifiIfDownloadInMobileNetwork.isChecked(), false);
            return;
        }
        // A link counts as known only when skipExisting is off, a stored record exists, and that
        // record matches this download's length. With skipExisting on, linkKnown is always false,
        // so the update-link choice never appears.
        boolean linkKnown = !skipExisting && tagLength != null && tagLength.matchesExisting(null, downloadInfo.getLength());
        if (fileExists) {
            // The numbered-file action takes the choice dialog so that it can close it; the
            // automatic path below has no dialog and passes null.
            DialogCallback<Dialog> numbered = dialog -> new AddDownloadFromStartTask(this, activity, downloadInfo, skipExisting, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, dialog, parentDialog).execute();
            // Automatic renaming applies only to unknown links, so a known link always gets the
            // dialog with its update-link choice.
            if (!linkKnown && DbUtils2.getSettings(activity.getApplicationContext()).autoRenameExistingFiles()) {
                numbered.call(null);
                return;
            }
            // The indexes are 0 numbered, 1 overwrite, 2 overwrite and remove, then 3 update link
            // only in the five-item list, and last cancel. With four items, index 3 is cancel.
            String[] items = linkKnown ? new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)} : new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.action_cancel)};
            // The item callback returns false and does nothing, so the choice is read only when OK
            // is pressed. Rename closes just this dialog and focuses the file-name field, and the
            // add dialog stays open for editing.
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DbUtils2.toDisplayText(tagLength.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).negativeText(activity.getString(R.string.action_rename)).onNegative((dialog, which) -> {
                dialog.dismiss();
                fileNameView.requestFocusName();
            }).onPositive((dialog, which) -> {
                int index = dialog.getSelectedIndex();
                // Overwrite and overwrite-and-remove both start DeleteAndRestartTask. The
                // items.length check sends index 3 of the four-item list, which is cancel, to the
                // else branch.
                if (index == 0)
                    numbered.call(dialog);
                else if (index == 1 || index == 2)
                    new DeleteAndRestartTask(this, activity, downloadInfo, dialog, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, parentDialog).execute();
                else if (items.length > 4 && index == 3)
                    new StartDownloadListTask(this, activity, downloadInfo, threadInfos, dialog, parentDialog).execute();
                else {
                    // Cancel closes the choice dialog and the add dialog without storing anything.
                    dialog.dismiss();
                    parentDialog.dismiss();
                }
            }).show();
        } else if (linkKnown) {
            // Index 0 stores a fresh download, index 1 resumes the stored one with this link, and
            // index 2 cancels. This dialog has no rename button.
            String[] items = new String[]{activity.getString(R.string.new_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DbUtils2.toDisplayText(tagLength.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).onPositive((dialog, which) -> {
                if (dialog.getSelectedIndex() == 0)
                    new StartAndAddTask(this, activity, downloadInfo, skipExisting, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, dialog, parentDialog).execute();
                else if (dialog.getSelectedIndex() == 1)
                    new ContinueDownloadTask(this, activity, downloadInfo, threadInfos, dialog, parentDialog).execute();
                else {
                    dialog.dismiss();
                    parentDialog.dismiss();
                }
            }).show();
        } else
            new UpdateDownloadTask(new AddDownloadFromStartTask(this, activity, downloadInfo, skipExisting, clipboardDownload, avoidOpeningFile, noWifiIfDownloadInMobileNetwork, threadInfos, parentDialog, progressDialog), activity).execute();
    }
}
