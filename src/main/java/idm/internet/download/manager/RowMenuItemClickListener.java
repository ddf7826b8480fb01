/*
 * Handles the edit and delete entries of a row's popup menu. It reads the row's position again
 * when an entry is chosen. It then passes that position and its item either to the edit dialog or
 * to a delete confirmation, whose Yes button runs ConfirmDeleteClickListener.
 */
package idm.internet.download.manager;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.SelectionItem;

import idm.clone.internet.download.manager.pro.R;

public class RowMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final RowMoreClickListener moreListener;

    public RowMenuItemClickListener(RowMoreClickListener rowMoreClickListener) {
        this.moreListener = rowMoreClickListener;
    }


    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final int adapterPosition = moreListener.holder.getAdapterPosition();
        // A row that was removed or is not laid out while the menu was open reports NO_POSITION
        // and is ignored.
        if (adapterPosition != RecyclerView.NO_POSITION) {
            final SelectionItem selectionItem = moreListener.adapter.items.get(adapterPosition);
            if (item.getItemId() == R.id.action_edit) {
                // Editing always uses single-line input, so the whole entry replaces this item's
                // URL.
                moreListener.adapter.management.showSourceDialog(adapterPosition, selectionItem, false);
            } else if (item.getItemId() == R.id.action_delete) {
                new AppDialog.MaterialDialogBuilder(moreListener.adapter.management)
                        .titleRes(R.string.confirm)
                        .canceledOnTouchOutside(false)
                        .contentRes(R.string.delete_record)
                        .positiveText(moreListener.adapter.management.getString(R.string.action_yes))
                        .negativeText(moreListener.adapter.management.getString(R.string.action_no))
                        .onPositive(new ConfirmDeleteClickListener(this,
                                selectionItem, adapterPosition))
                        .show();
            }
        }
        // Returns true in every case, so the click counts as handled.
        return true;
    }
}
