/*
 * Null-safe helpers that show a dialog only when it is hidden, dismiss it only when it is showing,
 * and resize its window.
 */
package app.download;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Showing, refitting and dismissing dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static void show(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) dialog.show();
    }

    /** Refits the dialog's window to its content after the content changed. */
    public static void adjustDialog(Dialog dialog) {
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window != null) {
            // Full width and content height; requesting layout on the decor view makes the new
            // size follow the changed content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.getDecorView().requestLayout();
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
