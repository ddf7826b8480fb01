/*
 * When the dialog this listener is attached to is dismissed, the MaterialDialog held here is
 * dismissed too, so the two close together.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import app.download.MaterialDialog;

public class DismissHandler extends DismissListener {
  public final MainActivity activity;
  public final MaterialDialog dialog;

  public DismissHandler(MainActivity activity, MaterialDialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onDialogDismiss(DialogInterface dialogInterface) {
    dialog.dismiss();
  }
}
