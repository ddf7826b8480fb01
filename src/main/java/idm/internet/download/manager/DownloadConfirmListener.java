/*
 * Runs the confirm button of the add-download dialog, which holds that dialog's widgets and
 * settings. A click reads the link and location text and hands the link to a LoadTorrentTask along
 * with a callback into prepareDownload. prepareDownload shows an error in errorView and stops if
 * either text is empty; otherwise it starts a PrepareDownloadTask with all the captured state.
 * updateConfig is a static way into the same checks for code that holds only the listener.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.Sentiment;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every field is final and set once in the constructor, so each click works on the same widget and
 * object references.
 */
public class DownloadConfirmListener implements MaterialDialog.ButtonClickListener {
    public final DownloadInfo info;
    public final FileNameView fileNameView;
    public final TextView errorView;
    public final MaterialBetterSpinner spinner;
    public final List list;
    public final CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, checkBox8, checkBox9;
    public final SeekBar seekBar1, seekBar2, seekBar3;
    public final MaterialEditText linkInput, editText3, editText4, editText5, editText6, locationInput;
    public final MaterialDialog dialog;
    /**
     * The same AtomicBoolean instance goes on to PrepareDownloadTask, so any change to it is
     * visible to every holder.
     */
    public final AtomicBoolean atomicFlag;
    public final StringBuilder builder;
    public final MainActivity activity;
    public final boolean flag2;
    public final boolean flag1;

    public DownloadConfirmListener(MainActivity activity,
                                   MaterialEditText linkInput,
                                   MaterialEditText locationInput,
                                   DownloadInfo info,
                                   FileNameView fileNameView,
                                   TextView errorView,
                                   MaterialBetterSpinner spinner,
                                   CheckBox checkBox1,
                                   CheckBox checkBox2,
                                   CheckBox checkBox3,
                                   CheckBox checkBox4,
                                   CheckBox checkBox5,
                                   SeekBar seekBar1,
                                   SeekBar seekBar2,
                                   MaterialEditText editText3,
                                   MaterialEditText editText4,
                                   SeekBar seekBar3,
                                   CheckBox checkBox6,
                                   MaterialEditText editText5,
                                   MaterialEditText editText6, boolean flag1, List list, MaterialDialog dialog, CheckBox checkBox7, AtomicBoolean atomicFlag, CheckBox checkBox8, CheckBox checkBox9, boolean flag2, StringBuilder builder) {
        this.activity = activity;
        this.info = info;
        this.list = list;
        this.flag2 = flag2;
        this.linkInput = linkInput;
        this.spinner = spinner;
        this.flag1 = flag1;
        this.dialog = dialog;
        this.builder = builder;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.seekBar3 = seekBar3;
        this.editText3 =editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.atomicFlag = atomicFlag;
        this.fileNameView = fileNameView;
        this.locationInput = locationInput;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.checkBox6 = checkBox6;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.checkBox9 = checkBox9;
        this.errorView = errorView;
    }

    /**
     * The two dialog parameters differ: onClick passes the clicked dialog as materialDialog and
     * the stored dialog as dialog, and they reach PrepareDownloadTask in that order.
     */
    private void prepareDownload(DownloadInfo info,
                                 FileNameView fileNameView,
                                 String link,
                                 TextView errorView,
                                 String curDir,
                                 MaterialBetterSpinner spinner,
                                 CheckBox checkBox1,
                                 CheckBox checkBox2,
                                 CheckBox checkBox3,
                                 CheckBox checkBox4,
                                 CheckBox checkBox5,
                                 SeekBar seekBar1,
                                 SeekBar seekBar2,
                                 MaterialEditText editText3,
                                 MaterialEditText editText4,
                                 SeekBar seekBar3,
                                 CheckBox checkBox6,
                                 MaterialEditText editText5,
                                 MaterialEditText editText6, boolean flag1, List list, MaterialDialog materialDialog, MaterialDialog dialog, CheckBox checkBox7, AtomicBoolean atomicFlag, CheckBox checkBox8, CheckBox checkBox9, boolean flag2) {
        // The file name view is re-enabled unless the info is a direct link and storage is ready;
        // when both hold, it is left as it was.
        if (!info.isDirectLink() || !DbUtils2.isStorageReady())
            fileNameView.setEnabled(true);

        // The link is checked before the location, so if both are empty only the missing-link
        // error shows. The message is the error title, a colon and the reason, and returning here
        // means no task starts.
        if (link.length() == 0) {
            errorView.setText(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_link));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // Same handling as the empty link: the error shows with the same title prefix and the
        // method returns without starting a task.
        if (curDir.length() == 0) {
            errorView.setText(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_location));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // Error toasts are turned off on the new task. It gets both the listener and the activity
        // along with every widget reference.
        new PrepareDownloadTask(DownloadConfirmListener.this, activity, true, info, curDir, spinner, link, fileNameView, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar1, seekBar2, editText3, editText4, seekBar3, checkBox6, editText5, editText6, flag1, list, errorView, materialDialog, dialog, checkBox7, atomicFlag, checkBox8, checkBox9, flag2).setEnableErrorToast(false).execute();
    }

    /** The deferred form (ConfigUpdateTask): runs the listener's checks and start with these arguments. */
    public static void updateConfig(DownloadConfirmListener listener, DownloadInfo info, FileNameView fileNameView, String link, TextView errorView, String curDir, MaterialBetterSpinner spinner, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, SeekBar seekBar1, SeekBar seekBar2, MaterialEditText editText3, MaterialEditText editText4, SeekBar seekBar3, CheckBox checkBox6, MaterialEditText editText5, MaterialEditText editText6, boolean flag1, List list, MaterialDialog materialDialog, MaterialDialog dialog, CheckBox checkBox7, AtomicBoolean atomicFlag, CheckBox checkBox8, CheckBox checkBox9, boolean flag2) {
        listener.prepareDownload(info, fileNameView, link, errorView, curDir, spinner, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar1, seekBar2, editText3, editText4, seekBar3, checkBox6, editText5, editText6, flag1, list, materialDialog, dialog, checkBox7, atomicFlag, checkBox8, checkBox9, flag2);
    }

    /**
     * The which argument is never read, so any button wired to this listener starts the same flow.
     */
    @Override
    public void onClick(MaterialDialog dialog, Sentiment which) {
        String link = DbUtils2.getText(linkInput);
        String downloadLink = link;
        String curDir = DbUtils2.getText(DownloadConfirmListener.this.locationInput);
        // These final locals are captured by the callback below, which runs later inside
        // LoadTorrentTask rather than during onClick.
        final DownloadInfo currentInfo = info;
        final FileNameView fileNameView = this.fileNameView;
        final TextView errorView = this.errorView;
        final MaterialBetterSpinner spinner = this.spinner;
        final CheckBox checkBox1 = this.checkBox1;
        final CheckBox checkBox2 = this.checkBox2;
        final CheckBox checkBox3 = this.checkBox3;
        final CheckBox checkBox4 = this.checkBox4;
        final CheckBox checkBox5 = this.checkBox5;
        final SeekBar seekBar1 = this.seekBar1;
        final SeekBar seekBar2 = this.seekBar2;
        final MaterialEditText editText3 = this.editText3;
        final MaterialEditText editText4 = this.editText4;
        final SeekBar seekBar3 = this.seekBar3;
        final CheckBox checkBox6 = this.checkBox6;
        final MaterialEditText editText5 = this.editText5;
        final MaterialEditText editText6 = this.editText6;
        final boolean flag1 = this.flag1;
        final List list = this.list;
        // The local materialDialog holds the listener's stored dialog, while the parameter dialog
        // is the one that was clicked; both go into the callback.
        final MaterialDialog materialDialog = DownloadConfirmListener.this.dialog;
        final CheckBox checkBox7 = this.checkBox7;
        final AtomicBoolean atomicFlag = this.atomicFlag;
        final CheckBox checkBox8 = this.checkBox8;
        final CheckBox checkBox9 = this.checkBox9;
        final boolean flag2 = this.flag2;

        // Runs once the link has been checked
        new LoadTorrentTask(DownloadConfirmListener.this, activity, link, () -> prepareDownload(currentInfo, fileNameView, downloadLink, errorView, curDir, spinner, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar1, seekBar2, editText3, editText4, seekBar3, checkBox6, editText5, editText6, flag1, list, dialog, materialDialog, checkBox7, atomicFlag, checkBox8, checkBox9, flag2)).execute();
    }
}
