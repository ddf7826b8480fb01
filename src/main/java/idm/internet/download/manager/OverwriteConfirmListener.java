package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

/**
 * This class handles the confirming button of the dialog asking whether the file is the correct one.
 * When clicked, it dismisses the original dialog, applies the checkbox options, the normalized
 * file name and the trimmed save path to the download info of the provided AddDownloadClickListener
 * and executes a ConfirmImportTask.
 */
public class OverwriteConfirmListener implements AppDialog.ButtonClickListener {
    public final AddDownloadClickListener clickListener;
    public final AppDialog dialog;

    public OverwriteConfirmListener(AddDownloadClickListener clickListener, AppDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    /**
     * Dismisses the original dialog, updates the download info and imports the download
     * asynchronously.
     *
     * @param dialog     the AppDialog instance
     * @param sentiment  the Sentiment instance related to the event, typically used to identify the intent of the action
     */
    @Override
    public void onClick(AppDialog dialog, Sentiment sentiment) {
        // Dismisses the form dialog held in this listener, not the confirmation dialog passed in.
        this.dialog.dismiss();

        // Form values are read now, at confirm time, not when the question was first shown.
        clickListener.info.setOption1(clickListener.checkBox1.isChecked())
                .setOption2(clickListener.checkBox2.isChecked())
                .setOption3(clickListener.checkBox3.isChecked())
                .setOption4(clickListener.checkBox4.isChecked());

        clickListener.info.setExtra(clickListener.checkBox5.getValue());

        // The name is trimmed and then normalized, while the path is only trimmed.
        // AddDownloadClickListener does the same, and both must stay in step.
        clickListener.info.setFileName(DbUtils2.normalizeName(clickListener.fileNameEdit.getText().toString().trim()));
        clickListener.info.setSavePath(clickListener.pathEdit.getText().toString().trim());

        new ConfirmImportTask(this, clickListener.activity).execute();
    }
}
