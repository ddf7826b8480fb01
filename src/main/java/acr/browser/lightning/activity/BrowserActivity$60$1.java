/*
 * Validates and submits a download configured in a dialog. onPreExecute copies the link, file
 * name, folder, checkboxes, seek bars and the decryption key and IV into downloadInfo.
 * doInBackground then prepares the target folder and stamps the AES key and IV onto each
 * ThreadInfo. It records as flags whether the folder is unwritable or missing, whether the URL is
 * already queued, and whether the file already exists. onPostExecute reads those flags in a fixed
 * priority order and either shows an error, opens a duplicate or file-exists dialog whose handlers
 * finish the job, or inserts and starts the download directly.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.StorageFile;
import app.download.TagLength;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;
import idm.internet.download.manager.DownloadService;

import java.util.List;

class BrowserActivity$60$1 extends DialogAsyncTask {
    /**
     * Set only in onPreExecute, and only when decryption is enabled; while it is empty or null,
     * doInBackground leaves the thread infos untouched.
     */
    private String aesIv;
    private String aesKey;
    /**
     * Result flags are written by doInBackground and read by onPostExecute; if either location
     * flag is set, the remaining checks are skipped and these stay false.
     */
    private boolean fileExists = false;
    private boolean fileExistsInStorage = false;
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
    final  BrowserActivity$60 parent;
    final  MaterialEditText link;
    final  DownloadInfo downloadInfo;
    final  FileNameView file_name_layout;
    final  String loc;
    final  CheckBox wifi;
    final  CheckBox retry;
    final  CheckBox cbAdvanceDownload;
    final  CheckBox cbDisableFileMove;
    final  CheckBox proxy;
    final  SeekBar threadNum;
    final  SeekBar speed;
    final  MaterialEditText decryption_key;
    final  MaterialEditText decryption_iv;
    final  List threadInfos;
    /**
     * When true, the entry is being edited, so the duplicate-URL check in doInBackground is
     * skipped.
     */
    final  boolean existing;
    final  MaterialDialog dialog;
    final  MaterialDialog mainDialog;
    /**
     * Compared against existingDownload through matches; downloadInfo is the object actually
     * edited and submitted.
     */
    final  DownloadInfo mDownloadInfo;
    /**
     * Passed to checkFileExists, then read for its key, file name and match test by the dialogs;
     * it starts as an empty TagLength, not null.
     */
    TagLength existingDownload = new TagLength();
    private boolean urlExists = false;

    public BrowserActivity$60$1(BrowserActivity$60 browserActivity$60, Activity activity, boolean z, MaterialEditText materialEditText, DownloadInfo downloadInfo, FileNameView view, String str, CheckBox chkWifi, CheckBox chkRetry, CheckBox cbAdvanceDownload, CheckBox cbDisableFileMove, CheckBox proxy, SeekBar threadNum, SeekBar speed, MaterialEditText decryption_key, MaterialEditText decryption_iv, List list, boolean existing, MaterialDialog dialog, MaterialDialog mainDialog, DownloadInfo downloadInfo2) {
        super(activity, z);
        this.parent = browserActivity$60;
        this.link = materialEditText;
        this.downloadInfo = downloadInfo;
        this.file_name_layout = view;
        this.loc = str;
        this.wifi = chkWifi;
        this.retry = chkRetry;
        this.cbAdvanceDownload = cbAdvanceDownload;
        this.cbDisableFileMove = cbDisableFileMove;
        this.proxy = proxy;
        this.threadNum = threadNum;
        this.speed = speed;
        this.decryption_key = decryption_key;
        this.decryption_iv = decryption_iv;
        this.threadInfos = list;
        this.existing = existing;
        this.dialog = dialog;
        this.mainDialog = mainDialog;
        this.mDownloadInfo = downloadInfo2;
    }

    @Override
    public Void doInBackground() {
        StorageFile file = new StorageFile(this.loc);
        // ensureDirectory is called before the checks below, so canWrite and exists judge the
        // folder after that attempt.
        file.ensureDirectory();
        // Key and IV are applied before the location checks, so the thread infos carry them even
        // when the task stops early.
        if (!TextUtils.isEmpty(this.aesKey)) {
            for (ThreadInfo threadInfo : (List<ThreadInfo>) this.threadInfos) {
                threadInfo.setAesKey(this.aesKey).setAesIv(this.aesIv);
            }
        }
        // An unwritable location takes priority over a missing one: its flag is set and the method
        // returns before exists is tested.
        if (!file.canWrite()) {
            this.locationNotWritable = true;
            return null;
        }
        boolean z;
        if (!file.exists()) {
            this.locationNotExists = true;
            return null;
        }
        // urlExists ends up true only for a new entry (existing false) whose URL
        // DownloadTaskManager already holds.
        if (this.existing || !DownloadTaskManager.getInstance().containsUrl(this.downloadInfo.getUrl())) {
            z = false;
        } else {
            z = true;
        }
        this.urlExists = z;
        // Uses the file size set in onPreExecute, with existingDownload passed along and later
        // read by the dialogs.
        this.fileExists = this.downloadInfo.checkFileExists(this.existingDownload, this.downloadInfo.getFileSize());
        this.fileExistsInStorage = DbUtils2.checkStorageFile(this.downloadInfo.getSavePath());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        MaterialDialog.Builder builder;
        // Flags are checked in priority order: unwritable, missing, duplicate URL, existing file,
        // and finally whether existingDownload matches.
        if (this.locationNotWritable) {
            builder = new MaterialDialog.Builder(this.parent.browser).title(this.parent.browser.getString(R.string.title_error) + "!").content(this.parent.browser.getString(R.string.write_access_denied_use_other_location)).positiveText(this.parent.browser.getString(R.string.action_ok));
        } else if (this.locationNotExists) {
            builder = new MaterialDialog.Builder(this.parent.browser).title(this.parent.browser.getString(R.string.title_error) + "!").content(this.parent.browser.getString(R.string.err_location_not_found)).positiveText(this.parent.browser.getString(R.string.action_ok));
        } else if (this.urlExists) {
            final  DownloadInfo downloadInfo = this.downloadInfo;
            // The duplicate dialog takes over, so this branch returns without builder.show(); its
            // callback removes the captured page URL from the current tab.
            DownloadDialogs.showDuplicateDialog(this.dialog, this.downloadInfo, this.threadInfos, this.fileExistsInStorage, true,  () -> this.parent.browser.removeCapturedUrl(downloadInfo.getPageUrl(), this.parent.browser.mTabsManager.getCurrentTab()));
            return;
        } else if (this.fileExists) {
            // callback runs BrowserActivity$60$1$1 with the chosen dialog; the auto-overwrite path
            // and the positive-button handler $2 both use it.
            DialogCallback<Dialog> callback =  dialog -> new BrowserActivity$60$1$1(this, this.parent.browser, this.downloadInfo, this.threadInfos, dialog, this.mainDialog).execute();
            // match means existingDownload agrees with mDownloadInfo at the current file size; a
            // match adds the update-existing-link option.
            boolean match = (this.existingDownload == null || !this.existingDownload.matches(this.mDownloadInfo, this.downloadInfo.getFileSize())) ? false : true;
            // With no match and auto overwrite on, the callback runs at once with a null dialog
            // and no prompt appears.
            if (!match && DbUtils2.getSettings(this.parent.browser.getApplicationContext()).isAutoOverwrite()) {
                callback.accept(null);
                return;
            }
            String[] options;
            // With a match there are five options, otherwise four, and the array goes to $2
            // together with the callback.
            if (match) {
                options = new String[]{this.parent.browser.getString(R.string.add_numbered_file), this.parent.browser.getString(R.string.overwrite_file), this.parent.browser.getString(R.string.overwrite_file_remove_download), this.parent.browser.getString(R.string.update_existing_link), this.parent.browser.getString(R.string.action_cancel)};
            } else {
                options = new String[]{this.parent.browser.getString(R.string.add_numbered_file), this.parent.browser.getString(R.string.overwrite_file), this.parent.browser.getString(R.string.overwrite_file_remove_download), this.parent.browser.getString(R.string.action_cancel)};
            }
            // The Rename button closes this dialog and moves focus back to the file name field so
            // the name can be edited before resubmitting.
            builder = new MaterialDialog.Builder(this.parent.browser).cancelable(false).title(this.parent.browser.getString(R.string.file_exists)).content(TextUtils.concat(new CharSequence[]{this.parent.browser.getString(R.string.file_name), ": ", DbUtils2.formatName(this.existingDownload.getFileName())})).items(options).itemsCallbackSingleChoice(0,  (parent, view, which, text) -> false).positiveText(this.parent.browser.getString(R.string.action_ok)).negativeText(this.parent.browser.getString(R.string.action_rename)).onNegative( (parent, sentiment) -> {
                parent.dismiss();
                this.file_name_layout.requestFocusName();
            }).onPositive(new BrowserActivity$60$1$2(this, callback, options));
        } else if (this.existingDownload == null || !this.existingDownload.matches(this.mDownloadInfo, this.downloadInfo.getFileSize())) {
            new DialogAsyncTask(this.parent.browser) {
                @Override
                public Void doInBackground() {
                    try {
                        // Removal failures are swallowed so that insertion still proceeds.
                        DownloadTaskManager.getInstance().removeTask(BrowserActivity$60$1.this.downloadInfo.getId());
                    } catch (Throwable th) {
                    }
                    BrowserActivity$60$1.this.downloadInfo.setFileName(DbUtils2.resolveFileName(BrowserActivity$60$1.this.parent.browser.getApplicationContext(), BrowserActivity$60$1.this.downloadInfo, false));
                    DownloadTaskManager.getInstance().getDatabase().insertDownload(BrowserActivity$60$1.this.downloadInfo, BrowserActivity$60$1.this.threadInfos);
                    DownloadService.startDownload(BrowserActivity$60$1.this.parent.browser.getApplicationContext(), BrowserActivity$60$1.this.downloadInfo, false);
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    BrowserActivity$60$1.this.parent.browser.removeCapturedUrl(BrowserActivity$60$1.this.downloadInfo.getPageUrl(), BrowserActivity$60$1.this.parent.browser.mTabsManager.getCurrentTab());
                    if (!DbUtils2.getSettings(BrowserActivity$60$1.this.parent.browser.getApplicationContext()).isNotifyEnabled()) {
                        DbUtils2.showToast(BrowserActivity$60$1.this.parent.browser.getApplicationContext(), BrowserActivity$60$1.this.parent.browser.getString(R.string.downloading_file, new Object[]{BrowserActivity$60$1.this.downloadInfo.getFileName()}));
                    }
                    // On this path only dialog is dismissed; mainDialog is left as it is.
                    BrowserActivity$60$1.this.dialog.dismiss();
                }
            }.execute();
            return;
        } else {
            // The record matches but no file exists on disk: offer a new download, an update of
            // the existing link, or cancel; $3 acts on index 0, index 1 or any other index.
            String[] options = new String[]{this.parent.browser.getString(R.string.new_download), this.parent.browser.getString(R.string.update_existing_link), this.parent.browser.getString(R.string.action_cancel)};
            builder = new MaterialDialog.Builder(this.parent.browser).cancelable(false).title(this.parent.browser.getString(R.string.file_exists)).content(TextUtils.concat(new CharSequence[]{this.parent.browser.getString(R.string.file_name), ": ", DbUtils2.formatName(this.existingDownload.getFileName())})).items(options).itemsCallbackSingleChoice(0,  (parent, view, which, text) -> false).positiveText(this.parent.browser.getString(R.string.action_ok)).onPositive(new BrowserActivity$60$1$3(this));
        }
        // Reached only from the two error dialogs and the two file-exists choice dialogs, because
        // every other branch returned earlier.
        builder.show();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The link text replaces the URL only when isSameUrl reports a difference, but it always
        // becomes the page URL that the later removeCapturedUrl calls use.
        String linkText = DbUtils2.getLinkText(this.link);
        if (!DbUtils2.isSameUrl(linkText, this.downloadInfo.getUrl())) {
            this.downloadInfo.setUrl(linkText);
        }
        this.downloadInfo.setPageUrl(linkText);
        // When the link field is editable and a file path is known, a link that no longer matches
        // that path resets the content length to 0. A matching link with file size 0 takes the
        // content length as its size, so a content length of 5000 gives a file size of 5000.
        if (this.link.isEnabled() && !TextUtils.isEmpty(this.downloadInfo.getFilePath())) {
            if (!DbUtils2.isSameLink(this.downloadInfo.getUrl(), this.downloadInfo.getFilePath())) {
                this.downloadInfo.setContentLength(0L);
            } else if (this.downloadInfo.getFileSize() == 0) {
                this.downloadInfo.setFileSize(this.downloadInfo.getContentLength());
            }
        }
        this.downloadInfo.setFileName(DbUtils2.sanitizeFileName(this.file_name_layout.getFileNameWithExtension()));
        this.downloadInfo.setFolder(this.loc);
        this.downloadInfo.setWifiOnly(this.wifi.isChecked());
        this.downloadInfo.setRetry(this.retry.isChecked());
        this.downloadInfo.setAdvanced(this.cbAdvanceDownload.isChecked());
        this.downloadInfo.setDisableFileMove(this.cbDisableFileMove.isCheckedState());
        this.downloadInfo.setProxy(this.proxy.isChecked());
        // Seek bar progress is zero-based, so progress 0 gives one thread and progress 7 gives
        // eight.
        this.downloadInfo.setThreadCount(this.threadNum.getProgress() + 1, true);
        this.downloadInfo.setSpeedLimit(DbUtils2.toSpeedLimit(this.speed.getProgress(), false));
        // Key and IV are read, trimmed of surrounding whitespace, only when decryption is enabled;
        // doInBackground relies on this step having run first.
        if (this.downloadInfo.isDecryptionEnabled()) {
            this.aesKey = this.decryption_key.getText().toString().trim();
            this.aesIv = this.decryption_iv.getText().toString().trim();
        }
    }
}
