/*
 * Handles clicks in an icon popup menu tied to a MaterialEditText. Picking an item marks the
 * activity's path as edited and copies the item's text into the field. Tapping an item's icon
 * hands its text to the database's insertHistory on a background executor and removes the item
 * from the menu.
 */
package idm.internet.download.manager;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DownloadTaskManager;
import app.download.IconPopupMenu;
import app.download.TaskExecutor;

public class ItemListener implements IconPopupMenu.PopupListener {
  public final MainActivity activity;
  public final MaterialEditText text;

  public ItemListener(MainActivity activity, MaterialEditText text) {
    this.activity = activity;
    this.text = text;
  }

  public static void saveHistory(CharSequence item) {
    DownloadTaskManager.getInstance().getDatabase().insertHistory(item.toString());
  }

  @Override
  public void onDismiss(IconPopupMenu menu) {
  }

  @Override
  public void onIconClick(IconPopupMenu menu, int position, CharSequence item) {
    // The database call runs off the calling thread, while removeItem runs right away, so the menu
    // changes without waiting for the write.
    TaskExecutor.getInstance().execute(() -> saveHistory(item));
    menu.removeItem(position);
  }

  @Override
  public void onItemClick(IconPopupMenu menu, int position, CharSequence item) {
    MainActivity.getPathEditedFlag(activity).set(true);
    text.setEnabled(true);
    text.setTextProgrammatically(item);
    // Errors from dismissing the menu are only printed, so the text already placed in the field is
    // kept.
    try {
      menu.dismiss();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
