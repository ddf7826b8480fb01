/*
 * Handles the confirm action of the download dialog. It reads the link and target folder from the
 * form and rejects an empty, unwritable or missing folder with an error prompt. Otherwise it hands
 * off to PrepareDownloadTask. The widgets and flags captured in the constructor are kept as
 * fields, so PrepareDownloadTask can read them through this listener and copy their state into
 * downloadInfo. Any Throwable raised along the way is shown to the user with its message.
 */
package acr.browser.lightning.view;

import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;
import app.download.StorageFile;

import app.download.hr;
import app.download.n11;

import idm.clone.internet.download.manager.pro.R;

class ConfirmClickListener implements n11.n {

    final MaterialEditText link, location;
    final DownloadInfo downloadInfo;
    final FileNameView file_name_layout;
    final IDMDownloadListener downloadListener;
    final CheckBox wifi, retry, cbAdvanceDownload, cbDisableFileMove, proxy, sequential;
    final SeekBar threadNum, speed, upSpeed;
    final n11 mainDialog;
    /**
     * existing is passed through so that PrepareDownloadTask skips its duplicate-URL check for an
     * entry flagged this way.
     */
    final boolean existing;

    public ConfirmClickListener(IDMDownloadListener downloadListener,
                                MaterialEditText link, MaterialEditText location,
                                DownloadInfo downloadInfo, FileNameView file_name_layout,
                                CheckBox wifi, CheckBox retry, CheckBox cbAdvanceDownload,
                                CheckBox cbDisableFileMove, CheckBox proxy,
                                SeekBar threadNum, SeekBar speed, SeekBar upSpeed,
                                CheckBox sequential, boolean existing,
                                n11 mainDialog) {
        this.downloadListener = downloadListener;
        this.link = link;
        this.location = location;
        this.downloadInfo = downloadInfo;
        this.file_name_layout = file_name_layout;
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
    }

    @Override
    public void onClick(n11 dialog, hr which) {
        try {
            String linkStr = DbUtils2.getText(link);
            String loc = DbUtils2.getText(location);

            // An empty folder string is rejected before any StorageFile is built from it; the
            // error is shown and no task starts.
            if (TextUtils.isEmpty(loc)) {
                new n11.e(downloadListener.mLightningView.getAppActivity()).title(downloadListener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(downloadListener.mLightningView.getAppActivity().getString(R.string.err_no_download_location)).positiveText(downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
                return;
            }

            StorageFile file = new StorageFile(loc);

            // ensureDirectory runs before both canWrite and exists are checked, so both checks see
            // the folder as it is after that call; PrepareDownloadTask repeats the same sequence
            // in its background step.
            file.ensureDirectory();
            if (!file.canWrite()) {
                new n11.e(downloadListener.mLightningView.getAppActivity()).title(downloadListener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(downloadListener.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location)).positiveText(downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
                return;
            }
            if (!file.exists()) {
                new n11.e(downloadListener.mLightningView.getAppActivity()).title(downloadListener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(downloadListener.mLightningView.getAppActivity().getString(R.string.err_location_not_found)).positiveText(downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
                return;
            }

            // _continue is passed to PrepareDownloadTask as its progress flag.
            boolean _continue = true;

            // This local shadows the field of the same name. The view's current DownloadInfo
            // becomes the task's mDownloadInfo, used for the existing-download match, while the
            // field is the object the task fills from the form.
            DownloadInfo downloadInfo = downloadListener.mLightningView.getDownloadInfo();
            new PrepareDownloadTask(this, downloadListener.mLightningView.getAppActivity(), _continue, loc, linkStr, dialog, downloadInfo).execute();
        } catch (Throwable e) {
            new n11.e(downloadListener.mLightningView.getAppActivity()).
                    title(downloadListener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").
                    content(e.getMessage()).
                    positiveText(downloadListener.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
        }
    }

}
