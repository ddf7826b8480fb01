/*
 * Handles the button press on the download dialog. It reads the link and location text, wraps them
 * and every stored widget in a DownloadStarter, and hands that starter to a TorrentLinkTask. The
 * starter reaches validateAndStart through the static startDownload. That method shows an error
 * for an empty link or an empty location, and otherwise launches a DownloadStartTask with
 * everything the listener holds. The constructor only stores references; the link and location
 * text are the only widget state read here, at click time, and the other widgets are passed on as
 * objects.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;
import app.download.DownloadStarter;
import app.download.MaterialDialog;
import app.download.Sentiment;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class DownloadClickListener implements MaterialDialog.ButtonClickListener {
    /**
     * Passed through unchanged to DownloadStartTask.
     */
    public final List list;
    /**
     * Passed through unchanged to DownloadStartTask.
     */
    public final boolean flag;
    public final MaterialEditText editText4;
    public final MaterialEditText editText3;
    public final CheckBox checkBox6;
    public final SeekBar seekBar3;
    public final MaterialEditText editText2;
    public final MaterialEditText editText1;
    public final SeekBar seekBar2;
    public final SeekBar seekBar1;
    public final CheckBox checkBox5;
    public final CheckBox checkBox4;
    public final CheckBox checkBox3;
    public final CheckBox checkBox2;
    public final CheckBox checkBox1;
    public final MaterialBetterSpinner spinner;
    /**
     * Shows validation errors; each time an error is shown, its tag is set to an empty string and
     * the view is made visible.
     */
    public final TextView errorView;
    /**
     * Re-enabled by validateAndStart unless the download is a torrent and a network is available.
     */
    public final FileNameView fileNameView;
    public final DownloadInfo info;
    public final MaterialEditText locationInput;
    public final MaterialEditText linkInput;
    /**
     * The dialog this listener serves; it reaches DownloadStartTask as parentDialog, alongside the
     * dialog whose button was clicked.
     */
    public final MaterialDialog dialog;
    /**
     * Supplies the error strings and is the activity handed to TorrentLinkTask and
     * DownloadStartTask.
     */
    public final Downloader downloader;
    public final CheckBox checkBox7;
    public final CheckBox checkBox8;
    public final CheckBox checkBox9;
    public final StringBuilder builder;

    public DownloadClickListener(Downloader downloader, MaterialEditText linkInput, MaterialEditText locationInput, DownloadInfo info, FileNameView fileNameView, TextView errorView, MaterialBetterSpinner spinner, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, SeekBar seekBar1, SeekBar seekBar2, MaterialEditText editText1, MaterialEditText editText2, SeekBar seekBar3, CheckBox checkBox6, MaterialEditText editText3, MaterialEditText editText4, boolean flag, List list, MaterialDialog dialog, CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9, StringBuilder builder) {
        this.downloader = downloader;
        this.linkInput = linkInput;
        this.locationInput = locationInput;
        this.info = info;
        this.fileNameView = fileNameView;
        this.errorView = errorView;
        this.spinner = spinner;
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
        this.flag = flag;
        this.list = list;
        this.dialog = dialog;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.checkBox9 = checkBox9;
        this.builder = builder;
    }

    /**
     * The checks run in order, link first, so when both fields are empty only the missing-link
     * error is shown. Only a length of zero fails a check.
     */
    private void validateAndStart(DownloadInfo info, FileNameView fileNameView, String link, TextView errorView, String location, MaterialBetterSpinner spinner, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, SeekBar seekBar1, SeekBar seekBar2, MaterialEditText editText1, MaterialEditText editText2, SeekBar seekBar3, CheckBox checkBox6, MaterialEditText editText3, MaterialEditText editText4, boolean flag, List list, MaterialDialog dialog, MaterialDialog parentDialog, CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9) {
        // Re-enables the file name field for any non-torrent download, and for torrents only when
        // there is no network.
        if (!info.isTorrent() || !DbUtils2.hasNetwork()) {
            fileNameView.setEnabled(true);
        }
        if (link.length() == 0) {
            errorView.setText(DownloadClickListener.this.downloader.getString(R.string.title_error) + ": " +
                    DownloadClickListener.this.downloader.getString(R.string.err_no_download_link));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
        } else if (location.length() == 0) {
            errorView.setText(DownloadClickListener.this.downloader.getString(R.string.title_error) + ": " +
                    DownloadClickListener.this.downloader.getString(R.string.err_no_download_location));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
        } else {
            // setEnableErrorToast(false) is applied before execute(), so the task starts with its
            // error toast turned off.
            new DownloadStartTask(this, DownloadClickListener.this.downloader, true, info, location, spinner, link, fileNameView, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar1, seekBar2, editText1, editText2, seekBar3, checkBox6, editText3, editText4, flag, list, errorView, dialog, parentDialog, checkBox7, checkBox8
                    , checkBox9).setEnableErrorToast(false).execute();
        }
    }

    // Lets DownloadStarter run the private validateAndStart of the given listener (DownloadStarter.run)
    public static void startDownload(DownloadClickListener listener, DownloadInfo info, FileNameView fileNameView, String link, TextView errorView, String location, MaterialBetterSpinner spinner, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, SeekBar seekBar1, SeekBar seekBar2, MaterialEditText editText1, MaterialEditText editText2, SeekBar seekBar3, CheckBox checkBox6, MaterialEditText editText3, MaterialEditText editText4, boolean flag, List list, MaterialDialog dialog, MaterialDialog parentDialog, CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9) {
        listener.validateAndStart(info, fileNameView, link, errorView, location, spinner, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar1, seekBar2, editText1, editText2, seekBar3, checkBox6, editText3, editText4, flag, list, dialog, parentDialog, checkBox7, checkBox8, checkBox9);
    }

    @Override
    public void onClick(MaterialDialog clickedDialog, Sentiment sentiment) {
        // The link and location are read once, as strings, so edits made while TorrentLinkTask
        // runs do not reach the start path.
        String link = DbUtils2.getText(this.linkInput);
        String finalLink = link;
        String location = DbUtils2.getText(this.locationInput);
        DownloadInfo info = this.info;
        FileNameView fileNameView = this.fileNameView;
        TextView errorView = this.errorView;
        MaterialBetterSpinner betterSpinner = this.spinner;
        CheckBox checkBox1 = this.checkBox1;
        CheckBox checkBox2 = this.checkBox2;
        CheckBox checkBox3 = this.checkBox3;
        CheckBox checkBox4 = this.checkBox4;
        CheckBox checkBox5 = this.checkBox5;
        SeekBar seekBar1 = this.seekBar1;
        SeekBar seekBar2 = this.seekBar2;
        MaterialEditText editText1 = this.editText1;
        MaterialEditText editText2 = this.editText2;
        SeekBar seekBar3 = this.seekBar3;
        CheckBox checkBox6 = this.checkBox6;
        MaterialEditText editText3 = this.editText3;
        MaterialEditText editText4 = this.editText4;
        boolean flag = this.flag;
        List list = this.list;
        MaterialDialog parentDialog = this.dialog;
        CheckBox checkBox7 = this.checkBox7;
        CheckBox checkBox8 = this.checkBox8;
        CheckBox checkBox9 = this.checkBox9;
        DownloadStarter starter = new DownloadStarter(this, info, fileNameView, finalLink, errorView, location, betterSpinner, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar1, seekBar2, editText1, editText2, seekBar3, checkBox6, editText3, editText4, flag, list, clickedDialog, parentDialog, checkBox7, checkBox8, checkBox9);
        // TorrentLinkTask gets the same link string that the starter holds.
        new TorrentLinkTask(this, this.downloader, finalLink, starter).execute();
    }
}
