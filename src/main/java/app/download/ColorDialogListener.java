package app.download;

/**
 * Receives the result of a colour picker dialog, by the id the dialog was opened with.
 */
public interface ColorDialogListener {
    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);

    void onDialogCancelClicked(int dialogId);
}
