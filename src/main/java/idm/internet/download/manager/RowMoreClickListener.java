/*
 * Opens a row's popup menu when its more button is tapped. It inflates the row menu with the
 * activity's inflater and wires it to a RowMenuItemClickListener. That listener holds this object
 * to reach the adapter and the row holder.
 */
package idm.internet.download.manager;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import idm.clone.internet.download.manager.pro.R;

public class RowMoreClickListener implements View.OnClickListener {

    public final HostsSourceManagement.HostsAdapter adapter;
    public final HostsSourceManagement.HostsAdapter.HostRowHolder holder;

    public RowMoreClickListener(HostsSourceManagement.HostsAdapter hostsAdapter, HostsSourceManagement.HostsAdapter.HostRowHolder holder) {
        this.adapter = hostsAdapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // No menu is shown for a row that has no current adapter position.
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            PopupMenu popup = new PopupMenu(adapter.management, v);
            adapter.management.getMenuInflater().inflate(
                    R.menu.menu_hosts_source_row,
                    popup.getMenu());
            popup.setOnMenuItemClickListener(new RowMenuItemClickListener(this));
            popup.show();
        }
    }
}
