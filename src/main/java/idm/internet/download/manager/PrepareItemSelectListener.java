/*
 * A list-dialog selection callback built around a PrepareDownloadTask. onSelect takes no action
 * for any item, so picking a row triggers nothing here.
 */
package idm.internet.download.manager;

import android.view.View;

import app.download.MaterialDialog;

public class PrepareItemSelectListener implements MaterialDialog.ItemSelectCallback {

    public final PrepareDownloadTask prepare;

    public PrepareItemSelectListener(PrepareDownloadTask basePrepareDownload) {
        this.prepare = basePrepareDownload;
    }

    /**
     * Returns false for every selection without acting on it.
     */
    @Override
    public boolean onSelect(MaterialDialog dialog, View value, int index, CharSequence text) {
        return false;
    }
}
