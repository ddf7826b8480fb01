package idm.internet.download.manager;

import android.content.DialogInterface;

import app.download.MaterialDialog;

/** The notice dialog of the main screen: once it is closed, the screen notes that it was shown. */
public class NoticeCallback extends MaterialDialog.Callback {
    public final MainActivity activity;

    public NoticeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        MainActivity.setDialogShown(activity, true);
    }
}
