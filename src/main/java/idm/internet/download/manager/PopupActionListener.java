/*
 * Handles the recent-folders popup that the adapter's header opens. Choosing an entry enables the
 * adapter's location field and copies the folder text into it. Tapping an entry's icon passes that
 * text to the service's saveFolder on the shared executor and removes the entry from the open
 * menu.
 */
package idm.internet.download.manager;

import app.download.DownloadTaskManager;
import app.download.IconPopupMenu;
import app.download.TaskExecutor;

public class PopupActionListener implements IconPopupMenu.PopupListener {

    public final FileListAdapter adapter;

    public PopupActionListener(FileListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(IconPopupMenu menu, int iconId, CharSequence titleText) {
        FileListAdapter.locationOf(adapter).setEnabled(true);
        FileListAdapter.locationOf(adapter).setText(titleText);
        try {
            // A failure while dismissing is only logged, so the location field keeps its new
            // value.
            menu.dismiss();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onIconClick(IconPopupMenu menu, int index, CharSequence titleText) {
        TaskExecutor.getInstance()
                .execute(() -> PopupActionListener.saveRecentFolder(titleText));
        menu.dismissIconAt(index);
    }

    public static void saveRecentFolder(CharSequence titleText) {
        DownloadTaskManager.getAppComponent().getService().saveFolder(titleText.toString());
    }

    @Override
    public void onDismiss(IconPopupMenu menu) {
    }


}
