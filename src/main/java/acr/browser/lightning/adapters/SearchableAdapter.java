/*
 * Shows a filterable list of items with optional icons and reports row clicks to a listener.
 * supportsIcon fixes one row layout for every row, with or without an icon. search empties the
 * list passed to the constructor and refills it from a snapshot taken at construction, and each
 * item decides for itself whether it matches the compiled pattern. The noRecord view appears
 * whenever the filtered list is empty.
 */
package acr.browser.lightning.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.SearchableItem;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchableAdapter<T extends SearchableItem> extends RecyclerView.Adapter<SearchableAdapter<T>.ViewHolder> {

    /**
     * values is the caller's list, cleared and refilled by search; originalValues is the snapshot
     * it filters from.
     */
    private final List<T> originalValues, values;
    private final TextView noRecord;
    private final Bitmap defaultIcon;
    private final boolean supportsIcon;
    /**
     * The listener is read at click time, so it may be set or replaced after rows exist; while it
     * is null, clicks do nothing.
     */
    private SearchableItem.Listener<T> listener;

    public SearchableAdapter(TextView noRecord, boolean supportsIcon, Bitmap defaultIcon, List<T> values) {
        this.noRecord = noRecord;
        this.supportsIcon = supportsIcon;
        this.values = values;
        this.defaultIcon = defaultIcon;
        originalValues = new ArrayList<>(values);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public void onBindViewHolder(SearchableAdapter<T>.ViewHolder holder, int position) {
        SearchableItem item = values.get(position);
        holder.name.setText(item.getName());
        // The icon comes from the item's bitmap first, then its drawable, then the shared default
        // bitmap. Setting one every time keeps a recycled row from showing the previous item's
        // icon.
        if (holder instanceof SearchableAdapter.ViewHolderIcon) {
            ImageView icon = ((ViewHolderIcon) holder).icon;
            if (item.getIconBitmap() != null)
                icon.setImageBitmap(item.getIconBitmap());
            else if (item.getIconDrawable() != null)
                icon.setImageDrawable(item.getIconDrawable());
            else icon.setImageBitmap(defaultIcon);
        }
    }

    @Override
    public SearchableAdapter<T>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the icon layout gets a ViewHolderIcon, which is what onBindViewHolder checks before
        // touching an icon.
        if (supportsIcon) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_icon_name, parent, false);
            return new SearchableAdapter.ViewHolderIcon(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_name, parent, false);
            return new SearchableAdapter.ViewHolder(v);
        }
    }

    /**
     * A null or empty query restores the snapshot. Any other query is compiled as a
     * case-insensitive regular expression, not literal text, so "a.c" matches "ABC"; a query that
     * is not a valid regular expression is matched as literal text. Removal is
     * announced before insertion so no stale positions remain.
     */
    public void search(String val) {
        final int size = values.size();
        values.clear();
        if (size > 0) notifyItemRangeRemoved(0, size);
        if (TextUtils.isEmpty(val)) {
            values.addAll(originalValues);
        } else {
            //Searching
            Pattern pattern;
            try {
                pattern = Pattern.compile(val, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                // The raw query is quoted and compiled again, so input like "(" filters as plain
                // text instead of failing.
                pattern = Pattern.compile(Pattern.quote(val), Pattern.CASE_INSENSITIVE);
            }
            List<T> newValues = new ArrayList<>(originalValues.size());
            for (T item : originalValues) {
                // How the pattern is applied, and to which fields, is up to each item's isMatch.
                if (item.isMatch(pattern))
                    newValues.add(item);
            }
            values.addAll(newValues);
            newValues.clear();
        }
        if (values.size() > 0) notifyItemRangeInserted(0, values.size());
        noRecord.setVisibility(values.size() == 0 ? View.VISIBLE : View.GONE);
    }

    public void setListener(SearchableItem.Listener<T> listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(v -> {
                if (listener == null) return;
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The position indexes the current filtered list, so the listener receives the
                // item as shown, not its place in the snapshot.
                listener.onItemClick(position, values.get(position));
            });
        }
    }

    public class ViewHolderIcon extends SearchableAdapter<T>.ViewHolder {

        public ImageView icon;

        public ViewHolderIcon(View itemView) {
            super(itemView);
            // The icon view id comes from the butterknife R class, not the app's own R.
            icon = itemView.findViewById(butterknife.R.id.icon);
        }
    }
}
