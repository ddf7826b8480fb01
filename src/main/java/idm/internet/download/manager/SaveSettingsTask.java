/*
 * Saves filter settings from a dialog's controls. doInBackground copies six switches and two text
 * fields into the FilterSettings object and saves it through DbUtils2 preferences with the true
 * flag. It sets the shared changed flag only when the enabled state differs, and it never clears
 * the flag. onSuccess2 then dismisses the dialog.
 */
package idm.internet.download.manager;

import android.widget.EditText;

import com.rengwuxian.materialedittext.ESwitch;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.FilterSettings;
import app.download.MaterialDialog;
import app.download.TaskHost;

import java.util.concurrent.atomic.AtomicBoolean;

public class SaveSettingsTask extends BackgroundTask3<Void> {
  private final ESwitch firstSwitch;
  private final ESwitch secondSwitch;
  private final ESwitch thirdSwitch;
  private final ESwitch fourthSwitch;
  private final ESwitch fifthSwitch;
  private final ESwitch sixthSwitch;
  private final EditText firstText;
  private final EditText secondText;
  /**
   * Shared with the caller, and only ever set to true here.
   */
  private final AtomicBoolean changed;
  private final FilterSettings settings;
  private final MaterialDialog dialog;

  public SaveSettingsTask(TaskHost resultHost, FilterSettings settings, ESwitch firstSwitch, AtomicBoolean changed, ESwitch secondSwitch, ESwitch thirdSwitch, ESwitch fourthSwitch, ESwitch fifthSwitch, ESwitch sixthSwitch, EditText firstText, EditText secondText, MaterialDialog dialog) {
    super(resultHost);
    this.settings = settings;
    this.firstSwitch = firstSwitch;
    this.changed = changed;
    this.secondSwitch = secondSwitch;
    this.thirdSwitch = thirdSwitch;
    this.fourthSwitch = fourthSwitch;
    this.fifthSwitch = fifthSwitch;
    this.sixthSwitch = sixthSwitch;
    this.firstText = firstText;
    this.secondText = secondText;
    this.dialog = dialog;
  }

  @Override
  public Void doInBackground() {
    // This must run before setEnabled below, because after that the stored value always equals the
    // switch.
    if (settings.isEnabled() != firstSwitch.isChecked()) {
      changed.set(true);
    }
    settings.setRecursive(secondSwitch.isChecked());
    settings.setSkipDuplicates(thirdSwitch.isChecked());
    settings.setHideCompleted(fourthSwitch.isChecked());
    settings.setShowHidden(fifthSwitch.isChecked());
    settings.setEnabled(firstSwitch.isChecked());
    settings.setNotify(sixthSwitch.isChecked());
    // Minimum and maximum sizes are parsed from the text fields with 0 as the fallback value.
    settings.setMinSize(DbUtils2.parseIntOrDefault(DbUtils2.getTextValue(firstText), 0));
    settings.setMaxSize(DbUtils2.parseIntOrDefault(DbUtils2.getTextValue(secondText), 0));
    DbUtils2.getPrefs(DbUtils2.appContext()).saveSettings(settings, true);
    return null;
  }

  @Override
  public void onSuccess2(Void aVoid) {
    // The dialog closes only after the settings have been saved.
    dialog.dismiss();
  }
}
