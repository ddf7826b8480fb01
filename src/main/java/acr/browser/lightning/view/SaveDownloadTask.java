/*
 * Validates a chosen save location, then either saves a download or asks how to resolve a name
 * clash. onPreExecute copies the form values (directory, link, sanitized file name and move flag)
 * into the shared DownloadInfo. The work step creates the folder if it is missing and records
 * whether it can be written and whether it exists. The completion step then shows an error dialog,
 * saves directly with SaveBlobTask or offers a four-choice conflict dialog. State passes between
 * the steps only through the two flags and the DownloadInfo owned by dialogListener.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;
import app.download.StorageFile;
import app.download.TagLength;

import idm.clone.internet.download.manager.pro.R;

class SaveDownloadTask extends DialogAsyncTask {
    final MaterialDialog dialog;
    /**
     * Supplies the DownloadInfo, the main dialog, the file name field and the move checkbox, and
     * through its listener, the LightningView.
     */
    final IDMDownloadListener$11 dialogListener;
    final String location;
    final String linkStr;
    /**
     * Both flags start false, are set only in doInBackground and are read only in onPostExecute.
     */
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;

    public SaveDownloadTask(IDMDownloadListener$11 dialogListener, Activity a, boolean showProgress, String location, String linkStr, MaterialDialog dialog) {
        super(a, showProgress);
        this.dialogListener = dialogListener;
        this.location = location;
        this.linkStr = linkStr;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        StorageFile lcF = new StorageFile(location);
        lcF.createIfMissing();

        // Writability is checked first, so an unwritable folder reports the write error even if it
        // also does not exist; the existence check runs only for writable locations.
        if (!lcF.canWrite()) {
            locationNotWritable = true;
        } else {
            boolean exists = lcF.exists();
            if (!exists) {
                locationNotExists = true;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        MaterialDialog.MaterialDialogBuilder builder;
        if (locationNotWritable) {
            builder =
                    new MaterialDialog.MaterialDialogBuilder(dialogListener.listener.mLightningView.getAppActivity()).title(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").
                            content(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location))
                            .positiveText(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.action_ok));
        } else if (locationNotExists) {
            builder =
                    new MaterialDialog.MaterialDialogBuilder(dialogListener.listener.mLightningView.getAppActivity()).title(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").
                            content(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.err_location_not_found))
                            .positiveText(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.action_ok));
        } else {
            TagLength tag = new TagLength();
            // A fresh TagLength and 0L are passed in; a false result means no clash, so the file
            // is saved straight away with the true flag.
            boolean hasEx = dialogListener.downloadInfo.checkExists(tag, 0L);
            if (!hasEx) {
                dialogListener.listener.new SaveBlobTask(dialogListener.downloadInfo, true).execute();
                dialog.dismiss();
                dialogListener.mainDialog.dismiss();
                // Returning here skips builder.show(), which matters because builder is left
                // unassigned on this path.
                return;
            } else {
                // The order of these four labels fixes the indexes read in onPositive below: 0
                // numbered copy, 1 overwrite, 2 overwrite and remove, 3 cancel.
                String[] items = new String[]{dialogListener.listener.mLightningView.getAppActivity().getString(R.string.add_numbered_file),
                        dialogListener.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file),
                        dialogListener.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download),
                        dialogListener.listener.mLightningView.getAppActivity().getString(R.string.action_cancel),};
                builder =
                        new MaterialDialog.MaterialDialogBuilder(dialogListener.listener.mLightningView.getAppActivity()).title(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.file_exists))
                                .items(items)
                                .itemsCallbackSingleChoice(
                                        0,
                                        (mDialog, v, which, text) -> {
                                            // The list callback takes no action; index 0 starts
                                            // selected and the choice is read with
                                            // getSelectedIndex only when OK is pressed.
                                            return false;
                                        })
                                .positiveText(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                                .negativeText(dialogListener.listener.mLightningView.getAppActivity().getString(R.string.action_rename)).onNegative((mDialog, which) -> {
                                    // Rename closes only the conflict dialog, leaves the main
                                    // dialog open and moves focus to the file name field so the
                                    // user can edit it.
                                    mDialog.dismiss();
                                    dialogListener.fileNameLayout.requestFocusName();
                                });

                DownloadInfo info = dialogListener.downloadInfo;
                MaterialDialog pDialog = dialogListener.mainDialog;
                builder = builder.onPositive((mDialog, which) -> {
                    boolean closeTab = false;
                    BackgroundTask task = null;
                    // Index 0 saves with false and index 1 with true, the same flag the no-clash
                    // path uses. Index 2 builds a SaveDownloadInfoTask from this, which inside the
                    // lambda is the enclosing SaveDownloadTask.
                    if (mDialog.getSelectedIndex() == 0) {
                        task = dialogListener.listener.new SaveBlobTask(info, false);
                        task.execute();
                    } else if (mDialog.getSelectedIndex() == 1) {
                        task = dialogListener.listener.new SaveBlobTask(info, true);
                        task.execute();
                    } else if (mDialog.getSelectedIndex() == 2) {
                        //remove download
                        task = new SaveDownloadInfoTask(this, dialogListener.listener.mLightningView.getAppActivity(), info);
                        task.execute();
                    } else {
                        // Only the cancel choice marks the tab for closing; the save choices leave
                        // the tab open.
                        closeTab = true;
                    }
                    // Both the conflict dialog and the main dialog close for every choice.
                    mDialog.dismiss();
                    pDialog.dismiss();
                    if (closeTab && DbUtils2.getPrefs(dialogListener.listener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
                        dialogListener.listener.mLightningView.getBrowserPresenter().deleteTab(dialogListener.listener.mLightningView);
                    }
                });
            }
        }
        builder.show();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The form is copied into the DownloadInfo here so that checkExists in onPostExecute tests
        // the name and folder the user entered.
        dialogListener.downloadInfo.setDirectory(location);
        // The URL is replaced only when isSameLink reports a different link, while the link field
        // is always overwritten.
        if (!DbUtils2.isSameLink(this.linkStr, dialogListener.downloadInfo.getUrl())) {
            dialogListener.downloadInfo.setUrl(this.linkStr);
        }
        dialogListener.downloadInfo.setLink(this.linkStr);
        dialogListener.downloadInfo.setFileName(DbUtils2.sanitizeFileName(dialogListener.fileNameLayout.getFileNameWithExtension()));
        dialogListener.downloadInfo.setDisableFileMove(dialogListener.disableFileMove.isChecked());
    }
}
