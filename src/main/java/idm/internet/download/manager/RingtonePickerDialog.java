/*
 * Shows a dialog for choosing a sound from internal or external audio, with a preview on tap and a
 * search filter. show inflates the view and builds an AppDialog; its show callback starts
 * LoadRingtonesTask to fill the two item lists, and its buttons toggle storage, cancel or confirm.
 * Dismissing the dialog runs reset. The adapter keeps its own copy of the list on screen plus the
 * selected position: filterItems and the load task rewrite these, and confirmSelection reads them
 * to call the listener. After reset the activity is null, so a later show only reports an error.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.Sentiment;
import app.download.Snackbar2;

import carbon.widget.RadioButton;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RingtonePickerDialog {

    public CharSequence title;
    /**
     * The currently chosen sound URI, used by the load task to preselect a row; empty means
     * silent.
     */
    public String url;

    public Activity activity;
    public OnRingtoneSelectedListener listener;
    /**
     * Kept so cancel and reset can stop a load still in progress.
     */
    public BackgroundTask<Void> loadTask;
    /**
     * Full, unfiltered lists filled by the load task; the adapter shows a copy of one of them or a
     * filtered subset.
     */
    public final List<RingtoneItem> internalItems;
    public final List<RingtoneItem> externalItems;
    public final RingtoneAdapter adapter;

    public RingtonePickerDialog(Activity activity, CharSequence title, String url, OnRingtoneSelectedListener listener) {

        this.activity = activity;
        this.title = title;
        this.url = url;
        this.listener = listener;
        this.internalItems = new ArrayList<>();
        this.externalItems = new ArrayList<>();
        this.adapter = new RingtoneAdapter();
    }

    Activity getActivity() {
        return activity;
    }

    String getUrl() {
        return url;
    }

    RingtoneAdapter getAdapter() {
        return adapter;
    }

    List<RingtoneItem> getInternalItems() {
        return internalItems;
    }

    List<RingtoneItem> getExternalItems() {
        return externalItems;
    }

    /**
     * Hides the storage toggle until the task's onPostExecute shows it again, so the user can't
     * switch to a list that is still being filled.
     */
    private void loadRingtones(View loadingView, EditText searchField, AtomicBoolean internal, RecyclerView listView, DialogInterface dialog) {
        ((AppDialog) dialog).getActionButton(Sentiment.NEUTRAL).setVisibility(View.GONE);
        loadTask = new LoadRingtonesTask(this, loadingView, searchField, internal, dialog, listView).execute();
    }

    public static String resolveTitle(Context context, String uri, String defaultName) {
        try {

            if (!TextUtils.isEmpty(uri)) {
                // Any exception from parsing or looking up the URI is swallowed and defaultName
                // returned; an empty URI, as for the silent row, never reaches RingtoneManager.
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
                if (ringtone != null) {
                    return DbUtils2.orDefault(ringtone.getTitle(context), defaultName);
                }
            }

        } catch (Throwable ignore) {
        }
        return defaultName;
    }

    private void toggleStorage(AtomicBoolean internal, EditText searchField, AppDialog dialog, Sentiment which) {
        internal.set(!internal.get());
        // The button names the storage not on screen: after switching to external it reads
        // internal, and the reverse.
        dialog.getActionButton(which).setText(internal.get() ? R.string.external : R.string.internal);
        // Search text is applied only once loading has made the field visible, and refiltering
        // resets the selection because positions change.
        filterItems(internal.get(), searchField.getVisibility() == View.VISIBLE ? searchField.getText() : null);
    }

    private void confirmSelection(View view, AppDialog dialog, Sentiment which) {
        // The selection indexes the adapter's current, possibly filtered, list, so it is checked
        // against that list's size; -1 means nothing has been picked yet.
        if (adapter.getSelected() >= 0 && adapter.getSelected() < adapter.getItemCount()) {

            if (listener != null) {
                // The title sent is the one RingtoneManager reports, with the row's own title as
                // fallback, which is what the silent row with its empty URI gets.
                RingtoneItem item = adapter.getItems().get(adapter.getSelected());
                listener.onRingtoneSelected(
                        item.getUri(),
                        resolveTitle(view.getContext(), item.getUri(), item.getTitle()));
            }
            // With autoDismiss(false) set in show, each button handler must dismiss the dialog
            // itself; without a valid selection the dialog stays open.
            dialog.dismiss();

        } else {
            Snackbar2.make(dialog.getView(), R.string.select_an_option, -1).show();
        }
    }

    private void cancelSelection(AppDialog dialog, Sentiment which) {
        if (loadTask != null) {
            // Stops a load still running, so it doesn't keep filling lists that reset is about to
            // clear.
            loadTask.cancel();
        }
        dialog.dismiss();
    }

    public void show() {

        Activity a = activity;
        // A picker that has been reset has no activity, so this branch is taken on any show after
        // a dismiss.
        if (a == null) {
            DbUtils2.showToast(DbUtils2.getContext(), DbUtils2.getContext().getString(R.string.some_error_occurred_try_again));
            reset();
            return;
        }

        View view = a.getLayoutInflater().inflate(R.layout.dialog_ringtone_selector, null);

        //init views
        EditText searchField = view.findViewById(R.id.search);
        View loadingView = view.findViewById(R.id.loading);

        RecyclerView listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(a));
        listView.setAdapter(adapter);

        // Shared by the toggle button and the load task; starts true because the internal list is
        // shown first.
        AtomicBoolean internal = new AtomicBoolean(true);

        new AppDialog.Builder(a).title(title).cancelable(false).customView(view, false).autoDismiss(false)
                .neutralText(R.string.external)
                .negativeText(R.string.action_cancel)
                .positiveText(R.string.action_ok)
                .onNeutral((dia, which) -> this.toggleStorage(internal, searchField, dia, which))
                .onNegative((dia, which) -> this.cancelSelection(dia, which))
                .onPositive((dia, which) -> this.confirmSelection(view, dia, which))
                .onShow(d -> {
                    // Loading starts only once the dialog is showing, because the task reaches the
                    // dialog's neutral button.
                    this.loadRingtones(loadingView, searchField, internal, listView, d);
                })
                .onDismiss(
                        new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                // Every dismiss, whether from confirm, cancel or a load error,
                                // ends here.
                                reset();
                            }
                        }

                )
                .show();


    }

    public void reset() {

        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        // Both lists must be emptied, because the load task appends to them rather than replacing
        // them.
        internalItems.clear();
        externalItems.clear();

        // Clears the adapter's own copy and stops any preview; the adapter object itself stays
        // with this picker.
        adapter.destroy();

        activity = null;
        listener = null;
    }

    public final void filterItems(boolean internal, CharSequence filter) {

        List<RingtoneItem> items = internal ? internalItems : externalItems;

        // Matching is a case-insensitive prefix test on trimmed text: the filter "  Al " becomes
        // "al", which keeps "Alarm Beep" but not "Beep Alarm".
        filter = filter == null ? "" : filter.toString().trim().toLowerCase();

        if (filter.length() > 0) {
            List<RingtoneItem> filtered = new ArrayList<>(items.size());
            for (RingtoneItem item : items) {
                if (item.getTitle().toLowerCase().startsWith(filter.toString())) {
                    filtered.add(item);
                }
            }
            // Passing true deselects, since the old position no longer points at the same row.
            adapter.setItems(filtered, true);
        } else {
            adapter.setItems(items, true);
        }
    }

    public static class RingtoneItem {
        public String uri;
        public String title;

        public RingtoneItem(String uri, String title) {
            this.uri = uri;
            this.title = title;
        }

        public String getUri() {
            return uri;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.RingtoneViewHolder> {

        public final List<RingtoneItem> items;
        /**
         * Position in items, or -1 when nothing is selected.
         */
        public int selected;

        /**
         * The last preview started, kept so a new tap, a list change or destroy can stop it.
         */
        public Ringtone player;

        public RingtoneAdapter() {
            items = new ArrayList<>();
            selected = -1;
        }

        int getSelected() {
            return selected;
        }

        void setSelected(int selected) {
            this.selected = selected;
        }

        List<RingtoneItem> getItems() {
            return items;
        }

        /**
         * Copies newItems into the adapter's own list, so later changes to the source lists don't
         * show until the next call.
         */
        public final void setItems(List<RingtoneItem> newItems, boolean deselect) {
            stopPlaying();
            if (deselect) {
                selected = -1;
            }
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
            notifyDataSetChanged();
        }

        public final void destroy() {
            items.clear();
            stopPlaying();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RingtoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RingtoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ringtone, parent, false));
        }

        public final void stopPlaying() {
            try {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onBindViewHolder(RingtoneViewHolder holder, int position) {

            RingtoneItem item = items.get(position);

            holder.radio.setText(item.getTitle());
            holder.radio.setChecked(selected == position);
        }

        /**
         * Inner rather than static, so the click handler can update the adapter's selection, items
         * and player.
         */
        public class RingtoneViewHolder extends RecyclerView.ViewHolder {

            public RadioButton radio;

            public RingtoneViewHolder(View itemView) {
                super(itemView);

                radio = itemView.findViewById(R.id.selection);
                itemView.setOnClickListener(v -> {

                    // Stops the previous preview first, even when the tap is then ignored.
                    stopPlaying();

                    int position = getAdapterPosition();
                    // NO_POSITION comes back while the row has no adapter position, such as during
                    // a data change, and the tap is dropped.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selected = position;

                    RingtoneItem item = items.get(selected);
                    // The silent row has an empty URI, so selecting it plays nothing.
                    if (!TextUtils.isEmpty(item.getUri())) {

                        try {

                            player = RingtoneManager.getRingtone(v.getContext(), Uri.parse(item.getUri()));
                            if (player != null) {
                                player.play();
                            }

                        } catch (Throwable ignore) {
                        }
                    }

                    // Rebinds every row so the old radio button is unchecked and the new one
                    // checked.
                    notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Receives the chosen URI, empty for silent, and its display title.
     */
    public interface OnRingtoneSelectedListener {
        void onRingtoneSelected(String uri, String title);
    }
}
