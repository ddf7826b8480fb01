/*
 * Handles the confirm button of the add-download dialog. Both the file name and the save path must
 * be non-blank after trimming. When they are, it either imports at once or first asks whether the
 * file is the correct one. A direct import copies the checkbox options, the normalized file name
 * and the trimmed path into the shared DownloadInfo and runs ImportDownloadTask. When confirmation
 * is needed, the warning's Yes button goes to OverwriteConfirmListener, which reads this
 * listener's public fields to do the same copy and then runs ConfirmImportTask.
 */
package idm.internet.download.manager;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class AddDownloadClickListener implements AppDialog.ButtonClickListener {
    public final MainActivity activity;
    public final MaterialEditText fileNameEdit;
    public final MaterialEditText pathEdit;
    public final DownloadInfo info;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    /**
     * Passed unchanged, together with info, to DownloadDatabase.insert by the import tasks that
     * hold this listener.
     */
    public final List downloads;

    public AddDownloadClickListener(MainActivity activity, MaterialEditText fileNameEdit, MaterialEditText pathEdit,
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

    @Override
    public void onClick(AppDialog dialog, Sentiment sentiment) {
        AppDialog.Builder builder;

        // Both inputs are trimmed, so a value such as "   " has length 0 and leads to the error
        // dialog in the else branch.
        if (fileNameEdit.getText().toString().trim().length() != 0 && pathEdit.getText().toString().trim().length() != 0) {
            // Imports directly when info has no path yet or when its path equals the trimmed file
            // name text; any other existing path leads to the warning dialog.
            if (DbUtils2.isBlank(info.getPath()) || info.getPath().equals(fileNameEdit.getText().toString().trim())) {
                dialog.dismiss();

                // Checkboxes 1 to 4 map to options 1 to 4, while checkbox 5 supplies its value to
                // setExtra instead.
                info.setOption1(checkBox1.isChecked())
                        .setOption2(checkBox2.isChecked())
                        .setOption3(checkBox3.isChecked())
                        .setOption4(checkBox4.isChecked());
                info.setExtra(checkBox5.getValue());
                info.setFileName(DbUtils2.normalizeName(fileNameEdit.getText().toString().trim()));
                info.setSavePath(pathEdit.getText().toString().trim());
                // The return is needed because builder was never assigned on this path, so falling
                // through to builder.show() would fail.
                new ImportDownloadTask(this, activity).execute();
                return;
            }
            // The input dialog stays open here and is handed to OverwriteConfirmListener, which
            // dismisses it on Yes; No has no listener attached, so info is left unchanged.
            builder = new AppDialog.Builder(activity)
                    .title(activity.getString(R.string.title_warning) + "!")
                    .content(activity.getString(R.string.q_correct_file))
                    .positiveText(activity.getString(R.string.action_yes))
                    .negativeText(activity.getString(R.string.action_no))
                    .onPositive(new OverwriteConfirmListener(this, dialog));
        } else {
            builder = new AppDialog.Builder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(activity.getString(R.string.err_select_download_location))
                    .positiveText(activity.getString(R.string.action_ok));
        }

        builder.show();
    }
}
