/*
 * Captures the activity, buttons, download item views, edit text and dialog at the point a
 * download dialog is built. When the dialog is shown, it forwards all of them, plus the shown
 * DialogInterface, to MainActivity.onDialogShow. It has no logic of its own; all show-time setup
 * lives in that static method.
 */
package app.download;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppCompatButton button;
    public final DownloadInfo downloadInfo;
    public final TextView textView;
    public final AppCompatButton secondaryButton;
    public final View view;
    public final MaterialEditText editText;
    public final View otherView;
    public final MaterialDialog dialog;

    /**
     * Arguments are stored as given and passed back unchanged, so their order here must match the
     * parameter order of onDialogShow.
     */
    public DialogShowListener(MainActivity mainActivity, AppCompatButton primaryButton, DownloadInfo downloadInfo, TextView textView, AppCompatButton secondaryButton, View downloadItemLayout, MaterialEditText editText, View otherView, MaterialDialog dialog) {
        this.activity = mainActivity;
        this.button = primaryButton;
        this.downloadInfo = downloadInfo;
        this.textView = textView;
        this.secondaryButton = secondaryButton;
        this.view = downloadItemLayout;
        this.editText = editText;
        this.otherView = otherView;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Both the stored dialog and the dialogInterface argument are passed; the latter is the
        // instance the framework reports as shown.
        MainActivity.onDialogShow(activity, button, downloadInfo, textView, secondaryButton, view, editText, otherView, dialog, dialogInterface);
    }
}
