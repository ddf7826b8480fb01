/*
 * Fills an input field from a suggestion popup and copies entries to the clipboard. Choosing an
 * entry marks the download settings as changed and writes the entry into the field. Tapping an
 * entry's icon copies it on a background executor and drops it from the popup.
 */
package idm.internet.download.manager;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.IconPopupMenu;
import app.download.DownloadTaskManager;
import app.download.TaskExecutor;

public
class DialogItemListener implements IconPopupMenu.PopupListener {
    public final Downloader downloader;
    public final MaterialEditText e;

    public DialogItemListener(Downloader downloader, MaterialEditText e) {
        this.downloader = downloader;
        this.e = e;
    }

    @Override
    public void onItemClick(IconPopupMenu menu, int position, CharSequence item) {
        // The changed flag is raised before the field is enabled and filled.
        Downloader.getChangedFlag(downloader).set(true);
        e.setEnabled(true);
        e.setTextProgrammatically(item);
        try {
            // A failed dismiss is only printed, so the field keeps the chosen text.
            menu.dismiss();
        } catch (Throwable fe) {
            fe.printStackTrace();
        }
    }

    @Override
    public void onDismiss(IconPopupMenu menu) {

    }

    public static void copyToClipboard(CharSequence charSequence) {
        DownloadTaskManager.getInstance().getClipboardHelper().copyText(charSequence.toString());
    }

    @Override
    public void onIconClick(IconPopupMenu menu, int position, CharSequence item) {
        // The lambda captures the item text, so the copy does not depend on the row still being in
        // the menu.
        TaskExecutor.getInstance().execute(() -> {
            copyToClipboard(item);
        });
        menu.removeItem(position);
    }
}
