package idm.internet.download.manager;

import android.view.View;

import app.download.MaterialDialog;

/** The choice list of the "link already known" prompt: the choice is read when OK is pressed. */
public class ExistingLinkSelectionCallback implements MaterialDialog.OnChoice<MaterialDialog> {
    public final PrepareDownloadTask prepare;

    public ExistingLinkSelectionCallback(PrepareDownloadTask prepare) {
        this.prepare = prepare;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        return false;
    }
}
