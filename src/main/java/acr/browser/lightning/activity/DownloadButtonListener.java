/*
 * Handles the confirming button of the download dialog. It checks that a location was entered,
 * then hands off to DownloadPrepareTask along with the current tab's download info. It holds the
 * dialog's input widgets so that DownloadPrepareTask can copy their values in onPreExecute. The
 * later tasks reach the activity, download info, thread parts and main dialog through this object.
 * Errors are shown in an error dialog instead of being thrown.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.LightningView;

import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

class DownloadButtonListener implements AppDialog.ButtonClickListener {

    final BrowserActivity activity;
    final MaterialEditText location;
    final MaterialEditText link;
    final DownloadInfo downloadInfo;
    final FileNameView fileNameLayout;
    final CheckBox wifi;
    final CheckBox retry;
    final CheckBox cbAdvanceDownload;
    final CheckBox cbDisableFileMove;
    final CheckBox proxy;
    final SeekBar threadNum;
    final SeekBar speed;
    final MaterialEditText decryptionKey;
    final MaterialEditText decryptionIv;
    /**
     * These are the thread parts of the download, kept as a raw List. DownloadPrepareTask casts
     * them to List<ThreadInfo> to set AES values, and the insert and replace calls store them.
     */
    final List threadInfos;
    /**
     * When true, DownloadPrepareTask skips the duplicate-URL check, so editing an existing entry
     * is not reported as a duplicate of itself.
     */
    final boolean existing;
    /**
     * The follow-up tasks close this once a download is started or the user cancels.
     */
    final AppDialog mainDialog;

    public DownloadButtonListener(BrowserActivity activity, MaterialEditText location, MaterialEditText link, DownloadInfo downloadInfo, FileNameView fileNameLayout, CheckBox wifi, CheckBox retry, CheckBox cbAdvanceDownload, CheckBox cbDisableFileMove, CheckBox proxy, SeekBar threadNum, SeekBar speed, MaterialEditText decryptionKey, MaterialEditText decryptionIv, List threadInfos, boolean existing, AppDialog mainDialog) {
        this.activity = activity;
        this.location = location;
        this.link = link;
        this.downloadInfo = downloadInfo;
        this.fileNameLayout = fileNameLayout;
        this.wifi = wifi;
        this.retry = retry;
        this.cbAdvanceDownload = cbAdvanceDownload;
        this.cbDisableFileMove = cbDisableFileMove;
        this.proxy = proxy;
        this.threadNum = threadNum;
        this.speed = speed;
        this.decryptionKey = decryptionKey;
        this.decryptionIv = decryptionIv;
        this.threadInfos = threadInfos;
        this.existing = existing;
        this.mainDialog = mainDialog;
    }

    @Override
    public void onClick(final AppDialog dialog, Sentiment which) {
        try {
            final String locationText = DbUtils2.readText(location);


            // An empty location stops here with only an error dialog. No task starts and the
            // download dialog stays open, so the user can fix the path.
            if (DbUtils2.isEmptyPath(locationText)) {
                new AppDialog.Builder(activity)
                        .title(activity.getString(R.string.title_error) + "!")
                        .content(activity.getString(R.string.err_no_download_location))
                        .positiveText(activity.getString(R.string.action_ok))
                        .show();
                return;
            }

            try {
                LightningView tab = activity.mTabsManager.getCurrentTab();
                // With no current tab this is null, and DownloadPrepareTask then passes null to
                // TagLength.matches.
                DownloadInfo tabDownloadInfo = tab != null ? tab.getDownloadInfo() : null;
                // The clicked dialog is passed on as the parent for the update confirmation shown
                // when the URL is already present.
                new DownloadPrepareTask(this, activity, true, locationText, dialog, tabDownloadInfo).execute();
            } catch (Throwable e) {
                new AppDialog.Builder(activity)
                        .title(activity.getString(R.string.title_error) + "!")
                        .content(e.getMessage())
                        .positiveText(activity.getString(R.string.action_ok))
                        .show();
            }

        } catch (Throwable e) {
            new AppDialog.Builder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(e.getMessage())
                    .positiveText(activity.getString(R.string.action_ok))
                    .show();
        }
    }

}
