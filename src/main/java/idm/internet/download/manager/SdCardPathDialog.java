/*
 * Opens a non-cancelable input dialog for the SD-card path when its button is clicked, prefilled
 * from the "external_card_path" preference. The positive button wraps the trimmed input in a
 * StorageFile and runs PathValidationTask, which saves the path and dismisses the dialog on
 * success. The negative button just dismisses it.
 */
package idm.internet.download.manager;

import android.text.InputType;

import carbon.widget.RadioButton;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;

public class SdCardPathDialog implements MaterialDialog.ButtonClickListener {
  public final MainActivity activity;
  public final RadioButton button;

  public SdCardPathDialog(MainActivity activity, RadioButton button) {
    this.activity = activity;
    this.button = button;
  }

  private void validatePath(RadioButton button, MaterialDialog dialog, Sentiment which) {
    try {
      // Trimming keeps surrounding spaces out of the path. If building the StorageFile or starting
      // the task throws, an error dialog shows the exception message, with the invalid-path text
      // as fallback.
      StorageFile storageFile = new StorageFile(dialog.getInputView().getText().toString().trim());
      // The input dialog is both the task's host and the dialog it dismisses on success, so it
      // stays open while validation runs.
      new PathValidationTask(SdCardPathDialog.this, dialog, storageFile, dialog, button).execute();
    } catch (Throwable e) {
      MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(activity)
        .title(activity.getString(R.string.title_error) + "!")
        .content(DbUtils2.messageOrDefault(e.getMessage(), activity.getString(R.string.invalid_path)))
        .positiveText(activity.getString(R.string.action_ok));
      builder.show();
    }
  }

  public static void dismissDialog(MaterialDialog dialog, Sentiment which) {
    dialog.dismiss();
  }

  /**
   * Required input callback; it does nothing, since the text is read only when the positive button
   * is pressed.
   */
  public static void ignoreInput(MaterialDialog dialog, CharSequence input) {
  }

  @Override
  public void onClick(MaterialDialog dialog, Sentiment which) {
    MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(activity).cancelable(false)
      .title(activity.getString(R.string.set_sdcard_path)).inputType(InputType.TYPE_TEXT_VARIATION_URI)
      .input(activity.getString(R.string.set_sdcard_path_desc),
      DbUtils2.getPreferences(activity.getApplicationContext()).getString("external_card_path"), false, SdCardPathDialog::ignoreInput)
      .maxLines(8).positiveText(activity.getString(R.string.action_set))
      .negativeText(activity.getString(R.string.action_cancel))
      .onPositive((final MaterialDialog dialog1, final Sentiment which2) -> validatePath(button, dialog1, which2))
      .onNegative((final MaterialDialog dialog1, final Sentiment which2) -> dismissDialog(dialog1, which2));
    builder.show();
  }
}
