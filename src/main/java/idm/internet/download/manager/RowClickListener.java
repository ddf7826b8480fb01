/*
 * Opens the per-row popup menu, anchored to the tapped view, when a row's more area is tapped.
 * Each instance is bound to one WebsiteLimit, and menu choices go to a RowMenuListener, which
 * reaches this row and its activity through the outer fields.
 */
package idm.internet.download.manager;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.download.WebsiteLimit;

import idm.clone.internet.download.manager.pro.R;

public class RowClickListener implements View.OnClickListener {
    public final WebsiteDownloadLimit.WebsiteLimitAdapter outer;
    public final WebsiteLimit item;

    public RowClickListener(WebsiteDownloadLimit.WebsiteLimitAdapter outer, WebsiteLimit item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(outer.activity, view);
        outer.activity.getMenuInflater().inflate(R.menu.menu_password_row, popup.getMenu());
        popup.setOnMenuItemClickListener(new RowMenuListener(RowClickListener.this));
        popup.show();
    }
}
