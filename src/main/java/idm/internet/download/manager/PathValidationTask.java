/*
 * Checks in the background a path typed as the SD-card location. doInBackground returns null when
 * the path is accepted, or an error message otherwise. onSuccess2 then either stores the path and
 * closes the input dialog, or shows the message in an error dialog and leaves the input open.
 */
package idm.internet.download.manager;

import android.text.TextUtils;
import android.view.View;

import carbon.widget.RadioButton;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.StorageFile;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.Collection;

public class PathValidationTask extends BackgroundTask3<CharSequence> {
  public final SdCardPathDialog owner;
  public final StorageFile storageFile;
  public final MaterialDialog dialog;
  public final RadioButton button;

  public PathValidationTask(SdCardPathDialog owner, TaskHost host, StorageFile storageFile, MaterialDialog dialog,
    RadioButton button) {
    super(host);
    this.owner = owner;
    this.storageFile = storageFile;
    this.dialog = dialog;
    this.button = button;
  }

  @Override
  public CharSequence doInBackground() {
    CharSequence result = null;
    try {
      Collection<String> availableStoragePaths = DbUtils2.getStorageDirs(owner.activity.getApplicationContext(), null);
      // Invalid when the path is neither among the storage directories DbUtils2 lists nor
      // writable, or when isReservedPath matches it against the listed mount roots. A path passing
      // that test which DbUtils2 reports as phone storage gets its own message instead.
      if ((!availableStoragePaths.contains(storageFile.getPath()) && !storageFile.isWritable()) ||
        DbUtils2.isReservedPath(storageFile.getPath(), "/", "/storage", "/storage/emulated", "/mnt",
          "/mnt/shell", "/mnt/shell/emulated")) {
        result = owner.activity.getString(R.string.invalid_path);
      } else if (DbUtils2.isPhoneStorage(owner.activity.getApplicationContext(), storageFile.getPath())) {
        result = owner.activity.getString(R.string.err_phone_storage_instead_of_sd_card);
      }
    } catch (Throwable e) {
      // Any exception becomes an error message, with the invalid-path text as fallback, so a
      // failure never counts as success.
      result = DbUtils2.messageOrDefault(e.getMessage(), owner.activity.getString(R.string.invalid_path));
    }
    return result;
  }

  @Override
  public void onSuccess2(CharSequence result) {
    if (TextUtils.isEmpty(result)) {
      // The path goes into the settings' storage list and under "external_card_path", which
      // SdCardPathDialog reads to prefill its input next time.
      DbUtils2.getSettings(owner.activity.getApplicationContext()).addStoragePath(storageFile.getPath());
      DbUtils2.getPreferences(owner.activity.getApplicationContext()).putString("external_card_path", storageFile.getPath());
      dialog.dismiss();
      button.setVisibility(View.VISIBLE);
    } else {
      new MaterialDialog.MaterialDialogBuilder(owner.activity)
        .title(owner.activity.getString(R.string.title_error) + "!")
        .content(result).positiveText(owner.activity.getString(R.string.action_ok)).show();
    }
  }
}
