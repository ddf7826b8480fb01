/*
 * Long-click handler that ignores every item; it keeps the prompt but never reads it.
 */
package idm.internet.download.manager;

import android.view.View;

import app.download.ListDialog;

public class SilentItemLongClickListener implements ListDialog.ItemLongClickListener {

    public final DownloadPrepareTask prompt;

    public SilentItemLongClickListener(DownloadPrepareTask prompt) {
        this.prompt = prompt;
    }

    @Override
    public boolean onItemLongClick(ListDialog dialog, View itemView, int position, CharSequence text) {
        // Returns false for every position and text, with no side effect.
        return false;
    }
}
