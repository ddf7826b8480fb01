package acr.browser.lightning.view;

import android.content.DialogInterface;

/**
 * A dialog dismiss listener whose subclasses implement onDialogDismiss.
 */
public abstract class DismissListener implements DialogInterface.OnDismissListener {

    public abstract void onDialogDismiss(DialogInterface dialog);

    @Override
    public void onDismiss(DialogInterface dialog) {
        onDialogDismiss(dialog);
    }
}
