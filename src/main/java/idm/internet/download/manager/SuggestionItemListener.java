/*
 * Handles the saved-suggestions popup under the link box. Tapping a row puts its text into the
 * link input and closes the popup. Tapping a row's icon removes that row and passes its title to
 * saveSearch on the TaskExecutor rather than the calling thread.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.MainActivity.ImportLinksTask;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.IconPopupMenu;
import app.download.DownloadTaskManager;
import app.download.TaskExecutor;

public class SuggestionItemListener implements IconPopupMenu.PopupListener {
    public final MaterialEditText linkInput;
    public final ImportLinksTask importLinksTask;

    public SuggestionItemListener(ImportLinksTask importLinksTask, MaterialEditText linkInput) {
        this.importLinksTask = importLinksTask;
        this.linkInput = linkInput;
    }

    public static void saveSuggestion(CharSequence title) {
        DownloadTaskManager.getInstance().getDatabase().saveSearch(title.toString());
    }

    @Override
    public void onDismiss(IconPopupMenu menu) {

    }

    @Override
    public void onIconClick(IconPopupMenu menu, int pos, CharSequence title) {
        // The row is removed from the menu at once, without waiting for the database call on the
        // executor.
        TaskExecutor.getInstance().execute(() -> saveSuggestion(title));
        menu.removeItem(pos);
    }

    @Override
    public void onItemClick(IconPopupMenu menu, int pos, CharSequence title) {
        // The input is enabled before its text is set, so a disabled field still gets the
        // suggestion.
        linkInput.setEnabled(true);
        linkInput.setText(title);
        // A failed dismiss is only logged, and the link text is already set by then.
        try {
            menu.dismiss();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
