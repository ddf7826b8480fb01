/*
 * Long-select handler for a ChoiceDialog list that returns false on every call, ignoring the view,
 * the position and the text it receives.
 */
package idm.internet.download.manager;

import android.view.View;

import app.download.ChoiceDialog;

public class SelectionVetoListener2 implements ChoiceDialog.ListLongCallback {
    public final DownloadStartTask startTask;

    public SelectionVetoListener2(DownloadStartTask downloadStartTask) {
        this.startTask = downloadStartTask;
    }

    @Override
    public boolean onLongSelect(ChoiceDialog materialDialog, View view, int i, CharSequence charSequence) {
        return false;
    }
}
