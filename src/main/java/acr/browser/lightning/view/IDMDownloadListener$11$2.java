/*
 * Validates and submits the add-download form in three phases that share this task's fields.
 * onPreExecute copies the widgets (folder, link, name, checkboxes, thread and speed sliders) into
 * downloadInfo. doInBackground checks the folder, then either looks up a stored torrent by info
 * hash or checks for a known URL and a clashing file. onPostExecute turns the resulting flags into
 * one outcome, tested in a fixed order: unwritable folder, missing folder, stored torrent, new
 * torrent, duplicate URL, existing file, else no conflict. Each outcome shows a dialog or runs one
 * of the numbered follow-up tasks, which read fields of this task through their task reference.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.TagLength;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;

class IDMDownloadListener$11$2 extends DialogAsyncTask
{
    final IDMDownloadListener$11 outer;
    final DownloadInfo downloadInfo;
    /**
     * Set only for a torrent whose info hash is already stored; non-null selects the
     * stored-torrent branch in onPostExecute.
     */
    DownloadInfo existingTorrentDownloadInfo;
    final String loc;
    final String linkStr;
    final MaterialEditText link;
    final FileNameView fileNameLayout;
    final CheckBox wifi;
    final CheckBox retry;
    final CheckBox cbAdvanceDownload;
    final CheckBox cbDisableFileMove;
    final CheckBox proxy;
    final SeekBar threadNum;
    final SeekBar speed;
    final SeekBar upSpeed;
    final CheckBox sequential;
    final boolean existing;
    final AppDialog mainDialog;
    final AppDialog dialog;
    final DownloadInfo mDownloadInfo;
    /**
     * Result flags written by doInBackground and read by onPostExecute; the constructor clears
     * them, so a check that never ran reads as no conflict.
     */
    private boolean locationNotExists;
    private boolean locationNotWritable;
    private boolean urlExists;
    private boolean fileExists;
    private boolean fileExistsInStorage;
    /**
     * Passed to checkExists in doInBackground; its file name is shown in both file-exists dialogs
     * and its id is used by task $7.
     */
    TagLength existingDownload;
    
    /**
     * b is handed unchanged to DialogAsyncTask. existing marks an edit of a download already in
     * the list, which turns the duplicate-URL check off.
     */
    public IDMDownloadListener$11$2(final IDMDownloadListener$11 outer, final Activity activity, final boolean b, final DownloadInfo downloadInfo, final String loc, final String linkStr, final MaterialEditText link, final FileNameView fileNameLayout, final CheckBox wifi, final CheckBox retry, final CheckBox cbAdvanceDownload, final CheckBox cbDisableFileMove, final CheckBox proxy, final SeekBar threadNum, final SeekBar speed, final SeekBar upSpeed, final CheckBox sequential, final boolean existing, final AppDialog mainDialog, final AppDialog dialog, final DownloadInfo mDownloadInfo) {
        super(activity, b);
        this.locationNotExists = false;
        this.locationNotWritable = false;
        this.urlExists = false;
        this.fileExists = false;
        this.fileExistsInStorage = false;
        this.existingDownload = new TagLength();
        this.outer = outer;
        this.downloadInfo = downloadInfo;
        this.loc = loc;
        this.linkStr = linkStr;
        this.link = link;
        this.fileNameLayout = fileNameLayout;
        this.wifi = wifi;
        this.retry = retry;
        this.cbAdvanceDownload = cbAdvanceDownload;
        this.cbDisableFileMove = cbDisableFileMove;
        this.proxy = proxy;
        this.threadNum = threadNum;
        this.speed = speed;
        this.upSpeed = upSpeed;
        this.sequential = sequential;
        this.existing = existing;
        this.mainDialog = mainDialog;
        this.dialog = dialog;
        this.mDownloadInfo = mDownloadInfo;
    }
    
    @Override
    public Void doInBackground() {
        final StorageFile f = new StorageFile(this.loc);
        // The folder is created first if it is missing; a folder that still cannot be written ends
        // the background work with only locationNotWritable set.
        f.createIfMissing();
        if (!f.canWrite()) {
            this.locationNotWritable = true;
            return null;
        }
        // If the folder is still missing after createIfMissing, no duplicate checks run.
        if (!f.exists()) {
            this.locationNotExists = true;
        }
        else if (this.downloadInfo.isTorrent() && DbUtils2.isTorrentEnabled()) {
            // The setters copy the form's wifi, retry, file-move, proxy, speed and sequential
            // options onto the stored torrent. Torrents never reach the URL and file checks below.
            this.existingTorrentDownloadInfo = DownloadTaskManager.getInstance().getManager().findByHash(this.downloadInfo.getTorrentInfo().getInfoHash());
            if (this.existingTorrentDownloadInfo != null) {
                this.existingTorrentDownloadInfo.setWifiOnly(this.downloadInfo.isWifiOnly());
                this.existingTorrentDownloadInfo.setRetry(this.downloadInfo.isRetry());
                this.existingTorrentDownloadInfo.setDisableFileMove(this.downloadInfo.isDisableFileMove());
                this.existingTorrentDownloadInfo.setProxy(this.downloadInfo.isProxy());
                this.existingTorrentDownloadInfo.setSpeed(this.downloadInfo.getSpeed());
                this.existingTorrentDownloadInfo.setUpSpeed(this.downloadInfo.getUpSpeed());
                this.existingTorrentDownloadInfo.getTorrentInfo().setSequential(this.downloadInfo.getTorrentInfo().isSequential());
            }
        }
        else {
            // An already known URL only counts when this is not an edit of an existing download
            this.urlExists = (!this.existing && DownloadTaskManager.getInstance().hasUrl(this.downloadInfo.getUrl()));
            // The size from getSize is the one compared against; existingDownload receives the
            // clashing entry.
            this.fileExists = this.downloadInfo.checkExists(this.existingDownload, this.downloadInfo.getSize());
            // Only used by the duplicate-URL dialog, which receives it as an argument.
            this.fileExistsInStorage = DbUtils2.isInStorage(this.downloadInfo.getFolder());
        }
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        // Branches are tested in order and only the first match runs. For example, an unwritable
        // folder shows the write error even though doInBackground left every other flag false.
        if (this.locationNotWritable) {
            new AppDialog.Builder(this.outer.listener.mLightningView.getAppActivity()).title(this.outer.listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(this.outer.listener.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location)).positiveText(this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
        }
        else if (this.locationNotExists) {
            new AppDialog.Builder(this.outer.listener.mLightningView.getAppActivity()).title(this.outer.listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(this.outer.listener.mLightningView.getAppActivity().getString(R.string.err_location_not_found)).positiveText(this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
        }
        else if (this.existingTorrentDownloadInfo != null) {
            // With torrent auto-add on, task $1 runs without asking. Otherwise the torrent_exists
            // question runs task $1 on Yes and task $2 on No, and cancelable(false) forces one of
            // the two.
            if (DbUtils2.getSettings(this.outer.listener.mLightningView.getAppActivity()).isTorrentAutoAdd()) {
                new IDMDownloadListener$11$2$1(this, this.outer.listener.mLightningView.getAppActivity(), this.downloadInfo, this.mainDialog).execute();
            }
            else {
                new AppDialog.Builder(this.outer.listener.mLightningView.getAppActivity()).cancelable(false).content(R.string.torrent_exists).appendContent(R.string.q_add_trackers).positiveText(R.string.action_yes).negativeText(R.string.action_no).onPositive((b, sentiment) -> new IDMDownloadListener$11$2$1(this, this.outer.listener.mLightningView.getAppActivity(), this.downloadInfo, this.mainDialog).execute()).onNegative((b, sentiment) -> new IDMDownloadListener$11$2$2(this, this.outer.listener.mLightningView.getAppActivity(), this.mainDialog).execute()).show();
            }
        }
        else if (this.downloadInfo.isTorrent() && DbUtils2.isTorrentEnabled()) {
            // A torrent with no stored match goes straight to task $3; urlExists and fileExists
            // were never computed for it.
            new IDMDownloadListener$11$2$3(this, this.outer.listener.mLightningView.getAppActivity()).execute();
        }
        else if (this.urlExists) {
            // The callback passed here only deletes the tab, and only when close-tab-on-download
            // is on.
            DownloadDialogs.showUrlExists(this.dialog, this.downloadInfo, this.fileExistsInStorage, true, () -> {
                if (DbUtils2.getSettings(this.outer.listener.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
                    this.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.outer.listener.mLightningView);
                }
            });
        }
        else if (this.fileExists) {
            // callback starts task $4 with whichever dialog it receives, so the direct path below
            // passes null.
            final DialogCallback<Dialog> callback = (DialogCallback<Dialog>)(dialog -> new IDMDownloadListener$11$2$4(this, this.outer.listener.mLightningView.getAppActivity(), this.downloadInfo, dialog, this.mainDialog).execute());
            // sameLink is true when the clashing entry matches mDownloadInfo at this size; it adds
            // the update_existing_link item to the choices.
            final boolean sameLink = this.existingDownload != null && this.existingDownload.matches(this.mDownloadInfo, this.downloadInfo.getSize());
            // The choice dialog is skipped only for a different link when the setting allows it
            if (sameLink || !DbUtils2.getSettings(this.outer.listener.mLightningView.getAppActivity()).isAskOverwrite()) {
                String[] array;
                // The two arrays differ only by update_existing_link at index 3, so cancel sits at
                // index 4 with a matching link and at index 3 without one; task $5 gets the array
                // to map the chosen index.
                if (sameLink) {
                    array = new String[] { this.outer.listener.mLightningView.getAppActivity().getString(R.string.add_numbered_file), this.outer.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file), this.outer.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download), this.outer.listener.mLightningView.getAppActivity().getString(R.string.update_existing_link), this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_cancel) };
                }
                else {
                    array = new String[] { this.outer.listener.mLightningView.getAppActivity().getString(R.string.add_numbered_file), this.outer.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file), this.outer.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download), this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_cancel) };
                }
                // autoDismiss(false) keeps the dialog open until Rename or the chosen task closes
                // it. The single-choice callback returns false and never acts; the selection is
                // read only when OK is pressed.
                new AppDialog.Builder(this.outer.listener.mLightningView.getAppActivity()).autoDismiss(false).title(this.outer.listener.mLightningView.getAppActivity().getString(R.string.file_exists)).content(TextUtils.concat(new CharSequence[] { this.outer.listener.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.formatName(this.existingDownload.getFileName()) })).items(array).itemsCallbackSingleChoice(0, (b, view, i, charSequence) -> false).positiveText(this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_ok)).negativeText(this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_rename)).onNegative((b, sentiment) -> {
                    b.dismiss();
                    this.fileNameLayout.requestFocusName();
                }).onPositive(new IDMDownloadListener$11$2$5(this, callback, array)).show();
            }
            else {
                // Reached only for a different link while isAskOverwrite is true, so task $4 runs
                // with a null dialog.
                callback.invoke(null);
            }
        }
        else {
            // When the entry does not match mDownloadInfo, task $8 starts a plain new download
            // with no question asked.
            if (this.existingDownload == null || !this.existingDownload.matches(this.mDownloadInfo, this.downloadInfo.getSize())) {
                new IDMDownloadListener$11$2$8(this, this.outer.listener.mLightningView.getAppActivity()).execute();
                return;
            }
            // autoDismiss(false) again leaves closing to the handler: index 0 runs task $6, index
            // 1 runs task $7, both with this dialog.
            new AppDialog.Builder(this.outer.listener.mLightningView.getAppActivity()).autoDismiss(false).title(this.outer.listener.mLightningView.getAppActivity().getString(R.string.file_exists)).content(TextUtils.concat(new CharSequence[] { this.outer.listener.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.formatName(this.existingDownload.getFileName()) })).items(new String[] { this.outer.listener.mLightningView.getAppActivity().getString(R.string.new_download), this.outer.listener.mLightningView.getAppActivity().getString(R.string.update_existing_link), this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_cancel) }).itemsCallbackSingleChoice(0, (b, view, i, charSequence) -> false).positiveText(this.outer.listener.mLightningView.getAppActivity().getString(R.string.action_ok)).onPositive((b, sentiment) -> {
                if (b.getSelectedIndex() == 0) {
                    new IDMDownloadListener$11$2$6(this, this.outer.listener.mLightningView.getAppActivity(), this.downloadInfo, b, this.mainDialog).execute();
                    return;
                }
                else if (b.getSelectedIndex() == 1) {
                    new IDMDownloadListener$11$2$7(this, this.outer.listener.mLightningView.getAppActivity(), this.downloadInfo, b, this.mainDialog).execute();
                    return;
                }
                else {
                    // Any other index is cancel: both dialogs close, and the tab is still deleted
                    // when close-tab-on-download is on.
                    b.dismiss();
                    this.mainDialog.dismiss();
                    if (DbUtils2.getSettings(this.outer.listener.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
                        this.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.outer.listener.mLightningView);
                    }
                    return;
                }
            }).show();
        }
    }
    
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // All widgets are read here, before doInBackground runs, so the background phase works
        // only on downloadInfo and loc.
        this.downloadInfo.setFolder(this.loc);
        // The URL is replaced only when isSameUrl reports a different link, while altUrl always
        // takes the typed link.
        if (!DbUtils2.isSameUrl(this.linkStr, this.downloadInfo.getUrl())) {
            this.downloadInfo.setUrl(this.linkStr);
        }
        this.downloadInfo.setAltUrl(this.linkStr);
        // Applies only while the link field is editable. A link that isSameFile rejects resets the
        // length to 0; the same file with size 0 falls back to getDefaultLength.
        if (this.link.isEnabled() && !TextUtils.isEmpty(this.downloadInfo.getAltUrl())) {
            if (!DbUtils2.isSameFile(this.downloadInfo.getUrl(), this.downloadInfo.getAltUrl())) {
                this.downloadInfo.setLength(0L);
            }
            else if (this.downloadInfo.getSize() == 0L) {
                this.downloadInfo.setLength(this.downloadInfo.getDefaultLength());
            }
        }
        // The name comes from the name view with its extension and is cleaned by cleanFileName
        // before it is stored.
        this.downloadInfo.setFileName(DbUtils2.cleanFileName(this.fileNameLayout.getFileNameWithExtension()));
        this.downloadInfo.setWifiOnly(this.wifi.isChecked());
        this.downloadInfo.setRetry(this.retry.isChecked());
        this.downloadInfo.setAdvanced(this.cbAdvanceDownload.isChecked());
        this.downloadInfo.setDisableFileMove(this.cbDisableFileMove.isCheckedValue());
        this.downloadInfo.setProxy(this.proxy.isChecked());
        // Slider progress starts at zero, so progress 0 gives 1 thread and progress 7 gives 8.
        this.downloadInfo.setThreadNum(this.threadNum.getProgress() + 1, true);
        // toSpeed gets false here for the download speed and true below for the torrent upload
        // speed.
        this.downloadInfo.setSpeed(DbUtils2.toSpeed(this.speed.getProgress(), false));
        // Upload speed and sequential mode are only copied for torrents, and only while torrents
        // are enabled.
        if (this.downloadInfo.isTorrent() && DbUtils2.isTorrentEnabled()) {
            this.downloadInfo.setUpSpeed(DbUtils2.toSpeed(this.upSpeed.getProgress(), true));
            this.downloadInfo.getTorrentInfo().setSequential(this.sequential.isChecked());
        }
    }
}
