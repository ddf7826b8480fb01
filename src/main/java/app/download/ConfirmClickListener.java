/*
 * Keeps the arguments of a confirmation dialog in final fields so that a later click on the
 * ChoiceDialog can hand them, together with that dialog and the pressed action, to
 * DownloadDialogs.onConfirmDialogClick. The listener does no work of its own; all handling of the
 * click happens in that static method.
 */
package app.download;

import android.app.Activity;

import idm.internet.download.manager.DownloadDialogs;

public final class ConfirmClickListener implements ChoiceDialog.OnDialogClickListener {

    public final Activity activity;
    public final String title;
    public final boolean showDetails;
    public final String message;
    public final String confirmText;
    public final boolean showCheckBox;
    public final DialogCallback callback;

    public ConfirmClickListener(Activity activity, String title, boolean showDetails, String message, String confirmText, boolean showCheckBox, DialogCallback callback) {
        this.activity = activity;
        this.title = title;
        this.showDetails = showDetails;
        this.message = message;
        this.confirmText = confirmText;
        this.showCheckBox = showCheckBox;
        this.callback = callback;
    }

    @Override
    public final void onClick(ChoiceDialog dialog, DialogAction action) {
        DownloadDialogs.onConfirmDialogClick(activity, title, showDetails, message, confirmText, showCheckBox, callback, dialog, action);
    }
}
