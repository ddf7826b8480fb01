/*
 * Checks the chosen save folder and then decides how a prepared download is added. onPreExecute
 * copies the form widgets into downloadInfo, and the M3U8 key fields into firstValue/secondValue.
 * doInBackground then checks the folder and either finds a stored torrent with the same identity
 * or computes the duplicate-URL, existing-file and torrent-link flags. onPostExecute reads those
 * fields in a fixed order and either starts a helper task or shows a dialog whose listeners
 * receive this task. The listeners read tagLength and existingInfo back through the static
 * accessors, and any failure is written into statusView by onError.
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

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.AppDialog.MaterialDialogBuilder;
import app.download.StorageFile;
import app.download.TagLength;

import idm.clone.internet.download.manager.pro.R;

import java.io.FileNotFoundException;
import java.util.List;

public class DownloadStartTask extends DialogAsyncTask
{
    /**
     * Per-thread records; doInBackground casts this raw list to List<ThreadInfo> and stamps each
     * entry with the key and IV when firstValue is non-empty.
     */
    public final List threadInfos;
    public final DownloadInfo downloadInfo;
    public final TextView statusView;
    public final String filePath;
    public final MaterialBetterSpinner categorySpinner;
    public final String urlText;
    public final FileNameView fileNameView;
    /**
     * Widget roles as read in onPreExecute: 1 wifi-only, 2 retry, 3 advanced method, 4 move file,
     * 5 proxy, 6 sequential torrent; 7–9 are only read in onPostExecute and passed to the add
     * paths.
     */
    public final CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, checkBox8, checkBox9;
    /**
     * seekBar1 gives the thread count (progress + 1), seekBar2 the speed limit and seekBar3 the
     * torrent upload limit.
     */
    public final SeekBar seekBar1, seekBar2, seekBar3;
    /**
     * editText1/2 hold the trimmed credentials; editText3/4 are read only when downloadInfo
     * requires an M3U8 key.
     */
    public final MaterialEditText editText1, editText2, editText3, editText4;
    /**
     * When true, isDuplicate stays false and the task manager is never asked about the URL.
     */
    public final boolean skipDuplicateCheck;
    /**
     * parentDialog goes to the tracker and duplicate paths; torrentDialog is dismissed on "no" and
     * handed to AddDownloadTask.
     */
    public final MaterialDialog parentDialog;
    public final MaterialDialog torrentDialog;

    public final DownloadClickListener clickListener;
    /**
     * These three flags are set only in the non-torrent branch of doInBackground, so on the
     * torrent path they keep their false defaults.
     */
    public boolean isDuplicate = false;
    public boolean fileExists = false;
    public boolean isTorrentLink = false;
    /**
     * Starts non-null and is passed to checkFileExists; the file-exists and matching-record
     * dialogs later read its name.
     */
    public TagLength tagLength = new TagLength();
    /**
     * Null unless onPreExecute saw a key requirement; a null or empty firstValue skips the
     * per-thread stamping.
     */
    public String firstValue, secondValue;
    /**
     * Non-null selects the first branch of onPostExecute, which offers to add trackers to this
     * stored torrent.
     */
    public DownloadInfo existingInfo;

    public DownloadStartTask(final DownloadClickListener clickListener, final Activity activity, boolean cancelable,
                             final DownloadInfo downloadInfo, final String filePath, final MaterialBetterSpinner spinner, final String urlText, final FileNameView fileNameView,
                             final CheckBox checkBox1, final CheckBox checkBox2, final CheckBox checkBox3, final CheckBox checkBox4, final CheckBox checkBox5,
                             final SeekBar seekBar1, final SeekBar seekBar2, final MaterialEditText editText1, final MaterialEditText editText2,
                             final SeekBar seekBar3, final CheckBox checkBox6, final MaterialEditText editText3, final MaterialEditText editText4, final boolean skipDuplicateCheck,
                             final List threadInfos, TextView statusView, final MaterialDialog dialog, final MaterialDialog torrentDialog,
                             final CheckBox checkBox7, final CheckBox checkBox8, final CheckBox checkBox9) {
        super(activity, cancelable);
        this.clickListener = clickListener;
        this.downloadInfo = downloadInfo;
        this.filePath = filePath;
        this.categorySpinner = spinner;
        this.urlText = urlText;
        this.fileNameView = fileNameView;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.seekBar3 = seekBar3;
        this.checkBox6 = checkBox6;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.skipDuplicateCheck = skipDuplicateCheck;
        this.threadInfos = threadInfos;
        this.statusView = statusView;
        this.parentDialog = dialog;
        this.torrentDialog = torrentDialog;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.checkBox9 = checkBox9;
    }

    /**
     * Hands this task to a new TrackerAddTask together with the downloader, and executes it.
     */
    private void addTrackers(final DownloadInfo downloadInfo, final List threadInfos, final MaterialDialog dialog) {
        new TrackerAddTask(this, clickListener.downloader, downloadInfo, threadInfos, dialog).execute();
    }

    /**
     * Note the order in the call: dialog2 (the dialog given to the callback, null on the silent
     * path) comes before dialog (torrentDialog).
     */
    private void startAddDownload(final DownloadInfo downloadInfo, final CheckBox checkBox7, final CheckBox checkBox8,
                                  final CheckBox checkBox9, final List threadInfos, final MaterialDialog dialog, final Dialog dialog2) {
        new AddDownloadTask(this, clickListener.downloader, downloadInfo,
                checkBox7, checkBox8, checkBox9,
                threadInfos, dialog2, dialog).execute();
    }

    /**
     * Static so helper listeners holding this task can read its state; getRecord returns the same
     * tagLength object, and getExistingInfo and getInfo both return existingInfo.
     */
    public static TagLength getTagLength(DownloadStartTask task) {
        return task.tagLength;
    }

    /** The stored download of the same file that the file-exists check found (its tag is getId()). */
    public static TagLength getRecord(DownloadStartTask task) {
        return task.tagLength;
    }

    public static DownloadInfo getExistingInfo(DownloadStartTask task) {
        return task.existingInfo;
    }

    @Override
    public Void doInBackground() throws Exception {
        final StorageFile file = new StorageFile(filePath);
        // Prepared before the existence and permission checks below use it.
        file.prepare();

        // A missing folder is reported as not found before write access is asked about.
        if (!file.exists()) {
            // The message is the localized not-found text, so onError reaches its
            // FileNotFoundException branch unless that text contains one of the earlier matched
            // phrases.
            throw new FileNotFoundException(clickListener.downloader.getString(R.string.err_location_not_found));
        }

        if (!file.hasPermission()) {
            // The literal text is exactly what onError searches for, so this case shows the
            // permission message and gets tag 119.
            throw new Exception("permission denied");
        }

        // Without torrent support even a torrent download takes the plain branch below.
        if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            // The repository is searched using a key taken from the new torrent; null means no
            // stored torrent matches.
            existingInfo = DownloadTaskManager.getInstance().getRepository().findDownloadInfo(downloadInfo.getTorrent().ۦۗۡ());
            if (existingInfo != null) {
                // The options just chosen in the form are copied onto the stored record, so adding
                // trackers to it carries the user's current choices.
                existingInfo.setWifiOnly(downloadInfo.isWifiOnly());
                existingInfo.setRetry(downloadInfo.isRetry());
                existingInfo.setMoveFile(downloadInfo.isMoveFile());
                existingInfo.setProxy(downloadInfo.isProxy());

                existingInfo.setSpeedLimit(downloadInfo.getSpeedLimit());
                existingInfo.setTorrentUpLimit(downloadInfo.getTorrentUpLimit());
                existingInfo.getTorrent().setSequential(downloadInfo.getTorrent().isSequential());
            }
        } else {
            // The && short-circuits, so when skipDuplicateCheck is true the task manager is not
            // queried.
            isDuplicate = !skipDuplicateCheck && DownloadTaskManager.getInstance().containsDownload(downloadInfo.getUrl());
            fileExists = downloadInfo.checkFileExists(tagLength, downloadInfo.getLength());
            // This flag is only consumed in the duplicate branch of onPostExecute.
            isTorrentLink = DbUtils2.isTorrentLink(downloadInfo.getUrl());
        }

        // Only the key is tested; an empty IV is still written when a key is present.
        if (!TextUtils.isEmpty(firstValue)) {
            for (ThreadInfo info : (List<ThreadInfo>) threadInfos) {
                info.setM3u8Key(firstValue).setM3u8Iv(secondValue);
            }
        }

        // Results travel through the fields, not the return value.
        return null;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // An empty message falls through to the generic "some error occurred" text.
        if (!DbUtils2.isEmptyString(e.getMessage())) {
            // The match is case-insensitive, and tag 119 is set only here; every other branch sets
            // an empty tag, so readers of the tag can tell this case apart.
            if (e.getMessage().toLowerCase().contains("permission denied")) {
                statusView.setText(clickListener.downloader.getString(R.string.title_error) + ": " +
                        clickListener.downloader.getString(R.string.err_permission_denied) + " (" +
                        clickListener.downloader.getString(R.string.tap_give_permission) + ")");
                statusView.setTag(119);
            } else if (e.getMessage().toLowerCase().contains("read-only file system") || e.getMessage().toLowerCase().contains("read only file system") || e.getMessage().toLowerCase().contains("readonly file system")) {
                statusView.setText(clickListener.downloader.getString(R.string.title_error) + ": " + clickListener.downloader.getString(R.string.err_read_only));
                statusView.setTag("");
            } else if (e instanceof FileNotFoundException) {
                statusView.setText(clickListener.downloader.getString(R.string.title_error) + ": " + clickListener.downloader.getString(R.string.err_location_not_found));
                statusView.setTag("");
            } else {
                // Any other error shows its raw message after the error title.
                statusView.setText(clickListener.downloader.getString(R.string.title_error) + ": " + e.getMessage());
                statusView.setTag("");
            }
        } else {
            statusView.setText(clickListener.downloader.getString(R.string.title_error) + ": " + clickListener.downloader.getString(R.string.some_error_occurred));
            statusView.setTag("");
        }
        // Shown in every branch, including the empty-message one.
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Only the branches that fall through to show() assign this; every other branch returns
        // first.
        final MaterialDialogBuilder builder;

        // Branch order decides precedence. For example, a non-torrent URL that is already queued
        // and whose file is on disk takes the duplicate branch, so the file-exists dialog never
        // appears.
        if (existingInfo != null) {
            final Runnable runnable = () -> addTrackers(downloadInfo, threadInfos, parentDialog);

            // With auto-add enabled, trackers are added at once and no dialog is built.
            if (DbUtils2.getSettings(clickListener.downloader.getApplicationContext()).isAutoAddTrackers()) {
                runnable.run();
                return;
            } else {
                // autoDismiss(false) leaves dismissal to the callbacks: "yes" only runs the
                // tracker task, and "no" dismisses torrentDialog.
                builder = new MaterialDialogBuilder(clickListener.downloader)
                        .autoDismiss(false)
                        .title(clickListener.downloader.getString(R.string.torrent_exists))
                        .content(clickListener.downloader.getString(R.string.q_add_trackers))
                        .positiveText(clickListener.downloader.getString(R.string.action_yes))
                        .negativeText(clickListener.downloader.getString(R.string.action_no))
                        .onPositive((dialog1, which) -> runnable.run())
                        .onNegative((dialog1, which) -> torrentDialog.dismiss());
            }
        } else if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            // A supported torrent with no stored match goes straight to AddFileTask.
            new AddFileTask(this, clickListener.downloader).execute();
            return;
        } else if (isDuplicate) {
            // The first two options are collapsed into one flag (checkBox7 and checkBox8 both
            // checked).
            DownloadDialogs.startTorrentDownload(parentDialog, downloadInfo, threadInfos, isTorrentLink,
                    checkBox7.isChecked() && checkBox8.isChecked(), checkBox9.isChecked(), false);
            return;
        } else if (fileExists) {
            // The chosen dialog is passed through to startAddDownload, where it becomes dialog2.
            final DialogCallback<Dialog> callback = dialog -> startAddDownload(downloadInfo,
                    checkBox7, checkBox8, checkBox9, threadInfos, torrentDialog, dialog);
            // When this holds, the list gains an update-existing-link choice.
            final boolean hasTags = tagLength != null && tagLength.matches(null, downloadInfo.getLength());

            // The dialog appears when there is a match or silent add is off; silent add with no
            // match skips it.
            if (hasTags || !DbUtils2.getSettings(clickListener.downloader.getApplicationContext()).isSilentAdd()) {
                final String[] items;

                // Cancel is always last. With a match, update-existing is index 3 and cancel is
                // index 4; without one, cancel is index 3. ChoiceClickListener receives items so
                // it can map the chosen index.
                if (hasTags) {
                    items = new String[]{clickListener.downloader.getString(R.string.add_numbered_file),
                            clickListener.downloader.getString(R.string.overwrite_file),
                            clickListener.downloader.getString(R.string.overwrite_file_remove_download),
                            clickListener.downloader.getString(R.string.update_existing_link),
                            clickListener.downloader.getString(R.string.action_cancel)};
                } else {
                    items = new String[]{clickListener.downloader.getString(R.string.add_numbered_file),
                            clickListener.downloader.getString(R.string.overwrite_file),
                            clickListener.downloader.getString(R.string.overwrite_file_remove_download),
                            clickListener.downloader.getString(R.string.action_cancel)};
                }

                // Not cancelable, so the user must pick; index 0 (add numbered file) is
                // preselected, and the negative button opens the rename flow.
                builder = new MaterialDialogBuilder(clickListener.downloader)
                        .cancelable(false)
                        .title(clickListener.downloader.getString(R.string.file_exists))
                        .content(TextUtils.concat(clickListener.downloader.getString(R.string.file_name), ": ",
                                DbUtils2.formatFileName(tagLength.getName())))
                        .items(items)
                        .singleChoice(0, new SelectionVetoListener(this))
                        .positiveText(clickListener.downloader.getString(R.string.action_ok))
                        .negativeText(clickListener.downloader.getString(R.string.action_rename))
                        .onNegative(new RenameClickListener(this))
                        .onPositive(new ChoiceClickListener(this, callback, items));
            } else {
                // On the silent path AddDownloadTask receives null as the dialog.
                callback.onResult(null);
                return;
            }
        } else if (tagLength != null && tagLength.matches(null, downloadInfo.getLength()))  {
            final String[] items;

            items = new String[]{clickListener.downloader.getString(R.string.new_download),
                    clickListener.downloader.getString(R.string.update_existing_link),
                    clickListener.downloader.getString(R.string.action_cancel)};
            builder = new MaterialDialogBuilder(clickListener.downloader)
                    .cancelable(false)
                    .title(clickListener.downloader.getString(R.string.file_exists))
                    .content(TextUtils.concat(clickListener.downloader.getString(R.string.file_name), ": ",
                            DbUtils2.formatFileName(tagLength.getName())))
                    .items(items)
                    .singleChoice(0, new SelectionVetoListener2(this))
                    .positiveText(clickListener.downloader.getString(R.string.action_ok))
                    .onPositive(new SaveChoiceClickListener(this));
        } else {
            // With no conflict of any kind, the download is added directly.
            new DirectAddTask(this, clickListener.downloader).execute();
            return;
        }

        // Reached only by the branches that built a dialog.
        builder.show();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // All widget reads happen here, so doInBackground works only from downloadInfo and the
        // fields.
        downloadInfo.setFolder(filePath);
        downloadInfo.setType(DbUtils2.parseTag(categorySpinner.getTag(), 7));
        downloadInfo.setUrl(urlText);
        downloadInfo.setFileName(DbUtils2.sanitizeFileName(fileNameView.getFileNameWithExtension()));
        downloadInfo.setWifiOnly(checkBox1.isChecked());
        downloadInfo.setRetry(checkBox2.isChecked());
        downloadInfo.setAdvanceDownloadMethod(checkBox3.isChecked());
        downloadInfo.setMoveFile(checkBox4.ۦۖۢ());
        downloadInfo.setProxy(checkBox5.isChecked());
        // Progress is zero-based, so progress 0 gives 1 thread and progress 7 gives 8.
        downloadInfo.setThreadNum(seekBar1.getProgress() + 1, true);
        downloadInfo.setSpeedLimit(DbUtils2.toSettingValue(seekBar2.getProgress(), false));
        downloadInfo.setCredentials(editText1.getText().toString().trim(), editText2.getText().toString().trim());

        // Same condition as in doInBackground, so torrent-only options are set exactly when the
        // torrent branch runs there.
        if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            downloadInfo.setTorrentUpLimit(DbUtils2.toSettingValue(seekBar3.getProgress(), true));
            downloadInfo.getTorrent().setSequential(checkBox6.isChecked());
        }

        // When no key is required, firstValue stays null and the per-thread key loop is skipped.
        if (downloadInfo.isM3u8KeyReq()) {
            firstValue = editText3.getText().toString().trim();
            secondValue = editText4.getText().toString().trim();
        }
    }

    /** The stored torrent the prepared one matched (getExistingInfo): what trackers are added to or restarted. */
    public static DownloadInfo getInfo(DownloadStartTask task) {
        return task.existingInfo;
    }
}
