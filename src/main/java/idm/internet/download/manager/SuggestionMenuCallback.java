/*
 * Fills an input field from a suggestion popup and copies entries to the clipboard. Unlike
 * DialogItemListener, it leaves the changed flag alone and writes the entry with setText.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.Downloader.LinkPreviewTask;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.IconPopupMenu;
import app.download.DownloadTaskManager;
import app.download.TaskExecutor;

public
class SuggestionMenuCallback implements IconPopupMenu.PopupListener {
    public final LinkPreviewTask t;
    public final MaterialEditText e;


    public SuggestionMenuCallback(LinkPreviewTask t, MaterialEditText e) {
        this.t = t;
        this.e = e;
    }

    public static void copyToClipboard(CharSequence charSequence) {
        DownloadTaskManager.getInstance().getClipboardHelper().copyText(charSequence.toString());
    }

    @Override
    public void onItemClick(IconPopupMenu menu, int position, CharSequence item) {
        // The field is enabled before it is filled so the chosen text can then be edited.
        e.setEnabled(true);
        e.setText(item);
        try {
            // A failed dismiss is only printed, and the field keeps its new text.
            menu.dismiss();
        } catch (Throwable fe) {
            fe.printStackTrace();
        }
    }

    @Override
    public void onDismiss(IconPopupMenu menu) {

    }

    @Override
    public void onIconClick(IconPopupMenu menu, int position, CharSequence item) {
        // The copy runs on the shared executor with the captured text, while the row is removed
        // from the menu straight away.
        TaskExecutor.getInstance().execute(() -> {
            copyToClipboard(item);
        });
        menu.removeItem(position);
    }
}
