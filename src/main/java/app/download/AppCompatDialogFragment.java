/*
 * Makes a DialogFragment build an AppCompatDialog themed by getTheme(), and applies the fragment's
 * style to that dialog itself; any other dialog type is still set up by the superclass.
 */
package app.download;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

public class AppCompatDialogFragment extends DialogFragment {
    public AppCompatDialogFragment() {
    }

    public AppCompatDialogFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getContext(), getTheme());
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        if (dialog instanceof AppCompatDialog) {
            AppCompatDialog appCompatDialog = (AppCompatDialog) dialog;
            // Style 3 adds window flags and falls through, styles 1 and 2 request window feature
            // 1, and the early returns skip super.setupDialog for every AppCompatDialog.
            switch (style) {
                case 3:
                    dialog.getWindow().addFlags(24);
                    // falls through to also request the window feature
                case 1:
                case 2:
                    appCompatDialog.supportRequestWindowFeature(1);
                    return;
                default:
                    return;
            }
        }
        super.setupDialog(dialog, style);
    }
}
