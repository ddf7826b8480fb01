package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

/**
 * The `StartConfirmListener` class is responsible for handling the confirming button of the dialog
 * asking whether the file is the correct one. This class is typically used in combination with
 * `StartDownloadClickListener`.
 *
 * @see AppDialog.ButtonClickListener
 * @see StartDownloadClickListener
 */
public class StartConfirmListener implements AppDialog.ButtonClickListener {
    public final StartDownloadClickListener clickListener;
    public final AppDialog dialog;

    /**
     * Constructs a new `StartConfirmListener` with the provided `StartDownloadClickListener` and
     * `AppDialog` instances.
     *
     * @param clickListener The `StartDownloadClickListener` associated with this instance.
     * @param dialog        The `AppDialog` that is dismissed on confirmation.
     */
    public StartConfirmListener(StartDownloadClickListener clickListener, AppDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    /**
     * Called when the confirming button of the dialog is clicked.
     *
     * @param dialog    The AppDialog instance.
     * @param sentiment The Sentiment instance.
     */
    @Override
    public void onClick(AppDialog dialog, Sentiment sentiment) {
        // Closes the form dialog stored at construction. The dialog parameter is the warning
        // itself.
        this.dialog.dismiss();

        // Same copying as the direct branch of StartDownloadClickListener. Both must stay in step
        // so confirmed and unconfirmed starts save the same values.
        clickListener.info.setOption1(clickListener.checkBox1.isChecked())
                .setOption2(clickListener.checkBox2.isChecked())
                .setOption3(clickListener.checkBox3.isChecked())
                .setOption4(clickListener.checkBox4.isChecked());

        clickListener.info.setExtra(clickListener.checkBox5.getValue());

        clickListener.info.setFileName(DbUtils2.normalizeName(clickListener.fileNameEdit.getText().toString().trim()));
        clickListener.info.setSavePath(clickListener.pathEdit.getText().toString().trim());

        // Unlike the task in OverwriteConfirmListener, this task also starts the download.
        new ConfirmImportAndStartTask(this, clickListener.activity).execute();
    }
}
