/*
 * Adapts a Runnable to a DismissListener and runs it every time the dialog is dismissed. The
 * constructor does not check for null, so a null action throws on dismiss.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

public class RunnableDismissListener extends DismissListener {

    private final Runnable action;

    public RunnableDismissListener(final Runnable action) {
        this.action = action;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        action.run();
    }
}
