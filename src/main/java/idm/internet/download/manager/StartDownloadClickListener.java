package idm.internet.download.manager;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

/**
 * This class listens to button clicks in a dialog box and performs specific actions based on the
 * user's input. It is designed to manage the initiation of a download operation.
 */
public class StartDownloadClickListener implements AppDialog.ButtonClickListener {
    public final MainActivity activity;
    public final MaterialEditText fileNameEdit;
    public final MaterialEditText pathEdit;
    public final DownloadInfo info;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final List downloads;

    /**
     * Constructor for StartDownloadClickListener.
     *
     * @param activity     The MainActivity instance.
     * @param fileNameEdit The MaterialEditText instance for file name input.
     * @param pathEdit     The MaterialEditText instance for path input.
     * @param info         The DownloadInfo instance for download information.
     * @param checkBox1    The first CheckBox option.
     * @param checkBox2    The second CheckBox option.
     * @param checkBox3    The third CheckBox option.
     * @param checkBox4    The fourth CheckBox option.
     * @param checkBox5    The fifth CheckBox option.
     * @param downloads    The list of downloads.
     */
    public StartDownloadClickListener(MainActivity activity, MaterialEditText fileNameEdit, MaterialEditText pathEdit,
                                    DownloadInfo info, CheckBox checkBox1, CheckBox checkBox2,
                                    CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5,
                                    List downloads) {
        this.activity = activity;
        this.fileNameEdit = fileNameEdit;
        this.pathEdit = pathEdit;
        this.info = info;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.downloads = downloads;
    }

    /**
     * This method is called when a button within the dialog is clicked.
     *
     * @param dialog    The AppDialog instance.
     * @param sentiment The Sentiment instance.
     */
    @Override
    public void onClick(AppDialog dialog, Sentiment sentiment) {
        AppDialog.Builder builder;

        // The trimmed name and path must both be non-empty. Otherwise an error dialog is shown and
        // the form stays open.
        if (fileNameEdit.getText().toString().trim().length() != 0 && pathEdit.getText().toString().trim().length() != 0) {
            // With no stored path, or a stored path equal to the trimmed name, the download
            // proceeds at once. Any other path must first be confirmed through
            // StartConfirmListener.
            if (DbUtils2.isBlank(info.getPath()) || info.getPath().equals(fileNameEdit.getText().toString().trim())) {
                // The form is dismissed only on this branch. On the warning branch
                // StartConfirmListener dismisses it after Yes, and No leaves it open.
                dialog.dismiss();

                // The checkbox states, name and path are copied into info before the task runs,
                // because the task reads only info and downloads.
                info.setOption1(checkBox1.isChecked())
                        .setOption2(checkBox2.isChecked())
                        .setOption3(checkBox3.isChecked())
                        .setOption4(checkBox4.isChecked());
                info.setExtra(checkBox5.getValue());
                // The name is trimmed and then normalized, while the path is only trimmed, as in
                // StartConfirmListener.
                info.setFileName(DbUtils2.normalizeName(fileNameEdit.getText().toString().trim()));
                info.setSavePath(pathEdit.getText().toString().trim());
                // ImportOnlyTask both stores the download and starts it.
                new ImportOnlyTask(this, activity).execute();
                return;
            }

            builder = new AppDialog.Builder(activity)
                    .title(activity.getString(R.string.title_warning) + "!")
                    .content(activity.getString(R.string.q_correct_file))
                    .positiveText(activity.getString(R.string.action_yes))
                    .negativeText(activity.getString(R.string.action_no))
                    .onPositive(new StartConfirmListener(this, dialog));
        } else {
            builder = new AppDialog.Builder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(activity.getString(R.string.err_select_download_location))
                    .positiveText(activity.getString(R.string.action_ok));
        }

        builder.show();
    }
}
