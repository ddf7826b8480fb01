/*
 * Activity that lists hosts source URLs as checkable rows and lets the user add, edit, delete and
 * toggle them. onCreate builds the views and an empty HostsAdapter, then starts LoadHostsTask,
 * which reads the sources from DownloadDatabase and hands them to showHosts. The row listeners in
 * the other classes reach back to this activity's views and dialogs through the adapter's
 * management field. Checkbox toggles are saved on TaskExecutor, and showSourceDialog serves both
 * adding and editing through SaveHostClickListener.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.DbUtils;
import app.download.DownloadDatabase;
import app.download.Sentiment;
import app.download.SelectionItem;
import app.download.TaskExecutor;

import carbon.widget.CheckBox;

import idm.clone.internet.download.manager.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostsSourceManagement extends MyAppCompatActivity {
    public HostsAdapter adapter;
    public RecyclerView hostsList;
    public TextView noRecordsView;
    public View progressWheel;
    /**
     * Kept so that onDestroy can cancel the load started in onCreate.
     */
    public LoadHostsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosts_source_management);
        noRecordsView = findViewById(R.id.noRecords);
        noRecordsView.setTextColor(DbUtils.getTextColor(getApplicationContext()));
        progressWheel = findViewById(R.id.progressWheel);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.hosts_sources));
        // A failure here is ignored; the toolbar still gets its title, back icon and back handler
        // below.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception ex) {
                }
            }
        });
        hostsList = (RecyclerView) findViewById(R.id.hosts_list);
        // Starts empty; rows arrive through showHosts after the load finishes.
        this.adapter = new HostsAdapter(new ArrayList<>());
        hostsList.setFocusable(false);
        hostsList.setLayoutManager(new LinearLayoutManager(this));
        hostsList.setAdapter(adapter);
        // Must come after progressWheel and noRecordsView are found, because the task's
        // constructor sets their visibility.
        loadTask = new LoadHostsTask(this);
        loadTask.execute();

    }

    /**
     * Wraps a mutable list of SelectionItem; the changes made here are each paired with the
     * matching notify call so the rows stay in step with items.
     */
    public class HostsAdapter extends RecyclerView.Adapter<HostsAdapter.HostRowHolder> {
        public final List<SelectionItem> items;
        // owning activity, used by the row listeners
        public final HostsSourceManagement management = HostsSourceManagement.this;

        /**
         * The position is read at click time, not bind time, so a recycled holder still maps to
         * its current item; NO_POSITION, for a row being removed or not yet laid out, is ignored.
         * The checked state is set on the item first and then saved off the main thread.
         */
        private void onRowChecked(HostRowHolder holder, View v) {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                SelectionItem item = items.get(position);
                item.setChecked(holder.checkBox.isChecked());
                // position is captured by value, so the background save reads whatever item sits
                // at that index when it runs.
                TaskExecutor.getInstance()
                        .execute(() -> persistSelection(position));

                notifyItemChanged(position);
            }
        }

        /**
         * Runs on a TaskExecutor thread and writes the item at that index back through
         * updateHostSources.
         */
        private void persistSelection(final int position) {
            DownloadDatabase.getInstance(getApplicationContext())
                    .updateHostSources(items.get(position));
        }

        /**
         * Null or empty input changes nothing, including the empty-state view. Otherwise the hosts
         * are appended; for example, 3 existing rows plus 2 new ones insert positions 3 and 4.
         */
        public void addAll(Collection<SelectionItem> hosts) {
            if (hosts != null && hosts.size() > 0) {
                int oldSize = items.size();
                items.addAll(hosts);
                notifyItemRangeInserted(oldSize, hosts.size());
                noRecordsView.setVisibility(View.GONE);
            }
        }

        public void clear() {
            // The count is read before clearing because the removal notice needs the old size.
            int size = getItemCount();
            items.clear();
            notifyItemRangeRemoved(0, size);
        }

        public HostsAdapter(List<SelectionItem> items) {
            this.items = items;
        }

        @Override
        public HostRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.hosts_source_row, parent, false);
            HostRowHolder holder = new HostRowHolder(view);
            // Listeners are attached once per holder rather than on every bind, and they look up
            // the current position on each click.
            holder.checkBox.setOnClickListener(v -> onRowChecked(holder, v));
            holder.moreLayout.setOnClickListener(new RowMoreClickListener(this, holder));
            return holder;
        }

        @Override
        public void onBindViewHolder(HostRowHolder holder, int position) {
            SelectionItem item = items.get(position);
            holder.checkBox.setText(item.getUrl());
            holder.checkBox.setChecked(item.isChecked());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * An empty URL counts as present, so callers skip it. Otherwise a linear scan compares
         * URLs with DbUtils.isSameUrl instead of plain equality. SaveHostTask calls this from
         * doInBackground.
         */
        public synchronized boolean containsUrl(String url) {
            if (DbUtils.isEmpty(url)) {
                return true;
            }
            for (int i = 0; i < items.size(); i++) {
                SelectionItem item = items.get(i);
                if (DbUtils.isSameUrl(item.getUrl(), url)) {
                    return true;
                }
            }

            return false;
        }

        public class HostRowHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public View moreLayout;

            public HostRowHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.selection);
                moreLayout = itemView.findViewById(R.id.moreLayout);
            }
        }
    }

    /**
     * Cancels the load before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.hosts_sources, menu);
        // The add icon is tinted only when a saved icon colour exists; a null preference keeps the
        // default icon.
        Integer lastColor = DbUtils.getPrefs(getApplicationContext()).getIconColor();
        if (lastColor != null) {
            MenuItem item = menu.findItem(R.id.action_add_host);
            DownloadHelper.tintIcon(item, lastColor);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_host) {
            // -1 and null select add mode, and multi-line input lets several URLs be added at
            // once, one per line.
            showSourceDialog(-1, null, true);
        }
        return true;
    }

    /**
     * Called when LoadHostsTask completes. It replaces the whole list, so a null or empty result
     * leaves the list empty and shows the empty-state view.
     */
    public void showHosts(List<SelectionItem> hosts) {
        progressWheel.setVisibility(View.GONE);
        adapter.clear();
        adapter.addAll(hosts);
        if (adapter.getItemCount() == 0) {
            noRecordsView.setVisibility(View.VISIBLE);
        } else {
            noRecordsView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the activity only through a WeakReference. Each step checks that reference and skips
     * its work once the activity has been collected, and in that case hosts stays null.
     */
    public static class LoadHostsTask extends BackgroundTask<Void> {
        public WeakReference<HostsSourceManagement> activityRef;
        public List<SelectionItem> hosts;

        /**
         * Runs on the caller's thread: it shows the progress wheel and hides the empty view before
         * the load starts.
         */
        public LoadHostsTask(HostsSourceManagement activity) {
            activityRef = new WeakReference<>(activity);
            activity.progressWheel.setVisibility(View.VISIBLE);
            activity.noRecordsView.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {
            if (activityRef.get() != null) {
                hosts = DownloadDatabase.getInstance(activityRef.get().getApplicationContext())
                        .getSourceItems();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (activityRef.get() != null) {
                activityRef.get().showHosts(hosts);
            }
        }
    }

    /**
     * pos and item are -1 and null when adding, or the row's position and item when editing; item
     * also decides the title, the button text and the prefilled input. Because autoDismiss is off,
     * the dialog stays open until the save path or Cancel closes it, so an invalid entry can be
     * corrected.
     */
    public final void showSourceDialog(final int pos, SelectionItem item, boolean multiLines) {
        new AppDialog
                .MaterialDialogBuilder(HostsSourceManagement.this).cancelable(false)
                .title(item != null ?
                        getString(R.string.action_edit) + "!" :
                        getString(R.string.add) + "!")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)
                .multiLineInput(multiLines)
                .inputMinLines(8)
                .inputMaxLines(8)
                .input(multiLines ?
                                getString(R.string.hosts_source_url) +
                                        "(" + getString(R.string.one_per_line) + ")" :
                                getString(R.string.hosts_source_url)
                        , item != null ? item.getUrl() : "", false,
                        new AppDialog.InputCallback() {
                            // The input is read only when the positive button is pressed, not as
                            // it changes.
                            @Override
                            public void onInputChanged(AppDialog materialDialog,
                                                       CharSequence input) {
                            }
                        }).
                positiveText(item != null ? getString(R.string.action_edit) :
                        getString(R.string.add))
                .negativeText(getString(R.string.action_cancel))
                .onNegative(new AppDialog.ButtonClickListener() {
                    @Override
                    public void onClick(AppDialog dialog,
                                        Sentiment which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .onPositive(new SaveHostClickListener(this, multiLines, item, pos))
                .show();

    }
}
