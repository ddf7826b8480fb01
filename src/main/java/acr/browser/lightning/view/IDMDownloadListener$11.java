/*
 * Handles the confirm button of the download dialog. It reads the link and save location from the
 * dialog's text fields, then shows an error, saves a blob download, or starts a regular download.
 * The constructor only captures the dialog's widgets and flags, and onClick is where the paths
 * split. For a regular download with the Wi-Fi-only box ticked while Wi-Fi is not connected, the
 * start is held behind a confirmation dialog instead of running at once.
 */
package acr.browser.lightning.view;

import android.text.Html;
import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

/**
 * Listener bound to one dialog instance. Each field is a widget or flag from that dialog, read
 * only when the button is clicked and passed on to the tasks started in onClick.
 */
class IDMDownloadListener$11 implements MaterialDialog.ButtonClickListener {
    final IDMDownloadListener listener;
    final MaterialEditText link;
    final MaterialEditText location;
    final boolean isBlob;
    final DownloadInfo downloadInfo;
    final FileNameView fileNameLayout;
    final CheckBox disableFileMove;
    final MaterialDialog mainDialog;
    final CheckBox wifi;
    final CheckBox retry;
    final CheckBox advanceDownload;
    final CheckBox proxy;
    final SeekBar threadNum;
    final SeekBar speed;
    final SeekBar upSpeed;
    final CheckBox sequential;
    final boolean existing;

    public IDMDownloadListener$11(IDMDownloadListener listener, MaterialEditText link, MaterialEditText location,
            boolean isBlob, DownloadInfo downloadInfo, FileNameView fileNameLayout, CheckBox disableFileMove,
            MaterialDialog mainDialog, CheckBox wifi, CheckBox retry, CheckBox advanceDownload, CheckBox proxy,
            SeekBar threadNum, SeekBar speed, SeekBar upSpeed, CheckBox sequential, boolean existing) {
        this.listener = listener;
        this.link = link;
        this.location = location;
        this.isBlob = isBlob;
        this.downloadInfo = downloadInfo;
        this.fileNameLayout = fileNameLayout;
        this.disableFileMove = disableFileMove;
        this.mainDialog = mainDialog;
        this.wifi = wifi;
        this.retry = retry;
        this.advanceDownload = advanceDownload;
        this.proxy = proxy;
        this.threadNum = threadNum;
        this.speed = speed;
        this.upSpeed = upSpeed;
        this.sequential = sequential;
        this.existing = existing;
    }

    @Override
    public void onClick(MaterialDialog materialDialog, Sentiment sentiment) {
        // Both texts are read before any branch. An empty location stops everything with an error
        // dialog, while an empty link is not checked here and is passed on as it is.
        String disposableTrimmedContent = DbUtils2.getText(this.link);
        final String disposableTrimmedContent2 = DbUtils2.getText(this.location);
        if (TextUtils.isEmpty(disposableTrimmedContent2)) {
            new MaterialDialog.MaterialDialogBuilder(this.listener.mLightningView.getAppActivity()).title(this.listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(this.listener.mLightningView.getAppActivity().getString(R.string.err_no_download_location)).positiveText(this.listener.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
        } else if (this.isBlob) {
            // Blob downloads skip the Wi-Fi check and the option widgets; only the location, the
            // link and the clicked dialog reach the task.
            new SaveDownloadTask(this, this.listener.mLightningView.getAppActivity(), true, disposableTrimmedContent2, disposableTrimmedContent, materialDialog).execute();
        } else {
            // Local copies captured by the runnable below; the remaining widgets are read from
            // this listener's fields when the runnable runs.
            final DownloadInfo downloadInfo = this.downloadInfo;
            final MaterialEditText linkEditText = this.link;
            final FileNameView fileNameView = this.fileNameLayout;
            final CheckBox checkBox = this.wifi;
            final boolean z = this.existing;
            // Starts the download with the download info current at the time it runs
            Runnable runnable = () -> {
                // The view's download info is fetched when the runnable runs, not when the button
                // is clicked. It is passed alongside the download info captured at construction,
                // so the task receives both.
                DownloadInfo currentDownloadInfo = this.listener.mLightningView.getDownloadInfo();
                new IDMDownloadListener$11$2(this, this.listener.mLightningView.getAppActivity(), true, downloadInfo, disposableTrimmedContent2, disposableTrimmedContent, linkEditText, fileNameView, checkBox, retry, advanceDownload, disableFileMove, proxy, threadNum, speed, upSpeed, sequential, z, mainDialog, materialDialog, currentDownloadInfo).execute();
            };
            // Runs at once when Wi-Fi-only is unticked or Wi-Fi is connected; only the case of
            // ticked and not connected reaches the dialog.
            if (!this.wifi.isChecked() || DbUtils2.isWifiConnected(this.listener.mLightningView.getAppActivity())) {
                runnable.run();
            } else {
                // The dialog cannot be cancelled, and Yes unticks the Wi-Fi-only box. The runnable
                // is handed to the dismiss listener rather than run here, so what happens after
                // the user's choice rests with that listener.
                new MaterialDialog.MaterialDialogBuilder(this.listener.mLightningView.getAppActivity()).cancelable(false).content(Html.fromHtml(this.listener.mLightningView.getAppActivity().getString(R.string.war_wifi_only_but_not_connected, new Object[]{"<b>" + this.listener.mLightningView.getAppActivity().getString(R.string.wifi_only) + "</b>"}))).positiveText(this.listener.mLightningView.getAppActivity().getString(R.string.action_yes)).negativeText(this.listener.mLightningView.getAppActivity().getString(R.string.action_no)).onPositive((dialog, action) -> wifi.setChecked(false)).dismissListener(new IDMDownloadListener$11$3(this, runnable)).show();
            }
        }
    }
}
