/*
 * Acts on the row popup menu: Update reopens the save dialog filled with the row's limit, and
 * Delete asks for confirmation before DeleteConfirmListener removes the entry.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

public class RowMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final RowClickListener outer;

    public RowMenuListener(RowClickListener outer) {
        this.outer = outer;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_update) {
            outer.outer.activity.showLimitDialog(outer.item);
        } else if (menuItem.getItemId() == R.id.action_delete) {
            // The dialog cannot be cancelled, so only Yes or No closes it; the domain is shown
            // quoted and in bold inside the localized message.
            new MaterialDialog.MaterialDialogBuilder(outer.outer.activity)
                    .title(R.string.confirm)
                    .cancelable(false)
                    .content(Html.fromHtml(outer.outer.activity.getString(R.string.delete_limit_site, "\"<b>" + outer.item.getDomain() + "</b>\"")))
                    .positiveText(outer.outer.activity.getString(R.string.action_yes))
                    .negativeText(outer.outer.activity.getString(R.string.action_no))
                    .onPositive(new DeleteConfirmListener(this))
                    .show();
        }
        // Every item, including ids that match neither branch, is reported as handled.
        return true;
    }
}
