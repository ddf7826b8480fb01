/*
 * Runs in three stages for one confirmed download. onPreExecute copies the form state from the
 * ConfirmClickListener's widgets into its downloadInfo. doInBackground re-checks the target folder
 * and looks for clashes with earlier downloads. onPostExecute then picks one outcome from the
 * flags that step set: an error prompt, a tracker prompt for a torrent already present, a
 * duplicate-URL prompt, a file-exists choice list, an existing-download choice list, or starting a
 * follow-on task directly. The flags and lookup results are fields so that the background step can
 * hand them to onPostExecute.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.MaterialDialog;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.TagLength;

import app.download.n11;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;

class PrepareDownloadTask extends DialogAsyncTask {

    /**
     * These flags are set only by doInBackground. onPostExecute tests them in a fixed order, so an
     * unwritable folder takes precedence over every other result.
     */
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
    private boolean urlExists = false;
    private boolean fileExists = false;
    private boolean fileExistsInStorage = false;
    /**
     * Passed to checkFileExists in doInBackground; onPostExecute later reads its file name and
     * calls matches on it.
     */
    TagLength existingDownload = new TagLength();
    /**
     * This is non-null only when a torrent with the same info hash was found in the download
     * database.
     */
    DownloadInfo existingTorrentDownloadInfo;
    /**
     * The view's DownloadInfo at click time, which is compared against existingDownload through
     * matches.
     */
    final DownloadInfo mDownloadInfo;
    final String loc;
    final String linkStr;
    final n11 dialog;

    final ConfirmClickListener clickListener;

    public PrepareDownloadTask(ConfirmClickListener clickListener, Activity activity, boolean progress, String loc, String linkStr,
                               n11 dialog,
                               DownloadInfo downloadInfo) {
        super(activity, progress);
        this.clickListener = clickListener;
        this.loc = loc;
        this.linkStr = linkStr;
        this.dialog = dialog;
        this.mDownloadInfo = downloadInfo;

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Folder and URL are written before the length check below, so sameTorrent compares the
        // newly entered URL against the alt URL.
        clickListener.downloadInfo.setFolder(loc);
        // The initial URL is replaced only when sameUrl reports that the link really changed.
        if (!DbUtils2.sameUrl(linkStr, clickListener.downloadInfo.getUrl()))
            clickListener.downloadInfo.setInitialUrl(linkStr);
        clickListener.downloadInfo.setUrl(linkStr);
        // This applies only when the link field is editable and an alt URL exists. If sameTorrent
        // finds that the URL differs from the alt URL, the length is reset to 0, so a length taken
        // from the earlier source is not carried over.
        if (clickListener.link.isEnabled() && !TextUtils.isEmpty(clickListener.downloadInfo.getAltUrl())) {
            if (!DbUtils2.sameTorrent(clickListener.downloadInfo.getUrl(), clickListener.downloadInfo.getAltUrl()))
                clickListener.downloadInfo.setLength(0);
            else if (clickListener.downloadInfo.getLength() == 0)
                clickListener.downloadInfo.setLength(clickListener.downloadInfo.getLength());
        }
        // The name from the name view is sanitized before it is stored, and this sanitized name is
        // what checkFileExists later tests.
        clickListener.downloadInfo.setFileName(DbUtils2.sanitizeFileName(clickListener.file_name_layout.getFileNameWithExtension()));
        clickListener.downloadInfo.setWifiOnly(clickListener.wifi.isChecked());
        clickListener.downloadInfo.setRetry(clickListener.retry.isChecked());
        clickListener.downloadInfo.setAdvanceDownloadMethod(clickListener.cbAdvanceDownload.isChecked());
        clickListener.downloadInfo.setMoveFile(clickListener.cbDisableFileMove.ۦۖۢ());
        clickListener.downloadInfo.setProxy(clickListener.proxy.isChecked());
        // SeekBar progress starts at 0 while the thread count starts at 1: progress 0 gives 1
        // thread, and progress 7 gives 8.
        clickListener.downloadInfo.setThreadNum(clickListener.threadNum.getProgress() + 1, true);
        clickListener.downloadInfo.setSpeedLimit(DbUtils2.progressToSpeed(clickListener.speed.getProgress(), false));
        // The upload limit and sequential mode are applied only to a torrent, and only when
        // torrent support is available; otherwise the upSpeed and sequential widgets are ignored.
        if (clickListener.downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            clickListener.downloadInfo.setTorrentUpLimit(DbUtils2.progressToSpeed(clickListener.upSpeed.getProgress(), true));
            clickListener.downloadInfo.getTorrent().setSequential(clickListener.sequential.isChecked());
        }
    }

    @Override
    public Void doInBackground() {
        StorageFile file = new StorageFile(loc);

        // This is the same folder sequence as in ConfirmClickListener. Only the first failing
        // check sets a flag, and in that case none of the lookups below run.
        file.ensureDirectory();
        if (!file.canWrite())
            locationNotWritable = true;
        else if (!file.exists())
            locationNotExists = true;
        else {
            // Torrents are matched by info hash in the download database, not by URL or file name.
            if (clickListener.downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
                existingTorrentDownloadInfo = DownloadTaskManager.getComponent().getDownloadDatabase().findByHash(clickListener.downloadInfo.getTorrent().getInfoHash());
                if (existingTorrentDownloadInfo != null) {
                    // update download settings
                    existingTorrentDownloadInfo.setWifiOnly(clickListener.downloadInfo.isWifiOnly());
                    existingTorrentDownloadInfo.setRetry(clickListener.downloadInfo.isRetry());
                    existingTorrentDownloadInfo.setMoveFile(clickListener.downloadInfo.isMoveFile());
                    existingTorrentDownloadInfo.setProxy(clickListener.downloadInfo.isProxy());
                    existingTorrentDownloadInfo.setSpeedLimit(clickListener.downloadInfo.getSpeedLimit());
                    existingTorrentDownloadInfo.setTorrentUpLimit(clickListener.downloadInfo.getTorrentUpLimit());
                    existingTorrentDownloadInfo.getTorrent().setSequential(clickListener.downloadInfo.getTorrent().isSequential());
                }
            } else {
                // A URL already present counts as a duplicate only when the dialog is not for an
                // existing entry.
                urlExists = !clickListener.existing && DownloadTaskManager.getComponent().containsUrl(clickListener.downloadInfo.getUrl());
                // checkFileExists gets the current length and fills existingDownload, which
                // onPostExecute reads for the file name it shows and for the matches test.
                fileExists = clickListener.downloadInfo.checkFileExists(existingDownload, clickListener.downloadInfo.getLength());
                // fileExistsInStorage is only passed on to the duplicate-URL prompt.
                fileExistsInStorage = DbUtils2.existsInStorage(clickListener.downloadInfo.getUrl());
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Branches that start a task or show their own prompt return early. The others assign
        // builder, which is shown once at the end.
        n11.e builder;
        if (locationNotWritable)
            builder = new n11.e(clickListener.downloadListener.mLightningView.getAppActivity()).title(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location)).positiveText(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok));
        else if (locationNotExists)
            builder = new n11.e(clickListener.downloadListener.mLightningView.getAppActivity()).title(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.err_location_not_found)).positiveText(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok));
        else if (existingTorrentDownloadInfo != null) {
            DownloadInfo info = clickListener.downloadInfo;
            MaterialDialog mainDialog = (MaterialDialog) clickListener.mainDialog;
            Runnable runnable = () -> new TrackersDownloadTask(this, clickListener.downloadListener.mLightningView.getAppActivity(), info, mainDialog).execute();
            if (DbUtils2.getSettings(clickListener.downloadListener.mLightningView.getAppActivity()).skipTorrentPrompt()) {
                runnable.run();
                return;
            } else
                builder = new n11.e(clickListener.downloadListener.mLightningView.getAppActivity()).canceledOnTouchOutside(false).title(R.string.torrent_exists).content(R.string.q_add_trackers).positiveText(R.string.action_yes).negativeText(R.string.action_no).onPositive((dialog, which) -> runnable.run()).onNegative((dialog, which) -> {
                    mainDialog.dismiss();
                    if (DbUtils2.getSettings(clickListener.downloadListener.mLightningView.getAppActivity()).shouldCloseTab())
                        clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(clickListener.downloadListener.mLightningView);
                });
        } else if (clickListener.downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            new StartDownloadTask(this, clickListener.downloadListener.mLightningView.getAppActivity()).execute();
            return;
        } else if (urlExists) {
            DownloadDialogs.showPrompt((MaterialDialog) dialog, clickListener.downloadInfo, fileExistsInStorage, false, () -> {
                if (DbUtils2.getSettings(clickListener.downloadListener.mLightningView.getAppActivity()).shouldCloseTab())
                    clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(clickListener.downloadListener.mLightningView);
            });
            return;
        } else if (fileExists) {
            // When the target file exists, d starts OverwriteDownloadTask with the prompt dialog
            // the user answered, or with null when the prompt is skipped.
            DownloadInfo info = clickListener.downloadInfo;
            MaterialDialog mainDialog = (MaterialDialog) clickListener.mainDialog;
            DialogCallback<Dialog> d = (dialog) -> new OverwriteDownloadTask(this, clickListener.downloadListener.mLightningView.getAppActivity(), info, dialog, mainDialog).execute();

            // salt is true when the existing file belongs to a download that matches the view's
            // DownloadInfo at the current length. Only then is the prompt forced and the
            // update-existing-link entry offered.
            boolean salt = existingDownload != null && existingDownload.matches(mDownloadInfo, clickListener.downloadInfo.getLength());
            // Without a match and with skipFileExistsPrompt on, d runs at once with a null dialog
            // and no choice is shown.
            if (!salt && DbUtils2.getSettings(clickListener.downloadListener.mLightningView.getAppActivity()).skipFileExistsPrompt()) {
                d.onDialog(null);
                return;
            }

            String[] items;

            // With a match the list has five entries, otherwise four; Cancel is always last.
            if (salt) {
                items = new String[]{
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.add_numbered_file),
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.overwrite_file),
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download),
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.update_existing_link),
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_cancel)
                };
            } else {
                items = new String[]{
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.add_numbered_file),
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.overwrite_file),
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download),
                        clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_cancel)
                };
            }

            FileNameView view = clickListener.file_name_layout;
            // The first item is preselected. Rename closes only this prompt and moves focus to the
            // name field, leaving the main dialog open. OK passes d and this same items array to
            // OptionClickListener.
            builder = new n11.e(clickListener.downloadListener.mLightningView.getAppActivity()).cancelable(false).title(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.file_exists)).content(TextUtils.concat(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.formatFileName(existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog1, itemView, which, text) -> false).positiveText(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok)).negativeText(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_rename)).onNegative((dialog2, which) -> {
                dialog2.dismiss();
                view.requestFocusName();
            }).onPositive(new OptionClickListener(this, d, items));
        } else if (existingDownload != null && existingDownload.matches(mDownloadInfo, clickListener.downloadInfo.getLength())) {
            DownloadInfo info = clickListener.downloadInfo;
            MaterialDialog mainDialog = (MaterialDialog) clickListener.mainDialog;
            String[] items = new String[]{
                    clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.new_download),
                    clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.update_existing_link),
                    clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_cancel)
            };

            builder = new n11.e(clickListener.downloadListener.mLightningView.getAppActivity()).cancelable(false).title(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.file_exists)).content(TextUtils.concat(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.formatFileName(existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog3, itemView, which, text) -> false).positiveText(clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok)).onPositive((dialog4, which) -> {
                BackgroundTask t;
                // Index 0 starts ReplaceDownloadTask and index 1 starts
                // IDMDownloadListener$10$1$6. Any other index, which here is Cancel, closes both
                // dialogs and may close the tab without starting a task.
                if (dialog4.getSelectedIndex() == 0)
                    t = new ReplaceDownloadTask(this, clickListener.downloadListener.mLightningView.getAppActivity(), info, dialog4, mainDialog);
                else if (dialog4.getSelectedIndex() == 1)
                    t = new IDMDownloadListener$10$1$6(this, clickListener.downloadListener.mLightningView.getAppActivity(), info, dialog4, mainDialog);
                else {
                    dialog4.dismiss();
                    mainDialog.dismiss();
                    if (DbUtils2.getSettings(clickListener.downloadListener.mLightningView.getAppActivity()).shouldCloseTab())
                        clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(clickListener.downloadListener.mLightningView);
                    return;
                }
                t.execute();
            });
        } else {
            // With no clash of any kind, IDMDownloadListener$10$1$7 starts directly.
            new IDMDownloadListener$10$1$7(this, clickListener.downloadListener.mLightningView.getAppActivity()).execute();
            return;
        }

        // This is reached only by the two folder-error branches and the three prompt branches that
        // assign builder without returning.
        builder.show();
    }
}
